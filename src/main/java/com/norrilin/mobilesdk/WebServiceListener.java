package com.norrilin.mobilesdk;

/**
 * Receives the results of the web service calls.
 */
public interface WebServiceListener {
	void validateLicenseKeyCompleted(LicenseDetails details);

	void activateLicenseKeyCompleted(LicenseActivationDetails details);

	/**
	 * In the tests, a card the cloud refuses reaches the error listener instead of this method.
	 */
	void processImageServiceCompleted(Card card);
}
