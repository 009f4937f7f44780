/*
 * Routes Android messages carrying device events into OTA state changes and listener callbacks. A
 * single handler bound to the main looper receives each message, looks up the OtaUpdateManager
 * singleton and its listener, and branches first on the message type and then on the request id
 * stored in the message's bundle. Some branches also depend on the shared static OTA state held in
 * State, so how a value is read can depend on which state an earlier message set. Data-carrying
 * messages decode a byte array into addresses, hex strings or version text. State-setting messages
 * advance the OTA state and can drive the manager to read keys or send the next image chunk.
 */
package com.brirafen.gd.OTAU;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Class for routing incoming messages from devices to the OTA Manager for processing.
 */
class OtaMessageHandler {

    /**
     * The only handler instance. It is created in the constructor and handed out by getHandler, so
     * it is never null once the object exists.
     */
    private SmHandler mSmHandler;

    /**
     * Builds the handler on the given looper and stores it, so that getHandler returns the same
     * instance that processes the messages.
     */
    private SmHandler initStateMachine(Looper loop) {
        mSmHandler = new SmHandler(loop );
        return mSmHandler;
    }

    /**
     * Binds the handler to the main looper, so handleMessage always runs on the main thread,
     * whichever thread sends the messages.
     */
    protected OtaMessageHandler(String name) {
        initStateMachine(Looper.getMainLooper());
    }

    /**
     * Callers send their device messages through this handler. Its what field and its bundle keys
     * CLIENTREQUESTID and CVALUE drive all processing.
     */
    public final Handler getHandler() {
        return mSmHandler;
    }

    /**
     * Static nested class, so it holds no reference to the outer object. It reaches the manager
     * only through the singleton lookup in handleMessage.
     */
    private static class SmHandler extends Handler {

        /**
         * Holds the last value received while a CS block read is active. This includes null values
         * and values over 16 bytes, which are kept here but not forwarded to the listener.
         */
        byte[] csblockNotificationValue = null;

        private SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {

            // The manager and its listener are looked up again for every message, so a listener
            // set after this handler was built is still picked up. intf stays null when there is
            // no manager or no listener.
            WeakReference<OtaUpdateManager> mManager = new WeakReference<>(OtaUpdateManager.getInstance());
            IOtaMessageListener intf = null;
            if (mManager.get() != null) {
                intf = mManager.get().getListener();
            }
            // Bundle.getInt returns 0 when the key is absent. A message without a request id
            // therefore reaches only the default or unmatched branches.
            int requestId = msg.getData().getInt("CLIENTREQUESTID");
            switch (msg.what) {
                // Message type 4 carries a value under CVALUE. The value is handled first by
                // request id and then, after the inner switch, by the current OTA state. Nothing
                // is done when no listener is set.
                case 4: {

                    if (intf == null) {
                        break;
                    }

                    switch (requestId) {
                        case 9: {
                            // For request 9, the bootloader-read states decide which key the value
                            // holds. Any other state treats the value as a challenge.
                            if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL) {
                                byte[] value = msg.getData().getByteArray("CVALUE");
                                // the address arrives least significant byte first
                                String btAddressStr = "";
                                // Walks the bytes backwards and adds a colon after each one. For
                                // example, {0x11, 0x22, 0x33} builds "33:22:11:".
                                for (int i = value.length - 1; i >= 0; i--) {
                                    btAddressStr += String.format("%02X:", value[i]);
                                }
                                // Drops the trailing colon, giving "33:22:11".
                                intf.onBtAddressUpdate(btAddressStr.substring(0, btAddressStr.length() -1));
                            } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL) {
                                // Only the first byte is used as the crystal trim.
                                intf.onCrystalTrimUpdate(msg.getData().getByteArray("CVALUE")[0]);
                            } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL) {
                                byte[] value = msg.getData().getByteArray("CVALUE");
                                String identityRootStr = "";
                                for (byte b : value) {
                                    // Lowercase hex, two digits per byte, no separator. For
                                    // example, {0x0A, (byte) 0xF0} gives "0af0", because a
                                    // negative byte formats as its unsigned value.
                                    identityRootStr += String.format("%02x", b);
                                }
                                intf.onIdentityRootUpdate(identityRootStr);
                            } else if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL) {
                                byte[] value = msg.getData().getByteArray("CVALUE");
                                String encryptionRootStr = "";
                                for (byte b : value) {
                                    encryptionRootStr += String.format("%02x", b);
                                }
                                // Same decoding as the identity root, sent to the encryption root
                                // callback.
                                intf.onEncryptionRootUpdate(encryptionRootStr);
                            } else {
                                // Before the value is even checked, the state moves to
                                // READ_CHALLENGE and the listener is told.
                                State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_CHALLENGE);
                                byte[] challenge = msg.getData().getByteArray("CVALUE");
                                if ((challenge != null) && (mManager.get() != null)) {
                                    // A challenge longer than the shared secret key is reported as
                                    // message code 5. The return also skips the state-based checks
                                    // after the switch.
                                    if (challenge.length > OtaUpdateManager.getInstance().getSharedSecretKey().length) {
                                        intf.onOtaMessageUpdate(5);
                                        return;
                                    }

                                    // The manager encrypts the challenge. When the result is null,
                                    // nothing is written back to the device.
                                    byte[] response = mManager.get().encryptData(challenge);
                                    if (response != null) {
                                        // write the data to IO
                                        mManager.get().writeDataTransferCharacteristic(response);
                                    }
                                }
                            }
                            // Leaving the inner switch does not end processing. Control goes on to
                            // the state-based checks below.
                            break;
                        }

