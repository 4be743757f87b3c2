package com.nornera.android.location;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the nornera SDK's location engine (that vendor's service is not part of this
 * project): a handler that logs each action and its extras, made only when the app has a location
 * key in InLocoOptions (none without one).
 */
class LocationHandlers {

    private static final String TAG = "NorneRa.Location";

    static LocationActionListener create(Context context) {
        if (InLocoOptions.getInstance(context).getLocationKey() == null) {
            Log.w(TAG, "no location key");
            return null;
        }
        return new LocationActionListener() {
            @Override
            public void onAction(String action, Bundle extras) {
                Log.i(TAG, "action " + action + " " + extras);
            }
        };
    }
}
