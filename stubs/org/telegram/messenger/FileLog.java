package org.telegram.messenger;

import android.util.Log;

/**
 * Stand-in for the messenger host's FileLog: writes to the Android log.
 */
public class FileLog {

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
