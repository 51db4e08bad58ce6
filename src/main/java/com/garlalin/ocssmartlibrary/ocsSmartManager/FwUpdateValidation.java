/*
 * Confirms after an update that the device came back running the versions taken from the local
 * files. checkFwIntegrity calls startScan, which chooses the MAC to wait for, registers
 * managerListener with the shared Manager and starts discovery. The listener then reports success
 * or "FW_UPDATE_ERROR" to FwServiceControl when the target advertises as "OCS_L", and reports an
 * error if discovery ends first. FwUpdateUtils must have parsed the file versions into
 * FirmwareVersionInfo beforehand. checkStackWirelessFileAntirollBack separately rejects a stack
 * file older than the device's stack.
 */
package com.garlalin.ocssmartlibrary.ocsSmartManager;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Manager;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.feature.STM32OTASupport;
import com.garlalin.ocssmartlibrary.ble.STM32WB.fwUpgrade.searchOtaNode.SearchOtaNodeContract;

import java.util.Arrays;

public class FwUpdateValidation implements SearchOtaNodeContract.Presenter
{
    private Manager manager;
    private FwServiceControl serviceControl;
    /**
     * Set by startScan and read by the listener; only advertisements whose tag equals it are
     * examined.
     */
    private String targetMac ;

    public FwUpdateValidation()
    {
        manager = Manager.getSharedInstance();
        serviceControl = FwServiceControl.getSharedInstance();
    }

    /**
     * Compares the advertised versions byte for byte with the arrays parsed from the files, only
     * for the images included in the update. With no file set it returns false. Arrays.equals also
     * compares lengths, so the advertised array must be as long as the parsed one.
     */
    private boolean matchesLocalFwVersion(Node node)
    {
        if(node==null)
        {
            return false;
        }

        boolean validated = false;

        if (FwUpdateUtils.hasFwApp())
        {
            if (FwUpdateUtils.hasFwStack())
            {
                if (Arrays.equals(node.getAdvertiseInfo().getWStackVersion(),FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().wirelessVersion)  &&
                    Arrays.equals(node.getAdvertiseInfo().getFwAppVersion(),FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().appVersion))
                {
                    validated = true;
                }
            }
            else
            {

                if (Arrays.equals(node.getAdvertiseInfo().getFwAppVersion(),FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().appVersion))
                {
                    validated = true;
                }
            }
        }
        else
        {
            if (FwUpdateUtils.hasFwStack())
            {
                if (Arrays.equals(node.getAdvertiseInfo().getWStackVersion(),FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().wirelessVersion))
                {
                    validated = true;
                }
            }
            else
            {
                return false;
            }

        }

        return validated;
    }

    /**
     * Packs the first three bytes big-endian, each masked to 0..255. For example, {0x01, 0x02,
     * 0x03} gives 0x010203 = 66051. An array shorter than three bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public int convertToShort(byte[] value)
    {
        int MSB = (0xFF & value[0]);
        int LSB = (0xFF & value[1]);
        int LSBPost = (0xFF & value[2]);

        int val = ((MSB << 16) | (LSB << 8) | (LSBPost << 0));

        return val;
    }

    /**
     * Returns false when the device's stack version is strictly greater than the file's, and true
     * when they are equal or when no stack file is set. For example, device 1.2.3 (66051) against
     * file 1.2.2 (66050) gives false. Any exception, such as a too-short version array, also gives
     * false.
     */
    public boolean checkStackWirelessFileAntirollBack(Node node)
    {

        if(FwUpdateUtils.hasFwStack())
        {
            try {
                int deviceStackVersion = convertToShort(node.getAdvertiseInfo().getWStackVersion());
                int fileStackVersion = convertToShort(FwUpdateUtils.FirmwareVersionInfo.getSharedInstance().wirelessVersion);
                if(deviceStackVersion > fileStackVersion)
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Reports an error only when startScan refuses to start; once a scan is running, the result
     * comes later from managerListener.
     */
    public void checkFwIntegrity(Node node)
    {
        if(!startScan(node))
        {
            if(serviceControl!=null)
            {
                serviceControl.onUpdateResult("FW_UPDATE_ERROR");
            }
        }

    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean startScan(Node node)
    {
        if(node==null)
        {
            return false;
        }

        if(node.getAdvertiseInfo()==null)
        {
            return false;
        }

        if(node.getAdvertiseInfo().getName()==null)
        {
            return false;
        }

        // For a node advertising "OCS_OTA", the MAC to wait for comes from STM32OTASupport instead
        // of the node's own tag.
        if(node.getAdvertiseInfo().getName().equals("OCS_OTA"))
        {
            targetMac = STM32OTASupport.getFinalServiceMacForOtaNode(node);
        }
        else
        {
            targetMac = node.getTag();
        }

        if(targetMac==null)
        {
            return false;
        }

        if(manager!=null)
        {
            // The listener is added before discovery starts, and each refusal path below removes
            // it again, so no stale listener reports a result later.
            manager.removeNodes();
            manager.addListener(managerListener);
            // When ScanUtilsBle.checkAgressiveScan returns true, no discovery is started; each
            // scan that does start is counted through incrementScanCount.
            if (ScanUtilsBle.checkAgressiveScan())
            {
                manager.removeListener(managerListener);
                return false;
            } else {
                if (manager.startDiscovery(50000))
                {
                    ScanUtilsBle.incrementScanCount();
                    return true;
                }
                else
                {
                    manager.removeListener(managerListener);
                    return false;
                }
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public void stopScan()
    {
        if (manager != null)
        {
            manager.resetDiscovery();
        }
    }

    /**
     * Removes itself after the first result, so each started scan reports at most one outcome
     * through this listener.
     */
    private Manager.ManagerListener managerListener = new Manager.ManagerListener() {
        @Override
        public void onDiscoveryChange(Manager m, boolean enabled)
        {
            // Discovery stopping while the listener is still registered means the target never
            // matched, so it is reported as an error.
            if(!enabled)
            {
                serviceControl.onUpdateResult("FW_UPDATE_ERROR");
                stopScan();
                manager.removeListener(managerListener);
            }
        }

        @Override
        public void onNodeDiscovered(@NonNull Manager m, @NonNull Node node)
        {
            if (node == null)
            {
                return;
            }

            if(node.getAdvertiseInfo()==null)
            {
                return;
            }

            if(node.getAdvertiseInfo().getName()==null)
            {
                return;
            }

            // Nodes with other MACs, and the target while it still advertises another name, are
            // ignored and the scan continues.
            if (node.getTag().equals(targetMac))
            {
                if(node.getAdvertiseInfo().getName().equals("OCS_L"))
                {
                    if(matchesLocalFwVersion(node))
                    {
                        // Removing the listener before stopScan keeps the discovery-stopped event
                        // from being reported as a second, error result.
                        manager.removeListener(managerListener);
                        serviceControl.onUpdateResult(FwUpdateManager.FW_UPDATE_SUCESS);
                        stopScan();
                    }
                    else
                    {
                        manager.removeListener(managerListener);
                        serviceControl.onUpdateResult("FW_UPDATE_ERROR");
                        stopScan();
                    }
                }
            }
        }
    };



}
