/*
 * Adds one map marker per station, either for checking out with the number of locks or for
 * returning with the free racks count. Both paths share populateMarker for position, title, anchor
 * and snippet, then set the station's own icon. Neither path removes markers already on the map.
 */
package com.tornetia.userapp.Utilities;

import android.util.Log;

import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.DatabaseObjects.Stations;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMapHelper {

    public static void populateStationsWithAvailableBikes(Stations stations, GoogleMap googleMap){

        ArrayList<Station> stationList = stations.getStationList();

        if (stationList.size() > 3){
        }

        for (Station station : stationList){

            MarkerOptions markerOptions = new MarkerOptions();

            String info = "Available Bikes: " + station.getNumberLocks();

            populateMarker(station, markerOptions, info);

            markerOptions.icon(station.getCheckOutIcon());

            // The marker is still built when the map is null, but it is only added when a map
            // exists.
            if (googleMap != null){
                googleMap.addMarker(markerOptions);
            }
        }
        Log.d("DEBUG", "STATIONS UPDATED!!");
        Log.d("DEBUG", "STATIONS UPDATED!!");
        Log.d("DEBUG", "STATIONS UPDATED!!");

    }

    private static void populateMarker(Station station, MarkerOptions markerOptions, String info) {


        markerOptions.position(new LatLng(station.getLat(), station.getLon()));
        markerOptions.title(station.getName());
        // Anchor values are fractions of the icon's width and height from its top-left, so this
        // point of the icon sits on the coordinates.
        markerOptions.anchor(0.45f, 0.79f);
        markerOptions.snippet(info);
    }

    public static void populateStationsWithAvailableRacks(Stations stations, GoogleMap googleMap){

        ArrayList<Station> stationList = stations.getStationList();
        for (Station station : stationList){

            MarkerOptions markerOptions = new MarkerOptions();

            String info = "Available Racks: " + station.getAvailableRacks();
            populateMarker(station, markerOptions, info);

            markerOptions.icon(station.getCheckInIcon());
            // Unlike the bikes version, googleMap must not be null here.
            googleMap.addMarker(markerOptions);
        }

    }


}
