/*
 * Callback that gets the camera and the captured picture's bytes.
 */
package com.norrilin.mobilesdk.detect;

import android.hardware.Camera;

public interface PictureTakenListener {
    void processPictureTaken(Camera c, byte[] data);
}
