package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the messenger host's AndroidUtilities: runs the task on the main thread.
 */
public class AndroidUtilities {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        handler.post(runnable);
    }
}
