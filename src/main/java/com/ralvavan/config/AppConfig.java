package com.ralvavan.config;

/**
 * The application's configuration class, handed to FrameworkInitializer at start.
 */
public final class AppConfig {

    /**
     * No instances. The class itself is what FrameworkInitializer is given.
     */
    private AppConfig() {
    }
}
