/*
 * Runs a repeating Bluetooth LE scan cycle inside a host Service and reports the locks it hears.
 * startScan opens a 4 s scan window and posts stopScan, and stopScan uploads queued records,
 * closes the scan and posts startScan 4 s later. Adverts from devices named "A2B" are sorted by a
 * type byte: some are parsed into records that are broadcast locally and kept per MAC, so repeats
 * are not uploaded twice, and another type drops the stored record. Local broadcasts start, stop
 * and pace the cycle, set the fence id from geofence entries and drop devices when a rental
 * starts.
 */
package com.tornetia.userapp.BLEScanner;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.ScanRecord;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.Utilities.Error;
import com.tornetia.userapp.cloud.CloudHelper;
import com.google.android.gms.location.Geofence;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.lang.Math.abs;

public class BLEScanner {

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Broadcast at the opening of every scan window, with the new cycleCount in the "ScanCycle"
     * extra.
     */
    public static final String SCAN_CYCLE = "com.tornetia.userapp.blescanner.SCAN_CYCLE";
    /**
     * Sent at the opening of a window, but only while active is true.
     */
    public static final String CHECK_BLUETOOTH = "com.tornetia.userapp.blescanner.CHECK_BLUETOOTH";
    public static final String SCAN_START = "com.tornetia.userapp.blescanner.SCAN_START";
    public static final String SCAN_STOP = "com.tornetia.userapp.blescanner.SCAN_STOP";
    /**
     * Sent only by stop(), after pending steps are cancelled and the scan is closed.
     */
    public static final String SCANING_STOPED = "com.tornetia.userapp.blescanner.SCANING_STOPED";
    /**
     * Carries Mac, Duration, RSSI, ScanCycle, BikeNum and voltage extras for each strong enough
     * return advert.
     */
    public static final String ACTION_BIKE_FOUND = "com.tornetia.userapp.blescanner.BIKE_FOUND";

    private Service service;

    /**
     * Keys of the uploaded JSON; the "mac" key also names the extra that rentalStartedReceiver
     * reads.
     */
    private final String MAC_ADDRESS_FIELD = "mac";
    private final String DURATION_FIELD = "duration";
    private final String STATION_FIELD = "stationId";


    // Stops scanning after a pre-defined scan period.
    private Handler handler;
    /**
     * Set by the ACTIVE and INACTIVE broadcasts; while false the chain ends itself after enough
     * cycles and CHECK_BLUETOOTH is not sent.
     */
    boolean active = false;

    /**
     * Incremented once per scan window and stamped into each record; start() and INACTIVE reset it
     * to 0.
     */
    private int cycleCount = 0;
    /**
     * Holds the station or fence id picked on a geofence entry; parsed into each record, giving 0
     * while it is still empty.
     */
    private String currentFenceId = "";
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True from the first start() until stop(); it stays true after the chain ends itself, which
     * lets resume() restart it.
     */
    private boolean scanning = false;
    private int currentStationId = 0;
    /**
     * Last record stored per MAC, used to tell a repeated advert from a changed one.
     */
    private HashMap<String, ScanRecord> detectedDevicesHashMap;
    /**
     * Records waiting for the next upload; emptied after every send.
     */
    private ArrayList<ScanRecord> batchReturnList;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this must be built on
     * a thread that has one; receivers are registered before the first window opens.
     */
    public BLEScanner(Service service) {
        this.service = service;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        handler = new Handler();
        detectedDevicesHashMap = new HashMap();
        batchReturnList = new ArrayList<>();

        registerBroadcastReceivers();
        start();
    }

    public void start() {
        // The count resets even when a cycle is already running. The first call starts the chain;
        // later ones restart it through resume(), which also revives a chain that ended itself
        // while inactive.
        cycleCount = 0;
        if( !scanning ) {
            scanning = true;
            startScan.run();
        } else {
            resume();
        }
    }

