/*
 * Builds a medical card object from a service JSON string and holds its values for callers through
 * plain getters and setters. The static parser reads a fixed set of top-level string keys and
 * decodes up to two image byte arrays into bitmaps. It then joins address, telephone, email, web
 * and plan code entries from JSON arrays into comma-separated strings. JSON errors are logged and
 * swallowed, so a JSON failure yields a partly filled card rather than an exception, and isEmpty
 * tells whether any identity data arrived.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.ManageApp;
import com.norrilin.mobilesdk.util.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent Medical Card document. It will contain all data parsed from the
 * service response.
 */
public class MedicalCard extends Card {
	/**
	 * Medical card log tag.
	 */
	private static final String LOG_TAG = MedicalCard.class.getName();

	/**
	 * Each string from copayEr through rxPcn is copied from the top-level key of the same name
	 * with a capital first letter, except middlename, which comes from MiddleName. These fields
	 * stay null if parsing stops before reaching them.
	 */
	private String copayEr;
	private String copayOv;
	private String copaySp;
	private String copayUc;
	private String coverage;
	private String contractCode;
	private String dateOfBirth;
	private String deductible;
	private String effectiveDate;
	private String employer;
	private String expirationDate;
	private String firstName;
	private String groupName;
	private String groupNumber;
	private String issuerNumber;
	private String lastName;
	private String memberId;
	private String memberName;
	private String middlename;
	private String namePrefix;
	private String nameSuffix;
	private String other;
	private String payerId;
	private String planAdmin;
	private String planProvider;
	private String planType;
	/**
	 * Decoded from the ReformattedImage bytes; null when no bytes come back or when the bytes are
	 * not a decodable image.
	 */
	private Bitmap reformattedImage;
	private String rxBin;
	private String rxGroup;
	private String rxId;
	private String rxPcn;
	/**
	 * Decoded only when ReformattedImageTwo is present and not JSON null, otherwise left null.
	 */
	private Bitmap reformattedImageTwo;
	/**
	 * These nine fields are not top-level keys. The parser resets them to empty strings and then
	 * joins matching entries from the List arrays, so after a full parse they are empty rather
	 * than null when no entry matched.
	 */
	private String fullAddress;
	private String state;
	private String street;
	private String zip;
	private String city;
	private String planCode;
	private String phoneNumber;
	private String email;
	private String webAddress;

	// setters
	public void setCopayEr(String copayEr) {
		this.copayEr = copayEr;
	}

	public void setCopayOv(String copayOv) {
		this.copayOv = copayOv;
	}

	public void setCopaySp(String copaySp) {
		this.copaySp = copaySp;
	}

	public void setCopayUc(String copayUc) {
		this.copayUc = copayUc;
	}

