package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.OcsSmartManager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.ConnectionOption;
import com.garlalin.ocssmartlibrary.callbacks.OnFrameSent;
import com.garlalin.ocssmartlibrary.callbacks.OnHandShake;
import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;
import com.garlalin.ocssmartlibrary.utils.OcsBleConfiguration;

/**Class to connect to a node an send a frame of commands
 *
 */
public class ConnecSend {
    /**
     * Static, so it is shared by every ConnecSend instance, and isConnecting reports a connection
     * started by any of them.
     */
    private static boolean connecting = false;      //boolean indicating if it is connecting a node
    /**
     * Static and shared by all instances. It is true while waiting for the first connection, so
     * drops are retried, and false once connected, so the disconnect in releaseNode is not
     * retried.
     */
    private static boolean allowReconnect = true;   //boolean indicating to allow reconnecting in the stateListener

    private Context context = null;
    private LockComunManagement comunManagement;
    private Node node;
    private ConnectionOption connectionOption;
    private ProcessCallback callback;   //callback to send the information
    private Handler connecSendHandler;  //handler to time-out the connection
    private String frame;
    /**
     * Replaced by writeTimeout * 1000 on every ConnectAndSend call. It is only used after the
     * handshake, when it takes over from the connect timeout.
     */
    private int timeout = 15 * 1000;    //time-out time for sending the commands

    public ConnecSend(Context context) {
        this.context = context;
        this.comunManagement = LockComunManagement.getInstance();
    }

    /**Allow to set the state of connecting a node
     *
     * @param state boolean indicating the connecting state
     */
    private void setConnecting(boolean state) {
        connecting = state;
    }

    /**Releases a node closing the handshake it has and disabling it
     *
     * @param node node to be released
     */
    private void releaseNode(Node node) {
        // Cancel the pending timeout first, so it cannot fire later and report a second SEND_NACK
        // for an operation that has already ended.
        if (connecSendHandler != null) {
            connecSendHandler.removeCallbacks(disconnect);
        }

        // Notifications are turned off on the node that was passed in, while the listener is
        // removed from this.node. These can be different objects.
        if (node != null) {
            comunManagement.disableNeedNotification(node);
        }

        if (this.node != null) {
            this.node.removeNodeStateListener(stateListener);
            this.node.disconnect();
        }

        setConnecting(false);
    }

    /**Runs the timeout when connecting a node or sending the frame
     *
     */
    private Runnable disconnect = new Runnable() {
        @Override
        public void run() {
            // One runnable covers both phases: the connect timeout posted in ConnectAndSend and
            // the write timeout posted again in sendFrame.
            callback.onError(OcsSmartManager.OcsSmartManagerError.SEND_NACK);
            releaseNode(node);
        }
    };

    /**Handshake callback to tell if the notifications are successfully enabled
     *
     */
    private OnHandShake handShakeCallback = new OnHandShake() {
        @Override
        public void OnHandShakeDone(byte[] data, Node node) {
            //Call the sending of the commands
            sendFrame(node, frame);
        }
        @Override
        public void OnHandShakeError(Node node) {
            releaseNode(node);
            callback.onError(OcsSmartManager.OcsSmartManagerError.SEND_NACK);
        }
    };

    /**State listener to track the node status while connecting
     *
     */
    private Node.NodeStateListener stateListener = (node, newState, prevState) -> {
        if(node == null){
            return;
        }
        //Validate the advertise name to make sure GATT connection
        if (!node.getAdvertiseInfo().getName().equals("OCS_L")) {
            return;
        }

        // Reacts only to the transition into Connected, so a repeated Connected state does not run
        // the handshake twice.
        if (newState == Node.State.Connected && prevState != Node.State.Connected) { //AS connected

            this.node = node;
            allowReconnect = false;
            enableNotification(node, handShakeCallback);

        } else if ((prevState == Node.State.Connected || prevState == Node.State.Connecting) && (newState == Node.State.Unreachable || newState == Node.State.Dead) && allowReconnect) {
            //If a node is in disconnecting mode and allow listener is true
            //it is trying to auto-connect, therefore call for a new retry
            this.node.connect(context, connectionOption);
        }
    };

