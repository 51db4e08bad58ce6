/*
 * Wraps one BluetoothDevice and its GATT link. connect opens the link, and gattCallback posts
 * every answer to the main looper. On connection it discovers services, then builds one Feature
 * per characteristic whose UUID is in the option's feature map, moving the state from Connecting
 * to Connected. Reads, writes, notification changes and MTU requests go through a FIFO queue whose
 * operationPending flag stays set until the matching callback arrives. Values that arrive are
 * matched back to their Feature and passed to update_priv. closeGatt empties the queue and drops
 * the link, and answers from a closed link are ignored by comparing the BluetoothGatt object.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.ConnectionOption;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseInfo;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A remote BLE device. connect opens the GATT link, discovers the services and creates one feature
 * per characteristic found in the connection option's feature map. GATT operations run one at a
 * time: each starts once the previous one is answered. Every GATT callback is handled on the main
 * looper.
 */
@SuppressLint("MissingPermission")
public class Node {
    /** Client characteristic configuration descriptor, which turns notifications on and off. */
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The default BLE ATT MTU, which leaves 20 bytes for a value after the 3-byte header; it
     * changes only on a successful onMtuChanged.
     */
    private static final int DEFAULT_MTU = 23;

    public enum Type {
        GENERIC,
        USER_APP;

        /**
         * @return USER_APP for board type 1, GENERIC for any other code
         */
        public static Type fromCode(byte code) {
            // Example: a board type byte of 1 gives USER_APP; 0, 2 or any negative byte gives
            // GENERIC.
            return code == 1 ? USER_APP : GENERIC;
        }
    }

    public enum State {
        Idle,
        Connecting,
        Connected,
        Disconnecting,
        Unreachable,
        Dead
    }

    public interface NodeStateListener {
        void onStateChange(@NonNull Node node, @NonNull State newState, @NonNull State prevState);
    }

    /** One GATT operation of the queue. */
    private interface GattOperation {
        /** @return false when Android refused to start it, so no answer will come */
        boolean start(BluetoothGatt gatt);
    }

    private final BluetoothDevice device;
    private final BlueSTSDKAdvertiseInfo advertiseInfo;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<NodeStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final Map<Feature, BluetoothGattCharacteristic> features = new LinkedHashMap<>();
    /**
     * operations and operationsDone are filled and polled together, so the n-th completion always
     * belongs to the n-th operation.
     */
    private final ArrayDeque<GattOperation> operations = new ArrayDeque<>();
    private final ArrayDeque<Runnable> operationsDone = new ArrayDeque<>();
    /**
     * True while an operation has started and no GATT answer has come; startNextOperation starts
     * nothing else while it is set.
     */
    private boolean operationPending = false;
    /**
     * Completion of the operation in flight, which operationAnswered runs only on success.
     */
    private Runnable pendingDone;
    private int rssi;
    private int mtu = DEFAULT_MTU;
    /**
     * Changed only through updateState, so listeners see every transition along with its previous
     * state.
     */
    private State state = State.Idle;
    private BluetoothGatt gatt;
    private ConnectionOption option;

