/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.hardware;

public interface SuccessCallback {
    void onOperationDone(boolean success);
}
