/*
 * Robolectric tests that point the controller at a MockWebServer using the same SSL context as
 * CardServicesCloud, queue hand-built JSON answers, and check the single event the host gets for
 * each. They pin the order in which each card type's response codes are checked. They also pin the
 * codes given for a failed request or an unreadable answer, for offline validation and for each
 * reason validation refuses a key. Every call to process or validate queues exactly one answer
 * before it sends, so answers and requests pair up in order.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import cardservices.CardServicesCloud;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * The rules the cloud calls rest on, answered by an HTTPS server of the test's own (the cloud's
 * stand-in never accepts a licence or a card).
 */
@RunWith(RobolectricTestRunner.class)
public class WebResponseRulesTest {
	private final MockWebServer server = new MockWebServer();
	private TestHost.Recorder recorder;
	/**
	 * This is the controller made by newRecordedController, fetched once and reused by every
	 * helper.
	 */
	private NorrilinAndroidMobileSDKController controller;
	/**
	 * A small image is enough, because the server never looks at the upload's body.
	 */
	private final Bitmap image = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);

	@Before
	public void setUp() throws Exception {
		// The false means the server speaks TLS directly instead of acting as a tunnelling proxy.
		server.useHttps(CardServicesCloud.sslContext().getSocketFactory(), false);
		server.start();
		recorder = TestHost.newRecordedController();
		controller = NorrilinAndroidMobileSDKController.getInstance();
		// The address is given as host and port without a scheme; the request paths checked below
		// show that uploads reach this server.
		controller.setCloudUrl("localhost:" + server.getPort());
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private static String json(Object... keysAndValues) throws Exception {
		JSONObject json = new JSONObject();
		// Arguments alternate key and value, so an odd count throws and each key must be a String.
		// The codes are passed as strings such as "-1".
		for (int i = 0; i < keysAndValues.length; i += 2) {
			json.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return json.toString();
	}

	/**
	 * Each check's description is fixed, so an error event's text shows which code tripped:
	 * autoDetect "-1" gives "error 6 state not detected".
	 */
	private static String licence(String autoDetect, String procState, String barcode, String auth, String web) throws Exception {
		return json("ResponseCodeAutoDetectState", autoDetect, "ResponseCodeAutoDetectStateDesc", "state not detected",
				"ResponseCodeProcState", procState, "ResponseCodeProcStateDesc", "state not processed",
				"ResponseCodeProcBarcode", barcode, "ResponseCodeAuthorization", auth,
				"ResponseMessageAuthorization", "not authorized", "WebResponseCode", web,
				"WebResponseDescription", "web failed", "NameFirst", "ANA");
	}

	/**
	 * Sends the card to the test's server, which answers with the given status and body, and
	 * returns the one event the host gets.
	 */
	private String process(int cardType, int region, String pdf417, int status, String body) throws Exception {
		// The answer is queued before the call, so this call consumes it.
		server.enqueue(new MockResponse().setResponseCode(status).setBody(body));
		recorder.events.clear();
		ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
		options.norrilinCardType = cardType;
		options.iRegion = region;
		controller.callProcessImageServices(image, null, pdf417, TestHost.host, options);
		TestHost.await(() -> !recorder.events.isEmpty());
		// Exactly one event is required, so a failure reported twice, or an error followed by a
		// result, fails here.
		assertEquals(1, recorder.events.size());
		return recorder.events.get(0);
	}

	@Test
	public void licenceErrorsComeInTheOrderAutoDetectProcStateAuthorizationWebResponse() throws Exception {
		int europe = Region.REGION_EUROPE;
		// The checks run in the order auto-detect (code 6), processing state (2), authorization
		// (1), web response (7). The last line passes with a barcode code of -1 and web code 1, so
		// a failed barcode alone does not stop a European licence.
		assertEquals("error 6 state not detected", process(0, europe, "-", 200, licence("-1", "-1", "0", "-1", "0")));
		assertEquals("error 2 state not processed", process(0, europe, "-", 200, licence("0", "-1", "0", "-1", "0")));
		assertEquals("error 1 not authorized", process(0, europe, "-", 200, licence("0", "0", "0", "-1", "0")));
		assertEquals("error 7 web failed", process(0, europe, "-", 200, licence("", "", "", "", "0")));
		assertEquals("processed DriversLicenseCard", process(0, europe, "-", 200, licence("0", "0", "-1", "0", "1")));
		assertEquals(europe, ((DriversLicenseCard) recorder.result).getRegion());
		// takeRequest returns the oldest request, the first of the five, which went to the duplex
		// path with the segments shown.
		assertTrue(server.takeRequest().getPath().startsWith("/CSSNService/CardProcessor/ProcessDLDuplex/3/"));
	}

	@Test
	public void aReadBarcodeSkipsTheStateChecksOfUsAndCanadianLicences() throws Exception {
		String states = licence("-1", "-1", "-1", "0", "1");
		// With "@ANSI" as the text the Canadian licence still fails the auto-detect check with
		// code 6.
		assertEquals("error 6 state not detected", process(0, Region.REGION_CANADA, "@ANSI", 200, states));
		// The controller's cropping listener is the recorder, so this adds a "pdf417" event, which
		// the next line clears.
		controller.getCardCroppingListener().onPDF417Finish("@ANSI 636000");
		recorder.events.clear();
		// After the barcode finish the same answer no longer gives code 6; it gives code 2 whose
		// message is "-1", the answer's ResponseCodeProcBarcode value.
		assertEquals("error 2 -1", process(0, Region.REGION_CANADA, "@ANSI 636000", 200, states));
		// The oldest request is the first Canadian upload, which went to the BS path.
		assertTrue(server.takeRequest().getPath().startsWith("/CSSNService/CardProcessor/ProcessDLDuplexBS/1/"));
	}

	@Test
	public void medicalCardsAndPassportsCheckAuthorizationThenProcessingThenWebResponse() throws Exception {
		String medical = json("ResponseCodeAuthorization", "-1", "ResponseMessageAuthorization", "not authorized",
				"ResponseCodeProcMedicalCard", "-1", "ResponseCodeProcMedicalCardDesc", "card not read",
				"WebResponseCode", "1", "WebResponseDescription", "web failed");
		// For a medical card authorization comes first: -1 gives code 1 even though processing has
		// also failed.
		assertEquals("error 1 not authorized", process(1, 0, null, 200, medical));
		// The replace assumes ResponseMessageAuthorization directly follows the authorization code
		// in the serialized text, so only that code becomes 0 and the processing failure then
		// shows as code 2.
		assertEquals("error 2 card not read", process(1, 0, null, 200, medical.replace("\"-1\",\"ResponseMessage", "\"0\",\"ResponseMessage")));
		assertEquals("processed MedicalCard", process(1, 0, null, 200, json("ResponseCodeAuthorization", "0",
				"ResponseCodeProcMedicalCard", "0", "WebResponseCode", "1", "FirstName", "ANA")));

		String passport = json("ResponseCodeAuthorization", "0", "ResponseCodeProcPassport", "0",
				"ResponseCodeProcPassportDesc", "", "WebResponseCode", "0", "WebResponseDescription", "web failed");
		// The passport passes authorization and processing, and web code 0 alone gives code 7;
		// changing it to 1 gives a processed card.
		assertEquals("error 7 web failed", process(2, 0, null, 200, passport));
		assertEquals("processed PassportCard", process(2, 0, null, 200, passport.replace("\"WebResponseCode\":\"0\"", "\"WebResponseCode\":\"1\"")));
		// The oldest request is the first medical upload, whose path holds the option values
		// shown.
		assertEquals("/CSSNService/CardProcessor/ProcessMedInsuranceCard/false/0/150/false", server.takeRequest().getPath());
	}

	@Test
	public void failedRequestsAndUnreadableAnswersAreCode4() throws Exception {
		// A non-2xx status is reported as code 4, with a message that carries the response's text
		// form.
		String error = process(1, 0, null, 500, "server down");
		assertTrue(error, error.startsWith("error 4 Unexpected code Response{"));
		// A 200 answer that lacks the passport processing code is also code 4, with the JSON
		// library's message, and processing still ends as FINISHED.
		assertEquals("error 4 No value for ResponseCodeProcPassport", process(2, 0, null, 200, json("ResponseCodeAuthorization", "0")));
		assertEquals(TaskState.FINISHED, controller.getCardProcessingState());
	}

	@Test
	public void missingImagesAreReportedBeforeTheRequestIsSent() throws Exception {
		server.enqueue(new MockResponse().setBody(licence("0", "0", "0", "0", "1")));
		ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
		options.iRegion = Region.REGION_EUROPE;
		controller.callProcessImageServices(null, null, null, TestHost.host, options);
		// Both missing-input errors are counted straight after the call, before the looper runs,
		// so they are reported before any request is sent, European region included.
		assertEquals(2, recorder.events.size());
		assertEquals("error 2 Failed to process card because a front image was not provided.", recorder.events.get(0));
		assertEquals("error 2 Failed to process card because a back image or PDF417 string was not provided.", recorder.events.get(1));
		// The third event is the result of the request that is still sent after the two errors.
		TestHost.await(() -> recorder.events.size() == 3);
	}

	@Test
	public void offlineValidationIsCode0() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) TestHost.host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, setting the key reports code 0 as the only event and needs no
		// queued answer.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		controller.setLicensekey("KEY-77");
		TestHost.await(() -> !recorder.events.isEmpty());
		assertEquals(Collections.singletonList("error 0 CSSNProcessingErrorCouldNotReachServer"), recorder.events);
	}

	private String validate(String body) throws Exception {
		server.enqueue(new MockResponse().setBody(body));
		recorder.events.clear();
		// Setting the key starts validation against the address set in setUp.
		controller.setLicensekey("KEY-77");
		TestHost.await(() -> !recorder.events.isEmpty());
		return recorder.events.get(0);
	}

	/**
	 * Only the activation and account flags vary, so each refusal below comes from one of them.
	 */
	private static String details(boolean activated, boolean accountEnabled) throws Exception {
		return json("AccountStatus", accountEnabled, "AddressVerification", false, "BarcodeAllowed", true,
				"BarcodeProcesses", "1", "CompanyName", "Host Co", "CustomerName", "Host", "DriversLicenseAllowed", true,
				"DriversLicenseProcesses", "1", "Email", "host@example.com", "InsuranceAllowed", true,
				"InsuranceProcesses", "1", "IsLicenseKeyActivated", activated, "PassportAllowed", true,
				"PassportProcesses", "1", "ResponseCodeAuthorization", "0", "ResponseMessageAuthorization", "",
				"SoftwareProvider", "", "WebResponseCode", "1", "WebResponseDescription", "");
	}

	@Test
	public void validationRefusesAKeyNotActivatedThenADisabledAccountThenAnAnswerThatIsNotJson() throws Exception {
		// Activation is checked before the account: a key that is not activated and whose account
		// is disabled gives code 10, not 11.
		assertEquals("error 10 License Key is not Activated", validate(details(false, false)));
		assertEquals("error 11 Account disabled.", validate(details(true, false)));

		server.enqueue(new MockResponse().setBody("<html>maintenance</html>"));
		recorder.events.clear();
		controller.setLicensekey("KEY-77");
		// The condition never holds, so await can end only by throwing. The test expects an
		// IllegalStateException to come out of running the main looper, after the code 4 event has
		// been recorded.
		assertThrows(IllegalStateException.class, () -> TestHost.await(() -> false));
		assertTrue(recorder.events.get(0), recorder.events.get(0).startsWith("error 4 "));
		assertEquals(TaskState.FINISHED, controller.getValidationState());
		// Runs whatever stayed queued on the main looper after the exception cut the earlier run
		// short.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
