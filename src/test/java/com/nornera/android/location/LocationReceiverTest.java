/*
 * Checks which module runs for each broadcast. Options are reset before each test and tracking
 * after it. deliver sends the intent, idles the main looper and returns, in order, the messages
 * logged under NorneRa.Modules and NorneRa.Geofencing. ran builds the expected pair: the module's
 * "initialized" line, then "handle" with the action.
 */
package com.nornera.android.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.nornera.android.location.private_.Modules;
import com.nornera.android.location.private_.Services;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Starts each test from default options, so tracking turned off in one test does not carry
        // into the next.
        InLocoOptions.reset(app);
    }

    @After
    public void tearDown() {
        LocationControl.tracking.reset(app);
    }

    /** Delivers the broadcast as Android does; lists the module initialized and whether geofencing got it. */
    private List<String> deliver(Intent intent) {
        ShadowLog.clear();
        app.sendBroadcast(intent);
        // Receivers run on the main looper, so it is idled before the logs are read; the log was
        // cleared first, so only this broadcast's lines count.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> ends = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("NorneRa.Modules") || item.tag.equals("NorneRa.Geofencing")) {
                ends.add(item.msg);
            }
        }
        return ends;
    }

    private static List<String> ran(String module, String action) {
        List<String> ends = new ArrayList<>();
        ends.add(module + " initialized");
        ends.add("handle " + action);
        return ends;
    }

    @Test
    public void eachActionGoesToItsModule() {
        // Boot and the first SDK action go to geofencing, and airplane-off, power, low battery and
        // the second SDK action go to location. Airplane-on logs nothing, not even an
        // initialization.
        assertEquals(ran("geofencing", Intent.ACTION_BOOT_COMPLETED), deliver(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertEquals(ran("location", Intent.ACTION_AIRPLANE_MODE_CHANGED),
                deliver(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false)));
        assertEquals(0, deliver(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true)).size());
        assertEquals(ran("location", Intent.ACTION_POWER_CONNECTED), deliver(new Intent(Intent.ACTION_POWER_CONNECTED)));
        assertEquals(ran("location", Intent.ACTION_BATTERY_LOW), deliver(new Intent(Intent.ACTION_BATTERY_LOW)));
        String sdkGeofence = "com.nornera.android.OA2HSMW8HPZXK5Q6RNIW";
        assertEquals(ran("geofencing", sdkGeofence), deliver(new Intent(sdkGeofence)));
        String sdkLocation = "com.nornera.android.TZFJN0TP8SSVZ739B3I5";
        assertEquals(ran("location", sdkLocation), deliver(new Intent(sdkLocation)));
    }

    @Test
    public void transitionRunsOnlyWhenLeaving() {
        String transition = "com.nornera.android.QM7IBLWF3JWKRO7PWOZB";
        // The transition runs only with entering=false; entering=true and a missing extra both log
        // nothing.
        assertEquals(ran("location", transition), deliver(new Intent(transition).putExtra("entering", false)));
        assertEquals(0, deliver(new Intent(transition).putExtra("entering", true)).size());
        assertEquals(0, deliver(new Intent(transition)).size());
    }

    @Test
    public void trackingOffInitializesButHandlesNothing() {
        // With tracking off the module is still initialized, but the action is not handled, so
        // only one line is logged.
        InLocoOptions.getInstance(app).setLocationTrackingEnabled(false);
        List<String> ends = deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, ends.size());
        assertEquals("geofencing initialized", ends.get(0));
    }

    @Test
    public void moduleWithAReportedErrorDropsEveryAction() {
        // A reported location error silences boot too, even though boot otherwise goes to
        // geofencing.
        Services.getErrorNotifier().notifyError("test", new IllegalStateException("broken"), Modules.location);
        assertEquals(0, deliver(new Intent(Intent.ACTION_BOOT_COMPLETED)).size());
        assertEquals(0, deliver(new Intent(Intent.ACTION_POWER_CONNECTED)).size());
    }
}
