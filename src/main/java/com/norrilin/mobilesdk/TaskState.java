package com.norrilin.mobilesdk;

/**
 * States of the SDK's tasks: validation, activation, cropping and card processing.
 */
public enum TaskState {
	/**
	 * Refused and failed tasks also end in FINISHED, which is the state the tests wait for.
	 */
	NEVER_STARTED, RUNNING, FINISHED, CANCELED
}
