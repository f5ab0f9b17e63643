/*
 * Builds a map of device and application facts from a single shared instance. Each value is read
 * again on every toDictionary call. The instance keeps only the application context, so the static
 * reference does not hold on to the activity that first asked for it.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Facts about the device and the application, sent with statistics.
 */
public class DeviceInfo {

    private static DeviceInfo sInstance;

    private final Context _context;

    private DeviceInfo(Context context) {
        _context = context.getApplicationContext();
    }

    /**
     * The first caller's context creates the instance; contexts passed on later calls are ignored.
     */
    public static synchronized DeviceInfo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceInfo(context);
        }
        return sInstance;
    }

    /**
     * @return os, osVersion, manufacturer, model, deviceType, screenSize ("WxH" pixels), density
     * (dpi), locale, udid and, when known, appVersion
     */
    public Map<String, Object> toDictionary() {
        Map<String, Object> dictionary = new HashMap<String, Object>();
        dictionary.put("os", "Android");
        dictionary.put("osVersion", Build.VERSION.RELEASE);
        dictionary.put("manufacturer", Build.MANUFACTURER);
        dictionary.put("model", Build.MODEL);
        dictionary.put("deviceType", DeviceUtils.getDeviceType(_context).toString());
        Point size = DeviceUtils.getDisplaySize(_context);
        // A display of 1080 by 1920 pixels, as DeviceUtils reports it, gives "1080x1920".
        dictionary.put("screenSize", size.x + "x" + size.y);
        dictionary.put("density", DeviceUtils.getDensity(_context));
        dictionary.put("locale", Locale.getDefault().toString());
        dictionary.put("udid", DeviceUtils.getOpenUDID(_context));
        // A package that cannot be found only drops the appVersion key; the other entries are
        // still returned.
        try {
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            dictionary.put("appVersion", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // no version to send
        }
        return dictionary;
    }
}
