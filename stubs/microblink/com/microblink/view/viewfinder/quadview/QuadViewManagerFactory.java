/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.view.viewfinder.quadview;

import com.microblink.view.recognition.RecognizerView;

public class QuadViewManagerFactory {
    public static QuadViewManager createQuadViewFromPreset(RecognizerView view, QuadViewPreset preset) {
        return new QuadViewManager(preset);
    }
}
