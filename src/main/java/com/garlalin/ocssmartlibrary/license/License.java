package com.garlalin.ocssmartlibrary.license;

import com.garlalin.ocssmartlibrary.datamodel.Event;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.garlalin.ocssmartlibrary.exceptions.LicenseException;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import org.json.JSONObject;

/**
 * This class has the access to read the data from a single user license.
 */
public class License {
    /**
     * frame holds the lock state of this user. processEvent, processCloseRetardReleaseEvent and
     * updateUserFreeCode rewrite it.
     */
    private String frame;
    private String userCodeFree;
    private String userCodeDedicated;
    private int[] freeLocks;
    private int[] dedicatedLocks;
    private long idLicense;
    private int accessLevel;
    private int userCodeLength;
    private int closeRetard;
    private boolean hasKeyboard;
    private Parser parser;

    /**
     * @param license Encrypted license in hexadecimal format
     * @return A License instance
     * @throws LicenseException If there is some Parsing error
     */
    public static License getLicense(final String license) throws LicenseException {
        // Decryption errors and every constructor failure come out as PARSING.
        try {
            final String licenseString = EncryptManager.decryptFromHex(license);
            return new License(licenseString);
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }

    /**
     * @param license Encrypted license content
     * @return A License instance
     * @throws LicenseException If there is some Parsing error
     */
    public static License getLicense(final byte[] license) throws LicenseException {
        try {
            final String licenseString = EncryptManager.decryptToString(license);
            return new License(licenseString);
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }

    /**
     * Generate the factory default license
     *
     * @return The object of a factory license
     * @throws LicenseException If there is some Creating error
     */
    public static License getFactoryDefault() throws LicenseException {
        try {
            // Factory license: a random 4-digit user code, one free lock,
            // Constants.EMPTY_LOCK_ARRAY for dedicated locks, and master code "000000".
            final String factoryFrame = Parser.getParser().generateUserFrame(BinaryHelper.getRandomUserCode(4), null, 1, Constants.EMPTY_LOCK_ARRAY, "000000");
            final JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("access_level", 1);
            // The id is 0, and generate_random_user_code true makes the constructor replace the
            // free user code straight away.
            jsonObject.accumulate("id_license", 0);
            jsonObject.accumulate("frame", factoryFrame);
            jsonObject.accumulate("generate_random_user_code", true);
            jsonObject.accumulate("has_keyboard", true);
            return new License(jsonObject.toString());
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.CREATING);
        }
    }

    /**
     * Generate a license from the decoded contents
     *
     * @param licenseString Content decoded from the encrypted license
     * @throws LicenseException If there is some Parsing error
     */
    private License(final String licenseString) throws LicenseException {
        try {
            //Parse license string
            final JSONObject jsonObject = new JSONObject(licenseString);
            // Only access level 1 is accepted
            accessLevel = jsonObject.getInt("access_level");
            // Only level 1 is accepted; extended licenses at level 2 or 3 fail here.
            if (accessLevel != 1)
                throw new LicenseException(LicenseException.ErrorType.PARSING);
            // The rest of the features
            //Load variables
            idLicense = jsonObject.getLong("id_license");
            frame = jsonObject.getString("frame");
            // When absent, close_retard defaults to 0 and has_keyboard to true.
            if (jsonObject.has("close_retard"))
                closeRetard = jsonObject.getInt("close_retard");
            else
                closeRetard = 0;
            if (jsonObject.has("has_keyboard"))
                hasKeyboard = jsonObject.getBoolean("has_keyboard");
            else
                hasKeyboard = true;
            //Create parser
            parser = Parser.getParser();
            //Load locks
            loadLocks();
            //Load user codes and the user code length
            loadUserCodes();
            // Order matters: loadUserCodes reads the lock arrays set by loadLocks, and the random
            // code below needs the userCodeLength set by loadUserCodes.
            if (jsonObject.has("generate_random_user_code")) {
                //If the random user code has been selected
                if (jsonObject.getBoolean("generate_random_user_code")) {
                    if (!updateUserFreeCode(BinaryHelper.getRandomUserCode(userCodeLength)))
                        throw new LicenseException(LicenseException.ErrorType.PARSING);
                }
            }
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }

    /**
     * Load locks
     *
     * @throws IncorrectFrameException When the frame can't be read
     */
    private void loadLocks() throws IncorrectFrameException {
        this.freeLocks = this.parser.getFreeLocksFromFrame(this.frame);
        this.dedicatedLocks = this.parser.getDedicatedLocksFromFrame(this.frame);
    }

    /**
     * Load user codes
     *
     * @throws IncorrectFrameException When the frame can't be read
     */
    private void loadUserCodes() throws IncorrectFrameException {
        // Profile types: 0 code, 1 free, 2 dedicated
        if (getFreeLocks() != null) {
            //This user frame has some free locks
            if (getFreeLocks().length > 0) {
                // Profile type 1 is tried first, then the generic type 0 when the frame has no
                // free-profile code.
                userCodeFree = this.parser.getUserCodeFromFrame(this.frame, (byte) 1);
                if (userCodeFree == null)
                    userCodeFree = this.parser.getUserCodeFromFrame(this.frame, (byte) 0);
            }
        }
        if (getDedicatedLocks() != null) {
            //This user has some dedicated locks
            if (getDedicatedLocks().length > 0) {
                userCodeDedicated = this.parser.getUserCodeFromFrame(this.frame, (byte) 2);
                if (userCodeDedicated == null)
                    userCodeDedicated = this.parser.getUserCodeFromFrame(this.frame, (byte) 0);
            }
        }
        // The length comes from the free code if present, else from the dedicated one. With
        // neither, it stays 0.
        if (userCodeFree != null) {
            userCodeLength = userCodeFree.length();
        } else if (userCodeDedicated != null) {
            userCodeLength = userCodeDedicated.length();
        }
    }

    /**
     * Get free locks
     *
     * @return Free locks
     */
    public int[] getFreeLocks() {
        return this.freeLocks;
    }

    /**
     * Get dedicated locks
     *
     * @return Dedicated locks
     */
    public int[] getDedicatedLocks() {
        return this.dedicatedLocks;
    }

    /**
     * Get User code for dedicated locks
     *
     * @return User code for dedicated locks
     */
    public String getUserCodeDedicated() {
        return this.userCodeDedicated;
    }

    /**
     * Get User code for free locks
     *
     * @return User code for free locks
     */
    public String getUserCodeFree() {
        return this.userCodeFree;
    }

    /**
     * Get if it is multi license
     *
     * @return It has both free and dedicated locks
     */
    public boolean isMultiLicense() {
        // False when either array is null or empty.
        if (freeLocks != null && freeLocks.length > 0) {
            if (dedicatedLocks != null && dedicatedLocks.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get id license
     *
     * @return id license
     */
    public long getIdLicense() {
        return this.idLicense;
    }

    /**
     * Get user code length
     *
     * @return User code length
     */
    public int getUserCodeLength() {
        return this.userCodeLength;
    }

    /**
     * Get frame
     *
     * @return frame
     */
    public String getFrame() {
        return frame;
    }

    /**
     * Get has keyboard
     *
     * @return it has keyboard
     */
    public boolean getHasKeyboard() {
        return this.hasKeyboard;
    }

    /**
     * Get close retard
     *
     * @return close retard
     */
    public int getHasCloseRetard() {
        return this.closeRetard;
    }

    /**
     * Set close retard
     *
     * @param seconds New close retard
     */
    public void setCloseRetard(int seconds) {
        // There is no range check; getLicenseToStore stores the value as close_retard.
        this.closeRetard = seconds;
    }

    /**
     * Process an event to update the current frame of this user
     *
     * @param event Event to process
     * @return true If the class was able to process correctly the event
     */
    public boolean processEvent(Event event) {
        // Only successful events change the frame. Others are ignored and still return true.
        if (event.isSuccessEvent()) {
            //Update the locks of the frame with the event
            frame = this.parser.updateLocksOfFrame(frame, this.freeLocks, this.dedicatedLocks, event);
            try {
                //Load again the locks
                loadLocks();
            } catch (IncorrectFrameException e) {
                // By the time this returns false, the frame has already been replaced.
                return false;
            }
        }
        return true;
    }

    /**
     * Releases the free lock with close retard in the user license
     *
     * @param lockNumber Lock number
     */
    public void processCloseRetardReleaseEvent(int lockNumber) {
        try {
            // Any failure is swallowed. If the parser call throws, the frame stays as it was.
            frame = this.parser.releaseFreeLocksCloseTimeoutOfFrame(frame, this.freeLocks, this.dedicatedLocks, lockNumber);
            loadLocks();
        } catch (Exception ignored) {
        }
    }

    /**
     * Updated the user code of free locks for this license
     *
     * @param userCode New user code
     * @return true If the user code was updated
     */
    public boolean updateUserFreeCode(String userCode) {
        // The check uses the current userCodeLength, so the new code must keep the existing
        // length.
        if (!LicenseValidator.isValidUserCode(userCode, userCodeLength)) {
            return false;
        }
        try {
            frame = this.parser.updateUserCodeIntoFrame(frame, userCode);
            // userCodeFree changes only after the frame update succeeds.
            this.userCodeFree = userCode;
            return true;
        } catch (IncorrectFrameException e) {
            return false;
        }
    }

    /**
     * Get the string to store in a file or a user database
     *
     * @return The string to store
     * @throws LicenseException There is some Parsing error
     */
    public String getLicenseToStore() throws LicenseException {
        try {
            final JSONObject jsonObject = new JSONObject();
            // generate_random_user_code is not written, so reloading this string keeps the current
            // free user code.
            jsonObject.accumulate("access_level", this.accessLevel);
            jsonObject.accumulate("id_license", this.idLicense);
            jsonObject.accumulate("frame", this.frame);
            jsonObject.accumulate("close_retard", this.closeRetard);
            jsonObject.accumulate("has_keyboard", this.hasKeyboard);
            return EncryptManager.encryptToHex(jsonObject.toString());
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }
}
