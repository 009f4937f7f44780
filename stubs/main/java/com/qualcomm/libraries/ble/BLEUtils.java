/*
 * Replacement for the Qualcomm BLE library's log helpers (not served by any registry), written from the app's callers.
 */
package com.qualcomm.libraries.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public class BLEUtils {

    public static String getBondStateName(int state) {
        switch (state) {
            case BluetoothDevice.BOND_NONE: return "BOND_NONE";
            case BluetoothDevice.BOND_BONDING: return "BOND_BONDING";
            case BluetoothDevice.BOND_BONDED: return "BOND_BONDED";
            default: return "UNKNOWN (" + state + ")";
        }
    }

    public static String getGattStatusName(int status, boolean withCode) {
        String name = status == BluetoothGatt.GATT_SUCCESS ? "GATT_SUCCESS" : "GATT_ERROR";
        return withCode ? name + " (" + status + ")" : name;
    }
}
