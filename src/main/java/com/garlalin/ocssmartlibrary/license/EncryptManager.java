/*
 * Converts strings to and from AES ciphertext under one static key, either as raw bytes or as hex
 * text. The four entry points only convert between String, UTF-8 bytes and hex, and they all route
 * through encryptBytes or decryptBytes. The matching pairs are encryptToBytes with
 * decryptToString, and encryptToHex with decryptFromHex. Every crypto failure surfaces as an
 * EncryptionException without a cause.
 */
package com.garlalin.ocssmartlibrary.license;

import com.garlalin.ocssmartlibrary.exceptions.EncryptionException;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption and decryption helper.
 */
public class EncryptManager {

    // Placeholder: set the real 32-byte AES key here.
    private static final byte[] AES_KEY = new byte[32];

    /**
     * Only this entry point is public. A null input throws NullPointerException, which the catch
     * does not handle.
     */
    static public byte[] encryptToBytes(String input) throws EncryptionException {
        try {
            return encryptBytes(input.getBytes(StandardCharsets.UTF_8));
        }catch (EncryptionException e){
            throw new EncryptionException();
        }
    }

    static String encryptToHex(String input) throws EncryptionException {
        try {
            return BinaryHelper.fromBytesToHex(encryptBytes(input.getBytes(StandardCharsets.UTF_8)));
        }catch (EncryptionException e){
            throw new EncryptionException();
        }
    }

    static String decryptToString(byte[] input) throws EncryptionException {
        try {
            return new String(decryptBytes(input), StandardCharsets.UTF_8);
        }catch (EncryptionException e){
            throw new EncryptionException();
        }
    }

    static String decryptFromHex(String input) throws EncryptionException {
        try {
            return new String(decryptBytes(BinaryHelper.fromHexToBytes(input)), StandardCharsets.UTF_8);
        }catch (EncryptionException e){
            throw new EncryptionException();
        }
    }

    /**
     * PKCS5 padding grows the output to the next multiple of 16 bytes: 5 input bytes give 16, and
     * 16 give 32. ECB uses no IV, so equal inputs always give equal outputs.
     */
    private static byte[] encryptBytes(byte[] input) throws EncryptionException{
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            return cipher.doFinal(input);
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new EncryptionException();
        }
    }

    /**
     * Input must be a multiple of 16 bytes with valid padding. Otherwise doFinal throws, and the
     * error is turned into an EncryptionException.
     */
    private static byte[] decryptBytes(byte[] input) throws EncryptionException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
            return cipher.doFinal(input);
        } catch(Exception ex) {
            throw new EncryptionException();
        }
    }
}
