/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.metadata;

/**
 * Which metadata the view reports to its MetadataListener.
 */
public class MetadataSettings {
    private boolean detectionMetadataAllowed;
    private ImageMetadataSettings imageMetadataSettings = new ImageMetadataSettings();

    public void setDetectionMetadataAllowed(boolean allowed) {
        detectionMetadataAllowed = allowed;
    }

    public void setImageMetadataSettings(ImageMetadataSettings settings) {
        imageMetadataSettings = settings;
    }

    public static class ImageMetadataSettings {
        private boolean successfulScanFrameEnabled;

        public void setSuccessfulScanFrameEnabled(boolean enabled) {
            successfulScanFrameEnabled = enabled;
        }
    }
}
