/*
 * Replacement for the Qualcomm GAIA library's packet manager (not served by any registry), written from the app's
 * callers (LightStickManager, GaiaUpgradeManager): it turns received bytes into GaiaPackets and hands them to the
 * subclass, and sends packets through the subclass. sendLightStickPacket is the light stick's own channel.
 */
package com.qualcomm.libraries.gaia;

import com.qualcomm.libraries.gaia.packets.GaiaPacket;

public abstract class GaiaManager {

    public static final int VENDOR = 0x000A;

    private final int mTransport;

    protected GaiaManager(int transport) {
        mTransport = transport;
    }

    public int getTransport() {
        return mTransport;
    }

    public void onReceiveGAIAPacket(byte[] data) {
        if (data == null || data.length < 4) {
            return;
        }
        GaiaPacket packet = new GaiaPacket(data);
        if (!packet.isAcknowledgement()) {
            manageReceivedPacket(packet);
        } else if (packet.getStatus() == GaiaPacket.SUCCESS) {
            receiveSuccessfulAcknowledgement(packet);
        } else {
            receiveUnsuccessfulAcknowledgement(packet);
        }
    }

    /** Sends a command of this manager's vendor; false when it could not be sent. */
    protected boolean createRequest(int command, byte[] payload) {
        GaiaPacket packet = new GaiaPacket(VENDOR, command, payload);
        boolean sent = sendGAIAPacket(packet.getBytes());
        if (!sent) {
            onSendingFailed(packet);
        }
        return sent;
    }

    /** Acknowledges a command the device sent. */
    protected boolean createAcknowledgmentRequest(GaiaPacket packet, int status) {
        return sendGAIAPacket(new GaiaPacket(packet.getVendor(), packet.getCommand() | GaiaPacket.ACKNOWLEDGMENT_MASK,
                new byte[]{(byte) status}).getBytes());
    }

    public void reset() {
    }

    protected abstract boolean sendGAIAPacket(byte[] packet);

    protected abstract boolean sendLightStickPacket(byte[] packet);

    protected abstract void receiveSuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void onSendingFailed(GaiaPacket packet);

    protected abstract void hasNotReceivedAcknowledgementPacket(GaiaPacket packet);

    protected abstract boolean manageReceivedPacket(GaiaPacket packet);
}
