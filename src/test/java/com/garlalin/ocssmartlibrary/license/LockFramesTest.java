package com.garlalin.ocssmartlibrary.license;

import static com.garlalin.ocssmartlibrary.license.ExtendedLicenseTest.assertError;
import static com.garlalin.ocssmartlibrary.license.Helpers.assertCrcFrame;
import static com.garlalin.ocssmartlibrary.license.Helpers.crc;
import static com.garlalin.ocssmartlibrary.license.Helpers.eventFrame;
import static com.garlalin.ocssmartlibrary.license.Helpers.extended;
import static com.garlalin.ocssmartlibrary.license.Helpers.split;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garlalin.ocssmartlibrary.datamodel.Event;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.exceptions.LicenseException.ErrorType;
import com.garlalin.ocssmartlibrary.utils.LocalDateAndTime;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockFramesTest {

    private static final String MAIN = "0006010203040506" + "0A03010000";   // master code, role
    private static final String HEADER = "0200000000FFFFFF";

    /** The frames an extended licence sends to a lock. */
    @Test
    public void lockFramesCarryTheMasterCodeAndEndInTheCrcFrame() throws Exception {
        ExtendedLicense extended = extended("123456", 4, "");
        String master = extended.generateMasterFrame();
        assertEquals(MAIN + "0303520000" + "0711150F" + HEADER + "06010203040506", master.substring(0, master.length() - 8));
        String events = extended.generateReadEventsRequestFrame();
        assertEquals(MAIN + "090D640B" + HEADER + "041364", events.substring(0, events.length() - 8));
        String config = extended.generateReadConfigRequestFrame();
        List<Integer> options = new ArrayList<>();
        for (String option : split(split(config).get(2).substring(4))) options.add(Integer.parseInt(option.substring(22, 24), 16));
        assertEquals(List.of(7, 13, 23, 21, 18, 17, 22, 25), options);

        String free = extended.generateConfigForFreeLock(42, "654321", false, 90, null, true, 0, false);
        String dedicated = extended.generateConfigForDedicatedLock(42, "654321", "4321", false, true, 2, new Date(), false);
        for (String frame : new String[]{master, events, config, free, dedicated}) assertCrcFrame(frame);
        assertTrue(free.startsWith(MAIN));
        List<String> request = split(split(free).get(2).substring(4));
        List<String> types = new ArrayList<>();
        for (String frame : request) types.add(frame.substring(0, 2));
        assertEquals(List.of("05", "07", "01", "0B", "10", "10", "0D"), types);
        assertEquals("050B" + HEADER + "00002A", request.get(0));
        long sent = Long.parseLong(request.get(1).substring(20), 16);
        assertTrue(Math.abs(LocalDateAndTime.getCurrentTimestamp() - sent) < 5);
        assertEquals("0B0C" + HEADER + "00000001", request.get(3));
        String closingOnly = Parser.getParser().generateConfigFrame(42, "123456", "654321", 4, "1234", false, true,
                false, 4, 90, null, true, 0, false, true, 0, false);
        assertEquals("0B0C" + HEADER + "00000002", split(split(closingOnly).get(2).substring(4)).get(3));

        assertError(ErrorType.LOCK_NUMBER, () -> extended.generateConfigForFreeLock(-1, "654321", false, 90, null, true, 0, false));
        assertError(ErrorType.MASTER_CODE, () -> extended.generateConfigForFreeLock(42, "65432", false, 90, null, true, 0, false));
        assertError(ErrorType.USER_CODE, () -> extended.generateConfigForDedicatedLock(42, "654321", "432", false, true, 2, null, false));
        assertError(ErrorType.RENT_TIME, () -> extended.generateConfigForFreeLock(42, "654321", false, 1440, null, true, 0, false));
    }

    /** The trailer is FE02 plus CRC-16/CCITT-FALSE of every byte before it, replaced on each rewrite. */
    @Test
    public void rewrittenFramesKeepOneValidCrcFrame() throws Exception {
        assertEquals(0x29B1, crc("123456789".getBytes(StandardCharsets.US_ASCII)));
        License license = License.getLicense(extended("123456", 4, "").getUserFrameFreeLocksString(1));
        assertCrcFrame(license.getFrame());
        license.updateUserFreeCode("1234");
        assertCrcFrame(license.getFrame());
        license.processEvent(Event.getEventFromFrame(eventFrame(3, 1, Event.EV_USER_CLOSING)));
        assertCrcFrame(license.getFrame());
        String sent = Parser.getParser().addDateTimeCommandToFrame(license.getFrame());
        assertTrue(sent.startsWith(license.getFrame().substring(0, license.getFrame().length() - 8)));
        assertCrcFrame(sent);
    }
}
