/*
 * Holds four fixed four-byte LED payloads and an LED flag byte. The int type codes 0 to 3 share
 * their names with those payloads.
 */
package com.garlalin.ocssmartlibrary.datamodel;

public abstract class Led {

    public static final byte[] LED_OFF_VALUE = new byte[]{0x00, 0x00, 0x07, 0x20};
    public static final byte[] LED_ON_900_MILLIS_VALUE = new byte[]{0x5A, 0x5A, 0x07, 0x3F};
    public static final byte[] LED_ON_2_SECONDS_VALUE = new byte[]{(byte) 0xC8, (byte) 0xC8, 0x07, 0x3F};
    public static final byte[] LED_ON_VALUE = new byte[]{0x00, 0x00, 0x07, 0x3F};
    public static final byte LED_FLAG = 0x03;

    public static final int LED_OFF_TYPE = 3;
    public static final int LED_ON_TYPE = 2;
    public static final int LED_ON_900_MILLIS_TYPE = 1;
    public static final int LED_ON_2_SECONDS_TYPE = 0;
}
