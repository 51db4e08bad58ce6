/*
 * Builds a type 0 frame whose payload is exactly the bytes that getBytesFromCodeString returns for
 * code.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class StringCommand extends BaseFrame {

    StringCommand(String code){
        try {
            // write(byte[]) is inherited from OutputStream and declares IOException, which is why
            // the try is needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(BinaryHelper.getBytesFromCodeString(code));
            buildFrame((byte) 0, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
