/*
 * Immutable settings for Node.connect, made through ConnectionOptionBuilder. They hold whether the
 * cached service list is dropped through the reflected refresh call, the autoConnect flag passed
 * to connectGatt, and the map from characteristic UUID to the Feature class that buildFeatures
 * instantiates. Without a map set, no feature is built at all.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * How a node connects: whether the GATT cache is refreshed, whether Android reconnects by itself,
 * and which feature class each characteristic UUID gets.
 */
public class ConnectionOption {
    private final boolean resetCache;
    private final boolean enableAutoConnect;
    /**
     * The map is held as given, not copied, so changes the caller makes after build still affect
     * later connections.
     */
    private final Map<UUID, Class<? extends Feature>> featureMap;

    private ConnectionOption(boolean resetCache, boolean enableAutoConnect, Map<UUID, Class<? extends Feature>> featureMap) {
        this.resetCache = resetCache;
        this.enableAutoConnect = enableAutoConnect;
        this.featureMap = featureMap;
    }

    public static ConnectionOptionBuilder builder() {
        return new ConnectionOptionBuilder();
    }

    public boolean resetCache() {
        return resetCache;
    }

    public boolean enableAutoConnect() {
        return enableAutoConnect;
    }

    public Map<UUID, Class<? extends Feature>> getFeatureMap() {
        return featureMap;
    }

    public static class ConnectionOptionBuilder {
        private boolean resetCache = false;
        private boolean enableAutoConnect = false;
        /**
         * With this default empty map, a node reaches Connected with no features.
         */
        private Map<UUID, Class<? extends Feature>> featureMap = Collections.emptyMap();

        public ConnectionOptionBuilder resetCache(boolean reset) {
            resetCache = reset;
            return this;
        }

        public ConnectionOptionBuilder enableAutoConnect(boolean autoConnect) {
            enableAutoConnect = autoConnect;
            return this;
        }

        /**
         * The last map given is the one used.
         */
        public ConnectionOptionBuilder setFeatureMap(Map<UUID, Class<? extends Feature>> map) {
            featureMap = map;
            return this;
        }

        /**
         * Each build takes the builder's current values, so one builder can make several options.
         */
        public ConnectionOption build() {
            return new ConnectionOption(resetCache, enableAutoConnect, featureMap);
        }
    }
}
