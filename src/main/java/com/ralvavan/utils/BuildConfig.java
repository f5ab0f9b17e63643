package com.ralvavan.utils;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvavan.utils";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.6.2.4";
  public static final String COMMIT = "d90300f4606bd18a7fcb6121e6d883fa1b9ace62";
  public static final String COMMIT_SHORT = "d90300f";
  public static final String BRANCH = "(HEAD detached at 3.6/3.6.2.4)";
}
