package com.tornetia.userapp.BLEScanner;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for geofence transition changes.
 *
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence ID(s) that triggered the transition.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    /**
     * Extra keys used by broadcastTransition.
     */
    public final String GEOFENCE_ID = "GEOFENCE_ID";
    public final String GEOFENCE_TRANSITION = "GEOFENCE_TRANSITION";

    /**
     * Also names the IntentService worker thread.
     */
    protected static final String TAG = "GeofenceTransitionsIS";
    public static final String GEOFENCE_RECEIVER_INTENT = "com.tornetia.userapp.MainActivity.GeoFenceBroadcastReceiver";

    /**
     * This constructor is required, and calls the super IntentService(String)
     * constructor with the name for a worker thread.
     */
    public GeofenceTransitionsIntentService() {
        // Use the TAG to name the worker thread.
        super(TAG);
        Log.d("GEOFENCE", "GEOFENCE INTENT RECIEVER MADE WORKER THREAD");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("GEOFENCE", "GEOFENCE INTENT RECIEVER MADE");
    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when you call addGeofences()
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d("GEOFENCE", "GEOFENCE INTENT");

        // onHandleIntent runs on the worker thread, one intent at a time, so this never blocks the
        // UI thread.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e(TAG, "Geofence error: " + geofencingEvent.getErrorCode());
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Check if the transition type is of interest.
            if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
                    geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT &&
                    geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
                // Log the error.
                Log.e(TAG, "We don't care about that geofence transition.");
            } else {
                broadcastTransition(geofencingEvent, geofencingEvent.getTriggeringGeofences());
            }
        }
    }

    /**
     * Collects each triggering geofence's request id in event order. Sends them, with the
     * transition type, under GEOFENCE_RECEIVER_INTENT through the system-wide sendBroadcast rather
     * than LocalBroadcastManager.
     */
    private void broadcastTransition(GeofencingEvent geofencingEvent, List<Geofence> geofences) {
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        ArrayList<String> fenceLists = new ArrayList<String>();

        for(int x=0; x<geofences.size(); x++){
            fenceLists.add(geofences.get(x).getRequestId());
        }

        Intent intent = new Intent();
        intent.putExtra(GEOFENCE_ID, fenceLists);
        intent.putExtra(GEOFENCE_TRANSITION, geofenceTransition);
        intent.setAction(GEOFENCE_RECEIVER_INTENT);
        sendBroadcast(intent);
    }
}
