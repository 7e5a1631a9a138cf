/*
 * Shows the user's saved cards and plans, and runs the dialogs for buying, authorising, selecting
 * and removing plans. updateUI reads cards and plans from ApplicationSettings, picks a screen
 * state and, when there is data, starts cloud reloads. Their results come back as local broadcasts
 * to two receivers, registered in onCreateView and removed in onDestroyView, which set the plan
 * and payment sub-states and redraw the plan cards. A first purchase runs the plan picker, the
 * card dialog, a Stripe token, the cloud card update and then a confirmation, linked by
 * purchasingPlanId and addingPaymentForFirstPlan. Most cloud calls show MainActivity's progress
 * dialog, and the broadcast handlers dismiss it.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.DatabaseObjects.UserEmail;
import com.tornetia.userapp.DatabaseObjects.UserPayment;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.PlanUIHelper;
import com.tornetia.userapp.Utilities.StripeHelper;
import com.tornetia.userapp.cloud.CloudHelper;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds the card and plan sections of the screen; every field below is shared between the dialog
 * callbacks and the two broadcast receivers, all of which run on the main thread.
 */
public class PaymentAndPlanFragment extends Fragment {

    /**
     * Sub-state of the plan section: LOADING starts a cloud reload, SUCCESS shows the filled plan
     * list and NO_DATA shows the empty layout. The layouts are only touched while fragmentUIState
     * is HAS_DATA.
     */
    public static enum PlanUIState {
        LOADING,
        SUCCESS,
        NO_DATA
    }

    /**
     * The same three sub-states for the card section, applied by updatePaymentViewUIState.
     */
    public static enum PaymentUIState {
        LOADING,
        SUCCESS,
        NO_DATA
    }

    /**
     * Top-level screen state; determineUIState chooses between NO_PAYMENT_OR_PLAN and HAS_DATA,
     * and both sub-state methods leave the layouts alone unless it is HAS_DATA.
     */
    public static enum FragmentUIState {
        NO_PAYMENT_OR_PLAN,
        SELECT_PLAN,
        ADD_PAYMENT,
        VALID_PAYMENT,
        CONFIRMATION,
        HAS_DATA
    }

    public FragmentUIState fragmentUIState;
    public PlanUIState planUIState;
    public PaymentUIState paymentUIState;
    private LinearLayout loadingPlansLayout, loadingPaymentsLayout;

    private LinearLayout planListLayout, noPlansLayout;
    private UserPlanListAdapter smallPlanListAdapter;
    /**
     * Latest plans read from ApplicationSettings; reassigned by determineUIState and
     * populatePlanListLayout, and read by plansUpdated to pick the plan sub-state.
     */
    private ArrayList<UserPlan> planList;
    private Button getStartedButton;

    /**
     * Plan picker most recently opened by showAddPlanDialog; purchasingPlan and
     * planUpdatedReceiver dismiss it, so purchasingPlan needs the picker to have been opened
     * first.
     */
    private PlanListDialogFragment planSelectAlertDialog;
    private Button updatePaymentButton, updatePlanButton;
    private LinearLayout paymentOptionsLayout, noPaymentsLayout, noCreditCardLayout;
    private ListView paymentTypesListView, activePlanListView;
    public DatabaseManager databaseManager;
    /**
     * Cards read in determineUIState and bound to paymentTypesListView through cardListAdapter,
     * which is rebuilt on each refresh.
     */
    private ArrayList<UserPayment> cardList;
    private CreditCardListAdapter cardListAdapter;
    /**
     * Stripe publishable key, loaded from resources in onCreateView before any card dialog can be
     * opened.
     */
    private String PUBLISHABLE_KEY = "";
    /**
     * Plan chosen in the first-purchase flow; it stays 0 until purchasingPlan runs and is read by
     * showConfirmationDialog.
     */
    private int purchasingPlanId = 0;
    /**
     * Card record built from the Stripe token and saved to the local database before the cloud
     * update.
     */
    private UserPayment tempUserPayment;
    /**
     * Expiry field of the most recent card dialog; the shared watcher tw writes its formatted text
     * back into this field, so it must point at the dialog being edited.
     */
    private EditText expEditText;
    /**
     * Code entry dialog, opened by showEmailCodeAlertDialog when one of the user's emails matches
     * the plan.
     */
    private EmailAuthDialogFragment emailAuthDialogFragment;
    /**
     * The first three are recomputed in determineUIState. addingPaymentForFirstPlan is set in
     * createCard and cleared once the purchase confirmation is shown.
     */
    boolean hasCard = false, hasPlan = false, noPlanOrCard = false, addingPaymentForFirstPlan = false;

    //========================================================================================================================
    //
    //==========================LIFE CYCLE & CALLBACKS========================================================================
    //
    //========================================================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both receivers are registered before updateUI runs, because updateUI can start cloud
        // reloads and the broadcasts answering them must reach this fragment.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        //Listen for data updates from the cloud for payment/plan stuff.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paymentInfoUpdatedReceiver, paymentInfoUpdatedIntentFilter());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(planUpdatedReceiver, planUpdatedIntentFilter());

