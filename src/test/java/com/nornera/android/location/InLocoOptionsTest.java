/*
 * Checks InLocoOptions: its defaults and setters, the ADS_KEY fallback read from its own
 * SharedPreferences file, what newInstance and reset do to the held instance, and the
 * development-device check against ANDROID_ID.
 */
package com.nornera.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InLocoOptionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepsOptionsAndFallsBackToTheAdsKey() {
        InLocoOptions options = InLocoOptions.newInstance(app);
        assertSame(options, InLocoOptions.getInstance(app));
        assertNull(options.getLocationKey());
        // Defaults are a 10 MiB general cache and a 50 MiB files cache, with logging and tracking
        // on and development off.
        assertEquals(10L * 1024 * 1024, options.getGeneralCacheSize());
        assertEquals(50L * 1024 * 1024, options.getFilesCacheSize());
        assertTrue(options.isLogEnabled());
        assertTrue(options.isLocationTrackingEnabled());
        assertFalse(options.isDevelopmentEnvironment());

        // With no location key set, getLocationKey reads the ADS_KEY entry from the options'
        // preference file, and a key set later takes precedence over it.
        app.getSharedPreferences("com.nornera.android.location.InLocoOptions", Context.MODE_PRIVATE).edit()
                .putString("com.nornera.android.ads.NorneRaOptions#ADS_KEY", "ads-key").commit();
        assertEquals("ads-key", options.getLocationKey());
        options.setLocationKey("loc-key");
        options.setGeneralCacheSize(1234L);
        options.setLogEnabled(false);
        assertEquals("loc-key", options.getLocationKey());
        assertEquals(1234L, options.getGeneralCacheSize());
        assertFalse(options.isLogEnabled());

        // A second newInstance starts from defaults, so the key set above is gone. reset drops the
        // held instance, so getInstance makes a new one whose files cache is back to 50 MiB
        // despite the 99 set before.
        InLocoOptions fresh = InLocoOptions.newInstance(app);
        assertNull(fresh.getLocationKey());
        fresh.setFilesCacheSize(99L);
        InLocoOptions.reset(app);
        InLocoOptions afterReset = InLocoOptions.getInstance(app);
        assertNotSame(fresh, afterReset);
        assertEquals(50L * 1024 * 1024, afterReset.getFilesCacheSize());
    }

    @Test
    public void developmentModeOnlyForThisDevice() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-123");
        InLocoOptions options = InLocoOptions.newInstance(app);
        // Development mode is on while this device's ANDROID_ID is in the list; a list without it,
        // or a null array, turns it off.
        options.setDevelopmentDevices("other", "dev-123");
        assertTrue(options.isDevelopmentEnvironment());
        options.setDevelopmentDevices("other");
        assertFalse(options.isDevelopmentEnvironment());
        options.setDevelopmentDevices("dev-123");
        options.setDevelopmentDevices((String[]) null);
        assertFalse(options.isDevelopmentEnvironment());
    }
}
