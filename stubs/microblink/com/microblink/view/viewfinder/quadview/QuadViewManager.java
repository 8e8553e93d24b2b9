/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.view.viewfinder.quadview;

import com.microblink.detectors.quad.QuadDetectorResult;

/**
 * Moves the quadrilateral that shows where the barcode was detected.
 */
public class QuadViewManager {
    private final QuadViewPreset preset;
    private QuadDetectorResult position;

    QuadViewManager(QuadViewPreset preset) {
        this.preset = preset;
    }

    public void animateQuadToDefaultPosition() {
        position = null;
    }

    public void animateQuadToDetectionPosition(QuadDetectorResult detection) {
        // This is only stored here, while the SDK animates it.
        position = detection;
    }
}
