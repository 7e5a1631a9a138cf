/*
 * Shows the checkout success screen. When the dark theme setting is on, both text labels switch to
 * the dark text color and the helmet image is replaced with its dark variant; otherwise the
 * layout's own colors and image are used unchanged.
 */
package com.tornetia.userapp.CheckOut;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.NoActionBarFragment;

/**
 * Displays success icon after unlocking of a bike.
 */
public class SuccessFragment extends NoActionBarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_success, container, false);

        TextView greatRideTv = (TextView) v.findViewById(R.id.greatRideTv);
        TextView rememberTv = (TextView) v.findViewById(R.id.rememberTv);
        ImageView helmetImageView = (ImageView) v.findViewById(R.id.helmetImageView);

        if(ApplicationSettings.getDarkThemeEnabled(getActivity())) {
            greatRideTv.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));
            rememberTv.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));
            // Only the drawable changes with the theme; the image view itself stays the same.
            helmetImageView.setImageDrawable(getResources().getDrawable(R.drawable.helmet_icon_dark));
        }
        return v;
    }
}
