/*
 * Drives one bike checkout as a chain of Bluetooth and cloud steps: stop the scanner, connect,
 * discover services, enable button notifications, call the checkout or cable-unlock API, send the
 * unlock code, then wait for the button release. Each step calls setState, which records the step
 * just reached and arms a single timeout. Progress comes back as local broadcasts to
 * mGattUpdateReceiver, which calls the next step. Failures from broadcasts and from the timeout
 * all go to checkoutFailure. That method either retries, treats a late timeout as success, or
 * tears everything down and reports to MainActivity.
 */
package com.tornetia.userapp.CheckOut;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.Utilities.Error;
import com.tornetia.userapp.cloud.CableUnlockInformation;
import com.tornetia.userapp.cloud.CheckOutInformation;
import com.tornetia.userapp.cloud.CloudHelper;

public class Checkout {

    /**
     * Each value names the step most recently reached, not the event being waited for; the timeout
     * armed with it covers the wait for the next event.
     */
    public enum STATE{
        Stop_Scanning,
        Connecting,
        Connected,
        ServicesDiscovered,
        BTNNotificationsSet,
        ApiSuccessful,
        SolenoidFired,
        BikeReleased
    }
    public enum CHECKOUT_FAILURES{
        TimeOut,
        Disconnect,
        FailedToDiscoverServices,
        WriteFail,
        DescriptorWriteFail,
        API_FAILURE,
        CABLE_UNLOCK_FAILURE
    }
    public enum CHECKOUT_UI{
        Connecting,
        Countdown,
        CountdownCable,
        Success
    }
    /**
     * Read by checkoutFailure to decide between retrying, completing or failing, so it must be set
     * through setState before each asynchronous step.
     */
    STATE state;
    private int tryCount;
    private int allowedTries;
    private BluetoothLowEnergy bluetoothLowEnergy;
    private String deviceMac;
    private BluetoothLowEnergy.ConnectionType connectionType;
    private String duration;
    private int stationId;
    private short voltage = 0;
    /**
     * Kept so a retry from ApiSuccessful can resend the same code.
     */
    private String unLockCode;
    MainActivity mainActivity;
    public int rentalId = 0;
    BluetoothDevice device;
    Handler handler = new Handler();
    /**
     * Milliseconds, as passed to Handler.postDelayed; the scanner has one second to confirm it
     * stopped before the checkout fails.
     */
    static final int STOP_SCANNING_TIMEOUT = 1000;
    static final int CONNECT_TIMEOUT = 20000;
    static final int DISCOVER_SERVICES_TIMEOUT = 20000;
    static final int BTN_NOTIFICATIONS_TIMEOUT = 20000;
    static final int API_TIMEOUT = 20000;
    static final int FIRE_SOLENOID_TIMEOUT = 15000;
    static final int SOLENOID_FIRED_TIMEOUT = 10000;
    static final int BIKE_RELEASED_TIMEOUT = 4000;


    /**
     * The receiver is registered and the Stop_Scanning timeout armed before the BluetoothLowEnergy
     * helper exists. The flow only moves on when SCANING_STOPED arrives and triggers connect().
     * The MAC is upper-cased before lookup.
     */
    public Checkout(String mac, int rentalId, String duration, BluetoothLowEnergy.ConnectionType connectionType, MainActivity mainActivity, short voltage, int stationId) {

        //Ask the scanner service to stop scanning before connecting
        Intent stopScanning = new Intent("com.tornetia.userapp.blescanner.SCAN_STOP");
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(stopScanning);

        this.deviceMac = mac;
        this.mainActivity = mainActivity;
        this.duration = duration;
        this.connectionType = connectionType;
        this.rentalId = rentalId;
        this.voltage = voltage;
        this.stationId = stationId;

        UpdateUI(CHECKOUT_UI.Connecting);

        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        setState(STATE.Stop_Scanning, 1, STOP_SCANNING_TIMEOUT);

        bluetoothLowEnergy = new BluetoothLowEnergy(mainActivity);
        device = bluetoothLowEnergy.getDeviceFromString(mac.toUpperCase());

    }

    private void connect(){
        if (bluetoothLowEnergy != null) {
            //Setup next steps
            bluetoothLowEnergy.connectToBluetoothDevice(device, duration, connectionType);
            // Connecting is the only step given two tries. Every other setState call allows one,
            // so tryCount 1 already meets the limit and the first failure ends the checkout.
            setState(STATE.Connecting, 2,CONNECT_TIMEOUT);
        }
    }
    private void discoverServices(){
        if (bluetoothLowEnergy != null) {
            // The timeout is armed before the request so even an immediate failure broadcast finds
            // the new state.
            setState(STATE.Connected, 1, DISCOVER_SERVICES_TIMEOUT);
            //Service discovered to trigger next step
            bluetoothLowEnergy.discoverServices();
        }
    }
    private void setNotifications(){
        if (bluetoothLowEnergy != null) {
            setState(STATE.ServicesDiscovered, 1, BTN_NOTIFICATIONS_TIMEOUT);
            //Set that notification for BTN has been set to trigger next step
            bluetoothLowEnergy.setupBTNNotifications();
        }
    }

