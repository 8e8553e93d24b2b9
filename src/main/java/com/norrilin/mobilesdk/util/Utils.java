/*
 * Static helpers: a debug-log wrapper, a connectivity check and three Drawable slots. The slots
 * are static fields, so a value set once is seen by every later caller until it is set again, and
 * each getter returns null until its setter has run.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Logging, the network check and the drawables the controller hands to the camera screens.
 */
public class Utils {

	/**
	 * Shared across all activities; the test host sets the two flashlight drawables while building
	 * a capture intent.
	 */
	private static Drawable drawableFlashlightOn;
	private static Drawable drawableFlashlightOff;
	private static Drawable drawablePDF417;

	/**
	 * Writes to the Android log; a null message is logged as "null".
	 */
	public static void appendLog(String tag, String message) {
		Log.d(String.valueOf(tag), String.valueOf(message));
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// With no active network the manager gives null, so the check answers false instead of
		// throwing, as when a test clears the active network.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static Drawable getDrawableFlashlightOn() {
		return drawableFlashlightOn;
	}

	public static void setDrawableFlashlightOn(Drawable drawable) {
		drawableFlashlightOn = drawable;
	}

	public static Drawable getDrawableFlashlightOff() {
		return drawableFlashlightOff;
	}

	public static void setDrawableFlashlightOff(Drawable drawable) {
		drawableFlashlightOff = drawable;
	}

	public static Drawable getDrawablePDF417() {
		return drawablePDF417;
	}

	public static void setDrawablePDF417(Drawable drawable) {
		drawablePDF417 = drawable;
	}
}
