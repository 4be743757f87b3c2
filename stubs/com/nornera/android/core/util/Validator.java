package com.nornera.android.core.util;

import java.util.regex.Pattern;

/**
 * Stand-in for the nornera SDK's validation (that vendor's service is not part of this project):
 * a client id is letters, digits, '-' and '_' only.
 */
public class Validator {

    private static final Pattern CLIENT_ID = Pattern.compile("[A-Za-z0-9_-]+");

    public static boolean clientId(String clientId) {
        return clientId != null && CLIENT_ID.matcher(clientId).matches();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
