package com.nornera.android.location.private_;

import android.util.Log;

/**
 * Stand-in for the nornera SDK's services (that vendor's service is not part of this project): the
 * error notifier logs an error and marks its module invalid.
 */
public class Services {

    private static final ErrorNotifier errorNotifier = new ErrorNotifier();

    public static ErrorNotifier getErrorNotifier() {
        return errorNotifier;
    }

    public static class ErrorNotifier {
        public void notifyError(String tag, Throwable error, Modules.Module module) {
            Log.e(tag, "error in " + module + ": " + error);
            module.error = error;
        }
    }
}
