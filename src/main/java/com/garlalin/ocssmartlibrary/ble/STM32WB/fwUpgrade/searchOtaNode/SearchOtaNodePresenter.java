/*
 * Finds the OTA-mode counterpart of a given BLE node. startScan derives the wanted tag from the
 * node through STM32OTASupport, clears the manager's nodes, registers the listener and starts
 * discovery with a timeout argument of 18000. The listener reports foundNode to the ScanPresenter
 * when an OTA node with that tag appears. It reports noNodeFound when discovery switches off
 * first. otaNodeTag is the state shared between startScan and the listener, so it must be set
 * before the listener is registered.
 */
package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.STM32OTASupport;
import com.garlalin.ocssmartlibrary.ocsSmartManager.ScanUtilsBle;

public class SearchOtaNodePresenter implements SearchOtaNodeContract.Presenter{

    /**
     * Receiver of the scan outcome; when null, both outcomes are silently dropped.
     */
    private SearchOtaNodeContract.ScanPresenter scanPresenter;
    private Manager manager;
    /**
     * Null until startScan runs; while it is null the listener ignores every discovered node.
     */
    private @Nullable String otaNodeTag;

    public SearchOtaNodePresenter(SearchOtaNodeContract.ScanPresenter scanPresenter,  Manager manager){
        this.scanPresenter = scanPresenter;
        this.manager = manager;
        this.otaNodeTag = null;
    }

    /**
     * Returns true only when discovery actually started. It returns false for a null node (the
     * annotation is not enforced at run time), a null manager, a positive aggressive-scan check,
     * or a failed startDiscovery.
     */
    @SuppressLint("MissingPermission")
    @Override
    public boolean startScan(@NonNull Node mNode) {
        if(mNode==null)
            return false;
        else {
            if (manager != null) {
                // Set before addListener so that the first onNodeDiscovered call already has a tag
                // to compare against.
                otaNodeTag = STM32OTASupport.getOtaAddressForNode(mNode);
                manager.removeNodes();
                manager.addListener(managerListener);

                // The scan counter is incremented only when discovery really started; the
                // aggressive-scan check returns false without starting it. Either false return
                // removes the listener again.
                if(ScanUtilsBle.checkAgressiveScan()) {
                    manager.removeListener(managerListener);
                    return false;
                } else if (manager.startDiscovery(18000)) {
                    ScanUtilsBle.incrementScanCount();
                    return true;
                } else {
                    manager.removeListener(managerListener);
                    return false;
                }
            } else
                return false;
        }
    }

    /**
     * Only resets discovery; it does not remove the listener, which is detached by the callbacks.
     */
    @Override
    public void stopScan() {
        if (manager != null)
            manager.resetDiscovery();
    }

    /**
     * manager listener called when a node is found
     */
    private Manager.ManagerListener managerListener = new Manager.ManagerListener() {
        @Override
        public void onDiscoveryChange(Manager m, boolean enable) {
            // Discovery switching off while this listener is still registered means the target was
            // never matched. After a match the listener is already gone, so no second report
            // follows.
            if (!enable) {
                if (scanPresenter != null)
                    scanPresenter.noNodeFound();

                stopScan();
                if(manager!=null)
                    manager.removeListener(managerListener);
            }
        }

        @Override
        public void onNodeDiscovered(Manager m, Node node) {

            // Guards against discoveries that arrive before startScan has set the tag.
            if (node == null || otaNodeTag == null)
                return;

            // A node must both be an OTA node and carry exactly the expected tag; a normal node
            // with the same tag is skipped.
            if (STM32OTASupport.isOTANode(node)) {
                if (node.getTag().equals(otaNodeTag)) {
                    // The listener is removed before stopScan so that a discovery-off callback
                    // cannot also report noNodeFound after foundNode.
                    if (manager != null)
                        manager.removeListener(managerListener);

                    if (scanPresenter != null)
                        scanPresenter.foundNode(node);

                    stopScan();
                }
            }
        }

    };
}
