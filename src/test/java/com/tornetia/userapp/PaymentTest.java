/*
 * Drives the payment and plan screen against the stub server reached through AppHost: a registered
 * rider opens the screen, picks a plan in a "Step 1" dialog, enters a card in "Step 2" and
 * confirms the purchase, and each test then checks stored plans and cards, card errors, a second
 * plan made primary, campus-email authorization or plan removal. Helpers find dialogs by title,
 * plan rows by their shown name and stored UserPlan entries by plan id. Tests that take the server
 * offline put it back online in a finally block so later steps and tests still reach it. The last
 * test checks getState directly against the stored active plan.
 */
package com.tornetia.userapp;

import static com.tornetia.userapp.AppHost.click;
import static com.tornetia.userapp.AppHost.currentFragment;
import static com.tornetia.userapp.AppHost.server;
import static com.tornetia.userapp.AppHost.clickDialogButton;
import static com.tornetia.userapp.AppHost.dialogTitled;
import static com.tornetia.userapp.AppHost.registeredUser;
import static com.tornetia.userapp.AppHost.topDialog;
import static com.tornetia.userapp.AppHost.waitForScreen;
import static com.tornetia.userapp.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.MainActivity.FindRentalFragment;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.MainActivity.PaymentAndPlanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Clicks every row whose Plan name equals the given name exactly; if no row matches, nothing
     * is clicked and the method still returns.
     */
    static void pickPlan(String dialogTitle, String name) {
        Dialog dialog = dialogTitled(dialogTitle);
        ListView plans = dialog.findViewById(R.id.planListView);
        waitUntil(() -> plans.getVisibility() == View.VISIBLE && plans.getAdapter() != null, 5000);
        // Once plans have loaded, the "no plans" text must be hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.noPlansTv).getVisibility());
        for (int i = 0; i < plans.getAdapter().getCount(); i++) {
            if (((Plan) plans.getAdapter().getItem(i)).getName().equals(name)) {
                shadowOf(plans).performItemClick(i);
            }
        }
        waitUntil(() -> true, 0);
    }

    /**
     * Expiry is typed as a digit string such as "1230"; the CVC is always "123", and the positive
     * button submits.
     */
    static void enterCard(String dialogTitle, String number, String expiry) {
        Dialog dialog = dialogTitled(dialogTitle);
        ((EditText) dialog.findViewById(R.id.ccnumber)).setText(number);
        ((EditText) dialog.findViewById(R.id.monthEditText)).setText(expiry);
        ((EditText) dialog.findViewById(R.id.cvcEditText)).setText("123");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** J14: a new rider gets started with a first plan and a card. */
    static MainActivity riderWithPlan(String phone, String email) {
        return riderWithPlan(phone, email, "monthly pass");
    }

    /**
     * Opens the payment screen through entry 4 of the activity's result selector, then walks the
     * Get started flow: plan, confirmation, card, purchase prompt.
     */
    static MainActivity riderWithPlan(String phone, String email, String planName) {
        MainActivity activity = registeredUser(phone, email);
        activity.result.setSelection(4, true);
        waitForScreen(activity, PaymentAndPlanFragment.class);
        click(activity, R.id.getStartedButton);
        pickPlan("Step 1", planName);
        dialogTitled("Select Plan?");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        enterCard("Step 2", "4242424242424242", "1230");
        Dialog confirm = dialogTitled("Buy plan");
        // The purchase prompt must name the plan exactly as given, e.g. "Do you want to buy
        // monthly pass".
        assertEquals("Do you want to buy " + planName, ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The plan list shows names with an upper-case first letter, so "monthly pass" is looked
        // for as "Monthly pass".
        String shown = planName.substring(0, 1).toUpperCase() + planName.substring(1);
        // The wait's result is not asserted; callers check the plan state themselves.
        waitUntil(() -> planRow(activity, shown) != null, 10000);
        return activity;
    }

    /** The row of the plan list showing the plan of that name, or null. */
    static View planRow(MainActivity activity, String name) {
        ViewGroup rows = currentFragment(activity).getView().findViewById(R.id.planListLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView planName = rows.getChildAt(i).findViewById(R.id.planNameTv);
            if (planName.getText().toString().equals(name)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The row must already be shown, since planRow returns null for a missing row; callers wait
     * for it first.
     */
    static String planMessage(MainActivity activity, String name) {
        return ((TextView) planRow(activity, name).findViewById(R.id.planMessageTv)).getText().toString();
    }

    /**
     * Matches on the catalog plan id, not the user plan's own getId; in these tests 1 is pay as
     * you go, 2 the monthly pass, 3 student and 4 staff. Returns the first match or null.
     */
    static UserPlan userPlan(MainActivity activity, int planId) {
        for (UserPlan plan : ApplicationSettings.getUsersPlans(activity)) {
            if (plan.getPlanId() == planId) {
                return plan;
            }
        }
        return null;
    }

    @Test
    public void getStartedPicksAPlanAddsACardAndBuys() {
        MainActivity activity = riderWithPlan("5550004001", "ada@example.com");
        // The default plan bought by riderWithPlan has id 2 and is the active one.
        assertEquals(UserPlan.UserPlanState.ACTIVE, userPlan(activity, 2).getState(activity));
        assertEquals(4242, ApplicationSettings.getUsersCards(activity).get(0).getLastFour());
    }

    @Test
    public void paymentScreenListsTheCardWithItsBrandAndThePlans() {
        riderWithPlan("5550004002", "ada@example.com");
        // A second launch finds the stored user and opens on the map screen instead of login.
        MainActivity activity = AppHost.launch();
        waitForScreen(activity, FindRentalFragment.class);
        activity.result.setSelection(4, true);
        waitForScreen(activity, PaymentAndPlanFragment.class);
        ListView cards = currentFragment(activity).getView().findViewById(R.id.paymentOptionsListView);
        // Exactly one card is expected, the one added during setup.
        assertTrue(waitUntil(() -> cards.getVisibility() == View.VISIBLE && cards.getAdapter().getCount() == 1, 5000));
        View card = cards.getAdapter().getView(0, null, cards);
        assertEquals("*4242", ((TextView) card.findViewById(R.id.last4TextView)).getText().toString());
        // A number starting 4242 is shown with the Visa logo resource.
        assertEquals(R.drawable.card_visa, shadowOf(card.findViewById(R.id.ccLogoImageView).getBackground()).getCreatedFromResId());
        assertTrue(waitUntil(() -> planRow(activity, "Monthly pass") != null, 5000));
        assertEquals("This is your primary plan.", planMessage(activity, "Monthly pass"));

        // Back on the map, the screen left behind no longer hears the cloud; reopened while the
        // server can't be reached, it says the plans failed to load.
        activity.onBackPressed();
        waitForScreen(activity, FindRentalFragment.class);
        // With the server offline, reopening the screen must end in the reload-failure toast
        // rather than a stale list.
        server().setOffline(true);
        try {
            activity.result.setSelection(4, true);
            assertTrue(waitUntil(() -> "Failed to reload plans.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        } finally {
            server().setOffline(false);
        }
    }

    @Test
    public void replacingTheCardRefusesAnInvalidNumber() {
        MainActivity activity = riderWithPlan("5550004003", "ada@example.com");
        click(activity, R.id.updatePaymentButton);
        // This number differs from the accepted 4242424242424242 only in its last digit and is
        // refused before any server call.
        enterCard("Update Credit Card", "4242424242424241", "1130");
        assertEquals("Card information invalid.", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.updatePaymentButton);
        // A two-digit expiry such as "11" is refused; four digits like "1130" are accepted.
        enterCard("Update Credit Card", "5555555555550004", "11");
        assertEquals("Please enter a valid expiration.", ShadowToast.getTextOfLatestToast());
        // A card token that can't be made closes the progress dialog.
        server().setOffline(true);
        try {
            click(activity, R.id.updatePaymentButton);
            enterCard("Update Credit Card", "5555555555550004", "1130");
            assertTrue(waitUntil(() -> "There was a problem with the card service".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertFalse(activity.getProgressDialog().isShowing());
        } finally {
            server().setOffline(false);
        }
        click(activity, R.id.updatePaymentButton);
        enterCard("Update Credit Card", "5555555555550004", "1130");
        // The last four digits are stored as an int, so "0004" reads back as 4 and is shown as
        // "*0004".
        assertTrue(waitUntil(() -> ApplicationSettings.getUsersCards(activity).size() == 1
                && ApplicationSettings.getUsersCards(activity).get(0).getLastFour() == 4, 10000));
        // A number starting 5555 gets the Mastercard icon.
        assertEquals(R.drawable.card_mastercard, ApplicationSettings.getUsersCards(activity).get(0).getCardIcon());
        // A condition that never holds makes waitUntil run its full 500 ms, giving any purchase
        // prompt time to appear before asserting none did.
        waitUntil(() -> false, 500);
        // The plan was bought with the first card; a new card doesn't ask to buy it again.
        assertEquals(null, topDialog());
        ListView cards = currentFragment(activity).getView().findViewById(R.id.paymentOptionsListView);
        assertEquals("*0004", ((TextView) cards.getAdapter().getView(0, null, cards).findViewById(R.id.last4TextView)).getText().toString());
    }

    @Test
    public void anotherPlanIsBoughtAndMadePrimary() {
        MainActivity activity = riderWithPlan("5550004004", "ada@example.com");
        click(activity, R.id.updatePlanButton);
        // A row first used for the totally free staff plan shows the monthly pass at the usual size.
        ListView plans = dialogTitled("Buy plan").findViewById(R.id.planListView);
        // The purchase dialog offers all four plans; the wait's result is not asserted.
        waitUntil(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 4, 5000);
        int staff = 0, monthly = 0;
        for (int i = 0; i < plans.getAdapter().getCount(); i++) {
            String name = ((Plan) plans.getAdapter().getItem(i)).getName();
            // Indexes default to 0 when a name is absent.
            staff = name.equals("staff") ? i : staff;
            monthly = name.equals("monthly pass") ? i : monthly;
        }
        // Builds the monthly pass row by reusing the staff row as the convert view, then compares
        // it with a freshly inflated row so styling left over from the staff plan would show as a
        // different text size.
        View recycled = plans.getAdapter().getView(monthly, plans.getAdapter().getView(staff, null, plans), plans);
        View fresh = plans.getAdapter().getView(monthly, null, plans);
        assertEquals(((TextView) fresh.findViewById(R.id.line2)).getTextSize(), ((TextView) recycled.findViewById(R.id.line2)).getTextSize(), 0.01);
        pickPlan("Buy plan", "pay as you go");
        dialogTitled("Buy plan");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> planRow(activity, "Pay as you go") != null, 10000));
        // The new plan (id 1) is bought inactive, while the monthly pass stays primary.
        assertEquals(UserPlan.UserPlanState.INACTIVE, userPlan(activity, 1).getState(activity));

        // Clicking an inactive plan's row offers to make it primary; confirming swaps which plan
        // is active.
        planRow(activity, "Pay as you go").performClick();
        dialogTitled("Make primary");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> userPlan(activity, 1).getState(activity) == UserPlan.UserPlanState.ACTIVE, 10000));
        assertEquals(UserPlan.UserPlanState.INACTIVE, userPlan(activity, 2).getState(activity));
        assertTrue(waitUntil(() -> "This is your primary plan.".equals(planMessage(activity, "Pay as you go")), 5000));
    }

    @Test
    public void planNeedingACampusEmailIsAuthorizedWithTheEmailedCode() {
        MainActivity activity = riderWithPlan("5550004005", "ada@example.com");
        click(activity, R.id.updatePlanButton);
        // The student plan first asks for a campus email, then shows the purchase prompt.
        pickPlan("Buy plan", "student");
        Dialog addEmail = dialogTitled("Add email");
        ((EditText) addEmail.findViewById(R.id.emailEditText)).setText("ada@example.edu");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        dialogTitled("Buy plan");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        Dialog code = dialogTitled("Authorize email");
        // After purchase the student plan (id 3) waits for the emailed code.
        assertEquals(UserPlan.UserPlanState.EMAIL_AUTH_PENDING, userPlan(activity, 3).getState(activity));
        String sent = server().lastCode("ada@example.edu");
        ((EditText) code.findViewById(R.id.emailEditText)).setText(sent.equals("0000") ? "1111" : "0000");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> "The code you entered was incorrect".equals(ShadowToast.getTextOfLatestToast()), 5000));

        ((EditText) code.findViewById(R.id.emailEditText)).setText(sent);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A confirmed code turns the plan inactive rather than active, since the monthly pass
        // stays primary.
        assertTrue(waitUntil(() -> userPlan(activity, 3) != null
                && userPlan(activity, 3).getState(activity) == UserPlan.UserPlanState.INACTIVE, 10000));
        // The sign-up email screen on the back stack no longer takes the code's result.
        waitUntil(() -> false, 300);
        assertTrue(currentFragment(activity) instanceof PaymentAndPlanFragment);
        assertTrue(waitUntil(() -> planRow(activity, "Student") != null, 5000));
        // Its line4 shows the plan's free-time allowance.
        assertEquals("1 hour/day free", ((TextView) planRow(activity, "Student").findViewById(R.id.line4)).getText().toString());
    }

    /** Relaunches the app and removes the plan through the dialog its row opens. */
    static void removePlan(String name, String message, String dialogTitle) {
        MainActivity activity = AppHost.launch();
        waitForScreen(activity, FindRentalFragment.class);
        activity.result.setSelection(4, true);
        waitForScreen(activity, PaymentAndPlanFragment.class);
        assertTrue(waitUntil(() -> planRow(activity, name) != null, 5000));
        assertEquals(message, planMessage(activity, name));

        planRow(activity, name).performClick();
        dialogTitled(dialogTitle);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitUntil(() -> ApplicationSettings.getUsersPlans(activity).isEmpty(), 10000));
    }

    @Test
    public void expiredPlanIsRemoved() {
        MainActivity activity = riderWithPlan("5550004006", "ada@example.com");
        // The server marks the plan by the user plan's own id, not the catalog plan id used by
        // userPlan.
        server().addPlanStatus("5550004006", userPlan(activity, 2).getId(), UserPlan.STATUS_EXPIRED);
        removePlan("Monthly pass", "Plan expired.", "Plan Expired");
    }

    @Test
    public void rejectedPlanIsDeleted() {
        MainActivity activity = riderWithPlan("5550004007", "ada@example.com", "staff");
        // The rider bought the staff plan, so its admin approval is refused here.
        server().adminPlanDecision("5550004007", userPlan(activity, 4).getId(), false);
        removePlan("Staff", "Your account was not approved to use this plan.", "Rejected");
    }

    @Test
    public void planStatesFollowTheActivePlanAndTheStatusBits() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Plan 7 is made the active plan; the fifth constructor argument is compared with it, so 7
        // gives ACTIVE and 8 INACTIVE.
        ApplicationSettings.updateActivePlan(context, 7);
        assertEquals(UserPlan.UserPlanState.ACTIVE, new UserPlan("", 2, 0, "", 7, 0, "", true).getState(context));
        assertEquals(UserPlan.UserPlanState.INACTIVE, new UserPlan("", 2, 0, "", 8, 0, "", false).getState(context));
        // Status bits decide the pending states: 4 gives EMAIL_AUTH_PENDING and 8
        // ADMIN_AUTH_PENDING.
        assertEquals(UserPlan.UserPlanState.EMAIL_AUTH_PENDING, new UserPlan("", 3, 4, "", 9, 0, "", false).getState(context));
        assertEquals(UserPlan.UserPlanState.ADMIN_AUTH_PENDING, new UserPlan("", 4, 8, "", 10, 0, "", false).getState(context));
        assertEquals(UserPlan.UserPlanState.REJECTED, new UserPlan("", 4, UserPlan.STATUS_REJECTED, "", 11, 0, "", false).getState(context));
        // An expired status wins even though this plan (7) is the active one.
        assertEquals(UserPlan.UserPlanState.EXPIRED, new UserPlan("", 2, UserPlan.STATUS_EXPIRED, "", 7, 0, "", true).getState(context));
    }
}
