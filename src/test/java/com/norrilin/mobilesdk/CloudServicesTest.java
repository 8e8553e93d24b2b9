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

/**
 * Jobs 1, 2 and 6 through the controller, as a host app calls it, against the cloud's stand-in,
 * which refuses every licence.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
	private final CardServicesCloud cloud = new CardServicesCloud();
	private TestHost.Recorder recorder;

	@Before
	public void setUp() throws Exception {
		cloud.start();
		recorder = TestHost.newRecordedController();
	}

	@After
	public void tearDown() {
		cloud.stop();
	}

	private NorrilinAndroidMobileSDKController validate(String key) throws Exception {
		NorrilinAndroidMobileSDKController controller =
				NorrilinAndroidMobileSDKController.getInstance(TestHost.host, cloud.getCloudAddress(), key);
		TestHost.await(() -> !recorder.events.isEmpty());
		return controller;
	}

	@Test
	public void validationAtTheGivenCloudIsRefused() throws Exception {
		NorrilinAndroidMobileSDKController controller = validate("KEY-77");

		assertEquals(Collections.singletonList("error 9 Invalid License Key"), recorder.events);
		assertEquals(TaskState.FINISHED, controller.getValidationState());
	}

	@Test
	public void activationAnswersWithTheCloudsDetails() throws Exception {
		NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(TestHost.host);
		controller.setCloudUrl(cloud.getCloudAddress());
		controller.callActivateLicenseKeyService("KEY-77");
		TestHost.await(() -> !recorder.events.isEmpty());

		assertEquals(Collections.singletonList("activated"), recorder.events);
		LicenseActivationDetails details = (LicenseActivationDetails) recorder.result;
		assertFalse(details.isIsLicenseKeyActivated());
		assertEquals("Licence key 'KEY-77' can't be activated.", details.getIsLicenseKeyActivatedDescscription());
		assertEquals(TaskState.FINISHED, controller.getActivationState());
	}

	@Test
	public void eachCardTypesUploadIsAcceptedThenRefused() throws Exception {
		NorrilinAndroidMobileSDKController controller = validate("KEY-77");
		Bitmap image = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.LTGRAY);
		for (int cardType : Arrays.asList(CardType.DRIVERS_LICENSE, CardType.MEDICAL_INSURANCE, CardType.PASSPORT)) {
			recorder.events.clear();
			ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
			options.norrilinCardType = cardType;
			options.iRegion = Region.REGION_UNITED_STATES;
			controller.callProcessImageServices(image, cardType == CardType.MEDICAL_INSURANCE ? image : null,
					"@ANSI 636000DL", TestHost.host, options);
			TestHost.await(() -> !recorder.events.isEmpty());

			assertEquals("card type " + cardType, Collections.singletonList("error 1 Licence key 'KEY-77' is not valid."),
					recorder.events);
			assertEquals(TaskState.FINISHED, controller.getCardProcessingState());
		}
	}
}
