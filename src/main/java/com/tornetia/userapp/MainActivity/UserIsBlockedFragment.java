/*
 * Shows a fixed screen from the login_fragment_blocked layout; it takes no arguments and holds no
 * state.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornetia.userapp.R;

public class UserIsBlockedFragment extends Fragment {

    public UserIsBlockedFragment(){
        //required empty constructor
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.login_fragment_blocked, container, false);
        return rootView;
    }

}
