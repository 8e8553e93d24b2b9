package com.norrilin.mobilesdk.util;

import android.util.Base64;

/**
 * Base64 text of the licence key for the Authorization header.
 */
public class Encoding {
	public static String encode(byte[] data) {
		// DEFAULT wraps the text at 76 characters and ends it with a newline.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
}
