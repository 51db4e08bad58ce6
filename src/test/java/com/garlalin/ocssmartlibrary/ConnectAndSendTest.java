/*
 * Checks OcsSmartManager's connect-and-send path against StandInLock objects that appear once
 * powered on. A lock is reached after a one-second maintenance scan or by MAC alone. It receives
 * one frame and answers with REPLY, which arrives as a single hex onSuccess. A master frame is
 * changed before sending, while TEST_FRAME goes out unchanged. Silence, a wrong handshake and a
 * bad reply each give one SEND_NACK, and assertNotBusy then proves a new scan can start. Only one
 * connection or scan may run at a time.
 */
package com.garlalin.ocssmartlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garlalin.ocssmartlibrary.OcsSmartManager.OcsSmartManagerError;
import com.garlalin.ocssmartlibrary.OcsSmartManager.ScanType;
import com.garlalin.ocssmartlibrary.license.Helpers;
import com.garlalin.ocssmartlibrary.standin.StandInLock;
import com.garlalin.ocssmartlibrary.standin.StandInLock.Behaviour;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectAndSendTest extends BleTestSupport {
    /**
     * 15 bytes as hex. The lock must receive exactly these bytes, unlike a master frame.
     */
    private static final String TEST_FRAME = "0102030405060708090A0B0C0D0E0F";
    /** 40 bytes: two whole chunks and a final one of 8. */
    private static final String REPLY = "000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F2021222324252627";

    /**
     * Every lock here has the same MAC and lock number 10, so a test that powers on another one
     * first powers off the last. The reply is what the lock sends back to any frame.
     */
    private StandInLock lock(Behaviour behaviour) {
        return new StandInLock("00:11:22:33:44:10", 10).behaviour(behaviour)
                .reply(BinaryHelper.fromHexToBytes(REPLY)).powerOn();
    }

    private static String received(StandInLock lock) {
        // Exactly one frame must arrive, so a resend or a second write fails this check.
        assertEquals(1, lock.receivedFrames.size());
        return BinaryHelper.fromBytesToHex(lock.receivedFrames.get(0));
    }

    /** A found lock gets the frame with the date-time command added and answers in full. */
    @Test
    public void connectAndSendToAFoundLock() throws Exception {
        StandInLock lock = lock(Behaviour.REPLY);
        String frame = Helpers.extended("123456", 4, "").generateMasterFrame();
        Process process = new Process();
        // The first lock from the scan receives the frame. The second int is the wait for a reply,
        // in seconds, as failuresGiveSendNack shows.
        manager.connectAndSend(findAll(1).get(0), 5, 5, frame, process);
        idle(1000);

        assertEquals(Collections.singletonList(REPLY), process.successes);
        assertTrue(process.errors.isEmpty());
        String sent = received(lock);
        assertNotEquals(frame, sent);
        // The sent frame keeps everything but the last 8 hex characters (4 bytes) of the original,
        // yet differs from it. The sent frame must also pass Helpers.assertCrcFrame.
        assertTrue(sent.startsWith(frame.substring(0, frame.length() - 8)));
        Helpers.assertCrcFrame(sent);
    }

    /** The fixed test frame goes out unchanged. */
    @Test
    public void theTestFrameIsSentUnchanged() {
        StandInLock lock = lock(Behaviour.REPLY);
        manager.connectAndSend(findAll(1).get(0), 5, 5, TEST_FRAME, new Process());
        idle(1000);
        assertEquals(TEST_FRAME, received(lock));
    }

    /** The same lock is reached by its MAC alone; a malformed MAC throws. */
    @Test
    public void reconnectByAddress() {
        StandInLock lock = lock(Behaviour.REPLY);
        Process process = new Process();
        // No scan is run first, so the address alone is enough to connect.
        manager.reconnectAndSendToNode("00:11:22:33:44:10", 5, 5, TEST_FRAME, process);
        idle(1000);
        assertEquals(Collections.singletonList(REPLY), process.successes);
        assertArrayEquals(BinaryHelper.fromHexToBytes(TEST_FRAME), lock.receivedFrames.get(0));

        // An address with only five octets throws at once instead of being reported through the
        // callback.
        assertThrows(IllegalArgumentException.class,
                () -> manager.reconnectAndSendToNode("00:11:22:33:44", 5, 5, TEST_FRAME, new Process()));
    }

    /** A silent lock times out; a wrong handshake and a bad reply fail at once; each end frees the link. */
    @Test
    public void failuresGiveSendNack() {
        StandInLock silent = lock(Behaviour.SILENT);
        OcsLock found = findAll(1).get(0);
        Process process = new Process();
        manager.connectAndSend(found, 5, 3, TEST_FRAME, process);
        // With a 3-second wait there is still no error at 2.5 s, and SEND_NACK has arrived by 3.5
        // s.
        idle(2500);
        assertEquals(1, silent.receivedFrames.size());
        assertTrue(process.errors.isEmpty());
        idle(1000);
        assertEquals(Collections.singletonList(OcsSmartManagerError.SEND_NACK), process.errors);
        assertNotBusy();
        // Powered off so that the next lock, which has the same MAC, is the one found reaches.
        silent.powerOff();

        for (Behaviour behaviour : new Behaviour[]{Behaviour.WRONG_KEY, Behaviour.BAD_REPLY}) {
            StandInLock lock = lock(behaviour);
            Process failing = new Process();
            // The wait is 60 s, but both failures must come within 500 ms, so they end the send at
            // once instead of timing out.
            manager.connectAndSend(found, 5, 60, TEST_FRAME, failing);
            idle(500);
            assertEquals(behaviour.name(), Collections.singletonList(OcsSmartManagerError.SEND_NACK), failing.errors);
            // A wrong key fails before any frame is written. A bad reply fails only after the lock
            // has received the frame.
            assertEquals(behaviour == Behaviour.BAD_REPLY ? 1 : 0, lock.receivedFrames.size());
            assertTrue(failing.successes.isEmpty());
            assertNotBusy();
            lock.powerOff();
        }
    }

    /** A second send while one runs is refused, and the first one goes on. */
    @Test
    public void oneConnectionAtATime() {
        lock(Behaviour.REPLY);
        OcsLock found = findAll(1).get(0);
        Process first = new Process();
        Process second = new Process();
        manager.connectAndSend(found, 5, 5, TEST_FRAME, first);
        // Called with no idle in between, while the first connection still runs.
        manager.connectAndSend(found, 5, 5, TEST_FRAME, second);
        Scan scan = new Scan();
        manager.startScanMaintenance(1, scan, ScanType.MAINTENANCE);
        // A busy manager refuses both a send and a scan with ALREADY_SCANNING.
        assertEquals(Collections.singletonList(OcsSmartManagerError.ALREADY_SCANNING), second.errors);
        assertEquals(Collections.singletonList(OcsSmartManagerError.ALREADY_SCANNING), scan.errors);
        idle(1000);
        assertEquals(Collections.singletonList(REPLY), first.successes);
        assertNotBusy();
    }

    /**
     * Starting a scan reports a busy manager synchronously, so an empty error list means the
     * manager is free. stopScan ends this probe scan so it does not hold the manager.
     */
    private void assertNotBusy() {
        Scan scan = new Scan();
        manager.startScanMaintenance(1, scan, ScanType.MAINTENANCE);
        List<OcsSmartManagerError> none = Collections.emptyList();
        assertEquals(none, scan.errors);
        manager.stopScan();
    }
}
