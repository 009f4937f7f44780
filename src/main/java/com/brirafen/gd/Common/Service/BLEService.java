/*
 * Bound Android service that keeps one Bluetooth LE GATT connection and turns its events into
 * app-wide broadcasts. A client binds through LocalBinder, then calls initialize() and
 * connect(address). The stack reports back through mGattCallback, which starts service discovery
 * and forwards reads and notifications to broadcastUpdate. broadcastUpdate decodes the device's
 * packets into the action and extras that receivers filter on. The btGatt handle, deviceAddress
 * and the optional ICallback listener are shared by these calls, and close() releases the handle
 * when the client unbinds.
 */
package com.brirafen.gd.Common.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.brirafen.gd.Connect.GattAttributes;
import com.brirafen.gd.R;

import java.util.List;
import java.util.UUID;

public class BLEService extends Service {

    private static final String TAG = "BLEService";

    /**
     * Single listener for short status strings, set by registerCallback; while it is null, connect
     * and disconnect events reach clients only as broadcasts.
     */
    private ICallback iCallBack;
    private Intent intent;


    /**
     * Lets a bound client receive status text directly. sendData is called from the GATT callback
     * thread, not the caller's thread.
     */
    public interface ICallback{

        public void sendData( String str );
    }

    /**
     * Stays null until initialize() succeeds; connect, disconnect, readCharacteristic,
     * writeCharacteristic and setCharacteristicNotification do nothing while it is null.
     */
    public BluetoothAdapter btAdapter;
    private BluetoothManager btManager;
    /**
     * The one live GATT client. connect() replaces it, and close() sets it to null. Every GATT
     * method here goes through it.
     */
    private BluetoothGatt btGatt;
    /**
     * Address of the last device passed to connect(); a later connect() to the same address reuses
     * btGatt instead of opening a new client.
     */
    private String deviceAddress;

