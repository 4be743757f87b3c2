package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

/**
 * A helper utility class that provides information about {@code Build.VERSION.SDK_INT <} Api 17
 */
public final class AirplaneStateCompat {

    /**
     * The strategy is chosen once at class load, so each call skips the API level check.
     */
    private interface AirplaneStateReader {
        boolean isAirplaneModeOn(@NonNull Context context);
    }

    private static final class SystemAirplaneState implements AirplaneStateReader {
        @Override
        public boolean isAirplaneModeOn(@NonNull Context context) {
            // A missing setting reads as 0, so it reports airplane mode as off.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * From API 17 the airplane flag is read from Settings.Global. Older devices keep it in
     * Settings.System.
     */
    @RequiresApi(17)
    private static final class GlobalAirplaneState implements AirplaneStateReader {
        @Override
        public boolean isAirplaneModeOn(@NonNull Context context) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    @NonNull
    private static AirplaneStateReader strategy;

    static {
        if (Build.VERSION.SDK_INT >= 17) {
            strategy = new GlobalAirplaneState();
        } else {
            strategy = new SystemAirplaneState();
        }
    }

    private AirplaneStateCompat() {
        // Hide default Constructor
    }

    /**
     * Check's a deprecated system settings value about airplane mode
     *
     * @param context the application context
     * @return whether the airplane mode is enabled
     */
    public static boolean isEnabled(@NonNull Context context) {
        return strategy.isAirplaneModeOn(context);
    }
}
