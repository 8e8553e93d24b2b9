/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.recognition;

public class InvalidLicenceKeyException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidLicenceKeyException(String message) {
        super(message);
    }
}
