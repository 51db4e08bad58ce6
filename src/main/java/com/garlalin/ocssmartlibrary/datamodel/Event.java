/*
 * Immutable record of one lock event: timestamp, user code, event code, battery, lock number and
 * lock type flag. Two static factories turn a frame string into one event or into a newest-first
 * list via Parser, and they throw IncorrectFrameException instead of returning null. Two
 * predicates classify eventCode against the code constants.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Event {

    /**
     * Only the codes listed in isSuccessEvent and isUserCodeEvent affect classification; any other
     * code makes both return false.
     */
    public static final int EV_TIME_ADVANCE = 3;
    public static final int EV_TIME_DELAY = 4;
    public static final int EV_MECHANICAL_FAILURE = 9;
    public static final int EV_USER_OPENING = 16;
    public static final int EV_MASTER_OPENING = 17;
    public static final int EV_USER_CLOSING = 18;
    public static final int EV_INITIALIZATION = 21;
    public static final int EV_AUTOMATIC_OPEN_RENT_TIME = 23;
    public static final int EV_NON_VALID_MASTER_CODE = 32;
    public static final int EV_TIMED_OUT_CODE = 34;
    public static final int EV_OCCUPIED_CARD = 38;
    public static final int EV_NON_VALID_CARD = 39;
    public static final int EV_USER_OPENING_KEYPAD = 65;
    public static final int EV_USER_CLOSING_KEYPAD = 66;
    public static final int EV_MASTER_OPENING_KEYPAD = 67;
    public static final int EV_MASTER_CLOSING_KEYPAD = 68;
    public static final int EV_AUTOMATIC_OPENING = 82;
    public static final int EV_MASTER_CLOSING = 83;
    public static final int EV_LOW_BATTERY = 84;
    public static final int EV_FULL_CARD = 85;
    public static final int EV_ERASE_BT = 134;
    public static final int EV_LOCK_RELEASED = 151;

    // newest events first
    private static Comparator<Event> newestFirst = (i1, i2) -> Long.compare(i2.getTimestamp(), i1.getTimestamp());

    /**
     * Seconds since the epoch, as getDate multiplies by 1000 to get milliseconds.
     */
    private long timestamp;
    private String userCode;
    private int userCodeLength;
    private int eventCode;
    private int battery;
    private int lockNumber;
    private boolean lockTypeFlag;

    /**
     * Package-private, so only code in this package can build events.
     */
    Event(long timestamp, String userCode, int userCodeLength, int eventCode, int battery, int lockNumber, boolean lockTypeFlag) {
        this.timestamp = timestamp;
        this.userCode = userCode;
        this.userCodeLength = userCodeLength;
        this.eventCode = eventCode;
        this.battery = battery;
        this.lockNumber = lockNumber;
        this.lockTypeFlag = lockTypeFlag;
    }

    /**
     * Parser returning null is turned into IncorrectFrameException, so callers never receive null.
     */
    public static Event getEventFromFrame(String frame) throws IncorrectFrameException {
        Event event = Parser.getParser().parseEventFrame(frame);

        if (event == null) throw new IncorrectFrameException();

        return event;
    }

    public static ArrayList<Event> getLockEventsListFromFrame(String frame) throws IncorrectFrameException {
        ArrayList<Event> events = Parser.getParser().parseEventLogs(frame);

        if (events == null) throw new IncorrectFrameException();

        // Long.compare with reversed arguments sorts descending without subtraction overflow.
        // Collections.sort is stable, so events with equal timestamps keep the parser's order.
        Collections.sort(events, newestFirst);

        return events;

    }

    /**
     * Multiplication is done in long, e.g. timestamp 60 becomes 60000 ms.
     */
    public Date getDate() {
        return new Date(timestamp * 1000);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUserCode() {
        return userCode;
    }

    public int getUserCodeLength() {
        return userCodeLength;
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getBattery() {
        return battery;
    }

    public int getLockNumber() {
        return lockNumber;
    }

    /**
     * A true flag maps to FREE_LOCK and false to DEDICATED_LOCK.
     */
    public int getLockType() {
        return lockTypeFlag ? OcsLock.FREE_LOCK : OcsLock.DEDICATED_LOCK;
    }

    /**
     * True for six codes: the four user/master opening and closing codes, initialization and lock
     * release. Keypad variants are not included.
     */
    public boolean isSuccessEvent() {
        return eventCode == EV_USER_OPENING ||
                eventCode == EV_USER_CLOSING ||
                eventCode == EV_MASTER_OPENING ||
                eventCode == EV_MASTER_CLOSING ||
                eventCode == EV_INITIALIZATION ||
                eventCode == EV_LOCK_RELEASED;
    }

    /**
     * True for thirteen codes: the four opening and closing codes, their four keypad variants, and
     * the full-card, invalid master code, timed-out, occupied-card and invalid-card codes.
     */
    public boolean isUserCodeEvent() {
        return (eventCode == EV_USER_OPENING ||
                eventCode == EV_USER_CLOSING ||
                eventCode == EV_MASTER_OPENING ||
                eventCode == EV_MASTER_CLOSING ||
                eventCode == EV_USER_OPENING_KEYPAD ||
                eventCode == EV_USER_CLOSING_KEYPAD ||
                eventCode == EV_MASTER_OPENING_KEYPAD ||
                eventCode == EV_MASTER_CLOSING_KEYPAD ||
                eventCode == EV_FULL_CARD ||
                eventCode == EV_NON_VALID_MASTER_CODE ||
                eventCode == EV_TIMED_OUT_CODE ||
                eventCode == EV_OCCUPIED_CARD ||
                eventCode == EV_NON_VALID_CARD);
    }
}
