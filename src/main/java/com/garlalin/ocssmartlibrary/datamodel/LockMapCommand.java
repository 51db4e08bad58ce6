/*
 * Serializes free and dedicated lock ids into a type 1 frame, four bytes per lock: a marker byte,
 * then three id bytes. A free id of 0 is written as UNUSED_SLOT.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class LockMapCommand extends BaseFrame {

    LockMapCommand(int[] freeLocksArray, int [] dedicatedLockList){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for (int id : freeLocksArray){
                baos.write(4);
                if (id == 0){
                    baos.write(UNUSED_SLOT);
                } else {
                    baos.write(BinaryHelper.fromIntTo3Bytes(id));
                }
            }
            // Dedicated locks follow all free ones in array order, and id 0 is not replaced here.
            for (int id : dedicatedLockList){
                // write(int) keeps only the low 8 bits, so -124 goes out as 0x84, which is the
                // free marker 0x04 with the top bit set.
                baos.write(-124);
                baos.write(BinaryHelper.fromIntTo3Bytes(id));
            }
            buildFrame((byte) 1, baos.toByteArray());
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    static final byte[] UNUSED_SLOT = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

}
