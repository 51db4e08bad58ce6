/*
 * Helpers for reading values from received byte arrays; the only one turns a signed Java byte into
 * its unsigned value.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils;

/**
 * Reads numbers out of the byte arrays a node receives.
 */
public class NumberConversion {

    /**
     * @return the byte at index as an unsigned value, 0..255
     */
    public static short byteToUInt8(byte[] data, int index) {
        // Example: byte 0xF0 is -16 in Java, and masking with 0xFF gives 240. An index out of
        // range throws ArrayIndexOutOfBoundsException.
        return (short) (data[index] & 0xFF);
    }
}
