/*
 * Keeps one process-wide controller that checks a license key against a cloud service, starts
 * camera activities that capture card images or read a PDF417 barcode, and sends the captured
 * images to card-processing endpoints. Each network call marks its state RUNNING in the shared
 * AppContext and gives a task a NetworkListener; the matching result handler marks the state
 * FINISHED, parses the JSON and reports to WebServiceListener or NorrilinErrorListener. Camera
 * launches depend on the LicenseDetails stored by the last successful validation, so validation
 * must answer before a camera can start. Fields such as cardType and region are shared by the
 * launch, request and response code, and the methods that set them overwrite earlier values.
 * Camera activities report back through the cropping proxy and the PDF417Listener returned by the
 * getters.
 */
package com.norrilin.mobilesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.text.TextUtils;

import com.norrilin.mobilesdk.detect.Camera2CardDetectManual;
import com.norrilin.mobilesdk.detect.CameraCardDetectManual;
import com.norrilin.mobilesdk.detect.FinalDescriptor;
import com.norrilin.mobilesdk.detect.InitialDescriptor;
import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;
import com.norrilin.mobilesdk.util.HttpActivateLicenseRequestTask;
import com.norrilin.mobilesdk.util.HttpProcessImageRequestTask;
import com.norrilin.mobilesdk.util.HttpValidateLicenseRequestTask;
import com.norrilin.mobilesdk.util.NetworkListener;
import com.norrilin.mobilesdk.util.Utils;
import com.microblink.recognizers.blinkbarcode.pdf417.Pdf417RecognizerSettings;
import com.microblink.recognizers.settings.RecognizerSettings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main controller class that handles web API and the card cropping functionality
 * 
 */
public class NorrilinAndroidMobileSDKController {
	/**
	 * Tag passed to Utils.appendLog by most log calls in this class.
	 */
	private final static String logTag = NorrilinAndroidMobileSDKController.class.getName();
	/**
	 * Sent with validation, activation and processing requests. The key-taking getInstance
	 * overloads, setLicensekey and callValidateLicenseKeyService replace it.
	 */
	private String licenseKey = "";
	private String cloudUrl = "card-services.example";
	/**
	 * Compared with the CardType constants to pick the camera, the endpoint, the response checks
	 * and the card parser. The show methods and callProcessImageServices overwrite it, and
	 * onProcessImageResult reads it when the response arrives. A change made between the request
	 * and the response therefore changes which parser is used.
	 */
	private int cardType = 0;
	/**
	 * Compared with the Region constants when choosing the driver's license endpoint, the PDF417
	 * camera and the response codes to check. callProcessImageServices updates it only for
	 * driver's licenses.
	 */
	private int region;
	/**
	 * Read by the deferred launch in onValidationResult. showManualCameraInterface overwrites it,
	 * so for insurance and passport cards it ends up false.
	 */
	private boolean isBackSide = false;
	private boolean canShowBrackets = false;
	private WebServiceListener webServiceListener = null;
	private CardCroppingListener cardCroppingListener = null;
	private NorrilinErrorListener norrilinErrorListener = null;
	/**
	 * Holds "NA" until the cropping proxy records a barcode result, which it does only while a
	 * client cropping listener is set. parseWebResponse checks this value to decide whether the
	 * state codes of a driver's license response are examined.
	 */
	private String pdf417Result = "NA";
	/**
	 * Set only by PDF417Listener.onDetected and cleared by finishScanningBarcodeCamera. The pause,
	 * resume and finish methods dereference it, so they need a detection first.
	 */
	private CameraPDF417 barcodeCamera = null;
	/**
	 * Used for the network check, as the Context of the validation task, as the thread owner for
	 * activation, and as the Intent context of the PDF417 camera. Set by every getInstance
	 * overload that takes an Activity.
	 */
	private Activity contextActivity;
	/**
	 * Stored by each show method and read back by the deferred launch in onValidationResult.
	 */
	private Activity cameraActivity;
	/**
	 * Null until a validation response parses completely. onValidationResult clears it at the
	 * start of each response, so a failed or malformed answer leaves it null and the next camera
	 * launch reports an invalid key.
	 */
	private LicenseDetails licenseDetails;
	/**
	 * Both dimensions are passed unchanged as the "width" and "height" extras to both manual
	 * camera activities. Zero is passed when they were never set.
	 */
	private int width = 0;
	private int height = 0;

	private int initialMessageLayoutId = -1;
	private int finalMessageLayoutId = -1;
	/**
	 * Layout-based message descriptors. Each setter call replaces the object, and both stay null
	 * until their setter runs.
	 */
	private InitialDescriptor initialDescriptor = null;
	private FinalDescriptor finalDescriptor = null;
	/**
	 * Text-and-colour message settings, keyed by the names used in the setters below. These maps
	 * are independent of the descriptors, so setting one form does not clear the other.
	 */
	private Map<String, Object> initialMessageMap = new HashMap<String, Object>();
	private Map<String, Object> finalMessageMap = new HashMap<String, Object>();

	/**
	 * The single controller shared by every getInstance overload. Once created it is kept, along
	 * with the Activity references it holds, for the life of the class.
	 */
	private static NorrilinAndroidMobileSDKController instance = null;

	/**
	 * Passed as the "canCropBarcode" extra, and only to the PDF417 camera.
	 */
	private boolean canCropBarcode = false;
	private boolean showStatusBar = false;
	private boolean showActionBar = false;
	private boolean showWatermark = true;
	/**
	 * These two flags are passed only to the PDF417 camera. Only the two setShowInitialMessage
	 * setters change them, and they always change them together.
	 */
	private boolean showInitialMessage = false;
	private boolean stopScanning = false;

	/**
	 * Returned by getWatermarkText. This default holds until setWatermarkText replaces it.
	 */
	private String watermarkText = "Powered By CardCapture";

	/**
	 * The defaults put 30 on the right and 0 on the other sides. setWatermarkText replaces all
	 * four margins at once.
	 */
	private int watermarkMarginLeft = 0;
	private int watermarkMarginRight = 30;
	private int watermarkMarginTop = 0;
	private int watermarkMarginBottom = 0;

	private boolean showFlashlight = false;

	/**
	 * Same defaults as the watermark margins. setFlashlight(int, int, int, int) replaces all four
	 * margins and also turns the icon on.
	 */
	private int flashlightMarginLeft = 0;
	private int flashlightMarginRight = 30;
	private int flashlightMarginTop = 0;
	private int flashlightMarginBottom = 0;

	/**
	 * Stored here and handed to Utils' static setters just before a camera activity starts, so
	 * they must be set before the launch to take effect.
	 */
	private Drawable flashlightOnDrawable;
	private Drawable flashlightOffDrawable;
	private Drawable pdf417BarcodeImageDrawable;


	/**
	 * Handed to Utils.setDrawablePDF417 only when the PDF417 camera is launched.
	 */
	public void setPdf417BarcodeImageDrawable(Drawable drawable) {
		pdf417BarcodeImageDrawable = drawable;
	}

	/**
	 * Used by both the manual cameras and the PDF417 camera. Either drawable may be left null,
	 * which is what Utils receives until this is called.
	 */
	public void setFlashlightImageDrawable(Drawable flashlightOn, Drawable flashlightOff) {
		flashlightOnDrawable = flashlightOn;
		flashlightOffDrawable = flashlightOff;
	}

