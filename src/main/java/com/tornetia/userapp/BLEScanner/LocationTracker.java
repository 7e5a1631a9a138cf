/*
 * Keeps Play services geofences in step with the station list: stations are downloaded once at
 * construction and again every 24 hours on the Handler. The download reports back through
 * stationsUpdated, which rebuilds fenceList from the database, removes fences registered earlier
 * and registers the new ones. Those new ones point at a PendingIntent for
 * GeofenceTransitionsIntentService. Registration happens only while the GoogleApiClient is
 * connected, and onConnected does nothing, so a list that arrives before the connection is ready
 * is not registered until the next update. stop() must be called when the owning service ends so
 * the repeating refresh and the client connection are released.
 */
package com.tornetia.userapp.BLEScanner;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.DatabaseObjects.Stations;
import com.tornetia.userapp.Utilities.StationsUpdatedListener;
import com.tornetia.userapp.cloud.CloudHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class LocationTracker  implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, StationsUpdatedListener {

    // Constants
    public static final int GEOFENCE_RADIUS = 100; // 100 meters
    /**
     * Worked out in int arithmetic: 1000 * 60 * 60 * 24 = 86,400,000, well below
     * Integer.MAX_VALUE, so it does not overflow before widening to long.
     */
    public static final long MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24; // Milliseconds in a day

    private Station currentStation = null;
    /**
     * A Handler made with no arguments is bound to the Looper of the thread that builds this
     * object, so the daily refresh runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable stationDownloadRunnable = new Runnable() {
        @Override
        public void run() {

            downloadStations();

            // Reposts itself, so stations are refreshed once a day until stop() removes it.
            handler.postDelayed(this, MILLISECONDS_IN_DAY);
        }
    };

    /**
     * Station list used to build the geofences; stationsUpdated reads it here rather than from the
     * Stations object it is handed.
     */
    private DatabaseManager databaseManager;

    // Member Variables
    private ArrayList<Geofence> fenceList;
    /**
     * Built and connected in the constructor; the geofence calls below only run while
     * isConnected() is true.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until stationsUpdated first has a non-empty fence list; after that the same
     * intent is reused for both adding and removing fences.
     */
    private PendingIntent mGeofencePendingIntent = null;
    private Context context;
    private Service service;


    /**
     * context is used only for cloud downloads; service backs the database, the Play services
     * client and the PendingIntent.
     */
    public LocationTracker(Service service, Context context) {
        this.context = context;

        Log.d("LOCATION TRACKER", "CREATED LOCATION TRACKER");

        // Begin downloading the stations information.
        downloadStations();
        // The constructor has already downloaded once, so the first repost fires one day later
        // rather than immediately.
        handler.postDelayed(stationDownloadRunnable, MILLISECONDS_IN_DAY);

        // Create the stations geofences list.
        fenceList = new ArrayList<Geofence>();

        // Setup service and database manager.
        this.service = service;
        this.databaseManager = new DatabaseManager(service);

        // Setup google play services for location tracking.
        mGoogleApiClient = new GoogleApiClient.Builder(service)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // connect() returns at once; the connection completes later through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
    }

    /**
     * Called when the owning service is destroyed: the daily refresh ends and Play services is
     * let go.
     */
    public void stop() {
        handler.removeCallbacks(stationDownloadRunnable);
        mGoogleApiClient.disconnect();
    }

    /**
     * Reads from the fused provider through the shared client; it can be null when the client is
     * not connected or no fix is known.
     */
    public Location getLastKnownLocation() {
        return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * Wraps the current fenceList; with an initial trigger of ENTER, a fence the device is already
     * inside fires an enter event as soon as it is added.
     */
    private GeofencingRequest getGeofencingRequest() {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // Tell the Geofencing API that we only want the enter events,
        // don't bother tracking any other geofence transitions.
        builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);

        builder.addGeofences(fenceList);

        return builder.build();
    }

    /**
     * Replaces rather than appends: the old fences are cleared first, then one fence is added per
     * station, each 100 m around its coordinates. Each fence is keyed by the station id as a
     * decimal string, so id 7 becomes request id "7". The fences report enter, dwell after 6000 ms
     * of loitering, and exit. The list is only built here; registering it is left to
     * stationsUpdated.
     */
    public void updateGeoFences(ArrayList<Station> stationList) {

        Log.d("GEOFENCES", "UPDATING GEO FENCES");
        removeAllGeofences();


        for(Station station : stationList) {

            Log.d("GEOFENCE", "LAT: " + station.getLat());
            Log.d("GEOFENCE", "LON: " + station.getLon());

            fenceList.add(new Geofence.Builder()
                    .setRequestId(Integer.toString(station.getId()))
                    .setLoiteringDelay(6000)
                    .setCircularRegion(
                            station.getLat(),
                            station.getLon(),
                            GEOFENCE_RADIUS
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE) // Set to never expire.
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER
                            | Geofence.GEOFENCE_TRANSITION_DWELL
                            | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
    }

    /**
     * Asynchronous; this object is passed as the listener, so the result arrives later in
     * stationsUpdated.
     */
    public void downloadStations() {

        CloudHelper cloudHelper = new CloudHelper(context);

        // Begin downloading the stations.
        cloudHelper.getStations(context, this);
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    private void addGeofences() {
    }

    /**
     * Empties the local list and, when fences were registered before, asks Play services to drop
     * every fence tied to the shared PendingIntent. The outcome goes to onResult.
     */
    private void removeAllGeofences() {
        fenceList.clear();
        // A pending intent exists only once fences have been registered with Play services.
        if (mGeofencePendingIntent != null && mGoogleApiClient.isConnected()) {
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, mGeofencePendingIntent).setResultCallback(this);
        }
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i("TAG", "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }


    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.
        mGoogleApiClient.connect();
    }

    /**
     * Receives the outcome of removeGeofences; it is only logged.
     */
    @Override
    public void onResult(Status status) {
        Log.i("Update geofences.", "" + status.toString());
    }

    public Station getCurrentStation() {
        return currentStation;
    }


    /**
     * Called when the cloud download finishes. The passed stations are used only for the logged
     * count, and the fences come from the database.
     */
    @Override
    public void stationsUpdated(Stations stations) {
        Log.i("GEOFENCE", "STATIONS UPDATED UPDATING GEOFENCES");

        Log.d("GEOFENCE", "STATIONS UPDATED: " + stations.getStationList().size());

        updateGeoFences(databaseManager.getStations());

        for(Geofence geofence : fenceList) {

            Log.d("GEOFENCE", "GEOFENCE: " + geofence.toString());

        }


        // With no stations nothing is registered, and the earlier fences have already been removed
        // by updateGeoFences.
        if(!fenceList.isEmpty()) {
            Log.d("Create intent.", "creating geofence service.");
            // Re-register the new geofences.
            mGeofencePendingIntent = createRequestPendingIntent();

            // Register the new geofences.
            if (mGoogleApiClient.isConnected()) {
                PendingResult<Status> result = LocationServices.GeofencingApi.addGeofences(
                        mGoogleApiClient,
                        fenceList,
                        mGeofencePendingIntent
                );

                result.setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            Log.d("GEOFENCE", "SUCCESS!!");
                        } else {
                            Log.e("GEOFENCE", "Registering failed: " + status.getStatusMessage());
                        }
                    }
                });

            } else {
                Log.e("Google API.", "Google API not yet connected. We were not able to update stations.");
            }
        }
    }

    /**
     * Lazily creates the intent once and returns the cached field afterwards. Request code 0 with
     * FLAG_UPDATE_CURRENT lets the same PendingIntent be matched again when fences are removed.
     */
    private PendingIntent createRequestPendingIntent() {
        PendingIntent mGeofencePendingIntent;
        if (null != this.mGeofencePendingIntent) {
            // Return the existing intent if it is initialized already
            mGeofencePendingIntent = this.mGeofencePendingIntent;
        } else {
            Log.d("GEOFENCE", "CREATING NEW INTENT");
            Intent intent = new Intent(service, GeofenceTransitionsIntentService.class);

            mGeofencePendingIntent = PendingIntent.getService(service, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }
}
