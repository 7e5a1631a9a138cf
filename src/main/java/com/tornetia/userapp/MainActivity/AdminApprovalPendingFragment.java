/*
 * Full-screen notice shown while an account awaits administrator approval. It hides the host
 * MainActivity's action bar and inflates the pending-approval layout.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornetia.userapp.R;

public class AdminApprovalPendingFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity)getActivity()).hideActionBar();
        return inflater.inflate(R.layout.login_fragment_approval_pending,container,false);
    }
    @Override
    public void onPause() {
        super.onPause();

    }
}
