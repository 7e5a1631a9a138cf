// Stand-in for Google Play services location (not served here). Locations come from Android's
// LocationManager; adding geofences fires the initial ENTER trigger for each fence that the last
// known location lies in, through the caller's PendingIntent, as Play services would.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    public static class FusedLocationProviderApi {
        /**
         * Unlike the fused provider, this returns the newest last-known fix of any provider,
         * disabled ones included, or null.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(false)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }
    }

    public static class GeofencingApi {
        public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
            Location here = FusedLocationApi.getLastLocation(client);
            ArrayList<String> entered = new ArrayList<>();
            if (here != null) {
                float[] distance = new float[1];
                for (Geofence geofence : geofences) {
                    Geofence.Region region = (Geofence.Region) geofence;
                    Location.distanceBetween(here.getLatitude(), here.getLongitude(), region.latitude, region.longitude, distance);
                    // This one check is all the stub does: no later crossing is ever reported,
                    // while Play services keeps monitoring until the fences are removed or expire.
                    if ((region.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0 && distance[0] <= region.radius) {
                        entered.add(region.requestId);
                    }
                }
            }
            if (!entered.isEmpty()) {
                Intent fillIn = new Intent();
                fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER);
                fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, entered);
                try {
                    pendingIntent.send(client.getContext(), 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    return new PendingResult<>(new Status(13, "pending intent canceled"));
                }
            }
            return new PendingResult<>(new Status(0, "SUCCESS"));
        }

        /** Nothing is monitored after the initial trigger here, so there is nothing more to drop. */
        public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            return new PendingResult<>(new Status(0, "SUCCESS"));
        }
    }
}
