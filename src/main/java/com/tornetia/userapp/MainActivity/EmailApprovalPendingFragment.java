/*
 * Shows a screen where the user enters a four-digit code through an on-screen number pad, sends
 * that code to CloudHelper, and reacts to the result. The pad buttons add digits to, or remove the
 * last digit from, a field the user cannot focus. The submit button checks for exactly four
 * characters and shows MainActivity's progress dialog before it calls sendEmailCode. Results come
 * back as local broadcasts to emailAuthReceiver, which dismisses the progress dialog and then
 * shows error text or a toast, or moves MainActivity to the next registration state. A successful
 * resend records the address it went to, and later submits use that address; registration in
 * onCreateView and unregistration in onDestroyView must stay paired.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

/**
 * Lets the user enter the code sent to the registration email, resend it or change the address.
 */
public class EmailApprovalPendingFragment extends Fragment {

    /**
     * Host activity cast in onCreateView and used there to configure the support action bar; the
     * host must be an AppCompatActivity.
     */
    private AppCompatActivity activity;

    public EditText codeEditText;
    public Button submitButton;
    public Button differentEmailButton;
    public Button resendButton;
    public TextView errorTextView;


    private Button one;
    private Button two;
    private Button three;
    private Button four;
    private Button five;
    private Button six;
    private Button seven;
    private Button eight;
    private Button nine;
    private Button zero;
    private Button back;
    private AddEmailDialogFragment addEmailDialogFragment;
    /**
     * Set by an EMAIL_RESEND_SUCCESS broadcast; once true, submit sends the code for emailResentTo
     * instead of the address from ApplicationSettings.
     */
    private boolean emailResent = false;
    /**
     * Empty until a resend succeeds, then the "email" extra of that broadcast, which is null if
     * the extra is missing.
     */
    private String emailResentTo = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registered before the views are inflated and kept until onDestroyView, so results that
        // arrive while the fragment is paused are still handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(emailAuthReceiver, emailAuthIntentFilter());

        activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.verify_email));
        actionBar.show();


        View view = inflater.inflate(R.layout.login_fragment_approval_pending_email,container,false);

        codeEditText = (EditText) view.findViewById(R.id.smsCodeEditText);
        // Not focusable, so the system keyboard does not open; digits reach the field through the
        // number pad set up below.
        codeEditText.setFocusable(false);
        submitButton = (Button) view.findViewById(R.id.continueButton);
        resendButton = (Button) view.findViewById(R.id.resendEmailButton);
        differentEmailButton = (Button) view.findViewById(R.id.changeEmailButton);


        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends to the first entry of the stored email list, so that list must hold at
                // least one address.
                String email = ApplicationSettings.getUserEmails(getActivity()).get(0).getEmail();
                Toast.makeText(getActivity(), getActivity().getString(R.string.Resendingemailto) + email, Toast.LENGTH_LONG).show();
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                cloudHelper.resendEmailRegistration(getActivity(), email);
            }
        });
        differentEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeEmailAlertDialog();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEditText.getText().toString();
                // Only exactly four characters are sent; for example "123" or "12345" just reveals
                // the error text, with no network call.
                if (code.length() != 4) {
                    emailCodeIncorrect();
                } else {
                    ((MainActivity) getActivity()).getProgressDialog().show();
                    // Clears the error left by an earlier wrong or short code before the new
                    // request.
                    errorTextView.setVisibility(View.INVISIBLE);

                    String email;
                    // After a successful resend, the code is checked against the address that
                    // received the resent email.
                    if (emailResent) {
                        email = emailResentTo;
                    } else {
                        email = ApplicationSettings.getUserEmail(getActivity());
                    }
                    CloudHelper cloudHelper = new CloudHelper(getActivity(), (MainActivity) getActivity());
                    cloudHelper.sendEmailCode(code, getActivity(), email);
                }
            }
        });
        // Assigned after the submit listener is attached; that listener reads the field only on
        // click, when it is already set.
        errorTextView = (TextView) view.findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.INVISIBLE);

        setUpNumberPad(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the new text as the current text plus the digit, for example "12" + "3" gives "123",
     * and replaces the field content.
     */
    private void addCharToEditText(String number) {
        String codeText = codeEditText.getText().toString() + number;
        codeEditText.setText(codeText);
    }

    /**
     * Drops the last character; on an empty field it sets the empty text again, so back has no
     * visible effect.
     */
    private void removeCharFromEditText() {
        String codeText = codeEditText.getText().toString();
        if (codeText.length() > 0) {
            codeText = codeText.substring(0, codeText.length()-1);
        }
        codeEditText.setText(codeText);
    }
    /**
     * Binds the ten digit buttons and the back button; each digit listener passes its own digit as
     * a string to addCharToEditText.
     */
    private void setUpNumberPad (View view){
        one = (Button) view.findViewById(R.id.one);
        two = (Button) view.findViewById(R.id.two);
        three = (Button) view.findViewById(R.id.three);
        four = (Button) view.findViewById(R.id.four);
        five = (Button) view.findViewById(R.id.five);
        six = (Button) view.findViewById(R.id.six);
        seven = (Button) view.findViewById(R.id.seven);
        eight = (Button) view.findViewById(R.id.eight);
        nine = (Button) view.findViewById(R.id.nine);
        zero = (Button) view.findViewById(R.id.zero);
        back = (Button) view.findViewById(R.id.back);

        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("1");
            }
        });
        two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("2");
            }
        });
        three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("3");
            }
        });
        four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("4");
            }
        });
        five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("5");
            }
        });
        six.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("6");
            }
        });
        seven.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("7");
            }
        });
        eight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("8");
            }
        });
        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("9");
            }
        });
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCharToEditText("0");
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCharFromEditText();
            }
        });
    }


    /**
     * Dismisses MainActivity's progress dialog first, for whichever action arrives, then branches
     * on the action; the host must be a MainActivity.
     */
    private final BroadcastReceiver emailAuthReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {

            ((MainActivity) getActivity()).getProgressDialog().dismiss();
            switch (intent.getAction()) {

                case "EMAIL_CODE_INCORRECT":
                    emailCodeIncorrect();
                    break;
                case "EMAIL_CODE_CORRECT":
                    ((MainActivity) getActivity()).setRegistrationState(MainActivity.RegistrationState.FIRST_AUTH_CHECK);
                    break;
                case "EMAIL_RESEND_SUCCESS":
                    // getExtras returns null when the intent has no extras, so the sender of this
                    // action must include the "email" extra.
                    Bundle bundle = intent.getExtras();
                    emailResent = true;
                    emailResentTo = bundle.getString("email");
                    emailResendSuccess();
                    break;
                case "EMAIL_RESEND_FAILURE":
                    emailResendFailure();
                    break;
                case "EMAIL_AUTH_FAILURE":
                    generalFailure();
                    break;
                case "DIFFERENT_EMAIL_SUCCESS":
                    break;
                case "DIFFERENT_EMAIL_FAILURE":
                    break;
            }
        }
    };

    /**
     * Only reveals the error text; the entered code stays in the field for editing.
     */
    private void emailCodeIncorrect() {
        errorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the progress dialog before the toast; when called from emailAuthReceiver it was
     * already dismissed there, and a second dismiss does nothing.
     */
    private void emailResendSuccess() {
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
        Toast.makeText(getActivity(), getActivity().getString(R.string.Theemailwasresenttoyou), Toast.LENGTH_LONG).show();
    }

    private void generalFailure() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.TherewasaproblemauthorizingyouremailPleasetryagainlater), Toast.LENGTH_LONG).show();
    }

    private void emailResendFailure() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.Therewasaproblemresendingtheemail), Toast.LENGTH_LONG).show();

    }

    /**
     * Static because it uses no instance state; an action reaches emailAuthReceiver only if it is
     * added here, and it is handled only if it matches a case label there.
     */
    private static IntentFilter emailAuthIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EMAIL_CODE_INCORRECT");
        intentFilter.addAction("EMAIL_CODE_CORRECT");
        intentFilter.addAction("EMAIL_RESEND_SUCCESS");
        intentFilter.addAction("EMAIL_RESEND_FAILURE");
        intentFilter.addAction("EMAIL_AUTH_FAILURE");
        intentFilter.addAction("DIFFERENT_EMAIL_SUCCESS");
        intentFilter.addAction("DIFFERENT_EMAIL_FAILURE");

        return intentFilter;
    }

    /**
     * Opens AddEmailDialogFragment with a prompt message and the newRegistrationEmail flag set to
     * true as arguments for that dialog to read.
     */
    private void showChangeEmailAlertDialog(){
        addEmailDialogFragment = new AddEmailDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", getActivity().getString(R.string.Pleaseenterthenewemailaddress));
        bundle.putBoolean("newRegistrationEmail", true);
        addEmailDialogFragment.setArguments(bundle);
        addEmailDialogFragment.show(getActivity().getFragmentManager(),"Alert Dialog Fragment");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver added in onCreateView, so a recreated view does not leave two
        // receivers active.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(emailAuthReceiver);

    }

    /**
     * Builds a modal alert with a fixed "Error" title and an OK button that only dismisses it.
     */
    private void showErrorDialog(MainActivity mainActivity, String s) {
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(mainActivity);
        errorBuilder.setTitle("Error");
        errorBuilder.setMessage(s);
        errorBuilder.setPositiveButton(mainActivity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog errorAlert = errorBuilder.create();
        errorAlert.show();

    }

}
