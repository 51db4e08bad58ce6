package com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;

/**
 * Groups the two sides of the search for the OTA node that matches a normal node: Presenter starts
 * and stops the search, and ScanPresenter receives the outcome.
 */
public class SearchOtaNodeContract{

    /**
     * This interface define the methods that the Presenter call to report the scan result
     */
    public interface ScanPresenter {
        /**
         * call when a node is found
         * @param node node discoveded
         */
        void foundNode(@NonNull Node node);

        /**
         * call when the discovery is stopped before a valid node is found
         */
        void noNodeFound();
    }

    /**
     * interface exposed to the view for ask to grab a node
     */
    public interface Presenter{

        /**
         * try to sarch the OTA node raleted with the Normal node passed as parameter
         * @param node normal node
         * @return true at the operation start
         */
        boolean startScan(@NonNull Node node);

        /**
         * abort the scan operation
         */
        void stopScan();
    }
}