    /**
     * Removing both runnables plus every message on the handler leaves nothing that could reopen a
     * window. Records still queued are not sent here.
     */
    public void stop() {
        scanning = false;
        handler.removeCallbacks(startScan);
        handler.removeCallbacks(stopScan);
        handler.removeCallbacksAndMessages( null );
        bluetoothAdapter.stopLeScan(mLeScanCallback);
        LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(SCANING_STOPED));
    }

    /**
     * Does nothing unless start() has run and stop() has not. Cancelling and closing first keeps
     * one chain alive; called mid-window, the window is cut short and a new one opens with
     * cycleCount one higher.
     */
    public void resume() {
        if( scanning && handler != null && bluetoothAdapter != null) {
            handler.removeCallbacks(startScan);
            handler.removeCallbacks(stopScan);
            handler.removeCallbacksAndMessages( null );
            bluetoothAdapter.stopLeScan(mLeScanCallback);
            startScan.run();
        }
    }

    /**
     * Still true after an inactive chain has ended itself, because that path leaves scanning set.
     */
    public boolean bluetoothIsScanning() {
        return bluetoothAdapter != null && scanning;
    }

    public int getCycleCount() {
        return cycleCount;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Runnables ////////////////////////////////////////////////////////////////////
    private Runnable startScan = new Runnable() {
        @Override
        public void run() {
            if(active)
                LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(CHECK_BLUETOOTH));
            // With no adapter nothing is posted, so the chain ends here without any message.
            if(bluetoothAdapter != null) {
                cycleCount++;
                bluetoothAdapter.startLeScan(mLeScanCallback);
                Intent i = new Intent(SCAN_CYCLE);
                i.putExtra("ScanCycle", cycleCount);
                Log.d("Runnable", "Start scan running " + cycleCount);
                LocalBroadcastManager.getInstance(service).sendBroadcast(i);
                // Window length; with the 4 s gap posted by stopScan, one full cycle takes about 8
                // s.
                handler.postDelayed( stopScan, 4000 );
            }
        }
    };

    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            // Uploading before the scan closes sends every record gathered in the window that just
            // ended.
            sendUpBatchReturn();
            if(bluetoothAdapter != null) {
                if (mLeScanCallback != null) {
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                } else {
                    Error.logError("Scan callback null.", service);
                }
            } else {
                Error.logError("BT Adapter Null", service);
            }

            // Once inactive, the chain ends about 21 cycles after the counter was reset (roughly
            // 21 × 8 s ≈ 168 s). Returning without posting leaves scanning true, so a later ACTIVE
            // or SCAN_START broadcast can restart it through resume().
            if(!active && cycleCount > 20){
                Log.d("SCANNER", "STOPING SCANS DUE TO IT BEING INACTIVE");
                return;
            }
            Log.d("SCANNER", "Cycle " + cycleCount);
            handler.postDelayed( startScan, 4000 );
        }
    };



    ////////////////////////////////////////////////////////////////////////////
    // Scan-Detection-Callback /////////////////////////////////////////////////
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Filters on the advertised name; anything else is ignored before the record bytes are
            // read.
            if (device.getName() != null && device.getName().equals("A2B")) {
                // Index 7 holds the advert type, so shorter records cannot be classified.
                if (scanRecord == null || scanRecord.length <= 7) {
                    return;
                }
                // 0x13 0x15 0x03
                if(scanRecord[7] == 0x15 || scanRecord[7] == 0x13){
                    // 27 bytes covers the bike number and duration fields. The voltage reads bytes
                    // 27 and 28, which Arrays.copyOfRange pads with zeros when missing, so a
                    // 27-byte record gives voltage 0.
                    if (scanRecord.length >= 27) {
                        returnedLock(device, scanRecord, rssi, cycleCount);
                    }
                } else if(scanRecord[7] == 0x03){
                    // Dropping the stored record means the next return advert from this lock
                    // counts as new and gets uploaded.
                    lockInRental(device);
                }
            }
        }
    };

    private void lockInRental(BluetoothDevice device) {
        if( detectedDevicesHashMap.containsKey(device.getAddress().toString()) ) {
            removeDevice(device.getAddress().toString());
        }
    }

    /**
     * The record is always stored and possibly queued, while the local broadcast needs RSSI above
     * -100: -95 is broadcast, -100 is not.
     */
    private void returnedLock(BluetoothDevice device, byte[] scanRecord, int rssi, int btleScanCycle) {
        String duration = extractDuration(scanRecord);
        String mac = device.getAddress().toString();
        short bikeNum = extractBikeNumber(scanRecord);
        short voltage = extractPowerLevel(scanRecord);
        Log.d("POWER", mac + " POWER LEVEL: " + voltage);
        if (rssi > -100) {
            Intent scanUpdateIntent = new Intent(ACTION_BIKE_FOUND);
            scanUpdateIntent.putExtra("Mac", mac);
            scanUpdateIntent.putExtra("Duration", duration);
            scanUpdateIntent.putExtra("RSSI", rssi);
            scanUpdateIntent.putExtra("ScanCycle", btleScanCycle);
            scanUpdateIntent.putExtra("BikeNum", bikeNum);
            scanUpdateIntent.putExtra("voltage", voltage);
            LocalBroadcastManager.getInstance(service).sendBroadcast(scanUpdateIntent);
        }
        // Stays 0 when currentFenceId is empty or not a number.
        int tempFenceId = 0;
        try {
            tempFenceId = Integer.parseInt(currentFenceId);
        }catch(Exception e){
        }
        addScanRecordToHashMap(device.getAddress(), new ScanRecord(duration, tempFenceId, System.currentTimeMillis(), btleScanCycle, mac, voltage));
    }

    /**
     * Reads bytes 27 and 28 as a big-endian signed short, ByteBuffer's default order; for example
     * 0x01 0x2C gives 300.
     */
    public short extractPowerLevel(byte[] scanRecord){
        byte[] s = Arrays.copyOfRange(scanRecord, 27, 29);
        ByteBuffer bb = ByteBuffer.wrap(s);
        return bb.getShort();
    }

    /**
     * Bytes 9 and 10, big-endian; 0x00 0x07 gives 7.
     */
    public short extractBikeNumber(byte[] scanRecord){
        byte[] s = Arrays.copyOfRange(scanRecord, 9, 11);
        ByteBuffer bb = ByteBuffer.wrap(s);
        return bb.getShort();
    }

    /**
     * Encodes the 16 bytes at offsets 11 to 26; with Base64.DEFAULT the 24-character result ends
     * in a newline, and that string is what gets compared, broadcast and uploaded.
     */
    public String extractDuration(byte[] scanRecord){
        Log.d("Scan Record", scanRecord.toString());
        return Base64.encodeToString(Arrays.copyOfRange(scanRecord, 11, 27), Base64.DEFAULT);
    }

    /**
     * The two mainActivity actions are matched as literal strings in bleScanUpdateReceiver, so
     * both places must change together.
     */
    private static IntentFilter bleScanIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SCAN_START);
        intentFilter.addAction(SCAN_STOP);
        intentFilter.addAction("com.tornetia.mainActivity.ACTIVE");
        intentFilter.addAction("com.tornetia.mainActivity.INACTIVE");
        return intentFilter;
    }

    /**
     * Whether an advert counts as changed depends on ScanRecord.equals. An equal record only has
     * its scan cycle refreshed and is not queued, so a lock sending the same data is uploaded once
     * until it is removed.
     */
    public void addScanRecordToHashMap(String deviceMacAddress, ScanRecord newScanRecord) {
        if(detectedDevicesHashMap.containsKey(deviceMacAddress)) {
            ScanRecord previousScanRecord = detectedDevicesHashMap.get(deviceMacAddress);
            if(!previousScanRecord.equals(newScanRecord)){
                detectedDevicesHashMap.put(deviceMacAddress, newScanRecord);
                addToBatchReturnList(newScanRecord);
            } else {
                previousScanRecord.updateBtleScanCycle(newScanRecord.getBtleScanCycle());
            }
        } else {
            detectedDevicesHashMap.put(deviceMacAddress, newScanRecord);
            addToBatchReturnList(newScanRecord);
        }
    }

    public void addToBatchReturnList(ScanRecord sr) {
        Log.d("ADDING TO LIST", "ADDING TO BATCH RETURN LIST");
        batchReturnList.add(sr);
    }

    public void clearBatchReturnList() {
        batchReturnList.clear();
    }

    /**
     * An empty queue sends nothing. Otherwise one object {stationId, locks: [{mac, duration,
     * voltage, recordedAt}]} is built, with stationId worked out from the last known location at
     * send time, not at detection time.
     */
    public void sendUpBatchReturn() {
        if(!batchReturnList.isEmpty()) {
            Log.d("BATCH RETURN", "SENDING UP BATCH RETURN");
            Log.d("BATCH RETURN", batchReturnList.toString());
            int stationId = getCurrentStationId();

            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            try {
                for (ScanRecord sr : batchReturnList) {
                    JSONObject scanRecordJsonObject = new JSONObject();
                    Log.d("SCAN RECORD", "-------------------------");
                    Log.d("SCAN RECORD", "[MAC] " + sr.getDeviceMac());
                    Log.d("SCAN RECORD", "[VALUE] " + sr.getReportedValue());
                    Log.d("SCAN RECORD", "-------------------------");
                    scanRecordJsonObject.put(MAC_ADDRESS_FIELD, sr.getDeviceMac());
                    scanRecordJsonObject.put(DURATION_FIELD, sr.getReportedValue());
                    scanRecordJsonObject.put("voltage", sr.getVoltage());
                    scanRecordJsonObject.put("recordedAt", sr.getRecordedTime());
                    jsonArray.put(scanRecordJsonObject);
                }

                jsonObject.put(STATION_FIELD, stationId);
                jsonObject.put("locks", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A new CloudHelper is made for each batch.
            CloudHelper cloudHelper = new CloudHelper(service);
            cloudHelper.reportScanInfo(jsonObject, service);
            // Clearing after the hand-off keeps a record from being sent twice.
            clearBatchReturnList();
        }
    }

    /**
     * A MAC that is absent, or null, leaves the map unchanged.
     */
    private void removeDevice(String mac) {
        Log.d("REMOVE DEVICE", "REMOVING DEVICE FROM HASHMAP: " + mac);
        detectedDevicesHashMap.remove(mac);
    }

    /**
     * All three stay registered with the local broadcast manager until
     * unregisterBroadcastReceivers() is called.
     */
    public void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(service).registerReceiver(geoFenceMessageReceiver, new IntentFilter("geofenceChanged"));
        LocalBroadcastManager.getInstance(service).registerReceiver(bleScanUpdateReceiver, bleScanIntentFilter());
        LocalBroadcastManager.getInstance(service).registerReceiver(rentalStartedReceiver, new IntentFilter("rentalStarted"));
    }

    public void unregisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(service).unregisterReceiver(geoFenceMessageReceiver);
        LocalBroadcastManager.getInstance(service).unregisterReceiver(bleScanUpdateReceiver);
        LocalBroadcastManager.getInstance(service).unregisterReceiver(rentalStartedReceiver);
    }

    private final BroadcastReceiver bleScanUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTIVE restarts the chain only if scanning is still true. INACTIVE resets the count,
            // so the chain runs about 21 more cycles before it ends itself.
            switch (intent.getAction()) {
                case SCAN_START:
                    Log.d("STARTING", "RECIEVER: START");
                    start();
                    break;
                case SCAN_STOP:
                    Log.d("STOPING", "RECIEVER: STOP");
                    stop();
                    break;
                case "com.tornetia.mainActivity.ACTIVE":
                    active = true;
                    resume();
                    break;
                case "com.tornetia.mainActivity.INACTIVE":
                    active = false;
                    cycleCount = 0;
            }
        }
    };


    private BroadcastReceiver rentalStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("RENTAL STARTED", "RENTAL STARTED RECIEVED IN SCANNER");
            // Expects the lock's MAC under the "mac" extra.
            removeDevice(intent.getStringExtra(MAC_ADDRESS_FIELD));
        }
    };

    /**
     * On an entry, the nearest stored station to the last known location supplies the fence id,
     * falling back to the first triggering fence id. Other transitions pass each id on and leave
     * currentFenceId unchanged.
     */
    private BroadcastReceiver geoFenceMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("GEOFENCE", "GEOFENCE MESSAGE RECIEVED");

            intent.getAction();
            ArrayList<String> fenceIds = intent.getStringArrayListExtra("transitionIds");

            // Defaults to 0 when the extra is missing, which is not the entry code and so takes
            // the per-fence branch.
            int transitionType = intent.getIntExtra("transition", 0);

            if(transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
                // With enabledOnly false the chosen provider may be turned off, so the last
                // location can be null.
                String provider = locationManager.getBestProvider(new Criteria(), false);
                Location lastLocation = locationManager.getLastKnownLocation(provider);
                Station closestStation = null;
                String fenceId;
                DatabaseManager db;
                ArrayList<Station> stationList;

                if(lastLocation != null) {
                    double lastLat = lastLocation.getLatitude();
                    double lastLon = lastLocation.getLongitude();
                    double sumShortestDist = 0;

                    db = new DatabaseManager(context);
                    stationList = db.getStations();

                    // Nearest station by summed lat/lon difference
                    for (Station s : stationList) {
                        double latDif = abs(s.getLat() - lastLat);
                        double lonDif = abs(s.getLon() - lastLon);
                        double sum = latDif + lonDif;
                        // Manhattan distance in degrees. For example, a station at (42.28, -83.74)
                        // and a location at (42.27, -83.75) give 0.01 + 0.01 = 0.02.
                        if(closestStation == null || sum < sumShortestDist){
                            closestStation = s;
                            sumShortestDist = sum;
                        }
                    }
                }
                // This fallback needs transitionIds to hold at least one id whenever no location
                // or no stations are available.
                if(closestStation == null){
                    fenceId = fenceIds.get(0);
                } else {
                    fenceId = Integer.toString(closestStation.getId());
                }
                // This is the value later parsed into the fence id of each ScanRecord.
                currentFenceId = fenceId;
                handleGeoFenceChange(fenceId, transitionType);
            } else {
                // Each call overwrites currentStationId, so the last fence in the list decides it;
                // on an exit, every call sets it to 0.
                for(String fenceId : fenceIds) {
                    handleGeoFenceChange(fenceId, transitionType);
                }
            }
        }
    };

    /**
     * An entry with "12" sets the station to 12. An exit, an empty id or a non-numeric id sets it
     * to 0.
     */
    public void handleGeoFenceChange(String fenceId, int transition){
        if (transition != Geofence.GEOFENCE_TRANSITION_EXIT && !fenceId.isEmpty()) {
            try{
                currentStationId = Integer.parseInt(fenceId);
            }
            catch (Exception e){
                currentStationId = 0;
            }
        } else {
            currentStationId = 0;
        }
    }

    /**
     * Same nearest-station search as the geofence receiver, run against a fresh DatabaseManager on
     * every call. It returns 0 when there is no location or no stored station.
     */
    public int getCurrentStationId() {
        Location lastLocation = this.getLocation();
        Station closestStation = null;
        ArrayList<Station> stationList;

        DatabaseManager db = new DatabaseManager(service);
        stationList = db.getStations();

        double sumShortestDist = 0;

        if (lastLocation != null) {
            double lastLat = lastLocation.getLatitude();
            double lastLon = lastLocation.getLongitude();

            for (Station s : stationList) {
                double latDif = abs(s.getLat() - lastLat);
                double lonDif = abs(s.getLon() - lastLon);
                double sum = latDif + lonDif;
                if (closestStation == null || sum < sumShortestDist) {
                    closestStation = s;
                    sumShortestDist = sum;
                }
            }
            if(closestStation != null){
                Log.d("GEOFENCETESTING" ,"GEOFENCETESTING closest station " + closestStation.getName());
            }
        }
        return (closestStation != null) ? closestStation.getId() : 0;
    }

    /**
     * Returns the provider's cached fix without asking for a new one, so it can be stale or null.
     */
    public Location getLocation() {
        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), false);
        Location lastLocation = locationManager.getLastKnownLocation(provider);
        return lastLocation;
    }

}
