package com.garlalin.ocssmartlibrary.license;

import com.garlalin.ocssmartlibrary.datamodel.AutomaticOpening;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.exceptions.EncryptionException;
import com.garlalin.ocssmartlibrary.exceptions.LicenseException;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;
import com.garlalin.ocssmartlibrary.utils.LocalDateAndTime;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * License with maintenance or full access, used to generate user licenses and configuration frames.
 */
public class ExtendedLicense {
    /**
     * The access flags are set only by the constructor. Only the master code and the user code
     * length can be changed afterwards, both through validating setters.
     */
    private long idLicense;
    private Parser parser;
    private int userCodeLength;
    private String masterCode;
    private boolean configurationAccess;
    private boolean generateLicensesAccess;
    private boolean configureOcsAccess;
    private boolean updateFwAccess;
    private boolean operateMasterAccess;
    private boolean readEventsAccess;
    private boolean readConfigAccess;
    private boolean syncDataAccess;
    private int genUserLicense;
    private boolean hasKeyboard;
    private boolean firstUseInit;
    private boolean freezeKeyboard;
    private boolean syncDataEnable;


    /**
     * @param license Encrypted license in hexadecimal format
     * @return A ExtendedLicense instance
     * @throws LicenseException If there is some Parsing error
     */
    public static ExtendedLicense getLicense(final String license) throws LicenseException {
        // A decryption failure and a malformed license body raise the same PARSING error type, so
        // callers cannot tell them apart.
        final String licenseString;
        try {
            licenseString = EncryptManager.decryptFromHex(license);
        } catch (EncryptionException e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
        return new ExtendedLicense(licenseString);
    }

    /**
     * @param license Encrypted license content
     * @return A ExtendedLicense instance
     * @throws LicenseException If there is some Parsing error
     */
    public static ExtendedLicense getLicense(final byte[] license) throws LicenseException {
        // This has the same error mapping as the hex variant: a decryption failure becomes
        // PARSING.
        final String licenseString;
        try {
            licenseString = EncryptManager.decryptToString(license);
        } catch (EncryptionException e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
        return new ExtendedLicense(licenseString);
    }

    /**
     * Creates the extended license from the contents of the decrypted license
     *
     * @param licenseString Decoded information from the encrypted license
     * @throws LicenseException If there is some Parsing error
     */
    private ExtendedLicense(final String licenseString) throws LicenseException {
        // Every failure inside ends in the catch below and comes out as PARSING. That includes the
        // LicenseExceptions thrown here and missing or mistyped required keys.
        try {
            final JSONObject jsonObject = new JSONObject(licenseString);
            // Only access levels 2 and 3 are accepted
            final int accessLevel = jsonObject.getInt("access_level");
            // Level 1 licenses, which License reads, are rejected here, so a user license cannot
            // be loaded as an extended one.
            if (accessLevel != 2 && accessLevel != 3)
                throw new LicenseException(LicenseException.ErrorType.PARSING);
            // The rest of the features
            //Load variables
            idLicense = jsonObject.getLong("id_license");
            // id_license, master_code and user_code_length are required, and a missing one makes
            // the getter throw. Every other key has a default below.
            masterCode = jsonObject.getString("master_code");
            userCodeLength = jsonObject.getInt("user_code_length");
            // An absent gen_user_license defaults to 1. Only the value 0 has an effect further
            // down, where it turns off license generation.
            if (jsonObject.has("gen_user_license"))
                genUserLicense = jsonObject.getInt("gen_user_license");
            else
                genUserLicense = 1;
            if (jsonObject.has("first_use_init"))
                firstUseInit = jsonObject.getBoolean("first_use_init");
            else
                firstUseInit = false;
            if (jsonObject.has("freeze_keyboard"))
                freezeKeyboard = jsonObject.getBoolean("freeze_keyboard");
            else
                freezeKeyboard = false;
            // Unlike the other optional flags, has_keyboard defaults to true. It is copied into
            // every user license this class creates.
            if (jsonObject.has("has_keyboard"))
                hasKeyboard = jsonObject.getBoolean("has_keyboard");
            else
                hasKeyboard = true;
            // sync_data_access is read only when sync_data_enable is true. With the option
            // disabled or absent, access is false even if the key says true.
            if (jsonObject.has("sync_data_enable")) {
                syncDataEnable = jsonObject.getBoolean("sync_data_enable");
                if (syncDataEnable) {
                    if (jsonObject.has("sync_data_access"))
                        syncDataAccess = jsonObject.getBoolean("sync_data_access");
                    else
                        syncDataAccess = false;
                } else {
                    syncDataAccess = false;
                }
            } else {
                syncDataEnable = false;
                syncDataAccess = false;
            }
            //The master code and the user code length should be correct
            if (LicenseValidator.isValidMasterCode(masterCode) && LicenseValidator.isValidUserCodeLength(userCodeLength)) {
                //Create parser
                parser = Parser.getParser();
            } else {
                // Reached for a master code that is not exactly six digits, or a user code length
                // outside 4 to 6.
                throw new LicenseException(LicenseException.ErrorType.PARSING);
            }
            // Access level 2 reads each access, access level 3 has all of them
            if (accessLevel == 2) {
                // Each missing access key means no access, so a level 2 license with only the
                // required keys grants nothing.
                if (jsonObject.has("configuration_access"))
                    configurationAccess = jsonObject.getBoolean("configuration_access");
                else configurationAccess = false;
                if (jsonObject.has("generate_licenses_access"))
                    generateLicensesAccess = jsonObject.getBoolean("generate_licenses_access");
                else generateLicensesAccess = false;
                if (jsonObject.has("configure_ocs_access"))
                    configureOcsAccess = jsonObject.getBoolean("configure_ocs_access");
                else configureOcsAccess = false;
                if (jsonObject.has("update_fw_access"))
                    updateFwAccess = jsonObject.getBoolean("update_fw_access");
                else updateFwAccess = false;
                if (jsonObject.has("operate_master_access"))
                    operateMasterAccess = jsonObject.getBoolean("operate_master_access");
                else operateMasterAccess = false;
                if (jsonObject.has("read_events_access"))
                    readEventsAccess = jsonObject.getBoolean("read_events_access");
                else readEventsAccess = false;
                if (jsonObject.has("read_config_access"))
                    readConfigAccess = jsonObject.getBoolean("read_config_access");
                else readConfigAccess = false;
            } else {
                // Level 3 grants every access, whatever access keys the JSON holds.
                configurationAccess = true;
                generateLicensesAccess = true;
                configureOcsAccess = true;
                updateFwAccess = true;
                operateMasterAccess = true;
                readEventsAccess = true;
                readConfigAccess = true;
            }
            // This runs after both branches so it also overrides level 3. Moved above them, level
            // 3 would turn generation back on.
            if (genUserLicense == 0) generateLicensesAccess = false;
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }

    /**
     * Creates a single user license
     *
     * @param userFrame              User frame generated for the user
     * @param generateRandomUserCode Indicate if the user code should be replaced by a new random user code
     * @return The encrypted contents of this license in hexadecimal format
     * @throws LicenseException If there is some Creating error
     */
    private String createUserLicenseString(final String userFrame, boolean generateRandomUserCode) throws LicenseException {
        try {
            final JSONObject jsonObject = new JSONObject();
            // Written as level 1, so only License accepts the result.
            jsonObject.accumulate("access_level", 1);
            // The id is the creation time in milliseconds, so two licenses made in the same
            // millisecond share an id.
            jsonObject.accumulate("id_license", Calendar.getInstance().getTimeInMillis());
            jsonObject.accumulate("frame", userFrame);
            // When true, License replaces the free user code each time it parses this string.
            jsonObject.accumulate("generate_random_user_code", generateRandomUserCode);
            jsonObject.accumulate("has_keyboard", this.hasKeyboard);
            return EncryptManager.encryptToHex(jsonObject.toString());
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.CREATING);
        }
    }

    /**
     * Creates a single user license
     *
     * @param userFrame              User frame generated for the user
     * @param generateRandomUserCode Indicate if the user code should be replaced by a new random user code
     * @return The encrypted contents of this license as bytes
     * @throws LicenseException If there is some Creating error
     */
    private byte[] createUserLicenseBytes(final String userFrame, boolean generateRandomUserCode) throws LicenseException {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("access_level", 1);
            jsonObject.accumulate("id_license", Calendar.getInstance().getTimeInMillis());
            jsonObject.accumulate("frame", userFrame);
            jsonObject.accumulate("generate_random_user_code", generateRandomUserCode);
            jsonObject.accumulate("has_keyboard", this.hasKeyboard);
            // This is the same JSON as createUserLicenseString, differing only in the output
            // encoding; keep the two in step.
            return EncryptManager.encryptToBytes(jsonObject.toString());
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.CREATING);
        }
    }

