/*
 * Crops a captured photo on a background thread and reports the result on the UI thread.
 * onPreExecute flags cropping as started, and doInBackground delegates to cropInBackground. That
 * method first writes the JPEG bytes to a private temp file, then builds the cropped bitmap from a
 * pixel array sized by the ZPassport crop dimensions. onPostExecute delegates to finishCropping,
 * which reloads the temp file as the original image and hands both bitmaps to the listener
 * callbacks. The cropped bitmap passes between the background step and the UI step only through
 * the croppedBitmap field.
 */
package com.norrilin.mobilesdk.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.ZPassport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CroppingTaskAuto extends CroppingTaskBase {
	
	private static final String TAG = CroppingTaskAuto.class.getName();

	private int[] pixels;
	private ZPassport passport;
	private int resizeHeight;

	@Override
	protected void onPreExecute() {
		notifyCroppingStart(activity);
	}

	/**
	 * The photo is saved before cropping because finishCropping later reads the original back from
	 * that file. The cropped result is left in croppedBitmap for onPostExecute to pick up.
	 */
	protected Void cropInBackground(String... params) {
		savePhoto(photo);
		processCapturedImage(pixels, resizeWidth, resizeHeight);
		return null;
	}
	
	/**
	 * Runs on the UI thread, so the notify helpers run their callbacks in order: original first,
	 * then cropped.
	 */
	protected void finishCropping(Void result) {
		super.onPostExecute(result);
		originalBitmap = loadSavedPhoto();
		// The posted runnables capture the bitmap references here, so nulling the fields
		// afterwards does not change what the listener receives.
		notifyOriginalCapture(activity, originalBitmap);
		// false is passed as the back-side flag.
		notifyCardCropped(activity, croppedBitmap, false,cardType);
		croppedBitmap = null;
		originalBitmap = null;
	}
	
	/**
	 * croppedImage must hold at least width*height pixels laid out in rows of width. Any exception
	 * is only logged, which leaves croppedBitmap unchanged.
	 */
	private void processCapturedImage(int[] croppedImage, int resizeWidth, int resizeHeight) {

		FileOutputStream fos = null;
		Utils.appendLog("Cropping TaskAuto", "processCapturedImage(int[] "+ croppedImage + ", int "+ resizeWidth + ")");
		try {

			// Create the photo from the cropped pixels
			int width = passport.getCropWidth();
			int height = passport.getCropHeight();

			Utils.appendLog("Cropping TaskAuto", "processCapturedImage width " + width); 
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(croppedImage, 0, width, 0, 0, width, height);

			if (resizeWidth != 0) {
				// Keeps the aspect ratio. For a 1000x500 crop and resizeWidth 600, the ratio is
				// 1000/500 = 2.0, so the height becomes 600/2 = 300. A resizeWidth of 0 keeps the
				// crop size.
				height = (int) (resizeWidth / ((float) width / (float) height));
				bitmap = Bitmap.createScaledBitmap(bitmap, resizeWidth,
						height, true);
			}
			croppedBitmap = bitmap;
			
			Utils.appendLog("Cropping TaskAuto", "croppedCard ");

		} catch (Exception e) {
			Utils.appendLog(TAG, e.getMessage());
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				Utils.appendLog(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Writes to NorrilinTempPhoto.jpg in the private NorrilinMobileSDK directory, the same path
	 * that loadSavedPhoto reads. Returns true only when the write completed without an
	 * IOException.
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
	 * Returns null when the file is missing or cannot be decoded; decodeStream gets a null stream
	 * in that case. The stream is closed after decoding.
	 */
	private Bitmap loadSavedPhoto(){
		FileInputStream fis = null;
		// Must match the directory and file name used by savePhoto.
		File path = activity.getDir("NorrilinMobileSDK", Context.MODE_PRIVATE);
		File imageFile = new File(path, "NorrilinTempPhoto.jpg");
		
		try {
			fis = new FileInputStream(imageFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		Bitmap bm = BitmapFactory.decodeStream(fis);
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				Utils.appendLog(TAG, e.getMessage());
			}
		}
		return bm;
		
	}

	@Override
	protected void onPostExecute(Void result) {
		finishCropping(result);
	}

	@Override
	protected Void doInBackground(String... params) {
		return cropInBackground(params);
	}
	
}
