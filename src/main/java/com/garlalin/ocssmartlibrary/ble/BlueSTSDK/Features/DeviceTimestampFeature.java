package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

public abstract class DeviceTimestampFeature extends Feature {


    /**
     * create a new feature
     *
     * @param name     feature name
     * @param n        node that will export this feature
     * @param dataDesc field inside the feature sample
     */
    public DeviceTimestampFeature(String name, Node n, @NonNull Field[] dataDesc) {
        super(name, n, dataDesc);
    }

    /**
     * The timestamp argument is ignored, so samples never carry a device-sent time. A dataOffset
     * below 2 hands the base parser a negative offset.
     */
    @Override
    protected int update_priv(long timestamp, byte[] data, int dataOffset) {
        //the sample gets the local time; the data starts two bytes before the given offset
        long registrationTimeInMsSinceEpoch = System.currentTimeMillis();//本地时间戳
        return super.update_priv(registrationTimeInMsSinceEpoch, data, dataOffset-2);

    }
}
