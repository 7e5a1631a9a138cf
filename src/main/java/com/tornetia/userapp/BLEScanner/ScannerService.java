package com.tornetia.userapp.BLEScanner;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class ScannerService extends Service {

    private BLEScanner bleScanner;
    LocationTracker locationTracker;


    public ScannerService() {

    }

    @Override
    public void onCreate() {
        Log.d("SCANNER", "STARTED SCANNER SERVICE");

        // The tracker starts downloading stations and connecting to Play services as soon as the
        // service is created.
        locationTracker =  new LocationTracker(this,getApplicationContext());

        bleScanner = new BLEScanner(this);
    }

    @Override
    public void onDestroy() {
        // Ends what onCreate started: the tracker's refresh and Play services connection, and the
        // scanner's receivers and scan cycle.
        locationTracker.stop();
        bleScanner.unregisterBroadcastReceivers();
        bleScanner.stop();
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    private final IBinder mBinder = new ScannerBinder();

    /**
     * Hands back the service object itself, so only clients in the same process can use it.
     */
    public class ScannerBinder extends Binder {
        public ScannerService getService() {
            // Return this instance of ScannerService so clients can call public methods
            return ScannerService.this;
        }
    }

    public LocationTracker getLocationTracker() {
        // Null until onCreate has run.
        return locationTracker;
    }
}
