/*
 * Receives lock responses and drives the handshake. enableListeners subscribes to the node's
 * FeatureRx and the two password features, then requests both password reads; once both values
 * have been decrypted into EncryptUtils, passListener asks LockSendCommu to send the handshake.
 * Each 18-byte rx chunk carries a two-byte header and 16 encrypted bytes. onRxChunk decrypts them
 * with the dynamic password, appends them to buffer, and on the final chunk hands the assembled
 * data to LockComunManagement.notifyReceivedData. The buffer is reset by both enable and disable,
 * but the password flags only by disableListeners.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureReadPassHigh;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureReadPassLow;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.FeatureRx;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.utils.EncryptUtils;

import java.util.Arrays;

public class LockRespComm
{
    private static LockRespComm instance;
    private Node node;
    private LockSendCommu sendCommu;
    private FeatureRx rxFeature;
    private FeatureReadPassHigh readPassHighFeature;
    private FeatureReadPassLow readPassLowFeature;
    private EncryptUtils encryptUtils;
    /**
     * Both flags must be true before the handshake is sent. Only disableListeners resets them, so
     * any later password update resends the handshake.
     */
    private boolean highPassReceived = false;
    private boolean lowPassReceived = false;

    /**
     * Holds the decrypted payload of one response across chunks, and bufferLength is the filled
     * prefix. A chunk that would overflow the 2500 bytes discards everything and reports an error.
     */
    byte[] buffer = new byte[2500];
    private int bufferLength = 0;

    private LockRespComm() {}

    public static LockRespComm getInstance()
    {
        if (instance == null)
            instance = new LockRespComm();
        return instance;
    }

    private void readPassHigh()
    {
        if (node != null) node.readFeature(readPassHighFeature);
    }

    private void readPassLow()
    {
        if (node != null) node.readFeature(readPassLowFeature);
    }

    /**
     * Method that provides a listener for set to the rx feature
     */
    private Feature.FeatureListener rxListener = new Feature.FeatureListener() {

        @Override
        public void onUpdate(@NonNull Feature f, @NonNull Feature.Sample sample) {
            if (sample != null)
            {
                // Each Number is narrowed to a byte, keeping its low 8 bits.
                byte[] responseFrameByte = new byte[sample.data.length];
                for(int i = 0; i< sample.data.length; i++)
                {
                    responseFrameByte[i] = (byte) sample.data[i].intValue();
                }
                onRxChunk(responseFrameByte);
            }
        }
    };

    /**
     * Method that provides a listener for set to the read password feature
     */
    private Feature.FeatureListener passListener = new Feature.FeatureListener() {
        @Override
        public void onUpdate(@NonNull Feature f, @NonNull Feature.Sample sample) {

            // One listener serves both features, told apart by name. The data is copied into 16
            // bytes, zero-padded if shorter and truncated if longer.
            if (f.getName().equals("FeatureReadCharsH"))
            {
                if (sample.data != null)
                {
                    byte[] readDeviceFrameByte = new byte[16];
                    int count = Math.min(sample.data.length, readDeviceFrameByte.length);
                    for(int i = 0; i< count; i++)
                    {
                        readDeviceFrameByte[i] = (byte) sample.data[i].intValue();
                    }
                    encryptUtils.decripAndUpdCurrentPassH(readDeviceFrameByte);
                    highPassReceived = true;
                }
            }
            if (f.getName().equals("FeatureReadCharsL"))
            {
                if (sample.data != null)
                {
                    byte[] readDeviceFrameByte = new byte[16];
                    int count = Math.min(sample.data.length, readDeviceFrameByte.length);
                    for(int i = 0; i< count; i++)
                    {
                        readDeviceFrameByte[i] = (byte) sample.data[i].intValue();
                    }
                    encryptUtils.decripAndUpdCurrentPassL(readDeviceFrameByte);
                    lowPassReceived = true;
                }
            }

            if (highPassReceived & lowPassReceived)
            {
                sendCommu.sendHandShake();
            }
        }
    };

    private void onRxChunk(byte[] responseFrameByte)
    {
        if (responseFrameByte == null)
        {
            return;
        }

        // Chunks of any other length are dropped silently, leaving the buffer as it was.
        if (responseFrameByte.length != 18)
        {
            return;
        }

        try
        {
            byte[] Chunkdata  = new byte[16];
            // Bytes 0 and 1 are the header (final flag and length); bytes 2 to 17 are ciphertext.
            System.arraycopy(responseFrameByte, 2 ,Chunkdata , 0 , 16);
            byte[] pass = encryptUtils.getDynamicPass();
            byte[] resultpack = encryptUtils.decrypt(Chunkdata, pass);

            // A first byte other than 0x01 marks an intermediate chunk that adds all 16 decrypted
            // bytes. A first byte of 0x01 marks the last chunk, whose second byte gives how many
            // decrypted bytes count. For example, a 40-byte response arrives as 16 + 16 + a final
            // chunk with length 8, giving bufferLength 40. The length byte is signed, so values
            // above 127 are negative and rejected below.
            int payloadLength = (responseFrameByte[0] != (byte) 0x01) ? 16 : responseFrameByte[1];
            // Any failed check, a would-be overflow, or an exception resets the buffer and reports
            // an error, which reaches every registered callback.
            if ((resultpack == null) || (payloadLength < 0) || (payloadLength > resultpack.length)
                    || (payloadLength > buffer.length - bufferLength))
            {
                clearBuffer();
                LockComunManagement.notifyReceivedData(null,0);
                return;
            }

            if (responseFrameByte[0] != (byte) 0x01)
            {
                // payloadLength is 16 on this path, so the checks above already guarantee 16
                // decrypted bytes and room in the buffer.
                System.arraycopy(resultpack, 0, buffer, bufferLength, 16);
                bufferLength += 16;
            }
            else
            {
                System.arraycopy(resultpack, 0, buffer, bufferLength, payloadLength);
                bufferLength += payloadLength;
                // notifyReceivedData copies the data before clearBuffer zeroes it.
                LockComunManagement.notifyReceivedData(buffer,bufferLength);
                clearBuffer();
            }
        }
        catch (Exception e)
        {
            clearBuffer();
            LockComunManagement.notifyReceivedData(null,0);
            e.printStackTrace();
        }
    }

    private void clearBuffer()
    {
        Arrays.fill(buffer,(byte)0);
        bufferLength = 0;
    }

    /**
     * Listeners are attached and encryptUtils is fetched before the password reads start, so
     * passListener is ready when the read results arrive.
     */
    public void enableListeners(@NonNull Node selectedNode)
    {
        clearBuffer();
        node = selectedNode;
        rxFeature = selectedNode.getFeature(FeatureRx.class);
        sendCommu = node.getFeature(LockSendCommu.class);

        if (rxListener != null)
        {
            rxFeature.addFeatureListener(rxListener);
            node.enableNotification(rxFeature);
            node.enableNotification(sendCommu);
        }

        readPassHighFeature = node.getFeature(FeatureReadPassHigh.class);
        readPassLowFeature  = node.getFeature(FeatureReadPassLow.class);

        // The password listener is attached only when both features exist; without them no
        // handshake is sent.
        if ((readPassHighFeature != null) && (readPassLowFeature != null))
        {
            readPassHighFeature.addFeatureListener(passListener);
            readPassLowFeature.addFeatureListener(passListener);
        }

        encryptUtils = EncryptUtils.getInstance();
        readPassHigh();
        readPassLow();
    }

    public void disableListeners(@NonNull Node selectedNode)
    {
        highPassReceived = false;
        lowPassReceived = false;
        // The node passed in replaces the stored one and is the node whose notifications are
        // disabled.
        node = selectedNode;

        if (rxFeature != null )
        {
            rxFeature.removeFeatureListener(rxListener);
            node.disableNotification(rxFeature);
            node.disableNotification(sendCommu);
        }

        if (readPassHighFeature != null)
        {
            readPassHighFeature.removeFeatureListener(passListener);
        }

        if (readPassLowFeature != null)
        {
            readPassLowFeature.removeFeatureListener(passListener);
        }
        clearBuffer();
    }
}