	public void setCoverage(String coverage) {
		this.coverage = coverage;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setDeductible(String deductible) {
		this.deductible = deductible;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public void setEmployer(String employer) {
		this.employer = employer;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setGroupNumber(String groupNumber) {
		this.groupNumber = groupNumber;
	}

	public void setIssuerNumber(String issuerNumber) {
		this.issuerNumber = issuerNumber;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public void setMiddlename(String middlename) {
		this.middlename = middlename;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public void setPayerId(String payerId) {
		this.payerId = payerId;
	}

	public void setPlanAdmin(String planAdmin) {
		this.planAdmin = planAdmin;
	}

	public void setPlanProvider(String planProvider) {
		this.planProvider = planProvider;
	}

	public void setPlanType(String planType) {
		this.planType = planType;
	}

	public void setReformattedImage(Bitmap reformattedImage) {
		this.reformattedImage = reformattedImage;
	}

	public void setRxBin(String rxBin) {
		this.rxBin = rxBin;
	}

	public void setRxGroup(String rxGroup) {
		this.rxGroup = rxGroup;
	}

	public void setRxId(String rxId) {
		this.rxId = rxId;
	}

	public void setRxPcn(String rxPcn) {
		this.rxPcn = rxPcn;
	}

	public void setReformattedImageTwo(Bitmap reformattedImageTwo) {
		this.reformattedImageTwo = reformattedImageTwo;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPlanCode(String planCode) {
		this.planCode = planCode;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}

	// getters
	public String getCopayEr() {
		return copayEr;
	}

	public String getCopayOv() {
		return copayOv;
	}

	public String getCopaySp() {
		return copaySp;
	}

	public String getCopayUc() {
		return copayUc;
	}

	public String getCoverage() {
		return coverage;
	}

	public String getContractCode() {
		return contractCode;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getDeductible() {
		return deductible;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public String getEmployer() {
		return employer;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupNumber() {
		return groupNumber;
	}

	public String getIssuerNumber() {
		return issuerNumber;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getMemberName() {
		return memberName;
	}

	public String getMiddlename() {
		return middlename;
	}

	public String getNamePrefix() {
		return namePrefix;
	}

	public String getNameSuffix() {
		return nameSuffix;
	}

	public String getOther() {
		return other;
	}

	public String getPayerId() {
		return payerId;
	}

	public String getPlanAdmin() {
		return planAdmin;
	}

	public String getPlanProvider() {
		return planProvider;
	}

	public String getPlanType() {
		return planType;
	}

	public Bitmap getReformattedImage() {
		return reformattedImage;
	}

	public String getRxBin() {
		return rxBin;
	}

	public String getRxGroup() {
		return rxGroup;
	}

	public String getRxId() {
		return rxId;
	}

	public String getRxPcn() {
		return rxPcn;
	}

	public Bitmap getReformattedImageTwo() {
		return reformattedImageTwo;
	}

	public String getFullAddress() {
		return fullAddress;
	}

	public String getState() {
		return state;
	}

	public String getStreet() {
		return street;
	}

	public String getZip() {
		return zip;
	}

	public String getCity() {
		return city;
	}

	public String getPlanCode() {
		return planCode;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getWebAddress() {
		return webAddress;
	}

	/**
	 * Static method to create medical card object.
	 * 
	 * @param sResult
	 *            JSON result web service call
	 * @return new medical card object
	 */
	public static MedicalCard NorrilinMedicalCardWithJson(String sResult) {
		// Only the input length is logged, not its content; a null input logs a length of 0.
		Utils.appendLog(LOG_TAG,
				"public static MedicalCard NorrilinMedicalCardWithJson(String sResult)");
		Utils.appendLog(LOG_TAG, "sResult length=" + (sResult == null ? 0 : sResult.length()));

		// The card is created before parsing so a failure partway still returns an object holding
		// whatever was read. For example, a string that is not a JSON object makes the next
		// constructor throw, and the returned card has every field null.
		MedicalCard retVal = new MedicalCard();
		try {
			JSONObject response = new JSONObject(sResult);
			// One outer catch covers all of these reads, so the first missing or mistyped key
			// stops the rest. For example, if the response lacks GroupName, copayEr through
			// firstName keep their values, while groupName and every later field stay null. The
			// images and lists are then never read, so the nine joined fields stay null instead of
			// empty.
			retVal.copayEr = response.getString("CopayEr");
			retVal.copayOv = response.getString("CopayOv");
			retVal.copaySp = response.getString("CopaySp");
			retVal.copayUc = response.getString("CopayUc");
			retVal.coverage = response.getString("Coverage");
			retVal.contractCode = response.getString("ContractCode");
			retVal.dateOfBirth = response.getString("DateOfBirth");
			retVal.deductible = response.getString("Deductible");
			retVal.effectiveDate = response.getString("EffectiveDate");
			retVal.employer = response.getString("Employer");
			retVal.expirationDate = response.getString("ExpirationDate");
			retVal.firstName = response.getString("FirstName");
			retVal.groupName = response.getString("GroupName");
			retVal.groupNumber = response.getString("GroupNumber");
			retVal.issuerNumber = response.getString("IssuerNumber");
			retVal.lastName = response.getString("LastName");
			retVal.memberId = response.getString("MemberId");
			retVal.memberName = response.getString("MemberName");
			retVal.middlename = response.getString("MiddleName");
			retVal.namePrefix = response.getString("NamePrefix");
			retVal.nameSuffix = response.getString("NameSuffix");
			retVal.other = response.getString("Other");
			retVal.payerId = response.getString("PayerId");
			retVal.planAdmin = response.getString("PlanAdmin");
			retVal.planProvider = response.getString("PlanProvider");
			retVal.planType = response.getString("PlanType");
			retVal.rxBin = response.getString("RxBin");
			retVal.rxGroup = response.getString("RxGroup");
			retVal.rxId = response.getString("RxId");
			retVal.rxPcn = response.getString("RxPcn");

			// The first image is read without the isNull guard used for the second one. What
			// getByteArray returns for an absent key decides whether reformattedImage ends up
			// null.
			byte[] cardReformattedByteArray = ManageApp.getInstance()
					.getByteArray(response, "ReformattedImage");

			byte[] cardReformattedTwoByteArray = null;
			// isNull is true for a missing key as well as for an explicit JSON null, so in both
			// cases the second array stays null and no read is attempted.
			if (!response.isNull("ReformattedImageTwo"))
				cardReformattedTwoByteArray = ManageApp.getInstance()
						.getByteArray(response, "ReformattedImageTwo");
			// BitmapFactory.decodeByteArray returns null when the bytes cannot be decoded, so
			// reformattedImage can be null even with a non-null array.
			if (cardReformattedByteArray != null)
				retVal.reformattedImage = BitmapFactory.decodeByteArray(
						cardReformattedByteArray, 0,
						cardReformattedByteArray.length);
			else
				retVal.reformattedImage = null;

			if (cardReformattedTwoByteArray != null)
				retVal.reformattedImageTwo = BitmapFactory.decodeByteArray(
						cardReformattedTwoByteArray, 0,
						cardReformattedTwoByteArray.length);
			else
				retVal.reformattedImageTwo = null;

			// Every joined field starts as an empty string so the length checks in the loops below
			// can tell the first value from later ones. These assignments run only when all
			// earlier reads succeeded.
			retVal.city = "";
			retVal.fullAddress = "";
			retVal.state = "";
			retVal.street = "";
			retVal.zip = "";
			retVal.planCode = "";
			retVal.phoneNumber = "";
			retVal.email = "";
			retVal.webAddress = "";

			// getJsonArray returns an empty list when the key is missing.
			JSONArray listAddressArray = MedicalCard.getJsonArray(response,
					"ListAddress");
			// Each array element is turned back into text and reparsed as its own object, then
			// every key in it is scanned. Keys other than City, FullAddress, State, Street and Zip
			// are ignored.
			for (int i = 0; i < listAddressArray.length(); i++) {
				JSONObject dictionary = null;
				try {
					dictionary = new JSONObject(listAddressArray.get(i)
							.toString());
				} catch (JSONException e) {
					Utils.appendLog(LOG_TAG, e.getMessage());
				}
				// loop dictionary
				Iterator<?> iter = dictionary.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						Utils.appendLog(LOG_TAG, e.getMessage());
					}
					// Values for the same key across entries are joined with a comma and space.
					// For example, entries with City A and City B give city "A, B". If the first
					// City is an empty string, the next one replaces it because the length is
					// still zero, so no leading separator appears.
					if (key.equals("City")) {
						if (retVal.city.length() == 0)
							retVal.city = value;
						else
							retVal.city = retVal.city + ", " + value;
					}

					if (key.equals("FullAddress")) {
						if (retVal.fullAddress.length() == 0)
							retVal.fullAddress = value;
						else
							retVal.fullAddress = retVal.fullAddress + ", "
									+ value;
					}
					if (key.equals("State")) {
						if (retVal.state.length() == 0)
							retVal.state = value;
						else
							retVal.state = retVal.state + ", " + value;
					}
					if (key.equals("Street")) {
						if (retVal.street.length() == 0)
							retVal.street = value;
						else
							retVal.street = retVal.street + ", " + value;
					}
					if (key.equals("Zip")) {
						if (retVal.zip.length() == 0)
							retVal.zip = value;
						else
							retVal.zip = retVal.zip + ", " + value;
					}
				}
			}

			JSONArray listTelephoneArray = MedicalCard.getJsonArray(response,
					"ListTelephone");
			// Telephone, email, web and plan code arrays share one shape. Only the Value key of
			// each entry is kept, and values are joined in array order, so two entries give
			// "first, second".
			for (int i = 0; i < listTelephoneArray.length(); i++) {
				JSONObject dictionary = null;
				try {
					dictionary = new JSONObject(listTelephoneArray.get(i)
							.toString());
				} catch (JSONException e) {
					Utils.appendLog(LOG_TAG, e.getMessage());
				}
				// loop dictionary
				Iterator<?> iter = dictionary.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						Utils.appendLog(LOG_TAG, e.getMessage());
					}
					if (key.equals("Value")) {
						if (retVal.phoneNumber.length() == 0)
							retVal.phoneNumber = value;
						else
							retVal.phoneNumber = retVal.phoneNumber + ", "
									+ value;
					}
				}
			}

			JSONArray listEmailArray = MedicalCard.getJsonArray(response,
					"ListEmail");
			for (int i = 0; i < listEmailArray.length(); i++) {
				JSONObject dictionary = null;
				try {
					dictionary = new JSONObject(listEmailArray.get(i)
							.toString());
				} catch (JSONException e) {
					Utils.appendLog(LOG_TAG, e.getMessage());
				}
				// loop dictionary
				Iterator<?> iter = dictionary.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						Utils.appendLog(LOG_TAG, e.getMessage());
					}
					if (key.equals("Value")) {
						if (retVal.email.length() == 0)
							retVal.email = value;
						else
							retVal.email = retVal.email + ", " + value;
					}
				}
			}

			JSONArray listWebArray = MedicalCard.getJsonArray(response,
					"ListWeb");
			for (int i = 0; i < listWebArray.length(); i++) {
				JSONObject dictionary = null;
				try {
					dictionary = new JSONObject(listWebArray.get(i).toString());
				} catch (JSONException e) {
					Utils.appendLog(LOG_TAG, e.getMessage());
				}
				// loop dictionary
				Iterator<?> iter = dictionary.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						// Unlike the other loops, a failed read here is printed to standard error
						// rather than passed to Utils.appendLog.
						e.printStackTrace();
					}
					if (key.equals("Value")) {
						if (retVal.webAddress.length() == 0)
							retVal.webAddress = value;
						else
							retVal.webAddress = retVal.webAddress + ", "
									+ value;
					}
				}
			}

			JSONArray listPlanCodeArray = MedicalCard.getJsonArray(response,
					"ListPlanCode");
			for (int i = 0; i < listPlanCodeArray.length(); i++) {
				JSONObject dictionary = null;
				try {
					dictionary = new JSONObject(listPlanCodeArray.get(i)
							.toString());
				} catch (JSONException e) {
					Utils.appendLog(LOG_TAG, e.getMessage());
				}
				// loop dictionary
				Iterator<?> iter = dictionary.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String value = null;
					try {
						value = dictionary.getString(key);
					} catch (JSONException e) {
						Utils.appendLog(LOG_TAG, e.getMessage());
					}
					if (key.equals("Value")) {
						if (retVal.planCode.length() == 0)
							retVal.planCode = value;
						else
							retVal.planCode = retVal.planCode + ", " + value;
					}
				}
			}
		} catch (JSONException e) {
			// Any JSON error from the top-level reads lands here; it is only logged, and the
			// partly filled card is still returned.
			Utils.appendLog(LOG_TAG, e.getMessage());
		}
		return retVal;
	}

	/**
	 * Get list from json.
	 * 
	 * @param jsonObject
	 *            json object.
	 * @param skey
	 *            key to search.
	 * @return list result, or an empty list if it could not be read.
	 */
	private static JSONArray getJsonArray(JSONObject jsonObject, String skey) {
		// Starts from an empty array so the callers' loops run zero times when the key is missing
		// or its value is not an array, since getJSONArray throws in both cases.
		JSONArray result = new JSONArray();
		try {
			result = jsonObject.getJSONArray(skey);
		} catch (JSONException e) {
			Utils.appendLog(LOG_TAG, e.getMessage());
		}
		return result;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean isEmpty() {
		// Empty when both firstName and memberId are null or empty.
		return (this.firstName == null
				|| this.firstName.isEmpty())
				&& ((this.memberId == null || this.memberId
						.isEmpty()));
	}
}
