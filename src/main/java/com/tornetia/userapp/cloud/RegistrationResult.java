package com.tornetia.userapp.cloud;

/**
 * Result from server for a user registration request.
 * 
 */
public enum RegistrationResult {
	/**
	 * getResponseFromJson maps sub_code 0 to OK and 1 to ALREADY_EXISTS.
	 */
	FAILED, OK, ALREADY_EXISTS
}
