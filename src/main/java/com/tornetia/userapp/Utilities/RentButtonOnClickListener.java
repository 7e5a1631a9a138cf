/*
 * Handles a rent button tap by running checks in a fixed order and either showing the alert of the
 * first failing check or swapping RentFragment into the main container. The station check always
 * applies; the plan, payment-method and selected-plan checks apply only when billing is supported.
 */
package com.tornetia.userapp.Utilities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.MainActivity.RentFragment;
import com.tornetia.userapp.R;

public class RentButtonOnClickListener implements View.OnClickListener {
	private FragmentManager fragmentManager;
	private MainActivity mainActivity;
	
	public RentButtonOnClickListener(FragmentManager fragmentManager, MainActivity mainActivity) {
		this.fragmentManager = fragmentManager;
		this.mainActivity = mainActivity;
	}
	
	@Override
	public void onClick(View v) {
		boolean billingEnabled = ApplicationSettings.billingSupported(mainActivity);
				
		// A zero station id stops the flow before any billing check is consulted.
		if (mainActivity.currentStationId == 0) {
			CheckoutAlerts.showInvalidStationAlert(mainActivity);
		} else if (!ApplicationSettings.hasValidPlan(mainActivity) && billingEnabled) {
			CheckoutAlerts.showInvalidPlanAlert(mainActivity);
		} else if (!ApplicationSettings.hasValidPaymentMethod(mainActivity) && billingEnabled) {
			CheckoutAlerts.showInvalidCCAlert(mainActivity);
		} else if (ApplicationSettings.getSelectedPlanId(mainActivity) == 0 && billingEnabled) {
			CheckoutAlerts.showNoPlanSelectedAlert(mainActivity);
		} else {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			Fragment newFragment = new RentFragment();
			transaction.replace(R.id.container, newFragment);
			// Adding to the back stack lets Back return to the screen that held the button.
			transaction.addToBackStack(null);
			transaction.commit();
		}
		
	}

}
