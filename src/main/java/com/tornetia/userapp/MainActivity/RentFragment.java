/*
 * Shows the bikes that the host MainActivity's Bluetooth scan manager reports as rentable, as a
 * grid the user long-presses to start a rental. The fragment switches between a loading spinner, a
 * no-bikes panel and the grid. The choice depends on how many scan cycles MainActivity has counted
 * and on whether the valid-bike list is empty. Two local broadcast receivers drive updates: a
 * scan-cycle broadcast re-runs the layout choice, and a bike-added broadcast either rebuilds the
 * grid or shows a pull-down hint. The rental call also carries the id of the stored station
 * nearest the device's last known location.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.CheckOut.BluetoothLowEnergy;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.RentableBike;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.R;
import com.github.jjobes.htmldialog.HtmlDialog;

import java.util.ArrayList;

public class RentFragment extends Fragment {

    private LockAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ArrayList<RentableBike> bikeList;
    /**
     * Last scan cycle number seen, seeded from the scan manager in onCreate and replaced by each
     * SCAN_CYCLE broadcast; the layout choice itself reads MainActivity's cycles-since-load count,
     * not this value.
     */
    private int scanCycle = 0;
    private int cyclesSinceLoad = 0;
    private MainActivity mainActivity;
    private boolean doneLoading = false;
    /**
     * True until the first switch to the bikes-present layout, which uses it to run buildView once
     * at that moment.
     */
    private boolean firstLoad = true;
    /**
     * Set from the dark_text_theme string resource in onCreateView; the adapter reads it to paint
     * grid text black.
     */
    private boolean useDarkTheme = false;

    /**
     * Starts true so buildView leaves the two content layouts alone until configureVisibility has
     * seen at least two scan cycles.
     */
    private boolean loading = true;
    /**
     * Records whether the valid-bike list was empty at the last configureVisibility call;
     * validBikesChanged uses it to choose between a full rebuild and the pull-down hint.
     */
    private boolean noBikes = false;

    /**
     * Nearest station id, computed on each view creation and passed to checkoutBike; 0 means there
     * was no location or no stored station.
     */
    public int currentStationId = 0;

    private BluetoothScanManager bluetoothScanManager;
    private Context context;

    private RelativeLayout loadingLayout, tosLayout, noBikesLayout, availableBikesLayout;
    private LinearLayout topToolbarLayout, pullDownView;
    private GridView lockGridView;
    private Button refreshButton, notSeeingBikesButton;
    private View view;

    private Vibrator vb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        bluetoothScanManager = mainActivity.getBluetoothScanManager();
        scanCycle = bluetoothScanManager.getScanCycle();
        bikeList = bluetoothScanManager.getValidBikes();

        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(bleScanUpdateReceiver, bleScanIntentFilter());
        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(availableBikesUpdateReceiver, availableBikesIntentFilter());
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(bleScanUpdateReceiver);
        LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(availableBikesUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        buildView();

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.show();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        vb = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        currentStationId = getCurrentStationId();

        // With the options menu turned off, Android does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(false);

        // Boolean.parseBoolean treats any value other than "true" (in any case) as false, which
        // gives the plain title.
        boolean darkTheme = Boolean.parseBoolean(getString(R.string.dark_text_theme));

        if(darkTheme) {
            mainActivity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#222222\"> "+getString(R.string.checkout)+" </font>"));
            useDarkTheme = darkTheme;
        }
        else {
            mainActivity.getSupportActionBar().setTitle(getString(R.string.checkout));
        }
        mainActivity.getSupportActionBar().show();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_available_bikes, container, false);

        noBikesLayout = (RelativeLayout) view.findViewById(R.id.noBikesLayout);
        availableBikesLayout = (RelativeLayout) view.findViewById(R.id.availableBikesLayout);
        topToolbarLayout = (LinearLayout) view.findViewById(R.id.toolbarLayout);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.loadingLayout);
        refreshButton = (Button) view.findViewById(R.id.refreshButton);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.gridViewRefresh);
        tosLayout = (RelativeLayout) view.findViewById(R.id.header);

        notSeeingBikesButton = (Button) view.findViewById(R.id.notSeeingBikesButton);
        pullDownView = (LinearLayout) view.findViewById(R.id.pullDownMessageView);

        pullDownView.setVisibility(View.GONE);

        notSeeingBikesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBluetoothHelp();
            }
        });


        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        TextView bannerTv = (TextView) view.findViewById(R.id.rentalBanner);

        // A separate, settings-based dark-theme check that only changes the banner's text colour.
        if(ApplicationSettings.getDarkThemeEnabled(getActivity())) {
            bannerTv.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));
        }

        // Tapping the rental banner opens the bundled EULA HTML in a dismissible dialog.
        bannerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new HtmlDialog.Builder(getFragmentManager())
                        .setHtmlResId(R.raw.eula_content)
                        .setNegativeButtonText("Close")
                        .setShowNegativeButton(true)
                        .setCancelable(true)
                        .build()
                        .show();
            }
        });

        configureVisibility();
        buildView();

        return view;
    }

    private void openBluetoothHelp() {
        new HtmlDialog.Builder(getFragmentManager())
                .setHtmlResId(R.raw.bluetooth_help_content)
                .setNegativeButtonText("Close")
                .setShowNegativeButton(true)
                .setCancelable(true)
                .build()
                .show();
    }

    /**
     * Shared by the swipe gesture and the refresh button. It hides the new-bikes hint, gives a 100
     * ms vibration, rebuilds the grid from the scan manager's current list and confirms with a
     * toast.
     */
    private void refresh() {

        pullDownView.setVisibility(View.GONE);
        vb.vibrate(100);

        buildView();
        Toast.makeText(getActivity(), "Refreshed", Toast.LENGTH_SHORT).show();

    }

    /**
     * Chooses the layout. Example: with getCyclesSinceLoad() at 0 or 1 the spinner stays up
     * whatever the list holds; from 2 on, an empty list shows the no-bikes panel and a non-empty
     * one shows the grid. noBikes is set first on every path, so validBikesChanged sees the
     * current emptiness even during loading.
     */
    private void configureVisibility() {

        if(bluetoothScanManager.getValidBikes().isEmpty()) {
            noBikes = true;
        }
        else {
            noBikes = false;
        }

        if (((MainActivity) getActivity()).getCyclesSinceLoad() < 2) {
            loading = true;
            setLayoutLoadingState();

        }
        else {

            loading = false;

            if(bluetoothScanManager.getValidBikes().isEmpty()) {
                setLayoutNoBikesState();
            }
            else {
                setLayoutBikesPresentState();
            }
        }

    }

    /**
     * Hides everything except the spinner, including the toolbar and the hint; tosLayout keeps
     * whatever visibility it had.
     */
    private void setLayoutLoadingState() {
        loadingLayout.setVisibility(View.VISIBLE);
        noBikesLayout.setVisibility(View.GONE);
        topToolbarLayout.setVisibility(View.GONE);
        availableBikesLayout.setVisibility(View.GONE);
        pullDownView.setVisibility(View.GONE);
    }

    /**
     * Shows the toolbar with the no-bikes panel and hides the terms header, which appears only
     * alongside the grid.
     */
    private void setLayoutNoBikesState() {
        loadingLayout.setVisibility(View.GONE);
        availableBikesLayout.setVisibility(View.GONE);
        topToolbarLayout.setVisibility(View.VISIBLE);
        noBikesLayout.setVisibility(View.VISIBLE);
        tosLayout.setVisibility(View.GONE);
        pullDownView.setVisibility(View.GONE);
    }

    private void setLayoutBikesPresentState() {
        loadingLayout.setVisibility(View.GONE);

        availableBikesLayout.setVisibility(View.VISIBLE);
        topToolbarLayout.setVisibility(View.VISIBLE);
        noBikesLayout.setVisibility(View.GONE);
        tosLayout.setVisibility(View.VISIBLE);


        // Only the first entry into this state triggers a build, which fills the grid as loading
        // ends. Later scan cycles only toggle visibility and leave rebuilding to refresh, onResume
        // and bike-added events.
        if(firstLoad) {
            firstLoad = false;
            buildView();
        }
    }

    /**
     * Re-reads the valid bikes, swaps in a fresh adapter over them and invalidates the grid so
     * every cell is redrawn. Ending the swipe spinner here means any path that rebuilds also
     * clears a pending pull-to-refresh.
     */
    private void buildView() {

        // The adapter reads this field on every getCount and getView call, so replacing it here is
        // what changes the grid's contents.
        bikeList = bluetoothScanManager.getValidBikes();

        RelativeLayout noBikesLayout = (RelativeLayout) view.findViewById(R.id.noBikesLayout);
        RelativeLayout bikesLayout = (RelativeLayout) view.findViewById(R.id.availableBikesLayout);
        lockGridView = (GridView) view.findViewById(R.id.bikesGridView);

        // While loading, the spinner stays alone; configureVisibility picks the layout once
        // loading ends.
        if (!loading) {
            if (bikeList.isEmpty()) {
                noBikesLayout.setVisibility(View.VISIBLE);
                bikesLayout.setVisibility(View.GONE);
            } else {
                noBikesLayout.setVisibility(View.GONE);
                bikesLayout.setVisibility(View.VISIBLE);
            }
        }

        adapter = new LockAdapter(context);
        lockGridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        lockGridView.invalidateViews();

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Public entry point that lets other classes force the same rebuild.
     */
    public void notifyDataSetChanged() {
        buildView();
    }

    /**
     * Ignored while loading. If the last layout check found no bikes, a rebuild fills the grid.
     * Otherwise the grid is left as it is, and the hint appears only when the scan manager holds
     * at least two more bikes than the grid shows. Example: 5 valid bikes against 3 cells gives 2
     * and shows the hint, while 4 against 3 gives 1 and does not.
     */
    private void validBikesChanged() {

        Log.d("Valid Bikes", "VALID BIKES CHANGED!!!");

        if(!loading) {
            Log.d("Valid Bikes", "Past loading");
            if(noBikes) {

                buildView();
            }
            else {
                Log.d("Valid Bikes", "Past no bikes");
                if(bluetoothScanManager.getValidBikes().size() - lockGridView.getCount() > 1) {
                    pullDownView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Each new cycle rechecks the layout, which is how the screen leaves the loading state once
     * MainActivity's count reaches 2.
     */
    private void updateScanCycle(int scanCycle) {

        this.scanCycle = scanCycle;

        configureVisibility();

    }


    private final BroadcastReceiver bleScanUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();

            // Only the SCAN_CYCLE action is handled, and the cycle number comes from its ScanCycle
            // extra.
            switch (intent.getAction()) {

                case "com.tornetia.userapp.blescanner.SCAN_CYCLE":
                    updateScanCycle(b.getInt("ScanCycle"));
                    break;
            }
        }
    };

    private final BroadcastReceiver availableBikesUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {

                case "com.tornetia.userapp.MainActivity.RENTABLE_BIKE_ADDED":
                    validBikesChanged();
                    break;
            }
        }
    };

    /**
     * Grid adapter over the fragment's bikeList. getItem and getItemId return no real values, so
     * each cell carries its bike in the long-click closure instead.
     */
    class LockAdapter extends BaseAdapter {

        private Context mContext;

        public LockAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            return bikeList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The position indexes the fragment's current bikeList directly.
            final RentableBike bike = bikeList.get(position);
            final String bikeNumber = String.valueOf(bike.getBikeNum());
            Log.d("GRID VIEW", "POSITION: " + position);
            RelativeLayout row;

            // A recycled cell is reused and a new one is inflated only when the grid offers none.
            // The number text and the long-click listener are set on both paths, so a reused cell
            // shows its new bike.
            if (convertView == null) {
                LayoutInflater mInflater = LayoutInflater.from(mainActivity);
                row = (RelativeLayout) mInflater.inflate(R.layout.lock_view, parent, false);
            } else {
                row = (RelativeLayout) convertView;
            }

            TextView bikeNumTv = (TextView) row.findViewById(R.id.bikeNumberTv);
            TextView lock = (TextView) row.findViewById(R.id.refreshButton);
            bikeNumTv.setText(bikeNumber);

            if(useDarkTheme) {
                bikeNumTv.setTextColor(Color.BLACK);
                lock.setTextColor(Color.BLACK);
            }

            // A long press starts the rental. It gives a 200 ms vibration, sends a local
            // rentalStarted broadcast with the MAC, then calls checkoutBike. That call gets the
            // bike's MAC, duration and voltage, a 0 argument, the RENTAL connection type and the
            // station id found at view creation.
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    Log.d("CONNECTING TO BIKE", "bike num: " + bike.getBikeNum() + " mac " + bike.getMac());
                    short voltage = bike.getVoltage();

                    vb.vibrate(200);
                    sendCheckoutMessage(bike.getMac().toString());
                    mainActivity.checkoutBike(bike.getMac(), 0, bike.getDuration(), BluetoothLowEnergy.ConnectionType.RENTAL, voltage, currentStationId);

                    return true;

                }
            });

            return row;
        }
    }


    private static IntentFilter bleScanIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tornetia.userapp.blescanner.SCAN_CYCLE");
        return intentFilter;
    }

    private static IntentFilter availableBikesIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tornetia.userapp.MainActivity.RENTABLE_BIKE_ADDED");
        return intentFilter;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app for the
     * rentalStarted action get the MAC.
     */
    public void sendCheckoutMessage(String mac) {

        Intent intent = new Intent("rentalStarted");
        intent.putExtra("mac", mac);

        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

    }

    /**
     * Picks the stored station closest to the last known location by the sum of absolute latitude
     * and longitude differences in degrees, not true distance. Example: at (10.0, 20.0), a station
     * at (10.3, 20.1) scores 0.4 and one at (10.1, 20.5) scores 0.6, so the first wins. On a tie
     * the earlier station in the list is kept. With no location or no stations the method returns
     * 0.
     */
    public int getCurrentStationId() {

        Location loc = getLocation();
        Station closestStation = null;

        DatabaseManager databaseManager = new DatabaseManager(getActivity());
        ArrayList<Station> stationList = databaseManager.getStations();

        // The first station always becomes the initial candidate.
        double shortestDistanceSum = 0;

        if(loc != null) {
            double lat = loc.getLatitude();
            double lon = loc.getLongitude();

            for(Station s : stationList) {

                double latDif = Math.abs(s.getLat() - lat);
                double lonDif = Math.abs(s.getLon() - lon);

                double difSum = latDif + lonDif;

                if(closestStation == null || difSum < shortestDistanceSum) {
                    shortestDistanceSum = difSum;
                    closestStation = s;
                }
            }

            if(closestStation != null) {

                Log.d("GEOFENCETESTING", "GEOFENCETESTING closest station " + closestStation.getName());

            }

        }

        return (closestStation != null ? closestStation.getId() : 0);
    }


    /**
     * Tries the network provider first and asks GPS only if the network gave no last known
     * location. Either way the result is the cached fix from getLastKnownLocation, not a fresh
     * one. Updates are requested every 60 s or 10 m with the host activity as the
     * LocationListener. Any exception, such as a failed cast or missing location permission, is
     * printed and leaves the result null.
     */
    public Location getLocation() {

        Location loc = null;

        try {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, loc stays null and getCurrentStationId falls back to 0.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                // First get location from Network Provider
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            60 * 1000,
                            10,
                            (LocationListener) getActivity());

                    Log.d("Network", "Network Enabled");
                    if (locationManager != null) {
                        loc = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                        if (loc != null) {
                            double locLati = loc.getLatitude();
                            double locLong = loc.getLongitude();
                        }
                    }
                }
                // If GPS get loc from gps
                if (isGPSEnabled) {
                    if (loc == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                60 * 1000,
                                10,
                                (LocationListener) getActivity());
                        Log.d("GPS", "GPS Enabled");
                        if (locationManager != null) {
                            loc = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                            if (loc != null) {
                                double locLati = loc.getLatitude();
                                double locLong = loc.getLongitude();
                            }
                        }
                    }
                }

            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return loc;
    }



}
