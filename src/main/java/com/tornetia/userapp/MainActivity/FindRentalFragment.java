/*
 * Shows a map of rental stations around the user and a button that leads either to renting or to
 * the payment screen, depending on plan, payment and billing settings. onCreateView builds the UI,
 * registers the alert receiver, asks for the map with getMapAsync and starts a repeating timer.
 * onMapReady centres the camera and requests stations, which arrive through stationsUpdated and
 * fill stationHashMap. The geofence receiver, registered only between onResume and onPause, keeps
 * currentStationList of fence ids the user is inside. It resolves currentStationId from those ids
 * against stationHashMap.
 */
package com.tornetia.userapp.MainActivity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.DatabaseObjects.Stations;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.CheckoutAlerts;
import com.tornetia.userapp.Utilities.GoogleMapHelper;
import com.tornetia.userapp.Utilities.StationsUpdatedListener;
import com.tornetia.userapp.cloud.CloudHelper;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FindRentalFragment extends Fragment implements OnMapReadyCallback, StationsUpdatedListener {


    private static final String ARG_SECTION_NUMBER = "section_number";
    TextView duration = null;
    MapFragment mapFragment;
    AppCompatActivity activity = null;
    MapView mapView = null;
    GoogleMap map = null;
    /**
     * Built and started in onCreateView; onPause cancels it and onResume starts it again.
     */
    private TimerRepeating timerRepeating;
    LinearLayout alertView;
    /**
     * Static, so the inflated layout is shared by every instance; if inflation throws, the layout
     * from an earlier inflation stays here and is returned.
     */
    private static View view;

    private TextView alertTextView;
    private MainActivity.Alert alertState = MainActivity.Alert.NONE;

    public Vibrator vb;

    /**
     * Set in onCreateView and used by the button click handlers, which run after that point.
     */
    public MainActivity mainActivity;

    /**
     * Keeps the map for stationsUpdated and syncLocationState. The camera moves to zoom 14 only
     * when a location permission is granted and getLocation finds a last known fix; otherwise the
     * default camera is left.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        Criteria criteria = new Criteria();
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(criteria, false);
        // Only show and use the location when a location permission is available
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);
            // May be null when neither the network nor the GPS provider is enabled, or when no fix
            // is cached yet.
            Location currentLocation = getLocation();
            if (currentLocation != null) {
                double currentLat = currentLocation.getLatitude();
                double currentLon = currentLocation.getLongitude();
                CameraPosition camPos = new CameraPosition.Builder()
                        .target(new LatLng(currentLat, currentLon))
                        .zoom(14)         //Set Zoom level
                        .build();
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(camPos);
                map.moveCamera(cameraUpdate);
            }

            // Stations are fetched here only with permission; without it the first fetch comes
            // from the timer task about 10 seconds after onCreateView.
            checkForStations();
        }
    }

    /**
     * Depends on the activity field set in onCreateView, so it must not run before the view is
     * created. The fragment is passed as the StationsUpdatedListener for the request.
     */
    private void checkForStations() {

        // Check for stations
        MainActivity mainActivity = (MainActivity) activity;
        CloudHelper cloudHelper = new CloudHelper(mainActivity);
        cloudHelper.getStations(mainActivity, this);
    }

    /**
     * Empty public constructor, which Android needs to recreate a fragment.
     */
    public FindRentalFragment() {
    }

    /**
     * The host must be MainActivity, since both calls cast to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vb = (Vibrator) ((MainActivity)getActivity()).getSystemService(Context.VIBRATOR_SERVICE);
        ((MainActivity)getActivity()).buildDrawer();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mainActivity = (MainActivity) getActivity();

        boolean enabled = highAccuracyOn();
        if (!enabled) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        // Self-reference exposed as a public field.
        thisFragment = this;


        // Register for alerts
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(alertMessageReceiver,
                alertMessageIntentFilter());

        activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setElevation(7);
        activity.getSupportActionBar().show();

        // With the dark theme the title is wrapped in an HTML font tag so it shows in grey;
        // otherwise the plain string is used.
        if(ApplicationSettings.getDarkThemeEnabled(getActivity())){
            activity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"" + "#555555" + "\"> " + getString(R.string.drawer_item_1) + " </font>"));
        }
        else {
            activity.getSupportActionBar().setTitle(getString(R.string.drawer_item_1));
        }

        // An inflation failure is only logged, so the lookups below then run on the static view's
        // previous value.
        try {
            view = inflater.inflate(R.layout.rental_fragment_find, container, false);
        } catch (InflateException e) {
            Log.d("DEBUG", "INFLATE ERROR: " + e);
        }


        alertView = (LinearLayout) view.findViewById(R.id.alertView);
        alertTextView = (TextView) view.findViewById(R.id.alertTextView);

        // INVISIBLE keeps the banner's space in the layout; it stays hidden until an alert
        // broadcast calls displayAlert.
        setAlertViewVisable(false);

        // On a first creation map is still null here, because onMapReady has not run yet.
        syncLocationState();

        // From Lollipop on, the map fragment is looked up in the child fragment manager; earlier
        // versions look in the activity's manager.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        } else {
            mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        }


        // onMapReady runs later, once the map is ready.
        mapFragment.getMapAsync(this);

        Button button = (Button) view.findViewById(R.id.button);

        if(ApplicationSettings.getDarkThemeEnabled(getActivity())){
            button.setTextColor(getResources().getColor(R.color.dark_text_color));
        }

        boolean billingEnabled = ApplicationSettings.billingSupported(getActivity());

        // The rent flow is wired when the user has both a valid plan and a valid payment method,
        // or when billing is not supported at all; anything else turns the button into "Get
        // Started".
        if ((ApplicationSettings.hasValidPlan(getActivity()) && ApplicationSettings.hasValidPaymentMethod(getActivity())) || billingEnabled == false) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {


                    Fragment fragment;
                    // Billing support is read again at click time. With billing on and selected
                    // plan id 0 an alert is shown; with billing off, plan id 0 still goes to
                    // RentFragment.
                    boolean billingEnabled = ApplicationSettings.billingSupported(getActivity());

                    if (ApplicationSettings.getSelectedPlanId(mainActivity) == 0 && billingEnabled == true) {
                        CheckoutAlerts.showNoPlanSelectedAlert(mainActivity);
                    } else {
                        fragment = new RentFragment();
                        mainActivity.updateCurrentFragment(fragment);
                    }
                }
            });
        } else {
            button.setText("Get Started");
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    mainActivity.goToPaymentScreen();
                }
            });

        }


        // First check after 10 seconds, then every 60 seconds.
        timerRepeating = new TimerRepeating();
        timerRepeating.main();

        activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().show();

        loadGeofenceUpdates();

        return view;
    }

    /**
     * Refreshes geofences 7 seconds later, but only if currentState is LOADING at that moment;
     * while it is null or any other state the callback does nothing. The Handler posts to the
     * looper of the calling thread.
     */
    private void loadGeofenceUpdates(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if(currentState == StationState.LOADING){
                    updateGeoFences();
                    waitForGeoFenceUpdate();
                }
            }
        }, 7000);
    }


    /**
     * From KitKat on, true only for LOCATION_MODE_HIGH_ACCURACY; a missing setting leaves the mode
     * OFF and gives false. Before KitKat, any non-empty list of allowed providers counts as true.
     */
    private boolean highAccuracyOn() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {

                result = true;
            } else result = false;
        } else {
            String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (TextUtils.isEmpty(locationProviders)) {
            result = false;
        }
        else{
            result = true;

        }
    }
        return result;
    }

    /**
     * Only logs, 5 seconds later, if the state is still LOADING.
     */
    public void waitForGeoFenceUpdate(){
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                if(currentState == StationState.LOADING) {
                    Log.d("NO STATION", "DISPLAY NO STATION WAIT FOR GEOFENCE UPDATE");
                }
            }
        }, 5000);
    }

    /**
     * Guarded because it can run from a delayed callback after the fragment has left its activity.
     * The results go to the activity's location tracker, not to this fragment's stationsUpdated.
     */
    public void updateGeoFences(){
        Log.d("REFRESH", "REFRESH STATIONS");
        if(getActivity() != null) {
            CloudHelper cloudHelper = new CloudHelper(getActivity());
            cloudHelper.getStations(getActivity(), ((MainActivity) getActivity()).getLocationTracker());
        }
        else {
            Log.e("GEOFENCE", "MAIN ACTIVITY IS NULL. NOT UPDATING GEOFENCES.");
        }
    }

    /**
     * Brings in the station data the activity already holds and draws it; without an activity it
     * only logs.
     */
    public void syncLocationState() {

        // Sync location state with main activity
        if(getActivity() != null) {
            Log.d("SYnc", "SYNCING LOCATION STATE WITH MAIN ACTIVITY");

            // Replaces this fragment's map with the one the activity returns, so entries added
            // earlier by stationsUpdated are no longer referenced here.
            stationHashMap = ((MainActivity)getActivity()).getStationHashMap();

            Stations initialStations = ((MainActivity) getActivity()).getStations();
            if (initialStations != null) {
                GoogleMapHelper.populateStationsWithAvailableBikes(initialStations, map);
            }

            checkCurrentStation();
        }
        else{
            Log.i("NULL", "MAIN ACTIVITY IS NULL");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Undoes both registrations: alerts from onCreateView and geofences from onResume.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(geoFenceMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(alertMessageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Un register geofence updates
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(geoFenceMessageReceiver);

        // cancel map refresh
        if (timerRepeating != null) {
            timerRepeating.cancel();
        }

    }

    /**
     * The geofence receiver is registered here so transitions are only handled while the fragment
     * is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Register for geofence updates; onPause unregisters them
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(geoFenceMessageReceiver,
                new IntentFilter("geofenceChanged"));

        syncLocationState();

        // syncLocationState above also calls this, so it runs twice on resume.
        checkCurrentStation();
        // Starts another 7-second LOADING check on each resume.
        loadGeofenceUpdates();

        // start map refresh
        if (timerRepeating != null) {
            timerRepeating.main();
        }
    }

    /**
     * java.util.Timer runs this on its own background thread, not the main thread.
     */
    class TaskRepeating extends TimerTask {
        public void run() {

            doneLoading = true;
            checkForStations();
        }
    }

    boolean doneLoading = false;

    /**
     * Owns one Timer at a time.
     */
    public class TimerRepeating {
        private Timer timer;

        public void main() {

            // Cancelling the old timer first means repeated calls, from onCreateView and then each
            // onResume, leave only one schedule running.
            if (timer != null) {
                timer.cancel();
            }

            System.out.println("Time now is -> " + new Date());

            timer = new Timer();
            int delay = 1000 * 10; // 10 seconds
            int interval = 1000 * 60;  // 1 min

            // Fixed rate, so runs are at about 10 s, 70 s, 130 s and so on after this call.
            timer.scheduleAtFixedRate(new TaskRepeating(), delay,interval);

        }

        /**
         * Expects main to have run, since timer is null until then.
         */
        public void cancel() {
            timer.cancel();
        }
    }

    /**
     * Geofence ids, as strings, that the user is currently inside; the receiver adds an id only if
     * absent, so there are no duplicates.
     */
    public ArrayList<String> currentStationList = new ArrayList<>();

    /**
     * Station by numeric id; filled by stationsUpdated and used to turn fence ids into stations.
     */
    public HashMap<Integer,Station> stationHashMap = new HashMap<>();

    public Station currentStation;
    /**
     * 0 means no current station.
     */
    public int currentStationId = 0;

    public FindRentalFragment thisFragment;


    /**
     * Does nothing before the layout is inflated, when alertView is still null.
     */
    public void setAlertViewVisable(boolean visable) {
        if (alertView != null) {
            if (visable) {
                alertView.setVisibility(View.VISIBLE);
            } else {
                alertView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void displayAlert(String msg) {
        if (alertTextView != null) {
            setAlertViewVisable(true);
            alertTextView.setText(msg);
        }
    }


    public enum StationState {
        LOADING,
        NOT_AT_STATION,
        AT_STATION
    }

    public StationState currentState;

    /**
     * Expects a "transitionIds" string list and an int "transition". A missing transition reads as
     * 0, which matches none of enter, dwell or exit and so falls to the removal branch. With one
     * remaining id it is parsed directly; with several, for example ["12", "7"], the nearest of
     * those stations is chosen.
     */
    private BroadcastReceiver geoFenceMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("GEOFENCETESTING", "GEOFENCETESTING geofenceMessageReceiver");

            String action = intent.getAction();
            ArrayList<String> fenceIds = intent.getStringArrayListExtra("transitionIds");
            Log.d("GEOFENCETESTING", "GEOFENCETESTING fence ids: " + fenceIds.toString());

            int transition = intent.getIntExtra("transition", 0);

            if(transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Log.d("GEOFENCETESTING", "GEOFENCETESTING enter");
            }
            else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL){
                Log.d("GEOFENCETESTING", "GEOFENCETESTING dewll");
            }
            else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.d("GEOFENCETESTING", "GEOFENCETESTING exit");
            }

            // Enter and dwell add ids; every other value removes them.
            if(transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                for (String id : fenceIds) {
                    if(!currentStationList.contains(id))
                    {
                        currentStationList.add(id);
                    }
                }
            }
            else {
                for (String id : fenceIds) {
                    if(currentStationList.contains(id))
                    {
                        currentStationList.remove(id);
                    }
                }
            }

            if(currentStationList.isEmpty()) {

                currentStationId = 0;
                currentStation = null;
            }
            else {

                int newStationId = 0;

                if(currentStationList.size() == 1){
                    // Integer.parseInt throws NumberFormatException if a fence id is not numeric.
                    newStationId = Integer.parseInt(currentStationList.get(0));
                }
                else if (currentStationList.size() > 1){
                    Station closestStation = getClosestStation();
                    if(closestStation != null){
                        newStationId = closestStation.getId();
                    }
                }

                // Stays 0 when several ids are listed but none resolves to a station with a
                // location.
                currentStationId = newStationId;

                // Null when the id is not yet in stationHashMap, such as before stations have
                // loaded.
                currentStation = stationHashMap.get(currentStationId);
                if (currentStation != null && currentStationId != 0) {
                }
            }
        }
    };


    /**
     * The filter admits only the three listed actions; a test action or any action not matched
     * shows "Test message".
     */
    private final BroadcastReceiver alertMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            switch (action) {
                case "BAD_PAYMENT_MESSAGE":

                    displayAlert("Payment information invalid.");

                    break;
                case "BAD_PLAN_MESSAGE":

                    // Needs the fragment to be attached, since the text comes from the activity's
                    // resources.
                    displayAlert(getActivity().getString(R.string.Ridingplaninvalid));

                    break;

                case "BAD_TEST_MESSAGE":
                default:
                    displayAlert("Test message");
                    break;
            }

        }
    };


    private static IntentFilter alertMessageIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BAD_PAYMENT_MESSAGE");
        intentFilter.addAction("BAD_PLAN_MESSAGE");
        intentFilter.addAction("BAD_TEST_MESSAGE");

        return intentFilter;

    }


    /**
     * Every station goes into the bounds builder and into stationHashMap, where a repeated id
     * replaces the older entry. checkCurrentStation runs after the map is filled so the id lookup
     * can succeed.
     */
    @Override
    public void stationsUpdated(Stations stations) {
        Log.d("STATIONS UPDATED", "STATIONS UPDATED");
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Station s : stations.getStationList()) {
            builder.include(new LatLng(s.getLat(), s.getLon()));
            stationHashMap.put(s.getId(), s);
        }

        checkCurrentStation();

        if (map != null) {
            // Stations populated.
            map.clear();
            GoogleMapHelper.populateStationsWithAvailableBikes(stations, map);

            // LatLngBounds.Builder.build throws IllegalStateException when no point was included,
            // hence the empty check.
            if (!stations.getStationList().isEmpty()) {

                LatLngBounds bounds = builder.build();
                Log.d("UPDAGIN MAP", "UPDATING MAP");
                if (firstStationUpdate) {

                    if(mapFragment != null) {
                        if (mapFragment.getView() != null) {
                            if (mapFragment.getView().getHeight() != 0) {
                                if (mapFragment.getView().getWidth() != 0) {

                                    // Cleared only once a non-empty update arrives while the map
                                    // view has nonzero height and width.
                                    firstStationUpdate = false;
                                }
                            }
                        }
                    }
                }
            }
        }


    }

    public boolean firstStationUpdate = true;

    /**
     * Same degree-sum metric as getClosestStation, but over every station from DatabaseManager,
     * ignoring geofences. Without a location it returns the first station, and an empty list then
     * throws IndexOutOfBoundsException.
     */
    public Station getClosestStationNoGeofence() {

        Location location = getLocation();
        DatabaseManager manager = new DatabaseManager(getActivity());
        ArrayList<Station> stationList = manager.getStations();

        Station closestStation = null;

        if (location != null) {
            double lastLat = location.getLatitude();
            double lastLon = location.getLongitude();

            double shortestDistanceSum = 0;
            for (Station s : stationList) {
                double latDif = Math.abs(s.getLat() - lastLat);
                double lonDif = Math.abs(s.getLon() - lastLon);
                double difSum = latDif + lonDif;
                // Strict less-than, so on a tie the earlier station in the list wins.
                if (closestStation == null || difSum < shortestDistanceSum) {
                    closestStation = s;
                    shortestDistanceSum = difSum;
                }
            }
        } else {
            closestStation = stationList.get(0);
        }

        return closestStation;
    }

    /**
     * Candidates are only the ids in currentStationList that resolve in stationHashMap. Returns
     * null when there is no location or when no id resolves.
     */
    public Station getClosestStation() {

        Location location = getLocation();

        Station closestStation = null;

        if (location != null) {
            double lastLat = location.getLatitude();
            double lastLon = location.getLongitude();

            ArrayList<Station> stationList = new ArrayList<>();

            for (String id : currentStationList) {
                Station s = stationHashMap.get(Integer.parseInt(id));
                if (s != null) {
                    stationList.add(s);
                }
            }

            // Distance is the sum of absolute latitude and longitude differences in degrees, not
            // metres. A station 0.002 north and 0.001 east scores 0.003 and beats one 0.004 due
            // north.
            double shortestDistanceSum = 0;
            for (Station s : stationList) {
                double latDif = Math.abs(s.getLat() - lastLat);
                double lonDif = Math.abs(s.getLon() - lastLon);
                double difSum = latDif + lonDif;
                if (closestStation == null || difSum < shortestDistanceSum) {
                    closestStation = s;
                    shortestDistanceSum = difSum;
                }
            }


            if(closestStation != null) {
                Log.d("GEOFENCETESTING", "GEOFENCETESTING closest station " + closestStation.getName());
            }
        }

        return closestStation;
    }

    /**
     * Does nothing until stationHashMap has entries. A zero id is first taken from the activity
     * before the lookup.
     */
    public void checkCurrentStation() {

        if(getActivity() != null && stationHashMap.size() > 0) {
            if (currentStationId == 0) {
                currentStationId = ((MainActivity) getActivity()).getCurrentStationId();
            }

            currentStation = stationHashMap.get(currentStationId);

            if(currentStation == null)
            {
                Log.d("NO STATION", "NO STATION IN CHECK CURRENT STATION");

                // Takes the activity's id again when the lookup finds nothing; this id is not
                // looked up afresh until the next call.
                currentStationId = ((MainActivity) getActivity()).getCurrentStationId();

                if(currentStationId <= 0 && currentState != StationState.LOADING){
                }
            }
        }
    }

    /**
     * Tries the network provider first and uses GPS only if the network gave no fix. Each call
     * registers the host activity, which must be a LocationListener, for updates every 60 s or 10
     * m. Any exception, such as a failed cast or missing permission, is caught, and null is
     * returned.
     */
    public Location getLocation() {
        Location location = null;
        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            // Getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Getting network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {

                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 10.0F, (LocationListener) getActivity());

                    Log.d("Network", "Network Enabled");
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                        }
                    }
                }
                // If GPS enabled, get latitude/longitude using GPS Services
                if (isGPSEnabled) {
                    if (location == null) {
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 10.0F, (LocationListener) getActivity());

                        Log.d("GPS", "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                double latitude = location.getLatitude();
                                double longitude = location.getLongitude();
                            }
                        }
                    }
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }
}
