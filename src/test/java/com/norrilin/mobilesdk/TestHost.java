package com.norrilin.mobilesdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.norrilin.mobilesdk.util.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part in the tests: a fresh controller for each test and a look at the screens.
 */
public final class TestHost {
	private TestHost() {
	}

	/**
	 * Drops the controller of the previous test and gets a new one for a new host activity.
	 */
	public static NorrilinAndroidMobileSDKController newController() throws Exception {
		Field instance = NorrilinAndroidMobileSDKController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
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
		Utils.setDrawableFlashlightOn(flashlightOn);
		Utils.setDrawableFlashlightOff(flashlightOff);
		return intent;
	}

	public static <T extends View> List<T> viewsOf(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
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
}
