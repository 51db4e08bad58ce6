/*
 * Reports a sent frame's result bytes, or that sending failed.
 */
package com.garlalin.ocssmartlibrary.callbacks;

public interface OnFrameSent {
    void OnFrameSentDone(byte[] result);
    void OnFrameSentError();
}
