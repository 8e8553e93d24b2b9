/*
 * Builds a passport object from a service JSON string with Gson, which copies values into fields
 * by the key names in their annotations. It then turns the three embedded image byte arrays into
 * bitmaps. Any key may be absent and simply leaves its field null, but malformed JSON throws out
 * of the parser instead of being logged. Callers read the result through getters and use isEmpty
 * to decide whether a first name or passport number arrived.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Represent Passport document. It will contain all data parsed from the
 * service response.
 * 
 */
public class PassportCard extends Card {
	/**
	 * Passport card log tag.
	 */
	private static final String LOG_TAG = PassportCard.class.getName();

	/**
	 * Gson matches each annotated key exactly, so a response that spells a key differently leaves
	 * the field null without error. Keys with no matching field are ignored.
	 */
	@SerializedName("Address2")
	private String address2;
	@SerializedName("Address3")
	private String address3;
	@SerializedName("Country")
	private String country;
	@SerializedName("CountryLong")
	private String countryLong;
	@SerializedName("DateOfBirth")
	private String dateOfBirth;
	@SerializedName("DateOfBirth4")
	private String dateOfBirth4;
	/**
	 * The setter and getter for this field and for the two NonMRZ names keep the underscore
	 * spelling of the JSON keys, while the fields themselves use camel case.
	 */
	@SerializedName("End_POB")
	private String endPob;
	@SerializedName("ExpirationDate")
	private String expirationDate;
	@SerializedName("ExpirationDate4")
	private String expirationDate4;
	@SerializedName("IssueDate")
	private String issueDate;
	@SerializedName("IssueDate4")
	private String issueDate4;
	@SerializedName("NameFirst")
	private String nameFirst;
	@SerializedName("NameFirst_NonMRZ")
	private String nameFirstNonMrz;
	@SerializedName("NameLast")
	private String nameLast;
	@SerializedName("NameLast_NonMRZ")
	private String nameLastNonMrz;
	@SerializedName("NameMiddle")
	private String nameMiddle;
	@SerializedName("Nationality")
	private String nationality;
	@SerializedName("NationalityLong")
	private String nationalityLong;
	@SerializedName("PassportNumber")
	private String passportNumber;
	@SerializedName("PersonalNumber")
	private String personalNumber;
	@SerializedName("Sex")
	private String sex;
	/**
	 * Raw image bytes as delivered in the JSON; Gson's default array handling expects a JSON array
	 * of numbers here. They have no getters, so callers see the images only through the decoded
	 * bitmaps.
	 */
	@SerializedName("FaceImage")
	private byte[] faceImageBytes;
	@SerializedName("ReformattedImage")
	private byte[] reformattedImageBytes;
	@SerializedName("SignImage")
	private byte[] signImageBytes;
	/**
	 * These bitmaps have no SerializedName and are filled only by NorrilinPassportCardWithJson after
	 * parsing.
	 */
	private Bitmap faceImage;
	private Bitmap reformattedImage;
	private Bitmap signImage;

