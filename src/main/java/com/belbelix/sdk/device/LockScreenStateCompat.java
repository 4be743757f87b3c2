package com.belbelix.sdk.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

/**
 * The {@link LockScreenStateCompat} is a compatibility class used to determine whether there is a
 * secure lock screen.
 */
public final class LockScreenStateCompat {

    @NonNull
    private static LockScreenCheck checker;

    static {
        // Chosen once at class load. From API 23 the keyguard service decides, and older versions
        // read the lock pattern setting first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checker = new ModernLockScreenCheck();
        } else {
            checker = new LegacyLockScreenCheck();
        }
    }

    private LockScreenStateCompat() {
    }

    /**
     * @return true if a secure lock screen is enabled, false otherwise, or null if it cannot be determined
     */
    @Nullable
    public static Boolean isEnabled(@NonNull final Context context) {
        return checker.isSecure(context);
    }

    private interface LockScreenCheck {

        @Nullable Boolean isSecure(@NonNull Context context);
    }

    @RequiresApi(value = Build.VERSION_CODES.M)
    private final static class ModernLockScreenCheck implements LockScreenCheck {

        @Override
        @Nullable
        public Boolean isSecure(@NonNull final Context context) {
            final KeyguardManager keyguardManager = (KeyguardManager) context
                    .getSystemService(Context.KEYGUARD_SERVICE);

            return keyguardManager.isDeviceSecure();
        }
    }

    private final static class LegacyLockScreenCheck implements LockScreenCheck {

        @Override
        @Nullable
        public Boolean isSecure(@NonNull final Context context) {
            Boolean result = null;
            try {
                // The lock pattern setting, or the keyguard for a PIN or password lock. If the
                // setting is missing, the result stays null ("cannot be determined") rather than false.
                result = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCK_PATTERN_ENABLED) == 1
                        || ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
            } catch (Settings.SettingNotFoundException ignored) {
            }
            return result;
        }
    }
}
