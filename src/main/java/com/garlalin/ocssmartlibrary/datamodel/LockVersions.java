/*
 * Decodes firmware, hardware and boot versions from a byte array made of four-byte records, each a
 * tag followed by major, minor and build. It keeps the raw bytes for each. The string getters join
 * the three parts with dots and return an empty string when all three parts are zero.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.util.Arrays;

public class LockVersions {

    /**
     * Each field stays 0 unless a record with the matching tag is parsed.
     */
    private byte fwVersionMajor;
    private byte fwVersionMinor;
    private byte fwVersionBuild;
    private byte hwVersionMajor;
    private byte hwVersionMinor;
    private byte hwVersionBuild;
    private byte bootVersionMajor;
    private byte bootVersionMinor;
    private byte bootVersionBuild;

    /**
     * versionBytes must be non-null. If its length is not a multiple of 4, nothing is parsed and
     * every field stays 0; an empty array also parses nothing. Example: {0x01,1,2,3, 0x02,4,5,6}
     * sets the firmware parts to 1, 2, 3 and the hardware parts to 4, 5, 6.
     */
    LockVersions(byte[] versionBytes) {

        if (versionBytes.length % 4 == 0) {

            while (versionBytes.length > 0) {

                // Tags 0x01, 0x02 and 0x03 fill firmware, hardware and boot. Other tags are
                // skipped, and a repeated tag overwrites the earlier values.
                switch (versionBytes[0]) {

                    case 0x01:
                        fwVersionMajor = versionBytes[1];
                        fwVersionMinor = versionBytes[2];
                        fwVersionBuild = versionBytes[3];
                        break;

                    case 0x02:
                        hwVersionMajor = versionBytes[1];
                        hwVersionMinor = versionBytes[2];
                        hwVersionBuild = versionBytes[3];
                        break;

                    case 0x03:
                        bootVersionMajor = versionBytes[1];
                        bootVersionMinor = versionBytes[2];
                        bootVersionBuild = versionBytes[3];
                        break;

                }

                // Drops the consumed record so the next pass reads the following tag at index 0;
                // the loop ends when the array is empty.
                versionBytes = Arrays.copyOfRange(versionBytes, 4, versionBytes.length);
            }

        }
    }

    public String getFwVersion() {
        // An all-zero version is treated as not reported, so 0.0.0 comes back as "".
        if (fwVersionMajor == 0 && fwVersionMinor == 0 && fwVersionBuild == 0) return "";
        return "" + BinaryHelper.from1ByteToInt(fwVersionMajor) + "." + BinaryHelper.from1ByteToInt(fwVersionMinor) + "." + BinaryHelper.from1ByteToInt(fwVersionBuild);
    }

/** @note the firmware version is 'x.y.build', this returns the y*/
    public int getFwMinorVersion() {
        return BinaryHelper.from1ByteToInt(fwVersionMinor);

    }

    public String getHwVersion() {
        if (hwVersionMajor == 0 && hwVersionMinor == 0 && hwVersionBuild == 0) return "";
        return "" + BinaryHelper.from1ByteToInt(hwVersionMajor) + "." + BinaryHelper.from1ByteToInt(hwVersionMinor) + "." + BinaryHelper.from1ByteToInt(hwVersionBuild);
    }

    public String getBootVersion() {
        if (bootVersionMajor == 0 && bootVersionMinor == 0 && bootVersionBuild == 0) return "";
        return "" + BinaryHelper.from1ByteToInt(bootVersionMajor) + "." + BinaryHelper.from1ByteToInt(bootVersionMinor) + "." + BinaryHelper.from1ByteToInt(bootVersionBuild);
    }

    /**
     * Raw Java bytes are signed, so parts above 127 come back negative here, unlike in the string
     * getters, which convert through from1ByteToInt.
     */
    public byte getFwVersionMajor() {
        return fwVersionMajor;
    }

    public byte getFwVersionMinor() {
        return fwVersionMinor;
    }

    public byte getFwVersionBuild() {
        return fwVersionBuild;
    }

    public byte getHwVersionMajor() {
        return hwVersionMajor;
    }

    public byte getHwVersionMinor() {
        return hwVersionMinor;
    }

    public byte getHwVersionBuild() {
        return hwVersionBuild;
    }

    public byte getBootVersionMajor() {
        return bootVersionMajor;
    }

    public byte getBootVersionMinor() {
        return bootVersionMinor;
    }

    public byte getBootVersionBuild() {
        return bootVersionBuild;
    }
}
