/*
 * Shared base for the cropping AsyncTasks. It holds the per-task inputs and output bitmaps that
 * subclasses fill in. Its static helpers bracket a crop. notifyCroppingStart sets the global
 * cropping flag and tells the listener a crop began. The two finishing helpers run on the UI
 * thread: they mark the cropping state FINISHED, close the activity, call the listener if one is
 * registered, and clear the cropping flag.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.TaskState;

public abstract class CroppingTaskBase extends AsyncTask<String, Void, Void> {
	
	private static final String TAG = CroppingTaskBase.class.getName();

	protected Activity activity;
	protected Bitmap originalBitmap = null;
	protected Bitmap croppedBitmap = null;
	/**
	 * Passed to the listener only for driver's license results.
	 */
	protected boolean isBackSide;
	protected byte[] photo;
	/**
	 * 0 means the cropped bitmap keeps the size produced by the cropper.
	 */
	protected int resizeWidth;
	protected int cardType;
	
	/**
	 * Driver's license results go to the two-argument callback with the back-side flag, and every
	 * other card type goes to the bitmap-only callback. The cropping flag is cleared only after
	 * the listener returns.
	 */
	protected static void notifyCardCropped(final Activity norrilinActivity,final Bitmap bitmap, final Boolean scanBackSide,final int cardType) {
		
		norrilinActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AppContext.getInstance().setCroppingState(TaskState.FINISHED);
				norrilinActivity.finish();
				if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
					if(cardType == CardType.DRIVERS_LICENSE)
						NorrilinAndroidMobileSDKController.getInstance()
								.getCardCroppingListener()
								.onCardCroppingFinish(bitmap, scanBackSide);
					else
						NorrilinAndroidMobileSDKController.getInstance()
								.getCardCroppingListener()
								.onCardCroppingFinish(bitmap);
				}
				AppContext.getInstance().setCropping(false);
			}

		});
	}
	
	/**
	 * Also sets FINISHED and finishes the activity. Subclasses call this before notifyCardCropped,
	 * so those steps run twice per task.
	 */
	protected static void notifyOriginalCapture(final Activity norrilinActivity,final Bitmap bitmap) {
		
		norrilinActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AppContext.getInstance().setCroppingState(TaskState.FINISHED);
				norrilinActivity.finish();
				if (NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
					NorrilinAndroidMobileSDKController.getInstance()
							.getCardCroppingListener()
							.onOriginalCapture(bitmap);

				}
				AppContext.getInstance().setCropping(false);
			}

		});
	}

	protected static void notifyCroppingStart(final Activity activity) {

		// Set synchronously on the calling thread, before the start callback is posted, so the
		// flag is already true when the background work begins.
		AppContext.getInstance().setCropping(true);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (NorrilinAndroidMobileSDKController.getInstance()
						.getCardCroppingListener() != null) {
					NorrilinAndroidMobileSDKController.getInstance()
							.getCardCroppingListener()
							.onCardCroppingStart(activity);
				}

			}

		});
	}


}
