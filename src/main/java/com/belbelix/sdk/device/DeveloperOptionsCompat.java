/*
 * Reports whether the developer-options setting is on. A reader is chosen once at class load to
 * match the running API level: the global setting from 17 up, the secure setting on exactly 16,
 * and a constant false below 16. isDeveloperOptionsEnabled delegates every call to that one shared
 * reader, so callers never branch on the API level themselves.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

/**
 * A helper utility class that provides information about {@code Build.VERSION.SDK_INT <} Api 17
 */
public final class DeveloperOptionsCompat {

    private interface DeveloperOptionsReader {
        boolean isEnabled(@NonNull Context context);
    }

    /**
     * Used below API 16, where no setting is read at all, so the answer is always false.
     */
    private static final class DisabledDeveloperOptions implements DeveloperOptionsReader {
        @Override
        public boolean isEnabled(@NonNull Context context) {
            return false;
        }
    }

    @RequiresApi(16)
    private static final class SecureDeveloperOptions implements DeveloperOptionsReader {
        @Override
        public boolean isEnabled(@NonNull Context context) {
            // A missing setting falls back to the default 0, so it reads as disabled rather than
            // throwing.
            return Settings.Secure.getInt(context.getContentResolver(),
                                          Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        }
    }

    @RequiresApi(17)
    private static final class GlobalDeveloperOptions implements DeveloperOptionsReader {
        @Override
        public boolean isEnabled(@NonNull Context context) {
            return Settings.Global.getInt(context.getContentResolver(),
                                          Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        }
    }

    @NonNull
    private static DeveloperOptionsReader strategy;

    static {
        // The ">= 17" test must come first; this leaves the secure-setting branch only for API 16
        // exactly, and anything lower drops to the constant-false reader.
        if (Build.VERSION.SDK_INT >= 17) {
            strategy = new GlobalDeveloperOptions();
        } else if (Build.VERSION.SDK_INT == 16) {
            strategy = new SecureDeveloperOptions();

        } else {
            strategy = new DisabledDeveloperOptions();
        }
    }

    private DeveloperOptionsCompat() {
        // Hide default Constructor
    }

    /**
     * Check's a deprecated system setting value about the developer options
     *
     * @param context the application context
     * @return whether the developer options are enabled
     */
    public static boolean isDeveloperOptionsEnabled(@NonNull Context context) {
        return strategy.isEnabled(context);
    }
}
