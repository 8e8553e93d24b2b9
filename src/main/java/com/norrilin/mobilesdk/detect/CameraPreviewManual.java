package com.norrilin.mobilesdk.detect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

import java.util.List;

@SuppressLint("ViewConstructor")
public class CameraPreviewManual extends CameraPreviewBase implements Camera.PictureCallback {

    private static final String TAG = CameraPreviewManual.class.getName();

    public CameraPreviewManual(Activity activity, int cameraId, ViewBracketsView viewBracketsView, LayoutMode mode, Intent intent,
                               int resizeWidth, int resizeHeight, PictureTakenListener pictureTakenListener) {
        // The intent must carry extras, with the cardType the controller puts there, or this throws.
        super(activity, mode, cameraId,
                intent.getExtras().getInt("cardType"),
                resizeWidth, resizeHeight, pictureTakenListener);
        manualCapture = true;
    }

        /*
         * SurfaceHolder.Callback Implementation overrides
         */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);

        // A tap on the preview focuses and takes the picture once.
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The listener is removed before focusing so that repeated taps cannot start a
                    // second capture.
                    CameraPreviewManual.this.setClickable(false);
                    CameraPreviewManual.this.setOnClickListener(null);
                    if (camera != null) {
                        triggerAutoFocus();
                    }
                }
            });
    }

    @Override
    protected void restartPreview(int width, int height) {
        camera.stopPreview();
        Camera.Parameters cameraParams = camera.getParameters();

        boolean portrait = isPortrait();
        // On the first pass of a layout change, sizes are chosen and the view is resized. The
        // method then returns without starting the preview, and the surfaceChanged caused by the
        // resize finishes the setup.
        if(!layoutChanged) {
            Camera.Size pSize = chooseOptimalPreviewSize(portrait, width, height);
            Camera.Size sSize = chooseOptimalPictureSize(pSize);
            this.previewSize = pSize;
            this.pictureSize = sSize;
            // Preview size has changed, so adjust the layout size of the preview Surface
            // accordingly
            layoutChanged = adjustSurfaceLayout(pSize, portrait, width, height);
            if (layoutChanged && layoutDepth <= 1) {
                return;
            }
        }
        configureCameraParameters(cameraParams,portrait);
        layoutChanged = false;

        try {
            camera.startPreview();
        } catch (Exception e) {
            Utils.appendLog(TAG, "Failed to start preview: " + e.getMessage());

            // Remove failed size
            supportedPreviewSizes.remove(previewSize);
            previewSize = null;

            // Try to find an alternative size
            if (supportedPreviewSizes.size() > 0) {
                // Restart the preview and this will use one of the remaining available sizes.
                surfaceChanged(null, 0, width, height);
            } else {
                Utils.appendLog(TAG, "Gave up starting preview");
            }
            // The preview is not ready: a restart above reports it once it starts.
            return;
        }
        if (null != previewReadyCallback) {
            previewReadyCallback.onPreviewReady();
        }
    }


    @Override
    public void onPictureTaken(byte[] photo, Camera pictureCamera) {

        pictureTakenListener.processPictureTaken(camera, photo);

    }

    private void triggerAutoFocus(){

        try {

            // The activity must be a CameraCardDetectActivityBase, or the cast throws
            // ClassCastException.
            CameraCardDetectActivityBase activity = (CameraCardDetectActivityBase)this.activity;

            activity.setHoldSteadyTextVisibility(View.VISIBLE);

            Camera.Parameters params = camera.getParameters();

            List<String> supported = params.getSupportedFocusModes();

            if( supported.contains(Camera.Parameters.FOCUS_MODE_AUTO) ) {

                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                camera.setParameters(params);

            }

            camera.autoFocus(this);

        } catch(RuntimeException e){

            // autoFocus is retried even when setting the parameters failed, so that the tap still
            // leads to a capture; if autoFocus itself fails, the picture is taken unfocused.
            try {
                camera.autoFocus(this);
            } catch (RuntimeException retryFailed) {
                onAutoFocus(false, camera);
            }

        }

    }

    @Override

    public void onAutoFocus(boolean success, Camera camera){

        try {

            // A picture is taken whether or not focus succeeded. Failures are ignored, and since
            // the tap listener was already removed, no further capture can be triggered.
            this.camera.takePicture(null, null, null, this);

        } catch (Exception e){

        }

    }

}
