/*
 * Translates the upload service's three local broadcast actions into calls on one
 * UploadFinishedListener. Registered with FwUpgradeService.getServiceActionFilter, it receives
 * exactly those actions.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.uploadFwFile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.FwUpgradeService;

/**
 * Turns the upload service's broadcasts into calls of an UploadFinishedListener.
 */
public class UploadOtaFileActionReceiver extends BroadcastReceiver {

    /**
     * One callback per action: progress is the number of bytes sent so far, and averageSpeed is in
     * bytes per second.
     */
    public interface UploadFinishedListener {
        void onUploadFinished(float averageSpeed);

        void onUploadError(String message);

        void onUploadProgress(long progress);
    }

    private final UploadFinishedListener listener;

    public UploadOtaFileActionReceiver(UploadFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Missing extras fall back to 0 for progress and speed and to null for the message; any
        // other action is ignored.
        if (FwUpgradeService.UPLOAD_PROGRESS_ACTION.equals(action))
            listener.onUploadProgress(intent.getLongExtra(FwUpgradeService.PROGRESS_BYTES_EXTRA, 0));
        else if (FwUpgradeService.UPLOAD_FINISHED_ACTION.equals(action))
            listener.onUploadFinished(intent.getFloatExtra(FwUpgradeService.AVERAGE_SPEED_EXTRA, 0));
        else if (FwUpgradeService.UPLOAD_ERROR_ACTION.equals(action))
            listener.onUploadError(intent.getStringExtra(FwUpgradeService.ERROR_MESSAGE_EXTRA));
    }
}
