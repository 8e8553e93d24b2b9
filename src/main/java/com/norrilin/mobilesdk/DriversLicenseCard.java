/*
 * Turns a JSON result string into a driver's-license record: licenseCardWithJson has Gson fill the
 * fields by their @SerializedName keys, then stamps the caller's region on the card and decodes
 * each image byte array into a Bitmap. Text fields start as empty strings, the three read and
 * verify flags are nullable Booleans reported as false when absent, and the confidence rating is a
 * nullable Integer. After parsing, the card is read through getters; only the two address flags
 * and the inherited error text have setters.
 */
package com.norrilin.mobilesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.NullStringToEmptyAdapterFactory;
import com.norrilin.mobilesdk.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Most fields are only ever assigned by Gson through reflection, which unused-member checks cannot
 * see.
 */
@SuppressWarnings("unused")
public class DriversLicenseCard extends Card {

    // Tag for logging
    private static final String TAG = DriversLicenseCard.class.getName();

    // Region
    private int region;

    @SerializedName("Id")
    private String licenceID = "";
    @SerializedName("Address")
    private String address = "";
    @SerializedName("City")
    private String city = "";
    @SerializedName("Zip")
    private String zip = "";
    @SerializedName("State")
    private String state = "";
    @SerializedName("IdCountry")
    private String idCountry = "";
    @SerializedName("Eyes")
    private String eyeColor = "";
    @SerializedName("Hair")
    private String hair = "";
    @SerializedName("Height")
    private String height = "";
    @SerializedName("Weight")
    private String weight = "";
    @SerializedName("Class")
    private String licenceClass = "";
    @SerializedName("Restriction")
    private String restriction = "";
    @SerializedName("Sex")
    private String sex = "";
    @SerializedName("DateOfBirth4")
    private String dateOfBirth4 = "";
    @SerializedName("IssueDate4")
    private String issueDate4 = "";
    @SerializedName("ExpirationDate4")
    private String expirationDate4 = "";

    @SerializedName("Address2")
    private String address2 = "";
    @SerializedName("Address3")
    private String address3 = "";
    @SerializedName("Address4")
    private String address4 = "";
    @SerializedName("Address5")
    private String address5 = "";
    @SerializedName("Address6")
    private String address6 = "";
    @SerializedName("Audit")
    private String audit = "";
    @SerializedName("CSC")
    private String csc = "";
    @SerializedName("CountryShort")
    private String countryShort = "";
    @SerializedName("County")
    private String county = "";
    @SerializedName("DateOfBirth")
    private String dateOfBirth = "";
    @SerializedName("DateOfBirthLocal")
    private String dateOfBirthLocal = "";
    @SerializedName("DocType")
    private String docType = "";
    @SerializedName("Endorsements")
    private String endorsements = "";
    @SerializedName("ExpirationDate")
    private String expirationDate = "";
    @SerializedName("FatherName")
    private String fatherName = "";
    @SerializedName("Fee")
    private String fee = "";
    /**
     * Boxed rather than primitive, so an absent key stays null inside the class; the public getter
     * folds that into false.
     */
    @SerializedName("IsBarcodeRead")
    private Boolean isBarcodeRead;
    @SerializedName("IsIDVerified")
    private Boolean isIDVerified;
    @SerializedName("IsOcrRead")
    private Boolean isOcrRead;
    @SerializedName("IssueDate")
    private String issueDate = "";
    @SerializedName("IssueDateLocal")
    private String issueDateLocal = "";
    @SerializedName("MotherName")
    private String motherName = "";
    @SerializedName("NameLast")
    private String nameLast = "";
    @SerializedName("NameLast1")
    private String nameLast1 = "";
    @SerializedName("NameLast2")
    private String nameLast2 = "";
    @SerializedName("NameMiddle")
    private String nameMiddle = "";
    @SerializedName("NameSuffix")
    private String nameSuffix = "";
    @SerializedName("Nationality")
    private String nationality = "";
    @SerializedName("Original")
    private String original = "";
    @SerializedName("PlaceOfBirth")
    private String placeOfBirth = "";
    @SerializedName("PlaceOfIssue")
    private String placeOfIssue = "";
    @SerializedName("Results2D")
    private String results2D = "";
    @SerializedName("SigNum")
    private String sigNum = "";
    @SerializedName("SocialSecurity")
    private String socialSecurity = "";
    @SerializedName("Text1")
    private String text1 = "";
    @SerializedName("Text2")
    private String text2 = "";
    @SerializedName("Text3")
    private String text3 = "";
    @SerializedName("Type")
    private String type = "";
    /**
     * The one key here in lower case; Gson compares key names exactly, so "License" in the JSON
     * would not fill this field.
     */
    @SerializedName("license")
    private String license = "";
    @SerializedName("NameFirst")
    private String nameFirst = "";
    @SerializedName("NameFirst_NonMRZ")
    private String nameFirst_NonMRZ = "";
    @SerializedName("NameLast_NonMRZ")
    private String nameLast_NonMRZ = "";
    @SerializedName("NameMiddle_NonMRZ")
    private String nameMiddle_NonMRZ = "";
    @SerializedName("NameSuffix_NonMRZ")
    private String nameSuffix_NonMRZ = "";
    @SerializedName("TemplateType")
    private String templateType = "";
    @SerializedName("DocumentDetectedName")
    private String documentDetectedName = "";
    @SerializedName("DocumentDetectedNameShort")
    private String documentDetectedNameShort = "";
    /**
     * Raw image bytes from the JSON, not returned by any getter; licenseCardWithJson decodes them
     * into faceBitmap, which getFaceImage returns.
     */
    @SerializedName("FaceImage")
    private byte[] faceImage = null;
    @SerializedName("SignImage")
    private byte[] signImage = null;
    /**
     * Filled from the ReformattedImageTwo key and decoded into reformatBitmapTwo, which
     * getReformatImageTwo returns.
     */
    @SerializedName("ReformattedImageTwo")
    private byte[] reformattedImageTwo = null;
    @SerializedName("ReformattedImage")
    private byte[] reformattedImage = null;
    /**
     * Stays null when the JSON has no rating, and the getter passes that null through.
     */
    @SerializedName("DocumentVerificationConfidenceRating")
    private Integer documentVerificationConfidenceRating = null;

