/*
 * Drives the library end to end under Robolectric. Two simulated locks are powered on, and a scan
 * with the factory licence collects the locks found. The first lock found is sent the licence
 * frame, and its reply is parsed as an Event and handed back to the licence. Bluetooth work is
 * posted to the main looper, so after each call the test advances that looper's clock with idle;
 * without it no scan result or reply would arrive before the method returns. The found list is
 * filled by the scan callback and read by the send step.
 */
package com.garlalin.ocssmartlibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.garlalin.ocssmartlibrary.OcsLock;
import com.garlalin.ocssmartlibrary.OcsSmartManager;
import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;
import com.garlalin.ocssmartlibrary.callbacks.ScanCallback;
import com.garlalin.ocssmartlibrary.datamodel.Event;
import com.garlalin.ocssmartlibrary.license.Helpers;
import com.garlalin.ocssmartlibrary.license.License;
import com.garlalin.ocssmartlibrary.standin.StandInLock;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays an app against two stand-in locks: it scans with the factory user licence, connects to the
 * lock found, sends it the licence's frame, reads the lock's reply as an event and lets the licence
 * take it. Run with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class OcsExample {

    @Test
    public void scanConnectSendAndRead() throws Exception {
        // Robolectric's default adapter starts disabled, and Manager.startDiscovery returns false
        // on a disabled adapter, so it must be enabled before any scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // an open free lock that answers "user closing", and a closed one the licence cannot open
        new StandInLock("00:11:22:33:44:10", 10).battery(80).rssi(-58)
                .reply(BinaryHelper.fromHexToBytes(Helpers.eventFrame(10, 1, Event.EV_USER_CLOSING))).powerOn();
        new StandInLock("00:11:22:33:44:20", 20).status(1).rssi(-66).powerOn();

        OcsSmartManager manager = new OcsSmartManager(RuntimeEnvironment.getApplication());
        License license = License.getFactoryDefault();
        System.out.println("library " + manager.getSdkVersion() + ", free locks of the licence "
                + Arrays.toString(license.getFreeLocks()));

        List<OcsLock> found = new ArrayList<>();
        // Callbacks are delivered through the main looper, so nothing is added to found until idle
        // runs below.
        manager.startScan(license, 2, new ScanCallback() {
            @Override public void onSearchResult(OcsLock lock) {
                found.add(lock);
                System.out.println("found lock " + lock.getLockNumber() + " at " + lock.getTag() + ", battery "
                        + lock.getBattLevel() + "%, RSSI " + lock.getRSSI());
            }
            @Override public void onError(OcsSmartManager.OcsSmartManagerError error) { System.out.println("scan error " + error); }
            @Override public void onCompletion() { System.out.println("scan finished"); }
        });
        // Advances the main looper by three seconds, so posted scan results and any delayed stop
        // that falls in that window run now.
        idle(3);

        // found.get(0) throws IndexOutOfBoundsException when the scan reported no lock; which lock
        // is first depends on the order the advertisements were handled.
        manager.connectAndSend(found.get(0), 5, 5, license.getFrame(), new ProcessCallback() {
            @Override public void onSuccess(String reply) {
                System.out.println("lock replied " + reply);
                try {
                    // A reply that is no event frame throws here, and the catch below prints it
                    // instead of failing the test.
                    Event event = Event.getEventFromFrame(reply);
                    System.out.println("event " + event.getEventCode() + " by user code " + event.getUserCode());
                    // The free-lock list printed before the scan and again after this call shows
                    // what processEvent changed, if anything.
                    license.processEvent(event);
                    System.out.println("free locks of the licence now " + Arrays.toString(license.getFreeLocks()));
                } catch (Exception e) {
                    System.out.println("reply is no event: " + e);
                }
            }
            @Override public void onError(OcsSmartManager.OcsSmartManagerError error) { System.out.println("send error " + error); }
        });
        idle(2);
    }

    /**
     * idleFor runs every task posted to the main looper whose time falls within the given seconds;
     * the library's Handlers all use the main looper, so this is how their work runs in the test.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
