/*
 * Lets the user pick a Bluetooth device from a scanner dialog, then starts DfuService with the
 * firmware details this activity was launched with. The activity finishes at once unless the
 * launch intent carries a file path. After a pick or a cancel it also finishes, so it lives only
 * as long as the dialog.
 */
package com.brirafen.gd.DFU;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.brirafen.gd.DFU.scanner.ScannerFragment;
import com.brirafen.gd.R;

public class DfuInitiatorActivity extends AppCompatActivity implements ScannerFragment.OnDeviceSelectedListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        if (!intent.hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH")) {
            finish();
            return;
        }
        // A non-null saved state means the fragment manager restores the dialog already shown, so
        // showing it again would stack a second copy.
        if (savedInstanceState == null) {
            final ScannerFragment dialog = ScannerFragment.getInstance(null);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onDeviceSelected(final BluetoothDevice device, final String name) {
        final Intent intent = getIntent();
        final String deviceName = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME");
        final String filePath = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH");
        final String initFilePath = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH");
        final String address = device.getAddress();
        // The name supplied by the launch intent wins over the name reported by the scanner, and
        // the not_available string is used only when both are null.
        final String deviceNameFinal = deviceName != null ? deviceName : name != null ? name : getString(R.string.not_available);
        final int fileType = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 0);
        final boolean keepBond = intent.getBooleanExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", false);
        final Intent service = new Intent(this, DfuService.class);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", address);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", deviceNameFinal);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", fileType);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", filePath);
        // The init path is forwarded only when the launcher supplied that key, so otherwise the
        // service intent carries no such key at all.
        if (intent.hasExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH"))
            service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_INIT_FILE_PATH", initFilePath);
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_KEEP_BOND", keepBond);
        // Set to true whatever the launch intent holds.
        service.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU", true);
        startService(service);
        finish();
    }

    @Override
    public void onDialogCanceled() {
        finish();
    }
}
