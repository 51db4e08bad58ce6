/*
 * Parses lock events: a single event frame from Helpers.eventFrame, and a log frame of fixed
 * 16-byte entries. getLockEventsListFromFrame returns the log newest first and puts the log's lock
 * number on every event. A frame that is missing its lock number or is cut short throws
 * IncorrectFrameException.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import static com.garlalin.ocssmartlibrary.license.Helpers.eventFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garlalin.ocssmartlibrary.exceptions.IncorrectFrameException;

import java.util.List;

import org.junit.Test;

/** Events as a lock reports them. */
public class EventTest {

    @Test
    public void eventAndEventLogAreReadNewestFirst() throws Exception {
        Event event = Event.getEventFromFrame(eventFrame(123456, 1, Event.EV_USER_CLOSING));
        assertEquals(123456, event.getLockNumber());
        assertEquals(1, event.getLockType());
        // The expected date is a whole number of seconds scaled to milliseconds, so the frame's
        // timestamp is read in seconds.
        assertEquals(0x65000000L * 1000, event.getDate().getTime());
        assertEquals("1234", event.getUserCode());
        assertEquals(4, event.getUserCodeLength());
        assertEquals(Event.EV_USER_CLOSING, event.getEventCode());
        assertEquals(80, event.getBattery());
        assertTrue(event.isSuccessEvent());

        // Log frame: lock number at 6..8, 16-byte entries from 16 (timestamp, code before 11,
        // code size, event, battery).
        String entries = logEntry(100, 16) + logEntry(300, 18) + logEntry(200, 151);
        // The frame is 09, a length byte, then 14 header bytes. Three 32-hex-character entries
        // give 14 + 48 = 62 (3E), so the length counts the header bytes after it plus the entries.
        // The header's lock number is the 123456 checked below.
        String log = String.format("09%02X", 14 + entries.length() / 2) + "0000000001E24000000000000000" + entries;
        List<Event> events = Event.getLockEventsListFromFrame(log);
        assertEquals(3, events.size());
        // The entries were written with timestamps 100, 300, 200 and come back as 300, 200, 100.
        assertEquals(300, events.get(0).getTimestamp());
        assertEquals(200, events.get(1).getTimestamp());
        assertEquals(100, events.get(2).getTimestamp());
        assertEquals(Event.EV_LOCK_RELEASED, events.get(1).getEventCode());
        assertEquals("01020304", events.get(1).getUserCode());
        assertEquals(123456, events.get(1).getLockNumber());

        // Dropping the first 12 hex characters (6 bytes) removes the lock number, so parsing
        // fails.
        String noLockFrame = eventFrame(1, 1, 16).substring(12);
        assertThrows(IncorrectFrameException.class, () -> Event.getEventFromFrame(noLockFrame));
        // Cutting 4 hex characters leaves the last entry 2 bytes short while the length byte still
        // says 62. This must throw instead of yielding a partial event.
        String shortEntry = log.substring(0, log.length() - 4);
        assertThrows(IncorrectFrameException.class, () -> Event.getLockEventsListFromFrame(shortEntry));
    }

    private static String logEntry(int timestamp, int code) {
        // 32 hex characters, or 16 bytes, per entry. Only the timestamp and the event code vary,
        // and every entry carries the user code 01020304.
        return String.format("%08X0000000102030404%02X500000", timestamp, code);
    }
}
