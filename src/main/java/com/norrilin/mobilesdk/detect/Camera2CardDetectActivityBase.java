/*
 * Shows a full-screen preview from the first camera whose lens does not face front, and takes one
 * JPEG still of a card after a tap, once autofocus locks or a frame count runs out. onResume
 * starts a background handler thread. setUpCameraOutputs picks the preview and JPEG sizes, creates
 * the ImageReader and opens the camera. The device callback builds a session over the view and
 * reader surfaces, and the session callback starts the preview. A tap calls capture, whose results
 * reach handleAfState, which calls captureStillPicture; the JPEG arrives in imageCaptured. onPause
 * closes everything and stops the thread.
 */
package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Needs API 21 for camera2. The class declares no abstract methods; a subclass receives each still
 * JPEG by overriding imageCaptured.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class Camera2CardDetectActivityBase
        extends Activity
{

    /**
     * Set once a still picture is requested for the current tap, so repeating results that keep
     * reporting a locked state don't request another; capture clears it.
     */
    private boolean focusLocked = false;
    private boolean readyToCapture = true;
    /**
     * Chosen by setUpCameraOutputs before openCamera is called, and read in onOpened to size the
     * texture buffer.
     */
    public Size mPreviewSize = null;
    public CameraDevice mCameraDevice = null;
    public CaptureRequest.Builder mPreviewBuilder = null;
    public CameraCaptureSession mPreviewSession = null;
    public TextureView mTextureView = null;
    /**
     * JPEG reader holding at most two images; its surface is one of the two session outputs and
     * the only target of the still request.
     */
    public ImageReader mImageReader = null;
    /**
     * Repeating preview results and reader callbacks run on this thread. openCamera,
     * createCaptureSession and the single capture calls pass a null handler instead, so their
     * callbacks use the looper of the thread making the call.
     */
    public Handler mBackgroundHandler = null;
    public Surface mSurface = null;
    public HandlerThread mBackgroundThread = null;
    public RelativeLayout mContentView;
    /**
     * Counts results seen by handleAfState without a lock; the counts 60, 70 and 80 switch focus
     * mode or force a picture. It is never reset in this class, so each step happens at most once
     * per activity instance.
     */
    public int mNumberOfCaptures = 0;
    /**
     * When true, the next unlocked result takes the picture; handleAfState sets it at count 80.
     */
    public boolean mForceCapture = false;
    public boolean mFlashSupported = false;
    /**
     * Filled in by setUpCameraOutputs from the camera's characteristics; the two focus flags are
     * only ever set to true, never back to false.
     */
    public boolean mMacroFocusSupported = false;
    public boolean mAutoFocusSupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The whole layout is built in code: a RelativeLayout whose first child is the
        // TextureView.
        mContentView = new RelativeLayout(this);
        // 0xffffff has a zero alpha byte, so this background is fully transparent.
        mContentView.setBackgroundColor(0xffffff);

        setContentView(mContentView);

        RelativeLayout.LayoutParams textureViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        mTextureView = new TextureView(this);
        // A tap anywhere on the preview starts the capture.
        mTextureView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                capture();
            }

        });
        // Set here and again in onResume when the surface isn't ready; either way
        // onSurfaceTextureAvailable leads to setUpCameraOutputs.
        mTextureView.setSurfaceTextureListener(surfaceTextureListener);

        // Index 0 puts the preview first in drawing order, beneath any views a subclass adds
        // later.
        mContentView.addView(mTextureView, 0, textureViewParams);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }   
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The thread must exist before setUpCameraOutputs runs, since the reader listener is
        // registered on mBackgroundHandler.
        startBackgroundThread();
        // When the surface already exists, as on a resume after onPause, onSurfaceTextureAvailable
        // won't fire again, so the camera is set up directly.
        if (mTextureView.isAvailable())
        {
            setUpCameraOutputs(mTextureView.getWidth(), mTextureView.getHeight());
        }
        else
        {
            mTextureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause()
    {
        // The camera is closed before the thread stops, so no further results are posted to a
        // handler whose looper has quit.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // After the activity has begun finishing, the cropping task is marked canceled and the
        // listener registered with the SDK controller is told.
        AppContext.getInstance().setCroppingState(TaskState.CANCELED);
        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture();
    }

    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener()
    {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
        {
            Utils.appendLog("NorrilinCamera", "onSurfaceTextureAvailable()");
            // width and height are the view's size in pixels and drive the aspect-ratio match in
            // setUpCameraOutputs.
            setUpCameraOutputs(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
        {
            Utils.appendLog("NorrilinCamera", "onSurfaceTextureSizeChanged()");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
        {
            Utils.appendLog("NorrilinCamera", "onSurfaceTextureDestroyed()");
            // Returning true lets the TextureView release the SurfaceTexture.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface)
        {
        }

    };

    private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback()
    {

        @Override
        public void onOpened(CameraDevice camera)
        {
            Utils.appendLog("NorrilinCamera", "onOpened");
            // Stored before the texture check so closeCamera can release the device even if setup
            // stops early.
            mCameraDevice = camera;
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            // Null when the surface is gone by the time the device opens; the method then returns
            // with the device open but no session.
            if (texture == null)
            {
                Utils.appendLog("NorrilinCamera", "texture is null");
                return;
            }
            // Sizing the buffer to mPreviewSize makes the preview surface one of the sizes the
            // camera lists for SurfaceTexture output, which a session output needs.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mSurface = new Surface(texture);

            try
            {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            }
            catch (CameraAccessException e)
            {
                // Without a request builder no session can be set up.
                e.printStackTrace();
                return;
            }
            // Only the preview surface is a target of preview requests; the reader surface is
            // targeted just by the still request.
            mPreviewBuilder.addTarget(mSurface);

            try
            {
                // Both surfaces must be listed here, because a request may only target surfaces
                // the session was created with.
                mCameraDevice.createCaptureSession(Arrays.asList(mSurface, mImageReader.getSurface()),
                        sessionStateCallback, null);
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error)
        {
            Utils.appendLog("NorrilinCamera", "onError");
            camera.close();
            mCameraDevice = null;
        }

        @Override
        public void onDisconnected(CameraDevice camera)
        {
            Utils.appendLog("NorrilinCamera", "onDisconnected");
            // As in onError, the device passed in is closed.
            camera.close();
            mCameraDevice = null;
        }

    };

    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback()
    {

        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            Utils.appendLog("NorrilinCamera", "onConfigured");
            // capture checks this field, so taps do nothing until this point.
            mPreviewSession = session;
            mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            // Continuous picture focus keeps the preview sharp before any tap.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // The repeating request runs on the background thread that onResume started; one is
            // started here only when none runs.
            if (mBackgroundThread == null)
            {
                startBackgroundThread();
            }
            try
            {
                // No callback is given, so the preview results before a tap never reach
                // handleAfState.
                mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }           
            
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            // mPreviewSession stays null here, so later taps are ignored.
            Utils.appendLog("NorrilinCamera", "CameraCaptureSession Configure failed");
        }

    };

    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
    {

        // Takes the still picture once focus locks; otherwise cycles focus modes by frame count.
        private void handleAfState(CaptureResult captureResult)
        {
            Integer afState = captureResult.get(CaptureResult.CONTROL_AF_STATE);           
            Utils.appendLog("NorrilinCamera", "AFState"+afState);        
            // A lock is taken from either locked state, focused or not, so a frame that never
            // sharpens still ends in one capture; focusLocked keeps later results from starting a
            // second still picture.
            // A result without an autofocus state is counted as a frame that did not lock.
            if (afState != null && (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                    afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) && !focusLocked)
            {
                Utils.appendLog("NorrilinCamera", "CONTROL_AF_STATE_FOCUSED_LOCKED/CONTROL_AF_STATE_NOT_FOCUSED_LOCKED: " + afState);
                focusLocked = true;
                captureStillPicture();
            }
            else
            {
                try
                {                    
                    // mForceCapture is set at count 80 below, so the first unlocked result after
                    // that takes the picture.
                    if (mForceCapture && !focusLocked)
                    {
                        Utils.appendLog("NorrilinCamera", "CONTROL_AF_MODE_CONTINUOUS_PICTURE - mForceCapture == true");
                        focusLocked = true;
                        captureStillPicture();
                    }                    
                    else if (mAutoFocusSupported && mNumberOfCaptures == 60 && !focusLocked )
                    {                        
                        Utils.appendLog("NorrilinCamera", "mAutoFocusSupported mNumberOfCaptures == 7");
                        mNumberOfCaptures++;
                        mPreviewSession.stopRepeating();                                                
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                        // The single request sends the new mode with AF_TRIGGER at IDLE, left so
                        // by capture; the repeating request then resumes with captureCallback so
                        // counting continues.
                        mPreviewSession.capture(mPreviewBuilder.build(), captureCallback, null);
                        mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, mBackgroundHandler);                        
                    }                    
                    else if (mNumberOfCaptures == 70 && !focusLocked)
                    {                       
                        Utils.appendLog("NorrilinCamera", "CONTROL_AF_MODE_CONTINUOUS_PICTURE mNumberOfCaptures == 14");
                        mNumberOfCaptures++;
                        mPreviewSession.stopRepeating();
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        mPreviewSession.capture(mPreviewBuilder.build(), captureCallback, null);
                        mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, mBackgroundHandler);
                    }                     
                    else if (mNumberOfCaptures == 80 && !focusLocked)
                    {
                        Utils.appendLog("NorrilinCamera", "CONTROL_AF_MODE_CONTINUOUS_PICTURE mNumberOfCaptures == 20");
                        mNumberOfCaptures++;                                                 
                        // No request is sent here; the next result takes the picture either on a
                        // lock or through the mForceCapture check.
                        mForceCapture = true;
                    }                    
                    else
                    {                        
                        mNumberOfCaptures++;
                    }                   
                }
                catch (CameraAccessException e)
                {
                    // The count was already advanced before the failing call, so that focus step
                    // is not retried.
                    e.printStackTrace();
                    Utils.appendLog("NorrilinCamera", "CameraAccessException - mCaptureCallback: " + e.getMessage());
                }
            }
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                        @NonNull CaptureResult partialResult)
        {
            // Partial results also pass through handleAfState, so one frame can advance
            // mNumberOfCaptures more than once, and a lock can be seen before the frame completes.
            handleAfState(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result)
        {
            handleAfState(result);
        }

    };

    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            // Runs on the background thread. The reader holds at most two images, so the receiver
            // must close the image before more than two can be acquired.
            imageCaptured(reader.acquireNextImage());
        }
    };

    /**
     * Called with each JPEG from the still request. It is empty here, so a subclass overrides it
     * to use and close the image.
     */
    public void imageCaptured(Image image)
    {
        
    }

    public void capture()
    {
        Utils.appendLog("NorrilinCamera", "toggle Action");
        try
        {
            // A capture runs only once per activity, because readyToCapture is set false here and
            // never set back to true in this class. A tap before the session is configured does
            // nothing. focusLocked is cleared so handleAfState may take the picture again.
            if (readyToCapture && mPreviewSession != null)
            {
                readyToCapture = false;                
                focusLocked = false;
                // AF_TRIGGER_START goes with the single request below only; the repeating
                // requests after it carry AF_TRIGGER_IDLE, so they don't restart the focus scan.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,CaptureRequest.CONTROL_AF_TRIGGER_START);
                // Focus mode order is macro, then auto, then continuous picture. The chosen mode
                // stays in the builder and is used by the repeating request until the count 60 and
                // 70 steps in handleAfState change it.
                if (mMacroFocusSupported)
                {
                    Utils.appendLog("NorrilinCamera", "mMacroFocusSupported");
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_MACRO);
                }
                else if (mAutoFocusSupported)
                {
                    Utils.appendLog("NorrilinCamera", "mAutoFocusSupported");
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                }
                else
                {
                    Utils.appendLog("NorrilinCamera", "CONTROL_AF_MODE_CONTINUOUS_PICTURE");
                    mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                }                
                // Both this single request and the repeating one report to captureCallback, which
                // runs the lock and count logic.
                mPreviewSession.capture(mPreviewBuilder.build(), captureCallback, null);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, mBackgroundHandler);
            }
        }
        catch (CameraAccessException e)
        {
            Utils.appendLog("NorrilinCamera", "CameraAccessException: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called from onResume, and from onConfigured when no thread exists; each call replaces
     * mBackgroundThread and mBackgroundHandler.
     */
    private void startBackgroundThread()
    {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * mBackgroundThread is used without a null check, so this must follow startBackgroundThread.
     * quitSafely lets messages already due run, and join waits for the thread to end; if the wait
     * is interrupted the fields keep their values.
     */
    private void stopBackgroundThread()
    {
        mBackgroundThread.quitSafely();
        try
        {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    private void setUpCameraOutputs(int width, int height)
    {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try
        {
            for (String cameraId : manager.getCameraIdList())
            {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Cameras with no LENS_FACING value are treated as usable.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT)
                {
                    continue;
                }

                StreamConfigurationMap map = characteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                // Starting value; any later size with a closer aspect ratio replaces it.
                mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[0];

                // Pick the preview size whose aspect ratio is closest to the texture's.
                float textureAspectRatio = (float) height / (float) width;
                float capturedImageAspectRatio;
                float deltaRatioMin = Float.MAX_VALUE;
                for (Size capturedImageSize : map.getOutputSizes(SurfaceTexture.class))
                {
                    capturedImageAspectRatio = (float) capturedImageSize.getWidth() / (float) capturedImageSize
                            .getHeight();
                    // The texture ratio is height over width while each size is width over height,
                    // so a portrait view matches landscape sensor sizes: a 1080x1920 view gives
                    // 1.778, and a 1920x1080 size also gives 1.778, delta 0, so it wins. Ties keep
                    // the earlier size, since only a strictly smaller delta replaces it.
                    float deltaRatio = Math.abs(textureAspectRatio - capturedImageAspectRatio);
                    if (deltaRatio < deltaRatioMin)
                    {
                        deltaRatioMin = deltaRatio;
                        mPreviewSize = capturedImageSize;
                    }
                }

                // Used when no JPEG size has exactly the preview's ratio.
                Size imageSize = map.getOutputSizes(ImageFormat.JPEG)[0];
                float previewAspectRatio = (float) mPreviewSize.getWidth() / (float) mPreviewSize.getHeight();

                int previewsCaptureWidth = 0, previewsCaptureHeight = 0;
                for (Size capturedImageSize : map.getOutputSizes(ImageFormat.JPEG))
                {
                    capturedImageAspectRatio = (float) capturedImageSize.getWidth() / (float) capturedImageSize
                            .getHeight();
                    // Ratios are compared as floats for exact equality. Among matches, each one at
                    // least as wide and tall as the last match replaces it. Example: for a
                    // 1920x1080 preview (1.778), a listed 4032x2268 beats 1280x720 in either
                    // order, because the first match only sets the floor.
                    if (previewAspectRatio == capturedImageAspectRatio && capturedImageSize.getWidth() >= previewsCaptureWidth
                            && capturedImageSize.getHeight() >= previewsCaptureHeight)
                    {
                        previewsCaptureWidth = capturedImageSize.getWidth();
                        previewsCaptureHeight = capturedImageSize.getHeight();
                        imageSize = capturedImageSize;
                    }
                }
                // maxImages of 2 lets the reader hold two JPEGs before one must be closed.
                mImageReader = ImageReader
                        .newInstance(imageSize.getWidth(), imageSize.getHeight(), ImageFormat.JPEG, 2);
                // The listener runs on the background thread, which onResume has already started
                // by this point.
                mImageReader.setOnImageAvailableListener(imageAvailableListener, mBackgroundHandler);
                // Only the first camera that is not front-facing is opened; the loop ends below.
                manager.openCamera(cameraId, cameraStateCallback, null);

                Utils.appendLog("Img", "CONTROL_AF_AVAILABLE_MODES "+characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES).toString());
                Utils.appendLog("Img", "CONTROL_AE_AVAILABLE_MODES "+characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES).toString());
                Utils.appendLog("Img", "CONTROL_AWB_AVAILABLE_MODES "+characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES).toString());

                // The loop stops at MACRO, so MACRO listed after AUTO leaves both flags true,
                // while MACRO listed first leaves mAutoFocusSupported false; capture checks macro
                // first either way.
                for (int afMode : characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES))                
                {
                    if (afMode == CameraCharacteristics.CONTROL_AF_MODE_MACRO)                    
                    {
                        mMacroFocusSupported = true;
                        break;
                    }
                    else if (afMode == CameraCharacteristics.CONTROL_AF_MODE_AUTO)
                    {
                        mAutoFocusSupported = true;
                    }
                }
                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // A missing FLASH_INFO_AVAILABLE value is read as no flash.
                mFlashSupported = available == null ? false : available;                
                break;
            }
        }
        catch (CameraAccessException e)
        {
            Utils.appendLog("NorrilinCamera", "CameraAccessException: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Closes the session, then the device, then the reader whose surface they wrote to. Each field
     * is set to null, so a second call does nothing and capture sees no session.
     */
    private void closeCamera()
    {
        if (null != mPreviewSession)
        {
            mPreviewSession.close();
            mPreviewSession = null;
        }
        if (null != mCameraDevice)
        {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader)
        {
            mImageReader.close();
            mImageReader = null;
        }
    }

    private static class ImageSaver implements Runnable
    {
        private Image image;
        private Context context;

        @Override
        public void run()
        {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            FileOutputStream output = null;

            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy-HHmmss");
            String formattedDate = df.format(c.getTime());

            File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/CSSNCardCropped/AcuantCamera2Image" + formattedDate + ".png");
            if (!file.exists())
            {
                file.getParentFile().mkdirs();
            }
            try
            {
                output = new FileOutputStream(file);
                output.write(bytes);

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);

                Toast.makeText(context, "Save File on: " + file.getAbsolutePath(), Toast.LENGTH_SHORT)
                        .show();
            }
            catch (FileNotFoundException e)
            {
                Utils.appendLog("NorrilinCamera", "Save Failed " + e.getMessage());
            }
            catch (IOException e)
            {
                Utils.appendLog("NorrilinCamera", "Save Failed " + e.getMessage());
            }
            finally
            {
                image.close();
                if (null != output)
                {
                    try
                    {
                        output.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Builds a request targeting the reader surface only, so this picture sends no preview frame.
     * With no callback, its result never reaches handleAfState.
     */
    private void captureStillPicture()
    {
        try
        {
            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(mImageReader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Orientation
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // ORIENTATIONS turns the display rotation into JPEG rotation degrees; for example,
            // ROTATION_0 gives 90.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));

            // Nothing in this class restarts the repeating request afterwards, so no further
            // preview frames are sent. Results still in flight find focusLocked set and only
            // advance the count.
            mPreviewSession.stopRepeating();

            // The JPEG arrives only through the reader listener, which passes it to imageCaptured.
            mPreviewSession.capture(captureBuilder.build(), null, null);

        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps display rotation to JPEG_ORIENTATION degrees for captureStillPicture; the static block
     * fills it once, when the class loads.
     */
    public static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static
    {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }


}
