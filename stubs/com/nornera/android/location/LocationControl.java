package com.nornera.android.location;

import android.content.Context;
import android.util.Log;

import com.nornera.android.location.private_.Modules;

/**
 * Stand-in for the nornera SDK's location control (that vendor's service is not part of this
 * project): logs the service's life, and a tracking reset starts the location modules over.
 */
class LocationControl {

    private static final String TAG = "NorneRa.Control";

    static final ServiceControl service = new ServiceControl();
    static final TrackingControl tracking = new TrackingControl();

    static class ServiceControl {
        void onCreate(Context context) {
            Log.i(TAG, "service created");
        }

        void onDestroy(Context context) {
            Log.i(TAG, "service destroyed");
        }
    }

    static class TrackingControl {
        void reset(Context context) {
            Log.i(TAG, "tracking reset");
            Modules.location.reset();
            Modules.geofencing.reset();
        }
    }
}