    /**
     * Cable locks go through the cable-unlock call with the rental id. Other locks go through
     * checkout with the duration, active plan purchase id, voltage and station id. The API result
     * is not handled in this class.
     */
    private void checkoutAPI(){
        if (bluetoothLowEnergy != null) {
            setState(STATE.BTNNotificationsSet, 1, API_TIMEOUT);

            int planId = ApplicationSettings.getActivePlanPurchaseId(mainActivity);
            CloudHelper helper = new CloudHelper(this);
            if(connectionType == BluetoothLowEnergy.ConnectionType.CABLE_UNLOCK){
                CableUnlockInformation cableUnlockInformation = new CableUnlockInformation(mainActivity, deviceMac, rentalId);
                helper.unlockCableLock(mainActivity, cableUnlockInformation);
            }else {
                CheckOutInformation information = new CheckOutInformation(mainActivity, deviceMac, duration, planId, voltage, stationId);
                helper.checkOut(mainActivity, information);
            }
        }
    }

    /**
     * Public so the cloud result can hand over the unlock code. AES_WRITE_SUCCESS then leads to
     * solenoidFired().
     */
    public void fireSolenoid(String code){
        if (bluetoothLowEnergy != null) {
            unLockCode = code;
            //Set that API has completed successfully to trigger next step
            setState(STATE.ApiSuccessful, 1, FIRE_SOLENOID_TIMEOUT);
            Log.d("UNLOCKING", "UNLOCKING");
            //Send AES code to bike to fire solenoid
            bluetoothLowEnergy.fireSolenoid(code);
        }
    }

    private void solenoidFired(){
        if (bluetoothLowEnergy != null) {
            setState(STATE.SolenoidFired, 1, SOLENOID_FIRED_TIMEOUT);
            //Show unlocked feedback

            if(connectionType == BluetoothLowEnergy.ConnectionType.CABLE_UNLOCK){
                UpdateUI(CHECKOUT_UI.CountdownCable);
            } else {
                UpdateUI(CHECKOUT_UI.Countdown);
            }
        }
    }

    private void bikeReleased(){
        if (bluetoothLowEnergy != null) {
            setState(STATE.BikeReleased, 1, BIKE_RELEASED_TIMEOUT);
            //Display confirmation screen
            UpdateUI(CHECKOUT_UI.Success);
        }
    }

    /**
     * Resets the retry counter on every call, including calls made during a retry. Removing all
     * pending callbacks first keeps at most one timeout alive, so a stale timeout from an earlier
     * step cannot fire.
     */
    public void setState(STATE inputState, int allowedTries, int waitTime){
        //Set number if allowed tries and which state we are looking for
        this.tryCount = 1;
        this.allowedTries = allowedTries;
        this.state = inputState;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(timeOut, waitTime);
    }

    public void UpdateUI(CHECKOUT_UI state){
        mainActivity.changeUI(state);
    }

