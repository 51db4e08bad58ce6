/*
 * Sends the lock the one command that reboots it into its OTA loader. The three-byte request goes
 * through writeData, and the loader then shows up as a node of its own, which STM32OTASupport
 * recognises.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.Field;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * Write-only characteristic of the lock that reboots it into its OTA loader.
 */
public class RebootOTAModeFeature extends Feature {
    public static final String FEATURE_NAME = "RebootOTAMode";
    private static final byte OTA_MODE = 0x01;

    public RebootOTAModeFeature(Node n) {
        super(FEATURE_NAME, n, new Field[]{});
    }

    @Override
    protected ExtractResult extractData(long timestamp, byte[] data, int dataOffset) {
        // Nothing is read: a null sample and 0 bytes consumed.
        return new ExtractResult(null, 0);
    }

    /**
     * Asks the lock to reboot into OTA mode and erase the given flash sectors: [0x01, first
     * sector, number of sectors].
     *
     * @param onDone run once the lock has taken the request
     */
    public void rebootToFlash(short sector, short nSectors, Runnable onDone) {
        // sector and nSectors keep only their low 8 bits, so 256 is sent as 0. The result of
        // writeData is not returned, so onDone is the caller's only signal.
        writeData(new byte[]{OTA_MODE, (byte) sector, (byte) nSectors}, onDone);
    }
}
