/*
 * Tests that a card photo taken on the camera 1 or camera 2 capture screen reaches the host
 * cropped, with the expected events and sizes. A test builds a synthetic JPEG of a light card on a
 * dark desk and starts a screen from TestHost.captureIntent. It then plays the tap, focus and
 * picture callbacks, or hands the screen an Image directly. Cropping completes off the test's
 * flow, so each capture waits for the recorder to log "cropped" before it checks the event order,
 * the bitmap sizes and the controller's cropping state. Reflection reaches the controller's
 * private camera 2 check and the camera 2 screen's private callbacks, which are driven through a
 * session that only records requests.
 */
package com.norrilin.mobilesdk.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.android.zcardcapture.ViewBracketsView;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 3 and 4: a card photo taken on the capture screens comes back to the host cropped. The
 * licence stand-in always refuses, so the screens are started with the Intent the controller
 * would give them.
 */
@RunWith(RobolectricTestRunner.class)
public class CardCaptureTest {
	private TestHost.Recorder recorder;
	private NorrilinAndroidMobileSDKController controller;

	@Before
	public void setUp() throws Exception {
		// The recorder logs the host callbacks as ordered strings, keeping the original and
		// cropped bitmaps. The controller comes from getInstance, the same object whose cropping
		// state the tests read.
		recorder = TestHost.newRecordedController();
		controller = NorrilinAndroidMobileSDKController.getInstance();
	}

	/**
	 * A JPEG photo of a light card of the given size in the middle of a dark desk, or of the desk
	 * alone when the card's size is 0.
	 */
	private static byte[] photo(int cardWidth, int cardHeight) {
		// The desk is always 1000 by 750. A 600 by 380 card is drawn from (200, 185), because
		// (1000 - 600) / 2 = 200 and (750 - 380) / 2 = 185. A size of 0 draws nothing.
		Bitmap bitmap = Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(30, 30, 35));
		int[] card = new int[cardWidth * cardHeight];
		Arrays.fill(card, Color.rgb(225, 220, 210));
		bitmap.setPixels(card, 0, cardWidth, (1000 - cardWidth) / 2, (750 - cardHeight) / 2, cardWidth, cardHeight);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90 changes colours slightly, so the tests check colour ranges rather
		// than exact values.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Plays the user and the device on the camera 1 screen: the surface comes up, the user taps,
	 * the lens focuses and the camera delivers the photo.
	 */
	private CameraCardDetectManual capture(int cardType, byte[] jpeg) throws Exception {
		Intent intent = TestHost.captureIntent(CameraCardDetectManual.class, cardType, false, false, null, null);
		CameraCardDetectManual screen = Robolectric.buildActivity(CameraCardDetectManual.class, intent).setup().get();
		// The order matters. The tap starts the capture, the shadow camera then reports a
		// successful autofocus, and only then are the JPEG bytes handed straight to the preview's
		// picture callback.
		CameraPreviewManual preview = TestHost.tapPreview(screen);
		Camera camera = AppContext.getInstance().getCamera();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		preview.onPictureTaken(jpeg, camera);
		// Waits for the "cropped" event, since the crop is not finished when onPictureTaken
		// returns.
		TestHost.await(() -> recorder.has("cropped"));
		return screen;
	}

