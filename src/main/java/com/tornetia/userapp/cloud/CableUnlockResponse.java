/*
 * Carries the parsed unlock code, "FAILED" when parsing fell short.
 */
package com.tornetia.userapp.cloud;

public class CableUnlockResponse {
	private String unlockCode;
	
	public CableUnlockResponse(String unlockCode) {
		this.unlockCode = unlockCode;
	}
	
	public String getUnlockCode() {
		return unlockCode;
	}
}
