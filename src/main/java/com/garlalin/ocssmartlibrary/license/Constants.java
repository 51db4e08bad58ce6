/*
 * Holds library-wide defaults as static fields: storage folders, firmware file name prefixes,
 * keypad, buzzer and LED settings, scan, connection and communication timeouts, and an RSSI
 * threshold. The class is abstract and has only the implicit constructor, so it cannot be
 * instantiated directly, and callers read its fields statically. Every field is final except
 * MASTER_CODE_LENGTH, which any code may reassign at run time. All later readers then see the new
 * value. The timeout fields state no unit, so check each caller before changing one.
 */
package com.garlalin.ocssmartlibrary.license;

/**
 * Default values that apply to the library.
 */
public abstract class Constants {

    /**
     * Master code length for a license.
     */
    public static int MASTER_CODE_LENGTH = 6;

    /**
     * Package-private, shared zero-length array. With no elements, nothing can be changed through
     * this reference, so one instance can serve every caller. Passed as a lock list to
     * LockMapCommand, it adds no entries to the payload.
     */
    static final int[] EMPTY_LOCK_ARRAY = new int[0];

    /**
     * Empty like EMPTY_LOCK_ARRAY but a distinct object, so a reference test with == tells the two
     * apart.
     */
    static final int[] EMPTY_LOCK_LIST = new int[0];

    /**
     * Default path where user licenses are stored.
     */
    public static final String DEFAULT_USER_LICENSES_PATH = "/storage/emulated/0/OCS_Smart/licenses";

    /**
     * Default path where maintenance licenses are stored.
     */
    public static final String DEFAULT_MAINTENANCE_LICENSES_PATH = "/storage/emulated/0/OCS_Smart/maintenance";

    /**
     * Default path where read configuration files are stored.
     */
    public static final String DEFAULT_READ_CONFIG_FILES_PATH = "/storage/emulated/0/OCS_Smart/configReadings";

    /**
     * Default path where initialization files are stored.
     */
    public static final String DEFAULT_READ_INITIALIZATION_FILES_PATH = "/storage/emulated/0/OCS_Smart/initializations";

    /**
     * Default path where boot files are stored.
     */
    public static final String DEFAULT_BOOT_FILES_PATH = "/storage/emulated/0/OCS_Smart/bootFiles";

    /**
     * Default prefix for application firmware binary files
     */
    public static final String DEFAULT_APP_FW_NAME_PREFIX = "BLE_App";

    /**
     * Default prefix for stack firmware binary files
     */
    public static final String DEFAULT_STACK_FW_NAME_PREFIX = "BLE_Stack";

    /**
     * Default value for the block keypad configuration.
     */
    public static final boolean DEFAULT_BLOCK_KEYPAD = false;

    /**
     * Default value for the buzzer configuration.
     */
    public static final boolean DEFAULT_BUZZER_ON = true;

    /**
     * Default value for the LED configuration.
     */
    public static final int DEFAULT_LED_CONFIGURATION = 0;

    /**
     * Default manual scan timeout value for user scan procedure.
     */
    public static final int DEFAULT_USER_MANUAL_SCAN_TIMEOUT = 8;

    /**
     * Default smart scan timeout value for user scan procedure.
     */
    public static final int DEFAULT_USER_SMART_SCAN_TIMEOUT = 6;

    /**
     * Default connection timeout value for user operations.
     */
    public static final int DEFAULT_USER_CONNECTION_TIMEOUT = 6;

    /**
     * Default communication timeout value for user operations.
     */
    public static final int DEFAULT_USER_COMMUNICATION_TIMEOUT = 10;

    /**
     * Default manual scan timeout value for maintenance scan procedure.
     */
    public static final int DEFAULT_MAINTENANCE_MANUAL_SCAN_TIMEOUT = 8;

    /**
     * Default proximity scan timeout value for maintenance scan procedure.
     */
    public static final int DEFAULT_MAINTENANCE_PROXIMITY_SCAN_TIMEOUT = 8;

    /**
     * Default connection timeout value for maintenance operations.
     */
    public static final int DEFAULT_MAINTENANCE_CONNECTION_TIMEOUT = 10;

    /**
     * Default communication timeout value for maintenance operations.
     */
    public static final int DEFAULT_MAINTENANCE_COMMUNICATION_TIMEOUT = 15;

    /**
     * Default timeout for reading the most powerful RSSI value.
     */
    public static final int DEFAULT_MOST_POWERFUL_RSSI_TIMEOUT = 2500;

    /**
     * Default value for RSSI value assumed as phone proximity status.
     */
    public static final int DEFAULT_PHONE_PROXIMITY_RSSI_VALUE = -82;
}
