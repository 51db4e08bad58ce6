/*
 * BLE feature that writes to the lock; it parses nothing from notifications, and writeToLock
 * accepts only 18-byte chunks. sendFrame lets EncryptUtils split and encrypt a payload into
 * 18-byte chunks and writes each in order. sendHandShake generates a new dynamic password,
 * encrypts a fixed test frame with it, and writes the result as one chunk marked final with length
 * 16. That password is the one LockRespComm later uses to decrypt responses.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Feature;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features.Field;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.utils.EncryptUtils;

public class LockSendCommu extends Feature
{
    public final static int START_CHUNK = 0;
    /**
     * 18 bytes are two header bytes plus 16 payload bytes, the size LockRespComm checks on
     * receive.
     */
    public final static int RX_CHUNK_LENGTH = 18;
    public static final String FEATURE_NAME = "ControlLed";
    private EncryptUtils encryptUtils;

    public LockSendCommu(Node parent)
    {
        super(FEATURE_NAME, parent, new Field[]{});
        encryptUtils = EncryptUtils.getInstance();
    }

    /**
     * Any other length throws IllegalArgumentException, which leaves sendFrame and becomes false
     * in LockComunManagement.sendFrame.
     */
    public void writeToLock (byte[] temp)
    {
        if (temp.length == RX_CHUNK_LENGTH)
        {
            writeData(temp);
        }
        else
        {
            throw new IllegalArgumentException("Current Packet Size is not multiple of Defined ChunkSize!!");
        }
    }

    @Override
    protected ExtractResult extractData(long l, byte[] bytes, int i)
    {
        return new ExtractResult(new Sample(l, new Number[0], getFieldsDesc()), 0);
    }

    /**
     * Accepts up to 18 bytes but always copies exactly 16 from index 0, so an input shorter than
     * 16 throws ArrayIndexOutOfBoundsException out of this method; sendHandShake catches and
     * prints it.
     */
    public boolean WriteHandShake(@NonNull byte[] mBuffer)
    {
        if (mBuffer == null)
        {
            return false;
        }

        if (mBuffer.length > RX_CHUNK_LENGTH)
        {
            return false;
        }
        try
        {
            // START_CHUNK (0) indexes both the single row and the source offset; the header
            // written below has the layout onRxChunk parses.
            byte[][] Chunkdata = new byte[1][RX_CHUNK_LENGTH];
            System.arraycopy(mBuffer, START_CHUNK, Chunkdata[START_CHUNK], 2, 16);
            Chunkdata[START_CHUNK][0] = (byte) 0x01;                             // final chunk flag
            Chunkdata[START_CHUNK][1] = (byte) 16;                               // payload length in bytes

            return writeData(Chunkdata[START_CHUNK],null);
        }
        catch (OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public void sendHandShake()
    {
        try
        {
            byte[] TEST_FRAME = EncryptUtils.hexStringToByteArray("48692c2049276d204f6a6d61722e2e2e");
            // A new password is generated before encrypting, so the handshake and the responses
            // that follow use the fresh value.
            encryptUtils.GenerateDynamicPassword();
            byte[] pass = encryptUtils.getDynamicPass();
            byte[] resultpack = encryptUtils.encrypt(TEST_FRAME,pass);
            WriteHandShake(resultpack);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void sendFrame(byte[] temp)
    {
        if (temp == null)
        {
            return;
        }

        // A null result writes nothing. Chunks are written in order, so if one has the wrong size,
        // the chunks before it have already been sent when the exception is thrown.
        byte[][] packet18byte = encryptUtils.PackIn18ChunksAndEncrypt(temp,temp.length);
        if ((packet18byte != null) )
        {
            int chunkNumber =  packet18byte.length;
            for (int i=0; i< (chunkNumber); i++)
            {
                writeToLock(packet18byte[i]);
            }
        }
    }

}
