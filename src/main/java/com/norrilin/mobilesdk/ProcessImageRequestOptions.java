package com.norrilin.mobilesdk;

/**
 * The options for process image capture.
 * 
 */
public class ProcessImageRequestOptions {
	public int norrilinCardType;
	public boolean faceDetec;
	public boolean signDetec;
	public int iRegion;
	public int DPI;
	public int stateID;
	public boolean autoDetectState;
	public boolean reformatImage;
	public int reformatImageColor;
	public boolean cropImage;
	public int imageSource;

	/**
	 * Process image request option static instance.
	 */
	private static ProcessImageRequestOptions instance = new ProcessImageRequestOptions();

	/**
	 * Factory method to return the shared object, reset to its defaults.
	 * 
	 * @return the ProcessImageRequestOptions instance.
	 */
	public static ProcessImageRequestOptions getInstance() {
		// instance is set at class load and never cleared, so this branch only guards against
		// that.
		if (instance == null) {
			instance = new ProcessImageRequestOptions();
		}
		// Every call resets the one shared object, wiping settings another caller made on it
		// earlier.
		instance.init();

		return instance;
	}

	/**
	 * Default init method. Initialize all options.
	 */
	public void init() {

		norrilinCardType = CardType.DRIVERS_LICENSE;

		faceDetec = true;
		signDetec = true;
		iRegion = Region.REGION_UNITED_STATES;
		DPI = 150;
		// -1 leaves the state unset, with autoDetectState turned on below.
		stateID = -1;
		autoDetectState = true;
		reformatImage = false;
		reformatImageColor = 0;
		imageSource = 101;
		cropImage = false;
	}
}
