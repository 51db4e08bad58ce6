/*
 * Base class for Robolectric tests of OcsSmartManager. Before each test it clears the scan-start
 * history that ScanUtilsBle keeps in a static field, turns the shadow Bluetooth adapter on and
 * builds a fresh manager. After each test it cancels all work, forgets found locks and runs the
 * looper on. Time moves only through idle, which advances the paused main looper, so scan ends,
 * timeouts and callbacks all happen inside idle calls. Scan and Process collect callbacks in lists
 * so the tests can assert on them.
 */
package com.garlalin.ocssmartlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;
import com.garlalin.ocssmartlibrary.callbacks.ScanCallback;
import com.garlalin.ocssmartlibrary.ocsSmartManager.ScanUtilsBle;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An app with Bluetooth on, its OcsSmartManager, and callbacks that record what they are told. */
public abstract class BleTestSupport {
    protected OcsSmartManager manager;

    @Before
    public void phoneWithBluetoothOn() throws Exception {
        // each test starts its clock anew: forget the scan starts of earlier tests
        Field starts = ScanUtilsBle.class.getDeclaredField("scanStarts");
        // The field is private and static, so it outlives each test and can be reached only by
        // reflection. Starts left over from earlier tests would count against the limit on starts
        // within 30 s.
        starts.setAccessible(true);
        ((Collection<?>) starts.get(null)).clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = new OcsSmartManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopEverything() {
        manager.cancelAllProcesses();
        manager.clearScanDetectedDevicesList();
        // Runs out any delayed tasks the cancelled work left on the main looper, so they cannot
        // fire in the next test.
        idle(1000);
    }

    protected static void idle(long millis) {
        // Moves the looper clock forward by millis and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Records found locks, errors and completions of a scan. */
    public static class Scan implements ScanCallback {
        public final List<OcsLock> locks = new ArrayList<>();
        public final List<OcsSmartManager.OcsSmartManagerError> errors = new ArrayList<>();
        /**
         * Tests check both that a finished scan completes exactly once and that a refused or
         * still-running scan has not completed.
         */
        public int completions;

        @Override public void onSearchResult(OcsLock ocsLock) { locks.add(ocsLock); }
        @Override public void onError(OcsSmartManager.OcsSmartManagerError error) { errors.add(error); }
        @Override public void onCompletion() { completions++; }

        public List<Integer> numbers() {
            List<Integer> numbers = new ArrayList<>();
            for (OcsLock lock : locks) numbers.add(lock.getLockNumber());
            return numbers;
        }
    }

    /** Records the outcome of a connection, a send or an update. */
    public static class Process implements ProcessCallback {
        public final List<String> successes = new ArrayList<>();
        public final List<OcsSmartManager.OcsSmartManagerError> errors = new ArrayList<>();

        @Override public void onSuccess(String success) { successes.add(success); }
        @Override public void onError(OcsSmartManager.OcsSmartManagerError error) { errors.add(error); }
    }

    /** Runs a maintenance scan for the given time and returns the locks found. */
    protected List<OcsLock> findAll(int seconds) {
        Scan scan = new Scan();
        manager.startScanMaintenance(seconds, scan, OcsSmartManager.ScanType.MAINTENANCE);
        // The extra 100 ms lets the end-of-scan task run: seconds = 1 idles 1100 ms. findAll(0)
        // would return while the scan still runs, because a length of 0 sets no time limit.
        idle(seconds * 1000L + 100);
        return scan.locks;
    }
}
