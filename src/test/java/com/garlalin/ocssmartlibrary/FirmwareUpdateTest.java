/*
 * Exercises connectAndUpdateFirmware with files written to a temporary directory and a StandInLock
 * that reports its versions before and after the update. Robolectric only records started
 * services, so runUpdate polls every 100 ms of looper time and runs FwUpgradeService with each
 * intent the manager starts, noting getUpdatePercent. File names carry the version as six digits
 * after a dash, so 010203 stands for the lock's {1, 2, 3}. The tests show the rules: the app image
 * must end in MAGIC, versions must be newer, the lock is rebooted once, and afterwards it must be
 * found again with the expected versions. Each refusal reports one error.
 */
package com.garlalin.ocssmartlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;

import com.garlalin.ocssmartlibrary.OcsSmartManager.OcsSmartManagerError;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.FwUpgradeService;
import com.garlalin.ocssmartlibrary.standin.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends BleTestSupport {
    /**
     * The four bytes an app image must end with. content writes them over its last four bytes.
     */
    private static final byte[] MAGIC = {0x65, 0x33, (byte) 0x85, 0x57};
    /**
     * A fixed seed gives the same file contents on every run.
     */
    private final Random random = new Random(7);
    private File dir;

    /** Random content of that size, ending in the magic key when asked. */
    private byte[] content(int size, boolean magic) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        // Needs a size of at least 4, since the key goes into the last four bytes.
        if (magic) System.arraycopy(MAGIC, 0, bytes, size - 4, 4);
        return bytes;
    }

    private Uri file(String name, byte[] content) throws Exception {
        if (dir == null) dir = Files.createTempDirectory("fw").toFile();
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /**
     * Plays the host (starting the recorded upload service) until the update ends, switching Bluetooth
     * off as the upload starts when asked; the percents seen.
     */
    private List<Integer> runUpdate(Process process, boolean bluetoothOffWhileUploading) {
        List<Integer> percents = new ArrayList<>();
        // At most 1200 steps of 100 ms, two minutes of looper time. The loop stops as soon as
        // either callback list has an entry.
        for (int i = 0; i < 1200 && process.successes.isEmpty() && process.errors.isEmpty(); i++) {
            idle(100);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Switching the adapter off as the upload service starts means the lock cannot be
            // scanned for afterwards, which the caller expects to end in FW_UPDATE.
            if (started != null && bluetoothOffWhileUploading) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            // create and startCommand(0, 1) run the service's onCreate and onStartCommand on the
            // test thread, with flags 0 and start id 1.
            if (started != null) Robolectric.buildService(FwUpgradeService.class, started).create().startCommand(0, 1);
            percents.add(manager.getUpdatePercent());
        }
        // One more second lets the tasks left after the final callback run out.
        idle(1000);
        return percents;
    }

    private void assertRefused(OcsSmartManagerError expected, Uri app, Uri stack, OcsLock lock) {
        Process process = new Process();
        manager.connectAndUpdateFirmware(app, stack, lock, process);
        idle(500);
        assertEquals(Collections.singletonList(expected), process.errors);
        assertTrue(process.successes.isEmpty());
    }

    /** Both files checked, lock rebooted to its loader, both uploaded, lock found with the new versions. */
    @Test
    public void updatesAppAndStack() throws Exception {
        // Lock number 7 runs app 1.0.0 and stack 1.2.3 now, and 1.2.3 and 1.2.4 after the update,
        // matching the digits in the file names below.
        StandInLock standIn = new StandInLock("00:11:22:33:44:50", 7).versions(new byte[]{1, 0, 0}, new byte[]{1, 2, 3})
                .versionsAfterUpdate(new byte[]{1, 2, 3}, new byte[]{1, 2, 4}).powerOn();
        byte[] app = content(6000, true);
        byte[] stack = content(5000, false);
        OcsLock lock = findAll(1).get(0);
        Process process = new Process();
        manager.connectAndUpdateFirmware(file("BLE_App-010203.bin", app), file("BLE_Stack_full-010204.bin", stack), lock, process);
        List<Integer> percents = runUpdate(process, false);

        assertEquals(Collections.singletonList(" FW_UPDATE_SUCESS"), process.successes);
        assertTrue(process.errors.isEmpty());
        assertEquals(2, standIn.uploads.size());
        // Uploads are keyed by the flash address each image was written to: the app at 0x12000,
        // the stack at 0x2E000.
        assertArrayEquals(app, standIn.uploads.get(0x12000L));
        assertArrayEquals(stack, standIn.uploads.get(0x2E000L));
        assertEquals(1, standIn.rebootRequests.size());
        // A reading strictly between 0 and 100 shows progress was reported during the upload, not
        // just at its end. On failure the message lists every reading.
        assertTrue(percents.toString(), percents.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals(100, manager.getUpdatePercent());

        Scan after = new Scan();
        manager.startScanMaintenance(1, after, OcsSmartManager.ScanType.MAINTENANCE);
        idle(1100);
        assertTrue(after.errors.isEmpty());
        // The lock is scannable again after the update and is reported once, as number 7.
        assertEquals(Collections.singletonList(7), after.numbers());
    }

    /** An app-only update after which the lock runs another app version fails. */
    @Test
    public void lockWithOtherVersionAfterUpdateFails() throws Exception {
        // After the update the lock reports app 1.2.2 while the file name says 1.2.3, so the check
        // afterwards must fail.
        StandInLock standIn = new StandInLock("00:11:22:33:44:60", 8)
                .versionsAfterUpdate(new byte[]{1, 2, 2}, null).powerOn();
        byte[] app = content(3000, true);
        OcsLock lock = findAll(1).get(0);
        Process process = new Process();
        // A null stack makes this an app-only update.
        manager.connectAndUpdateFirmware(file("BLE_App-010203.bin", app), null, lock, process);
        runUpdate(process, false);

        assertEquals(Collections.singletonList(OcsSmartManagerError.FW_UPDATE), process.errors);
        assertTrue(process.successes.isEmpty());
        assertArrayEquals(app, standIn.uploads.get(0x12000L));
        // The image did arrive, so the failure comes from the version check, not from the
        // transfer.
        assertEquals(1, standIn.uploads.size());
    }

    /** An update whose lock cannot be looked for afterwards fails, and leaves the next scan to run its time. */
    @Test
    public void updateThatCannotBeCheckedFailsAndLeavesLaterScansAlone() throws Exception {
        new StandInLock("00:11:22:33:44:80", 11).versionsAfterUpdate(new byte[]{1, 2, 3}, null).powerOn();
        OcsLock lock = findAll(1).get(0);
        Process process = new Process();
        manager.connectAndUpdateFirmware(file("BLE_App-010203.bin", content(3000, true)), null, lock, process);
        runUpdate(process, true);
        assertEquals(Collections.singletonList(OcsSmartManagerError.FW_UPDATE), process.errors);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Scan after = new Scan();
        // A 3-second scan checked at 2 s has found lock 11 and not completed yet, so the failed
        // update did not end it early.
        manager.startScanMaintenance(3, after, OcsSmartManager.ScanType.MAINTENANCE);
        idle(2000);
        assertEquals(Collections.singletonList(11), after.numbers());
        assertEquals(0, after.completions);
    }

    /** Each refusal reports its own error once and leaves the manager free for the next call. */
    @Test
    public void refusedUpdates() throws Exception {
        new StandInLock("00:11:22:33:44:70", 9).versions(new byte[]{1, 0, 0}, new byte[]{1, 2, 5}).powerOn();
        OcsLock lock = findAll(1).get(0);
        Uri app = file("BLE_App-010203.bin", content(64, true));
        Uri stack = file("BLE_Stack_full-010204.bin", content(64, false));

        // The files are passed in swapped roles: the stack file as the app and the app file as the
        // stack.
        assertRefused(OcsSmartManagerError.FW_PATH, stack, app, lock);
        assertRefused(OcsSmartManagerError.FW_PATH, null, null, lock);
        assertRefused(OcsSmartManagerError.FW_FILES_FORMAT, file("BLE_App.bin", content(64, true)), null, lock);
        // A version of only four digits counts as a bad format, just like no version at all.
        assertRefused(OcsSmartManagerError.FW_FILES_FORMAT, file("BLE_App-0102.bin", content(64, true)), null, lock);
        // The app 010203 is newer than 1.0.0, but the stack 010204 is older than the lock's 1.2.5,
        // so FW_ANTI_ROLLBACK.
        assertRefused(OcsSmartManagerError.FW_ANTI_ROLLBACK, app, stack, lock);
        // Version 1.2.4 passes the version check, so only the missing magic key is wrong.
        assertRefused(OcsSmartManagerError.FW_MAGIC_KEY, file("BLE_App-010204.bin", content(64, false)), null, lock);

        for (int i = 0; i < 3; i++) {  // with findAll's, four scan starts within 30 s
            manager.restartScan();
            manager.stopScan();
        }
        assertRefused(OcsSmartManagerError.AGGRESSIVE_SCAN, app, null, lock);

        // Thirty seconds later the earlier starts no longer count, so this update is accepted and
        // keeps running.
        idle(30_000);
        Process running = new Process();
        manager.connectAndUpdateFirmware(app, null, lock, running);
        // Called before any idle, while the first update still runs. The running update gets no
        // error from this refusal.
        assertRefused(OcsSmartManagerError.ALREADY_CONNECTING_OR_UPDATING, app, null, lock);
        assertTrue(running.errors.isEmpty());
    }
}