    /**
     * Generate the frame to write the configuration to a lock
     *
     * @param lockNumber       Lock number
     * @param newMasterCode    New Master Code
     * @param userCode         User Code for one lock
     * @param blockKeypad      Indicate if the keypad should be blocked
     * @param attachedUser     True for the free lock profile, false for a dedicated lock
     * @param automaticClosing Automatic closing flag
     * @param rentTime         Rent time in minutes to open the lock
     * @param automaticOpening Configuration for the automatic opening of the lock
     * @param buzzerOn         Indicate if it should activate the buzzer
     * @param ledType          Led colour of the lock
     * @param expirationDate   Expiration date for the open code in case this should expire
     * @param freezeKeypad     Indicate if the keyboard configuration should be frozen
     * @return The frame generated
     * @throws LicenseException If there is some invalid entry
     */
    private String buildConfigFrame(final int lockNumber, final String newMasterCode, String userCode, boolean blockKeypad, boolean attachedUser, boolean automaticClosing, final int rentTime, AutomaticOpening automaticOpening, boolean buzzerOn, final int ledType, final Date expirationDate, boolean freezeKeypad) throws LicenseException {
        // Checks run in this order: lock number, master code, user code, rent time. With several
        // bad inputs, the error names the first one that fails.
        if (LicenseValidator.isValidLockNumber(lockNumber)) {
            if (LicenseValidator.isValidMasterCode(newMasterCode)) {
                if (LicenseValidator.isValidUserCode(userCode, userCodeLength)) {
                    if (LicenseValidator.isValidRentTime(rentTime)) {
                        // A null expiration date is sent as timestamp 0.
                        long timestamp = 0;
                        if (expirationDate != null)
                            timestamp = LocalDateAndTime.getTimestampFromDate(expirationDate);
                        // The current master code is passed as the old one and newMasterCode as
                        // its replacement. The literals 4, true and false are the same for every
                        // config frame.
                        return this.parser.generateConfigFrame(lockNumber, this.masterCode, newMasterCode, userCodeLength, userCode, blockKeypad, attachedUser, automaticClosing, 4, rentTime, automaticOpening, buzzerOn, ledType, true, false, timestamp, freezeKeypad);
                    } else {
                        throw new LicenseException(LicenseException.ErrorType.RENT_TIME);
                    }
                } else {
                    throw new LicenseException(LicenseException.ErrorType.USER_CODE);
                }
            } else {
                throw new LicenseException(LicenseException.ErrorType.MASTER_CODE);
            }
        } else {
            throw new LicenseException(LicenseException.ErrorType.LOCK_NUMBER);
        }
    }