	/**
	 * Returns the controller, sets the cloud address and the license key and validates the license key.
	 * 
	 * @param contextActivity
	 * @param cloudUrl cloud address of the web service
	 * @param Licensekey license key subscribed by user
	 * @return instance of 'NorrilinAndroidMobileSDKController'
	 */
	public static NorrilinAndroidMobileSDKController getInstance(
			Activity contextActivity, String cloudUrl, String Licensekey) {
		// The if controls only the construction. The three assignments below it run on every call,
		// so a later call replaces the context, cloud address and key of the existing controller.
		if (instance == null)
			instance = new NorrilinAndroidMobileSDKController();
			instance.setContext(contextActivity);
			instance.cloudUrl = cloudUrl;
			instance.licenseKey = Licensekey;

		// Validation starts on every call, even for an existing instance. Its result arrives later
		// through onValidationResult, so licenseDetails is not updated when this method returns.
		instance.callValidateLicenseKeyService(Licensekey);
		return instance;
	}

	/**
	 * @param contextActivity
	 * @param Licensekey license key subscribed by user
	 * @return instance of 'NorrilinAndroidMobileSDKController'
	 */
	public static NorrilinAndroidMobileSDKController getInstance(
			Activity contextActivity, String Licensekey) {
		// Only construction is conditional here too. The cloud address keeps its previous value,
		// and validation falls back to the default host if that value is null or empty.
		if (instance == null)
			instance = new NorrilinAndroidMobileSDKController();
			instance.setContext(contextActivity);
			instance.licenseKey = Licensekey;
		instance.callValidateLicenseKeyService(Licensekey);
		return instance;
	}

	/**
	 * Instantiate the controller. This static call needs called instead of 'NorrilinMobileSdkController' constructor. 
	 *
	 * @param contextActivity
	 */
	public static NorrilinAndroidMobileSDKController getInstance(Activity contextActivity) {
		// Creates the controller or replaces its context, without starting validation. The two
		// no-argument getters and all instance calls need one of the creating overloads to have
		// run first.
		if (instance == null) {
			instance = new NorrilinAndroidMobileSDKController();
		}

		instance.setContext(contextActivity);
		return instance;
	}

	/**
	 * 
	 * @return instance of 'NorrilinAndroidMobileSDKController'
	 */
	public static NorrilinAndroidMobileSDKController getInstance() {
		// Only returns an existing controller and never creates one.
		if (instance == null) {
			throw new IllegalStateException("You must call 'public static NorrilinMobileSdkController getInstance(Activity contextActivity)' first.");
		}
		return instance;
	}

	/**
	 * Validates the license key and shows the camera interface once the validation succeeded.
	 *
	 * @param contextActivity
	 * @param Licensekey
	 * @param cameraUIActivity Activity which will host the camera UI. 
	 * @param isBackSide true for the back side of the card
	 * @return instance of 'NorrilinAndroidMobileSDKController'
	 */
	public static NorrilinAndroidMobileSDKController getInstanceAndShowCameraInterface(
			Activity contextActivity,
			String Licensekey,
			Activity cameraUIActivity,
			int norrilinCardType, 
			int region, 
			boolean isBackSide) {

		// Validation starts here, and the camera fields are stored right after. The camera itself
		// is launched later, only when a successful response reaches onValidationResult and finds
		// pendingCameraLaunch set. If validation fails, the flag stays true, so the next
		// successful validation from any caller launches this camera.
		if (instance == null) {
			instance = new NorrilinAndroidMobileSDKController();
		}

		instance.setContext(contextActivity);
		instance.licenseKey = Licensekey;
		
		instance.callValidateLicenseKeyService(Licensekey);
		
		instance.region = region;
		instance.cardType = norrilinCardType;
		instance.cameraActivity = cameraUIActivity;
		instance.isBackSide = isBackSide;
		instance.pendingCameraLaunch = true;
		return instance;
	}

	/**
	 * 
	 * Set the optional cloud url address.
	 * @param cloudUrl
	 */
	public void setCloudUrl(String cloudUrl) {
		// Sets the host and starts no request. It applies to the next validation, activation or
		// processing call.
		this.cloudUrl = cloudUrl;
	}

	/**
	 *  Show/Hide the status bar.
	 * @param showStatusBar
	 */
	public void setShowStatusBar(boolean showStatusBar) {
		this.showStatusBar = showStatusBar;
	}

	/**
	 * Show/Hide the Action bar.
	 * @param showActionBar
	 */
	public void setShowActionBar(boolean showActionBar) {
		this.showActionBar = showActionBar;
	}

	/**
	 * Shows/Hides the watermark text.
	 * @param showWatermark
	 */
	public void setShowWatermark(boolean showWatermark) {
		this.showWatermark = showWatermark;
	}

	/**
	 * Shows an initial message
	 * @param showInitialMessage
	 */
	public void setShowInitialMessage(boolean showInitialMessage) {
		// Clearing stopScanning here and setting it in the variant below means the most recent of
		// the two calls decides the "stopScanning" extra.
		this.showInitialMessage = showInitialMessage;
		this.stopScanning = false;
	}

	/**
	 * Shows an initial message and stops capturing the card
	 *
	 * @param showInitialMessageAndStopCapture
	 */
	public void setShowInitialMessageAndStopCapture(boolean showInitialMessageAndStopCapture) {
		// stopScanning is set to true whatever the argument is, so passing false still stops
		// scanning while hiding the message.
		this.showInitialMessage = showInitialMessageAndStopCapture;
		this.stopScanning = true;
	}

    /**
     * Changes the watermark text
     * @param watermarkText
	 * @param left margin
	 * @param top margin
	 * @param right margin
	 * @param bottom margin
     */
	public void setWatermarkText(String watermarkText, int left, int top, int right, int bottom) {
		// Setting the text also turns the watermark on, even after setShowWatermark(false).
		// Margins arrive in left, top, right, bottom order but are stored by name.
		this.watermarkText = watermarkText;
		this.watermarkMarginLeft = left;
		this.watermarkMarginTop = top;
		this.watermarkMarginRight = right;
		this.watermarkMarginBottom = bottom;
		this.showWatermark = true;
	}

	/**
	 * Show/Hide the "Flashlight" toggle icon for the PDF417 Barcode.
	 * @param showFlashlight
	 */
	public void setFlashlight(boolean showFlashlight) {
		this.showFlashlight = showFlashlight;
	}

	/**
	 * Shows the "Flashlight" toggle icon with the specified left, top, right and bottom margins.
	 * @param left margin
	 * @param top margin
	 * @param right margin
	 * @param bottom margin
	 */
	public void setFlashlight(int left, int top, int right, int bottom) {
		this.flashlightMarginLeft = left;
		this.flashlightMarginTop = top;
		this.flashlightMarginRight = right;
		this.flashlightMarginBottom = bottom;
		this.showFlashlight = true;
	}


    /**
     * Cropping Barcode
     * @param canCropBarcode
     */
	public void setCropBarcode(boolean canCropBarcode) {
        this.canCropBarcode = canCropBarcode;
	}

	/**
	 * Validation runs immediately, and its response replaces licenseDetails. Until it answers,
	 * launches are checked against the previous details or fail if there are none.
	 */
	public void setLicensekey(String Licensekey) {
		this.licenseKey = Licensekey;
		callValidateLicenseKeyService(Licensekey);
	}

	/**
	 * Sets callback interface that gives result from Server
	 * @param webServiceListener listener for the web service results
	 */
	public void setWebServiceListener(WebServiceListener webServiceListener) {
		this.webServiceListener = webServiceListener;
	}

