package com.ralvavan.framework.utils.io;

import java.util.Locale;

/**
 * Helpers for file paths and sizes.
 */
public class IoUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * @return the size in the largest unit that keeps it at 1 or more, e.g. "512 B", "1.5 MB"
     */
    public static String formatSize(long size) {
        int unit = 0;
        double value = size;
        // Stops at TB, so larger sizes stay in TB: 2048 TB prints as "2048.0 TB".
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Bytes print as an exact integer; Locale.US keeps a decimal point, e.g. 1536 gives "1.5
        // KB".
        return unit == 0 ? size + " B" : String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
    }

    /**
     * @return true when the path is neither null nor empty
     */
    public static boolean isNotEmpty(String path) {
        return path != null && path.length() > 0;
    }
}
