package com.tornetia.userapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.os.Looper;

import com.tornetia.userapp.BLEScanner.ScannerService;
import com.tornetia.userapp.MainActivity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.BikeShareServer;

/**
 * Plays the Android system for the app under Robolectric: the user grants location, the system
 * binds ScannerService, and the launcher starts MainActivity, with the stand-in server running.
 */
public class AppHost {

    public static BikeShareServer server() {
        try {
            return BikeShareServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainActivity launch() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ScannerService service = Robolectric.buildService(ScannerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScannerService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper, giving background work time, until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static Fragment currentFragment(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    public static boolean waitForScreen(MainActivity activity, Class<? extends Fragment> screen) {
        return waitUntil(() -> screen.isInstance(currentFragment(activity)), 10000);
    }
}
