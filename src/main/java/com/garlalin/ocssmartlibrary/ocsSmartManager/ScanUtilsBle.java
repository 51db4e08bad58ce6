/*
 * Runs Bluetooth discovery through the shared Manager and passes each discovered lock to a
 * ScanCallback after filtering it. startScan stores its arguments for reStartScan, checks that
 * Bluetooth and location are on and that the rate limit allows another start, then registers
 * managerListener and starts discovery. managerListener reports each node that converts to a lock
 * and passes isReported, and it reports completion once discovery stops. Scan starts are counted
 * in a static queue shared by every instance, so the limit covers all scanners in the process.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.OcsSmartManager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.callbacks.ScanCallback;
import com.garlalin.ocssmartlibrary.datamodel.Parser;

import java.util.ArrayDeque;

/**
 * Scans for OCS locks through the Manager and reports each lock in range once, as the scan type
 * and the user's licence allow. It also counts scan starts, since Android refuses a sixth start
 * within 30 seconds.
 */
public class ScanUtilsBle {
    /**
     * Sliding window for the start count: at most 5 starts within 30000 ms.
     */
    private static final long SCAN_COUNT_WINDOW_MS = 30 * 1000;
    private static final int MAX_SCANS_IN_WINDOW = 5;
    /**
     * Start times in order, oldest at the head, so getLastEventsCount can drop expired entries
     * from the front.
     */
    private static final ArrayDeque<Long> scanStarts = new ArrayDeque<>();

    private final Context context;
    private final Parser parser;
    private final Manager manager;
    private boolean scanning = false;

    private String licenseFrame;
    private int timeoutSeconds;
    private ScanCallback scanCallback;
    private int minRSSI;
    private OcsSmartManager.ScanType scanType;

    public ScanUtilsBle(Context context, Parser parser) {
        this.context = context;
        this.parser = parser;
        this.manager = Manager.getSharedInstance();
    }

    /**
     * Records a scan start.
     */
    public static void incrementScanCount() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // changing the time does not move the window.
        scanStarts.add(SystemClock.elapsedRealtime());
    }

    /**
     * @return the scan starts of the last 30 seconds
     */
    public static Integer getLastEventsCount() {
        long now = SystemClock.elapsedRealtime();
        // A start exactly 30000 ms old counts as expired. Starts at 0, 10000 and 25000 ms, checked
        // at 30000 ms, give 2, because the one at 0 is dropped.
        while (!scanStarts.isEmpty() && now - scanStarts.peek() >= SCAN_COUNT_WINDOW_MS)
            scanStarts.poll();
        return scanStarts.size();
    }

    /**
     * @return true when one more start would be the sixth within 30 seconds
     */
    public static boolean checkAgressiveScan() {
        // With 5 starts in the window the next would be the sixth, so startScan refuses it.
        return getLastEventsCount() >= MAX_SCANS_IN_WINDOW;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Starts a scan.
     *
     * @param licenseFrame   user licence frame; a lock is reported for a USER scan only when it opens it
     * @param timeoutSeconds the scan ends after this time; 0 or less scans until stopped
     * @param minRSSI        weaker locks are left out
     */
    public void startScan(String licenseFrame, int timeoutSeconds, ScanCallback scanCallback, int minRSSI, OcsSmartManager.ScanType scanType) {
        // The arguments are stored before the checks, so reStartScan can retry even a refused
        // scan, and its error goes to this callback.
        this.licenseFrame = licenseFrame;
        this.timeoutSeconds = timeoutSeconds;
        this.scanCallback = scanCallback;
        this.minRSSI = minRSSI;
        this.scanType = scanType;

        if (!isBluetoothAndLocationEnabled()) {
            reportError(OcsSmartManager.OcsSmartManagerError.BLUETOOTH_OR_LOCATION_DISABLED);
            return;
        }
        if (checkAgressiveScan()) {
            reportError(OcsSmartManager.OcsSmartManagerError.AGGRESSIVE_SCAN);
            return;
        }
        // The listener and the flag are set before discovery starts, so events that arrive as soon
        // as discovery begins are not lost.
        manager.addListener(managerListener);
        scanning = true;
        if (manager.startDiscovery(timeoutSeconds > 0 ? timeoutSeconds * 1000 : 0)) {
            // Only a start the Manager accepts counts towards the limit.
            incrementScanCount();
        } else {
            // A refused start is undone and reported with the same error as disabled Bluetooth or
            // location.
            scanning = false;
            manager.removeListener(managerListener);
            reportError(OcsSmartManager.OcsSmartManagerError.BLUETOOTH_OR_LOCATION_DISABLED);
        }
    }

    /**
     * Starts the scan again with the last arguments.
     */
    public void reStartScan() {
        // There is nothing to restart before the first startScan, because that call is what sets
        // scanType.
        if (scanType == null) return;
        stopScan();
        startScan(licenseFrame, timeoutSeconds, scanCallback, minRSSI, scanType);
    }

    public void stopScan() {
        // This only asks the Manager to stop; scanning is cleared and completion reported in
        // onDiscoveryChange once the Manager reports discovery off.
        if (scanning)
            manager.stopDiscovery();
    }

    /**
     * Forgets the locks found, so they are reported again.
     */
    public void clearNodeList() {
        manager.removeNodes();
    }

    private void reportError(OcsSmartManager.OcsSmartManagerError error) {
        if (scanCallback != null)
            scanCallback.onError(error);
    }

    @SuppressWarnings("deprecation")
    private boolean isBluetoothAndLocationEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return adapter != null && adapter.isEnabled() && location != null
                && (location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private boolean isReported(OcsLock lock) {
        // Signal strength is checked first for every scan type: with minRSSI -80 a lock at -85 is
        // left out and one at -70 is kept. Then USER needs a licence that opens the lock,
        // CONFIGURE_OCS needs hasStartBeenPressed, and any other type takes every lock.
        if (lock.getRSSI() < minRSSI) return false;
        switch (scanType) {
            case USER:
                return parser.hasAccessToOcsLock(licenseFrame, lock);
            case CONFIGURE_OCS:
                return lock.hasStartBeenPressed();
            default:
                return true;
        }
    }

    private final Manager.ManagerListener managerListener = new Manager.ManagerListener() {
        @Override
        public void onDiscoveryChange(@NonNull Manager m, boolean enabled) {
            // Only the end of a scan this object started is handled. The listener removes itself
            // so a later scan registers afresh, and clearing scanning makes onCompletion fire
            // once.
            if (!enabled && scanning) {
                scanning = false;
                manager.removeListener(this);
                if (scanCallback != null)
                    scanCallback.onCompletion();
            }
        }

        @Override
        public void onNodeDiscovered(@NonNull Manager m, @NonNull Node node) {
            OcsLock lock = OcsLock.getOcsLockFromNode(node);
            // Nodes that are not OCS locks are ignored, and so is any node that arrives after
            // scanning ended.
            if (lock == null || !scanning) return;
            if (isReported(lock) && scanCallback != null)
                scanCallback.onSearchResult(lock);
        }
    };
}
