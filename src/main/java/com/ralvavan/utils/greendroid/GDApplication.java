package com.ralvavan.utils.greendroid;

import android.app.Application;

/**
 * Base class of the application.
 */
public class GDApplication extends Application {
}
