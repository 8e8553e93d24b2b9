/*
 * Robolectric tests that build the cloud's JSON answers by hand and feed them to the static
 * factories of the three card types, then check the typed getters. They pin that JSON nulls and
 * absent keys read as "", absent images as null and absent booleans as false. They also check how
 * the medical card joins its list entries and that no personal value reaches the log. Images
 * travel as JSON arrays of PNG bytes, as made by png.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;

/**
 * Job 7: the cloud's answers read into the three card types.
 */
@RunWith(RobolectricTestRunner.class)
public class CardParsersTest {

	/**
	 * A PNG of the given size, as the cloud sends images: a JSON array of its bytes.
	 */
	private static JSONArray png(int width, int height) {
		// A solid-colour bitmap compressed losslessly gives valid PNG bytes, and the tests then
		// check only the decoded width or height.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		JSONArray array = new JSONArray();
		// Java bytes are signed, so each value lands in the array as -128 to 127, and the parser
		// has to accept negative numbers.
		for (byte b : out.toByteArray()) {
			array.put((int) b);
		}
		return array;
	}

	/**
	 * The cards' fields are personal data, which the log must not hold.
	 */
	private static void assertNotLogged(String text) {
		// Any log message containing the text anywhere fails the test, whatever its tag or level.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(text + " was logged", item.msg.contains(text));
		}
	}

	/**
	 * The medical card's text fields, each holding its key in lower case.
	 */
	private static JSONObject medicalFields() throws Exception {
		JSONObject json = new JSONObject();
		for (String key : new String[] {"CopayEr", "CopayOv", "CopaySp", "CopayUc", "Coverage", "ContractCode",
				"DateOfBirth", "Deductible", "EffectiveDate", "Employer", "ExpirationDate", "FirstName", "GroupName",
				"GroupNumber", "IssuerNumber", "LastName", "MemberId", "MemberName", "MiddleName", "NamePrefix",
				"NameSuffix", "Other", "PayerId", "PlanAdmin", "PlanProvider", "PlanType", "RxBin", "RxGroup", "RxId",
				"RxPcn"}) {
			// The lower-case value differs from its key, so a getter shows which key it read:
			// "FirstName" gives "firstname".
			json.put(key, key.toLowerCase());
		}
		return json;
	}

	@Test
	public void driversLicenceFieldsNullStringsAndImages() throws Exception {
		// Address is an explicit JSON null while City is absent altogether; both must read as "".
		JSONObject json = new JSONObject().put("NameFirst", "ANA").put("NameLast", "SILVA").put("Id", "D123")
				.put("Address", JSONObject.NULL).put("IsBarcodeRead", true).put("DocumentVerificationConfidenceRating", 87)
				.put("FaceImage", png(30, 40)).put("ReformattedImage", png(100, 63));

		// The region is passed beside the JSON, not inside it, and the card reports it back
		// unchanged.
		DriversLicenseCard card = DriversLicenseCard.licenseCardWithJson(json.toString(), Region.REGION_CANADA);

		assertEquals("ANA", card.getNameFirst());
		assertEquals("D123", card.getLicenceID());
		assertEquals("", card.getAddress());
		assertEquals("", card.getCity());
		assertTrue(card.getIsBarcodeRead());
		// IsIDVerified is absent from the answer, so it reads as false.
		assertFalse(card.getIsIDVerified());
		assertEquals(Integer.valueOf(87), card.getDocumentVerificationConfidenceRating());
		assertEquals(Region.REGION_CANADA, card.getRegion());
		assertEquals(40, card.getFaceImage().getHeight());
		assertEquals(100, card.getReformatImage().getWidth());
		assertNull(card.getSignImage());
		assertNotLogged("SILVA");
	}

	@Test
	public void medicalCardFieldsJoinedListsAndImages() throws Exception {
		JSONObject json = medicalFields();
		// The two address entries hold different keys: cities from both are joined with ", "
		// ("Austin, Dallas"), while State comes only from the first entry and Zip only from the
		// second. A telephone's Label is left out of the joined numbers, and an empty ListWeb
		// gives "".
		json.put("ReformattedImage", png(90, 57)).put("ReformattedImageTwo", JSONObject.NULL)
				.put("ListAddress", new JSONArray()
						.put(new JSONObject().put("City", "Austin").put("State", "TX").put("Street", "1 Main St"))
						.put(new JSONObject().put("City", "Dallas").put("Zip", "75201").put("Country", "US")))
				.put("ListTelephone", new JSONArray().put(new JSONObject().put("Value", "555-0100"))
						.put(new JSONObject().put("Value", "555-0199").put("Label", "fax")))
				.put("ListEmail", new JSONArray().put(new JSONObject().put("Value", "care@plan.example")))
				.put("ListWeb", new JSONArray())
				.put("ListPlanCode", new JSONArray().put(new JSONObject().put("Value", "PPO")));

		MedicalCard card = MedicalCard.NorrilinMedicalCardWithJson(json.toString());

		assertEquals("firstname", card.getFirstName());
		assertEquals("middlename", card.getMiddlename());
		assertEquals("rxpcn", card.getRxPcn());
		assertEquals("Austin, Dallas", card.getCity());
		assertEquals("TX", card.getState());
		assertEquals("75201", card.getZip());
		assertEquals("555-0100, 555-0199", card.getPhoneNumber());
		assertEquals("care@plan.example", card.getEmail());
		assertEquals("", card.getWebAddress());
		assertEquals("PPO", card.getPlanCode());
		assertEquals(57, card.getReformattedImage().getHeight());
		assertNull(card.getReformattedImageTwo());
		// The card counts as not empty because its text fields are filled.
		assertFalse(card.isEmpty());
		// This is the value of DateOfBirth, lower-cased by medicalFields.
		assertNotLogged("dateofbirth");
	}

	@Test
	public void passportFieldsAndImages() throws Exception {
		JSONObject json = new JSONObject().put("NameFirst", "JOHN").put("PassportNumber", "X1234567")
				.put("End_POB", "LISBON").put("NationalityLong", "Portugal").put("SignImage", png(50, 20));

		PassportCard card = PassportCard.NorrilinPassportCardWithJson(json.toString());

		assertEquals("JOHN", card.getNameFirst());
		assertEquals("X1234567", card.getPassportNumber());
		assertEquals("LISBON", card.getEnd_POB());
		assertEquals("Portugal", card.getNationalityLong());
		assertEquals(50, card.getSignImage().getWidth());
		assertNull(card.getFaceImage());
		assertFalse(card.isEmpty());
		assertNotLogged("X1234567");
	}

	@Test
	public void emptyAnswersGiveEmptyCardsAndMissingListsStayEmpty() throws Exception {
		// An empty answer still yields card objects rather than an exception: the licence reports
		// no OCR read and the passport reports itself empty.
		assertFalse(DriversLicenseCard.licenseCardWithJson("", Region.REGION_CANADA).getIsOcrRead());
		assertTrue(PassportCard.NorrilinPassportCardWithJson("").isEmpty());

		// Only ListTelephone is given, so the absent address list leaves City as "" and a single
		// number is not joined to anything.
		MedicalCard card = MedicalCard.NorrilinMedicalCardWithJson(medicalFields()
				.put("ListTelephone", new JSONArray().put(new JSONObject().put("Value", "555-0100"))).toString());
		assertEquals("", card.getCity());
		assertEquals("555-0100", card.getPhoneNumber());
	}
}
