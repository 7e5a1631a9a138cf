package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornetia.userapp.R;

/**
 * The loading screen. It starts LoadingAsyncTask, which registers with GCM and checks the user's
 * authorization; the check's answer moves the app on.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).hideActionBar();
        new LoadingAsyncTask((MainActivity) getActivity()).execute();
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
