package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

class HexCommand extends BaseFrame {

    HexCommand(String csv){

        buildFrame((byte) 9, BinaryHelper.fromHexToBytes(csv));

    }

}