                        case 11: {
                            byte[] value = msg.getData().getByteArray("CVALUE");

                            // %d prints the byte as a signed number, so 0x81 becomes "-127".
                            String bootloader = String.format("%d",
                                    value[0]);
                            intf.onBootloaderVersionUpdate(bootloader);
                            break;
                        }

                        case 13: {
                            // Only in the REFRESH_ATTRIBUTES state does this request schedule a
                            // disconnect. In other states it is ignored.
                            if (State.getOtaState() == State.OtaState.STATE_OTA_REFRESH_ATTRIBUTES) {

                                // disconnect from the device
                                final OtaUpdateManager manager = mManager.get();
                                // A Handler made with no looper uses the current thread's looper,
                                // which here is the main looper. The manager is captured now, so
                                // the disconnect 10000 ms later goes to the instance seen at
                                // scheduling time.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (manager != null) {
                                            manager.disconnect();
                                        }
                                    }
                                }, 10000);
                            }
                            break;
                        }

                        case 25: {
                            byte[] value = msg.getData().getByteArray("CVALUE");
                            // The byte is sign-extended, so 0xFF becomes -1, not 255.
                            intf.onOtaTransferControlStatus((short) value[0]);
                            break;
                        }

                        case 27: {
                            byte[] value = msg.getData().getByteArray("CVALUE");
                            // Decodes the bytes with the platform default charset, which is UTF-8
                            // on Android.
                            intf.onSoftwareVersionUpdate(new String(value));
                            break;
                        }

                        case 28: {
                            byte[] value = msg.getData().getByteArray("CVALUE");
                            // Signed decimal text of the first byte, so 0x05 becomes "5".
                            intf.onCsrOtaVersionUpdate("" + (int) value[0]);
                            break;
                        }

                        case 29: {
                            byte[] value = msg.getData().getByteArray("CVALUE");
                            intf.onApplicationVersionUpdate(new String(value));
                            break;
                        }

                        default:
                            break;
                    }

                    // the value is further interpreted according to the current OTA state
                    if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS) {
                        byte[] value = msg.getData().getByteArray("CVALUE");
                        String btAddressStr = "";
                        for (byte b : value) {
                            // Unlike the bootloader path above, the bytes keep the order they were
                            // received in. For example, {0x11, 0x22, 0x33} gives "11:22:33" once
                            // the last colon is cut.
                            btAddressStr += String.format("%02X:", b);
                        }
                        intf.onBtAddressUpdate(btAddressStr.substring(0, btAddressStr.length() - 1));
                        // Each matching state returns right after its callback, so the CS-block
                        // and length checks below never see that value.
                        return;
                    }

                    if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM) {
                        // As with the bootloader read, only the first byte is used.
                        intf.onCrystalTrimUpdate(msg.getData().getByteArray("CVALUE")[0]);
                        return;
                    }

                    if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT) {
                        byte[] value = msg.getData().getByteArray("CVALUE");
                        String identityRootStr = "";
                        for (byte b : value) {
                            identityRootStr += String.format("%02x", b);
                        }
                        intf.onIdentityRootUpdate(identityRootStr);
                        return;
                    }

                    if (State.getOtaState() == State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT) {
                        byte[] value = msg.getData().getByteArray("CVALUE");
                        String encryptionRootStr = "";
                        for (byte b : value) {
                            encryptionRootStr += String.format("%02x", b);
                        }
                        intf.onEncryptionRootUpdate(encryptionRootStr);
                        return;
                    }

                    // Reached only when none of the four read states above matched. The two
                    // CS-block states are handled in the else branch.
                    if (State.getOtaState() != State.OtaState.STATE_OTA_INIT_READ_CS_BLOCK
                            && State.getOtaState() != State.OtaState.STATE_OTA_READ_CS_BLOCK) {
                        // While transfer control is being set, incoming values are only logged.
                        if (State.getOtaState() == State.OtaState.STATE_OTA_SET_TRANSFER_CTRL) {
                            Log.d("OtaMessagehandler", "Set Boot loader transfer control in progress");
                            return;
                        }
                        byte[] value = msg.getData().getByteArray("CVALUE");
                        // Values longer than 2 bytes are logged and dropped. Values of 2 bytes or
                        // fewer fall through to the break with no action. The log reads value[1]
                        // safely because the length here is at least 3.
                        if (value.length > 2) {
                            Log.d("OtaMessageHandler",
                                    "onNotify was ignored,state :=" + State.getOtaState().valueOf() + ",value[0]="
                                    + (int) value[0] + ",value[1]=" + (int) value[1]);
                            return;
                        }
                    } else {
                        byte[] value = msg.getData().getByteArray("CVALUE");
                        csblockNotificationValue = value;
                        // The value is stored before this check. Only non-null values of up to 16
                        // bytes reach the listener, so a 17-byte value is kept but not forwarded.
                        if (value != null && value.length <= 16) {
                            intf.onCsBlockData(value);
                        }
                    }
                    break;

                }

                // Message type 5 turns the request id into a message code for the listener. For
                // example, request 9 gives code 5 and request 15 gives code 11. Ids not listed,
                // such as 10, are passed on unchanged.
                case 5: {

                    if (intf == null) {
                        break;
                    }
                    switch (requestId) {
                        case 3:
                            intf.onOtaMessageUpdate(1);
                            break;
                        case 4:
                            intf.onOtaMessageUpdate(2);
                            break;
                        case 5:
                            intf.onOtaMessageUpdate(3);
                            break;
                        case 6:
                            intf.onOtaMessageUpdate(4);
                            break;
                        case 7:
                            intf.onOtaMessageUpdate(6);
                            break;
                        case 8:
                            intf.onOtaMessageUpdate(8);
                            break;
                        case 9:
                            intf.onOtaMessageUpdate(5);
                            break;
                        case 12:
                            intf.onOtaMessageUpdate(12);
                            break;
                        case 15:
                            intf.onOtaMessageUpdate(11);
                            break;
                        case 16:
                            intf.onOtaMessageUpdate(7);
                            break;
                        default:
                            intf.onOtaMessageUpdate(requestId);
                            break;
                    }
                    break;

                }

                // Message type 11 uses the request id to pick the next OTA state. Unlike the other
                // types, the state is updated even when there is no listener. Only the callbacks
                // are skipped.
                case 11: {

                    switch (requestId) {
                        case 3:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRESS);
                            }
                            break;

                        case 4:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM);
                            }
                            break;

                        case 5:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT);
                            }
                            break;

                        case 6:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_ENCRYPTION_ROOT);
                            }
                            break;

                        case 7:
                            State.setOtaState(State.OtaState.STATE_OTA_SET_MODE);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_MODE);
                            }
                            break;

                        case 10:

                            // Here the listener is told before the state is set, the reverse of
                            // the other cases.
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_WRITE_RESPONSE);
                            }
                            State.setOtaState(State.OtaState.STATE_OTA_WRITE_RESPONSE);
                            // Without a manager, all follow-up reads are skipped, and so is
                            // onOtauStarted.
                            if (mManager.get() != null) {

                                mManager.get().registerBootloaderTransferControlNotifiocation();
                                mManager.get().readBootloadVersion();

                                if (mManager.get().getBootloaderSoftwareVersionSupported()) {
                                    mManager.get().readBootloaderSoftwareVersion();
                                }

                                // Issues four key reads in a fixed order: BT address, crystal
                                // trim, identity root, encryption root. Each read passes the
                                // matching FROM_BL state index and CS block key index, then reads
                                // the data transfer characteristic. The values come back as type
                                // 4, request 9 messages and are decoded by whichever FROM_BL state
                                // is current.
                                if (mManager.get().getReadCskeyFromBootloader()) {
                                    mManager.get().readCSKeysFromBootloaderService(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL.valueOf(),
                                                                                   State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf());

                                    mManager.get().readDataTransferCharacteristic();

                                    mManager.get().readCSKeysFromBootloaderService(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL.valueOf(),
                                                                                   State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf());
                                    mManager.get().readDataTransferCharacteristic();

                                    mManager.get().readCSKeysFromBootloaderService(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL.valueOf(),
                                                                                   State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf());
                                    mManager.get().readDataTransferCharacteristic();

                                    mManager.get().readCSKeysFromBootloaderService(State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL.valueOf(),
                                                                                   State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf());
                                    mManager.get().readDataTransferCharacteristic();

                                }
                                if (intf != null) {
                                    intf.onOtauStarted();
                                }

                            }
                            break;

                        case 12:
                            State.setOtaState(State.OtaState.STATE_OTA_SET_CURRENT_APP);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_CURRENT_APP);
                            }
                            break;

                        case 14:
                        // Requests 14 and 15 both lead to the same transfer-control state.
                        case 15:
                            State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                            }

                            break;

                        case 16:
                            // The listener is not told about this state. Each such message updates
                            // progress, increments the manager's counter and sends the next image
                            // chunk, so the transfer continues one message at a time.
                            State.setOtaState(State.OtaState.STATE_OTA_DATA_TRANSFER);
                            if (mManager.get() != null) {
                                mManager.get().updateProgressbar();
                                mManager.get().increment();
                                mManager.get().sendNextImageChunk();
                            }
                            break;

                        case 17:
                            State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                            if (mManager.get() != null) {

                                mManager.get().updateProgressbar();
                            }
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE);
                            }

                            break;

                        case 18:
                            if (mManager.get() != null) {
                                // The sent count is reset before the state changes to paused. The
                                // abort case below does the same.
                                mManager.get().resetSentNum();
                            }
                            State.setOtaState(State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_PAUSE_DATA_TRANSFER);
                            }
                            break;

                        case 19:
                            if (mManager.get() != null) {
                                mManager.get().resetSentNum();
                            }
                            State.setOtaState(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_ABORT_DATA_TRANSFER);
                            }
                            break;

                        case 20:
                            State.setOtaState(State.OtaState.STATE_OTA_READ_CS_BLOCK);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_READ_CS_BLOCK);
                            }
                            break;

                        case 21:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_BT_ADDRES_FROM_BL);
                            }
                            break;

                        case 22:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_XTAL_TRIM_FROM_BL);
                            }
                            break;

                        case 23:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_IDENTITY_ROOT_FROM_BL);
                            }
                            break;

                        case 24:
                            State.setOtaState(State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
                            if (intf != null) {
                                intf.onOtaStateUpdate(State.OtaState.STATE_OTA_INIT_READ_ENCRPTION_APP_FROM_BL);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                }

                // Message types 14 and 15 ignore the request id and report fixed codes 9 and 10.
                case 14: {

                    if (intf != null) {
                        intf.onOtaMessageUpdate(9);
                    }
                    break;

                }

                case 15: {

                    if (intf != null) {
                        intf.onOtaMessageUpdate(10);
                    }
                    break;

                }

                case 19: {
                    // For message type 19, only request 15 has an effect. Other request ids are
                    // ignored.
                    if (requestId == 15) {
                        State.setOtaState(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                        if (intf != null) {
                            intf.onOtaStateUpdate(State.OtaState.STATE_OTA_SET_TRANSFER_CTRL);
                        }
                    }

                    break;

                }

                default:
                    break;
            }
        }
    }
}