	@Test
	public void aDriversLicencePhotoComesBackCroppedToTheCard() throws Exception {
		CameraCardDetectManual screen = capture(0, photo(600, 380));

		// Card type 0 ends with "cropped true", while the passport test below ends with plain
		// "cropped".
		assertEquals(Arrays.asList("start", "original", "cropped true"), recorder.events);
		assertEquals(1000, recorder.original.getWidth());
		// The crop is always 795 high for this card type, and its shape keeps the card's 600/380 ≈
		// 1.58, so it is about 1255 wide.
		assertEquals(795, recorder.cropped.getHeight());
		assertEquals(600f / 380f, recorder.cropped.getWidth() / 795f, 0.02f);
		// Row 397 is the middle of the 795-high crop, so the centre pixel must be card-coloured,
		// not desk-coloured.
		int middle = recorder.cropped.getPixel(recorder.cropped.getWidth() / 2, 397);
		assertTrue(Integer.toHexString(middle), Color.red(middle) > 200 && Color.blue(middle) > 190);
		assertEquals(TaskState.FINISHED, controller.getCroppingState());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aPassportPhotoIsCroppedToTheWidthOfItsLengthType() throws Exception {
		capture(2, photo(500, 350));

		assertEquals(Arrays.asList("start", "original", "cropped"), recorder.events);
		// Type 2 fixes the width at 1478 instead, so a 500 by 350 card gives a height near 1478 *
		// 350 / 500 ≈ 1035, within 2% of 1478 (about 30).
		assertEquals(1478, recorder.cropped.getWidth());
		assertEquals(1478 * 350 / 500f, recorder.cropped.getHeight(), 1478 * 0.02f);
	}

	@Test
	public void aPhotoWithoutACardFinishesWithNoCrop() throws Exception {
		capture(0, photo(0, 0));

		// Without a card the flow still finishes with "cropped true", but no cropped bitmap
		// arrives; the original photo is still delivered.
		assertEquals(Arrays.asList("start", "original", "cropped true"), recorder.events);
		assertNull(recorder.cropped);
		assertTrue(recorder.original != null);
	}

	@Test
	public void theHostsWidthResizesTheCropKeepingItsShape() throws Exception {
		// A host width of 500 scales the 600 by 380 crop to 500 wide and about 500 * 380 / 600 ≈
		// 317 high.
		controller.setWidth(500);
		capture(0, photo(600, 380));

		assertEquals(500, recorder.cropped.getWidth());
		assertEquals(500 * 380 / 600f, recorder.cropped.getHeight(), 500 * 0.02f);
	}

	@Test
	public void backCancelsTheCapture() throws Exception {
		// This screen is opened with the third argument true. Pressing back logs only "cancel",
		// leaves the state CANCELED and finishes the screen.
		Intent intent = TestHost.captureIntent(CameraCardDetectManual.class, 0, true, false, null, null);
		CameraCardDetectManual screen = Robolectric.buildActivity(CameraCardDetectManual.class, intent).setup().get();
		screen.onBackPressed();

		assertEquals(Arrays.asList("cancel"), recorder.events);
		assertEquals(TaskState.CANCELED, controller.getCroppingState());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutAUsableLicenceNoScreenStarts() throws Exception {
		// Going through the controller instead of an Intent hits the licence check. Only error 9
		// is reported, no activity is started and the cropping state stays NEVER_STARTED.
		controller.showManualCameraInterface(TestHost.host, 0, 0, false);

		assertEquals(Arrays.asList("error 9 Invalid License Key"), recorder.events);
		assertNull(shadowOf(TestHost.host).getNextStartedActivity());
		assertEquals(TaskState.NEVER_STARTED, controller.getCroppingState());
	}

	/**
	 * Registers a camera with the shadow CameraManager, giving it only a lens direction and a
	 * hardware level.
	 */
	private static void addCamera(String id, int facing, int level) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
		shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
		CameraManager manager = (CameraManager) TestHost.host.getSystemService(Context.CAMERA_SERVICE);
		shadowOf(manager).addCamera(id, characteristics);
	}

	@Test
	public void camera2IsChosenOnlyForABackCameraOfFullLevel() throws Exception {
		// isCamera2Supported is private, so the test calls it through reflection with the host
		// activity.
		Method isCamera2Supported = NorrilinAndroidMobileSDKController.class.getDeclaredMethod("isCamera2Supported", android.app.Activity.class);
		isCamera2Supported.setAccessible(true);

		// A front camera at FULL level and a back camera at LIMITED level are both rejected.
		// Adding a back camera at FULL level turns the answer true.
		addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
		assertFalse((Boolean) isCamera2Supported.invoke(controller, TestHost.host));

		addCamera("2", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		assertTrue((Boolean) isCamera2Supported.invoke(controller, TestHost.host));
	}

	/**
	 * The JPEG a camera 2 capture hands over in its one plane.
	 */
	private static class JpegImage extends Image {
		private final ByteBuffer buffer;

		JpegImage(byte[] jpeg) {
			buffer = ByteBuffer.wrap(jpeg);
		}

		@Override
		public int getFormat() {
			return android.graphics.ImageFormat.JPEG;
		}

		@Override
		public int getWidth() {
			return 1000;
		}

		@Override
		public int getHeight() {
			return 750;
		}

		@Override
		public long getTimestamp() {
			return 0;
		}

		@Override
		public int getTransform() {
			return 0;
		}

		@Override
		public int getScalingMode() {
			return 0;
		}

		@Override
		public Plane[] getPlanes() {
			return new Plane[] {new Plane() {
				@Override
				public int getRowStride() {
					return 0;
				}

				@Override
				public int getPixelStride() {
					return 0;
				}

				@Override
				public ByteBuffer getBuffer() {
					return buffer;
				}
			}};
		}

		@Override
		public void close() {
		}
	}

	@Test
	public void camera2OpensWithItsOverlayAndCropsTheCapturedJpeg() throws Exception {
		controller.setWatermarkText("Scanned by Host", 0, 0, 30, 0);
		Intent intent = TestHost.captureIntent(Camera2CardDetectManual.class, 0, false, false, null, null);
		// The camera 2 screen shows one bracket view, the host's watermark and an invisible "HOLD
		// STEADY" prompt.
		Camera2CardDetectManual screen = Robolectric.buildActivity(Camera2CardDetectManual.class, intent).setup().get();
		View root = screen.getWindow().getDecorView();
		assertEquals(1, TestHost.viewsOf(root, ViewBracketsView.class).size());
		TestHost.textView(screen, "Scanned by Host");
		assertEquals(View.INVISIBLE, TestHost.textView(screen, "HOLD STEADY").getVisibility());

		// The captured image is fed straight to imageCaptured, skipping the camera device, and
		// then goes through the same crop and events as camera 1.
		screen.imageCaptured(new JpegImage(photo(600, 380)));
		TestHost.await(() -> recorder.has("cropped"));

		assertEquals(Arrays.asList("start", "original", "cropped true"), recorder.events);
		assertEquals(795, recorder.cropped.getHeight());
		assertEquals(600f / 380f, recorder.cropped.getWidth() / 795f, 0.02f);
	}

	/**
	 * A capture session that keeps the requests the camera 2 screen sends.
	 */
	private static class RecordingSession extends CameraCaptureSession {
		final List<CaptureRequest> captures = new ArrayList<>();
		CaptureRequest repeating;

		@Override
		public int capture(CaptureRequest request, CaptureCallback listener, Handler handler) {
			captures.add(request);
			return captures.size();
		}

		@Override
		public int setRepeatingRequest(CaptureRequest request, CaptureCallback listener, Handler handler) {
			repeating = request;
			return 0;
		}

		@Override
		public void stopRepeating() {
			repeating = null;
		}

		@Override
		public CameraDevice getDevice() {
			return null;
		}

		@Override
		public void prepare(Surface surface) {
		}

		@Override
		public void prepare(int maxCount, Surface surface) {
		}

		@Override
		public void tearDown(Surface surface) {
		}

		@Override
		public void finalizeOutputConfigurations(List<OutputConfiguration> outputConfigs) {
		}

		@Override
		public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) {
			return 0;
		}

		@Override
		public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) {
			return 0;
		}

		@Override
		public void abortCaptures() {
		}

		@Override
		public boolean isReprocessable() {
			return false;
		}

		@Override
		public Surface getInputSurface() {
			return null;
		}

		@Override
		public void close() {
		}
	}

