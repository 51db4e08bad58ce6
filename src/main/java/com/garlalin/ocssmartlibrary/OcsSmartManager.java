package com.garlalin.ocssmartlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Utils.advertise.BlueSTSDKAdvertiseInfo;
import com.garlalin.ocssmartlibrary.callbacks.ProcessCallback;
import com.garlalin.ocssmartlibrary.callbacks.ScanCallback;
import com.garlalin.ocssmartlibrary.datamodel.Parser;
import com.garlalin.ocssmartlibrary.license.License;
import com.garlalin.ocssmartlibrary.ocsSmartManager.ConnecSend;
import com.garlalin.ocssmartlibrary.ocsSmartManager.FwUpdateManager;
import com.garlalin.ocssmartlibrary.ocsSmartManager.ScanUtilsBle;

/** Gestor principal para la biblioteca **/
public class OcsSmartManager {
    private ScanUtilsBle scanUtils;
    private ConnecSend connecSend;
    private FwUpdateManager fwUpdateManager;
    private boolean adminPrivileges;
    private Context context;

    /**
     * Crea un objeto OCSBleManager
     * @param rContext el contexto de tu Aplicación / Actividad
     */
    public OcsSmartManager(Context rContext) throws IllegalArgumentException {
        // A null context fails here, before any scan, connection or update helper is created.
        if(rContext!=null)
            context = rContext;
        else
            throw new IllegalArgumentException("Context in OcsBleManager cannot be null");

        scanUtils = new ScanUtilsBle(context, Parser.getParser());
        connecSend = new ConnecSend(context);
        // The context is handed to FwUpdateManager before its shared instance is fetched on the
        // next line.
        FwUpdateManager.setContext(context);
        fwUpdateManager = FwUpdateManager.getFwUpManInstance();
        // Set to true here, so the maintenance and firmware paths pass their privilege check for
        // every manager built by this constructor.
        adminPrivileges = true;
    }

    /**
     * Comienza un escaneo de dispositivos OCS
     * @param licenseFrame Trama de la licencia del usuario para poder escanear
     * @param timeoutSeconds Temporizador para el fin del escaneo. 0 o menos para deshabilitarlo
     * @param scanCallback  Será notificado con los errores que puedan ocurrir durante el escaneo
     * @param minRSSI RSSI mínimo de los dispositivos detectados
     * @param scanType Motivo por el que se ha arrancado el escaneo
     */
    private void doScan(String licenseFrame,int timeoutSeconds,ScanCallback scanCallback,int minRSSI, ScanType scanType) throws IllegalArgumentException{

        // Scanning, connecting and firmware updating are mutually exclusive. A refusal is reported
        // as ALREADY_SCANNING whichever of the three is active, and only if a callback was given.
        if (!scanUtils.isScanning() && !fwUpdateManager.isUpdating() && !connecSend.isConnecting()) {
            scanUtils.startScan(licenseFrame, timeoutSeconds, scanCallback, minRSSI, scanType);
        } else {
            if (scanCallback!=null)
                scanCallback.onError(OcsSmartManagerError.ALREADY_SCANNING);
        }

    }

