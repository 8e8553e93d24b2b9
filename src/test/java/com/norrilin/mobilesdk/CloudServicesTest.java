/*
 * Robolectric tests that drive the controller as a host app would, against a local
 * CardServicesCloud server that refuses every licence key. setUp starts the server for each test
 * and makes a fresh controller whose three listeners are one recorder. The tests wait in
 * TestHost.await while the SDK works off the main thread. They check licence validation,
 * activation and the upload of each card type, and which events reach the host and in what order.
 */
package com.norrilin.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import cardservices.CardServicesCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 1, 2 and 6 through the controller, as a host app calls it, against the cloud's stand-in,
 * which refuses every licence.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
	private final CardServicesCloud cloud = new CardServicesCloud();
	private TestHost.Recorder recorder;
	/**
	 * A single 320x200 grey bitmap serves as the front image and, where one is needed, as the back
	 * image.
	 */
	private final Bitmap image = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);

	@Before
	public void setUp() throws Exception {
		image.eraseColor(Color.LTGRAY);
		// Started before the controller is made, so its address is ready for validate, and stopped
		// in tearDown.
		cloud.start();
		recorder = TestHost.newRecordedController();
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	/**
	 * The three-argument getInstance starts validating the key at the given address by itself;
	 * this waits only for the first event the recorder gets.
	 */
	private NorrilinAndroidMobileSDKController validate(String key) throws Exception {
		NorrilinAndroidMobileSDKController controller =
				NorrilinAndroidMobileSDKController.getInstance(TestHost.host, cloud.getCloudAddress(), key);
		TestHost.await(() -> !recorder.events.isEmpty());
		return controller;
	}

	@Test
	public void validationAtTheGivenCloudIsRefused() throws Exception {
		NorrilinAndroidMobileSDKController controller = validate("KEY-77");

		// A refused key arrives as a single code 9 error with no "validated" event, yet the
		// validation task still ends as FINISHED.
		assertEquals(Collections.singletonList("error 9 Invalid License Key"), recorder.events);
		assertEquals(TaskState.FINISHED, controller.getValidationState());
	}

	@Test
	public void activationAnswersWithTheCloudsDetails() throws Exception {
		// The one-argument getInstance starts no call, so the cloud address must be set before
		// activation is requested.
		NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(TestHost.host);
		controller.setCloudUrl(cloud.getCloudAddress());
		controller.callActivateLicenseKeyService("KEY-77");
		TestHost.await(() -> !recorder.events.isEmpty());

		assertEquals(Collections.singletonList("activated"), recorder.events);
		LicenseActivationDetails details = (LicenseActivationDetails) recorder.result;
		// A refused activation still reaches activateLicenseKeyCompleted; the refusal is carried
		// in the details, not in an error event.
		assertFalse(details.isIsLicenseKeyActivated());
		assertEquals("Licence key 'KEY-77' can't be activated.", details.getIsLicenseKeyActivatedDescscription());
		assertEquals(TaskState.FINISHED, controller.getActivationState());
	}

	/**
	 * Sends the card to the cloud, with the front image and the given back and barcode text, and
	 * returns what the host gets, once the cloud answers.
	 */
	private List<String> process(int cardType, int region, Bitmap back, String pdf417) throws Exception {
		// Cleared so that the returned list holds only this upload's events, not those of
		// validation or of an earlier loop pass.
		recorder.events.clear();
		ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
		options.norrilinCardType = cardType;
		options.iRegion = region;
		NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance();
		controller.callProcessImageServices(image, back, pdf417, TestHost.host, options);
		// This waits on the processing state rather than on the first event, because one upload
		// can report two errors: see the last test.
		TestHost.await(() -> TaskState.FINISHED.equals(controller.getCardProcessingState()));
		return recorder.events;
	}

	@Test
	public void eachCardTypesUploadIsAcceptedThenRefused() throws Exception {
		NorrilinAndroidMobileSDKController controller = validate("KEY-77");
		// Only the medical card is given a back image; the other two get none, together with the
		// barcode text.
		for (int cardType : Arrays.asList(CardType.DRIVERS_LICENSE, CardType.MEDICAL_INSURANCE, CardType.PASSPORT)) {
			List<String> events = process(cardType, Region.REGION_UNITED_STATES,
					cardType == CardType.MEDICAL_INSURANCE ? image : null, "@ANSI 636000DL");

			// Every card type gets the same single code 1 refusal, and processing ends as FINISHED
			// each time.
			assertEquals("card type " + cardType, Collections.singletonList("error 1 Licence key 'KEY-77' is not valid."),
					events);
			assertEquals(TaskState.FINISHED, controller.getCardProcessingState());
		}
	}

	@Test
	public void aCanadianLicencesFrontAndBackImagesReachProcessDLDuplex() throws Exception {
		validate("KEY-77");

		// A Canadian licence with a back image but no barcode text gets no missing-input error,
		// only the refusal.
		assertEquals(Collections.singletonList("error 1 Licence key 'KEY-77' is not valid."),
				process(CardType.DRIVERS_LICENSE, Region.REGION_CANADA, image, null));
	}

	@Test
	public void aUsLicenceWithNeitherBackImageNorTextIsReportedThenSentWithNA() throws Exception {
		validate("KEY-77");

		// The missing back and text are reported first as code 2, and the upload still goes out
		// and comes back refused as code 1; the order of the two events is pinned.
		assertEquals(Arrays.asList("error 2 Failed to process card because a back image or PDF417 string was not provided.",
				"error 1 Licence key 'KEY-77' is not valid."),
				process(CardType.DRIVERS_LICENSE, Region.REGION_UNITED_STATES, null, null));
	}
}
