package org.telegram.zchat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import servers.Servers;

/** Test helpers: the servers' stand-in, a signed-in user, and waiting for the network's answers. */
public final class Net {

    private Net() {
    }

    public static void serversAndUser(int userId) throws Exception {
        Servers.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("userconfig", Context.MODE_PRIVATE)
                .edit().putInt("user_id", userId).commit();
    }

    /**
     * Runs the main looper, moving the clock on so that delayed work of other loopers runs too, until
     * the condition holds (answers arrive there), for at most 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static boolean logged(String tag, String regex) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.matches(regex)) {
                return true;
            }
        }
        return false;
    }
}
