/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.image;

import android.graphics.Bitmap;

/**
 * A camera frame.
 */
public class Image {
    private final Bitmap bitmap;

    public Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * A copy of the frame's pixels.
     */
    public Bitmap convertToBitmap() {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
