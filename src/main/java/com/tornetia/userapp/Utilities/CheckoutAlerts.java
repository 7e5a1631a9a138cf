/*
 * Builds the dialogs shown on the given MainActivity when a rental cannot start. The station alert
 * has only an OK button. The plan, card and no-plan alerts all go through showPaymentScreenAlert,
 * whose Continue button opens the payment screen and whose Cancel button just closes the dialog.
 */
package com.tornetia.userapp.Utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.R;

/**
 * The alerts shown when a rental cannot start. The plan and card alerts offer the payment screen.
 */
public class CheckoutAlerts {

    public static void showInvalidStationAlert(MainActivity mainActivity) {
        new AlertDialog.Builder(mainActivity)
                .setTitle("Not at a station")
                .setMessage("You need to be at a station to rent a bike.")
                .setPositiveButton(mainActivity.getString(R.string.ok), null)
                .show();
    }

    public static void showInvalidPlanAlert(MainActivity mainActivity) {
        // Title and message come from string resources here, while the station and no-plan alerts
        // use fixed English text.
        showPaymentScreenAlert(mainActivity, mainActivity.getString(R.string.Ridingplaninvalid), mainActivity.getString(R.string.no_valid_plan));
    }

    public static void showInvalidCCAlert(MainActivity mainActivity) {
        showPaymentScreenAlert(mainActivity, mainActivity.getString(R.string.update_payment_method), mainActivity.getString(R.string.no_valid_payment));
    }

    public static void showNoPlanSelectedAlert(MainActivity mainActivity) {
        showPaymentScreenAlert(mainActivity, "No primary plan", "Please choose a primary plan before renting a bike.");
    }

    /**
     * mainActivity is final so the anonymous click listener can capture it.
     */
    private static void showPaymentScreenAlert(final MainActivity mainActivity, String title, String message) {
        new AlertDialog.Builder(mainActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(mainActivity.getString(R.string.continue_option), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on Continue; the null listener on Cancel just dismisses the
                        // dialog.
                        mainActivity.goToPaymentScreen();
                    }
                })
                .setNegativeButton(mainActivity.getString(R.string.cancel), null)
                .show();
    }
}
