/*
 * Dialog that asks for an email address and then, depending on its arguments, either resends a
 * registration email or adds the email to the account. In the add case, when the email is for a
 * plan, a successful add then asks the user to buy that plan. onCreateDialog reads the arguments,
 * builds an AlertDialog and wires the Submit button once the dialog is shown. Each submit first
 * checks the format with isEmailValid, then checks the domain against a list for the registration
 * and plan modes. The add request reports back through EMAIL_ADD_SUCCESS or EMAIL_ADD_FAILURE
 * broadcasts, handled by emailUpdatedReceiver. That receiver is registered when the dialog is
 * built and removed in onDestroy.
 */
package com.tornetia.userapp.MainActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEmailDialogFragment extends DialogFragment {
    /**
     * Kept as a field so the show listener can fetch the positive button and the click handler can
     * dismiss the dialog.
     */
    public AlertDialog alertDialog;
    private TextView messageTv;
    private EditText ccEditText;
    private String message;
    /**
     * Both mode flags default to false and are set only from arguments that are present. planId
     * and planEmails are filled only when the plan flag is true.
     */
    private boolean addEmailForPlan = false;
    private boolean addEmailForRegistration = false;
    public int planId;
    private List<String> planEmails = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Register local broadcast intent trigger
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(emailUpdatedReceiver, emailUpdatedIntentFilter());
        // Requires arguments to be set; "message" is the text shown above the input field.
        message = getArguments().getString("message");

        // Checking get() against null separates a missing key from an explicit false.
        if(getArguments().get("addingEmailForPlan") != null ) {
            addEmailForPlan = getArguments().getBoolean("addingEmailForPlan");
            if(addEmailForPlan) {
                planId = getArguments().getInt("planId");
                // "validEmails" is a comma list split with surrounding whitespace removed, e.g.
                // "example.edu , example.org" becomes ["example.edu", "example.org"].
                planEmails = Arrays.asList(getArguments().getString("validEmails").split("\\s*,\\s*"));
            }
        }

        if(getArguments().get("newRegistrationEmail") != null ) {
            addEmailForRegistration = getArguments().getBoolean("newRegistrationEmail");
        }


        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.add_email))
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })

                // We set the positive button listener to null here, we set it again later so the dialog doesn't
                // dismiss when it is clicked on if there's a problem
                .setPositiveButton("Submit", null);

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_email_view, null);
        ccEditText = (EditText) v.findViewById(R.id.emailEditText);
        messageTv = (TextView) v.findViewById(R.id.emailMessage);
        messageTv.setText(message);
        b.setView(v);
        alertDialog = b.create();

        // The button's own listener is installed in onShow because getButton returns the button
        // only after the dialog is shown. Replacing it this way stops AlertDialog from closing the
        // dialog on each press.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String email = ccEditText.getText().toString();
                        if (isEmailValid(email)) {

                            try {
                                if(addEmailForRegistration) {

                                    boolean emailValidForSystem = false;
                                    String validEmailString = ApplicationSettings.getValidEmailString(getActivity());
                                    List<String> validDomains = Arrays.asList(validEmailString.split("\\s*,\\s*"));


                                    for(String domain: validDomains) {
                                        Log.d("Domain", domain);
                                        if (email.toLowerCase().trim().endsWith(domain.toLowerCase().trim())) {

                                            emailValidForSystem = true;
                                            break;
                                        }
                                    }


                                    // On a match, this path shows the progress dialog and calls
                                    // resendEmailRegistration instead of addEmail.
                                    if (emailValidForSystem) {
                                        ((MainActivity)getActivity()).getProgressDialog().show();
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.Resendingemailto) +  email, Toast.LENGTH_SHORT).show();
                                        CloudHelper cloudHelper = new CloudHelper(getActivity());
                                        cloudHelper.resendEmailRegistration(getActivity(), email);
                                    } else {
                                        Toast.makeText(getActivity(), getActivity().getString(R.string.Theemailmustendin) + validEmailString, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                } else {
                                    // Is the email valid for this plan
                                    if (addEmailForPlan) {
                                        boolean goodEmail = false;

                                        for(String planEmail: planEmails) {
                                            if (email.endsWith(planEmail)) {
                                                goodEmail = true;
                                                break;
                                            }
                                        }

                                        if (!goodEmail) {
                                            Toast.makeText(getActivity(), getActivity().getString(R.string.Pleaseenteranemailwithavaliddomainforthisplan), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }

                                    // The request body is a JSON object with only an "email" key.
                                    // If put throws JSONException, the empty catch ends the click
                                    // without sending.
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("email", email);


                                    ((MainActivity)getActivity()).getProgressDialog().show();

                                    // Call the cloud
                                    CloudHelper cloudHelper = new CloudHelper(getActivity());
                                    cloudHelper.addEmail(getActivity(), jsonObject);
                                }
                            } catch (JSONException e) {
                            }

                        } else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.Pleaseenteravalidemail), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // An invalid email and a domain mismatch return first and keep the dialog
                        // open. Other modes never dismiss here.
                        if(addEmailForRegistration) {
                            alertDialog.dismiss();
                        }

                    }



                });
            }
        });
        return alertDialog;
    }
    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Finds the plan with this id in the local plan list, then asks for confirmation. Continue
     * stores the id through ApplicationSettings and asks CloudHelper to send the updated plan
     * information to the server.
     */
    private void buyPlan(final int planId) {
        Plan plan = null;
        ArrayList<Plan> planList = new DatabaseManager(getActivity()).getPlanList();
        for(Plan p: planList) {
            if (p.getId() == planId) {
                plan = p;
                break;
            }
        }


        android.support.v7.app.AlertDialog.Builder alertDialog  = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getString(R.string.buy_plan_title));
        alertDialog.setMessage(getString(R.string.buy_plan_message) + " " + plan.getName());
        alertDialog.setIcon(null);
        alertDialog.setPositiveButton(getString(R.string.continue_option), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Check to make sure the activity still exists
                if (getActivity() != null) {
                    // Save the new plan id
                    ApplicationSettings.setPlanId(getActivity(), planId);

                    // Update the plan on the server
                    CloudHelper cloudHelper = new CloudHelper(getActivity());
                    cloudHelper.updateUserPlanInformation(getActivity());
                }
            }
        });

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    // Receive the request response
    private final BroadcastReceiver emailUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "EMAIL_ADD_SUCCESS": {
                    Toast.makeText(context, context.getString(R.string.Emailaddressadded), Toast.LENGTH_SHORT).show();
                    ((MainActivity)getActivity()).getProgressDialog().dismiss();

                    // Adding the email was successful, now buy the plan
                    if(addEmailForPlan) {
                        // The plan purchase starts only after the server confirms the email was
                        // added.
                        buyPlan(planId);
                    }


                    break;
                }
                case "EMAIL_ADD_FAILURE": {
                    Toast.makeText(context, context.getString(R.string.ProblemaddingemailaddressPleasetryagainlater), Toast.LENGTH_SHORT).show();
                    ((MainActivity)getActivity()).getProgressDialog().dismiss();
                    break;
                }
                default: {
                    // Do nothing!
                }
            }
        }
    };

    /**
     * Covers only the two add-email results.
     */
    private static IntentFilter emailUpdatedIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EMAIL_ADD_FAILURE");
        intentFilter.addAction("EMAIL_ADD_SUCCESS");
        return intentFilter;
    }
    /**
     * Pairs with the registration in onCreateDialog. Removing the receiver here rather than on
     * dismiss keeps it listening for as long as the fragment lives.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(emailUpdatedReceiver);
    }
}
