package com.belbelix.sdk.device;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

/**
 * A helper utility class that provides information about {@code Build.VERSION.SDK_INT <} Api 19
 */
public final class LocationAccuracyCompat {

    @VisibleForTesting
    public static final String HIGH = "high";

    @VisibleForTesting
    public static final String SENSORS_ONLY = "sensorsOnly";

    @VisibleForTesting
    public static final String BATTERY_SAVING = "batterySaving";

    private interface LocationAccuracyStrategy {

        @Nullable
        String getAccuracyLevel(Context context);
    }

    private static final class LegacyLocationAccuracy implements LocationAccuracyStrategy {
        @Nullable
        @Override
        public String getAccuracyLevel(@NonNull Context context) {
            // Before API 19 the setting is a comma-separated list of allowed provider names, e.g.
            // "gps,network". An empty or null value means no provider and gives null.
            String providers = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(providers)) {
                return null;
            }
            // Checked first because a list holding both names would also match each
            // single-provider check below. contains matches substrings, so the order of these
            // checks decides the result.
            if (providers.contains(LocationManager.GPS_PROVIDER) && providers.contains(LocationManager.NETWORK_PROVIDER)) {
                return HIGH;
            }
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                return SENSORS_ONLY;
            }
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                return BATTERY_SAVING;
            }
            return null;
        }
    }

    @RequiresApi(19)
    private static final class Api19LocationAccuracy implements LocationAccuracyStrategy {
        @Nullable
        @Override
        public String getAccuracyLevel(@NonNull Context context) {
            try {
                // Throws SettingNotFoundException when the setting is absent, which is reported as
                // null.
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                // Location based on GPS, WiFi and 3g.
                if (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    return HIGH;
                }
                // Location based on GPS
                if (mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                    return SENSORS_ONLY;
                }
                // Location based on WiFi and 3g
                if (mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                    return BATTERY_SAVING;
                }
                // LOCATION_MODE_OFF and any other value give null, the same as a missing setting.
                return null;
            } catch (Settings.SettingNotFoundException ignored) {
            }
            return null;
        }
    }

    @NonNull
    private static LocationAccuracyStrategy strategy;

    static {
        // Chosen once at class load. API 19 adds LOCATION_MODE, replacing the provider list read
        // by the legacy path.
        if (Build.VERSION.SDK_INT >= 19) {
            strategy = new Api19LocationAccuracy();
        }
        else {
            strategy = new LegacyLocationAccuracy();
        }
    }

    private LocationAccuracyCompat() {
        // Hide default Constructor
    }

    /**
     * Obtains the location accuracy level configuration
     * @param context the application context
     * @return one of: <ul>
     *                     <li>"high" when device may use all possible sources including mobile data</li>
     *                     <li>"sensorsOnly" when device may use only GPS sensor</li>
     *                     <li>"batterySaving" when device may use only network-based location</li>
     *                     </ul>
     *         or null if unknown
     */
    @Nullable
    public static String getAccuracy(@NonNull Context context) {
        return strategy.getAccuracyLevel(context);
    }
}
