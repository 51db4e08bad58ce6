/*
 * Packs a command type and two payload bytes, in that order, into a type 10 frame.
 */
package com.garlalin.ocssmartlibrary.datamodel;

class TripleByteCommand extends BaseFrame {

    TripleByteCommand(byte commandType, byte payload1, byte payload2){

        buildFrame((byte) 10, new byte[]{commandType, payload1, payload2});

    }

}
