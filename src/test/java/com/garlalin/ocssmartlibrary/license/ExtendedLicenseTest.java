/*
 * Checks ExtendedLicense on several paths: reading JSON encrypted with EncryptManager, the
 * accesses each field grants, user licences that License reads back, the round trip through
 * getLicenseToStore, and maintenance licences. The second test maps each kind of bad input to a
 * LicenseException.ErrorType and shows that failed setters leave the licence unchanged.
 */
package com.garlalin.ocssmartlibrary.license;

import static com.garlalin.ocssmartlibrary.license.Helpers.extended;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garlalin.ocssmartlibrary.exceptions.LicenseException;
import com.garlalin.ocssmartlibrary.exceptions.LicenseException.ErrorType;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendedLicenseTest {

    /** Accesses as the licence gives them, user licences that License loads, storage. */
    @Test
    public void extendedLicenceGrantsItsAccessesAndIssuesUserLicences() throws Exception {
        // The input is JSON encrypted to hex. Level 2 takes each access from its own key.
        ExtendedLicense level2 = ExtendedLicense.getLicense(EncryptManager.encryptToHex("{\"access_level\":2,"
                + "\"id_license\":7,\"master_code\":\"123456\",\"user_code_length\":4,\"configuration_access\":true,"
                + "\"generate_licenses_access\":true,\"gen_user_license\":0,\"sync_data_access\":true,\"has_keyboard\":false}"));
        // configuration_access true is enough to grant configuration.
        assertTrue(level2.hasConfiguration());
        assertFalse(level2.hasGenerateLicenses());   // gen_user_license 0
        assertFalse(level2.hasReadEvents());         // absent
        assertFalse(level2.getSyncDataAccess());     // sync_data_enable absent
        assertFalse(level2.getHasKeyboard());

        ExtendedLicense level3 = extended("123456", 4, "");
        assertTrue(level3.hasConfiguration() && level3.hasGenerateLicenses() && level3.hasConfigureOCS()
                && level3.hasUpdateFW() && level3.hasOperateMaster() && level3.hasReadEvents() && level3.hasReadConfig());
        // Every licence issued after this uses the new master code and the new user-code length.
        level3.setMasterCode("111111");
        level3.setUserCodeLength(5);

        License free = License.getLicense(level3.getUserFrameFreeLocksString(3));
        assertArrayEquals(new int[]{0, 0, 0}, free.getFreeLocks());
        assertEquals(5, free.getUserCodeLength());
        // The expected head ends in six 01 bytes, matching the six digits of master code 111111
        // set above.
        assertTrue(free.getFrame().startsWith("0006010101010101"));
        // The bytes form is accepted by License.getLicense as well.
        assertEquals(1, License.getLicense(level3.getUserFrameFreeLocksBytes(1)).getFreeLocks().length);
        License dedicated = License.getLicense(level3.getUserFrameDedicatedLocksString(new int[]{9}, "54321"));
        assertArrayEquals(new int[]{9}, dedicated.getDedicatedLocks());
        // The dedicated user code has five digits, the length set above.
        assertEquals("54321", dedicated.getUserCodeDedicated());

        ExtendedLicense stored = ExtendedLicense.getLicense(level3.getLicenseToStore());
        // The stored form keeps the changes made by the setters.
        assertEquals("111111", stored.getMasterCode());
        assertEquals(5, stored.getUserCodeLength());
        assertTrue(stored.hasReadConfig() && stored.hasGenerateLicenses());

        ExtendedLicense maintenance = ExtendedLicense.getLicense(
                level3.getEncryptedBytesMaintenanceLicense(false, false, true, true, false, false, true, true));
        assertTrue(maintenance.hasConfigureOCS() && maintenance.hasUpdateFW() && maintenance.hasReadConfig());
        assertFalse(maintenance.hasConfiguration() || maintenance.hasGenerateLicenses() || maintenance.hasOperateMaster()
                || maintenance.hasReadEvents() || maintenance.getSyncDataAccess());
    }

    /** Each bad input names its cause; anything unreadable is PARSING. */
    @Test
    public void licenceErrorsNameTheirCause() throws Exception {
        ExtendedLicense extended = extended("123456", 4, "");
        assertError(ErrorType.PARSING, () -> ExtendedLicense.getLicense("00112233"));
        // A stored plain License does not parse as an ExtendedLicense, and the next line shows the
        // reverse.
        assertError(ErrorType.PARSING, () -> ExtendedLicense.getLicense(License.getFactoryDefault().getLicenseToStore()));
        assertError(ErrorType.PARSING, () -> License.getLicense(extended.getLicenseToStore()));
        // A master code of five digits is rejected.
        assertError(ErrorType.PARSING, () -> extended("12345", 4, ""));
        // A user-code length of 7 is caught at parse time as PARSING, while setUserCodeLength(3)
        // below gives USER_CODE_LENGTH.
        assertError(ErrorType.PARSING, () -> extended("123456", 7, ""));
        // Four free locks are too many, while three were accepted above.
        assertError(ErrorType.FREE_LOCKS, () -> extended.getUserFrameFreeLocksString(4));
        // Seven dedicated locks are too many, while one is accepted.
        assertError(ErrorType.DEDICATED_LOCKS, () -> extended.getUserFrameDedicatedLocksString(new int[7], "1234"));
        // 16777216 is 2^24, one past the largest number three bytes can hold.
        assertError(ErrorType.LOCK_NUMBER, () -> extended.getUserFrameDedicatedLocksBytes(new int[]{16777216}, "1234"));
        // A user code may hold digits only.
        assertError(ErrorType.USER_CODE, () -> extended.getUserFrameDedicatedLocksString(new int[]{1}, "12A4"));
        assertError(ErrorType.USER_CODE_LENGTH, () -> extended.setUserCodeLength(3));
        assertError(ErrorType.MASTER_CODE, () -> extended.setMasterCode("12345A"));
        // The failed setters left the master code and the length as they were.
        assertEquals("123456", extended.getMasterCode());
        assertEquals(4, extended.getUserCodeLength());
    }

    /**
     * Fails unless the call throws a LicenseException with that error type.
     */
    static void assertError(ErrorType type, ThrowingRunnable call) {
        assertEquals(type, assertThrows(LicenseException.class, call).getErrorType());
    }
}
