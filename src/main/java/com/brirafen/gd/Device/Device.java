/*
 * Tracks one Bluetooth device and the RSSI readings collected for it. Each reading is added to a
 * list, and a truncated integer average is kept up to date. DeviceManager looks devices up by
 * their id and ranks them by that average.
 */
package com.brirafen.gd.Device;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;

public class Device implements Cloneable {
    private BluetoothDevice device;
    private String deviceId;
    /**
     * Stays null until InsertRssi runs for the first time. Callers that compare or unbox it need
     * at least one reading first.
     */
    private Integer mAvgRssi;
    /**
     * Used as the lock for every read and write of the readings. After each insert it is left
     * sorted in ascending order.
     */
    private ArrayList<Integer> mRssiArray = new ArrayList<>();

    public Device(BluetoothDevice device) {
        this.device = device;
        // Set to the hardware address. DeviceManager compares it without regard to case.
        this.deviceId =device.getAddress();
    }

    public BluetoothDevice getBleDevice() {
        return device;
    }

    public void setBleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Integer getAvgRssi() {
        return mAvgRssi;
    }

    public void setAvgRssi(Integer mAvgRssi) {
        this.mAvgRssi = mAvgRssi;
    }

    public ArrayList<Integer> getRssiArray() {
        return mRssiArray;
    }

    /**
     * The average is computed after the append, so it includes the new reading. Sorting afterwards
     * does not change the sum, so the order of these two steps only affects what getRssiArray
     * exposes.
     */
    public void InsertRssi(Integer rssi) {
        /*
         * At first, insert new rssi value for bluetooth device.
         * before sorting, appending (insert) should be first.
         */
        synchronized (mRssiArray) {
            mRssiArray.add(rssi);
        }

        mAvgRssi = CalculateAvgRssi();

        /* After insert RSSI, sort the rssi values. */
        synchronized (mRssiArray) {
            Collections.sort(mRssiArray);
        }
    }

    public Integer CalculateAvgRssi() {
        synchronized (mRssiArray) {
            Integer sum, avg;
            // An empty list gives 0, not null.
            if (mRssiArray == null || mRssiArray.isEmpty()) {
                avg = 0;
                return avg;
            }

            sum = 0;
            for (Integer mInteger : mRssiArray) {
                sum = sum + mInteger;
            }

            // Integer division truncates toward zero. For example, readings -61 and -62 sum to
            // -123, and -123 / 2 gives -61.
            avg = sum / mRssiArray.size();
            return avg;
        }
    }
}
