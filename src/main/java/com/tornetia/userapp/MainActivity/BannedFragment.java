/*
 * Shows the blocked-account layout with the action bar hidden. The host activity must be a
 * MainActivity for the hideActionBar cast.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornetia.userapp.R;

public class BannedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).hideActionBar();
        return inflater.inflate(R.layout.login_fragment_blocked,container,false);
    }
}
