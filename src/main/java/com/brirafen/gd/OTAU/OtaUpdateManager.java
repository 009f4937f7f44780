/*
 * Runs an over-the-air update of the stick over a single GATT link, one Bluetooth operation at a
 * time. Each public request method wraps a read or write in a Request with a numeric id and queues
 * it. runNextRequest starts the head of the queue only while nothing is in flight, and each GATT
 * callback finishes the current request, posts its outcome with that id to OtaMessageHandler, then
 * starts the next. Service discovery queues the VERSION read, and transfer-control notifications
 * are posted outside the queue. The static State holds the connection, OTA and CS-block progress
 * shared with the handler, while the image, its sent-chunk count and the CS keys read from the
 * stick live here.
 */
package com.brirafen.gd.OTAU;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Over-the-air update of a 1010 stick. It talks to the stick's OTA service over its own GATT
 * link and posts each outcome to OtaMessageHandler, which turns it into State changes and
 * IOtaMessageListener calls: what 4 a value read (Bundle CLIENTREQUESTID, CVALUE), what 5 a
 * request that failed, what 11 a request done, what 15 no OTA service.
 *
 * The OTA service: VERSION (read) the OTA protocol version; CS_BLOCK (write: key id, 2 bytes
 * little-endian, then length) selects the CS block that DATA_TRANSFER then reads; DATA_TRANSFER
 * also takes the image chunks and the challenge response; CURRENT_APP (write) the application to
 * boot; OTA_MODE (write 1) restarts the stick in its bootloader; TRANSFER_CONTROL (write 1 in
 * progress, 2 paused, 3 complete, 4 aborted; notifies the stick's status); BOOTLOADER_VERSION and
 * SOFTWARE_VERSION (read).
 */
public class OtaUpdateManager {

    public static final String USER_KEYS_CONFIGURATION = "/sdcard/CSR/userkeys.txt";

    public static final UUID SERVICE = UUID.fromString("0000b010-d102-11e1-9b23-00025b00a5a5");
    public static final UUID VERSION = UUID.fromString("0000b011-d102-11e1-9b23-00025b00a5a5");
    public static final UUID CS_BLOCK = UUID.fromString("0000b012-d102-11e1-9b23-00025b00a5a5");
    public static final UUID DATA_TRANSFER = UUID.fromString("0000b013-d102-11e1-9b23-00025b00a5a5");
    public static final UUID CURRENT_APP = UUID.fromString("0000b014-d102-11e1-9b23-00025b00a5a5");
    public static final UUID TRANSFER_CONTROL = UUID.fromString("0000b015-d102-11e1-9b23-00025b00a5a5");
    public static final UUID OTA_MODE = UUID.fromString("0000b016-d102-11e1-9b23-00025b00a5a5");
    public static final UUID BOOTLOADER_VERSION = UUID.fromString("0000b017-d102-11e1-9b23-00025b00a5a5");
    public static final UUID SOFTWARE_VERSION = UUID.fromString("0000b018-d102-11e1-9b23-00025b00a5a5");
    /**
     * The standard Client Characteristic Configuration descriptor. start routes a Request with
     * this uuid to the descriptor of TRANSFER_CONTROL, not to a characteristic.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int TRANSFER_IN_PROGRESS = 1;
    public static final int TRANSFER_PAUSED = 2;
    public static final int TRANSFER_COMPLETE = 3;
    public static final int TRANSFER_ABORTED = 4;

    /**
     * Image bytes per DATA_TRANSFER write. For example, a 45-byte image goes as 20, 20 and 5
     * bytes, three chunks in all.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * Byte length of each CS block, indexed by the ordinal of State.ReadCsBlockState. Its entries
     * must follow that enum's order and cover each of its states.
     */
    private static final int[] CS_BLOCK_LENGTHS = {2, 6, 2, 16, 16};

    /**
     * Created by initialize and kept for the process; getInstance returns null until initialize
     * has run.
     */
    private static OtaUpdateManager sInstance;

    /** One GATT operation: its request id, and how to start it. */
    private static class Request {
        /**
         * Posted back as CLIENTREQUESTID so OtaMessageHandler can tell which operation finished or
         * failed.
         */
        final int id;
        /**
         * A characteristic of SERVICE, or CLIENT_CONFIG for the transfer-control notification
         * descriptor.
         */
        final UUID uuid;
        /**
         * Null makes start issue a read; any other value is written as is.
         */
        final byte[] value;

        Request(int id, UUID uuid, byte[] value) {
            this.id = id;
            this.uuid = uuid;
            this.value = value;
        }
    }

    /**
     * Outcomes go to this handler as Messages rather than straight to the listener, except for the
     * connection, progress and OTAU-enabled callbacks.
     */
    private final OtaMessageHandler mMessageHandler = new OtaMessageHandler("OtaUpdateManager");
    /**
     * Android's BluetoothGatt accepts one operation at a time, so requests wait here in order
     * until the running one's callback arrives.
     */
    private final Queue<Request> mRequests = new LinkedList<>();
    /**
     * The request in flight; null means the link is free and runNextRequest may start the next
     * one.
     */
    private Request mCurrent;
    private Context mContext;
    private IOtaMessageListener mListener;
    private BluetoothGatt mGatt;
    /**
     * Decides whether enableOTAMode queues the challenge read, and whether onRequestDone posts the
     * immediate ready message after OTA_MODE.
     */
    private boolean mHostValidation = false;
    /** No shared secret is provisioned in this app, so a challenge from the bootloader goes unanswered. */
    private final byte[] mSharedSecretKey = new byte[0];
    /**
     * Where each CS key sits in the image, by offset and length; setImageData walks this list.
     */
    private ArrayList<CskeyItem> mCskeyList = new ArrayList<>();
    /**
     * CS key values read from the stick. It stays empty until the caller adds some, and
     * getReadCskeyFromBootloader reports true while it is empty.
     */
    private final ArrayList<CskeyItem> mMergedCskeys = new ArrayList<>();
    private byte[] mImage;
    /**
     * Chunks acknowledged so far. The next chunk starts at mSentNum * CHUNK_SIZE, and only
     * increment advances it.
     */
    private int mSentNum = 0;

    /**
     * A second call keeps the same instance, with its queue and link, and only swaps the context
     * used by the next connect.
     */
    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new OtaUpdateManager();
        }
        sInstance.setContext(context);
    }

    public static OtaUpdateManager getInstance() {
        return sInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public IOtaMessageListener getListener() {
        return mListener;
    }

    public void destroy(Context context) {
        disconnect();
        mListener = null;
        // The context is dropped only when it is the one stored, so destroying an older screen
        // does not clear a newer screen's context.
        if (mContext == context) {
            mContext = null;
        }
    }

    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        // Resets everything a previous session left: queued and in-flight requests, merged keys,
        // the chunk count and the State machine. CS-block reads start again at the build id.
        mListener = listener;
        mRequests.clear();
        mCurrent = null;
        mMergedCskeys.clear();
        mSentNum = 0;
        State.setOtaState(State.OtaState.STATE_OTA_IDLE);
        State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
        State.setState(State.ConnectionState.STATE_CONNECTING);
        // autoConnect false asks for a direct connection. The result arrives in mGattCallback,
        // which moves State on to connected or idle.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public void disconnect() {
        if (mGatt != null) {
            // Only marks the link as disconnecting. The queue is dropped and the link closed when
            // onConnectionStateChange reports STATE_DISCONNECTED.
            State.setState(State.ConnectionState.STATE_DISCONNECTING);
            mGatt.disconnect();
        }
    }

    //===================================
    // Requests
    //===================================
    public void setHostValidation(boolean enabled) {
        mHostValidation = enabled;
    }

    public byte[] getSharedSecretKey() {
        return mSharedSecretKey;
    }

    /** The response to the bootloader's challenge, or null when there is no key to answer with. */
    public byte[] encryptData(byte[] challenge) {
        if (mSharedSecretKey.length == 0) {
            return null;
        }
        // Each challenge byte is XORed with the key byte at the same position modulo the key
        // length, so the key repeats over a longer challenge.
        byte[] response = new byte[challenge.length];
        for (int i = 0; i < challenge.length; i++) {
            response[i] = (byte) (challenge[i] ^ mSharedSecretKey[i % mSharedSecretKey.length]);
        }
        return response;
    }

    public void writeDataTransferCharacteristic(byte[] value) {
        // Id 10 marks the challenge-response write; onRequestDone also posts this id when no
        // validation is needed.
        enqueue(new Request(10, DATA_TRANSFER, value));
    }

    public void readDataTransferCharacteristic() {
        // Id 9; enableOTAMode uses this read to fetch the bootloader's challenge.
        enqueue(new Request(9, DATA_TRANSFER, null));
    }

    public void setNextReadCsBlockState() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        // A null state stays null, and readNextCsBlock treats null as every block read.
        State.setReadCsBlockState(state == null ? null : state.getNext());
    }

    /** Reads the current CS block; once all are read, the stick may go into its bootloader. */
    public void readNextCsBlock() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        // Every block has been read, so the listener is told OTAU may be enabled and nothing is
        // queued.
        if (state == null) {
            if (mListener != null) {
                mListener.onOtauEnabled(true);
            }
            return;
        }
        int id = state.valueOf();
        // Selects the block by sending the key id's low byte, its high byte, then the block
        // length. For example, id 0x0102 at ordinal 1 sends {0x02, 0x01, 6}.
        enqueue(new Request(20, CS_BLOCK, new byte[]{(byte) id, (byte) (id >> 8), (byte) CS_BLOCK_LENGTHS[state.ordinal()]}));
        // Queued right after the selection so that the DATA_TRANSFER read (id 26) returns that
        // block's bytes.
        enqueue(new Request(26, DATA_TRANSFER, null));
    }

    public void readCSKeysFromBootloaderService(int otaState, int csKeyId) {
        // An id that matches no ReadCsBlockState falls back to the first length, 2. The caller's
        // otaState becomes the request id, and no read of the block is queued here.
        int length = CS_BLOCK_LENGTHS[0];
        for (State.ReadCsBlockState state : State.ReadCsBlockState.values()) {
            if (state.valueOf() == csKeyId) {
                length = CS_BLOCK_LENGTHS[state.ordinal()];
            }
        }
        enqueue(new Request(otaState, CS_BLOCK, new byte[]{(byte) csKeyId, (byte) (csKeyId >> 8), (byte) length}));
    }

    public boolean getReadCskeyFromBootloader() {
        // True while no key value has been merged yet.
        return mMergedCskeys.isEmpty();
    }

    public boolean getBootloaderSoftwareVersionSupported() {
        // Also false without a link or without the OTA service, since characteristic returns null
        // in those cases.
        return characteristic(SOFTWARE_VERSION) != null;
    }

    public void registerBootloaderTransferControlNotifiocation() {
        BluetoothGattCharacteristic control = characteristic(TRANSFER_CONTROL);
        // characteristic returns null when mGatt is null, so the short-circuit keeps mGatt from
        // being used unset. Local enabling must succeed before the descriptor write is queued.
        if (control == null || !mGatt.setCharacteristicNotification(control, true)) {
            // A failure here posts message 5 for id 8 at once, without going through the queue.
            post(5, 8, null);
            return;
        }
        // Writes the enable value to TRANSFER_CONTROL's client configuration descriptor; after
        // that, the stick's status arrives in onCharacteristicChanged.
        enqueue(new Request(8, CLIENT_CONFIG, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
    }

    public void readBootloadVersion() {
        enqueue(new Request(11, BOOTLOADER_VERSION, null));
    }

    public void readBootloaderSoftwareVersion() {
        enqueue(new Request(27, SOFTWARE_VERSION, null));
    }

    /** Restarts the stick in its bootloader; it asks for the challenge response when the host validates. */
    public void enableOTAMode() {
        enqueue(new Request(7, OTA_MODE, new byte[]{1}));
        if (mHostValidation) {
            // Queued behind the OTA_MODE write, so the challenge is read only after that write's
            // callback has arrived.
            readDataTransferCharacteristic();
        }
    }

    public void setApplicationOnChip(int application) {
        enqueue(new Request(12, CURRENT_APP, new byte[]{(byte) application}));
    }

    public void setTransferControlInProgress() {
        enqueue(new Request(15, TRANSFER_CONTROL, new byte[]{TRANSFER_IN_PROGRESS}));
    }

    public void cancelDownload() {
        enqueue(new Request(19, TRANSFER_CONTROL, new byte[]{TRANSFER_ABORTED}));
    }

    public void setCskeyList(ArrayList<CskeyItem> list) {
        mCskeyList = list;
    }

    public ArrayList<CskeyItem> getCskeyList() {
        return mCskeyList;
    }

    public void addMergedCskeyItem(CskeyItem item) {
        mMergedCskeys.add(item);
    }

    /**
     * Writes the stick's own CS keys into the image at the offsets of the CS-key database: the
     * values read from the stick where there are some, else the address, crystal trim and roots
     * given. False when a key does not fit in the image.
     */
    public boolean setImageData(byte[] image, String btAddress, int crystalTrim, String identityRoot, String encryptionRoot) {
        // The last merged entry with the same id wins. Keys with no value from either source are
        // skipped, leaving the image bytes at their offset untouched.
        for (CskeyItem key : mCskeyList) {
            byte[] value = null;
            for (CskeyItem merged : mMergedCskeys) {
                if (merged.id == key.id) {
                    value = merged.value;
                }
            }
            if (value == null) {
                value = valueOf(key.id, btAddress, crystalTrim, identityRoot, encryptionRoot);
            }
            if (value == null) {
                continue;
            }
            // Checks bounds before copying. With offset 100 and length 6, the image needs at least
            // 106 bytes and the value at least 6. A failure returns without storing the image, but
            // keys already copied stay written in the array.
            if (key.offset < 0 || key.offset + key.length > image.length || value.length < key.length) {
                return false;
            }
            // Only key.length bytes are copied; any extra bytes in a longer value are left out.
            System.arraycopy(value, 0, image, key.offset, key.length);
        }
        // The patched array is kept by reference, and sending restarts at the first chunk.
        mImage = image;
        mSentNum = 0;
        return true;
    }

    /**
     * Builds a key's value from the given fields by matching its id against the CS-block ids. A
     * null field, or a crystal trim of -1, yields null, so the key is skipped.
     */
    private static byte[] valueOf(int id, String btAddress, int crystalTrim, String identityRoot, String encryptionRoot) {
        if (id == State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf() && btAddress != null) {
            String[] parts = btAddress.split(":");
            byte[] value = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // Pairs are stored in reverse order, so "01:02:03" becomes {0x03, 0x02, 0x01}.
                value[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
            }
            return value;
        } else if (id == State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf() && crystalTrim != -1) {
            // Little-endian: trim 0x0123 gives {0x23, 0x01}.
            return new byte[]{(byte) crystalTrim, (byte) (crystalTrim >> 8)};
        } else if (id == State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf() && identityRoot != null) {
            return hex(identityRoot);
        } else if (id == State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf() && encryptionRoot != null) {
            return hex(encryptionRoot);
        }
        return null;
    }

    private static byte[] hex(String text) {
        // Two hex digits make each byte, so "0a1b" gives {0x0a, 0x1b}. A trailing odd digit is
        // dropped, and a non-hex pair throws NumberFormatException.
        byte[] value = new byte[text.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return value;
    }

    /** Sends the chunk after the ones acknowledged; after the last, marks the transfer complete. */
    public void sendNextImageChunk() {
        // No image has been set yet, or setImageData returned false, so there is nothing to send.
        if (mImage == null) {
            return;
        }
        int start = mSentNum * CHUNK_SIZE;
        // Past the end: with a 45-byte image and mSentNum 3, start is 60, so the transfer is
        // marked complete (id 17) instead.
        if (start >= mImage.length) {
            enqueue(new Request(17, TRANSFER_CONTROL, new byte[]{TRANSFER_COMPLETE}));
            return;
        }
        // The last chunk is shorter: mSentNum 2 on a 45-byte image gives start 40 and 5 bytes.
        // mSentNum is not advanced here, so the caller must call increment once the write is
        // acknowledged, or the same chunk goes again.
        byte[] chunk = new byte[Math.min(CHUNK_SIZE, mImage.length - start)];
        System.arraycopy(mImage, start, chunk, 0, chunk.length);
        enqueue(new Request(16, DATA_TRANSFER, chunk));
    }

    public void increment() {
        mSentNum++;
    }

    public void resetSentNum() {
        mSentNum = 0;
    }

    public void updateProgressbar() {
        if (mImage == null || mListener == null) {
            return;
        }
        // Rounds up, so 45 bytes is 3 chunks and 2 sent gives 66 percent. An empty image counts as
        // 100.
        int total = (mImage.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        int sent = Math.min(mSentNum, total);
        mListener.onOtaProgressUpdate(total == 0 ? 100 : sent * 100 / total, total, sent);
    }

    //===================================
    // GATT
    //===================================
    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(SERVICE);
        // Null without a link, without the OTA service, or when the stick lacks that
        // characteristic; start then fails the request.
        return service == null ? null : service.getCharacteristic(uuid);
    }

    private void enqueue(Request request) {
        // Starts at once only when nothing is in flight; otherwise onRequestDone picks the request
        // up later.
        mRequests.add(request);
        runNextRequest();
    }

    private void runNextRequest() {
        while (mCurrent == null && !mRequests.isEmpty()) {
            mCurrent = mRequests.poll();
            // A request that cannot start is reported as failed (message 5 with its id), and the
            // loop moves on, so one bad request does not stall those behind it.
            if (!start(mCurrent)) {
                int failed = mCurrent.id;
                mCurrent = null;
                post(5, failed, null);
            }
        }
    }

    private boolean start(Request request) {
        // The only descriptor request is the notification setting of TRANSFER_CONTROL.
        if (request.uuid.equals(CLIENT_CONFIG)) {
            BluetoothGattCharacteristic control = characteristic(TRANSFER_CONTROL);
            BluetoothGattDescriptor descriptor = control == null ? null : control.getDescriptor(CLIENT_CONFIG);
            if (descriptor == null) {
                return false;
            }
            descriptor.setValue(request.value);
            return mGatt.writeDescriptor(descriptor);
        }
        BluetoothGattCharacteristic characteristic = characteristic(request.uuid);
        if (characteristic == null) {
            return false;
        }
        if (request.value == null) {
            return mGatt.readCharacteristic(characteristic);
        }
        characteristic.setValue(request.value);
        // The default write type waits for the stick's response, which fires onCharacteristicWrite
        // and frees the queue.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return mGatt.writeCharacteristic(characteristic);
    }

    private void onRequestDone(int status, byte[] value) {
        Request done = mCurrent;
        // Cleared before posting and before runNextRequest so the next request can start. A
        // callback with no request in flight only restarts the queue.
        mCurrent = null;
        if (done != null) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                post(5, done.id, null);
            } else {
                // Reads post 4 with their bytes, even when empty; writes post 11 with no value.
                post(value != null ? 4 : 11, done.id, value);
                if (done.id == 7 && !mHostValidation) {
                    // Without host validation the bootloader asks no challenge: it is ready at once.
                    post(11, 10, null);
                }
            }
        }
        // Runs on success and on failure alike, so the queue keeps going after a failed request.
        runNextRequest();
    }

    private void post(int what, int requestId, byte[] value) {
        Handler handler = mMessageHandler.getHandler();
        Message message = handler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putInt("CLIENTREQUESTID", requestId);
        // Writes and failures carry a null CVALUE.
        data.putByteArray("CVALUE", value);
        message.setData(data);
        handler.sendMessage(message);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                State.setState(State.ConnectionState.STATE_CONNECTED);
                if (mListener != null) {
                    mListener.onConnectionStateUpdate(2);
                }
                // Requests can only start once services are known; onServicesDiscovered queues the
                // first one.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                State.setState(State.ConnectionState.STATE_IDLE);
                // Pending requests are dropped on disconnect, and nothing is reported for them.
                mRequests.clear();
                mCurrent = null;
                gatt.close();
                // Cleared only when it is the current link, so a late callback from an older link
                // leaves a newer one in place.
                if (mGatt == gatt) {
                    mGatt = null;
                }
                if (mListener != null) {
                    // Reports 3 for a clean disconnect and -1 when the status is an error.
                    mListener.onConnectionStateUpdate(status == BluetoothGatt.GATT_SUCCESS ? 3 : -1);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Without the OTA service, message 15 is posted with id 0 and no request is queued.
            if (gatt.getService(SERVICE) == null) {
                post(15, 0, null);
                return;
            }
            // Reading the OTA protocol version (id 28) is the first request the manager queues by
            // itself on each connection.
            enqueue(new Request(28, VERSION, null));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            // The clone keeps the posted bytes apart from the characteristic's own buffer. A null
            // value becomes an empty array, so the read is still reported with message 4.
            onRequestDone(status, value == null ? new byte[0] : value.clone());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onRequestDone(status, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onRequestDone(status, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TRANSFER_CONTROL.equals(characteristic.getUuid())) {
                // Status notifications are posted as message 4 with id 25, outside the queue, and
                // leave mCurrent untouched.
                post(4, 25, characteristic.getValue().clone());
            }
        }
    };
}
