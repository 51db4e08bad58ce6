/*
 * Shared frame building: subclass constructors start their payload with getHeader, then call
 * buildFrame, which stores the wrapped bytes in frame for getFrame and getFrameHex.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

abstract class BaseFrame {
    byte[] frame;
    /**
     * getHeader copies this each time it runs, so setFrameType only affects headers built later;
     * during subclass construction it is still 0.
     */
    byte frameType = 0x00;
    final byte[] address;

    BaseFrame() {
        address = new byte[6];
        address[0] = 0x00;
        address[1] = 0x00;
        address[2] = 0x00;
        address[3] = (byte) 0xFF;
        address[4] = (byte) 0xFF;
        address[5] = (byte) 0xFF;
    }

    void buildFrame(byte type, byte[] fields) {
        // Yields [type][low 8 bits of length][fields]: 14 field bytes give a 16-byte frame with 14
        // in byte 1.
        frame = new byte[fields.length + 2];
        frame[0] = type;
        frame[1] = (byte) fields.length;
        System.arraycopy(fields, 0, frame, 2, fields.length);
    }

    String getFrameHex() {
        if (frame != null) return BinaryHelper.fromBytesToHex(frame);
        return "";
    }

    byte[] getFrame() {
        return frame;
    }

    void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    byte[] getHeader() {
        //0 es stx, 1 es el frametype, 2,3,4,5,6,7 es addr
        byte[] header = new byte[address.length + 2];
        header[0] = 2;
        header[1] = frameType;
        for (int i = 0; i < address.length; i++) {
            header[i + 2] = address[i];
        }
        return header;
    }
}
