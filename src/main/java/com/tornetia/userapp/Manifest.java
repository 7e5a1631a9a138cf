/*
 * Exposes the app's custom permission name strings as constants in a nested permission class for
 * code references.
 */
package com.tornetia.userapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tornetia.userapp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.tornetia.userapp.MainActivity.FindRentalFragment.permission.MAPS_RECEIVE";
    }
}