    public Node(BluetoothDevice device, int rssi, BlueSTSDKAdvertiseInfo advertiseInfo) {
        this.device = device;
        this.rssi = rssi;
        this.advertiseInfo = advertiseInfo;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** @return the device address, which identifies the node */
    public String getTag() {
        return device.getAddress();
    }

    public int getLastRssi() {
        return rssi;
    }

    public BlueSTSDKAdvertiseInfo getAdvertiseInfo() {
        return advertiseInfo;
    }

    /** @return the link's MTU, 23 until a larger one is agreed */
    public int getMtu() {
        return mtu;
    }

    public void addNodeStateListener(NodeStateListener listener) {
        if (listener != null) stateListeners.addIfAbsent(listener);
    }

    public void removeNodeStateListener(NodeStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Listeners are told even when newState equals the current state.
     */
    private void updateState(State newState) {
        State prevState = state;
        state = newState;
        for (NodeStateListener listener : stateListeners) {
            listener.onStateChange(this, newState, prevState);
        }
    }

    /**
     * Opens the link. The node is Connecting until its features exist, then Connected.
     */
    public void connect(Context context, ConnectionOption connectionOption) {
        // Drops any earlier link and its queued operations first, so reconnecting does not leave
        // two GATT clients open.
        closeGatt();
        option = connectionOption;
        updateState(State.Connecting);
        // gattCallback is shared by every link this node opens, and its post filter keeps only
        // answers from the gatt stored here. When connectGatt returns null, the node stays
        // Connecting and enqueue refuses every operation.
        gatt = device.connectGatt(context, option.enableAutoConnect(), gattCallback);
        // A failing reflective call is ignored, and the connection goes on with the cached
        // services.
        if (gatt != null && option.resetCache()) {
            try {
                // refresh() is hidden: it drops Android's cached copy of the services
                gatt.getClass().getMethod("refresh").invoke(gatt);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Closes the link; no state change from this link is reported after it.
     */
    public void disconnect() {
        if (gatt == null) return;
        // Both states are reported synchronously. Because closeGatt clears gatt, the old link's
        // STATE_DISCONNECTED answer fails the post filter, so no Unreachable follows.
        updateState(State.Disconnecting);
        closeGatt();
        updateState(State.Idle);
    }

    private void closeGatt() {
        // Clearing both queues together keeps them aligned; the completions of cleared operations
        // are never run.
        operations.clear();
        operationsDone.clear();
        // Reset so the next link's first operation starts at once, even if the old link never
        // answered.
        operationPending = false;
        if (gatt != null) {
            // gatt is nulled after closing, so anything still posted for this link is dropped by
            // the callback's filter.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * @return the feature of that class, or null when the node has none
     */
    @Nullable
    public <T extends Feature> T getFeature(Class<T> type) {
        for (Feature feature : features.keySet()) {
            // Returns the first match in characteristic discovery order, since features is a
            // LinkedHashMap; an instance of a subclass matches too.
            if (type.isInstance(feature)) return type.cast(feature);
        }
        return null;
    }

    public void requestNewMtu(int newMtu) {
        // The result of enqueue is not returned, so without a link this call does nothing. The new
        // size is stored only when onMtuChanged reports success.
        enqueue(g -> g.requestMtu(newMtu), null);
    }

    public boolean enableNotification(Feature feature) {
        return changeNotification(feature, true);
    }

    public boolean disableNotification(Feature feature) {
        return changeNotification(feature, false);
    }

    /**
     * Returns true as soon as the operation is queued; a later refusal to set notification or
     * write the descriptor only makes the queue skip the operation.
     */
    private boolean changeNotification(Feature feature, boolean enable) {
        BluetoothGattCharacteristic characteristic = features.get(feature);
        if (characteristic == null) return false;
        return enqueue(g -> {
            // Any false here means no descriptor write is sent, so startNextOperation moves
            // straight on to the next operation.
            if (!g.setCharacteristicNotification(characteristic, enable)) return false;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
            if (descriptor == null) return false;
            // Example: a characteristic with PROPERTY_INDICATE gets ENABLE_INDICATION_VALUE and
            // others get ENABLE_NOTIFICATION_VALUE; disabling always writes
            // DISABLE_NOTIFICATION_VALUE.
            boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return g.writeDescriptor(descriptor);
        }, null);
    }

    /**
     * Reads the feature's characteristic; the value goes to the feature's listeners.
     */
    public boolean readFeature(Feature feature) {
        BluetoothGattCharacteristic characteristic = features.get(feature);
        if (characteristic == null) return false;
        // The value arrives in onCharacteristicRead and reaches the listeners through
        // dispatchValue; true means only that the read was queued.
        return enqueue(g -> g.readCharacteristic(characteristic), null);
    }

    /**
     * Package-private: features reach it through Feature.writeData.
     */
    boolean writeFeatureData(Feature feature, byte[] data, Runnable onWriteDone) {
        BluetoothGattCharacteristic characteristic = features.get(feature);
        if (characteristic == null) return false;
        return enqueue(g -> {
            // Characteristics that accept a write with response get one, so onCharacteristicWrite
            // confirms delivery; the others use write without response.
            boolean withResponse = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
            characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // The value is set when the operation starts, not when it is queued, so a later queued
            // write on the same characteristic cannot replace these bytes before they are sent.
            characteristic.setValue(data);
            return g.writeCharacteristic(characteristic);
        }, onWriteDone);
    }

    private boolean enqueue(GattOperation operation, Runnable onDone) {
        if (gatt == null) return false;
        operations.add(operation);
        // A no-op completion keeps operationsDone the same length as operations, since both are
        // polled together.
        operationsDone.add(onDone != null ? onDone : () -> { });
        // Starts the operation at once when the queue was idle; otherwise it waits for
        // operationAnswered.
        startNextOperation();
        return true;
    }

    private void startNextOperation() {
        // When start returns false no answer will come, so operationPending stays false and the
        // loop tries the next operation at once, dropping the refused one's completion. Example: a
        // queue of a refused read followed by a write skips the read and starts the write in this
        // same call.
        while (!operationPending && gatt != null && !operations.isEmpty()) {
            GattOperation operation = operations.poll();
            pendingDone = operationsDone.poll();
            operationPending = operation.start(gatt);
        }
    }

    private void operationAnswered(boolean success) {
        // Answers that match no operation in flight are ignored, so they cannot release the queue
        // twice.
        if (!operationPending) return;
        operationPending = false;
        // A failed operation still releases the queue, but its completion is never run.
        if (success) pendingDone.run();
        startNextOperation();
    }

    /**
     * Both read answers and notifications end here.
     */
    private void dispatchValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (value == null) return;
        for (Map.Entry<Feature, BluetoothGattCharacteristic> entry : features.entrySet()) {
            // Matched by object identity against the characteristic stored in buildFeatures.
            if (entry.getValue() == characteristic) {
                try {
                    // Parsing starts at offset 2, so every feature skips the first two bytes of
                    // each value. An exception from a feature or its listeners is printed and
                    // stops neither the other features nor the GATT handling.
                    entry.getKey().update_priv(System.currentTimeMillis(), value, 2);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void buildFeatures(BluetoothGatt g) {
        // Features from an earlier link are discarded. Instances that callers still hold map to no
        // characteristic, so their reads and writes return false.
        features.clear();
        Map<UUID, Class<? extends Feature>> featureMap = option.getFeatureMap();
        for (BluetoothGattService service : g.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // A characteristic whose UUID is not in the map gets no feature.
                Class<? extends Feature> type = featureMap.get(characteristic.getUuid());
                if (type == null) continue;
                try {
                    // Each feature class needs a public constructor taking a Node; a class without
                    // one is skipped with a printed stack trace. Two characteristics with the same
                    // UUID give two instances of the class.
                    features.put(type.getConstructor(Node.class).newInstance(this), characteristic);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts each answer to the main looper, where it is taken only if it comes from the current
     * link.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        private void post(BluetoothGatt g, Runnable action) {
            handler.post(() -> {
                // Compares against the field when the task runs on the main looper, so answers
                // from a link that was closed or replaced after they were posted are dropped.
                if (g == gatt) action.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(g, () -> {
                // Once connected, services are discovered; the state stays Connecting until
                // onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) {
                        closeGatt();
                        updateState(State.Dead);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    State prev = state;
                    closeGatt();
                    // Example: a link that fails with an error status while still Connecting
                    // becomes Dead; a drop after Connected, or a clean disconnect, becomes
                    // Unreachable.
                    if (status != BluetoothGatt.GATT_SUCCESS && prev == State.Connecting)
                        updateState(State.Dead);
                    else
                        updateState(State.Unreachable);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(g, () -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeGatt();
                    updateState(State.Dead);
                    return;
                }
                // Features are built before Connected is reported, so a listener reacting to
                // Connected can already call getFeature.
                buildFeatures(g);
                updateState(State.Connected);
            });
        }

        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt g, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
            post(g, () -> {
                // dispatchValue runs before operationAnswered, so listeners see the value before
                // the next queued operation starts.
                if (status == BluetoothGatt.GATT_SUCCESS) dispatchValue(characteristic, value);
                operationAnswered(status == BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The older callback form forwards the characteristic's current value to the newer
            // overload, so both paths share one handling.
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt g, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            // Copied before posting so a later notification on the same characteristic cannot
            // change the bytes this update will parse. Notifications are not queued operations, so
            // they never call operationAnswered.
            byte[] copy = value == null ? null : value.clone();
            post(g, () -> dispatchValue(characteristic, copy));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            post(g, () -> operationAnswered(status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(g, () -> operationAnswered(status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            post(g, () -> {
                // On failure mtu keeps its old value; the queue is released either way.
                if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu;
                operationAnswered(status == BluetoothGatt.GATT_SUCCESS);
            });
        }
    };
}
