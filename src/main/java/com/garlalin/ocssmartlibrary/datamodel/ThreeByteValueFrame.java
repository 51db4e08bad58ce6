/*
 * Builds a type-5 frame of the header followed by lockNumber as three bytes, converted to hex text
 * by fromIntToHex3Bytes and back to bytes.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ThreeByteValueFrame extends BaseFrame {

    ThreeByteValueFrame(int lockNumber) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(getHeader());
            baos.write(BinaryHelper.fromHexToBytes(BinaryHelper.fromIntToHex3Bytes(lockNumber)));
            buildFrame((byte) 5, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
