/*
 * Crops a photo the user captured, choosing a passport or card cropper by card type. The
 * background step saves the JPEG to a private temp file and then crops from that file. Passports
 * go to zpassportany and other cards go to zcardany. Both croppers keep the decoded photo as
 * originalBitmap and the crop as croppedBitmap, and both delete the temp file when they finish. On
 * the UI thread, finishCropping may rotate the bitmaps, then reports the original and then the
 * crop to the listener.
 */
package com.norrilin.mobilesdk.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.widget.Toast;

import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.util.Utils;

import zallenix.zcard.zcardany;
import zallenix.zcard.zpassportany;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CroppingTaskManual extends CroppingTaskBase {

	private static final String TAG = CroppingTaskManual.class.getName();

	/**
	 * cardType picks the cropper; isBackSide is only forwarded to the listener.
	 */
	public CroppingTaskManual(Activity norrilinActivity,byte[] photo, int resizeWidth, int cardType, boolean isBackSide) {
		activity = norrilinActivity;
		this.photo = photo;
		this.resizeWidth = resizeWidth;
		this.cardType = cardType;
		this.isBackSide = isBackSide;

	}

	@Override
	protected void onPreExecute() {
		notifyCroppingStart(activity);
	}

	protected Void cropInBackground(String... params) {
		// The byte array is dropped right after saving, since the croppers read only the file.
		boolean success = savePhoto(photo);

		photo = null;
		// If saving fails, no crop runs and originalBitmap stays null, so both listener callbacks
		// receive null.
		if (!success) {
			if (croppedBitmap != null) {
				croppedBitmap.recycle();
			}
			croppedBitmap = null;
			return null;
		}

		if (cardType == CardType.PASSPORT) {
			// Flag 2 takes the detectFromFile branch of cropPassport, which works from the saved
			// file path.
			cropPassport(2);
		} else {
			cropCard(resizeWidth);
		}


		return null;
	}

	protected void finishCropping(Void result) {
		super.onPostExecute(result);
		
		// On that model, both bitmaps are rotated 180 degrees. A passport crop is not rotated, but
		// its original is.
		if (Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
			Matrix matrix = new Matrix();
			matrix.postRotate(180);
			if(croppedBitmap != null && cardType != CardType.PASSPORT)
				croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight(), matrix, true);
			if(originalBitmap != null)
				originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
		}
		notifyOriginalCapture(activity,originalBitmap);
		notifyCardCropped(activity,croppedBitmap, isBackSide,cardType);
		
		croppedBitmap = null;
		originalBitmap = null;
	}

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
	 * Decodes the temp file, copies its pixels into an int array and passes that array to
	 * detectBuffer. Only a detection result of 1 produces a crop; any other value, or an
	 * exception, leaves croppedBitmap null while originalBitmap is already set. The temp file is
	 * deleted in finally whatever the outcome.
	 */
	private void cropCard(int resizeWidth) {

		System.gc();
		croppedBitmap = null;
		zcardany zcard = null;
		FileInputStream fis = null;

		try {
			zcard = new zcardany();
			zcard.create();
			// 1250 is replaced when resizing, while 795 is passed to crop as the target height.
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
			originalBitmap = bm;

			int imgWidth = bm.getWidth();
			int imgHeight = bm.getHeight();
			// One int per pixel: a 4000x3000 photo needs 12,000,000 ints.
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
						// For a 1000x636 crop and resizeWidth 500, the ratio is 1000/636 ≈ 1.572,
						// so the height is 500/1.572 ≈ 318. This keeps the aspect ratio.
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
				// Deleting here ensures the temp file does not outlive the crop, on success or on
				// failure.
				imageFile.delete();
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		zcard.release();
		zcard = null;
	}

	/**
	 * With flag 1 the decoded pixels go to detect; any other flag passes the file path to
	 * detectFromFile. Both calls take the same 1478 argument. On detection result 1 with non-null
	 * pixels, croppedBitmap is built from the reported crop size. A missing file throws here into
	 * the outer catch, unlike cropCard.
	 */
	private void cropPassport(int flag) {

		int cropWidth;
		int cropHeight;
		long startTime = 0;
		long stopTime = 0;
		long elapsedTime = 0;
		FileInputStream fis = null;

		int detectResult = 0;
		int[] croppedPixels;

		zpassportany zpassport = null;
		try {

			zpassport = new zpassportany();
			zpassport.create();

			croppedPixels = null;
			startTime = System.currentTimeMillis();

			File tempFolder = activity.getDir("NorrilinMobileSDK",
					Context.MODE_PRIVATE);
			File imageFile = new File(tempFolder, "NorrilinTempPhoto.jpg");
			String imagePath = imageFile.getAbsolutePath();
			fis = new FileInputStream(imageFile);
			Bitmap bm = BitmapFactory.decodeStream(fis);
			originalBitmap = bm;

			if (flag == 1) {
				int imgwidth = bm.getWidth();
				int imgheight = bm.getHeight();

				int[] buffer = new int[imgwidth * imgheight];
				if (buffer != null) {
					bm.getPixels(buffer, 0, imgwidth, 0, 0, imgwidth,
							imgheight);

					detectResult = zpassport.detect(buffer, imgwidth, imgheight,
							1478);

				} else {
					Toast.makeText(activity, "failed to create int array",
							Toast.LENGTH_SHORT).show();
					detectResult = 0;
				}
			} else {
				detectResult = zpassport.detectFromFile(imagePath, 1478);
			}

			if (detectResult == 1) {

				croppedPixels = zpassport.crop();
				if (croppedPixels != null) {

					stopTime = System.currentTimeMillis();
					elapsedTime = stopTime - startTime;
					// Prints the time from the start of the crop until the crop pixels are
					// returned.
					System.out.println(elapsedTime);

					cropWidth = zpassport.getCropWidth();
					cropHeight = zpassport.getCropHeight();
					croppedBitmap = Bitmap.createBitmap(cropWidth,
							cropHeight, Bitmap.Config.ARGB_8888);

					croppedBitmap.setPixels(croppedPixels, 0, cropWidth, 0, 0,
							cropWidth, cropHeight);
				}

			}
			// After an exception above, the finally block releases it instead.
			zpassport.release();
			// Clearing the reference stops the finally block from releasing it a second time.
			zpassport = null;
		} catch (Exception e) {
			Utils.appendLog(TAG, e.getMessage());
		} finally {
			if (zpassport != null) {
				zpassport.release();
			}
			try {
				File path = activity.getDir("NorrilinMobileSDK",
						Context.MODE_PRIVATE);
				File imageFile = new File(path, "NorrilinTempPhoto.jpg");
				// The temp file is removed on every path, including after an exception.
				imageFile.delete();
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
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
