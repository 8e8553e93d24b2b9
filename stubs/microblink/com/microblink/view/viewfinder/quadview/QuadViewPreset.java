/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.view.viewfinder.quadview;

/**
 * Ready-made looks of the quadrilateral that shows a detection.
 */
public enum QuadViewPreset {
    DEFAULT_CORNERS_FROM_PDF417_SCAN_ACTIVITY
}
