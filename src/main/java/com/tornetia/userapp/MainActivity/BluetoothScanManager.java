/*
 * Keeps a list of the rentable bikes heard over Bluetooth, using local broadcasts from the
 * scanner. A BIKE_FOUND broadcast becomes a RentableBike entry keyed by MAC address. A SCAN_CYCLE
 * broadcast moves the current cycle number forward. getValidBikes removes entries that are three
 * or more cycles old and returns the rest sorted. Each insertion sends ACTION_RENTABLE_BIKE_ADDED
 * to announce the change, and a rentalStarted broadcast removes the rented bike. Both receivers
 * are registered in the constructor and stay registered until unregisterBroadcastReceivers is
 * called.
 */
package com.tornetia.userapp.MainActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tornetia.userapp.DatabaseObjects.RentableBike;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BluetoothScanManager {

    public static final String ACTION_RENTABLE_BIKE_ADDED = "com.tornetia.userapp.MainActivity.RENTABLE_BIKE_ADDED";
    /**
     * Keyed by MAC address, so a later sighting of the same bike replaces the earlier RentableBike
     * instead of adding a second entry. Entries leave the map only through getValidBikes or a
     * rentalStarted broadcast.
     */
    public HashMap<String, RentableBike> rentableBikesMap;
    public MainActivity mainActivity;
    /**
     * Latest cycle number from the scanner's SCAN_CYCLE broadcasts, and getValidBikes measures
     * each bike's age against it. It stays 0 until the first such broadcast arrives.
     */
    public int scanCycle;
    private final BroadcastReceiver bleScanUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            switch(intent.getAction()) {
                case "com.tornetia.userapp.blescanner.BIKE_FOUND":
                    insertScan(bundle);
                    break;
                case "com.tornetia.userapp.blescanner.SCAN_CYCLE":
                    Log.d("SCAN CYCLE", "Updating scan cycle in BluetoothScanManager");
                    scanCycle = bundle.getInt("ScanCycle");
                    break;
            }
        }
    };

    public BluetoothScanManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        Log.d("Registering intent.", "REgistering intent reciver.");
        // The receivers are registered with the activity's LocalBroadcastManager, so they keep
        // firing until unregisterBroadcastReceivers is called with the same activity.
        registerBroadcastReceivers(mainActivity);
        this.rentableBikesMap = new HashMap<>();
    }

    private static IntentFilter bleScanIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tornetia.userapp.blescanner.BIKE_FOUND");
        intentFilter.addAction("com.tornetia.userapp.blescanner.SCAN_CYCLE");
        return intentFilter;
    }

    public int getScanCycle() {
        return scanCycle;
    }

    public void insertScan(Bundle bundle) {
        Log.d("Insert scan", "Inserting scan.");
        String mac = bundle.getString("Mac");
        String duration = bundle.getString("Duration");
        int rssi = bundle.getInt("RSSI");
        // This local holds the bike's own cycle from the scanner and hides the field of the same
        // name, so insertScan does not move the current cycle forward.
        int scanCycle = bundle.getInt("ScanCycle");
        short bikeNum = bundle.getShort("BikeNum");
        short voltage = bundle.getShort("voltage");

        RentableBike rentableBike = new RentableBike(mac, duration, rssi, scanCycle, bikeNum, voltage);
        this.rentableBikesMap.put(mac, rentableBike);
        Intent intent = new Intent(ACTION_RENTABLE_BIKE_ADDED);
        // The broadcast carries no extras, so a listener has to call getValidBikes to read the new
        // data.
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent);
    }

    public ArrayList<RentableBike> getValidBikes() {
        ArrayList<RentableBike> validBikes = new ArrayList<>();
        Iterator it = this.rentableBikesMap.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            // Worked example: with scanCycle at 10, a bike last seen in cycle 8 (difference 2) is
            // kept, and one from cycle 7 (difference 3) is removed. Removing through the iterator
            // instead of the map keeps this loop's iteration valid.
            RentableBike rb = (RentableBike)pair.getValue();
            // Bikes not seen within the last few scan cycles are dropped.
            if (this.scanCycle - rb.getScanCycle() < 3) {
                validBikes.add(rb);
            } else {
                Log.d("REMOVING BIKE", "Removing bike: " + rb.getMac());
                it.remove();
            }
        }
        // Collections.sort uses RentableBike's natural ordering, so RentableBike has to implement
        // Comparable.
        Collections.sort(validBikes);
        return validBikes;
    }

    public void registerBroadcastReceivers(MainActivity mainActivity) {
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(bleScanUpdateReceiver, bleScanIntentFilter());
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(rentalStartedReceiver, new IntentFilter("rentalStarted"));
    }

    public void unregisterBroadcastReceivers(MainActivity mainActivity) {
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(bleScanUpdateReceiver);
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(rentalStartedReceiver);
    }

    private void removeBike(String mac) {
        this.rentableBikesMap.remove(mac);
    }

    private BroadcastReceiver rentalStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            Log.d("RENTAL STARTED", "RENTAL STARTED RECIEVED IN BLE MANAGER");
            // Removing by the "mac" extra takes the rented bike out of the map at once, instead of
            // waiting three cycles for it to age out.
            removeBike(intent.getStringExtra("mac"));
        }
    };

}
