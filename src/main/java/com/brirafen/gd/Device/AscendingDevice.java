/*
 * Orders devices by average RSSI with the highest first, because the second argument is compared
 * against the first.
 */
package com.brirafen.gd.Device;

import java.util.Comparator;

class AscendingDevice implements Comparator<Device> {
    public int compare(Device device1, Device device2) {
        return device2.getAvgRssi().compareTo(device1.getAvgRssi());
    }
}
