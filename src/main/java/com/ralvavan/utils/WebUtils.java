package com.ralvavan.utils;

import java.util.regex.Pattern;

/**
 * Web form helpers.
 */
public class WebUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * @return true when the text has the form of an e-mail address (name@domain.tld)
     */
    public static boolean validateEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
