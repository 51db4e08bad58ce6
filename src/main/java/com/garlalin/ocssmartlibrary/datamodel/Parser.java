/*
 * Builds hex-encoded command frames for the locks, edits stored user frames, and decodes lock
 * replies. A frame is a run of records, each a type byte, a length byte and that many payload
 * bytes. The builders and editors end by calling appendChecksum, which adds an FE02 record and a
 * CRC-16. The editing methods walk the records, rewrite some record types, drop the old FE record
 * and checksum again. The readers find records by type through findFrame or findFramesOfType and
 * decode fields at fixed offsets.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;
import com.garlalin.ocssmartlibrary.utils.LocalDateAndTime;

import java.util.ArrayList;
import java.util.Arrays;

public class Parser {
    public static final byte FREE_LOCKS_GROUP_PREFIX = 1;
    public static final byte DEDICATED_LOCKS_GROUP_PREFIX = 2;
    public static final byte DEFAULT_LOCKS_GROUP_PREFIX = 0;

    private static Parser instance;

    /**
     * Returns the stored instance when one is set and otherwise constructs a new Parser. The
     * private constructor leaves this the only way for other classes to get one, and Parser
     * declares no instance fields.
     */
    public static Parser getParser() {
        if (instance != null) {
            return instance;
        } else {
            return new Parser();
        }
    }

    private Parser() {
    }

    /*
     * This method will find the frames of given type and return them as a ArrayList
     * */
    private ArrayList<byte[]> findFramesOfType(String text, int type) {
        // Walks the whole hex string as consecutive records and collects a copy of each record
        // whose type matches, header included. For example, "0102AABB0701CC" holds 01 02 AA BB and
        // then 07 01 CC, so asking for type 7 returns just [07 01 CC]. Returns null when nothing
        // matches, or when a header or length runs past the end, because the index error lands in
        // the catch.
        final ArrayList<byte[]> frameArray = new ArrayList<>();
        try {
            byte[] bytes = BinaryHelper.fromHexToBytes(text);
            while (bytes.length > 0) {
                if (bytes[0] == (byte) type)
                    frameArray.add(Arrays.copyOfRange(bytes, 0, BinaryHelper.from1ByteToInt(bytes[1]) + 2));
                // The cursor advances by length+2 whether or not the record matched, so one wrong
                // length byte misaligns every later record.
                bytes = Arrays.copyOfRange(bytes, BinaryHelper.from1ByteToInt(bytes[1]) + 2, bytes.length);
            }
        } catch (Exception e) {
            return null;
        }
        if (frameArray.size() == 0) return null;
        else return frameArray;
    }

    /*
     * find frame of given type
     * */
    private byte[] findFrame(String text, int type) {
        // Uses the same record walk as findFramesOfType but stops at the first record of the
        // wanted type. Null means either that no such record exists or that the hex string is
        // malformed.
        try {
            byte[] frameBytes = BinaryHelper.fromHexToBytes(text);
            while (frameBytes.length > 0) {
                if (frameBytes[0] == (byte) type)
                    return Arrays.copyOfRange(frameBytes, 0, BinaryHelper.from1ByteToInt(frameBytes[1]) + 2);
                frameBytes = Arrays.copyOfRange(frameBytes, BinaryHelper.from1ByteToInt(frameBytes[1]) + 2, frameBytes.length);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /*
     *  Calculate and append checksum
     * */
    private String appendChecksum(String frame) {
        // The FE02 marker is itself a record of type 0xFE with two payload bytes, and it is part
        // of the CRC input; the two CRC bytes then fill that payload. For this reason the
        // rewriting methods skip records of type (byte) -2, which drops the old marker and
        // checksum together before a fresh one is appended here.
        frame += "FE02";
        int sum = crc16(BinaryHelper.fromHexToBytes(frame));
        frame += BinaryHelper.fromIntToHex2Bytes(sum);
        return frame;
    }

    /*
     *  Generate the crc value to append in frames with checksum
     * */
    private int crc16(byte[] bytes) {
        // Computes an MSB-first CRC-16 with polynomial 0x1021, initial value 0xFFFF, no reflection
        // and no final XOR, which are the CRC-16/CCITT-FALSE parameters.
        int crc = 0xFFFF;
        int polynomial = 0x1021; // 0001 0000 0010 0001  (0, 5, 12)

        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                // Reads bit 7 first. Sign extension of a negative byte does no harm because the
                // mask keeps only the lowest bit.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // The int gathers bits above bit 15 as it shifts, but only bit 15 is tested and
                // the final mask drops the rest.
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }
        crc &= 0xffff;
        return crc;
    }

    /**
     * Assembles a new-user frame: the master code, the 1,0,0 role triple, mode 1, the lock map,
     * the optional user codes and then the checksum. The free part of the lock map is
     * freeLocksCount zero entries, which updateLocksOfFrame treats as empty slots to fill on
     * closing events.
     */
    public String generateUserFrame(String userCodeFree, String userCodeDedicated, int freeLocksCount, int[] dedicatedLocks, String masterCode) {

        // new user request
        String request = "";

        //main datas
        StringCommand mainData = new StringCommand(masterCode);
        request += mainData.getFrameHex();

        TripleByteCommand role = new TripleByteCommand((byte)1, (byte)0, (byte)0);
        request += role.getFrameHex();

        //new user request
        ModeCommand mode = new ModeCommand((byte)1);
        request += mode.getFrameHex();

        // Java zero-fills the array, so freeLocksCount 2 gives [0, 0], two empty free slots.
        int freeLocks[] = new int[freeLocksCount];
        //locks
        LockMapCommand locksCommand = new LockMapCommand(freeLocks, dedicatedLocks);
        request += locksCommand.getFrameHex();

        //free code
        if(userCodeFree != null) {
            TextRequest userFreeCode = new TextRequest(userCodeFree, (byte) 1);
            request += userFreeCode.getFrameHex();
        }

        //dedicated code
        if(userCodeDedicated != null) {
            TextRequest userDedicatedCode = new TextRequest(userCodeDedicated, (byte) 2);
            request += userDedicatedCode.getFrameHex();
        }

        return appendChecksum(request);
    }

    public String generateMasterFrame(String masterCode) {

        // new master request
        String request = "";

        //main datas
        StringCommand mainData = new StringCommand(masterCode);
        request += mainData.getFrameHex();

        TripleByteCommand role = new TripleByteCommand((byte)1, (byte)0, (byte)0);
        request += role.getFrameHex();

        //master request
        ModeCommand mode = new ModeCommand((byte)2);
        // Mode 2 marks this as a master frame. Unlike the user frame it has no lock map, and the
        // master code appears both in the main data and as the code record.
        request += mode.getFrameHex();

        //codes
        //master code
        TextRequest userMasterCode = new TextRequest(masterCode);
        request += userMasterCode.getFrameHex();

        return appendChecksum(request);
    }

    /**
     * Builds a configuration query. The eight option records are joined first and then wrapped in
     * a single HexCommand placed after the master code and role records, so the options travel as
     * a nested payload rather than as top-level records.
     */
    public String generateConfigurationRequestFrame(String masterCode){

        // new options request
        String request = "";

        //options
        OptionCommand option1 = new OptionCommand((byte)7);
        request += option1.getFrameHex();

        OptionCommand option2 = new OptionCommand((byte)13);
        request += option2.getFrameHex();

        OptionCommand option3 = new OptionCommand((byte)23);
        request += option3.getFrameHex();

        OptionCommand option4 = new OptionCommand((byte)21);
        request += option4.getFrameHex();

        OptionCommand option5 = new OptionCommand((byte)18);
        request += option5.getFrameHex();

        OptionCommand option6 = new OptionCommand((byte)17);
        request += option6.getFrameHex();

        OptionCommand option7 = new OptionCommand((byte)22);
        request += option7.getFrameHex();

        OptionCommand option8 = new OptionCommand((byte)25);
        request += option8.getFrameHex();

        //main datas
        String frame = "";
        StringCommand mainData = new StringCommand(masterCode);
        frame += mainData.getFrameHex();

        TripleByteCommand role = new TripleByteCommand((byte)1, (byte)0, (byte)0);
        frame += role.getFrameHex();

        // options wrapped after the main data
        HexCommand optionsRequest = new HexCommand(request);
        frame += optionsRequest.getFrameHex();
        return appendChecksum(frame);
    }

    /**
     * Uses the same layout as generateConfigurationRequestFrame, but the wrapped payload holds
     * only option 19.
     */
    public String generateEventLogRequestFrame(String masterCode){

        // new options request
        String request = "";

        // event log request
        OptionCommand option = new OptionCommand((byte)19);
        request += option.getFrameHex();

        //main datas
        String frame = "";
        StringCommand mainData = new StringCommand(masterCode);
        frame += mainData.getFrameHex();

        TripleByteCommand role = new TripleByteCommand((byte)1, (byte)0, (byte)0);
        frame += role.getFrameHex();

        HexCommand eventLogRequest = new HexCommand(request);
        frame += eventLogRequest.getFrameHex();
        return appendChecksum(frame);
    }

    /**
     * Replaces each code record (type 7) whose mode byte is not 2 with a new TextRequest built
     * from userCode and the same mode, so a dedicated code is copied unchanged. Other records are
     * copied byte for byte, the old FE trailer is skipped and a new checksum is appended. A mode
     * failing isValidMode, or any malformed length, is reported as IncorrectFrameException.
     */
    public String updateUserCodeIntoFrame(String frameHex, String userCode) throws IncorrectFrameException {
        try {
            StringBuilder frameBuilder = new StringBuilder();
            byte[] bytes = BinaryHelper.fromHexToBytes(frameHex);
            while (bytes.length > 0) {
                // Index 5 is read before the record length is checked, so a type 7 record shorter
                // than six bytes throws here, and the catch turns that into
                // IncorrectFrameException.
                if (bytes[0] == 7 && bytes[5] != 2) {
                    if (!TextRequest.isValidMode(bytes[5])) throw new IncorrectFrameException();
                    frameBuilder.append(new TextRequest(userCode, bytes[5]).getFrameHex());
                } else if (bytes[0] != (byte) -2) {
                    frameBuilder.append(BinaryHelper.fromBytesToHex(Arrays.copyOfRange(bytes, 0, BinaryHelper.from1ByteToInt(bytes[1]) + 2)));
                }
                bytes = Arrays.copyOfRange(bytes, BinaryHelper.from1ByteToInt(bytes[1]) + 2, bytes.length);
            }
            frameHex = appendChecksum(frameBuilder.toString());
        } catch (Exception e) {
            throw new IncorrectFrameException();
        }
        return frameHex;
    }

    /**
     * Reads the type 1 lock map as 4-byte entries after its 2-byte header: a tag byte followed by
     * a 3-byte value. Tag 4 entries are free slots. A value of 16777215 (all three bytes 0xFF)
     * comes back as 0, an empty slot, and any other value as the lock number. Entries with other
     * tags are skipped, and slot order is kept, so a tag 4 entry for lock 5 followed by a tag 4
     * entry of FF FF FF gives [5, 0].
     */
    public int[] getFreeLocksFromFrame(String frameHex) throws IncorrectFrameException {
        try {
            ArrayList<Integer> locks = new ArrayList<>();
            final byte[] frameBytes = findFrame(frameHex, 1);
            if (frameBytes == null) throw new IncorrectFrameException();
            byte[] freeBytes = Arrays.copyOfRange(frameBytes, 2, frameBytes.length);
            while (freeBytes.length > 0) {
                if (BinaryHelper.from1ByteToInt(freeBytes[0]) == 4) {
                    if (BinaryHelper.from3BytesToInt(freeBytes[1], freeBytes[2], freeBytes[3]) == 16777215)
                        locks.add(0);
                    else
                        locks.add(BinaryHelper.from3BytesToInt(freeBytes[1], freeBytes[2], freeBytes[3]));
                }
                // A payload whose length is not a multiple of four makes the last index or copy
                // fail, and the catch turns that into IncorrectFrameException.
                freeBytes = Arrays.copyOfRange(freeBytes, 4, freeBytes.length);
            }
            int[] free_locks = new int[locks.size()];
            for (int i = 0; i < locks.size(); i++) {
                free_locks[i] = locks.get(i);
            }
            return free_locks;
        } catch (Exception e) {
            throw new IncorrectFrameException();
        }
    }

    /**
     * Uses the same walk as getFreeLocksFromFrame, but collects the values of tag 132 (0x84)
     * entries as dedicated lock numbers. There is no empty-slot translation here.
     */
    public int[] getDedicatedLocksFromFrame(String frameHex) throws IncorrectFrameException {
        try {
            ArrayList<Integer> locks = new ArrayList<>();
            final byte[] frameBytes = findFrame(frameHex, 1);
            if (frameBytes == null)
                throw new IncorrectFrameException();
            byte[] freeBytes = Arrays.copyOfRange(frameBytes, 2, frameBytes.length);
            while (freeBytes.length > 0) {
                if (BinaryHelper.from1ByteToInt(freeBytes[0]) == 132) {
                    locks.add(BinaryHelper.from3BytesToInt(freeBytes[1], freeBytes[2], freeBytes[3]));
                }
                freeBytes = Arrays.copyOfRange(freeBytes, 4, freeBytes.length);
            }
            int[] free_locks = new int[locks.size()];
            for (int i = 0; i < locks.size(); i++) {
                free_locks[i] = locks.get(i);
            }
            return free_locks;
        } catch (Exception e) {
            throw new IncorrectFrameException();
        }
    }

    /**
     * Collects all type 7 records and decodes the one whose byte 5 equals lockType; if several
     * match, the last one wins. From index 12, the first byte is a digit count and each following
     * byte is appended as its decimal value, so 04 01 02 03 04 gives "1234". The resulting string
     * length must equal the count. Returns null when no record matches, and throws when there is
     * no type 7 record at all.
     */
    public String getUserCodeFromFrame(String frameHex, byte lockType) throws IncorrectFrameException {
        final ArrayList<byte[]> frameBytesArray = findFramesOfType(frameHex, 7);
        if (frameBytesArray == null) throw new IncorrectFrameException();
        StringBuilder userCode = null;
        for (int i = 0; i < frameBytesArray.size(); i++) {
            final byte[] frameBytes = frameBytesArray.get(i);
            if (frameBytes == null) throw new IncorrectFrameException();
            if (frameBytes[5] == lockType) {
                byte[] byteUserCode = Arrays.copyOfRange(frameBytes, 12, frameBytes.length);
                userCode = new StringBuilder();
                for (int j = 1; j < byteUserCode.length; j++) {
                    userCode.append(BinaryHelper.from1ByteToInt(byteUserCode[j]));
                }
                if (userCode.length() != BinaryHelper.from1ByteToInt(byteUserCode[0]))
                    throw new IncorrectFrameException();
            }
        }
        if (userCode != null) return userCode.toString();
        else return null;
    }

    /**
     * Keeps the free-slot list in a stored user frame in step with a lock event. Opening and
     * release events clear the first slot holding the event's lock number. A closing event puts
     * the lock into the first zero slot unless the lock is already listed, and does nothing if no
     * slot is zero. For example, [3, 0] becomes [3, 7] after closing on 7, and then [0, 7] after
     * opening on 3.
     */
    public String updateLocksOfFrame(String userFrame, int[] freeLocks, int[] dedicatedLocks, Event event) {

        //events of dedicated locks leave the frame unchanged
        if(event.getLockType() == OcsLock.DEDICATED_LOCK) return userFrame;

        //only user opening, user closing and lock released events change the lock map
        if(event.getEventCode() != Event.EV_USER_OPENING && event.getEventCode() != Event.EV_USER_CLOSING && event.getEventCode() != Event.EV_LOCK_RELEASED) return userFrame;

        String frame = "";
        final byte[] userFrameBytes = BinaryHelper.fromHexToBytes(userFrame);
        byte[] userFrameBytesTemp = userFrameBytes;
        int lockNumberByEvent = event.getLockNumber();
        while (userFrameBytesTemp.length > 0) {

            // Only the type 1 lock map is re-encoded from the arrays. Every other record except
            // the FE trailer is copied as is.
            if (userFrameBytesTemp[0] == 1) {
                if(event.getEventCode() == Event.EV_USER_OPENING || event.getEventCode() == Event.EV_LOCK_RELEASED){

                    for(int i = 0; i < freeLocks.length; i++){
                        if(freeLocks[i] == lockNumberByEvent) {
                            freeLocks[i] = 0;
                            break;
                        }
                    }
                }
                else if(event.getEventCode() == Event.EV_USER_CLOSING){
                    boolean lockExistInFreeList = false;
                    for(int i = 0; i < freeLocks.length; i++){
                        if(freeLocks[i] == lockNumberByEvent) {
                            lockExistInFreeList = true;
                            break;
                        }
                    }
                    if(!lockExistInFreeList){
                        for(int i = 0; i < freeLocks.length; i++){
                            if(freeLocks[i] == 0) {
                                freeLocks[i] = lockNumberByEvent;
                                break;
                            }
                        }
                    }
                }
                LockMapCommand lockMapFrame = new LockMapCommand(freeLocks, dedicatedLocks);
                frame += lockMapFrame.getFrameHex();

            } else if (userFrameBytesTemp[0] != (byte) -2) {
                frame += BinaryHelper.fromBytesToHex(Arrays.copyOfRange(userFrameBytesTemp, 0, BinaryHelper.from1ByteToInt(userFrameBytesTemp[1]) + 2));
            }
            // The cursor advances by the original record's length, so the walk stays aligned even
            // if the re-encoded lock map differs in size.
            userFrameBytesTemp = Arrays.copyOfRange(userFrameBytesTemp, BinaryHelper.from1ByteToInt(userFrameBytesTemp[1]) + 2, userFrameBytesTemp.length);
        }
        frame = appendChecksum(frame);
        // If the rebuilt frame's length differs from the input, the original frame is returned. By
        // then freeLocks, the caller's own array, has already been changed in place.
        if (frame.length() != userFrame.length()) return userFrame;
        return frame;
    }

    /**
     * Clears the first free slot that holds lockNumber, re-encodes the lock map and checksums the
     * frame again. This is the path updateLocksOfFrame takes for an opening event, but with no
     * event checks. The same in-place change to freeLocks and the same length guard apply.
     */
    public String releaseFreeLocksCloseTimeoutOfFrame(String userFrame, int[] freeLocks, int[] dedicatedLocks, int lockNumber) {
        String frame = "";
        final byte[] userFrameBytes = BinaryHelper.fromHexToBytes(userFrame);
        byte[] userFrameBytesTemp = userFrameBytes;
        while (userFrameBytesTemp.length > 0) {

            if (userFrameBytesTemp[0] == 1) {
                for(int i = 0; i < freeLocks.length; i++){
                    if(freeLocks[i] == lockNumber) {
                        freeLocks[i] = 0;
                        break;
                    }
                }
                LockMapCommand lockMapFrame = new LockMapCommand(freeLocks, dedicatedLocks);
                frame += lockMapFrame.getFrameHex();

            } else if (userFrameBytesTemp[0] != (byte) -2) {
                frame += BinaryHelper.fromBytesToHex(Arrays.copyOfRange(userFrameBytesTemp, 0, BinaryHelper.from1ByteToInt(userFrameBytesTemp[1]) + 2));
            }
            userFrameBytesTemp = Arrays.copyOfRange(userFrameBytesTemp, BinaryHelper.from1ByteToInt(userFrameBytesTemp[1]) + 2, userFrameBytesTemp.length);
        }
        frame = appendChecksum(frame);
        if (frame.length() != userFrame.length()) return userFrame;
        return frame;
    }

    /*
     * This method will find the lock frame of type 1 and the event frame of type 8
     * and combine their data into a single event
     * */
    Event parseEventFrame(final String text) {
        try {
            int lockNumber;
            boolean lockType;
            long timestamp;
            String userCode;
            int userCodeSize;
            int eventCode;
            int batteryLevel;

            // Combines two records. The type 1 record needs at least six bytes: lock type at index
            // 2 and lock number at 3 to 5. The type 8 record needs at least 22: timestamp at 6 to
            // 9, code size at 17, event code at 18 and battery at 19. A missing or short record
            // gives null.
            final byte[] eventBytesTemp = findFrame(text, 1);
            final byte[] eventBytes = findFrame(text, 8);
            if (eventBytesTemp == null || eventBytes == null) return null;
            if (eventBytesTemp.length < 6) return null;
            if (eventBytes.length < 22) return null;

            //lock number
            lockNumber = BinaryHelper.from3BytesToInt(eventBytesTemp[3], eventBytesTemp[4], eventBytesTemp[5]);

            //lock type
            lockType = BinaryHelper.from1ByteToInt(eventBytesTemp[2]) == 1;

            //timestamp
            timestamp = BinaryHelper.from4BytesToLong(eventBytes[6], eventBytes[7], eventBytes[8], eventBytes[9]);

            //user code
            userCodeSize = BinaryHelper.from1ByteToInt(eventBytes[17]);
            // The code digits sit just before the size byte, so with size 4 they are bytes 13 to
            // 16. A size above 17 gives a negative start index, and the catch turns its exception
            // into a null result.
            final byte[] userCodeBytes = Arrays.copyOfRange(eventBytes, 17 - userCodeSize, 17);
            StringBuilder sb = new StringBuilder();
            for (byte userCodeByte : userCodeBytes) {
                // Each byte is appended as its decimal value, whereas parseEventLogs renders the
                // same kind of field with fromBytesToHex.
                sb.append(BinaryHelper.from1ByteToInt(userCodeByte));
            }
            userCode = sb.toString();

            //event code
            eventCode = BinaryHelper.from1ByteToInt(eventBytes[18]);

            //battery level
            batteryLevel = BinaryHelper.from1ByteToInt(eventBytes[19]);
            return new Event(timestamp, userCode, userCodeSize, eventCode, batteryLevel, lockNumber, lockType);
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * Find and parse event-log frames of type 9 and return as ArrayList
     * */
    ArrayList<Event> parseEventLogs(String text) {
        // Each type 9 record is decoded with its lock number at bytes 6 to 8, followed by 16-byte
        // entries starting at byte 16. Within an entry, bytes 0 to 3 hold the timestamp, byte 11
        // the code size with the code just before it, byte 12 the event code and byte 13 the
        // battery level. Every Event gets lockType true. A malformed or partial entry discards the
        // whole list and returns null.
        ArrayList<Event> eventLogs = new ArrayList<>();
        try {
            int lockNumber;
            long timestamp;
            String userCode;
            int userCodeSize;
            int eventCode;
            int batteryLevel;

            ArrayList<byte[]> logBytes = findFramesOfType(text, 9);
            if (logBytes == null) return null;
            for (int i = 0; i < logBytes.size(); i++) {
                byte[] lockLogsBytes = logBytes.get(i);
                lockNumber = BinaryHelper.from3BytesToInt(lockLogsBytes[6], lockLogsBytes[7], lockLogsBytes[8]);
                byte[] logBytesTemp = Arrays.copyOfRange(lockLogsBytes, 16, lockLogsBytes.length);
                while (logBytesTemp.length > 0) {
                    timestamp = BinaryHelper.from4BytesToLong(logBytesTemp[0], logBytesTemp[1], logBytesTemp[2], logBytesTemp[3]);
                    userCodeSize = BinaryHelper.from1ByteToInt(logBytesTemp[11]);
                    // With size 3 the code is entry bytes 8 to 10, rendered through fromBytesToHex
                    // rather than digit by digit as in parseEventFrame.
                    userCode = BinaryHelper.fromBytesToHex(Arrays.copyOfRange(logBytesTemp, 11 - userCodeSize, 11));
                    eventCode = BinaryHelper.from1ByteToInt(logBytesTemp[12]);
                    batteryLevel = BinaryHelper.from1ByteToInt(logBytesTemp[13]);
                    eventLogs.add(new Event(timestamp, userCode, userCodeSize, eventCode, batteryLevel, lockNumber, true));
                    logBytesTemp = Arrays.copyOfRange(logBytesTemp, 16, logBytesTemp.length);
                }
            }
            return eventLogs;
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * This method will split the entries inside the first frame
     * of type 9 into an arraylist
     * */
    ArrayList<byte[]> splitLockEntries(String text) {
        // Splits the payload of only the first type 9 record into its nested records, copying each
        // with its two header bytes. Returns null when no such record exists, when the payload is
        // empty, or when a nested length runs past the end.
        ArrayList<byte[]> lockEntries = new ArrayList<>();
        try {
            byte[] mainLockBytes = findFrame(text, 9);
            if (mainLockBytes == null) return null;
            byte[] lockBytesTemp = Arrays.copyOfRange(mainLockBytes, 2, mainLockBytes.length);
            while (lockBytesTemp.length > 0) {
                lockEntries.add(Arrays.copyOfRange(lockBytesTemp, 0, BinaryHelper.from1ByteToInt(lockBytesTemp[1]) + 2));
                lockBytesTemp = Arrays.copyOfRange(lockBytesTemp, BinaryHelper.from1ByteToInt(lockBytesTemp[1]) + 2, lockBytesTemp.length);
            }
        } catch (Exception e) {
            return null;
        }
        if (lockEntries.size() == 0) return null;
        else return lockEntries;
    }


    /**
     * Builds a lock configuration command. The inner payload holds, in order: the lock number, the
     * current time, pairing record 5 wrapping the new settings, the option record from
     * allowOpening and allowClosing, a buzzer record, an LED record and the automatic opening
     * record. That payload is wrapped in a HexCommand after the main data and role records. The
     * main data carries currentMasterCode, while newMasterCode goes only into the settings.
     */
    public String generateConfigFrame (int lockNumber, String currentMasterCode, String newMasterCode, int userCodeLength,
                                       String userCode, boolean blockKeypad, boolean occupy,
                                       boolean automaticClosing, int operationTime, int rentTime,
                                       AutomaticOpening automaticOpening, boolean buzzerOn, int ledType, boolean allowOpening,
                                       boolean allowClosing, long expirationTimestamp, boolean freezeKeyBoardOn){

        String request = "";

        //lock number
        ThreeByteValueFrame lockNumberFrame = new ThreeByteValueFrame(lockNumber);
        request += lockNumberFrame.getFrameHex();

        //current timestamp frame
        TimestampFrame timestampFrame = new TimestampFrame(LocalDateAndTime.getCurrentTimestamp());
        // The time is read at call time, so two calls with equal arguments can give different
        // frames and checksums.
        request += timestampFrame.getFrameHex();

        //configuration pairing frame
        ConfigureLockFrame configFrame = new ConfigureLockFrame(newMasterCode, userCodeLength, userCode, blockKeypad, occupy,
                                                                automaticClosing, operationTime, expirationTimestamp, rentTime, freezeKeyBoardOn);
        PairingFrame sensorDataPairingFrame = new PairingFrame(5, configFrame);
        request += sensorDataPairingFrame.getFrameHex();

        // options frame
        OptionValues options = OptionValues.getValues(allowOpening, allowClosing);
        OptionFrame optionFrame = new OptionFrame(options.getOption());
        request += optionFrame.getFrameHex();

        // buzzer enable/disable
        BuzzerLedFrame buzzerFrame = new BuzzerLedFrame(buzzerOn);
        request += buzzerFrame.getFrameHex();

        // led type
        BuzzerLedFrame ledFrame = new BuzzerLedFrame(ledType);
        request += ledFrame.getFrameHex();

        // automatic opening frame
        AutomaticOpeningFrame autoOpeningFrame = new AutomaticOpeningFrame(automaticOpening);
        request += autoOpeningFrame.getFrameHex();

        //main datas
        String frame = "";
        StringCommand mainData = new StringCommand(currentMasterCode);
        frame += mainData.getFrameHex();

        TripleByteCommand role = new TripleByteCommand((byte)1, (byte)0, (byte)0);
        frame += role.getFrameHex();

        HexCommand hexCommand = new HexCommand(request);
        frame += hexCommand.getFrameHex();

        return appendChecksum(frame);
    }

    /*
     * Checks whether the lock map of the frame
     * grants access to the given lock
     * */
    public boolean hasAccessToOcsLock(String lockFrame, OcsLock ocsLock) {
        // An empty string, or a frame without a type 1 lock map, grants access to no lock.
        if (lockFrame.equalsIgnoreCase("")) return false;
        final byte[] mainFrameBytes = findFrame(lockFrame, 1);
        if (mainFrameBytes == null) return false;
        byte[] freeBytes = Arrays.copyOfRange(mainFrameBytes, 2, mainFrameBytes.length);
        while (freeBytes.length > 0) {
            // The lock type is checked for each entry. A lock that is neither FREE_LOCK nor
            // DEDICATED_LOCK matches nothing, and the walk ends with false.
            if (ocsLock.getLockType() == OcsLock.FREE_LOCK) {
                if (BinaryHelper.from1ByteToInt(freeBytes[0]) == 4) {
                    // A free lock is granted when its number is listed, whatever its status. An
                    // empty slot (16777215) grants it only when the lock's status is OPEN_STATUS.
                    if (BinaryHelper.from3BytesToInt(freeBytes[1], freeBytes[2], freeBytes[3]) == ocsLock.getLockNumber())
                        return true;
                    else if (BinaryHelper.from3BytesToInt(freeBytes[1], freeBytes[2], freeBytes[3]) == 16777215 && ocsLock.getLockStatus() == OcsLock.OPEN_STATUS)
                        return true;
                }
            } else if (ocsLock.getLockType() == OcsLock.DEDICATED_LOCK) {
                // A dedicated lock needs a tag 132 entry with exactly its lock number.
                if (BinaryHelper.from1ByteToInt(freeBytes[0]) == 132) {
                    if (BinaryHelper.from3BytesToInt(freeBytes[1], freeBytes[2], freeBytes[3]) == ocsLock.getLockNumber()) {
                        return true;
                    }
                }
            }
            freeBytes = Arrays.copyOfRange(freeBytes, 4, freeBytes.length);
        }
        return false;
    }

    public String addDateTimeCommandToFrame(String userFrame) {

        //drop the trailing FE02 marker and checksum (8 hex chars) before appending
        if(userFrame.length() > 8) userFrame = userFrame.substring(0, userFrame.length() - 8);
        TimestampFrame timeFrame = new TimestampFrame(LocalDateAndTime.getCurrentTimestamp());
        // The timestamp record is wrapped in a HexCommand, the same nesting the request builders
        // use, before the checksum is computed again.
        HexCommand dateTimeCommand = new HexCommand(timeFrame.getFrameHex());
        userFrame += dateTimeCommand.getFrameHex();
        return appendChecksum(userFrame);
    }

}
