package com.norrilin.mobilesdk;

/**
 * Receives the errors of the SDK, with a code of {@link ErrorType}.
 */
public interface NorrilinErrorListener {
	/**
	 * The tests record each call as "error <code> <message>", for example "error 9 Invalid License
	 * Key".
	 */
	void didFailWithError(int code, String message);
}
