/*
 * Shows a ten second countdown bar while the lock is being opened, with different instructions for
 * cable locks. A Handler repeatedly reposts progressUpdate, which lowers the bar from 10000 toward
 * 0. The fragment's arguments must carry the cableUnlock flag. onDestroy cancels pending ticks so
 * the runnable stops touching the view.
 */
package com.tornetia.userapp.CheckOut;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.NoActionBarFragment;

/**
 * Displays a countdown timer while the phone is attempting to unlock the lock
 */
public class UnlockFragment extends NoActionBarFragment{
    ProgressBar progressBar = null;
    private View rootView;
    /**
     * Used both as the amount removed per tick and as the delay in milliseconds: 10000 / 40 = 250
     * ticks of 40 ms, about 10 seconds in total.
     */
    private static final int INCREMENT = 40;
    private int progress;
    private boolean cableUnlock = false;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.rental_fragment_unlock, container, false);

        TextView unlockedTv = (TextView)rootView.findViewById(R.id.unlockedTv);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // getArguments() must not be null here; an absent key reads as false, giving the standard
        // instructions.
        cableUnlock =  getArguments().getBoolean("cableUnlock");

        progressBar.setMax(10000);


        TextView pullBikeTv = (TextView) rootView.findViewById(R.id.pullBikeTv);

        if(ApplicationSettings.getDarkThemeEnabled(getActivity())) {

            unlockedTv.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));
            pullBikeTv.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));
        }


        if(cableUnlock){
            pullBikeTv.setText(getString(R.string.unlock_instructions_cable));
        }

        handler = new Handler();

        progress = 10000;

        // Runs the first tick immediately, so the bar starts at 9960 rather than 10000.
        progressUpdate.run();

        return rootView;
    }

    private Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            Log.d("UNLOCK","UNLOCK "+progress);
            progress = progress - INCREMENT;
            progressBar.setProgress(progress);
            // Reposting stops once progress reaches 0, which happens exactly on the 250th tick
            // because 10000 divides evenly by 40.
            if(progress > 0) {
                handler.postDelayed(progressUpdate, INCREMENT);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any queued tick so progressUpdate cannot run after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

}
