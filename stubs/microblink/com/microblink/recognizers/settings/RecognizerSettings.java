/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.recognizers.settings;

import android.os.Parcelable;

/**
 * The settings of one recognizer; they travel in an Intent.
 */
public abstract class RecognizerSettings implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
