package com.garlalin.ocssmartlibrary.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseInfo;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.util.ArrayList;
import java.util.List;

/** Licences made through EncryptManager, and the frames a lock would send. */
public final class Helpers {

    /** A level-3 licence; extra JSON members (",\"k\":v") may be appended. */
    public static ExtendedLicense extended(String masterCode, int codeLength, String extra) throws Exception {
        return ExtendedLicense.getLicense(EncryptManager.encryptToHex("{\"access_level\":3,\"id_license\":7,\"master_code\":\""
                + masterCode + "\",\"user_code_length\":" + codeLength + extra + "}"));
    }

    /** Splits hex into its type/length frames. */
    public static List<String> split(String hex) {
        List<String> frames = new ArrayList<>();
        while (!hex.isEmpty()) {
            int end = 4 + 2 * Integer.parseInt(hex.substring(2, 4), 16);
            frames.add(hex.substring(0, end));
            hex = hex.substring(end);
        }
        return frames;
    }

    /** Reference CRC-16/CCITT-FALSE. */
    public static int crc(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** One FE02 frame, last, holding the CRC of every byte before it. */
    public static void assertCrcFrame(String hex) {
        List<String> frames = split(hex);
        for (int i = 0; i < frames.size() - 1; i++) assertFalse(frames.get(i).startsWith("FE"));
        String last = frames.get(frames.size() - 1);
        byte[] bytes = BinaryHelper.fromHexToBytes(hex.substring(0, hex.length() - 4));
        assertEquals(String.format("FE02%04X", crc(bytes)), last);
    }

    /** A lock's event reply: lock frame (type 1 free, 2 dedicated) and event frame, code 1234. */
    public static String eventFrame(int lock, int lockType, int code) {
        return String.format("0104%02X%06X", lockType, lock)
                + String.format("081400000000650000000000000102030404%02X500000", code);
    }

    /** One entry of a read-configuration reply: header with lock number 42, option, payload. */
    public static String entry(int option, String payload) {
        String body = "020000002AFFFFFF" + String.format("%02X", option) + payload;
        return String.format("00%02X", body.length() / 2) + body;
    }

    public static String reply(String... entries) {
        String body = String.join("", entries);
        return String.format("09%02X", body.length() / 2) + body;
    }

    /** A lock known by its address only, as reconnectAndSendToNode builds it. */
    public static OcsLock lock() {
        return OcsLock.getOcsLockFromNode(new Node(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice("00:11:22:33:44:55"), 0, new BlueSTSDKAdvertiseInfo()));
    }
}