    /**
     * Escanea dispositivos OCS
     * @param license Licencia del usuario para poder escanear
     * @param timeoutSeconds Temporizador para el fin del escaneo. 0 o menos para deshabilitarlo
     * @param scanCallback  Será notificado con los errores que puedan ocurrir durante el escaneo
     */
    public void startScan(License license,int timeoutSeconds,ScanCallback scanCallback) throws IllegalArgumentException {
        // Without a minRSSI argument, -120 is used as the signal floor.
        doScan(license.getFrame(),timeoutSeconds,scanCallback,-120, ScanType.USER);
    }
    /**
     * Escanea dispositivos OCS
     * @param license Licencia del usuario para poder escanear
     * @param timeoutSeconds Temporizador para el fin del escaneo. 0 o menos para deshabilitarlo
     * @param scanCallback  Será notificado con los errores que puedan ocurrir durante el escaneo
     * @param minRSSI RSSI mínimo de los dispositivos detectados
     */
    public void startScan(License license,int timeoutSeconds,ScanCallback scanCallback,int minRSSI) throws IllegalArgumentException {
        doScan(license.getFrame(),timeoutSeconds,scanCallback,minRSSI, ScanType.USER);
    }
    /**
     * Escanea dispositivos OCS
     * Esta función se debe usar para la configuración de OCS nuevos y actualización de FW. Requiere PROVILEGIOS DE ADMINISTRADOR
     * @param timeoutSeconds Temporizador para el fin del escaneo. 0 o menos para deshabilitarlo
     * @param scanCallback  Será notificado con los errores que puedan ocurrir durante el escaneo
     * @param scanType Motivo por el que se ha arrancado el escaneo, se usará para saber si devolver o no los OCS al listener
     */
    public void startScanMaintenance(int timeoutSeconds, ScanCallback scanCallback, ScanType scanType) throws IllegalArgumentException {
        if (adminPrivileges) {
            // Maintenance scans pass an empty license frame and are gated by adminPrivileges
            // instead of a user license.
            doScan("",timeoutSeconds,scanCallback,-120, scanType);
        } else {
            if (scanCallback!=null)
                scanCallback.onError(OcsSmartManagerError.ADMIN_PRIVILEGES_NEEDED);
        }
    }
    /**
     * Escanea dispositivos OCS
     * Esta función se debe usar para la configuración de OCS nuevos y actualización de FW. Requiere PROVILEGIOS DE ADMINISTRADOR
     * @param timeoutSeconds Temporizador para el fin del escaneo. 0 o menos para deshabilitarlo
     * @param scanCallback  Será notificado con los errores que puedan ocurrir durante el escaneo
     * @param scanType Motivo por el que se ha arrancado el escaneo, se usará para saber si devolver o no los OCS al listener
     * @param minRSSI RSSI mínimo de los dispositivos detectados
     */
    public void startScanMaintenance(int timeoutSeconds, ScanCallback scanCallback, ScanType scanType, int minRSSI) throws IllegalArgumentException {
        if (adminPrivileges) {
            doScan("",timeoutSeconds,scanCallback,minRSSI, scanType);
        } else {
            if (scanCallback!=null)
                scanCallback.onError(OcsSmartManagerError.ADMIN_PRIVILEGES_NEEDED);
        }
    }

    /**
     * Reconnect to node and send a message
     * @param deviceMacAddress mac address of OCS to connect
     * @param connectionTimeoutSeconds Tiempo máximo de conexión
     * @param communicationTimeoutSeconds Tiempo máximo de comunicación
     * @param message El mensaje a enviar
     * @param processCallback Será notificado con los errores/resultado que puedan ocurrir durante la conexión y el envío
     */
    public void reconnectAndSendToNode (String deviceMacAddress,int connectionTimeoutSeconds, int communicationTimeoutSeconds, String message, ProcessCallback processCallback) throws IllegalArgumentException {
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC address, so a bad
        // address fails before any callback is called.
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bta.getRemoteDevice(deviceMacAddress);

        //Nodo creado solo a partir de la dirección, sin datos de anuncio
        Node fakeNode = new Node(device, 0, new BlueSTSDKAdvertiseInfo());
        OcsLock fakeOcsLock = OcsLock.getOcsLockFromNode(fakeNode);

        if (fakeOcsLock!=null)
            connectAndSend(fakeOcsLock, connectionTimeoutSeconds, communicationTimeoutSeconds, message, processCallback);
        else {
            processCallback.onError(OcsSmartManagerError.RECONNECT_ERROR);
        }

    }

    /**
     * Conecta con un OCS y se envía el mensaje
     * @param ocsLockToConnect OCS dispositivo a conectar (objeto opcLock)
     * @param connectionTimeoutSeconds Tiempo máximo de conexión
     * @param communicationTimeoutSeconds Tiempo máximo de comunicación
     * @param message El mensaje a enviar
     * @param processCallback Será notificado con los errores/resultado que puedan ocurrir durante la conexión y el envío
     */
    public void connectAndSend(OcsLock ocsLockToConnect, int connectionTimeoutSeconds, int communicationTimeoutSeconds, String message, ProcessCallback processCallback) throws IllegalArgumentException {
        // A scan in progress does not block a connection; only another connection or a firmware
        // update does. Both cases report ALREADY_SCANNING.
        if (!connecSend.isConnecting() && !fwUpdateManager.isUpdating()) {
            // This exact frame, compared ignoring case, is sent unchanged. Every other message
            // gets the date-time command added by the parser first.
            if (!message.equalsIgnoreCase("0102030405060708090A0B0C0D0E0F"))
                message = Parser.getParser().addDateTimeCommandToFrame(message);
            connecSend.ConnectAndSend(ocsLockToConnect.getNode(),connectionTimeoutSeconds, communicationTimeoutSeconds, message,processCallback);
        } else {
            if (processCallback!=null)
                processCallback.onError(OcsSmartManagerError.ALREADY_SCANNING);
        }
    }

