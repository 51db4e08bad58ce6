/*
 * Holds two fixed four-byte buzzer payloads, on and off, and a buzzer flag byte.
 */
package com.garlalin.ocssmartlibrary.datamodel;

public abstract class Buzzer {

    public static final byte[] BUZZER_ON_VALUE = new byte[]{0x00, 0x00, 0x07, 0x00};
    public static final byte[] BUZZER_OFF_VALUE = new byte[]{0x00, 0x00, 0x05, 0x00};
    public static final byte BUZZER_FLAG = 0x04;

}
