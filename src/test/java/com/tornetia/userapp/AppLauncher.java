package com.tornetia.userapp;


import com.tornetia.userapp.MainActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * The app's start under Robolectric (README): starts the stand-in server, boots the app from its
 * launcher activity, writes the first screen to target/screen.png and prints its text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch();
        AppHost.waitUntil(() -> !(AppHost.currentFragment(activity) instanceof com.tornetia.userapp.MainActivity.LoadingFragment), 10000);
        AppHost.waitUntil(() -> false, 500);
        AppHost.capture(activity, "target/screen.png");
        System.out.println("Picture: target/screen.png");
    }
}
