/*
 * Reports an operation's outcome: a success string or an OcsSmartManager error.
 */
package com.garlalin.ocssmartlibrary.callbacks;

import com.garlalin.ocssmartlibrary.OcsSmartManager;

public interface ProcessCallback {
    void onSuccess(String success);
    void onError(OcsSmartManager.OcsSmartManagerError error);
}
