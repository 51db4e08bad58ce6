/*
 * Receives each lock found during a scan, plus error and completion notifications.
 */
package com.garlalin.ocssmartlibrary.callbacks;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.OcsSmartManager;

public interface ScanCallback {
    void onSearchResult(OcsLock ocsLock);
    void onError(OcsSmartManager.OcsSmartManagerError error);
    void onCompletion();
}
