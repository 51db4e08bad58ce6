package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Body of a type 4 frame that writes a lock configuration. It has no header, because PairingFrame
 * embeds it.
 */
class ConfigureLockFrame extends BaseFrame {
    ConfigureLockFrame(String masterCode, int lockNumber, String userCode, boolean flagA, boolean flagB, boolean flagC, int userLength, long expirationTimestamp, int rentTime, boolean flagD) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(new byte[]{
                    2,
                    98
            });
            baos.write(BinaryHelper.getBytesFromCodeString(masterCode));

            // The first flags byte always writes false in flagB's position. Only the second flags
            // byte below carries flagB.
            baos.write(BinaryHelper.getByteFromBits(
                    false,
                    false,
                    false,
                    false,
                    flagA,
                    false,
                    flagC,
                    flagD
            ));

            baos.write(BinaryHelper.fromIntTo1Byte(userLength));

            // These four zero bytes fill the slot where the second block carries
            // expirationTimestamp.
            baos.write(new byte[]{0, 0, 0, 0});
            baos.write(BinaryHelper.fromIntTo2Bytes(rentTime));

            // The decimal digits of lockNumber followed by "1" are read as hex text.
            baos.write(BinaryHelper.fromHexToBytes(lockNumber + "1"));

            // A user code starting with "FF" is replaced entirely by getFFBytes(lockNumber).
            if (userCode.startsWith("FF")) {
                baos.write(BinaryHelper.getFFBytes(lockNumber));
            } else {
                baos.write(BinaryHelper.getBytesFromCodeString(userCode));
            }

            baos.write(BinaryHelper.getByteFromBits(
                    false,
                    false,
                    false,
                    false,
                    flagA,
                    flagB,
                    flagC,
                    flagD
            ));

            baos.write(BinaryHelper.fromIntTo1Byte(userLength));

            baos.write(BinaryHelper.fromIntTo4Bytes(expirationTimestamp));
            baos.write(BinaryHelper.fromIntTo2Bytes(rentTime));

            buildFrame((byte) 4, baos.toByteArray());
        } catch (IOException e) {
            // If an IOException occurs, frame stays null.
            e.printStackTrace();
        }
    }
}
