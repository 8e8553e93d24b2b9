/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.view.recognition;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import com.microblink.hardware.SuccessCallback;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;

/**
 * The scanning view: the camera preview with the host's views laid over it. No licence key is
 * ever accepted, so the view never opens the camera, never scans and reports no torch.
 */
public class RecognizerView extends ViewGroup {
    private RecognitionSettings recognitionSettings;
    private ScanResultListener scanResultListener;
    private CameraEventsListener cameraEventsListener;
    private MetadataListener metadataListener;
    private MetadataSettings metadataSettings;
    private boolean animateRotation;
    private CameraAspectMode aspectMode = CameraAspectMode.ASPECT_FIT;
    private boolean scanningPaused;

    public RecognizerView(Context context) {
        super(context);
    }

    /**
     * Always refuses: the licence server behind this check can't be had.
     */
    public void setLicenseKey(String licenseKey, String licensee) throws InvalidLicenceKeyException {
        throw new InvalidLicenceKeyException("Licence key is not valid for licensee " + licensee);
    }

    public void setRecognitionSettings(RecognitionSettings settings) {
        recognitionSettings = settings;
    }

    public void setScanResultListener(ScanResultListener listener) {
        scanResultListener = listener;
    }

    public void setCameraEventsListener(CameraEventsListener listener) {
        cameraEventsListener = listener;
    }

    public void setMetadataListener(MetadataListener listener, MetadataSettings settings) {
        metadataListener = listener;
        metadataSettings = settings;
    }

    public void setAnimateRotation(boolean animateRotation) {
        this.animateRotation = animateRotation;
    }

    public void setAspectMode(CameraAspectMode aspectMode) {
        this.aspectMode = aspectMode;
    }

    /**
     * These calls are empty here, while the SDK's view opens and releases the camera across them.
     */
    public void create() {
    }

    public void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public void changeConfiguration(Configuration newConfig) {
    }

    public void pauseScanning() {
        scanningPaused = true;
    }

    /**
     * @param resetState whether the results gathered so far are dropped
     */
    public void resumeScanning(boolean resetState) {
        scanningPaused = false;
    }

    /**
     * Lays the view over the camera preview, filling this view.
     */
    public void addChildView(View view, boolean rotatable) {
        // The rotatable flag is ignored here, while the SDK turns such views with the device.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public boolean isCameraTorchSupported() {
        return false;
    }

    public void setTorchState(boolean on, SuccessCallback callback) {
        // This fails at once here, while the SDK switches the torch first.
        callback.onOperationDone(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
