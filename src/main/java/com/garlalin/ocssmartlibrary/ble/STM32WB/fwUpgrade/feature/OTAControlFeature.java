/*
 * Drives the OTA loader's control characteristic. startUpload and finishUpload build the command
 * bytes and pass them to writeData. extractData turns each one-byte notification into a Sample,
 * and the upload service compares its only value with UPLOAD_CONFIRMED.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.DeviceTimestampFeature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.Field;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.NumberConversion;

/**
 * Control characteristic of the OTA loader. Writes start an upload ([action, 3-byte base
 * address]) or finish it ([FINISHED]); the loader notifies one byte, UPLOAD_CONFIRMED once the
 * file is stored.
 */
public class OTAControlFeature extends DeviceTimestampFeature {
    public static final String FEATURE_NAME = "OTAControl";
    public static final byte ACTION_START_STACK = 0x01;
    public static final byte ACTION_START_APP = 0x02;
    public static final byte ACTION_FINISHED = 0x07;
    public static final int UPLOAD_CONFIRMED = 0x01;

    /**
     * One UInt8 field, the only value that a notification carries.
     */
    private static final Field CONTROL_FIELD =
            new Field(FEATURE_NAME, null, Field.Type.UInt8, 255, 0);

    public OTAControlFeature(Node n) {
        super(FEATURE_NAME, n, new Field[]{CONTROL_FIELD});
    }

    @Override
    protected ExtractResult extractData(long timestamp, byte[] data, int offset) {
        // Throws when no byte is left after offset; otherwise it reports 1 byte consumed.
        if (data.length - offset < 1)
            throw new IllegalArgumentException("There is no byte available to read");
        return new ExtractResult(new Sample(timestamp, new Number[]{NumberConversion.byteToUInt8(data, offset)}, getFieldsDesc()), 1);
    }

    /**
     * Starts an upload of the wireless stack or the application at the base address.
     */
    public boolean startUpload(boolean stack, long address) {
        // Only the low 24 bits of the address are sent, most significant byte first: 0x017000
        // gives 01 70 00 after the action byte, and any bits above 0xFFFFFF are lost.
        return writeData(new byte[]{stack ? ACTION_START_STACK : ACTION_START_APP,
                (byte) (address >> 16), (byte) (address >> 8), (byte) address});
    }

    /**
     * Tells the loader the whole file was sent.
     */
    public boolean finishUpload() {
        return writeData(new byte[]{ACTION_FINISHED});
    }
}