    public static UUID TEST_UUID_S = UUID.fromString(  "6e400004-b5a3-f393-e0a9-e50e24dcca9e" );
    public static UUID TEST_UUID = UUID.fromString(    "6e400003-b5a3-f393-e0a9-e50e24dcca9e" );
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), the same value as CCCD
     * below. Writing it turns on notifications from the peripheral.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Intent actions sent with sendBroadcast; receivers must register for these exact strings.
     */
    public final static String ACTION_GATT_CONNECTED           =
            "com.isung.example.ble.scan0000.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED        =
            "com.isung.example.ble.scan0000.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.isung.example.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE           =
            "com.isung.example.ble.scan0000.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA                      =
            "com.isung.example.ble.scan0000.EXTRA_DATA";

    /**
     * Characteristic UUID that switches broadcastUpdate to heart-rate parsing instead of
     * command-packet parsing.
     */
    public final static UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT);

    /**
     * These actions replace ACTION_DATA_AVAILABLE in broadcastUpdate when a packet's second byte
     * matches a known command code.
     */
    public final static String ACTION_FIRMWARE_VERSION =
            "com.isung.example.ble.scan0000.ACTION_FIRMWARE_VERSION";

    public final static String ACTION_REQUEST_SEAT =
            "com.isung.example.ble.scan0000.ACTION_REQUEST_SEAT";

    public final static String ACTION_ADD_SEAT =
            "com.isung.example.ble.scan0000.ACTION_ADD_SEAT";

    public final static String ACTION_ADD_INTERACTIVE_DATA =
            "com.isung.example.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA";

    public final static String ACTION_ADD_INTERACTIVE_DATA_C5 =
            "com.isung.example.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C5";

    public final static String ACTION_ADD_INTERACTIVE_DATA_C7 =
            "com.isung.example.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C7";

    public final static String ACTION_ADD_INTERACTIVE_DATA_C9 =
            "com.isung.example.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C9";

    public final static String ACTION_REQUEST_INTERACTIVE_DATA =
            "com.isung.example.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA";

    public final static String ACTION_REQUEST_INTERACTIVE_DATA_C6 =
            "com.isung.example.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C6";

    public final static String ACTION_REQUEST_INTERACTIVE_DATA_C8 =
            "com.isung.example.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C8";

    public final static String ACTION_REQUEST_INTERACTIVE_DATA_CA =
            "com.isung.example.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_CA";
    
    public final static String ACTION_REQUEST_B7_FIRMWARE_VERSION =
            "com.isung.example.ble.scan0000.ACTION_REQUEST_B7_FIRMWARE_VERSION";

    public final static String ACTION_REQUEST_AD_PIN_REG =
            "com.isung.example.ble.scan0000.ACTION_REQUEST_AD_PIN_REG";

    public final static String ACTION_BATTERY_RESIDUAL =
            "com.isung.example.ble.scan0000.ACTION_BATTERY_RESIDUAL";

    public final static String ACTION_CALL_STATE_RINGING = "com.isung.example.ble.scan0000.ACTION_CALL_STATE_RINGING";
    public final static String ACTION_CALL_STATE_OFFHOOK = "com.isung.example.ble.scan0000.ACTION_CALL_STATE_OFFHOOK";
    public final static String ACTION_CALL_STATE_IDLE = "com.isung.example.ble.scan0000.ACTION_CALL_STATE_IDLE";

    public final static String ACTION_SMS_RECEIVED = "com.isung.example.ble.scan0000.ACTION_SMS_RECEIVED";

    /**
     * writeRXCharacteristic writes to RX_CHAR_UUID, while enableTXNotification and
     * readCharacteristic() use TX_CHAR_UUID. Both characteristics are looked up inside
     * RX_SERVICE_UUID.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("87011111-ffcc-2222-0000-000000008888");
    public static final UUID RX_CHAR_UUID = UUID.fromString("000092a4-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID = UUID.fromString("000092a5-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Broadcast as an intent action when the expected service or characteristic is missing on the
     * connected device.
     */
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "not support rxtx";

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Set to CONNECTING by connect(), CONNECTED by the callback, and DISCONNECTED by a non-133
     * disconnect or by close().
     */
    private int btDeviceConnectionState = STATE_DISCONNECTED;


    /**
     * Called by the Android Bluetooth stack for the GATT client made in connect(). Every event is
     * turned into a broadcast here.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e(TAG, "newState : "+newState);
            String intentAction;
            // Service discovery starts here. Its result arrives later in onServicesDiscovered, so
            // clients must not look up services until ACTION_GATT_SERVICES_DISCOVERED arrives.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                btDeviceConnectionState = STATE_CONNECTED;
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
                Log.e("mymy", "Connected to GATT Server.");
                // discoverServices() is called inside the log message, so deleting this log line
                // would also stop service discovery.
                Log.e("mymy", "Attempting to start service discovery:" +
                        btGatt.discoverServices());

                if (iCallBack!=null){
                    iCallBack.sendData(getString(R.string.kSTRING_NOW_CONNECTED));
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Log.e("mymy", "Disconnected from GATT Server.");

                // status 133: generic GATT error, retry the connection
                if(status == 133)
                {
                    Log.e("mymy", "onConnectionStateChange 133 error reconnect");
                    gatt.connect();
                }
                else {
                    // Clients are told of the disconnect only in this branch; a 133 retry leaves
                    // the state and the broadcasts unchanged.
                    btDeviceConnectionState = STATE_DISCONNECTED;
                    intentAction = ACTION_GATT_DISCONNECTED;
                    broadcastUpdate(intentAction);
                    if (iCallBack != null) {
                        iCallBack.sendData("연결이 끊겼습니다.");
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            String intentAction;
            // A failed discovery is only logged, so clients waiting for
            // ACTION_GATT_SERVICES_DISCOVERED get no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("mymy", "gatt service discovered");
                intentAction = ACTION_GATT_SERVICES_DISCOVERED;
                broadcastUpdate(intentAction);
            } else {
                Log.d("mymy", "gatt service discovered fail : " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d("mymy", "onCharacteristicRead");
            String intentAction;
            Log.d("mymy", "onCharacteristicRead, uuid : " + characteristic.getUuid().toString());


            byte[] b = characteristic.getValue();
            if( b != null && b.length > 0 ) {
                Log.d("youyou", "Read string data : " + b.toString());
            } else {
                Log.d("youyou", "수신 데이터 없음");
            }

            // Builds a lowercase hex dump for the log only. For example, bytes {0x0A, 0xFF} give
            // "0aff".
            final StringBuilder stringBuilder = new StringBuilder();
            if (b != null)
                for(byte byteChar : b)
                    stringBuilder.append(String.format("%02x", byteChar & 0xFF));
            Log.d("youyou", "Read data : " + stringBuilder);


            // Data from a read is broadcast only on GATT_SUCCESS, whereas notifications below are
            // broadcast without a status check.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                intentAction = ACTION_DATA_AVAILABLE;
                broadcastUpdate(intentAction, characteristic);
            }



        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.d("mymy", "onCharacteristicChanged");
            Log.d("mymy", "onCharacteristicChanged, uuid : " + characteristic.getUuid().toString());

            // Notifications from characteristics enabled via setCharacteristicNotification or
            // enableTXNotification arrive here.
            byte[] b = characteristic.getValue();


            if( b != null && b.length > 0 ) {
                StringBuilder sb = new StringBuilder(b.length);
                sb.append(b);
                Log.d("youyou", "string data : " + sb);


            } else {
                Log.d("youyou", "수신 데이터 없음");
            }

            String intentAction;
            intentAction = ACTION_DATA_AVAILABLE;
            // Broadcast even when the value is empty; broadcastUpdate then sends a bare
            // ACTION_DATA_AVAILABLE with no extras.
            broadcastUpdate(intentAction, characteristic);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status)  {
            Log.d("youyou", "onCharacteristicWrite()");
            // A failed write is thrown and caught right here, so it is only logged. The caller of
            // writeCharacteristic is never told.
            try {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                } else {
                    throw new AssertionError("Error on char write");
                }

            } catch (AssertionError e) {
                Log.d("youyou", "onCharacteristicWrite() error");
                e.printStackTrace();
            }
        }


    };

    /**
     * Sends an intent that has only an action and no extras. It is used for connection state
     * changes and for the not-supported signal.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }


    /**
     * Builds one broadcast from a characteristic's value. The action starts as the given one and
     * may be overwritten by a recognised command code.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Heart-rate layout: bit 0 of the flags byte picks a uint16 or uint8 value at offset 1.
        // For example, bytes 01 48 00 give a flag of 1, and uint16 0x0048 gives "72".
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d("mymy", "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d("mymy", "Heart rate format UINT8.");
            }
            final Integer heartRate = characteristic.getIntValue(format, 1);
            if (heartRate != null) {
                Log.d("mymy", String.format("Received heart rate: %d", heartRate));
                intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
            }
        } else {
            Log.d("여긴 : ", "ㄴㄴㄴ");

            // Any other characteristic is treated as a command packet whose byte 1 is the command
            // code and whose payload starts at byte 3; byte 2 is never read.
            byte[] b = characteristic.getValue();

            // Packets of one byte or less are broadcast with no extras. Requiring two bytes
            // ensures that ss[1] exists below.
            if( b != null && b.length > 1 ) {
                // hex dump "XX XX ..." split into tokens; ss[1] is the command code
                StringBuilder sb = new StringBuilder(b.length);
                for (byte byteChar : b)
                    sb.append(String.format("%02X ", byteChar));
                Log.d("BleService > 문자열1 : ", String.valueOf(sb));

                // Each token is exactly two uppercase hex digits, even for negative bytes, and the
                // trailing space yields no empty token. So ss.length equals b.length, and each
                // length check guards the highest index its branch reads.
                String[] ss = new String(sb).split(" ");

                // The version is the low hex digit of bytes 3 and 4. For example, the packet 01 B4
                // 00 02 05 gives "2.5". Any high digit is dropped.
                if (ss[1].equalsIgnoreCase("b4") && ss.length > 4) {
                    Log.d("test", "get a firmware version: " + ss);
                    intent.setAction(ACTION_FIRMWARE_VERSION);
                    String firmwareVersion = Integer.parseInt(String.valueOf(ss[3].charAt(1)).trim(), 16) + "." + Integer.parseInt(String.valueOf(ss[4].charAt(1)), 16);
                    intent.putExtra("BLE_FIRMWARE_VERSION", firmwareVersion);
                }

                else if (ss[1].equalsIgnoreCase("b2") && ss.length > 3) {
                    // The battery byte is passed on as its raw two-digit hex token, for example
                    // "5A", not as a decimal number.
                    intent.setAction(ACTION_BATTERY_RESIDUAL);
                    intent.putExtra("BLE_BATTERY_RESIDUAL", ss[3]);
                }

                else if (ss[1].equalsIgnoreCase("c3") && ss.length > 6) {
                    Log.d("test", "get a seat: " + ss);
                    StringBuffer sb2 = new StringBuffer("get a seat: ");
                    for (String s : ss) {
                        sb2.append(" " + s);
                    }
                    Log.d("test", sb2.toString());
                    intent.setAction(ACTION_REQUEST_SEAT);
                    String reqSeatStr = Integer.parseInt(String.valueOf(ss[3]), 16) + " " + Integer.parseInt(String.valueOf(ss[4]), 16) + " " + Integer.parseInt(String.valueOf(ss[5]), 16) + " " + Integer.parseInt(String.valueOf(ss[6]), 16);
                    intent.putExtra("BLE_REQUEST_SEAT", reqSeatStr);
                }


                else if (ss[1].equalsIgnoreCase("c5") && ss.length > 14) {
                    Log.d("test", "interactive data add result: " + ss);
                    // Twelve payload bytes (indices 3 to 14) become space-separated decimals. A
                    // two-digit hex token always parses, so parseInt cannot throw here.
                    intent.setAction(ACTION_ADD_INTERACTIVE_DATA);
                    String addInteractiveStr = Integer.parseInt(String.valueOf(ss[3]), 16) + " " + Integer.parseInt(String.valueOf(ss[4]), 16) + " " + Integer.parseInt(String.valueOf(ss[5]), 16) + " " + Integer.parseInt(String.valueOf(ss[6]), 16) + " " + Integer.parseInt(String.valueOf(ss[7]), 16)
                            + " " + Integer.parseInt(String.valueOf(ss[8]), 16) + " " + Integer.parseInt(String.valueOf(ss[9]), 16) + " " + Integer.parseInt(String.valueOf(ss[10]), 16) + " " + Integer.parseInt(String.valueOf(ss[11]), 16) + " " + Integer.parseInt(String.valueOf(ss[12]), 16)
                            + " " + Integer.parseInt(String.valueOf(ss[13]), 16) + " " + Integer.parseInt(String.valueOf(ss[14]), 16);
                    intent.putExtra("BLE_ADD_INTERACTIVE_DATA", addInteractiveStr);

                }

                else if (ss[1].equalsIgnoreCase("c6") && ss.length > 14) {
                    Log.d("test", "interactive data request result : " + ss);
                    // Same 12-byte layout as c5, but it is reported under the request action.
                    intent.setAction(ACTION_REQUEST_INTERACTIVE_DATA);
                    String requestInteractiveStr = Integer.parseInt(String.valueOf(ss[3]), 16) + " " + Integer.parseInt(String.valueOf(ss[4]), 16) + " " + Integer.parseInt(String.valueOf(ss[5]), 16) + " " + Integer.parseInt(String.valueOf(ss[6]), 16) + " " + Integer.parseInt(String.valueOf(ss[7]), 16)
                            + " " + Integer.parseInt(String.valueOf(ss[8]), 16) + " " + Integer.parseInt(String.valueOf(ss[9]), 16) + " " + Integer.parseInt(String.valueOf(ss[10]), 16) + " " + Integer.parseInt(String.valueOf(ss[11]), 16) + " " + Integer.parseInt(String.valueOf(ss[12]), 16)
                            + " " + Integer.parseInt(String.valueOf(ss[13]), 16) + " " + Integer.parseInt(String.valueOf(ss[14]), 16);
                    intent.putExtra("BLE_REQUEST_INTERACTIVE_DATA", requestInteractiveStr);
                }

                else if (ss[1].equalsIgnoreCase("b7") && ss.length > 11) {
                    // Nine payload bytes (indices 3 to 11) are reported as decimals. For example,
                    // 0A becomes "10".
                    intent.setAction(ACTION_REQUEST_B7_FIRMWARE_VERSION);
                    String requesstFirmwareVersionStr = Integer.parseInt(String.valueOf(ss[3]), 16) + " " + Integer.parseInt(String.valueOf(ss[4]), 16) + " " + Integer.parseInt(String.valueOf(ss[5]), 16) + " " + Integer.parseInt(String.valueOf(ss[6]), 16) + " " + Integer.parseInt(String.valueOf(ss[7]), 16)
                            + " " + Integer.parseInt(String.valueOf(ss[8]), 16) + " " + Integer.parseInt(String.valueOf(ss[9]), 16) + " " + Integer.parseInt(String.valueOf(ss[10]), 16) + " " + Integer.parseInt(String.valueOf(ss[11]), 16);
                    intent.putExtra("BLE_REQUEST_B7_FIRMWARE_VERSION", requesstFirmwareVersionStr);
                }
                else if (ss[1].equalsIgnoreCase("ad") && ss.length > 6) {
                    // Four payload bytes (indices 3 to 6) are reported as decimals. An unmatched
                    // code falls through with no extras.
                    intent.setAction(ACTION_REQUEST_AD_PIN_REG);
                    String requesstAdPinTestStr = Integer.parseInt(String.valueOf(ss[3]), 16) + " " + Integer.parseInt(String.valueOf(ss[4]), 16) + " " + Integer.parseInt(String.valueOf(ss[5]), 16) + " " + Integer.parseInt(String.valueOf(ss[6]), 16);
                    intent.putExtra("BLE_REQUEST_AD_PIN_REG", requesstAdPinTestStr );
                }

            }
        }
        // Always sent, so every call produces exactly one broadcast, whether or not a command was
        // recognised.
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT client, so the connection and the disconnect broadcast are
        // tied to the client's binding.
        close();
        return super.onUnbind(intent);
    }


    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }


    /**
     * Must succeed before connect(), because connect() returns false while btAdapter is null. The
     * manager is cached, but the adapter is fetched again on each call.
     */
    public boolean initialize() {
        if (btManager == null) {
            btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) {
                Log.d("mymy", "Unable to initialize BTManager");
                return false;
            }
        }

        btAdapter = btManager.getAdapter();
        if (btAdapter == null) {
            Log.d("mymy", "Unable to obtain a BTAdapter");
            return false;
        }
        return true;
    }


    /**
     * Replaces any earlier listener; only one callback is kept at a time.
     */
    public void registerCallback( ICallback cb ){

        iCallBack = cb;
        Log.d("mymy", "BLEService, registerCallback ~~");
    }


    /**
     * Returns true once a connection attempt has started, not once it is connected. Completion is
     * signalled by ACTION_GATT_CONNECTED.
     */
    public boolean connect( String address )
    {
        if( btAdapter == null || address == null ){
            Log.d("mymy", "BLEService, connect, BTAdapter or BTAddress has a problem.");
            return false;
        }

        // reuse the existing GATT for the same device
        if ( deviceAddress != null && address.equals( deviceAddress ) && btGatt != null ) {

            // Reconnecting the kept client preserves its state, which a new connectGatt call would
            // not.
            if (btGatt.connect()) {
                btDeviceConnectionState = STATE_CONNECTING;
                Log.d("mymy", "BLEService, Gatt connection success");
                return true;
            } else {
                Log.d("mymy", "BLEService, Gatt connection fail");

                return false;
            }
        }

        Log.d("mymy", "BLEService, connect, Other problem.");

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        final BluetoothDevice device = btAdapter.getRemoteDevice( address );
        if ( device == null ){
            Log.d("mymy", "Device not found. device == null");
            return false;
        }

        // The previous client is closed first so that only one GATT client stays open.
        if (btGatt != null) {
            btGatt.close();
        }
        // autoConnect false asks for a direct connection attempt; transport 0 leaves the choice of
        // transport to the stack.
        btGatt = device.connectGatt( this, false, mGattCallback, 0 );
        Log.d("mymy", "btGatt22 = " + btGatt);

        deviceAddress = address;
        btDeviceConnectionState = STATE_CONNECTING;
        return true;
    }



    /**
     * Only starts a disconnect and keeps btGatt. The callback later broadcasts
     * ACTION_GATT_DISCONNECTED, and connect() to the same address can reuse the client.
     */
    public void disconnect()
    {
        if( btAdapter == null || btGatt == null ){
            Log.d("mymy", "BLEService, disconnect, BTAdapter or Gatt has a problem.");
            return;
        }
        Log.d("mymy", "btGatt disconnect");

        btGatt.disconnect();


    }



    /**
     * Releases the client and reports the disconnect right away, without waiting for a callback.
     * It does nothing when no client exists, so repeated calls send only one broadcast.
     */
    public void close() {
        if (btGatt != null) {
            Log.d("mymy", "btGatt close");
            btGatt.close();
            btGatt = null;
            btDeviceConnectionState = STATE_DISCONNECTED;
            String intentAction;
            intentAction = ACTION_GATT_DISCONNECTED;
            broadcastUpdate(intentAction);
            if (iCallBack!=null){
                iCallBack.sendData("연결이 끊겼습니다.");
            }
        }
    }



    /**
     * Starts an asynchronous read; the value comes back through onCharacteristicRead as
     * ACTION_DATA_AVAILABLE.
     */
    public void readCharacteristic( BluetoothGattCharacteristic ch )
    {
        if ( btAdapter == null || btGatt == null ){
            Log.d("mymy", "BLEService, readCharacteristic, BTAdapter or Gatt has a problem.");
            return;
        }

        btGatt.readCharacteristic( ch );
    }


    /**
     * The caller must set the characteristic's value first. The outcome is only logged in
     * onCharacteristicWrite.
     */
    public void writeCharacteristic( BluetoothGattCharacteristic ch ){

        Log.d("mymy", "LEService, writeCharacteristic");
        if ( btAdapter == null || btGatt == null ){
            Log.d("mymy", "BLEService, writeCharacteristic, BTAdapter or Gatt has a problem.");
            return;
        }

        btGatt.writeCharacteristic( ch );

    }


    /**
     * Turning notifications on locally is not enough on its own. The peripheral starts sending
     * only after its 0x2902 descriptor is written.
     */
    public void setCharacteristicNotification( BluetoothGattCharacteristic ch, boolean enabled )
    {
        if ( btAdapter == null || btGatt == null ){
            Log.d("mymy", "BLEService, setCharacteristicNotification, BTAdapter or Gatt has a problem.");
            return;
        }

        btGatt.setCharacteristicNotification( ch, enabled );
        final BluetoothGattDescriptor descriptor = ch.getDescriptor( CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID );
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            btGatt.writeDescriptor( descriptor);
        }
    }


    /**
     * Returns null when there is no client. The list holds nothing useful until
     * ACTION_GATT_SERVICES_DISCOVERED has arrived.
     */
    public List< BluetoothGattService > getSupportedGattServices() {
        if ( btGatt == null ){
            return  null;
        }
        return btGatt.getServices();
    }

    public void reconnect()
    {
    }



    /**
     * Subscribes to the TX characteristic. Call it after service discovery, because before that
     * getService finds nothing and DEVICE_DOES_NOT_SUPPORT_UART is broadcast.
     */
    public void enableTXNotification() {
        BluetoothGattService RxService = btGatt.getService(RX_SERVICE_UUID);

        if (RxService == null) {
            Log.d("mymy", "Rx service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }

        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);

        if (TxChar == null) {
            Log.d("mymy", "Tx charateristic not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }

        btGatt.setCharacteristicNotification(TxChar, true);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        btGatt.writeDescriptor(descriptor);

    }

    /**
     * Sends a raw command packet to the RX characteristic. Replies come back as notifications,
     * which broadcastUpdate decodes by command code.
     */
    public void writeRXCharacteristic(byte[] value) {
        if (btGatt == null) {
            return;
        }
        BluetoothGattService RxService = btGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        // Only turns on local notification delivery for RX; no descriptor is written here.
        btGatt.setCharacteristicNotification(RxChar,true);
        RxChar.setValue(value);
        // A false status means the stack did not start the write, for example while another GATT
        // operation is still pending.
        boolean status = btGatt.writeCharacteristic(RxChar);
        Log.d("mymy", "write TXchar - status=" + status);
    }

    /**
     * Reads the TX characteristic; the value arrives asynchronously in onCharacteristicRead.
     */
    public void readCharacteristic() {
        Log.d("mymy", "readCharacteristic()");
        BluetoothGattService RxService = btGatt == null ? null : btGatt.getService(RX_SERVICE_UUID);



        BluetoothGattCharacteristic RxChar = RxService == null ? null : RxService.getCharacteristic(TX_CHAR_UUID);

        if (RxChar != null) {
            Log.d("mymy", "readCharacteristic() = " + btGatt.readCharacteristic(RxChar));
        }
        else {
            Log.d("mymy", "readCharacteristic() null");
        }

        try
        {
        // Blocks the calling thread for 1.5 seconds after starting the read, whether or not the
        // read was started.
        Thread.sleep(1500);
    } catch(InterruptedException e)
    {
        e.printStackTrace();
    }
    }


}
