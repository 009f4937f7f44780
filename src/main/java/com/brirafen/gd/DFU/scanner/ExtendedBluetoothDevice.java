/*
 * Pairs a BluetoothDevice with a display name, a signal strength and a bond flag, built either
 * from a scan result or from a device already bonded.
 */
package com.brirafen.gd.DFU.scanner;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ExtendedBluetoothDevice {
    public final BluetoothDevice device;
    @SuppressWarnings("NullableProblems") // has to be null if missing
    public String name;
    public int rssi;
    public boolean isBonded;

    /**
     * Marker RSSI for bonded devices, which carry no signal reading.
     */
    static final int NO_RSSI = -1000;

    public ExtendedBluetoothDevice(@NonNull final ScanResult scanResult) {
        device = scanResult.getDevice();
        // The name comes from the advertised scan record and stays null when the result has no
        // record.
        name = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
        rssi = scanResult.getRssi();
        isBonded = false;
    }

    public ExtendedBluetoothDevice(@NonNull final BluetoothDevice device) {
        this.device = device;
        name = device.getName();
        rssi = NO_RSSI;
        isBonded = true;
    }

    public boolean matches(@NonNull final ScanResult scanResult) {
        // Compares addresses only, so results from one device still match when their name or
        // signal differs.
        return device.getAddress().equals(scanResult.getDevice().getAddress());
    }
}
