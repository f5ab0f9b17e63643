package com.ralvavan.framework.utils.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * One named value of an IntEnum field.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface IntEnumValue {

    String label();

    int value();
}
