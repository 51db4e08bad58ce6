/*
 * Builds a type 100 frame whose payload is the inherited header, byte 4, and the option byte. For
 * options 22, 19 and 13 one extra value byte follows.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class OptionCommand extends BaseFrame {

    OptionCommand(byte option){
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(getHeader());
            baos.write(4);
            baos.write(option);
            // Other options add no trailing byte. For example, option 19 gives the header, then
            // 04, 13, 64 in hex.
            switch (option){
                case 22:
                    baos.write(5);
                    break;
                case 19:
                    baos.write(100);
                    break;
                case 13:
                    baos.write(1);
                    break;
            }
            buildFrame((byte) 100, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
