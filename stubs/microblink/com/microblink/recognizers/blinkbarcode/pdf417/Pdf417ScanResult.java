/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.recognizers.blinkbarcode.pdf417;

import com.microblink.recognizers.BaseRecognitionResult;

/**
 * A PDF417 barcode read from a frame, as text.
 */
public class Pdf417ScanResult extends BaseRecognitionResult {
    private final String stringData;

    public Pdf417ScanResult(String stringData) {
        this.stringData = stringData;
    }

    public String getStringData() {
        return stringData;
    }
}
