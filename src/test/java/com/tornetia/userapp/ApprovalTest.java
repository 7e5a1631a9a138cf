/*
 * Robolectric tests of how authorization changes move the app between screens. They cover admin
 * approval and rejection arriving as GCM pushes, an expiring email renewed with its code or
 * skipped, a denied location permission, and an unreachable server. Most tests register a user
 * through AppHost, have the server change that user's state, then relaunch MainActivity and wait
 * for the screen the new state leads to.
 */
package com.tornetia.userapp;

import static com.tornetia.userapp.AppHost.click;
import static com.tornetia.userapp.AppHost.launch;
import static com.tornetia.userapp.AppHost.registeredUser;
import static com.tornetia.userapp.AppHost.server;
import static com.tornetia.userapp.AppHost.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tornetia.userapp.MainActivity.AccountExpiredEmailFragment;
import com.tornetia.userapp.MainActivity.AdminApprovalPendingFragment;
import com.tornetia.userapp.MainActivity.BannedFragment;
import com.tornetia.userapp.MainActivity.FindRentalFragment;
import com.tornetia.userapp.MainActivity.LoginFragment;
import com.tornetia.userapp.MainActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApprovalTest {

    /** A push as GCM hands it to the app: a broadcast with the message's data as string extras. */
    static void push(String message, int authStatus) {
        // GoogleCloudMessagingIntentHandler reads the kind and status from the extras keyed by
        // ApplicationSettings.INCOMING_GCM_MESSAGE and authStatusField, so the keys used below
        // must be those same strings.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory("com.tornetia.userapp");
        intent.putExtra("incMessage", message);
        // Sent as a string because the handler reads it with getStringExtra and Integer.parseInt;
        // an int extra would read back as null, and the status would not be stored.
        intent.putExtra("authStatus", Integer.toString(authStatus));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void adminApprovalPushMovesTheAppOn() {
        registeredUser("5550002001", "ada@example.com");
        server().requireAdminApproval("5550002001");
        MainActivity activity = launch();
        assertTrue(waitForScreen(activity, AdminApprovalPendingFragment.class));

        // The server records the decision before the push, so whatever the app asks the server
        // after the broadcast matches the status of 0 carried in the push.
        server().adminDecision("5550002001", true);
        push("USER_AUTHORIZED", 0);
        assertTrue(waitForScreen(activity, FindRentalFragment.class));
    }

    @Test
    public void rejectionPushShowsTheBannedScreen() {
        registeredUser("5550002002", "ada@example.com");
        server().requireAdminApproval("5550002002");
        MainActivity activity = launch();
        waitForScreen(activity, AdminApprovalPendingFragment.class);

        server().adminDecision("5550002002", false);
        push("USER_REJECTED", 1);
        assertTrue(waitForScreen(activity, BannedFragment.class));
        // A second launch must also land on the banned screen, so the rejection holds beyond the
        // broadcast that first showed it.
        assertTrue(waitForScreen(launch(), BannedFragment.class));
    }

    @Test
    public void expiringEmailIsRenewedWithItsCodeOrSkipped() {
        registeredUser("5550002003", "ada@example.com");
        server().emailAboutToExpire("5550002003");
        MainActivity activity = launch();
        assertTrue(waitForScreen(activity, AccountExpiredEmailFragment.class));
        click(activity, R.id.skipEmailAuthButton);
        assertTrue(waitForScreen(activity, FindRentalFragment.class));

        // Skipping only dismisses the renewal for that launch; the next launch asks again, and
        // this time the emailed code is entered.
        activity = launch();
        waitForScreen(activity, AccountExpiredEmailFragment.class);
        AppHost.pressDigits(activity, server().lastCode("ada@example.com"));
        click(activity, R.id.continueButton);
        assertTrue(waitForScreen(activity, FindRentalFragment.class));
        // A status of 0 after the code is entered shows that the renewal cleared every pending
        // bit.
        assertEquals(0, ApplicationSettings.getAuthStatus(activity));
    }

    @Test
    public void deniedLocationOffersRetryAndUnreachableServerOffersRetry() {
        // Built directly rather than through launch(), so no location permission is granted and
        // the test delivers the permission result itself, with request code 1340.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1340, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location permission denied", shadowOf(denied).getTitle().toString());
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> true, 0);
        // Retrying must issue a new permission request and reuse the same request code, 1340.
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1340, shadowOf(activity).getLastRequestedPermission().requestCode);

        registeredUser("5550002004", "ada@example.com");
        server().setOffline(true);
        // try/finally puts the server back online even if the wait fails, so later tests in the
        // same run still reach it.
        try {
            activity = launch();
            assertTrue(AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && "Connection error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
        } finally {
            server().setOffline(false);
        }
        // With the server back online, the dialog's negative button starts another attempt, and
        // that attempt reaches the rental screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.waitUntil(() -> true, 0);
        assertTrue(waitForScreen(activity, FindRentalFragment.class));
    }
}
