/*
 * Tests for the PDF417 scan screen, from its overlay to delivering the scanned text, cropping the
 * barcode, timing out and cancelling. open() copies the controller's private flags into the Intent
 * by reflection, so a test sets its options on the controller before opening. The refused licence
 * sends "pdf417 NA" at once, which most tests clear from the recorder. The tests then call
 * onScanningDone and onMetadataAvailable themselves and advance the main looper's clock with
 * idleFor to run the ten-second countdown.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.microblink.image.Image;
import com.microblink.metadata.ImageMetadata;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TestHost;
import com.norrilin.mobilesdk.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * Job 5: the PDF417 scan of a licence's back. The barcode SDK's stand-in refuses the placeholder
 * licence the controller passes, so the screen finishes at once; the scans are then driven
 * through the callbacks the barcode SDK would call.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {
	/**
	 * The text every scan result carries; the tests only compare it whole.
	 */
	private static final String AAMVA = "@\n\u001e\rANSI 636015090002DL00410278ZT03190008DLDCSSMITH";
	private TestHost.Recorder recorder;
	private NorrilinAndroidMobileSDKController controller;

	@Before
	public void setUp() throws Exception {
		recorder = TestHost.newRecordedController();
		controller = NorrilinAndroidMobileSDKController.getInstance();
	}

	/**
	 * Reads one of the controller's private boolean settings by name, so open() reflects whatever
	 * the test set before it.
	 */
	private boolean setting(String name) throws Exception {
		Field field = NorrilinAndroidMobileSDKController.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getBoolean(controller);
	}

	/**
	 * Opens the screen with the extras showCameraInterfacePDF417 puts in its Intent, once the
	 * licence is usable: the licence stand-in never lets it get that far.
	 */
	private CameraPDF417 open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPDF417.class);
		intent.putExtra("FLASHLIGHT", false);
		intent.putExtra("SHOWINITIALMESSAGE", setting("showInitialMessage"));
		intent.putExtra("WATERMARK", true);
		intent.putExtra("canCropBarcode", setting("canCropBarcode"));
		intent.putExtra("showStatusBar", false);
		intent.putExtra("showActionBar", false);
		intent.putExtra("stopScanning", setting("stopScanning"));
		intent.putExtra("EXTRAS_LICENSE_KEY", "YOUR_BARCODE_LICENSE_KEY");
		intent.putExtra("EXTRAS_LICENSEE", "YOUR_BARCODE_LICENSEE");
		// Allowing a null quiet zone is the one recogniser setting passed, inside a one-element
		// settings array.
		Pdf417RecognizerSettings settings = new Pdf417RecognizerSettings();
		settings.setNullQuietZoneAllowed(true);
		intent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", new RecognizerSettings[] {settings});
		return Robolectric.buildActivity(CameraPDF417.class, intent).setup().get();
	}

	private static RecognitionResults scan() {
		return new RecognitionResults(new BaseRecognitionResult[] {new Pdf417ScanResult(AAMVA)});
	}

	private static void scans(CameraPDF417 screen, int count) {
		for (int i = 0; i < count; i++) {
			screen.onScanningDone(scan());
		}
	}

	@Test
	public void theScreenOpensWithItsOverlayAndTheRefusedLicenceEndsItWithNA() throws Exception {
		controller.setWatermarkText("Scanned by Host", 0, 0, 30, 0);
		controller.setShowInitialMessage(true);
		Bitmap overlay = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		// The overlay drawable is static, so the test sets it to null at the end to keep it out of
		// later tests.
		Utils.setDrawablePDF417(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), overlay));
		CameraPDF417 screen = open();

		View root = screen.getWindow().getDecorView();
		TestHost.textView(screen, "Scanned by Host");
		assertEquals(View.VISIBLE, TestHost.textView(screen, "TAP TO FOCUS").getVisibility());
		// The first ImageView must hold the very bitmap the host gave, not a copy.
		assertSame(overlay, ((BitmapDrawable) TestHost.viewsOf(root, ImageView.class).get(0).getDrawable()).getBitmap());
		assertTrue(screen.isFinishing());
		assertEquals(Collections.singletonList("pdf417 NA"), recorder.events);
		Utils.setDrawablePDF417(null);
	}

	@Test
	public void theFifthScanDeliversTheTextAndStopsTheCountdown() throws Exception {
		CameraPDF417 screen = open();
		// Clearing drops the "pdf417 NA" sent when the licence was refused on opening.
		recorder.events.clear();

		// Four scans report nothing. The fifth sends the text, and the next 11 seconds bring no
		// "timeout", so that scan also stopped the countdown.
		scans(screen, 4);
		assertTrue(recorder.events.isEmpty());
		scans(screen, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		screen.finish();

		assertEquals(Collections.singletonList("pdf417 " + AAMVA), recorder.events);
	}

	@Test
	public void withCroppingTheFourthScansFrameIsCroppedToTheBarcode() throws Exception {
		// The frame is 640 by 480, with a white 400 by 120 barcode at (120, 180) on dark grey.
		// Frames follow the third and fourth scans, and the fifth scan delivers.
		controller.setCropBarcode(true);
		CameraPDF417 screen = open();
		recorder.events.clear();
		Bitmap frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.DKGRAY);
		int[] barcode = new int[400 * 120];
		Arrays.fill(barcode, Color.WHITE);
		frame.setPixels(barcode, 0, 400, 120, 180, 400, 120);

		scans(screen, 3);
		screen.onMetadataAvailable(new ImageMetadata(new Image(frame)));
		scans(screen, 1);
		screen.onMetadataAvailable(new ImageMetadata(new Image(frame)));
		scans(screen, 1);
		TestHost.await(() -> recorder.has("cropped"));

		assertEquals(Arrays.asList("start", "pdf417 " + AAMVA, "cropped false"), recorder.events);
		// The crop is 795 high and keeps the barcode's 400/120 ≈ 3.33 shape, so it is about 2650
		// wide. It ends the events with "cropped false".
		assertEquals(795, recorder.cropped.getHeight());
		assertEquals(400f / 120f, recorder.cropped.getWidth() / 795f, 0.05f);
	}

	@Test
	public void tenSecondsWithoutAResultTimeOutAndTheHostPausesResumesAndFinishesTheScreen() throws Exception {
		CameraPDF417 screen = open();
		recorder.events.clear();

		// The countdown fires at exactly 10 seconds: nothing after 9 seconds, then one "timeout"
		// one second later, with the screen still the controller's barcode camera context.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(recorder.events.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Collections.singletonList("timeout"), recorder.events);
		assertSame(screen, controller.getBarcodeCameraContext());

		// Pausing then resuming starts a new ten-second countdown, which gives a second "timeout".
		controller.pauseScanningBarcodeCamera();
		controller.resumeScanningBarcodeCamera();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Arrays.asList("timeout", "timeout"), recorder.events);

		// Finishing from the host reports "pdf417 NA".
		controller.finishScanningBarcodeCamera();
		assertEquals(Arrays.asList("timeout", "timeout", "pdf417 NA"), recorder.events);
	}

	@Test
	public void backCancelsTheScan() throws Exception {
		CameraPDF417 screen = open();
		recorder.events.clear();

		// Back reports "cancel" and then "pdf417 NA".
		screen.onBackPressed();

		assertEquals(Arrays.asList("cancel", "pdf417 NA"), recorder.events);
	}

	@Test
	public void anInitialMessageLetsScanningAndTheCountdownRunUnlessItStopsCapture() throws Exception {
		controller.setShowInitialMessage(true);
		CameraPDF417 screen = open();
		recorder.events.clear();
		assertEquals(View.VISIBLE, TestHost.textView(screen, "TAP TO FOCUS").getVisibility());
		scans(screen, 5);
		assertEquals(Collections.singletonList("pdf417 " + AAMVA), recorder.events);

		// With the stop-capture flag, five scans deliver nothing, and 11 seconds bring no timeout
		// either.
		controller.setShowInitialMessageAndStopCapture(true);
		screen = open();
		recorder.events.clear();
		scans(screen, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(recorder.events.isEmpty());
	}

	@Test
	public void eachSessionStartsAfreshWhateverTheLastOneLeft() throws Exception {
		controller.setShowInitialMessageAndStopCapture(true);
		CameraPDF417 first = open();
		scans(first, 5);
		assertEquals(Collections.singletonList("pdf417 NA"), recorder.events);
		// The touch goes to the prompt's parent overlay; ACTION_DOWN hides the prompt (GONE), and
		// only after that do five scans deliver the text.
		View overlay = (View) TestHost.textView(first, "TAP TO FOCUS").getParent();
		long now = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.GONE, TestHost.textView(first, "TAP TO FOCUS").getVisibility());
		scans(first, 5);
		assertEquals(Arrays.asList("pdf417 NA", "pdf417 " + AAMVA), recorder.events);

		recorder.events.clear();
		// A new screen's refusal "pdf417 NA" comes before the back press's "cancel" and "pdf417
		// NA".
		open().onBackPressed();
		assertEquals(Arrays.asList("pdf417 NA", "cancel", "pdf417 NA"), recorder.events);

		recorder.events.clear();
		controller.setShowInitialMessageAndStopCapture(false);
		// With the flag cleared, a new screen delivers after its own five scans, whatever the
		// earlier screens counted.
		scans(open(), 5);
		assertEquals(Arrays.asList("pdf417 NA", "pdf417 " + AAMVA), recorder.events);
	}
}
