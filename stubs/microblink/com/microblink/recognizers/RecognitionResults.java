/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.recognizers;

public class RecognitionResults {
    private final BaseRecognitionResult[] recognitionResults;

    public RecognitionResults(BaseRecognitionResult[] recognitionResults) {
        this.recognitionResults = recognitionResults;
    }

    public BaseRecognitionResult[] getRecognitionResults() {
        return recognitionResults;
    }
}
