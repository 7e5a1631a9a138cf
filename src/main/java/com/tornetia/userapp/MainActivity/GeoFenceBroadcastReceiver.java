/*
 * Relays geofence events. It reads a list of fence ids and a transition code from the incoming
 * intent's extras, then rebroadcasts them on the app's local broadcast bus under the action
 * geofenceChanged, with the extras transitionIds and transition.
 */
package com.tornetia.userapp.MainActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

public class GeoFenceBroadcastReceiver extends BroadcastReceiver {
    public final String GEOFENCE_ID = "GEOFENCE_ID";
    public final String GEOFENCE_TRANSITION = "GEOFENCE_TRANSITION";
    private Context context;

    private String currentGeoFenceId = "";
    private int currentGeoFenceTransition = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GEOFENCE", "RECEIVED BROADCAST");
        // The context is stored because handleGeoFenceChange sends through it; calling that method
        // before any onReceive would leave it without a context.
        this.context = context;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            ArrayList<String> geoFenceIds = extras.getStringArrayList(GEOFENCE_ID);
            // getInt returns 0 when the transition extra is absent, so a missing transition is
            // relayed as 0.
            int geoFenceTransition = extras.getInt(GEOFENCE_TRANSITION);
            handleGeoFenceChange(geoFenceIds, geoFenceTransition);
        }
    }


    public void handleGeoFenceChange(ArrayList<String> transitionIds, int transition) {
        Intent intent = new Intent("geofenceChanged");
        intent.putExtra("transitionIds", transitionIds);
        intent.putExtra("transition", transition);
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(intent);
    }
}
