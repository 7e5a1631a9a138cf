/*
 * Fixed check-out response with rental id -1 and an empty unlock code.
 */
package com.tornetia.userapp.cloud;

public class NullCheckoutResponse extends CheckOutResponse {

	public NullCheckoutResponse() {
		super(-1, "");
	}
}
