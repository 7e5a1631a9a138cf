package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

/**
 * Asks for the phone number and signs in with it. The server's answer leads to the SMS code
 * screen for a known user, or to the account form for a new one.
 */
public class LoginFragment extends Fragment {

    private EditText phoneNumberEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).hideActionBar();
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        phoneNumberEditText = (EditText) view.findViewById(R.id.phoneNumberEditText);
        Button continueButton = (Button) view.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = (MainActivity) getActivity();
                ApplicationSettings.setUserPhoneNumber(mainActivity, phoneNumberEditText.getText().toString());
                mainActivity.getProgressDialog().show();
                new CloudHelper(mainActivity, mainActivity).loginExistingUser();
            }
        });
        return view;
    }
}
