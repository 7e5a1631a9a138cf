/*
 * Displays an error heading and message passed in its arguments, with an OK button that returns to
 * the rental search screen. It expects the Bundle that ErrorFragmentFactory.build attaches and
 * reads that Bundle's keys.
 */
package com.tornetia.userapp.Utilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tornetia.userapp.MainActivity.FindRentalFragment;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.R;

public class MainActivityGeneralErrorFragment extends NoActionBarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.general_error_fragment, container, false);

        // Arguments must be set before the fragment is shown; a null bundle would make
        // setTextViews fail.
        Bundle bundle = this.getArguments();

        setTextViews(rootView, bundle);
        setupOkButton(rootView);

        return rootView;
    }

    private void setTextViews(View rootView, Bundle bundle) {
        TextView errorHeading = rootView.findViewById(R.id.errorHeading);
        errorHeading.setText(bundle.getString(ErrorFragmentFactory.ERROR_HEADING));

        TextView errorMessageTv = rootView.findViewById(R.id.errorMessage);
        errorMessageTv.setText(bundle.getString(ErrorFragmentFactory.ERROR_MESSAGE));
    }

    private void setupOkButton(View rootView) {
        Button okButton = rootView.findViewById(R.id.okButton);
        // The cast needs a MainActivity host, and a fresh FindRentalFragment is created on each
        // click.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).setMainFrag(new FindRentalFragment());
            }
        });
        //return user back to the find rental fragment
    }
}
