/*
 * Talks to the rental service's REST API for an Android app: each public method starts an
 * AsyncTask that sends one HTTP request off the UI thread, and the task's onPostExecute hands the
 * parsed JSON body and a Task constant to handleHttpResponse. That dispatcher writes the results
 * to DatabaseManager and ApplicationSettings, then reports back by sending LocalBroadcastManager
 * intents with the action strings declared at the top, or by driving Checkout and MainActivity
 * directly. AuthCheck is the one task that handles its own response: it refreshes all user, plan
 * and system data and then sets the registration state. All endpoint URLs come from one base
 * string resource and are built by buildURLs in every constructor, so they exist before any
 * request is made. Listener and button fields are stored by the public methods just before their
 * task starts and are read when the response arrives, so a later call replaces the target of an
 * earlier one.
 */
package com.tornetia.userapp.cloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.CheckOut.Checkout;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Locks;
import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.DatabaseObjects.RentalHistoryEntry;
import com.tornetia.userapp.DatabaseObjects.Stations;
import com.tornetia.userapp.DatabaseObjects.UserEmail;
import com.tornetia.userapp.DatabaseObjects.UserPayment;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.AuthStatusParser;
import com.tornetia.userapp.Utilities.ErrorFragmentFactory;
import com.tornetia.userapp.Utilities.StationsUpdatedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves a single screen: whichever of checkout, context and mainActivity its
 * constructor set decides which response branches can reach their callbacks, since several
 * branches call methods on mainActivity or checkout directly.
 */
public class CloudHelper {
    /**
     * Intent actions sent through LocalBroadcastManager from handleHttpResponse; receivers
     * elsewhere register for these exact string values to learn how a request ended.
     */
    public static final String RELOAD_PLANS = "RELOAD_PLANS";
    public static final String EMAIL_ADD_SUCCESS = "EMAIL_ADD_SUCCESS";
    public static final String EMAIL_ADD_FAILURE = "EMAIL_ADD_FAILURE";
    public static final String EMAIL_RESEND_SUCCESS = "EMAIL_RESEND_SUCCESS";
    public static final String EMAIL_RESEND_FAILURE = "EMAIL_RESEND_FAILURE";
    public static final String EMAIL_DELETE_SUCCESS = "EMAIL_DELETE_SUCCESS";
    public static final String EMAIL_DELETE_FAILURE = "EMAIL_DELETE_FAILURE";
    public static final String EMAIL_CODE_INCORRECT = "EMAIL_CODE_INCORRECT";
    public static final String EMAIL_CODE_CORRECT = "EMAIL_CODE_CORRECT";
    public static final String EMAIL_AUTH_FAILURE = "EMAIL_AUTH_FAILURE";
    public static final String EMAIL_AUTH_SUCCESS = "EMAIL_AUTH_SUCCESS";
    public static final String EMAIL_ENTER_CODE = "EMAIL_ENTER_CODE";
    public static final String DELETE_CREDIT_CARD_SUCCESS = "DELETE_CREDIT_CARD_SUCCESS";
    public static final String DELETE_CREDIT_CARD_FAILURE = "DELETE_CREDIT_CARD_FAILURE";
    public static final String SMS_CODE_INCORRECT = "SMS_CODE_INCORRECT";
    public static final String USER_ACCOUNT_UPDATE_SUCCESS = "USER_ACCOUNT_UPDATE_SUCCESS";
    public static final String USER_ACCOUNT_UPDATE_FAILURE = "USER_ACCOUNT_UPDATE_FAILURE";
    public static final String PLAN_SELECTION_SUCCESS = "PLAN_SELECTION_SUCCESS";
    public static final String PLAN_SELECTION_FAILURE = "PLAN_SELECTION_FAILURE";
    public static final String TOO_MANY_OPEN_RENTALS = "TOO_MANY_OPEN_RENTALS";
    public static final String PLANS_UPDATE_SUCCESS = "PLANS_UPDATE_SUCCESS";
    public static final String PLANS_UPDATE_FAILURE = "PLANS_UPDATE_FAILURE";
    public static final String PLANS_DELETE_SUCCESS = "PLANS_DELETE_SUCCESS";
    public static final String PLANS_DELETE_FAILURE = "PLANS_DELETE_FAILURE";
    public static final String DIFFERENT_EMAIL_FAILURE = "DIFFERENT_EMAIL_FAILURE";
    public static final String DIFFERENT_EMAIL_SUCCESS = "DIFFERENT_EMAIL_SUCCESS";
    /**
     * The action string differs from the field name ("PAYMENT_UPDATE_..." rather than
     * "PAYMENT_INFO_UPDATE_..."), so a receiver that registers by literal string has to use the
     * value, not the field name.
     */
    public static final String PAYMENT_INFO_UPDATE_FAILURE = "PAYMENT_UPDATE_FAILURE";
    public static final String PAYMENT_INFO_UPDATE_SUCCESS = "PAYMENT_UPDATE_SUCCESS";
    public static final String RENEW_EMAIL_AUTH_FAILURE = "RENEW_EMAIL_AUTH_FAILURE";
    public static final String RENEW_EMAIL_AUTH_SUCCESS = "RENEW_EMAIL_AUTH_SUCCESS";
    public static final String GOT_RENTAL_ID = "GOT_RENTAL_ID";
    public static final String EMAIL_DELETE_FAILURE_PLAN_PENDING = "EMAIL_DELETE_FAILURE_PLAN_PENDING";
    public static final String PLAN_LOAD_SUCCESS = "PLAN_LOAD_SUCCESS";
    public static final String PLAN_LOAD_FAILURE = "PLAN_LOAD_FAILURE";
    public static final String RENTAL_LOAD_SUCCESS = "RENTAL_LOAD_SUCCESS";
    public static final String RENTAL_LOAD_FAILURE = "RENTAL_LOAD_FAILURE";
    public static final String PAYMENT_LOAD_SUCCESS = "PAYMENT_LOAD_SUCCESS";
    public static final String PAYMENT_LOAD_FAILURE = "PAYMENT_LOAD_FAILURE";
    public static final String SYSTEM_PLAN_LOAD_SUCCESS = "SYSTEM_PLAN_LOAD_SUCCESS";
    public static final String SYSTEM_PLAN_LOAD_FAILURE = "SYSTEM_PLAN_LOAD_FAILURE";

    /**
     * Dismissed, when it exists and is showing, by the user-update branches and by the default
     * branch of handleHttpResponse.
     */
    private ProgressDialog progress;
    /**
     * Set only by the two Context constructors. loginExistingUser and buildErrorFragmentFactory
     * read this field; handleHttpResponse works with its own context parameter, which hides this
     * field inside that method.
     */
    private Context context;
    /**
     * Set by the Checkout constructor (taken from the checkout) and by the three-argument
     * constructor; the registration, internet-issue toast and dialog paths call methods on it.
     */
    private MainActivity mainActivity;

    /**
     * Holds the Stations object most recently built from a STATIONS_TASK response.
     */
    private Stations st;
    /**
     * Set only by the Checkout constructor; the checkout and cable-unlock responses report success
     * or failure to it.
     */
    private Checkout checkout;
    /**
     * Stored by resendSmsRegistration and read when RESEND_SMS_TASK returns, so with overlapping
     * calls only the latest button is disabled.
     */
    private Button resendButton;
    /**
     * Stored by getStations and called when STATIONS_TASK returns; a later getStations call
     * replaces the listener for any response still pending.
     */
    private StationsUpdatedListener stationsUpdatedListener;

    /** API URL **/
    private String API_URL;
    /**
     * Endpoint URLs filled in by buildURLs; all are built from the base API_URL with fixed path
     * suffixes.
     */
    private String STATION_URL;
    private String CHECK_AUTH_URL;
    private String REPORT_URL;
    private String CHECKOUT_URL;
    private String REGISTER_URL;
    private String RESEND_URL;
    private String UPDATE_USER_URL;
    private String UPDATE_USER_CREDIT_CARD_URL;
    private String UPDATE_USER_PLAN_URL;
    private String LOCK_UPDATE_URL;
    private String UPDATE_SELECTED_PLAN_URL;
    private String RELOAD_USER_PLANS_URL;

    private String EXISTING_USER_URL;

    private String UNLOCK_CABLE_LOCK_URL;
    private String SEND_SMS_CODE_URL;
    private String ERROR_URL;
    private String DELETE_CREDIT_CARD_URL;
    private String DELETE_EMAIL_URL;
    private String ADD_EMAIL_URL;
    private String RESEND_EMAIL_URL;
    private String DELETE_PLAN_URL;
    private String SEND_EMAIL_CODE_URL;
    private String GET_SYSTEM_PLANS_URL;
    private String GET_RENTALS_URL;

    /**
     * Reads the base URL from the api_url string resource and appends each path directly with no
     * separator, so the resource value must end with a slash for the paths to join correctly.
     */
    private void buildURLs(Context c){
        API_URL = c.getString(R.string.api_url);
        CHECKOUT_URL = API_URL + "rental/checkout/";
        REGISTER_URL = API_URL + "user/";
        CHECK_AUTH_URL = API_URL + "user/auth/";
        LOCK_UPDATE_URL = API_URL + "lock/";
        STATION_URL = API_URL + "station/";
        REPORT_URL = API_URL + "rental/return/scan/";
        EXISTING_USER_URL = API_URL + "user/signin/";
        RESEND_URL = API_URL + "user/sms/resend/";


        //update URLS
        UPDATE_USER_URL = API_URL + "user/";
        // Nested paths build on UPDATE_USER_URL: the selected-plan endpoint becomes base +
        // "user/plan/select/", and updateSelectedPlan appends the plan id to it.
        UPDATE_USER_CREDIT_CARD_URL = UPDATE_USER_URL + "creditcard/";
        UPDATE_USER_PLAN_URL = UPDATE_USER_URL + "plan/";
        UPDATE_SELECTED_PLAN_URL = UPDATE_USER_PLAN_URL + "select/";
        // Reloading and updating plans share one path; reloadUserPlans sends a GET and
        // updateUserPlanInformation sends a PUT, so only the HTTP method tells the two requests
        // apart.
        RELOAD_USER_PLANS_URL = UPDATE_USER_PLAN_URL;

        // Unlike the other endpoints this path has no trailing slash, and sendErrorMessage posts
        // to it unchanged.
        ERROR_URL = API_URL + "logging/error";
        DELETE_CREDIT_CARD_URL = API_URL + "user/creditcard/";
        DELETE_EMAIL_URL  = API_URL + "user/email/";
        RESEND_EMAIL_URL = API_URL + "user/email/resend/";
        ADD_EMAIL_URL = API_URL + "user/email/";
        DELETE_PLAN_URL = UPDATE_USER_PLAN_URL + "stopshow/";
        // Resolves to base + "user/auth/email/"; the three email-code methods append
        // "<email>/<code>/" to it.
        SEND_EMAIL_CODE_URL = CHECK_AUTH_URL + "email/";
        GET_SYSTEM_PLANS_URL = API_URL + "user/systemplans/";
        // cable lock url
        UNLOCK_CABLE_LOCK_URL = API_URL + "rental/unlockcable/";
        // Resolves to base + "user/auth/sms/"; sendSMSCode appends "<phone>/<code>/".
        SEND_SMS_CODE_URL = CHECK_AUTH_URL + "sms/";
        GET_RENTALS_URL = API_URL + "rental/";
    }

