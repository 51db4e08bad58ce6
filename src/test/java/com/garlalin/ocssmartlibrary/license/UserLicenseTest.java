package com.garlalin.ocssmartlibrary.license;

import static com.garlalin.ocssmartlibrary.license.Helpers.eventFrame;
import static com.garlalin.ocssmartlibrary.license.Helpers.extended;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlalin.ocssmartlibrary.datamodel.Event;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserLicenseTest {

    /** A factory licence binds a lock, keeps its code and loads back from storage. */
    @Test
    public void factoryLicenceTracksItsLockAndLoadsBackFromStorage() throws Exception {
        License license = License.getFactoryDefault();
        assertArrayEquals(new int[]{0}, license.getFreeLocks());
        assertEquals(0, license.getDedicatedLocks().length);
        assertTrue(license.getUserCodeFree().matches("[0-9]{4}"));
        assertTrue(license.updateUserFreeCode("1234"));
        license.setCloseRetard(30);
        assertTrue(license.processEvent(Event.getEventFromFrame(eventFrame(77, 1, Event.EV_USER_CLOSING))));
        assertArrayEquals(new int[]{77}, license.getFreeLocks());

        License stored = License.getLicense(license.getLicenseToStore());
        assertEquals(license.getFrame(), stored.getFrame());
        assertEquals("1234", stored.getUserCodeFree());
        assertEquals(30, stored.getHasCloseRetard());
        assertArrayEquals(new int[]{77}, stored.getFreeLocks());
        stored.processCloseRetardReleaseEvent(77);
        assertArrayEquals(new int[]{0}, stored.getFreeLocks());

        License fromBytes = License.getLicense(BinaryHelper.fromHexToBytes(license.getLicenseToStore()));
        assertEquals(license.getFrame(), fromBytes.getFrame());
    }

    /** Event 18 binds a free slot, 16 and 151 free it; nothing else changes the map. */
    @Test
    public void onlyEvents16_18And151OfFreeLocksChangeTheLockMap() throws Exception {
        License license = License.getLicense(extended("123456", 4, "").getUserFrameFreeLocksString(2));
        assertArrayEquals(new int[]{0, 0}, license.getFreeLocks());
        apply(license, 5, 1, Event.EV_USER_CLOSING, 5, 0);
        apply(license, 5, 1, Event.EV_USER_CLOSING, 5, 0);      // already bound
        apply(license, 6, 1, Event.EV_USER_CLOSING, 5, 6);
        apply(license, 7, 1, Event.EV_USER_CLOSING, 5, 6);      // no empty slot
        apply(license, 5, 2, Event.EV_USER_OPENING, 5, 6);      // dedicated lock
        apply(license, 5, 1, Event.EV_MASTER_OPENING, 5, 6);    // success, not a map event
        apply(license, 5, 1, Event.EV_USER_OPENING, 0, 6);
        apply(license, 6, 1, Event.EV_LOCK_RELEASED, 0, 0);
        assertArrayEquals(new int[]{0, 0}, Parser.getParser().getFreeLocksFromFrame(license.getFrame()));
    }

    private static void apply(License license, int lock, int type, int code, int... expected) throws Exception {
        assertTrue(license.processEvent(Event.getEventFromFrame(eventFrame(lock, type, code))));
        assertArrayEquals(expected, license.getFreeLocks());
    }

    /** User codes are read from the frame by profile: free (1) or dedicated (2). */
    @Test
    public void userCodesAreReadFromTheFrameByProfile() throws Exception {
        ExtendedLicense extended = extended("123456", 6, "");
        License free = License.getLicense(extended.getUserFrameFreeLocksString(1));
        assertTrue(free.getUserCodeFree().matches("[0-9]{6}"));
        assertEquals(6, free.getUserCodeLength());
        assertFalse(free.updateUserFreeCode("1234"));
        assertFalse(free.updateUserFreeCode("12345A"));
        assertTrue(free.updateUserFreeCode("654321"));
        assertEquals("654321", Parser.getParser().getUserCodeFromFrame(free.getFrame(), Parser.FREE_LOCKS_GROUP_PREFIX));

        License dedicated = License.getLicense(extended.getUserFrameDedicatedLocksBytes(new int[]{10, 20}, "432100"));
        assertArrayEquals(new int[]{10, 20}, dedicated.getDedicatedLocks());
        assertEquals(0, dedicated.getFreeLocks().length);
        assertEquals("432100", dedicated.getUserCodeDedicated());
        assertNull(dedicated.getUserCodeFree());
        assertFalse(dedicated.isMultiLicense());
    }
}
