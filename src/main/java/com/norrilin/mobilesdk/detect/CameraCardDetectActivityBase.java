/*
 * Builds a full-screen, portrait-locked camera screen for photographing a card. onCreate reads
 * intent extras for window chrome, preview size, card type, side, watermark, flashlight and
 * brackets. initCameraPreview then stacks an optional bracket overlay, an initial prompt and a
 * hidden final prompt in one RelativeLayout, and the camera preview is inserted beneath them at
 * index 0. Subclasses enter through onCreate(Bundle, Mode), and the mode decides where the
 * watermark and flashlight sit and whether onResume re-hides the final prompt.
 * setHoldSteadyTextVisibility swaps the initial prompt for the final one.
 */
package com.norrilin.mobilesdk.detect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;
import com.norrilin.mobilesdk.AppContext;
import com.norrilin.mobilesdk.BackgroundStateListener;
import com.norrilin.mobilesdk.Card;
import com.norrilin.mobilesdk.CardType;
import com.norrilin.mobilesdk.TaskState;
import com.norrilin.mobilesdk.util.Utils;
import com.norrilin.mobilesdk.util.WatermarkTextView;
import com.android.zcardcapture.ViewBracketsView;

import java.util.Map;

public abstract class CameraCardDetectActivityBase extends Activity implements CameraCardDetectBase, PictureTakenListener {
	private static final String CLASS_NAME = CameraCardDetectActivityBase.class.getName();
	public enum Mode {
		MANUAL, AUTOMATIC
	}
	/**
	 * Set once in onCreate. MANUAL versus AUTOMATIC chooses watermark and flashlight placement and
	 * whether onResume resets the final prompt.
	 */
	private Mode cameraMode = null;
	private CameraPreviewBase cameraPreview = null;
	private RelativeLayout rootLayout;
	

	/**
	 * Only read from extras in MANUAL mode; in any other mode it stays false, so initCameraPreview
	 * always adds brackets.
	 */
	private boolean isTablet = false;
	/**
	 * Stays -1 when there are no extras. Compared with CardType.DRIVERS_LICENSE to pick the
	 * bracket aspect ratio, and read by subclasses when cropping.
	 */
	protected int cardType = -1;
	protected boolean isBackSide = false;
	private boolean showWatermark = false;
	/**
	 * Only consulted when isTablet is true; non-tablets always get brackets.
	 */
	private boolean canShowBrackets = false;
	
	/**
	 * Prompt visible from the start; set to GONE the first time setHoldSteadyTextVisibility
	 * receives View.VISIBLE.
	 */
	private View initialTextView;
	private View finalTextView;
	
	private boolean showFlashlight;
	private Drawable flashlightOnDrawable;
	private Drawable flashlightOffDrawable;
	private ImageButton flashlightButton;
	/**
	 * Starts false, matching the off icon the button is created with, and is flipped before each
	 * torch change.
	 */
	private boolean isTorchOn;
	
	private boolean showStatusBar;
	private boolean showActionBar;
	
