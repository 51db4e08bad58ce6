/*
 * Static conversions between unsigned big-endian integers, byte arrays, hex text and bit flags,
 * plus generators of numeric user codes. The byte builders keep only the low bits of their input,
 * and the readers mask each byte with 0xFF so no value comes out negative. The hex writer and
 * reader invert each other apart from letter case.
 */
package com.garlalin.ocssmartlibrary.utils;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte, hex and bit conversions used by the frames. Multi-byte values are big-endian and read
 * unsigned; hex text is written in upper case.
 */
public abstract class BinaryHelper {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * One SecureRandom shared by every call to getRandomUserCode.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static int from1ByteToInt(byte b) {
        // Masking undoes sign extension: (byte) 0xC8 reads as 200, not -56.
        return b & 0xFF;
    }

    public static int from2BytesToInt(byte b0, byte b1) {
        // 0x29 and 0xB1 give 0x29B1 = 10673.
        return (from1ByteToInt(b0) << 8) | from1ByteToInt(b1);
    }

    public static int from3BytesToInt(byte b0, byte b1, byte b2) {
        return (from1ByteToInt(b0) << 16) | from2BytesToInt(b1, b2);
    }

    public static long from4BytesToLong(byte b0, byte b1, byte b2, byte b3) {
        // Casting to long before the shift keeps a top byte of 0x80 or more from making the result
        // negative: FF FF FF FF gives 4294967295.
        return ((long) from1ByteToInt(b0) << 24) | from3BytesToInt(b1, b2, b3);
    }

    /**
     * Keeps the low 8 bits, so 200 gives (byte) 0xC8.
     */
    public static byte fromIntTo1Byte(int value) {
        return (byte) value;
    }

    public static byte[] fromIntTo2Bytes(int value) {
        // Only the low 16 bits survive: 0x12345 gives 23 45.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] fromIntTo3Bytes(int value) {
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] fromIntTo4Bytes(long value) {
        // Takes a long so values up to 0xFFFFFFFF fit; any higher bits are dropped.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * 4 hex digits: 0x29B1 gives "29B1".
     */
    public static String fromIntToHex2Bytes(int value) {
        return fromBytesToHex(fromIntTo2Bytes(value));
    }

    /**
     * 6 hex digits: 65 gives "000041".
     */
    public static String fromIntToHex3Bytes(int value) {
        return fromBytesToHex(fromIntTo3Bytes(value));
    }

    /**
     * 8 hex digits of the low 32 bits.
     */
    public static String fromLongToHex4Bytes(long value) {
        return fromBytesToHex(fromIntTo4Bytes(value));
    }

    public static String fromBytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The 0x0F mask after the shift stops a negative byte's sign bits from indexing past
            // the table: (byte) 0xC8 gives 'C' then '8'.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Two hex digits per byte, either case. A character that is not a hex digit throws
     * NumberFormatException.
     */
    public static byte[] fromHexToBytes(String hex) {
        // An odd-length string loses its last character, and an empty one gives an empty array.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The 8 flags of the low byte, index 0 the most significant bit: 0x41 gives
     * false, true, false, false, false, false, false, true.
     */
    public static boolean[] getBooleanBitMapFromInt(int value) {
        boolean[] bits = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // Bit 7 - i of value goes to index i, and bits above the low byte are ignored.
            bits[i] = ((value >> (7 - i)) & 1) == 1;
        }
        return bits;
    }

    public static boolean[] getBooleanBitMapFromByte(byte value) {
        // A negative byte widens with sign extension, but only its low 8 bits are read, so (byte)
        // 0x81 still gives true, six times false, then true.
        return getBooleanBitMapFromInt(value);
    }

    /**
     * Inverse of getBooleanBitMapFromInt: b0 is the most significant bit.
     */
    public static byte getByteFromBits(boolean b0, boolean b1, boolean b2, boolean b3,
                                       boolean b4, boolean b5, boolean b6, boolean b7) {
        boolean[] bits = {b0, b1, b2, b3, b4, b5, b6, b7};
        int value = 0;
        for (boolean bit : bits) {
            // Shifting left before adding puts b0 at bit 7: true, six times false, then true gives
            // 0x81.
            value = (value << 1) | (bit ? 1 : 0);
        }
        return (byte) value;
    }

    /**
     * One byte per character, its decimal digit value: "1234" gives 01 02 03 04. A character that
     * is not a digit gives 0xFF.
     */
    public static byte[] getBytesFromCodeString(String code) {
        byte[] bytes = new byte[code.length()];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit gives -1 for a non-digit, and -1 cast to byte is 0xFF.
            bytes[i] = (byte) Character.digit(code.charAt(i), 10);
        }
        return bytes;
    }

    /**
     * n bytes of 0xFF.
     */
    public static byte[] getFFBytes(int n) {
        byte[] bytes = new byte[n];
        Arrays.fill(bytes, (byte) 0xFF);
        return bytes;
    }

    /**
     * length random decimal digits.
     */
    public static String getRandomUserCode(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(10) gives 0 to 9, so a code may start with 0 and still has exactly length
            // digits.
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    /**
     * length times "F", the user code of the free profile ("FFFF" for 4).
     */
    public static String getUserCodeForFreeProfile(int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append('F');
        }
        return code.toString();
    }
}