        // In dark theme the title is wrapped in an HTML font tag to give it a fixed grey colour;
        // otherwise the plain drawer item string is used.
        if (ApplicationSettings.getDarkThemeEnabled(getActivity()))
            activity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#555555\"> " + "Payment" + " </font>"));
        else
            activity.getSupportActionBar().setTitle(getString(R.string.drawer_item_4));
        PUBLISHABLE_KEY = getString(R.string.live_stripe_key);
        databaseManager = new DatabaseManager(getActivity());
        View v = inflater.inflate(R.layout.fragment_modify_credit_card, container, false);
        //======================================================================================================================
        //============================FIND LAYOUTS==============================================================================
        //======================================================================================================================
        paymentTypesListView = (ListView) v.findViewById(R.id.paymentOptionsListView);
        updatePaymentButton = (Button) v.findViewById(R.id.updatePaymentButton);
        updatePlanButton = (Button) v.findViewById(R.id.updatePlanButton);
        getStartedButton = (Button) v.findViewById(R.id.getStartedButton);
        // The two update buttons open the plan and card dialogs in update mode, while
        // getStartedButton starts the first-purchase flow with the plan picker in firstRun mode.
        updatePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPaymentDialog(false);
            }
        });
        updatePlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlanDialog(false);
            }
        });
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPlanDialog(true);
            }
        });
        // All of these layouts are looked up before updateUI runs, because updateUI and the
        // sub-state methods it calls change their visibility.
        paymentOptionsLayout = (LinearLayout) v.findViewById(R.id.paymentOptionsLayout);
        noPaymentsLayout = (LinearLayout) v.findViewById(R.id.noPaymentsLayout);
        noCreditCardLayout = (LinearLayout) v.findViewById(R.id.noCreditCardLayout);
        noPlansLayout = (LinearLayout) v.findViewById(R.id.noPlanLayout);
        planListLayout = (LinearLayout) v.findViewById(R.id.planListLayout);
        loadingPlansLayout = (LinearLayout) v.findViewById(R.id.loadingPlanLayout);
        loadingPaymentsLayout = (LinearLayout) v.findViewById(R.id.loadingPaymentLayout);
        //======================================================================================================================
        //===========================FILL IN EVERYTHING=========================================================================
        //======================================================================================================================
        updateUI();
        return v;
    }

    /**
     * Pairs with the two registrations made in onCreateView, so a rebuilt view doesn't add a
     * second set and a detached fragment hears nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paymentInfoUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(planUpdatedReceiver);
    }
    //========================================================================================================================
    //
    //==========================PLAN LIST SETUP===============================================================================
    //
    //========================================================================================================================

    //Pass in information from plan fragment so that we can show the confirmation dialog even though we are waiting for the purchase.
    public void purchasingPlan(int planId) {
        // Dismisses the picker, remembers the chosen plan for showConfirmationDialog and opens the
        // card dialog in first-run mode, titled as step 2 of the purchase.
        planSelectAlertDialog.getDialog().dismiss();
        this.purchasingPlanId = planId;
        showAddPaymentDialog(true);
    }
    //========================================================================================================================
    //
    //==========================UI PROCESSING=================================================================================
    //
    //========================================================================================================================

    private void showConfirmationDialog() {
        // The id is copied when the dialog is built, so the Continue button acts on this plan even
        // if purchasingPlanId changes before it is pressed.
        final int planId = this.purchasingPlanId;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.buy_plan_title));
        String planName = "";
        // Looks the name up in the stored plan list; with no match the message ends in a blank
        // name, and because there is no break the last matching plan wins.
        for (Plan p : databaseManager.getPlanList()) {
            if (p.getId() == planId) planName = p.getName();
        }
        alertDialog.setMessage(getString(R.string.buy_plan_message) + " " + planName);
        alertDialog.setIcon(null);

        alertDialog.setPositiveButton(getString(R.string.continue_option),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Store the plan id and show progress dialog
                        ((MainActivity) getActivity()).getProgressDialog().show();
                        // Continue saves the plan id to settings and asks CloudHelper to push the
                        // user's plan; the progress dialog shown just before stays up until a plan
                        // broadcast handler dismisses it.
                        ApplicationSettings.setPlanId(getActivity(), planId);
                        CloudHelper c = new CloudHelper(getActivity());
                        c.updateUserPlanInformation(getActivity());
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Builds a new picker on each call, passing firstRun as a fragment argument and this fragment
     * through setParentFragment; the field keeps the newest picker so later code can dismiss it.
     */
    private void showAddPlanDialog(boolean firstRun) {
        Bundle data = new Bundle();
        data.putBoolean("firstRun", firstRun);
        planSelectAlertDialog = new PlanListDialogFragment();
        planSelectAlertDialog.setParentFragment(this);
        planSelectAlertDialog.setArguments(data);
        planSelectAlertDialog.show(getActivity().getFragmentManager(), "Alert Dialog Fragment");

    }

    private void showAddPaymentDialog(final boolean firstRun) {

        // Builds a fresh card dialog on each call; the loading view starts hidden and replaces the
        // form once Submit is pressed.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_credit_card, null);
        final LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.mainLayout);
        final LinearLayout loadingLayout = (LinearLayout) dialogView.findViewById(R.id.loadingView);
        //Find EditText views and make "Date Formatted"
        final EditText ccEditText = (EditText) dialogView.findViewById(R.id.ccnumber);
        final EditText cvcEditText = (EditText) dialogView.findViewById(R.id.cvcEditText);
        expEditText = (EditText) dialogView.findViewById(R.id.monthEditText);
        //Format the expiration as MM/YY while typing
        expEditText.addTextChangedListener(tw);
        dialogBuilder.setView(dialogView);
        loadingLayout.setVisibility(View.GONE);
        if (firstRun)
            dialogBuilder.setTitle("Step 2: Add Credit Card");
        else
            dialogBuilder.setTitle("Update Credit Card");

        dialogBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //read values
                mainLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                // Spaces, dashes and other separators are removed while digits and dots stay, so
                // "1234 5678 9012 3456" becomes a 16-digit string.
                String ccNumber = ccEditText.getText().toString().replaceAll("[^\\d.]", "");
                String cvc = cvcEditText.getText().toString();
                //Check expiration edit text to make sure it's full: MM/YY in digits, not the
                //watcher's placeholder letters.
                if (!expEditText.getText().toString().matches("\\d\\d/\\d\\d")) {
                    Toast.makeText(getActivity(), "Please enter a valid expiration.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The regex above guarantees exactly five characters, so the month is taken from
                // positions 0 to 2 and the two-digit year from positions 3 to 5.
                String month = expEditText.getText().toString().substring(0, 2);
                String year = expEditText.getText().toString().substring(3, 5);
                //See if all fields are filled out, then check numbers for basic validity.
                if (allFieldsGood(ccNumber, cvc, month, year)) {
                    // parseInt receives digit-only strings here, so it cannot throw; the year is
                    // handed to Card as two digits, and StripeHelper checks the card before a
                    // token is requested.
                    Card c = new Card(ccNumber, Integer.parseInt(month), Integer.parseInt(year), cvc);
                    if (StripeHelper.cardIsValid(c, getActivity())) {
                        createCard(c, firstRun);
                    } else
                        Toast.makeText(getActivity(), "Card information invalid.", Toast.LENGTH_SHORT).show();

                }
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the progress dialog and asks Stripe for a token asynchronously; both callbacks run
     * later, so the dialog stays up until onError or a payment broadcast handler dismisses it.
     */
    public void createCard(Card card, final boolean firstRun) {
        ((MainActivity) getActivity()).getProgressDialog().show();
        new Stripe().createToken(
                card,
                PUBLISHABLE_KEY,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        //Save the users information temporarily, then let cloud helper update everything
                        Log.w("STRIPE", "TOKEN CREATED");
                        // Builds the local record from the token's card rather than from the typed
                        // text; last4 is parsed to an int, so "0042" is stored as 42, and the id
                        // and the last two fields start at 0.
                        tempUserPayment = new UserPayment(0, token.getId(), Integer.parseInt(token.getCard().getLast4()), token.getCard().getExpMonth(),
                                token.getCard().getExpYear(), token.getCard().getType(), 0, 0);
                        DatabaseManager dbm = new DatabaseManager(getActivity());
                        dbm.addPaymentOption(tempUserPayment);
                        //Set bool flag to show confirmation dialog on insert success, which should be performed by cloud helper
                        if (firstRun)
                            addingPaymentForFirstPlan = true;
                        // The first-run flag is set before the cloud call so the
                        // PAYMENT_UPDATE_SUCCESS handler sees it and opens the purchase
                        // confirmation; only the token id goes to the cloud, not the card number.
                        CloudHelper helper = new CloudHelper(getActivity());
                        helper.updateUserCreditCardInformation(getActivity(), token.getId());

                    }

                    // A token failure ends the flow here: the progress dialog is dismissed and no
                    // local record or cloud call is made.
                    public void onError(Exception error) {
                        Log.w("ERROR", "STRIPE TOKEN ERROR: " + error);
                        ((MainActivity) getActivity()).getProgressDialog().dismiss();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.stripe_issue), Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    //========================================================================================================================
    //
    //==========================RESOURCE METHODS==============================================================================
    //
    //========================================================================================================================

    private boolean allFieldsGood(String ccNumber, String cvc, String month, String year) {
        //Make sure cc is valid.
        if (ccNumber.length() < 12 || ccNumber.length() > 20) {
            // The stripped card number must have 12 to 20 characters, so a 16-digit number passes
            // and an 11-digit one stops here with a toast; only the first failing check is
            // reported.
            Toast.makeText(getActivity(), getActivity().getString(R.string.enter_valid_cc), Toast.LENGTH_LONG).show();
            return false;
        }
        //Make sure CVC is valid
        if (cvc.length() < 3) {
            // Only a minimum length of 3 is checked for the CVC here, so "12" fails while "123"
            // and "1234" pass.
            Toast.makeText(getActivity(), getActivity().getString(R.string.enter_valid_cvc), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Reports a failed card update and dismisses the progress dialog left up by createCard.
     */
    private void paymentInformationFailedToUpdate() {
        Log.d("PAYMENT INFO", "PAYMENT INFO FAILED UPDATE");
        Toast.makeText(getActivity(), getActivity().getString(R.string.failed_to_add_cc), Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
    }

    /**
     * Handles the outcome of a card update. On success it refreshes the whole screen first, then,
     * if the card was added for a first purchase, clears the flag before opening the confirmation
     * so it is shown only once.
     */
    private final BroadcastReceiver paymentInfoUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "PAYMENT_UPDATE_SUCCESS":
                    updateUI();
                    ((MainActivity) getActivity()).getProgressDialog().dismiss();
                    if (addingPaymentForFirstPlan) {
                        addingPaymentForFirstPlan = false;
                        showConfirmationDialog();
                    }
                    break;
                case "PAYMENT_UPDATE_FAILURE":
                    paymentInformationFailedToUpdate();
                    ((MainActivity) getActivity()).getProgressDialog().dismiss();

                    break;
            }
        }
    };

    /**
     * Lists exactly the two actions that paymentInfoUpdatedReceiver switches on.
     */
    private static IntentFilter paymentInfoUpdatedIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PAYMENT_UPDATE_SUCCESS");
        intentFilter.addAction("PAYMENT_UPDATE_FAILURE");
        return intentFilter;
    }

    /**
     * Rebuilds the plan cards from settings and dismisses the progress dialog, then picks the
     * sub-state from the refreshed planList; with no plans, populatePlanListLayout has already
     * switched the section to NO_DATA.
     */
    private void plansUpdated() {
        Log.d("PLAN INFO", "PLAN INFO UPDATED");
        populatePlanListLayout();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
        if (planList.isEmpty()) {
            updatePlanViewUIState(PlanUIState.NO_DATA);
        } else
            updatePlanViewUIState(PlanUIState.SUCCESS);
    }

    /**
     * Update the view according to the state that we are passed.
     *
     * @param planUIState Which state to set the ui in
     */
    private void updatePlanViewUIState(PlanUIState planUIState) {
        // The requested state is stored even when the screen is not in HAS_DATA, so the field
        // always records the latest request.
        this.planUIState = planUIState;
        //No need to do any of this if we aren't displaying the plan and payment portion of the screen
        if (this.fragmentUIState != FragmentUIState.HAS_DATA)
            return;
        // LOADING hides the list and empty views and starts a reload; the answer arrives as
        // PLAN_LOAD_SUCCESS or PLAN_LOAD_FAILURE in planUpdatedReceiver, which move the section to
        // SUCCESS or NO_DATA.
        switch (planUIState) {
            case LOADING:
                planListLayout.setVisibility(View.GONE);
                noPlansLayout.setVisibility(View.GONE);
                loadingPlansLayout.setVisibility(View.VISIBLE);
                //Fire the cloud helper to go grab the plans.
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                cloudHelper.reloadUserPlans(getActivity());
                break;
            // SUCCESS refills the cards from settings, so switching to it also redraws the plan
            // list.
            case SUCCESS:
                planListLayout.setVisibility(View.VISIBLE);
                noPlansLayout.setVisibility(View.GONE);
                loadingPlansLayout.setVisibility(View.GONE);
                Log.d("DBERROR", "SUCCESS");
                //Fill in the plan list with data from DB.
                populatePlanListLayout();
                break;
            case NO_DATA:
                planListLayout.setVisibility(View.GONE);
                noPlansLayout.setVisibility(View.VISIBLE);
                loadingPlansLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Mirrors updatePlanViewUIState for cards: LOADING asks the cloud for payments, and the
     * PAYMENT_LOAD_* broadcasts lead to SUCCESS or NO_DATA. The list contents come from the
     * adapter bound in determineUIState, not from this method.
     */
    private void updatePaymentViewUIState(PaymentUIState paymentUIState) {
        this.paymentUIState = paymentUIState;
        if (this.fragmentUIState != FragmentUIState.HAS_DATA)
            return;
        switch (paymentUIState) {
            case LOADING:
                paymentTypesListView.setVisibility(View.GONE);
                noCreditCardLayout.setVisibility(View.GONE);
                loadingPaymentsLayout.setVisibility(View.VISIBLE);
                //Fire the cloud helper to go grab the payments.
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                cloudHelper.getUsersPayments(getActivity());
                break;
            case SUCCESS:
                paymentTypesListView.setVisibility(View.VISIBLE);
                noCreditCardLayout.setVisibility(View.GONE);
                loadingPaymentsLayout.setVisibility(View.GONE);
                Log.d("DBERROR", "SUCCCESS PAYMENT");
                break;
            case NO_DATA:
                paymentTypesListView.setVisibility(View.GONE);
                noCreditCardLayout.setVisibility(View.VISIBLE);
                loadingPaymentsLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Use information in the database to decide which state the fragment should be in.
     */
    private void determineUIState() {
        // Cards and plans come from ApplicationSettings, not from the cloud; the adapter is
        // rebuilt on every call, so the card list shows what was stored at that moment.
        cardList = ApplicationSettings.getUsersCards(getActivity());
        planList = ApplicationSettings.getUsersPlans(getActivity());
        hasCard = (cardList.size() > 0);
        hasPlan = (planList.size() > 0);
        // One card and no plans gives hasCard true, hasPlan false and noPlanOrCard false, so
        // HAS_DATA; only zero cards and zero plans gives NO_PAYMENT_OR_PLAN.
        noPlanOrCard = !hasCard && !hasPlan;
        cardListAdapter = new CreditCardListAdapter(getActivity(), cardList);
        paymentTypesListView.setAdapter(cardListAdapter);
        if (noPlanOrCard)
            fragmentUIState = FragmentUIState.NO_PAYMENT_OR_PLAN;
        else
            fragmentUIState = FragmentUIState.HAS_DATA;
    }

    private void updateUI() {
        // Runs at start-up and after each successful card update; in HAS_DATA it starts both cloud
        // reloads, payments first, each behind its own loading layout.
        determineUIState();
        //Hide and show layouts as necessary.
        switch (fragmentUIState) {
            case NO_PAYMENT_OR_PLAN:
                paymentOptionsLayout.setVisibility(View.GONE);
                noPaymentsLayout.setVisibility(View.VISIBLE);
                break;
            case HAS_DATA:
                noPaymentsLayout.setVisibility(View.GONE);
                paymentOptionsLayout.setVisibility(View.VISIBLE);
                updatePaymentViewUIState(PaymentUIState.LOADING);
                updatePlanViewUIState(PlanUIState.LOADING);
                break;
        }
    }

    /**
     * Fill in the user's current Plans according to information in the database.
     */
    private void populatePlanListLayout() {
        // Re-reads the plans and removes the old rows first, so each call rebuilds the list from
        // scratch instead of appending to it.
        planList = ApplicationSettings.getUsersPlans(getActivity());
        planListLayout.removeAllViews();
        if (planList.isEmpty()) {
            updatePlanViewUIState(PlanUIState.NO_DATA);
            return;
        }
        //Keep track of the context
        Context c = getActivity();
        Log.d("DBERROR", "POPULATEA PLAN LIST LAYOUT");
        // System plans are read once per call and matched to each user plan by getPlanId; a user
        // plan with no match leaves systemPlan null, which is handed on as is to PlanUIHelper and
        // getFreePeriodBalanceString.
        DatabaseManager dbm = new DatabaseManager(getActivity());
        ArrayList<com.tornetia.userapp.DatabaseObjects.Plan> systemPlans = dbm.getPlanList();
        for (UserPlan plan : planList) {
            //Create a final variable so we can pass it in to the on click listener.
            final UserPlan finalPlan = plan;
            //First, inflate the view from the cell layout file.
            LayoutInflater mInflater = (LayoutInflater) c.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            //Find View elements
            View rowView = mInflater.inflate(R.layout.small_plan_list_cell, planListLayout, false);
            Plan systemPlan = null;

            //Find the correct plan, we have the id of the user plan. System plans have id as well.
            for (com.tornetia.userapp.DatabaseObjects.Plan p : systemPlans) {
                if (p.getId() == plan.getPlanId()) {
                    systemPlan = p;
                    break;
                }
            }
            TextView planNameTv = (TextView) rowView.findViewById(R.id.planNameTv);
            TextView line1Tv = (TextView) rowView.findViewById(R.id.line1);
            TextView line2Tv = (TextView) rowView.findViewById(R.id.line2);
            TextView line3Tv = (TextView) rowView.findViewById(R.id.line3);
            TextView line4Tv = (TextView) rowView.findViewById(R.id.line4);
            TextView line5Tv = (TextView) rowView.findViewById(R.id.line5);
            TextView line6Tv = (TextView) rowView.findViewById(R.id.line6);
            TextView line7Tv = (TextView) rowView.findViewById(R.id.line7);
            TextView line8Tv = (TextView) rowView.findViewById(R.id.line8);

            TextView remainingBalanceTv = (TextView) rowView.findViewById(R.id.remainingBalanceTv);
            TextView planMessageTv = (TextView) rowView.findViewById(R.id.planMessageTv);
            TextView planStatusTv = (TextView) rowView.findViewById(R.id.planStatusIcon);
            LinearLayout headerLayout = (LinearLayout) rowView.findViewById(R.id.headerLayout);
            //Highlight the plan that is currently selected.
            boolean isSelected = plan.isSelected();
            // Only the selected plan gets the highlight colour; the other rows keep the layout's
            // default because each row is freshly inflated.
            if (isSelected) {
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.secondary_positive));
            }
            PlanUIHelper uiHelper = new PlanUIHelper(systemPlan, c);

            planNameTv.setText(uiHelper.getName());
            line1Tv.setText(c.getString(R.string.every_rental));

            if (uiHelper.planIsTotallyFree()) {
                line2Tv.setText(c.getString(R.string.free));
                line2Tv.setTextSize(34);
                line3Tv.setVisibility(View.GONE);
                line4Tv.setVisibility(View.GONE);
                line5Tv.setVisibility(View.GONE);
                line6Tv.setVisibility(View.GONE);
                remainingBalanceTv.setVisibility(View.GONE);

            } else {
                String line3text = "";
                if (uiHelper.shouldShowFreePeriods()) {
                    line2Tv.setText(uiHelper.getFreePeriodsText());
                    line3text = c.getString(R.string.then_first);
                } else {
                    line1Tv.setVisibility(View.GONE);
                    line2Tv.setVisibility(View.GONE);
                    line3text = c.getString(R.string.first);
                }
                if (uiHelper.shouldShowFreePeriodRefillIncrement()) {
                    line3Tv.setText(line3text);
                    line4Tv.setText(uiHelper.getIncrementFreeRefillText());
                } else {
                    line3Tv.setVisibility(View.GONE);
                    line4Tv.setVisibility(View.GONE);
                }
                line5Tv.setText(c.getString(R.string.thereafter));
                line6Tv.setText(uiHelper.getThereafterText());
            }
            //Display Valid Til, or valid for date
            if (uiHelper.usesDateBasedExpiration()) {
                line7Tv.setText(R.string.valid_til);
                line8Tv.setText(uiHelper.getExpirationString());
            } else {
                line7Tv.setText(R.string.valid_for);
                line8Tv.setText(uiHelper.getDurationAsString());
            }
            planMessageTv.setText(getPlanMessage(plan));

            // The balance is filled for every plan, but setStatusIcon hides it again for the two
            // pending states, and free plans have already hidden it above.
            remainingBalanceTv.setText(c.getString(R.string.Remainingbalance) + plan.getFreePeriodBalanceString(systemPlan));
            //Set status icon and click listeners.
            setStatusIcon(remainingBalanceTv, plan.getState(c), planStatusTv);

            // finalPlan ties each listener to its own row's plan; a tap dispatches on that plan's
            // state in handleCellClick.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCellClick(finalPlan);
                }
            });

            planListLayout.addView(rowView);
        }
        Log.d("DBERROR", "HERE");
    }

    /**
     * This handler and the next three each log, show a toast and dismiss the progress dialog; only
     * the reload failure also changes the plan section, switching it to NO_DATA.
     */
    private void plansUpdatedFailure() {
        Log.d("PLAN INFO", "PLAN INFO UPDATED FAILED");
        Toast.makeText(getActivity(), getActivity().getString(R.string.failed_to_add_plan), Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
    }

    private void plansSelectedFailure() {
        Log.d("PLAN INFO", "PLAN INFO UPDATED FAILED");
        Toast.makeText(getActivity(), getActivity().getString(R.string.failed_to_select_plan), Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
    }


    private void plansDeleteFailure() {
        Log.d("PLAN INFO", "PLAN INFO DELETE FAILURE");
        Toast.makeText(getActivity(), "Failed to remove plan.", Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
    }

    private void plansReloadFailure() {
        Log.d("PLAN INFO", "PLAN INFO RELOAD FAILURE");
        Toast.makeText(getActivity(), "Failed to reload plans.", Toast.LENGTH_LONG).show();
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
        updatePlanViewUIState(PlanUIState.NO_DATA);
    }

    /**
     * Starts a plan reload without the progress dialog; the result still arrives through
     * planUpdatedReceiver.
     */
    public void downloadUserPlansNoDialog() {
        CloudHelper cloudHelper = new CloudHelper(getActivity());
        cloudHelper.reloadUserPlans(getActivity());
    }

    /**
     * Shows the progress dialog first; plansUpdated or plansReloadFailure dismiss it when the load
     * broadcast arrives.
     */
    private void downloadUserPlans() {
        ((MainActivity) getActivity()).getProgressDialog().show();
        CloudHelper cloudHelper = new CloudHelper(getActivity());
        cloudHelper.reloadUserPlans(getActivity());
    }

    /**
     * Card load results only switch the card section's sub-state; the card list itself was bound
     * in determineUIState.
     */
    private void paymentsUpdated() {
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
        updatePaymentViewUIState(PaymentUIState.SUCCESS);
    }

    private void paymentsUpdateFailure() {
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
        updatePaymentViewUIState(PaymentUIState.NO_DATA);
    }

    /**
     * Runs when the plan receiver gets EMAIL_CODE_CORRECT. With exactly one user plan it asks the
     * cloud to select that plan; with zero or several plans it only tells the user to choose one
     * from the list.
     */
    private void emailCodeCorrect() {
        //Email code is correct, right now just select it if it's the only plan.
        DatabaseManager dbManager = new DatabaseManager(getActivity());
        ArrayList<UserPlan> userPlans = dbManager.getUserPlanList();
        if (userPlans.size() == 1) {
            // getId is the user plan's own id, the same value handleCellClick passes on for
            // selection.
            int planId = userPlans.get(0).getId();
            ((MainActivity) getActivity()).getProgressDialog().show();
            CloudHelper cloudHelper = new CloudHelper(getActivity());
            cloudHelper.updateSelectedPlan(getActivity(), planId);
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Plan Approved!");
            builder.setMessage("The plan has a been approved. To make it your primary plan, select it from the list on the followin page.");
            builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }

    }

    /**
     * @return Filter for payments/plans.
     */
    private static IntentFilter planUpdatedIntentFilter() {
        // The receiver below has a case for each of these thirteen actions; an action added here
        // without a matching case would only dismiss the plan picker.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PLANS_UPDATE_SUCCESS");
        intentFilter.addAction("PLANS_UPDATE_FAILURE");
        intentFilter.addAction("PLANS_DELETE_FAILURE");
        intentFilter.addAction("PLANS_DELETE_SUCCESS");
        intentFilter.addAction("PLAN_SELECTION_SUCCESS");
        intentFilter.addAction("PLAN_SELECTION_FAILURE");
        intentFilter.addAction("EMAIL_CODE_CORRECT");
        intentFilter.addAction("PLAN_LOAD_FAILURE");
        intentFilter.addAction("PLAN_LOAD_SUCCESS");
        intentFilter.addAction("RELOAD_PLANS");
        intentFilter.addAction("PAYMENT_LOAD_SUCCESS");
        intentFilter.addAction("PAYMENT_LOAD_FAILURE");
        intentFilter.addAction("EMAIL_ENTER_CODE");
        return intentFilter;
    }

    /**
     * Every broadcast first dismisses any open plan picker so it does not stay over the refreshed
     * list. Deletes and selections reuse plansUpdated to redraw from settings, and payment load
     * results are routed through here as well.
     */
    private final BroadcastReceiver planUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (planSelectAlertDialog != null)
                planSelectAlertDialog.dismiss();
            switch (intent.getAction()) {
                case "PLAN_LOAD_SUCCESS":
                case "PLANS_UPDATE_SUCCESS":
                    plansUpdated();
                    break;
                case "PAYMENT_LOAD_SUCCESS":
                    paymentsUpdated();
                    break;
                case "PLANS_UPDATE_FAILURE":
                    plansUpdatedFailure();
                    break;
                case "PLANS_DELETE_FAILURE":
                    plansDeleteFailure();
                    break;
                case "PAYMENT_LOAD_FAILURE":
                    paymentsUpdateFailure();
                    break;
                case "PLANS_DELETE_SUCCESS":
                    //Reload the plans. And fall through.
                case "PLAN_SELECTION_SUCCESS":
                    plansUpdated();
                    break;
                case "PLAN_SELECTION_FAILURE":
                    plansSelectedFailure();
                    break;
                case "PLAN_LOAD_FAILURE":
                    plansReloadFailure();
                    break;
                // The broadcast must carry the int extras "planId" and "userPlanId". The plan list
                // is reloaded with the progress dialog shown while the code dialog opens.
                case "EMAIL_ENTER_CODE":
                    // The code dialog opens at once with ids from the extras, while the reload
                    // started just before finishes in the background.
                    Log.d("HERE", "ENTER EMAIL CODE");
                    downloadUserPlans();
                    Bundle vars = intent.getExtras();
                    showEmailCodeAlertDialog(vars.getInt("planId"), vars.getInt("userPlanId"));
                    break;
                // EMAIL_CODE_CORRECT continues into RELOAD_PLANS, so after emailCodeCorrect the
                // plans are also reloaded with the progress dialog shown.
                case "EMAIL_CODE_CORRECT":
                    emailCodeCorrect();

                case "RELOAD_PLANS":
                    downloadUserPlans();
                    break;
            }
        }
    };

    /**
     * Maps the plan's state to the hint shown under its card; a state not listed gives an empty
     * message.
     */
    private String getPlanMessage(UserPlan userPlan) {
        String message = "";

        switch (userPlan.getState(getActivity())) {
            case INACTIVE:
                message = "Press here to make this plan primary.";
                break;
            case ACTIVE:
                message = "This is your primary plan.";
                break;
            case EMAIL_AUTH_PENDING:
                message = "Press here to enter email authorization code.";
                break;
            case ADMIN_AUTH_PENDING:
                message = "This plan is pending administrator authorization.";
                break;
            case REJECTED:
                message = "Your account was not approved to use this plan.";
                break;
            case EXPIRED:
                message = "Plan expired.";
                break;
        }

        return message;
    }

    /**
     * Picks the icon token for each state; INACTIVE and any state not listed hide the icon, and
     * the two pending states also hide the balance line.
     */
    private void setStatusIcon(TextView remaingBalanceTv, UserPlan.UserPlanState planState, TextView planStatusTv) {
        switch (planState) {
            case ACTIVE:
                planStatusTv.setText("{fa-check-circle}");
                break;
            case EMAIL_AUTH_PENDING:
                remaingBalanceTv.setVisibility(View.GONE);
                planStatusTv.setText("{fa-envelope-o}");
                break;
            case ADMIN_AUTH_PENDING:
                remaingBalanceTv.setVisibility(View.GONE);
                planStatusTv.setText("{fa-hourglass}");
                break;
            case REJECTED:
                planStatusTv.setText("{fa-ban}");
                break;
            case EXPIRED:
                planStatusTv.setText("{fa-calendar-times-o}");
                break;
            default:
                planStatusTv.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * A tap acts on the plan's state; ACTIVE has no case, so tapping the primary plan does
     * nothing.
     */
    private void handleCellClick(UserPlan userPlan) {
        switch (userPlan.getState(getActivity())) {
            case INACTIVE:
                // Selection passes the user plan's own id, while the email case also passes the
                // system plan id, which is needed to find the plan's email suffixes.
                showSetAsDefaultDialog(userPlan.getId());
                break;
            case EMAIL_AUTH_PENDING:
                showEmailCodeAlertDialog(userPlan.getPlanId(), userPlan.getId());
                break;
            case ADMIN_AUTH_PENDING:
                showAdminPendingDialog();
                break;
            case REJECTED:
                showAdminRejectedDialog(userPlan.getId());
                break;
            case EXPIRED:
                showExpiredDialog(userPlan.getId());
                break;
        }
    }

    /**
     * Removal sends the user plan id as a string; PLANS_DELETE_SUCCESS or PLANS_DELETE_FAILURE in
     * the receiver then redraws the list or reports the failure, and the latter dismisses the
     * progress dialog.
     */
    private void showExpiredDialog(final int userPlanId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Plan Expired");
        builder.setMessage(getActivity().getString(R.string.Thisplanhasexpiredandcannolongerbeused));
        builder.setNegativeButton(getActivity().getString(R.string.RemovePlan), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).getProgressDialog().show();
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                cloudHelper.deletePlan(getActivity(), Integer.toString(userPlanId));
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Same removal flow as showExpiredDialog, with rejection text and a differently labelled
     * button.
     */
    private void showAdminRejectedDialog(final int userPlanId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.Rejected));
        builder.setMessage(getActivity().getString(R.string.Thesystemadministratorhasrejectedyouraccountfromusingthisplan));
        builder.setNegativeButton(getActivity().getString(R.string.DeletePlan), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).getProgressDialog().show();
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                cloudHelper.deletePlan(getActivity(), Integer.toString(userPlanId));
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Like showSetAsDefaultDialog, but names the plan in the question by looking up its system
     * plan; with no match the name between the quotes is blank.
     */
    private void showSetOnlyAsDefaultDialog(final UserPlan userPlan) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.Makeprimary));
        DatabaseManager dbManager = new DatabaseManager(getActivity());
        ArrayList<com.tornetia.userapp.DatabaseObjects.Plan> systemPlans = dbManager.getPlanList();

        String planName = "";
        for (com.tornetia.userapp.DatabaseObjects.Plan p : systemPlans) {
            if (p.getId() == userPlan.getPlanId()) {
                planName = p.getName();
                break;
            }
        }
        builder.setMessage(getActivity().getString(R.string.Set) + " \"" + planName + "\" " + getActivity().getString(R.string.asyourprimaryplan));

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((MainActivity) getActivity()).getProgressDialog().show();
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                cloudHelper.updateSelectedPlan(getActivity(), userPlan.getId());
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Asks for confirmation, then sends the given user plan id to updateSelectedPlan;
     * PLAN_SELECTION_SUCCESS or PLAN_SELECTION_FAILURE in the receiver ends the progress dialog.
     */
    private void showSetAsDefaultDialog(final int planId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.Makeprimary));
        builder.setMessage("Set this as your primary plan?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((MainActivity) getActivity()).getProgressDialog().show();
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                cloudHelper.updateSelectedPlan(getActivity(), planId);
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Information only: the plan cannot be acted on until the administrator decides.
     */
    private void showAdminPendingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.PendingApproval))
        ;
        builder.setMessage(getActivity().getString(R.string.Youraccountispendingadministratorapprovaltousethisplan));

        builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Offers to resend the registration email. The buttons are stacked vertically after show,
     * because AlertDialog creates its buttons only then; if their parent is not a LinearLayout the
     * exception is caught and the default layout stays.
     */
    private void showEmailAuthPendingdialog(UserPlan userPlan) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.StackedAlertDialogStyle);
        builder.setTitle(getActivity().getString(R.string.Youhavebeenapprovedtousetheplan));
        builder.setMessage(getActivity().getString(R.string.Pleaseclickthelinkintheemailwesentyoutousethisplan));

        builder.setPositiveButton("Resend Email", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CloudHelper c = new CloudHelper(getActivity());
                c.resendEmailRegistration(getActivity(), "test@test.com");
            }
        });
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        LinearLayout parent = null;
        try {
            //Stack the dialog buttons vertically
            Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            parent = (LinearLayout) button.getParent();
            parent.setOrientation(LinearLayout.VERTICAL);
        } catch (Exception e) {

        }
    }


    /**
     * For each allowed suffix of the plan, the first user email ending with it is taken. The break
     * leaves only the email loop, so a later suffix with a match replaces an earlier one: with
     * suffixes A then B both matched, B's email is kept.
     */
    private void showEmailCodeAlertDialog(int planId, final int userPlanId) {
        //First, have to find the correct email here.
        String email = "";
        //Grab list of emails and list of plans.
        DatabaseManager manager = new DatabaseManager(getActivity());
        ArrayList<UserEmail> userEmailList = manager.getEmailList();
        ArrayList<Plan> planList = manager.getPlanList();
        for (Plan p : planList) {
            //Found the correct plan.
            if (p.getId() == planId) {
                //Get the valid emails, see if the users have an ownership of any of them.
                ArrayList<String> validEmails = p.getValidEmails();
                for (String s : validEmails) {
                    for (UserEmail e : userEmailList) {
                        //Found the correct email
                        if (e.getEmail().endsWith(s)) {
                            email = e.getEmail();
                            break;
                        }
                    }
                }
            }
        }
        //If email is still blank here, the user will not be able to authorize the plan. tell them that.
        if (email.equals("")) {
            // No matching email means the plan cannot be authorised from this account, so the only
            // action offered is removing the plan.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.NoEmailForPlan));
            builder.setMessage(getActivity().getString(R.string.Theemailusedtoauthorizethisplanisnotlongerassociatedwithyouraccount));
            builder.setNegativeButton(getActivity().getString(R.string.RemovePlan), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((MainActivity) getActivity()).getProgressDialog().show();
                    CloudHelper cloudHelper = new CloudHelper(getActivity());
                    cloudHelper.deletePlan(getActivity(), Integer.toString(userPlanId));
                }
            });
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            // Otherwise the code entry dialog is opened with the found email as its argument.
            emailAuthDialogFragment = new EmailAuthDialogFragment();

            Bundle data = new Bundle();
            data.putString("email", email);
            emailAuthDialogFragment.setArguments(data);
            emailAuthDialogFragment.show(getActivity().getFragmentManager(), "Alert Dialog Fragment");
        }
    }

    /**
     * Reformats the expiry into MM/YY while typing, filling missing digits with the letters of
     * mmyy and clamping month and year once four digits exist. It writes back with setText, which
     * calls this method again, and the comparison with current stops that second pass.
     */
    TextWatcher tw = new TextWatcher() {
        private String current = ""    ;
        private String mmyy = "MMYY";
        private Calendar cal = Calendar.getInstance();

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d("CHANGED", "TEXT CHANGED");
            if (!s.toString().equals(current)) {
                // New and previous text are both cut down to digits (dots kept), so the slash and
                // placeholder letters don't count: "12/YY" becomes "12".
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                int sel = cl;
                // The cursor moves one extra place for each completed pair, at most twice; with 2
                // digits sel becomes 3, just after the slash in "12/YY", and with 4 digits it
                // becomes 6.
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a forward slash
                if (clean.equals(cleanC)) sel--;

                // With fewer than four digits the rest comes from "MMYY", so typing "1" gives
                // "1MYY" and then "1M/YY", with the cursor after the 1.
                if (clean.length() < 4) {
                    clean = clean + mmyy.substring(clean.length());
                } else {
                    //This part makes sure that when we finish entering numbers
                    //the date is correct, fixing it otherwise
                    int mon = Integer.parseInt(clean.substring(0, 2));
                    int year = Integer.parseInt(clean.substring(2, 4));

                    // A month above 12 becomes 12 and the year is held between 15 and 99, so
                    // "1312" is rewritten to "1215" and shown as "12/15".
                    if (mon > 12) mon = 12;
                    cal.set(Calendar.MONTH, mon - 1);
                    if (year < 15) {
                        year = 15;
                    } else if (year > 99) {
                        year = 99;
                    }
                    cal.set(Calendar.YEAR, year);

                    clean = String.format("%02d%02d", mon, year);
                }

                clean = String.format("%s/%s", clean.substring(0, 2),
                        clean.substring(2, 4));

                // sel is kept between 0 and the new length, since it reaches 6 with four digits
                // while "MM/YY" has only 5 characters.
                sel = sel < 0 ? 0 : sel;
                current = clean;
                // setText calls onTextChanged again, but current already equals the new text, so
                // that call changes nothing.
                expEditText.setText(current);
                expEditText.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
