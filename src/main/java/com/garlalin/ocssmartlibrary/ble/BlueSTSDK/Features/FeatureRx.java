/*
 * Decodes a fixed-size rx payload of RX_CHAR_SIZE bytes into one sample holding one unsigned value
 * per byte. The DeviceTimestampFeature parent replaces the timestamp with local time before the
 * base update. extractData checks the length, converts each byte and reports the full block as
 * consumed.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.NumberConversion;

public class FeatureRx extends DeviceTimestampFeature {


    /**
     * feature name
     */
    public static final String FEATURE_NAME = "FeatureRX";

    public static String FEATURE_UNIT;

    /**
     * field name inside the rx sample
     */

    public static final String FEATURE_DATA_NAME = "FRxStatus";
    public static final short DATA_MAX = 255;

    public static final short DATA_MIN = 0;
    /**
     * One constant sets three things: the minimum length checked, how many values are built and
     * how many bytes are reported used.
     */
    public static final int RX_CHAR_SIZE = 18;

    /**
     * rx status field
     */
    protected static final Field FEATURERX_FILED =
            new Field(FEATURE_DATA_NAME, null, Field.Type.UInt8, DATA_MAX, DATA_MIN);


    /**
     * create rx feature
     *
     * @param n node that will export this feature
     */
    public FeatureRx(Node n) {
        super(FEATURE_NAME, n, new Field[]{FEATURERX_FILED});
    }

    @Override
    protected ExtractResult extractData(long timestamp, @NonNull byte[] data, int offset) {
        // With offset 2, the array must hold at least 20 bytes; with 19 it throws before any byte
        // is read.
        if (data.length - offset < RX_CHAR_SIZE) {
            throw new IllegalArgumentException("There are no " + RX_CHAR_SIZE + " bytes available to read");
        }

        Number[] values =new Number[RX_CHAR_SIZE];

        for (int i = 0; i < RX_CHAR_SIZE; i++) {
            values[i] = NumberConversion.byteToUInt8(data, offset + i);
        }
        Sample s = new Sample(values, getFieldsDesc());
        // Reporting all 18 bytes tells the caller where this sample's data ends.
        return new ExtractResult(s, RX_CHAR_SIZE);
    }


}
