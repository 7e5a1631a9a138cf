/*
 * Runs the app's single activity. It first secures fine-location permission, then registers local
 * broadcast receivers, shows a loading screen and binds ScannerService from a background thread.
 * After that, setRegistrationState decides which fragment fills R.id.container. Geofence
 * broadcasts keep a list of station ids the user is inside, and currentStationId is derived from
 * that list, using the service's LocationTracker to pick the closest station when several apply.
 * The checkout callbacks swap screens while the single Checkout field is set and clear it when a
 * checkout ends, so checkoutBike can start the next one. currentFragment is shared by the
 * fragment-swap helpers, onAttachFragment and onBackPressed, which uses it to decide what the back
 * key does.
 */
package com.tornetia.userapp.MainActivity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.BLEScanner.LocationTracker;
import com.tornetia.userapp.BLEScanner.ScannerService;
import com.tornetia.userapp.CheckOut.BluetoothLowEnergy;
import com.tornetia.userapp.CheckOut.Checkout;
import com.tornetia.userapp.CheckOut.ConnectingFragment;
import com.tornetia.userapp.CheckOut.SuccessFragment;
import com.tornetia.userapp.CheckOut.UnlockFragment;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Lock;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.DatabaseObjects.Stations;
import com.tornetia.userapp.DatabaseObjects.UserPayment;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.GlobalApplication;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.AuthStatusParser;
import com.tornetia.userapp.Utilities.MainActivityGeneralErrorFragment;
import com.tornetia.userapp.Utilities.SplashScreenActivityGeneralErrorFragment;
import com.tornetia.userapp.Utilities.StationsUpdatedListener;
import com.tornetia.userapp.cloud.AuthorizationCheck;
import com.tornetia.userapp.cloud.CloudHelper;
import com.tornetia.userapp.dialogs.RequiredServicesEnabledHelper;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.MapsInitializer;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.codechimp.apprater.AppRater;

/**
 * Acts as the stations listener and also as a LocationListener, although its location callbacks
 * only log. Most screen changes go through the two updateCurrentFragment helpers, which keep
 * currentFragment in step with the container.
 */
public class MainActivity extends AppCompatActivity implements StationsUpdatedListener, LocationListener {

    /**
     * Holds the one checkout in progress. It is non-null from checkoutBike until checkoutCompleted
     * or checkoutFailed, and while it is set further checkoutBike calls are ignored.
     */
    Checkout checkout = null;
    /**
     * Holds the station the user is taken to be at, with 0 meaning none. The geofence receiver,
     * handleGeoFenceChange and updateToNearestStation write it, and getCurrentStationId reads it.
     */
    public int currentStationId = 0;
    public boolean stationUpdated = false;
    /**
     * Set on the first checkBluetooth call, so the required-services dialog is built at most once
     * for this activity instance.
     */
    public boolean displayedRequiredServicesDialog = false;
    public Stations stations = null;
    /**
     * Holds the navigation drawer built by buildDrawer. It stays null until that method runs, and
     * goToPaymentScreen and the drawer's click handlers use it.
     */
    public Drawer result = null;

    /**
     * Set and cleared only by mServiceConnection. Until the bind started in continueOnCreate
     * connects, it is null.
     */
    ScannerService scannerService;
    private BluetoothAdapter mBluetoothAdapter;

    private static final int REQUEST_ENABLE_BT = 1;
    private static final int INITIAL_REQUEST = 1337;
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult acts only when this
     * value comes back.
     */
    private static final int LOCATION_REQUEST = 1340;
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    Activity activity;
    public LocationTracker locationTracker;
    private Toolbar toolbar;


    /**
     * Counts SCAN_CYCLE broadcasts received since the activity was created; getCyclesSinceLoad
     * exposes it.
     */
    int cyclesSinceLoad = 0;
    /**
     * States handled by setRegistrationState, each mapped to a screen, a dialog, a server check or
     * init().
     */
    public enum RegistrationState { ENTER_PHONE_NUMBER, ENTER_ACCOUNT_INFO,
        ENTER_SMS_CODE, ENTER_EMAIL_CODE, DONE, FAILURE,
        FIRST_AUTH_CHECK, EMAIL_APPROVAL,ADMIN_APPROVAL,
        BANNED, AUTH_STATUS_RETRIVAL_FAILURE,LOADING,
        EMAIL_AUTH_ABOUT_TO_EXPIRE }

    /**
     * Set to this in continueOnCreate. The alert dialogs read their strings through it and call
     * back into it, so they need that step to have run first.
     */
    public MainActivity mainActivity;
    private BluetoothScanManager bluetoothScanManager;
    private Fragment currentFragment;
    private LoadingFragment loadingFragment;
    private Fragment findRentalFragment;
    public ProgressDialog progressDialog;

    /**
     * Maps station id to Station. getClosestStation turns the string ids in currentStationList
     * into stations through it, and any id with no entry here is skipped.
     */
    public HashMap <Integer, Station> stationHashMap = new HashMap<>();
    /**
     * Station ids, stored as strings, of the geofences currently entered or dwelt in, kept without
     * duplicates by geoFenceMessageReceiver.
     */
    public ArrayList<String> currentStationList = new ArrayList<>();

    public static final String RENTAL_ID = "rentalID";

    public Stations getStations() {
        return stations;
    }

    public HashMap getStationHashMap(){return stationHashMap;}

    /**
     * These three strings are local broadcast actions sent by displayAlert. Each Alert value maps
     * to one of them.
     */
    public static final String BAD_PLAN_MESSAGE = "BAD_PLAN_MESSAGE";
    public static final String BAD_PAYMENT_MESSAGE = "BAD_PAYMENT_MESSAGE";
    public static final String BAD_TEST_MESSAGE = "BAD_TEST_MESSAGE";

