/*
 * Binds each active rental to a list row showing the bike number, the checkout date and station,
 * and a cable-unlock button. A row is inflated only when the list offers none to reuse. The button
 * passes the rental's lock id and parsed rental id to MainActivity.checkoutBike. When
 * ApplicationSettings reports cable unlock as unsupported, the button and its label are hidden.
 * Station names come from a linear search of the station list the fragment passes in.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.CheckOut.BluetoothLowEnergy;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.RentalHistoryEntry;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * this class is used to populate the listView of the current rentals
 */
public class ActiveRentalsListViewAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResourceId;
    private DatabaseManager databaseManager;
    private ArrayList<RentalHistoryEntry> rentals;
    private ArrayList<Station> stationList;
    private MainActivity mainActivity;

    private BluetoothDevice device;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * The rentals list is the same one given to the ArrayAdapter base, so positions line up. The
     * context must be a MainActivity because it is cast here.
     */
    public ActiveRentalsListViewAdapter(Context context, int layoutResourceId, DatabaseManager databaseManager, ArrayList<RentalHistoryEntry> rentals, ArrayList<Station> stationList) {
        super(context, layoutResourceId, rentals);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.databaseManager = databaseManager;
        this.rentals = rentals;
        this.stationList = stationList;

        mainActivity = (MainActivity)context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row skips inflation and is rebound below with this position's data.
        if (convertView == null) {

            // Inflate the item xml view
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        // Get UI elements
        Button lock = (Button) row.findViewById(R.id.unlockButton);

        // Grab data from this item
        RentalHistoryEntry rental = rentals.get(position);

        // TextViews
        TextView bikeNumberTextView = (TextView) row.findViewById(R.id.bikeIdTextView);
        bikeNumberTextView.setText(Integer.toString(rental.getBikeNum()));

        // Description Line One
        TextView lineOne = (TextView) row.findViewById(R.id.descriptionLineOne);
        // The checkout time is handed to new Date(long), so it is taken as epoch milliseconds. It
        // is shown as month/day/two-digit year in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
        lineOne.setText(sdf.format(new Date(rental.getTimeCheckedOut())) + " " + mainActivity.getString(R.string.from) + " " + getStationString(rental.getStationCheckedOutFrom()));

        // The listener reads rentals.get(position) when clicked, not when bound. parseInt needs
        // the rental id string to be a plain decimal integer, or it throws NumberFormatException.
        lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lockMAC = rentals.get(position).getLockId();

                // Checkout the bike with the service
                int rentalId = Integer.parseInt(rentals.get(position).getRentalId());

                // For a cable unlock, the last three arguments are fixed empty and zero values.
                mainActivity.checkoutBike(lockMAC, rentalId, "", BluetoothLowEnergy.ConnectionType.CABLE_UNLOCK, (short)0, 0);
            }
        });

        // Read on each bind, so the current setting applies to every row as it is drawn.
        boolean cableLockSupported = ApplicationSettings.cableUnlockSupported(mainActivity);

        //If the cable lock is not supported, hide the lock button and the "cable unlock" text
        if(!cableLockSupported) {
            lock.setVisibility(View.GONE);
            TextView cableUnlock = (TextView) row.findViewById(R.id.cableUnlock);
            cableUnlock.setVisibility(View.GONE);
        }

        // Return the view
        return row;
    }

    /**
     * Returns the name of the first station whose id matches, or "Unknown" when none does or the
     * list is empty. For example, id 7 with stations 3 and 7 returns the second station's name.
     * The search is linear and runs once per bound row.
     */
    String getStationString(int stationId) {
        String stationName = "Unknown";
        for (Station s: stationList) {
            if (s.getId() == stationId) {
                stationName = s.getName();
                break;
            }
        }

        return stationName;
    }
}
