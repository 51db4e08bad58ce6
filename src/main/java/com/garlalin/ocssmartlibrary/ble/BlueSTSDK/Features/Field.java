/*
 * Holds the name, unit, type and min/max bounds of one value in a Feature sample; every field is
 * fixed at construction, and nothing here reads them back.
 */
package com.garlalin.ocssmartlibrary.ble.BlueSTSDK.Features;

/**
 * Describes one value inside a feature sample.
 */
public class Field {

    public enum Type {
        UInt8
    }

    private final String name;
    private final String unit;
    private final Type type;
    private final Number max;
    private final Number min;

    public Field(String name, String unit, Type type, Number max, Number min) {
        this.name = name;
        this.unit = unit;
        this.type = type;
        this.max = max;
        this.min = min;
    }
}
