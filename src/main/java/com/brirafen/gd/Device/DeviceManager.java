/*
 * Keeps a process-wide registry of scanned Bluetooth devices. It merges repeated sightings of one
 * address into a single Device, and each sighting adds an RSSI reading to it. getBestDevice ranks
 * devices by average RSSI and prunes weak ones that have few samples. It then returns the
 * strongest device that remains. Access to the device list is guarded by synchronizing on the list
 * itself.
 */
package com.brirafen.gd.Device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class DeviceManager {
    /**
     * Null until initialize is called. getInstance returns null before that.
     */
    private static DeviceManager mInstance;

    private ArrayList<Device> mScanDevices = new ArrayList<>();
    private HashSet<String> mScanAddress = new HashSet<>();

    static public void initialize(Context context) {
        if (mInstance == null)
            mInstance = new DeviceManager();
    }

    static public DeviceManager getInstance() {
        return mInstance;
    }

    /**
     * Finds the device by address or creates and registers it, then records the reading. The
     * lookup and the add use separate locked sections.
     */
    public void insertDevice(BluetoothDevice bluetoothDevice, Integer rssi) {
        Log.d("DeviceManager", "InsertDevice : " + bluetoothDevice.getAddress());
        Device mDevice = findDeviceWithDeviceId(bluetoothDevice.getAddress());
        if (mDevice == null) {
            mDevice = new Device(bluetoothDevice);
            synchronized (mScanDevices) {
                mScanDevices.add(mDevice);
            }
        }

        mDevice.InsertRssi(rssi);
    }

    public Device findDeviceWithDeviceId(String deviceId) {
        Log.d("DeviceManager", "findDeviceWithDeviceId");
        synchronized (mScanDevices) {
            for (int i = 0; i < mScanDevices.size(); i++) {
                Device mDevice = mScanDevices.get(i);

                // Matching ignores case, so addresses that differ only in letter case map to the
                // same Device.
                if (mDevice.getDeviceId().compareToIgnoreCase(deviceId) == 0)
                    return mDevice;
            }
            return null;
        }
    }

    public void deleteDevice(Device mDevice) {
        synchronized (mScanDevices) {
            mScanDevices.remove(mDevice);
        }
    }

    public void deleteAll() {
        synchronized (mScanDevices) {
            mScanDevices.clear();
        }
    }

    /**
     * Averages the per-device averages, giving each device equal weight whatever its sample count.
     * The result is truncated by integer division, and an empty list yields 0.
     */
    public int calculateAvgRssiOfAllDevices() {
        Log.d("DeviceManager", "calculateAvgRssiOfAllDevices");
        Integer avg, rssi;
        rssi = 0;
        avg = 0;

        synchronized (mScanDevices) {
            for (int i = 0; i < mScanDevices.size(); i++) {
                Device mDevice = mScanDevices.get(i);
                Integer thisrssi = mDevice.getAvgRssi();
                rssi = rssi + thisrssi;
            }

            if (mScanDevices.size() > 0)
                avg = rssi / mScanDevices.size();
            else
                avg = rssi;
        }

        return avg;
    }

    /**
     * Steps: sort strongest first, take a snapshot, and compute the overall mean. Then drop
     * devices that have under 10 samples and sit below that mean, and return the strongest
     * remaining device, or null. Example: averages of -50 with 5 samples, -70 with 3 and -60 with
     * 12 give a mean of -60. The -70 device is dropped, -60 stays because it has 12 samples, and
     * -50 is returned. Removals change the shared list permanently.
     */
    public Device getBestDevice() {
        ArrayList<Device> mAvailable = new ArrayList<>();
        synchronized (mScanDevices) {
            Log.d("DeviceManager", "getBestDevice : " + mScanDevices.toString());
            Collections.sort(mScanDevices, new AscendingDevice());
            // Iterating over this copy lets the loop remove entries from mScanDevices without a
            // ConcurrentModificationException.
            mAvailable.addAll(mScanDevices);
        }

        Integer mAvgRssi = calculateAvgRssiOfAllDevices();
        for (Device mDevice : mAvailable) {
            if (mDevice.getRssiArray().size() < 10 && mDevice.getAvgRssi() < mAvgRssi) {
                Log.d("SkipDevice", mDevice.getAvgRssi().toString());
                synchronized (mScanDevices) {
                    mScanDevices.remove(mDevice);
                }
            }
        }
        mAvailable.clear();

        Device mDevice;
        synchronized (mScanDevices) {
            if (mScanDevices.size() > 0) {
                // Sorts again because other threads may have changed the list while the lock was
                // released.
                Collections.sort(mScanDevices, new AscendingDevice());
                mDevice = mScanDevices.get(0);
                Log.d("BestDevice", mDevice.getAvgRssi().toString());

            } else
                mDevice = null;
        }

        return mDevice;
    }
}
