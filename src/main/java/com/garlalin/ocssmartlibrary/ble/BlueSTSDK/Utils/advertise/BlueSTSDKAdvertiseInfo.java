/*
 * Parses raw advertising bytes into a lock description. parse walks the length-type-data
 * structures, keeps the last name and manufacturer data found, and returns null for any advertiser
 * whose name is neither the lock name nor the loader name. A lock must carry at least 16 bytes of
 * manufacturer data, which are read at fixed offsets; a loader without them keeps the zero
 * defaults. Manager uses a null result to skip the advertiser.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise;

import androidx.annotation.Nullable;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * What an OCS lock advertises. The local name is "OCS_L" (lock application) or "OCS_OTA" (OTA
 * loader); the manufacturer data, after its 2-byte company id, holds board type (1), lock number
 * (3, big-endian), lock group (1), lock status (1), battery (1), app version (3), wireless stack
 * version (3) and config mode (1).
 */
public class BlueSTSDKAdvertiseInfo {
    private static final String LOCK_NAME = "OCS_L";
    private static final String OTA_NAME = "OCS_OTA";
    private static final int TYPE_SHORT_NAME = 0x08;
    private static final int TYPE_COMPLETE_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;
    /**
     * Two company id bytes plus 14 bytes of lock fields, at indexes 2 to 15.
     */
    private static final int MANUFACTURER_DATA_LENGTH = 2 + 14;

    private String name = LOCK_NAME;
    private Node.Type boardType = Node.Type.GENERIC;
    private byte[] lockNum = new byte[3];
    private byte lockGroup;
    private byte lockStatus;
    private byte batLevel;
    private byte[] fwAppVersion = new byte[3];
    private byte[] wStackVersion = new byte[3];
    private int configMode;

    /**
     * For a lock known only by its address: an "OCS_L" lock with every value zero.
     */
    public BlueSTSDKAdvertiseInfo() {
    }

    /**
     * @param advertise the raw advertising data, a list of [length, type, data] structures
     * @return the lock's advertise info, or null when the advertiser is no OCS lock or loader
     */
    @Nullable
    public static BlueSTSDKAdvertiseInfo parse(@Nullable byte[] advertise) {
        if (advertise == null) return null;
        String name = null;
        byte[] manufacturer = null;
        int i = 0;
        // A zero length byte ends the walk, as in zero-padded advertising data.
        while (i < advertise.length && advertise[i] != 0) {
            int length = advertise[i] & 0xFF;
            // A structure that runs past the array end rejects the whole advertisement. Example: a
            // 5-byte array starting with length 5 needs 0 + 1 + 5 = 6 bytes, so the result is
            // null.
            if (i + 1 + length > advertise.length) return null;
            int type = advertise[i + 1] & 0xFF;
            // The data runs from after the type byte to the structure's end, so a length of 1
            // gives an empty array.
            byte[] data = Arrays.copyOfRange(advertise, i + 2, i + 1 + length);
            if (type == TYPE_COMPLETE_NAME || type == TYPE_SHORT_NAME)
                name = new String(data, StandardCharsets.US_ASCII);
            else if (type == TYPE_MANUFACTURER_DATA)
                manufacturer = data;
            // length counts the type byte and the data but not itself, hence length + 1.
            i += length + 1;
        }
        // An exact match is required, so a name with extra characters or a different case is not
        // taken as an OCS device.
        if (!LOCK_NAME.equals(name) && !OTA_NAME.equals(name)) return null;

        BlueSTSDKAdvertiseInfo info = new BlueSTSDKAdvertiseInfo();
        info.name = name;
        // Bytes beyond the first 16 are ignored.
        if (manufacturer != null && manufacturer.length >= MANUFACTURER_DATA_LENGTH) {
            info.boardType = Node.Type.fromCode(manufacturer[2]);
            // The three big-endian bytes are kept as they are; turning them into a number is left
            // to callers.
            info.lockNum = Arrays.copyOfRange(manufacturer, 3, 6);
            info.lockGroup = manufacturer[6];
            info.lockStatus = manufacturer[7];
            info.batLevel = manufacturer[8];
            info.fwAppVersion = Arrays.copyOfRange(manufacturer, 9, 12);
            info.wStackVersion = Arrays.copyOfRange(manufacturer, 12, 15);
            // Masked to 0..255 as an int, while the other single-byte fields stay signed bytes.
            info.configMode = manufacturer[15] & 0xFF;
        } else if (LOCK_NAME.equals(name)) {
            // A lock name without full manufacturer data is rejected, while a loader may have
            // none.
            return null;
        }
        return info;
    }

    public String getName() {
        return name;
    }

    public Node.Type getBoardType() {
        return boardType;
    }

    public byte[] getLockNum() {
        // Returns the internal array, so changes made by a caller change this info.
        return lockNum;
    }

    public byte getLockGroup() {
        return lockGroup;
    }

    public byte getLockStatus() {
        return lockStatus;
    }

    public byte getBatLevel() {
        return batLevel;
    }

    public byte[] getFwAppVersion() {
        return fwAppVersion;
    }

    public byte[] getWStackVersion() {
        return wStackVersion;
    }

    public int getConfigMode() {
        return configMode;
    }
}
