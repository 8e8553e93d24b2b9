/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.detectors.quad;

import com.microblink.detectors.DetectorResult;

/**
 * A detection given by the four corners of a quadrilateral.
 */
public class QuadDetectorResult extends DetectorResult {
}
