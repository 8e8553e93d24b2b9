package com.norrilin.mobilesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrilin.mobilesdk.detect.CameraPreviewManual;
import com.norrilin.mobilesdk.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part in the tests: a fresh controller for each test and a look at the screens.
 */
public final class TestHost {
	/**
	 * The host activity of the current test's controller.
	 */
	public static Activity host;

	private TestHost() {
	}

	/**
	 * Drops the controller of the previous test and gets a new one for a new host activity.
	 */
	public static NorrilinAndroidMobileSDKController newController() throws Exception {
		// Clearing the singleton by reflection makes the next getInstance build a controller for
		// the new host instead of returning the previous test's controller.
		Field instance = NorrilinAndroidMobileSDKController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// setup() takes the activity through create, start and resume, so the host is live.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance(host);
		controller.reinitTaskStates();
		return controller;
	}

	/**
	 * The Intent that showManualCameraInterface starts a capture screen with, once the licence is
	 * usable: the licence stand-in never lets it get that far.
	 */
	public static Intent captureIntent(Class<? extends Activity> screen, int cardType, boolean isBackSide,
			boolean showFlashlight, Drawable flashlightOn, Drawable flashlightOff) {
		NorrilinAndroidMobileSDKController controller = NorrilinAndroidMobileSDKController.getInstance();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("cardType", cardType);
		intent.putExtra("isBackSide", isBackSide);
		intent.putExtra("width", controller.getWidth());
		intent.putExtra("height", controller.getHeight());
		intent.putExtra("showWatermark", true);
		intent.putExtra("FLASHLIGHT", showFlashlight);
		intent.putExtra("showStatusBar", false);
		intent.putExtra("showActionBar", false);
		intent.putExtra("canShowBrackets", false);
		// The mask keeps only the size bits, so both LARGE and XLARGE count as a tablet.
		int screenSize = RuntimeEnvironment.getApplication().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		intent.putExtra("tablet", screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
		// The drawables travel through the Utils statics rather than the Intent, so they must be
		// set before the screen is created.
		Utils.setDrawableFlashlightOn(flashlightOn);
		Utils.setDrawableFlashlightOff(flashlightOff);
		return intent;
	}

	/**
	 * Plays the device and the user on a camera 1 screen: its surface comes up and the user taps
	 * the preview.
	 */
	public static CameraPreviewManual tapPreview(Activity screen) {
		CameraPreviewManual preview = viewsOf(screen.getWindow().getDecorView(), CameraPreviewManual.class).get(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder only records callbacks, so each one is driven here in order: created,
		// then changed at 480 by 800.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		}
		preview.performClick();
		return preview;
	}

	/**
	 * The text view of the screen that shows the given text.
	 */
	public static TextView textView(Activity screen, String text) {
		for (TextView view : viewsOf(screen.getWindow().getDecorView(), TextView.class)) {
			// contentEquals accepts any CharSequence, so styled text matches as well as a plain
			// String.
			if (text.contentEquals(view.getText())) {
				return view;
			}
		}
		throw new AssertionError("no text view shows " + text);
	}

	public static <T extends View> List<T> viewsOf(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The walk is depth first with the parent before its children, so get(0) is the first
		// match in layout order.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(viewsOf(group.getChildAt(i), type));
			}
		}
		return found;
	}

	/**
	 * Runs the main looper until the condition holds, while the SDK's tasks work on their threads.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20 seconds from now.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs whatever the SDK's threads posted to the main looper. Without it, that
			// work would never run and the condition could never turn true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition met at the last moment
			// still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the SDK");
			}
			Thread.sleep(10);
		}
	}

	/**
	 * The host's three listeners, recording each event as a line such as "error 9 Invalid License Key".
	 */
	public static class Recorder implements WebServiceListener, CardCroppingListener, NorrilinErrorListener {
		/**
		 * The listeners may be called from the SDK's threads while the test thread reads, hence
		 * CopyOnWriteArrayList and the volatile fields.
		 */
		public final List<String> events = new CopyOnWriteArrayList<String>();
		public volatile Object result;
		public volatile Bitmap original;
		public volatile Bitmap cropped;

		public boolean has(String prefix) {
			for (String event : events) {
				if (event.startsWith(prefix)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void didFailWithError(int code, String message) {
			events.add("error " + code + " " + message);
		}

		@Override
		public void validateLicenseKeyCompleted(LicenseDetails details) {
			result = details;
			events.add("validated");
		}

		@Override
		public void activateLicenseKeyCompleted(LicenseActivationDetails details) {
			result = details;
			events.add("activated");
		}

		@Override
		public void processImageServiceCompleted(Card card) {
			result = card;
			events.add("processed " + card.getClass().getSimpleName());
		}

		@Override
		public void onCardCroppingStart(Activity activity) {
			events.add("start");
		}

		@Override
		public void onOriginalCapture(Bitmap bitmap) {
			original = bitmap;
			events.add("original");
		}

		@Override
		public void onCancelCapture() {
			events.add("cancel");
		}

		@Override
		public void onBarcodeTimeOut() {
			events.add("timeout");
		}

		@Override
		public void onCardCroppingFinish(Bitmap bitmap) {
			cropped = bitmap;
			events.add("cropped");
		}

		@Override
		public void onCardCroppingFinish(Bitmap bitmap, boolean scanBackSide) {
			cropped = bitmap;
			events.add("cropped " + scanBackSide);
		}

		@Override
		public void onPDF417Finish(String result) {
			events.add("pdf417 " + result);
		}
	}

	/**
	 * A new controller with a recorder as its three listeners.
	 */
	public static Recorder newRecordedController() throws Exception {
		NorrilinAndroidMobileSDKController controller = newController();
		Recorder recorder = new Recorder();
		controller.setWebServiceListener(recorder);
		controller.setCardCroppingListener(recorder);
		controller.setNorrilinErrorListener(recorder);
		return recorder;
	}
}
