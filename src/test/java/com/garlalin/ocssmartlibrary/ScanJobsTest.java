/*
 * Covers scanning with three StandInLocks that differ in type, status, mode and signal strength.
 * User scans filter by licence, and maintenance scans filter by type and an optional RSSI floor. A
 * scan of n seconds completes once after n seconds of looper time, and 0 means no limit. A found
 * lock is reported once until clearScanDetectedDevicesList. Starts are limited, so a sixth within
 * 30 s gets AGGRESSIVE_SCAN.
 */
package com.garlalin.ocssmartlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.garlalin.ocssmartlibrary.OcsSmartManager.OcsSmartManagerError;
import com.garlalin.ocssmartlibrary.OcsSmartManager.ScanType;
import com.garlalin.ocssmartlibrary.license.Helpers;
import com.garlalin.ocssmartlibrary.license.License;
import com.garlalin.ocssmartlibrary.standin.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest extends BleTestSupport {

    private void locks() {
        new StandInLock("00:11:22:33:44:10", 10).battery(150).rssi(-55).powerOn();        // open free
        new StandInLock("00:11:22:33:44:20", 20).status(1).rssi(-70).powerOn();           // closed free
        // Group 2 makes the lock dedicated, and configMode(1) is what configuration scans and
        // hasStartBeenPressed pick up.
        new StandInLock("00:11:22:33:44:30", 30).group(2).configMode(1).rssi(-90).powerOn(); // dedicated
    }

    /** The factory licence opens the open free lock only, reported once with what it advertises. */
    @Test
    public void userScanReportsTheLocksTheLicenceOpens() throws Exception {
        locks();
        Scan scan = new Scan();
        manager.startScan(License.getFactoryDefault(), 2, scan);
        // At 1.5 s a 2-second scan has not completed. By 2.1 s it has completed exactly once.
        idle(1500);
        assertEquals(0, scan.completions);
        idle(600);

        assertEquals(Collections.singletonList(10), scan.numbers());
        OcsLock lock = scan.locks.get(0);
        assertEquals(OcsLock.FREE_LOCK, lock.getLockType());
        assertEquals(OcsLock.OPEN_STATUS, lock.getLockStatus());
        // The lock advertises 150, and the level comes back capped at 100.
        assertEquals(100, lock.getBattLevel());
        assertEquals(-55, lock.getRSSI());
        // The tag is the lock's MAC address.
        assertEquals("00:11:22:33:44:10", lock.getTag());
        assertTrue(lock.isInUserMode());
        assertFalse(lock.hasStartBeenPressed());
        assertEquals(1, scan.completions);
        assertTrue(scan.errors.isEmpty());
    }

    /** A licence for dedicated lock 30 opens that lock only, not the open free one. */
    @Test
    public void dedicatedLicenceOpensItsOwnLockOnly() throws Exception {
        locks();
        new StandInLock("00:11:22:33:44:40", 40).group(2).powerOn();
        // A dedicated-locks frame for lock 30 with user code 1234. Lock 40 is also in group 2 but
        // not in the frame, so it must not be reported.
        String frame = Helpers.extended("123456", 4, "").getUserFrameDedicatedLocksString(new int[]{30}, "1234");
        Scan scan = new Scan();
        manager.startScan(License.getLicense(frame), 1, scan);
        idle(1100);
        assertEquals(Collections.singletonList(30), scan.numbers());
        assertEquals(OcsLock.DEDICATED_LOCK, scan.locks.get(0).getLockType());
        assertTrue(scan.locks.get(0).hasStartBeenPressed());
    }

    /** Maintenance and update scans report every lock; configuration scans only pressed ones. */
    @Test
    public void maintenanceScanTypesAndRssiFloor() {
        locks();
        for (ScanType type : new ScanType[]{ScanType.MAINTENANCE, ScanType.FW_UPDATE}) {
            Scan scan = new Scan();
            manager.startScanMaintenance(1, scan, type);
            idle(1100);
            // Sorting by lock number keeps the assertion independent of the order locks were found
            // in.
            scan.locks.sort(OcsLock.ocsLockComparator);
            assertEquals(Arrays.asList(10, 20, 30), scan.numbers());
            // Without clearing, locks already found would not be reported to the next scan.
            manager.clearScanDetectedDevicesList();
        }
        Scan configure = new Scan();
        manager.startScanMaintenance(1, configure, ScanType.CONFIGURE_OCS);
        idle(1100);
        assertEquals(Collections.singletonList(30), configure.numbers());
        manager.clearScanDetectedDevicesList();

        Scan near = new Scan();
        // With an RSSI floor of -75, lock 30 at -90 is left out, while 10 at -55 and 20 at -70
        // pass.
        manager.startScanMaintenance(1, near, ScanType.MAINTENANCE, -75);
        idle(1100);
        near.locks.sort(OcsLock.ocsLockComparator);
        assertEquals(Arrays.asList(10, 20), near.numbers());
    }

    /** Stop ends the scan, restart runs it again, clearing makes found locks reported again. */
    @Test
    public void stopRestartClearAndCancel() {
        locks();
        Scan scan = new Scan();
        // A length of 0 sets no time limit: after a minute the scan still runs and has reported
        // each lock once.
        manager.startScanMaintenance(0, scan, ScanType.MAINTENANCE);
        idle(60_000);
        assertEquals(0, scan.completions);
        assertEquals(3, scan.locks.size());

        manager.stopScan();
        // stopScan calls onCompletion synchronously.
        assertEquals(1, scan.completions);
        manager.clearScanDetectedDevicesList();
        idle(1000);
        // Clearing after a stop finds nothing new, because no scan is running.
        assertEquals(3, scan.locks.size());

        // restartScan runs again with the same callback. The list was cleared, so all three are
        // reported again, 6 in all.
        manager.restartScan();
        idle(1000);
        assertEquals(6, scan.locks.size());
        manager.restartScan();
        idle(1000);
        assertEquals("found locks are not reported again", 6, scan.locks.size());
        manager.clearScanDetectedDevicesList();
        idle(1000);
        // Clearing during the restarted scan reports the three once more, 9 in all.
        assertEquals(9, scan.locks.size());

        manager.cancelAllProcesses();
        // cancelAllProcesses ends the running scan with a third completion, and the clear after it
        // finds nothing more.
        assertEquals(3, scan.completions);
        manager.clearScanDetectedDevicesList();
        idle(1000);
        assertEquals(9, scan.locks.size());
        assertTrue(scan.errors.isEmpty());
    }

    /** A second scan, Bluetooth off, and a sixth start within 30 s are refused. */
    @Test
    public void scanErrors() throws Exception {
        locks();
        Scan first = new Scan();
        manager.startScanMaintenance(0, first, ScanType.MAINTENANCE);
        Scan second = new Scan();
        // A licensed user scan is refused too while a maintenance scan runs.
        manager.startScan(License.getFactoryDefault(), 0, second);
        assertEquals(Collections.singletonList(OcsSmartManagerError.ALREADY_SCANNING), second.errors);
        manager.stopScan();

        // The first start and these four restarts make five starts within 30 s, so the next start
        // is the sixth.
        for (int i = 0; i < 4; i++) {
            manager.restartScan();
            manager.stopScan();
        }
        Scan sixth = new Scan();
        manager.startScanMaintenance(0, sixth, ScanType.MAINTENANCE);
        assertEquals(Collections.singletonList(OcsSmartManagerError.AGGRESSIVE_SCAN), sixth.errors);
        // After 30 s of looper time the earlier starts no longer count, and a 1-second scan finds
        // all three locks.
        idle(30_000);
        Scan later = new Scan();
        manager.startScanMaintenance(1, later, ScanType.MAINTENANCE);
        idle(1100);
        assertEquals(3, later.locks.size());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Scan off = new Scan();
        manager.startScanMaintenance(1, off, ScanType.MAINTENANCE);
        List<OcsSmartManagerError> expected = Collections.singletonList(OcsSmartManagerError.BLUETOOTH_OR_LOCATION_DISABLED);
        assertEquals(expected, off.errors);
        // A scan refused because Bluetooth is off never completes.
        assertEquals(0, off.completions);
    }
}
