/*
 * Robolectric tests of the account screen, each run through AppHost as a freshly registered user
 * with its own phone number. Edited names are checked after a relaunch with the local copy
 * cleared, so the value has to come back from the server. Emails added through the menu dialog are
 * counted both as AccountEmailView rows in the layout and in ApplicationSettings. Deleting removes
 * a row, but the last remaining email is refused with a toast.
 */
package com.tornetia.userapp;

import static com.tornetia.userapp.AppHost.click;
import static com.tornetia.userapp.AppHost.currentFragment;
import static com.tornetia.userapp.AppHost.launch;
import static com.tornetia.userapp.AppHost.registeredUser;
import static com.tornetia.userapp.AppHost.type;
import static com.tornetia.userapp.AppHost.waitForScreen;
import static com.tornetia.userapp.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tornetia.userapp.MainActivity.AccountInformationFragment;
import com.tornetia.userapp.MainActivity.FindRentalFragment;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.Utilities.AccountEmailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static MainActivity accountScreen(String phone) {
        MainActivity activity = registeredUser(phone, "ada@example.com");
        // Selecting position 5 in activity.result is expected to bring up
        // AccountInformationFragment, which waitForScreen then polls for, for up to ten seconds.
        activity.result.setSelection(5, true);
        waitForScreen(activity, AccountInformationFragment.class);
        return activity;
    }

    private static int emailRows(MainActivity activity) {
        // Only direct children of mainAccountLayout that are AccountEmailView are counted, so the
        // screen's other fields never add to the total.
        ViewGroup layout = currentFragment(activity).getView().findViewById(R.id.mainAccountLayout);
        int rows = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AccountEmailView) {
                rows++;
            }
        }
        return rows;
    }

    private static void addEmail(MainActivity activity, String email) {
        shadowOf(activity).clickMenuItem(R.id.add_email);
        // A condition that is already true idles the main looper once, so the dialog opened by the
        // menu item is showing before it is fetched.
        waitUntil(() -> true, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void editedNamesAreSavedOnTheServer() {
        MainActivity activity = accountScreen("5550003001");
        type(activity, R.id.firstNameEditText, "Grace");
        click(activity, R.id.applyAccountChangesButton);
        // The request runs in the background, so the success toast is polled for, for up to five
        // seconds, rather than checked at once.
        assertTrue(waitUntil(() -> "Account information updated".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Blanking the stored name before relaunch means "Grace" can only reach
        // ApplicationSettings again through the server during the new launch.
        ApplicationSettings.setUserFirstName(activity, "");
        MainActivity relaunched = launch();
        waitForScreen(relaunched, FindRentalFragment.class);
        assertEquals("Grace", ApplicationSettings.getUserFirstName(relaunched));
    }

    @Test
    public void addEmailFromTheMenuRefusesAnInvalidAddress() {
        MainActivity activity = accountScreen("5550003002");
        addEmail(activity, "not-an-email");
        // An invalid address is refused at once with a toast and needs no wait; the valid one that
        // follows gives two rows, the registration email plus the new one.
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());

        addEmail(activity, "ada.two@example.com");
        assertTrue(waitUntil(() -> emailRows(activity) == 2, 5000));
        assertEquals(2, ApplicationSettings.getUserEmails(activity).size());
    }

    @Test
    public void deleteEmailRemovesItButNeverTheLastOne() {
        MainActivity activity = accountScreen("5550003003");
        addEmail(activity, "ada.two@example.com");
        waitUntil(() -> emailRows(activity) == 2, 5000);

        ViewGroup layout = currentFragment(activity).getView().findViewById(R.id.mainAccountLayout);
        layout.findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitUntil(() -> emailRows(activity) == 1, 5000));
        assertEquals("ada.two@example.com", ApplicationSettings.getUserEmails(activity).get(0).getEmail());

        // With a single row left, confirming the delete only shows the toast, and the row count
        // stays at 1.
        currentFragment(activity).getView().findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true, 0);
        assertEquals("You must have at least one email associated with your account", ShadowToast.getTextOfLatestToast());
        assertEquals(1, emailRows(activity));
    }
}
