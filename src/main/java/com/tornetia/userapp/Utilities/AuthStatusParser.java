/*
 * Decodes an integer auth status, read as a bit field, into either a registration step or a plan
 * state. Both decoders turn the status into a binary string with toBinary and reverse it, so that
 * index i is the bit of value 2^i. They then walk from the lowest bit up and act on the first set
 * bit they handle.
 */
package com.tornetia.userapp.Utilities;

import android.content.Context;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.MainActivity.MainActivity;

public class AuthStatusParser {

    int authStatus = 0;

    public static MainActivity.RegistrationState getRegistrationStateFromStatus(int authStatus, Context context) {
        // Zero means no flags and counts as registered before the auth token is checked; for any
        // other status a "NOAUTH" token sends the user back to phone entry.
        if(authStatus == 0){
            return MainActivity.RegistrationState.DONE;
        }else if (ApplicationSettings.getAuthToken(context).equalsIgnoreCase("NOAUTH")) {
            return MainActivity.RegistrationState.ENTER_PHONE_NUMBER;
        }

        if(authStatus == -1){
            return MainActivity.RegistrationState.AUTH_STATUS_RETRIVAL_FAILURE;
        }

        String binaryStringAuthStatus = toBinary(authStatus);
        binaryStringAuthStatus = new StringBuilder(binaryStringAuthStatus).reverse().toString();

        // The lowest set bit decides: 6 is "110", reversed "011", so bit 1 gives ENTER_SMS_CODE. A
        // set bit with no case, such as 8, gives ENTER_PHONE_NUMBER. Negative values other than -1
        // give an empty string and end at the final return.
        for(int i = 0; i < binaryStringAuthStatus.length(); i++){
            if (binaryStringAuthStatus.charAt(i) == '1') {
                switch (i) {
                    case 0:
                        return MainActivity.RegistrationState.BANNED;
                    case 1:
                        return MainActivity.RegistrationState.ENTER_SMS_CODE;
                    case 2:
                        return MainActivity.RegistrationState.EMAIL_APPROVAL;
                    case 8:
                        return MainActivity.RegistrationState.ADMIN_APPROVAL;
                    case 9:
                        boolean skippedRenewal = ApplicationSettings.getUserSkippedEmailRenew(context);
                        if(!skippedRenewal) {
                            return MainActivity.RegistrationState.EMAIL_AUTH_ABOUT_TO_EXPIRE;
                        } else {
                            return MainActivity.RegistrationState.DONE;
                        }
                    default:
                        return MainActivity.RegistrationState.ENTER_PHONE_NUMBER;
                }
            }
        }
        return MainActivity.RegistrationState.ENTER_PHONE_NUMBER;
    }

    public static UserPlan.UserPlanState getUserPlanStateFromStatus(int authStatus, int userPlanId, Context context) {

        // Zero yields ACTIVE only for the plan stored as active; zero for any other plan falls
        // through to INACTIVE, since "0" has no set bit.
        if (authStatus == 0 && userPlanId == ApplicationSettings.getActivePlanId(context)) {
            return UserPlan.UserPlanState.ACTIVE;
        }

        String binaryStringAuthStatus = toBinary(authStatus);
        binaryStringAuthStatus = new StringBuilder(binaryStringAuthStatus).reverse().toString();

        for(int i = 0; i < binaryStringAuthStatus.length(); i++){
            if (binaryStringAuthStatus.charAt(i) == '1') {
                switch (i) {
                    // Bits 0 and 1 only break out of the switch, so scanning goes on: 5 skips bit
                    // 0 and returns EMAIL_AUTH_PENDING at bit 2.
                    case 0:
                        break;             //banned
                    case 1:
                        break;              //number needs auth
                    case 2:
                        return UserPlan.UserPlanState.EMAIL_AUTH_PENDING;         //email needs authentication
                    case 3:
                        return UserPlan.UserPlanState.ADMIN_AUTH_PENDING;         //user needs admin authentication
                    default:
                        return UserPlan.UserPlanState.INACTIVE;
                }
            }
        }

        return UserPlan.UserPlanState.INACTIVE;

    }

    /**
     * Builds the binary digits of n by repeated division by 2; 6 gives "110". Zero gives "0" and
     * any negative n gives an empty string.
     */
    public static String toBinary(int n) {
        String binaryString = "";
        if(n == 0) {
            binaryString = "0";
        }else {
            while(n > 0) {
                int rem = n % 2;
                binaryString = rem + binaryString;
                n = n / 2;
            }
        }
        return binaryString;
    }
}
