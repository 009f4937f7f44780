/*
 * A dialog lists mDevices through DeviceListAdapter: bonded devices are added first, then scan
 * callbacks either refresh the signal of a device already listed or append a new one. The button
 * at the bottom doubles as cancel while a scan runs and as a restart when none does. Scanning
 * stops on a selection, on the timeout, on cancel and when the view is destroyed; stopScan acts
 * only while mIsScanning is set, so these can overlap harmlessly. The host activity has to
 * implement OnDeviceSelectedListener, since onAttach casts it.
 */
package com.brirafen.gd.DFU.scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * The device choice of the DFU: the bonded devices, then the ones a scan of
 * Constants.DFU_SCAN_DURATION finds (only those advertising the given service, when one is
 * given). The chosen device, or the cancel, goes to the host activity.
 */
public class ScannerFragment extends DialogFragment {

    /**
     * Implemented by the host activity. The name can be null, which the list itself shows as the
     * not-available text.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device, String name);

        void onDialogCanceled();
    }

    /**
     * Runs the scan timeout on the main thread; stopScan clears every callback on it, including
     * that timeout.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the adapter and the click listener: a row's position is its index here, so entries
     * are only ever appended, never reordered or removed.
     */
    private final List<ExtendedBluetoothDevice> mDevices = new ArrayList<>();
    private OnDeviceSelectedListener mListener;
    private DeviceListAdapter mAdapter;
    private Button mScanButton;
    private boolean mIsScanning = false;

    /**
     * Single and batch reports both end in addScanResult, so every result is deduplicated the same
     * way.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            addScanResult(result);
        }

        @Override
        public void onBatchScanResults(@NonNull List<ScanResult> results) {
            for (ScanResult result : results) {
                addScanResult(result);
            }
        }
    };

    /**
     * Without a UUID the arguments stay empty and startScan scans with no filter.
     */
    public static ScannerFragment getInstance(UUID uuid) {
        ScannerFragment fragment = new ScannerFragment();
        Bundle args = new Bundle();
        if (uuid != null) {
            args.putParcelable(Constants.PARAM_UUID, new ParcelUuid(uuid));
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException at attach time if the host does not implement
        // OnDeviceSelectedListener.
        mListener = (OnDeviceSelectedListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_device_selection, null);
        ListView listView = view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        mAdapter = new DeviceListAdapter();
        listView.setAdapter(mAdapter);
        // The scan stops before the dialog is dismissed, so no result arrives for a list that is
        // going away; the device is read from mDevices at the tapped position.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            stopScan();
            ExtendedBluetoothDevice device = mDevices.get(position);
            dismiss();
            mListener.onDeviceSelected(device.device, device.name);
        });
        mScanButton = view.findViewById(R.id.action_cancel);
        mScanButton.setOnClickListener(v -> {
            // While scanning the button acts as cancel and tells the host; otherwise it starts a
            // new scan.
            if (mIsScanning) {
                dismiss();
                mListener.onDialogCanceled();
            } else {
                startScan();
            }
        });

        // getDefaultAdapter returns null on hardware without Bluetooth; then the list starts empty
        // and only scanned devices appear.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                mDevices.add(new ExtendedBluetoothDevice(device));
            }
        }
        // Only the first creation scans on its own; a dialog rebuilt from saved state waits for
        // the button.
        if (savedInstanceState == null) {
            startScan();
        }
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.scanner_title).setView(view).create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Covers back or outside-touch dismissal, which the host hears about just like the cancel
        // button.
        super.onCancel(dialog);
        stopScan();
        mListener.onDialogCanceled();
    }

    @Override
    public void onDestroyView() {
        stopScan();
        super.onDestroyView();
    }

    private void startScan() {
        List<ScanFilter> filters = new ArrayList<>();
        // With no UUID the filter list stays empty, which lets every advertising device through.
        ParcelUuid uuid = getArguments() == null ? null : getArguments().getParcelable(Constants.PARAM_UUID);
        if (uuid != null) {
            filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
        }
        // Low latency scans most often, and with hardware batching off the results arrive one by
        // one rather than in delayed batches.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setUseHardwareBatchingIfSupported(false).build();
        BluetoothLeScannerCompat.getScanner().startScan(filters, settings, mScanCallback);
        mIsScanning = true;
        mScanButton.setText(R.string.scanner_action_cancel);
        // The timeout stops the scan after Constants.DFU_SCAN_DURATION milliseconds unless
        // something stops it earlier.
        mHandler.postDelayed(this::stopScan, Constants.DFU_SCAN_DURATION);
    }

    private void stopScan() {
        if (mIsScanning) {
            // Dropping the pending timeout means a scan restarted soon after a manual stop is not
            // cut short by the old one.
            mHandler.removeCallbacksAndMessages(null);
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
            mIsScanning = false;
            if (mScanButton != null) {
                mScanButton.setText(R.string.scanner_action_scan);
            }
        }
    }

    /**
     * A result matching a listed device, bonded ones included, only updates its RSSI; a bonded
     * device seen in the scan then shows a number instead of the bonded subtitle.
     */
    private void addScanResult(ScanResult result) {
        for (ExtendedBluetoothDevice device : mDevices) {
            if (device.matches(result)) {
                device.rssi = result.getRssi();
                mAdapter.notifyDataSetChanged();
                return;
            }
        }
        mDevices.add(new ExtendedBluetoothDevice(result));
        mAdapter.notifyDataSetChanged();
    }

    /** One row a device: its name, address and signal. */
    private class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one instead of inflating a new layout.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_row, parent, false);
            ExtendedBluetoothDevice device = mDevices.get(position);
            ((TextView) view.findViewById(R.id.name)).setText(device.name != null ? device.name : getString(R.string.not_available));
            ((TextView) view.findViewById(R.id.address)).setText(device.device.getAddress());
            ((TextView) view.findViewById(R.id.rssi)).setText(device.rssi != ExtendedBluetoothDevice.NO_RSSI
                    ? String.valueOf(device.rssi) : getString(R.string.scanner_subtitle_bonded));
            return view;
        }
    }
}
