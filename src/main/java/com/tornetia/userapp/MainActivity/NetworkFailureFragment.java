/*
 * Shows a network failure screen with the action bar hidden, and a retry button that sets the main
 * activity's registration state back to LOADING.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tornetia.userapp.R;

public class NetworkFailureFragment extends Fragment {
    private MainActivity mainActivity;
    private Button retryButton;

    /**
     * An empty public constructor lets the framework recreate the fragment.
     */
    public NetworkFailureFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity. The reference is kept for the click listener, which
        // runs after onCreateView returns.
        mainActivity = (MainActivity) getActivity();
        mainActivity.hideActionBar();

        View view = inflater.inflate(R.layout.fragment_network_failure, container, false);
        retryButton = (Button) view.findViewById(R.id.retryButton);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Retry loading.
                mainActivity.setRegistrationState(MainActivity.RegistrationState.LOADING);
            }
        });
        return view;
    }
}
