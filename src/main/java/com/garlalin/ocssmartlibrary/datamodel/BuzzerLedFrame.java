/*
 * Builds type-16 frames for either the buzzer or the LED: each constructor writes the header, a
 * value block picked by its argument, then Buzzer.BUZZER_FLAG or Led.LED_FLAG, and wraps the
 * result with buildFrame.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class BuzzerLedFrame extends BaseFrame {
    BuzzerLedFrame(boolean activateBuzzer) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(getHeader());
            //Encendemos para emitir sonido por buzzer
            if (activateBuzzer) {
                // These ON and OFF blocks are the arrays PublicConfiguration compares with bytes
                // 11..14 of a type-18 record.
                baos.write(Buzzer.BUZZER_ON_VALUE);
            } else {
                baos.write(Buzzer.BUZZER_OFF_VALUE);
            }
            baos.write(Buzzer.BUZZER_FLAG);
            buildFrame((byte) 16, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The four accepted values are the Led type constants, which PublicConfiguration also returns
     * from getLed.
     */
    BuzzerLedFrame(int ledValue) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(getHeader());
            // 4 modos
            switch (ledValue) {
                case Led.LED_ON_2_SECONDS_TYPE:
                    baos.write(Led.LED_ON_2_SECONDS_VALUE);
                    break;
                case Led.LED_ON_900_MILLIS_TYPE:
                    baos.write(Led.LED_ON_900_MILLIS_VALUE);
                    break;
                case Led.LED_ON_TYPE:
                    baos.write(Led.LED_ON_VALUE);
                    break;
                case Led.LED_OFF_TYPE:
                    baos.write(Led.LED_OFF_VALUE);
                    break;
                // An unknown ledValue writes no value block, so the frame carries only the header
                // and LED_FLAG.
                default:
                    break;
            }

            baos.write(Led.LED_FLAG);
            buildFrame((byte) 16, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
