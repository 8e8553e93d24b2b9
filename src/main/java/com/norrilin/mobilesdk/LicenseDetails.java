/*
 * Mutable holder for a license's account details: an account status, an address-verification flag,
 * and an allowed flag with a processes string for each of barcode, driver's license, insurance and
 * passport, plus customer, company, provider, email and response text. Every field has a getter
 * and a setter, and the nested Factory makes a field-by-field copy, so a caller can keep a
 * snapshot that later setter calls on the source leave unchanged. Unset booleans read false and
 * unset strings read null.
 */
package com.norrilin.mobilesdk;

public class LicenseDetails{

	/**
	 * Getter for accountStatus, named without the is or get prefix that every other getter here
	 * uses.
	 */
	public boolean accountStatus(){
		return accountStatus;
	}
	private boolean accountStatus;
	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
	}

	public boolean isAddressVerification() {
		return addressVerification;
	}
	private boolean addressVerification;
	public void setAddressVerification(boolean addressVerification) {
		this.addressVerification = addressVerification;
	}

	public boolean isBarcodeAllowed() {
		return barcodeAllowed;
	}
	private boolean barcodeAllowed;
	public void setBarcodeAllowed(boolean barcodeAllowed) {
		this.barcodeAllowed = barcodeAllowed;
	}

	/**
	 * Stored as given; nothing in this class parses or checks the processes text.
	 */
	public String getBarcodeProcesses() {
		return barcodeProcesses;
	}
	private String barcodeProcesses;
	public void setBarcodeProcesses(String barcodeProcesses) {
		this.barcodeProcesses = barcodeProcesses;
	}

	public String getCompanyName() {
		return companyName;
	}
	private String companyName;
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCustomerName() {
		return customerName;
	}
	private String customerName;
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public boolean isDriversLicenseAllowed() {
		return driversLicenseAllowed;
	}
	private boolean driversLicenseAllowed;
	public void setDriversLicenseAllowed(boolean driversLicenseAllowed) {
		this.driversLicenseAllowed = driversLicenseAllowed;
	}

	public String getDriversLicenseProcesses() {
		return driversLicenseProcesses;
	}
	private String driversLicenseProcesses;
	public void setDriversLicenseProcesses(String driversLicenseProcesses) {
		this.driversLicenseProcesses = driversLicenseProcesses;
	}

	public String getEmail() {
		return email;
	}
	private String email;
	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isInsuranceAllowed() {
		return insuranceAllowed;
	}
	private boolean insuranceAllowed;
	public void setInsuranceAllowed(boolean insuranceAllowed) {
		this.insuranceAllowed = insuranceAllowed;
	}

	public String getInsuranceProcesses() {
		return insuranceProcesses;
	}
	private String insuranceProcesses;
	public void setInsuranceProcesses(String insuranceProcesses) {
		this.insuranceProcesses = insuranceProcesses;
	}

	/**
	 * Backed by licenseKeyActivated; the setter's parameter carries an is prefix, but it writes
	 * the same field.
	 */
	public boolean isLicenseKeyActivated()
	{
		return licenseKeyActivated;
	}
	private boolean licenseKeyActivated;
	public void setLicenseKeyActivated(boolean isLicenseKeyActivated)
	{
		this.licenseKeyActivated = isLicenseKeyActivated;
	}

	public boolean isPassportAllowed() {
		return passportAllowed;
	}
	private boolean passportAllowed;
	public void setPassportAllowed(boolean passportAllowed) {
		this.passportAllowed = passportAllowed;
	}

	public String getPassportProcesses() {
		return passportProcesses;
	}
	private String passportProcesses;
	public void setPassportProcesses(String passportProcesses) {
		this.passportProcesses = passportProcesses;
	}

	public String getResponseCodeAuthorization() {
		return responseCodeAuthorization;
	}
	private String responseCodeAuthorization;
	public void setResponseCodeAuthorization(String responseCodeAuthorization) {
		this.responseCodeAuthorization = responseCodeAuthorization;
	}

	public String getResponseMessageAuthorization() {
		return responseMessageAuthorization;
	}
	private String responseMessageAuthorization;
	public void setResponseMessageAuthorization(String responseMessageAuthorization) {
		this.responseMessageAuthorization = responseMessageAuthorization;
	}

	public String getSoftwareProvider() {
		return softwareProvider;
	}
	private String softwareProvider;
	public void setSoftwareProvider(String softwareProvider) {
		this.softwareProvider = softwareProvider;
	}

	/**
	 * A String here, while LicenseActivationDetails keeps its web response code as an int, so
	 * values moving between the two must be converted.
	 */
	public String getWebResponseCode() {
		return webResponseCode;
	}
	private String webResponseCode;
	public void setWebResponseCode(String webResponseCode) {
		this.webResponseCode = webResponseCode;
	}

	public String getWebResponseDescription() {
		return webResponseDescription;
	}
	private String webResponseDescription;
	public void setWebResponseDescription(String webResponseDescription) {
		this.webResponseDescription = webResponseDescription;
	}

	/**
	 * Static nested class with one helper, so copying needs no LicenseDetails instance and can
	 * still read the private fields directly.
	 */
	public static class Factory {
		/**
		 * Returns null for a null argument instead of throwing; otherwise returns a new instance
		 * with all nineteen fields copied. Strings are immutable, so sharing them keeps the copy
		 * independent of the source.
		 */
		public static LicenseDetails copy(LicenseDetails instance) {
			LicenseDetails retVal = null;

			if (instance != null) {
				retVal = new LicenseDetails();

				// Fields are read directly rather than through getters; a field added to the class
				// must be added here too, or copies will leave it at false or null.
				retVal.accountStatus = instance.accountStatus;
				retVal.addressVerification = instance.addressVerification;
				retVal.barcodeAllowed= instance.barcodeAllowed;
				retVal.barcodeProcesses=instance.barcodeProcesses;
				retVal.companyName=instance.companyName;
				retVal.customerName=instance.customerName;
				retVal.driversLicenseAllowed=instance.driversLicenseAllowed;
				retVal.driversLicenseProcesses=instance.driversLicenseProcesses;
				retVal.email=instance.email;
				retVal.insuranceAllowed=instance.insuranceAllowed;
				retVal.insuranceProcesses=instance.insuranceProcesses;
				retVal.licenseKeyActivated=instance.licenseKeyActivated;
				retVal.passportAllowed=instance.passportAllowed;
				retVal.passportProcesses=instance.passportProcesses;
				retVal.responseCodeAuthorization=instance.responseCodeAuthorization;
				retVal.responseMessageAuthorization=instance.responseMessageAuthorization;
				retVal.softwareProvider=instance.softwareProvider;
				retVal.webResponseCode=instance.webResponseCode;
				retVal.webResponseDescription=instance.webResponseDescription;
			}

			return retVal;
		}
	}
}
