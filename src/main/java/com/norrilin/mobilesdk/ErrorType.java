/*
 * Integer error codes used as plain int constants: 0 to 14 each name a failure, and 200 marks the
 * absence of an error. Codes 15 to 199 are not defined here, so a range check for failure would
 * cover 0 to 14. Because these are ints, nothing stops an unlisted value from being passed or
 * stored.
 */
package com.norrilin.mobilesdk;

public class ErrorType {

	// Network failure
	public static final int NorrilinErrorCouldNotReachServer = 0;

	public static final int NorrilinErrorUnableToAuthenticate = 1;

	public static final int NorrilinErrorUnableToProcess = 2;

	public static final int NorrilinErrorInternalServerError = 3;

	public static final int NorrilinErrorUnknown = 4;

	// Network failure
	public static final int NorrilinErrorTimedOut = 5;

	// Error with auto detect
	public static final int NorrilinErrorAutoDetectState = 6;

	// Error contacting web service
	public static final int NorrilinErrorWebResponse = 7;

	// Error cropping the image
	public static final int NorrilinErrorUnableToCrop = 8;

	public static final int NorrilinErrorInvalidLicenseKey = 9;

	public static final int NorrilinErrorInactiveLicenseKey = 10;

	public static final int NorrilinErrorAccountDisabled = 11;

	public static final int NorrilinErrorOnActiveLicenseKey = 12;

	public static final int NorrilinErrorValidatingLicensekey = 13;

	public static final int NorrilinErrorCameraUnauthorized = 14;


	// No error
	public static final int NorrilinNoneError = 200;
	
	
}
