/*
 * Shows the active plans in a dialog. When a plan is tapped, it either asks the user to confirm
 * the plan or, if the plan needs an email the user lacks, opens a dialog to add one. While the
 * dialog exists, a receiver on the local broadcast bus handles three email authorization actions.
 * The enter-code action opens a code entry dialog for the plan's matching email. The success and
 * failure actions show a toast and dismiss the main activity's progress dialog. The receiver is
 * registered in onCreateDialog and unregistered in onDestroy.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.DatabaseObjects.UserEmail;
import com.tornetia.userapp.R;

import java.util.ArrayList;

public class FirstPlanListDialogFragment extends DialogFragment {
    private ListView planListView;
    private ArrayList<Plan> planList;
    public PaymentAndPlanFragment parentFragment;
    private EmailAuthDialogFragment emailAuthDialogFragment;
    private AddEmailDialogFragment addEmailDialogFragment;

    public void setParentFragment(PaymentAndPlanFragment fragment) {
        parentFragment = fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The receiver is registered here rather than in onCreate, so broadcasts sent before the
        // dialog is built are not seen; onDestroy removes it.
        LocalBroadcastManager.
                getInstance(getActivity()).registerReceiver(emailUpdatedReceiver,
                emailUpdatedIntentFilter());

        setHasOptionsMenu(true);
        if (ApplicationSettings.getSignupCompelete(getActivity())) {
            setHasOptionsMenu(true);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle("1. Select a Plan")
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                    }
                });

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_select_plan, null);

        DatabaseManager dbm = new DatabaseManager(getActivity());

        // Only active plans are offered. The list is kept in a field so the click listener can map
        // a row position back to its plan.
        planList = dbm.getActivePlanList();

        planListView = (ListView) v.findViewById(R.id.planListView);
        // With no plans, the list is hidden and the empty message shown; the adapter is still
        // attached to the empty list below.
        if (planList.isEmpty()) {
            planListView.setVisibility(View.GONE);
            TextView message = (TextView) v.findViewById(R.id.noPlansTv);
            message.setVisibility(View.VISIBLE);
        }
        planListView.setAdapter(new CondensedPlanListAdapter(getActivity(), planList));
        planListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Log.d("Updating plan.", "UPDATING PLAN");
                final Plan plan = planList.get(position);

                // The email check runs only for plans that restrict sign-up by email; all other
                // plans go straight to the confirmation dialog.
                if (plan.requiresSpecificEmail() && !userHasCorrectEmail(plan)) {
                    showInvalidEmailDialog(plan);

                } else {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Select Plan?");
                    alertDialog.setMessage("\""+plan.getName()+"\" will become your primary plan.");
                    alertDialog.setIcon(null);
                    alertDialog.setPositiveButton(getString(R.string.continue_option), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        b.setView(v);

        // The window background is set on the dialog that create has just built, before the dialog
        // is returned to be shown.
        Dialog dialog = b.create();

        dialog.getWindow().setBackgroundDrawableResource(R.color.grey);
        return dialog;
    }

    private boolean userHasCorrectEmail(Plan plan) {
        /*
        This checks if the user has an email registered that is valid for this network plan.
         */
        ArrayList<String> planEmails = plan.getValidEmails();
        ArrayList<UserEmail> userEmails = ApplicationSettings.getUserEmails(getActivity());
        for (String domain : planEmails) {
            for (UserEmail email : userEmails) {
                String uEmail = email.getEmail();
                if (uEmail.endsWith(domain)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showInvalidEmailDialog(Plan plan) {
        //Open Dialog that allows user to add an email.
        addEmailDialogFragment = new AddEmailDialogFragment();
        Bundle args = new Bundle();
        // These arguments let the add-email dialog tie the new address to this plan. validEmails
        // is passed in the plan's database string form, and the enter-code broadcast later carries
        // a planId extra as well.
        args.putBoolean("addingEmailForPlan", true);
        args.putInt("planId", plan.getId());
        args.putString("message",
                "You do not have a valid email address to sign up for this plan. Please add one below.");
        args.putString("validEmails", plan.getValidEmailsDBString());
        addEmailDialogFragment.setArguments(args);
        addEmailDialogFragment.show(getActivity().getFragmentManager(), "Alert Dialog Fragment");
    }

    private BroadcastReceiver emailUpdatedReceiver = new BroadcastReceiver() {
        /*
         Handles email authorization broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions in emailUpdatedIntentFilter reach here. Every branch
            // dismisses the activity's progress dialog, so the host activity must be a
            // MainActivity.
            switch (intent.getAction()) {
                case "EMAIL_ENTER_CODE": {
                    Bundle extras = intent.getExtras();
                    ((MainActivity) getActivity()).getProgressDialog().dismiss();
                    // The planId extra picks which plan's valid suffixes are used to find the
                    // email shown in the code dialog.
                    showEmailCodeAlertDialog(extras.getInt("planId"));
                    break;
                }
                case "EMAIL_AUTH_SUCCESS": {
                    Toast.makeText(context, getActivity().getString(R.string.Emailauthorizationsuccessful),
                            Toast.LENGTH_SHORT).show();
                    // emailAuthDialogFragment is only set by showEmailCodeAlertDialog, so a
                    // success broadcast is expected after an enter-code broadcast has opened that
                    // dialog.
                    emailAuthDialogFragment.dismiss();
                    ((MainActivity) getActivity()).getProgressDialog().dismiss();
                    break;
                }
                case "EMAIL_AUTH_FAILURE": {
                    Toast.makeText(context, getActivity().
                                    getString(R.string.FailedtoauthorizeemailPleasemakesureyouareenteringthecorrectcode),
                            Toast.LENGTH_SHORT).show();
                    ((MainActivity) getActivity()).getProgressDialog().dismiss();
                    break;
                }
            }
        }
    };

    private void showEmailCodeAlertDialog(int planId) {
        //Show alert dialog to enter the code emailed to the user.
        String email = "";
        // Both lists are read fresh from the database, and the plan is looked up among all plans,
        // not only the active ones.
        ArrayList<UserEmail> userEmailList = new DatabaseManager(getActivity()).getEmailList();
        ArrayList<Plan> planList = new DatabaseManager(getActivity()).getPlanList();

        for (Plan plan : planList) {
            if (plan.getId() == planId) {
                ArrayList<String> validEmails = plan.getValidEmails();
                for (String validEmail : validEmails) {
                    // Find the email that ends with the validation email
                    for (UserEmail userEmail : userEmailList) {
                        if (userEmail.getEmail().endsWith(validEmail)) {
                            email = userEmail.getEmail();
                            break;
                        }
                    }
                }
            }
        }
        emailAuthDialogFragment = new EmailAuthDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        emailAuthDialogFragment.setArguments(bundle);
        emailAuthDialogFragment.show(getActivity().getFragmentManager(), "Alert Dialog Fragment");
    }

    /**
     * Builds the filter for the three actions the receiver's switch handles. An action added here
     * also needs a case there, or it is received and ignored.
     */
    private static IntentFilter emailUpdatedIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EMAIL_ENTER_CODE");
        intentFilter.addAction("EMAIL_AUTH_SUCCESS");
        intentFilter.addAction("EMAIL_AUTH_FAILURE");
        return intentFilter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateDialog, so the receiver no longer reaches this
        // fragment's activity once the fragment is destroyed.
        LocalBroadcastManager.
                getInstance(getActivity()).unregisterReceiver(emailUpdatedReceiver);
    }
}
