/*
 * Parses a JSON response whose "json_list" string holds an array of station objects. It merges the
 * stations into the local database through DatabaseManager and logs each one. Parsing, clearing
 * and merging all happen in the constructor. getStationList later reads the stations back from the
 * database, not from the parsed list.
 */
package com.tornetia.userapp.DatabaseObjects;

import android.content.Context;
import android.util.Log;

import com.tornetia.userapp.DatabaseManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stations {
    private final DatabaseManager databaseManager;

    /**
     * These are the JSON keys for each station entry; longitude is read from "long".
     */
    private final String CAPACITY = "capacity";
    private final String LATITUDE = "lat";
    private final String LONGITUDE = "long";
    private final String NAME = "name";
    private final String NUM_LOCKS = "numlocks";
    private final String ID = "id";

    public Stations(JSONObject jsonResponse, Context context){
        ArrayList<Station> stationArrayList = new ArrayList<>();
        boolean parsed = false;
        Log.d("STATIONS", "JSON: " + jsonResponse);
        try {
            // The array is itself a JSON string inside the response, so it is parsed a second
            // time.
            String json_list = jsonResponse.getString("json_list");
            JSONArray jsonArray = new JSONArray(json_list);
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A missing key or wrong type throws and stops the loop; stations added to the
                // list before that point are still merged below.
                int id =jsonObject.getInt(ID),
                    capacity = jsonObject.getInt(CAPACITY);

                double latitude = jsonObject.getDouble(LATITUDE),
                    longitude = jsonObject.getDouble(LONGITUDE);

                String name = jsonObject.getString(NAME);

                int numberLocks = jsonObject.getInt(NUM_LOCKS);
                Log.d("STATIONS", "numberLocks " + numberLocks);
                stationArrayList.add(new Station(id, capacity, latitude, longitude, name, numberLocks, context));
            }
            parsed = true;
        }
        catch (Exception e){
            Log.d("STATIONS", "STATION PARSE ERROR! -- " + e);
            Thread.dumpStack();
        }


        databaseManager = new DatabaseManager(context);
        // Cleared only when the whole list parsed, so a bad response keeps the stored stations.
        if (parsed) {
            databaseManager.clearStations();
        }

        for(Station station : stationArrayList){
            // A getStation lookup that returns the id -1 placeholder means the station is new, so
            // it is inserted; otherwise it is updated.
            if (databaseManager.getStation(station.getId()).isNullStation()){
                Log.d("STATIONS", "STATION ADDED!");
                databaseManager.addStation(station);
            }
            else{
                Log.d("STATIONS", "STATION UPDATED!");
                databaseManager.updateStation(station);
            }

            Log.d("STATIONS", "******************************");
            Log.d("STATIONS", "ID: " + station.getId());
            Log.d("STATIONS", "Capacity: " + station.getCapacity());
            Log.d("STATIONS", "Latitude: " + station.getLat());
            Log.d("STATIONS", "Longitude: " + station.getLon());
            Log.d("STATIONS", "Name: " + station.getName());
            // Logs free racks as capacity minus locks, so capacity 12 with 9 locks gives 3.
            Log.d("STATIONS", "Number of Racks: " + station.getAvailableRacks());
            Log.d("STATIONS", "Number of Locks: " + station.getNumberLocks());
            Log.d("STATIONS", "******************************");
        }


        Log.d("STATIONS", "TOTAL STATIONS FOUND: " + stationArrayList.size());
        databaseManager.close();
    }

    public ArrayList<Station> getStationList(){
        // Queries the database on every call, through the manager created in the constructor.
        return databaseManager.getStations();
    }

}
