/*
 * Reports an error both to the Android log and to the cloud. logError logs the message, then sends
 * a JSON object built from it with a timestamp, the stored user phone and name, and the device
 * maker and product.
 */
package com.tornetia.userapp.Utilities;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.cloud.CloudHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Error {
    public static void logError(String msg, Context context){
        Log.e("ERROR", msg);

        CloudHelper cloudHelper = new CloudHelper(context);
        cloudHelper.sendErrorMessage(context, getErrorMessageJson(msg, context));
    }

    private static JSONObject getErrorMessageJson(String message, Context context){

        String deviceName = Build.MANUFACTURER
                + " " + Build.PRODUCT;
        String userPhone = ApplicationSettings.getUserPhoneNumber(context);
        String userName = ApplicationSettings.getUserFirstName(context) + " " + ApplicationSettings.getUserLastName(context);
        String pakageName = context.getPackageName();
        // The package name comes first, followed by a blank line and the message.
        String s = pakageName + "\n\n" + message;

        JSONObject jsonObject = new JSONObject();
        try {
            // If a put fails, the catch does nothing and the object is returned with whatever keys
            // were already set.
            jsonObject.put("message", s);
            jsonObject.put("dateTime", getCurrentTimeStamp());
            jsonObject.put("userPhone", userPhone);
            jsonObject.put("userName", userName);
            jsonObject.put("deviceName", deviceName);
            return jsonObject;
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    private static String getCurrentTimeStamp() {
        try {

            // Formats the current device time in its default zone as 24-hour "yyyy-MM-dd
            // HH:mm:ss"; Locale.US keeps the digits ASCII.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String currentTimeStamp = dateFormat.format(new Date()); // Find todays date

            return currentTimeStamp;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }


}
