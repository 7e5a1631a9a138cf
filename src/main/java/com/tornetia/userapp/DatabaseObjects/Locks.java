/*
 * Parses a JSON response whose "json_list" string holds an array of lock objects. It then merges
 * those locks into the local database through DatabaseManager and logs every lock the database
 * holds afterwards. All of the work happens in the constructor, and the object keeps no state.
 */
package com.tornetia.userapp.DatabaseObjects;

import android.content.Context;
import android.util.Log;

import com.tornetia.userapp.DatabaseManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Locks {

    public Locks(JSONObject jsonResponse, Context context){

        final DatabaseManager databaseManager = new DatabaseManager(context);

        ArrayList<Lock> locks = new ArrayList<>();

        try{
            // The array arrives as a JSON-encoded string inside the response, so it is read as a
            // string and then parsed a second time.
            String json_list = jsonResponse.getString("json_list");
            JSONArray jsonArray = new JSONArray(json_list);
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonLock = jsonArray.getJSONObject(i);

                int bike_number     = jsonLock.getInt("bikeNum");
                String mac_address  = jsonLock.getString("mac");

                Lock tempLock = new Lock(mac_address, bike_number);

                Log.d("STATIONS", "LOCK FOUND!");
                Log.d("STATIONS", "******************************");
                Log.d("STATIONS", "BIKE NUMBER: " + bike_number);
                Log.d("STATIONS", "MAC ADDRESS: " + mac_address);
                Log.d("STATIONS", "******************************");

                locks.add(tempLock);
            }
            // Stored locks are cleared only after every entry has parsed. If any entry throws, the
            // clear is skipped, but the locks parsed before the failure are still merged below.
            databaseManager.clearLocks();
        }
        catch (Exception e){
            Log.d("LOCKS", "LOCK PARSE ERROR! -- " + e);
            Thread.dumpStack();
        }

        for(Lock lock : locks){
            Lock resultLock = databaseManager.getLock(lock.getMacAddress());
            // A lookup by MAC that returns the -1 placeholder means the lock is not stored yet, so
            // it is inserted; otherwise the stored row is updated.
            if (resultLock.isLockNull()){
                databaseManager.addLock(lock);
            }
            else{
                databaseManager.updateLock(lock);
            }
        }

        ArrayList<Lock> lockList = databaseManager.getLockList();
        for (Lock lock : lockList){
            Log.d("STATIONS", "LOCK IN DB!");
            Log.d("STATIONS", "******************************");
            Log.d("STATIONS", "BIKE NUMBER: " + lock.getBikeNumber());
            Log.d("STATIONS", "MAC ADDRESS: " + lock.getMacAddress());
            Log.d("STATIONS", "******************************");
        }
    }


}
