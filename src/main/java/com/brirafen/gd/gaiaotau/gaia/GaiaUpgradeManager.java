/*
 * Runs a firmware upgrade of the stick over GAIA and reports every outcome to one listener.
 * startUpgrade loads the whole file into mFile and sends UPGRADE_CONNECT. When that request is
 * acknowledged, receiveSuccessfulAcknowledgement sends SYNC_REQ with the file length, so
 * startUpgrade must come first. After that, the stick's UPGRADE_EVENT packets arrive through
 * manageReceivedPacket and are handled by onUpgradeMessage: DATA_REQ makes sendData slice mFile
 * into chunks, and TRANSFER_COMPLETE_IND and COMMIT_REQ go to the owner, who answers through
 * sendConfirmation. Packets leave only through the listener's sendGAIAPacket, and mIsUpdating
 * gates the event handling, abort and failure reports.
 */
package com.brirafen.gd.gaiaotau.gaia;

import android.util.Log;

import com.qualcomm.libraries.gaia.GaiaManager;
import com.qualcomm.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The GAIA upgrade client of a 1020 stick. Commands (vendor GaiaManager.VENDOR), each acknowledged:
 * REGISTER_UPGRADE asks whether the stick takes upgrades, GET/SET_DATA_ENDPOINT_MODE read and set
 * RWCP, UPGRADE_CONNECT and UPGRADE_DISCONNECT open and close an upgrade, UPGRADE_CONTROL carries an
 * upgrade message to the stick. The stick's upgrade messages come as UPGRADE_EVENT.
 *
 * An upgrade message is an opcode and its data. The host sends SYNC_REQ (file length, 4 bytes),
 * START_REQ, DATA (last flag, bytes), TRANSFER_COMPLETE_RES and COMMIT_CFM (0 go on, 1 abort) and
 * ABORT_REQ. The stick answers SYNC_CFM (resume point), START_CFM (status), DATA_REQ (offset and
 * length, 4 bytes each), TRANSFER_COMPLETE_IND, COMMIT_REQ, COMPLETE_IND, ERROR_IND (code) and
 * ABORT_CFM.
 */
public class GaiaUpgradeManager extends GaiaManager {

    /**
     * Callbacks to the owner of this manager; sendGAIAPacket is the only path by which packets
     * leave it.
     */
    public interface GaiaManagerListener {
        void onResumePointChanged(int step);

        void onUpgradeError(UpgradeError error);

        void onUploadProgress(UploadProgress progress);

        /**
         * Returning false counts as a sending failure. The flag is true only for DATA upgrade
         * messages and false for the requests and acknowledgements GaiaManager builds.
         */
        boolean sendGAIAPacket(byte[] packet, boolean acknowledged);

        void onUpgradeFinish();

        /**
         * The type is CONFIRMATION_TRANSFER_COMPLETE or CONFIRMATION_COMMIT, and the owner answers
         * with sendConfirmation using the same type.
         */
        void askConfirmationFor(int type);

        void onUpgradeSupported(boolean isSupported);

        /**
         * hasChanged is true when the mode the stick reports after SET_DATA_ENDPOINT_MODE differs
         * from the cached mIsRWCPEnabled.
         */
        void onRWCPEnabled(boolean hasChanged);

        void onRWCPNotSupported();
    }

    /**
     * Command ids passed to createRequest. Acknowledgements are dispatched on these same ids in
     * the two receive methods.
     */
    public static final int COMMAND_REGISTER_UPGRADE = 0x4001;
    public static final int COMMAND_UPGRADE_EVENT = 0x4003;
    public static final int COMMAND_SET_DATA_ENDPOINT_MODE = 0x02A0;
    public static final int COMMAND_GET_DATA_ENDPOINT_MODE = 0x02A1;
    public static final int COMMAND_UPGRADE_CONNECT = 0x0640;
    public static final int COMMAND_UPGRADE_DISCONNECT = 0x0641;
    public static final int COMMAND_UPGRADE_CONTROL = 0x0642;