    /**
     * Tags each request so handleHttpResponse can pick the branch that parses its response; the
     * tag travels inside the AsyncTask that sent the request.
     */
    private enum Task{
        CHECK_IF_AUTHORIZED_TASK,
        CHECKOUT_TASK,
        REGISTER_TASK,
        STATIONS_TASK,
        REPORT_TASK,
        UPDATE_LOCK_TASK,
        EXISTING_USER_TASK,
        RESEND_SMS_TASK,
        UPDATE_USER_INFORMATION_TASK,
        UPDATE_USER_CREDIT_CARD_INFORMATION_TASK,
        UPDATE_USER_PLAN_INFORMATION_TASK,
        UNLOCK_CABLE_LOCK_TASK,
        REGISTER_SMS_CODE_TASK, ERROR_TASK,
        DELETE_CREDIT_CARD_TASK,
        DELETE_EMAIL_TASK,
        RESEND_EMAIL_TASK,
        ADD_EMAIL_TASK,
        DELETE_PLAN_TASK,
        REGISTER_EMAIL_CODE_TASK, UPDATE_SELECTED_PLAN_TASK,
        RELOAD_USER_PLANS_TASK, RENEW_EMAIL_AUTH_TASK, GET_RENTALS_TASK, GET_PAYMENTS_TASK, GET_SYSTEM_PLANS_TASK
    }

    /**
     * PushJsonToCloudTask starts at FAILED and switches to OK only after the response body parses
     * as JSON; the Secure* tasks always pass OK.
     */
    private enum TaskStatus{
        OK, FAILED
    }

    /**
     * Takes the activity from the checkout, so mainActivity is set and the context field stays
     * null; buildErrorFragmentFactory therefore does nothing on instances made this way.
     */
    public CloudHelper(Checkout c){
        checkout = c;
        mainActivity = checkout.getMainActivity();
        buildURLs(checkout.getMainActivity());
    }

    /**
     * Leaves mainActivity and checkout null, so response branches that call mainActivity or
     * checkout need one of the other constructors.
     */
    public CloudHelper(Context c){
        context = c;
        buildURLs(context);
    }

    /**
     * Sets both context and mainActivity, which is what the registration and sign-in flows need,
     * since their branches both cast the context and call mainActivity.
     */
    public CloudHelper(Context c, MainActivity mainActivity){
        context = c;
        this.mainActivity = mainActivity;
        buildURLs(context);
    }

