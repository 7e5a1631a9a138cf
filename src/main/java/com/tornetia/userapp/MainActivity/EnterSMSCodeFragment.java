/*
 * Shows the phone number the code was sent to, sends the typed code through CloudHelper with the
 * activity's progress dialog up, and lets the user ask for the code again. A wrong code comes back
 * as the local broadcast CloudHelper.SMS_CODE_INCORRECT, which smsCodeReceiver turns into a
 * dismissed progress dialog and a visible error line. The receiver is registered in onCreateView
 * and stays registered until onDestroy.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

/**
 * Lets the user enter the code texted to the phone, or have it sent again.
 */
public class EnterSMSCodeFragment extends Fragment {

    public EditText codeEditText;
    public Button submitButton;
    public Button resendButton;
    public TextView errorTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before either button exists, so no incorrect-code reply to a submit can
        // arrive before the receiver is listening.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsCodeReceiver, new IntentFilter(CloudHelper.SMS_CODE_INCORRECT));
        ((MainActivity) getActivity()).hideActionBar();

        View view = inflater.inflate(R.layout.login_fragment_sms_code, container, false);
        TextView messageTextView = (TextView) view.findViewById(R.id.emailMessage);
        messageTextView.setText(getString(R.string.Pleaseenterthecodewesentto) + " " + ApplicationSettings.getUserPhoneNumber(getActivity()));
        codeEditText = (EditText) view.findViewById(R.id.smsCodeEditText);
        errorTextView = (TextView) view.findViewById(R.id.errorTextView);
        // The error line starts hidden, and each submit hides it again, so it only ever reflects
        // the latest attempt.
        errorTextView.setVisibility(View.INVISIBLE);
        submitButton = (Button) view.findViewById(R.id.continueButton);
        resendButton = (Button) view.findViewById(R.id.resendEmailButton);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                errorTextView.setVisibility(View.INVISIBLE);
                // The dialog stays up until a reply arrives; in this fragment only the
                // incorrect-code receiver dismisses it.
                mainActivity.getProgressDialog().show();
                // The activity is passed both to the constructor and as the third argument; the
                // code is sent as typed, with no local check.
                new CloudHelper(mainActivity, mainActivity).sendSMSCode(codeEditText.getText().toString(), mainActivity);
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CloudHelper(getActivity()).resendSmsRegistration(getActivity(), resendButton);
            }
        });
        return view;
    }

    /**
     * The filter holds only SMS_CODE_INCORRECT, so every call here means the last code was
     * refused.
     */
    private final BroadcastReceiver smsCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((MainActivity) getActivity()).getProgressDialog().dismiss();
            errorTextView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView; without it the app-wide
        // LocalBroadcastManager would keep calling into a destroyed fragment's views.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsCodeReceiver);
    }
}
