/*
 * Holds one station's id, capacity, position, name and lock count, and picks map marker icons from
 * the ratio of locks to capacity. The three small icons are loaded once in the constructor. The
 * enlarged icon instead decodes a resource from the stored Context on every call. An id of -1
 * marks the NullStation placeholder.
 */
package com.tornetia.userapp.DatabaseObjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tornetia.userapp.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class Station {

    private int id;
    private int capacity;
    private double lat;
    private double lon;
    private String name;
    private int numberLocks;
    /**
     * Built once per station from drawable resources and reused by getCheckOutIcon and
     * getCheckInIcon.
     */
    private final BitmapDescriptor fullIcon, emptyIcon, perfectIcon;
    private final Context context;

    public Station(int id, int capacity, double lat, double lon, String name, int numberLock, Context context) {
        this.id = id;
        this.capacity = capacity;
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.context = context;
        this.numberLocks = numberLock;

        emptyIcon = BitmapDescriptorFactory.fromResource(R.drawable.empty_map_icon);
        fullIcon = BitmapDescriptorFactory.fromResource(R.drawable.full_map_icon);
        perfectIcon = BitmapDescriptorFactory.fromResource(R.drawable.good_map_icon);
    }

    public int getCapacity() {
        return capacity;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public int getNumberLocks() {
        return numberLocks;
    }

    public int getAvailableRacks() {
        return capacity - numberLocks;
    }

    private boolean bikesAvailableAtStation() {
        // Uses float division, so a capacity of 0 gives Infinity (true), or NaN (false) when there
        // are no locks, instead of throwing. Capacity 10 with 2 locks gives 0.2, which is above
        // the 0.15 threshold.
        float availableSpace = (float) numberLocks / capacity;
        return (availableSpace > .15);
    }

    /*
     * Returns bitmap icon of the station for a richer visual cue of station availability
     */
    public BitmapDescriptor getCheckOutIcon(){
        // A ratio below 1% picks the empty icon and one above 99.9% picks the full icon. For
        // example, 0 of 10 gives empty, 10 of 10 gives full and 5 of 10 gives perfect. 0 of 0
        // gives NaN, which fails both tests and falls through to perfect.
        double fullPrecentage = ( (double) numberLocks / (double) capacity );
        if (fullPrecentage < .01) {
            return emptyIcon;
        }
        else if (fullPrecentage > .999) {
            return fullIcon;
        }
        else {
            return perfectIcon;
        }
    }

    public BitmapDescriptor getLargeCheckOutIcon(){
        Bitmap bitmap;
        if (bikesAvailableAtStation()) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.good_map_icon);
        }
        else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_map_icon);
        }
        // Scales each side by 1.5 using integer division, so a 41-pixel width becomes 41 + 20 =
        // 61.
        int newWidth = bitmap.getWidth() + bitmap.getWidth()/2;
        int newHeight = bitmap.getHeight() + bitmap.getHeight()/2;
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false));
        return bitmapDescriptor;
    }

    /*
     * Returns bitmap icon of the station for a richer visual cue of station availability
     */
    public BitmapDescriptor getCheckInIcon(){
        return bikesAvailableAtStation() ? fullIcon : perfectIcon;
    }

    public int getId(){
        return this.id;
    }

    public boolean isNullStation(){
        return (id == -1);
    }

}
