/*
 * A singleton that runs one BLE scan for the whole app and keeps the nodes found. Scanner
 * callbacks are posted to the main looper, where onAdvertise parses the advertising bytes, drops
 * non-OCS advertisers and addresses already known, and reports each new Node to the listeners.
 * startDiscovery and stopDiscovery toggle the discovering flag and share one delayed stop
 * runnable, so a new timeout always replaces the old one. The nodes list has no locking, so it
 * must only be touched on the main looper.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared BLE discovery. It scans with the adapter's BluetoothLeScanner, makes a Node of each OCS
 * advertiser and tells its listeners once per new node and whenever discovery starts or stops.
 * Everything runs on the main looper.
 */
@SuppressLint("MissingPermission")
public class Manager {

    public interface ManagerListener {
        void onDiscoveryChange(@NonNull Manager m, boolean enabled);

        void onNodeDiscovered(@NonNull Manager m, @NonNull Node node);
    }

    /**
     * Lazy creation without synchronisation relies on getSharedInstance being called from one
     * thread.
     */
    private static Manager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Node> nodes = new ArrayList<>();
    private final CopyOnWriteArrayList<ManagerListener> listeners = new CopyOnWriteArrayList<>();
    private BluetoothLeScanner scanner;
    private boolean discovering = false;

    /**
     * One shared instance, so removeCallbacks can cancel the exact runnable that postDelayed
     * scheduled.
     */
    private final Runnable stopDiscoveryRunnable = this::stopDiscovery;

    private Manager() {
    }

    public static Manager getSharedInstance() {
        if (instance == null)
            instance = new Manager();
        return instance;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Posting keeps all handling on the main looper, where nodes and discovering are read
            // and written.
            handler.post(() -> onAdvertise(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results take the same path; the callback type is not used.
            for (ScanResult result : results) onScanResult(0, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan ends discovery as if it were stopped, so listeners get
            // onDiscoveryChange(false).
            handler.post(Manager.this::stopDiscovery);
        }
    };

    private void onAdvertise(ScanResult result) {
        // Results posted before stopDiscovery can still run after it; the discovering check drops
        // them.
        if (!discovering || result.getScanRecord() == null) return;
        BlueSTSDKAdvertiseInfo info = BlueSTSDKAdvertiseInfo.parse(result.getScanRecord().getBytes());
        // Nodes are keyed by device address, so a lock that keeps advertising is reported only
        // once until removeNodes.
        if (info == null || getNodeWithTag(result.getDevice().getAddress()) != null) return;
        Node node = new Node(result.getDevice(), result.getRssi(), info);
        nodes.add(node);
        for (ManagerListener listener : listeners) {
            listener.onNodeDiscovered(this, node);
        }
    }

    /**
     * Starts scanning; a scan already running goes on with the new timeout.
     *
     * @param timeoutMs the scan stops by itself after this time; 0 or less scans until stopped
     * @return true when the scan runs
     */
    public boolean startDiscovery(int timeoutMs) {
        // Cancels any pending timeout first, so calling again with 5000 while a scan runs restarts
        // the countdown from now rather than stopping at the earlier deadline.
        handler.removeCallbacks(stopDiscoveryRunnable);
        if (!discovering) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // scanner is assigned inside the condition and stays set after a stop, so
            // stopDiscovery can call stopScan on it. On failure, discovering and the listeners are
            // left untouched.
            if (adapter == null || !adapter.isEnabled() || (scanner = adapter.getBluetoothLeScanner()) == null)
                return false;
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // With no filters every advertiser is reported, and onAdvertise does the filtering by
            // name.
            scanner.startScan(null, settings, scanCallback);
            discovering = true;
            notifyDiscoveryChange(true);
        }
        // Example: startDiscovery(0) scans until stopDiscovery or a scan failure;
        // startDiscovery(3000) stops three seconds later on the main looper.
        if (timeoutMs > 0)
            handler.postDelayed(stopDiscoveryRunnable, timeoutMs);
        return true;
    }

    /**
     * Stops the scan, if one runs.
     */
    public void stopDiscovery() {
        handler.removeCallbacks(stopDiscoveryRunnable);
        // A repeated stop sends no second notification, but the timeout above is still cancelled.
        if (!discovering) return;
        discovering = false;
        try {
            scanner.stopScan(scanCallback);
        } catch (IllegalStateException e) {
            // Bluetooth was switched off, which already ended the scan
        }
        notifyDiscoveryChange(false);
    }

    private void notifyDiscoveryChange(boolean enabled) {
        for (ManagerListener listener : listeners) {
            listener.onDiscoveryChange(this, enabled);
        }
    }

    /**
     * Stops the scan and forgets the nodes found.
     */
    public void resetDiscovery() {
        stopDiscovery();
        removeNodes();
    }

    /**
     * Forgets the nodes found, so each is reported again when it next advertises.
     */
    public void removeNodes() {
        // Does not stop the scan; nodes still advertising are reported again as new Node objects.
        nodes.clear();
    }

    /**
     * Adds a node that was found outside the scan, unless one with its tag is known.
     */
    public void addNode(@NonNull Node node) {
        // A node whose tag is already known is dropped silently, and the existing one is kept.
        if (getNodeWithTag(node.getTag()) == null)
            nodes.add(node);
    }

    @Nullable
    public Node getNodeWithTag(String tag) {
        for (Node node : nodes) {
            // A linear search by address; a null tag matches nothing, so null is returned.
            if (node.getTag().equals(tag)) return node;
        }
        return null;
    }

    public void addListener(ManagerListener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(ManagerListener listener) {
        listeners.remove(listener);
    }

    public void removeExistingListeners() {
        // Also removes listeners that other components registered, not only the caller's.
        listeners.clear();
    }
}
