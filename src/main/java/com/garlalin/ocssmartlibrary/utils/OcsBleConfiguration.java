/*
 * Maps each lock characteristic UUID to the Feature subclass that handles it, and recognises lock
 * nodes by their advertised name. The map is filled once when the class loads, then wrapped
 * read-only, so every caller of getCharacteristicMapping shares one instance that cannot change.
 * isValidOCSDeviceNode is a separate check on a node and does not use the map.
 */
package com.garlalin.ocssmartlibrary.utils;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureReadPassHigh;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureReadPassLow;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureRx;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.RebootOTAModeFeature;
import com.garlalin.ocssmartlibrary.ocsSmartManager.LockSendCommu;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The characteristics of an OCS lock and the feature class each one gets.
 */
public class OcsBleConfiguration {
    /** notify: encrypted 18-byte reply chunks */
    private static final UUID RX_UUID = UUID.fromString("0c5a0002-4f43-534c-6f63-6b0000000000");
    /** write: encrypted 18-byte chunks to the lock */
    private static final UUID SEND_UUID = UUID.fromString("0c5a0003-4f43-534c-6f63-6b0000000000");
    /** read: high half of the password, encrypted with the device key */
    private static final UUID PASS_HIGH_UUID = UUID.fromString("0c5a0004-4f43-534c-6f63-6b0000000000");
    /** read: low half of the password, encrypted with the device key */
    private static final UUID PASS_LOW_UUID = UUID.fromString("0c5a0005-4f43-534c-6f63-6b0000000000");
    /** write: reboot into the OTA loader */
    private static final UUID REBOOT_OTA_UUID = UUID.fromString("0c5a0006-4f43-534c-6f63-6b0000000000");

    /**
     * Keyed by characteristic UUID. A UUID missing from the map gets null from get, so it has no
     * feature class here.
     */
    private static final Map<UUID, Class<? extends Feature>> CHARACTERISTIC_MAPPING;

    static {
        Map<UUID, Class<? extends Feature>> map = new HashMap<>();
        map.put(RX_UUID, FeatureRx.class);
        map.put(SEND_UUID, LockSendCommu.class);
        map.put(PASS_HIGH_UUID, FeatureReadPassHigh.class);
        map.put(PASS_LOW_UUID, FeatureReadPassLow.class);
        map.put(REBOOT_OTA_UUID, RebootOTAModeFeature.class);
        // After wrapping, put or remove on the shared map throws UnsupportedOperationException.
        // The HashMap behind it is held only by this local variable.
        CHARACTERISTIC_MAPPING = Collections.unmodifiableMap(map);
    }

    public static Map<UUID, Class<? extends Feature>> getCharacteristicMapping() {
        // The same read-only instance every time, not a copy.
        return CHARACTERISTIC_MAPPING;
    }

    /**
     * @return true for a node advertising the lock application, "OCS_L"
     */
    public static boolean isValidOCSDeviceNode(Node node) {
        // The checks short-circuit, so a null node or missing advertising info gives false instead
        // of throwing. Calling equals on the literal also copes with a null name, and the match is
        // exact and case-sensitive.
        return node != null && node.getAdvertiseInfo() != null
                && "OCS_L".equals(node.getAdvertiseInfo().getName());
    }
}
