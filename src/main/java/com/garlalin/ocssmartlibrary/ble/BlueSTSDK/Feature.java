/*
 * Base for one characteristic of a Node. Subclasses parse raw bytes in extractData, and
 * update_priv turns each parsed sample into calls on the registered listeners. Node calls
 * update_priv when a value is read or notified. writeData goes the other way, through
 * Node.writeFeatureData into the node's GATT queue.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.Field;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One characteristic of a node. Values that arrive are parsed by extractData and handed to the
 * listeners; writeData sends bytes to the characteristic through the node's GATT queue.
 */
public abstract class Feature {

    /**
     * Told of every sample parsed from a value that arrived.
     */
    public interface FeatureListener {
        /**
         * Called on the thread that runs update_priv, which is the main looper when Node delivers
         * values.
         */
        void onUpdate(@NonNull Feature f, @NonNull Sample sample);
    }

    /**
     * Values parsed from one update, with the fields that describe them.
     */
    public static class Sample {
        /**
         * Milliseconds since the epoch; the two-argument constructor stamps the current time.
         */
        public final long timestamp;
        public final Number[] data;
        public final Field[] dataDesc;

        public Sample(Number[] data, Field[] dataDesc) {
            this(System.currentTimeMillis(), data, dataDesc);
        }

        public Sample(long timestamp, Number[] data, Field[] dataDesc) {
            this.timestamp = timestamp;
            this.data = data;
            this.dataDesc = dataDesc;
        }
    }

    /**
     * The parsed sample and how many bytes it used.
     */
    public static class ExtractResult {
        /**
         * May be null when the bytes held no sample; update_priv then tells no listener but still
         * returns nReadBytes.
         */
        final Sample sample;
        final int nReadBytes;

        public ExtractResult(Sample sample, int nReadBytes) {
            this.sample = sample;
            this.nReadBytes = nReadBytes;
        }
    }

    private final String name;
    private final Node parent;
    private final Field[] dataDesc;
    /**
     * Copy-on-write, so iteration in update_priv sees a snapshot and a listener can unregister
     * itself from onUpdate without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<FeatureListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * @param name     feature name
     * @param n        node that exports this feature
     * @param dataDesc fields inside the feature sample
     */
    public Feature(String name, Node n, @NonNull Field[] dataDesc) {
        this.name = name;
        this.parent = n;
        this.dataDesc = dataDesc;
    }

    public String getName() {
        return name;
    }

    public Field[] getFieldsDesc() {
        return dataDesc;
    }

    public void addFeatureListener(FeatureListener listener) {
        // addIfAbsent keeps each listener once, so registering twice does not double the onUpdate
        // calls; null is ignored.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeFeatureListener(FeatureListener listener) {
        listeners.remove(listener);
    }

    /**
     * Parses the bytes of one update, starting at dataOffset.
     */
    protected abstract ExtractResult extractData(long timestamp, byte[] data, int dataOffset);

    /**
     * Parses an update and tells the listeners.
     *
     * @return the number of bytes read
     */
    protected int update_priv(long timestamp, byte[] data, int dataOffset) {
        // extractData must return a result object; a null result throws here when sample is read.
        ExtractResult result = extractData(timestamp, data, dataOffset);
        if (result.sample != null) {
            for (FeatureListener listener : listeners) {
                listener.onUpdate(this, result.sample);
            }
        }
        // Node.dispatchValue discards this count.
        return result.nReadBytes;
    }

    protected boolean writeData(byte[] data) {
        return writeData(data, null);
    }

    /**
     * Queues a write to the characteristic.
     *
     * @param onWriteDone run once the node confirms the write, may be null
     * @return false when the node has no link or no characteristic for this feature
     */
    protected boolean writeData(byte[] data, Runnable onWriteDone) {
        // Node.writeFeatureData looks up the characteristic for this exact feature instance, so a
        // Feature that the node did not create in buildFeatures always gets false.
        return parent.writeFeatureData(this, data, onWriteDone);
    }
}
