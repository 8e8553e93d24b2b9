package com.norrilin.mobilesdk.detect;

/**
 * Marks the camera 1 card capture screens.
 */
public interface CameraCardDetectBase {
}
