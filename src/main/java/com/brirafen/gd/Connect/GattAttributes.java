package com.brirafen.gd.Connect;

/** GATT attribute UUIDs of the Bluetooth SIG that the legacy BLEService uses. */
public class GattAttributes {
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}
