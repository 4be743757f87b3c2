package com.nornera.android.ads.util;

import android.content.Context;

import com.nornera.android.ads.core.AdsSdk;
import com.nornera.android.core.data.local.SharedPreferencesManager;

/**
 * Stand-in for the nornera ads SDK's notification helper (that vendor's service is not part of
 * this project): notifications are enabled by the "notification_enabled" entry that
 * NotificationPreferences keeps, read through the context the ads SDK was initialized with.
 */
public class NotificationUtils {

    public static boolean isEnabled() {
        Context context = AdsSdk.initializer.getContext();
        return context != null && SharedPreferencesManager.getInstance(context)
                .getEntry("in.ubee.api.notification.NotificationConfig").getBoolean("notification_enabled", false);
    }
}