    /**
     * Get has keyboard
     *
     * @return True is it has, false if it has not
     */
    public boolean getHasKeyboard() {
        return this.hasKeyboard;
    }

    /**
     * Get has first init use value
     *
     * @return Has first initialization value
     */
    public boolean getHasFirstInitUse() {
        return this.firstUseInit;
    }

    /**
     * Get has freeze keyboard
     *
     * @return Value of freeze keyboard
     */
    public boolean getHasFreezeKeyboard() {
        return this.freezeKeyboard;
    }

    /**
     * Get has gen user license
     *
     * @return Values of the gen user license
     */
    public int getHasGenUserLicense() {
        return this.genUserLicense;
    }

    /**
     * Get has sync data enable
     *
     * @return Values of the sync data enable
     */
    public boolean getHasSyncDataOptionEnable() {
        return this.syncDataEnable;
    }

    /**
     * Get if has sync data access
     *
     * @return Values of sync data access
     */
    public boolean getSyncDataAccess() {
        return this.syncDataAccess;
    }

    /**
     * Get id license
     *
     * @return Id license
     */
    public long getIdLicense() {
        return this.idLicense;
    }

    /**
     * Get master code
     *
     * @return Master code
     */
    public String getMasterCode() {
        return this.masterCode;
    }

    /**
     * Set master code
     *
     * @param masterCode New master code
     * @throws LicenseException If there is some Master Code error
     */
    public void setMasterCode(String masterCode) throws LicenseException {
        // This keeps the six-digit rule the constructor enforces. On failure the previous code
        // stays.
        if (LicenseValidator.isValidMasterCode(masterCode))
            this.masterCode = masterCode;
        else
            throw new LicenseException(LicenseException.ErrorType.MASTER_CODE);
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
     * Set user code length
     *
     * @param userCodeLength New user code length
     * @throws LicenseException If there is some error with the user code length
     */
    public void setUserCodeLength(int userCodeLength) throws LicenseException {
        // After a change, user codes of the old length fail isValidUserCode in later calls.
        if (LicenseValidator.isValidUserCodeLength(userCodeLength))
            this.userCodeLength = userCodeLength;
        else
            throw new LicenseException(LicenseException.ErrorType.USER_CODE_LENGTH);
    }

    /**
     * Get configuration access
     *
     * @return Configuration access
     */
    public boolean hasConfiguration() {
        return this.configurationAccess;
    }

    /**
     * Get generate licenses access
     *
     * @return Generate licenses access
     */
    public boolean hasGenerateLicenses() {
        return this.generateLicensesAccess;
    }

    /**
     * Get configuration OCS access
     *
     * @return Configuration OCS access
     */
    public boolean hasConfigureOCS() {
        return this.configureOcsAccess;
    }

    /**
     * Get upgrade FW access
     *
     * @return Upgrade FW access
     */
    public boolean hasUpdateFW() {
        return this.updateFwAccess;
    }

    /**
     * Get operate master access
     *
     * @return Operate master access
     */
    public boolean hasOperateMaster() {
        return this.operateMasterAccess;
    }

    /**
     * Get read event logs access
     *
     * @return Read event logs access
     */
    public boolean hasReadEvents() {
        return this.readEventsAccess;
    }

    /**
     * Get read config access
     *
     * @return Read config access
     */
    public boolean hasReadConfig() {
        return this.readConfigAccess;
    }

    /**
     * Generate a user license with access to free locks
     *
     * @param freeLocks Amount of free locks, between 0 and 3
     * @return The encrypted user license in hexadecimal format
     * @throws LicenseException If there is some error generating it
     */
    public String getUserFrameFreeLocksString(int freeLocks) throws LicenseException {
        //Checking entries
        if (LicenseValidator.isValidFreeLocks(freeLocks)) {
            // Free locks are limited to 0 to 3. The random user code put in the frame is replaced
            // again when License loads it, because generate_random_user_code is true.
            if (LicenseValidator.isValidMasterCode(masterCode)) {
                //Generate the frame
                final String newUserFrame = this.parser.generateUserFrame(BinaryHelper.getRandomUserCode(this.userCodeLength), null, freeLocks, Constants.EMPTY_LOCK_LIST, this.masterCode);
                return createUserLicenseString(newUserFrame, true);
            } else {
                throw new LicenseException(LicenseException.ErrorType.MASTER_CODE);
            }
        } else {
            throw new LicenseException(LicenseException.ErrorType.FREE_LOCKS);
        }
    }

    /**
     * Generate a user license with access to free locks
     *
     * @param freeLocks Amount of free locks, between 0 and 3
     * @return The encrypted user license as bytes
     * @throws LicenseException If there is some error generating it
     */
    public byte[] getUserFrameFreeLocksBytes(int freeLocks) throws LicenseException {
        //Checking entries
        if (LicenseValidator.isValidFreeLocks(freeLocks)) {
            //Generate the frame
            final String newUserFrame = this.parser.generateUserFrame(BinaryHelper.getRandomUserCode(this.userCodeLength), null, freeLocks, Constants.EMPTY_LOCK_LIST, this.masterCode);
            // The random code here is replaced on load as well, since the flag is true.
            return createUserLicenseBytes(newUserFrame, true);
        } else {
            throw new LicenseException(LicenseException.ErrorType.FREE_LOCKS);
        }
    }

    /**
     * Generate a user license with access to dedicated locks
     *
     * @param dedicatedLocks
     *            The exact array of dedicated locks you want to assign, with at most 6 locks.
     * @param userCode
     *            The user code, you want to assign to the list of dedicated locks. It must be the length contained in UserCodeLength
     * @return The encrypted user license in hexadecimal format
     * @throws LicenseException If there is some error generating it
     */
    public String getUserFrameDedicatedLocksString(final int[] dedicatedLocks, final String userCode) throws LicenseException {
        //Checking entries
        for (int actualLock : dedicatedLocks)
            if (!LicenseValidator.isValidLockNumber(actualLock))
                throw new LicenseException(LicenseException.ErrorType.LOCK_NUMBER);
        //Validating the other entries
        if (LicenseValidator.isValidDedicatedLocks(dedicatedLocks)) {
            // Every lock number is checked before the count, so an array that is too long and
            // holds a bad number reports LOCK_NUMBER. An empty array passes.
            if (LicenseValidator.isValidUserCode(userCode, this.userCodeLength)) {
                //Generate the frame
                final String newUserFrame = this.parser.generateUserFrame(null, userCode, 0, dedicatedLocks, this.masterCode);
                // With false, License keeps the given user code for the dedicated locks.
                return createUserLicenseString(newUserFrame, false);
            } else {
                throw new LicenseException(LicenseException.ErrorType.USER_CODE);
            }
        } else {
            throw new LicenseException(LicenseException.ErrorType.DEDICATED_LOCKS);
        }
    }

    /**
     * Generate a user license with access to dedicated locks
     *
     * @param dedicatedLocks
     *            The exact array of dedicated locks you want to assign, with at most 6 locks.
     * @param userCode
     *            The user code, you want to assign to the list of dedicated locks. It must be the length contained in UserCodeLength
     * @return The encrypted user license as bytes
     * @throws LicenseException If there is some error generating it
     */
    public byte[] getUserFrameDedicatedLocksBytes(final int[] dedicatedLocks, final String userCode) throws LicenseException {
        //Checking entries
        for (int actualLock : dedicatedLocks)
            if (!LicenseValidator.isValidLockNumber(actualLock))
                throw new LicenseException(LicenseException.ErrorType.LOCK_NUMBER);
        //Validating the other entries
        if (LicenseValidator.isValidDedicatedLocks(dedicatedLocks)) {
            // The user code must be userCodeLength digits or that many F characters.
            if (LicenseValidator.isValidUserCode(userCode, this.userCodeLength)) {
                //Generate the frame
                final String newUserFrame = this.parser.generateUserFrame(null, userCode, 0, dedicatedLocks, this.masterCode);
                return createUserLicenseBytes(newUserFrame, false);
            } else {
                throw new LicenseException(LicenseException.ErrorType.USER_CODE);
            }
        } else {
            throw new LicenseException(LicenseException.ErrorType.DEDICATED_LOCKS);
        }
    }

    /**
     * Generates the Master frame
     *
     * @return The master frame
     */
    public String generateMasterFrame() {
        // This uses the current master code, so it reflects any earlier setMasterCode.
        return this.parser.generateMasterFrame(this.masterCode);
    }

    /**
     * Generates the frame to request the event log
     *
     * @return The generated frame
     */
    public String generateReadEventsRequestFrame() {
        return this.parser.generateEventLogRequestFrame(this.masterCode);
    }

    /**
     * Generates the frame to request the configuration
     *
     * @return The generated frame
     */
    public String generateReadConfigRequestFrame() {
        return this.parser.generateConfigurationRequestFrame(this.masterCode);
    }

    /**
     * Assign a configuration to a lock with user code for free locks
     *
     * @param lockNumber       Lock number between 0 and 16777215
     * @param newMasterCode    New Master Code to assign it to that lock
     * @param blockKeypad      Indicate if you want to block the keypad of that lock
     * @param rentTime         Rent time in minutes that you want for that lock
     * @param automaticOpening Configuration for the automatic opening of the lock
     * @param buzzerOn         Indicate if it should activate the buzzer
     * @param ledType          Led colour of the lock
     * @param freezeKeyboardOn Indicate if the keyboard configuration should be frozen
     * @return The generated frame
     * @throws LicenseException If there is any configuration error
     */
    public String generateConfigForFreeLock(int lockNumber, String newMasterCode, boolean blockKeypad, int rentTime, AutomaticOpening automaticOpening, boolean buzzerOn, int ledType, boolean freezeKeyboardOn) throws LicenseException {
        // Free lock profile: the user code comes from BinaryHelper for the configured length, with
        // attachedUser true, no automatic closing and no expiry.
        return buildConfigFrame(lockNumber, newMasterCode, BinaryHelper.getUserCodeForFreeProfile(this.userCodeLength), blockKeypad, true, false, rentTime, automaticOpening, buzzerOn, ledType, null, freezeKeyboardOn);
    }

    /**
     * Assign a configuration to a lock with user code for dedicated locks
     *
     * @param lockNumber       Lock number between 0 and 16777215
     * @param newMasterCode    New Master Code to assign it to that lock
     * @param userCode         The user code you want to assign to that lock
     * @param blockKeypad      Indicate if you want to block the keypad of that lock
     * @param buzzerOn         Indicate if it should activate the buzzer
     * @param ledType          Led colour of the lock
     * @param expirationDate   Expiration date for the open code in case this should expire
     * @param automaticClosing Automatic closing flag
     * @return The generated frame
     * @throws LicenseException If there is any configuration error
     */
    public String generateConfigForDedicatedLock(int lockNumber, String newMasterCode, String userCode, boolean blockKeypad, boolean buzzerOn, int ledType, Date expirationDate, boolean automaticClosing) throws LicenseException {
        // Dedicated profile: rent time 0, no automatic opening and no keypad freeze.
        return buildConfigFrame(lockNumber, newMasterCode, userCode, blockKeypad, false, automaticClosing, 0, null, buzzerOn, ledType, expirationDate, false);
    }

    /**
     * Get the encrypted license string to store
     *
     * @return The encrypted license in hexadecimal format
     * @throws LicenseException If there is some error generating it
     */
    public String getLicenseToStore() throws LicenseException {
        try {
            JSONObject jsonObject = new JSONObject();
            // This is always stored as level 2, even when loaded as level 3. Every access flag is
            // written explicitly, so a reload gives the same accesses.
            jsonObject.accumulate("access_level", 2);
            // id_license is replaced by the current time, so the stored copy does not keep the
            // value of getIdLicense().
            jsonObject.accumulate("id_license", Calendar.getInstance().getTimeInMillis());
            jsonObject.accumulate("master_code", this.masterCode);
            jsonObject.accumulate("user_code_length", this.userCodeLength);
            jsonObject.accumulate("configuration_access", this.configurationAccess);
            jsonObject.accumulate("generate_licenses_access", this.generateLicensesAccess);
            jsonObject.accumulate("configure_ocs_access", this.configureOcsAccess);
            jsonObject.accumulate("update_fw_access", this.updateFwAccess);
            jsonObject.accumulate("operate_master_access", this.operateMasterAccess);
            jsonObject.accumulate("read_events_access", this.readEventsAccess);
            jsonObject.accumulate("read_config_access", this.readConfigAccess);
            // sync_data_access is written as is, but on reload it counts only if sync_data_enable
            // is true.
            jsonObject.accumulate("sync_data_enable", this.syncDataEnable);
            jsonObject.accumulate("sync_data_access", this.syncDataAccess);
            jsonObject.accumulate("has_keyboard", this.hasKeyboard);
            jsonObject.accumulate("gen_user_license", this.genUserLicense);
            jsonObject.accumulate("freeze_keyboard", this.freezeKeyboard);
            jsonObject.accumulate("first_use_init", this.firstUseInit);
            return EncryptManager.encryptToHex(jsonObject.toString());
        } catch (Exception e) {
            // Failures are reported as PARSING here, while the maintenance variant reports
            // CREATING.
            throw new LicenseException(LicenseException.ErrorType.PARSING);
        }
    }

    /**
     * Generate an encrypted maintenance license with the given accesses
     *
     * @return The encrypted license as bytes
     * @throws LicenseException If there is some Creating error
     */
    public byte[] getEncryptedBytesMaintenanceLicense(boolean withConfiguration, boolean withGenerateLicense, boolean withConfigureOCS, boolean withUpdateFW, boolean withOperateMaster, boolean withReadEvents, boolean withReadConfig, boolean withSyncData) throws LicenseException {
        // The with* arguments replace this license's access flags. On reload, gen_user_license 0
        // still forces generate access off, and withSyncData is dropped unless sync_data_enable is
        // true.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("access_level", 2);
            jsonObject.accumulate("id_license", Calendar.getInstance().getTimeInMillis());
            jsonObject.accumulate("master_code", this.masterCode);
            jsonObject.accumulate("user_code_length", this.userCodeLength);
            jsonObject.accumulate("configuration_access", withConfiguration);
            jsonObject.accumulate("generate_licenses_access", withGenerateLicense);
            jsonObject.accumulate("configure_ocs_access", withConfigureOCS);
            jsonObject.accumulate("update_fw_access", withUpdateFW);
            jsonObject.accumulate("operate_master_access", withOperateMaster);
            jsonObject.accumulate("read_events_access", withReadEvents);
            jsonObject.accumulate("read_config_access", withReadConfig);
            jsonObject.accumulate("sync_data_enable", this.syncDataEnable);
            jsonObject.accumulate("sync_data_access", withSyncData);
            jsonObject.accumulate("has_keyboard", this.hasKeyboard);
            jsonObject.accumulate("gen_user_license", this.genUserLicense);
            jsonObject.accumulate("freeze_keyboard", this.freezeKeyboard);
            jsonObject.accumulate("first_use_init", this.firstUseInit);
            return EncryptManager.encryptToBytes(jsonObject.toString());
        } catch (Exception e) {
            throw new LicenseException(LicenseException.ErrorType.CREATING);
        }
    }
}