    /**Enable the notifications in the desired node after connecting to it
     *
     * @param currentNode node to enable the notifications
     * @param hs_callback callback to inform if the notifications were successfully enabled
     */
    private void enableNotification(@NonNull Node currentNode, OnHandShake hs_callback) {
        if (currentNode != null)
            comunManagement.enableNeededNotification(currentNode, hs_callback);
    }

    /**Sends a frame of commands to the lock, making sure the connection with the lock can be made
     *
     * @param currentNode node in which write the commands
     * @param frameData string representing the frame of commands to be sent
     */
    private void sendFrame(@NonNull Node currentNode, String frameData) {
        if (frameData == null) {
            releaseNode(currentNode);
            callback.onError(OcsSmartManager.OcsSmartManagerError.SEND_NACK);
            return;
        }

        // The connect timeout is swapped for the write timeout. It is always removed before being
        // posted, so only one is ever pending.
        if (connecSendHandler != null) {
            connecSendHandler.removeCallbacks(disconnect);
            connecSendHandler.postDelayed(disconnect, timeout);
        }

        comunManagement.sendFrame(frameData, new OnFrameSent() {
            @Override
            public void OnFrameSentDone(byte[] data) {
                // The node is released before the callback, so the callback already sees
                // isConnecting() as false.
                releaseNode(currentNode);
                callback.onSuccess(BinaryHelper.fromBytesToHex(data));
            }

            @Override
            public void OnFrameSentError() {
                releaseNode(currentNode);
                callback.onError(OcsSmartManager.OcsSmartManagerError.SEND_NACK);
            }
        });

    }

    /**Indicate if it is currently connecting a node
     *
     * @return boolean indicating if it is connected to a node
     */
    public boolean isConnecting(){
        return connecting;
    }

    /**Connect to the given node and send a frame of commands.
     *
     * @param currentNode        node to connect
     * @param connectTimeout     time-out in seconds for the connection (at least 3)
     * @param writeTimeout       time-out in seconds for sending the frame
     * @param frame              String representing the hex of the frame that will be sent
     * @param conSendCallback    Callback to get the results of the operation
     */
    public void ConnectAndSend(Node currentNode, int connectTimeout, int writeTimeout, String frame, ProcessCallback conSendCallback) {
        if (conSendCallback == null || currentNode == null || frame == null) {
            throw new IllegalArgumentException("Callback object cannot be null");
        }
        setConnecting(true);

        // A fresh Node is built from the device, RSSI and advertise info. The listener, the
        // connection and the later release all act on this copy, not on currentNode.
        node = new Node(currentNode.getDevice(), currentNode.getLastRssi(), currentNode.getAdvertiseInfo());
        // Auto-connect is off because reconnection is done by hand in stateListener, and only
        // while allowReconnect is true.
        ConnectionOption.ConnectionOptionBuilder optionBuilder  = ConnectionOption.builder().resetCache(true).enableAutoConnect(false);
        if(OcsBleConfiguration.isValidOCSDeviceNode(currentNode)) {
            optionBuilder.setFeatureMap(OcsBleConfiguration.getCharacteristicMapping());
        }

        this.frame = frame;
        this.connectionOption = optionBuilder.build();
        callback = conSendCallback;

        if (connecSendHandler != null) {
            connecSendHandler.removeCallbacks(disconnect);
        }
        // A new main-looper handler is made on each call, so both timeouts run on the main thread.
        // Any timeout from the previous handler is removed just above.
        connecSendHandler = new Handler(Looper.getMainLooper());
        // Lower bound of 3 s. For example, 1 becomes 3 and is posted as 3000 ms, while 10 stays 10
        // and is posted as 10000 ms.
        int connection_time = (connectTimeout < 3)? 3:connectTimeout;
        connecSendHandler.postDelayed(disconnect, connection_time * 1000);
        allowReconnect = true;

        timeout = writeTimeout * 1000;

        node.connect(context, connectionOption);
        node.addNodeStateListener(stateListener);
    }

    /**
     * Releases the node without calling the callback. It does nothing if no connection was ever
     * started.
     */
    public void finishCurrentConnection(){
        if (node != null) {
            releaseNode(node);
        }
    }
}
