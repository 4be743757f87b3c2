package com.belbelix.sdk.consts;

import android.support.annotation.NonNull;

/**
 * The SDK constants it holds
 */
public class SDK {

    /**
     * Get the sdk version
     *
     * @return String sdk version
     */
    @NonNull
    public static String getVersion() {
        // Constant dotted version string, returned unchanged on every call.
        return "4.7.3";
    }

}
