/*
 * Builds a type-11 frame of the header and one of three OptionValues entries chosen by optionByte.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class OptionFrame extends BaseFrame {
    OptionFrame(byte optionByte) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(getHeader());
            if (optionByte == 1) {
                baos.write(OptionValues.FIRST_OPTION_VALUE);
            } else if (optionByte == 2) {
                baos.write(OptionValues.SECOND_OPTION_VALUE);
            } else if (optionByte == 3) {
                baos.write(OptionValues.THIRD_OPTION_VALUE);
            } else {
                // Any other value returns before buildFrame, leaving frame null, so getFrame gives
                // null and getFrameHex gives an empty string.
                return;
            }
            buildFrame((byte) 11, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
