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
}
