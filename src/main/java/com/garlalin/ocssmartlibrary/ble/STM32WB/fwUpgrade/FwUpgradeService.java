/*
 * Sends one firmware file to a node running the OTA loader and reports the outcome as local
 * broadcasts. startUploadService packs the node's tag, the file URI, the process and the address
 * into an Intent. onStartCommand looks the node up again in the Manager by that tag, reads the
 * whole file into memory and calls upload. upload writes the start command, queues the file in
 * MTU-sized pieces and writes the finish command. The result arrives later through confirmListener
 * while linkListener watches the connection; stopListening removes both before a new start, on any
 * error, on success and in onDestroy.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.OTAControlFeature;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.OTAFileUploadFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Uploads one firmware file to a node in OTA mode: the start command with the file's base
 * address, the file's bytes in pieces the MTU allows, then the finish command. It reports
 * progress, the end (once the loader confirms) or an error as local broadcasts that
 * getServiceActionFilter matches.
 */
public class FwUpgradeService extends Service {
    public static final String UPLOAD_PROGRESS_ACTION = "com.garlalin.ocssmartlibrary.fwUpgrade.UPLOAD_PROGRESS";
    public static final String UPLOAD_FINISHED_ACTION = "com.garlalin.ocssmartlibrary.fwUpgrade.UPLOAD_FINISHED";
    public static final String UPLOAD_ERROR_ACTION = "com.garlalin.ocssmartlibrary.fwUpgrade.UPLOAD_ERROR";
    public static final String PROGRESS_BYTES_EXTRA = "progress_bytes";
    public static final String AVERAGE_SPEED_EXTRA = "average_speed";
    public static final String ERROR_MESSAGE_EXTRA = "error_message";

    /**
     * Only the node's tag crosses the Intent, and onStartCommand resolves it back to a Node
     * through the Manager, so the node must still be known there when the service starts.
     */
    private static final String NODE_TAG_EXTRA = "node_tag";
    private static final String FILE_EXTRA = "file";
    private static final String PROCESS_EXTRA = "process";
    private static final String ADDRESS_EXTRA = "address";
    /** ATT header bytes that a write takes out of the MTU */
    private static final int ATT_HEADER = 3;

    /**
     * State of the running upload, shared between upload and the two listeners; each new start
     * command overwrites it.
     */
    private Node node;
    private OTAControlFeature control;
    private long fileLength;
    private long startTime;

    /**
     * Starts the upload of a file to a node known to the Manager.
     *
     * @param process 1 and 10 upload the wireless stack, 2 and 9 the application
     * @param address base address of the file in the lock's flash
     */
    public static void startUploadService(Context context, Node node, Uri file, int process, long address) {
        Intent intent = new Intent(context, FwUpgradeService.class)
                .putExtra(NODE_TAG_EXTRA, node.getTag())
                .putExtra(FILE_EXTRA, file)
                .putExtra(PROCESS_EXTRA, process)
                .putExtra(ADDRESS_EXTRA, address);
        context.startService(intent);
    }

    public static IntentFilter getServiceActionFilter() {
        IntentFilter filter = new IntentFilter(UPLOAD_PROGRESS_ACTION);
        filter.addAction(UPLOAD_FINISHED_ACTION);
        filter.addAction(UPLOAD_ERROR_ACTION);
        return filter;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removes any listeners still registered by an earlier command before node and control are
        // replaced, because stopListening works on the current fields.
        stopListening();
        node = Manager.getSharedInstance().getNodeWithTag(intent.getStringExtra(NODE_TAG_EXTRA));
        Uri file = intent.getParcelableExtra(FILE_EXTRA);
        // Missing extras default to 0: process 0 selects the application, and address 0 sends the
        // base address 00 00 00.
        int process = intent.getIntExtra(PROCESS_EXTRA, 0);
        long address = intent.getLongExtra(ADDRESS_EXTRA, 0);

        // The assignment inside the condition sets control for the listeners and for upload; an
        // unknown tag or a node without the control characteristic ends the service with an error
        // broadcast.
        if (node == null || (control = node.getFeature(OTAControlFeature.class)) == null) {
            reportError("OTA node not connected");
            return START_NOT_STICKY;
        }
        byte[] content;
        try {
            content = readFile(file);
        } catch (IOException | RuntimeException e) {
            reportError("Cannot read " + file);
            return START_NOT_STICKY;
        }
        // Only processes 1 and 10 select the wireless stack; every other value, including 2 and 9,
        // selects the application.
        upload(content, process == 1 || process == 10, address);
        // START_NOT_STICKY: the system does not recreate the service after its process is killed,
        // so an interrupted upload is never resumed on its own.
        return START_NOT_STICKY;
    }