	/**
	 * Defines if the brackets are shown on tablets or not.
	 * @param canShowBrackets
	 */
	public void setCanShowBracketsOnTablet(boolean canShowBrackets) {
		// Passed only to the manual cameras as "canShowBrackets", next to the separately computed
		// "tablet" flag.
		this.canShowBrackets = canShowBrackets;
	}

	/**
	 * Set camera width.
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Returns the null-safe proxy and not the stored client listener. Camera activities can call
	 * it even when no client listener is set, and they always reach the listener that is current
	 * at callback time.
	 */
	public CardCroppingListener getCardCroppingListener() {
		return cardCroppingProxy;
	}

	public NorrilinErrorListener getNorrilinErrorListener() {
		return norrilinErrorListener;
	}

	/**
	 * May be replaced or set to null at any time. The proxy reads this field on every callback.
	 */
	public void setCardCroppingListener(CardCroppingListener norrilinCardCroppingListener) {
		this.cardCroppingListener = norrilinCardCroppingListener;
	}

	public void setNorrilinErrorListener(NorrilinErrorListener norrilinErrorListener) {
		this.norrilinErrorListener = norrilinErrorListener;
	}

	/**
	 * Forwards each callback to the client listener, or drops it when none is set. Only
	 * onPDF417Finish also changes controller state.
	 */
	private CardCroppingListener cardCroppingProxy = new CardCroppingListener() {

		@Override
		public void onCardCroppingStart(Activity implementedActivity) {
			if (cardCroppingListener != null) {
				cardCroppingListener.onCardCroppingStart(implementedActivity);
			}
		}

		@Override
		public void onOriginalCapture(Bitmap imageBitmap) {
			if (cardCroppingListener != null) {
				cardCroppingListener.onOriginalCapture(imageBitmap);
			}
		}

		@Override
		public void onCancelCapture() {
			if (cardCroppingListener != null) {
				cardCroppingListener.onCancelCapture();
			}
		}

		@Override
		public void onBarcodeTimeOut() {
			if (cardCroppingListener != null) {
				cardCroppingListener.onBarcodeTimeOut();
			}
		}

		@Override
		public void onCardCroppingFinish(Bitmap bitmap) {
			if (cardCroppingListener != null) {
				cardCroppingListener.onCardCroppingFinish(bitmap);
			}
		}

		@Override
		public void onCardCroppingFinish(Bitmap bitmap, boolean portraitFound) {
			if (cardCroppingListener != null) {
				cardCroppingListener
						.onCardCroppingFinish(bitmap, portraitFound);
			}
		}

		@Override
		public void onPDF417Finish(String result) {
			// The barcode result is recorded only while a client listener is set. When it is
			// recorded, parseWebResponse stops checking the state codes of US and Canadian
			// driver's license responses.
			if (cardCroppingListener != null) {
				pdf417Result = result;
				cardCroppingListener
						.onPDF417Finish(result);
			}
		}
	};

	/**
	 * On detection the scanning activity is kept for the pause, resume and finish methods, and the
	 * client receives onBarcodeTimeOut through the proxy.
	 */
	private PDF417Listener pdf417Listener = new PDF417Listener() {
		@Override
		public void onDetected(CameraPDF417 cameraPDF417) {
			barcodeCamera = cameraPDF417;
			if (cardCroppingProxy != null) {
				cardCroppingProxy.onBarcodeTimeOut();
			}
		}
	  };

	public PDF417Listener getPDF417Listener() {
		return pdf417Listener;
	}

	/**
	 * Returns the scanning activity as a Context, or null before onDetected and after
	 * finishScanningBarcodeCamera.
	 */
	public Context getBarcodeCameraContext() {
		return barcodeCamera;
	}

	/**
	 * These three methods need onDetected to have stored a camera; otherwise they throw
	 * NullPointerException. finishScanningBarcodeCamera clears the field, so a later pause or
	 * resume needs a new detection.
	 */
	public void pauseScanningBarcodeCamera() {
		barcodeCamera.pauseScan();
	}

	public void resumeScanningBarcodeCamera() {
		barcodeCamera.restartCountdown();
	}

	public void finishScanningBarcodeCamera() {
		barcodeCamera.finish();
		barcodeCamera = null;
	}

	/**
	 * Returns the state (if any) for the 'validateLicenseKeyService' call.
	 * 
	 * @return
	 */
	public TaskState getValidationState() {
		// All four state getters read the shared AppContext, which the request methods and result
		// handlers write.
		return AppContext.getInstance().getValidationState();
	}

	/**
	 * Returns the state (if any) for the 'activateLicenseKeyService' call.
	 * 
	 * @return
	 */
	public TaskState getActivationState() {
		return AppContext.getInstance().getActivationState();
	}

	/**
	 * Returns the state (if any) for the 'Card Cropping' call.
	 * 
	 */
	public TaskState getCroppingState() {
		return AppContext.getInstance().getCroppingState();
	}

	/**
	 * Returns the state (if any) for the 'Card Processing' call.
	 * 
	 * @return
	 */
	public TaskState getCardProcessingState() {
		return AppContext.getInstance().getCardProcessingState();
	}

	/**
	 * Called to reset the request states of the SDK.
	 */
	public synchronized void reinitTaskStates() {
		// Only the stored states change. A request already sent still runs, and its handler later
		// sets its state to FINISHED.
		AppContext.getInstance().setValidationState(TaskState.NEVER_STARTED);
		AppContext.getInstance().setActivationState(TaskState.NEVER_STARTED);
		AppContext.getInstance().setCroppingState(TaskState.NEVER_STARTED);
		AppContext.getInstance().setCardProcessingState(TaskState.NEVER_STARTED);
	}

	/**
	 * Set the initial message descriptor for camera modal dialog.
	 * @param idLayout Id of an android layout to be associated with the initial camera-modal message dialog
	 */
	public void setInitialMessageDescriptor(Integer idLayout) {
		// Each call replaces the previous descriptor with a new object.
		initialDescriptor = new InitialDescriptor();
		initialDescriptor.setLayoutId(idLayout);
	}

	public void setInitialMessageDescriptor(String initialMessage, int backgroundColorRed, int backgroundColorGreen, int backgroundColorBlue, int backgroundColorAlpha) {
		// Repeated calls overwrite the same five keys. The colour components are stored as given,
		// with no range check.
		initialMessageMap.put("initialMessage", initialMessage);
		initialMessageMap.put("backgroundColorRed", backgroundColorRed);
		initialMessageMap.put("backgroundColorGreen", backgroundColorGreen);
		initialMessageMap.put("backgroundColorBlue", backgroundColorBlue);
		initialMessageMap.put("backgroundColorAlpha", backgroundColorAlpha);
	}

	/**
	 * Set the final message descriptor for camera modal dialog.
	 * @param idLayout Id of an android layout to be associated with the final camera-modal message dialog
	 */
	public void setFinalMessageDescriptor(Integer idLayout) {
		finalDescriptor = new FinalDescriptor();
		finalDescriptor.setLayoutId(idLayout);
	}

	public void setFinalMessageDescriptor(String finalMessage, int backgroundColorRed, int backgroundColorGreen, int backgroundColorBlue, int backgroundColorAlpha) {
		finalMessageMap.put("finalMessage", finalMessage);
		finalMessageMap.put("backgroundColorRed", backgroundColorRed);
		finalMessageMap.put("backgroundColorGreen", backgroundColorGreen);
		finalMessageMap.put("backgroundColorBlue", backgroundColorBlue);
		finalMessageMap.put("backgroundColorAlpha", backgroundColorAlpha);
	}

