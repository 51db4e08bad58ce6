/*
 * Builds the type-4 lock configuration frame. It starts with bytes 2 and 98 rather than getHeader,
 * then writes the master code, a first block of flags, operation time, four zero bytes and rent
 * time, the user code length marker and code, and a second block carrying occupy and the
 * expiration. PublicConfiguration reads a type-22 record in this same field order.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ConfigureLockFrame extends BaseFrame {
    ConfigureLockFrame(String masterCode, int userCodeLength, String userCode, boolean blockKeypad, boolean occupy, boolean automaticClosing, int operationTime, long expirationTimestamp, int rentTime, boolean freezeKeyboardOn) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(new byte[]{
                    2,
                    98
            });
            baos.write(BinaryHelper.getBytesFromCodeString(masterCode));

            // The first flags byte always writes false in occupy's position. Only the second flags
            // byte below carries occupy.
            baos.write(BinaryHelper.getByteFromBits(
                    false,
                    false,
                    false,
                    false,
                    blockKeypad,
                    false,
                    automaticClosing,
                    freezeKeyboardOn
            ));

            baos.write(BinaryHelper.fromIntTo1Byte(operationTime));

            baos.write(new byte[]{0, 0, 0, 0});
            // Next comes the length marker: for length 5 the text "51" read as hex is byte 0x51
            // (81), which PublicConfiguration maps back to 5.
            baos.write(BinaryHelper.fromIntTo2Bytes(rentTime));

            // The decimal digits of userCodeLength followed by "1" are read as hex text.
            baos.write(BinaryHelper.fromHexToBytes(userCodeLength + "1"));

            // A user code starting with "FF" is replaced entirely by getFFBytes(userCodeLength).
            if (userCode.startsWith("FF")) {
                // A null userCode throws NullPointerException, which escapes the constructor
                // because only IOException is caught.
                baos.write(BinaryHelper.getFFBytes(userCodeLength));
            } else {
                baos.write(BinaryHelper.getBytesFromCodeString(userCode));
            }

            // Flag positions 4..7 are the indices PublicConfiguration reads; occupy at index 5
            // decodes as FREE_LOCK.
            baos.write(BinaryHelper.getByteFromBits(
                    false,
                    false,
                    false,
                    false,
                    blockKeypad,
                    occupy,
                    automaticClosing,
                    freezeKeyboardOn
            ));

            baos.write(BinaryHelper.fromIntTo1Byte(operationTime));

            baos.write(BinaryHelper.fromIntTo4Bytes(expirationTimestamp));
            baos.write(BinaryHelper.fromIntTo2Bytes(rentTime));

            buildFrame((byte) 4, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
