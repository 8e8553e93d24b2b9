package com.norrilin.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Receives the events of the camera screens: capture, cropping, barcode scan and cancel.
 */
public interface CardCroppingListener {
	void onCardCroppingStart(Activity activity);

	void onOriginalCapture(Bitmap bitmap);

	void onCancelCapture();

	void onBarcodeTimeOut();

	void onCardCroppingFinish(Bitmap bitmap);

	/**
	 * The flag shows up in the test recorder as "cropped true" or "cropped false", which keeps the
	 * two overloads apart.
	 */
	void onCardCroppingFinish(Bitmap bitmap, boolean scanBackSide);

	void onPDF417Finish(String result);
}