    /**
     * Upgrade opcodes, carried as the first byte of an UPGRADE_CONTROL or UPGRADE_EVENT payload;
     * every stick-to-host opcode has the high bit set.
     */
    public static final int SYNC_REQ = 0x01;
    public static final int START_REQ = 0x02;
    public static final int DATA = 0x03;
    public static final int TRANSFER_COMPLETE_RES = 0x04;
    public static final int COMMIT_CFM = 0x05;
    public static final int ABORT_REQ = 0x06;
    public static final int SYNC_CFM = 0x81;
    public static final int START_CFM = 0x82;
    public static final int DATA_REQ = 0x83;
    public static final int TRANSFER_COMPLETE_IND = 0x84;
    public static final int COMMIT_REQ = 0x85;
    public static final int COMPLETE_IND = 0x86;
    public static final int ERROR_IND = 0x87;
    public static final int ABORT_CFM = 0x88;

    /** What askConfirmationFor asks. */
    public static final int CONFIRMATION_TRANSFER_COMPLETE = 1;
    public static final int CONFIRMATION_COMMIT = 2;

    private static final String TAG = "GaiaUpgradeManager";

    private final GaiaManagerListener mListener;
    /**
     * The whole upgrade file, held in memory from startUpgrade until stopUpgrade or reset set it
     * back to null.
     */
    private byte[] mFile;
    private boolean mIsUpdating = false;
    private boolean mIsRWCPEnabled = false;
    private int mResumePoint = ResumePoints.DATA_TRANSFER;
    /**
     * The number of file bytes carried by each DATA message; setPacketMaximumSize replaces it.
     */
    private int mMaximumPayload = 16;
    /**
     * The end offset of the last chunk sent, not a running total, so a range the stick asks for
     * again can move it backwards.
     */
    private int mBytesSent = 0;

    public GaiaUpgradeManager(GaiaManagerListener listener) {
        super(0);
        mListener = listener;
    }

    public boolean isUpdating() {
        return mIsUpdating;
    }

    public int getResumePoint() {
        return mResumePoint;
    }

    public boolean isRWCPEnabled() {
        return mIsRWCPEnabled;
    }

    public void setPacketMaximumSize(int size) {
        // Example: a size of 23 gives 17-byte chunks. A size of 6 or less clamps to 1, so chunks
        // are never empty and the loop in sendData always advances.
        mMaximumPayload = Math.max(1, size - 6);
    }

    /** The GAIA response notifications are on: asks whether the stick takes upgrades. */
    public void onGAIAConnectionReady() {
        // The outcome reaches the owner as onUpgradeSupported(true) on a successful
        // acknowledgement and (false) on a failed one.
        createRequest(COMMAND_REGISTER_UPGRADE, null);
    }

    public void getRWCPStatus() {
        createRequest(COMMAND_GET_DATA_ENDPOINT_MODE, null);
    }

    public void setRWCPMode(boolean enabled) {
        // The resulting mode is not assumed here; it is read back from the acknowledgement's
        // payload.
        createRequest(COMMAND_SET_DATA_ENDPOINT_MODE, new byte[]{(byte) (enabled ? 1 : 0)});
    }

    public void onRWCPNotSupported() {
        // Only the cached flag changes; the listener is not called from here.
        mIsRWCPEnabled = false;
    }

    public void startUpgrade(File file) {
        try {
            mFile = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // On a read failure nothing else changes and no request is sent.
            mListener.onUpgradeError(new UpgradeError(UpgradeError.FILE_ERROR, 0));
            return;
        }
        mIsUpdating = true;
        mBytesSent = 0;
        // The successful acknowledgement of this request triggers SYNC_REQ, which opens the
        // exchange.
        createRequest(COMMAND_UPGRADE_CONNECT, null);
    }

    public void abortUpgrade() {
        if (mIsUpdating) {
            // Nothing is cleared here; the upgrade stops only when the stick answers ABORT_CFM.
            sendUpgradeMessage(ABORT_REQ, new byte[0]);
        }
    }

    public void sendConfirmation(int type, boolean confirmation) {
        // A confirmation of true becomes 0 (go on) and false becomes 1 (abort), matching the
        // COMMIT_CFM encoding.
        byte[] action = {(byte) (confirmation ? 0 : 1)};
        if (type == CONFIRMATION_TRANSFER_COMPLETE) {
            sendUpgradeMessage(TRANSFER_COMPLETE_RES, action);
        } else if (type == CONFIRMATION_COMMIT) {
            sendUpgradeMessage(COMMIT_CFM, action);
        }
        if (!confirmation) {
            // On a refusal the upgrade is stopped at once, without waiting for any answer from the
            // stick.
            stopUpgrade();
        }
    }

