/*
 * Replacement for the Qualcomm GAIA library's packet (not served by any registry), written from the app's callers:
 * a GAIA packet over BLE, vendor id (2 bytes), command id (2 bytes) and payload. An acknowledgement carries the
 * command id with ACKNOWLEDGMENT_MASK set and its status in the first payload byte.
 */
package com.qualcomm.libraries.gaia.packets;

import java.util.Arrays;

public class GaiaPacket {

    public static final int ACKNOWLEDGMENT_MASK = 0x8000;
    public static final int SUCCESS = 0;

    private final int vendor;
    private final int command;
    private final byte[] payload;

    public GaiaPacket(int vendor, int command, byte[] payload) {
        this.vendor = vendor;
        this.command = command;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public GaiaPacket(byte[] bytes) {
        this(((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF), ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF),
                Arrays.copyOfRange(bytes, 4, bytes.length));
    }

    public int getVendor() {
        return vendor;
    }

    /** The command id without the acknowledgement bit. */
    public int getCommand() {
        return command & ~ACKNOWLEDGMENT_MASK;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean isAcknowledgement() {
        return (command & ACKNOWLEDGMENT_MASK) != 0;
    }

    public int getStatus() {
        return payload.length > 0 ? payload[0] & 0xFF : SUCCESS;
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[4 + payload.length];
        bytes[0] = (byte) (vendor >> 8);
        bytes[1] = (byte) vendor;
        bytes[2] = (byte) (command >> 8);
        bytes[3] = (byte) command;
        System.arraycopy(payload, 0, bytes, 4, payload.length);
        return bytes;
    }
}
