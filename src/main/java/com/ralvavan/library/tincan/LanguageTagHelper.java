/*
 * Builds a hyphenated language tag for a Locale. On API 21 and later it uses the platform's own
 * tag, and on older releases it assembles the tag by hand from language, region and variant.
 * getCurrentLanguageTag applies this to the default locale.
 */
package com.ralvavan.library.tincan;

import android.os.Build;

import java.util.Locale;
import java.util.Set;

public class LanguageTagHelper {

    /*
     * For securing compatibility pre API lvl 21
     */
    public static String getCurrentLanguageTag() {
        return formatLanguageTag(Locale.getDefault());
    }

    /**
     * Before API 21 the result is the language, then the region and then the variant, each added
     * with a hyphen only when it is non-empty. For example, language "en" with country "US" and no
     * variant gives "en-US".
     */
    public static String formatLanguageTag(Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return locale.toLanguageTag();
        }

        String language = locale.getLanguage();
        String region = locale.getCountry();
        // Locale variants separate their subtags with underscores but a tag uses hyphens, so a
        // variant "a_b" becomes "a-b".
        String variant = locale.getVariant().replace('_', '-');

        // Special case for Norwegian handling. Only required on releases before Lollipop.
        if ("no".equals(language) && "NO".equals(region) && "NY".equals(variant)) {
            // Rewrites the old Norwegian Nynorsk form no_NO_NY as nn-NO and clears the variant, so
            // no third subtag is appended.
            language = "nn";
            region = "NO";
            variant = "";
        }

        StringBuilder sb = new StringBuilder(16);
        sb.append(language);
        if (!region.isEmpty()) {
            sb.append('-');
            sb.append(region);
        }
        if (!variant.isEmpty()) {
            sb.append('-');
            sb.append(variant);
        }

        String extension = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Set<Character> keys = locale.getExtensionKeys();
            for (Character key : keys) {
                if (!key.equals('x')) {
                    sb.append('-').append(key);
                    sb.append('-').append(locale.getExtension(key));
                }
            }
            extension = locale.getExtension('x');
        }
        // The private use extension goes last
        if (extension != null) {
            sb.append("-x-");
            sb.append(extension);
        }
        if (!"".isEmpty()) {
            if (extension == null) {
                sb.append("-x-lvariant-");
            } else {
                sb.append('-');
            }
            sb.append("");
        }

        return sb.toString();
    }
}
