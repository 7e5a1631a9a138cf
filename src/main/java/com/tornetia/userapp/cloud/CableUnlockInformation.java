/*
 * Builds the JSON body of a cable unlock request and reads the unlock code out of the server's
 * reply. The request carries the phone number from ApplicationSettings, the lock MAC and the
 * rental id, fixed at construction unless setPhoneNumber runs before getCableUnlockJsonObject.
 * getResponseCodeFromJson is static and needs no instance; its CableUnlockResponse keeps the code
 * "FAILED" whenever the reply is incomplete or malformed.
 */
package com.tornetia.userapp.cloud;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseObjects.RentalHistoryEntry;
import com.tornetia.userapp.GlobalApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CableUnlockInformation {
	/**
	 * The phone number is sent under the userId key, and the MAC key here is "mac", unlike the
	 * check-out request's "lockMAC".
	 */
	public final static String PHONE_FIELD = "userId";
	public final static String LOCK_MAC_FIELD = "mac";
	int rentalId;
	String phoneNumber;
	String lockMAC;
	
	private final static String RENTAL_ID_FIELD = "rentalId";
	
	private final static String RESPONSE_RENTAL_ID_FIELD = "id";
	private final static String RESPONSE_START_TIME_FIELD = "startTime";
	private final static String RESPONSE_LOCK_MAC_ADDRESS_FIELD = "lockModule";
	private final static String RESPONSE_STATION_FIELD = "startStation";
	private final static String RESPONSE_BIKE_NUM_FIELD = "bikeNum";
	
	public CableUnlockInformation(Context context, String lockMac, int rentalId) {
		phoneNumber = ApplicationSettings.getUserPhoneNumber(context);
		lockMAC = lockMac;
		this.rentalId = rentalId;
	}
	
	public JSONObject getCableUnlockJsonObject() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put(PHONE_FIELD, phoneNumber);
			jsonObject.put(LOCK_MAC_FIELD, lockMAC);
			jsonObject.put(RENTAL_ID_FIELD, rentalId);
			Log.d("CLOUD", "Phone: " + jsonObject.get(PHONE_FIELD).toString());
			Log.d("CLOUD", "MAC: " + jsonObject.get(LOCK_MAC_FIELD).toString());
		} catch (JSONException e) {
			// A failed put is only logged, so the returned object may lack the fields after it.
			Log.d("JSON ERROR", "CHECK OUT JSON CREATION FAILED: " + e);
		}
		
		return jsonObject;
	}
	
	public static CableUnlockResponse getResponseCodeFromJson(Context context, JSONObject jsonObject) {
		Log.d("CABLE UNLOCK RESPONSE","CABLE UNLOCK RESPONSE CALLED");
		String unlockCode = "FAILED";
		try {
			
			Log.d("RENT", jsonObject.toString());
			JSONObject messageJson = jsonObject.getJSONObject("message");
			String lockMacAddress;
			int startStation;
			
			int bikeNum;
			String startTimeAsString;
			int rentalID = messageJson.getInt(RESPONSE_RENTAL_ID_FIELD);
			Log.d("rental id",Integer.toString(rentalID));
			
			// A rental id of zero or below leaves the code at "FAILED" without reading the other
			// fields.
			if (rentalID > 0) {
				lockMacAddress = messageJson.getString(RESPONSE_LOCK_MAC_ADDRESS_FIELD);
				startStation = messageJson.getInt(RESPONSE_STATION_FIELD);
				
				startTimeAsString = messageJson.getString(RESPONSE_START_TIME_FIELD);
				bikeNum = messageJson.getInt(RESPONSE_BIKE_NUM_FIELD);
				
				Log.d("DEBUG", "START TIME AS STRING: " + startTimeAsString);
				
				// English locale keeps day and month names parseable whatever the device language;
				// a mismatch lands in the ParseException catch.
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
				Date newDate = sdf.parse(startTimeAsString);
				
				Log.d("DEBUG", "START TIME AS STRING: " + newDate.toString());
				
				long startTime = newDate.getTime();
				
				
				RentalHistoryEntry newRentalHistoryEntry = new RentalHistoryEntry(Integer.toString(rentalID), lockMacAddress, startTime, startStation, -1,-1,0,bikeNum);
				
					// context must be a Service, since it is cast to one here; any other Context
					// throws a ClassCastException that is not caught.
					GlobalApplication ga = (GlobalApplication)((Service) context).getApplication();
				// unlockCode is read last, so a missing field or bad start time earlier keeps
				// "FAILED" even if the reply has a code.
				unlockCode = messageJson.getString("unlockCode");
				Log.d("unlock code",unlockCode);
			}
			
		} catch (JSONException e) {
			Log.d("ERROR", "ERROR GETTING SUB CODE FROM JSON RESPONSE: " +  e);
		} catch (ParseException e) {
			Log.d("ERROR", "ERROR PARSING SUB CODE: " +  e);
		}


		return new CableUnlockResponse(unlockCode);
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	

}
