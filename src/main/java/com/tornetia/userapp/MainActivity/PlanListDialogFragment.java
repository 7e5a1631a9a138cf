/*
 * Shows a dialog listing the active plans so the user can pick one. Opening the dialog starts a
 * cloud download of system plans and shows a spinner. When a load-success or load-failure
 * broadcast arrives, the list is built from the local database, so a failed download still shows
 * whatever plans are already stored. Tapping a plan either asks the user to add a matching email
 * address or asks them to confirm. On first run, confirming hands the plan id to the parent
 * fragment; otherwise it saves the plan id and sends the change to the cloud.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.DatabaseObjects.UserEmail;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlanListDialogFragment extends DialogFragment {

    private enum PlanDialogUIState {LOADING, SUCCESS}

    /**
     * Sorted copy of the active plans; the adapter gets this same list, so a click position
     * indexes straight into it.
     */
    private ArrayList<Plan> planList;
    private PlanDialogUIState planDialogUIState;
    private ListView planListView;
    private TextView noPlansTv;
    private ProgressBar loadingLayout;
    /**
     * Used by the confirm dialog on first run and by its cancel button, so it must be set with
     * setParentFragment before a plan is tapped.
     */
    private PaymentAndPlanFragment parentFragment;
    /**
     * Assigned only when the code-entry dialog is shown, and dismissed again on
     * EMAIL_AUTH_SUCCESS.
     */
    private EmailAuthDialogFragment emailAuthDialogFragment;
    private AddEmailDialogFragment addEmailDialogFragment;

    private boolean firstRun = false;

    public void setParentFragment(PaymentAndPlanFragment parent) {
        parentFragment = parent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null, so the fragment always needs an arguments bundle, even
        // when firstRun is false.
        firstRun = getArguments().getBoolean("firstRun");
        // Registered here and removed in onDestroy; this receiver both finishes the plan loading
        // and drives the email-authorisation steps.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(emailUpdatedReceiver,
                                                                          emailUpdatedIntentFilter());
        setHasOptionsMenu(true);
        if(ApplicationSettings.getSignupCompelete(getActivity())){
            setHasOptionsMenu(true);
        }

        String title = getString(R.string.buy_plan_title);
        if(firstRun){
            title = "Step 1: Select a Plan";
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity()).setTitle(title)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //Dismiss the dialog
                                dialog.dismiss();
                            }
                        });

        View layout = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_fragment_select_plan, null);
        planListView = (ListView) layout.findViewById(R.id.planListView);
        noPlansTv = (TextView) layout.findViewById(R.id.noPlansTv);
        loadingLayout = (ProgressBar) layout.findViewById(R.id.loadingPlansProgress);

        alertDialog.setView(layout);
        Dialog dialog = alertDialog.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.grey);

        // Must run after the three views are looked up above, because LOADING changes their
        // visibility before it starts the download.
        updateUIState(PlanDialogUIState.LOADING);
        return dialog;
    }

    private void renderPlanList() {
        DatabaseManager manager = new DatabaseManager(getActivity());
        planList = manager.getActivePlanList();
        // The method does not return here: sorting an empty list does nothing, and the adapter is
        // still set so the list view has an empty adapter.
        if (planList.isEmpty()) {
            planListView.setVisibility(View.GONE);
            noPlansTv.setVisibility(View.VISIBLE);
        }
        //Put the plans without admin or email auth first
        Collections.sort(planList, new Comparator<Plan>() {
            @Override
            public int compare(Plan o1, Plan o2) {
                // Boolean.compare puts false before true, so plans that need neither admin nor
                // email authorisation come first. Collections.sort is stable, so plans keep their
                // database order within each group.
                return Boolean.compare(o1.isAdminAuthRequired() || o1.isEmailAuthRequired(),
                        o2.isAdminAuthRequired() || o2.isEmailAuthRequired());
            }
        });
        planListView.setAdapter(new CondensedPlanListAdapter(getActivity(), planList));
        planListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Updating plan.", "UPDATING PLAN");
                final Plan plan = planList.get(position);

                // A plan that needs a specific email domain opens the add-email dialog instead of
                // the confirm dialog when none of the user's emails match.
                if(plan.requiresSpecificEmail() && !userHasCorrectEmail(plan)){
                    showInvalidEmailDialog(plan);
                }

                else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                    if(firstRun){
                        alertDialog.setTitle("Select Plan?");
                        alertDialog.setMessage("Continue with " + plan.getName() + "?");
                    }
                    else{
                        alertDialog.setTitle(getString(R.string.buy_plan_title));
                        alertDialog.setMessage(getString(R.string.buy_plan_message) + " " + plan.getName());
                    }

                    alertDialog.setIcon(null);
                    alertDialog.setPositiveButton(getString(R.string.continue_option),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    if(firstRun){
                                        // On first run nothing is saved here; the parent fragment
                                        // takes the plan id and carries on with the purchase.
                                        parentFragment.purchasingPlan(plan.getId());
                                    }
                                    else {
                                        ((MainActivity)getActivity()).getProgressDialog().show();
                                        // The chosen id is stored in settings first, and then the
                                        // cloud helper is asked to update the user's plan
                                        // information.
                                        ApplicationSettings.setPlanId(getActivity(), plan.getId());
                                        CloudHelper cloudHelper = new CloudHelper(getActivity());
                                        cloudHelper.updateUserPlanInformation(getActivity());
                                    }
                                }});

                    alertDialog.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling refreshes the user's plans through the parent
                                    // without showing a progress dialog, then closes only this
                                    // confirm dialog.
                                    parentFragment.downloadUserPlansNoDialog();
                                    dialog.dismiss();
                                }
                            });

                    alertDialog.show();
                }
            }
        });
    }

    private boolean userHasCorrectEmail(Plan plan){
        boolean found = false;
        ArrayList<String> planEmails = plan.getValidEmails();
        ArrayList<UserEmail> userEmails = ApplicationSettings.getUserEmails(getActivity());
        for(String domain : planEmails){
            for(UserEmail userEmail : userEmails){
                String uEmail = userEmail.getEmail();
                if(uEmail.endsWith(domain)){
                    found = true;
                    // This break only leaves the inner loop; the found check below then stops the
                    // outer loop at the first match.
                    break;
                }
            }
            if(found){
                break;
            }
        }
        return found;
    }

    /**
     * Stores the state and applies it: LOADING hides the list and starts the download, and SUCCESS
     * shows the list and fills it from the database.
     */
    private void updateUIState(PlanDialogUIState state) {
        planDialogUIState = state;
        switch (planDialogUIState) {
            case LOADING:
                planListView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                downloadPlans();
                break;
            case SUCCESS:
                planListView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                renderPlanList();
                break;
        }
    }

    private void downloadPlans() {
        // The result comes back as a SYSTEM_PLAN_LOAD_SUCCESS or SYSTEM_PLAN_LOAD_FAILURE
        // broadcast, which this fragment's receiver handles.
        new CloudHelper(getActivity()).getSystemPlans(getActivity());
    }

    private void showInvalidEmailDialog(Plan plan){
        addEmailDialogFragment = new AddEmailDialogFragment();
        Bundle b = new Bundle();
        b.putBoolean("addingEmailForPlan", true);
        b.putInt("planId", plan.getId());
        b.putString("message", "You do not have a valid email address to sign up for this plan. Please add one below.");
        // Passes the plan's allowed domains in their stored string form, so the add-email dialog
        // can check a new address against them.
        b.putString("validEmails", plan.getValidEmailsDBString());
        addEmailDialogFragment.setArguments(b);
        addEmailDialogFragment.show(getActivity().getFragmentManager(),
                "Alert Dialog Fragment");
    }

    /**
     * Looks up the plan by id in the full plan list, not only the active list, and picks a user
     * email that ends with one of its valid domains. The break only leaves the innermost loop, so
     * a match on a later domain replaces an earlier one. If nothing matches, the email stays
     * empty.
     */
    private void showEmailCodeAlertDialog(int planId){

        String email = "";
        ArrayList<UserEmail> userEmailList = new DatabaseManager(getActivity()).getEmailList();
        ArrayList<Plan> planList = new DatabaseManager(getActivity()).getPlanList();
        for(Plan plan : planList){
            if(plan.getId() == planId){
                ArrayList<String> validEmails = plan.getValidEmails();
                for(String validEmail : validEmails){
                    for(UserEmail userEmail : userEmailList){
                        if(userEmail.getEmail().endsWith(validEmail)){
                            email = userEmail.getEmail();
                            break;
                        }
                    }
                }
            }
        }

        emailAuthDialogFragment = new EmailAuthDialogFragment();
        Bundle b = new Bundle();
        b.putString("email", email);
        emailAuthDialogFragment.setArguments(b);
        emailAuthDialogFragment.show(getActivity().getFragmentManager(),
                "Alert Dialog Fragment");
    }


    /**
     * Static, so the same set of five actions is built fresh each time; local broadcasts with
     * other actions never reach the receiver.
     */
    private static IntentFilter emailUpdatedIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EMAIL_ENTER_CODE");
        intentFilter.addAction("EMAIL_AUTH_SUCCESS");
        intentFilter.addAction("EMAIL_AUTH_FAILURE");
        intentFilter.addAction("SYSTEM_PLAN_LOAD_SUCCESS");
        intentFilter.addAction("SYSTEM_PLAN_LOAD_FAILURE");
        return intentFilter;
    }

    private final BroadcastReceiver emailUpdatedReceiver = new BroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Expects a planId extra; it closes the progress dialog before opening the
                // code-entry dialog for that plan.
                case "EMAIL_ENTER_CODE": {
                    Bundle extras = intent.getExtras();
                    ((MainActivity)getActivity()).getProgressDialog().dismiss();
                    showEmailCodeAlertDialog(extras.getInt("planId"));
                }
                break;
                case "EMAIL_AUTH_SUCCESS": {
                    Toast.makeText(context, getActivity().getString(R.string.Emailauthorizationsuccessful), Toast.LENGTH_SHORT).show();
                    // Relies on the code-entry dialog created by an earlier EMAIL_ENTER_CODE
                    // broadcast.
                    emailAuthDialogFragment.dismiss();
                    ((MainActivity)getActivity()).getProgressDialog().dismiss();
                }
                break;
                case "EMAIL_AUTH_FAILURE": {
                    // Only the progress dialog is closed, so the code-entry dialog stays open and
                    // the user can enter the code again.
                    Toast.makeText(context, getActivity().getString(R.string.FailedtoauthorizeemailPleasemakesureyouareenteringthecorrectcode), Toast.LENGTH_SHORT).show();
                    ((MainActivity)getActivity()).getProgressDialog().dismiss();
                }
                break;
                case "SYSTEM_PLAN_LOAD_SUCCESS":
                // Both outcomes move to SUCCESS; after a failure the list is simply rendered from
                // whatever plans the database already holds.
                case "SYSTEM_PLAN_LOAD_FAILURE": {
                    updateUIState(PlanDialogUIState.SUCCESS);
                }
                break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreateDialog so that later broadcasts do not reach
        // this destroyed fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(emailUpdatedReceiver);
    }
}
