package com.garlalin.ocssmartlibrary.license;

/**
 * Class for validating entries
 *
 */
abstract class LicenseValidator {

    /**
     * Checks if the entered number is between 0 and 3 free locks
     *
     * @param freeLocks Free locks
     * @return It is between the minimum or maximum amount of free locks
     */
    static boolean isValidFreeLocks(final int freeLocks) {
        return freeLocks >= 0 && freeLocks <= 3;
    }

    /**
     * Checks if there are at most 6 dedicated locks
     *
     * @param dedicatedLocks Dedicated locks
     * @return It is within the maximum amount of dedicated locks
     */
    static boolean isValidDedicatedLocks(final int[] dedicatedLocks) {
        // Only the count is checked: an empty array is valid, and null throws.
        return dedicatedLocks.length <= 6;
    }

    /**
     * Checks if the entered number is between 0 and 256^3-1
     *
     * @param lockNumber Lock number
     * @return The lock number is valid
     */
    static boolean isValidLockNumber(final int lockNumber) {
        // 16777215 is 256^3 - 1, the largest value that fits in three bytes.
        return lockNumber >= 0 && lockNumber <= 16777215;
    }

    /**
     * Checks if the entered Master Code is valid
     *
     * @param masterCode Master code
     * @return The Master Code is valid
     */
    static boolean isValidMasterCode(final String masterCode) {
        // Exactly six ASCII digits; null throws.
        return masterCode.matches("^[0-9]{6}$");
    }

    /**
     * Checks if the entered number is valid for the user code length
     *
     * @param userCodeLength Length of the user code
     * @return The User Code length is valid
     */
    static boolean isValidUserCodeLength(final int userCodeLength) {
        return userCodeLength == 4
                || userCodeLength == 5
                || userCodeLength == 6;
    }

    /**
     * Check if the User Code has the given length and only digits or only F
     *
     * @param userCode       User code
     * @param userCodeLength User code length
     * @return The User Code is valid
     */
    static boolean isValidUserCode(final String userCode, final int userCodeLength) {
        // The code must be all digits or all F, of exactly the given length. With length 4, "0123"
        // and "FFFF" pass and "FF12" fails.
        return userCode.matches("^[0-9]{" + userCodeLength + "}$") || userCode.matches("^[F]{" + userCodeLength + "}$");
    }

    /**
     * Check if the rent time is valid
     *
     * @param rentTime Rent time in minutes
     * @return The rent time is valid
     */
    static boolean isValidRentTime(final int rentTime) {
        // 1439 is 24 * 60 - 1, the last minute of a day.
        return rentTime >= 0 && rentTime <= 1439;
    }

}
