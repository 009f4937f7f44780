package com.brirafen.gd.gaiaotau.rwcp;

import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Reliable Write Command Protocol: upgrade packets go to the GAIA data endpoint as segments
 * written without response, each acknowledged by the device through a notification. A segment is
 * one header byte, (type &lt;&lt; 6) | sequence number, then the data. The host sends DATA
 * segments; the device answers ACK with the number of the last segment it received in order, or
 * GAP with the number of the last one it has, after which the unacknowledged segments go again.
 * At most WINDOW segments are unacknowledged at a time.
 */
public class RWCPManager {

    public interface RWCPListener {
        boolean sendRWCPSegment(byte[] segment);

        void onTransferFailed();

        void onTransferFinished();

        void onTransferProgress(int acknowledgedPackets);
    }

    public static final int TYPE_DATA = 0;
    public static final int TYPE_ACK = 1;
    public static final int TYPE_GAP = 2;
    private static final int SEQUENCE_SPACE = 64;
    private static final int WINDOW = 15;
    private static final String TAG = "RWCPManager";

    private final RWCPListener mListener;
    private final LinkedList<byte[]> mPending = new LinkedList<>();
    private final LinkedList<byte[]> mUnacknowledged = new LinkedList<>();
    private int mNextSequence = 0;
    private boolean mShowDebugLogs = false;

    public RWCPManager(RWCPListener listener) {
        mListener = listener;
    }

    public void showDebugLogs(boolean show) {
        mShowDebugLogs = show;
    }

    public boolean isInProgress() {
        return !mPending.isEmpty() || !mUnacknowledged.isEmpty();
    }

    public void cancelTransfer() {
        mPending.clear();
        mUnacknowledged.clear();
        mNextSequence = 0;
    }

    public boolean sendData(byte[] data) {
        mPending.add(data);
        return sendSegments();
    }

    /** Handles a segment the device notified; false when it is not one this manager knows. */
    public boolean onReceiveRWCPSegment(byte[] segment) {
        if (segment == null || segment.length < 1) {
            return false;
        }
        int type = (segment[0] & 0xFF) >> 6;
        int sequence = segment[0] & 0x3F;
        if (type != TYPE_ACK && type != TYPE_GAP) {
            return false;
        }
        int acknowledged = 0;
        while (!mUnacknowledged.isEmpty() && contains(sequence)) {
            mUnacknowledged.removeFirst();
            acknowledged++;
        }
        if (mShowDebugLogs) {
            Log.d(TAG, "segment " + sequence + " type " + type + ": " + acknowledged + " acknowledged");
        }
        if (acknowledged > 0) {
            mListener.onTransferProgress(acknowledged);
        }
        if (type == TYPE_GAP) {
            for (int i = mUnacknowledged.size() - 1; i >= 0; i--) {
                mPending.addFirst(Arrays.copyOfRange(mUnacknowledged.get(i), 1, mUnacknowledged.get(i).length));
            }
            mNextSequence = (sequence + 1) % SEQUENCE_SPACE;
            mUnacknowledged.clear();
        }
        if (!isInProgress()) {
            mListener.onTransferFinished();
            return true;
        }
        return sendSegments();
    }

    /** Whether the oldest unacknowledged segment lies at or before the given sequence number. */
    private boolean contains(int sequence) {
        int first = mUnacknowledged.getFirst()[0] & 0x3F;
        return (sequence - first + SEQUENCE_SPACE) % SEQUENCE_SPACE < mUnacknowledged.size();
    }

    private boolean sendSegments() {
        while (!mPending.isEmpty() && mUnacknowledged.size() < WINDOW) {
            byte[] data = mPending.removeFirst();
            byte[] segment = new byte[data.length + 1];
            segment[0] = (byte) ((TYPE_DATA << 6) | mNextSequence);
            System.arraycopy(data, 0, segment, 1, data.length);
            mNextSequence = (mNextSequence + 1) % SEQUENCE_SPACE;
            mUnacknowledged.add(segment);
            if (!mListener.sendRWCPSegment(segment)) {
                cancelTransfer();
                mListener.onTransferFailed();
                return false;
            }
        }
        return true;
    }
}
