/*
 * Runs the firmware file upload for one node and turns its outcome into string events.
 * StartUploadProcess picks the app file, the stack file, or both with the app going first. It
 * starts FwUpgradeService and registers an UploadOtaFileActionReceiver whose listener feeds back
 * into mOnUploadFinished, updateProgress and onUpdateResult. A combined upload runs in two phases
 * tracked by the static currentProcess and appPhaseDone. setFwServiceControl resets that phase
 * state and sets the static node and context, so it must run before StartUploadProcess. Results go
 * through the singleton MyObservable to the observers added by setConnectionObserver.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.FwUpgradeService;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.uploadFwFile.UploadOtaFileActionReceiver;

import java.util.Observable;

public class FwServiceControl {

    private static FwServiceControl instance = null;
    private long totalSize = 0;
    private long appProgress = 0;
    private long stackProgress = 0;
    /**
     * Static and shared: holds the process code passed to the last startUpload, which
     * mOnUploadFinished reads to tell the first phase of a combined upload from the last one.
     */
    private static int currentProcess = 0;
    /**
     * Becomes true when the stack phase of a combined upload starts. It sends later progress into
     * stackProgress and keeps mOnUploadFinished from starting the stack phase twice.
     */
    private static boolean appPhaseDone = false;

    private static Context context;
    private static Node node;
    private static FwServiceControl.MyObservable observable;
    private UploadOtaFileActionReceiver.UploadFinishedListener uploadListener;
    private Uri fwFile;
    private BroadcastReceiver receiver = null;

    private FwServiceControl(){
        // Receiver events from the upload service are routed into this instance, and an upload
        // error becomes the FW_UPDATE_ERROR event.
        uploadListener = new UploadOtaFileActionReceiver.UploadFinishedListener() {

            @Override
            public void onUploadFinished(float average_speed) {
                mOnUploadFinished(average_speed);
            }

            @Override
            public void onUploadError(String message) {
                onUpdateResult("FW_UPDATE_ERROR");
            }

            @Override
            public void onUploadProgress(long progress) {
                updateProgress(progress);
            }
        };
    }

    /**
     * Lazily creates the single instance on first call, without synchronization.
     */
    public static FwServiceControl getSharedInstance(){
        if(instance == null){
            instance  = new FwServiceControl();
        }
        return instance;
    }

    public static void setFwServiceControl(Node mNode, Context mContext){
        node = mNode;
        appPhaseDone = false;
        context = mContext;
    }

    /**
     * Observers added here receive every string passed to onUpdateResult. removeObservers clears
     * them, so this must be called again before each new update.
     */
    public static void setConnectionObserver() {
        observable = MyObservable.getObserbableInstance();
        observable.addObserver(FwUpdateManager.getFwUpManInstance());
    }

    private void setCurrentProcess(int process){
        currentProcess = process;
    }

    private void startUpload(@NonNull Uri file, int process, long rambSize, Node mNode) {

        FwUpgradeService.startUploadService(context, mNode, file, process, rambSize);
        setCurrentProcess(process);

    }

    /**
     * Registers at most once. While a receiver is held a second call does nothing, so the stack
     * phase of a combined upload reuses the receiver from the app phase.
     */
    private void registerUploadReceiver() {

        if (receiver == null) {
            receiver = new UploadOtaFileActionReceiver(uploadListener);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, FwUpgradeService.getServiceActionFilter());
        }
    }

    private void unregisterUploadReceiver() {

        if (receiver != null) {

            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public int getCurrentProcessFW(){
        return currentProcess;
    }

    public void resetPercentStatus(){
        totalSize = 0;
        appProgress = 0;
        stackProgress = 0;
    }

    public void StartUploadProcess() {
        int process = -1;
        Long ramb_Size = null;
        fwFile = null;

        totalSize = getFwFilesSizeInBytes();
        appProgress = 0;
        stackProgress = 0;

        // The app file is uploaded first when both files are present; the stack follows in mOnUploadFinished
        if (FwUpdateUtils.hasFwApp() && FwUpdateUtils.hasFwStack()) {
            // Evaluates to 73728, while the stack-only branch and the second phase evaluate to
            // max(73728, 188416) = 188416.
            ramb_Size = Math.max(73728L, Math.min(73728L, 356352L));
            process = 9;
            fwFile = FwUpdateUtils.getAppFwFile();
        }
        else if (FwUpdateUtils.hasFwApp()) {
            ramb_Size = Math.max(73728L, Math.min(73728L, 356352L));
            process = 2;
            fwFile = FwUpdateUtils.getAppFwFile();
        }
        else if (FwUpdateUtils.hasFwStack()) {
            ramb_Size = Math.max(73728L, Math.min(188416L, 356352L));
            process = 1;
            fwFile = FwUpdateUtils.getStackFwFile();
        }

        // No file at all, or no size chosen, is reported as FW_UPDATE_ERROR without starting the
        // service.
        if (fwFile != null) {
            if (ramb_Size != null) {
                startUpload(fwFile, process, ramb_Size, node);
                registerUploadReceiver();
            } else
            onUpdateResult("FW_UPDATE_ERROR");
        } else onUpdateResult("FW_UPDATE_ERROR");

    }

    /**
     * Trace for a combined upload: the first finish sees code 9, posts nothing and starts the
     * stack file with code 10. The second finish sees 10 and posts FW_UPDATE_VALIDATE. Single-file
     * uploads (codes 2 and 1) post validate on their first finish.
     */
    public void mOnUploadFinished(float average_speed) {
        if(getCurrentProcessFW() != 9)
            onUpdateResult(FwUpdateManager.FW_UPDATE_VALIDATE);

        // After the app part of a combined upload, continue with the stack file
        if(getCurrentProcessFW() == 9 && !appPhaseDone) {
            appPhaseDone = true;

            Long ramb_Size = Math.max(73728L, Math.min(188416L, 356352L));

            // A missing stack file at this point ends the update with FW_UPDATE_ERROR.
            if (FwUpdateUtils.getStackFwFile() != null) {
                fwFile = FwUpdateUtils.getStackFwFile();
                startUpload(fwFile, 10, ramb_Size, node);
            } else
                onUpdateResult("FW_UPDATE_ERROR");
        }
    }

    public long getFwFilesSizeInBytes() {
        long size = 0;
        if (FwUpdateUtils.hasFwApp())
            size += FwUpdateUtils.getAppFwFileLength();
        if (FwUpdateUtils.hasFwStack())
            size += FwUpdateUtils.getStackFwFileLength();
        return size;
    }

    /**
     * Only one counter is written per phase. A stack-only upload also lands in appProgress, which
     * does not change the percentage because both counters are summed.
     */
    public void updateProgress(long value) {
        if (!appPhaseDone)
            appProgress = value;
        else
            stackProgress = value;
    }

    /**
     * Each phase that has reported progress adds 243 to the numerator, and integer division
     * truncates. Example: totalSize 100000, appProgress 50000, stackProgress 0 gives (50000 + 243)
     * * 100 / 100000 = 50. The result is 0 when totalSize is 0 and is clamped to 0..100.
     */
    public int getRemainingProgressInPercent() {
        int block = 0;
        int result = 0;
        if (appProgress > 0)
            block += 243;
        if (stackProgress > 0)
            block += 243;

        try {
            result = totalSize == 0 ? 0 : (int) (((appProgress + stackProgress + block) * 100) / totalSize);
        } catch (ArithmeticException e) {
            e.printStackTrace();
        }
        if (result > 100)
            result = 100;
        if (result < 0)
            result = 0;

        return result;
    }

    /**
     * Fetches the singleton if needed, so a result posted before setConnectionObserver still goes
     * through it but reaches no observer.
     */
    public void onUpdateResult(String result) {

        if (observable == null)
            observable = MyObservable.getObserbableInstance();
        observable.changeMe(result);
    }

    /**
     * Ends delivery for this update: FwUpdateManager calls this after success or error, which also
     * unregisters the upload receiver.
     */
    public void removeObservers(){
        observable.deleteObservers();
        unregisterUploadReceiver();
    }

    /**
     * Single shared Observable. changeMe must call setChanged because Observable.notifyObservers
     * does nothing unless the changed flag is set.
     */
    public static class MyObservable extends Observable {
        public String name = "Observable";
        private static MyObservable instance = null;

        private MyObservable() {

        }

        public static MyObservable getObserbableInstance() {
            if (instance == null) {
                instance = new MyObservable();
                return instance;
            } else {
                return instance;
            }
        }

        public void changeMe(String word) {
            setChanged();
            notifyObservers(word);
        }
    }
}
