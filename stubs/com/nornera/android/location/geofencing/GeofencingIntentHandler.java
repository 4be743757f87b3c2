package com.nornera.android.location.geofencing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the nornera SDK's geofencing engine (that vendor's service is not part of this
 * project): logs each intent it is handed.
 */
public class GeofencingIntentHandler {

    public static void handle(Context context, Intent intent) {
        Log.i("NorneRa.Geofencing", "handle " + intent.getAction());
    }
}
