/*
 * Builds a type-1 frame: header, one lock number byte, then the complete ConfigureLockFrame bytes
 * including its own type and length.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class PairingFrame extends BaseFrame {

    PairingFrame(int lockNumber, ConfigureLockFrame configureLockFrame) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(getHeader());
            // write(int) keeps the low 8 bits: lock 300 is sent as 44.
            baos.write(lockNumber);
            baos.write(configureLockFrame.getFrame());
            buildFrame((byte) 1, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
