/*
 * Manual-capture screen: it starts the base screen in MANUAL mode, and each taken photo stops the
 * preview and starts a CroppingTaskManual on the bytes.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Bundle;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.task.CroppingTaskManual;

import zallenix.zcard.ZPassport;

public class CameraCardDetectManual extends CameraCardDetectActivityBase{
	private static final String CLASS_NAME = CameraCardDetectManual.class.getName();
	
	
    @SuppressLint("MissingSuperCall")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState, Mode.MANUAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
	
	@Override
	public void processPictureTaken(Camera mCamera, byte[] photo) {
		mCamera.stopPreview();
		// Gets the controller's width, the card type and !isBackSide, which is true for a front
		// side.
		CroppingTaskManual task = new CroppingTaskManual(this, photo, NorrilinAndroidMobileSDKController.getInstance().getWidth(), cardType, !isBackSide);
		task.execute();
	}

	/**
	 * Has an empty body, so detection results do nothing on this screen.
	 */
	public void processDetected(int[] croppedImage, byte[] photo, ZPassport passport) {}
}
