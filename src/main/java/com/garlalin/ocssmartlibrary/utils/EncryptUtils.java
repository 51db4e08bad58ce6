/*
 * Holds the key state for an encrypted link with a lock and does its AES block work. The two
 * password halves arrive encrypted with the device key, and each decrypt call stores one half.
 * GenerateDynamicPassword XORs the halves into the session key, and PackIn18ChunksAndEncrypt uses
 * that key to turn a payload into 18-byte chunks. All of this state lives in one lazily created
 * shared instance. Both halves must therefore be set before the key is generated, and the key must
 * be generated before packing.
 */
package com.garlalin.ocssmartlibrary.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (16-byte blocks, ECB, no padding) for the link with a lock. The lock sends the two halves
 * of its password encrypted with the device key; the session key is derived from both halves, so
 * the lock can derive it too.
 */
public class EncryptUtils {

    // Placeholder: set the real 16-byte device AES key here.
    private static final byte[] DEVICE_KEY = new byte[16];
    /**
     * The AES block length; CHUNK_SIZE adds a 2-byte header to it.
     */
    private static final int BLOCK_SIZE = 16;
    private static final int CHUNK_SIZE = 18;

    private static EncryptUtils instance;

    private byte[] currentPassH = new byte[BLOCK_SIZE];
    private byte[] currentPassL = new byte[BLOCK_SIZE];
    private byte[] dynamicPass = new byte[BLOCK_SIZE];

    private EncryptUtils() {
    }

    public static EncryptUtils getInstance() {
        if (instance == null)
            instance = new EncryptUtils();
        return instance;
    }

    /**
     * @param s hex text, two digits a byte
     */
    public static byte[] hexStringToByteArray(String s) {
        // Works like BinaryHelper.fromHexToBytes: an odd last character is dropped.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Decrypts the high half of the lock's password with the device key and keeps it.
     */
    public void decripAndUpdCurrentPassH(byte[] encryptedHalf) {
        // The decrypted half replaces the previous one; the session key changes only when
        // GenerateDynamicPassword runs again.
        currentPassH = decrypt(encryptedHalf, DEVICE_KEY);
    }

    /**
     * Decrypts the low half of the lock's password with the device key and keeps it.
     */
    public void decripAndUpdCurrentPassL(byte[] encryptedHalf) {
        currentPassL = decrypt(encryptedHalf, DEVICE_KEY);
    }

    /**
     * Derives the session key from the two current password halves, byte by byte: high XOR low.
     */
    public void GenerateDynamicPassword() {
        byte[] pass = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            // XOR gives the same result in either order, so anyone holding both halves gets the
            // same key: bytes 0x5A and 0x0F give 0x55.
            pass[i] = (byte) (currentPassH[i] ^ currentPassL[i]);
        }
        dynamicPass = pass;
    }

    public byte[] getDynamicPass() {
        // Returns the stored array itself, not a copy.
        return dynamicPass;
    }

    /**
     * @return the encrypted bytes, or null when the data is no whole number of blocks or the key
     * is unusable
     */
    public byte[] encrypt(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * @return the decrypted bytes, or null when the data is no whole number of blocks or the key
     * is unusable
     */
    public byte[] decrypt(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            // With NoPadding the input must be whole 16-byte blocks; every failure, a wrong key
            // length included, becomes null below.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cuts the data into 16-byte blocks (the last one zero-filled) and encrypts each with the
     * session key into an 18-byte chunk: [flag, length, encrypted block]. The final chunk has flag
     * 0x01 and the length of its real payload; the others 0x00 and 16.
     *
     * @return the chunks in sending order, or null when encryption fails
     */
    public byte[][] PackIn18ChunksAndEncrypt(byte[] data, int length) {
        // Rounds up to whole blocks and always makes at least one. Length 0 gives a single final
        // chunk with length byte 0, and 40 bytes give 3 chunks with length bytes 16, 16 and 8.
        int chunks = Math.max(1, (length + BLOCK_SIZE - 1) / BLOCK_SIZE);
        byte[][] packets = new byte[chunks][CHUNK_SIZE];
        for (int i = 0; i < chunks; i++) {
            int start = i * BLOCK_SIZE;
            int payload = Math.min(BLOCK_SIZE, length - start);
            // copyOf pads a short final block with zeros to 16 bytes; the header's length byte
            // keeps the real payload size.
            byte[] block = Arrays.copyOf(Arrays.copyOfRange(data, start, start + payload), BLOCK_SIZE);
            byte[] encrypted = encrypt(block, dynamicPass);
            // One failed block drops the whole message, so no partial set of chunks is returned.
            if (encrypted == null)
                return null;
            boolean last = i == chunks - 1;
            packets[i][0] = (byte) (last ? 0x01 : 0x00);
            packets[i][1] = (byte) (last ? payload : BLOCK_SIZE);
            System.arraycopy(encrypted, 0, packets[i], 2, BLOCK_SIZE);
        }
        return packets;
    }
}
