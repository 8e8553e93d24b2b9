package com.norrilin.mobilesdk.util;

/**
 * Receives the response of a request task: its text and the task's result code.
 */
public interface NetworkListener {
	void onNetworkResponse(String result, int code);
}
