/*
 * Shows the user's active rentals as a list, with separate loading and empty layouts. Creating the
 * view sets the action bar title, registers two local broadcast receivers and starts a cloud
 * download through CloudHelper. The download reports back only as a RENTAL_LOAD_SUCCESS or
 * RENTAL_LOAD_FAILURE broadcast. The receiver then reads rentals and stations from DatabaseManager
 * and picks a UI state, which builds the list adapter on success. A RENTAL_ENDED broadcast
 * restarts the same download. The receivers are registered before the first download starts and
 * are removed in onDestroyView.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.RentalHistoryEntry;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;
import com.github.jjobes.htmldialog.HtmlDialog;

import java.util.ArrayList;
import java.util.Collections;

public class ActiveRentalsFragment extends Fragment {

    /**
     * Written only by updateUIState, so it holds the state the views were last switched to. It is
     * null until onCreateView starts the first download.
     */
    public UIState uiState = null;

    public enum UIState {
        LOADING, NO_DATA, SUCCESS
    }

    private View view;
    private ListView listView;
    private LinearLayout rentalFrameLayout;
    private LinearLayout noRentalsLayout;
    private LinearLayout loadingLayout;
    private DatabaseManager databaseManager;
    /**
     * Null until the first RENTAL_LOAD_SUCCESS. The SUCCESS branch hands this list and stationList
     * to the adapter.
     */
    private ArrayList<RentalHistoryEntry> activeRentals = null;
    private ArrayList<Station> stationList = null;
    private AppCompatActivity activity;
    private TextView incorrectInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Register local broadcast intent trigger
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(rentalEndedUpdateReceiver, rentalEndedIntentFilter());

        // Register local broadcast intent trigger
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(rentalHistoryUpdatedReceiver, rentalHistoryUpdatedIntentFilter());

        // The host must be an AppCompatActivity that has a support action bar, since
        // getSupportActionBar is dereferenced without a check.
        activity = (AppCompatActivity) getActivity();
        if (ApplicationSettings.getDarkThemeEnabled(getActivity())) {
            // With the dark theme on, the title is wrapped in a font tag and parsed with
            // Html.fromHtml so it is drawn in a fixed grey instead of the default title colour.
            activity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#555555\">" + getString(R.string.drawer_item_2) + " </font>"));
        }else {
            activity.getSupportActionBar().setTitle(getString(R.string.drawer_item_2));
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        view = inflater.inflate(R.layout.current_rentals_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        rentalFrameLayout = (LinearLayout) view.findViewById(R.id.rentalFrameLayout);
        noRentalsLayout = (LinearLayout) view.findViewById(R.id.noRentalsLayout);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingActiveRentalsLayout);
        incorrectInfo = (TextView) view.findViewById(R.id.incorrectInfo);
        incorrectInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });
        // Both databaseManager and the bound views must exist before downloadRentals runs.
        // updateUIState(LOADING) touches three of the views, and the success receiver reads from
        // databaseManager.
        databaseManager = new DatabaseManager(getActivity());
        downloadRentals();
        return view;
    }
    private void openHelp(){
        // Shows a bundled raw HTML help page in a cancelable dialog whose only button is Close.
        new HtmlDialog.Builder(getFragmentManager())
                .setHtmlResId(R.raw.active_rental_help_content)
                .setNegativeButtonText("Close")
                .setShowNegativeButton(true)
                .setCancelable(true)
                .build()
                .show();
    }
    /**
     * Switches to LOADING first so the spinner is up while the request runs. The result is not
     * returned here; it arrives later through rentalHistoryUpdatedReceiver.
     */
    private void downloadRentals() {
        updateUIState(UIState.LOADING);
        new CloudHelper(getActivity()).getUsersRentals(getActivity());
    }

    /**
     * Each state changes only the views it names. rentalFrameLayout is hidden by NO_DATA and shown
     * again by SUCCESS, and listView is untouched by NO_DATA.
     */
    private void updateUIState(final UIState uiState) {
        this.uiState = uiState;
        switch (uiState) {
            case LOADING: {
                listView.setVisibility(View.GONE);
                noRentalsLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                break;
            }
            case NO_DATA: {
                loadingLayout.setVisibility(View.GONE);
                rentalFrameLayout.setVisibility(View.GONE);
                noRentalsLayout.setVisibility(View.VISIBLE);
                break;
            }
            case SUCCESS: {
                noRentalsLayout.setVisibility(View.GONE);
                rentalFrameLayout.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                // A new adapter is built on each SUCCESS, over the lists just read in the
                // receiver.
                listView.setAdapter(new ActiveRentalsListViewAdapter(getActivity(), R.layout.current_rental_list_item, databaseManager, activeRentals, stationList));
                break;
            }
            default:
                // Do nothing!
        }
    }

    /**
     * Handles the download result. Whatever the action, it first dismisses the host's progress
     * dialog, so the host must be a MainActivity.
     */
    private final BroadcastReceiver rentalHistoryUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MainActivity)getActivity()).getProgressDialog().dismiss();
            switch (intent.getAction()) {
                case "RENTAL_LOAD_SUCCESS": {
                    // Both lists are read fresh from the local database on each success; the
                    // broadcast itself carries no rental data here.
                    activeRentals = databaseManager.getActiveRentals();
                    stationList = databaseManager.getStations();

                    if (activeRentals.isEmpty()) {
                        updateUIState(UIState.NO_DATA);
                    } else {

                        // The list is sorted with RentalHistoryEntry's comparator so rows appear
                        // in that order. An empty list skips the sort and shows NO_DATA.
                        Collections.sort(activeRentals, RentalHistoryEntry.RentalHistoryComparator);

                        updateUIState(UIState.SUCCESS);
                    }

                    break;
                }

                case "RENTAL_LOAD_FAILURE": {
                    // A failed download shows the same layout as having no active rentals.
                    updateUIState(UIState.NO_DATA);
                    break;
                }

                default: {
                    // Do nothing!
                }
            }
        }
    };


    /**
     * Re-runs the whole download when a rental ends, so the list changes only after the next
     * success or failure broadcast.
     */
    private final BroadcastReceiver rentalEndedUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.tornetia.userapp.GoogleCloudMessaging.GoogleCloudMessagingIntentHandler.RENTAL_ENDED": {
                    downloadRentals();
                    break;
                }
                default: {
                    // Do nothing!
                }
            }
        }
    };

    private static IntentFilter rentalEndedIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tornetia.userapp.GoogleCloudMessaging.GoogleCloudMessagingIntentHandler.RENTAL_ENDED");
        return intentFilter;
    }

    private static IntentFilter rentalHistoryUpdatedIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RENTAL_LOAD_SUCCESS");
        intentFilter.addAction("RENTAL_LOAD_FAILURE");
        return intentFilter;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the action bar
        activity.getSupportActionBar().show();
    }

    /**
     * Pairs with the two registrations made in onCreateView, so a view rebuilt from the back stack
     * doesn't add a second set.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister the broadcast receivers
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rentalEndedUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rentalHistoryUpdatedReceiver);
    }
}
