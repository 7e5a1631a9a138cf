/*
 * Shows a general error screen. build puts the heading, message and a return-screen code into a
 * Bundle under the key constants, attaches it to a new MainActivityGeneralErrorFragment and hands
 * that fragment to the activity.
 */
package com.tornetia.userapp.Utilities;

import android.app.Fragment;
import android.os.Bundle;

import com.tornetia.userapp.MainActivity.MainActivity;

public class ErrorFragmentFactory {

    /**
     * Codes passed as the fragment argument of build and stored under RETURN_SCREEN.
     */
    public static final int LOADING_FRAGMENT = 0;
    public static final int REGISTRATION_FRAGMENT = 1;
    public static final int EXISTING_USER_FRAGMENT = 2;

    public static final String ERROR_HEADING = "error_heading";
    public static final String ERROR_MESSAGE = "error_message";
    public static final String RETURN_SCREEN = "return_screen";

    public static void build(MainActivity mainActivity, int fragment, String errorHeading, String errorMessage){
        Fragment f = new MainActivityGeneralErrorFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ERROR_HEADING, errorHeading); // Title of the fragment
        bundle.putString(ERROR_MESSAGE, errorMessage);
        bundle.putInt(RETURN_SCREEN, fragment);
        f.setArguments(bundle);
        mainActivity.updateCurrentFragment(f);
    }
}