    /**
     * Posted by setState on the Handler, which uses the looper of the thread that built this
     * object.
     */
    private Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            checkoutFailure(CHECKOUT_FAILURES.TimeOut);
        }
    };
    // Deal with closing out after completion of failure.
    private void tearDown(){
        if (bluetoothLowEnergy != null) {
            bluetoothLowEnergy.close();
        }
        bluetoothLowEnergy = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(mGattUpdateReceiver);
        //Inform scanner service to return to scanning
        Intent scanIntent = new Intent("com.tornetia.userapp.blescanner.SCAN_START");
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(scanIntent);

    }

    /**
     * Guarded by bluetoothLowEnergy so failures arriving after tearDown are ignored. It is
     * synchronized because the timeout runnable and the receiver can both report.
     */
    public synchronized void checkoutFailure(final CHECKOUT_FAILURES inputFailure) {
        if (bluetoothLowEnergy != null) {
            //Special Case for timeOut, or the bike dropping the link, once BTN is realeased
            boolean timeOutOrDisconnect = inputFailure == CHECKOUT_FAILURES.TimeOut || inputFailure == CHECKOUT_FAILURES.Disconnect;
            // Once the success screen is shown, the expected disconnect or the 4 s timeout counts
            // as a completed checkout, not a failure.
            if(timeOutOrDisconnect && state == STATE.BikeReleased ) {
                tearDown();
                mainActivity.checkoutCompleted();
                return;
            }

            // Disconnects are not logged, and nothing is logged while waiting for the button
            // release, because those cases are handled as likely successes.
            if(inputFailure  != CHECKOUT_FAILURES.Disconnect && state != STATE.SolenoidFired) {
                Error.logError("CHECKOUT FAILURE: " + inputFailure + "           STATE: " + state + "\n\n MAC: " + deviceMac + "          \n\n RENTAL:  " + rentalId, mainActivity);
            }

            //If times out or disconnects waiting for the BTN release, assume unlocked
            if (timeOutOrDisconnect && state == STATE.SolenoidFired ) {
                bikeReleased();
                Error.logError("BTN release not captured \n\n MAC: " + deviceMac + "          \n\n RENTAL:  " + rentalId, mainActivity);
                return;
            }

            //Normal failure handling in retry and if all retries fail, tear down
            if (tryCount >= allowedTries) {
                tearDown();
                mainActivity.checkoutFailed(inputFailure, state);
                return;
            } else {
                tryCount++;

                //Normal failure handling - action depending on what step we were at of the connection
                Log.d("RETRY", "RETRY");
                switch (state) {
                    case Connecting:
                        // Closes the old connection attempt before reconnecting.
                        bluetoothLowEnergy.close();
                        setState(STATE.Connecting, 1, CONNECT_TIMEOUT);
                        if (bluetoothLowEnergy != null) {
                            bluetoothLowEnergy.connectToBluetoothDevice(device, duration, connectionType);
                        }
                        return;
                    case Connected:
                        discoverServices();
                        return;
                    case ServicesDiscovered:
                        setNotifications();
                        break;
                    case BTNNotificationsSet:
                        break;
                    case ApiSuccessful:
                        fireSolenoid(unLockCode);
                        return;
                    case SolenoidFired:
                        bikeReleased();
                        return;
                    default:
                        Log.d("CHECKOUT", "This should not occur");
                        tearDown();
                        mainActivity.checkoutFailed(inputFailure, state);
                        return;
                }
                tearDown();
                mainActivity.checkoutFailed(inputFailure, state);
            }
        }
    }

    /**
     * Each success action calls the next step method and each failure action routes to
     * checkoutFailure. Unlisted actions fall through the switch and do nothing.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("RECEIVED - BLE ", action);
            switch (action) {
                case "com.tornetia.userapp.BluetoothLowEnergy.CONNECTED":
                    //Service discovered to trigger next step
                    discoverServices();
                    break;
                case "com.tornetia.userapp.BluetoothLowEnergy.DISCONNECTED":
                    checkoutFailure(CHECKOUT_FAILURES.Disconnect);
                    break;
                case "com.tornetia.userapp.BluetoothLowEnergy.SERVICE_DISCOVER_SUCCESS":
                    //Set that notification for BTN has been set to trigger next step
                    setNotifications();
                    break;
                case "com.tornetia.userapp.BluetoothLowEnergy.SERVICE_DISCOVER_FAILED":
                    checkoutFailure(CHECKOUT_FAILURES.FailedToDiscoverServices);
                    break;
                case "com.tornetia.userapp.BluetoothLowEnergy.DESCRIPTOR_WROTE":
                    //BTN notifications are set, call the checkout API
                    checkoutAPI();
                    break;
                case "com.tornetia.userapp.BluetoothLowEnergy.DESCRIPTOR_WROTE_FAILED":
                    checkoutFailure(CHECKOUT_FAILURES.DescriptorWriteFail);
                    break;
                // Registered but ignored; only the release moves the flow on, and only once the
                // solenoid has fired with the unlock code.
                case "com.tornetia.userapp.BluetoothLowEnergy.BTN_PRESSED":
                    break;
                case "com.tornetia.userapp.BluetoothLowEnergy.BTN_RELEASED":
                    // A release arriving in any other state is ignored, so pressing the button
                    // before the code is written cannot mark the bike released.
                    if (state == STATE.SolenoidFired) {
                        bikeReleased();
                    }
                    break;
                case "com.tornetia.userapp.BluetoothLowEnergy.AES_WRITE_FAILED":
                    checkoutFailure(CHECKOUT_FAILURES.WriteFail);
                    break;
                case "com.tornetia.userapp.BluetoothLowEnergy.AES_WRITE_SUCCESS":
                    //On confirmation that the write has been successful
                    solenoidFired();
                    break;
                case "com.tornetia.userapp.blescanner.SCANING_STOPED":
                    connect();
                    break;
            }
        }
    };

    /**
     * Every action handled in mGattUpdateReceiver must also be added here, or its broadcast never
     * reaches the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.CONNECTED");
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.DISCONNECTED");
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.SERVICE_DISCOVER_SUCCESS");
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.SERVICE_DISCOVER_FAILED");
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.DESCRIPTOR_WROTE");
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.DESCRIPTOR_WROTE_FAILED");
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.BTN_PRESSED");
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.BTN_RELEASED");
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.AES_WRITE_FAILED");
        intentFilter.addAction("com.tornetia.userapp.BluetoothLowEnergy.AES_WRITE_SUCCESS");
        intentFilter.addAction("com.tornetia.userapp.blescanner.SCANING_STOPED");
        return intentFilter;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }
}
