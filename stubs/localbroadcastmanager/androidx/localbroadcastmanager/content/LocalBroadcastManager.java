/*
 * Stand-in for androidx.localbroadcastmanager (LocalBroadcastManager), which no package registry
 * reachable here serves. Only the members the library calls: getInstance, registerReceiver,
 * unregisterReceiver and sendBroadcast. Broadcasts stay inside the process and reach the matching
 * receivers on the main looper.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    @NonNull
    public static synchronized LocalBroadcastManager getInstance(@NonNull Context context) {
        if (instance == null)
            instance = new LocalBroadcastManager(context.getApplicationContext());
        return instance;
    }

    public synchronized void registerReceiver(@NonNull BroadcastReceiver receiver, @NonNull IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(@NonNull BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * @return true when at least one registered receiver matches the intent
     */
    public boolean sendBroadcast(@NonNull Intent intent) {
        List<BroadcastReceiver> matching = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                if (entry.getValue().match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0)
                    matching.add(entry.getKey());
            }
        }
        for (BroadcastReceiver receiver : matching) {
            mainHandler.post(() -> {
                synchronized (this) {
                    if (!receivers.containsKey(receiver)) return;
                }
                receiver.onReceive(appContext, intent);
            });
        }
        return !matching.isEmpty();
    }
}
