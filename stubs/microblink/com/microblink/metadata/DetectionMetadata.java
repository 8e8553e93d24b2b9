/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.metadata;

import com.microblink.detectors.DetectorResult;

public class DetectionMetadata extends Metadata {
    private final DetectorResult detectionResult;

    public DetectionMetadata(DetectorResult detectionResult) {
        this.detectionResult = detectionResult;
    }

    public DetectorResult getDetectionResult() {
        return detectionResult;
    }
}
