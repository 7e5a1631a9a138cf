/*
 * Holds a context for check-in requests and builds their JSON body.
 */
package com.tornetia.userapp.cloud;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInInformation {
	private Context context;
	private static String RENTAL_ID = "rentalId";
	
	public CheckInInformation(Context context) {
		this.context = context;
	}
	
	/**
	 * The returned object has no fields put into it, and the log line reads rentalId from that
	 * same object.
	 */
	public JSONObject getCheckOutJsonObject() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			Log.d("CLOUD", "RENTAL ID: "  + jsonObject.getInt(RENTAL_ID));
		} catch (JSONException e) {
			Log.d("JSON ERROR", "CHECK IN JSON CREATION FAILED");
		}
		
		return jsonObject;
	}
	
	public static void clearRentalIdFromMemory(Context context) {

	}
}
