/*
 * Crops a card photo for barcode use and reports it to the listener as a driver's license result.
 * The flow matches the card path of the manual task: save the JPEG to a private temp file, decode
 * it, detect and crop with zcardany, then optionally scale to resizeWidth. Unlike that task, no
 * original bitmap is kept or reported; only the cropped bitmap goes to the listener.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.zcardany;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CroppingTaskPDF417 extends CroppingTaskBase {

	private static final String TAG = CroppingTaskPDF417.class.getName();

	/**
	 * cardType and isBackSide are not set here, so isBackSide keeps its default false.
	 */
	public CroppingTaskPDF417(Activity norrilinActivity,byte[] photo, int resizeWidth) {
		activity = norrilinActivity;
		this.photo = photo;
		this.resizeWidth = resizeWidth;
	}

	@Override
	protected void onPreExecute() {
		notifyCroppingStart(activity);
	}

	protected Void cropInBackground(String... params) {
		boolean success = savePhoto(photo);

		photo = null;
		// On a failed save, no crop runs and the listener gets a null bitmap.
		if (!success) {
			if (croppedBitmap != null) {
				croppedBitmap.recycle();
			}
			croppedBitmap = null;
			return null;
		}

		cropCard(resizeWidth);

		return null;
	}

	protected void finishCropping(Void result) {
		super.onPostExecute(result);
		
		// The driver's license constant routes the result to the two-argument callback, with a
		// back-side flag of false.
		notifyCardCropped(activity,croppedBitmap, isBackSide,CardType.DRIVERS_LICENSE);
		
		croppedBitmap = null;
	}

	/**
	 * Writes to the same temp path that cropCard reads. Returns true only when the write
	 * completed.
	 */
	protected boolean savePhoto(byte[] jpeg) {

		boolean retVal = false;
		File photo = null;
		FileOutputStream fos = null;

		File path = activity.getDir("NorrilinMobileSDK", Context.MODE_PRIVATE);
		photo = new File(path, "NorrilinTempPhoto.jpg");

		// delete any existing photo
		if (photo.exists()) {
			photo.delete();
		}

		try {
			fos = new FileOutputStream(photo);
			fos.write(jpeg);
			retVal = true;
		} catch (IOException e) {
			Utils.appendLog(TAG, "Exception while saving the photo ..");
		} finally {
			if (fos != null) {
				try {
					fos.close();
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return retVal;
	}

	/**
	 * Same detection and crop steps as the manual card path, but the decoded photo is not stored.
	 * Only a detection result of 1 sets croppedBitmap; the temp file is deleted in finally either
	 * way.
	 */
	private void cropCard(int resizeWidth) {

		System.gc();
		croppedBitmap = null;
		zcardany zcard = null;
		FileInputStream fis = null;

		try {
			zcard = new zcardany();
			zcard.create();
			int outputWidth = 1250;
			int outputHeight = 795;
			File path = activity.getDir("NorrilinMobileSDK",
					Context.MODE_PRIVATE);
			File imageFile = new File(path, "NorrilinTempPhoto.jpg");
			try {
				fis = new FileInputStream(imageFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Bitmap bm = BitmapFactory.decodeStream(fis);

			int imgWidth = bm.getWidth();
			int imgHeight = bm.getHeight();
			int[] buffer = new int[imgWidth * imgHeight];
			if (buffer != null) {
				bm.getPixels(buffer, 0, imgWidth, 0, 0, imgWidth, imgHeight);

				int detectResult = zcard.detectBuffer(buffer, imgWidth, imgHeight);

				if (detectResult == 1) {
					int[] cardCroppedPixels = zcard.crop(outputHeight);

					int cropWidth = zcard.getCropWidth();
					int cropHeight = zcard.getCropHeight();

					if (cardCroppedPixels != null) {
						if (cropWidth != 0 && cropHeight != 0) {

							croppedBitmap = Bitmap.createBitmap(cropWidth,
									cropHeight, Bitmap.Config.ARGB_8888);
							croppedBitmap.setPixels(cardCroppedPixels, 0,
									cropWidth, 0, 0, cropWidth,
									cropHeight);
						}
					}
					if (resizeWidth != 0) {
						outputWidth = resizeWidth;
						// For a 1200x600 crop and resizeWidth 800, the ratio is 1200/600 = 2.0, so
						// the height is 800/2 = 400.
						outputHeight = (int) (outputWidth / ((float) cropWidth / (float) cropHeight));
						croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap,
								outputWidth, outputHeight, false);
					}

				}

			}
		} catch (Exception e) {
			Utils.appendLog(TAG, e.getMessage());
		} finally {
			try {
				File path = activity.getDir("NorrilinMobileSDK",
						Context.MODE_PRIVATE);
				File imageFile = new File(path, "NorrilinTempPhoto.jpg");
				imageFile.delete();
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Released only after the finally block has closed the stream and deleted the file.
		zcard.release();
		zcard = null;
	}

	@Override
	protected void onPostExecute(Void result) {
		finishCropping(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		// Runs on the worker thread; the result reaches onPostExecute only through the
		// croppedBitmap field.
		return cropInBackground(params);
	}

}
