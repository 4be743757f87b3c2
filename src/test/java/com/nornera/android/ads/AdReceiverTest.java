/*
 * Checks when AdReceiver's handler gets a broadcast. clientId writes the CLIENT_ID meta-data into
 * the app's package info, and notifications sets the notification_enabled preference. handled
 * sends the intent, idles the main looper, waits on a ThreadPool task and then looks for the
 * handler's log line. The test changes one condition at a time and restores it before the next.
 */
package com.nornera.android.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.nornera.android.ads.core.AdsSdk;
import com.nornera.android.ads.private_.AdsServiceLocator;
import com.nornera.android.core.util.ThreadPool;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.telegram.zchat.Net;

@RunWith(RobolectricTestRunner.class)
public class AdReceiverTest {

    private static final String CLICK = "com.android.nornera.ads.notification_click";

    private final Application app = RuntimeEnvironment.getApplication();

    private void clientId(String id) {
        Bundle metaData = new Bundle();
        metaData.putString("com.nornera.android.ads.CLIENT_ID", id);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    private void notifications(boolean enabled) {
        app.getSharedPreferences("in.ubee.api.notification.NotificationConfig", Context.MODE_PRIVATE)
                .edit().putBoolean("notification_enabled", enabled).commit();
    }

    /** Sends the broadcast as Android does and waits for the SDK's worker; true if the handler got it. */
    private boolean handled(Intent intent) throws InterruptedException {
        ShadowLog.clear();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        // Queues a countdown on ThreadPool and waits up to 5 s for it, so earlier work handed to
        // the pool has had its turn before the log is read.
        ThreadPool.execute(done::countDown, null);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return Net.logged("NorneRa.Notification", Pattern.quote("handle " + intent.getAction()) + ".*");
    }

    @Test
    public void notificationClickReachesTheHandlerOnlyWhenAllowed() throws Exception {
        clientId("client_42");
        notifications(true);
        assertTrue(handled(new Intent(CLICK).putExtra("ad", "7")));
        // Another action, even sent explicitly to AdReceiver, does not reach the handler.
        assertFalse(handled(new Intent("com.android.nornera.ads.other").setComponent(new ComponentName(app, AdReceiver.class))));

        notifications(false);
        assertFalse(handled(new Intent(CLICK)));
        notifications(true);

        // A value not shaped like a client id, and a missing one, each stop handling.
        clientId("not a client id");
        assertFalse(handled(new Intent(CLICK)));
        clientId(null);
        assertFalse(handled(new Intent(CLICK)));
        clientId("client_42");

        // An error reported against AdsSdk.initializer stops handling until initializer.reset() is
        // called.
        AdsServiceLocator.getErrorHandler().notifyError("test", new IllegalStateException("broken"), AdsSdk.initializer);
        assertFalse(handled(new Intent(CLICK)));
        AdsSdk.initializer.reset();
        assertTrue(handled(new Intent(CLICK)));
    }
}
