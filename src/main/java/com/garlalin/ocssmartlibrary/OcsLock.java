package com.garlalin.ocssmartlibrary;

import com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Node;
import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

import java.util.Comparator;

/**
 * Representación del ocs en la APP
 */
public class OcsLock {
    /**
     * Type and status codes share numbers (2 is both DEDICATED_LOCK and OPEN_STATUS), so compare a
     * field only with constants of its own kind.
     */
    public final static int FREE_LOCK = 1;  //Tipo de ligadura Libre
    public final static int DEDICATED_LOCK = 2; //Tipo de ligadura Dedicada
    public final static int OPEN_STATUS = 2; //Estado de la ligadura, abierta
    public final static int CLOSE_STATUS = 1; //Estado de la ligadura, cerrada
    /**
     * Función de comparación de ocsLock para ordenación
     */
    public static Comparator<OcsLock> ocsLockComparator = (lock1, lock2) -> lock1.getLockNumber() - lock2.getLockNumber();
    private int lockNumber;
    private int lockType;
    private int lockStatus;
    private int battLevel;
    private Node node;

    /**
     * Normalises input so the getters only ever return 1 or 2. An unknown type becomes FREE_LOCK
     * and an unknown status becomes OPEN_STATUS.
     */
    private OcsLock(int lockNumber, int lockType, int lockStatus, int battLevel, String fwVersion,Node node) {
        this.lockNumber = lockNumber;
        this.lockType = lockType;
        this.lockStatus = lockStatus;
        this.battLevel = battLevel;
        this.node = node;

        if (this.lockType!=FREE_LOCK && this.lockType!=DEDICATED_LOCK)
            this.lockType=FREE_LOCK;

        if (this.lockStatus!=CLOSE_STATUS && this.lockStatus!=OPEN_STATUS)
            this.lockStatus=OPEN_STATUS;
    }

    /**
     * Any exception while reading the advertise data gives null instead of a lock. Callers must
     * check for null, as reconnectAndSendToNode does.
     */
    public static OcsLock getOcsLockFromNode (Node node){
        try{
            int lockNumber = BinaryHelper.from3BytesToInt(node.getAdvertiseInfo().getLockNum()[0],node.getAdvertiseInfo().getLockNum()[1],node.getAdvertiseInfo().getLockNum()[2]);

            int lockType;
            // Only group value 2 is dedicated; every other value, 0 included, is treated as free.
            if (BinaryHelper.from1ByteToInt(node.getAdvertiseInfo().getLockGroup())==2)  {
                lockType = DEDICATED_LOCK;
            } else {
                lockType = FREE_LOCK;
            }

            int lockStatus;
            // Only status 1 is closed; any other value is reported as open.
            if (BinaryHelper.from1ByteToInt(node.getAdvertiseInfo().getLockStatus())==1) {
                lockStatus = CLOSE_STATUS;
            } else {
                lockStatus = OPEN_STATUS;
            }

            int batlevel = BinaryHelper.from1ByteToInt(node.getAdvertiseInfo().getBatLevel());
            // Clamps to 0..100, so a raw 150 is reported as 100.
            if (batlevel>100)
                batlevel=100;
            else if (batlevel<0)
                batlevel=0;

            String fwVersion = BinaryHelper.from1ByteToInt(node.getAdvertiseInfo().getFwAppVersion()[0]) + "." + BinaryHelper.from1ByteToInt(node.getAdvertiseInfo().getFwAppVersion()[1]) + "." + BinaryHelper.from1ByteToInt(node.getAdvertiseInfo().getFwAppVersion()[2]);

            return new OcsLock(lockNumber,lockType,lockStatus,batlevel,fwVersion,node);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Número de ligadura
     *
     * @return El número de ligadura
     */
    public int getLockNumber() {
        return lockNumber;
    }

    /**
     * Obtién el tipo de ligadura
     *
     * @return Tipo de ligadura; enteros del 1 al 2
     * (1: FREE_LOCK, 2: DEDICATED_LOCK)
     */
    public int getLockType()  {
        return lockType;
    }

    /**
     * Obtén el estado de la ligadura
     *
     * @return Estado de la ligadura; enteros del 1 al 2
     * (1: CLOSE_STATUS, 2: OPEN_STATUS)
     */
    public int getLockStatus() {
        return lockStatus;
    }

    /**
     * Devuelve true si el tipo de placa es USER_APP y falso en otro caso
     *
     * @return Especifica si el tipo de placa es USER_APP
     */
    public boolean isInUserMode() {
        // Read from the node on every call. Lock number, type, status and battery are instead
        // fixed when the object is built.
        return node.getAdvertiseInfo().getBoardType() == Node.Type.USER_APP;
    }

    //tag del dispositivo, usado como identificativo
    public String getTag() {
        return node.getTag();
    }

    //Devuelve la señal que nos llega desde el dispositivo ocs en un instante
    public int getRSSI() {
        return node.getLastRssi();
    }

    //Obtén el nivel de batería del OCS, entre 0 y 100
    public int getBattLevel() {
        return battLevel;
    }

    //Obtén si se ha pulsado el botón de start del OCS
    public boolean hasStartBeenPressed() {
        return node.getAdvertiseInfo().getConfigMode() == 1;
    }

    /**
     * Package-private, so only code in this package can reach the underlying Node.
     */
    Node getNode() {
        return node;
    }

}
