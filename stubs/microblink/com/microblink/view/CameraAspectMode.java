/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.view;

/**
 * How the camera preview fills the view: whole (ASPECT_FIT) or cropped to fill it (ASPECT_FILL).
 */
public enum CameraAspectMode {
    ASPECT_FIT, ASPECT_FILL
}
