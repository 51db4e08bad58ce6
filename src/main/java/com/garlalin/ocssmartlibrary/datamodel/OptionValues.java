/*
 * Encodes the opening and closing permissions of a configuration frame as one option number.
 * getValues is the only way to build an instance, and OptionFrame reads the number through the
 * package-private getOption.
 */
package com.garlalin.ocssmartlibrary.datamodel;

public class OptionValues {

    /**
     * Fixed 4-byte values that OptionFrame writes for options 1, 2 and 3. These placeholders
     * differ only in the last byte, the option number.
     */
    public static final byte[] FIRST_OPTION_VALUE = new byte[]{0x00, 0x00, 0x00, 0x01};
    public static final byte[] SECOND_OPTION_VALUE = new byte[]{0x00, 0x00, 0x00, 0x02};
    public static final byte[] THIRD_OPTION_VALUE = new byte[]{0x00, 0x00, 0x00, 0x03};

    private final byte option;

    private OptionValues(byte option) {
        this.option = option;
    }

    /**
     * The option a configuration frame carries: bit 0 allows opening and bit 1 allows closing, so
     * opening alone is option 1, closing alone 2 and both 3. Neither gives 0, which OptionFrame
     * does not write.
     */
    public static OptionValues getValues(boolean allowOpening, boolean allowClosing) {
        // Opening and closing both allowed gives 1 | 2 = 3; closing alone gives 0 | 2 = 2.
        return new OptionValues((byte) ((allowOpening ? 1 : 0) | (allowClosing ? 2 : 0)));
    }

    /**
     * The option number, 1 to 3, that OptionFrame takes.
     */
    byte getOption() {
        return option;
    }
}
