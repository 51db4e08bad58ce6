/*
 * Routes lock frames between callers and the BLE layer. enableNeededNotification binds a node, its
 * LockSendCommu feature and LockRespComm. sendFrame converts a hex string and sends it through
 * LockSendCommu. LockRespComm calls notifyReceivedData when a whole response is assembled. The
 * node and callbacks are static, so one handshake callback and one frame callback are shared
 * across the process. enableNeededNotification must run before sendFrame; otherwise sendCommu is
 * null and sendFrame returns false.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.callbacks.OnFrameSent;
import com.garlalin.ocssmartlibrary.callbacks.OnHandShake;
import com.garlalin.ocssmartlibrary.utils.EncryptUtils;

public class LockComunManagement
{
    private static LockComunManagement instance;
    /**
     * Set by enableNeededNotification and cleared by sendFrame when a frame callback is given, so
     * later responses go to the frame callback.
     */
    private static OnHandShake handShakeCallback;
    private static OnFrameSent frameSentCallback;
    private static Node node;
    private LockSendCommu sendCommu;
    private LockRespComm respComm;

    private LockComunManagement() {}

    /**
     * Method that provides the instance of the LockComunManagement
     * @return LockComunManagement instance
     */
    public static LockComunManagement getInstance()
    {
        if (instance == null)
            instance = new LockComunManagement();
        return instance;
    }

    /**
     * Notifies the layers above of the received response.
     * @param result with received data
     * @param lenght length of data received
     */
    public static void notifyReceivedData(byte[] result, int lenght)
    {
        // Copies only the first lenght bytes, because LockRespComm passes its whole 2500-byte
        // buffer and zeroes it right after this call; the copy stays valid for the callback.
        if( (result != null) && (lenght > 0) )
        {
            byte[] dResult = new byte[lenght];
            System.arraycopy( result, 0, dResult, 0, lenght);
            // Data goes to one callback only: the handshake callback if set, otherwise the frame
            // callback.
            if (handShakeCallback !=null)
            {
                handShakeCallback.OnHandShakeDone(dResult,node);
            }
            else if (frameSentCallback !=null)
            {
                frameSentCallback.OnFrameSentDone(dResult);
            }
        }
        else
        {
            // On null data or a non-positive length, every registered callback gets an error,
            // unlike the success path.
            if(frameSentCallback!=null)
            {
                frameSentCallback.OnFrameSentError();
            }
            if(handShakeCallback!=null)
            {
                handShakeCallback.OnHandShakeError(node);
            }
        }
    }

    /**
     * Method that creates, encrypts and sends the frame to send
     * @param dataToSend String with data to send
     * @return true if the frame has been sent with success, false in other case
     */
    public boolean sendFrame(String dataToSend, OnFrameSent reFrameEvent)
    {
        try
        {
            // A null reFrameEvent keeps whichever callback is already registered.
            if(reFrameEvent!=null)
            {
                handShakeCallback = null;
                frameSentCallback = reFrameEvent;
            }

            // Any exception from the conversion or the send is caught and gives false; true only
            // means the chunks were handed to LockSendCommu, not that the lock answered.
            byte[] dataByte = EncryptUtils.hexStringToByteArray(dataToSend);
            sendCommu.sendFrame(dataByte);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    public void enableNeededNotification(@NonNull Node selectedNode, OnHandShake reOnHandCallback)
    {
        node = selectedNode;
        sendCommu = selectedNode.getFeature(LockSendCommu.class);
        respComm = LockRespComm.getInstance();

        // The handshake callback is replaced only when a new one is given, so null keeps the
        // previous one.
        if (reOnHandCallback != null)
        {
            handShakeCallback = reOnHandCallback;
        }
        // Also starts the password reads in LockRespComm, whose completion triggers the handshake.
        respComm.enableListeners(node);
    }

    public void disableNeedNotification(@NonNull Node selectedNode)
    {
        node = selectedNode;
        if (selectedNode != null)
        {

            // respComm is set only by enableNeededNotification, so this is skipped if that never
            // ran; both callbacks are still cleared so late responses are dropped.
            if (respComm != null)
            {
                respComm.disableListeners(selectedNode);
            }
            handShakeCallback = null;
            frameSentCallback = null;
        }
    }

}
