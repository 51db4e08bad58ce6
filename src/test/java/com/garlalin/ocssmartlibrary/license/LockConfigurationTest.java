package com.garlalin.ocssmartlibrary.license;

import static com.garlalin.ocssmartlibrary.license.Helpers.entry;
import static com.garlalin.ocssmartlibrary.license.Helpers.extended;
import static com.garlalin.ocssmartlibrary.license.Helpers.lock;
import static com.garlalin.ocssmartlibrary.license.Helpers.reply;
import static com.garlalin.ocssmartlibrary.license.Helpers.split;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garlalin.ocssmartlibrary.datamodel.AutomaticOpening;
import com.garlalin.ocssmartlibrary.datamodel.PublicConfiguration;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.garlalin.ocssmartlibrary.utils.LocalDateAndTime;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockConfigurationTest {

    // Option 22 payload: 02 62, master 123456, flags, length, 4 zeros, rent, 0x41 (4 digits),
    // user code 1234, flags (keypad block, free), length, expiration 0, rent 90.
    private static final String CONFIG = "0262" + "010203040506" + "0004" + "00000000" + "005A" + "41" + "01020304" + "0C04" + "00000000" + "005A";
    private static final String REPLY = reply(entry(23, "37"), entry(25, "010102030204050603070809"), entry(22, CONFIG),
            entry(7, "65000000"), entry(21, "000100000010"), entry(13, "29C500000000B2D05E0051"),
            entry(18, "00000700"), entry(17, "5A5A073F"));

    /** A read-configuration reply, shown for the licence of its master code. */
    @Test
    public void lockConfigurationIsReadAndExported() throws Exception {
        PublicConfiguration config = PublicConfiguration.getPublicConfiguration(lock(), REPLY, extended("123456", 4, ""));
        assertTrue(config.isConfigDecrypted());
        assertEquals(42, config.getLockNumber());
        assertEquals(55, config.getLockBatteryLevel());
        assertEquals("1.2.3", config.getLockVersions().getFwVersion());
        assertEquals("7.8.9", config.getLockVersions().getBootVersion());
        assertEquals("123456", config.getMasterCode());
        assertEquals("1234", config.getUserCode());
        assertEquals(0x65000000L, config.getLockDateTimestamp());
        assertEquals(256, config.getCyclesSinceManufactured());
        assertEquals(16, config.getCyclesSinceLastBatteryChange());
        assertTrue(config.isBuzzerOn());
        assertEquals(1, config.getLed());
        assertTrue(config.hasKeypadBlock());
        assertEquals(1, config.getLockType());
        assertEquals(90, config.getRentTime());

        JSONObject json = new JSONObject(EncryptManager.decryptToString(config.fromPublicConfigToEncryptedJSON()));
        assertEquals(42, json.getInt("lockNumber"));
        assertEquals("Libre", json.getString("lockType"));
        assertEquals("Abierta", json.getString("lockStatus"));
        assertEquals("4.5.6", json.getString("lockHwVersion"));
        assertEquals("A las 07:05 los Lun. Mie. Dom.", json.getString("automaticOpening"));
        assertEquals("Encendido cada 900 ms", json.getString("led"));
        assertEquals("No", json.getString("dedicatedExpirationTime"));

        String twoRecords = reply(entry(22, CONFIG), entry(25, "0101020302040506"));
        PublicConfiguration versions = PublicConfiguration.getPublicConfiguration(lock(), twoRecords, extended("123456", 4, ""));
        assertEquals("1.2.3", versions.getLockVersions().getFwVersion());
        assertEquals("4.5.6", versions.getLockVersions().getHwVersion());
    }

    /** Values show only when the reply's master code, six digit bytes, is the licence's. */
    @Test
    public void configurationIsHiddenFromOtherMasterCodes() throws Exception {
        PublicConfiguration other = PublicConfiguration.getPublicConfiguration(lock(), REPLY, extended("654321", 4, ""));
        assertFalse(other.isConfigDecrypted());
        assertEquals(-1, other.getLockNumber());
        assertEquals("", other.getMasterCode());
        assertEquals("", other.getUserCode());
        assertNull(other.getLockVersions());
        assertNull(other.getAutomaticOpening());
        assertNull(other.getLockDate());
        assertFalse(other.isBuzzerOn());

        ExtendedLicense licence = extended("123456", 4, "");
        String noCodes = reply(entry(23, "37"), entry(18, "00000700"));
        assertEquals(-1, PublicConfiguration.getPublicConfiguration(lock(), noCodes, licence).getLockBatteryLevel());
        String notDigit = reply(entry(22, CONFIG.replace("010203040506", "01020304050A")));
        assertThrows(IncorrectFrameException.class, () -> PublicConfiguration.getPublicConfiguration(lock(), notDigit, licence));
        String badLength = reply(entry(22, CONFIG.replace("4101020304", "4201020304")));
        assertThrows(IncorrectFrameException.class, () -> PublicConfiguration.getPublicConfiguration(lock(), badLength, licence));
    }

    /** What a configuration frame writes reads back through the reply layout. */
    @Test
    public void configFramesReadBackThroughTheReplyLayout() throws Exception {
        ExtendedLicense licence = extended("123456", 4, "");
        Date expiry = new Date(1_700_000_000_000L);
        String dedicatedFrame = licence.generateConfigForDedicatedLock(42, "654321", "4321", true, false, 3, expiry, true);
        String freeFrame = licence.generateConfigForFreeLock(42, "654321", false, 90, null, true, 1, true);
        licence.setMasterCode("654321");

        PublicConfiguration dedicated = readBack(dedicatedFrame, licence);
        assertEquals("654321", dedicated.getMasterCode());
        assertEquals("4321", dedicated.getUserCode());
        assertEquals(4, dedicated.getUserCodeLength());
        assertEquals(2, dedicated.getLockType());
        assertTrue(dedicated.hasKeypadBlock() && dedicated.hasAutomaticClosing());
        assertFalse(dedicated.hasFreezeKeyboard() || dedicated.isBuzzerOn());
        assertEquals(LocalDateAndTime.getTimestampFromDate(expiry), dedicated.getLockExpirationTimestamp());
        assertEquals(0, dedicated.getRentTime());
        assertEquals(3, dedicated.getLed());

        PublicConfiguration free = readBack(freeFrame, licence);
        assertEquals("", free.getUserCode());
        assertEquals(1, free.getLockType());
        assertTrue(free.hasFreezeKeyboard() && free.isBuzzerOn());
        assertFalse(free.hasKeypadBlock() || free.hasAutomaticClosing());
        assertEquals(0, free.getLockExpirationTimestamp());
        assertEquals(90, free.getRentTime());
        assertEquals(1, free.getLed());
    }

    /** An automatic opening's time, its 3-byte hex, and its 11-byte block in a config frame. */
    @Test
    public void automaticOpeningTravelsInTheConfigFrame() throws Exception {
        AutomaticOpening opening = new AutomaticOpening(7, 5, true, false, true, false, false, false, true);
        assertEquals("07:05", opening.getTimeFormatted());
        assertEquals("510507", opening.getStringJsonFormatAutoOpen());

        ExtendedLicense licence = extended("123456", 4, "");
        String frame = licence.generateConfigForFreeLock(42, "123456", false, 0, opening, true, 0, false);
        // flags 001 and 01, hour 00111, minute 000101; open limit 0; close limit 3000000000; days
        assertEquals("29C5" + "00000000" + "B2D05E00" + "51", request(frame).get(6).substring(20));
        AutomaticOpening read = readBack(frame, licence).getAutomaticOpening();
        assertEquals("07:05", read.getTimeFormatted());
        assertEquals("510507", read.getStringJsonFormatAutoOpen());
    }

    private static List<String> request(String frame) {
        return split(split(frame).get(2).substring(4));
    }

    /** Builds the lock's reply from the frame's config body, buzzer, LED and opening blocks. */
    private static PublicConfiguration readBack(String frame, ExtendedLicense licence) throws Exception {
        List<String> request = request(frame);
        return PublicConfiguration.getPublicConfiguration(lock(), reply(entry(22, request.get(2).substring(26)),
                entry(18, request.get(4).substring(20, 28)), entry(17, request.get(5).substring(20, 28)),
                entry(13, request.get(6).substring(20))), licence);
    }
}
