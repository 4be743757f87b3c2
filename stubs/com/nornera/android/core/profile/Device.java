package com.nornera.android.core.profile;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the nornera SDK's device profile (that vendor's service is not part of this
 * project): the development id of a device is its ANDROID_ID.
 */
public class Device {

    public static String getDevelopmentDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
