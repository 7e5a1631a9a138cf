/*
 * Exercises sign-in and sign-up against the stub server: a phone number typed on the login screen
 * sends a known user to the SMS code screen and an unknown one to the account form, whose errors
 * come back in a "Registration error" dialog. Tests read the codes the server last sent to a phone
 * or email with lastCode, type them or deliberately different ones, and check the screen reached,
 * error text, toasts and the resend button's timing. Offline periods are undone in finally blocks.
 */
package com.tornetia.userapp;

import static com.tornetia.userapp.AppHost.click;
import static com.tornetia.userapp.AppHost.currentFragment;
import static com.tornetia.userapp.AppHost.launch;
import static com.tornetia.userapp.AppHost.pressDigits;
import static com.tornetia.userapp.AppHost.server;
import static com.tornetia.userapp.AppHost.type;
import static com.tornetia.userapp.AppHost.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetia.userapp.MainActivity.AccountInformationFragment;
import com.tornetia.userapp.MainActivity.EmailApprovalPendingFragment;
import com.tornetia.userapp.MainActivity.EnterSMSCodeFragment;
import com.tornetia.userapp.MainActivity.FindRentalFragment;
import com.tornetia.userapp.MainActivity.LoginFragment;
import com.tornetia.userapp.MainActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Returns right after pressing Continue; callers wait for whichever screen they expect next.
     */
    private static MainActivity signIn(String phone) {
        MainActivity activity = launch();
        waitForScreen(activity, LoginFragment.class);
        type(activity, R.id.phoneNumberEditText, phone);
        click(activity, R.id.continueButton);
        return activity;
    }

    /**
     * Names are always "Ada Rider"; only the email varies between calls.
     */
    private static void fillAccountForm(MainActivity activity, String email) {
        type(activity, R.id.firstNameEditText, "Ada");
        type(activity, R.id.lastNameEditText, "Rider");
        type(activity, R.id.emailEditText, email);
        click(activity, R.id.applyAccountChangesButton);
    }

    /** The message of the registration error dialog, which is then closed with OK. */
    private static String registrationError() {
        AlertDialog dialog = (AlertDialog) AppHost.dialogTitled("Registration error");
        String message = shadowOf(dialog).getMessage().toString();
        AppHost.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        return message;
    }

    @Test
    public void knownUserSignsInWithSmsCode() {
        server().addUser("5550001001", "Bo", "Known", "bo@example.com");
        MainActivity activity = signIn("5550001001");
        assertTrue(waitForScreen(activity, EnterSMSCodeFragment.class));
        type(activity, R.id.smsCodeEditText, server().lastCode("5550001001"));
        click(activity, R.id.continueButton);
        assertTrue(waitForScreen(activity, FindRentalFragment.class));
        // Signing in stores the server's first name for the user.
        assertEquals("Bo", ApplicationSettings.getUserFirstName(activity));
    }

    @Test
    public void newUserIsAskedForAccountInformation() {
        MainActivity activity = signIn("5550001002");
        assertTrue(waitForScreen(activity, AccountInformationFragment.class));
    }

    @Test
    public void registrationRefusesBadPhoneAndForeignEmailThenSendsSms() {
        // A three-digit number still reaches the account form; it is refused only when the form is
        // submitted.
        MainActivity activity = signIn("123");
        waitForScreen(activity, AccountInformationFragment.class);
        fillAccountForm(activity, "ada@example.com");
        assertTrue(registrationError().contains("phone number is invalid"));

        activity = signIn("5550001003");
        waitForScreen(activity, AccountInformationFragment.class);
        // An email outside example.com is refused; the same activity then resubmits with an
        // accepted address.
        fillAccountForm(activity, "ada@elsewhere.org");
        assertTrue(registrationError().contains("email address is not valid"));

        fillAccountForm(activity, "ada@example.com");
        assertTrue(waitForScreen(activity, EnterSMSCodeFragment.class));
    }

    @Test
    public void termsLinkOpensTheAgreement() {
        MainActivity activity = signIn("5550001004");
        waitForScreen(activity, AccountInformationFragment.class);
        click(activity, R.id.tosTextView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView page = dialog.findViewById(R.id.webView);
        // The agreement is loaded as HTML data into the dialog's WebView rather than from a URL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Terms and conditions"));
    }

    @Test
    public void wrongSmsCodeIsShownAndResendSendsANewOne() {
        MainActivity activity = signIn("5550001005");
        waitForScreen(activity, AccountInformationFragment.class);
        fillAccountForm(activity, "ada@example.com");
        waitForScreen(activity, EnterSMSCodeFragment.class);
        String first = server().lastCode("5550001005");
        // Enters a code certain to differ from the sent one, so the error text must appear.
        type(activity, R.id.smsCodeEditText, first.equals("0000") ? "1111" : "0000");
        click(activity, R.id.continueButton);
        View error = currentFragment(activity).getView().findViewById(R.id.errorTextView);
        assertTrue(AppHost.waitUntil(() -> error.getVisibility() == View.VISIBLE, 5000));

        View resend = currentFragment(activity).getView().findViewById(R.id.resendEmailButton);
        // A resend may by chance produce the same code, so resending repeats until the server
        // holds a different one.
        do {
            click(activity, R.id.resendEmailButton);
            AppHost.waitUntil(() -> !resend.isEnabled(), 5000);
        } while (server().lastCode("5550001005").equals(first));
        // Right after a resend the button stays disabled, and it must re-enable within 8 seconds.
        assertFalse(resend.isEnabled());
        assertTrue(AppHost.waitUntil(resend::isEnabled, 8000));

        type(activity, R.id.smsCodeEditText, server().lastCode("5550001005"));
        click(activity, R.id.continueButton);
        // A new user's correct SMS code leads on to the email approval screen.
        assertTrue(waitForScreen(activity, EmailApprovalPendingFragment.class));
    }

    @Test
    public void emailCodeCanBeResentToAChangedAddress() {
        MainActivity activity = AppHost.userAtEmailCode("5550001006", "old@example.com");

        click(activity, R.id.changeEmailButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText("new@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a code to reach the new address, then a fixed 300 ms for the screen to settle.
        AppHost.waitUntil(() -> server().lastCode("new@example.com") != null, 5000);
        AppHost.waitUntil(() -> false, 300);

        // "12345" is one digit longer than the four-digit codes used elsewhere and must show the
        // incorrect-code error at once.
        pressDigits(activity, "12345");
        click(activity, R.id.continueButton);
        TextView error = currentFragment(activity).getView().findViewById(R.id.errorTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("The code you entered was incorrect", error.getText().toString());

        type(activity, R.id.smsCodeEditText, "1234");
        server().setOffline(true);
        try {
            // Offline, the progress dialog must still close, followed by the authorization-failure
            // toast.
            click(activity, R.id.continueButton);
            assertTrue(AppHost.waitUntil(() -> !activity.getProgressDialog().isShowing(), 10000));
        } finally {
            server().setOffline(false);
        }
        assertEquals("There was a problem authorizing your email. Please try again later.", ShadowToast.getTextOfLatestToast());

        // The field is cleared first so the pressed digits are not appended to the earlier "1234".
        type(activity, R.id.smsCodeEditText, "");
        pressDigits(activity, server().lastCode("new@example.com"));
        click(activity, R.id.continueButton);
        assertTrue(waitForScreen(activity, FindRentalFragment.class));
        // The code sent to the old address is still recorded after the change.
        assertNotEquals(null, server().lastCode("old@example.com"));
    }
}
