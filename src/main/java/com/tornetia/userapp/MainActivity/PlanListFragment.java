/*
 * Shows the user's plans in a list and opens a dialog for a tapped plan based on its state. The
 * list is first filled from plans held in settings. After that, a local broadcast receiver listens
 * for the results of cloud requests (update, delete, selection, reload, email code). On each
 * result it either rebuilds the list from the database or shows a failure toast. Every request
 * path shows the activity's progress dialog before calling the cloud helper, and every result
 * handler dismisses it, so the show and dismiss calls must stay paired.
 */
package com.tornetia.userapp.MainActivity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.DatabaseObjects.UserEmail;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

import java.util.ArrayList;

public class PlanListFragment extends Fragment {

    DatabaseManager databaseManager;
    /**
     * Backing list for the adapter. handleCellClick indexes it by row position, so it must always
     * be replaced together with the adapter, as plansUpdated does.
     */
    ArrayList<UserPlan> planList;
    private UserPlanListAdapter smallPlanListAdapter;
    ListView activePlanListView;
    private Button button;
    int planId;
    private LinearLayout noPlanLayout;
    private LinearLayout planOptionsLayout;
    /**
     * Kept so the receiver and plansUpdated can close the picker once a result arrives. It stays
     * null until the button is first clicked, hence the null checks before dismiss.
     */
    private PlanListDialogFragment planSelectAlertDialog;
    private EmailAuthDialogFragment emailAuthDialogFragment;

    /**
     * Maps each broadcast action to a handler. The success actions for update, delete and
     * selection share one reload path; PLAN_LOAD_SUCCESS adds a toast before the same reload.
     * EMAIL_CODE_CORRECT starts a fresh download of the user's plans instead of reloading.
     */
    private final BroadcastReceiver planUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every delivered action, including any that falls to default, closes an open plan
            // picker before it is handled.
            if(planSelectAlertDialog != null){
                planSelectAlertDialog.dismiss();
            }
            // Only actions added in planUpdatedIntentFilter ever reach here, so a new action must
            // be added there as well as in this switch, or it is never delivered.
            switch (intent.getAction()) {
                case "PLANS_UPDATE_SUCCESS":
                case "PLANS_DELETE_SUCCESS":
                case "PLAN_SELECTION_SUCCESS":
                    plansUpdated();
                    break;
                case "PLANS_UPDATE_FAILURE":
                    plansUpdatedFailure();
                    break;
                case "PLANS_DELETE_FAILURE":
                    plansDeleteFailure();
                    break;
                case "PLAN_SELECTION_FAILURE":
                    plansSelectedFailure();
                    break;
                case "PLAN_LOAD_SUCCESS":
                    Toast.makeText(getActivity(),  "Plans updated.", Toast.LENGTH_SHORT).show();
                    plansUpdated();
                    break;
                case "PLAN_LOAD_FAILURE":
                    plansReloadFailure();
                    break;
                case "EMAIL_CODE_CORRECT":
                    downloadUserPlans();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered on each view creation and removed in onDestroy. LocalBroadcastManager
        // delivers on the main thread, so the handlers below can touch views directly.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planUpdatedReceiver,
                planUpdatedIntentFilter());

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // With the dark theme, the action bar title is wrapped in a grey font tag and rendered
        // through Html.fromHtml. Otherwise the plain string is set.
        if(ApplicationSettings.getDarkThemeEnabled(getActivity())) {
            activity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#555555\">" + getString(R.string.drawer_item_3) + "</font>"));
        }else{
            activity.getSupportActionBar().setTitle(getString(R.string.drawer_item_3));
        }

        planId = ApplicationSettings.getPlanId(getActivity());

        /* Setup the views and database */
        View view = inflater.inflate(R.layout.fragment_modify_plan, container, false);
        databaseManager = new DatabaseManager(getActivity());
        activePlanListView = (ListView) view.findViewById(R.id.planOptionsListView);

