/*
 * Public entry point for a firmware update. It checks the given firmware files, then hands the
 * lock to FwUpConexManager and reacts to the string results that FwServiceControl publishes. It is
 * a singleton that observes FwServiceControl.MyObservable. update maps success and error events to
 * the caller's ProcessCallback and tears down the connection, while the validate event starts an
 * integrity check through FwUpdateValidation.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.OcsSmartManager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;

import java.util.Observable;
import java.util.Observer;

public class FwUpdateManager implements Observer {
    /**
     * update compares results with equals, so publishers must use these exact strings, leading
     * space included.
     */
    public static String FW_UPDATE_SUCESS = " FW_UPDATE_SUCESS";
    public static String FW_UPDATE_VALIDATE = " FW_UPDATE_VALIDATE";
    public static Integer MIN_REQUIERED_FOR_SCAN = 3;


    private static FwUpConexManager conexManager = null;
    private static FwUpdateManager instance = null;
    private static boolean updating = false;
    private static Context context;

    private ProcessCallback callback;
    private static FwUpdateValidation validation;
    private Node node;
    /**
     * Milliseconds passed to connectToOta as the window after the OTA node connects.
     */
    private int timeout = 90000;

    /**
     * The constructor uses the static context, so setContext must be called before the first
     * getFwUpManInstance or FwUpConexManager gets a null context.
     */
    private FwUpdateManager(Context ctx) {
        //Applies the singleton pattern
        context = ctx;
        conexManager = new FwUpConexManager(context);
        validation = new FwUpdateValidation();
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Gets the the instance of the FwUpdateManager
     *
     * @return FwUpdateManager the instance of the FwUpdateManager
     */
    public static FwUpdateManager getFwUpManInstance() {
        if (instance == null) {
            instance = new FwUpdateManager(context);
        }
        return instance;
    }

    private void setUpdating(boolean state) {
        updating = state;
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Connect the node and update the firmware of the lock
     *
     * @param appFW           the URI of the application firmware
     * @param stackFW         the URI of the stack firmware
     * @param node            the node to update
     * @param reProcessCall   the callback that will tell if the update succeeded
     */

    public void connectAndUpdateFirmware(Uri appFW, Uri stackFW, @NonNull Node node, @NonNull ProcessCallback reProcessCall) {
        // Checked at run time because @NonNull is not enforced when the method runs.
        if (reProcessCall == null || node == null) {
            throw new IllegalArgumentException("Callbacks and node cannot be null");
        }
        // Either file alone is accepted; only both missing is rejected, before the updating flag
        // is set.
        if (appFW == null && stackFW == null) {
            reProcessCall.onError(OcsSmartManager.OcsSmartManagerError.FW_PATH);
            return;
        }

        // Set before the checks, and every failing check below clears it again before returning.
        setUpdating(true);

        callback = reProcessCall;
        this.node = node;

        FwUpdateUtils.setFwFiles(appFW, stackFW);
        if (!FwUpdateUtils.checkFwFiles()) {
            reProcessCall.onError(OcsSmartManager.OcsSmartManagerError.FW_PATH);
            setUpdating(false);
            return;
        } else {

            if (!FwUpdateUtils.getFwFileVersion()) {
                this.callback.onError(OcsSmartManager.OcsSmartManagerError.FW_FILES_FORMAT);
                setUpdating(false);
                return;
            }

            // The anti-rollback check runs against the node before any connection is made.
            if (!validation.checkStackWirelessFileAntirollBack(this.node)) {
                this.callback.onError(OcsSmartManager.OcsSmartManagerError.FW_ANTI_ROLLBACK);
                setUpdating(false);
                return;
            } else {

                if (appFW != null) {
                    // The magic key is only checked for the app file.
                    if (!FwUpdateUtils.readMagicKey(appFW)){
                        this.callback.onError(OcsSmartManager.OcsSmartManagerError.FW_MAGIC_KEY);
                        setUpdating(false);
                        return;
                    }
                }

                // Old listeners and discovery results are cleared and the percentage reset, so the
                // new OTA scan and progress start fresh.
                Manager.getSharedInstance().removeExistingListeners();
                Manager.getSharedInstance().resetDiscovery();

                conexManager.resetUpdatePercentStatus();
                conexManager.connectToOta(this.node, timeout);
            }
        }
    }


    /**
     * Gives you the firmware percent upload in case you want to create a progress bar.
     *
     * @return integer  the percent
     */
    public int getUpdatePercent() {

        // Percentage in 0..100 computed from FwServiceControl's upload counters.
        return conexManager.getProcessPercent();
    }

    /**
     * Finish current fw update
     */

    public void finishCurrentFwUpdate() {
        conexManager.disconnect();
        setUpdating(false);
    }

    @Override
    public void update(Observable o, Object arg) {

        // For the validate event the callback is not called and the updating flag stays true in
        // this method.
        if (arg != null) {

            if (arg.equals(FW_UPDATE_SUCESS)) {
                callback.onSuccess(FW_UPDATE_SUCESS);
                conexManager.disconnect();
                setUpdating(false);
                FwServiceControl.getSharedInstance().removeObservers();
            } else if (arg.equals("FW_UPDATE_ERROR")) {
                callback.onError(OcsSmartManager.OcsSmartManagerError.FW_UPDATE);
                conexManager.disconnect();
                setUpdating(false);
                FwServiceControl.getSharedInstance().removeObservers();
            } else if (arg.equals(FW_UPDATE_VALIDATE)) {
                conexManager.disconnect();
                validation.checkFwIntegrity(node);
            }
        }
    }
}
