/*
 * Turns a notification payload into one sample of sixteen unsigned byte values. The
 * DeviceTimestampFeature parent stamps it with the phone's local clock, not a device time.
 * extractData does all the decoding: it reads from the given offset and reports sixteen bytes
 * consumed.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.NumberConversion;

public class FeatureReadPassHigh extends DeviceTimestampFeature {
    /**
     * feature name
     */
    public static final String FEATURE_NAME = "FeatureReadCharsH";

    public static String FEATURE_UNIT;

    public static final short DATA_MAX = 255;

    public static final short DATA_MIN = 0;

    /**
     * value field
     */
    protected static final Field FEATURE_FIELD =
            new Field(FEATURE_NAME, null, Field.Type.UInt8, DATA_MAX, DATA_MIN);


    /**
     * create the feature
     *
     * @param n node that will export this feature
     */
    public FeatureReadPassHigh(Node n) {
        super(FEATURE_NAME, n, new Field[]{FEATURE_FIELD});
    }

    @Override
    protected ExtractResult extractData(long timestamp, byte[] data, int offset) {
        // At least sixteen bytes must remain from offset. A 20-byte array with offset 4 passes;
        // with offset 5 only 15 remain and it throws.
        if (data.length - offset < 16) {
            throw new IllegalArgumentException("There are no 6 bytes available to read" + offset);
        }

        Number[] values =new Number[16];

        for (int i = 0; i < 16; i++) {
            values[i] = NumberConversion.byteToUInt8(data, offset + i);
        }
        Sample s = new Sample(values, getFieldsDesc());
        // The 16 tells the caller how many bytes this sample used up.
        return new ExtractResult(s, 16);
    }


}
