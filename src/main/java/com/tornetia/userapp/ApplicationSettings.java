/*
 * Keeps the user's account, plan, device and display settings as key/value entries in one private
 * SharedPreferences file named by sharedPrefsName. Each preference method opens that file, then
 * either reads one key with a fallback default or writes one or more keys and commits
 * synchronously. List data such as plans, cards, emails and rental history goes through a new
 * DatabaseManager instead, so the selected-plan, valid-plan, valid-card and user-email checks
 * query the database on every call. The JSON builders read stored values back to form request
 * bodies. updateSettings should run before getDefaultMapCenter, which otherwise returns 0,0.
 */
package com.tornetia.userapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.tornetia.userapp.DatabaseObjects.RentalHistoryEntry;
import com.tornetia.userapp.DatabaseObjects.UserEmail;
import com.tornetia.userapp.DatabaseObjects.UserPayment;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.cloud.AuthorizationCheck;
import com.tornetia.userapp.cloud.UserRegistrationWrapper;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationSettings {
	/**
	 * Key of the int auth status written by updateAuthStatus; getAuthStatus returns -1 when it was
	 * never written, which keeps "unset" apart from any stored status.
	 */
	public static final String authStatusField = "authStatus";
	
	/**
	 * Fallback returned by getAuthToken when no token is stored, so callers compare against this
	 * constant rather than an empty string.
	 */
	public static final String noAuthValue = "NOAUTH";
	
	/*Use for AUTH TOKEN editor reference*/
	public static final String authTokenKey  = "AUTH_TOKEN";
	
	/**
	 * Key of the push registration id, which the request builders also send under the deviceId
	 * JSON key.
	 */
	public static final String GCM_REG_ID = "GCMREGID";
	/**
	 * Every preference method here opens the file with this name; changing it makes all earlier
	 * stored values unreachable.
	 */
	public static final String sharedPrefsName = "A2B_BIKESHARE";
	/**
	 * The key strings below are the names values are saved under, so renaming one loses what was
	 * saved under the old name.
	 */
	private static final String ccLast4Field = "cardLast4";
	private static final String expYearField = "cardYear";
	private static final String expMonthField = "cardMonth";
	/**
	 * Used only as a JSON key in getUpdateUserCreditCardInformationJsonObject; nothing is stored
	 * under it here.
	 */
	private static final String stripeTokenField = "stripeToken";
	/**
	 * phoneNumberField, firstNameField, lastNameField, emailField and planField double as JSON
	 * keys in the update request bodies, so a change here also changes what is sent.
	 */
	private static final String phoneNumberField = "phoneNumber";
	private static final String firstNameField = "firstName";
	private static final String lastNameField = "lastName";
	private static final String emailField = "email";
	private static final String planField = "plan";
	private static final String activePlanField = "activePlan";
    /**
     * Holds the current settings version, 0 until updateVersionSuccessful first writes it.
     */
    public static final String settingsVersionNumber = "version";
    /**
     * Read by updateVersionSuccessful as the version number to promote to settingsVersionNumber.
     */
    private static final String pendingVersionNumber = "pendingVersionNumber";
	private static final String signUpComplete = "signupComplete";
	private static final String darkThemeEnabled = "darkTheme";
    private static final String LEARNED_DRAWER = "drawer";
    private static final String billingEnabled = "billing";
    private static final String CABLE_UNLOCK = "cableUnlock";
    private static final String EMAIL = "email";
    /**
     * PHONE_NUMBER and DEVICE_ID are JSON keys for request bodies, separate from the stored
     * phoneNumberField and GCM_REG_ID keys.
     */
    private static final String PHONE_NUMBER = "phone";
    private static final String DEVICE_ID = "deviceId";
    /**
     * On and off hours are stored and returned as raw strings, with no parsing, and are "" when
     * unset.
     */
    private static final String onHoursField = "onHours";
    private static final String offHoursField = "offHours";
	/**
	 * Separate from authStatusField; getSystemAuthStatus falls back to 0 rather than -1.
	 */
	private static final String systemAuthStatusField = "systemAuthStatus";
	private static final String emailAboutToExpireField = "emaulAboutToExpire";
	private static final String userSkippedEmailRenewField = "userSkippedEmailRenew";
	/**
	 * Holds the comma-joined list built by saveValidSystemEmails.
	 */
	private static final String validEmailsListField = "validEmailsList";
	/**
	 * getShouldUsePushNotifications falls back to true, so push stays on unless false was stored.
	 */
	private static final String pushNotifyEnabled = "push";
	/**
	 * These three public keys are written by updateSettings; latitude and longitude are stored as
	 * floats and widened to double when read.
	 */
	public static final String defaultLatitude = "defaultLat";
	public static final String defaultLongitude = "defaultLon";
	public static final String defaultMapZoom = "defaultZoom";
	public static final String INCOMING_GCM_MESSAGE = "incMessage";
	

	/**
	 * Seeds theme and map defaults from string resources. parseBoolean gives true only for "true"
	 * in any letter case, and parseFloat throws on a non-numeric resource before commit, so
	 * nothing is saved in that case. The zoom is reset to 14 on every call, overwriting any stored
	 * zoom.
	 */
	public static void updateSettings(Context context){
		SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();

        boolean isDarkTheme = Boolean.parseBoolean(context.getString(R.string.dark_text_theme));
        editor.putBoolean(darkThemeEnabled, isDarkTheme);

        // Float keeps about seven significant digits, so coordinates lose precision beyond that
        // when stored.
        Float defaultLatitudeVal = Float.parseFloat(context.getString(R.string.starting_lat));
        Float defaultLongitudeVal = Float.parseFloat(context.getString(R.string.starting_long));
        editor.putFloat(defaultLatitude, defaultLatitudeVal);
        editor.putFloat(defaultLongitude, defaultLongitudeVal);
        editor.putInt(defaultMapZoom, 14);
        
		//commit
		editor.commit();
	}
	
	/**
	 * Joins the array into one string, each entry written as a space, the address and a comma,
	 * with the last comma dropped: ["a@x","b@y"] becomes " a@x, b@y", so readers must trim each
	 * part. An empty array stores "", replacing any earlier list, and entries whose getString
	 * fails are skipped after the stack trace is printed.
	 */
	public static void saveValidSystemEmails(Context context, JSONArray validEmails){
		//create comma seperated string to keep as pref srttings
		String saveString = "";
		StringBuilder sb = new StringBuilder();
		// The length check keeps deleteCharAt from running on an empty builder.
		if(validEmails.length()>0){
			for(int i = 0; i<validEmails.length(); i++){
				String email;
				try {
					email = validEmails.getString(i);
					sb.append(" "+email+",");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			//delete last comma
			sb.deleteCharAt(sb.length()-1);
			saveString = sb.toString();
		}
		//save to application settings
		SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		editor.putString(validEmailsListField, saveString);
		editor.commit();
	}

    /**
     * Written here and read by billingSupported, which defaults to false.
     */
    public static void updateBillingEnabled(Context context, boolean isEnabled) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putBoolean(billingEnabled, isEnabled);
        editor.commit();
    }

	/**
	 * Writes all four name and contact fields in one commit. With SharedPreferences, a null string
	 * value removes the key, so the matching getter then returns "".
	 */
	public static void updateUserRegistrationInformation(Context context, UserRegistrationWrapper regWrapper) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();

        editor.putString(firstNameField, regWrapper.getFirstName());
        editor.putString(lastNameField, regWrapper.getLastName());
        editor.putString(emailField, regWrapper.getEmail());
        editor.putString(phoneNumberField, regWrapper.getPhoneNumber());
        
        editor.commit();
	}
	
	/**
	 * Before updateSettings has run, both keys are missing and the center is 0,0.
	 */
	public static LatLng getDefaultMapCenter(Context context){
		SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		double latitude = sharedPref.getFloat(defaultLatitude, 0);
		double longitude = sharedPref.getFloat(defaultLongitude, 0);
		
		LatLng center = new LatLng(latitude, longitude);
		return center;
	}

	/**
	 * Called by setUsersPlans for each selected plan; getActivePlanId reads the value back.
	 */
	public static void updateActivePlan(Context context, int activePlanId) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putInt(activePlanField, activePlanId);
        editor.commit();
	}

    /**
     * Run only after the pending version's changes are fully applied. If no pending number was
     * stored, the current version stays as it is.
     */
    public static void updateVersionSuccessful(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();

        //promote the pending version number to the current settings version number
        int pendingVersion = sharedPref.getInt(pendingVersionNumber, sharedPref.getInt(settingsVersionNumber, 0));
        editor.putInt(settingsVersionNumber, pendingVersion);

        editor.commit();
    }
    
    public static void updateAuthStatus(Context context, int newAuthStatus) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putInt(authStatusField, newAuthStatus);
        editor.commit();
	}

	/**
	 * The default 14 matches the zoom that updateSettings stores.
	 */
	public static int getDefaultMapZoom(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return sharedPref.getInt(defaultMapZoom, 14);
	}
	
	public static int getSystemAuthStatus(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getInt(systemAuthStatusField, 0);
	}

	/**
	 * Reads the plan list from the database on each call and returns the id of the first plan
	 * flagged as selected, in the order getUserPlanList returns them, or 0 for none or an empty
	 * list. getActivePlanId instead reads the stored preference.
	 */
	public static int getSelectedPlanId(Context context){
		int returnVal = 0;
		DatabaseManager dbHelp = new DatabaseManager(context);
		//locate users plans
		ArrayList<UserPlan> plans = dbHelp.getUserPlanList();
		
		//return the active plan id based on the plans return
		for(UserPlan myPlan : plans){
			if(myPlan.isSelected())
				return myPlan.getId();
		}
		//default return 0
		return returnVal;
	}
	
	/**
	 * -1 means no status was ever stored.
	 */
	public static int getAuthStatus(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getInt(authStatusField, -1);
	}

	/**
	 * Returns the string exactly as saveValidSystemEmails stored it, leading spaces included, or
	 * "" when unset.
	 */
	public static String getValidEmailString(Context context){
		SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		return sharedPref.getString(validEmailsListField, "");
	}

    public static String getUserFirstName(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getString(firstNameField, "");
    }

    public static String getOnHours(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getString(onHoursField, "");
    }

    public static String getOffHours(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getString(offHoursField, "");
    }
    
    public static boolean getShouldUsePushNotifications(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(pushNotifyEnabled, true);
    }

    /**
     * Defaults to false, so the drawer counts as not learned until setDrawerLearned stores true.
     */
    public static boolean getDrawerLearned(Context context){
        //get shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        boolean learned = sharedPref.getBoolean(LEARNED_DRAWER, false);
        return learned;
    }
    
    /**
     * Defaults to false until setCableUnlockSupported stores true.
     */
    public static boolean cableUnlockSupported(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(CABLE_UNLOCK, false);
    }

    public static boolean billingSupported(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(billingEnabled, false);
    }

    public static String getUserLastName(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getString(lastNameField, "");
    }

    /**
     * Reads the database email list rather than the emailField preference written by setUserEmail
     * and updateUserRegistrationInformation. It returns the first entry's address; an empty list
     * throws IndexOutOfBoundsException, and that or any other failure is caught, giving "".
     */
    public static String getUserEmail(Context context) {
        ArrayList<UserEmail> uEmails = getUserEmails(context);
        String emailReturn = "";
        try {
            UserEmail email1 = uEmails.get(0);
            emailReturn = email1.getEmail();
        } catch(Exception e) {
           //no email
        }
        return emailReturn;
    }

    public static String getUserPhoneNumber(Context context) {
        // Only this getter checks for a null context and returns "" for it; the other getters call
        // getSharedPreferences on the context directly.
        if(context != null) {
            SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
            return sharedPref.getString(phoneNumberField, "");
        } else {
            return "";
        }
    }

    public static boolean getSignupCompelete(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(signUpComplete, false);
    }

    /**
     * Returns noAuthValue, not "", when no token is stored.
     */
    public static String getAuthToken(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getString(authTokenKey, noAuthValue);
    }

    public static String getGcmRegId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getString(GCM_REG_ID, "");
    }

    /**
     * Card details fall back to "" for the last four digits and 0 for the expiry year and month.
     */
    public static String getCardLast4(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getString(ccLast4Field, "");
    }

    public static int getExpYear(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getInt(expYearField, 0);
    }

    public static int getExpMonth(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getInt(expMonthField, 0);
    }

    /**
     * planField and activePlanField are separate keys: this reads the value from setPlanId that
     * the plan update body sends, while getActivePlanId reads the one set by updateActivePlan.
     */
    public static int getPlanId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getInt(planField, 0);
    }

    public static int getActivePlanId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getInt(activePlanField, 0);
    }

    public static boolean getDarkThemeEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(darkThemeEnabled, false);
    }
    
    public static boolean getEmailAboutToExpire(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(emailAboutToExpireField, false);
    }
    
    public static boolean getUserSkippedEmailRenew(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(userSkippedEmailRenewField, false);
    }

    /**
     * Sends "es" when the default locale's language starts with "es" and "en" for any other: es_MX
     * gives "es", fr_FR gives "en". deviceType is always 1. A JSONException is caught, so the
     * object may come back with only the fields put before it.
     */
    public static JSONObject getExistingUserInformationJson(Context context) {
        String language = "en";
        if(Locale.getDefault().getLanguage().startsWith("es")) {
            language = "es";
        }

        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put(PHONE_NUMBER, getUserPhoneNumber(context));
            returnObject.put(DEVICE_ID, getGcmRegId(context));
            returnObject.put("deviceType", 1);
            returnObject.put("language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObject;
    }

    /**
     * Pairs the stored phone number with the stored token; the token is noAuthValue if none was
     * saved.
     */
    public static AuthorizationCheck getAuthorizationCheck(Context context) {
        AuthorizationCheck aCheck = new AuthorizationCheck(getUserPhoneNumber(context), getAuthToken(context));
        return aCheck;
    }

    public static void setSignupComplete(Context context, boolean isComplete) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putBoolean(signUpComplete, isComplete);
        editor.commit();
    }

    public static void setCableUnlockSupported(Context context, boolean supported) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        Editor editor = sharedPref.edit();
        editor.putBoolean(CABLE_UNLOCK, supported);
        editor.commit();
    }

    public static void setUserPhoneNumber(Context context, String phone) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putString(phoneNumberField, phone);

        //commit
        editor.commit();
    }

    public static void setSystemAuthStatus(Context context, int newStatus){
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putInt(systemAuthStatusField, newStatus);

        //commit
        editor.commit();
    }
    
    public static void setEmailAboutToExpire(Context context, boolean isEmailExpire){
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putBoolean(emailAboutToExpireField, isEmailExpire);

        //commit
        editor.commit();
    }
    
    public static void setUserSkippedEmailRenew(Context context, boolean skipped){
    	 SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
    	 
    	 Editor editor = sharedPref.edit();

    	 editor.putBoolean(userSkippedEmailRenewField, skipped);

         //commit
         editor.commit();
    }

    public static void setUserFirstName(Context context, String firstName) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putString(firstNameField, firstName);

        //commit
        editor.commit();
    }

    public static void setOnHours(Context context, String hours) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putString(onHoursField, hours);

        //commit
        editor.commit();
    }

    public static void setOffHours(Context context, String hours) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putString(offHoursField, hours);

        //commit
        editor.commit();
    }

    public static void setUserLastName(Context context, String lastName) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putString(lastNameField, lastName);

        //commit
        editor.commit();
    }

    /**
     * Writes the preference key only; getUserEmail and getUpdateUserInformationJsonObject take the
     * address from the database list instead.
     */
    public static void setUserEmail(Context context, String userEmail) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putString(emailField, userEmail);

        //commit
        editor.commit();
    }

    public static void setGcmRegId(Context context, String gcmRegId) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putString(GCM_REG_ID, gcmRegId);

        //commit
        editor.commit();
    }

    /**
     * Read back by getAuthToken and so by getAuthorizationCheck.
     */
    public static void setAuthToken(Context context, String authToken) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();

        editor.putString(authTokenKey, authToken);

        //commit
        editor.commit();
    }

    public static void setPlanId(Context context, int planId) {
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        Editor editor = sharedPref.edit();
        editor.putInt(planField, planId);

        //finish edits
        editor.commit();
    }

    public static void setDrawerLearned(Context context, boolean learnedDrawer){
        //get shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        //get objecteditor
        Editor editor = sharedPref.edit();
        editor.putBoolean(LEARNED_DRAWER, learnedDrawer);
        editor.commit();
    }

    /**
     * Carries only the phone number and device id, under the PHONE_NUMBER and DEVICE_ID keys.
     */
    public static JSONObject getResendSmsJson(Context context) {
        JSONObject returnObj = new JSONObject();
        try {
            returnObj.put(PHONE_NUMBER, getUserPhoneNumber(context));
            returnObj.put(DEVICE_ID, getGcmRegId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    /**
     * The body uses the stored key names as JSON keys; email comes from the first database entry
     * through getUserEmail, not from the emailField preference.
     */
    public static JSONObject getUpdateUserInformationJsonObject(Context context) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put(firstNameField, getUserFirstName(context));
            returnObject.put(lastNameField, getUserLastName(context));
            returnObject.put(emailField, getUserEmail(context));
            returnObject.put(phoneNumberField, getUserPhoneNumber(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObject;
    }

    /**
     * Sends the value stored by setPlanId, or 0 if none was stored.
     */
    public static JSONObject getUpdateUserPlanInformationJsonObject(Context context) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put(planField, getPlanId(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObject;
    }

    /**
     * The token is placed in the body only and is never saved to preferences.
     */
    public static JSONObject getUpdateUserCreditCardInformationJsonObject(Context context, String stripeToken) {
        JSONObject returnObject = new JSONObject();
        try {
            returnObject.put(stripeTokenField, stripeToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnObject;
    }

    public static ArrayList<UserPayment> getUsersCards(Context context) {
        DatabaseManager dbHelp = new DatabaseManager(context);
        ArrayList<UserPayment> userPaymentList = dbHelp.getPaymentList();

        return userPaymentList;
    }

    public static ArrayList<UserPlan> getUsersPlans(Context context) {
        DatabaseManager dbHelp = new DatabaseManager(context);
        ArrayList<UserPlan> userPlans = dbHelp.getUserPlanList();

        return userPlans;
    }
    
    public static ArrayList<UserEmail> getUserEmails(Context context) {
    	DatabaseManager dbHelp = new DatabaseManager(context);
    	ArrayList<UserEmail> uEmails = dbHelp.getEmailList();
    	
    	return uEmails;
    }

    /**
     * Adds each entry through DatabaseManager; nothing is removed here first.
     */
    public static void setRentalHistory(Context context, ArrayList<RentalHistoryEntry> rhe) {
        DatabaseManager dbHelp = new DatabaseManager(context);
        for(RentalHistoryEntry entry : rhe) {
            dbHelp.addRentalHistoryEntry(entry);
        }
    }

    public static void setUsersEmails(Context context, ArrayList<UserEmail> email) {
    	DatabaseManager dbHelp = new DatabaseManager(context);
        for(UserEmail eEntry : email) {
            dbHelp.addEmail(eEntry);
        }
    }

    /**
     * Adds without clearing first. The selected flag on these plans is what getSelectedPlanId and
     * getActivePlanPurchaseId read; the selected plan is also stored as the active plan.
     */
    public static void setUsersPlans(Context context, ArrayList<UserPlan> plans) {
        Log.d("DBERROR","SET USERS PLANS");
        DatabaseManager dbHelp = new DatabaseManager(context);
        for(UserPlan plan : plans) {
            dbHelp.addUserPlan(plan);
            // Each selected plan overwrites the stored active plan with its own commit, so with
            // several selected plans the last one in the list is what getActivePlanId returns.
            if(plan.isSelected()) updateActivePlan(context, plan.getId());
        }
    }

    public static void setUsersPaymentInformation(Context context, ArrayList<UserPayment> paymentInfo) {
        // Adds each payment entry without removing existing ones here.
        Log.d("DBERROR","SET USERS PAYMENT INFORMAITON");
        DatabaseManager dbHelp = new DatabaseManager(context);
        for(UserPayment payment : paymentInfo) {
            dbHelp.addPaymentOption(payment);
        }
    }

	/**
	 * Same rule as getSelectedPlanId: the first selected plan's id, or 0 when none is selected.
	 */
	public static int getActivePlanPurchaseId(Context context) {
		int purchaseId = 0;
		
		ArrayList<UserPlan> userPlans = getUsersPlans(context);
		
		for(UserPlan uPlan:userPlans) {
			if(uPlan.isSelected()) {
				purchaseId = uPlan.getId();
				break;
			}
		}
		return purchaseId;
	}
	
	/**
	 * A status of 0 counts as valid; true as soon as any plan has it, false for an empty list.
	 */
	public static boolean hasValidPlan(Context context) {
		boolean hasValidPlan = false;
		
		ArrayList<UserPlan> userPlans = getUsersPlans(context);
		
		for(UserPlan uPlan:userPlans) {
			if(uPlan.getPlanStatus() == 0) {
				hasValidPlan = true;
				break;
			}
		}
		
		return hasValidPlan;
	}
	
	/**
	 * A card counts as valid when its status is 0; true as soon as any card has it, false when
	 * there are no cards.
	 */
	public static boolean hasValidPaymentMethod(Context context){
		boolean hasValidOption = false;
		
		ArrayList<UserPayment> userPayments = getUsersCards(context);
		
		for(UserPayment uPay:userPayments) {
			if(uPay.getStatus() == 0){
				hasValidOption = true;
				break;
			}
		}
		
		return hasValidOption;
	}
}
