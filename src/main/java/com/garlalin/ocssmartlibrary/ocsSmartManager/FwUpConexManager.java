/*
 * Moves a lock into its OTA mode and starts the firmware upload once it is reachable there.
 * connectToOta connects to the lock. When a node advertising OCS_L connects, notifications are
 * enabled and RebootOTAModeFeature is asked to reboot it, with restartScanRunnable as the
 * follow-up that disconnects and scans again through SearchOtaNodePresenter. A found node is
 * connected with the OTA feature map, and when a node advertising OCS_OTA connects the upload is
 * handed to the shared FwServiceControl. A main-looper timeout and unexpected disconnects report
 * FW_UPDATE_ERROR through FwServiceControl.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.ConnectionOption;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.RebootOTAModeFeature;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.STM32OTASupport;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode.SearchOtaNodeContract;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode.SearchOtaNodePresenter;
import com.garlalin.ocssmartlibrary.callbacks.OnHandShake;
import com.garlalin.ocssmartlibrary.utils.OcsBleConfiguration;

public class FwUpConexManager implements SearchOtaNodeContract.ScanPresenter {

    /**
     * Static flag: while true, a drop from Connected or Connecting to Unreachable or Dead triggers
     * a reconnect. It is cleared once the OTA node connects, so a later drop is reported as an
     * error.
     */
    private static boolean reconnectAllowed = true;
    private  Context context;
    private  LockComunManagement comunManagement;
    private Node node;
    private ConnectionOption option;
    private  Handler handler;
    /**
     * Milliseconds allowed after the OTA node connects, taken from the connectToOta argument.
     */
    private int timeout = 0;
    private FwServiceControl serviceControl;
    private  SearchOtaNodeContract.Presenter presenter;
    private RebootOTAModeFeature rebootFeature;
    /**
     * Keeps the reboot command from being sent more than once per connectToOta call if the OCS_L
     * node reports Connected again.
     */
    private boolean rebootStarted = false;

    public FwUpConexManager(Context mContext) {
        context = mContext;
        comunManagement = LockComunManagement.getInstance();
        serviceControl = FwServiceControl.getSharedInstance();
    }

    /**
     * Only reports the error; the observer in FwUpdateManager.update then calls disconnect.
     */
    private  Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (serviceControl != null)
                serviceControl.onUpdateResult("FW_UPDATE_ERROR");
        }
    };

    private  Node.NodeStateListener stateListener = (node, newState, prevState) -> {
        if (node == null) {
            return;
        } else if (newState == Node.State.Connected && prevState != Node.State.Connected) {

            if (node.getAdvertiseInfo().getName().equals("OCS_OTA")) {
                if (handler != null) {
                    handler.removeCallbacks(timeoutRunnable);
                }

                // The larger MTU is requested before the upload starts, then the timeout restarts
                // with the OTA window instead of the 25000 ms reboot window.
                node.requestNewMtu(250);
                // handler is used here without a null check, so connectToOta must have run first
                // to create it.
                handler.postDelayed(timeoutRunnable, timeout);
                this.node = node;
                Manager.getSharedInstance().addNode(node);
                startFwUpload();
                // From here on a dropped connection is reported as an error instead of retried.
                reconnectAllowed = false;

            } else if (node.getAdvertiseInfo().getName().equals("OCS_L")) {
                if(handler != null)
                    handler.removeCallbacks(timeoutRunnable);

                if(handler != null) {
                    // Each OCS_L connection restarts a 25000 ms window in which the reboot and
                    // rescan must reach the OTA node.
                    int rebootTimeout = 25000;
                    handler.postDelayed(timeoutRunnable, rebootTimeout);
                }
                this.node = node;

                if (!rebootStarted){
                    //Reboot the device into OTA mode
                    rebootStarted = true;
                    rebootToFlash(node);
                }
            }

        } else if ((prevState == Node.State.Connected || prevState == Node.State.Connecting)
                && (newState == Node.State.Unreachable || newState == Node.State.Dead)) {

            // The retry uses this.node and option, i.e. the node and options from the last
            // connectToOta or onOtaNodeFound.
            if (reconnectAllowed) {
                //If a node is in disconnecting mode and allow listener is true
                //it is trying to auto-connect, therefore call for a new retry
                this.node.connect(context, option);

            } else {
                if (serviceControl != null)
                    serviceControl.onUpdateResult("FW_UPDATE_ERROR");
            }
        }
    };

    private void rebootToFlash(@NonNull Node node) {

        comunManagement.enableNeededNotification(node, new OnHandShake() {
            @Override
            public void OnHandShakeDone(byte[] data, Node node) {

                // Looks up the feature on the stored node, not the callback argument. Without the
                // feature no reboot is sent and only the 25000 ms timeout ends the attempt.
                rebootFeature = FwUpConexManager.this.node.getFeature(RebootOTAModeFeature.class);
                if (rebootFeature != null)
                    rebootFeature.rebootToFlash(
                            FwUpdateUtils.getSectorToDelete(),
                            FwUpdateUtils.getNSectorToDelete(),
                            restartScanRunnable
                    );
            }

            @Override
            public void OnHandShakeError(Node node) {
                if (serviceControl != null)
                    serviceControl.onUpdateResult("FW_UPDATE_ERROR");
            }
        });
    }

    private void startFwUpload() {

        if (node == null || serviceControl == null)
            return;

        // Points FwServiceControl's static node and context at the OTA node and resets its phase
        // flag before the upload starts.
        FwServiceControl.setFwServiceControl(node, context);
        serviceControl.StartUploadProcess();

    }

    private Runnable restartScanRunnable = new Runnable() {
        @Override
        public void run() {
            resetAndRestartScan();
        }
    };

    /**
     * The listener is removed before disconnecting so the reboot drop is not treated as a retry or
     * an error. Discovery is reset so the rebooted device can be found again.
     */
    private void resetAndRestartScan() {

        if (node != null) {
            node.removeNodeStateListener(stateListener);
            node.disconnect();
        }
        Manager.getSharedInstance().resetDiscovery();
        start();
    }

    public void start() {

        presenter = new SearchOtaNodePresenter(this, Manager.getSharedInstance());
        // startScan receives the previous node, and a false return is reported as an update error.
        if (!presenter.startScan(node))
            if (serviceControl != null)
                serviceControl.onUpdateResult("FW_UPDATE_ERROR");
    }

    @Override
    public void foundNode(@NonNull Node newNode) {
        onOtaNodeFound(newNode);
    }

    @Override
    public void noNodeFound() {
        if (serviceControl != null)
            serviceControl.onUpdateResult("FW_UPDATE_ERROR");
    }

    public void onOtaNodeFound(@NonNull Node newNode) {

        this.node = newNode;
        // Unlike connectToOta, only the OTA feature map is set here.
        option =  ConnectionOption.builder().resetCache(true).enableAutoConnect(false).setFeatureMap(STM32OTASupport.getOTAFeatures()).build();
        this.node.connect(context, option);
        this.node.addNodeStateListener(stateListener);
        // Retries are enabled again for the new node until its upload starts.
        reconnectAllowed = true;
    }

    public void connectToOta(Node currentNode, int ota_mode_timeout) {

        rebootStarted = false;

        if (currentNode == null)
            return;
        node = new Node(currentNode.getDevice(), currentNode.getLastRssi(), currentNode.getAdvertiseInfo());

        ConnectionOption.ConnectionOptionBuilder  optionBuilder = ConnectionOption.builder().resetCache(true)
                .enableAutoConnect(false).setFeatureMap(STM32OTASupport.getOTAFeatures());
        // For a valid OCS device the OCS characteristic mapping is set after the OTA map.
        if(OcsBleConfiguration.isValidOCSDeviceNode(currentNode)) {
            optionBuilder.setFeatureMap(OcsBleConfiguration.getCharacteristicMapping());
        }

        option = optionBuilder.build();


        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        // Not applied until the OTA node connects; until then the 25000 ms window below governs.
        timeout = ota_mode_timeout;
        handler = new Handler(Looper.getMainLooper());
        int rebootTimeout = 25000;
        handler.postDelayed(timeoutRunnable, rebootTimeout);

        node.connect(context, option);
        node.addNodeStateListener(stateListener);
        // Registers FwUpdateManager as observer so the upload results posted later reach it.
        FwServiceControl.setConnectionObserver();

        reconnectAllowed = true;
    }

    public void resetUpdatePercentStatus(){
        serviceControl.resetPercentStatus();
    }

    /**
     * Cancels the timeout, disables notifications, detaches the listener and disconnects. With no
     * node it only cancels the timeout.
     */
    public void disconnect(){

        if (handler != null)
            handler.removeCallbacks(timeoutRunnable);

        if(node != null){
            comunManagement.disableNeedNotification(node);
        }

        if (node != null) {
            node.removeNodeStateListener(stateListener);
            node.disconnect();
        }
    }

    public int getProcessPercent(){
        if (serviceControl != null)
            return serviceControl.getRemainingProgressInPercent();
        else return 0;
    }
}