    /**
     * Process HTTP Response
     * @param task Task to execute
     * @param responseCode HTTP Response Code
     * @param jsonRespone JSON return data
     */
    private void handleHttpResponse(Task task, int responseCode, JSONObject jsonRespone, Context context, TaskStatus status){
        // responseStatus and errorCode start at 0. A response without "status" fails every check
        // against 200.
        int responseStatus = 0;
        int errorCode = 0;
        // Always runs on the UI thread because every caller is an onPostExecute, so branches can
        // show toasts and dialogs and change activity state directly.
        switch(task){
            // On 200, message.userPlans replaces the stored user plans. The array is looked up
            // before clearUserPlans runs, so a response without it sends PLAN_SELECTION_FAILURE
            // and leaves the stored plans untouched.
            case UPDATE_SELECTED_PLAN_TASK:
                try {
                    responseStatus = jsonRespone.getInt("status");
                } catch (JSONException e) {

                }
                if(responseStatus != 200){
                    //here we want to send a failure response

                    try {
                        // The message is logged only when it is a JSON object; a string or missing
                        // message throws here, and the catch logs the "no message" text instead.
                        JSONObject json = jsonRespone.getJSONObject("message");
                        com.tornetia.userapp.Utilities.Error.logError("UPDATE PLAN API FAILURE: \n" + json, context);
                    } catch(Exception e){
                        com.tornetia.userapp.Utilities.Error.logError("UPDATE PLAN API FAILURE: \n no message.", context);
                    }

                    Intent intent = new Intent(PLAN_SELECTION_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else{
                        //we want to save this plan information

                    try {

                        JSONObject message = jsonRespone.getJSONObject("message");
                        JSONArray userPlans = message.getJSONArray("userPlans");
                        DatabaseManager manager = new DatabaseManager(context);
                        manager.clearUserPlans();
                        saveUserPlanInformation(context, userPlans);
                        Intent intent = new Intent(PLAN_SELECTION_SUCCESS);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (JSONException e) {
                        Intent intent = new Intent(PLAN_SELECTION_FAILURE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                break;
            // On 200 the message object becomes one UserEmail, which is added to the database and
            // echoed in the "email" extra. If any of the four fields is missing, the JSONException
            // stores nothing and sends EMAIL_ADD_FAILURE.
            case ADD_EMAIL_TASK:
                try {
                    responseStatus = jsonRespone.getInt("status");
                } catch (JSONException e) {

                }
                if(responseStatus != 200){
                    //here we want to send a failure response

                    try {
                        JSONObject json = jsonRespone.getJSONObject("message");
                        com.tornetia.userapp.Utilities.Error.logError("ADD EMAIL API FAILURE: \n" + json, context);
                    } catch(Exception e){
                        com.tornetia.userapp.Utilities.Error.logError("ADD EMAIL API FAILURE: \n no message.", context);
                    }

                    Intent intent = new Intent(EMAIL_ADD_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else{
                    UserEmail userEmail;
                    try {
                        JSONObject message = jsonRespone.getJSONObject("message");
                        userEmail = new UserEmail(message.getBoolean("emailAuthorized"),
                                message.getString("email"),
                                message.getString("emailedLastAuthed"),
                                message.getString("emailAuthCreated"));
                        message.getBoolean("emailAuthorized");
                        DatabaseManager manager = new DatabaseManager(context);
                        manager.addEmail(userEmail);

                        Intent intent = new Intent(EMAIL_ADD_SUCCESS);
                        intent.putExtra("email", message.getString("email"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } catch (JSONException e) {
                        Intent intent = new Intent(EMAIL_ADD_FAILURE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                break;
            // status is read before the message lookups in the same try, so a 200 whose message
            // lacks "email" still counts as success and sends EMAIL_RESEND_SUCCESS with an empty
            // "email" extra.
            case RESEND_EMAIL_TASK:

                String email = "";
                try {
                    responseStatus = jsonRespone.getInt("status");
                    JSONObject jsonObject = jsonRespone.getJSONObject("message");
                    email = jsonObject.getString("email");
                } catch (JSONException e) {

                }
                if(responseStatus != 200){
                    //here we want to send a failure response

                    try {
                        JSONObject json = jsonRespone.getJSONObject("message");
                        com.tornetia.userapp.Utilities.Error.logError("RESEND EMAIL API FAILURE: \n" + json, context);
                    } catch(Exception e){
                        com.tornetia.userapp.Utilities.Error.logError("RESEND EMAIL API FAILURE: \n no message.", context);
                    }

                    Intent intent = new Intent(EMAIL_RESEND_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else{
                    Intent intent = new Intent(EMAIL_RESEND_SUCCESS);
                    intent.putExtra("email", email);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            // Error reports are fire-and-forget, so whatever the server returns is ignored.
            case ERROR_TASK:

                break;
            // On success the server returns the remaining cards as the message array, and these
            // replace all stored payments. Clearing happens first, so the stored list ends up
            // exactly the returned array.
            case DELETE_CREDIT_CARD_TASK:
                JSONArray paymentOptions = null;
                try {
                    responseStatus = jsonRespone.getInt("status");
                    paymentOptions = jsonRespone.getJSONArray("message");
                } catch (Exception e) {

                }
                if(responseStatus != 200){
                    //here we want to send a failure response

                    try {
                        // On failure the message is logged only if it is an object; an array or
                        // string message falls to the catch, which logs "no message".
                        JSONObject json = jsonRespone.getJSONObject("message");
                        com.tornetia.userapp.Utilities.Error.logError("DELETE CREDIT CARD API FAILURE: \n" + json, context);
                    } catch(Exception e){
                        com.tornetia.userapp.Utilities.Error.logError("DELETE CREDIT CARD API FAILURE: \n no message.", context);
                    }

                    Intent intent = new Intent(DELETE_CREDIT_CARD_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else{
                    DatabaseManager manager = new DatabaseManager(context);
                    manager.clearUserPayments();
                    saveUserPaymentInformation(context, paymentOptions);
                    Intent intent = new Intent(DELETE_CREDIT_CARD_SUCCESS);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            case DELETE_EMAIL_TASK:



                JSONArray jsonArrayEmail = null;
                // SecureDelete leaves the response null when the request fails. responseStatus then
                // stays 0 and the failure path runs. The lookup on the null response falls into the
                // catch and logs "no message".
                if(jsonRespone != null) {
                    try {
                        responseStatus = jsonRespone.getInt("status");
                        // event is read before the message, so the email array is fetched only
                        // when both status and event parse. The event code decides which failure
                        // action is sent below.
                        errorCode = jsonRespone.getInt("event");
                        if(responseStatus == 200) {
                            jsonArrayEmail = jsonRespone.getJSONArray("message");
                        }
                    } catch (JSONException e) {

                    }
                }
                if(responseStatus != 200){
                    //here we want to send a failure response

                    try {
                        JSONObject json = jsonRespone.getJSONObject("message");
                        com.tornetia.userapp.Utilities.Error.logError("DELETE EMAIL API FAILURE: \n" + json, context);
                    } catch(Exception e){
                        com.tornetia.userapp.Utilities.Error.logError("DELETE EMAIL API FAILURE: \n no message.", context);

                    }
                    //get error code
                    if(errorCode == 22){
                        //here we want to tell the user that they have to delete their plans first.
                        Intent intent = new Intent(EMAIL_DELETE_FAILURE_PLAN_PENDING);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    }else {
                        Intent intent = new Intent(EMAIL_DELETE_FAILURE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }else{
                    //success deleting email
                    DatabaseManager manager = new DatabaseManager(context);
                    manager.clearEmails();
                    saveUserEmailInformation(context, jsonArrayEmail);
                    Intent intent = new Intent(EMAIL_DELETE_SUCCESS);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            // Deleting a plan returns the remaining plans under message.userPlans; on 200 they
            // replace the stored user plans the same way a reload does.
            case DELETE_PLAN_TASK:

                JSONArray plans= null;
                try {
                    responseStatus = jsonRespone.getInt("status");
                    JSONObject msg = jsonRespone.getJSONObject("message");
                    plans = msg.getJSONArray("userPlans");
                } catch (JSONException e) {

                }
                if(responseStatus != 200){
                    //here we want to send a failure response

                    try {
                        JSONObject json = jsonRespone.getJSONObject("message");
                        com.tornetia.userapp.Utilities.Error.logError("DELETE PLAN API FAILURE: \n" + json, context);
                    } catch(Exception e){
                        com.tornetia.userapp.Utilities.Error.logError("DELETE PLAN API FAILURE: \n no message.", context);
                    }

                    Intent intent = new Intent(PLANS_DELETE_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else{
                    DatabaseManager manager = new DatabaseManager(context);
                    manager.clearUserPlans();
                    saveUserPlanInformation(context, plans);

                    //success deleting plan
                    Intent intent = new Intent(PLANS_DELETE_SUCCESS);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            // The unlock code from the message is passed to checkout.fireSolenoid. A response
            // without message.unlockCode shows a toast, reports CABLE_UNLOCK_FAILURE to the
            // checkout when there is one, and shows the internet-issue toast when mainActivity is
            // set.
            case UNLOCK_CABLE_LOCK_TASK:


                if(status != TaskStatus.OK){
                    Toast.makeText(context, mainActivity.getString(R.string.internet_issue), Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject messageJson = jsonRespone.getJSONObject("message");
                    String unlockCode = messageJson.getString("unlockCode");
                    if(checkout != null) {
                        checkout.fireSolenoid(unlockCode);
                    }
                }catch(JSONException e){
                    Toast.makeText(context, "Error unlocking lock.", Toast.LENGTH_SHORT).show();
                    if(checkout != null) {
                        checkout.checkoutFailure(Checkout.CHECKOUT_FAILURES.CABLE_UNLOCK_FAILURE);
                    }
                    if(mainActivity != null){
                        Toast.makeText(context, mainActivity.getString(R.string.internet_issue), Toast.LENGTH_SHORT).show();
                    }
                    e.printStackTrace();
                }
                break;
            case CHECKOUT_TASK:
                // Reads the response through checkout.getMainActivity(), so this branch only works
                // on an instance built from a Checkout. CheckOutInformation supplies the rental id
                // and unlock code used below.
                CheckOutResponse checkOutResponse = CheckOutInformation.getResponseCodeFromJson(checkout.getMainActivity(), jsonRespone);
                String cloudErrorMessage = "";
                try{
                    responseStatus = jsonRespone.getInt("status");
                    cloudErrorMessage = jsonRespone.getString("message");
                }catch (Exception e){
                    // responseStatus is -1 when status or message is missing, which matches none of
                    // the 400 branches, so no dialog appears.
                    responseStatus = -1;
                }

                // Each code defaults to -1 so that a missing field matches none of the dialog
                // branches below.
                int eventCode = -1;

                try{
                     eventCode = jsonRespone.getInt("event");
                }catch (Exception e){

                }

                int subCode = -1;

                try{
                     subCode = jsonRespone.getInt("sub_code");
                }catch (Exception e){

                }

                // The dialog checks are tested in order, so at most one dialog appears; for
                // example status 400 with event 46 and sub_code 400 shows only the
                // too-many-rentals dialog. The dialogs do not replace the rental-id check that
                // follows.
                if(responseStatus == 400 && eventCode == 46){
                    showTooManyOpenRentalsMessage();
                }else if(responseStatus == 400 && eventCode == 61){
                    showCustomErrorMessage("Invalid Plan", "Please select a valid plan to complete a rental.");
                }else if(responseStatus == 400 && subCode == 400){
                    showStationClosedMessage(cloudErrorMessage);
                }
                // Any rental id below 1, such as 0 from an error response, is treated as a failed
                // checkout and reported as API_FAILURE, even when a dialog was already shown
                // above.
                if(checkOutResponse.getRentalId() < 1){
                    //checkout failed
                    if(checkout != null) {
                        com.tornetia.userapp.Utilities.Error.logError("CHECKOUT API FAILURE: \n" + cloudErrorMessage, context);
                    }
                    checkout.checkoutFailure(Checkout.CHECKOUT_FAILURES.API_FAILURE);

                }else{
                    if(checkout != null) {
                        // The rental id is stored on the checkout before fireSolenoid is called
                        // with the unlock code from the same response.
                        checkout.rentalId = checkOutResponse.getRentalId();
                        checkout.fireSolenoid(checkOutResponse.getUnlockCode());
                    }
                }
                break;
            // The stored token is reset to "NOAUTH" before anything else, whatever the outcome.
            // The context is cast to MainActivity to close its progress dialog, so the caller of
            // registerUser must pass a MainActivity.
            case REGISTER_TASK:
                ApplicationSettings.setAuthToken(context, "NOAUTH");
                ProgressDialog progressDialog = ((MainActivity) context).getProgressDialog();
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(status == TaskStatus.OK){
                    try{
                        // event is read before status. If event is missing, eventCode becomes -1
                        // and responseStatus stays 0; if only status is missing, the catch still
                        // sets eventCode to -1. Either way the request falls to the FAILURE
                        // branch.
                        eventCode = jsonRespone.getInt("event");
                        responseStatus = jsonRespone.getInt("status");
                    }catch (Exception e){
                        eventCode = -1;
                    }

                    // Only status 200 with event 1 moves to ENTER_SMS_CODE. A 400 with event 58 or
                    // 54 shows a dialog and leaves the registration state as it was, and every
                    // other response logs and sets FAILURE.
                    if(responseStatus == 200 && eventCode == 1){
                        //we know that we've sucessfully registered the user
                        //we should move to the next registration step
                        mainActivity.setRegistrationState(MainActivity.RegistrationState.ENTER_SMS_CODE);
                    }else if(responseStatus == 400 && eventCode == 58){
                        showCustomErrorMessage(context.getString(R.string.RegistrationError), context.getString(R.string.WecouldnotcompletetherequestbecauseyourphonenumberisinvalidPleasegobackandmodifyyourphonenumber));
                    }else if(responseStatus == 400 && eventCode == 54){
                        showCustomErrorMessage(context.getString(R.string.RegistrationError), context.getString(R.string.Wecouldnotcompletetherequestbecauseyouremailaddressisnotvalidforthissystem));
                    }
                    else{
                        JSONObject json = null;
                        try{
                            json = jsonRespone.getJSONObject("message");
                            com.tornetia.userapp.Utilities.Error.logError("UPDATE PLAN API FAILURE: \n" + json, context);
                        } catch(Exception e){
                            com.tornetia.userapp.Utilities.Error.logError("UPDATE PLAN API FAILURE: \n no message.", context);
                        }
                        //here we know that we have to show an error message
                        mainActivity.setRegistrationState(MainActivity.RegistrationState.FAILURE);
                    }
                }else{
                    mainActivity.setRegistrationState(MainActivity.RegistrationState.FAILURE);
                }
                break;
            // SecureGet passes a null response when the request fails, so the null check sends
            // such cases to FAILURE. Any non-200 status sends SMS_CODE_INCORRECT and returns
            // before the stored token is touched.
            case REGISTER_SMS_CODE_TASK:
                if(status == TaskStatus.OK && jsonRespone != null){
                    try {
                        responseStatus = jsonRespone.getInt("status");
                        if(responseStatus != 200){
                            Intent intent = new Intent(SMS_CODE_INCORRECT);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            return;
                        }
                    } catch (JSONException e) {
                    }
                    // When status is missing, the catch above lets execution reach here. A token
                    // is saved only when message holds both token and authStatus; otherwise
                    // "NOAUTH" is stored, and FIRST_AUTH_CHECK is set in both cases.
                    try{
                        JSONObject messageJson = jsonRespone.getJSONObject("message");
                        String authToken = messageJson.getString("token");
                        // The value is discarded, but the lookup throws when authStatus is
                        // missing, which sends control to the "NOAUTH" catch below.
                        messageJson.getString("authStatus");
                        ApplicationSettings.setAuthToken(context, authToken);
                    }catch (Exception e){
                        ApplicationSettings.setAuthToken(context, "NOAUTH");
                    }
                    mainActivity.setRegistrationState(MainActivity.RegistrationState.FIRST_AUTH_CHECK);
                }else{
                    mainActivity.setRegistrationState(MainActivity.RegistrationState.FAILURE);
                }
                break;
            // Reached from both sendEmailCode and sendEmailCodeForPlan. A 200 sends
            // EMAIL_CODE_CORRECT and then stores message.authStatus, or -1 when the status cannot
            // be read; a non-200 sends EMAIL_CODE_INCORRECT and returns before the auth status is
            // changed.
            case REGISTER_EMAIL_CODE_TASK:

                if(status == TaskStatus.OK && jsonRespone != null){
                    try {
                        responseStatus = jsonRespone.getInt("status");
                        if(responseStatus != 200){
                            Intent intent = new Intent(EMAIL_CODE_INCORRECT);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            return;
                        }else{
                            Intent intent = new Intent(EMAIL_CODE_CORRECT);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    } catch (JSONException e) {
                    }
                    try{
                        JSONObject messageJson = jsonRespone.getJSONObject("message");

                        int authStatus = messageJson.getInt("authStatus");
                        ApplicationSettings.updateAuthStatus(context, authStatus);
                    }catch (Exception e){
                        ApplicationSettings.updateAuthStatus(context, -1);
                    }
                }else{
                    Intent intent = new Intent(EMAIL_AUTH_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            // A successful renewal clears the email-about-to-expire flag before broadcasting
            // success, so receivers that read the flag see the new value. The auth status is then
            // refreshed from message, or set to -1 when missing.
            case RENEW_EMAIL_AUTH_TASK:

                if(status == TaskStatus.OK && jsonRespone != null){
                    try {
                        responseStatus = jsonRespone.getInt("status");
                        if(responseStatus != 200){
                            Intent intent = new Intent(RENEW_EMAIL_AUTH_FAILURE);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            return;
                        }else{
                            ApplicationSettings.setEmailAboutToExpire(context, false);
                            Intent intent = new Intent(RENEW_EMAIL_AUTH_SUCCESS);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }

                    } catch (JSONException e) {
                    }

                    try{
                        JSONObject messageJson = jsonRespone.getJSONObject("message");

                        int authStatus = messageJson.getInt("authStatus");
                        ApplicationSettings.updateAuthStatus(context, authStatus);
                    }catch (Exception e){
                        ApplicationSettings.updateAuthStatus(context, -1);
                    }

                }else{
                    Intent intent = new Intent(RENEW_EMAIL_AUTH_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            // The context is cast to MainActivity to close its progress dialog. A parsed response
            // with status 200 and event 1 goes to ENTER_SMS_CODE and any other parsed response
            // goes to ENTER_ACCOUNT_INFO; a failed request only shows a toast and leaves the state
            // unchanged.
            case EXISTING_USER_TASK:
                progressDialog = ((MainActivity) context).getProgressDialog();
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(status == TaskStatus.OK){
                    try{
                        eventCode = jsonRespone.getInt("event");
                        responseStatus = jsonRespone.getInt("status");
                    }catch (Exception e){
                        eventCode = -1;
                    }

                    if(responseStatus == 200 && eventCode == 1){
                        //we know that we've sucessfully registered the user
                        //we should move to the next registration step
                        mainActivity.setRegistrationState(MainActivity.RegistrationState.ENTER_SMS_CODE);
                    }else{
                        //here we know that they are an existing user
                        mainActivity.setRegistrationState(MainActivity.RegistrationState.ENTER_ACCOUNT_INFO);
                    }
                }else{
                    Toast.makeText(context, mainActivity.getString(R.string.internet_issue), Toast.LENGTH_LONG).show();
                }
                break;
            // The response content is ignored. The button is disabled for 5000 ms on the thread
            // pool because tasks started with execute() share one serial executor, and a 5-second
            // sleep there would delay every request queued behind it.
            case RESEND_SMS_TASK:
                if(resendButton != null) {
                    DisableButtonForSetTimeAsyncTask disableButtonForSetTimeAsyncTask = new DisableButtonForSetTimeAsyncTask(resendButton, 5000);
                    disableButtonForSetTimeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            // The whole response object goes to the Stations constructor, and the result is handed
            // to the listener stored by the latest getStations call.
            case STATIONS_TASK:
                st = new Stations(jsonRespone, context);
                if(stationsUpdatedListener != null) {
                    Log.i("STATION_UPDATE_LISTENER", "SUL" + st);
                    stationsUpdatedListener.stationsUpdated(st);
                }else{
                    Log.e("SATIONS", "STATIONS UPDATED LISTENER NULL");
                }
                break;
            case REPORT_TASK:
                int checkInStatus = 1;
                if((checkInStatus == 1) || (checkInStatus == 2)){
                    if(checkInStatus == 1){
                        //no need to clear here because you've check in successfully
                    }else {
                        //here the phone wasn't able to connect to the system to check in, the system knows this phone is checked in
                        CheckInInformation.clearRentalIdFromMemory(context);
                    }
                }
                break;
            // Success requires a readable status equal to 200; a missing status, including an
            // empty response from a failed request, sends USER_ACCOUNT_UPDATE_FAILURE.
            case UPDATE_USER_INFORMATION_TASK:
                if(progress != null && progress.isShowing()) progress.dismiss();
                boolean success = true;

                try {
                    responseStatus = jsonRespone.getInt("status");
                    if(responseStatus != 200){
                        success = false;
                    }
                } catch (JSONException e) {
                    success = false;
                }

                if(success){
                    Intent intent = new Intent(USER_ACCOUNT_UPDATE_SUCCESS);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                }else{

                    Intent intent = new Intent(USER_ACCOUNT_UPDATE_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                break;
            // status is always OK when this branch is reached through SecurePutJsonObject, so the
            // outcome depends on the response status and fields.
            case UPDATE_USER_CREDIT_CARD_INFORMATION_TASK:
                if(progress != null && progress.isShowing()) progress.dismiss();
                if(status == TaskStatus.OK){
                    try {
                         // responseStatus is reset to 0 if either status or event is missing, so a
                         // 200 without an event counts as failure.
                         responseStatus = jsonRespone.getInt("status");
                        errorCode = jsonRespone.getInt("event");
                    } catch (Exception e) {
                        responseStatus = 0;
                    }
                    if(responseStatus == 200){
                        DatabaseManager manager = new DatabaseManager(context);
                        // The stored cards are cleared once the new card has parsed. The response
                        // carries one card, which becomes the only stored payment option.
                        try {
                            JSONObject json = jsonRespone.getJSONObject("message");
                            UserPayment up = new UserPayment(json.getInt("id"), json.getString("stripeCreditCard"), json.getInt("cardLast4"), json.getInt("expMonth"), json.getInt("expYear"), json.getString("brand"), json.getLong("phone"), json.getInt("status"));
                            manager.clearUserPayments();
                            manager.addPaymentOption(up);
                            Intent intent = new Intent(PAYMENT_INFO_UPDATE_SUCCESS);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        } catch (Exception e) {
                            //failure
                            Intent intent = new Intent(PAYMENT_INFO_UPDATE_FAILURE);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }else{
                        Intent intent = new Intent(PAYMENT_INFO_UPDATE_FAILURE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }else{
                    Toast.makeText(context, mainActivity.getString(R.string.internet_issue), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(PAYMENT_INFO_UPDATE_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            case UPDATE_USER_PLAN_INFORMATION_TASK:
                Log.d("UPDATE USER", "UPDATING USER ACCOUNT");
                if(progress != null && progress.isShowing()) progress.dismiss();

                // status and event are read before the network check. If either is missing,
                // responseStatus is forced to 0, so a 200 without an event still takes the failure
                // branch.
                try {
                    responseStatus = jsonRespone.getInt("status");
                    errorCode = jsonRespone.getInt("event");
                } catch (Exception e) {
                    responseStatus = 0;
                }
                if(status == TaskStatus.OK) {
                    if(responseStatus == 200){
                        // Plan fields come from the message object. A missing freePeriodBalance
                        // defaults to 0, while any other missing field falls to the catch that
                        // sends PLANS_UPDATE_FAILURE.
                        JSONObject messageJSON = null;
                        try {
                            messageJSON = jsonRespone.getJSONObject("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        int freePeriodBalance;
                        try {
                            freePeriodBalance = messageJSON.getInt("freePeriodBalance");

                        } catch (JSONException e) {
                            freePeriodBalance = 0;
                        }
                        try{
                            UserPlan plan = new UserPlan(messageJSON.getString("planSelectedOn"),
                                    messageJSON.getInt("planId"),
                                    messageJSON.getInt("planStatus"),
                                    messageJSON.getString("planPurchasedOn"),
                                    messageJSON.getInt("id"),
                                    freePeriodBalance,
                                    messageJSON.getString("lastFreePeriodRefill"),
                                    messageJSON.getBoolean("selected"));
                            DatabaseManager manager = new DatabaseManager(context);

                            // A newly selected plan clears the selected flag on the first stored
                            // plan that had it, is appended to the list, and the whole list is
                            // written back after the table is cleared; for example stored plans A
                            // (selected) and B plus new C (selected) become A, B, C with only C
                            // selected. An unselected plan is just added.
                            if(plan.isSelected()){
                                ArrayList<UserPlan> userPlans = manager.getUserPlanList();
                                for(UserPlan up: userPlans){
                                    if(up.isSelected()){
                                        up.setSelected(false);
                                        break;
                                    }
                                }
                                userPlans.add(plan);
                                manager.clearUserPlans();
                                ApplicationSettings.setUsersPlans(context, userPlans);
                            }else{
                                manager.addUserPlan(plan);
                            }


                            int statusID = messageJSON.getInt("planStatus");

                            // A planStatus of 4 sends EMAIL_ENTER_CODE carrying the planId and the
                            // user plan's id instead of PLANS_UPDATE_SUCCESS.
                            if(statusID == 4){
                                Intent intent = new Intent(EMAIL_ENTER_CODE);
                                int planNum = messageJSON.getInt("planId");
                                intent.putExtra("planId", planNum);
                                intent.putExtra("userPlanId", messageJSON.getInt("id"));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                //go to get email
                            }else{
                                Intent intent = new Intent(PLANS_UPDATE_SUCCESS);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                            // The purchase toast appears on both the email-code and the plain
                            // success paths, after the broadcast.
                            if(context != null) {
                                Toast.makeText(context, context.getString(R.string.plan_purchased), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e) {
                            Intent intent = new Intent(PLANS_UPDATE_FAILURE);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            Toast.makeText(context, "Failed to save new plan.", Toast.LENGTH_LONG).show();
                            ApplicationSettings.setPlanId(context, 0);
                        }

                    }else{
                        // An event code of 42 adds a toast asking for payment information; the
                        // failure broadcast and the plan-id reset happen either way.
                        if(errorCode == 42){
                            Toast.makeText(context, "Please add payment information first.", Toast.LENGTH_SHORT).show();
                        }
                        Intent intent = new Intent(PLANS_UPDATE_FAILURE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        ApplicationSettings.setPlanId(context, 0);
                    }
                }else{
                    Intent intent = new Intent(PLANS_UPDATE_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    Toast.makeText(context, mainActivity.getString(R.string.internet_issue), Toast.LENGTH_LONG).show();
                    ApplicationSettings.setPlanId(context, 0);
                }
                break;
            // The Locks constructor receives the whole response. The version is marked updated
            // only when that constructor returns without throwing; any exception just dumps a
            // stack trace.
            case UPDATE_LOCK_TASK:

                try{
                    Log.d("DEBUG", "UPDATE LOCK, JSON: " + jsonRespone.toString());
                    new Locks(jsonRespone, context);
                    ApplicationSettings.updateVersionSuccessful(context);
                }catch (Exception e){
                    Thread.dumpStack();
                }
                break;
            // On 200, message.userPlans replaces all stored user plans: clearUserPlans and then
            // saveUserPlanInformation.
            case RELOAD_USER_PLANS_TASK:
                try{
                    responseStatus = jsonRespone.getInt("status");
                }catch (Exception e){
                    Intent intent = new Intent(PLAN_LOAD_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                if(responseStatus != 200){
                    Intent intent = new Intent(PLAN_LOAD_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else{
                    //save the reloaded plans to the database
                    try{
                        JSONObject jsonObject = jsonRespone.getJSONObject("message");
                        JSONArray jsonArray = jsonObject.getJSONArray("userPlans");
                        DatabaseManager manager = new DatabaseManager(context);
                        manager.clearUserPlans();
                        saveUserPlanInformation(context, jsonArray);
                        Intent intent = new Intent(PLAN_LOAD_SUCCESS);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }catch (JSONException e){
                        Intent intent = new Intent(PLAN_LOAD_FAILURE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                break;
            // The whole branch sits in one try that catches Exception, so a null response from a
            // failed SecureGet, a non-200 status, or missing keys all end in RENTAL_LOAD_FAILURE.
            // The rentals array is read from the "renatls" key as spelled.
            case GET_RENTALS_TASK:
                try{
                    responseStatus = jsonRespone.getInt("status");
                    if(responseStatus != 200){
                        Intent intent = new Intent(RENTAL_LOAD_FAILURE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    }else{
                        JSONObject jsonObject = jsonRespone.getJSONObject("message");
                        JSONArray jsonArray = jsonObject.getJSONArray("renatls");
                        DatabaseManager manager = new DatabaseManager(context);
                        manager.clearRentalHistory();
                        saveRentalHistoryInformation(context, jsonArray);


                        Intent intent = new Intent(RENTAL_LOAD_SUCCESS);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }catch (Exception e){
                    Intent intent = new Intent(RENTAL_LOAD_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            // On 200, message.payments replaces all stored payments. A null response or a missing
            // key sends PAYMENT_LOAD_FAILURE through the catch.
            case GET_PAYMENTS_TASK:
                try{
                    responseStatus = jsonRespone.getInt("status");
                    if(responseStatus != 200){
                        Intent intent = new Intent(PAYMENT_LOAD_FAILURE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    }else{
                        JSONObject jsonObject = jsonRespone.getJSONObject("message");
                        JSONArray jsonArray = jsonObject.getJSONArray("payments");
                        DatabaseManager manager = new DatabaseManager(context);
                        manager.clearUserPayments();
                        saveUserPaymentInformation(context, jsonArray);


                        Intent intent = new Intent(PAYMENT_LOAD_SUCCESS);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }catch (Exception e){
                    Intent intent = new Intent(PAYMENT_LOAD_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            // On 200, message.plans replaces the stored system plans; saveSystemPlans skips any
            // plan that fails to parse, so the success broadcast can follow a partial save.
            case GET_SYSTEM_PLANS_TASK:
                try{
                    responseStatus = jsonRespone.getInt("status");
                    if(responseStatus != 200){
                        Intent intent = new Intent(SYSTEM_PLAN_LOAD_FAILURE);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    }else{
                        JSONObject jsonObject = jsonRespone.getJSONObject("message");
                        JSONArray jsonArray = jsonObject.getJSONArray("plans");
                        DatabaseManager manager = new DatabaseManager(context);
                        manager.clearPlans();
                        saveSystemPlans(context, jsonArray);


                        Intent intent = new Intent(SYSTEM_PLAN_LOAD_SUCCESS);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }catch (Exception e){
                    Intent intent = new Intent(SYSTEM_PLAN_LOAD_FAILURE);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                break;
            // Tasks without their own case only dismiss the progress dialog, if there is one.
            default:
                if(progress != null && progress.isShowing()) progress.dismiss();
        }
    }


    /**
     * Check if User is Authorized
     * @param am
     * @param m the main activity
     */
    public void checkIfUserIsAuthorized(AuthorizationCheck am, MainActivity m) {
        // AuthCheck posts the phone number and token taken from am, refreshes local data from the
        // reply, and sets the registration state on m, so m must be a MainActivity.
        CloudHelper.AuthCheck authCheck = new AuthCheck(am, CHECK_AUTH_URL, Task.CHECK_IF_AUTHORIZED_TASK, m);
        authCheck.execute();
    }


    /**
     * Helper call to resend the SMS registration code.
     * @param c -- the activity context
     * @param resendButton the resend button so it can be disabled for a small period of time
     */
    public void resendSmsRegistration(Context c, Button resendButton){
        // The button is stored before the request starts so that the RESEND_SMS_TASK branch can
        // disable it once the response arrives.
        this.resendButton = resendButton;
        PushJsonToCloudTask push = new PushJsonToCloudTask(ApplicationSettings.getResendSmsJson(c), RESEND_URL, Task.RESEND_SMS_TASK, c);
        push.execute();
    }

    /**
     * Updates the users selected plan.
     * @param context -- the activity context
     */
    public void updateSelectedPlan(Context context, int pid){

        // The request body is an empty JSON object and the plan id is carried in the path; for
        // example pid 7 is sent as a PUT to base + "user/plan/select/7".
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject("{}");
        }catch (Exception e){

        }
        SecurePutJsonObject put = new SecurePutJsonObject(UPDATE_SELECTED_PLAN_URL + pid, Task.UPDATE_SELECTED_PLAN_TASK, context, jsonObject);
        put.execute();
    }



    /**
     * Update user information
     * @param jsonObject -- the users information JSON OBJECT
     * @param context -- the activity context
     */
    public void updateUserInformation(JSONObject jsonObject, Context context){

        // The caller's JSON object is sent as is in a PUT; the outcome arrives as
        // USER_ACCOUNT_UPDATE_SUCCESS or USER_ACCOUNT_UPDATE_FAILURE.
        SecurePutJsonObject putJsonObject = new SecurePutJsonObject(UPDATE_USER_URL, Task.UPDATE_USER_INFORMATION_TASK, context, jsonObject);
        putJsonObject.execute();
    }

    /**
     * Update user credit card information
     * @param context -- the activity context
     */
    public void updateUserCreditCardInformation(Context context, String stripeToken){
        // ApplicationSettings builds the body around the card token; the response carries one
        // card, which replaces the stored payment options.
        SecurePutJsonObject putJsonObject = new SecurePutJsonObject(UPDATE_USER_CREDIT_CARD_URL, Task.UPDATE_USER_CREDIT_CARD_INFORMATION_TASK, context, ApplicationSettings.getUpdateUserCreditCardInformationJsonObject(context, stripeToken));
        putJsonObject.execute();
    }

    public void updateUserPlanInformation(Context context){
        Log.d("UPDATE PLAN", "UDPATING PLAN");
        // The body comes from ApplicationSettings, and the reply's planStatus decides between
        // EMAIL_ENTER_CODE and PLANS_UPDATE_SUCCESS.
        SecurePutJsonObject putJsonObject = new SecurePutJsonObject(UPDATE_USER_PLAN_URL, Task.UPDATE_USER_PLAN_INFORMATION_TASK, context, ApplicationSettings.getUpdateUserPlanInformationJsonObject(context));
        putJsonObject.execute();
    }

    /**
     * Send a request to server to see if the user exists in the system
     */
    public void loginExistingUser(){
        // Uses the context field, so the instance must come from a Context constructor. The
        // handler casts that context to MainActivity and reads mainActivity, so the three-argument
        // constructor fits this call.
        PushJsonToCloudTask push = new PushJsonToCloudTask(ApplicationSettings.getExistingUserInformationJson(context), EXISTING_USER_URL, Task.EXISTING_USER_TASK, context);
        push.execute();
    }

    /**
     * Register the User
     * @param w -- the UserRegistrationWrapper object that will help the cloudhelper know what to post to the server.
     * @param c -- the activity context
     */
    public void registerUser(UserRegistrationWrapper w, Context c){
        // The registration details are saved to ApplicationSettings before the request starts and
        // stay saved whatever the server answers.
        PushJsonToCloudTask push = new PushJsonToCloudTask(w.getRegistrationJsonObject(), REGISTER_URL, Task.REGISTER_TASK, c);
        ApplicationSettings.updateUserRegistrationInformation(c, w);
        push.execute();
    }

    /**
     * load system plans
     * @param context
     */
    public void getSystemPlans(Context context){
        // An authenticated GET; the reply replaces the stored system plans and is reported with
        // SYSTEM_PLAN_LOAD_SUCCESS or SYSTEM_PLAN_LOAD_FAILURE.
        String url = GET_SYSTEM_PLANS_URL;
        Task task = Task.GET_SYSTEM_PLANS_TASK;
        SecureGet get = new SecureGet(url, task, context);
        get.execute();
    }

    /**
     * reload user payments
     * @param context
     */
    public void getUsersPayments(Context context){
        // A GET on the credit-card path fetches the payment list, while a PUT on the same path, in
        // updateUserCreditCardInformation, updates the card.
        String url = UPDATE_USER_CREDIT_CARD_URL;
        Task task = Task.GET_PAYMENTS_TASK;
        SecureGet get = new SecureGet(url, task, context);
        get.execute();
    }

    /**
     * reload user rentals
     * @param context
     */
    public void getUsersRentals(Context context){
        // An authenticated GET; the reply replaces the stored rental history and is reported with
        // RENTAL_LOAD_SUCCESS or RENTAL_LOAD_FAILURE.
        String url = GET_RENTALS_URL;
        Task task = Task.GET_RENTALS_TASK;
        SecureGet get = new SecureGet(url, task, context);
        get.execute();
    }

    /**
     * reload user plans
     * @param context
     */
    public void reloadUserPlans(Context context){
        // Shares its path with the plan-update PUT; this GET's reply replaces every stored user
        // plan.
        String url = RELOAD_USER_PLANS_URL;
        Task task = Task.RELOAD_USER_PLANS_TASK;
        SecureGet reloadPlans = new SecureGet(url, task, context);
        reloadPlans.execute();
    }

    /**
     * Send the SMS registration code to give to the server
     * @param codeToSend - the code the user sent via SMS.
     */
    public void sendSMSCode(String codeToSend, Context context){
        String phoneNumber;

        phoneNumber = ApplicationSettings.getUserPhoneNumber(context);

        // The stored phone number and the code are joined into the path as they are, without
        // encoding; phone P and code C give base + "user/auth/sms/P/C/".
        String url = SEND_SMS_CODE_URL + phoneNumber + "/" + codeToSend + "/";

        SecureGet sg = new SecureGet(url, Task.REGISTER_SMS_CODE_TASK, context);

        sg.execute();
    }



    public void sendEmailCode(String codeToSend, Context context, String email){


        // The email and code are placed directly in the path; the reply is handled as
        // REGISTER_EMAIL_CODE_TASK.
        String url = SEND_EMAIL_CODE_URL + email + "/" + codeToSend + "/";

        SecureGet sg = new SecureGet(url, Task.REGISTER_EMAIL_CODE_TASK, context);

        sg.execute();
    }
    public void sendEmailCodeForRenewal(String codeToSend, Context context, String email){


        // Same URL as sendEmailCode, but RENEW_EMAIL_AUTH_TASK makes the reply clear the
        // about-to-expire flag and send the RENEW_EMAIL_AUTH actions.
        String url = SEND_EMAIL_CODE_URL + email + "/" + codeToSend + "/";

        SecureGet sg = new SecureGet(url, Task.RENEW_EMAIL_AUTH_TASK, context);

        sg.execute();
    }

    public void sendEmailCodeForPlan(String codeToSend, String email, Context context){


        // Same URL and task as sendEmailCode, with the email and context arguments in a different
        // order.
        String url = SEND_EMAIL_CODE_URL + email + "/" + codeToSend + "/";

        SecureGet sg = new SecureGet(url, Task.REGISTER_EMAIL_CODE_TASK, context);
        sg.execute();
    }

    public void resendEmailRegistration(Context context, String email){
        //create json

        JSONObject resendEmailJson = new JSONObject();

        try {
            // The body is {"email": email}; a put failure is only printed, and an empty object is
            // then posted.
            resendEmailJson.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SecurePostJsonObject sp = new SecurePostJsonObject(RESEND_EMAIL_URL, Task.RESEND_EMAIL_TASK, context, resendEmailJson);
        sp.execute();
    }

    public void addEmail(Context context, JSONObject jsonObject){
        SecurePostJsonObject sp = new SecurePostJsonObject(ADD_EMAIL_URL, Task.ADD_EMAIL_TASK, context, jsonObject);
        // Runs on the thread pool instead of the serial executor used by execute(), so it does not
        // wait behind other queued requests.
        sp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean deleteEmail(Context context, String id){
        // The email id goes into the path with a trailing slash. The method returns false straight
        // away, and the real outcome comes later as an EMAIL_DELETE broadcast.
        String fullURL = DELETE_EMAIL_URL + id + "/";
        SecureDelete delete = new SecureDelete(fullURL, Task.DELETE_EMAIL_TASK, context);
        delete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    public boolean deleteCreditCard(Context context, String cardId){
        // The card id goes into the path. The boolean is always false, and the outcome comes later
        // as a DELETE_CREDIT_CARD broadcast.
        String fullURL = DELETE_CREDIT_CARD_URL + cardId + "/";
        SecureDelete delete = new SecureDelete(fullURL, Task.DELETE_CREDIT_CARD_TASK, context);
        delete.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    public boolean deletePlan(Context context, String userPlanId){
        // No trailing slash is added after the id. The request is a PUT with an empty JSON body
        // rather than a DELETE, and the result comes as a PLANS_DELETE broadcast.
        String fullURL = DELETE_PLAN_URL + userPlanId;

        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject("{}");
        }catch (Exception e){

        }

        SecurePutJsonObject put = new SecurePutJsonObject(fullURL, Task.DELETE_PLAN_TASK, context, jsonObject);
        put.execute();
        return false;
    }

    public boolean sendErrorMessage(Context context, JSONObject jsonObject){
        // The server's answer is ignored by the ERROR_TASK branch, and the return value is always
        // false.
        SecurePostJsonObject sp = new SecurePostJsonObject(ERROR_URL, Task.ERROR_TASK, context, jsonObject);
        sp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    /**
     * Sends a request to the server to checkout the lock
     * @param context
     * @param checkOutInformation
     * @return
     */
    public boolean checkOut(Context context, CheckOutInformation checkOutInformation) {
        Log.d("DEBUG", "CHECKOUT CALLED");
        // The CHECKOUT_TASK branch reads checkout.getMainActivity(), so this call needs an
        // instance built from a Checkout. The return value is always false; the result goes to the
        // checkout.
        SecurePostJsonObject sp = new SecurePostJsonObject(CHECKOUT_URL, Task.CHECKOUT_TASK, context, checkOutInformation.getCheckOutJsonObject());
        sp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    public boolean unlockCableLock(Context context, CableUnlockInformation cableUnlockInformation) {
        Log.d("DEBUG", "UNLOCK CABLE LOCK CALLED");
        // The unlock code in the reply is passed to checkout.fireSolenoid; the return value is
        // always false.
        SecurePostJsonObject sp = new SecurePostJsonObject(UNLOCK_CABLE_LOCK_URL, Task.UNLOCK_CABLE_LOCK_TASK, context, cableUnlockInformation.getCableUnlockJsonObject());
        sp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;

    }

    public void reportScanInfo(JSONObject scanRecords, Context context) {
        // SecurePostScanRecords does not parse the reply, so REPORT_TASK always receives an empty
        // object.
        SecurePostScanRecords post = new SecurePostScanRecords(REPORT_URL, Task.REPORT_TASK, context, scanRecords);
        post.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Grab all the Station information from the server
     * @param context
     */
    public void getStations(Context context, StationsUpdatedListener stationsUpdatedListener){
        // The listener is stored before the request starts so that the STATIONS_TASK branch can
        // deliver the parsed Stations to it.
        this.stationsUpdatedListener = stationsUpdatedListener;
        SecureGet get = new SecureGet(STATION_URL, Task.STATIONS_TASK, context);
        get.execute();
    }

    /**
     * Posts a JSON object to the server without authentication
     */
    private class PushJsonToCloudTask extends AsyncTask<Void, Integer, Void> {
        JSONObject jsonObjectToSend;
        /**
         * Starts as an empty object, so handlers get an empty object rather than null when the
         * request or the parse fails.
         */
        JSONObject jsonObjectToReturn = new JSONObject();
        String url;
        Task task;
        Context context;
        TaskStatus status = TaskStatus.FAILED;
        int responseCode;

        public PushJsonToCloudTask(JSONObject jsonObjectToSend, String url, Task task, Context context){
            this.jsonObjectToSend = jsonObjectToSend;
            this.url = url;
            this.task = task;
            this.context = context;
            responseCode = -1;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();

            HttpParams httpParameters = new BasicHttpParams();
            // Only the connection attempt is limited to 5000 ms, and only on httpClient2, which
            // sends the request; no read timeout is set here.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpClient httpClient2 = new DefaultHttpClient(httpParameters);
            Log.d("CLOUD", "TASK CALLED");
            try{
                Log.d("DEBUG JSON", jsonObjectToSend.toString());
                HttpPost request = new HttpPost(url);
                StringEntity params =new StringEntity(jsonObjectToSend.toString());
                request.addHeader("Content-Type", "application/json");
                request.setEntity(params);
                HttpResponse httpResponse = httpClient2.execute(request);
                String json_string = EntityUtils.toString(httpResponse.getEntity());
                // A body that is not JSON throws here, before status is set, so the handler sees
                // FAILED with the empty default object.
                jsonObjectToReturn = new JSONObject(json_string);
                Log.d("CLOUD", "END OF TRY, RESPONSE: " + json_string);
                this.status = TaskStatus.OK;

                //TODO: How do we handle errors from server -- 404?, 500?, no internet?

             } catch (Exception e) {
                Log.d("CLOUD", "EXCEPTION: " + e.toString());
                //TODO: Timeout
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            // Runs on the UI thread and passes the real TaskStatus, unlike the Secure* tasks, so
            // the registration branches can tell a network failure from a server rejection.
            handleHttpResponse(task, responseCode, jsonObjectToReturn, context, status);
        }
    }

    /**
     * Posts the stored credentials to the auth endpoint, replaces the local plan, email, payment
     * and user-plan data with the reply, and finally sets the registration state derived from the
     * stored auth status.
     */
    private class AuthCheck extends AsyncTask<Void, Integer, Void> {
        JSONObject jsonObjectToReturn = new JSONObject();
        private String token;
        private String phoneNumber;
        String url;
        Task task;
        int responseCode;
        Context context;
        TaskStatus status = TaskStatus.FAILED;
        public AuthCheck(AuthorizationCheck am, String url, Task task, Context context){
            // The token and phone number are taken from the AuthorizationCheck at construction, on
            // the calling thread, not when the request runs.
            token = am.getAuthToken();
            phoneNumber = am.getPhoneNumber();
            this.url = url;
            this.task = task;
            this.responseCode = -1;
            this.context = context;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            Log.d("CLOUD", "TASK CALLED");
            try{
                String uri = url;
                HttpPost request = new HttpPost(uri);
                // The body is {"user": phone, "token": token}; a JSON error is logged and the
                // request is still sent with whatever was added.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("user", phoneNumber);
                    jsonObject.put("token", token);
                } catch (JSONException e) {
                    Log.d("JSON ERROR", "CHECK OUT JSON CREATION FAILED: " + e);
                }
                request.addHeader("Content-Type", "application/json");
                StringEntity params = new StringEntity(jsonObject.toString());
                request.setEntity(params);
                HttpResponse httpResponse = httpClient.execute(request);
                String json_string = EntityUtils.toString(httpResponse.getEntity());
                Log.d("DEBUG", "AUTH JSON: " + json_string);
                jsonObjectToReturn = new JSONObject(json_string);
                this.status = TaskStatus.OK;

                //TODO: How do we handle errors from server -- 404?, 500?, no internet?
             } catch (Exception e) {
                Log.d("CLOUD", "EXCEPTION: " + e.toString());
                //TODO: Timeout
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            Log.d("Cloud", "responseCode: " + responseCode);
            Log.d("DEBUG", "AUTH RESPONSE JSON: " + jsonObjectToReturn.toString());


            JSONObject user = null;
            JSONObject messageJson = null;
            DatabaseManager manager;
            if(status == TaskStatus.OK) {
                Log.d("AUTH STATUS", "downloading auth status");
                //handle success
                manager = new DatabaseManager(context);

                // The four local tables are cleared only after a parsed reply, so a failed request
                // keeps the old data, while a reply with missing sections leaves those sections
                // empty.
                manager.clearPlans();
                manager.clearEmails();
                manager.clearUserPayments();
                manager.clearUserPlans();



                try {
                    // The message arrives as a string that holds JSON and is parsed a second time
                    // here to reach the user and system sections.
                    String message = jsonObjectToReturn.getString("message");
                    messageJson = new JSONObject(message);
                    user = messageJson.getJSONObject("user");
                    // This local status is the user's authStatus number and hides the task's
                    // TaskStatus field only inside this try block.
                    int status = user.getInt("authStatus");


                    ApplicationSettings.updateAuthStatus(context, status);

                    // An empty user object skips the userInfo lookup, so the stored first and last
                    // names stay unchanged.
                    if(!user.toString().equals("{}")) {
                        JSONObject userInformation = user.getJSONObject("userInfo");
                        saveGeneralUserInformation(context, userInformation);
                    }

                } catch (JSONException e) {

                }

                // Each array has its own try, so a missing emails array does not stop payments or
                // plans from being saved.
                if(user != null) {
                    try {
                        JSONArray userEmails = user.getJSONArray("emails");
                        saveUserEmailInformation(context, userEmails);
                    } catch (JSONException e) {

                    }

                    try {
                        JSONArray usersCreditCards = user.getJSONArray("payment");
                        saveUserPaymentInformation(context, usersCreditCards);
                    } catch (JSONException e) {

                    }

                    try {
                        JSONArray usersPlans = user.getJSONArray("plans");
                        saveUserPlanInformation(context, usersPlans);
                    } catch (JSONException e) {

                    }
                }
                // System plans and system settings sit beside user inside message, so they are
                // saved even when the user object is missing.
                if(messageJson != null){
                    try {
                        JSONArray planArray = messageJson.getJSONArray("plans");
                        saveSystemPlans(context, planArray);
                    } catch (JSONException e) {

                    }
                    try {
                        JSONObject systemObject = messageJson.getJSONObject("system");
                        saveSystemInformation(context, systemObject);
                    }catch (JSONException e){

                    }
                }

            }
            // Runs even when the request failed, in which case the state comes from the auth
            // status saved by an earlier run.
            int authStatus = ApplicationSettings.getAuthStatus(context);
            MainActivity mainActivity = ((MainActivity) context);
            MainActivity.RegistrationState registrationState = AuthStatusParser.getRegistrationStateFromStatus(authStatus, context);
            // The about-to-expire flag is written on every check: true only for
            // EMAIL_AUTH_ABOUT_TO_EXPIRE and false for every other state.
            if(registrationState == MainActivity.RegistrationState.EMAIL_AUTH_ABOUT_TO_EXPIRE){
                ApplicationSettings.setEmailAboutToExpire(context, true);
            }else{
                ApplicationSettings.setEmailAboutToExpire(context, false);
            }
            mainActivity.setRegistrationState(registrationState);
        }
    }


    /**
     * Push user information to the server
     */
    private class SecurePostJsonObject extends AsyncTask<Void, Integer, Void> {
        private JSONObject jsonObjectToPost;
        private JSONObject jsonObjectToReturn;
        String url;
        Task task;
        Context context;
        int responseCode;

        private String token;
        private final String phoneNumber;

        public SecurePostJsonObject(String url, Task task, Context context, JSONObject jsonObjectToPost){

            token = ApplicationSettings.getAuthToken(context);
            phoneNumber = ApplicationSettings.getUserPhoneNumber(context);
            this.jsonObjectToPost = jsonObjectToPost;
            this.url = url;
            this.task = task;

            this.responseCode = -1;
            this.context = context;
            jsonObjectToReturn = new JSONObject();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            Log.d("SecurePost2", "Executed");
            try{
                HttpPost request = new HttpPost(url);

                // The credentials are "phone:token", Base64 encoded with NO_WRAP so that no line
                // break ends up inside the header value.
                String userAndPass = phoneNumber + ":" + token;
                Log.d("SecurePost2", "JSON: " + jsonObjectToPost.toString());
                request.setHeader("Authorization","Basic " +
                                Base64.encodeToString(userAndPass.getBytes(),
                                        Base64.NO_WRAP));


                request.setHeader("Content-Type", "application/json");

                StringEntity params = new StringEntity(jsonObjectToPost.toString());
                request.setEntity(params);
                HttpResponse httpResponse = httpClient.execute(request);
                Log.d("SecurePost2", "URL: " + url);
                Log.d("SecurePost2", "REQUEST: " + request.toString());
                String json_string = EntityUtils.toString(httpResponse.getEntity());
                // If the request or the parse fails, the empty object from the constructor stays,
                // and handlers read it as a reply with no status.
                jsonObjectToReturn = new JSONObject(json_string);
                Log.d("SecurePost2", "END OF TRY, RESPONSE: " + json_string);
            } catch (Exception e) {
                Log.d("SecurePost2 -- ERROR", "EXCEPTION: " + e.toString());
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            Log.d("SecurePost", "DISPOSED");
            // Always reports OK, so a network failure reaches the handler only as an empty
            // response.
            handleHttpResponse(task, responseCode, jsonObjectToReturn, context, TaskStatus.OK);
            //TODO: How do we handle errors from server -- 404?, 500?, no internet?
        }
    }




    /**
     * Push user information to the server
     */
    private class SecurePutJsonObject extends AsyncTask<Void, Integer, Void> {
        private JSONObject jsonObjectToPost;
        private JSONObject jsonObjectToReturn;
        String url;
        Task task;
        Context context;

        private String token;
        private final String phoneNumber;

        public SecurePutJsonObject(String url, Task task, Context context, JSONObject jsonObjectToPost){

            token = ApplicationSettings.getAuthToken(context);
            phoneNumber = ApplicationSettings.getUserPhoneNumber(context);
            this.jsonObjectToPost = jsonObjectToPost;
            this.url = url;
            this.task = task;
            this.context = context;
            jsonObjectToReturn = new JSONObject();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            Log.d("SecurePut", "Executed");
            try{
                HttpPut request = new HttpPut(url);

                String userAndPass = phoneNumber + ":" + token;
                Log.d("SecurePut", "JSON: " + jsonObjectToPost.toString());
                request.setHeader("Authorization", "Basic " + Base64.encodeToString(userAndPass.getBytes(), Base64.NO_WRAP));
                StringEntity params = new StringEntity(jsonObjectToPost.toString());
                request.setEntity(params);
                request.addHeader("Content-Type", "application/json");
                HttpResponse httpResponse = httpClient.execute(request);
                Log.d("SecurePut", "URL: " + url);
                Log.d("SecurePut", "REQUEST: " + request.toString());
                String json_string = EntityUtils.toString(httpResponse.getEntity());
                jsonObjectToReturn = new JSONObject(json_string);
                Log.d("SecurePut", "END OF TRY, RESPONSE: " + json_string);
            } catch (Exception e) {
                Log.d("SecurePut -- ERROR", "EXCEPTION: " + e.toString());
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            Log.d("SecurePost", "DISPOSED");
            handleHttpResponse(task, -1, jsonObjectToReturn, context, TaskStatus.OK);
            //TODO: How do we handle errors from server -- 404?, 500?, no internet?
        }
    }



    /**
     * Push scan records to the server
     */
    private class SecurePostScanRecords extends AsyncTask<Void, Integer, Void> {
        private JSONObject jsonObjectToPost;
        private JSONObject jsonObjectToReturn;
        String url;
        Task task;
        int responseCode;
        Context context;

        private String token;
        private final String phoneNumber;

        public SecurePostScanRecords(String url, Task task, Context context, JSONObject jsonObjectToPost){
            Log.d("SecurePost", "Constructed");
            token = ApplicationSettings.getAuthToken(context);
            phoneNumber = ApplicationSettings.getUserPhoneNumber(context);
            this.jsonObjectToPost = jsonObjectToPost;
            this.url = url;
            this.task = task;

            this.responseCode = -1;
            this.context = context;
            jsonObjectToReturn = new JSONObject();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            Log.d("SecurePost", "Executed");
            try{
                HttpPost request = new HttpPost(url);

                String userAndPass = phoneNumber + ":" + token;
                Log.d("SecurePost", "JSON: " + jsonObjectToPost.toString());

                request.addHeader("Authorization","Basic " +
                        Base64.encodeToString(userAndPass.getBytes(),
                                Base64.NO_WRAP));

                StringEntity params = new StringEntity(jsonObjectToPost.toString());
                request.setEntity(params);
                request.addHeader("Content-Type", "application/json");
                HttpResponse httpResponse = httpClient.execute(request);
                Log.d("SecurePost", "URL: " + url);
                Log.d("SecurePost", "REQUEST: " + request.toString());
                Log.d("SecurePost", "REQUEST HEADERS: " + Arrays.toString(request.getHeaders("Content-Type")));
                String json_string = EntityUtils.toString(httpResponse.getEntity());
                Log.d("SecurePost", "END OF TRY, RESPONSE: " + json_string);
            } catch (Exception e) {
                Log.d("SecurePost -- ERROR", "EXCEPTION: " + e.toString());
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            Log.d("SecurePost", "DISPOSED");
            handleHttpResponse(task, responseCode, jsonObjectToReturn, context, TaskStatus.OK);
            //TODO: How do we handle errors from server -- 404?, 500?, no internet?
        }
    }

    /**
     * Authenticated GET. jsonObjectToReturn stays null unless the body parses, so handlers for GET
     * tasks receive null after a failed request.
     */
    private class SecureGet extends AsyncTask<Void, Integer, Void>{
        JSONObject jsonObjectToReturn;
        private String token;
        private final String phoneNumber;
        String url;
        Task task;
        int responseCode;
        Context context;
        public SecureGet(String url, Task task, Context context){
            token = ApplicationSettings.getAuthToken(context);
            phoneNumber = ApplicationSettings.getUserPhoneNumber(context);
            this.url = url;
            this.task = task;
            this.responseCode = -1;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            Log.d("SecureGet", "Executed");
            try{
                HttpGet request = new HttpGet(url);

                String userAndPass = phoneNumber + ":" + token;
                request.setHeader("Authorization", "Basic " + Base64.encodeToString(userAndPass.getBytes(), Base64.NO_WRAP));
                HttpResponse httpResponse = httpClient.execute(request);
                Log.d("SecureGet", "URL: " + url);
                String json_string = EntityUtils.toString(httpResponse.getEntity());
                Log.d("SecureGet", "END OF TRY, RESPONSE: " + json_string);
                jsonObjectToReturn = new JSONObject(json_string);
            } catch (Exception e) {
                Log.d("SecureGet -- ERROR", "EXCEPTION: " + e.toString());
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            Log.d("SecureGet", "DISPOSED");
            handleHttpResponse(task, responseCode, jsonObjectToReturn, context, TaskStatus.OK);
        }
    }


    /**
     * Authenticated DELETE with the same null-on-failure behaviour as SecureGet, which is why the
     * DELETE_EMAIL_TASK branch checks for null.
     */
    private class SecureDelete extends AsyncTask<Void, Integer, Void>{
        JSONObject jsonObjectToReturn;
        private String token;
        private final String phoneNumber;
        String url;
        Task task;
        int responseCode;
        Context context;
        public SecureDelete(String url, Task task, Context context){
            token = ApplicationSettings.getAuthToken(context);
            phoneNumber = ApplicationSettings.getUserPhoneNumber(context);
            this.url = url;
            this.task = task;
            this.responseCode = -1;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            Log.d("SecureGet", "Executed");
            try{
                HttpDelete request = new HttpDelete(url);

                String userAndPass = phoneNumber + ":" + token;

                request.setHeader("Authorization", "Basic " + Base64.encodeToString(userAndPass.getBytes(), Base64.NO_WRAP));
                HttpResponse httpResponse = httpClient.execute(request);

                String json_string = EntityUtils.toString(httpResponse.getEntity());
                Log.d("SecureDelete", "END OF TRY, RESPONSE: " + json_string);
                jsonObjectToReturn = new JSONObject(json_string);
            } catch (Exception e) {
                Log.d("SecureDelete -- ERROR", "EXCEPTION: " + e.toString());
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            Log.d("SecureDelete", "DISPOSED");
            handleHttpResponse(task, responseCode, jsonObjectToReturn, context, TaskStatus.OK);
        }
    }

    /**
     * Disables the button on the UI thread in onPreExecute, sleeps sleepTime milliseconds in the
     * background, and re-enables it in onPostExecute; an interrupt ends the wait early.
     */
    private class DisableButtonForSetTimeAsyncTask extends AsyncTask<Void, Integer, Void>{

        private Button buttonToDisable;
        private long sleepTime;

        public DisableButtonForSetTimeAsyncTask(Button buttonToDisable, long sleepTime){
            this.buttonToDisable = buttonToDisable;
            this.sleepTime = sleepTime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("DEBUG", "RESEND BUTTON DISABLED");
            buttonToDisable.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            Log.d("DEBUG", "RESEND BUTTON ENABLED");
            buttonToDisable.setEnabled(true);
        }
    }

    private void buildErrorFragmentFactory(String headingMessage, String mainContent){
        // Works only when the context field holds a MainActivity, so instances built from a
        // Checkout never show the error fragment through it.
        if(context instanceof MainActivity) {
            ((MainActivity) context).hideProgressDialog();
            ErrorFragmentFactory.build((MainActivity) context, ErrorFragmentFactory.LOADING_FRAGMENT, headingMessage, mainContent);
        }
    }

    /**
     * Function to save the system plans retrenched from the server to the DatabaseManager
     * @param context - the activity context
     * @param plans - the JSONArray of all the system plans
     */

    private void saveSystemPlans(Context context, JSONArray plans){

        // Each plan is parsed in its own try, so a plan missing any field is skipped and the rest
        // are still added through Plan.addToDatabase.
        Log.d("MEMBERSHIPS", plans.length() + " PLANS FOUND");
        for(int y = 0; y < plans.length(); y++) {

            try {
                JSONObject planJsonObject = plans.getJSONObject(y);

                ArrayList<String> emails = new ArrayList<>();
                JSONArray validEmails = null;
                // getJSONArray throws when validEmails is missing, so such a plan goes to the
                // catch and is skipped instead of being saved with no emails.
                validEmails = planJsonObject.getJSONArray("validEmails");
                if(validEmails != null){
                    for(int i = 0; i < validEmails.length(); i++){
                        emails.add(validEmails.get(i).toString());
                    }
                }


                // The empty string, 0 and 0L arguments fill constructor positions that the reply
                // does not supply.
                Plan p = new Plan(
                        planJsonObject.getInt("id"),
                        planJsonObject.getInt("freePeriodRefill"),
                        planJsonObject.getInt("state"),
                        planJsonObject.getInt("maxRentals"),
                        planJsonObject.getInt("cost"),
                        planJsonObject.getInt("rentalBasePrice"),
                        planJsonObject.getInt("rentalRate"),
                        planJsonObject.getString("duration"),
                        planJsonObject.getLong("gracePeriod"),
                        planJsonObject.getString("freePeriodRefillPeriod"),
                        planJsonObject.getLong("rentalIncrement"),
                        "",
                        planJsonObject.getString("description"),
                        planJsonObject.getString("name"),
                        0,
                        planJsonObject.getInt("freePeriodsPerTrip"),
                        0L,
                        planJsonObject.getString("expiration"),
                        planJsonObject.getBoolean("emailAuthRequired"),
                        planJsonObject.getBoolean("adminAuthRequired"),
                        emails
                );
                Plan.addToDatabase(p, context);
            } catch (Exception e) {


            }
        }
    }

    /**
     * Function to save the general user details retrenched from the server to the application settings
     * @param context - the activity context
     * @param jsonObject - the JSONObject all the users user details
     */
    private void saveGeneralUserInformation(Context context, JSONObject jsonObject){
        String firstName, lastName;


        // If either name is missing, both are stored as empty strings, so a half-filled name is
        // never kept.
        try {
            firstName = jsonObject.getString("firstName");
            lastName = jsonObject.getString("lastName");
        } catch (JSONException e) {
            firstName = "";
            lastName = "";
            Log.e("PARSE ERROR", "ERROR PARSING USER INFROMATION");
        }

        ApplicationSettings.setUserFirstName(context, firstName);
        ApplicationSettings.setUserLastName(context, lastName);
    }

    /**
     * Function to save to the DatabaseManager the rental history that the server returned.
     * @param context -- the instance context
     * @param rentals -- the rental history entries
     */
    private void saveRentalHistoryInformation(Context context, JSONArray rentals){
        // Builds the full history list and stores it with ApplicationSettings.setRentalHistory;
        // entries that fail to parse are logged and left out, and an empty list is still stored.
        ArrayList<RentalHistoryEntry> rentalHistoryEntries = new ArrayList<>();
        for(int y = 0; y < rentals.length(); y++) {

            RentalHistoryEntry rentalHistoryEntry;
            try {
                JSONObject jsonObject = rentals.getJSONObject(y);

                String startTimeAsString = jsonObject.getString("startTime");
                String endTimeAsString = jsonObject.getString("endTime");

                long startTime;
                long endTime = -1;

                // Times look like "Mon, 01 Jan 2000 00:00:00 +0000": English weekday and month
                // names with a numeric zone; Locale.ENGLISH keeps the names parseable whatever the
                // device language.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                Date date = simpleDateFormat.parse(startTimeAsString);

                startTime = date.getTime();

                // An end time of "null", in any case, marks an open rental and leaves endTime at
                // -1.
                if(!endTimeAsString.equalsIgnoreCase("null")){
                    Date endTimeDate = simpleDateFormat.parse(endTimeAsString);
                    endTime = endTimeDate.getTime();
                }

                int endStation = 0;

                // A missing or non-numeric endStation leaves 0, which an open rental's entry can
                // carry.
                try{
                    endStation = jsonObject.getInt("endStation");
                }catch (Exception e){

                }

                rentalHistoryEntry = new RentalHistoryEntry(Integer.toString(jsonObject.getInt("id")),
                        jsonObject.getString("lock"),
                        startTime,
                        jsonObject.getInt("startStation"),
                        endTime,
                        endStation,
                        jsonObject.getDouble("chargeAmount"),
                        jsonObject.getInt("bikeNum"));
                rentalHistoryEntries.add(rentalHistoryEntry);
            } catch (Exception e) {
                Log.e("PARSE ERROR", "ERROR PARSING RENTAL HISTORY INFORMATION");
            }
        }
        ApplicationSettings.setRentalHistory(context, rentalHistoryEntries);
    }

    /**
     * Function to save the user email detailes retrenched from the server to the DatabaseManager
     * @param context - the activity context
     * @param emails - the JSONArray of all the users emails
     */
    private void saveUserEmailInformation(Context context, JSONArray emails){
        // Each entry needs all four fields or it is logged and skipped; the resulting list,
        // possibly empty, replaces the stored emails through ApplicationSettings.
        ArrayList<UserEmail> userEmailsArray = new ArrayList<>();
        for(int y = 0; y < emails.length(); y++) {
            UserEmail userEmail;
            try {
                JSONObject emailObject = emails.getJSONObject(y);

                userEmail = new UserEmail(emailObject.getBoolean("emailAuthorized"),
                        emailObject.getString("email"),
                        emailObject.getString("emailedLastAuthed"),
                        emailObject.getString("emailAuthCreated"));
                userEmailsArray.add(userEmail);
            } catch (JSONException e) {
                Log.e("PARSE ERROR", "ERROR PARSING USER EMAIL INFROMATION");
            }
        }
        ApplicationSettings.setUsersEmails(context, userEmailsArray);
    }

    /**
     * Function to save the user payment information retrenched from the server to the DatabaseManager
     * @param context - the activity context
     * @param creditCards - the JSONArray of all the users credit cards
     */
    private void saveUserPaymentInformation(Context context, JSONArray creditCards){
        // Each card needs all eight fields or it is skipped; the list is stored through
        // ApplicationSettings.setUsersPaymentInformation even when empty.
        ArrayList<UserPayment> usersPayments = new ArrayList<>();
        for(int y = 0; y < creditCards.length(); y++) {
            UserPayment userPayment;
            try {
                JSONObject paymentObject = creditCards.getJSONObject(y);
                userPayment = new UserPayment(paymentObject.getInt("id"),
                        paymentObject.getString("stripeCreditCard"),
                        paymentObject.getInt("cardLast4"),
                        paymentObject.getInt("expMonth"),
                        paymentObject.getInt("expYear"),
                        paymentObject.getString("brand"),
                        paymentObject.getLong("phone"),
                        paymentObject.getInt("status"));
                usersPayments.add(userPayment);

            } catch (JSONException e) {
                Log.e("PARSE ERROR", "ERROR PARSING USER CREDIT CARD INFROMATION");
            }
        }
        ApplicationSettings.setUsersPaymentInformation(context, usersPayments);
    }

    /**
     * Function to save the user plans retrenched from the server to the DatabaseManager
     * @param context - the activity context
     * @param plans - the JSONArray of all the users plans
     */
    private void saveUserPlanInformation(Context context, JSONArray plans){
        // A missing freePeriodBalance defaults to 0 instead of dropping the plan; any other
        // missing field drops that plan. The resulting list goes to
        // ApplicationSettings.setUsersPlans.
        ArrayList<UserPlan> userPlans = new ArrayList<>();
        for(int y = 0; y < plans.length(); y++) {
            UserPlan userPlan;
            int freePeriodBalance;
            JSONObject planObject = null;
            try {
                planObject = plans.getJSONObject(y);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                freePeriodBalance = planObject.getInt("freePeriodBalance");
            } catch (JSONException e) {
                freePeriodBalance = 0;
            }
            try {
                userPlan = new UserPlan(
                        planObject.getString("planSelectedOn"),
                        planObject.getInt("planId"),
                        planObject.getInt("planStatus"),
                        planObject.getString("planPurchasedOn"),
                        planObject.getInt("id"),
                        freePeriodBalance,
                        planObject.getString("lastFreePeriodRefill"),
                        planObject.getBoolean("selected"));
                userPlans.add(userPlan);
            }catch (JSONException e) {
                Log.e("PARSE ERROR", "ERROR PARSING USER INFROMATION");
            }
        }
        ApplicationSettings.setUsersPlans(context, userPlans);
    }

    private void saveSystemInformation(Context context, JSONObject jsonObject){
        // The three settings are read in one try, so if any of them is missing all three take
        // defaults: cable unlock off, billing on, auth status 0.
        try {
            ApplicationSettings.setCableUnlockSupported(context, jsonObject.getBoolean("cableUnlock"));
            ApplicationSettings.updateBillingEnabled(context, jsonObject.getBoolean("billing"));
            ApplicationSettings.setSystemAuthStatus(context, jsonObject.getInt("autoAuth"));
        } catch (JSONException e) {
            ApplicationSettings.setCableUnlockSupported(context, false);
            ApplicationSettings.updateBillingEnabled(context, true);
            ApplicationSettings.setSystemAuthStatus(context, 0);
            Log.e("PARSE ERROR", "ERROR PARSING USER INFROMATION");
        }
        try {
            // Missing on or off hours store empty strings for both.
            ApplicationSettings.setOnHours(context, jsonObject.getString("onHours"));
            ApplicationSettings.setOffHours(context, jsonObject.getString("offHours"));
        } catch (JSONException e) {
            ApplicationSettings.setOnHours(context, "");
            ApplicationSettings.setOffHours(context, "");
        }

        try {
            // A missing validEmails array is only printed, and nothing is saved for it.
            ApplicationSettings.saveValidSystemEmails(context, jsonObject.getJSONArray("validEmails"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * TODO: move all error messages into xml, and not hard coded in places
     */
    private void showTooManyOpenRentalsMessage(){
        AlertDialog.Builder builder;
        AlertDialog alert;
        // The dialog is built on mainActivity, so it needs an instance whose constructor set that
        // field; the OK button only closes the dialog.
        builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Unlock Error");
        builder.setMessage(R.string.Youhavereachedthemaximumnumberofrentalsyoucanhaveopenatonetime);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do Nothing
            }
        });

        alert = builder.create();

        alert.show();
    }

    private void showStationClosedMessage(String errorMessage){
        AlertDialog.Builder builder;
        AlertDialog alert;
        // The title comes from a string resource, while the message is the server's text passed in
        // from the checkout branch.
        builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(mainActivity.getString(R.string.SystemClosed));
        builder.setMessage(errorMessage);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do Nothing
            }
        });

        alert = builder.create();

        alert.show();
    }

    private void showCustomErrorMessage(String title, String errorMessage){
        AlertDialog.Builder builder;
        AlertDialog alert;
        // Used for the checkout plan error and the registration errors; the title and message are
        // supplied by the caller.
        builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(title);
        builder.setMessage(errorMessage);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do Nothing
            }
        });

        alert = builder.create();

        alert.show();
    }
}