	private static Object privateField(Object screen, String name) throws Exception {
		// Looks the field up on Camera2CardDetectActivityBase, since getDeclaredField sees only
		// fields declared on that exact class and not those of the subclass.
		Field field = Camera2CardDetectActivityBase.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	@Test
	public void camera2TapTriggersFocusOnceAndTakesThePictureWhenFocusNeverLocks() throws Exception {
		Intent intent = TestHost.captureIntent(Camera2CardDetectManual.class, 0, false, false, null, null);
		Camera2CardDetectManual screen = Robolectric.buildActivity(Camera2CardDetectManual.class, intent).setup().get();
		// Tapping before any device or session exists must return without throwing.
		screen.capture();

		addCamera("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		CameraDevice[] device = new CameraDevice[1];
		((CameraManager) screen.getSystemService(Context.CAMERA_SERVICE)).openCamera("0", new CameraDevice.StateCallback() {
			@Override
			public void onOpened(CameraDevice camera) {
				device[0] = camera;
			}

			@Override
			public void onDisconnected(CameraDevice camera) {
			}

			@Override
			public void onError(CameraDevice camera, int error) {
			}
		}, new Handler(Looper.getMainLooper()));
		shadowOf(Looper.getMainLooper()).idle();
		// The device, preview builder and reader are put on the screen directly, in place of the
		// screen's own opening steps.
		screen.mCameraDevice = device[0];
		screen.mPreviewBuilder = device[0].createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
		screen.mImageReader = ImageReader.newInstance(1000, 750, ImageFormat.JPEG, 2);
		RecordingSession session = new RecordingSession();
		HandlerThread thread = screen.mBackgroundThread;
		((CameraCaptureSession.StateCallback) privateField(screen, "sessionStateCallback")).onConfigured(session);
		assertSame(thread, screen.mBackgroundThread);

		// One tap sends a single capture with AF_TRIGGER_START, while the repeating preview
		// request carries AF_TRIGGER_IDLE.
		screen.capture();
		assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) session.captures.get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
		assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) session.repeating.get(CaptureRequest.CONTROL_AF_TRIGGER));

		CameraCaptureSession.CaptureCallback frames = (CameraCaptureSession.CaptureCallback) privateField(screen, "captureCallback");
		// The 82 frames carry no focus state, so focus never locks; the screen still takes the
		// still, whose JPEG orientation is 90.
		CaptureResult withoutFocusState = TotalCaptureResultBuilder.newBuilder().build();
		for (int frame = 0; frame < 82; frame++) {
			frames.onCaptureProgressed(session, session.repeating, withoutFocusState);
		}
		CaptureRequest still = session.captures.get(session.captures.size() - 1);
		assertEquals(Integer.valueOf(90), still.get(CaptureRequest.JPEG_ORIENTATION));
	}
}