    /**
     * Reads the whole file into memory through the content resolver, 4096 bytes at a time;
     * try-with-resources closes the stream even when a read fails.
     */
    private byte[] readFile(Uri file) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    private void upload(byte[] content, boolean stack, long address) {
        OTAFileUploadFeature data = node.getFeature(OTAFileUploadFeature.class);
        fileLength = content.length;
        // Start time for the average speed that confirmListener computes.
        startTime = SystemClock.elapsedRealtime();
        // The listeners are registered before the first write, so a confirmation or a link loss
        // during the writes is not missed.
        node.addNodeStateListener(linkListener);
        control.addFeatureListener(confirmListener);

        // queued stays true only while every write is accepted; a missing file-upload
        // characteristic or a refused start command skips the loop and ends in "Write failed".
        boolean queued = data != null && control.startUpload(stack, address);
        // Each piece fills one write. With an MTU of 23 a piece is 20 bytes, so a 50-byte file
        // goes out as 20, 20 and 10 bytes.
        int chunkSize = node.getMtu() - ATT_HEADER;
        for (int sent = 0; queued && sent < content.length; sent += chunkSize) {
            // progress is the byte count once this piece is written, capped at the file length for
            // the last piece (20, 40, 50 in that example); it is final so the callback can capture
            // it, and its broadcast goes out only when the piece is written.
            final long progress = Math.min(content.length, sent + chunkSize);
            queued = data.upload(Arrays.copyOfRange(content, sent, (int) progress), () -> broadcast(
                    new Intent(UPLOAD_PROGRESS_ACTION).putExtra(PROGRESS_BYTES_EXTRA, progress)));
        }
        // Short-circuit evaluation writes finishUpload only when every piece was queued; the
        // outcome of the upload itself arrives later through confirmListener.
        if (!queued || !control.finishUpload())
            reportError("Write failed");
    }

    /**
     * Any control notification ends the upload: UPLOAD_CONFIRMED as success, every other value or
     * an empty sample as a refusal.
     */
    private final Feature.FeatureListener confirmListener = (f, sample) -> {
        if (sample.data.length > 0 && sample.data[0].intValue() == OTAControlFeature.UPLOAD_CONFIRMED) {
            // Elapsed time is at least 1 ms, which keeps the division away from zero. The speed is
            // in bytes per second: 50000 bytes in 2500 ms gives 20000.
            float seconds = Math.max(1, SystemClock.elapsedRealtime() - startTime) / 1000f;
            // The listeners are removed before the broadcast, so a later notification or state
            // change cannot report an error after success.
            stopListening();
            broadcast(new Intent(UPLOAD_FINISHED_ACTION).putExtra(AVERAGE_SPEED_EXTRA, fileLength / seconds));
            stopSelf();
        } else {
            reportError("Upload refused by the node");
        }
    };

    /**
     * Any state other than Connected, a transitional one included, counts as a lost link and stops
     * the service.
     */
    private final Node.NodeStateListener linkListener = (n, newState, prevState) -> {
        if (newState != Node.State.Connected)
            reportError("Link lost");
    };

    private void stopListening() {
        if (node != null) node.removeNodeStateListener(linkListener);
        if (control != null) control.removeFeatureListener(confirmListener);
    }

    /**
     * Every failure path comes through here: the listeners are removed, one error broadcast goes
     * out, and the service stops itself.
     */
    private void reportError(@NonNull String message) {
        stopListening();
        broadcast(new Intent(UPLOAD_ERROR_ACTION).putExtra(ERROR_MESSAGE_EXTRA, message));
        stopSelf();
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Also removes the listeners when the system stops the service, so the node and the
        // feature keep no callbacks into a destroyed service.
        stopListening();
        super.onDestroy();
    }
}
