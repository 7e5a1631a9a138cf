package com.tornetia.userapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornetia.userapp.BLEScanner.ScannerService;
import com.tornetia.userapp.MainActivity.AccountInformationFragment;
import com.tornetia.userapp.MainActivity.EmailApprovalPendingFragment;
import com.tornetia.userapp.MainActivity.EnterSMSCodeFragment;
import com.tornetia.userapp.MainActivity.FindRentalFragment;
import com.tornetia.userapp.MainActivity.LoginFragment;
import com.tornetia.userapp.MainActivity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BikeShareServer;

/**
 * Plays the Android system for the app under Robolectric: the user grants location, the system
 * binds ScannerService, and the launcher starts MainActivity, with the stand-in server running.
 */
public class AppHost {

    public static BikeShareServer server() {
        try {
            com.stripe.Stripe.overrideApiBase("http://127.0.0.1:" + BikeShareServer.PORT);
            return BikeShareServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Application lastApp;
    /** The last launched activity's lifecycle, for tests that pause or close it. */
    public static ActivityController<MainActivity> lastController;

    public static MainActivity launch() {
        server();
        Application app = freshProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ScannerService service = Robolectric.buildService(ScannerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScannerService.class), service.onBind(null));
        lastController = Robolectric.buildActivity(MainActivity.class).setup();
        return lastController.get();
    }

    /** The app's process, set up on a test's first call. */
    public static Application freshProcess() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != lastApp) {
            // Each test is a new process for the app: receivers left in the support library's
            // LocalBroadcastManager singleton by an earlier test's screens go with it. The phone
            // has Bluetooth and location on, as a rider's phone does.
            lastApp = app;
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }

    /** The device's location, as its GPS and network providers report it. */
    public static void setLocation(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, location);
        }
    }

    /** Lets time pass on the main thread (timeouts, scan cycles), a second at a time. */
    public static void passTime(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            waitUntil(() -> false, 30);
        }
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

    /** A user signs up with a new phone number and confirms the SMS and email codes. */
    public static MainActivity registeredUser(String phone, String email) {
        MainActivity activity = userAtEmailCode(phone, email);
        pressDigits(activity, server().lastCode(email));
        click(activity, R.id.continueButton);
        waitForScreen(activity, FindRentalFragment.class);
        return activity;
    }

    /** A new user signs up and confirms the SMS code; the email code is asked for next. */
    public static MainActivity userAtEmailCode(String phone, String email) {
        MainActivity activity = launch();
        waitForScreen(activity, LoginFragment.class);
        type(activity, R.id.phoneNumberEditText, phone);
        click(activity, R.id.continueButton);
        waitForScreen(activity, AccountInformationFragment.class);
        type(activity, R.id.firstNameEditText, "Ada");
        type(activity, R.id.lastNameEditText, "Rider");
        type(activity, R.id.emailEditText, email);
        click(activity, R.id.applyAccountChangesButton);
        waitForScreen(activity, EnterSMSCodeFragment.class);
        type(activity, R.id.smsCodeEditText, server().lastCode(phone));
        click(activity, R.id.continueButton);
        waitForScreen(activity, EmailApprovalPendingFragment.class);
        return activity;
    }

    private static final String[] DIGITS = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};

    /** Enters the digits on an email-code screen's number pad. */
    public static void pressDigits(MainActivity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            click(activity, activity.getResources().getIdentifier(DIGITS[digit - '0'], "id", activity.getPackageName()));
        }
    }

    public static void type(MainActivity activity, int id, String text) {
        ((TextView) currentFragment(activity).getView().findViewById(id)).setText(text);
    }

    public static void click(MainActivity activity, int id) {
        currentFragment(activity).getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top of the screen, leaving out progress dialogs; null when there is none. */
    public static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof ProgressDialog)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Waits for a dialog whose title holds the text, and returns it. */
    public static Dialog dialogTitled(String title) {
        waitUntil(() -> topDialog() != null && title(topDialog()).contains(title), 10000);
        return topDialog();
    }

    public static String title(Dialog dialog) {
        TextView title = dialog.findViewById(dialog instanceof android.support.v7.app.AlertDialog
                ? android.support.v7.appcompat.R.id.alertTitle : android.R.id.title);
        return title == null ? "" : title.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the dialog on top. */
    public static void clickDialogButton(int which) {
        Dialog dialog = topDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the screen to a PNG file and prints its name and the text it shows. */
    public static void capture(MainActivity activity, String file) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("Screen: " + currentFragment(activity).getClass().getSimpleName());
        printText(root);
    }

    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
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
