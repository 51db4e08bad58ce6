/*
 * Holds the chosen firmware files as static state and answers questions about them. setFwFiles
 * stores the application and wireless-stack file URIs, and the other static methods read them to
 * check file names, sizes, trailing magic bytes and parsed versions, and to pick the flash sector
 * range to erase. getFwFileVersion writes the versions found in the file names into the
 * FirmwareVersionInfo singleton, which other classes compare with a device's advertised versions.
 * It must therefore run after setFwFiles and before those comparisons. Either file may be null,
 * and each query then falls back to the other file or to a default.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.utils.EncryptUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class FwUpdateUtils
{
    /**
     * readMagicKey compares the last MAGIC_KEY_SIZE bytes of a file with MAGIC_KEY, so this must
     * stay equal to MAGIC_KEY's length.
     */
    public static final int MAGIC_KEY_SIZE = 4;
    public static final byte[] MAGIC_KEY = {0x65, 0x33, (byte) 0x85, 0x57};
    public static final String APP_BLE_BIN_NAME = "BLE_App";
    public static final String WIRELESS_STACK_BIN_NAME = "BLE_Stack_full";

    /**
     * Static, so one pair of selected files is shared by every caller until setFwFiles replaces
     * it; null means that image is not part of the update.
     */
    private static Uri appFwFile = null;
    private static Uri wirelessFwFile = null;

    /**
     * Both ranges hold the same values, so getSectorToDelete returns 46 and getNSectorToDelete
     * returns 255 whichever file is present.
     */
    private final static SectorRange appSectors =  new SectorRange((short) 46,(short) 255);
    private final static SectorRange stackSectors = new SectorRange((short) 46,(short) 255);

    /**
     * Immutable pair of values returned by getSectorToDelete (sector) and getNSectorToDelete
     * (nSector).
     */
    private static final class SectorRange
    {
        final short sector;
        final short nSector;

        private SectorRange(short sector, short nSector)
        {
            this.sector = sector;
            this.nSector = nSector;
        }
    }

    /**
     * Both fields are overwritten on every call, so passing null clears a file chosen earlier.
     */
    public static void setFwFiles(Uri f_app,Uri f_wstack)
    {
        appFwFile = f_app;
        wirelessFwFile = f_wstack;
    }

    /**
     * Returns true only when every file that is set has a name that starts with its expected
     * prefix and ends in ".bin"; with both files null it returns false. For example,
     * "BLE_App-010203.bin" passes in the app slot, while "BLE_App-010203.hex" fails.
     */
    public static boolean checkFwFiles()
    {
        if ((appFwFile != null) && (wirelessFwFile != null))
        {
            String appFwFileName = getAppFwFileName();
            String wStackFwFileName = getStackFwFileName();

            // Uri.getLastPathSegment returns null for a URI with an empty path, and that case
            // counts as an invalid file.
            if ((appFwFileName == null) || (wStackFwFileName == null))
            {
                return false;
            }
            else
            {
                return appFwFileName.startsWith(APP_BLE_BIN_NAME) &&
                        appFwFileName.endsWith(".bin") &&
                        wStackFwFileName.startsWith(WIRELESS_STACK_BIN_NAME) &&
                        wStackFwFileName.endsWith(".bin");
            }
        }
        else
        {
            // Only one image is set in this branch, so only that image's name is checked.
            if (appFwFile != null)
            {
                String appFwFileName = getAppFwFileName();
                if (appFwFileName == null)
                {
                    return false;
                }
                else
                {
                    return appFwFileName.startsWith(APP_BLE_BIN_NAME) &&
                            appFwFileName.endsWith(".bin");
                }
            }
            else
            {
                if (wirelessFwFile != null)
                {
                    String wStackFwFileName = getStackFwFileName();
                    if (wStackFwFileName == null)
                    {
                        return false;
                    }
                    else
                    {
                        return wStackFwFileName.startsWith(WIRELESS_STACK_BIN_NAME) &&
                                wStackFwFileName.endsWith(".bin");
                    }
                }
                else
                {
                    return false;
                }
            }
        }
    }

    public static boolean hasFwApp()
    {
        return appFwFile != null;
    }

    public static boolean hasFwStack()
    {
        return wirelessFwFile != null;
    }

    public static Uri getAppFwFile()
    {
        return appFwFile;
    }

    public static Uri getStackFwFile()
    {
        return wirelessFwFile;
    }

    /**
     * Returns 0 both when no app file is set and when its path does not resolve to an existing
     * file, so callers cannot tell these cases from an empty file.
     */
    public static long getAppFwFileLength()
    {
        if (appFwFile != null)
        {
            return getFileLength(appFwFile);
        }

        return 0;
    }

    public static long getStackFwFileLength()
    {
        if (wirelessFwFile != null)
        {
            return getFileLength(wirelessFwFile);
        }

        return 0;
    }

    /**
     * Returns "" when no file is set; every caller in this class checks the field first, so that
     * value does not reach them.
     */
    private static String getAppFwFileName()
    {
        if (appFwFile != null)
        {
            return appFwFile.getLastPathSegment();
        }

        return "";
    }

    private static String getStackFwFileName()
    {
        if (wirelessFwFile != null)
        {
            return wirelessFwFile.getLastPathSegment();
        }

        return "";
    }

    /**
     * Treats the URI's path as a plain filesystem path. File.length() is read only when that file
     * exists; otherwise the result is 0.
     */
    private static long getFileLength(Uri uri)
    {
        String filePath = uri.getPath();

        if (filePath != null)
        {
            File file = new File(filePath);

            if (file.exists())
            {
                return file.length();
            }
        }

        return 0;
    }

    /**
     * Reads versions from names shaped "<prefix>-<hex>.<ext>" into the shared FirmwareVersionInfo.
     * The hex text runs from after the first '-' to the last '.', so "BLE_App-010203.bin" yields
     * "010203". The first three decoded bytes become major, minor and patch. A version of fewer
     * than six hex digits, or with other characters, returns false.
     */
    public static boolean getFwFileVersion()
    {
        if (appFwFile != null || wirelessFwFile != null)
        {
            String tmpString;

            if (appFwFile != null)
            {
                tmpString = getAppFwFileName();
                if (tmpString != null)
                {
                    // Both a '-' and a '.' are needed to cut out the version text; without them
                    // the substring bounds below would be -1.
                    if (tmpString.indexOf('-') == -1 || tmpString.lastIndexOf('.') == -1)
                    {
                        return false;
                    }

                    // The prefix runs up to the last '-', while the version starts after the first
                    // '-'. A name with two dashes, such as "BLE_App-01-0203.bin", therefore fails
                    // here, because "BLE_App-01" is not "BLE_App".
                    if (!tmpString.substring(0, tmpString.lastIndexOf('-')).equals(APP_BLE_BIN_NAME))
                    {
                        return false;
                    }

                    if (!tmpString.substring(tmpString.indexOf('-') + 1, tmpString.lastIndexOf('.')).matches("[0-9A-Fa-f]{6,}"))
                    {
                        return false;
                    }

                    // The whole decoded array is stored, so a version string longer than six
                    // digits gives a longer array, and FwUpdateValidation's Arrays.equals checks
                    // then need an advertised array of the same length.
                    byte[] fw_version = EncryptUtils.hexStringToByteArray(tmpString.substring(tmpString.indexOf('-') + 1, tmpString.lastIndexOf('.')));
                    FirmwareVersionInfo.getSharedInstance().appVersion = fw_version;
                    FirmwareVersionInfo.getSharedInstance().appMajor = fw_version[0];
                    FirmwareVersionInfo.getSharedInstance().appMinor = fw_version[1];
                    FirmwareVersionInfo.getSharedInstance().appPatch = fw_version[2];
                }
            }

            // The stack name is parsed after the app name. If the stack name fails, false is
            // returned, but the app fields written above keep their new values.
            if (wirelessFwFile != null)
            {
                tmpString = getStackFwFileName();
                if (tmpString != null)
                {
                    if (tmpString.indexOf('-') == -1 || tmpString.lastIndexOf('.') == -1)
                    {
                        return false;
                    }

                    if (!tmpString.substring(0, tmpString.lastIndexOf('-')).equals(WIRELESS_STACK_BIN_NAME))
                    {
                        return false;
                    }

                    if (!tmpString.substring(tmpString.indexOf('-') + 1, tmpString.lastIndexOf('.')).matches("[0-9A-Fa-f]{6,}"))
                    {
                        return false;
                    }

                    byte[] fw_version = EncryptUtils.hexStringToByteArray(tmpString.substring(tmpString.indexOf('-') + 1, tmpString.lastIndexOf('.')));
                    FirmwareVersionInfo.getSharedInstance().wirelessVersion = fw_version;
                    FirmwareVersionInfo.getSharedInstance().wirelessMajor = fw_version[0];
                    FirmwareVersionInfo.getSharedInstance().wirelessMinor = fw_version[1];
                    FirmwareVersionInfo.getSharedInstance().wirelessPatch = fw_version[2];
                }
            }

            // Also reached when a set file's name is null; in that case no version is stored for
            // that image.
            return true;
        }

        return false;
    }

    /**
     * Reads the whole file into memory and compares its last MAGIC_KEY_SIZE bytes with MAGIC_KEY.
     * For a 1000-byte file, bytes 996 to 999 are compared. A null path, a missing or empty file,
     * or any read error gives false, and the error is printed. A file shorter than four bytes
     * makes arraycopy throw, and the inner catch turns that into false.
     */
    public static boolean readMagicKey(@NonNull Uri uri)
    {
        String filePath;
        // Verify if there is any valid Firmware
        if ((filePath = uri.getPath()) == null)
        {
            return false;
        }

        boolean is_magic_key_ok = false;
        byte[] magic_key = new byte[MAGIC_KEY_SIZE];
        try
        {
            File file = new File(filePath);
            // File.length() is 0 for a missing file, so the read is skipped and false is returned.
            int packetLength = (int) file.length();
            FileInputStream fis = null;
            if (packetLength > 0)
            {
                byte[] fileBytes = new byte[packetLength];
                try
                {
                    fis = new FileInputStream(file);
                    //noinspection ResultOfMethodCallIgnored
                    fis.read(fileBytes);
                    System.arraycopy(fileBytes, (packetLength - MAGIC_KEY_SIZE), magic_key, 0, MAGIC_KEY_SIZE);
                    is_magic_key_ok = Arrays.equals(magic_key, MAGIC_KEY);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Runs whether or not the read or the comparison threw, so the stream is
                    // closed on every path that opened it.
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return is_magic_key_ok;
    }

    /**
     * With both files set the stack range is used, with only the app file the app range, and
     * otherwise the stack range, even when no file is set.
     */
    public static short getNSectorToDelete()
    {
        if (hasFwApp() && hasFwStack())
        {
            return stackSectors.nSector;
        }
        else
        {
            if (hasFwApp())
            {
                return appSectors.nSector;
            }
            else
            {
                return stackSectors.nSector;
            }
        }
    }

    /**
     * Uses the app range whenever an app file is set, and the stack range otherwise, including
     * when no file is set.
     */
    public static short getSectorToDelete()
    {
        if (hasFwApp())
        {
            return appSectors.sector;
        }
        else
        {
            return stackSectors.sector;
        }
    }

    /**
     * Lazily created singleton holding the versions parsed by getFwFileVersion. FwUpdateValidation
     * reads the public byte arrays; the private int fields are written only by the enclosing
     * class. Until a version is parsed, each array holds three zero bytes.
     */
    public static class FirmwareVersionInfo
    {
        private int wirelessMajor;
        private int wirelessMinor;
        private int wirelessPatch;
        /**
         * Replaced as a whole by getFwFileVersion, so its length becomes the length of the decoded
         * version text.
         */
        public byte[] wirelessVersion = new byte[3];

        private int appMajor;
        private int appMinor;
        private int appPatch;
        public byte[] appVersion = new byte[3];

        private static FirmwareVersionInfo sharedInstance;
        private FirmwareVersionInfo()
        {

        }

        public static FirmwareVersionInfo getSharedInstance()
        {
            if (sharedInstance==null) {
                sharedInstance = new FirmwareVersionInfo();
            }

            return sharedInstance;
        }
    }
}
