/*
 * Runs a full-screen, portrait-locked camera activity that scans PDF417 barcodes and reports the
 * decoded text to the SDK controller's card-cropping listener. onCreate reads the launching
 * intent's extras, builds the recognizer view, and lays an overlay on top of it with an optional
 * guide image, watermark, flashlight button and tap-to-start message. Recognition callbacks count
 * successful scans, and the fifth counted scan delivers the first result's string. When cropping
 * is enabled, the frame image that arrives while the count is four is also sent to a cropping
 * task. A static ten-second countdown, shared with the controller's PDF417 listener, hands that
 * listener this activity when it expires, and finish() reports "NA" whenever no result was
 * delivered.
 */
package com.norrilin.mobilesdk.detect.PDF417;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.task.CroppingTaskPDF417;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.detectors.DetectorResult;
import com.microblink.detectors.quad.QuadDetectorResult;
import com.microblink.hardware.SuccessCallback;
import com.microblink.metadata.DetectionMetadata;
import com.microblink.metadata.ImageMetadata;
import com.microblink.metadata.Metadata;
import com.microblink.metadata.MetadataListener;
import com.microblink.metadata.MetadataSettings;
import com.microblink.recognition.InvalidLicenceKeyException;
import com.microblink.recognizers.BaseRecognitionResult;
import com.microblink.recognizers.RecognitionResults;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417ScanResult;
import com.microblink.recognizers.settings.RecognitionSettings;
import com.microblink.recognizers.settings.RecognizerSettings;
import com.microblink.view.CameraAspectMode;
import com.microblink.view.CameraEventsListener;
import com.microblink.view.recognition.RecognizerView;
import com.microblink.view.recognition.ScanResultListener;
import com.microblink.view.viewfinder.quadview.QuadViewManager;
import com.microblink.view.viewfinder.quadview.QuadViewManagerFactory;
import com.microblink.view.viewfinder.quadview.QuadViewPreset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class CameraPDF417 extends Activity implements MetadataListener, CameraEventsListener, ScanResultListener
{
    /**
     * Static so that it survives between method calls on any instance; finish() reads it to decide
     * whether to report "NA", and onCreate clears it for each new session.
     */
    private static boolean resultDelivered = false;
    private ImageButton flashlightButton;
    private boolean torchOn;
    private Drawable flashlightOffDrawable;
    private Drawable flashlightOnDrawable;
    private RecognizerView recognizerView;
    private QuadViewManager quadViewManager = null;
    /**
     * Counts onScanningDone calls made while scanning is enabled; onResume resets it to 0, so a
     * pause and resume restarts the five-scan requirement.
     */
    private int scanCount = 0;
    /**
     * Seconds left before the countdown hands the activity to the PDF417 listener; startCountdown
     * and restartCountdown set it from initialSeconds, and each tick decrements it.
     */
    static int remainingSeconds = 0;
    static int initialSeconds = 10;
    public static boolean showWatermark;
    /**
     * A single runnable is shared by startCountdown, restartCountdown, onPause, onBackPressed,
     * finish and onScanningDone, so removing it from countdownHandler stops the whole tick chain.
     */
    private static Runnable countdownRunnable;
    private static boolean showInitialMessage = false;
    private static boolean flashlightEnabled = true;
    private static boolean cropBarcode = false;
    private static Handler countdownHandler;
    private static boolean showStatusBar = false;
    private static boolean showActionBar = false;
    /**
     * While false, camera results are not counted, metadata is ignored, and a touch on the overlay
     * resumes scanning.
     */
    private static boolean scanEnabled = true;
    private View initialView;
    /**
     * Set at the end of onCreate so the static countdown runnable can pass the live activity to
     * the PDF417 listener.
     */
    private static CameraPDF417 instance;

    /**
     * Guards the crop step so only one frame per resume is compressed and handed to the cropping
     * task.
     */
    public static boolean imageCaptured = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // A new scanning session: nothing delivered yet, and scanning on unless the initial
        // message below pauses it.
        resultDelivered = false;
        scanEnabled = true;
        Bundle extras = getIntent().getExtras();
        showStatusBar = extras.getBoolean("showStatusBar", false);
        showActionBar = extras.getBoolean("showActionBar", false);
        // With the status bar kept, only the navigation bar is hidden and the action bar follows
        // its own extra; otherwise the title and action bar are removed and the window goes full
        // screen.
        if(showStatusBar) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            ActionBar actionBar = getActionBar();
            if(showActionBar) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        } else {
            // Window features must be requested before setContentView, which is why this branch
            // runs before the recognizer view is installed.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        recognizerView = new RecognizerView(this);
        if(extras != null) {
            try {
                // A rejected key finishes the activity, and because no result has been delivered,
                // finish() then reports "NA" to the card-cropping listener.
                recognizerView.setLicenseKey(extras.getString("EXTRAS_LICENSE_KEY"), extras.getString("EXTRAS_LICENSEE"));
            }catch(InvalidLicenceKeyException e){
                e.printStackTrace();
                finish();
            }
            // getParcelableArray returns a Parcelable[], which Java cannot cast to
            // RecognizerSettings[] as a whole, so each element is cast into a new typed array.
            Parcelable[] settingsArrayRaw = extras.getParcelableArray("EXTRAS_RECOGNIZER_SETTINGS_ARRAY");
            RecognizerSettings[] settingsArray = new RecognizerSettings[settingsArrayRaw.length];
            for(int i = 0; i < settingsArrayRaw.length; ++i){
                settingsArray[i] = (RecognizerSettings)settingsArrayRaw[i];
            }
            RecognitionSettings settings = new RecognitionSettings();
            settings.setRecognizerSettingsArray(settingsArray);
            recognizerView.setRecognitionSettings(settings);
        }
        recognizerView.setScanResultListener(this);
        recognizerView.setCameraEventsListener(this);
        // Detection metadata drives the corner animation, and the successful-scan frame supplies
        // the image that onMetadataAvailable may send to the cropping task.
        MetadataSettings metadataSettings = new MetadataSettings();
        metadataSettings.setDetectionMetadataAllowed(true);
        MetadataSettings.ImageMetadataSettings imageMetadataSettings = new MetadataSettings.ImageMetadataSettings();
        imageMetadataSettings.setSuccessfulScanFrameEnabled(true);
        metadataSettings.setImageMetadataSettings(imageMetadataSettings);
        recognizerView.setMetadataListener(this, metadataSettings);
        recognizerView.setAnimateRotation(true);
        recognizerView.setAspectMode(CameraAspectMode.ASPECT_FILL);
        recognizerView.create();
        setContentView(recognizerView);

        // The quad view manager draws the detection corners over the camera preview and is
        // animated from onMetadataAvailable.
        quadViewManager = QuadViewManagerFactory.createQuadViewFromPreset(recognizerView, QuadViewPreset.DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY);

        // create relative view on top of the camera view, which will hold additional UI elements
        RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
        RelativeLayout.LayoutParams relLayoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams( relLayoutParam );

        // The guide image is centered horizontally and stretched between the top and bottom of the
        // overlay, leaving a 100 dp margin at each end; at density 2 that is 200 px top and
        // bottom.
        Drawable overlayDrawable = Utils.getDrawablePDF417();
        if(overlayDrawable != null) {
            Bitmap bmp = ((BitmapDrawable)overlayDrawable).getBitmap();
            ImageView image = new ImageView(this);
            image.setImageBitmap(bmp);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int margin = dpToPx(100);
            params.topMargin =  margin;
            params.bottomMargin =  margin;
            image.setLayoutParams(params);
            relativeLayout.addView(image);
        }

        showWatermark = extras.getBoolean("WATERMARK");
        if(showWatermark) {
            TextView textViewWatermark = new TextView(recognizerView.getContext());
            textViewWatermark.setTextColor(Color.WHITE);
            textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom());
            textViewWatermark.setLayoutParams( layoutParams );
            relativeLayout.addView(textViewWatermark);
        }

        flashlightEnabled = extras.getBoolean("FLASHLIGHT");
        // The button exists only when the extra asks for it and the device reports a camera flash;
        // its click handler is attached later in onCameraPreviewStarted.
        if (flashlightEnabled && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashlightOffDrawable = Utils.getDrawableFlashlightOff();
            flashlightOnDrawable = Utils.getDrawableFlashlightOn();
            flashlightButton = new ImageButton(recognizerView.getContext());
            flashlightButton.setImageDrawable(flashlightOffDrawable);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.setMargins(NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom());
            flashlightButton.setLayoutParams( layoutParams );
            flashlightButton.bringToFront();
            flashlightButton.setBackground(null);
            relativeLayout.addView(flashlightButton);
        }

        cropBarcode = extras.getBoolean("canCropBarcode");
        showInitialMessage = extras.getBoolean("SHOWINITIALMESSAGE");
        // The touch listener returns true for every touch, so the overlay consumes touches; it
        // acts only while scanning is paused, hiding the message, resuming scanning and starting
        // the countdown.
        if(showInitialMessage){
            relativeLayout.setOnTouchListener(
                new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if(!scanEnabled) {
                                scanEnabled = true;
                                recognizerView.resumeScanning(true);
                                initialView.setVisibility(View.GONE);
                                startCountdown();
                            }
                            return true;
                        }
                    }
            );
            initialView = createInitialView(this, relativeLayout);
        }
        // Scanning starts paused only when both the initial message and "stopScanning" are set,
        // and then the countdown waits for the first tap; in every other case the countdown starts
        // immediately.
        if(showInitialMessage && extras.getBoolean("stopScanning")){
            recognizerView.pauseScanning();
            scanEnabled = false;
        } else {
            startCountdown();
        }
        // The overlay is added as a child of the recognizer view, so it sits above the camera
        // preview.
        recognizerView.addChildView(relativeLayout, false);
        instance = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(recognizerView != null) {
            recognizerView.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume allows one fresh crop and requires five new counted scans before a result is
        // delivered.
        imageCaptured = false;
        scanCount = 0;
        if(recognizerView != null) {
            recognizerView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending tick keeps the countdown from reaching zero and calling the
        // listener while the activity is not in the foreground.
        if(countdownHandler != null){
            countdownHandler.removeCallbacks(countdownRunnable);
        }

        if(recognizerView != null) {
            recognizerView.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(recognizerView != null) {
            recognizerView.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(recognizerView != null) {
            recognizerView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(recognizerView != null) {
            recognizerView.changeConfiguration(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // The listener hears onCancelCapture first; then finish() also sends onPDF417Finish("NA"),
        // because no result was delivered.
        setResult( Activity.RESULT_CANCELED, null);
        if(countdownHandler != null){
            countdownHandler.removeCallbacks(countdownRunnable);
        }
        NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture();
        finish();
    }

    @Override
    public void onCameraPreviewStarted() {
        // The torch check runs here, once the camera preview is running, and only then does the
        // button get a click handler.
        if (flashlightEnabled && recognizerView.isCameraTorchSupported()) {
            flashlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The torch change is asynchronous, and torchOn and the icon are flipped on
                    // the UI thread only when the camera reports success, so a failed toggle
                    // leaves both unchanged.
                    recognizerView.setTorchState(!torchOn, new SuccessCallback() {
                        @Override
                        public void onOperationDone(final boolean success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        torchOn = !torchOn;
                                        if (torchOn) {
                                            flashlightButton.setImageDrawable(flashlightOnDrawable);
                                        } else {
                                            flashlightButton.setImageDrawable(flashlightOffDrawable);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onCameraPreviewStopped() {
    }

    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onCameraPermissionDenied() {
    }

    @Override
    public void onAutofocusFailed() {
    }

    @Override
    public void onAutofocusStarted(Rect[] rects) {
    }

    @Override
    public void onAutofocusStopped(Rect[] rects) {
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // This scales by the logical density. Example: density 2 × 100 dp gives 200 px.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Lets the PDF417 listener, which receives this activity from the countdown, stop recognition
     * without closing the screen.
     */
    public final void pauseScan() {
        recognizerView.pauseScanning();
    }

    /**
     * This relies on startCountdown having created countdownHandler and countdownRunnable. It
     * restores the full initialSeconds, schedules the first tick one second later and resumes
     * scanning.
     */
    public final void restartCountdown() {
        remainingSeconds = initialSeconds;
        countdownHandler.postDelayed(countdownRunnable, 1000);
        recognizerView.resumeScanning(true);
    }

    @Override
    public void finish() {
        // Back press, an invalid licence and a successful scan without cropping all end here, so
        // pending countdown ticks are cancelled and "NA" is sent unless onScanningDone already
        // reported a result.
        super.finish();
        setResult( Activity.RESULT_CANCELED);
        if(countdownHandler != null){
            countdownHandler.removeCallbacks(countdownRunnable);
        }
        if(!resultDelivered) {
            // Barcode not found
            NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish("NA");
        }
    }

    private void startCountdown(){
        // Each start resets the limit to 10, overriding any earlier value of initialSeconds.
        initialSeconds = 10;
        remainingSeconds = initialSeconds;
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // The decrement comes before the test, so starting from 10 the tenth tick, about
                // ten seconds later, reaches 0; the listener is called once, and the chain stops
                // reposting itself.
                --remainingSeconds;
                if(remainingSeconds == 0){
                    NorrilinAndroidMobileSDKController.getInstance().getPDF417Listener().onDetected(instance);
                } else {
                    countdownHandler.postDelayed(this, 1000);
                }
            }
        };
        countdownHandler = new Handler();
        countdownHandler.postDelayed(countdownRunnable, 1000);
    }

    @Override
    public void onMetadataAvailable(Metadata metadata) {
        // Only detection metadata moves the quad to the found location; any other metadata, or a
        // null detection, returns the quad to its default place.
        if(scanEnabled && quadViewManager != null && metadata instanceof DetectionMetadata) {
            DetectionMetadata detectionMetadata = (DetectionMetadata) metadata;
            DetectorResult detectorResult = detectionMetadata.getDetectionResult();
            // QuadViewManager is used to visualize the detection
            if(detectorResult == null) {
                if(quadViewManager != null) {
                    quadViewManager.animateQuadToDefaultPosition();
                }
            } else if(detectorResult instanceof QuadDetectorResult) {
                // we have a standard detection result with location
                QuadDetectorResult quadDetectionResult = (QuadDetectorResult)detectorResult;
                quadViewManager.animateQuadToDetectionPosition(quadDetectionResult);
            }
        } else if(scanEnabled && quadViewManager != null && metadata instanceof ImageMetadata){
            // The crop uses the successful-scan frame that arrives while exactly four scans have
            // been counted, so it runs before the fifth scan delivers the result; imageCaptured
            // stops a second frame at the same count.
            if(scanCount == 4 && !imageCaptured && cropBarcode) {
                imageCaptured = true;

                // Crop pdf417 barcode
                Bitmap barcodeFrame = ((ImageMetadata) metadata).getImage().convertToBitmap();
                ByteArrayOutputStream baos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    // JPEG quality 100 keeps the frame as close to lossless as JPEG allows before
                    // the cropping task receives the bytes together with the controller's
                    // configured width.
                    barcodeFrame.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    new CroppingTaskPDF417(this, baos.toByteArray(), NorrilinAndroidMobileSDKController.getInstance().getWidth()).execute();
                } catch (Exception e) {
                    Utils.appendLog("Saving ALPHA image: {}", e.toString());
                } finally {
                    try {
                        if (baos != null)
                            baos.close();
                    } catch (IOException e) {
                        Utils.appendLog("Saving ALPHA image: {}", e.toString());
                    }
                }
            }
        } else if(scanEnabled && quadViewManager != null) {
            quadViewManager.animateQuadToDefaultPosition();
        }
    }

    @Override
    public void onScanningDone(RecognitionResults results) {
        if(scanEnabled) {
            // Results that arrive while the tap-to-start message is pausing scanning are not
            // counted.
            ++scanCount;
        }
        if(scanCount >= 5) {
            BaseRecognitionResult[] baseRecognitionResults = results.getRecognitionResults();
            // Only the first recognition result is read and cast to Pdf417ScanResult, so the first
            // entry in the recognizer settings array passed in must be the PDF417 one.
            Pdf417ScanResult result = (Pdf417ScanResult) baseRecognitionResults[0];
            if(countdownHandler != null){
                countdownHandler.removeCallbacks(countdownRunnable);
            }
            if(initialView != null) {
                initialView.setVisibility(View.GONE);
            }
            // you can get results of scanning from 'result'
            if(NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener() != null) {
                NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onPDF417Finish(result.getStringData());
                // Set before finish() runs, so finish() does not also report "NA". onCreate
                // clears it for the next scanning session.
                resultDelivered = true;
                // With cropping enabled, the activity stays open and scanning is paused instead,
                // leaving the cropping task started in onMetadataAvailable to run.
                if(!cropBarcode) {
                    finish();
                }
                recognizerView.pauseScanning();
            }
        }
    }

    /**
     * Builds the tap-to-start view inside the given layout and returns it so the caller can hide
     * it later. With no descriptor from the controller, the view is a centered TextView; with a
     * descriptor, its layout resource is inflated instead.
     */
    public static View createInitialView(Activity activity, RelativeLayout alignAndTapNearLayout){
        final InitialDescriptor initialDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
        final Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
        View alignAndTapView = null;
        if(initialDescriptor == null){
            alignAndTapView = new TextView(activity);
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The message map must hold an "initialMessage" string and four Integer color
            // channels; for example, red, green and blue 0 with alpha 128 give a half-transparent
            // black background.
            if(initialMessage != null && !initialMessage.isEmpty() ){
                ((TextView) alignAndTapView).setText((String)initialMessage.get("initialMessage"));
                ((TextView) alignAndTapView).setTextSize(33);
                ((TextView) alignAndTapView).setTextColor(Color.WHITE);
                ((TextView) alignAndTapView).setPadding(60,15,60,15);
                ((TextView) alignAndTapView).setGravity(Gravity.CENTER);
                alignAndTapView.setLayoutParams(tvlp);
                alignAndTapNearLayout.addView(alignAndTapView, tvlp);
                int red = (Integer) initialMessage.get("backgroundColorRed");
                int green = (Integer) initialMessage.get("backgroundColorGreen");
                int blue = (Integer) initialMessage.get("backgroundColorBlue");
                int alpha = (Integer) initialMessage.get("backgroundColorAlpha");
                alignAndTapView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            } else {
                ((TextView) alignAndTapView).setText("TAP TO FOCUS");
                ((TextView) alignAndTapView).setTextSize(33);
                ((TextView) alignAndTapView).setTextColor(Color.WHITE);
                ((TextView) alignAndTapView).setPadding(60,15,60,15);
                ((TextView) alignAndTapView).setGravity(Gravity.CENTER);
                ((TextView) alignAndTapView).setRotation(90);
                alignAndTapView.setLayoutParams(tvlp);
                alignAndTapNearLayout.addView(alignAndTapView, tvlp);
            }
        }
        else {
            // A descriptor without a layout id cannot be inflated, so it is rejected with an
            // IllegalArgumentException before any view is added.
            if (initialDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }
            RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            alignAndTapView = activity.getLayoutInflater().inflate(initialDescriptor.getIdLayout(), null);
            alignAndTapNearLayout.addView(alignAndTapView, tvlp);
        }
        return alignAndTapView;
    }
}
