/*
 * Shows an alert dialog that asks for a four-character code sent to the address in the "email"
 * argument, with Submit, Resend and Cancel buttons. Submit and Resend get their click handlers in
 * the OnShowListener, which replaces the default button handling so the dialog stays open while a
 * request runs. The outcome arrives as a local broadcast: an incorrect code turns the text red and
 * shows a toast, and a correct code dismisses the dialog. The receiver is registered in
 * onCreateDialog and unregistered in onDestroy.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

public class EmailAuthDialogFragment extends DialogFragment {

    private EditText ccEditText;
    private AlertDialog alertDialog;
    private TextView emailMessage;
    /**
     * Target address read from the arguments; shown in the prompt and used for both submit and
     * resend.
     */
    private String email;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Registered when the dialog is built and kept until onDestroy, so results are handled
        // even if they arrive before the dialog is visible.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(emailAuthReceiver, emailAuthIntentFilter());

        // The caller must set arguments with an "email" key before the dialog is shown.
        Bundle bundle=this.getArguments();
        email=bundle.getString("email");

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.Authorizeemail))

                .setNeutralButton(getActivity().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) { }})
                .setNegativeButton(getActivity().getString(R.string.Resend), null)
                .setPositiveButton(getActivity().getString(R.string.Submit), null);

        alertDialog = b.create();
        try {
            Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            LinearLayout linearLayout = (LinearLayout) btnPositive.getParent();
            // Stacks the dialog buttons vertically when the button row is already available.
            linearLayout.setOrientation(LinearLayout.VERTICAL);
        }catch (Exception e){
            // Buttons may not exist before the dialog is shown
        }

        // The buttons are reliably available only once the dialog is shown, so the click handlers
        // are attached here.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // Clears any red marking from an earlier rejected code before the new
                        // check.
                        setTextFieldBlack();
                        String code = ccEditText.getText().toString();
                        // Accepts exactly four characters; for example "12" shows a toast and
                        // sends nothing.
                        if (code.length()!=4){
                            Toast.makeText(getActivity(), getActivity().getString(R.string.Pleaseenteracodeofvalidlength),Toast.LENGTH_SHORT).show();
                        }else{
                            CloudHelper cloudHelper = new CloudHelper(getActivity());
                            // The dialog stays open until an EMAIL_CODE_CORRECT broadcast
                            // dismisses it.
                            cloudHelper.sendEmailCodeForPlan(code, email, getActivity());
                        }
                    }
                });

                Button b2 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b2.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        // Clears the old code, since a new email means a new code.
                        ccEditText.setText("");
                        Toast.makeText(getActivity(),getActivity().getString(R.string.Resendingemailto) + email, Toast.LENGTH_LONG).show();
                        CloudHelper cloudHelper = new CloudHelper(getActivity());
                        cloudHelper.resendEmailRegistration(getActivity(), email);
                }


            });
            }
        });

        // Inflated with a null parent because the dialog supplies its own container when setView
        // installs it.
        View v =getActivity().getLayoutInflater().inflate(R.layout.dialog_email_pin, null);
        ccEditText = (EditText) v.findViewById(R.id.emailEditText);
        ccEditText.addTextChangedListener(
                new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    // Any edit restores black, undoing the red set by emailCodeIncorrect.
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        setTextFieldBlack();

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }
        );
        emailMessage = (TextView) v.findViewById(R.id.emailMessage);
        emailMessage.setText(getActivity().getString(R.string.Pleaseenterthecodewesentto)+" "+email);
        alertDialog.setView(v);


        return alertDialog;
    }
    private void setTextFieldBlack(){
        ccEditText.setTextColor(Color.BLACK);
    }

    private void emailCodeIncorrect() {
        Toast.makeText(getActivity(), getActivity().getString(R.string.Thecodeyouenteredwasincorrect), Toast.LENGTH_LONG).show();
        // The red marks the rejected code until the user edits it or submits again.
        ccEditText.setTextColor(Color.RED);
    }
    private void emailCodeCorrect() {
        alertDialog.dismiss();
    }

    /**
     * Dismisses MainActivity's progress dialog on either action, so the host must be a
     * MainActivity.
     */
    private final BroadcastReceiver emailAuthReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            ((MainActivity) getActivity()).getProgressDialog().dismiss();
            switch(intent.getAction()) {
                case "EMAIL_CODE_INCORRECT":
                    emailCodeIncorrect();
                    break;
                case "EMAIL_CODE_CORRECT":
                    emailCodeCorrect();
                    break;
            }
        }
    };

    /**
     * Only the two code-check actions; resend outcomes are not delivered to this dialog.
     */
    private static IntentFilter emailAuthIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EMAIL_CODE_INCORRECT");
        intentFilter.addAction("EMAIL_CODE_CORRECT");

        return intentFilter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateDialog, so the receiver lives as long as the
        // fragment, not just the visible dialog.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(emailAuthReceiver);

    }
}
