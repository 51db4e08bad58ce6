/*
 * Decodes a lock's configuration report into a read-only object. getPublicConfiguration splits the
 * message into entries with Parser, takes the lock number from the first entry, then walks every
 * entry and dispatches on its record type byte to fill the matching fields through private
 * setters; status and battery percent come from the OcsLock instead. A master code matching the
 * license sets configDecrypted, and every public getter except isConfigDecrypted returns a
 * sentinel until then. fromPublicConfigToEncryptedJSON turns the fields into Spanish-labelled text
 * and encrypts it.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.exceptions.EncryptionException;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.garlalin.ocssmartlibrary.license.EncryptManager;
import com.garlalin.ocssmartlibrary.license.ExtendedLicense;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class PublicConfiguration {
    /**
     * Taken from bytes 4..6 of the first entry only; later entries are not checked for a different
     * number.
     */
    private int lockNumber;
    //LIBRE O DEDICADA
    private int lockType;
    //CERRADA O ABIERTA
    private int lockStatus;
    /**
     * Raw level from a type-23 record, as opposed to lockBatteryPercent, which is copied from
     * OcsLock.getBattLevel and not from the message.
     */
    private int lockBatteryLevel;
    private int lockBatteryPercent;
    //VERSIONES DE LA CERRADURA
    private LockVersions lockVersions;

    /**
     * Six characters, each the decimal value of one byte below 10; compared with the license
     * master code to decide configDecrypted.
     */
    private String masterCode;
    /**
     * Empty when the code bytes start with four 0xFF bytes, otherwise decimal digits or hex text
     * depending on the first byte.
     */
    private String userCode;
    /**
     * Always 4, 5 or 6 once a type-22 record is parsed, because any other marker rejects the
     * message.
     */
    private int userCodeLength;

    //FECHA DE LA CERRADURA EN SEGUNDOS
    private long lockDateTimestamp;
    //CICLOS DESDE QUE SE FABRICO LA CERRADURA
    private int cyclesSinceManufactured;
    //CICLOS DESDE EL ULTIMO CAMBIO DE BATERIA
    private int cyclesSinceLastBatteryChange;
    //APERTURA AUTOMATICA DE LA CERRADURA
    private AutomaticOpening automaticOpening;

    //TRUE SI ES QUE EL BUZZER ESTA ENCENDIDO
    private boolean buzzerOn;
    //MODO DEL LED
    private int led;

    //TIEMPO DE EXPIRACION DE LA CERRADURA SI ES QUE SE CONFIGURO
    private long lockExpirationTimestamp;
    //TRUE SI ES QUE LA CERRADURA BLOQUEA EL TECLADO
    private boolean keypadBlock;
    /**
     * Taken from flag index 7 of the byte after the user code, the same position
     * ConfigureLockFrame fills with freezeKeyboardOn.
     */
    private boolean freezeKeyboard;
    //TIEMPO DE RENTA
    private int rentTime;
    //CIERRE AUTOMATICO
    private boolean automaticClosing;

    /**
     * Gate for every public getter; set by each type-22 record, so if several appear the last one
     * decides, and with none it stays false.
     */
    private boolean configDecrypted = false;

    /**
     * Instances come only from getPublicConfiguration, which fills them through the private
     * setters.
     */
    private PublicConfiguration() {

    }

    /**
     * Throws IncorrectFrameException for a null lock or message, an unsplittable message, or any
     * failure while decoding, so a failed decode never returns an object. extendedLicense is used
     * only by type-22 records; if it is null and such a record appears, the NullPointerException
     * is turned into IncorrectFrameException.
     */
    public static PublicConfiguration getPublicConfiguration(OcsLock lock, String message, ExtendedLicense extendedLicense) throws IncorrectFrameException {
        if (lock == null || message == null) throw new IncorrectFrameException();
        ArrayList<byte[]> database;
        if ((database = Parser.getParser().splitLockEntries(message)) == null)
            throw new IncorrectFrameException();

        PublicConfiguration publicConfig = new PublicConfiguration();
        // Everything below runs inside one catch-all: an empty entry list fails at get(0), and an
        // entry too short for the offsets read fails with an index exception, both reported as
        // IncorrectFrameException.
        try {
            //LOCKSTATUS
            publicConfig.setLockStatus(lock.getLockStatus());
            //LOCKBATTERYPERCENT
            publicConfig.setLockBatteryPercent(lock.getBattLevel());
            //LOCKNUMBER
            int lockNumber;
            // Only the first entry supplies the lock number, so it is read before the loop.
            byte[] frame = database.get(0);
            lockNumber = BinaryHelper.from3BytesToInt(frame[4], frame[5], frame[6]);
            publicConfig.setLockNumber(lockNumber);

            // Entries are handled in order; a later entry of the same type overwrites fields from
            // an earlier one, and types with no case are skipped.
            for (int i = 0; i < database.size(); i++) {
                frame = database.get(i);
                // Byte 10 of each entry is the record type and its payload starts at byte 11;
                // types 7 and 13 are the same type bytes TimestampFrame and AutomaticOpeningFrame
                // use.
                switch (frame[10]) {
                    // Type 23 carries one byte, the battery level, at offset 11.
                    case 23:
                        //LOCKBATTERYLEVEL
                        publicConfig.setLockBatteryLevel(BinaryHelper.from1ByteToInt(frame[11]));
                        break;
                    case 25:
                        //LOCKVERSIONS
                        byte[] frameV = Arrays.copyOfRange(frame, 11, frame.length);
                        publicConfig.setLockVersions(new LockVersions(frameV));
                        break;
                    // Type 22 mirrors the field order ConfigureLockFrame writes: master code at
                    // 13..18, user code length marker at 27, user code from 28, then flags, a byte
                    // not read here, expiration and rent time.
                    case 22:
                        //MASTERCODE
                        if (BinaryHelper.from1ByteToInt(frame[13]) >= 10 ||
                                BinaryHelper.from1ByteToInt(frame[14]) >= 10 ||
                                BinaryHelper.from1ByteToInt(frame[15]) >= 10 ||
                                BinaryHelper.from1ByteToInt(frame[16]) >= 10 ||
                                BinaryHelper.from1ByteToInt(frame[17]) >= 10 ||
                                BinaryHelper.from1ByteToInt(frame[18]) >= 10) {
                            // A single digit byte of 10 or more rejects the whole message, not
                            // just this record.
                            throw new IncorrectFrameException();
                        }

                        StringBuilder mastercode = new StringBuilder();
                        // String.valueOf(byte) appends each byte in decimal, so bytes 1,2,3,4,5,6
                        // become "123456"; the check above keeps each to one digit.
                        mastercode.append(String.valueOf(frame[13]))
                                .append(String.valueOf(frame[14]))
                                .append(String.valueOf(frame[15]))
                                .append(String.valueOf(frame[16]))
                                .append(String.valueOf(frame[17]))
                                .append(String.valueOf(frame[18]));
                        String masterCode = mastercode.toString();
                        publicConfig.setMasterCode(masterCode);
                        // Only an exact match with the license code sets configDecrypted; a
                        // mismatch clears it, which hides every value behind the getters.
                        if (masterCode.equals(extendedLicense.getMasterCode())) {
                            publicConfig.setConfigDecrypted(true);
                        } else {
                            publicConfig.setConfigDecrypted(false);
                        }

                        //USERCODELENGTH
                        int userCodeLength;
                        // The markers are 0x41, 0x51 and 0x61: the length in the high nibble and 1
                        // in the low one, the same byte ConfigureLockFrame gets from the length
                        // followed by "1" read as hex.
                        if (frame[27] == 65) {
                            userCodeLength = 4;
                        } else if (frame[27] == 81) {
                            userCodeLength = 5;
                        } else if (frame[27] == 97) {
                            userCodeLength = 6;
                        } else {
                            throw new IncorrectFrameException();
                        }

                        publicConfig.setUserCodeLength(userCodeLength);

                        //USERCODE
                        byte[] userCodeBytes = Arrays.copyOfRange(frame, 28, 28 + userCodeLength);
                        // Only the first four bytes are tested, so a 5- or 6-digit code counts as
                        // empty whenever it starts with four 0xFF bytes.
                        if (userCodeBytes[0] == (byte) 0xFF && userCodeBytes[1] == (byte) 0xFF &&
                                userCodeBytes[2] == (byte) 0xFF && userCodeBytes[3] == (byte) 0xFF) {
                            publicConfig.setUserCode("");
                        } else {
                            // The first byte alone picks the format: below 10 every byte is
                            // appended in decimal, so 1,2,3,4 gives "1234"; otherwise the bytes
                            // are rendered with fromBytesToHex.
                            if (BinaryHelper.from1ByteToInt(userCodeBytes[0]) < 10) {
                                StringBuilder userCodeBuilder = new StringBuilder();
                                for (byte codeByte : userCodeBytes) {
                                    userCodeBuilder.append(BinaryHelper.from1ByteToInt(codeByte));
                                }
                                publicConfig.setUserCode(userCodeBuilder.toString());
                            } else {
                                publicConfig.setUserCode(BinaryHelper.fromBytesToHex(userCodeBytes));
                            }
                        }

                        //KEYPADBLOCK, LOCKTYPE, AUTOMATICCLOSING, FREEZEKEYBOARD
                        boolean[] booleanBitMap = BinaryHelper.getBooleanBitMapFromByte(frame[28 + userCodeLength]);
                        publicConfig.setKeypadBlock(booleanBitMap[4]);
                        // Index 5 is the position ConfigureLockFrame fills with occupy; set means
                        // FREE_LOCK, clear means DEDICATED_LOCK.
                        if (booleanBitMap[5]) {
                            publicConfig.setLockType(OcsLock.FREE_LOCK);
                        } else {
                            publicConfig.setLockType(OcsLock.DEDICATED_LOCK);
                        }
                        publicConfig.setAutomaticClosing(booleanBitMap[6]);
                        publicConfig.setFreezeKeyboard(booleanBitMap[7]);

                        //LOCKEXPIRATIONTIMESTAMP
                        long lockExpirationTimestamp =
                                BinaryHelper.from4BytesToLong(frame[30 + userCodeLength],
                                        frame[31 + userCodeLength],
                                        frame[32 + userCodeLength],
                                        frame[33 + userCodeLength]);
                        // The expiration starts at 30 + length, skipping the byte at 29 + length;
                        // for a 4-digit code it spans bytes 34..37 and rent time 38..39.
                        publicConfig.setLockExpirationTimestamp(lockExpirationTimestamp);

                        //RENTTIME
                        int rentTime =
                                BinaryHelper.from2BytesToInt(frame[34 + userCodeLength],
                                        frame[35 + userCodeLength]);
                        publicConfig.setRentTime(rentTime);
                        break;
                    case 7:
                        //LOCKDATE
                        long lockDateTimestamp =
                                BinaryHelper.from4BytesToLong(frame[11],
                                        frame[12],
                                        frame[13],
                                        frame[14]);
                        // Type 7 holds the lock clock as four bytes at 11..14; getLockDate treats
                        // it as seconds.
                        publicConfig.setLockDateTimestamp(lockDateTimestamp);
                        break;
                    // Type 21 carries two 3-byte counters: cycles since manufacture at 11..13,
                    // then cycles since the last battery change at 14..16.
                    case 21:
                        //CYCLES
                        publicConfig.setCyclesSinceManufactured(BinaryHelper.from3BytesToInt(frame[11], frame[12], frame[13]));
                        publicConfig.setCyclesSinceLastBatteryChange(BinaryHelper.from3BytesToInt(frame[14], frame[15], frame[16]));

                        break;
                    case 13:
                        //AUTOMATICOPENNING
                        booleanBitMap = BinaryHelper.getBooleanBitMapFromByte(frame[11]);
                        // The selector is flags 0..2 of byte 11, the top three bits; only value 1
                        // is decoded, and anything else leaves automaticOpening as it was (null if
                        // no earlier record).
                        int selector =
                                BinaryHelper.from1ByteToInt(BinaryHelper.getByteFromBits(
                                        false,
                                        false,
                                        false,
                                        false,
                                        false,
                                        booleanBitMap[0],
                                        booleanBitMap[1],
                                        booleanBitMap[2]));
                        if (selector == 1) {
                            // As AutomaticOpening.toBytes packs them, flags 3..4 of byte 11 hold
                            // its second flag value, and the 5-bit hour is flags 5..7 of byte 11
                            // then flags 0..1 of byte 12. The minute is flags 2..7 of byte 12.
                            int automaticOpeningHour =
                                    BinaryHelper.from1ByteToInt(BinaryHelper.getByteFromBits(
                                            false,
                                            false,
                                            false,
                                            false,
                                            false,
                                            booleanBitMap[5],
                                            booleanBitMap[6],
                                            booleanBitMap[7]));
                            // Flags of byte 12 replace those of byte 11 here, so only the minute
                            // below reads this array.
                            booleanBitMap = BinaryHelper.getBooleanBitMapFromByte(frame[12]);
                            // Example: byte 11 = 0x22 (001 00 010) gives selector 1 and hour bits
                            // 010; byte 12 = 0x5E (01 011110) adds 01, so hour = 2 << 2 | 1 = 9
                            // and minute = 30.
                            automaticOpeningHour = automaticOpeningHour << 2 | BinaryHelper.from1ByteToInt(frame[12]) >> 6;
                            int automaticOpeningMinute =
                                    BinaryHelper.from1ByteToInt(BinaryHelper.getByteFromBits(
                                            false,
                                            false,
                                            booleanBitMap[2],
                                            booleanBitMap[3],
                                            booleanBitMap[4],
                                            booleanBitMap[5],
                                            booleanBitMap[6],
                                            booleanBitMap[7]));

                            // Byte 21 supplies the day flags; its index 0 is not passed, and bytes
                            // 13..20 are not read.
                            booleanBitMap = BinaryHelper.getBooleanBitMapFromByte(frame[21]);
                            publicConfig.setAutomaticOpening(new AutomaticOpening(
                                    automaticOpeningHour,
                                    automaticOpeningMinute,
                                    booleanBitMap[1],
                                    booleanBitMap[2],
                                    booleanBitMap[3],
                                    booleanBitMap[4],
                                    booleanBitMap[5],
                                    booleanBitMap[6],
                                    booleanBitMap[7]));
                        }
                        break;
                    case 18:
                        //BUZZER
                        byte[] buzzerFrame = Arrays.copyOfRange(frame, 11, 15);
                        if (Arrays.equals(buzzerFrame, Buzzer.BUZZER_ON_VALUE)) {
                            publicConfig.setBuzzerOn(true);
                        } else if (Arrays.equals(buzzerFrame, Buzzer.BUZZER_OFF_VALUE)) {
                            publicConfig.setBuzzerOn(false);
                        }
                        break;
                    case 17:
                        //LED
                        byte[] ledFrame = Arrays.copyOfRange(frame, 11, 15);
                        if (Arrays.equals(ledFrame, Led.LED_OFF_VALUE)) {
                            publicConfig.setLed(Led.LED_OFF_TYPE);
                        } else if (Arrays.equals(ledFrame, Led.LED_ON_900_MILLIS_VALUE)) {
                            publicConfig.setLed(Led.LED_ON_900_MILLIS_TYPE);
                        } else if (Arrays.equals(ledFrame, Led.LED_ON_2_SECONDS_VALUE)) {
                            publicConfig.setLed(Led.LED_ON_2_SECONDS_TYPE);
                        } else if (Arrays.equals(ledFrame, Led.LED_ON_VALUE)) {
                            publicConfig.setLed(Led.LED_ON_TYPE);
                        }
                        break;
                }
            }
            // Fields whose record type never appeared keep Java defaults (0, false or null).
            return publicConfig;
        } catch (Exception e) {
            // Wraps every failure, including the IncorrectFrameException thrown inside the switch,
            // in a new IncorrectFrameException.
            throw new IncorrectFrameException();
        }
    }

    private void setLockNumber(int lockNumber) {
        this.lockNumber = lockNumber;
    }

    private void setLockType(int lockType) {
        this.lockType = lockType;
    }

    private void setLockStatus(int lockStatus) {
        this.lockStatus = lockStatus;
    }

    private void setLockBatteryLevel(int lockBatteryLevel) {
        this.lockBatteryLevel = lockBatteryLevel;
    }

    private void setLockBatteryPercent(int lockBatteryPercent) {
        this.lockBatteryPercent = lockBatteryPercent;
    }

    private void setLockVersions(LockVersions lockVersions) {
        this.lockVersions = lockVersions;
    }

    private void setMasterCode(String masterCode) {
        this.masterCode = masterCode;
    }

    private void setConfigDecrypted(boolean configDecrypted) {
        this.configDecrypted = configDecrypted;
    }

    private void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    private void setUserCodeLength(int userCodeLength) {
        this.userCodeLength = userCodeLength;
    }

    private void setLockDateTimestamp(long lockDateTimestamp) {
        this.lockDateTimestamp = lockDateTimestamp;
    }

    private void setCyclesSinceManufactured(int cyclesSinceManufactured) {
        this.cyclesSinceManufactured = cyclesSinceManufactured;
    }

    private void setCyclesSinceLastBatteryChange(int cyclesSinceLastBatteryChange) {
        this.cyclesSinceLastBatteryChange = cyclesSinceLastBatteryChange;
    }

    private void setAutomaticOpening(AutomaticOpening automaticOpening) {
        this.automaticOpening = automaticOpening;
    }

    private void setBuzzerOn(boolean buzzerOn) {
        this.buzzerOn = buzzerOn;
    }

    private void setLed(int led) {
        this.led = led;
    }

    private void setLockExpirationTimestamp(long lockExpirationTimestamp) {
        this.lockExpirationTimestamp = lockExpirationTimestamp;
    }

    private void setKeypadBlock(boolean keypadBlock) {
        this.keypadBlock = keypadBlock;
    }

    private void setRentTime(int rentTime) {
        this.rentTime = rentTime;
    }

    private void setAutomaticClosing(boolean automaticClosing) {
        this.automaticClosing = automaticClosing;
    }

    private void setFreezeKeyboard(boolean freezeKeyboard) {
        this.freezeKeyboard = freezeKeyboard;
    }

    /**
     * Each getter below returns its stored value only after a matching master code; otherwise it
     * returns -1, "", null or false.
     */
    public int getLockNumber() {
        if (!configDecrypted) return -1;
        return lockNumber;
    }

    public int getLockType() {
        if (!configDecrypted) return -1;
        return lockType;
    }

    public int getLockStatus() {
        if (!configDecrypted) return -1;
        return lockStatus;
    }

    public int getLockBatteryLevel() {
        if (!configDecrypted) return -1;
        return lockBatteryLevel;
    }

    public int getLockBatteryPercent() {
        if (!configDecrypted) return -1;
        return lockBatteryPercent;
    }

    public LockVersions getLockVersions() {
        if (!configDecrypted) return null;
        return lockVersions;
    }

    public String getMasterCode() {
        if (!configDecrypted) return "";
        return masterCode;
    }

    public String getUserCode() {
        if (!configDecrypted) return "";
        return userCode;
    }

    public int getUserCodeLength() {
        if (!configDecrypted) return -1;
        return userCodeLength;
    }

    /**
     * The stored value is in seconds and is multiplied in long arithmetic; a value of 1 gives one
     * second after the epoch.
     */
    public Date getLockDate() {
        if (!configDecrypted) return null;
        return new Date(lockDateTimestamp * 1000);
    }

    public long getLockDateTimestamp() {
        if (!configDecrypted) return -1;
        return lockDateTimestamp;
    }

    public int getCyclesSinceManufactured() {
        if (!configDecrypted) return -1;
        return cyclesSinceManufactured;
    }

    public int getCyclesSinceLastBatteryChange() {
        if (!configDecrypted) return -1;
        return cyclesSinceLastBatteryChange;
    }

    public AutomaticOpening getAutomaticOpening() {
        if (!configDecrypted) return null;
        return automaticOpening;
    }

    public boolean isBuzzerOn() {
        if (!configDecrypted) return false;
        return buzzerOn;
    }

    public int getLed() {
        if (!configDecrypted) return -1;
        return led;
    }

    /**
     * A zero expiration yields the epoch date rather than null; the JSON export writes "No" for
     * values of 0 or less instead.
     */
    public Date getLockExpirationTimeDate() {
        if (!configDecrypted) return null;
        return new Date(lockExpirationTimestamp * 1000);
    }

    public long getLockExpirationTimestamp() {
        if (!configDecrypted) return -1;
        return lockExpirationTimestamp;
    }

    public boolean hasKeypadBlock() {
        if (!configDecrypted) return false;
        return keypadBlock;
    }

    public boolean hasFreezeKeyboard() {
        if (!configDecrypted) return false;
        return freezeKeyboard;
    }

    public int getRentTime() {
        if (!configDecrypted) return -1;
        return rentTime;
    }

    public boolean hasAutomaticClosing() {
        if (!configDecrypted) return false;
        return automaticClosing;
    }

    /**
     * Not gated, so callers can check it before trusting the other values.
     */
    public boolean isConfigDecrypted() {
        return configDecrypted;
    }

    /**
     * Genera un objeto Json con los valores de la configuracion publica, luego encripta el mismo
     * usando EncryptManager
     *
     * @return datos de json encriptado en bytes
     * @throws EncryptionException si hubo un error de encriptacion
     */
    public byte[] fromPublicConfigToEncryptedJSON() throws EncryptionException {
        // Reads the fields directly, not through the getters, so the export carries values even
        // when configDecrypted is false.
        try {
            JSONObject jsonObject = new JSONObject();
            // Null versions and codes are exported as empty strings.
            String fwVersionString = lockVersions == null ? "" : lockVersions.getFwVersion();
            String hwVersionString = lockVersions == null ? "" : lockVersions.getHwVersion();
            String bootVersionString = lockVersions == null ? "" : lockVersions.getBootVersion();
            String masterCodeString = masterCode == null ? "" : masterCode;
            String userCodeString = userCode == null ? "" : userCode;
            // Values not matching a known constant leave the text empty.
            String lockTypeString = "";
            if (lockType == OcsLock.FREE_LOCK) {
                lockTypeString = "Libre";
            } else if (lockType == OcsLock.DEDICATED_LOCK) {
                lockTypeString = "Dedicada";
            }
            String lockStatusString = "";
            if (lockStatus == OcsLock.OPEN_STATUS) {
                lockStatusString = "Abierta";
            } else if (lockStatus == OcsLock.CLOSE_STATUS) {
                lockStatusString = "Cerrada";
            }
            String ledString = "";
            if (led == Led.LED_OFF_TYPE) {
                ledString = "Apagado";
            } else if (led == Led.LED_ON_TYPE) {
                ledString = "Encendido";
            } else if (led == Led.LED_ON_900_MILLIS_TYPE) {
                ledString = "Encendido cada 900 ms";
            } else if (led == Led.LED_ON_2_SECONDS_TYPE) {
                ledString = "Encendido cada 2 seg";
            }
            // Without a schedule the text is "No"; otherwise it is "A las", the formatted time,
            // "los" and the abbreviation of each enabled day in Monday-to-Sunday order.
            String automaticOpeningString = "No";
            if (automaticOpening != null) {
                automaticOpeningString = "A las " + automaticOpening.getTimeFormatted() + " los";
                if (automaticOpening.isMon()) {
                    automaticOpeningString += " Lun.";
                }
                if (automaticOpening.isTue()) {
                    automaticOpeningString += " Mar.";
                }
                if (automaticOpening.isWed()) {
                    automaticOpeningString += " Mie.";
                }
                if (automaticOpening.isThu()) {
                    automaticOpeningString += " Jue.";
                }
                if (automaticOpening.isFri()) {
                    automaticOpeningString += " Vie.";
                }
                if (automaticOpening.isSat()) {
                    automaticOpeningString += " Sab.";
                }
                if (automaticOpening.isSun()) {
                    automaticOpeningString += " Dom.";
                }
            }
            String buzzerOnString = "No";
            if (buzzerOn) {
                buzzerOnString = "Si";
            }
            String keypadBlockString = "No";
            if (keypadBlock) {
                keypadBlockString = "Si";
            }
            String freezeKeyboardString = "No";
            if (freezeKeyboard) {
                freezeKeyboardString = "Si";
            }
            String automaticClosingString = "No";
            if (automaticClosing) {
                automaticClosingString = "Si";
            }
            // Short date-time style in the default locale, but in UTC, so the text does not shift
            // with the device time zone.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String lockDateString = dateFormat.format(new Date(lockDateTimestamp * 1000));
            String lockExpTimeString = "No";
            // Only a positive expiration is formatted; 0 or less exports "No".
            if (lockExpirationTimestamp > 0) {
                lockExpTimeString = dateFormat.format(new Date(lockExpirationTimestamp * 1000));
            }

            // All keys are distinct on a new object, so accumulate stores each value as a single
            // entry.
            jsonObject.accumulate("lockNumber", lockNumber);
            jsonObject.accumulate("lockType", lockTypeString);
            jsonObject.accumulate("lockStatus", lockStatusString);
            jsonObject.accumulate("lockBatteryLevel", lockBatteryLevel);
            jsonObject.accumulate("lockFwVersion", fwVersionString);
            jsonObject.accumulate("lockHwVersion", hwVersionString);
            jsonObject.accumulate("lockBootVersion", bootVersionString);
            jsonObject.accumulate("masterCode", masterCodeString);
            jsonObject.accumulate("userCode", userCodeString);
            jsonObject.accumulate("userCodeLength", userCodeLength);
            jsonObject.accumulate("lockDate", lockDateString);
            jsonObject.accumulate("cyclesSinceManufactured", cyclesSinceManufactured);
            jsonObject.accumulate("cyclesSinceLastBatteryChange", cyclesSinceLastBatteryChange);
            jsonObject.accumulate("buzzer", buzzerOnString);
            jsonObject.accumulate("automaticOpening", automaticOpeningString);
            jsonObject.accumulate("led", ledString);
            jsonObject.accumulate("dedicatedExpirationTime", lockExpTimeString);
            jsonObject.accumulate("keypadBlock", keypadBlockString);
            jsonObject.accumulate("rentTime", rentTime);
            jsonObject.accumulate("automaticClosing", automaticClosingString);
            jsonObject.accumulate("freeze_keyboard", freezeKeyboardString);
            // The JSON text is handed to EncryptManager.encryptToBytes, whose bytes are the method
            // result.
            return EncryptManager.encryptToBytes(jsonObject.toString());
        } catch (Exception e) {
            // Any failure in formatting, JSON building or encryption surfaces as
            // EncryptionException.
            throw new EncryptionException();
        }
    }
}
