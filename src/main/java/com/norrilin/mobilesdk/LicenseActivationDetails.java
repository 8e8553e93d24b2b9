/*
 * Holds the outcome of a license-key activation: the web response code with its description, and
 * whether the key is activated with its own description. The four-argument constructor fills every
 * field at once; the no-argument one leaves the strings null, the code 0 and the flag false for
 * the setters to fill.
 */
package com.norrilin.mobilesdk;

public class LicenseActivationDetails {
	public LicenseActivationDetails(){
	}
	/**
	 * Arguments come in field declaration order: both strings, then the code, then the flag;
	 * swapping the two strings compiles silently because they share a type.
	 */
	public LicenseActivationDetails(String webResponseDescription, String isLicenseKeyActivatedDescscription, int webResponseCode, boolean isLicenseKeyActivated){
		this.webResponseDescription = webResponseDescription;
		this.isLicenseKeyActivatedDescscription = isLicenseKeyActivatedDescscription;
		this.webResponseCode = webResponseCode;
		this.isLicenseKeyActivated = isLicenseKeyActivated;
	}

	private String webResponseDescription;

	public String getWebResponseDescription() {
		return webResponseDescription;
	}

	public void setWebResponseDescription(String webResponseDescription) {
		this.webResponseDescription = webResponseDescription;
	}

	private String isLicenseKeyActivatedDescscription;

	public String getIsLicenseKeyActivatedDescscription() {
		return isLicenseKeyActivatedDescscription;
	}

	public void setIsLicenseKeyActivatedDescscription(
			String isLicenseKeyActivatedDescscription) {
		this.isLicenseKeyActivatedDescscription = isLicenseKeyActivatedDescscription;
	}

	private int webResponseCode;

	public int getWebResponseCode()
	{
		return webResponseCode;
	}

	public void setWebResponseCode(int webResponseCode)
	{
		this.webResponseCode = webResponseCode;
	}

	private boolean isLicenseKeyActivated;

	public boolean isIsLicenseKeyActivated()
	{
		return isLicenseKeyActivated;
	}

	public void setIsLicenseKeyActivated(boolean isLicenseKeyActivated)
	{
		this.isLicenseKeyActivated = isLicenseKeyActivated;
	}
}
