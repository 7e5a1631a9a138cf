/*
 * Shows the user's past rentals as a list that moves between loading, empty and filled states. On
 * view creation it shows the spinner, loads stations from the local database and asks CloudHelper
 * to fetch the rentals. The answer arrives as a local RENTAL_LOAD_SUCCESS or RENTAL_LOAD_FAILURE
 * broadcast. On success the entries are read back from the local database, sorted and passed with
 * the stations to the list adapter.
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

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.RentalHistoryEntry;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

import java.util.ArrayList;
import java.util.Collections;

public class RentalHistoryFragment extends Fragment {
    public enum UIState {
        LOADING,
        NO_DATA,
        SUCCESS
    }

    /**
     * Null until onCreateView sets LOADING; within this class only updateUIState changes it.
     */
    public UIState uiState = null;
    public ArrayList<Station> stations;
    public ArrayList<RentalHistoryEntry> rentalHistory;
    public DatabaseManager databaseManager;

    public View view;
    public ListView listView;
    public LinearLayout noRentalsLayout;
    public LinearLayout loadingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(rentalHistoryUpdatedReceiver, rentalHistoryUpdatedIntentFilter());

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (ApplicationSettings.getDarkThemeEnabled(getActivity())) {
            activity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#555555\"> " + getString(R.string.drawer_item_6) + " </font>"));
        }
        else {
            activity.getSupportActionBar().setTitle(getString(R.string.drawer_item_6));
        }

        view = inflater.inflate(R.layout.rental_history, container, false);
        listView = (ListView)view.findViewById(R.id.listView);
        noRentalsLayout = (LinearLayout)view.findViewById(R.id.noRentalsLayout);
        loadingLayout = (LinearLayout)view.findViewById(R.id.loadingRentalsLayout);
        databaseManager = new DatabaseManager(getActivity());
        // Runs only after the three views are found, because every state changes all of them.
        updateUIState(UIState.LOADING);

        stations = databaseManager.getStations();
        downloadRentals();

        return view;
    }

    private void downloadRentals() {
        CloudHelper cloudHelper = new CloudHelper(getActivity());
        cloudHelper.getUsersRentals(getActivity());
    }

    /**
     * Each state sets all three views, so only one of list, empty panel or spinner shows at a
     * time. SUCCESS builds a new adapter on each call and needs rentalHistory and stations already
     * filled.
     */
    private void updateUIState(UIState state) {
        uiState = state;

        switch (uiState) {
            case LOADING: {
                listView.setVisibility(View.GONE);
                noRentalsLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);

                break;
            }
            case NO_DATA: {
                listView.setVisibility(View.GONE);
                noRentalsLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);

                break;
            }
            case SUCCESS: {
                noRentalsLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);

                listView.setAdapter(new RentalHistoryListViewAdapter(getActivity(), R.layout.rental_history_list_item, databaseManager, rentalHistory, stations));

                break;
            }
        }
    }

    private final BroadcastReceiver rentalHistoryUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MainActivity)getActivity()).getProgressDialog().dismiss();

            // The host's progress dialog is dismissed for either outcome before this switch. A
            // failure and an empty result both end on the same no-data screen.
            switch (intent.getAction()) {
                case "RENTAL_LOAD_SUCCESS": {
                    // The broadcast carries no rentals; they are read from the local database at
                    // this point.
                    rentalHistory = databaseManager.getRentalHistory();

                    if (rentalHistory.isEmpty()) {
                        updateUIState(UIState.NO_DATA);
                    }
                    else {
                        // Sorted in place with the entry class's comparator before the adapter
                        // receives the list.
                        Collections.sort(rentalHistory, RentalHistoryEntry.RentalHistoryComparator);
                        updateUIState(UIState.SUCCESS);
                    }

                    break;
                }
                case "RENTAL_LOAD_FAILURE": {
                    updateUIState(UIState.NO_DATA);
                    break;
                }
            }
        }
    };

    /**
     * Both outcome actions share one receiver, which tells them apart by action name.
     */
    private static IntentFilter rentalHistoryUpdatedIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RENTAL_LOAD_SUCCESS");
        intentFilter.addAction("RENTAL_LOAD_FAILURE");
        return intentFilter;
    }

    // Pairs with the registration in onCreateView, so a view rebuilt from the back stack doesn't
    // add a second one.
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(rentalHistoryUpdatedReceiver);
    }
}
