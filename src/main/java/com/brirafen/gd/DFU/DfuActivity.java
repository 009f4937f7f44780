/*
 * Intent extras give the band's address and name, the firmware path and both version strings; a
 * background task then downloads the file, and only a successful download hands the zip to
 * DfuServiceInitiator, which runs the update in DfuService. Progress and outcome come back through
 * mProgressListener, registered in onCreate and unregistered in onDestroy. A failed download and
 * the completion, abort and error callbacks all lead into onDfuEnded, which acts only on its first
 * call: it posts the statistics and shows a dialog whose button closes the screen.
 */
package com.brirafen.gd.DFU;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.json.JSONObject;

import java.io.File;

import cz.msebera.android.httpclient.Header;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Firmware update of a Nordic band stick, which MainActivity has already switched to its DFU
 * bootloader: downloads the firmware zip from the server, runs the Nordic DFU in DfuService,
 * shows its progress, and ends with the success or failure dialog and the statistics post.
 */
public class DfuActivity extends BaseActivity {

    private String mAddress;
    private String mDeviceName;
    private String mFilePath;
    private String mFileName;
    private boolean mKeepBond;
    private boolean mButtonless;
    private String mOldFirmware, mNewFirmware;
    /**
     * Set by the first onDfuEnded call, so the statistics post and the dialog happen once even if
     * both a failed download and a DFU callback, or two DFU callbacks, report an end.
     */
    private boolean mIsFinished = false;

    private final DfuProgressListener mProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            ((CircularProgressBar) findViewById(R.id.update_progressview)).setProgress(percent);
            ((TextView) findViewById(R.id.update_progress_titleview)).setText(percent + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            onDfuEnded(true);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            onDfuEnded(false);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            onDfuEnded(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_firmware_band_update);
        applySystemBarsPadding();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mAddress = getIntent().getStringExtra("EXTRA_DEVICE_ADDRESS");
        mDeviceName = getIntent().getStringExtra("EXTRA_DEVICE_NAME");
        mFilePath = getIntent().getStringExtra("EXTRA_FILE_PATH");
        mKeepBond = getIntent().getBooleanExtra("EXTRA_KEEP_BOND", false);
        mButtonless = getIntent().getBooleanExtra("EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU", false);
        mOldFirmware = getIntent().getStringExtra("FIRMWARE_OLD_VER");
        mNewFirmware = getIntent().getStringExtra("FIRMWARE_NEW_VER");
        // With no path extra the local name falls back to "firmware.zip"; otherwise it is the last
        // path segment, so "fw/band.zip" is saved and later read as "band.zip".
        mFileName = mFilePath == null ? "firmware.zip" : new File(mFilePath).getName();

        Typeface bold_font = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");
        ((TextView) findViewById(R.id.update_navititleview)).setTypeface(bold_font);
        ((TextView) findViewById(R.id.update_progress_titleview)).setText("0%");

        // Registered before the download starts, so the listener is already in place when startDfu
        // launches the service and no progress or end event can slip past.
        DfuServiceListenerHelper.registerProgressListener(this, mProgressListener);
        new DownloadFileTask().execute();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so later events from DfuService no longer reach
        // this activity's views.
        DfuServiceListenerHelper.unregisterProgressListener(this, mProgressListener);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the closing uses the end animations instead of the default
        // ones.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The update cannot be left half-done with the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startDfu(File zip) {
        // Notification channels only exist from Android 8.0, so older systems skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this); // the channel of DfuService's foreground notification
        }
        // The keep-bond and buttonless flags default to false when the extras are absent; setZip
        // takes the path of the file the download just wrote.
        new DfuServiceInitiator(mAddress)
                .setDeviceName(mDeviceName)
                .setKeepBond(mKeepBond)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(mButtonless)
                .setZip(zip.getPath())
                .start(this, DfuService.class);
    }

    private void onDfuEnded(boolean success) {
        if (mIsFinished) {
            return;
        }
        mIsFinished = true;
        // Fire and forget: both handlers are empty, so the server's answer never changes what the
        // user sees, and the dialog below appears without waiting for it.
        APIClient.firmwareStatistics(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        }, mOldFirmware, mNewFirmware, success);
        showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                getString(success ? R.string.kSTRING_ALERT_FIRMWARE_NORDIC_COMPLETE : R.string.kSTRING_FIRMWARE_UPDATE_FAILED),
                this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    private class DownloadFileTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                // The URL is the firmware download base joined to the path extra. The file is
                // saved under mFileName, and startDfu later opens it from getFilesDir() under that
                // same name, so the two places must agree. Any exception turns into false.
                DownloadHelper.getInstance(DfuActivity.this).doDownload(APIClient.getFirmwareUrlV1() + mFilePath, mFileName);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            // onPostExecute runs on the UI thread; a failed download still reaches onDfuEnded, so
            // the user gets the failure dialog and the server records a failed update.
            if (downloaded) {
                startDfu(new File(getFilesDir(), mFileName));
            } else {
                onDfuEnded(false);
            }
        }
    }
}