    // Face bitmaps
    private Bitmap faceBitmap = null;

    // Signature bitmaps
    private Bitmap signBitmap = null;

    // Reformatted bitmaps
    private Bitmap reformatBitmap = null;
    /**
     * Decoded from reformattedImageTwo; stays null when those bytes were absent or BitmapFactory
     * could not decode them.
     */
    private Bitmap reformatBitmapTwo = null;

    //************** Property - IsVerified Address *********************//

    @SerializedName("IsAddressVerified")
    private boolean addressVerified;
    /**
     * Primitive booleans, unlike the Booleans above: an absent key leaves them false, and both can
     * be changed later through their setters.
     */
    @SerializedName("IsAddressCorrected")
    private boolean addressCorrected;

    /**
     * Gson creates instances through this no-argument constructor, which is what lets the field
     * initializers run before parsing.
     */
    public DriversLicenseCard() {
    }

    public boolean isAddressVerified() {
        return addressVerified;
    }

    public void setAddressVerified(boolean isAddressVerified) {
        this.addressVerified = isAddressVerified;
    }


    //************** Property - Region *********************//

    public int getRegion() {
        // Taken from the regionCard argument of licenseCardWithJson, not from the JSON; a card
        // built with the public constructor reports 0.
        return region;
    }

    //************** Property - AAMVA *********************//

