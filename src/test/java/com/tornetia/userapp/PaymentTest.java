package com.tornetia.userapp;

import static com.tornetia.userapp.AppHost.click;
import static com.tornetia.userapp.AppHost.clickDialogButton;
import static com.tornetia.userapp.AppHost.dialogTitled;
import static com.tornetia.userapp.AppHost.registeredUser;
import static com.tornetia.userapp.AppHost.topDialog;
import static com.tornetia.userapp.AppHost.waitForScreen;
import static com.tornetia.userapp.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.MainActivity.PaymentAndPlanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    static MainActivity paymentScreen(String phone) {
        MainActivity activity = registeredUser(phone, "ada@example.com");
        activity.result.setSelection(4, true);
        waitForScreen(activity, PaymentAndPlanFragment.class);
        return activity;
    }

    static void pickPlan(String dialogTitle, String name) {
        Dialog dialog = dialogTitled(dialogTitle);
        ListView plans = dialog.findViewById(R.id.planListView);
        waitUntil(() -> plans.getVisibility() == View.VISIBLE && plans.getAdapter() != null, 5000);
        for (int i = 0; i < plans.getAdapter().getCount(); i++) {
            if (((Plan) plans.getAdapter().getItem(i)).getName().equals(name)) {
                shadowOf(plans).performItemClick(i);
            }
        }
        waitUntil(() -> true, 0);
    }

    static void enterCard(String dialogTitle, String number, String expiry) {
        Dialog dialog = dialogTitled(dialogTitle);
        ((EditText) dialog.findViewById(R.id.ccnumber)).setText(number);
        ((EditText) dialog.findViewById(R.id.monthEditText)).setText(expiry);
        ((EditText) dialog.findViewById(R.id.cvcEditText)).setText("123");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void getStartedPicksAPlanAddsACardAndBuys() {
        MainActivity activity = paymentScreen("5550004001");
        click(activity, R.id.getStartedButton);
        pickPlan("Step 1", "monthly pass");
        dialogTitled("Select Plan?");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        enterCard("Step 2", "4242424242424242", "1230");
        dialogTitled("Buy plan");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> ApplicationSettings.getUsersPlans(activity).size() == 1, 10000));
        UserPlan plan = ApplicationSettings.getUsersPlans(activity).get(0);
        assertEquals(UserPlan.UserPlanState.ACTIVE, plan.getState(activity));
        assertEquals(4242, ApplicationSettings.getUsersCards(activity).get(0).getLastFour());
    }
}
