/*
 * Checks the device readers in this package. Each test sets a system value through Settings,
 * ShadowStatFs, a KeyguardManager shadow or a TelephonyManager shadow, or builds an
 * InputMethodInfo. It then asserts what the reader returns, all against the one Application from
 * RuntimeEnvironment.
 */
package com.belbelix.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceReadingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void airplaneModeAndDeveloperOptionsFollowGlobalSettings() {
        // False is expected before any airplane value is written, then true once AIRPLANE_MODE_ON
        // is 1.
        assertFalse(AirplaneStateCompat.isEnabled(app));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(AirplaneStateCompat.isEnabled(app));

        // Both 0 and 1 are written explicitly, so the developer-options reader is checked in each
        // direction.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        assertFalse(DeveloperOptionsCompat.isDeveloperOptionsEnabled(app));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertTrue(DeveloperOptionsCompat.isDeveloperOptionsEnabled(app));
    }

    @Test
    public void availableSpaceIsFreeBlocksTimesBlockSize() {
        // Registers a path with 3,000,000 total blocks and 2,000,000 free and available. The
        // result must be 2,000,000 times ShadowStatFs.BLOCK_SIZE, so the total is not used; free
        // and available are equal here, so either would pass.
        ShadowStatFs.registerStats("/data/big", 3_000_000, 2_000_000, 2_000_000);
        assertEquals(2_000_000L * ShadowStatFs.BLOCK_SIZE, AvailableSpaceCompat.getBytes(app, "/data/big"));
    }

    @Test
    public void localeKeepsOnlyTwoLetterCodes() {
        // Two-letter country and language codes are kept as given; "419" and "fil", three
        // characters each, make both fields null.
        DeviceLocale locale = new DeviceLocale("GR", "el");
        assertEquals("GR", locale.country);
        assertEquals("el", locale.language);
        DeviceLocale odd = new DeviceLocale("419", "fil");
        assertNull(odd.country);
        assertNull(odd.language);
    }

    @Test
    public void keyboardWithoutEnabledSubtypesListsNothing() {
        // The keyboard comes from a ResolveInfo with a bare ServiceInfo and a null subtype list.
        // The reader must return an empty list, not null, because isEmpty is called on it.
        ServiceInfo service = new ServiceInfo();
        service.packageName = "com.example.keys";
        service.name = "Keys";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = service.packageName;
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = service;
        InputMethodInfo keyboard = new InputMethodInfo(resolve, false, null, null, 0, false);
        InputMethodManager manager = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(InputMethodCompat.getInputMethods(keyboard, manager).isEmpty());
    }

    @Test
    public void locationAccuracyNamesTheLocationMode() {
        // High accuracy and battery saving map to HIGH and BATTERY_SAVING, and LOCATION_MODE_OFF
        // gives null rather than a constant.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals(LocationAccuracyCompat.HIGH, LocationAccuracyCompat.getAccuracy(app));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        assertEquals(LocationAccuracyCompat.BATTERY_SAVING, LocationAccuracyCompat.getAccuracy(app));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertNull(LocationAccuracyCompat.getAccuracy(app));
    }

    @Test
    public void lockScreenFollowsTheKeyguard() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(true);
        assertTrue(LockScreenStateCompat.isEnabled(app));
        shadowOf(keyguard).setIsDeviceSecure(false);
        assertFalse(LockScreenStateCompat.isEnabled(app));
    }

    @Test
    public void networkTypeHasAReadableName() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // LTE reads as "LTE" and 16 as "GSM". 20 has no name, so it falls back to "AND_NT_"
        // followed by the number.
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("LTE", TelephonyManagerCompat.from(app).getNetworkTypeName());
        shadowOf(tm).setNetworkType(16);
        assertEquals("GSM", TelephonyManagerCompat.from(app).getNetworkTypeName());
        shadowOf(tm).setNetworkType(20);
        assertEquals("AND_NT_20", TelephonyManagerCompat.from(app).getNetworkTypeName());
    }
}
