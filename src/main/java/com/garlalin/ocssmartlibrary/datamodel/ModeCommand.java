/*
 * Builds a type 3 frame whose first payload byte is 0x51 for mode 1 or 0x52 for mode 2. Any other
 * mode returns without calling buildFrame.
 */
package com.garlalin.ocssmartlibrary.datamodel;

class ModeCommand extends BaseFrame {

    ModeCommand(byte mode){
        switch (mode){
            case 1:
                buildFrame((byte) 3, new byte[]{0x51, 0x00, 0x00});
                break;

            case 2:
                buildFrame((byte) 3, new byte[]{0x52, 0x00, 0x00});
                break;
        }

    }
}