        /* Setup planListAdapter */
        planList = ApplicationSettings.getUsersPlans(getActivity());
        // The first list comes from settings, not the database. Each later refresh in plansUpdated
        // reads databaseManager instead.
        smallPlanListAdapter = new UserPlanListAdapter(getActivity(), planList);
        activePlanListView.setAdapter(smallPlanListAdapter);

        /* Setup the remaining views and layouts */
        button = (Button) view.findViewById(R.id.selectNewPlanButton);
        noPlanLayout = (LinearLayout) view.findViewById(R.id.noPlansLayout);
        planOptionsLayout = (LinearLayout) view.findViewById(R.id.planOptionsLayout);

        // Opens the plan picker and keeps a reference to it, so a later result broadcast can
        // dismiss it.
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                /* Bring up dialog to select plan */
                planSelectAlertDialog = new PlanListDialogFragment();
                planSelectAlertDialog.show(getActivity().getFragmentManager(), "Alert Dialog Fragment");
            }
        });

        if(ApplicationSettings.getDarkThemeEnabled(getActivity())){
            button.setTextColor(getResources().getColor(R.color.dark_text_color));
        }

        // An empty list hides the options and shows the empty-state layout. The button text
        // switches between buying a first plan and buying another.
        if(planList.isEmpty()){
            planOptionsLayout.setVisibility(View.GONE);
            noPlanLayout.setVisibility(View.VISIBLE);
            button.setText(getActivity().getString(R.string.buy_plan));
        }else{
            noPlanLayout.setVisibility(View.GONE);
            button.setText(getActivity().getString(R.string.buy_another_plan));
        }

        // The row position is passed straight through. It is valid only while planList is the list
        // the current adapter shows.
        activePlanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleCellClick(position);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so results stop reaching this fragment once
        // it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(planUpdatedReceiver);
    }

    /**
     * Plan Updated - reload list to show updated plan
     */
    private void plansUpdated(){
        Log.d("PLAN INFO", "PLAN INFO UPDATED");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A new adapter is built over the fresh list rather than updating the old one. This keeps
        // planList and the visible rows aligned for handleCellClick.
        planList = databaseManager.getUserPlanList();
        smallPlanListAdapter = new UserPlanListAdapter(getActivity(), planList);
        activePlanListView.setAdapter(smallPlanListAdapter);
        activePlanListView.invalidateViews();
        // Dismissed here only while visible. The receiver has already called dismiss before
        // reaching this method.
        if(planSelectAlertDialog != null) {
            if (planSelectAlertDialog.isVisible()) {
                planSelectAlertDialog.dismiss();
            }
        }
        // Unlike onCreateView, the non-empty branch also sets planOptionsLayout back to VISIBLE,
        // because an earlier empty refresh may have hidden it.
        if(planList.isEmpty()){
            planOptionsLayout.setVisibility(View.GONE);
            noPlanLayout.setVisibility(View.VISIBLE);
            button.setText(getActivity().getString(R.string.buy_plan));
        }else{
            noPlanLayout.setVisibility(View.GONE);
            planOptionsLayout.setVisibility(View.VISIBLE);
            button.setText(getActivity().getString(R.string.buy_another_plan));
        }

        ((MainActivity) getActivity()).getProgressDialog().dismiss();

        // With exactly one plan that is not selected, the user is asked to make it primary. For
        // example, if one of two plans is deleted and the remaining one was not selected, the
        // reload after the delete result shows this prompt.
        if(planList.size() == 1){
            UserPlan onlyPlan = planList.get(0);
            if(!onlyPlan.isSelected()){
                //This plan isnt selected, ask if the user wants to make it primary
                showSetOnlyAsDefaultDialog(onlyPlan);
            }
        }
    }

    /**
     * Each failure handler logs, shows a toast and dismisses the progress dialog that the request
     * path opened. The list is left unchanged.
     */
    private void plansUpdatedFailure(){
        Log.d("PLAN INFO", "PLAN INFO UPDATED FAILED");
        Toast.makeText(getActivity(),  getActivity().getString(R.string.failed_to_add_plan), Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
    }

    private void plansSelectedFailure(){
        Log.d("PLAN INFO", "PLAN INFO UPDATED FAILED");
        Toast.makeText(getActivity(),  getActivity().getString(R.string.failed_to_select_plan), Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
    }

    private void plansDeleteFailure(){
        Log.d("PLAN INFO", "PLAN INFO DELETE FAILURE");
        Toast.makeText(getActivity(),  "Failed to remove plan.", Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
    }

    private void plansReloadFailure(){
        Log.d("PLAN INFO", "PLAN INFO RELOAD FAILURE");
        Toast.makeText(getActivity(),  "Failed to reload plans.", Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
    }

    private void downloadUserPlans(){
        ((MainActivity) getActivity()).getProgressDialog().show();
        // Progress is shown first. The reload result comes back through the receiver, whose
        // handlers dismiss it.
        CloudHelper cloudHelper = new CloudHelper(getActivity());
        cloudHelper.reloadUserPlans(getActivity());
    }

    /**
     * Holds the nine actions the receiver switches on; each case in onReceive has a matching entry
     * here.
     */
    private static IntentFilter planUpdatedIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PLANS_UPDATE_SUCCESS");
        intentFilter.addAction("PLANS_UPDATE_FAILURE");
        intentFilter.addAction("PLANS_DELETE_FAILURE");
        intentFilter.addAction("PLANS_DELETE_SUCCESS");
        intentFilter.addAction("PLAN_SELECTION_SUCCESS");
        intentFilter.addAction("PLAN_SELECTION_FAILURE");
        intentFilter.addAction("EMAIL_CODE_CORRECT");
        intentFilter.addAction("PLAN_LOAD_FAILURE");
        intentFilter.addAction("PLAN_LOAD_SUCCESS");
        return intentFilter;
    }

    private void handleCellClick(int position) {
        // The state is computed from the plan using the activity context. Any state not listed
        // below falls to default and does nothing on tap.
        UserPlan userPlan = planList.get(position);

        switch (userPlan.getState(getActivity())) {
            case INACTIVE:
                //Select as primary plan
                showSetAsDefaultDialog(userPlan.getId());
                break;
            case ADMIN_AUTH_PENDING:
                //Waiting for an administrator to approve the plan
                showAdminPendingDialog();
                break;
            // This case passes both the plan id and the user-plan id. The plan id is used to look
            // up valid email suffixes, and the user-plan id is used if the plan is removed.
            case EMAIL_AUTH_PENDING:
                showEmailCodeAlertDialog(userPlan.getPlanId(), userPlan.getId());
                break;
            case REJECTED:
                //Cant use this plan, they were rejected
                showAdminRejectedDialog();
                break;
            case EXPIRED:
                // Uses the user-plan id from getId, the same key deletePlan receives below.
                showExpiredDialog(userPlan.getId());
                break;
            default:
                break;
        }
    }

    private void showExpiredDialog(final int userPlanId){
        // Removing sends the user-plan id as a string to deletePlan. The list changes only when a
        // delete result broadcast arrives.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Plan Expired");
        builder.setMessage(getActivity().getString(R.string.Thisplanhasexpiredandcannolongerbeused));
        builder.setNegativeButton(getActivity().getString(R.string.RemovePlan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).getProgressDialog().show();
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                cloudHelper.deletePlan(getActivity(), Integer.toString(userPlanId));
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showAdminRejectedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.Rejected));
        builder.setMessage(getActivity().getString(R.string.Thesystemadministratorhasrejectedyouraccountfromusingthisplan));
        builder.setNegativeButton(getActivity().getString(R.string.DeletePlan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showSetOnlyAsDefaultDialog(final UserPlan userPlan){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.Makeprimary));
        //Get the plan name
        String planName = "";
        // Finds the display name by matching the user plan's plan id against the system plan list.
        // If nothing matches, planName stays empty and the message shows empty quotes.
        DatabaseManager databaseManager = new DatabaseManager(getActivity());
        ArrayList<Plan> systemPlans = databaseManager.getPlanList();
        for(Plan p : systemPlans){
            if(p.getId() == userPlan.getPlanId()) {
                planName = p.getName();
                break;
            }
        }
        builder.setMessage(getActivity().getString(R.string.Set) + " \"" + planName + "\" " + getActivity().getString(R.string.asyourprimaryplan));
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Show loading screen
                ((MainActivity) getActivity()).getProgressDialog().show();

                CloudHelper cloudHelper = new CloudHelper(getActivity());
                // Sends the user-plan id, the same key showSetAsDefaultDialog receives from
                // handleCellClick. A selection result broadcast then refreshes the list.
                cloudHelper.updateSelectedPlan(getActivity(), userPlan.getId());
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showSetAsDefaultDialog(final int planId){
        // The planId parameter holds the user-plan id from getId and shadows the field of the same
        // name.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.Makeprimary));
        builder.setMessage("Set this as your primary plan?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Show loading screen
                ((MainActivity) getActivity()).getProgressDialog().show();

                //User wants to make this plan primary
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                cloudHelper.updateSelectedPlan(getActivity(), planId);
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showAdminPendingDialog(){
        // Informational only: the single Close button cancels the dialog without starting any
        // request.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.PendingApproval));
        builder.setMessage(getActivity().getString(R.string.Youraccountispendingadministratorapprovaltousethisplan));
        builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showEmailAuthPendingdialog(final UserPlan userPlan){
        // Builds with a stacked style, then after showing tries to turn the button bar vertical.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.StackedAlertDialogStyle);
        builder.setTitle(getActivity().getString(R.string.Youhavebeenapprovedtousetheplan));
        builder.setMessage(getActivity().getString(R.string.Pleaseclickthelinkintheemailwesentyoutousethisplan));

        builder.setPositiveButton("Resend Email", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                /* Resend the email to the user */
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                // Starts the resend through the cloud helper. No progress dialog is shown on this
                // path.
                cloudHelper.resendEmailRegistration(getActivity(), "test@test.com");
            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        try {
            // This must run after show(), because the dialog's buttons exist only once it has been
            // created and shown.
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout parent = (LinearLayout) button.getParent();
            parent.setOrientation(LinearLayout.VERTICAL);
        }catch(Exception exception){
            //Keep the default button layout if it can't be stacked
        }

    }

    private void showEmailCodeAlertDialog(int planId, final int userPlamId) {

        String email = "";
        DatabaseManager manager = new DatabaseManager(getActivity());
        ArrayList<UserEmail> userEmailList = manager.getEmailList();
        // This local planList shadows the field, so the list used by handleCellClick is untouched.
        ArrayList<Plan> planList = manager.getPlanList();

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

        // An empty result means no stored email matches the plan, so removal is offered instead of
        // code entry.
        if(email.equals("")){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getActivity().getString(R.string.NoEmailForPlan));
            builder.setMessage(getActivity().getString(R.string.Theemailusedtoauthorizethisplanisnotlongerassociatedwithyouraccount));
            builder.setNegativeButton(getActivity().getString(R.string.RemovePlan), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).getProgressDialog().show();
                    CloudHelper cloudHelper = new CloudHelper(getActivity());
                    // Removal passes the user-plan id as a string, as in showExpiredDialog, and
                    // shows progress until a delete result broadcast arrives.
                    cloudHelper.deletePlan(getActivity(), Integer.toString(userPlamId));
                }
            });
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }else{
            // The matched email reaches the dialog through its arguments bundle under the key
            // "email". The receiver reacts to EMAIL_CODE_CORRECT by reloading plans.
            emailAuthDialogFragment = new EmailAuthDialogFragment();
            Bundle args = new Bundle();
            args.putString("email", email);
            emailAuthDialogFragment.setArguments(args);

            //Show the emailAuthDialogFragment
            emailAuthDialogFragment.show(getActivity().getFragmentManager(), "Alert Dialog Fragment");
        }
    }
}
