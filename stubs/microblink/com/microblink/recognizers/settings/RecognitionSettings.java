/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.recognizers.settings;

/**
 * The recognizers a view runs on each frame.
 */
public class RecognitionSettings {
    private RecognizerSettings[] recognizerSettingsArray = new RecognizerSettings[0];

    public void setRecognizerSettingsArray(RecognizerSettings[] settings) {
        recognizerSettingsArray = settings;
    }
}
