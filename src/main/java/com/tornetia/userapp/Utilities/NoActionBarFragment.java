/*
 * Base fragment that logs its teardown callbacks with the tag "DEBUG".
 */
package com.tornetia.userapp.Utilities;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

public class NoActionBarFragment extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
        android.support.v7.app.AppCompatActivity appCompatActivity = (android.support.v7.app.AppCompatActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        // Each override logs before calling super, so the log marks the start of the step.
        Log.d("DEBUG", "OnDestroy Called");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d("DEBUG", "OnDestroyView Called");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d("DEBUG", "OnDetach Called");
        super.onDetach();
    }
}
