/*
 * Models a lock's scheduled automatic opening: hour, minutes, seven weekday flags, an enable flag,
 * two time limits and two flag values. It serializes them in two forms. toBytes packs an 11-byte
 * binary record, while getStringJsonFormatAutoOpen gives a 3-byte hex string. The public
 * constructor builds a schedule, and createDefault builds an all-off one whose flag and limit
 * values differ from it.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import com.garlalin.ocssmartlibrary.utils.BinaryHelper;

public class AutomaticOpening {

    /**
     * These initializers only take effect through the public constructor; the private one
     * overwrites every field.
     */
    private int flagByteA = 1;
    private int flagByteB = 1;
    private long openTimeLimit = 0;
    /**
     * 3000000000 is below 2^32, so it can be carried in the four bytes toBytes writes it into.
     */
    private long closeTimeLimit = 3000000000L;
    private int hour;
    private int minutes;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;
    /**
     * Both constructors leave this false, and it is the first flag packed into the day byte by
     * both serializers.
     */
    private boolean enabled = false;


    public AutomaticOpening(int hour, int minutes, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, boolean sunday) {
        this.hour = hour;
        this.minutes = minutes;
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
        this.sunday = sunday;
    }

    /**
     * Differs from the public constructor's defaults: flagByteB is 2 instead of 1, closeTimeLimit
     * is 0 instead of 3000000000, and all days are off.
     */
    private AutomaticOpening() {
        flagByteA = 0x01;
        flagByteB = 0x02;
        openTimeLimit = 0x00000000L;
        closeTimeLimit = 0x00000000L;
        hour = 0;
        minutes = 0x00;
        monday = false;
        tuesday = false;
        wednesday = false;
        thursday = false;
        friday = false;
        saturday = false;
        sunday = false;
        enabled = false;

    }

    static AutomaticOpening createDefault() {
        return new AutomaticOpening();
    }

    /**
     * Layout: byte 0 holds three bit-map entries of flagByteA, two of flagByteB and three of hour.
     * Byte 1 holds the other two hour entries and six minute entries. Bytes 2–5 hold
     * openTimeLimit, bytes 6–9 hold closeTimeLimit, and byte 10 holds the enabled and weekday
     * flags.
     */
    byte[] toBytes() {

        boolean[] parameterBits = BinaryHelper.getBooleanBitMapFromInt(flagByteA);
        boolean[] parameterBits2 = BinaryHelper.getBooleanBitMapFromInt(flagByteB);

        // Only map entries 3–7 of hour and 2–7 of minutes are packed, so any other entries of
        // those maps are dropped.
        boolean[] hourBits = BinaryHelper.getBooleanBitMapFromInt(hour);
        boolean[] minutesBits = BinaryHelper.getBooleanBitMapFromInt(minutes);
        byte[] dayBytes = new byte[11];

        dayBytes[0] = BinaryHelper.getByteFromBits(
                parameterBits[5],
                parameterBits[6],
                parameterBits[7],
                parameterBits2[6],
                parameterBits2[7],
                hourBits[3],
                hourBits[4],
                hourBits[5]);
        dayBytes[1] = BinaryHelper.getByteFromBits(
                hourBits[6],
                hourBits[7],
                minutesBits[2],
                minutesBits[3],
                minutesBits[4],
                minutesBits[5],
                minutesBits[6],
                minutesBits[7]
        );
        // Each limit is copied as four bytes in the order the helper returns them.
        byte[] openB = BinaryHelper.fromHexToBytes(BinaryHelper.fromLongToHex4Bytes(openTimeLimit));
        dayBytes[2] = openB[0];
        dayBytes[3] = openB[1];
        dayBytes[4] = openB[2];
        dayBytes[5] = openB[3];
        byte[] closeB = BinaryHelper.fromHexToBytes(BinaryHelper.fromLongToHex4Bytes(closeTimeLimit));
        dayBytes[6] = closeB[0];
        dayBytes[7] = closeB[1];
        dayBytes[8] = closeB[2];
        dayBytes[9] = closeB[3];
        // Order is enabled first, then Monday through Sunday, matching the argument order of
        // getByteFromBits.
        dayBytes[10] = BinaryHelper.getByteFromBits(
                enabled,
                monday,
                tuesday,
                wednesday,
                thursday,
                friday,
                saturday,
                sunday
        );
        return dayBytes;
    }

    /**
     * Pads single digits with a leading zero, so hour 9 and minutes 5 give "09:05".
     */
    public String getTimeFormatted() {
        StringBuilder builder = new StringBuilder();
        if (hour < 10) builder.append("0");
        builder.append(hour);
        builder.append(":");
        if(minutes<10) builder.append("0");
        builder.append(minutes);

        return builder.toString();
    }

    public boolean isMon() {
        return monday;
    }

    public boolean isTue() {
        return tuesday;
    }

    public boolean isWed() {
        return wednesday;
    }

    public boolean isThu() {
        return thursday;
    }

    public boolean isFri() {
        return friday;
    }

    public boolean isSat() {
        return saturday;
    }

    public boolean isSun() {
        return sunday;
    }

    /**
     * Three bytes are hex-encoded: the enabled and weekday flag byte, then minutes, then hour.
     * Minutes come before hour here, which is the reverse of toBytes.
     */
    public String getStringJsonFormatAutoOpen() {
        byte[] freqBytes = new byte[3];
        freqBytes[0] = BinaryHelper.getByteFromBits(enabled,
                monday,
                tuesday,
                wednesday,
                thursday,
                friday,
                saturday,
                sunday);
        // The narrowing cast keeps only the low 8 bits, so minutes 30 becomes 0x1E.
        freqBytes[1] = (byte) minutes;
        freqBytes[2] = (byte) hour;
        return BinaryHelper.fromBytesToHex(freqBytes);
    }
}
