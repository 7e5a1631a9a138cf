/*
 * Immutable pair of rental id and unlock code; the parser leaves -1 and "FAILED" when they cannot
 * be read.
 */
package com.tornetia.userapp.cloud;

public class CheckOutResponse {
	private final int rentalId;
	private final String unlockCode;

	public CheckOutResponse(int rentalId, String unlockCode) {
		this.rentalId = rentalId;
		this.unlockCode = unlockCode;
	}

	public int getRentalId() {
		return rentalId;
	}

	public String getUnlockCode() {
		return unlockCode;

	}

}