	/**
	 * Entry point for subclasses, which pass their Mode. Window features are settled before
	 * setContentView, and the preview is added only after overlays exist.
	 */
	protected void onCreate(Bundle savedInstanceState, Mode mode) {
		super.onCreate(savedInstanceState);
		cameraMode = mode;
		// The chrome flags are read in their own block first because requestWindowFeature below
		// must run before setContentView.
		if (getIntent().getExtras() != null) {
			showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
			showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
		}
		if (showStatusBar) {
			View decorView = getWindow().getDecorView();
			// The status bar is shown, and the action bar is shown or hidden by the showActionBar
			// extra.
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
			ActionBar actionBar = getActionBar();
			if (showActionBar) {
				actionBar.show();
			} else {
				actionBar.hide();
			}
		} else {
			// Without the status bar the window is made fullscreen with no title. This must
			// precede setContentView at the end of this method.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
    	// Both stay 0 when the intent has no extras, and are then passed to the preview as 0.
    	int width = 0;
    	int height = 0;
    	if (getIntent().getExtras() != null) {
    		width = getIntent().getExtras().getInt("width");
    		height = getIntent().getExtras().getInt("height");
    		if (Mode.MANUAL.equals(mode)) {
    			isTablet = getIntent().getExtras().getBoolean("tablet");
    		}
    		cardType = getIntent().getExtras().getInt("cardType");
    		// Defaults to true only when extras exist but lack the key; with no extras at all the
    		// field keeps its false initial value.
    		showWatermark = getIntent().getExtras().getBoolean("showWatermark", true);
    		showFlashlight = getIntent().getExtras().getBoolean("FLASHLIGHT", false);
    		isBackSide = getIntent().getExtras().getBoolean("isBackSide", false);
    		showStatusBar = getIntent().getExtras().getBoolean("showStatusBar", false);
    		showActionBar = getIntent().getExtras().getBoolean("showActionBar", false);
    		canShowBrackets = getIntent().getExtras().getBoolean("canShowBrackets", false);
    	}
    	rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
        
        // Locked to portrait. The prompts are rotated 90 degrees by the helpers below rather than
        // the screen rotating.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must run before the addView below, because it creates cameraPreview and adds the
        // overlays to rootLayout.
        initCameraPreview(width, height);
        setContentView(rootLayout);
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 puts the preview under the brackets and prompts already added, so those overlays
        // draw on top of it.
        rootLayout.addView(cameraPreview, 0, previewLayoutParams);
        if (showWatermark) {
        	addWatermark();
        }
        if (showFlashlight) {
        	addFlashlightButton();
        }
    }
	
	/**
	 * Margins come from the controller. In manual mode a plain TextView sits bottom-right with
	 * margins in left, top, right, bottom order. Otherwise a WatermarkTextView sits top-right with
	 * the margins rotated. Example: left 10, top 20, right 30, bottom 40 gives (10,20,30,40) in
	 * manual and (40,30,20,10) otherwise.
	 */
	private void addWatermark () {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (Mode.MANUAL.equals(cameraMode)) {
			TextView textViewWatermark = new TextView(this);
			textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
			textViewWatermark.setTextColor(Color.WHITE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.setMargins(
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft(), 
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom()
					);
			textViewWatermark.setLayoutParams(params);
			rootLayout.addView(textViewWatermark);
		} else {
			WatermarkTextView textViewWatermark = new WatermarkTextView(this);
			textViewWatermark.setText(NorrilinAndroidMobileSDKController.getInstance().getWatermarkText());
			textViewWatermark.setTextColor(Color.WHITE);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.setMargins(
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginBottom(), 
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getWatermarkMarginLeft()
					);
			textViewWatermark.setLayoutParams(params);
			rootLayout.addView(textViewWatermark);
		}
	}
	
	/**
	 * Adds nothing when the device reports no camera flash; flashlightButton then stays null.
	 */
	private void addFlashlightButton() {
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
	        
			flashlightOnDrawable = Utils.getDrawableFlashlightOn();
			flashlightOffDrawable = Utils.getDrawableFlashlightOff();
			flashlightButton = new ImageButton(this);
			flashlightButton.setImageDrawable(flashlightOffDrawable);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Manual mode places the button top-right, other modes top-left; both use the same
			// controller margins.
			if (Mode.MANUAL.equals(cameraMode)) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			params.setMargins(
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginLeft(), 
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginTop(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginRight(),
					NorrilinAndroidMobileSDKController.getInstance().getFlashlightMarginBottom()
					);
			flashlightButton.setLayoutParams(params);
			flashlightButton.bringToFront();
			// A null background leaves only the drawable visible, without the default button
			// frame.
			flashlightButton.setBackground(null);
			rootLayout.addView(flashlightButton);
			flashlightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Flipping first makes the first tap turn the torch on. Each tap reads the
					// camera parameters, sets the flash mode, writes them back, restarts the
					// preview and swaps the icon, so cameraPreview.camera must be open.
					isTorchOn = !isTorchOn;
					if (isTorchOn) {
						Parameters params = cameraPreview.camera.getParameters();
						params.setFlashMode(Parameters.FLASH_MODE_TORCH);
						cameraPreview.camera.setParameters(params);
						cameraPreview.camera.startPreview();
						flashlightButton.setImageDrawable(flashlightOnDrawable);
					} else {
						Parameters params = cameraPreview.camera.getParameters();  
						params.setFlashMode(Parameters.FLASH_MODE_OFF);
						cameraPreview.camera.setParameters(params);
						cameraPreview.camera.startPreview();
						flashlightButton.setImageDrawable(flashlightOffDrawable);
					}
				}
			});
		}
	}
	
	/**
	 * Overlays are added to rootLayout in the order brackets, initial prompt, final prompt, and
	 * the preview is built last with the brackets view.
	 */
	private void initCameraPreview(int width, int height){
		RelativeLayout.LayoutParams vfvp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		ViewBracketsView viewBracketsView = null;
		// Equivalent to !isTablet || canShowBrackets. Driver's licenses use their own aspect ratio
		// and every other card type uses the passport ratio.
		if ((isTablet && canShowBrackets) || !isTablet) {
			viewBracketsView = new ViewBracketsView(this, null, cardType == CardType.DRIVERS_LICENSE ? Card.DRIVERS_LICENSE_CARD_ASPECT_RATIO : Card.PASSPORT_CARD_ASPECT_RATIO);
			viewBracketsView.setLayoutParams(vfvp);
			rootLayout.addView(viewBracketsView, vfvp);
		}
		// Passes CardType.DRIVERS_LICENSE instead of the activity's cardType, so the initial
		// prompt always takes the non-passport path, which is rotated 90 degrees.
		initialTextView = addInitialTextView(this, rootLayout, CardType.DRIVERS_LICENSE);
    	finalTextView = addFinalTextView(this, rootLayout);
		// viewBracketsView may be null here on tablets without brackets. This activity is also
		// passed in, and it is a PictureTakenListener.
		cameraPreview = new CameraPreviewManual(this, 0, viewBracketsView, CameraPreviewBase.LayoutMode.FitToParent, getIntent(), width, height, this);
	}
	
	/**
	 * Three sources, checked in order. A controller descriptor's layout is inflated if present.
	 * Otherwise a non-empty message map supplies the text and background colour. Otherwise a
	 * default text is used, "ALIGN AND TAP" for passports and "TAP TO FOCUS" for anything else.
	 * The view is centred and returned so callers can toggle it.
	 */
	public static View addInitialTextView(Activity activity, RelativeLayout relativeLayout, int cardType) {
		View alignAndTapView = null;
		InitialDescriptor initialDescriptor = NorrilinAndroidMobileSDKController.getInstance().getInitialDescriptor();
		Map<String, Object> initialMessage = NorrilinAndroidMobileSDKController.getInstance().getInitialMessage();
		if (initialDescriptor == null) {
			alignAndTapView = new TextView(activity);
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			if ((initialMessage != null) && (!initialMessage.isEmpty())) {
				((TextView)alignAndTapView).setText((String)initialMessage.get("initialMessage"));
				((TextView)alignAndTapView).setTextSize(33f);
				((TextView)alignAndTapView).setTextColor(Color.WHITE);
				((TextView)alignAndTapView).setPadding(60, 15, 60, 15);
				((TextView)alignAndTapView).setGravity(Gravity.CENTER);
				// Only passports keep horizontal text; every other type is rotated 90 degrees to
				// read along the portrait-locked screen.
				if (cardType != CardType.PASSPORT) {
					((TextView)alignAndTapView).setRotation(90f);
				}
				alignAndTapView.setLayoutParams(tvlp);
				relativeLayout.addView(alignAndTapView, tvlp);
				// Each of the four colour keys must hold an Integer. A missing key throws
				// NullPointerException on unboxing, and another type throws ClassCastException.
				int red = ((Integer)initialMessage.get("backgroundColorRed"));
				int green = ((Integer)initialMessage.get("backgroundColorGreen"));
				int blue = ((Integer)initialMessage.get("backgroundColorBlue"));
				int alpha = ((Integer)initialMessage.get("backgroundColorAlpha"));
				// Example: alpha 128 with red, green and blue at 0 gives a half-transparent black
				// background behind the text.
				alignAndTapView.setBackgroundColor(Color.argb(alpha, red, green, blue));
			} else if (cardType == CardType.PASSPORT) {
					((TextView)alignAndTapView).setText("ALIGN AND TAP");
					((TextView)alignAndTapView).setTextSize(33f);
					((TextView)alignAndTapView).setTextColor(Color.WHITE);
					((TextView)alignAndTapView).setPadding(60, 15, 60, 15);
					((TextView)alignAndTapView).setGravity(Gravity.CENTER);
					((TextView)alignAndTapView).setLayoutParams(tvlp);
					relativeLayout.addView(alignAndTapView, tvlp);
			} else {
					((TextView)alignAndTapView).setText("TAP TO FOCUS");
					((TextView)alignAndTapView).setTextSize(33f);
					((TextView)alignAndTapView).setTextColor(Color.WHITE);
					((TextView)alignAndTapView).setPadding(60, 15, 60, 15);
					((TextView)alignAndTapView).setGravity(Gravity.CENTER);
					((TextView)alignAndTapView).setRotation(90f);
					alignAndTapView.setLayoutParams(tvlp);
					relativeLayout.addView(alignAndTapView, tvlp);
			}
		} else {
			// A descriptor without a layout id is rejected with IllegalArgumentException rather
			// than falling back to the default text.
			if (initialDescriptor.getIdLayout() == null)
				throw new IllegalArgumentException("'alignAndTapDescriptor.idLayout' can not be null.");
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Inflated with no parent, so centring comes from tvlp when the view is added.
			alignAndTapView = activity.getLayoutInflater().inflate(initialDescriptor.getIdLayout(), null);
			relativeLayout.addView(alignAndTapView, tvlp);
		}
		return alignAndTapView;
	}
	
	/**
	 * Mirrors addInitialTextView, but the text is always rotated and every variant starts
	 * INVISIBLE until setHoldSteadyTextVisibility shows it. The default text is "HOLD STEADY".
	 */
	public View addFinalTextView (Activity activity, RelativeLayout relativeLayout) {
		View holdSteadyView = null;
		FinalDescriptor finalDescriptor = NorrilinAndroidMobileSDKController.getInstance().getFinalDescriptor();
		Map<String, Object> finalMessage = NorrilinAndroidMobileSDKController.getInstance().getFinalMessage();
		if (finalDescriptor == null) {
			holdSteadyView = new TextView(activity);
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			if ((finalMessage != null) && (!finalMessage.isEmpty())) {
				((TextView)holdSteadyView).setText((String)finalMessage.get("finalMessage"));
				((TextView)holdSteadyView).setTextSize(33f);
				((TextView)holdSteadyView).setTextColor(Color.WHITE);
				((TextView)holdSteadyView).setPadding(60, 15, 60, 15);
				((TextView)holdSteadyView).setGravity(Gravity.CENTER);
				((TextView)holdSteadyView).setRotation(90f);
				holdSteadyView.setLayoutParams(tvlp);
				holdSteadyView.setVisibility(View.INVISIBLE);
				relativeLayout.addView(holdSteadyView, tvlp);
				int red = ((Integer)finalMessage.get("backgroundColorRed"));
				int green = ((Integer)finalMessage.get("backgroundColorGreen"));
				int blue = ((Integer)finalMessage.get("backgroundColorBlue"));
				int alpha = ((Integer)finalMessage.get("backgroundColorAlpha"));
				holdSteadyView.setBackgroundColor(Color.argb(alpha, red, green, blue));
			} else {
				((TextView)holdSteadyView).setText("HOLD STEADY");
				((TextView)holdSteadyView).setTextSize(33f);
				((TextView)holdSteadyView).setTextColor(Color.WHITE);
				((TextView)holdSteadyView).setPadding(60, 15, 60, 15);
				((TextView)holdSteadyView).setGravity(Gravity.CENTER);
				((TextView)holdSteadyView).setRotation(90f);
				holdSteadyView.setLayoutParams(tvlp);
				holdSteadyView.setVisibility(View.INVISIBLE);
				relativeLayout.addView(holdSteadyView, tvlp);
			}
		} else {
			if (finalDescriptor.getIdLayout() == null)
				throw new IllegalArgumentException("'holdSteadyDescriptor.idLayout' can not be null.");
			RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			holdSteadyView = activity.getLayoutInflater().inflate(finalDescriptor.getIdLayout(), null);
			holdSteadyView.setVisibility(View.INVISIBLE);
			relativeLayout.addView(holdSteadyView, tvlp);
		}
		return holdSteadyView;
	}
	
	/**
	 * In manual mode, when no cropping is running, the final prompt is hidden again. An initial
	 * prompt already set to GONE is not restored, since only View.VISIBLE touches it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The background listener is stopped here and started in onPause, so it runs only while
		// this screen is paused.
		BackgroundStateListener.getInstance().stop();
		if (!AppContext.getInstance().isCropping() && Mode.MANUAL.equals(cameraMode)) {
			setHoldSteadyTextVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		BackgroundStateListener.getInstance().start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // The cropping state is marked CANCELED before the controller's listener is told the
	    // capture was cancelled.
	    AppContext.getInstance().setCroppingState(TaskState.CANCELED);
	    NorrilinAndroidMobileSDKController.getInstance().getCardCroppingListener().onCancelCapture();
	}
	
	/**
	 * View.VISIBLE hides the initial prompt (GONE) and shows the final one. Other values change
	 * only the final prompt. Both views are null-checked.
	 */
	public void setHoldSteadyTextVisibility(int visibility) {
		if (initialTextView != null && View.VISIBLE == visibility) {
			initialTextView.setVisibility(View.GONE);
		}
		if (finalTextView != null) {
			finalTextView.setVisibility(visibility);
		}
	}
}