    public String getLicenceID() {
        // Holds the value of the JSON key "Id", not a key named after the field.
        return licenceID;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getState() {
        return state;
    }

    public String getIdCountry() {
        return idCountry;
    }

    public String getEyeColor() {
        return eyeColor;
    }

    public String getHair() {
        return hair;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    public String getLicenceClass() {
        return licenceClass;
    }

    public String getRestriction() {
        return restriction;
    }

    public String getSex() {
        return sex;
    }

    public String getDateOfBirth4() {
        return dateOfBirth4;
    }

    public String getIssueDate4() {
        return issueDate4;
    }

    public String getExpirationDate4() {
        return expirationDate4;
    }

    //************** Property - New Keys ****************************//

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAddress4() {
        return address4;
    }

    public String getAddress5() {
        return address5;
    }

    public String getAddress6() {
        return address6;
    }

    public String getAudit() {
        return audit;
    }

    public String getCSC() {
        return csc;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getCounty() {
        return county;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfBirthLocal() {
        return dateOfBirthLocal;
    }

    public String getDocType() {
        return docType;
    }

    public String getEndorsements() {
        return endorsements;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getFee() {
        return fee;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getIssueDateLocal() {
        return issueDateLocal;
    }

    public String getMotherName() {
        return motherName;
    }

    public String getNameLast() {
        return nameLast;
    }

    public String getNameLast1() {
        return nameLast1;
    }

    public String getNameLast2() {
        return nameLast2;
    }

    public String getNameMiddle() {
        return nameMiddle;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public String getNationality() {
        return nationality;
    }

    public String getOriginal() {
        return original;
    }

    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    public String getPlaceOfIssue() {
        return placeOfIssue;
    }

    public String getResults2D() {
        return results2D;
    }

    public String getSigNum() {
        return sigNum;
    }

    public String getSocialSecurity() {
        return socialSecurity;
    }

    public String getText1() {
        return text1;
    }

    public String getText2() {
        return text2;
    }

    public String getText3() {
        return text3;
    }

    public String getType() {
        return type;
    }

    public String getLicense() {
        return license;
    }

    public String getNameFirst() {
        return nameFirst;
    }

    public String getNameFirst_NonMRZ() {
        return nameFirst_NonMRZ;
    }

    public String getNameLast_NonMRZ() {
        return nameLast_NonMRZ;
    }

    public String getNameMiddle_NonMRZ() {
        return nameMiddle_NonMRZ;
    }

    public String getNameSuffix_NonMRZ() {
        return nameSuffix_NonMRZ;
    }

    public String getDocumentDetectedName() {
        return documentDetectedName;
    }

    public String getDocumentDetectedNameShort() {
        return documentDetectedNameShort;
    }

    public String getTemplateType() {
        return templateType;
    }

    /**
     * False when the JSON had no IsBarcodeRead. The same holds for the two getters below.
     */
    public boolean getIsBarcodeRead() {
        return Boolean.TRUE.equals(isBarcodeRead);
    }

    public boolean getIsIDVerified() {
        return Boolean.TRUE.equals(isIDVerified);
    }

    public boolean getIsOcrRead() {
        return Boolean.TRUE.equals(isOcrRead);
    }

    /**
     * Returns the decoded Bitmap, never the raw bytes; null when the JSON had no face image, when
     * decoding failed, or when the card came from the constructor rather than licenseCardWithJson.
     */
    public Bitmap getFaceImage() {
        return faceBitmap;
    }

    /**
     * Decoded from the SignImage bytes by licenseCardWithJson; null if those bytes were absent or
     * undecodable.
     */
    public Bitmap getSignImage() {
        return signBitmap;
    }

    /**
     * Decoded from the ReformattedImage bytes; null under the same conditions as getFaceImage.
     */
    public Bitmap getReformatImage() {
        return reformatBitmap;
    }

    public Bitmap getReformatImageTwo() {
        return reformatBitmapTwo;
    }


    //*************** Methods *****************************//

    public static DriversLicenseCard licenseCardWithJson(String sResult, int regionCard) {
        // Logs only the result's length: its fields are personal data.
        Utils.appendLog(TAG,
                "public static DRIVERS_LICENSE CSSNLicenseCardWithJson(String sResult)");
        // Logged before parsing, so the length is recorded even when Gson then throws on malformed
        // input.
        Utils.appendLog(TAG, "sResult length=" + (sResult == null ? 0 : sResult.length()));

        DriversLicenseCard retVal = null;

        // A new Gson is built on each call, with the adapter factory registered before create(),
        // because a created Gson cannot take further registrations.
        Gson retValGson = new GsonBuilder()
                .registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory<DriversLicenseCard>()).create();
        // fromJson returns null for an empty or null input string, which gives an empty card.
        // Malformed JSON throws from Gson.
        retVal = retValGson.fromJson(sResult, DriversLicenseCard.class);
        // Callers therefore get either a card or an exception from this method, never null; the
        // fallback card still gets the region below.
        if (retVal == null) {
            retVal = new DriversLicenseCard();
        }
        // Assigned after parsing, so the caller's value replaces any "region" key Gson may have
        // mapped onto this field by its name.
        retVal.region = regionCard;

        // Each array is decoded on its own and over its full length: a missing array leaves its
        // Bitmap null, and BitmapFactory returns null for bytes it cannot decode, so one bad image
        // doesn't stop the others.
        if (retVal.faceImage != null) {
            retVal.faceBitmap = BitmapFactory.decodeByteArray(retVal.faceImage, 0, retVal.faceImage.length);
        }
        if (retVal.signImage != null) {
            retVal.signBitmap = BitmapFactory.decodeByteArray(retVal.signImage, 0, retVal.signImage.length);
        }
        if (retVal.reformattedImage != null) {
            retVal.reformatBitmap = BitmapFactory.decodeByteArray(retVal.reformattedImage, 0, retVal.reformattedImage.length);
        }
        if (retVal.reformattedImageTwo != null) {
            retVal.reformatBitmapTwo = BitmapFactory.decodeByteArray(retVal.reformattedImageTwo, 0, retVal.reformattedImageTwo.length);
        }

        return retVal;
    }


    //************** Overrides *********************//

    @Override
    public boolean isEmpty() {
        // Always false, including for the fallback card built from empty input, so this check
        // cannot tell an empty parse from a full one.
        return false;
    }

    /**
     * @return the addressCorrected
     */
    public boolean isAddressCorrected() {
        // Read from IsAddressCorrected unless setAddressCorrected has since replaced it.
        return addressCorrected;
    }


    /**
     * @param isAddressCorrected the addressCorrected to set
     */
    public void setAddressCorrected(boolean isAddressCorrected) {
        this.addressCorrected = isAddressCorrected;
    }


    /**
     * @return the documentVerificationConfidenceRating
     */
    public Integer getDocumentVerificationConfidenceRating() {
        // Unboxing this into an int without a null check throws NullPointerException when the JSON
        // had no rating.
        return documentVerificationConfidenceRating;
    }
}