    /** The RWCP transfer of the data sent so far has been acknowledged. */
    public void onTransferFinished() {
        Log.i(TAG, "RWCP transfer finished, " + mBytesSent + " bytes");
    }

    @Override
    public void reset() {
        // Unlike stopUpgrade, this sends no UPGRADE_DISCONNECT and leaves mResumePoint and
        // mMaximumPayload as they are.
        mIsUpdating = false;
        mIsRWCPEnabled = false;
        mFile = null;
        mBytesSent = 0;
    }

    private void stopUpgrade() {
        mIsUpdating = false;
        mFile = null;
        // mBytesSent and mResumePoint are kept after this call.
        createRequest(COMMAND_UPGRADE_DISCONNECT, null);
    }

    private void sendUpgradeMessage(int opcode, byte[] data) {
        // The payload is the opcode byte followed by the data; for example, ABORT_REQ with empty
        // data becomes the single byte 0x06.
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) opcode;
        System.arraycopy(data, 0, payload, 1, data.length);
        GaiaPacket packet = new GaiaPacket(VENDOR, COMMAND_UPGRADE_CONTROL, payload);
        if (!mListener.sendGAIAPacket(packet.getBytes(), opcode == DATA)) {
            onSendingFailed(packet);
        }
    }

    private void sendData(int offset, int length) {
        // The requested range is clipped at the end of the file, so an offset at or past the file
        // length sends nothing. Example with a 40-byte file, 16-byte chunks and a request for
        // offset 0 and length 100: the chunks are 0–16, 16–32 and 32–40, progress goes 40%, 80%,
        // 100%, and only the last chunk has the last flag set.
        int end = Math.min(mFile.length, offset + length);
        for (int start = offset; start < end; start += mMaximumPayload) {
            int stop = Math.min(end, start + mMaximumPayload);
            byte[] data = new byte[stop - start + 1];
            // The last flag depends only on whether the chunk reaches the end of the file, so a
            // repeated request for the tail sets it again.
            data[0] = (byte) (stop == mFile.length ? 1 : 0);
            System.arraycopy(mFile, start, data, 1, stop - start);
            sendUpgradeMessage(DATA, data);
            mBytesSent = stop;
            mListener.onUploadProgress(new UploadProgress(mBytesSent * 100.0 / mFile.length));
        }
    }

    /**
     * The data argument is the event payload with the opcode byte removed.
     */
    private void onUpgradeMessage(int opcode, byte[] data) {
        switch (opcode) {
            case SYNC_CFM:
                // data[0] is taken as a signed byte. START_REQ follows immediately, without
                // waiting for the owner.
                mResumePoint = data.length > 0 ? data[0] : ResumePoints.DATA_TRANSFER;
                mListener.onResumePointChanged(mResumePoint);
                sendUpgradeMessage(START_REQ, new byte[0]);
                break;
            case START_CFM:
                // A status of zero, or an empty payload, means the host simply waits for DATA_REQ.
                if (data.length > 0 && data[0] != 0) {
                    mListener.onUpgradeError(new UpgradeError(UpgradeError.DEVICE_ERROR, data[0]));
                    stopUpgrade();
                }
                break;
            case DATA_REQ:
                // The data must hold a big-endian offset and a big-endian length, 4 bytes each. A
                // shorter payload is reported as an error and nothing is sent.
                if (data.length < 8) {
                    mListener.onUpgradeError(new UpgradeError(UpgradeError.WRONG_DATA_PARAMETER, 0));
                    break;
                }
                sendData(readInt(data, 0), readInt(data, 4));
                break;
            case TRANSFER_COMPLETE_IND:
                mResumePoint = ResumePoints.TRANSFER_COMPLETE;
                mListener.onResumePointChanged(mResumePoint);
                mListener.askConfirmationFor(CONFIRMATION_TRANSFER_COMPLETE);
                break;
            case COMMIT_REQ:
                mResumePoint = ResumePoints.COMMIT;
                mListener.onResumePointChanged(mResumePoint);
                mListener.askConfirmationFor(CONFIRMATION_COMMIT);
                break;
            case COMPLETE_IND:
                // stopUpgrade runs first, so isUpdating() already returns false when
                // onUpgradeFinish is called.
                stopUpgrade();
                mListener.onUpgradeFinish();
                break;
            case ERROR_IND:
                // This code is masked to an unsigned value, while START_CFM passes the byte
                // signed: for 0x90, this reports 144 where START_CFM would report -112.
                mListener.onUpgradeError(new UpgradeError(UpgradeError.DEVICE_ERROR, data.length > 0 ? data[0] & 0xFF : 0));
                stopUpgrade();
                break;
            case ABORT_CFM:
                stopUpgrade();
                break;
            default:
                // An unknown opcode has already been acknowledged by manageReceivedPacket; it is
                // only logged.
                Log.w(TAG, "unknown upgrade message " + opcode);
        }
    }

    private static int readInt(byte[] data, int offset) {
        // Reads four bytes big-endian, masking each to stop sign extension. Example: 00 00 01 00
        // gives 256.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    @Override
    protected boolean sendGAIAPacket(byte[] packet) {
        // Requests and acknowledgements built by GaiaManager go out with the flag set to false.
        return mListener.sendGAIAPacket(packet, false);
    }

    @Override
    protected boolean sendLightStickPacket(byte[] packet) {
        return false;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket packet) {
        switch (packet.getCommand()) {
            case COMMAND_REGISTER_UPGRADE:
                mListener.onUpgradeSupported(true);
                break;
            case COMMAND_GET_DATA_ENDPOINT_MODE:
                // The mode is byte 1 of the payload, where 1 means enabled; a shorter payload
                // reads as disabled. No callback is made for GET.
                mIsRWCPEnabled = packet.getPayload().length > 1 && packet.getPayload()[1] == 1;
                break;
            case COMMAND_SET_DATA_ENDPOINT_MODE:
                boolean enabled = packet.getPayload().length > 1 && packet.getPayload()[1] == 1;
                // changed is compared against the cached value before that value is overwritten.
                boolean changed = enabled != mIsRWCPEnabled;
                mIsRWCPEnabled = enabled;
                mListener.onRWCPEnabled(changed);
                break;
            case COMMAND_UPGRADE_CONNECT:
                byte[] length = new byte[4];
                for (int i = 0; i < 4; i++) {
                    // Writes the file length big-endian; for example, 70000 (0x00011170) becomes
                    // 00 01 11 70. mFile must already be set by startUpgrade.
                    length[i] = (byte) (mFile.length >> (24 - 8 * i));
                }
                sendUpgradeMessage(SYNC_REQ, length);
                break;
            default:
                break;
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket packet) {
        switch (packet.getCommand()) {
            case COMMAND_REGISTER_UPGRADE:
                mListener.onUpgradeSupported(false);
                break;
            case COMMAND_GET_DATA_ENDPOINT_MODE:
            // A failure of either endpoint command means the stick has no RWCP, and the owner is
            // told so.
            case COMMAND_SET_DATA_ENDPOINT_MODE:
                mIsRWCPEnabled = false;
                mListener.onRWCPNotSupported();
                break;
            case COMMAND_UPGRADE_CONNECT:
            case COMMAND_UPGRADE_CONTROL:
                // Failures are reported only during an upgrade, and stopUpgrade then also sends
                // UPGRADE_DISCONNECT.
                if (mIsUpdating) {
                    mListener.onUpgradeError(new UpgradeError(UpgradeError.DEVICE_ERROR, packet.getStatus()));
                    stopUpgrade();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSendingFailed(GaiaPacket packet) {
        if (mIsUpdating) {
            mListener.onUpgradeError(new UpgradeError(UpgradeError.DEVICE_ERROR, -1));
            // The failure is reported once, because mIsUpdating is cleared. mFile is kept and no
            // disconnect is sent.
            mIsUpdating = false;
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket packet) {
        // A missing acknowledgement is handled the same way as a failed send.
        onSendingFailed(packet);
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket packet) {
        byte[] payload = packet.getPayload();
        // Returns false for commands other than UPGRADE_EVENT, for an empty payload, or when no
        // upgrade is running.
        if (packet.getCommand() != COMMAND_UPGRADE_EVENT || payload.length < 1 || !mIsUpdating) {
            return false;
        }
        // The event is acknowledged with SUCCESS before it is handled, whatever its opcode turns
        // out to be.
        createAcknowledgmentRequest(packet, GaiaPacket.SUCCESS);
        // The mask makes opcodes from 0x80 upward match the constants; without it, 0x81 would
        // arrive as -127.
        onUpgradeMessage(payload[0] & 0xFF, Arrays.copyOfRange(payload, 1, payload.length));
        return true;
    }
}
