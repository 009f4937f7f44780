/*
 * Forwards each bond-state-change broadcast, with its remote device and new bond state, to the
 * listener given at construction; any other action is ignored.
 */
package com.brirafen.gd.gaiaotau.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the bond state changes of remote devices to its listener. Pairing requests are left to
 * the system.
 */
public class BondStateReceiver extends BroadcastReceiver {

    public interface BondStateListener {
        void onBondStateChange(BluetoothDevice device, int state);
    }

    private final BondStateListener mListener;

    public BondStateReceiver(BondStateListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast without the state extra reaches the listener as BluetoothDevice.ERROR.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            mListener.onBondStateChange(device, state);
        }
    }
}
