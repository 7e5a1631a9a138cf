// Stand-in for Google Play services location (not served here): a set of fences with the initial
// trigger to fire.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    final List<Geofence> geofences;
    final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger = Geofence.GEOFENCE_TRANSITION_ENTER;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        /**
         * This build() does not check that a fence was added; Play services' build() throws
         * IllegalArgumentException on an empty list.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(geofences, initialTrigger);
        }
    }
}
