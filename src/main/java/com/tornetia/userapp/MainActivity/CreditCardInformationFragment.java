/*
 * Shows the user's saved payment cards and adds a new one through Stripe. onCreateView registers a
 * broadcast receiver, reads the publishable key from resources and fills the list from
 * ApplicationSettings. createAddCreditCardDialog collects the card number, the CVC and an expiry
 * formatted to MM/YY by the watcher tw. Submitting passes these to createCard, which checks
 * lengths, asks StripeHelper to validate the card and requests a Stripe token. On success the
 * token is saved to the local database and sent to the cloud. The cloud's result comes back as a
 * broadcast, which reloads the list or shows a toast and dismisses the activity's progress dialog.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.UserPayment;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.StripeHelper;
import com.tornetia.userapp.cloud.CloudHelper;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.Calendar;

public class CreditCardInformationFragment extends Fragment {

    /**
     * Loaded from a string resource in onCreateView, so that method has to run before createCard
     * sends the key to Stripe.
     */
    private String PUBLISHABLE_KEY = "";
    private Button addNewButton;
    /**
     * Built from the Stripe token in onSuccess. The last four digits are stored as an int, and the
     * other fields not taken from the card are set to 0.
     */
    private UserPayment tempUserPayment;
    private ArrayList<UserPayment> cardList;
    private LinearLayout paymentOptionsLayout;
    private LinearLayout noPaymentsLayout;
    private CreditCardListAdapter cardListAdapter;
    private ListView paymentTypesListView;
    /**
     * Each call to createAddCreditCardDialog points this at the new dialog's field. The watcher tw
     * writes into whatever field this holds, so the two have to refer to the same dialog.
     */
    private EditText expEditText;

    private final BroadcastReceiver paymentInfoUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh list view
            switch (intent.getAction()) {
                // The two success actions reload the card list and the two failure actions show a
                // toast. All four dismiss the activity's progress dialog, which createCard opened.
                case "PAYMENT_UPDATE_SUCCESS":
                    paymentInformationUpdated();
                    ((MainActivity)getActivity()).getProgressDialog().dismiss();
                    break;

                case "PAYMENT_UPDATE_FAILURE":
                    paymentInformationFailedToUpdate();
                    ((MainActivity)getActivity()).getProgressDialog().dismiss();
                    break;

                case "DELETE_CREDIT_CARD_FAILURE":
                    paymentInformationFailedToUpdate();
                    ((MainActivity)getActivity()).getProgressDialog().dismiss();
                    break;

                case "DELETE_CREDIT_CARD_SUCCESS":
                    paymentInformationUpdated();
                    ((MainActivity)getActivity()).getProgressDialog().dismiss();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered on every onCreateView and unregistered in onDestroy, using the activity's
        // LocalBroadcastManager both times.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paymentInfoUpdatedReceiver, paymentInfoUpdatedIntentFilter());
        PUBLISHABLE_KEY = getString(R.string.live_stripe_key);

        // Set the title, colored when the dark theme is enabled.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (ApplicationSettings.getDarkThemeEnabled(getActivity())) {
            activity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#555555\"> Payment </font>"));
        } else {
            activity.getSupportActionBar().setTitle(getString(R.string.drawer_item_4));
        }

        View view = inflater.inflate(R.layout.fragment_modify_credit_card, container, false);

        this.cardList = ApplicationSettings.getUsersCards(getActivity());
        this.paymentOptionsLayout = (LinearLayout) view.findViewById(R.id.paymentOptionsLayout);
        this.paymentTypesListView = (ListView) view.findViewById(R.id.paymentOptionsListView);
        this.noPaymentsLayout = (LinearLayout) view.findViewById(R.id.noPaymentsLayout);

        cardListAdapter = new CreditCardListAdapter(getActivity(), this.cardList);
        paymentTypesListView.setAdapter(cardListAdapter);

        // Note what to show, depending on if the user has a card on file or not.
        if (this.cardList.isEmpty()) {
            // With no cards, the options list is hidden and the empty-state layout is shown. With
            // cards, only the empty-state layout is hidden, and the options layout keeps its
            // visibility from the layout file.
            this.paymentOptionsLayout.setVisibility(View.GONE);
            this.noPaymentsLayout.setVisibility(View.VISIBLE);
        } else {
            this.noPaymentsLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paymentInfoUpdatedReceiver);
    }

    public void createAddCreditCardDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, because the AlertDialog supplies the container when setView
        // attaches it.
        View dialogView = inflater.inflate(R.layout.dialog_add_credit_card, null);
        final LinearLayout mainLayout = (LinearLayout) dialogView.findViewById(R.id.mainLayout);
        final LinearLayout loadingLayout = (LinearLayout) dialogView.findViewById(R.id.loadingView);
        final EditText ccEditText = (EditText) dialogView.findViewById(R.id.ccnumber);
        final EditText cvcEditText = (EditText) dialogView.findViewById(R.id.cvcEditText);
        this.expEditText = (EditText) dialogView.findViewById(R.id.monthEditText);

        // The same tw instance is attached to each dialog's expiry field, so it keeps its last
        // formatted text in its own state between dialogs.
        this.expEditText.addTextChangedListener(tw);

        dialogBuilder.setView(dialogView);
        loadingLayout.setVisibility(View.GONE);

        // Change title if the user is editing a card or adding a new one.
        if (this.cardList.isEmpty()) {
            dialogBuilder.setTitle(getString(R.string.add_payment_method));
        } else {
            dialogBuilder.setTitle(getString(R.string.update_payment_method));
        }

        dialogBuilder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mainLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                // Everything except digits and dots is removed, so "4242 4242-4242 4242" becomes
                // "4242424242424242" before the length check in allFieldsGood.
                String ccNum = ccEditText.getText().toString().replaceAll("[^\\d.]", "");
                String cvc = cvcEditText.getText().toString();

                // Assumes the watcher's MM/YY form: month is characters 0-1 and year is characters
                // 3-4, so "08/19" gives "08" and "19". Anything else, such as the watcher's
                // placeholder letters after fewer than four digits, only shows a toast.
                if (expEditText.getText().toString().matches("\\d\\d/\\d\\d")) {
                    String month = expEditText.getText().toString().substring(0,2);
                    String year = expEditText.getText().toString().substring(3,5);
                    // Both parts are exactly two digits after the pattern check, so the parseInt
                    // calls in createCard get numeric text.
                    createCard(ccNum, cvc, month, year);
                } else {
                    Toast.makeText(getActivity(), "Please enter valid information.", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Validates the lengths, builds a card with the two-digit year as entered and, for a valid
     * card, shows the progress dialog. The dialog is later dismissed by the broadcast receiver, or
     * when no token can be made.
     */
    public void createCard(String ccNumber, String cvc, String month, String year) {
        if (allFieldsGood(ccNumber, cvc, month, year)) {
            // The month and year are parsed to ints, so "08" becomes 8. The year is passed on as a
            // two-digit number, for example 19.
            Card card = new Card(ccNumber, Integer.valueOf(Integer.parseInt(month)), Integer.valueOf(Integer.parseInt(year)), cvc);

            if (StripeHelper.cardIsValid(card, getActivity())) {
                ((MainActivity)getActivity()).getProgressDialog().show();
                // The token request is asynchronous. Only onError dismisses the progress dialog
                // directly; after onSuccess, the dialog stays open until a PAYMENT_UPDATE
                // broadcast reaches the receiver.
                Stripe stripe = new Stripe();
                stripe.createToken(
                        card,
                        PUBLISHABLE_KEY,
                        new TokenCallback() {
                            public void onSuccess(Token token){
                                Log.w("STRIPE","TOKEN CREATED");
                                // parseInt drops leading zeros, so last four digits of "0042" are
                                // stored as 42. CreditCardListAdapter pads them back to four
                                // digits when it shows them.
                                tempUserPayment = new UserPayment(0, token.getId(), Integer.parseInt(token.getCard().getLast4()), token.getCard().getExpMonth(), token.getCard().getExpYear(), token.getCard().getType(), 0, 0);
                                // Add to local database
                                DatabaseManager dbManager = new DatabaseManager(getActivity());
                                dbManager.addPaymentOption(tempUserPayment);
                                // Initiate call to cloud for updating server-side database.
                                CloudHelper cloudHelper = new CloudHelper(getActivity());
                                cloudHelper.updateUserCreditCardInformation(getActivity(), token.getId());
                            }
                            public void onError(Exception error) {
                                Log.w("ERROR", "STRIPE TOKEN ERROR: " + error);
                                ((MainActivity)getActivity()).getProgressDialog().dismiss();
                                Toast.makeText(getActivity(), getActivity().getString(R.string.stripe_issue), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }
    }

    private boolean allFieldsGood(String ccNumber, String cvc, String month, String year) {
        boolean allFieldsGood = false;

        // The number must have 12 to 20 characters inclusive: 16 passes and 11 shows the card
        // toast. Only the first failing check shows a toast. The CVC needs at least 3 characters
        // and has no upper limit, and the month and year are not checked here.
        if (ccNumber.length() < 12 || ccNumber.length() > 20) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.enter_valid_cc), Toast.LENGTH_LONG).show();
        } else if (cvc.length() < 3){
            Toast.makeText(getActivity(), getActivity().getString(R.string.enter_valid_cvc), Toast.LENGTH_LONG).show();
        } else {
            allFieldsGood = true;
        }

        return allFieldsGood;
    }

    private void paymentInformationUpdated() {
        Log.d("PAYMENT INFO", "PAYMENT INFO UPDATED");
        try {
            // Blocks the calling thread for one second before reading the cards again. If
            // interrupted, it prints the stack trace and carries on.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        cardList = ApplicationSettings.getUsersCards(getActivity());
        // A new adapter is built over the freshly loaded list, because the old adapter still holds
        // the previous list object.
        cardListAdapter = new CreditCardListAdapter(getActivity(), cardList);
        paymentTypesListView.setAdapter(cardListAdapter);
        paymentTypesListView.invalidateViews();
        if (cardList.isEmpty()) {
            this.paymentOptionsLayout.setVisibility(View.GONE);
            this.noPaymentsLayout.setVisibility(View.VISIBLE);
        } else {
            this.noPaymentsLayout.setVisibility(View.GONE);
            // Unlike onCreateView, this branch also makes the options layout visible again, which
            // matters when the first card is added after the empty state was shown.
            this.paymentOptionsLayout.setVisibility(View.VISIBLE);
        }
        ((MainActivity)getActivity()).getProgressDialog().dismiss();
    }

    private void paymentInformationFailedToUpdate() {
        Log.d("PAYMENT INFO", "PAYMENT INFO FAILED UPDATE");

        Toast.makeText(getActivity(), getActivity().getString(R.string.failed_to_add_cc), Toast.LENGTH_LONG).show();
        ((MainActivity)getActivity()).getProgressDialog().dismiss();
    }

    private static IntentFilter paymentInfoUpdatedIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        // These four actions must match the cases in paymentInfoUpdatedReceiver's switch, or a
        // broadcast will be delivered but not handled.
        intentFilter.addAction("PAYMENT_UPDATE_SUCCESS");
        intentFilter.addAction("PAYMENT_UPDATE_FAILURE");
        intentFilter.addAction("DELETE_CREDIT_CARD_FAILURE");
        intentFilter.addAction("DELETE_CREDIT_CARD_SUCCESS");
        return intentFilter;
    }

    // Add text watcher for credit card expiration
    TextWatcher tw = new TextWatcher() {
        // Last text this watcher wrote. When the field already equals it, onTextChanged does
        // nothing, which ends the re-entry caused by its own setText.
        private String current = "";
        private String mmyy = "MMYY";
        private Calendar cal = Calendar.getInstance();

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            Log.d("CHANGED", "TEXT CHANGED");

            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                int sel = cl;
                // The cursor position is the digit count plus one for each completed pair, up to
                // two pairs. For example, 2 digits gives 3, just after the slash, and 4 digits
                // gives 6, which is later clamped to the length of 5.
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a forward slash
                if (clean.equals(cleanC)) sel--;

                if (clean.length() < 4) {
                    // Missing digits are filled from the "MMYY" placeholder: "1" becomes "1MYY"
                    // and is shown as "1M/YY". A value like this fails the dialog's MM/YY pattern
                    // check.
                    clean = clean + mmyy.substring(clean.length());
                }
                else {
                    //This part makes sure that when we finish entering numbers
                    //the date is correct, fixing it otherwise
                    int mon = Integer.parseInt(clean.substring(0, 2));
                    int year = Integer.parseInt(clean.substring(2, 4));

                    // A month above 12 is capped at 12, and a year below 15 is raised to 15, so
                    // "1310" becomes "12/15". Digits after the first four are dropped.
                    if (mon > 12) mon = 12;
                    cal.set(Calendar.MONTH, mon - 1);
                    if(year<15) year = 15;
                    else if (year>99) year = 99;
                    cal.set(Calendar.YEAR, year);

                    clean = String.format("%02d%02d", mon, year);
                }

                // Inserts the slash after the first two characters, so the result is always five
                // characters long.
                clean = String.format("%s/%s", clean.substring(0, 2),
                        clean.substring(2, 4));

                sel = sel < 0 ? 0 : sel;
                current = clean;
                // setText fires onTextChanged again, and that call stops at the equality check
                // because current already holds the new text.
                expEditText.setText(current);
                // The selection is clamped to the range 0 to the text's length, so a computed
                // position of 6 on "12/15" becomes 5.
                expEditText.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void afterTextChanged (Editable s) {}
    };

}