	// setters
	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public void setAddress3(String address3) {
		this.address3 = address3;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCountryLong(String countryLong) {
		this.countryLong = countryLong;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setDateOfBirth4(String dateOfBirth4) {
		this.dateOfBirth4 = dateOfBirth4;
	}

	public void setEnd_POB(String end_POB) {
		this.endPob = end_POB;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setExpirationDate4(String expirationDate4) {
		this.expirationDate4 = expirationDate4;
	}

	public void setFaceImage(Bitmap faceImage) {
		this.faceImage = faceImage;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public void setIssueDate4(String issueDate4) {
		this.issueDate4 = issueDate4;
	}

	public void setNameFirst(String nameFirst) {
		this.nameFirst = nameFirst;
	}

	public void setNameFirst_NonMRZ(String nameFirst_NonMRZ) {
		this.nameFirstNonMrz = nameFirst_NonMRZ;
	}

	public void setNameLast(String nameLast) {
		this.nameLast = nameLast;
	}

	public void setNameLast_NonMRZ(String nameLast_NonMRZ) {
		this.nameLastNonMrz = nameLast_NonMRZ;
	}

	public void setNameMiddle(String nameMiddle) {
		this.nameMiddle = nameMiddle;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public void setNationalityLong(String nationalityLong) {
		this.nationalityLong = nationalityLong;
	}

	public void setPassportNumber(String passportNumber) {
		this.passportNumber = passportNumber;
	}

	public void setPersonalNumber(String personalNumber) {
		this.personalNumber = personalNumber;
	}

	public void setReformattedImage(Bitmap reformattedImage) {
		this.reformattedImage = reformattedImage;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setSignImage(Bitmap signImage) {
		this.signImage = signImage;
	}

	// getters
	public String getAddress2() {
		return address2;
	}

	public String getAddress3() {
		return address3;
	}

	public String getCountry() {
		return country;
	}

	public String getCountryLong() {
		return countryLong;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getDateOfBirth4() {
		return dateOfBirth4;
	}

	public String getEnd_POB() {
		return endPob;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getExpirationDate4() {
		return expirationDate4;
	}

	public Bitmap getFaceImage() {
		return faceImage;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public String getIssueDate4() {
		return issueDate4;
	}

	public String getNameFirst() {
		return nameFirst;
	}

	public String getNameFirst_NonMRZ() {
		return nameFirstNonMrz;
	}

	public String getNameLast() {
		return nameLast;
	}

	public String getNameLast_NonMRZ() {
		return nameLastNonMrz;
	}

	public String getNameMiddle() {
		return nameMiddle;
	}

	public String getNationality() {
		return nationality;
	}

	public String getNationalityLong() {
		return nationalityLong;
	}

	public String getPassportNumber() {
		return passportNumber;
	}

	public String getPersonalNumber() {
		return personalNumber;
	}

	public Bitmap getReformattedImage() {
		return reformattedImage;
	}

	public String getSex() {
		return sex;
	}

	public Bitmap getSignImage() {
		return signImage;
	}

	/**
	 * Static method to create passport object.
	 * 
	 * @param sResult
	 *            JSON result web service call
	 * @return new passport object
	 */
	public static PassportCard NorrilinPassportCardWithJson(String sResult) {
		Utils.appendLog(LOG_TAG,
				"public static PASSPORT AcuanPassportCardWithJson(String sResult)");
		Utils.appendLog(LOG_TAG, "sResult length=" + (sResult == null ? 0 : sResult.length()));

		// fromJson is not wrapped in a try, so any exception it throws on bad input reaches the
		// caller unchanged.
		Gson gson = new Gson();
		// Gson returns null for empty input, which gives an empty card, and throws on malformed
		// JSON.
		PassportCard retVal = gson.fromJson(sResult, PassportCard.class);
		// Replacing null with a blank card lets the image checks below and the caller's isEmpty
		// call run without a null check. Such a card reports isEmpty as true.
		if (retVal == null) {
			retVal = new PassportCard();
		}

		// Each image is decoded only when its bytes arrived. decodeByteArray returns null for
		// bytes it cannot decode, so a bitmap can stay null even with data present, and the byte
		// arrays stay on the object after decoding.
		if (retVal.faceImageBytes != null) {
			retVal.faceImage = BitmapFactory.decodeByteArray(
					retVal.faceImageBytes, 0, retVal.faceImageBytes.length);
		}
		
		if (retVal.reformattedImageBytes != null) {
			retVal.reformattedImage = BitmapFactory.decodeByteArray(
					retVal.reformattedImageBytes, 0,
					retVal.reformattedImageBytes.length);
		}
		
		if (retVal.signImageBytes != null) {
			retVal.signImage = BitmapFactory.decodeByteArray(
					retVal.signImageBytes, 0,
					retVal.signImageBytes.length);
		}
		return retVal;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norrilin.mobilesdk.Card#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// Empty when both nameFirst and passportNumber are null or empty.
		return (this.nameFirst == null
				|| this.nameFirst.isEmpty())
				&& ((this.passportNumber == null || this.passportNumber
						.isEmpty()));

	}
}
