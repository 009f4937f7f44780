/*
 * Replacement for the Qualcomm BLE library's base service (not served by any registry), written from the app's callers
 * (OtauBleService): a Service over one BluetoothGatt connection that keeps the discovered characteristics, runs the
 * GATT operations one at a time and calls the subclass back on the main thread.
 */
package com.qualcomm.libraries.ble;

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
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public abstract class BLEService extends Service {

    private static final String TAG = "BLEService";

    /** One GATT operation; run() returns false when it could not be started. */
    private interface Request {
        boolean run(BluetoothGatt gatt);
    }

    private final Map<UUID, BluetoothGattCharacteristic> mCharacteristics = new HashMap<>();
    private final Queue<Request> mRequests = new LinkedList<>();
    private boolean mIsBusy = false;
    private boolean mShowDebugLogs = false;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mDevice;
    private BluetoothGatt mBluetoothGatt;

    /**
     * GATT callbacks come on a binder thread: each is handed to the main thread, in order, with the
     * value the characteristic had when it came.
     */
    private final Handler mCallbackHandler = new Handler(Looper.getMainLooper());

    private void onMainThread(Runnable runnable) {
        mCallbackHandler.post(runnable);
    }

    private static Runnable withValue(final BluetoothGattCharacteristic characteristic, final Runnable runnable) {
        final byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
        return new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                runnable.run();
            }
        };
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    mConnectionState = newState;
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        mCharacteristics.clear();
                        mRequests.clear();
                        mIsBusy = false;
                        gatt.close();
                        if (mBluetoothGatt == gatt) {
                            mBluetoothGatt = null;
                        }
                    }
                    BLEService.this.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    mCharacteristics.clear();
                    for (BluetoothGattService service : gatt.getServices()) {
                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            mCharacteristics.put(characteristic.getUuid(), characteristic);
                        }
                    }
                    BLEService.this.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            onMainThread(withValue(characteristic, new Runnable() {
                @Override
                public void run() {
                    BLEService.this.onCharacteristicRead(gatt, characteristic, status);
                    onRequestDone();
                }
            }));
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            onMainThread(withValue(characteristic, new Runnable() {
                @Override
                public void run() {
                    BLEService.this.onCharacteristicWrite(gatt, characteristic, status);
                    onRequestDone();
                }
            }));
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            onMainThread(withValue(characteristic, new Runnable() {
                @Override
                public void run() {
                    onReceivedCharacteristicChanged(gatt, characteristic);
                }
            }));
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    BLEService.this.onDescriptorRead(gatt, descriptor, status);
                    onRequestDone();
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            final byte[] value = descriptor.getValue() == null ? null : descriptor.getValue().clone();
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    descriptor.setValue(value);
                    BLEService.this.onDescriptorWrite(gatt, descriptor, status);
                    onRequestDone();
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    onMTUChanged(gatt, mtu, status);
                    onRequestDone();
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteRssiRead(gatt, rssi, status);
                }
            });
        }
    };

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    protected void showDebugLogs(boolean show) {
        mShowDebugLogs = show;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    protected BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public boolean connectToDevice(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mDevice = device;
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        if (mBluetoothGatt == null) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            return false;
        }
        return true;
    }

    public boolean reconnectToDevice() {
        return mDevice != null && connectToDevice(mDevice);
    }

    protected void disconnectFromDevice() {
        if (mBluetoothGatt == null) {
            return;
        }
        mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
        mBluetoothGatt.disconnect();
    }

    protected boolean requestMTUSize(final int size) {
        return enqueue(new Request() {
            @Override
            public boolean run(BluetoothGatt gatt) {
                return gatt.requestMtu(size);
            }
        });
    }

    protected boolean requestWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return write(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    protected boolean requestWriteNoResponseCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        return write(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    private boolean write(final BluetoothGattCharacteristic characteristic, final byte[] value, final int type) {
        if (characteristic == null || value == null) {
            return false;
        }
        return enqueue(new Request() {
            @Override
            public boolean run(BluetoothGatt gatt) {
                characteristic.setWriteType(type);
                characteristic.setValue(value);
                return gatt.writeCharacteristic(characteristic);
            }
        });
    }

    protected boolean requestCharacteristicNotification(UUID uuid, boolean enable) {
        return requestCharacteristicNotification(mCharacteristics.get(uuid), enable);
    }

    protected boolean requestCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enable) {
        if (characteristic == null) {
            return false;
        }
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Characteristics.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        return enqueue(new Request() {
            @Override
            public boolean run(BluetoothGatt gatt) {
                if (!gatt.setCharacteristicNotification(characteristic, enable)) {
                    return false;
                }
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }
        });
    }

    /** Reads a characteristic; an encrypted one makes the device ask for pairing. */
    protected boolean requestReadCharacteristicForPairing(UUID uuid) {
        final BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
        if (characteristic == null) {
            return false;
        }
        return enqueue(new Request() {
            @Override
            public boolean run(BluetoothGatt gatt) {
                return gatt.readCharacteristic(characteristic);
            }
        });
    }

    private boolean enqueue(Request request) {
        if (mBluetoothGatt == null || mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        mRequests.add(request);
        processNextRequest();
        return true;
    }

    private void processNextRequest() {
        while (!mIsBusy && !mRequests.isEmpty() && mBluetoothGatt != null) {
            mIsBusy = true;
            Request request = mRequests.poll();
            if (!request.run(mBluetoothGatt)) {
                if (mShowDebugLogs) {
                    Log.w(TAG, "GATT request could not be started");
                }
                mIsBusy = false;
            }
        }
    }

    private void onRequestDone() {
        mIsBusy = false;
        processNextRequest();
    }

    protected abstract void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    protected abstract void onServicesDiscovered(BluetoothGatt gatt, int status);

    protected abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void onReceivedCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    protected abstract void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    protected abstract void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    protected abstract void onMTUChanged(BluetoothGatt gatt, int mtu, int status);

    protected abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    protected abstract void onRemoteRssiRead(BluetoothGatt gatt, int rssi, int status);
}
