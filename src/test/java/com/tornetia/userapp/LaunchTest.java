/*
 * Launches the app under Robolectric and checks that a new user reaches the phone-number login
 * screen with a stored GCM registration id prefixed by the package name, and that start-up still
 * reaches that screen, storing an empty id, when no network is active.
 */
package com.tornetia.userapp;

import static org.junit.Assert.assertTrue;

import com.tornetia.userapp.MainActivity.LoginFragment;
import com.tornetia.userapp.MainActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsPhoneNumberScreenForNewUser() {
        MainActivity activity = AppHost.launch();
        assertTrue(AppHost.waitForScreen(activity, LoginFragment.class));
        assertTrue(ApplicationSettings.getGcmRegId(activity).startsWith("com.tornetia.userapp:"));
    }

    @Test
    public void startGoesOnWhenGcmRegistrationFails() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, registration cannot succeed, so the empty id in the last
        // assertion shows start-up carried on without it.
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = AppHost.launch();
        assertTrue(AppHost.waitForScreen(activity, LoginFragment.class));
        assertTrue(ApplicationSettings.getGcmRegId(activity).isEmpty());
    }
}
