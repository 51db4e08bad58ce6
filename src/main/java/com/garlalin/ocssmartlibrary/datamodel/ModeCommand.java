package com.garlalin.ocssmartlibrary.datamodel;

class ModeCommand extends BaseFrame {

    ModeCommand(byte mode){
        switch (mode){
            case 1:
                buildFrame((byte) 3, new byte[]{(byte) 0x51, (byte) 0x00, (byte) 0x00});
                break;

            case 2:
                buildFrame((byte) 3, new byte[]{(byte) 0x52, (byte) 0x00, (byte) 0x00});
                break;
        }

    }
}
