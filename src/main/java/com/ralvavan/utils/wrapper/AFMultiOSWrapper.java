package com.ralvavan.utils.wrapper;

import android.content.pm.ActivityInfo;
import android.view.View;

/**
 * Screen settings under the names the code uses.
 */
public class AFMultiOSWrapper {

    public static int getScreenOrientationLandscapeSensor() {
        // Either landscape orientation, chosen by the sensor.
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    public static int getScreenOrientationPortraitSensor() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Shows or hides the status bar while the view is shown.
     */
    public static void setSystemUiStatusBarVisible(View view, boolean visible) {
        // The flag given replaces all the view's other system UI flags.
        view.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
