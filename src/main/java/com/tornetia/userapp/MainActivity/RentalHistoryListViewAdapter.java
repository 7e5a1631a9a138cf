/*
 * Fills each row of a rental history list with one RentalHistoryEntry: the bike number, the
 * checkout date and time, the departure and return station names, and the charge. getView takes
 * the entry at the row's position and calls getStationString. That method matches the entry's
 * station ids against the station list given to the constructor. The adapter is backed by the same
 * list that getView reads from, so row positions and entries stay in step.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.RentalHistoryEntry;
import com.tornetia.userapp.DatabaseObjects.Station;
import com.tornetia.userapp.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class RentalHistoryListViewAdapter extends ArrayAdapter {


    private DatabaseManager databaseManager;
    private Context context;
    private ArrayList<RentalHistoryEntry> rentalHistory;
    private ArrayList<Station> stationList;
    private int layoutResourceId;

    /**
     * context must be an Activity, because getView casts it to get a layout inflater.
     */
    public RentalHistoryListViewAdapter(Context context, int layoutResourceId, DatabaseManager databaseManager, ArrayList<RentalHistoryEntry> rentalHistory, ArrayList<Station> stationList) {
        super(context, layoutResourceId, rentalHistory);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.databaseManager = databaseManager;
        this.rentalHistory = rentalHistory;
        this.stationList = stationList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Recycled rows are reused as they are; every text view below is overwritten, so no value
        // from an earlier entry survives.
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(layoutResourceId, parent, false);
        }
        RentalHistoryEntry rentalHistoryEntry = rentalHistory.get(position);
        //set bike number
        TextView bikeIdTextView = (TextView) rowView.findViewById(R.id.bikeIdTextView);
        bikeIdTextView.setText(Integer.toString(rentalHistoryEntry.getBikeNum()));

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        // The date formatter keeps the default time zone and the time formatter is set to the
        // calendar's zone, so both print in the device's default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a");
        sdfTime.setTimeZone(tz);

        //set the date and route
        TextView outTimeTextView = (TextView) rowView.findViewById(R.id.descriptionLineOne);
        // getTimeCheckedOut is read by Date as epoch milliseconds, and the same instant feeds both
        // the month/day/two-digit-year line here and the hour:minute AM/PM line below.
        outTimeTextView.setText(sdf.format(new Date(rentalHistoryEntry.getTimeCheckedOut())));

        TextView outStationTextView = (TextView) rowView.findViewById(R.id.descriptionLineTwo);
        outStationTextView.setText(getStationString(rentalHistoryEntry));

//            set the time and get ready for AM/PM
        TextView checkoutTimeTv = (TextView) rowView.findViewById(R.id.timeTv);
        checkoutTimeTv.setText(sdfTime.format(new Date(rentalHistoryEntry.getTimeCheckedOut())));


        TextView chargeTextView = (TextView) rowView.findViewById(R.id.charge);
        // The stored amount is divided by 100 into a dollar value; 1999 gives 19.99 and 250 gives
        // 2.5.
        Double charge = rentalHistoryEntry.getAmountCharged()/100;

        if(charge == 0){
            chargeTextView.setText(context.getString(R.string.free));
        } else {
            // "0.##" drops trailing zeros, so 2.5 prints as "$2.5" and 3.0 as "$3".
            DecimalFormat df = new DecimalFormat("0.##");
            String chargeString = df.format(charge);
            chargeTextView.setText("$" + chargeString);
        }

        return rowView;
    }

    /**
     * Returns the departure name, an icon token and the destination name. A linear scan of
     * stationList fills both names, and an id with no match becomes "Unknown". If two stations
     * share an id, the later one in the list wins.
     */
    private String getStationString(RentalHistoryEntry rentalHistoryEntry) {
        int departStationId = rentalHistoryEntry.getStationCheckedOutFrom();
        int destinationStationId = rentalHistoryEntry.getStationCheckedInAt();

        String departureStation = "";
        String destinationStation = "";

        for (Station s : stationList){
            int stationId = s.getId();
            if (stationId == departStationId){
                departureStation = s.getName();
            }
            if (stationId == destinationStationId){
                destinationStation = s.getName();
            }
        }

        if (departureStation.isEmpty()){
            departureStation = "Unknown";
        }

        if (destinationStation.isEmpty()){
            destinationStation = "Unknown";
        }

        return departureStation + " {fa-caret-right} " + destinationStation;
    }



}
