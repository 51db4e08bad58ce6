/*
 * Carries the firmware file to the loader. The upload service passes each piece to upload, which
 * hands it to writeData together with a callback. extractData reads nothing.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.Field;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * Write-only characteristic of the OTA loader that takes the file's bytes.
 */
public class OTAFileUploadFeature extends Feature {
    public static final String FEATURE_NAME = "OTAFileUpload";

    public OTAFileUploadFeature(Node n) {
        super(FEATURE_NAME, n, new Field[]{});
    }

    @Override
    protected ExtractResult extractData(long timestamp, byte[] data, int dataOffset) {
        // A null sample with 0 bytes consumed, so any incoming data is ignored.
        return new ExtractResult(null, 0);
    }

    /**
     * Queues one piece of the file.
     *
     * @param onSent run once the piece is written
     */
    public boolean upload(byte[] chunk, Runnable onSent) {
        // The upload service keeps queueing pieces only while this returns true.
        return writeData(chunk, onSent);
    }
}