    /**
     * Para el escaneo y cualquier proceso en ejecución
     */
    public void cancelAllProcesses() {
        // The scan is stopped unconditionally, while the connection and the firmware update are
        // only finished when they are active.
        scanUtils.stopScan();
        if (connecSend.isConnecting())
            connecSend.finishCurrentConnection();
        if (fwUpdateManager.isUpdating())
            fwUpdateManager.finishCurrentFwUpdate();

    }
    /**
     * Para el escaneo
     */
    public void stopScan() {
        scanUtils.stopScan();
    }

    /**
     * Devuelve el porcentaje de actualización de Firmware
     */
    public int getUpdatePercent() {
        return fwUpdateManager.getUpdatePercent();
    }
    /**
     * Borra los dispositivos de la lista que devolveremos en el callback
     */
    public void clearScanDetectedDevicesList() {
        scanUtils.clearNodeList();
    }

    /**
     * Arranca el escaneo de nuevo
     */
    public void restartScan(){
        scanUtils.reStartScan();
    }

    /**
     * Conecta y actualiza el firmware de un dispositivo OCS
     * Esta función requiere PROPIVILEGIOS DE ADMINISTRADO
     * @param appFwFile Uri del archivo FW de aplicación
     * @param stackFwFile Uri del archivo FW del STACK
     * @param ocsLockToUpdate OCS dispositivo a actualizar
     * @param reProcessCall Será notificado con los errores/resultado que puedan ocurrir durante la actualización
     */
    public void connectAndUpdateFirmware(Uri appFwFile, Uri stackFwFile, OcsLock ocsLockToUpdate, ProcessCallback reProcessCall) throws IllegalArgumentException {
        if (adminPrivileges) {
            if (!fwUpdateManager.isUpdating() && !connecSend.isConnecting()) {
                // The update starts only when the recent scan event count is at most
                // MIN_REQUIERED_FOR_SCAN. A higher count reports AGGRESSIVE_SCAN so the caller can
                // slow or stop scanning first.
                if (ScanUtilsBle.getLastEventsCount().intValue() <= FwUpdateManager.MIN_REQUIERED_FOR_SCAN.intValue())
                    fwUpdateManager.connectAndUpdateFirmware(appFwFile,stackFwFile,ocsLockToUpdate.getNode(),reProcessCall);
                else
                    reProcessCall.onError(OcsSmartManagerError.AGGRESSIVE_SCAN);
            } else {
                // Connecting and updating block each other. Unlike doScan, an active scan does not
                // block the update here.
                if (reProcessCall!=null)
                    reProcessCall.onError(OcsSmartManagerError.ALREADY_CONNECTING_OR_UPDATING);
            }
        } else {
            if (reProcessCall!=null)
                reProcessCall.onError(OcsSmartManagerError.ADMIN_PRIVILEGES_NEEDED);
        }
    }

    /**
     * Obtiene la versión del SDK actual
     * @return string con la versión del SDK
     */
    public String getSdkVersion() {
        // Returns the library's own version name, not the host application's.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Enum con los tipos de escaneo que se pueden realizar
     */
    public enum ScanType {
        USER,
        MAINTENANCE,
        CONFIGURE_OCS,
        FW_UPDATE
    }

    /**
     * Enum con los errors que devuelve la aplicación
     */
    public enum OcsSmartManagerError {
        AGGRESSIVE_SCAN, //No se puede comenzar la actualización hasta que se reduzca el ritmo de scan
        BLUETOOTH_OR_LOCATION_DISABLED, //El Bluetooth o la localización no están activados
        ALREADY_SCANNING, //El proceso ya está escaneando, no se puede comenzar otro a la vez
        ALREADY_CONNECTING_OR_UPDATING, //El proceso ya está conectando o actualizando, no se puede comenzar otro a la vez
        SEND_NACK, //Se ha enviado un nack en la comunicación BLE
        RECONNECT_ERROR, //No se ha podido realizar la reconexión
        /**
         * Reported by the maintenance scan and firmware update paths when adminPrivileges is
         * false.
         */
        ADMIN_PRIVILEGES_NEEDED,

        FW_UPDATE, //Error durante la actualización
        FW_FILES_FORMAT, //Error en el formato del archivo FW
        FW_PATH, //No se ha podido leer desde el archivo FW indicado
        FW_MAGIC_KEY, //El OCS no responde autorización de edición de memoria flash
        FW_ANTI_ROLLBACK //El firmware indicado es anterior al firmware almacenado en el OCS
    }

}