	public InitialDescriptor getInitialDescriptor() {
		return this.initialDescriptor;
	}

	/**
	 * Returns the live map and not a copy, so changes by the caller show up in the controller.
	 */
	public Map getInitialMessage() {
		return this.initialMessageMap;
	}

	public FinalDescriptor getFinalDescriptor() {
		return this.finalDescriptor;
	}

	public Map getFinalMessage() {
		return this.finalMessageMap;
	}

    /**
     * Calls the card processing web service for the card type given in the options.
     *
     * @param frontImage
     * @param backImage
     * @param pdf417
	 * @param implementedActivity
     * @param options
     */
	public synchronized void callProcessImageServices(Bitmap frontImage, Bitmap backImage, String pdf417,
			Activity implementedActivity,
			final ProcessImageRequestOptions options) {

        // A processing call that is already running is only logged. The state is set to RUNNING
        // again and the new request goes ahead.
        if (TaskState.RUNNING.equals(AppContext.getInstance()
                .getCardProcessingState())) {
            Utils.appendLog("Alert",
                    "You already have a processing call in progress.");
        }
        AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);

        // The card type comes from the options and not from the last camera launch. The region is
        // taken from the options only in the driver's license branch below.
        this.cardType = options.norrilinCardType;
		if (null == cloudUrl) {
			cloudUrl = "card-services.example";
		}

        // A missing front image, and for driver's licenses a missing back image and barcode
        // together, are reported to the error listener as NorrilinErrorUnableToProcess.
        CodeMessageValue error = new CodeMessageValue("", ErrorType.NorrilinNoneError);
        if (null == frontImage){
			error.code = ErrorType.NorrilinErrorUnableToProcess;
			error.message = "Failed to process card because a front image was not provided.";
			if (norrilinErrorListener != null){
			    norrilinErrorListener.didFailWithError(error.code, error.message);
            }
        }

        if (null == backImage && null == pdf417){
        	if (CardType.DRIVERS_LICENSE == this.cardType){
        		error.code = ErrorType.NorrilinErrorUnableToProcess;
        		error.message = "Failed to process card because a back image or PDF417 string was not provided.";
        		if (norrilinErrorListener != null){
        			norrilinErrorListener.didFailWithError(error.code, error.message);
        		}
        	}
        }

		String webUrl = "";
		switch (this.cardType) {
		case CardType.DRIVERS_LICENSE:
			this.region = options.iRegion;
			// Trace: a US region always gets ProcessDLDuplexBS. A Canadian region gets
			// ProcessDLDuplexBS with a barcode string and ProcessDLDuplex without one. Any other
			// region gets ProcessDLDuplex. Both endpoints take the same segments: region,
			// autoDetectState, stateID, faceDetec, signDetec, reformatImage, reformatImageColor,
			// DPI, imageSource.
			if (Region.REGION_UNITED_STATES != this.region && (Region.REGION_CANADA != this.region || pdf417 == null)) {
				webUrl = new StringBuilder("https://").append(this.cloudUrl)
						.append("/CSSNService/CardProcessor/")
						.append("ProcessDLDuplex")
						.append("/").append(options.iRegion).append("/")
						.append(options.autoDetectState).append("/")
						.append(options.stateID).append("/")
						.append(options.faceDetec).append("/")
						.append(options.signDetec).append("/")
						.append(options.reformatImage).append("/")
						.append(options.reformatImageColor).append("/")
						.append(options.DPI).append("/")
						.append(options.imageSource).toString();
			}
			else {
				webUrl = new StringBuilder("https://").append(this.cloudUrl)
						.append("/CSSNService/CardProcessor/")
						.append("ProcessDLDuplexBS")
						.append("/").append(options.iRegion).append("/")
						.append(options.autoDetectState).append("/")
						.append(options.stateID).append("/")
						.append(options.faceDetec).append("/")
						.append(options.signDetec).append("/")
						.append(options.reformatImage).append("/")
						.append(options.reformatImageColor).append("/")
						.append(options.DPI).append("/")
						.append(options.imageSource).toString();
			}
			break;
		case CardType.MEDICAL_INSURANCE:
			// Insurance URLs carry only reformatImage, reformatImageColor, DPI and cropImage, with
			// no region, face or signature segment.
			webUrl = new StringBuilder("https://").append(this.cloudUrl)
					.append("/CSSNService/CardProcessor/")
					.append("ProcessMedInsuranceCard").append("/")
					.append(options.reformatImage).append("/")
					.append(options.reformatImageColor).append("/")
					.append(options.DPI).append("/").append(options.cropImage)
					.toString();
			break;
		case CardType.PASSPORT:
			// Passport URLs take faceDetec, signDetec, reformatImage, reformatImageColor, DPI,
			// cropImage and imageSource, in that order.
			webUrl = new StringBuilder("https://").append(this.cloudUrl)
					.append("/CSSNService/CardProcessor/")
					.append("ProcessPassport").append("/")
					.append(options.faceDetec).append("/")
					.append(options.signDetec).append("/")
					.append(options.reformatImage).append("/")
					.append(options.reformatImageColor).append("/")
					.append(options.DPI).append("/").append(options.cropImage)
					.append("/").append(options.imageSource).toString();
			break;
		default:
			// This throws after the processing state was already set to RUNNING, so that state
			// stays RUNNING until reinitTaskStates or a later processing response.
			throw new IllegalArgumentException(
					"The options.NorrilinCardType can not be processed. This method is wrong implemented or you passed wrong values.");
		}

		URI uri = null;
		try {
			uri = new URI(webUrl);
		} catch (URISyntaxException e) {
			Utils.appendLog(logTag, "Error while parsing url in for the webservice");
		}
		// toASCIIString percent-encodes any non-ASCII characters that the option values put into
		// the path.
		final String uriRequest = uri.toASCIIString();

