/*
 * Wraps the bytes decoded from a hex string as the payload of a type 9 frame.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

class HexCommand extends BaseFrame {

    HexCommand(String hex){

        buildFrame((byte) 9, BinaryHelper.fromHexToBytes(hex));

    }

}
