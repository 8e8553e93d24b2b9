/*
 * Shows a live camera preview on a SurfaceView and sizes both the view and the camera's preview
 * and picture resolutions. The surface callbacks drive the work: surfaceCreated borrows the shared
 * camera from AppContext, records its supported sizes and attaches it to this surface; each
 * surfaceChanged runs the subclass's restartPreview, which picks sizes with
 * chooseOptimalPreviewSize and chooseOptimalPictureSize, resizes the view with adjustSurfaceLayout
 * and applies them through configureCameraParameters; surfaceDestroyed hands the camera back.
 * previewSize and pictureSize must be set before configureCameraParameters runs, and layoutDepth
 * and layoutChanged carry state between nested and repeated restarts.
 */
package com.norrilin.mobilesdk.detect;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * Subclasses supply restartPreview; the camera is obtained and released through AppContext, so
 * this view only uses it between surfaceCreated and surfaceDestroyed.
 */
public abstract class CameraPreviewBase extends SurfaceView implements Camera.AutoFocusCallback, SurfaceHolder.Callback {

    private static final String TAG = CameraPreviewBase.class.getName();

    /**
     * Counts surfaceChanged calls in progress: it is 1 during a plain callback and rises above 1
     * when restartPreview calls surfaceChanged again from inside itself.
     */
    protected int layoutDepth = 0;

    protected SurfaceHolder surfaceHolder;

    /**
     * Parameters and the supported size lists are read once per surface in surfaceCreated; the
     * size lists may be shortened later when a subclass drops a size that failed.
     */
    protected Camera.Parameters cameraParameters;
    protected List<Camera.Size> supportedPreviewSizes;
    protected List<Camera.Size> supportedPictureSizes;
    /**
     * Chosen sizes; configureCameraParameters reads both, so they stay null until a restart has
     * chosen them.
     */
    protected Camera.Size previewSize;
    protected Camera.Size pictureSize;

    protected LayoutMode layoutMode;
    protected PreviewReadyCallback previewReadyCallback = null;

    protected Camera camera;
    /**
     * True after adjustSurfaceLayout resized the view, so the restart caused by that resize can
     * skip choosing sizes again; cleared when the surface is destroyed.
     */
    protected boolean layoutChanged = false;

    protected Activity activity;

    /**
     * A negative centerX turns centering off: adjustSurfaceLayout sets margins from centerX and
     * centerY only when centerX is 0 or more.
     */
    protected int centerX = -1;
    protected int centerY;

    protected int resizeWidth;
    protected int resizeHeight;

    protected int cardType = -1;
    /**
     * Set to true by chooseOptimalPreviewSize; while true, adjustSurfaceLayout stretches the view
     * over the whole available area instead of keeping the preview's aspect ratio.
     */
    protected boolean fillAvailableArea;
    protected boolean hasAutoFocus;
    protected boolean manualCapture;
    protected int cameraId = -1;

    protected PictureTakenListener pictureTakenListener;

    /**
     * Read by adjustSurfaceLayout to take the smaller scale factor (FitToParent) or the larger one
     * (NoBlank).
     */
    public enum LayoutMode {
        FitToParent, // Scale to the size that no side is larger than the parent
        NoBlank // Scale to the size that no side is smaller than the parent
    }

