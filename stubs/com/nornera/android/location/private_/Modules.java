package com.nornera.android.location.private_;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the nornera SDK's modules (that vendor's service is not part of this project): a
 * module is valid until an error is reported for it through the error notifier, and keeps the
 * application context it is initialized with.
 */
public class Modules {

    public static final Module geofencing = new Module("geofencing");
    public static final Module location = new Module("location");

    public static class Module {
        private final String name;
        private Context context;
        volatile Throwable error;

        public Module(String name) {
            this.name = name;
        }

        public boolean isValid() {
            return error == null;
        }

        public void initialize(Context context) {
            this.context = context.getApplicationContext();
            Log.i("NorneRa.Modules", name + " initialized");
        }

        public Context getContext() {
            return context;
        }

        /** Takes back the reported error, as a reset of the module's work does. */
        public void reset() {
            error = null;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
