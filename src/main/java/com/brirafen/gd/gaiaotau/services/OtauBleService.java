/*
 * Runs as a bound Android service on top of the BLEService base class: it connects to one BLE
 * device, finds which GAIA upgrade service and which light stick service the device offers, and
 * routes traffic between those and three managers. GaiaUpgradeManager drives the firmware upgrade
 * and hands packets back through sendGAIAPacket, which writes them to the GAIA command
 * characteristic or passes them to RWCPManager, which then writes segments to the data endpoint.
 * LightStickManager builds light stick commands, sent through sendLightStickPacket, and reports
 * decoded replies through onReceiveLightStickPacket. Every event reaches the app as a Handler
 * message typed by MessageType. The call order is: onBind, connectWithAddress, connection
 * callback, service discovery, a pairing probe or bond, notification subscription, then GAIA
 * ready; disconnect clears the characteristic references and support state shared by these steps.
 */
package com.brirafen.gd.gaiaotau.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.gaiaotau.Utils;
import com.brirafen.gd.gaiaotau.gaia.GaiaUpgradeManager;
import com.brirafen.gd.gaiaotau.gaia.LightStickManager;
import com.brirafen.gd.gaiaotau.receivers.BondStateReceiver;
import com.brirafen.gd.gaiaotau.rwcp.RWCPManager;
import com.qualcomm.libraries.ble.BLEService;
import com.qualcomm.libraries.ble.BLEUtils;
import com.qualcomm.libraries.ble.Characteristics;
import com.qualcomm.libraries.ble.Services;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class OtauBleService extends BLEService implements GaiaUpgradeManager.GaiaManagerListener, LightStickManager.LightStickManagerListener, BondStateReceiver.BondStateListener, RWCPManager.RWCPListener {

    private static final boolean DEBUG = false;
    /**
     * Each UUID group is resolved by name from the library's Services and Characteristics tables.
     * Three groups (1010, 1020, band) describe GAIA services and three describe light stick
     * services, each with a response, a command and a data endpoint; onServicesDiscovered matches
     * against them and the GATT callbacks route incoming values by them.
     */
    private static final UUID GAIA_1010_SERVICE_UUID = Services.getStringServiceUUID("CSR 1010 GAIA");
    private static final UUID GAIA_1010_CHARACTERISTIC_COMMAND_UUID = Characteristics.getCharacteristicUUID("CSR GAIA 1010 Command Endpoint");
    private static final UUID GAIA_1010_CHARACTERISTIC_RESPONSE_UUID = Characteristics.getCharacteristicUUID("CSR GAIA 1010 Response Endpoint");
    private static final UUID GAIA_1010_CHARACTERISTIC_DATA_ENDPOINT_UUID = Characteristics.getCharacteristicUUID("CSR GAIA 1010 Data Endpoint");
    private static final UUID GAIA_1020_SERVICE_UUID = Services.getStringServiceUUID("CSR 1020 GAIA");
    private static final UUID GAIA_1020_CHARACTERISTIC_RESPONSE_UUID = Characteristics.getCharacteristicUUID("CSR GAIA 1020 Response Endpoint");
    private static final UUID GAIA_1020_CHARACTERISTIC_COMMAND_UUID = Characteristics.getCharacteristicUUID("CSR GAIA 1020 Command Endpoint");
    private static final UUID GAIA_1020_CHARACTERISTIC_DATA_ENDPOINT_UUID = Characteristics.getCharacteristicUUID("CSR GAIA 1020 Data Endpoint");


    private static final UUID GAIA_BAND_SERVICE_UUID = Services.getStringServiceUUID("NORDIC BAND GAIA");
    private static final UUID GAIA_BAND_CHARACTERISTIC_RESPONSE_UUID = Characteristics.getCharacteristicUUID("CSR GAIA BAND Response Endpoint");
    private static final UUID GAIA_BAND_CHARACTERISTIC_COMMAND_UUID = Characteristics.getCharacteristicUUID("CSR GAIA BAND Command Endpoint");
    private static final UUID GAIA_BAND_CHARACTERISTIC_DATA_ENDPOINT_UUID = Characteristics.getCharacteristicUUID("CSR GAIA BAND Data Endpoint");

    private static final UUID LIGHT_STICK_1010_SERVICE_UUID = Services.getStringServiceUUID("Light Stick 1010 Service");
    private static final UUID LIGHT_STICK_1010_CHARACTERISTIC_RESPONSE_UUID = Characteristics.getCharacteristicUUID("Light Stick 1010 Response Endpoint");
    private static final UUID LIGHT_STICK_1010_CHARACTERISTIC_COMMAND_UUID = Characteristics.getCharacteristicUUID("Light Stick 1010 Command Endpoint");
    private static final UUID LIGHT_STICK_1010_CHARACTERISTIC_DATA_ENDPOINT_UUID = Characteristics.getCharacteristicUUID("Light Stick 1010 Data Endpoint");


    private static final UUID LIGHT_STICK_1020_SERVICE_UUID = Services.getStringServiceUUID("Light Stick 1020 Service");
    private static final UUID LIGHT_STICK_1020_CHARACTERISTIC_RESPONSE_UUID = Characteristics.getCharacteristicUUID("Light Stick 1020 Response Endpoint");
    private static final UUID LIGHT_STICK_1020_CHARACTERISTIC_COMMAND_UUID = Characteristics.getCharacteristicUUID("Light Stick 1020 Command Endpoint");
    private static final UUID LIGHT_STICK_1020_CHARACTERISTIC_DATA_ENDPOINT_UUID = Characteristics.getCharacteristicUUID("Light Stick 1020 Data Endpoint");

    private static final UUID LIGHT_STICK_NORDIC_SERVICE_UUID = Services.getStringServiceUUID("Light Stick Nordic Service");
    private static final UUID LIGHT_STICK_NORDIC_CHARACTERISTIC_RESPONSE_UUID = Characteristics.getCharacteristicUUID("Light Stick Band Response Endpoint");
    private static final UUID LIGHT_STICK_NORDIC_CHARACTERISTIC_COMMAND_UUID = Characteristics.getCharacteristicUUID("Light Stick Band Command Endpoint");
    private static final UUID LIGHT_STICK_NORDIC_CHARACTERISTIC_DATA_ENDPOINT_UUID = Characteristics.getCharacteristicUUID("Light Stick Band Data Endpoint");
    private final String TAG = OtauBleService.class.getSimpleName();
    /**
     * Handlers that receive every event message; sendMessageToListener posts one Message to each,
     * and its boolean result tells callers whether anyone listened at all.
     */
    private final List<Handler> mAppListeners = new ArrayList<>();
    private final IBinder mBinder = new LocalBinder();
    /**
     * UUIDs whose notification descriptor write has completed, filled in onDescriptorWrite;
     * unregisterNotifications walks it on disconnect and resetDeviceInformation empties it.
     */
    private final ArrayList<UUID> mNotifiedCharacteristics = new ArrayList<>();
    /**
     * Runs the upgrade protocol and calls this service back as its listener for sending packets,
     * progress, errors, confirmations and RWCP changes.
     */
    private final GaiaUpgradeManager mGaiaManager = new GaiaUpgradeManager(this);
    /**
     * Builds light stick command packets and hands them back through sendLightStickPacket;
     * incoming light stick values are passed to it and come back decoded through
     * onReceiveLightStickPacket.
     */
    private final LightStickManager mLightStickManager = new LightStickManager(this, this);
    /**
     * Registered in onBind and unregistered in onUnbind; it reports bond changes to
     * onBondStateChange.
     */
    private final BondStateReceiver mBondStateReceiver = new BondStateReceiver(this);
    /**
     * Current support of GAIA feature for connected device. Value is one of SUPPORTED,
     * NOT_SUPPORTED or DO_NOT_KNOW.
     */
    private int mIsGaia1010Supported = Support.DO_NOT_KNOW;
    /**
     * Set only by onServicesDiscovered: SUPPORTED needs the 1020 service plus a notifiable
     * response, a writable command and a readable data endpoint.
     */
    private int mIsGaia1020Supported = Support.DO_NOT_KNOW;
    /**
     * Set by onServicesDiscovered from the presence of the band GAIA service alone;
     * onBondStateChange reads it to choose which response endpoint to subscribe.
     */
    private int mIsNordicSupported = Support.DO_NOT_KNOW;
    /**
     * Filled in by onUpgradeSupported once GaiaUpgradeManager has learned the answer from the
     * device.
     */
    private int mIsUpgradeSupported = Support.DO_NOT_KNOW;
    /**
     * Boolean to indicate whether RWCP is supported by the connected device.
     */
    private boolean mIsRWCPSupported = true;
    /**
     * RWCP management
     */
    private final RWCPManager mRWCPManager = new RWCPManager(this);
    /**
     * Characteristics found during the service discovery
     */
    private BluetoothGattCharacteristic mCharacteristicGaiaCommand;
    /**
     * Data endpoint of the chosen GAIA service; RWCP segments are written here without response,
     * and onRWCPEnabled turns its notifications on or off.
     */
    private BluetoothGattCharacteristic mCharacteristicGaiaData;
    /**
     * Target of every sendLightStickPacket write; the command endpoint of whichever light stick
     * service discovery matched last.
     */
    private BluetoothGattCharacteristic mCharacteristicLightStickCommand;
    /**
     * Assigned from a light stick data endpoint during discovery.
     */
    private BluetoothGattCharacteristic mCharacteristicLightStickData;
    /**
     * Assigned only when the GAIA 1010 service exposes its response endpoint.
     */
    private BluetoothGattCharacteristic mCharacteristicLightStickResponse;
    /**
     * Queue of upload progress notifications
     */
    private final Queue<UploadProgress> mProgressQueue = new LinkedList<>();
    /**
     * Start time of the RWCP transfer, used to evaluate the speed
     */
    private long mTransferStartTime = 0;
    /**
     * Current support of the light stick features for connected device. Value is one of SUPPORTED,
     * NOT_SUPPORTED or DO_NOT_KNOW.
     */
    private int mIsLightStick1010Supported = Support.DO_NOT_KNOW;
    /**
     * Like the 1010 field, these are SUPPORTED only when the service and its writable command
     * endpoint were both found.
     */
    private int mIsLightStick1020Supported = Support.DO_NOT_KNOW;
    private int mIsLightStickBandSupported = Support.DO_NOT_KNOW;

    /**
     * Empty; setup happens in onBind, because BLEService initialization needs the service to be
     * bound.
     */
    public OtauBleService() {
    }

    /**
     * Add the specified Handler to the list of listeners registered to get events.
     *
     * @param handler to add to the list.
     */
    public synchronized void addHandler(Handler handler) {
        // The contains check keeps each Handler in the list once, so it gets exactly one Message
        // per event.
        if (!mAppListeners.contains(handler)) {
            mAppListeners.add(handler);
        }
    }

    /**
     * Remove the specified Handler from the list of listeners registered to get events.
     *
     * @param handler to remove from the list.
     */
    public synchronized void removeHandler(Handler handler) {
        // Removing an absent handler is a no-op, so this can be called repeatedly from an
        // activity's teardown.
        if (mAppListeners.contains(handler)) {
            mAppListeners.remove(handler);
        }
    }

    /**
     * Retrieves the resume point of the last upgrade interruption.
     *
     * @return the step of the last disruption.
     */
    public int getResumePoint() {
        return mGaiaManager.getResumePoint();
    }

    /**
     * Sends an abort request to the manager in order to stop the upgrade process.
     */
    public void abortUpgrade() {
        // Does nothing unless connected. The RWCP transfer is cancelled first so no more segments
        // go out, the queued progress entries are dropped so stale progress is never reported, and
        // only then is the GAIA abort sent.
        if (super.getConnectionState() == BluetoothGatt.STATE_CONNECTED) {

            if (mRWCPManager.isInProgress()) {
                mRWCPManager.cancelTransfer();
            }
            mProgressQueue.clear();
            mGaiaManager.abortUpgrade();
        }
    }

    /**
     * Sends the confirmation request to the device.
     *
     * @param vmupgradePhase The upgrade phase of the message to confirm.
     * @param confirmation   A boolean to indicate the confirmation status. It is possible to cancel the request.
     */
    public void sendConfirmation(int vmupgradePhase, boolean confirmation) {
        mGaiaManager.sendConfirmation(vmupgradePhase, confirmation);
    }

    /**
     * Calls the superclass to disconnect this device.
     */
    public void disconnectDevice() {
        // DISCONNECTING is sent to listeners before anything else. If the link is already down no
        // GATT callback will follow, so the state is reset and DISCONNECTED is sent here;
        // otherwise onConnectionStateChange sends it when the disconnect completes.
        sendMessageToListener(MessageType.CONNECTION_STATE_HAS_CHANGED, BluetoothGatt.STATE_DISCONNECTING);
        if (super.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
            resetDeviceInformation();
            sendMessageToListener(MessageType.CONNECTION_STATE_HAS_CHANGED, BluetoothGatt.STATE_DISCONNECTED);
        } else {
            // Notifications are turned off while the link still exists, since descriptor writes
            // need a connected GATT.
            unregisterNotifications();
            disconnectFromDevice();
        }
    }

    /**
     * Tells whether the upgrade is in progress.
     *
     * @return A boolean to show if the upgrade is ongoing.
     */
    public boolean isUpdating() {
        return mGaiaManager.isUpdating();
    }

    /**
     * Tells whether the GAIA feature is supported by connected device.
     *
     * @return SUPPORTED if supported or NOT_SUPPORTED, otherwise DO_NOT_KNOW.
     */
    public int isGaia1010Supported() {
        return mIsGaia1010Supported;
    }

    /**
     * Tells whether the GAIA feature is supported by connected device.
     *
     * @return SUPPORTED if supported or NOT_SUPPORTED, otherwise DO_NOT_KNOW.
     */
    public int isGaia1020Supported() {
        return mIsGaia1020Supported;
    }

    /**
     * Tells whether the GAIA upgrade feature is supported by connected device.
     *
     * @return SUPPORTED if supported or NOT_SUPPORTED, otherwise DO_NOT_KNOW.
     */
    public int isUpgradeSupported() {
        return mIsUpgradeSupported;
    }

    /**
     * Sets the file to upload to the device.
     * The upgrade is then started using the GaiaManager.
     *
     * @param uri The file to upload.
     */
    public void startUpgrade(File uri) {
        // High connection priority is requested first to shorten the connection interval for the
        // transfer; the null check covers calls made before any connection exists.
        if (super.getBluetoothGatt() != null) {
            super.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        mGaiaManager.startUpgrade(uri);
        // Clearing the queue and zeroing the start time lets sendGAIAPacket stamp the start time
        // at the next acknowledged packet sent over RWCP.
        mProgressQueue.clear();
        mTransferStartTime = 0;
    }

    /**
     * Gets the bond state of the connected device.
     *
     * @return BOND_NONE ,BOND_BONDING ,BOND_BONDED, or BOND_NONE if there is no device.
     */
    public int getBondState() {
        // BOND_NONE is also the answer when no device is connected.
        int result = BluetoothDevice.BOND_NONE;
        BluetoothDevice device = this.getDevice();
        if (device != null) {
            result = device.getBondState();
        }
        return result;
    }

    /**
     * Tells current status of a connection.
     *
     * @return The current connection state (STATE_CONNECTED, STATE_CONNECTING,
     * STATE_DISCONNECTED, STATE_DISCONNECTING).
     */
    @Override
    public int getConnectionState() {
        return super.getConnectionState();
    }

    /**
     * Retrieves the current connected device.
     *
     * @return The connected device, or null if disconnected.
     */
    @Override
    public BluetoothDevice getDevice() {
        return super.getDevice();
    }

    /**
     * Allows to send a MTU size request to the remote device.
     *
     * @param enable Allow to enable (true) or to disable (false).
     * @return The result of the MTU size request.
     */
    public boolean enableMaximumMTU(boolean enable) {
        // 23 is the default ATT MTU and 256 the requested maximum. The result arrives
        // asynchronously in onMTUChanged, which derives the packet size; for example 256 gives 253
        // bytes per packet.
        int mtu = 23;
        if (enable) {
            mtu = 256;
        }
        return requestMTUSize(mtu);
    }

    /**
     * Enable or disable RWCP if supported.
     *
     * @param enable Allow to enable (true) or to disable (false) RWCP.
     * @return true if request send successfully, false otherwise
     */
    public boolean enableRWCP(boolean enable) {
        // Only an enable request is refused when RWCP is unsupported; a disable always passes. A
        // true return means only that the mode was handed to GaiaUpgradeManager; the real switch
        // is reported later through onRWCPEnabled and onDescriptorWrite.
        if (!mIsRWCPSupported && enable) {
            Log.w("OtauBleService", "Request to enable or disable RWCP received but the feature is not supported.");
            return false;
        }
        mGaiaManager.setRWCPMode(enable);
        return true;
    }

    /**
     * initialize() from BLEService must run before any connection call. The bond receiver is
     * registered here so bond changes are seen for the whole bound lifetime, and the returned
     * LocalBinder gives the client direct access to this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("OtauBleService", "Service bound");
        initialize();
        this.showDebugLogs(false);
        mRWCPManager.showDebugLogs(false);
        registerBondReceiver();
        return mBinder;
    }

    /**
     * The receiver is unregistered and the device disconnected as soon as the last client unbinds,
     * so no GATT link outlives the binding.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("OtauBleService", "Service unbound");
        unregisterBondReceiver();
        disconnectDevice();
        return super.onUnbind(intent);
    }

    /**
     * disconnectDevice runs again here, which covers destruction without a prior unbind.
     */
    @Override
    public void onDestroy() {
        disconnectDevice();
        Log.i("OtauBleService", "service destroyed");
        super.onDestroy();
    }

    //---------------------------------------------------------------------------------------------
    // GaiaUpgradeManager.GaiaManagerListener INTERFACE METHODS
    //---------------------------------------------------------------------------------------------

    @Override
    public void onResumePointChanged(int step) {
        // Forwards the upgrade step to listeners so a UI can show which phase is running.
        sendMessageToListener(MessageType.UPGRADE_STEP_HAS_CHANGED, step);
    }

    @Override
    public void onUpgradeError(UpgradeError error) {
        // Listeners learn of the error first; an active RWCP transfer is then cancelled so no more
        // segments are sent for a failed upgrade.
        sendMessageToListener(MessageType.UPGRADE_ERROR, error);
        if (mRWCPManager.isInProgress()) {
            mRWCPManager.cancelTransfer();
            mProgressQueue.clear();
        }
    }

    @Override
    public void onUploadProgress(UploadProgress progress) {
        // In RWCP mode a packet handed to RWCPManager is not yet acknowledged, so its progress is
        // queued and onTransferProgress releases it per acknowledged segment; without RWCP
        // progress is reported at once.
        if (mGaiaManager.isRWCPEnabled()) {
            mProgressQueue.add(progress);
        } else {
            sendMessageToListener(MessageType.UPGRADE_UPLOAD_PROGRESS, progress);
        }
    }

    @Override
    public boolean sendGAIAPacket(byte[] packet, boolean acknowledged) {
        // Only acknowledged packets take the RWCP path when RWCP is enabled; everything else,
        // including all commands when RWCP is off, is written to the command characteristic. The
        // start time is stamped once, when it is still 0 or below, so it marks the first RWCP
        // packet of a transfer.
        if (mGaiaManager.isRWCPEnabled() && acknowledged) {
            if (mTransferStartTime <= 0) {
                mTransferStartTime = System.currentTimeMillis();
            }
            mRWCPManager.sendData(packet);
            // Returns true because RWCPManager has only queued the data; delivery failures come
            // back through onTransferFailed.
            return true;
        }
        boolean result = requestWriteCharacteristic(mCharacteristicGaiaCommand, packet);
        if (!result) {
            Log.w("OtauBleService", "Attempt to send GAIA packet on COMMAND characteristic FAILED: " + Utils.getStringFromBytes(packet));
        }
        return result;
    }

    @Override
    public boolean sendLightStickPacket(byte[] packet, boolean acknowledged) {
        // Builds a hex dump for the log, two uppercase digits and a space per byte, so {0x0A,
        // 0xFF} becomes "0A FF ".
        StringBuilder hexString = new StringBuilder(packet.length);
        for (byte b : packet) {
            hexString.append(String.format("%02X ", b));
        }
        Log.e("OtauBle > send", String.valueOf(hexString));

        // The write result reports only whether BLEService accepted the request; the write outcome
        // arrives in onCharacteristicWrite.
        boolean result = requestWriteCharacteristic(mCharacteristicLightStickCommand, packet);
        if (!result) {
            Log.w("OtauBleService", "Attempt to send LightStick packet on COMMAND characteristic FAILED: " + Utils.getStringFromBytes(packet));
        }
        return result;
    }

    /**
     * Called by LightStickManager with a decoded reply. The packet is turned into hex text, split
     * on spaces, and the second entry picks the message type. Trace: {0x01, 0xB2, 0x05} gives "01
     * B2 05 ", split gives ["01","B2","05"] because split drops the trailing empty string, and
     * array[1] is "B2", so listeners get LightStickControlCommand_BatteryB2 with the full packet.
     */
    @Override
    public void onReceiveLightStickPacket(byte[] packet) {

        // Null and empty packets are dropped before formatting; a one-byte packet is dropped by
        // the length check below.
        if ((packet == null) || packet.length <= 0) return;

        StringBuilder hexString = new StringBuilder(packet.length);
        for (byte b : packet) {
            hexString.append(String.format("%02X ", b));
        }
        Log.e("OtauBle > receive", String.valueOf(hexString));
        // String.format with %02X yields uppercase digits, which is why every comparison below
        // uses equalsIgnoreCase against lowercase literals.
        String value = new String(hexString);
        String[] array = value.split(" ");
        // The command byte is the second one of the packet.
        if (array.length < 2) return;
        // Each branch maps one command code to the MessageType constant carrying the same code,
        // and the whole packet is passed as payload so handlers parse the rest themselves. A code
        // with no branch is dropped without any message.
        if (array[1].equalsIgnoreCase("b2")) {
            sendMessageToListener(MessageType.LightStickControlCommand_BatteryB2, packet);
        } else if (array[1].equalsIgnoreCase("16")) {
            sendMessageToListener(MessageType.LightStickControlCommand_Battery16, packet);
        } else if (array[1].equalsIgnoreCase("b4")) {
            sendMessageToListener(MessageType.LightStickControlCommand_FirmwareB4, packet);
        } else if (array[1].equalsIgnoreCase("18")) {
            sendMessageToListener(MessageType.LightStickControlCommand_Firmware18, packet);
        } else if (array[1].equalsIgnoreCase("b7")) {
            sendMessageToListener(MessageType.LightStickControlCommand_FirmwareB7, packet);
        } else if (array[1].equalsIgnoreCase("21")) {
            sendMessageToListener(MessageType.LightStickControlCommand_Firmware21, packet);
        } else if (array[1].equalsIgnoreCase("c1")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetSeatC1, packet);
        } else if (array[1].equalsIgnoreCase("c3")) {
            sendMessageToListener(MessageType.LightStickControlCommand_GetSeatC3, packet);
        } else if (array[1].equalsIgnoreCase("c5")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlC5, packet);
        } else if (array[1].equalsIgnoreCase("c6")) {
            sendMessageToListener(MessageType.LightStickControlCommand_GetControlC6, packet);
        } else if (array[1].equalsIgnoreCase("c7")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlC7, packet);
        } else if (array[1].equalsIgnoreCase("c8")) {
            sendMessageToListener(MessageType.LightStickControlCommand_GetControlC8, packet);
        } else if (array[1].equalsIgnoreCase("c9")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlC9, packet);
        } else if (array[1].equalsIgnoreCase("cc")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlCC, packet);
        } else if (array[1].equalsIgnoreCase("ca")) {
            sendMessageToListener(MessageType.LightStickControlCommand_GetControlCA, packet);
        } else if (array[1].equalsIgnoreCase("ce")) {
            sendMessageToListener(MessageType.LightStickControlCommand_GetControlCE, packet);
        } else if (array[1].equalsIgnoreCase("ad")) {
            sendMessageToListener(MessageType.LightStickControlCommand_PincodeAD, packet);
        } else if (array[1].equalsIgnoreCase("a5")) {
            sendMessageToListener(MessageType.LightStickControlCommand_TurnOnColorForPinCodeA5, packet);
        } else if (array[1].equalsIgnoreCase("15")) {
            sendMessageToListener(MessageType.LightStickControlCommand_TurnOnColorForPinCode15, packet);
        } else if (array[1].equalsIgnoreCase("e7")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlE7, packet);
        } else if (array[1].equalsIgnoreCase("e8")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlE8, packet);
        } else if (array[1].equalsIgnoreCase("e9")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlE9, packet);
        } else if (array[1].equalsIgnoreCase("ea")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlEA, packet);
        } else if (array[1].equalsIgnoreCase("eb")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlEB, packet);
        } else if (array[1].equalsIgnoreCase("ec")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlEC, packet);
        } else if (array[1].equalsIgnoreCase("ed")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlED, packet);
        } else if (array[1].equalsIgnoreCase("ee")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlEE, packet);
        } else if (array[1].equalsIgnoreCase("ef")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetControlEF, packet);
        } else if (array[1].equalsIgnoreCase("a1")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetSavePacketA1, packet);
        } else if (array[1].equalsIgnoreCase("a3")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetSavePacketA3, packet);
        } else if (array[1].equalsIgnoreCase("aa")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetLoadPacketAA, packet);
        } else if (array[1].equalsIgnoreCase("ac")) {
            sendMessageToListener(MessageType.LightStickControlCommand_SetPlayPacketAC, packet);
        } else if (array[1].equalsIgnoreCase("a0")) {
            sendMessageToListener(MessageType.LightStickControlCommand_ActivationCheckA0, packet);
        }
    }

    @Override
    public void onUpgradeFinish() {
        // Listeners are told the upgrade is complete; no state is cleared here.
        sendMessageToListener(MessageType.UPGRADE_FINISHED);
    }

    @Override
    public void askConfirmationFor(int type) {
        // If no handler is registered, the request is confirmed with true at once so the upgrade
        // can continue without any UI to answer it.
        boolean listener = sendMessageToListener(MessageType.UPGRADE_REQUEST_CONFIRMATION, type);
        if (!listener) {
            sendConfirmation(type, true);
        }
    }

    @Override
    public void onUpgradeSupported(boolean isSupported) {
        // Stored before broadcasting so isUpgradeSupported already returns the new value when
        // listeners react.
        mIsUpgradeSupported = (isSupported) ? Support.SUPPORTED : Support.NOT_SUPPORTED;
        sendMessageToListener(MessageType.UPGRADE_SUPPORT, mIsUpgradeSupported);
    }

    @Override
    public void onRWCPEnabled(boolean hasChanged) {
        // hasChanged is used directly as the enable flag for data endpoint notifications; the
        // descriptor write result comes back in onDescriptorWrite, which sends RWCP_ENABLED.
        requestCharacteristicNotification(mCharacteristicGaiaData, hasChanged);
    }

    @Override
    public void onRWCPNotSupported() {
        // Clearing the flag makes later enableRWCP(true) calls return false and stops
        // onDescriptorWrite from asking for the RWCP status.
        mIsRWCPSupported = false;
        sendMessageToListener(MessageType.RWCP_SUPPORTED, false);
    }

    //---------------------------------------------------------------------------------------------
    // RWCPListener INTERFACE METHODS
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean sendRWCPSegment(byte[] sgmt) {
        // RWCP segments use write-without-response on the data endpoint; RWCPManager acknowledges
        // them itself through segments notified back on the same characteristic.
        boolean result = requestWriteNoResponseCharacteristic(mCharacteristicGaiaData, sgmt);
        if (!result) {
            Log.w("OtauBleService", "Attempt to send RWCP segment on DATA ENDPOINT characteristic FAILED: " + Utils.getStringFromBytes(sgmt));
        }
        return result;
    }

    @Override
    public void onTransferFailed() {
        // A failed RWCP transfer aborts the whole upgrade, which also clears the progress queue,
        // before listeners get TRANSFER_FAILED.
        abortUpgrade();
        sendMessageToListener(MessageType.TRANSFER_FAILED);
    }

    @Override
    public void onTransferFinished() {
        // GaiaUpgradeManager is told the data phase is done; leftover progress entries belong to
        // the finished transfer and are discarded.
        mGaiaManager.onTransferFinished();
        mProgressQueue.clear();
    }

    @Override
    public void onTransferProgress(int packetNumber) {
        // Discards one queued progress entry per acknowledged packet and reports only the last one
        // taken. With 5 entries queued and packetNumber 3, three are polled, the third is sent,
        // and two stay queued. A packetNumber of 0 or an empty queue sends nothing.
        UploadProgress progress = null;
        while (packetNumber > 0 && !mProgressQueue.isEmpty()) {
            progress = mProgressQueue.poll();
            packetNumber--;
        }
        if (progress != null) {
            // Elapsed time is measured in milliseconds from the first acknowledged RWCP packet
            // stamped in sendGAIAPacket.
            progress.setTime(System.currentTimeMillis() - mTransferStartTime);
            sendMessageToListener(MessageType.UPGRADE_UPLOAD_PROGRESS, progress);
        }
    }

    /** -------------------------------------------------------------------------------------------
     * CUSTOM METHODS
     * -------------------------------------------------------------------------------------------
     */

    public boolean connectWithAddress(String address) {
        // The address must be a valid Bluetooth address string, since getRemoteDevice throws
        // IllegalArgumentException for a malformed one; the connection itself goes through the
        // overridden connectToDevice so listeners hear CONNECTING.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.d("mymy", "Device not found. device == null");
            return false;
        }
        return connectToDevice(device);
    }

    /**
     * Method overridden to notify the listeners that the connection is in progress.
     * @return A boolean to show if it succeeds.
     */
    @Override
    public boolean connectToDevice(BluetoothDevice device) {
        // CONNECTING is sent only when BLEService accepted the request; the CONNECTED or
        // DISCONNECTED outcome comes from onConnectionStateChange.
        boolean result = super.connectToDevice(device);
        if (result) {
            sendMessageToListener(MessageType.CONNECTION_STATE_HAS_CHANGED, BluetoothGatt.STATE_CONNECTING);
        }
        return result;
    }

    /**
     * To receive the notification of BondState changes.
     * @param device The remote device to pair with.
     * @param state The new BondState.
     */
    @Override
    public void onBondStateChange(BluetoothDevice device, int state) {
        // Bond broadcasts cover every device in the system, so the address comparison keeps only
        // changes for the connected device.
        BluetoothDevice currentDevice = this.getDevice();
        if ((device == null) || (currentDevice == null) || !(device.getAddress().equals(currentDevice.getAddress()))) {
            // Either the device is null or the device is not the current one.
            return;
        }
        Log.i("OtauBleService", "ACTION_BOND_STATE_CHANGED for " + device.getAddress() + " with bond state " + BLEUtils.getBondStateName(state));
        sendMessageToListener(MessageType.DEVICE_BOND_STATE_HAS_CHANGED, state);
        // Once the device is bonded, the response characteristic of its GAIA service is subscribed
        // here, in the order the ready methods take: 1010, then band, else 1020.
        if (state == BluetoothDevice.BOND_BONDED) {
            this.requestCharacteristicNotification(mIsGaia1010Supported == Support.SUPPORTED ? GAIA_1010_CHARACTERISTIC_RESPONSE_UUID
                    : mIsNordicSupported == Support.SUPPORTED ? GAIA_BAND_CHARACTERISTIC_RESPONSE_UUID : GAIA_1020_CHARACTERISTIC_RESPONSE_UUID, true);
        }
    }

    /**
     * Sends an empty message to all the registered listeners via their handler.
     *
     * @param messageType The description of the message to send.
     * @return A boolean to inform if a Handler has been notified.
     */
    private boolean sendMessageToListener(@MessageType int messageType) {
        // obtainMessage gives each handler its own Message, since one Message cannot be queued on
        // two handlers. The return value is true when at least one handler was notified.
        if (!mAppListeners.isEmpty()) {
            for (int i = 0; i < mAppListeners.size(); ++i) {
                mAppListeners.get(i).obtainMessage(messageType).sendToTarget();
            }
        }
        return (!mAppListeners.isEmpty());
    }

    /**
     * Sends a message to all the registered listeners via their handler.
     *
     * @param messageType The description of the message to send.
     * @param item        The payload to join to the message.
     * @return A boolean to inform if a Handler has been notified.
     */
    private boolean sendMessageToListener(@MessageType int messageType, Object item) {
        // Same as the variant above, with item attached as the Message's obj so handlers cast it
        // to the type the message type implies.
        if (!mAppListeners.isEmpty()) {
            for (int i = 0; i < mAppListeners.size(); ++i) {
                mAppListeners.get(i).obtainMessage(messageType, item).sendToTarget();
            }
        }
        return (!mAppListeners.isEmpty());
    }

    /**
     * -------------------------------------------------------------------------------------------
     * CALLBACKS
     * -------------------------------------------------------------------------------------------
     */

    @Override
    protected void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A successful connection is announced and service discovery started, with results
        // arriving in onServicesDiscovered. Any transition to DISCONNECTED, whatever the status,
        // clears the device state, informs listeners, reconnects if an upgrade is running so it
        // can resume, and cancels an active RWCP transfer. Other combinations, such as a failed
        // status with a connected state, are only logged.
        Log.i("OtauBleService", "onConnectionStateChange: " + BLEUtils.getGattStatusName(status, true));
        if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_CONNECTED)) {
            sendMessageToListener(MessageType.CONNECTION_STATE_HAS_CHANGED, BluetoothGatt.STATE_CONNECTED);
            Log.i("OtauBleService", "Attempting to start service discovery: " + gatt.discoverServices());
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            resetDeviceInformation();
            sendMessageToListener(MessageType.CONNECTION_STATE_HAS_CHANGED, BluetoothGatt.STATE_DISCONNECTED);
            if (isUpdating()) {
                this.reconnectToDevice();
            }
            if (mRWCPManager.isInProgress()) {
                mRWCPManager.cancelTransfer();
                mProgressQueue.clear();
            }
        }
    }

    @Override
    protected void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // Local flags record what this discovery found; they are combined into the support fields
        // only after all services are scanned. For each service family, each matching data
        // endpoint overwrites mIsRWCPSupported and reports it, so the final value reflects
        // whichever was matched last in gatt.getServices() order.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            UUID tmpUUID;
            boolean isGaia1010Supported = false;
            boolean isSupportedGaia1010Command = false;
            boolean isGaia1020Supported = false;
            boolean isSupportedGaia1020Command = false;
            boolean isSupportedGaia1020Data = false;
            boolean isSupportedGaia1020Response = false;
            boolean isSupportedNordic = false;
            boolean isSupportedLightStick1010 = false;
            boolean isSupportedLightStickCommand1010 = false;
            boolean isSupportedLightStick1020 = false;
            boolean isSupportedLightStickCommand1020 = false;
            boolean isSupportedLightStickNordic = false;
            boolean isSupportedLightStickCommandNordic = false;


            for (BluetoothGattService service : gatt.getServices()) {
                Log.d("OtauBleService", service.getUuid().toString());

                // The GAIA 1010 service is checked without property tests: a command
                // characteristic with the right UUID is enough to make it SUPPORTED.
                if (service.getUuid().equals(GAIA_1010_SERVICE_UUID)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        tmpUUID = characteristic.getUuid();
                        if (tmpUUID.equals(GAIA_1010_CHARACTERISTIC_COMMAND_UUID)) {
                            mCharacteristicGaiaCommand = characteristic;
                            isSupportedGaia1010Command = true;
                        } else if (tmpUUID.equals(GAIA_1010_CHARACTERISTIC_RESPONSE_UUID)) {
                            mCharacteristicLightStickResponse = characteristic;
                        } else if (tmpUUID.equals(GAIA_1010_CHARACTERISTIC_DATA_ENDPOINT_UUID)) {
                            mCharacteristicGaiaData = characteristic;
                        }
                    }
                    isGaia1010Supported = true;
                } else if (service.getUuid().equals(GAIA_1020_SERVICE_UUID)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        tmpUUID = characteristic.getUuid();
                        // For 1020 each endpoint must also have the expected property bit: NOTIFY
                        // on the response, WRITE on the command, READ on the data endpoint.
                        if (tmpUUID.equals(GAIA_1020_CHARACTERISTIC_RESPONSE_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                            isSupportedGaia1020Response = true;
                        } else if (tmpUUID.equals(GAIA_1020_CHARACTERISTIC_COMMAND_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
                            mCharacteristicGaiaCommand = characteristic;
                            isSupportedGaia1020Command = true;
                        } else if (tmpUUID.equals(GAIA_1020_CHARACTERISTIC_DATA_ENDPOINT_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0)) {
                            // RWCP needs both write-without-response (0x04) and notify (0x10) on
                            // the data endpoint. Properties 0x16, which is read 0x02 plus 0x04
                            // plus 0x10, give true; 0x12 lacks 0x04 and gives false.
                            mIsRWCPSupported = ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                                    && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0);
                            // Listeners may get RWCP_SUPPORTED several times in one discovery,
                            // once per matching data endpoint across the scanned services.
                            sendMessageToListener(MessageType.RWCP_SUPPORTED, mIsRWCPSupported);
                            mCharacteristicGaiaData = characteristic;
                            isSupportedGaia1020Data = true;
                        }
                    }
                    isGaia1020Supported = true;
                } else if (service.getUuid().equals(GAIA_BAND_SERVICE_UUID)) {

                    // For the band GAIA service the characteristics only fill the shared
                    // references; support is decided by the presence of the service alone.
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        tmpUUID = characteristic.getUuid();
                        if (tmpUUID.equals(GAIA_BAND_CHARACTERISTIC_RESPONSE_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                            // Nothing to keep for the response characteristic.
                        } else if (tmpUUID.equals(GAIA_BAND_CHARACTERISTIC_COMMAND_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
                            mCharacteristicGaiaCommand = characteristic;
                        } else if (tmpUUID.equals(GAIA_BAND_CHARACTERISTIC_DATA_ENDPOINT_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0)) {
                            mIsRWCPSupported = ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                                    && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0);
                            sendMessageToListener(MessageType.RWCP_SUPPORTED, mIsRWCPSupported);
                            mCharacteristicGaiaData = characteristic;
                        }
                    }
                    isSupportedNordic = true;

                } else if (service.getUuid().equals(LIGHT_STICK_1020_SERVICE_UUID)) {
                    // Light stick 1020 counts as supported only with a writable command endpoint;
                    // the data endpoint also needs READ before it is stored.
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        tmpUUID = characteristic.getUuid();
                        if (tmpUUID.equals(LIGHT_STICK_1020_CHARACTERISTIC_RESPONSE_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                            // Nothing to keep for the response characteristic.
                        }
                        else if (tmpUUID.equals(LIGHT_STICK_1020_CHARACTERISTIC_COMMAND_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
                            mCharacteristicLightStickCommand = characteristic;
                            isSupportedLightStickCommand1020 = true;
                        } else if (tmpUUID.equals(LIGHT_STICK_1020_CHARACTERISTIC_DATA_ENDPOINT_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0)) {
                            mIsRWCPSupported = ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                                    && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0);
                            sendMessageToListener(MessageType.RWCP_SUPPORTED, mIsRWCPSupported);
                            mCharacteristicLightStickData = characteristic;
                        }
                    }
                    isSupportedLightStick1020 = true;
                } else if (service.getUuid().equals(LIGHT_STICK_1010_SERVICE_UUID)) {

                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        tmpUUID = characteristic.getUuid();
                        if (tmpUUID.equals(LIGHT_STICK_1010_CHARACTERISTIC_RESPONSE_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                            // Nothing to keep for the response characteristic.
                        }
                        else if (tmpUUID.equals(LIGHT_STICK_1010_CHARACTERISTIC_COMMAND_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
                            mCharacteristicLightStickCommand = characteristic;
                            isSupportedLightStickCommand1010 = true;
                        } else if (tmpUUID.equals(LIGHT_STICK_1010_CHARACTERISTIC_DATA_ENDPOINT_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0)) {
                            mIsRWCPSupported = ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                                    && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0);
                            sendMessageToListener(MessageType.RWCP_SUPPORTED, mIsRWCPSupported);
                            mCharacteristicLightStickData = characteristic;
                        }
                    }
                    isSupportedLightStick1010 = true;
                }  else if (service.getUuid().equals(LIGHT_STICK_NORDIC_SERVICE_UUID)) {

                    // The band light stick data endpoint is matched by UUID only, without a READ
                    // check.
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        tmpUUID = characteristic.getUuid();
                        if (tmpUUID.equals(LIGHT_STICK_NORDIC_CHARACTERISTIC_COMMAND_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)) {
                            mCharacteristicLightStickCommand = characteristic;
                            isSupportedLightStickCommandNordic = true;
                        } else if ( tmpUUID.equals(LIGHT_STICK_NORDIC_CHARACTERISTIC_RESPONSE_UUID) && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)){
                            // Nothing to keep for the response characteristic.
                        } else if (tmpUUID.equals(LIGHT_STICK_NORDIC_CHARACTERISTIC_DATA_ENDPOINT_UUID)) {
                            mIsRWCPSupported = ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
                                    && ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0);
                            sendMessageToListener(MessageType.RWCP_SUPPORTED, mIsRWCPSupported);
                            mCharacteristicLightStickData = characteristic;
                        }
                    }
                    isSupportedLightStickNordic = true;
                }
            }

            // Combines service presence with the required characteristics into SUPPORTED or
            // NOT_SUPPORTED, replacing DO_NOT_KNOW.
            mIsGaia1010Supported =
                    (isGaia1010Supported && isSupportedGaia1010Command) ? Support.SUPPORTED : Support.NOT_SUPPORTED;
            mIsGaia1020Supported =
                    (isGaia1020Supported && isSupportedGaia1020Command && isSupportedGaia1020Data && isSupportedGaia1020Response) ? Support.SUPPORTED : Support.NOT_SUPPORTED;
            mIsNordicSupported = (isSupportedNordic) ? Support.SUPPORTED : Support.NOT_SUPPORTED;


            // The GAIA services are tried in the order 1010, 1020, band, and only the first
            // supported one is activated. During an upgrade, for example after the reconnect in
            // onConnectionStateChange, GAIA_SUPPORT is not re-sent, but the ready method still
            // runs so notifications are requested again on the new link.
            if (mIsGaia1010Supported == Support.SUPPORTED) {
                if (!this.isUpdating()) {
                    sendMessageToListener(MessageType.GAIA_SUPPORT, mIsGaia1010Supported);
                }
                onGAIA1010ServiceReady();
            } else if(mIsGaia1020Supported == Support.SUPPORTED){
                if (!this.isUpdating()) {
                    sendMessageToListener(MessageType.GAIA_SUPPORT, mIsGaia1020Supported);
                }

                onGAIA1020ServiceReady();
            }else if(mIsNordicSupported == Support.SUPPORTED){
                if (!this.isUpdating()) {
                    sendMessageToListener(MessageType.GAIA_SUPPORT, mIsNordicSupported);
                }
                onNordicServiceReady();
            }  else {
                // In this branch every GAIA flag is NOT_SUPPORTED, so the payload is NOT_SUPPORTED
                // (0).
                sendMessageToListener(MessageType.SERVICE_NOT_SUPPORT, mIsGaia1020Supported);

                onNotSupportedService();
                Log.w("OtauBleService", "NOT SUPPORT SERVICE Connected Device");
            }

            // The light stick choice is independent of the GAIA one, so one device can get both a
            // GAIA path and a light stick path from the same discovery. The order is again 1010,
            // 1020, band.
            mIsLightStick1010Supported =
                    (isSupportedLightStick1010 && isSupportedLightStickCommand1010) ? Support.SUPPORTED : Support.NOT_SUPPORTED;
            mIsLightStick1020Supported =
                    (isSupportedLightStick1020 && isSupportedLightStickCommand1020) ? Support.SUPPORTED : Support.NOT_SUPPORTED;
            mIsLightStickBandSupported =
                        (isSupportedLightStickNordic && isSupportedLightStickCommandNordic) ? Support.SUPPORTED : Support.NOT_SUPPORTED;
            if (mIsLightStick1010Supported == Support.SUPPORTED) {
                if (!this.isUpdating()) {
                    sendMessageToListener(MessageType.LIGHTSTICK_1010_SUPPORT, mIsLightStick1010Supported);
                }
                onLightStick1010ServiceReady();
            }else if (mIsLightStick1020Supported == Support.SUPPORTED) {
                if (!this.isUpdating()) {
                    sendMessageToListener(MessageType.LIGHTSTICK_1020_SUPPORT, mIsLightStick1020Supported);
                }
                onLightStick1020ServiceReady();
            }else if (mIsLightStickBandSupported == Support.SUPPORTED) {
                if (!this.isUpdating()) {
                    sendMessageToListener(MessageType.LIGHTSTICK_BAND_SUPPORT, mIsLightStickBandSupported);
                }
                onLightStickBandServiceReady();
            }  else {
                // Sent with false as payload when no light stick service has a usable command
                // endpoint.
                sendMessageToListener(MessageType.LIGHTSTICK_NOT_SUPPORT, false);
                onNotSupportedLightStickService();
            }
        }
    }

    @Override
    protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A successful read of a GAIA data endpoint answers the pairing probe issued by the ready
        // methods: the link works without bonding, so the response endpoint is subscribed now. A
        // failed probe falls through to the logging branch, and subscription then waits for
        // onBondStateChange. Reads of a light stick command endpoint pass their value to
        // LightStickManager.
        if (characteristic == null) return;
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(GAIA_1010_CHARACTERISTIC_DATA_ENDPOINT_UUID) && (status == BluetoothGatt.GATT_SUCCESS)) {
            Log.i("OtauBleService", "Successful read characteristic to induce pairing: no need to bond device.");
            this.requestCharacteristicNotification(GAIA_1010_CHARACTERISTIC_RESPONSE_UUID, true);
        } else if (uuid.equals(GAIA_1020_CHARACTERISTIC_DATA_ENDPOINT_UUID) && (status == BluetoothGatt.GATT_SUCCESS)) {
            Log.i("OtauBleService", "Successful read characteristic to induce pairing: no need to bond device.");
            this.requestCharacteristicNotification(GAIA_1020_CHARACTERISTIC_RESPONSE_UUID, true);
        }else if (uuid.equals(GAIA_BAND_CHARACTERISTIC_DATA_ENDPOINT_UUID) && (status == BluetoothGatt.GATT_SUCCESS)) {
            Log.i("OtauBleService", "Successful read characteristic to induce pairing: no need to bond device.");
            this.requestCharacteristicNotification(GAIA_BAND_CHARACTERISTIC_RESPONSE_UUID, true);
        } else{
            if ( uuid.equals(LIGHT_STICK_1010_CHARACTERISTIC_COMMAND_UUID) || uuid.equals(LIGHT_STICK_1020_CHARACTERISTIC_COMMAND_UUID) ||  uuid.equals(LIGHT_STICK_NORDIC_CHARACTERISTIC_COMMAND_UUID)) {
                byte[] packet = characteristic.getValue();
                if (packet != null) {
                    mLightStickManager.onReceiveLightStickPacket(packet);
                    Log.i("OtauBleService", "Received notification over characteristic1 : " + characteristic.getUuid());
                }
            }else{
                Log.i("OtauBleService", "Received reading over characteristic: " + characteristic.getUuid());
            }

        }
    }

    @Override
    protected void onReceivedCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Incoming notifications are routed by UUID: GAIA response values go to
        // GaiaUpgradeManager, data endpoint values to RWCPManager as RWCP segments, and the listed
        // light stick UUIDs to LightStickManager, which reports back through
        // onReceiveLightStickPacket. Other UUIDs are ignored.
        if (characteristic == null) return;
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(GAIA_1010_CHARACTERISTIC_RESPONSE_UUID) || uuid.equals(GAIA_1020_CHARACTERISTIC_RESPONSE_UUID)|| uuid.equals(GAIA_BAND_CHARACTERISTIC_RESPONSE_UUID)) {
            byte[] packet = characteristic.getValue();
            if (packet != null) {
                mGaiaManager.onReceiveGAIAPacket(packet);
            }
        } else if (uuid.equals(GAIA_1010_CHARACTERISTIC_DATA_ENDPOINT_UUID) || uuid.equals(GAIA_1020_CHARACTERISTIC_DATA_ENDPOINT_UUID) || uuid.equals(GAIA_BAND_CHARACTERISTIC_DATA_ENDPOINT_UUID)) {
            byte[] packet = characteristic.getValue();
            if (packet != null) {
                mRWCPManager.onReceiveRWCPSegment(packet);
            }
        } else if (uuid.equals(LIGHT_STICK_1010_CHARACTERISTIC_COMMAND_UUID) ||uuid.equals(LIGHT_STICK_1020_CHARACTERISTIC_COMMAND_UUID) ||uuid.equals(LIGHT_STICK_NORDIC_CHARACTERISTIC_RESPONSE_UUID)) {
            byte[] packet = characteristic.getValue();
            if (packet != null) {
                mLightStickManager.onReceiveLightStickPacket(packet);
                Log.i("OtauBleService", "Received notification over characteristic2 : " + characteristic.getUuid());
            }
        }
    }

    @Override
    protected void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Not used in this implementation.
    }

    @Override
    protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The UUID is recorded before the status is checked, so unregisterNotifications later
        // tries to disable it. A response endpoint subscription marks the GAIA link ready, and if
        // RWCP is supported the device is then asked for its RWCP status.
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        UUID uuid = characteristic.getUuid();
        mNotifiedCharacteristics.add(uuid);
        if (uuid.equals(GAIA_1010_CHARACTERISTIC_RESPONSE_UUID) || uuid.equals(GAIA_1020_CHARACTERISTIC_RESPONSE_UUID) || uuid.equals(GAIA_BAND_CHARACTERISTIC_RESPONSE_UUID)) {
            mGaiaManager.onGAIAConnectionReady();
            if (mIsRWCPSupported) {
                mGaiaManager.getRWCPStatus();
            }
        } else if (uuid.equals(GAIA_1010_CHARACTERISTIC_DATA_ENDPOINT_UUID) || uuid.equals(GAIA_1020_CHARACTERISTIC_DATA_ENDPOINT_UUID) || uuid.equals(GAIA_BAND_CHARACTERISTIC_DATA_ENDPOINT_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // RWCP_ENABLED is true only when the written value is ENABLE_NOTIFICATION_VALUE,
                // so a successful disable reports false.
                sendMessageToListener(MessageType.RWCP_ENABLED, Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
            } else {
                // A failed descriptor write on the data endpoint is taken as no RWCP support: the
                // flag is cleared, GaiaUpgradeManager is told, and listeners get RWCP_SUPPORTED
                // false.
                mIsRWCPSupported = false;
                mGaiaManager.onRWCPNotSupported();
                sendMessageToListener(MessageType.RWCP_SUPPORTED , false);
            }
        }

    }

    @Override
    protected void onMTUChanged(BluetoothGatt gatt, int mtu, int status) {


        // On failure listeners get MTU_SUPPORTED false instead of MTU_UPDATED, but the packet size
        // below is still taken from the mtu value the callback reports.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i("OtauBleService", "MTU size had been updated to " + mtu);
            sendMessageToListener(MessageType.MTU_UPDATED, mtu);
        } else {
            Log.w("OtauBleService", "MTU request failed, mtu size is: " + mtu);
            sendMessageToListener(MessageType.MTU_SUPPORTED, false);
        }
        // The ATT header takes 3 bytes of the MTU.
        int maximumPacketSize = mtu - 3;
        // For example an MTU of 23 gives 20-byte packets and 256 gives 253.
        mGaiaManager.setPacketMaximumSize(maximumPacketSize);
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only logs writes to the 1010 and 1020 light stick command endpoints; no state changes
        // here.
        if (characteristic == null) return;
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(LIGHT_STICK_1010_CHARACTERISTIC_COMMAND_UUID)|| uuid.equals(LIGHT_STICK_1020_CHARACTERISTIC_COMMAND_UUID) ) {
            byte[] packet = characteristic.getValue();
            if (packet != null) {
                Log.i("OtauBleService", "Received notification over characteristic3 : " + characteristic.getUuid());
            }
        }
    }

    @Override
    protected void onRemoteRssiRead(BluetoothGatt gatt, int rssi, int status) {
        // Not used in this implementation.
    }

    @Override
    public boolean reconnectToDevice() {
        // While upgrading, high connection priority is requested again right after the reconnect
        // request, because a new link starts with the default priority.
        boolean result = super.reconnectToDevice();
        if (this.isUpdating()) {
            super.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }
        return result;
    }

    //---------------------------------------------------------------------------------------------
    // MISC METHODS
    //---------------------------------------------------------------------------------------------

    /**
     * Registers to listen to bond state changes.
     */
    private void registerBondReceiver() {
        // ACTION_PAIRING_REQUEST is added next to the bond state action so BondStateReceiver also
        // sees pairing prompts.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(mBondStateReceiver, filter);
    }

    private void unregisterBondReceiver() {
        // Must pair with registerBondReceiver, as unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mBondStateReceiver);
    }

    /**
     * Unregisters for listening the notifications on each feature for which it has received a
     * confirmation.
     */
    private void unregisterNotifications() {
        // Disables every notification recorded in onDescriptorWrite, in the order they were
        // recorded.
        for (int i = 0; i < mNotifiedCharacteristics.size(); ++i) {
            requestCharacteristicNotification(mNotifiedCharacteristics.get(i), false);
        }
    }

    /**
     * -------------------------------------------------------------------------------------------
     * DEVICE INFORMATION MANAGEMENT
     * -------------------------------------------------------------------------------------------
     */

    /**
     * Resets the features support, the manager support for upgrade, and the characteristics.
     */
    private void resetDeviceInformation() {
        // Puts the GAIA state back to DO_NOT_KNOW, resets the upgrade manager, cancels any RWCP
        // transfer and drops the GAIA characteristic references, queued progress and notification
        // list, so the next discovery starts from scratch.
        mIsGaia1010Supported = Support.DO_NOT_KNOW;
        mIsGaia1020Supported = Support.DO_NOT_KNOW;
        mIsUpgradeSupported = Support.DO_NOT_KNOW;
        mGaiaManager.reset();
        mRWCPManager.cancelTransfer();
        mCharacteristicGaiaCommand = null;
        mCharacteristicGaiaData = null;
        mProgressQueue.clear();
        mNotifiedCharacteristics.clear();


    }

    /**
     * Informs that the GATT SERVICE OF GAIA is available on the connected device and requests
     * notification over the RESPONSE characteristic after bonding the device.
     */
    private void onGAIA1010ServiceReady() {
        // Nothing happens without a connected device, including the model name update. An unbonded
        // device gets a read on the data endpoint so the system can start pairing; the outcome is
        // handled by onCharacteristicRead or onBondStateChange. A bonded device has its response
        // endpoint subscribed at once. The model name is recorded on the GeneralHelper singleton
        // in both cases.
        BluetoothDevice currentDevice = this.getDevice();
        if (currentDevice == null) {
            return;
        }
        if (currentDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Try by reading a characteristic to see if the system pairs the devices.
            requestReadCharacteristicForPairing(GAIA_1010_CHARACTERISTIC_DATA_ENDPOINT_UUID);
        } else {
            Log.i("OtauBleService", "Device already bonded " + currentDevice.getAddress());
            this.requestCharacteristicNotification(GAIA_1010_CHARACTERISTIC_RESPONSE_UUID, true);
        }
        GeneralHelper.getInstance(this).connectedModelName = GeneralHelper.DeviceModelName.LIGHT_STICK_1010;
    }

    /**
     * Informs that the GATT SERVICE OF GAIA is available on the connected device and requests
     * notification over the RESPONSE characteristic after bonding the device.
     */
    private void onGAIA1020ServiceReady() {
        // Same flow as onGAIA1010ServiceReady using the 1020 endpoints, and records
        // LIGHT_STICK_1020 as the connected model.
        BluetoothDevice currentDevice = this.getDevice();
        if (currentDevice == null) {
            return;
        }
        if (currentDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Try by reading a characteristic to see if the system pairs the devices.
            requestReadCharacteristicForPairing(GAIA_1020_CHARACTERISTIC_DATA_ENDPOINT_UUID);
        } else {
            Log.i("OtauBleService", "Device already bonded " + currentDevice.getAddress());
            this.requestCharacteristicNotification(GAIA_1020_CHARACTERISTIC_RESPONSE_UUID, true);
        }
        GeneralHelper.getInstance(this).connectedModelName = GeneralHelper.DeviceModelName.LIGHT_STICK_1020;
    }
    /**
     * Same flow for the band GAIA endpoints, recording LIGHT_STICK_NORDIC as the connected model.
     */
    private void onNordicServiceReady() {
        BluetoothDevice currentDevice = this.getDevice();
        if (currentDevice == null) {
            return;
        }
        if (currentDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Try by reading a characteristic to see if the system pairs the devices.
            requestReadCharacteristicForPairing(GAIA_BAND_CHARACTERISTIC_DATA_ENDPOINT_UUID);
        } else {
            Log.i("OtauBleService", "Device already bonded " + currentDevice.getAddress());
            this.requestCharacteristicNotification(GAIA_BAND_CHARACTERISTIC_RESPONSE_UUID, true);
        }
        GeneralHelper.getInstance(this).connectedModelName = GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC;
    }

    /**
     * Logs that the GATT Service is not supported.
     */
    private void onNotSupportedService() {
        // Only logs; the SERVICE_NOT_SUPPORT message has already been sent by
        // onServicesDiscovered.
        Log.i("OtauBleService", "onNotSupportedService");
    }
    /**
     * After the pairing probe or response subscription, the command endpoint is also subscribed,
     * since onReceivedCharacteristicChanged routes its notifications to LightStickManager.
     * requestBattery16 is then issued as the first query, and its reply comes back as a Battery16
     * message.
     */
    private void onLightStick1010ServiceReady() {
        BluetoothDevice currentDevice = this.getDevice();
        if (currentDevice == null) {
            return;
        }
        if (currentDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Try by reading a characteristic to see if the system pairs the devices.
            requestReadCharacteristicForPairing(LIGHT_STICK_1010_CHARACTERISTIC_DATA_ENDPOINT_UUID);
        } else {
            Log.i("OtauBleService", "Device already bonded " + currentDevice.getAddress());
            this.requestCharacteristicNotification(LIGHT_STICK_1010_CHARACTERISTIC_RESPONSE_UUID, true);
        }
        this.requestCharacteristicNotification(LIGHT_STICK_1010_CHARACTERISTIC_COMMAND_UUID, true);
        this.requestBattery16();
    }
    /**
     * Same flow for the 1020 light stick endpoints, ending with the same first query.
     */
    private void onLightStick1020ServiceReady() {
        BluetoothDevice currentDevice = this.getDevice();
        if (currentDevice == null) {
            return;
        }
        if (currentDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Try by reading a characteristic to see if the system pairs the devices.
            requestReadCharacteristicForPairing(LIGHT_STICK_1020_CHARACTERISTIC_DATA_ENDPOINT_UUID);
        } else {
            Log.i("OtauBleService", "Device already bonded " + currentDevice.getAddress());
            this.requestCharacteristicNotification(LIGHT_STICK_1020_CHARACTERISTIC_RESPONSE_UUID, true);
        }
        this.requestCharacteristicNotification(LIGHT_STICK_1020_CHARACTERISTIC_COMMAND_UUID, true);
        this.requestBattery16();
    }
    /**
     * Subscribes the band light stick response endpoint, which onReceivedCharacteristicChanged
     * routes to LightStickManager, and then calls requestFirmwareVersion18 as the first query
     * instead of the battery query used by the other light stick paths.
     */
    private void onLightStickBandServiceReady() {
        BluetoothDevice currentDevice = this.getDevice();
        if (currentDevice == null) {
            return;
        }
        if (currentDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            // Try by reading a characteristic to see if the system pairs the devices.
            requestReadCharacteristicForPairing(LIGHT_STICK_NORDIC_CHARACTERISTIC_DATA_ENDPOINT_UUID);
        } else {
            Log.i("OtauBleService", "Device already bonded " + currentDevice.getAddress());
            this.requestCharacteristicNotification(LIGHT_STICK_NORDIC_CHARACTERISTIC_RESPONSE_UUID, true);
        }
        this.requestCharacteristicNotification(LIGHT_STICK_NORDIC_CHARACTERISTIC_RESPONSE_UUID, true);

        this.requestFirmwareVersion18();
    }
    /**
     * Logs that the light stick GATT Service is not supported.
     */
    private void onNotSupportedLightStickService() {
        // Only logs; listeners were already sent LIGHTSTICK_NOT_SUPPORT.
        Log.i("OtauBleService", "NotSupportedLightStickService");
    }

    /**
     * The public request methods from here on pass their arguments unchanged to LightStickManager,
     * which builds the packet and returns it through sendLightStickPacket onto
     * mCharacteristicLightStickCommand. Any reply arrives asynchronously through
     * onReceiveLightStickPacket as a Handler message, never as a return value.
     */
    public void requestLedOn(){
        this.mLightStickManager.requestLedOn();
    }
    public void requestLedOnNew(){
        this.mLightStickManager.requestLedOnNew();
    }

    public void requestLedOff(){
        this.mLightStickManager.requestLedOff();
    }
    public void requestLedOffNew(){
        this.mLightStickManager.requestLedOffNew();
    }

    public void requestParty(int value){
        this.mLightStickManager.requestParty(value);
    }
    public void requestPartyNew(int value){
        this.mLightStickManager.requestPartyNew(value);
    }
    public void requestTherapy(int value){
        this.mLightStickManager.requestTherapy(value);
    }
    public void requestTherapyNew(int value){
        this.mLightStickManager.requestTherapyNew(value);
    }

    /**
     * Replies carrying the codes A1, A3, AA and AC are dispatched as the SetSavePacket,
     * SetLoadPacket and SetPlayPacket message types.
     */
    public void requestImagePacket(byte[] value){
        this.mLightStickManager.requestImagePacket(value);
    }
    /**
     * _index is passed along unchanged; its range is up to LightStickManager.
     */
    public void requestSaveImagePacket(byte[] value, int _index){
        this.mLightStickManager.requestSaveImagePacket(value, _index);
    }
    public void requestLoadPacket(int value){
        this.mLightStickManager.requestLoadPacket(value);
    }
    public void requestPlayPacket(String value){
        this.mLightStickManager.requestPlayPacket(value);
    }

    public void requestTwoColor(int value){
        this.mLightStickManager.requestTwoColor(value);
    }
    public void requestTwoColorNew(int value){
        this.mLightStickManager.requestTwoColorNew(value);
    }
    public void requestCandle(int value){
        this.mLightStickManager.requestCandle(value);
    }
    public void requestCandleNew(int value){
        this.mLightStickManager.requestCandleNew(value);
    }
    public void requestRainbow(int value){
        this.mLightStickManager.requestRainbow(value);
    }

    public void requestRainbow1(){

    }
    public void requestRainbow2(){

    }
    /**
     * The New variants call their own LightStickManager method with the same arguments as the
     * plain ones.
     */
    public void requestRainbowNew(int value){
        this.mLightStickManager.requestRainbowNew(value);
    }
    public void requestRotationNew(int num, int step){
        this.mLightStickManager.requestRotationNew(num, step);
    }
    /**
     * num, step and rotation are forwarded in this order.
     */
    public void requestDay6Rotation(int num, int step, int rotation){
        this.mLightStickManager.requestDay6Rotation(num, step, rotation);
    }
    /**
     * Replies are recognized by their second byte: B2 and 16 produce the BatteryB2 and Battery16
     * messages.
     */
    public void requestBatteryB2(){
        this.mLightStickManager.requestBatteryB2();
    }
    public void requestBattery16(){
        this.mLightStickManager.requestBattery16();
    }
    public void requestInitDeviceB3(){
        this.mLightStickManager.requestInitDeviceB3();
    }
    public void requestInitDevice17(){
        this.mLightStickManager.requestInitDevice17();
    }
    /**
     * Replies with codes B4, 18, B7 and 21 arrive as the FirmwareB4, Firmware18, FirmwareB7 and
     * Firmware21 messages.
     */
    public void requestFirmwareVersionB4(){
        this.mLightStickManager.requestFirmwareVersionB4();
    }
    public void requestFirmwareVersion18(){
        this.mLightStickManager.requestFirmwareVersion18();
    }
    public void requestFirmwareVersionAndSeatB7(){
        this.mLightStickManager.requestFirmwareVersionAndSeatB7();
    }
    public void requestFirmwareVersionAndSeat21(){
        this.mLightStickManager.requestFirmwareVersionAndSeat21();
    }
    public void requestFrequencyChange(int value){
        this.mLightStickManager.requestFrequencyChange(value);
    }
    /**
     * Replies with codes A5 and 15 come back as the TurnOnColorForPinCodeA5 and
     * TurnOnColorForPinCode15 messages.
     */
    public void requestSetColorA5(int value){
        this.mLightStickManager.requestSetColorA5(value);
    }
    public void requestSetColor15(int value){
        this.mLightStickManager.requestSetColor15(value);
    }
    public void requestColor(int value){
        this.mLightStickManager.requestColor(value);
    }
    /**
     * All seven integers are forwarded in the same order; their meaning is decided inside
     * LightStickManager.
     */
    public void requestAuth(int state, int a, int b, int c, int x, int y, int z){
        this.mLightStickManager.requestAuth(state, a,b,c,x,y,z);
    }

    public void requestColorNew(int value){
        this.mLightStickManager.requestColorNew(value);
    }
    public void requestBrightness(int value){
        this.mLightStickManager.requestBrightness(value);
    }
    public void requestTwiceColor(){
        this.mLightStickManager.requestTwiceColor();
    }
    public void requestBrightnessNew(int value){
        this.mLightStickManager.requestBrightnessNew(value);
    }
    /**
     * Replies with code AD come back as LightStickControlCommand_PincodeAD.
     */
    public void requestRegisterDeviceAD(){
        this.mLightStickManager.requestRegisterDeviceAD();
    }
    public void requestLightStickSetPauseRF(int value){
        this.mLightStickManager.requestLightStickSetPauseRF(value);
    }
    /**
     * Confirmation replies also carry code AD, so listeners distinguish them from the registration
     * reply by the packet contents.
     */
    public void requestRegisterDeviceConfirmAD(int pincode1, int pincode2){
        this.mLightStickManager.requestRegisterDeviceConfirmAD(pincode1, pincode2);
    }
    /**
     * Replies with code C1 arrive as LightStickControlCommand_SetSeatC1.
     */
    public void setSeatData(int control, int seat, int number){
        this.mLightStickManager.setSeatData(control, seat, number);
    }
    /**
     * The getters C3, C6, C8, CA and CE have reply codes that match their names and arrive as the
     * GetSeatC3 and GetControl messages.
     */
    public void requestC3(){
        this.mLightStickManager.requestC3();
    }
    public void requestC6(){
        this.mLightStickManager.requestC6();
    }
    public void requestC8(){
        this.mLightStickManager.requestC8();
    }
    public void requestCA(){
        this.mLightStickManager.requestCA();
    }
    public void requestCE(){
        this.mLightStickManager.requestCE();
    }
    /**
     * requestC5, C7, C9 and CC take a ConcertAllData object; replies come back as the SetControl
     * message with the same code.
     */
    public void requestC5(StadiumActivity.ConcertAllData data){
        this.mLightStickManager.requestC5(data);
    }
    public void requestC7(StadiumActivity.ConcertAllData data){
        this.mLightStickManager.requestC7(data);
    }
    public void requestC9(StadiumActivity.ConcertAllData data){
        this.mLightStickManager.requestC9(data);
    }
    public void requestCC(StadiumActivity.ConcertAllData data){
        this.mLightStickManager.requestCC(data);
    }

    /**
     * Overloads taking a control number and a colour string call the matching LightStickManager
     * overload.
     */
    public void requestC5(int control, String colour){
        this.mLightStickManager.requestC5(control, colour);
    }
    public void requestC7(int control, String colour){
        this.mLightStickManager.requestC7(control, colour);
    }
    public void requestC9(int control, String colour){
        this.mLightStickManager.requestC9(control, colour);
    }

    /**
     * The Zero variants take the same ConcertAllData and call their own LightStickManager methods.
     */
    public void requestZeroC5(StadiumActivity.ConcertAllData data){
        this.mLightStickManager.requestZeroC5(data);
    }
    public void requestZeroC7(StadiumActivity.ConcertAllData data){
        this.mLightStickManager.requestZeroC7(data);
    }
    public void requestZeroC9(StadiumActivity.ConcertAllData data){
        this.mLightStickManager.requestZeroC9(data);
    }
    /**
     * colourNum and the colour list are forwarded together.
     */
    public void request33(int colourNum, List<Integer> colour){
        this.mLightStickManager.request33(colourNum, colour);
    }


    /**
     * Twelve numbered calls, of which only requestToothBrush2 takes an argument; each calls the
     * LightStickManager method of the same name.
     */
    public void requestToothBrush1(){
        this.mLightStickManager.requestToothBrush1();
    }
    public void requestToothBrush2(int index){
        this.mLightStickManager.requestToothBrush2(index);
    }
    public void requestToothBrush3(){
        this.mLightStickManager.requestToothBrush3();
    }
    public void requestToothBrush4(){
        this.mLightStickManager.requestToothBrush4();
    }
    public void requestToothBrush5(){
        this.mLightStickManager.requestToothBrush5();
    }
    public void requestToothBrush6(){
        this.mLightStickManager.requestToothBrush6();
    }
    public void requestToothBrush7(){
        this.mLightStickManager.requestToothBrush7();
    }
    public void requestToothBrush8(){
        this.mLightStickManager.requestToothBrush8();
    }
    public void requestToothBrush9(){
        this.mLightStickManager.requestToothBrush9();
    }
    public void requestToothBrush10(){
        this.mLightStickManager.requestToothBrush10();
    }
    public void requestToothBrush11(){
        this.mLightStickManager.requestToothBrush11();
    }
    public void requestToothBrush12(){
        this.mLightStickManager.requestToothBrush12();
    }

    /**
     * requestE7 to requestEE take a string and an index; replies with those codes come back as
     * SetControlE7 to SetControlEE.
     */
    public void requestE7(String sendData, int index){
        this.mLightStickManager.requestE7(sendData, index);
    }
    public void requestE8(String sendData, int index){
        this.mLightStickManager.requestE8(sendData, index);
    }
    public void requestE9(String sendData, int index){
        this.mLightStickManager.requestE9(sendData, index);
    }
    public void requestEA(String sendData, int index){
        this.mLightStickManager.requestEA(sendData, index);
    }
    public void requestEB(String sendData, int index){
        this.mLightStickManager.requestEB(sendData, index);
    }
    public void requestEC(String sendData, int index){
        this.mLightStickManager.requestEC(sendData, index);
    }
    public void requestED(String sendData, int index){
        this.mLightStickManager.requestED(sendData, index);
    }
    public void requestEE(String sendData, int index){
        this.mLightStickManager.requestEE(sendData, index);
    }
    /**
     * Its reply code EF arrives as LightStickControlCommand_SetControlEF.
     */
    public void requestEF(){
        this.mLightStickManager.requestEF();
    }

    /**
     * The three components are forwarded in R, G, B order.
     */
    public void requestRGB(int R, int G, int B){
        this.mLightStickManager.requestRGB(R, G, B);
    }
    public void requestRGBNew(int R, int G, int B){
        this.mLightStickManager.requestRGBNew(R, G, B);
    }
    /**
     * R, G, B, L and ZL are forwarded in the same order.
     */
    public void requestRGBSM(int R, int G, int B, int L, int ZL){
        this.mLightStickManager.requestRGBSM(R, G, B, L, ZL);
    }
    /**
     * The E1 to E6 requests forward their integers in order; requestE5 takes only S.
     */
    public void requestE1(int R, int G, int B, int S){
        this.mLightStickManager.requestE1(R, G, B, S);
    }
    public void requestE2(int R, int G, int B, int S){
        this.mLightStickManager.requestE2(R, G, B, S);
    }
    public void requestE3(int R, int G, int B, int S){
        this.mLightStickManager.requestE3(R, G, B, S);
    }
    public void requestE4(int R, int G, int B, int S){
        this.mLightStickManager.requestE4(R, G, B, S);
    }
    public void requestE5(int S){
        this.mLightStickManager.requestE5(S);
    }
    public void requestE6(int R, int G, int B, int S){
        this.mLightStickManager.requestE6(R, G, B, S);
    }

    /**
     * The mode string is passed through unchanged.
     */
    public void requestChangeDfuMode(String _mode){
        this.mLightStickManager.requestChangeDfuMode(_mode);
    }

    /**
     * Defines all different message types available from the OtauBleService.
     * They are most likely dispatched to listeners via a Handler.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
        /**
         * Values 0 to 22 are service events. Each light stick command value is 0xFF00 plus its
         * command code, for example 0xFFB2 for code B2, so the two ranges never collide in
         * Message.what. SOURCE retention means the annotation exists only for compile-time checks.
         */
        int CONNECTION_STATE_HAS_CHANGED = 0;
        int GAIA_SUPPORT = 1;
        int UPGRADE_SUPPORT = 2;
        int UPGRADE_FINISHED = 3;
        int UPGRADE_REQUEST_CONFIRMATION = 4;
        int UPGRADE_STEP_HAS_CHANGED = 5;
        int UPGRADE_ERROR = 6;
        int UPGRADE_UPLOAD_PROGRESS = 7;
        int DEVICE_BOND_STATE_HAS_CHANGED = 8;
        int RWCP_SUPPORTED = 9;
        int RWCP_ENABLED = 10;
        int TRANSFER_FAILED = 11;
        int MTU_SUPPORTED = 12;
        int MTU_UPDATED = 13;

        int ACTION_BATTERY_RESIDUAL = 14;
        int ACTION_REQUEST_AD_PIN_REG = 15;
        int ACTION_REQUEST_B7_FIRMWARE_VERSION = 16;
        int ACTION_FIRMWARE_VERSION = 17;

        int SERVICE_NOT_SUPPORT = 18;

        int LIGHTSTICK_1010_SUPPORT = 19;
        int LIGHTSTICK_1020_SUPPORT = 20;
        int LIGHTSTICK_NOT_SUPPORT = 21;
        int LIGHTSTICK_BAND_SUPPORT = 22;

        /**
         * Light stick command codes, matching the second packet byte that
         * onReceiveLightStickPacket examines.
         */
        int LightStickControlCommand_LightOn = 0xFF11;
        int LightStickControlCommand_LightOff = 0xFF12;
        int LightStickControlCommand_Brightness = 0xFF13;
        int LightStickControlCommand_ColorEffect = 0xFF14;

        int LightStickControlCommand_SetSeatC1 = 0xFFC1;
        int LightStickControlCommand_DelSeatC2 = 0xFFC2;
        int LightStickControlCommand_GetSeatC3 = 0xFFC3;
        int LightStickControlCommand_SetControlC5 = 0xFFC5;
        int LightStickControlCommand_GetControlC6 = 0xFFC6;
        int LightStickControlCommand_SetControlC7 = 0xFFC7;
        int LightStickControlCommand_GetControlC8 = 0xFFC8;
        int LightStickControlCommand_SetControlC9 = 0xFFC9;
        int LightStickControlCommand_DelControlCB = 0xFFCB;
        int LightStickControlCommand_SetControlCC = 0xFFCC;
        int LightStickControlCommand_GetControlCA = 0xFFCA;
        int LightStickControlCommand_GetControlCE = 0xFFCE;

        int LightStickControlCommand_PincodeAD = 0xFFAD;
        int LightStickControlCommand_TurnOnColorForPinCodeA5 = 0xFFA5;
        int LightStickControlCommand_TurnOnColorForPinCode15 = 0xFF15;

        int LightStickControlCommand_SetControlE7 = 0xFFE7;
        int LightStickControlCommand_SetControlE8 = 0xFFE8;
        int LightStickControlCommand_SetControlE9 = 0xFFE9;
        int LightStickControlCommand_SetControlEA = 0xFFEA;
        int LightStickControlCommand_SetControlEB = 0xFFEB;
        int LightStickControlCommand_SetControlEC = 0xFFEC;
        int LightStickControlCommand_SetControlED = 0xFFED;
        int LightStickControlCommand_SetControlEE = 0xFFEE;
        int LightStickControlCommand_SetControlEF = 0xFFEF;
        int LightStickControlCommand_SetSavePacketA1 = 0xFFA1;
        int LightStickControlCommand_SetSavePacketA3 = 0xFFA3;
        int LightStickControlCommand_SetLoadPacketAA = 0xFFAA;
        int LightStickControlCommand_SetPlayPacketAC = 0xFFAC;


        int LightStickControlCommand_BatteryB2 = 0xFFB2;
        int LightStickControlCommand_Battery16 = 0xFF16;
        int LightStickControlCommand_Battery_ResponseB3 = 0xFFB3;
        int LightStickControlCommand_Battery_Response17 = 0xFF17;
        int LightStickControlCommand_FirmwareB4 = 0xFFb4;
        int LightStickControlCommand_Firmware18 = 0xFF18;
        int LightStickControlCommand_FirmwareB7 = 0xFFb7;
        int LightStickControlCommand_Firmware21 = 0xFF21;
        int LightStickControlCommand_ActivationCheckA0 = 0xFFA0;
    }

    /**
     * Defines the current support of a feature for a connected device.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Support {
        /**
         * DO_NOT_KNOW is the state before discovery and after resetDeviceInformation; discovery
         * replaces it with one of the other two values.
         */
        int NOT_SUPPORTED = 0;
        int SUPPORTED = 1;
        int DO_NOT_KNOW = 2;
    }

    /**
     * Exposes binding of this service to an activity.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the outer instance so a client bound in the same process can call this service's
         * public methods directly.
         */
        public OtauBleService getService() {
            return OtauBleService.this;
        }
    }
}
