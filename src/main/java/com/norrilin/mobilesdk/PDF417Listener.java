package com.norrilin.mobilesdk;

import com.norrilin.mobilesdk.detect.PDF417.CameraPDF417;

/**
 * PDF 417 listener.
 * 
 */
public interface PDF417Listener {
	/**
	 *  Listen on new PDF417 detection.
	 *  @param value the detected PDF417 data.
	 */
	void onDetected(CameraPDF417 value);
}
