/*
 * Builds a type 21 frame that carries text: the header, a one-byte length, then the bytes from
 * getBytesFromCodeString. The two-argument constructor sets the frame type to mode when
 * TextRequest.isValidMode accepts it (0, 1 or 2) and to 0 otherwise, so mode 5 becomes 0. The
 * one-argument form always uses 0.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class TextCommand extends BaseFrame {

    TextCommand(String input, byte mode){

        try{
            if (TextRequest.isValidMode(mode)) {
                // The frame type is stored before getHeader is read into the payload, and both
                // constructors keep this order.
                setFrameType(mode);
            }else{
                setFrameType((byte) 0);
            }
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            arrayOut.write(getHeader());
            // The length is input.length(), a count of UTF-16 chars, not of the bytes written
            // after it. A null input throws NullPointerException, which the catch does not handle.
            arrayOut.write(BinaryHelper.fromIntTo1Byte(input.length()));
            arrayOut.write(BinaryHelper.getBytesFromCodeString(input));
            buildFrame((byte) 21, arrayOut.toByteArray());
        } catch (IOException e){
            e.printStackTrace();
        }

    }

    TextCommand(String input){

        try{
            setFrameType((byte) 0);
            ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
            arrayOut.write(getHeader());
            arrayOut.write(BinaryHelper.fromIntTo1Byte(input.length()));
            arrayOut.write(BinaryHelper.getBytesFromCodeString(input));
            buildFrame((byte) 21, arrayOut.toByteArray());
        } catch (IOException e){
            e.printStackTrace();
        }

    }
}
