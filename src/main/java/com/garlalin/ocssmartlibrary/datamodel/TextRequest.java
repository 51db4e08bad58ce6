/*
 * Nests a whole TextCommand frame, taken from getFrame, as the payload of a type 7 frame.
 */
package com.garlalin.ocssmartlibrary.datamodel;

class TextRequest extends BaseFrame {

    TextRequest(String input, byte mode){

        buildFrame((byte) 7, new TextCommand(input, mode).getFrame());

    }

    TextRequest(String input){

        buildFrame((byte) 7, new TextCommand(input).getFrame());

    }

    /**
     * Only 0, 1 and 2 pass. TextCommand maps any other mode to 0.
     */
    static boolean isValidMode(byte mode){
        return (mode == 1) || (mode == 2) || (mode == 0);
    }
}
