/*
 * Checks a Stripe card's number, then CVC, then expiry date, stopping at the first failure,
 * showing one long toast for it and returning false; true means all three checks passed.
 */
package com.tornetia.userapp.Utilities;

import android.content.Context;
import android.widget.Toast;

import com.tornetia.userapp.R;
import com.stripe.android.model.Card;

public class StripeHelper {
	
	public static boolean cardIsValid(Card card, Context context) {
		boolean paymentValid;
		
		if (!card.validateNumber()) {
			Toast.makeText(context, context.getString(R.string.cc_invalid), Toast.LENGTH_LONG).show();
			paymentValid = false;
		} else if (!card.validateCVC()) {
			Toast.makeText(context, context.getString(R.string.cvc_invalid), Toast.LENGTH_LONG).show();
			paymentValid = false;
		} else if (!card.validateExpiryDate()) {
			Toast.makeText(context, context.getString(R.string.cc_expired), Toast.LENGTH_LONG).show();
			paymentValid = false;
		} else {
			paymentValid = true;
		}
		
		return paymentValid;
	}
}
