/*
 * Runs startup checks off the main thread. It registers with Google Cloud Messaging when no
 * registration id is stored, then asks the cloud helper to check the user's authorization. The
 * stored auth token decides the outcome: the value NOAUTH sends the main activity to phone number
 * entry, and onPostExecute sets that state once more on the main thread.
 */
package com.tornetia.userapp.MainActivity;

import android.os.AsyncTask;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.cloud.AuthorizationCheck;
import com.tornetia.userapp.cloud.CloudHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class LoadingAsyncTask extends AsyncTask {
    private final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible to the main thread.
     */
    private LoadingStatus loadingStatus = LoadingStatus.NONE;
    private MainActivity mainActivity;
    private AuthorizationCheck authorizationCheck;

    public LoadingAsyncTask(MainActivity mainActivity) {
        // The check is read once, at construction, so the token tested in doInBackground is the
        // one stored when the task was created.
        authorizationCheck = ApplicationSettings.getAuthorizationCheck(mainActivity);
        this.mainActivity = mainActivity;

    }

    @Override
    protected Object doInBackground(Object[] params) {
        String gcmRegId = ApplicationSettings.getGcmRegId(mainActivity);
        // An empty stored id means the app is not registered yet. After an IOException the id
        // stays empty, so the next start registers again; the authorization check still runs.
        if (gcmRegId.length() == 0) {
            //Check if gcm is valid, if not then create a new one.
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mainActivity);

            if (gcm != null) {
                try {
                    ApplicationSettings.setGcmRegId(mainActivity, gcm.register(GCM_SENDER_ID));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                com.tornetia.userapp.Utilities.Error.logError("GCM NULL", mainActivity);
            }
            // This GCM_OK value is always replaced by one of the two authorization states set just
            // below.
            loadingStatus = LoadingStatus.GCM_OK;
        }
        // NOAUTH marks a user without a token. The comparison is written constant-first, so a null
        // token falls to the else branch instead of throwing.
        if ("NOAUTH".equals(authorizationCheck.getAuthToken())) {
            CloudHelper cloudHelper = new CloudHelper(mainActivity);
            cloudHelper.checkIfUserIsAuthorized(authorizationCheck, mainActivity);
            loadingStatus = LoadingStatus.NO_AUTH;
            mainActivity.setRegistrationState(MainActivity.RegistrationState.ENTER_PHONE_NUMBER);
        } else {
            CloudHelper cloudHelper = new CloudHelper(mainActivity);
            cloudHelper.checkIfUserIsAuthorized(authorizationCheck, mainActivity);
            loadingStatus = LoadingStatus.AUTH_OK;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Only NO_AUTH leads to an action here; AUTH_OK and every other status leave the activity
        // as it is.
        switch (loadingStatus) {
            case NO_AUTH:
                mainActivity.setRegistrationState(MainActivity.RegistrationState.ENTER_PHONE_NUMBER);
                break;
            default:
                break;
        }
    }

    private enum LoadingStatus {
        NONE,
        GCM_OK,
        AUTH_OK,
        NO_AUTH;
    }
}
