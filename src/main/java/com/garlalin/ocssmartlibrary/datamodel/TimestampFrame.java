/*
 * Builds a type-7 frame of the header and a 4-byte timestamp; PublicConfiguration reads type-7
 * records as the lock clock in seconds.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class TimestampFrame extends BaseFrame {

    TimestampFrame(long timestamp) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(getHeader());
            baos.write(BinaryHelper.fromHexToBytes(BinaryHelper.fromLongToHex4Bytes(timestamp)));
            buildFrame((byte) 7, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