		// The task is built and started on implementedActivity's UI thread and given its
		// application context. cardType, region and licenseKey are read when the Runnable runs,
		// not when this method was called.
		implementedActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HttpProcessImageRequestTask request = new HttpProcessImageRequestTask(
						implementedActivity.getApplicationContext(),
						frontImage,
						backImage,
						NorrilinAndroidMobileSDKController.this.cardType,
						NorrilinAndroidMobileSDKController.this.region,						
						NorrilinAndroidMobileSDKController.this.licenseKey,
						pdf417);
				request.setListener(new NetworkListener() {
					@Override
					public void onNetworkResponse(String result, int code) {
						// Every response from this task, success or failure, goes to
						// onProcessImageResult.
						onProcessImageResult(result, code);
					}
				});
				request.execute(uriRequest);
			}
		});
    }

	public synchronized void callActivateLicenseKeyService(final String Licensekey) {
		// As with processing, a running activation is only logged and a new one still starts.
		if (TaskState.RUNNING.equals(AppContext.getInstance()
				.getActivationState())) {
			Utils.appendLog("Alert",
					"You already have a activation call in progress.");
		}

		if (TextUtils.isEmpty(this.cloudUrl))
			this.cloudUrl = "card-services.example";

		AppContext.getInstance().setActivationState(TaskState.RUNNING);
		// Needs contextActivity, set by getInstance, both for the UI thread and for the
		// application context given to the task. The key is the argument, not the stored
		// licenseKey.
		this.contextActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HttpActivateLicenseRequestTask request = new HttpActivateLicenseRequestTask(getContext().getApplicationContext());
				request.setCloudAddress(cloudUrl);
				request.setLicenceKey(Licensekey);
				request.setListener(new NetworkListener() {
					@Override
					public void onNetworkResponse(String result, int code) {
						onActivationResult(result, code);
					}
				});
				request.execute();
			}
		});
	}

	/**
	 * Set only by getInstanceAndShowCameraInterface. It is cleared in onValidationResult just
	 * before the deferred launch, and only after a successful response.
	 */
	private boolean pendingCameraLaunch = false;

	/**
	 * This starts license validation. It marks validation RUNNING and stores the key, and an empty
	 * or null cloud address is replaced with the default host. The result arrives in
	 * onValidationResult.
	 */
	public synchronized void callValidateLicenseKeyService(String Licensekey) {
		// The running check only logs. Unlike activation, the task is created and started on the
		// caller's thread and receives the Activity itself, not its application context.
		if (TaskState.RUNNING.equals(AppContext.getInstance()
				.getValidationState())) {
			Utils.appendLog("Alert",
					"You already have a validation call in progress.");
		}

		AppContext.getInstance().setValidationState(TaskState.RUNNING);
		this.licenseKey = Licensekey;
		if (TextUtils.isEmpty(this.cloudUrl))
			this.cloudUrl = "card-services.example";
		HttpValidateLicenseRequestTask httpValidateLicenseRequestTask = new HttpValidateLicenseRequestTask(this.contextActivity);
		httpValidateLicenseRequestTask.setCloudAddress(this.cloudUrl);
		httpValidateLicenseRequestTask.setLicenceKey(this.licenseKey);
		httpValidateLicenseRequestTask.setListener(new NetworkListener() {
		    @Override
		    public void onNetworkResponse(String result, int code) {
		        onValidationResult(result, code);
		    }
		});
		httpValidateLicenseRequestTask.execute();
	}

	/**
	 * Launches the camera interface for the given card type and region.
	 * @param implementedActivity activity which starts the camera interface.
	 * @param cardType type of card: 0 driver's license, 1 insurance card, 2 passport.
	 * @param region region of the card.
	 * @param isBackSide Set to true for the back side.
	 */
	@Deprecated
	public synchronized void showCameraInterface(Activity implementedActivity, int cardType, int region, boolean isBackSide) {
		// All four fields are stored before the switch. An unknown card type therefore leaves them
		// changed but starts no camera and reports no error.
		this.region = region;
		this.cardType = cardType;
		this.cameraActivity = implementedActivity;
		this.isBackSide = isBackSide;
		
		switch (cardType) {
		case CardType.DRIVERS_LICENSE:
			// the back side of region 0 and 1 cards is read from the PDF417 barcode
			if ((Region.REGION_UNITED_STATES == this.region || Region.REGION_CANADA == this.region) && this.isBackSide) {
				showCameraInterfacePDF417(implementedActivity, cardType, region);
			}
			else {
				showManualCameraInterface(implementedActivity, cardType, region, this.isBackSide);
			}
			break;
		case CardType.MEDICAL_INSURANCE:
			// Insurance and passport cards have no back-side capture here.
			// showManualCameraInterface stores the false it receives over the value just saved.
			showManualCameraInterface(implementedActivity, cardType, region, false);
			break;
		case CardType.PASSPORT:
			showManualCameraInterface(implementedActivity, cardType, region, false);
			break;
		default:
			break;
		}
	}
	
	public synchronized void showManualCameraInterface(Activity implementedActivity, int cardType, int region, boolean isBackSide) {
		this.region = region;
		this.cardType = cardType;
		this.cameraActivity = implementedActivity;
		this.isBackSide = isBackSide;
		// A missing network connection is only reported, and the launch continues. Only
		// isLicenseUsable, which reads the stored validation result, can stop it here.
		checkNetworkConnection();
		if (!isLicenseUsable()) {
			return;
		}

		// A running cropping is only logged. The state is then set to RUNNING again for this
		// launch.
		if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
			Utils.appendLog("Alert", "You already have a cropping in progress.");
		}

		AppContext.getInstance().setCroppingState(TaskState.RUNNING);

		// Both branches send the same extras and differ only in the activity class. A new extra
		// has to be added to both.
		if (isCamera2Supported(implementedActivity)) {
			Utils.appendLog(logTag, "camera2 selected");

			Intent mIntent = new Intent(implementedActivity, Camera2CardDetectManual.class);
			mIntent.putExtra("cardType", cardType);
			mIntent.putExtra("isBackSide", this.isBackSide);

			mIntent.putExtra("width", this.width);
			mIntent.putExtra("height", this.height);

			mIntent.putExtra("showWatermark", this.showWatermark);
			mIntent.putExtra("FLASHLIGHT", this.showFlashlight);
			mIntent.putExtra("showStatusBar", this.showStatusBar);
			mIntent.putExtra("showActionBar", this.showActionBar);
			mIntent.putExtra("canShowBrackets", this.canShowBrackets);
			// The size bits of screenLayout are compared with LARGE, so large and extra-large
			// screens are flagged as tablets.
			mIntent.putExtra("tablet", (implementedActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

			// The drawables go to Utils' static setters before startActivity, so the new activity
			// can read them from there.
			Utils.setDrawableFlashlightOn(this.flashlightOnDrawable);
			Utils.setDrawableFlashlightOff(this.flashlightOffDrawable);

			implementedActivity.startActivity(mIntent);
		} else {
			Utils.appendLog(logTag, "camera1 selected");

			Intent mIntent = new Intent(implementedActivity, CameraCardDetectManual.class);
			mIntent.putExtra("cardType", cardType);
			mIntent.putExtra("isBackSide", this.isBackSide);

			mIntent.putExtra("width", this.width);
			mIntent.putExtra("height", this.height);

			mIntent.putExtra("showWatermark", this.showWatermark);
			mIntent.putExtra("FLASHLIGHT", this.showFlashlight);
			mIntent.putExtra("showStatusBar", this.showStatusBar);
			mIntent.putExtra("showActionBar", this.showActionBar);
			mIntent.putExtra("canShowBrackets", this.canShowBrackets);
			mIntent.putExtra("tablet", (implementedActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
			Utils.setDrawableFlashlightOn(this.flashlightOnDrawable);
			Utils.setDrawableFlashlightOff(this.flashlightOffDrawable);

			implementedActivity.startActivity(mIntent);
		}
	}

	/**
	 * The card type and region are stored, but isBackSide is not. The network and license checks
	 * work as in showManualCameraInterface. This path leaves the cropping state as it is.
	 */
	public synchronized void showCameraInterfacePDF417(Activity implementedActivity, int cardType, int region) {
		this.region = region;
		this.cardType = cardType;
		this.cameraActivity = implementedActivity;
		checkNetworkConnection();
		if (!isLicenseUsable()) {
			return;
		}

		if (TaskState.RUNNING.equals(AppContext.getInstance().getCroppingState())) {
			Utils.appendLog("Alert", "You already have a cropping in progress.");
		}

		// The Intent is built with contextActivity as its context but started from
		// implementedActivity. Several extra keys differ from the manual cameras, for example
		// "WATERMARK" instead of "showWatermark".
		Intent mIntent = new Intent(contextActivity, CameraPDF417.class);
		Utils.setDrawableFlashlightOn(this.flashlightOnDrawable);
		Utils.setDrawableFlashlightOff(this.flashlightOffDrawable);
		Utils.setDrawablePDF417(this.pdf417BarcodeImageDrawable);

		mIntent.putExtra("FLASHLIGHT", this.showFlashlight);
		mIntent.putExtra("SHOWINITIALMESSAGE", this.showInitialMessage);
		mIntent.putExtra("WATERMARK", this.showWatermark);
		mIntent.putExtra("canCropBarcode", this.canCropBarcode);
		mIntent.putExtra("showStatusBar", this.showStatusBar);
		mIntent.putExtra("showActionBar", this.showActionBar);
		mIntent.putExtra("stopScanning", this.stopScanning);
		mIntent.putExtra("EXTRAS_LICENSE_KEY", "YOUR_BARCODE_LICENSE_KEY");
		mIntent.putExtra("EXTRAS_LICENSEE", "YOUR_BARCODE_LICENSEE");
		// The recognizer settings are sent as a one-element RecognizerSettings array, with null
		// quiet zones allowed.
		Pdf417RecognizerSettings pdf417RecognizerSettings = new Pdf417RecognizerSettings();
		pdf417RecognizerSettings.setNullQuietZoneAllowed(true);
		mIntent.putExtra("EXTRAS_RECOGNIZER_SETTINGS_ARRAY", new RecognizerSettings[]{pdf417RecognizerSettings});

		implementedActivity.startActivity(mIntent);
	}

	protected Activity getContext() {
		return this.contextActivity;
	}

	protected void setContext(Activity context) {
		this.contextActivity = context;
	}

	/**
	 * The watermark and flashlight getters return the values last set through setWatermarkText and
	 * setFlashlight, or the field defaults otherwise.
	 */
	public String getWatermarkText() {
		return watermarkText;
	}

	public int getWatermarkMarginLeft() {
		return watermarkMarginLeft;
	}

	public int getWatermarkMarginTop() {
		return watermarkMarginTop;
	}

	public int getWatermarkMarginRight() {
		return watermarkMarginRight;
	}

	public int getWatermarkMarginBottom() {
		return watermarkMarginBottom;
	}

	public int getFlashlightMarginLeft() {
		return flashlightMarginLeft;
	}

	public int getFlashlightMarginTop() {
		return flashlightMarginTop;
	}

	public int getFlashlightMarginRight() {
		return flashlightMarginRight;
	}

	public int getFlashlightMarginBottom() {
		return flashlightMarginBottom;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The processing state is set to FINISHED first, whatever the outcome. The card type and
	 * region used below are the field values at response time.
	 */
	private void onProcessImageResult(String result, int code) {
		AppContext.getInstance().setCardProcessingState(
				TaskState.FINISHED);
		try {
			// With no web service listener, nothing is reported at all, not even an error to the
			// error listener.
			if (null == this.webServiceListener) 
				return;

			CodeMessageValue error = new CodeMessageValue("", ErrorType.NorrilinNoneError);
			if (null == result) {
				error.code = ErrorType.NorrilinErrorUnknown;
				error.message = "NorrilinErrorUnknown";

				if (this.norrilinErrorListener != null) {
					this.norrilinErrorListener.didFailWithError(error.code, error.message);
				}
				return;
			}

			// After a success code, the body can still hold an application-level error, which
			// parseWebResponse finds. Only a null result from it lets the body be parsed into a
			// card.
			if(isSuccessCode(code)) {
				error = parseWebResponse(result);
				if (error != null) {
					if (this.norrilinErrorListener != null) {
						this.norrilinErrorListener.didFailWithError(error.code, error.message);
					}
					return;
				}
				// Each card type has its own JSON factory, and only the driver's license factory
				// also receives the region. An exception thrown by a factory is caught below and
				// reported as NorrilinErrorUnknown.
				switch (this.cardType) {
				case CardType.DRIVERS_LICENSE:
					DriversLicenseCard dlCard = DriversLicenseCard.licenseCardWithJson(result, this.region);
					this.webServiceListener.processImageServiceCompleted(dlCard);
					break;
				case CardType.MEDICAL_INSURANCE:
					MedicalCard mCard = MedicalCard.NorrilinMedicalCardWithJson (result);
					this.webServiceListener.processImageServiceCompleted(mCard);
					break;
				case CardType.PASSPORT:
					PassportCard pCard = PassportCard.NorrilinPassportCardWithJson(result);
					this.webServiceListener.processImageServiceCompleted(pCard);
					break;
				default:
					throw new IllegalStateException(
							"This method is wrong implemented or the current cardType is not valid.");
				}
			}
			else {
				 // For a failure code, the body becomes the message and the raw code is reported
				 // as is, without mapping.
				 error.message = result; 
				 error.code = code;
				 if (this.norrilinErrorListener != null) {
						this.norrilinErrorListener.didFailWithError(error.code, error.message);
				 }
			}
			return;
		} catch (Exception e) {
			// Catches everything thrown above, including the IllegalStateException for an unknown
			// card type, and reports the exception message as NorrilinErrorUnknown.
			Utils.appendLog(logTag, "Error: " + e.getMessage());
			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener.didFailWithError(ErrorType.NorrilinErrorUnknown, e.getMessage());
			}
			return;
		}
	}

	/**
	 * This handles the activation response. The state is set to FINISHED first. A null or empty
	 * body becomes NorrilinErrorUnknown (4), and a missing JSON key becomes code 4 with the parser
	 * message.
	 */
	private void onActivationResult(String result, int code) {
		AppContext.getInstance().setActivationState(TaskState.FINISHED);
		try {
			LicenseActivationDetails details = null;
			// The error starts with the transport code, so the failure-code branch reports that
			// code with the body as its message.
			CodeMessageValue error = new CodeMessageValue("", code);
			if (null != result && result.length() != 0) {
				if(isSuccessCode(code)) {
					// Every one of the four keys is required. A missing key or a wrong type throws
					// JSONException and goes to the catch block below.
					JSONObject response = new JSONObject(result);
					details = new LicenseActivationDetails();
					details.setIsLicenseKeyActivatedDescscription(response.getString("IsLicenseKeyActivatedDesc"));
					details.setWebResponseDescription(response.getString("WebResponseDescription"));
					details.setWebResponseCode(response.getInt("WebResponseCode"));
					details.setIsLicenseKeyActivated(response.getBoolean("IsLicenseKeyActivated"));
					// The activation details are passed on only and not stored. They are dropped
					// if no web service listener is set.
					if (this.webServiceListener != null) {
						this.webServiceListener.activateLicenseKeyCompleted(details);
					}
				}
				else {
					 error.message = result; 
					 if (this.norrilinErrorListener != null) {
							this.norrilinErrorListener.didFailWithError(error.code, error.message);
					 }
				}
				return;
			}
			error.code = ErrorType.NorrilinErrorUnknown;
			error.message = "NorrilinErrorUnknown";
			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener.didFailWithError(error.code, error.message);
			}
		} catch (JSONException e) {
			Utils.appendLog(logTag, e.getMessage());
			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener.didFailWithError(ErrorType.NorrilinErrorUnknown, e.getMessage());
			}
		}
	}

	/**
	 * The raw response body is written to the log before parsing.
	 */
	private void onValidationResult(String result, int code) {
		Utils.appendLog(logTag, "public void validateLicenseKeyCompleted(String result, int code)");
		Utils.appendLog(logTag, "result=" + result);

	    AppContext.getInstance().setValidationState(TaskState.FINISHED);
		try {
			// Cleared before parsing, so any outcome other than a fully parsed success leaves no
			// license details, and later launches fail the license check.
			this.licenseDetails = null;
			CodeMessageValue error = new CodeMessageValue("", code);
			// A null or empty body is reported as NorrilinErrorUnknown with code 4. A non-success
			// HTTP code is reported with the body as the message.
			if (null != result && result.length() != 0) {
				if(isSuccessCode(code)) {
					// Every key below is required, and a missing key or a wrong type throws
					// JSONException. WebResponseCode is read as a string here but as an int in
					// onActivationResult.
					JSONObject resultJsonObject = new JSONObject(result);
					this.licenseDetails = new LicenseDetails();
					this.licenseDetails.setAccountStatus(resultJsonObject.getBoolean("AccountStatus"));
					this.licenseDetails.setAddressVerification(resultJsonObject.getBoolean("AddressVerification"));
					this.licenseDetails.setBarcodeAllowed(resultJsonObject.getBoolean("BarcodeAllowed"));
					this.licenseDetails.setBarcodeProcesses(resultJsonObject.getString("BarcodeProcesses"));
					this.licenseDetails.setCompanyName(resultJsonObject.getString("CompanyName"));
					this.licenseDetails.setCustomerName(resultJsonObject.getString("CustomerName"));
					this.licenseDetails.setDriversLicenseAllowed(resultJsonObject.getBoolean("DriversLicenseAllowed"));
					this.licenseDetails.setDriversLicenseProcesses(resultJsonObject.getString("DriversLicenseProcesses"));
					this.licenseDetails.setEmail(resultJsonObject.getString("Email"));
					this.licenseDetails.setInsuranceAllowed(resultJsonObject.getBoolean("InsuranceAllowed"));
					this.licenseDetails.setInsuranceProcesses(resultJsonObject.getString("InsuranceProcesses"));
					this.licenseDetails.setLicenseKeyActivated(resultJsonObject.getBoolean("IsLicenseKeyActivated"));
					this.licenseDetails.setPassportAllowed(resultJsonObject.getBoolean("PassportAllowed"));
					this.licenseDetails.setPassportProcesses(resultJsonObject.getString("PassportProcesses"));
					this.licenseDetails.setResponseCodeAuthorization(resultJsonObject.getString("ResponseCodeAuthorization"));
					this.licenseDetails.setResponseMessageAuthorization(resultJsonObject.getString("ResponseMessageAuthorization"));
					this.licenseDetails.setSoftwareProvider(resultJsonObject.getString("SoftwareProvider"));
					this.licenseDetails.setWebResponseCode(resultJsonObject.getString("WebResponseCode"));
					this.licenseDetails.setWebResponseDescription(resultJsonObject.getString("WebResponseDescription"));

					// camera launch requested by getInstanceAndShowCameraInterface
					if (this.pendingCameraLaunch) {
						this.pendingCameraLaunch = false;

						this.showCameraInterface(this.cameraActivity, this.cardType, this.region, this.isBackSide);
					}

					// Completion is reported only for a usable license. Otherwise isLicenseUsable
					// has already reported the first failed check. The listener receives the
					// result of LicenseDetails.Factory.copy, not the field itself.
					if (isLicenseUsable() && this.webServiceListener != null) {
						this.webServiceListener.validateLicenseKeyCompleted(LicenseDetails.Factory.copy(licenseDetails));
					}
					return;
				}
				else {
					 error.message = result;
					 error.code = code;
					 if (this.norrilinErrorListener != null) {
							this.norrilinErrorListener.didFailWithError(error.code, error.message);
					 }
				}
				return;
			}
			// Reached only for a null or empty body, whatever the transport code was.
			error.message = "NorrilinErrorUnknown";
			error.code = ErrorType.NorrilinErrorUnknown;
			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener.didFailWithError(error.code, error.message);
			}
		} catch (JSONException e) {
			// After the error listener is notified, the parse failure is thrown again as
			// IllegalStateException to whoever delivered the network response.
			this.licenseDetails = null;
			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener.didFailWithError(ErrorType.NorrilinErrorUnknown, e.getMessage());
			}
			throw new IllegalStateException("Error parsing the response from web server.", e);
		} 
	}

	/**
	 * The checks run in a fixed order: valid key, then activated key, then enabled account. Only
	 * the first failure is reported, with ErrorType's code (9 for an invalid key, 10 for a key that
	 * is not activated, 11 for a disabled account), and the caller must stop when this returns false.
	 */
	private boolean isLicenseUsable() {
		// Reads only the stored licenseDetails and starts no request, so it reflects the last
		// validation response.
		if (false == isLicenseKeyValid()) {
			String msg = "Invalid License Key";
			Utils.appendLog(logTag, msg);

			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener.didFailWithError(ErrorType.NorrilinErrorInvalidLicenseKey, msg);
			}
			return false;
		}

		if (false == isLicenseKeyActivated()) {
			String msg = "License Key is not Activated";
			Utils.appendLog(logTag, msg);

			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener.didFailWithError(ErrorType.NorrilinErrorInactiveLicenseKey, msg);
			}
			return false;
		}

		if (false == isAccountEnabled()) {
			String msg = "Account disabled.";
			Utils.appendLog(logTag, msg);

			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener.didFailWithError(ErrorType.NorrilinErrorAccountDisabled, msg);
			}
			return false;
		}

		return true;
	}

	private void checkNetworkConnection() {
		// The check is skipped when no context is set. It only reports and returns nothing, so
		// callers carry on whether or not a network is available.
		if (this.contextActivity != null && false == Utils.isNetworkAvailable(this.contextActivity)) {
			String msg = "Internet connection appears to be offline. Please check your network settings.";
			Utils.appendLog(logTag, msg);

			if (this.norrilinErrorListener != null) {
				this.norrilinErrorListener.didFailWithError(ErrorType.NorrilinErrorCouldNotReachServer, msg);
			}
		}
	}

	private boolean isAccountEnabled() {
		// No stored details counts as a disabled account.
		if (null != this.licenseDetails
				&& this.licenseDetails.accountStatus()) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the response codes of the web service for the current card type.
	 * @return the error to report, or null if the response has no error
	 */
	private CodeMessageValue parseWebResponse(String jsonString) {
		// Numeric codes arrive as strings, and an empty string counts as 0. Example: a driver's
		// license response with ResponseCodeAuthorization "" and WebResponseCode "" gives 0 and 0.
		// The authorization check (< 0) passes, but 0 < 1 fails the web code check, and the
		// WebResponseDescription is returned as NorrilinErrorWebResponse.
		try {
			JSONObject jsonResponse = new JSONObject(jsonString);			
			if (CardType.DRIVERS_LICENSE == this.cardType) {
				String strVal = jsonResponse.getString("ResponseCodeAuthorization");
				int numberResponseCodeAuthorization = 0;
				if (false == strVal.isEmpty()) {
					numberResponseCodeAuthorization = Integer.parseInt(strVal);
				}
				strVal = jsonResponse.getString("WebResponseCode");
				int numberWebResponseCode = 0;
				if (false == strVal.isEmpty()) {
					numberWebResponseCode = Integer.parseInt(strVal);
				}
				int numberResponseCodeProcBarcode = 0;
				// The barcode code is read only for US and Canadian cards and stays 0 for other
				// regions, which passes its check.
				if (Region.REGION_UNITED_STATES == this.region || Region.REGION_CANADA == this.region) {
				    strVal = jsonResponse.getString("ResponseCodeProcBarcode");
					if (false == strVal.isEmpty()) {
						numberResponseCodeProcBarcode = Integer.parseInt(strVal);
					}
				}
				
				// The state codes are checked when no barcode result has been recorded or when the
				// card is from neither the US nor Canada.
				if (pdf417Result == "NA" || (Region.REGION_UNITED_STATES != this.region && Region.REGION_CANADA != this.region)) {
					strVal = jsonResponse.getString("ResponseCodeAutoDetectState");
					int numberResponseCodeAutoDetectState = 0;
					if (false == strVal.isEmpty()) {
						numberResponseCodeAutoDetectState = Integer.parseInt(strVal);
					}
					strVal = jsonResponse.getString("ResponseCodeProcState");
					int numberResponseCodeProcState = 0;
					if (false == strVal.isEmpty()) {
						numberResponseCodeProcState = Integer.parseInt(strVal);
					}
					
					// The first failing check decides the error, in this order: auto-detected
					// state, state processing, barcode, authorization, web response code.
					if (numberResponseCodeAutoDetectState < 0) {
						return new CodeMessageValue(jsonResponse.getString("ResponseCodeAutoDetectStateDesc"), ErrorType.NorrilinErrorAutoDetectState);
					}
					else if (numberResponseCodeProcState < 0) {
						return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcStateDesc"), ErrorType.NorrilinErrorUnableToProcess);
					}
				}
				
				if (numberResponseCodeProcBarcode < 0) {
					// The barcode error carries the ResponseCodeProcBarcode value itself as its
					// message, not a description field.
					return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcBarcode"), ErrorType.NorrilinErrorUnableToProcess);
				}
				else if (numberResponseCodeAuthorization < 0) {
					return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), ErrorType.NorrilinErrorUnableToAuthenticate);
				}
				else if (numberWebResponseCode < 1) {
					return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"), ErrorType.NorrilinErrorWebResponse);
				}
			}
			else if (CardType.MEDICAL_INSURANCE == this.cardType) {
				// For insurance cards the checks run in this order: authorization, card
				// processing, then web response code below 1.
				String strVal = jsonResponse.getString("ResponseCodeAuthorization");
				int numberResponseCodeAuthorization = 0;
				if (false == strVal.isEmpty()) {
					numberResponseCodeAuthorization = Integer.parseInt(strVal);
				}
				strVal = jsonResponse.getString("ResponseCodeProcMedicalCard");
				int numberResponseCodeProcMedicalCard = 0;
				if (false == strVal.isEmpty()) {
					numberResponseCodeProcMedicalCard = Integer.parseInt(strVal);
				}
				strVal = jsonResponse.getString("WebResponseCode");
				int numberWebResponseCode = 0;
				if (false == strVal.isEmpty()) {
					numberWebResponseCode = Integer.parseInt(strVal);
				}
				
				if (numberResponseCodeAuthorization < 0) {
					return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), ErrorType.NorrilinErrorUnableToAuthenticate);
				}
				else if (numberResponseCodeProcMedicalCard < 0) {
					return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcMedicalCardDesc"), ErrorType.NorrilinErrorUnableToProcess);
				}
				else if (numberWebResponseCode < 1) {
					return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"), ErrorType.NorrilinErrorWebResponse);
				}
			}
			else if (CardType.PASSPORT == this.cardType) {
				// Passports use the same order as insurance cards, with the passport processing
				// code in the middle.
				String strVal = jsonResponse.getString("ResponseCodeAuthorization");
				int numberResponseCodeAuthorization = 0;
				if (false == strVal.isEmpty()) {
					numberResponseCodeAuthorization = Integer.parseInt(strVal);
				}
				strVal = jsonResponse.getString("ResponseCodeProcPassport");
				int numberResponseCodeProcPassport = 0;
				if (false == strVal.isEmpty()) {
					numberResponseCodeProcPassport = Integer.parseInt(strVal);
				}
				strVal = jsonResponse.getString("WebResponseCode");
				int numberWebResponseCode = 0;
				if (false == strVal.isEmpty()) {
					numberWebResponseCode = Integer.parseInt(strVal);
				}
				
				if (numberResponseCodeAuthorization < 0) {
					return new CodeMessageValue(jsonResponse.getString("ResponseMessageAuthorization"), ErrorType.NorrilinErrorUnableToAuthenticate);
				}
				else if (numberResponseCodeProcPassport < 0) {
					return new CodeMessageValue(jsonResponse.getString("ResponseCodeProcPassportDesc"), ErrorType.NorrilinErrorUnableToProcess);
				}
				else if (numberWebResponseCode < 1) {
					return new CodeMessageValue(jsonResponse.getString("WebResponseDescription"), ErrorType.NorrilinErrorWebResponse);
				}
			}
		} catch (Exception e) {
			Utils.appendLog(logTag, e.getMessage());
			return new CodeMessageValue(e.getMessage(), ErrorType.NorrilinErrorUnknown);
		}
		
		// Null means no error was found. This includes card types that match none of the three
		// branches.
		return null;
	}
	
	// codes 0, 3, 4 and 5 are failures, every other code counts as success
	private boolean isSuccessCode(int code) {
		// The code is the one the network task passed to its listener, compared with four
		// ErrorType constants. Any other value makes the caller parse the body as JSON.
		boolean retVal = false;
		switch (code) {
		case ErrorType.NorrilinErrorCouldNotReachServer:
		case ErrorType.NorrilinErrorInternalServerError:
		case ErrorType.NorrilinErrorUnknown:
		case ErrorType.NorrilinErrorTimedOut:
			retVal = false;
			break;
		default:
			retVal = true;
			break;
		}
		return retVal;
	}
	
	/**
	 * This holds an error message and its code as reported to NorrilinErrorListener.
	 */
	private static class CodeMessageValue {
		/**
		 * The fields are public and changed in place by the result handlers after construction.
		 */
		public String message = "";
		public int code = 0;
		public CodeMessageValue() {}
		public CodeMessageValue(String message, int code) {
			this.message = message;
			this.code = code;
		}
	}

	private boolean isLicenseKeyValid() {
		boolean retVal = false;
		try {
			// The authorization code is parsed as a float, and 0 or more is valid. Example: "0"
			// and "2" are valid, "-1" is not, and "" or "abc" throw NumberFormatException, which
			// is caught, so the result stays false.
			retVal = (null != this.licenseDetails && Float.parseFloat(this.licenseDetails.getResponseCodeAuthorization()) >= 0);
		}catch (NumberFormatException e){}
		return retVal;
	}

	private boolean isLicenseKeyActivated() {
		// Missing details count as not activated.
		if (null != this.licenseDetails && this.licenseDetails.isLicenseKeyActivated()) {
			return true;
		}
		return false;
	}
	
	private Boolean isCamera2Supported(Activity activity) {
		// Camera2 is considered only from API 21 on, and earlier versions always get the legacy
		// camera activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// One device model is excluded by its model string and always gets the legacy camera
			// activity.
			if(Build.MODEL.equals("Nexus 9")) {
				return false;
			}

			CameraManager manager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);				
			try {
				String[] cameraIds = manager.getCameraIdList();
				// Cameras are checked in the order the system lists them, and the first non-front
				// camera at FULL level returns true.
				for (String cameraId : cameraIds) {
					CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

					// skip front-facing cameras
					Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
					if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
						continue;
					}

					// The test is equality with FULL, so any other reported level is logged and
					// the loop moves on to the next camera.
					Integer deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

					// camera2 is used only with full hardware support
					if (deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
						return true;
					}
					Utils.appendLog("Img", "INFO_SUPPORTED_HARDWARE_LEVEL " + characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
				}
			} catch (CameraAccessException e) {
				// An access failure is printed and treated as no Camera2 support, so the legacy
				// camera activity is used.
				e.printStackTrace();
			} 

			return false;
		}
		return false;
	}
}