    /**
     * Stores the bound ScannerService and its LocationTracker when the connection is made. On
     * disconnect only the service is cleared, so the last tracker stays available through
     * getLocationTracker.
     */
    final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName componentName, IBinder iBinder) {
            scannerService = ((ScannerService.ScannerBinder) iBinder).getService();
            locationTracker = scannerService.getLocationTracker();
        }
        @Override
        public void onServiceDisconnected (ComponentName componentName){
            scannerService = null;
        }
    };

    /**
     * Broadcast locally from onResume and onPause, so listeners in the app can tell whether this
     * activity is in the foreground.
     */
    public static final String ACTIVE = "com.tornetia.mainActivity.ACTIVE";
    public static final String INACTIVE = "com.tornetia.mainActivity.INACTIVE";

    /**
     * Returns null until the service has connected. getClosestStation and updateToNearestStation
     * call methods on the result directly, so they rely on that connection.
     */
    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    public void hideProgressDialog(){
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    public BluetoothScanManager getBluetoothScanManager() {
        return bluetoothScanManager;
    }

    /**
     * Reads whatever fragment currently sits in R.id.container and replaces it only when there is
     * none or its class differs from newFragment's. For example, asking for a LoginFragment while
     * a LoginFragment is shown does nothing. Each replacement goes on the back stack and is
     * committed even if state was already saved.
     */
    public void setMainFrag(Fragment newFragment) {
        Log.d("FRAGMENTS","setMainFrag Called with: " + newFragment.getClass());
        FragmentManager fragmentManager = getFragmentManager();
        currentFragment = fragmentManager.findFragmentById(R.id.container);
        if(currentFragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, newFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        } else if(newFragment.getClass() != currentFragment.getClass()){
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, newFragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * We have a list of stations now (Perhaps Update)
     * @param stations
     */
    @Override
    public void stationsUpdated(Stations stations) {
        this.stations = stations;
    }

    public enum LoactionState {AT_STATION,NOT_AT_STATION,LOCATION_NOT_YET_LOADED};

    /**
     * The checks run in order on currentFragment. On the network-failure screen the app exits
     * outright. Registration screens return to phone entry. The listed checkout and entry screens
     * ignore the key, and otherwise the back stack is popped when it has entries.
     */
    @Override
    public void onBackPressed() {
        if(currentFragment instanceof  NetworkFailureFragment) {
            finish();
            System.exit(0);
        }
        if(currentFragment instanceof EnterSMSCodeFragment || currentFragment instanceof EmailApprovalPendingFragment) {
            // While registering or waiting for approval, go back to the phone number entry
            setRegistrationState(RegistrationState.ENTER_PHONE_NUMBER);
        } else if(currentFragment instanceof ConnectingFragment || currentFragment instanceof SuccessFragment ||
                currentFragment instanceof UnlockFragment || currentFragment instanceof MainActivityGeneralErrorFragment ||
                currentFragment instanceof SplashScreenActivityGeneralErrorFragment || currentFragment instanceof FindRentalFragment ||
                currentFragment instanceof LoginFragment || currentFragment instanceof ConnectingFragment) {
            // Back button is disabled on these screens
        } else if (this.getFragmentManager().getBackStackEntryCount() == 0) {

            // If BackStackCount == 0 log any locks that are left over
            try {
                // Any exception while reading the lock list, such as the application not being a
                // GlobalApplication, ends the process instead of leaving the screen unchanged.
                DatabaseManager databasemanager = ( (GlobalApplication) this.getApplication() ).getDatabaseManager();

                ArrayList<Lock> lockList = databasemanager.getLockList();
                for (Lock lock : lockList) {
                    Log.d("LOCKS", "BIKE ID: " + lock.getBikeNumber());

                }
            } catch(Exception e) {
                finish();
                System.exit(0);
            }
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Selects the drawer item whose identifier is 4, the credit-card entry added only when billing
     * is supported. The true argument asks the drawer to run its click handler as well, so the
     * payment screen opens.
     */
    public void goToPaymentScreen() {
        result.setSelection(4,true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Needs API 23, where checkSelfPermission exists. Callers reach it only on that level or
     * through the permission callback.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED==checkSelfPermission(perm));
    }

    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String perms[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST:
                if (canAccessLocation()) {
                    continueOnCreate();
                } else {
                    new AlertDialog.Builder ( this )
                            .setTitle ( getString(R.string.LocationPermissionDenied) )
                            .setMessage ( getString(R.string.UnfortunatelyitisnotpossibletousethisapplicationwithoutlocationpermissionsenabledLocationisnecessaryforperformingbikerentals) )
                            .setPositiveButton ( "Retry", new DialogInterface.OnClickListener () {
                                @Override
                                public void onClick( DialogInterface dialog, int which ) {
                                    askForLocationPermission ();
                                }
                            } )
                            .setNegativeButton ( "Quit", new DialogInterface.OnClickListener () {
                                @Override
                                public void onClick( DialogInterface dialog, int which ) {
                                    finish ();
                                    System.exit ( 0 );
                                }
                            } )
                            .setIcon ( android.R.drawable.ic_dialog_alert )
                            .show ();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Crash reporting is started before anything else so that failures later in setup are
        // reported.
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // Clears the user-skipped email renewal flag on every launch of this activity.
        ApplicationSettings.setUserSkippedEmailRenew(this,false);

        // Runtime permissions exist only from API 23. Older devices continue setup straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            askForLocationPermission ();
        } else {
            continueOnCreate();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void askForLocationPermission() {
        // When the permission is already granted, setup continues at once. Otherwise the answer
        // arrives later in onRequestPermissionsResult with LOCATION_REQUEST.
        if (!canAccessLocation ()){
            Log.d("LOCATION","CANt ACCESS LOCATION");
            requestPermissions ( INITIAL_PERMS, LOCATION_REQUEST );
        }
        else{
            Log.d("LOCATION","CAN ACCESS LOCATION");
            continueOnCreate();
        }
    }
    private void continueOnCreate(){


        // The receivers are registered first so that no scan, messaging or geofence broadcast sent
        // during the rest of setup is lost. onDestroy unregisters the same three.
        LocalBroadcastManager.getInstance(this).registerReceiver(bleScanUpdateReceiver, bleScanIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(gcmUpdateReceiver, gcmIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(geoFenceMessageReceiver, new IntentFilter("geofenceChanged"));

        Iconify.with(new FontAwesomeModule());
        // Resets the stored auth status to -1 before any authorization check runs.
        ApplicationSettings.updateAuthStatus(this, -1);
        mainActivity = this;

        mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();

        AppRater.app_launched(this);
        setContentView(R.layout.rental_activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar starts hidden; init() later turns its home buttons on for signed-in
        // users, and hideActionBar hides it again during checkout.
        ActionBar ab = this.getSupportActionBar();
        ab.setHomeButtonEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.hide();
        progressDialog = createProgressDialog();

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // Only a successful Play Services check initializes Maps. The other branches either ask
        // GoogleApiAvailability for its resolution dialog or toast a generic message.
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, -1);
            } else {
                Toast.makeText(this, getString(R.string.generic_issue), Toast.LENGTH_LONG).show();
            }
        } else {
            MapsInitializer.initialize(this.getApplicationContext ());
        }
        ApplicationSettings.updateSettings(this);
        // Keeps the loading fragment as the first screen, added without a back-stack entry so back
        // cannot return to an empty container.
        loadingFragment = new LoadingFragment();
        updateCurrentFragmentNoBackStack(loadingFragment);
        bluetoothScanManager = new BluetoothScanManager(this);


        // The bind goes through the application context so that it is tied to the app rather than
        // this activity; onDestroy unbinds through the same context. With BIND_AUTO_CREATE the
        // service is created if it is not running, and mServiceConnection receives the binder.
        Thread background = new Thread() {
            public void run() {
                getApplicationContext ().bindService( new Intent( getApplicationContext(), ScannerService.class ), mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        };

        background.start();

    }

    /**
     * Reached from bleScanUpdateReceiver on every scan cycle or check request. The flag makes only
     * the first call build the dialog.
     */
    public void checkBluetooth() {
        Log.d("CHECK BLUETOOTH", "CHECK BLUETOOTH");
        if(!displayedRequiredServicesDialog) {
            displayedRequiredServicesDialog = true;
            RequiredServicesEnabledHelper dialog = new RequiredServicesEnabledHelper(MainActivity.this, new android.content.DialogInterface.OnClickListener() {
                // Captured once when the listener is created, for use when the dialog is clicked.
                final ConnectivityManager mConnectivityManager = (ConnectivityManager) MainActivity.this.getSystemService( Context.CONNECTIVITY_SERVICE );
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The click turns on the Bluetooth adapter. It then reaches the
                    // ConnectivityManager's private mService field by reflection and calls its
                    // setMobileDataEnabled(true) method. Any failure in the reflection steps is
                    // logged and ignored, and Bluetooth stays enabled either way.
                    mBluetoothAdapter.enable();
                    try {
                        Field connectivityManagerField;
                        connectivityManagerField = Class.forName(mConnectivityManager.getClass().getName())

                                .getDeclaredField("mService");

                        connectivityManagerField.setAccessible(true);
                        Object connectivityManager = connectivityManagerField.get(mConnectivityManager);

                        Class<?> connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
                        Method setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);

                        setMobileDataEnabledMethod.setAccessible(true);
                        setMobileDataEnabledMethod.invoke(connectivityManager, true);
                    } catch (Exception e) {
                        Log.d("DEBUG", "FAILED!!!!!!");
                    }
                }
            });
        }
    }

    public void init() {

        // If we do not have an auth token, go to ENTER_PHONE_NUMBER
        String authToken = ApplicationSettings.getAuthToken(this);

        // The stored token is compared with "NOAUTH" ignoring case. A match means no account is
        // set up, so phone entry is shown. Any other token shows the rental finder and then checks
        // plan and payment.
        if(authToken.equalsIgnoreCase("NOAUTH")) {
            setRegistrationState(RegistrationState.ENTER_PHONE_NUMBER);
        }
        else {
            //Show by default the find a rental screen fragment
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            findRentalFragment = new FindRentalFragment();
            updateCurrentFragmentNoBackStack(findRentalFragment);
            // The transaction runs now, so the alerts below reach findRentalFragment's views and
            // receivers.
            getFragmentManager().executePendingTransactions();
            checkPlansAndPaymentOptions();
        }

        // Set only after the screens above are chosen, and on both branches.
        activity=this;
    }

    /**
     * Each list is scanned for the first entry with status 0. Payment cards are looked at only
     * when a plan passed. For example, plans with statuses [2, 0] pass, cards with statuses [1]
     * fail, and a bad-payment broadcast plus a message on the rental finder follow. With no plans
     * at all, the bad-plan path is taken.
     */
    private void checkPlansAndPaymentOptions() {
        boolean validPlan = false;
        boolean validPayment = false;
        ArrayList<UserPlan> planList = ApplicationSettings.getUsersPlans(this);
        ArrayList<UserPayment> paymentList = ApplicationSettings.getUsersCards(this);

        for (UserPlan userPlan : planList) {
            int planStatus = userPlan.getPlanStatus();
             if(planStatus == 0) {
                 validPlan = true;
                 break;
             }
        }

        if(validPlan) {
            for(UserPayment userPayment : paymentList) {
                int paymentStatus = userPayment.getStatus();
                if(paymentStatus == 0) {
                    validPayment = true;
                    break;
                }
            }

            if(!validPayment) {
                displayAlert(Alert.BAD_PAYMENT_INFORMATION);
                // findRentalFragment is set only by init(), so when this runs from there it is the
                // screen just shown.
                if(findRentalFragment != null) {
                    ((FindRentalFragment) findRentalFragment).displayAlert(getString(R.string.no_valid_payment));
                }
            }
        } else {
            displayAlert(Alert.BAD_PLAN);
            if(findRentalFragment!= null) {
                ((FindRentalFragment)findRentalFragment).displayAlert(getString(R.string.no_valid_plan));
            }
        }


    }
    /**
     * Converts an Alert into a local broadcast. BAD_PAYMENT_INFORMATION and BAD_PLAN get their own
     * actions, and TEST, NETWORK and NONE all send BAD_TEST_MESSAGE.
     */
    private void displayAlert(Alert alert) {
        Intent intent;
        switch(alert) {
            case BAD_PAYMENT_INFORMATION:
                intent = new Intent(BAD_PAYMENT_MESSAGE);
                break;
            case BAD_PLAN:
                intent = new Intent(BAD_PLAN_MESSAGE);
                break;
            default:
                intent = new Intent(BAD_TEST_MESSAGE);

        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only BAD_PLAN and BAD_PAYMENT_INFORMATION are passed to displayAlert in this class.
     */
    public enum Alert {BAD_PLAN,BAD_PAYMENT_INFORMATION,TEST,NETWORK,NONE};

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(geoFenceMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleScanUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gcmUpdateReceiver);
        // Both exist only once continueOnCreate has run and the service has connected.
        if (bluetoothScanManager != null) {
            bluetoothScanManager.unregisterBroadcastReceivers(this);
        }
        if (scannerService != null) {
            getApplicationContext().unbindService(mServiceConnection);
        }
    }

   /**
    * Hides the action bar first, then shows the screen for the checkout step. Countdown and
    * CountdownCable both use UnlockFragment and differ only in the cableUnlock argument. Any other
    * state only hides the bar.
    */
   public void changeUI(Checkout.CHECKOUT_UI uiState) {
        hideActionBar();
       Bundle bundle;
        switch (uiState) {
            case Connecting:
                updateCurrentFragmentNoBackStack(new ConnectingFragment());
                break;
            case CountdownCable:
                bundle = new Bundle();
                bundle.putBoolean("cableUnlock",true);
                UnlockFragment unlockFragment = new UnlockFragment();
                unlockFragment.setArguments(bundle);
                updateCurrentFragmentNoBackStack(unlockFragment);
                break;
            case Countdown:
                bundle = new Bundle();
                bundle.putBoolean("cableUnlock",false);
                unlockFragment = new UnlockFragment();
                unlockFragment.setArguments(bundle);
                updateCurrentFragmentNoBackStack(unlockFragment);
                break;
            case Success:
                updateCurrentFragmentNoBackStack(new SuccessFragment());
                break;
        }
    }


    /**
     * Clearing checkout lets checkoutBike start a new checkout. The active rentals screen replaces
     * the checkout screens without a back-stack entry.
     */
    public void checkoutCompleted() {
        updateCurrentFragmentNoBackStack(new ActiveRentalsFragment());
        checkout = null;
    }

    /**
     * Turns a failure into a toast. A timeout counts as an internet problem only when the checkout
     * state was BTNNotificationsSet, and the Bluetooth message is used otherwise. Afterwards a
     * cable unlock failure leads to the active rentals screen and every other failure back to the
     * rent screen, both on the back stack.
     */
    public void checkoutFailed(Checkout.CHECKOUT_FAILURES failure, Checkout.STATE state) {
        String errorMsg;
       switch(failure) {
           case TimeOut:
               if(state == Checkout.STATE.BTNNotificationsSet) {
                   errorMsg = getString(R.string.internet_issue);
               } else {
                   errorMsg = getString(R.string.bluethooth_error);
               }
               break;
           case Disconnect:
               errorMsg = getString(R.string.bluethooth_error);
               break;
           case FailedToDiscoverServices:
               errorMsg = getString(R.string.bluethooth_error);
               break;
           case WriteFail:
               errorMsg = getString(R.string.bluethooth_error);
               break;
           case DescriptorWriteFail:
               errorMsg = getString(R.string.bluethooth_error);
               break;
           case API_FAILURE:
               errorMsg = "Error unlocking the bike.";
               break;
           case CABLE_UNLOCK_FAILURE:
               errorMsg = getString(R.string.Errorunlockingbike);
               break;
           default:
               errorMsg = getString(R.string.generic_rental_issue);
       }

        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        // Cleared before the screen change so that a new checkoutBike call can run.
        checkout = null;
        if(failure != Checkout.CHECKOUT_FAILURES.CABLE_UNLOCK_FAILURE) {
            updateCurrentFragment(new RentFragment());
        } else {
            updateCurrentFragment(new ActiveRentalsFragment());
        }

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        currentFragment = fragment;
    }


    public boolean onPrepareOptionsMenu (Menu menu) {
       return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ignores fragCode and always opens the rental finder on the back stack.
     */
    private void updateFragmentOnLoad(int fragCode) {
        updateCurrentFragment(new FindRentalFragment());
    }


    /**
     * Uses commitAllowingStateLoss, so it can run after the activity's state has been saved.
     * Setting currentFragment straight away lets onBackPressed see the new screen before the
     * transaction executes.
     */
    public void updateCurrentFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
        currentFragment = fragment;
    }

    /**
     * Leaves no back-stack entry, so back does not return to the replaced screen. Plain commit()
     * throws IllegalStateException if state has already been saved.
     */
    public void updateCurrentFragmentNoBackStack(Fragment fragment) {
        FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
        currentFragment = fragment;
    }

    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.wait_for_connecting));
        return progressDialog;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Acts only on a showing bar. It first tries, by reflection, to switch off the bar's show and
     * hide animation so that it disappears at once. getDeclaredMethod finds the method only when
     * the runtime class itself declares it, and any failure is ignored before hide() runs.
     */
    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            if (actionBar.isShowing()) {
                try {
                    Method method = actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
                    method.invoke(actionBar, false);

                } catch (Exception e) {

                }

                actionBar.hide();
            }
        }

    }

    /**
     * Starts a checkout only when none is in progress. For a rental whose stationId is 0, it falls
     * back to the first station stored in the database if there is one.
     */
    public void checkoutBike(String mac, int rentalId, String Duration, BluetoothLowEnergy.ConnectionType type, Short voltage, int stationId) {

            if(checkout == null) {
                if(type == BluetoothLowEnergy.ConnectionType.RENTAL) {
                    if(stationId == 0) {
                        DatabaseManager dm = new DatabaseManager(this);
                        ArrayList<Station> stations = dm.getStations();
                        if( (stations != null) && (stations.size() > 0) ) {
                            stationId = dm.getStations().get(0).getId();
                        }
                    }
                }
                checkout = new Checkout(mac,rentalId,Duration,type, this,voltage, stationId);
            }
    }

    /**
     * Get the ID of the nearest station.
     * Not in the rental circle. Take the station with the shortest difference in latitude + longitude.
     * @return The ID of the nearest station, 0 if there isn't one
     */
    private int getNearestStationId(){
        int stationID = 0;

        // Returns 0 when no stations are stored, when no last location is known, or when either
        // coordinate is exactly 0.0, which is treated here as no fix.
        DatabaseManager db = new DatabaseManager(this);
        ArrayList<Station> stationList = db.getStations();

        if(stationList.size() == 0){
            return stationID;
        }

        LocationTracker lt = this.getLocationTracker();
        Location loc = lt.getLastKnownLocation();

        if(loc == null){
            return stationID;
        }

        if(loc.getLatitude() == 0.0 || loc.getLongitude() == 0.0){
            return stationID;
        }

        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        double shortestDistanceSum = 0.0;
        Station closestStation = null;
        for(Station s : stationList){
            double latDif = Math.abs(s.getLat() - lat);
            double lonDif = Math.abs(s.getLon() - lon);
            double difSum = latDif + lonDif;
            // The first station is always taken. This is a sum of degree differences, not a
            // distance.
            // Example: a station 0.001 off in latitude and 0.002 off in longitude scores 0.003.
            if(closestStation == null || difSum < shortestDistanceSum){
                shortestDistanceSum = difSum;
                closestStation = s;
            }
        }

        // closestStation is non-null here because the list was checked to be non-empty and the
        // first station is always taken.
        if(closestStation != null){
            stationID = closestStation.getId();
        }

        return stationID;
    }

    /**
     * Picks the nearest stored station by the same degree-sum rule as getNearestStationId. It
     * accepts that station only within 200 meters, and then also stores its id in
     * currentStationId. Every early return gives 0 and leaves currentStationId unchanged.
     */
    public int updateToNearestStation() {
        int stationID = 0;

        DatabaseManager db = new DatabaseManager(this);
        ArrayList<Station> stationList = db.getStations();
        if(stationList.isEmpty()){
            return stationID;
        }

        LocationTracker lt = this.getLocationTracker();
        Location loc = lt.getLastKnownLocation();

        if(loc == null){
            return stationID;
        }

        // A coordinate of exactly 0.0 is treated as no fix, as in getNearestStationId.
        if(loc.getLatitude() == 0.0 || loc.getLongitude() == 0.0){
            return stationID;
        }

        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        double shortestDistanceSum = 0.0;
        Station closestStation = null;
        for(Station s : stationList){
            double latDif = Math.abs(s.getLat() - lat);
            double lonDif = Math.abs(s.getLon() - lon);
            double difSum = latDif + lonDif;
            if(closestStation == null || difSum < shortestDistanceSum){
                shortestDistanceSum = difSum;
                closestStation = s;
            }
        }

        //If the nearest station is more than 200 meters away, it is not used
        if(distanceInMeters(lat, lon, closestStation.getLat(), closestStation.getLon()) > 200){
            return stationID;
        }

        if(closestStation != null){
            currentStationId = closestStation.getId();
            stationID = closestStation.getId();
        }

        return stationID;
    }

    /**
     * Considers only the stations whose ids are in currentStationList and have an entry in
     * stationHashMap. Among them it picks the one with the smallest sum of latitude and longitude
     * differences. It returns null when there is no last location or when no ids resolve.
     */
    public Station getClosestStation() {
        LocationTracker lt = this.getLocationTracker();
        Location loc = lt.getLastKnownLocation();
        Station closestStation = null;
        if(loc != null){
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();

            ArrayList<Station> stationList = new ArrayList<>();
            for(String stationId : currentStationList){
                // Ids are stored as strings, so each one is parsed back to an int to look up the
                // map.
                Station station = stationHashMap.get(Integer.parseInt(stationId));
                if(station != null) {
                    stationList.add(station);
                }
            }

            double shortestDistanceSum = 0.0;
            for(Station s : stationList){
                double latDif = Math.abs(s.getLat() - lat);
                double lonDif = Math.abs(s.getLon() - lon);
                double difSum = latDif + lonDif;
                if(closestStation == null || difSum < shortestDistanceSum){
                    shortestDistanceSum = difSum;
                    closestStation = s;
                }
            }

            if(closestStation != null) {
                Log.d("GEOFENCETESTING", "GEOFENCETESTING MAINACTIVITY closest station " + closestStation.getName());
            }
        }

        return closestStation;
    }

    /**
     * Receives the geofenceChanged broadcasts registered in continueOnCreate. The extras are
     * expected to hold a transitionIds list and a transition int.
     */
    private BroadcastReceiver geoFenceMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("GEOFENCETESTING", "GEOFENCETESTING geofenceMessageReceiver");
            String action = intent.getAction();
            ArrayList<String> transitionIds = intent.getStringArrayListExtra("transitionIds");
            Log.d("GEOFENCETESTING", "GEOFENCETESTING fence ids: " + transitionIds.toString());

            int transition = intent.getIntExtra("transition", 0);
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Log.d("GEOFENCETESTING", "GEOFENCETESTING enter");
            } else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                Log.d("GEOFENCETESTING", "GEOFENCETESTING dewll");
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.d("GEOFENCETESTING", "GEOFENCETESTING exit");
            }

            // Only the enter and dwell geofence transitions add fence ids. Every other value,
            // including exit and a missing extra (default 0), removes them. Ids are stored as
            // strings, and the list never holds duplicates.
            if((transition != Geofence.GEOFENCE_TRANSITION_ENTER) && (transition != Geofence.GEOFENCE_TRANSITION_DWELL)) {
                for(String id : transitionIds) {
                    if(currentStationList.contains(id)) {
                        currentStationList.remove(id);
                    }
                }
            } else {
                for(String id : transitionIds) {
                    if(!currentStationList.contains(id)) {
                        currentStationList.add(id);
                    }
                }
            }

            // After the list is updated, the current station is derived from it. An empty list
            // gives 0 and a single id gives that id. Several ids give the closest resolvable
            // station, or 0 if none resolves. For example, ids ["4", "9"] with station 9 nearer
            // the last location give 9.
            if(currentStationList.isEmpty()) {
                currentStationId = 0;
            } else {
                int newStationId = 0;

                if(currentStationList.size() == 1) {
                    newStationId = Integer.parseInt(currentStationList.get(0));
                } else if(currentStationList.size() > 1) {
                    Station closestStation = getClosestStation();
                    if(closestStation != null) {
                        newStationId = closestStation.getId();
                    }
                }
                currentStationId = newStationId;
            }
        }
    };

    /**
     * Both admin messages take the same path: the stored auth status is re-read and turned into a
     * registration state, so whatever status was saved decides the screen.
     */
    private final BroadcastReceiver gcmUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch(action) {
                case "com.tornetia.userapp.GoogleCloudMessaging.GoogleCloudMessagingIntentHandler.USER_AUTHORIZED":
                    userAuthorizedFromAdmin();
                    break;
                case "com.tornetia.userapp.GoogleCloudMessaging.GoogleCloudMessagingIntentHandler.USER_REJECTED":
                    userRejectedFromAdmin();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * A scan cycle is counted and then also triggers the Bluetooth check, while a CHECK_BLUETOOTH
     * action only triggers the check.
     */
    private final BroadcastReceiver bleScanUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch(action) {
                case "com.tornetia.userapp.blescanner.SCAN_CYCLE":
                    cyclesSinceLoad++;
                    // falls through to the bluetooth check

                case "com.tornetia.userapp.blescanner.CHECK_BLUETOOTH":
                    Log.d("BT","CHECKING BT");
                    checkBluetooth();
                    break;
                default:
                    break;
            }

        }
    };

    // Method to handle geofence update
    public void handleGeoFenceChange(String fenceId, int transition) {
            // An exit or an empty fence id clears the current station. A fence id that is not a
            // number also gives 0.
            if(transition == Geofence.GEOFENCE_TRANSITION_EXIT || fenceId.isEmpty()) {
                currentStationId = 0;
            } else {
                try {
                    currentStationId = Integer.parseInt(fenceId);
                } catch(Exception e) {
                    currentStationId = 0;
                }

            }
    }


    /**
     * Hides any showing progress dialog first so it does not stay over the next screen. LOADING
     * and ENTER_PHONE_NUMBER replace the screen without a back-stack entry, and the other fragment
     * states add one. FIRST_AUTH_CHECK starts a server check and changes no screen here.
     */
    public void setRegistrationState(RegistrationState registrationState) {
        if(getProgressDialog() != null) {
            if (getProgressDialog().isShowing()) {
                getProgressDialog().hide();
            }
        }

        switch(registrationState) {
            case LOADING:                   loadingFragment = new LoadingFragment();
                updateCurrentFragmentNoBackStack(loadingFragment);
                break;
            case ENTER_PHONE_NUMBER:        updateCurrentFragmentNoBackStack(new LoginFragment());
                break;
            case ENTER_ACCOUNT_INFO:
                Log.d("HERE", "STARTING ACCOUNT INFO");
                updateCurrentFragment(new AccountInformationFragment());
                break;
            case ENTER_SMS_CODE:            updateCurrentFragment(new EnterSMSCodeFragment());
                break;
            // The email-code state uses the same fragment as the SMS-code state.
            case ENTER_EMAIL_CODE:          updateCurrentFragment(new EnterSMSCodeFragment());
                break;
            case FIRST_AUTH_CHECK:
                AuthorizationCheck authorizationCheck = ApplicationSettings.getAuthorizationCheck(this);
                CloudHelper cloudHelper = new CloudHelper(this);
                // The check is made with the stored authorization data, and this activity is
                // passed to CloudHelper along with it.
                cloudHelper.checkIfUserIsAuthorized(authorizationCheck,this);
                break;
            case EMAIL_APPROVAL:            updateCurrentFragment(new EmailApprovalPendingFragment());
                break;
            case ADMIN_APPROVAL:            updateCurrentFragment(new AdminApprovalPendingFragment());
                break;
            case BANNED:                    updateCurrentFragment(new BannedFragment());
                break;
            // The fragment is told through accountInfoFragment=false that it was opened from this
            // state.
            case EMAIL_AUTH_ABOUT_TO_EXPIRE: Bundle args = new Bundle();
                                             args.putBoolean("accountInfoFragment",false);
                                             AccountExpiredEmailFragment newFragment = new AccountExpiredEmailFragment();
                                             newFragment.setArguments(args);
                                             updateCurrentFragment(newFragment);
                break;
            case AUTH_STATUS_RETRIVAL_FAILURE:  showNoInternetAlert();
                break;
            // DONE runs init(), which chooses between phone entry and the rental finder by the
            // stored token.
            case DONE:                          init();
                break;
            case FAILURE:                       showInvalidPlanAlert();
                break;
        }
    }

    public int getCurrentStationId() {
        return currentStationId;
    }

    public boolean getStationUpdated() {
        return stationUpdated;
    }

    /**
     * Matches the two actions handled by gcmUpdateReceiver.
     */
    private static IntentFilter gcmIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tornetia.userapp.GoogleCloudMessaging.GoogleCloudMessagingIntentHandler.USER_AUTHORIZED");
        intentFilter.addAction("com.tornetia.userapp.GoogleCloudMessaging.GoogleCloudMessagingIntentHandler.USER_REJECTED");
        return intentFilter;
    }

    /**
     * Matches the two actions handled by bleScanUpdateReceiver.
     */
    private static IntentFilter bleScanIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tornetia.userapp.blescanner.SCAN_CYCLE");
        intentFilter.addAction("com.tornetia.userapp.blescanner.CHECK_BLUETOOTH");
        return intentFilter;
    }

    /**
     * userAuthorizedFromAdmin and userRejectedFromAdmin do the same thing. AuthStatusParser alone
     * maps the stored status to the next state.
     */
    public void userAuthorizedFromAdmin() {
        int authStatus = ApplicationSettings.getAuthStatus(this);
        setRegistrationState(AuthStatusParser.getRegistrationStateFromStatus(authStatus,this));
    }

    public void userRejectedFromAdmin() {
        int authStatus = ApplicationSettings.getAuthStatus(this);
        setRegistrationState(AuthStatusParser.getRegistrationStateFromStatus(authStatus,this));
    }

    public int getCyclesSinceLoad() {
        return cyclesSinceLoad;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume and pause sends one broadcast, so listeners see them alternate with the
        // activity's foreground state.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTIVE));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(INACTIVE));
    }

    /**
     * The profile header shows the stored first and last name joined by a space, and the stored
     * email. A drawer is then built with either five items, or six when billing is supported,
     * which adds the credit-card entry with identifier 4.
     */
    public void buildDrawer() {
        boolean paymentEnabled = ApplicationSettings.billingSupported(this);
        // Create the AccountHeader
        String userName = ApplicationSettings.getUserFirstName(this) + " " + ApplicationSettings.getUserLastName(this);
        String userEmail = ApplicationSettings.getUserEmail(this);

        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.color.primary_positive)
                .withCompactStyle(true)
                .addProfiles(
                        new ProfileDrawerItem().withName(userName).withEmail(userEmail).withIcon(getResources().getDrawable(R.drawable.new_profile))
                )
                .withSelectionListEnabledForSingleProfile(false)
                .build();


        // Create the drawer items
        PrimaryDrawerItem item1 = new PrimaryDrawerItem().withName(getString(R.string.drawer_item_1).toUpperCase()).withIcon(FontAwesome.Icon.faw_map_marker).withIdentifier(1);
        PrimaryDrawerItem item2 = new PrimaryDrawerItem().withName(getString(R.string.drawer_item_2).toUpperCase()).withIcon(FontAwesome.Icon.faw_bicycle).withIdentifier(2);
        PrimaryDrawerItem item4 = new PrimaryDrawerItem().withName(getString(R.string.drawer_item_4).toUpperCase()).withIcon(FontAwesome.Icon.faw_credit_card).withIdentifier(4);
        PrimaryDrawerItem item5 = new PrimaryDrawerItem().withName(getString(R.string.drawer_item_5).toUpperCase()).withIcon(FontAwesome.Icon.faw_user).withIdentifier(5);
        PrimaryDrawerItem item6 = new PrimaryDrawerItem().withName(getString(R.string.drawer_item_6).toUpperCase()).withIcon(FontAwesome.Icon.faw_history).withIdentifier(6);
        PrimaryDrawerItem item7 = new PrimaryDrawerItem().withName(getString(R.string.drawer_item_7).toUpperCase()).withIcon(FontAwesome.Icon.faw_life_ring).withIdentifier(7);


        // The two branches differ only in the card item and in how click positions map to
        // fragments. Without billing, positions 1 to 5 map to rental finder, active rentals,
        // account, history and help. With billing, positions 1 to 6 add the payment and plan
        // screen at 3. Any other position keeps the default rental finder.
        if(!paymentEnabled) {

            result = new DrawerBuilder()
                    .withActivity(this)
                    .withToolbar(toolbar)
                    .withTranslucentStatusBar(true)
                    .withAccountHeader(headerResult)
                    .addDrawerItems(
                            item1,
                            item2,
                            item5,
                            item6,
                            item7
                    )
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                            int authStatus = ApplicationSettings.getAuthStatus(getApplicationContext());
                            if(result != null) {
                                // Every click closes the drawer, replaces the container and adds a
                                // back-stack entry with plain commit(). currentFragment is then
                                // updated through onAttachFragment.
                                result.closeDrawer();
                            }
                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            Fragment newFragment = new FindRentalFragment();
                            if (position == 1) {
                                newFragment = new FindRentalFragment();
                            } else if (position == 2) {
                                newFragment = new ActiveRentalsFragment();
                            } else if (position == 3) {
                                newFragment = new AccountInformationFragment();
                            } else if (position == 4) {
                                newFragment = new RentalHistoryFragment();
                            } else if (position == 5) {
                                newFragment = new HelpFragment();
                            }

                            transaction.replace(R.id.container, newFragment);
                            transaction.addToBackStack(null);
                            transaction.commit();

                            return true;
                        }
                    })
                    .withDelayOnDrawerClose(200)
                    .build();

        } else {

                // Create the Drawer
                result = new DrawerBuilder()
                        .withActivity(this)
                        .withToolbar(toolbar)
                        .withTranslucentStatusBar(true)
                        .withAccountHeader(headerResult)
                        .addDrawerItems(
                                item1,
                                item2,
                                item4,
                                item5,
                                item6,
                                item7
                        )
                        .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                            @Override
                            public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                                int authStatus = ApplicationSettings.getAuthStatus(getApplicationContext());
                                if(result != null) {
                                    result.closeDrawer();
                                }
                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                Fragment newFragment = new FindRentalFragment();
                                if (position == 1) {
                                    newFragment = new FindRentalFragment();
                                } else if (position == 2) {
                                    newFragment = new ActiveRentalsFragment();
                                } else if (position == 3) {
                                    newFragment = new PaymentAndPlanFragment();
                                } else if (position == 4) {
                                    newFragment = new AccountInformationFragment();
                                } else if (position == 5) {
                                    newFragment = new RentalHistoryFragment();
                                } else if (position == 6) {
                                    newFragment = new HelpFragment();
                                }

                                transaction.replace(R.id.container, newFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();

                                return true;
                            }
                        })
                        .withDelayOnDrawerClose(200)
                        .build();
        }

        // The header text is set to black only when the string resource dark_text_theme reads
        // "true", with or without billing.
        boolean darkTheme = Boolean.parseBoolean(getString(R.string.dark_text_theme));
        // Both header text views are looked up by the drawer library's ids, so this depends on the
        // header being built with the account header above.
        if(darkTheme) {
            TextView headerName = (TextView) result.getHeader().findViewById(R.id.material_drawer_account_header_name);
            TextView headerEmail = (TextView) result.getHeader().findViewById(R.id.material_drawer_account_header_email);
            headerName.setTextColor(Color.BLACK);
            headerEmail.setTextColor(Color.BLACK);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The toolbar's home button behaves like the back key, so the same screen rules apply.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return(handled);
    }

    /**
     * Reached from the FAILURE state. OK returns the user to phone number entry.
     */
    public void showInvalidPlanAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mainActivity.getString(R.string.AccountError));
        builder.setMessage(mainActivity.getString(R.string.TherewasanerrorsettingupyouraccountPleasetryagainlater));
        builder.setNegativeButton("OK", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mainActivity.setRegistrationState(MainActivity.RegistrationState.ENTER_PHONE_NUMBER);
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reached when the auth status cannot be retrieved. Retry goes back to the LOADING state and
     * shows a fresh LoadingFragment.
     */
    public void showNoInternetAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mainActivity.getString(R.string.Connectionerror));
        builder.setMessage(mainActivity.getString(R.string.TherewasanerrorcommunicatingwithourserverPleasetryagainlater));
        builder.setNegativeButton(mainActivity.getString(R.string.Retry), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setRegistrationState(MainActivity.RegistrationState.LOADING);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Spherical law of cosines: the angle between the two points is found with acos and converted
     * to degrees, and each degree is scaled by 60 × 1.1515 × 1.609344 × 1000. One degree of arc
     * therefore gives about 111,190 meters, and identical points give 0.
     */
    private static double distanceInMeters(double lat1, double lon1, double lat2, double lon2) {

        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        dist = dist * 60 * 1.1515;

        dist = dist * 1.609344;

        return dist * 1000;
    }
    public Location location;

    /**
     * Only logs the location; the listener methods below do nothing.
     */
    public void onLocationChanged(Location location) {
        Log.i("TAG", "Location " + location);
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {}
    public void onProviderEnabled(String provider) {}
    public void onProviderDisabled(String provider) {}

    public Location getLocation() {
        return location;
    }

    /**
     * For example, 180 degrees gives π, and rad2deg maps π back to 180.
     */
    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }
}
