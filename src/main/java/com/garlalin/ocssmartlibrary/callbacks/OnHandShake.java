/*
 * Reports a completed handshake with its session id and node, or a failure.
 */
package com.garlalin.ocssmartlibrary.callbacks;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

public interface OnHandShake {
    void OnHandShakeDone(byte[] sessionId, Node node);
    void OnHandShakeError(Node node);
}
