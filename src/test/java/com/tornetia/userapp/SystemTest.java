/*
 * Checks the app's frame under Robolectric: the drawer header and the screen each drawer item
 * opens, the drawer without billing, the prompt when Bluetooth is off, an error report after a
 * failed add-email request, the rate prompt's launch and day counts, and that a destroyed activity
 * ignores scanner broadcasts. Each test builds its own user or launch through AppHost. The one
 * test that turns billing off on the server restores it in a finally.
 */
package com.tornetia.userapp;

import static com.tornetia.userapp.AppHost.currentFragment;
import static com.tornetia.userapp.AppHost.launch;
import static com.tornetia.userapp.AppHost.passTime;
import static com.tornetia.userapp.AppHost.registeredUser;
import static com.tornetia.userapp.AppHost.server;
import static com.tornetia.userapp.AppHost.waitForScreen;
import static com.tornetia.userapp.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetia.userapp.MainActivity.AccountInformationFragment;
import com.tornetia.userapp.MainActivity.ActiveRentalsFragment;
import com.tornetia.userapp.MainActivity.FindRentalFragment;
import com.tornetia.userapp.MainActivity.HelpFragment;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.MainActivity.PaymentAndPlanFragment;
import com.tornetia.userapp.MainActivity.RentalHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    /**
     * Selects a drawer item by identifier. If the screen never shows, the assertion fails with
     * that screen's class name.
     */
    private static void open(MainActivity activity, int identifier, Class<? extends Fragment> screen) {
        activity.result.setSelection(identifier, true);
        assertTrue(screen.getSimpleName(), waitForScreen(activity, screen));
    }

    @Test
    public void drawerShowsTheUserAndOpensEachScreen() {
        MainActivity activity = registeredUser("5550006001", "ada@example.com");
        assertEquals("Ada Rider", ((TextView) activity.result.getHeader().findViewById(R.id.material_drawer_account_header_name)).getText().toString());
        assertEquals("ada@example.com", ((TextView) activity.result.getHeader().findViewById(R.id.material_drawer_account_header_email)).getText().toString());
        open(activity, 2, ActiveRentalsFragment.class);
        open(activity, 4, PaymentAndPlanFragment.class);
        open(activity, 5, AccountInformationFragment.class);
        open(activity, 6, RentalHistoryFragment.class);
        open(activity, 7, HelpFragment.class);
        open(activity, 1, FindRentalFragment.class);
    }

    @Test
    public void drawerWithoutBillingHasNoPaymentItem() {
        server().setBilling(false);
        try {
            MainActivity activity = registeredUser("5550006002", "ada@example.com");
            // With billing off, drawer item 4, the payment screen, is absent, while the other
            // screens still open.
            assertNull(activity.result.getDrawerItem(4));
            open(activity, 5, AccountInformationFragment.class);
            open(activity, 6, RentalHistoryFragment.class);
            open(activity, 7, HelpFragment.class);
        } finally {
            // Billing is restored even on failure, so later tests find it on.
            server().setBilling(true);
        }
    }

    @Test
    public void bluetoothOffBringsUpTheRequiredServicesPrompt() {
        registeredUser("5550006003", "ada@example.com");
        // Bluetooth is turned off after registration, so the next launch finds it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        Dialog prompt = AppHost.dialogTitled("Enable required services");
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button turns Bluetooth back on. The zero wait lets the check
        // follow at once.
        waitUntil(() -> true, 0);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void refusedRequestIsReportedToTheServer() {
        MainActivity activity = registeredUser("5550006004", "ada@example.com");
        open(activity, 5, AccountInformationFragment.class);
        // Chooses the add-email menu item on the account screen.
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.add_email);
        waitUntil(() -> true, 0);
        Dialog dialog = AppHost.dialogTitled("Add email");
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText("ada@elsewhere.org");
        AppHost.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Within 5 seconds, the server must receive an error report naming the failure and the
        // rider's phone.
        assertTrue(waitUntil(() -> server().errorReports().stream().anyMatch(report ->
                report.contains("ADD EMAIL API FAILURE") && report.contains("5550006004")), 5000));
    }

    @Test
    public void rateThePromptComesAfterSevenLaunchesAndThreeDays() {
        // Backdates the first launch by 4 days, which is 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).apply();
        // Launches 1 to 6 stay on the login screen with no dialog. The seventh launch meets the
        // launch count and shows the prompt.
        for (int launch = 1; launch <= 6; launch++) {
            waitForScreen(launch(), com.tornetia.userapp.MainActivity.LoginFragment.class);
        }
        assertNull(AppHost.topDialog());
        launch();
        assertTrue(AppHost.dialogTitled("Rate this app") != null);
    }

    @Test
    public void closedActivityLetsGoOfItsReceiversAndTheScannerService() {
        MainActivity activity = launch();
        waitForScreen(activity, com.tornetia.userapp.MainActivity.LoginFragment.class);
        // Tears the activity down fully before broadcasting to it.
        AppHost.lastController.pause().stop().destroy();
        // The count is read after the destroy, so any change could only come from the broadcasts
        // below.
        int cycles = activity.getCyclesSinceLoad();
        android.content.Intent cycle = new android.content.Intent(com.tornetia.userapp.BLEScanner.BLEScanner.SCAN_CYCLE).putExtra("ScanCycle", 9);
        android.content.Intent found = new android.content.Intent(com.tornetia.userapp.BLEScanner.BLEScanner.ACTION_BIKE_FOUND).putExtra("Mac", "C0:FF:EE:00:00:09");
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(cycle);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(found);
        // The condition never holds, so this only gives the broadcasts 100 ms to be handled.
        waitUntil(() -> false, 100);
        assertEquals(cycles, activity.getCyclesSinceLoad());
        assertTrue(activity.getBluetoothScanManager().rentableBikesMap.isEmpty());
        // One unbound connection shows that the scanner service was unbound when the activity was
        // destroyed.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
