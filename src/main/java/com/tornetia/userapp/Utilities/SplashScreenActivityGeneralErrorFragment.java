/*
 * Shows an error heading and message taken from the fragment's arguments, with an OK button that
 * opens MainActivity. The fragment must be created with an arguments Bundle holding
 * "error_heading", "error_message" and "return_screen", which onCreateView reads through the two
 * setup methods.
 */
package com.tornetia.userapp.Utilities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.R;

public class SplashScreenActivityGeneralErrorFragment extends NoActionBarFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.general_error_fragment,
				container, false);

		Bundle arguments = this.getArguments();

		setupOkButton(rootView, arguments);
		setTextViews(rootView, arguments);

		return rootView;
	}

	private void setTextViews(View rootView, Bundle arguments) {
		((TextView) rootView.findViewById(R.id.errorHeading))
				.setText(arguments.getString("error_heading"));
		((TextView) rootView.findViewById(R.id.errorMessage))
				.setText(arguments.getString("error_message"));
	}

	private void setupOkButton(View rootView, Bundle arguments) {
		final int screenToReturnTo = arguments.getInt("return_screen");

		Button okButton = (Button) rootView.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new MainActivity intent with no extras attached.
				Intent intent = new Intent(getActivity(), MainActivity.class);
				startActivity(intent);
			}
		});
	}
}
