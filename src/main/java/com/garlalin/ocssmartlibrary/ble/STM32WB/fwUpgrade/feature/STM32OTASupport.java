/*
 * Recognises the OTA loader that a lock reboots into and maps between the two addresses.
 * getOTAFeatures gives the table from characteristic UUID to Feature class for the loader.
 * isOTANode tells a loader from a lock by its advertised name. The two address helpers move the
 * last byte of a colon-separated address by one in either direction, wrapping within 00 to FF.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The OTA loader a lock reboots into: it advertises "OCS_OTA" at the lock's address with the last
 * byte one higher, and offers the characteristics of getOTAFeatures.
 */
public class STM32OTASupport {
    /** write: start (action, 3-byte base address) and finish commands; notify: upload confirmed */
    private static final UUID OTA_CONTROL_UUID = UUID.fromString("0c5a0011-4f43-534c-6f63-6b0000000000");
    /** write without response: the file's bytes */
    private static final UUID OTA_FILE_UPLOAD_UUID = UUID.fromString("0c5a0012-4f43-534c-6f63-6b0000000000");

    /**
     * Built once and wrapped as unmodifiable, so every caller of getOTAFeatures shares one table
     * that it cannot change.
     */
    private static final Map<UUID, Class<? extends Feature>> OTA_FEATURES;

    static {
        Map<UUID, Class<? extends Feature>> map = new HashMap<>();
        map.put(OTA_CONTROL_UUID, OTAControlFeature.class);
        map.put(OTA_FILE_UPLOAD_UUID, OTAFileUploadFeature.class);
        OTA_FEATURES = Collections.unmodifiableMap(map);
    }

    public static Map<UUID, Class<? extends Feature>> getOTAFeatures() {
        return OTA_FEATURES;
    }

    /**
     * @return true for a node advertising the OTA loader, "OCS_OTA"
     */
    public static boolean isOTANode(Node node) {
        // A node with no advertise info is never an OTA node, and the name must match exactly,
        // case included.
        return node.getAdvertiseInfo() != null && "OCS_OTA".equals(node.getAdvertiseInfo().getName());
    }

    /**
     * @return the address the lock's OTA loader advertises at: the last byte one higher
     */
    public static String getOtaAddressForNode(Node node) {
        return shiftLastByte(node.getTag(), 1);
    }

    /**
     * @return the address of the lock whose OTA loader this node is: the last byte one lower
     */
    public static String getFinalServiceMacForOtaNode(Node node) {
        return shiftLastByte(node.getTag(), -1);
    }

    /**
     * Parses the text after the last colon as hex, adds delta, keeps the low byte and writes it
     * back as two upper-case digits. So "…:FF" plus 1 gives "…:00", "…:00" minus 1 gives "…:FF",
     * and "…:1a" plus 1 gives "…:1B". The other bytes are copied unchanged. A tag with no colon is
     * parsed whole.
     */
    private static String shiftLastByte(String mac, int delta) {
        int split = mac.lastIndexOf(':') + 1;
        int last = (Integer.parseInt(mac.substring(split), 16) + delta) & 0xFF;
        return mac.substring(0, split) + String.format(Locale.ROOT, "%02X", last);
    }
}
