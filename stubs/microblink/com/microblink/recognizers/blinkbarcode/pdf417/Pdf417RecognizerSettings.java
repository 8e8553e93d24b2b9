/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.recognizers.blinkbarcode.pdf417;

import android.os.Parcel;
import android.os.Parcelable;

import com.microblink.recognizers.settings.RecognizerSettings;

public class Pdf417RecognizerSettings extends RecognizerSettings {
    private boolean nullQuietZoneAllowed;

    public Pdf417RecognizerSettings() {
    }

    /**
     * Whether barcodes without a blank margin around them are read.
     */
    public void setNullQuietZoneAllowed(boolean allowed) {
        nullQuietZoneAllowed = allowed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(nullQuietZoneAllowed ? 1 : 0);
    }

    public static final Parcelable.Creator<Pdf417RecognizerSettings> CREATOR = new Parcelable.Creator<Pdf417RecognizerSettings>() {
        @Override
        public Pdf417RecognizerSettings createFromParcel(Parcel source) {
            Pdf417RecognizerSettings settings = new Pdf417RecognizerSettings();
            settings.nullQuietZoneAllowed = source.readInt() == 1;
            return settings;
        }

        @Override
        public Pdf417RecognizerSettings[] newArray(int size) {
            return new Pdf417RecognizerSettings[size];
        }
    };
}
