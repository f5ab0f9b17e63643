package com.ralvavan.utils;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * @return the first value that is neither null nor empty, or null when there is none
     */
    public static String firstNonNullOrEmpty(String... values) {
        // No arguments, or only null and empty ones, give null.
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * @return the value, or "" for null
     */
    public static String getStringNotNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Copies src into the start of dst, at most max bytes and no more than either array holds;
     * the rest of dst is left as it is.
     */
    public static void strcpy(byte[] dst, byte[] src, int max) {
        // For example, a dst of 10 bytes, a src of 4 and a max of 8 copy 4 bytes. No terminating
        // zero is written.
        int length = Math.min(max, Math.min(dst.length, src.length));
        System.arraycopy(src, 0, dst, 0, length);
    }

    /**
     * @return "a,b,c" for the list [a, b, c], "" for an empty list and null for null
     */
    public static String arrayToCommaSeparatedString(List<String> values) {
        return values == null ? null : TextUtils.join(",", values);
    }

    /**
     * @return the bundle's entries as "{key=value, ...}", for logs
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            // The builder holds only "{" until the first entry, so a separator goes before every
            // entry but the first.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            // The order of entries follows the bundle's key set.
            builder.append(key).append('=').append(bundle.get(key));
        }
        return builder.append('}').toString();
    }
}
