package com.norrilin.mobilesdk.detect;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.Card;
import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.task.CroppingTaskManual;
import com.norrilin.mobilesdk.util.Utils;
import com.android.zcardcapture.ViewBracketsView;

import java.nio.ByteBuffer;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2CardDetectManual extends Camera2CardDetectActivityBase {
    private static final String logTag = Camera2CardDetectManual.class.getName();

    public enum Mode {
        MANUAL,
        AUTOMATIC
    }
    private boolean tablet = false;
    private boolean showStatusBar = false;
    private boolean showActionBar = false;
    protected int cardType = -1;
    protected boolean isBackSide = false;
    private boolean showWatermark = false;
    private boolean canShowBrackets = false;
    
    private View initialTextView;
    private View finalTextView;

    private boolean showFlashlight;
    private Drawable flashlightOnDrawable;
    private Drawable flashlightOffDrawable;
    private ImageButton flashlightButton;
    private boolean flashOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bar flags are read here, ahead of the rest, because the window setup below has to
        // happen before super.onCreate; they are read again with the other extras afterwards.
        if (getIntent().getExtras() != null) {
            showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
        }

        if (showStatusBar) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
            // getActionBar() is dereferenced without a check, so with showStatusBar set the
            // activity theme has to provide an action bar or this throws.
            ActionBar actionBar = getActionBar();
            if(showActionBar) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The window features and fullscreen flag must be set before super.onCreate, which is
        // expected to set the content view; requestWindowFeature after that throws.
        super.onCreate(savedInstanceState);

        // Without extras, width, height and cardType stay 0, 0 and -1, and every flag keeps its
        // field default.
        int width = 0;
        int height = 0;
        if (getIntent().getExtras() != null) {
            width = getIntent().getExtras().getInt("width");
            height = getIntent().getExtras().getInt("height");
            tablet = getIntent().getExtras().getBoolean("tablet");
            cardType = getIntent().getExtras().getInt("cardType");
            // The watermark is shown by default when extras exist but the key is missing; with no
            // extras at all the field default false applies.
            showWatermark = getIntent().getExtras().getBoolean("showWatermark", true);
            showFlashlight = getIntent().getExtras().getBoolean("FLASHLIGHT", false);
            isBackSide = getIntent().getExtras().getBoolean("isBackSide", false);
            showStatusBar = getIntent().getExtras().getBoolean("showStatusBar",false);
            showActionBar = getIntent().getExtras().getBoolean("showActionBar",false);
            canShowBrackets = getIntent().getExtras().getBoolean("canShowBrackets", false);
        }
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setUpViews(width, height);

        if (showWatermark)
            addWatermark();

        if(showFlashlight)
            addFlashlightButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hold steady message is hidden again on resume only when no crop is in progress, so a
        // running crop keeps it showing.
        if (!AppContext.getInstance().isCropping())
            setHoldSteadyTextVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //This method is called when the image is actually captured.
    @Override
    public void imageCaptured(Image image) {
        // Reading the buffer advances its position, so the copy is taken once, sized from
        // remaining() before the read.
        Utils.appendLog(logTag, image.toString());
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // The first plane holds the whole encoded frame, so it is copied out in full before
        // cropping; the last argument is true for the front side and false for the back.
        new CroppingTaskManual(this, bytes, NorrilinAndroidMobileSDKController.getInstance().getWidth(), cardType, !isBackSide).execute();
    }

    @Override
    public void capture() {
        super.capture();
        // The hold steady message is shown as soon as a capture starts, which also hides the
        // initial message.
        setHoldSteadyTextVisibility(View.VISIBLE);
    }

    /* This method take care of adding different views to the Norrilin Camera depending on flags */
    private void setUpViews(int width, int height) {
        RelativeLayout.LayoutParams vfvp =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        ViewBracketsView viewBracketsView = null;
        // Brackets are always drawn on phones; on tablets only when canShowBrackets is set.
        if((tablet && canShowBrackets) || !tablet){
            // Card type 0 uses a 0.637 ratio for the brackets and every other type 0.677.
            viewBracketsView = new ViewBracketsView(this, null, cardType == CardType.DRIVERS_LICENSE ? Card.DRIVERS_LICENSE_CARD_ASPECT_RATIO : Card.PASSPORT_CARD_ASPECT_RATIO);
            viewBracketsView.setLayoutParams(vfvp);
            mContentView.addView(viewBracketsView, vfvp);
        }

        // Card type 0 is passed here, so the rotated "TAP TO FOCUS" branch is the default on this
        // screen rather than "ALIGN AND TAP".
        initialTextView = addInitialTextView(this, mContentView, CardType.DRIVERS_LICENSE);
        finalTextView = addFinalTextView(this, mContentView);
    }

    /* This method adds the Norrilin SDK Watermark to the camera */
    private void addWatermark() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textViewWatermark = new TextView(this);
        textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
        textViewWatermark.setTextColor(Color.WHITE);

        //Adding the Watermark to Bottom Right of the screen.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        // Sets margins for watermark.
        params.setMargins(
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(),
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
                NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom()
        );
        textViewWatermark.setLayoutParams(params);
        mContentView.addView(textViewWatermark);
    }

    /* This method adds a Flashlight button to the Norrilin Camera for turning on Flashlight */
    private void addFlashlightButton() {
        // Without a flash on the device no button is added and the flashlight option is ignored.
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashlightOnDrawable = Utils.getDrawableFlashlightOn();
            flashlightOffDrawable = Utils.getDrawableFlashlightOff();

            flashlightButton = new ImageButton(this);
            flashlightButton.setImageDrawable(flashlightOffDrawable);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            
            // Sets margins for flashlight button.
            params.setMargins(
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
                    NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom()
            );
            flashlightButton.setLayoutParams(params);
            // bringToFront is called before the view is added to the layout.
            flashlightButton.bringToFront();
            flashlightButton.setBackground(null);
            mContentView.addView(flashlightButton);

            flashlightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state flips before the request is sent, and flips back if the camera call
                    // fails, so the flag and the icon keep matching the torch.
                    flashOn = !flashOn;
                    try{
                        if (flashOn) {
                            // The torch only lights once the repeating preview request is replaced
                            // with the changed builder.
                            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, null);
                            flashlightButton.setImageDrawable(flashlightOnDrawable);
                        } else {
                            mPreviewBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, null);
                            flashlightButton.setImageDrawable(flashlightOffDrawable);
                        }
                    }catch (CameraAccessException ex){
                        ex.printStackTrace();
                        flashOn = !flashOn;
                    }
                }
            });
        }
    }

    /**
     * Adds AlignAndTap message to the CameraView. Returns the View on which text was
     * added.
     *
     * @param cameraActivity The {@link Activity} for the camera.
     * @param rlContentView  The {@link RelativeLayout} for the Camera View.
     * @param cardType       The CardType of the card for the camera.
     * @return View on which Align and Tap text was added.
     */
    public static View addInitialTextView(Activity cameraActivity, RelativeLayout rlContentView, int cardType) {

        View tapToFocusTextView = null;
        InitialDescriptor alignAndTapDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor(); // Get descriptor.
        Map<String, Object> alignAndTapMap = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage(); // Get Align and Tap message map.

        // User chose to display default AlignAndTap message.
        if (alignAndTapDescriptor == null) {
            // TextView for AlignAndTap message.
            tapToFocusTextView = new TextView(cameraActivity);
            RelativeLayout.LayoutParams tvlp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            // User set custom message / chose not to display default message.
            if(alignAndTapMap != null && !alignAndTapMap.isEmpty()) {

                // Extract message, color and alpha from map, and apply values to TextView.
                ((TextView)tapToFocusTextView).setText((String) alignAndTapMap.get("initialMessage"));
                ((TextView) tapToFocusTextView).setTextSize(33);
                ((TextView) tapToFocusTextView).setTextColor(Color.WHITE);
                ((TextView) tapToFocusTextView).setPadding(60, 15, 60, 15);
                ((TextView) tapToFocusTextView).setGravity(Gravity.CENTER);
                // A custom message is rotated for every card type except 2, the same as the
                // default texts.
                if(cardType != CardType.PASSPORT) {
                    ((TextView) tapToFocusTextView).setRotation(90);
                }
                tapToFocusTextView.setLayoutParams(tvlp);

                rlContentView.addView(tapToFocusTextView, tvlp);

                // Set background color
                int red = (int) alignAndTapMap.get("backgroundColorRed");
                int green = (int) alignAndTapMap.get("backgroundColorGreen");
                int blue = (int) alignAndTapMap.get("backgroundColorBlue");
                int alpha = (int) alignAndTapMap.get("backgroundColorAlpha");

                tapToFocusTextView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
            else {
                if(cardType == CardType.PASSPORT) {
                    ((TextView) tapToFocusTextView).setText("ALIGN AND TAP");
                    ((TextView) tapToFocusTextView).setTextSize(33);
                    ((TextView) tapToFocusTextView).setTextColor(Color.WHITE);
                    ((TextView) tapToFocusTextView).setPadding(60, 15, 60, 15);
                    ((TextView) tapToFocusTextView).setGravity(Gravity.CENTER);
                    tapToFocusTextView.setLayoutParams(tvlp);
                    rlContentView.addView(tapToFocusTextView, tvlp);
                }
                else {
                    ((TextView) tapToFocusTextView).setText("TAP TO FOCUS");
                    ((TextView) tapToFocusTextView).setTextSize(33);
                    ((TextView) tapToFocusTextView).setTextColor(Color.WHITE);
                    ((TextView) tapToFocusTextView).setPadding(60, 15, 60, 15);
                    ((TextView) tapToFocusTextView).setGravity(Gravity.CENTER);
                    ((TextView) tapToFocusTextView).setRotation(90);
                    tapToFocusTextView.setLayoutParams(tvlp);
                    rlContentView.addView(tapToFocusTextView, tvlp);
                }
            }
        }
        // User chose to display their own AlignAndTap layout.
        else {
            // Absolutely must provide a custom layout if you decide you do not want to display the
            // default layout.
            if (alignAndTapDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
            }
            // Inflate user's layout.

            RelativeLayout.LayoutParams svlp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            svlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Inflated without a parent, so size attributes in the root of the custom layout are
            // dropped in favour of the wrap content params given on addView.
            tapToFocusTextView = cameraActivity.getLayoutInflater().inflate(alignAndTapDescriptor.getIdLayout(), null);

            rlContentView.addView(tapToFocusTextView, svlp);
        }

        return tapToFocusTextView;
    }

    /**
     * Adds Hold Steady message to the CameraView. Returns the View on which message was added.
     *
     * @param cameraActivity The {@link Activity} for the camera.
     * @param rlContentView The {@link RelativeLayout} for the Camera View.
     * @return View on which message was added.
     */
    public View addFinalTextView(Activity cameraActivity, RelativeLayout rlContentView) {

        View finalTextView = null;
        FinalDescriptor holdSteadyDescriptor = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor(); // Get descriptor.
        Map<String, Object> holdSteadyMap = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage(); // Get Hold Steady message map.

        // User chose to display default hold steady message.
        if (holdSteadyDescriptor == null) {
            // TextView for Hold Steady message.
            finalTextView = new TextView(cameraActivity);
            RelativeLayout.LayoutParams tplp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tplp.addRule(RelativeLayout.CENTER_IN_PARENT);

            // User set custom message / chose not to display default message.
            if (holdSteadyMap != null && !holdSteadyMap.isEmpty()) {
                // Extract message, color and alpha from map, and apply values to TextView.
                ((TextView)finalTextView).setText((String) holdSteadyMap.get("finalMessage"));
                ((TextView) finalTextView).setTextSize(33);
                ((TextView) finalTextView).setTextColor(Color.WHITE);
                ((TextView) finalTextView).setPadding(60, 15, 60, 15);
                ((TextView) finalTextView).setGravity(Gravity.CENTER);
                ((TextView) finalTextView).setRotation(90);
                finalTextView.setLayoutParams(tplp);

                finalTextView.setVisibility(View.INVISIBLE); // Set view to be INVISIBLE for now.
                rlContentView.addView(finalTextView, tplp);

                // As for the initial message, every colour key must hold an Integer or the
                // unboxing throws.
                int red = (int) holdSteadyMap.get("backgroundColorRed");
                int green = (int) holdSteadyMap.get("backgroundColorGreen");
                int blue = (int) holdSteadyMap.get("backgroundColorBlue");
                int alpha = (int) holdSteadyMap.get("backgroundColorAlpha");

                finalTextView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
            else {
                ((TextView) finalTextView).setText("HOLD STEADY");
                ((TextView) finalTextView).setTextSize(33);
                ((TextView) finalTextView).setTextColor(Color.WHITE);
                ((TextView) finalTextView).setPadding(60, 15, 60, 15);
                ((TextView) finalTextView).setGravity(Gravity.CENTER);
                ((TextView) finalTextView).setRotation(90);
                finalTextView.setLayoutParams(tplp);

                finalTextView.setVisibility(View.INVISIBLE); // Set view to be INVISIBLE for now.
                rlContentView.addView(finalTextView, tplp);
            }
        }
        // User chose to display their own Hold Steady layout.
        else {
            // Absolutely must provide a custom layout if you decide you do not want to display the
            // default layout.
            if (holdSteadyDescriptor.getIdLayout() == null) {
                throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
            }
            // Inflate user's layout.

            RelativeLayout.LayoutParams svlp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            svlp.addRule(RelativeLayout.CENTER_IN_PARENT);

            finalTextView = cameraActivity.getLayoutInflater().inflate(holdSteadyDescriptor.getIdLayout(), null);

            finalTextView.setVisibility(View.INVISIBLE); // Set view to be INVISIBLE for now.
            rlContentView.addView(finalTextView, svlp);
        }

        return finalTextView;
    }

    /**
     * Showing the final message removes the initial one with GONE, and hiding the final message
     * does not restore it, so the initial text only appears until the first capture.
     */
    public void setHoldSteadyTextVisibility(int visibility) {
        if(initialTextView != null && View.VISIBLE == visibility) {
            initialTextView.setVisibility(View.GONE);
        }
        if(finalTextView != null) {
            finalTextView.setVisibility(visibility);
        }
    }
}