    public CameraPreviewBase(Activity activity, LayoutMode mode, int cameraId, int cardType,
                             int resizeWidth, int resizeHeight,
                             PictureTakenListener pictureTakenListener) {
        super(activity);
        this.activity = activity;
        this.layoutMode = mode;
        this.cameraId = cameraId;
        this.cardType = cardType;
        this.setResizeWidth(resizeWidth);
        this.setResizeHeight(resizeHeight);
        this.pictureTakenListener = pictureTakenListener;

        // Install a surfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers let the camera draw straight into the surface on older Android versions,
        // which need this type for a preview.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

        /*
         * SurfaceHolder.Callback Implementation overrides
         */
    public void surfaceCreated(SurfaceHolder holder) {
        Utils.appendLog("CameraPreviewBase", "surfaceCreated(" + "SurfaceHolder" + holder + ")");
        try {
            // Only an IOException is handled below: the shared camera is then released, while the
            // fields already read here keep their values.
            camera = AppContext.getInstance().getCamera();
            cameraParameters = camera.getParameters();
            supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
            supportedPictureSizes = cameraParameters.getSupportedPictureSizes();
            hasAutoFocus = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
            // Tell the camera where to draw the preview.
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException exception) {
            Utils.appendLog("CameraPreviewBase", exception.getMessage());
            AppContext.getInstance().releaseCamera();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Utils.appendLog("CameraPreviewBase", "surfaceChanged(" + "SurfaceHolder" + holder + "int format " + format +
                "int width " + width + "int height " + height + ")");
        // Raising the depth before restartPreview lets a restart that re-enters surfaceChanged see
        // a depth above 1.
        ++layoutDepth;
        restartPreview(width, height);
        --layoutDepth;
    }

    abstract protected void restartPreview(int width, int height);

    public void surfaceDestroyed(SurfaceHolder holder) {
        Utils.appendLog("CameraPreviewBase", "public void surfaceDestroyed(SurfaceHolder holder)");
        // Clearing the flag makes the next surface choose sizes and lay out anew.
        layoutChanged = false;
        AppContext.getInstance().releaseCamera();
    }

    // Choose the largest supported preview size
    protected Camera.Size chooseOptimalPreviewSize(boolean portrait, int reqWidth, int reqHeight) {
        // Starts from the first listed size and replaces it with any later size that is at least
        // as large on both sides; the requested width, height and orientation do not affect the
        // choice. Example: 640x480, 1280x720, 800x600 gives 1280x720; a size larger on one side
        // only is passed over, so 1280x720 then 1024x768 keeps 1280x720. An empty list makes
        // get(0) throw.
        Utils.appendLog("CameraPreviewBase", "surfaceChanged(" + "boolean" + portrait + "int width " + reqWidth + "int height " + reqWidth + ")");
        Camera.Size retSize = null;

        // Go through each preview size and keep the largest one
        retSize = supportedPreviewSizes.get(0);
        fillAvailableArea = true;
        for (Camera.Size tmpSize : supportedPreviewSizes) {
            if (tmpSize.width >= retSize.width && tmpSize.height >= retSize.height) {
                retSize = tmpSize;
            }
        }

        return retSize;
    }


    protected Camera.Size chooseOptimalPictureSize(Camera.Size previewSize) {
        // The first picture size is kept if either side reaches 1500; otherwise the list is
        // scanned with the same at-least-as-large-on-both-sides rule. Example: a first entry of
        // 4000x3000 is returned at once, while 640x480 first starts a scan. The preview size
        // argument appears only in the log.
        Utils.appendLog("CameraPreviewBase", "surfaceChanged(" + "Camera.Size" + previewSize + ")");
        Camera.Size retSize = null;

        // Keep the first picture size if it is large enough,
        // otherwise go through each picture size and keep the largest one
        retSize = supportedPictureSizes.get(0);
        if (retSize.width < 1500 && retSize.height < 1500) {
            for (Camera.Size tmpSize : supportedPictureSizes) {
                if (retSize == null) {
                    retSize = tmpSize;
                } else if ((tmpSize.width >= retSize.width) && (tmpSize.height >= retSize.height)) {
                    retSize = tmpSize;
                }
            }
        }

        return retSize;
    }

    /**
     * Adjusts the layout size of the preview "Surface" (which is embedded in a RelativeLayout container
     *
     * @param previewSize how big should the container be to display the preview entirely without side
     * @param portrait of the physical phone, so that the preview can be rotated accordingly
     * @param availableWidth horizontal space available for the view
     * @param availableHeight vertical space available for the view
     *
     * @return true if new the layout has been adjusted, false if no adjustments were needed
     */
    protected boolean adjustSurfaceLayout(Camera.Size previewSize, boolean portrait, int availableWidth,
                                          int availableHeight) {
        // Scales the preview's aspect ratio into the available area, or stretches it to that area
        // when fillAvailableArea is set, and updates the layout params only when the result
        // differs from the current view size.
        Utils.appendLog("CameraPreviewBase", "adjustSurfaceLayoutSize(" + "Camera.Size" + previewSize + "boolean portrait " + portrait
                + ", int availableWidth " + availableWidth + ", int availableHeight " + availableHeight + ")");
        float tmpLayoutHeight;
        float tmpLayoutWidth;
        float fact;
        // In portrait the size's width is shown vertically, so width and height swap before the
        // scale factors are computed.
        if (portrait) {
            tmpLayoutHeight = previewSize.width;
            tmpLayoutWidth = previewSize.height;
        } else {
            tmpLayoutHeight = previewSize.height;
            tmpLayoutWidth = previewSize.width;
        }

        // Example: a 1280x720 preview in portrait becomes 720 wide by 1280 tall; with 1080x1800
        // available, factH is 1.40625 and factW is 1.5, so FitToParent gives 1012x1800 and NoBlank
        // gives 1080x1920.
        float factH = availableHeight / tmpLayoutHeight;
        float factW = availableWidth / tmpLayoutWidth;
        if (layoutMode == LayoutMode.FitToParent) {
            // Select smaller factor, because the surface cannot be set to the size larger than availableHeight x availableWidth
            if (factH < factW) {
                fact = factH;
            } else {
                fact = factW;
            }
        } else {
            if (factH < factW) {
                fact = factW;
            } else {
                fact = factH;
            }
        }

        // The cast requires the parent to be a RelativeLayout; another parent type throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();

        // Casting truncates, so 720 times 1.40625, which is 1012.5, becomes 1012.
        int layoutHeight = (int) (tmpLayoutHeight * fact);
        int layoutWidth = (int) (tmpLayoutWidth * fact);

		/*
		 * stretch the preview surface over the whole available area
		 */
        if (fillAvailableArea) {
            // This replaces the scaled size, so the preview is stretched and its aspect ratio can
            // change.
            layoutHeight = availableHeight;
            layoutWidth = availableWidth;
        }

        boolean layoutChanged;
        // Returning false when the size already matches tells the caller no relayout is pending,
        // so it can configure the camera at once.
        if ((layoutWidth != this.getWidth()) || (layoutHeight != this.getHeight())) {
            layoutParams.height = layoutHeight;
            layoutParams.width = layoutWidth;

    	/*
    	 * center the preview surface
    	 */
            if (centerX >= 0) {
                // Margins place the view's middle at centerX, centerY; with a view larger than the
                // area they can go negative.
                layoutParams.topMargin = centerY - layoutHeight / 2;
                layoutParams.leftMargin = centerX - layoutWidth / 2;
            }

            // Setting new params requests a layout; the resulting surface size change arrives as
            // another surfaceChanged.
            this.setLayoutParams(layoutParams);
            layoutChanged = true;
        } else {
            layoutChanged = false;
        }

        return layoutChanged;
    }


    /**
     * Sets display orientation and focus mode, then writes the chosen previewSize and pictureSize
     * into the given parameters and applies them to the camera in one setParameters call.
     */
    protected void configureCameraParameters(Camera.Parameters cameraParams, boolean portrait) {
        Utils.appendLog("CameraPreviewBase", "adjustSurfaceLayoutSize(" + "Camera.Parameters" + cameraParams + "boolean portrait " + portrait +  ")");
        // Before Froyo only the string "orientation" parameter is available; later versions rotate
        // the display with setDisplayOrientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            if (portrait) {
                cameraParams.set("orientation", "portrait");
            } else {
                cameraParams.set("orientation", "landscape");
            }
        } else {
            Display display = activity.getWindowManager().getDefaultDisplay();
            int angle;
            // Three named models get their own rotation-to-angle tables; every other model uses
            // the last table, where rotation 0 gives 90. Any unlisted rotation value falls back to
            // 90.
            if(Build.MODEL.equals("GT-P5100")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 270;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_270:
                        angle = 90;
                        break;
                    default:
                        angle = 90;
                }
            }
            else if(Build.MODEL.equals("Nexus 10")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 0;
                        break;
                    case Surface.ROTATION_90:
                        angle = 270;
                        break;
                    case Surface.ROTATION_180:
                        angle = 180;
                        break;
                    case Surface.ROTATION_270:
                        angle = 90;
                        break;
                    default:
                        angle = 90;
                }
            }
            else if(Build.MODEL.equalsIgnoreCase("Nexus 5X")) {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 270;
                        break;
                    case Surface.ROTATION_90:
                        angle = 180;
                        break;
                    case Surface.ROTATION_180:
                        angle = 90;
                        break;
                    case Surface.ROTATION_270:
                        angle = 0;
                        break;
                    default:
                        angle = 90;
                }
            } else {
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        angle = 90;
                        break;
                    case Surface.ROTATION_90:
                        angle = 0;
                        break;
                    case Surface.ROTATION_180:
                        angle = 270;
                        break;
                    case Surface.ROTATION_270:
                        angle = 180;
                        break;
                    default:
                        angle = 90;
                }
            }
            camera.setDisplayOrientation(angle);
        }

        // Continuous picture focus is preferred, then auto focus; if neither is supported the
        // focus mode is left as it was.
        if(camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if(camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Both sizes must be chosen first; a null size throws here.
        cameraParams.setPreviewSize(previewSize.width, previewSize.height);
        cameraParams.setPictureSize(pictureSize.width, pictureSize.height);
        camera.setParameters(cameraParams);
    }

    protected boolean isPortrait() {
        Utils.appendLog("CameraPreviewBase", "isPortrait()");
        // Any orientation other than portrait, including square or undefined, counts as landscape.
        return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        Utils.appendLog("CameraPreviewBase", "setOneShotPreviewCallback(" + "PreviewCallback" + callback + ")");
        // Does nothing when no camera has been obtained yet.
        if (null == camera) {
            return;
        }
        camera.setOneShotPreviewCallback(callback);
    }

    /**
     * Callback interface that clients should implement to be notified when the
     * preview is ready to take pictures.
     */
    public interface PreviewReadyCallback {
        public void onPreviewReady();
    }

    /**
     * Null until a restart has chosen a size.
     */
    public Camera.Size getPreviewSize() {
        return this.previewSize;
    }

    protected void setOnPreviewReady(PreviewReadyCallback cb) {
        this.previewReadyCallback = cb;
    }

    protected void setResizeWidth(int resizeWidth) {
        this.resizeWidth = resizeWidth;
    }

    protected void setResizeHeight(int resizeHeight) {
        this.resizeHeight = resizeHeight;
    }

}
