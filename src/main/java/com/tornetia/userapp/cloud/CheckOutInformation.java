/*
 * Builds the JSON body of a check-out request and turns the server's reply into a
 * CheckOutResponse. The request sends the settings phone number, lock MAC, duration, station,
 * purchased plan id, lock voltage and a recordedAt timestamp taken when getCheckOutJsonObject
 * runs, not at construction. For a positive rental id the static parser also reads lock, station,
 * bike number and start time, saves a RentalHistoryEntry through DatabaseManager, then reads the
 * unlock code.
 */
package com.tornetia.userapp.cloud;

import android.content.Context;
import android.util.Log;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.RentalHistoryEntry;
import com.tornetia.userapp.MainActivity.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckOutInformation {

	public final static String PHONE_FIELD = "userId";
	public final static String LOCK_MAC_FIELD = "lockMAC";
	public final static String DURATION_FIELD = "duration";
	public final static String STATION_FIELD = "stationId";
	public final static String PLAN_PURCHASE_ID_FIELD = "purchasePlanId";
	public final static String LOCK_VOLTAGE_FIELD = "voltage";
	public final static String RECORDED_AT_FIELD = "recordedAt";
	
	private final static String RESPONSE_RENTAL_ID_FIELD = "id";
	private final static String RESPONSE_START_TIME_FIELD = "startTime";
	private final static String RESPONSE_LOCK_MAC_ADDRESS_FIELD = "lockModule";
	private final static String RESPONSE_STATION_FIELD = "startStation";
	private final static String RESPONSE_BIKE_NUM_FIELD = "bikeNum";
	
	
	
	int stationId = 0;
	int planId = 0;
	short voltage = 0;
	String duration, phoneNumber, lockMAC;
	
	public CheckOutInformation(MainActivity mainActivity, String lockMac, String duration, int planId, short voltage, int currentStationId) {
		this.duration = duration;
		phoneNumber = ApplicationSettings.getUserPhoneNumber(mainActivity);
		lockMAC = lockMac;
		stationId = currentStationId;
		this.planId = planId;
		this.voltage = voltage;
	}
	
	public JSONObject getCheckOutJsonObject() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			// A failed put is only logged, leaving every field after it absent from the returned
			// object.
			jsonObject.put(PHONE_FIELD, phoneNumber);
			jsonObject.put(LOCK_MAC_FIELD, lockMAC);
			jsonObject.put(DURATION_FIELD, duration);
			jsonObject.put(STATION_FIELD, stationId);
			jsonObject.put(PLAN_PURCHASE_ID_FIELD, planId);
			// The short voltage is widened to int by the put overload.
			jsonObject.put(LOCK_VOLTAGE_FIELD, voltage);
			
			// Uses the device time zone, with no offset in the text, and Latin digits.
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date now = new Date();
			String strDate = sdfDate.format(now);

			jsonObject.put(RECORDED_AT_FIELD, strDate);
			
			
			Log.d("CLOUD", "Phone: " + jsonObject.get(PHONE_FIELD).toString());
			Log.d("CLOUD", "Station: " + jsonObject.get(STATION_FIELD).toString());
			Log.d("CLOUD", "MAC: " + jsonObject.get(LOCK_MAC_FIELD).toString());
			Log.d("CLOUD", "ACC: " + jsonObject.get(DURATION_FIELD).toString());
		} catch (JSONException e) {
			Log.d("JSON ERROR", "CHECK OUT JSON CREATION FAILED: " + e);
		}
		
		return jsonObject;
	}
	
	public static CheckOutResponse getResponseCodeFromJson(Context context, JSONObject jsonObject) {
		Log.d("CHECKOUT RESPONSE","CHECKOUT RESPONSE CALLED");
		// Starts at -1, so a reply without a readable message or id returns -1, the same id
		// NullCheckoutResponse carries.
		int rentalID = -1;
		String unlockCode = "FAILED";
		try {
			
			Log.d("RENT", jsonObject.toString());
			JSONObject messageJson = jsonObject.getJSONObject("message");
			String lockMacAddress;
			int startStation;
			
			int bikeNum;
			String startTimeAsString;
			// Assigned before the positive check, so a positive id is returned even when a later
			// field fails and the code stays "FAILED".
			rentalID = messageJson.getInt(RESPONSE_RENTAL_ID_FIELD);
			Log.d("rental id",Integer.toString(rentalID));
			
			if (rentalID > 0) {
				lockMacAddress = messageJson.getString(RESPONSE_LOCK_MAC_ADDRESS_FIELD);
				startStation = messageJson.getInt(RESPONSE_STATION_FIELD);
				
				startTimeAsString = messageJson.getString(RESPONSE_START_TIME_FIELD);
				bikeNum = messageJson.getInt(RESPONSE_BIKE_NUM_FIELD);
				
				Log.d("DEBUG", "START TIME AS STRING: " + startTimeAsString);
				
				// Day and month names are parsed in English whatever the device language; a
				// mismatch raises ParseException and skips the save.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
				Date newDate = sdf.parse(startTimeAsString);
				
				Log.d("DEBUG", "START TIME AS STRING: " + newDate.toString());
				
				long startTime = newDate.getTime();
				
				
				RentalHistoryEntry newRentalHistoryEntry = new RentalHistoryEntry(Integer.toString(rentalID), lockMacAddress, startTime, startStation, -1,-1,0,bikeNum);
				
					DatabaseManager dbm = new DatabaseManager(context);	
					// The entry is saved before unlockCode is read, so a reply missing only that
					// key still leaves a stored entry alongside a "FAILED" code.
					dbm.addRentalHistoryEntry(newRentalHistoryEntry);
					
				unlockCode = messageJson.getString("unlockCode");
				Log.d("unlock code",unlockCode);
			}
			
		} catch (JSONException e) {
			Log.d("ERROR", "ERROR GETTING SUB CODE FROM JSON RESPONSE: " +  e);
		} catch (ParseException e) {
			Log.d("ERROR", "ERROR PARSING SUB CODE: " +  e);
		}
		
		return new CheckOutResponse(rentalID, unlockCode);
	}
	
	/**
	 * Must run before getCheckOutJsonObject to replace the phone number read from settings.
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
