/*
 * Builds the outgoing automatic-opening frame: header plus schedule bytes, wrapped with type 13,
 * the same type byte PublicConfiguration decodes as automatic opening.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class AutomaticOpeningFrame extends BaseFrame {

    AutomaticOpeningFrame(AutomaticOpening automaticOpening) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(getHeader());
            if (automaticOpening != null) {
                baos.write(automaticOpening.toBytes());
            } else {
                // A null schedule falls back to the bytes of createDefault.
                baos.write(AutomaticOpening.createDefault().toBytes());
            }
            buildFrame((byte) 13, baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
