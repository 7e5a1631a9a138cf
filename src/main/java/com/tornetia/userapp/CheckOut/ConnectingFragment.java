/*
 * Shows the connecting screen: inflates its layout, switches the label to the dark text color when
 * the dark theme setting is on, and tints the indeterminate spinner white.
 */
package com.tornetia.userapp.CheckOut;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.NoActionBarFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Displays a loading spinner while the phone is attempting to connect to and unlock the lock.
 */
public class ConnectingFragment extends NoActionBarFragment {

    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rental_fragment_connecting, container, false);

        // The theme is read from app settings on each view creation, so a change applies the next
        // time the fragment is shown.
        if(ApplicationSettings.getDarkThemeEnabled(getActivity())) {

            TextView rentedBikeTv = (TextView) v.findViewById(R.id.connectingTv);
            rentedBikeTv.setTextColor(getResources().getColor(R.color.dark_text_color));
        }

        ProgressBar spinner = (ProgressBar)v.findViewById(R.id.progressBar2);
        // SRC_IN keeps the spinner drawable's shape but replaces its color, so it draws white in
        // either theme.
        spinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        return v;
    }

}
