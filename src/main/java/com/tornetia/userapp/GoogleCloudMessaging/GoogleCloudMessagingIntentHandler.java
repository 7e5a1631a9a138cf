package com.tornetia.userapp.GoogleCloudMessaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.tornetia.userapp.ApplicationSettings;

/**
 * Receives the server's push messages from GCM. The message names its kind under
 * ApplicationSettings.INCOMING_GCM_MESSAGE (USER_AUTHORIZED, USER_REJECTED or RENTAL_ENDED) and,
 * for the first two, carries the user's new auth status, which is stored before the matching
 * local broadcast goes out.
 */
public class GoogleCloudMessagingIntentHandler extends BroadcastReceiver {
    public static final String USER_AUTHORIZED = "com.tornetia.userapp.GoogleCloudMessaging.GoogleCloudMessagingIntentHandler.USER_AUTHORIZED";
    public static final String USER_REJECTED = "com.tornetia.userapp.GoogleCloudMessaging.GoogleCloudMessagingIntentHandler.USER_REJECTED";
    public static final String RENTAL_ENDED = "com.tornetia.userapp.GoogleCloudMessaging.GoogleCloudMessagingIntentHandler.RENTAL_ENDED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(ApplicationSettings.INCOMING_GCM_MESSAGE);
        if (message == null) {
            return;
        }
        String action;
        switch (message) {
            case "USER_AUTHORIZED":
                action = USER_AUTHORIZED;
                break;
            case "USER_REJECTED":
                action = USER_REJECTED;
                break;
            case "RENTAL_ENDED":
                action = RENTAL_ENDED;
                break;
            default:
                return;
        }
        String authStatus = intent.getStringExtra(ApplicationSettings.authStatusField);
        if (authStatus != null) {
            ApplicationSettings.updateAuthStatus(context, Integer.parseInt(authStatus));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }
}
