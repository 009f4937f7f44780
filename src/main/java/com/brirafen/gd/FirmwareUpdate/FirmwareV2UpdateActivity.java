/*
 * Two things must both be ready before the upgrade starts: the downloaded file, which sets
 * mFirmwareFile, and the connection to OtauBleService, held in the inherited mService. Each calls
 * startUpgrade, which returns until the other is also there, so either may come first. Messages
 * the service sends arrive in handleMessageFromService and drive the description, the progress
 * bar, the automatic confirmations and the end. A failed download, an error, a failed transfer and
 * a finished upgrade all lead into onUpgradeEnded, which acts only on its first call. The factory
 * flag chooses both the download base and the statistics endpoint.
 */
package com.brirafen.gd.FirmwareUpdate;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.ServerSettingParser;
import com.brirafen.gd.R;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;

import cz.msebera.android.httpclient.Header;

/**
 * Firmware update of a 1020 stick (and the factory initialise of 1020 and Nordic sticks) over the
 * GAIA upgrade of OtauBleService: downloads the file from the server, starts the upgrade, shows
 * its progress, confirms what the stick asks, and ends with the success or failure dialog and the
 * statistics post.
 */
public class FirmwareV2UpdateActivity extends ModelActivity {

    private static final String TAG = "FirmwareV2UpdateActivity";

    private String mFirmwareFileName;
    private String mFirmwareFilePath;
    private String mOldFirmware, mNewFirmware;
    /**
     * Chooses the factory download base in DownloadFileTask and the factory statistics endpoint in
     * statistics().
     */
    private boolean mIsFactoryFirmwareInitializing = false;
    /**
     * Set by the first onUpgradeEnded call; startUpgrade also checks it, so an update that failed
     * during download cannot start once the service connects afterwards.
     */
    private boolean mIsFinished = false;
    /**
     * Null until the download succeeds; startUpgrade treats null as "not ready yet".
     */
    private File mFirmwareFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_firmwarev2update);
        applySystemBarsPadding();

        // Keys are FirmwareV1UpdateActivity's constants, so whoever starts this screen must fill
        // those same extras.
        mFirmwareFileName = getIntent().getStringExtra(FirmwareV1UpdateActivity.FIRMWARE_FILE_NAME);
        mFirmwareFilePath = getIntent().getStringExtra(FirmwareV1UpdateActivity.FIRMWARE_FILE_PATH);
        mOldFirmware = getIntent().getStringExtra(FirmwareV1UpdateActivity.FIRMWARE_OLD_VER);
        mNewFirmware = getIntent().getStringExtra(FirmwareV1UpdateActivity.FIRMWARE_NEW_VER);
        mIsFactoryFirmwareInitializing = getIntent().getBooleanExtra(FirmwareV1UpdateActivity.FACTORY_FIRMWARE_INITIALIZING, false);

        refreshUI();
        new DownloadFileTask().execute();
    }

    private void refreshUI() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Typeface light_font = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface bold_font = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");
        ((TextView) findViewById(R.id.update_navititleview)).setTypeface(bold_font);
        ((TextView) findViewById(R.id.update_titleview)).setTypeface(light_font);

        CircularProgressBar progressBar = findViewById(R.id.update_progressview);
        // The progress tint comes from the server's UI format for the current group and is used
        // only when that map has entries; the stored value is parsed as a colour string such as
        // "#FF3366".
        HashMap<String, Object> uiFormat = ServerSettingParser.getInstance().getUIFormat(GeneralHelper.getInstance(this).getKPOPGroupName());
        if (uiFormat != null && uiFormat.size() > 0) {
            progressBar.setProgressBarColor(Color.parseColor((String) uiFormat.get("progress_tint_color")));
        }
        progressBar.setProgress(0f);
        ((TextView) findViewById(R.id.update_progress_titleview)).setText("0%");
    }

    @Override
    public void finish() {
        super.finish();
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

    private void setDescription(String message) {
        ((TextView) findViewById(R.id.update_descriptionview)).setText(message);
    }

    /** Starts the upgrade once both the file and the service are there. */
    private void startUpgrade() {
        // Returns early when the service is not bound, the file is not downloaded yet, an upgrade
        // is already running or the update already ended. If the service connects first, this
        // returns and the call after the download starts the upgrade.
        if (mService == null || mFirmwareFile == null || mService.isUpdating() || mIsFinished) {
            return;
        }
        setDescription(getString(R.string.kSTRING_ALERT_FIRMWARE_UPDATING));
        mService.startUpgrade(mFirmwareFile);
    }

    @Override
    protected void onServiceConnected() {
        // Either this or the download's completion can be the call that starts the upgrade.
        startUpgrade();
    }

    @Override
    protected void onServiceDisconnected() {
    }

    @Override
    protected void handleMessageFromService(Message msg) {
        switch (msg.what) {
            case OtauBleService.MessageType.UPGRADE_STEP_HAS_CHANGED:
                Log.d(TAG, "step: " + ResumePoints.getLabel((int) msg.obj));
                // The comparison depends on the resume points being numbered in order: from
                // TRANSFER_COMPLETE on, the text switches from updating to completing.
                if ((int) msg.obj >= ResumePoints.TRANSFER_COMPLETE) {
                    setDescription(getString(R.string.kSTRING_ALERT_FIRMWARE_COMPLETING));
                }
                break;
            case OtauBleService.MessageType.UPGRADE_UPLOAD_PROGRESS:
                // The percentage is cut to a whole number, so 57.9 shows as 57 on both the bar and
                // the label.
                int percent = (int) ((UploadProgress) msg.obj).getPercentage();
                ((CircularProgressBar) findViewById(R.id.update_progressview)).setProgress(percent);
                ((TextView) findViewById(R.id.update_progress_titleview)).setText(percent + "%");
                break;
            case OtauBleService.MessageType.UPGRADE_REQUEST_CONFIRMATION:
                // Every confirmation the stick asks for is accepted at once, passing the request's
                // type back unchanged.
                mService.sendConfirmation((int) msg.obj, true);
                break;
            case OtauBleService.MessageType.UPGRADE_FINISHED:
                onUpgradeEnded(true);
                break;
            case OtauBleService.MessageType.UPGRADE_ERROR:
                Log.w(TAG, "upgrade error: " + msg.obj);
                onUpgradeEnded(false);
                break;
            case OtauBleService.MessageType.TRANSFER_FAILED:
                onUpgradeEnded(false);
                break;
            default:
                break;
        }
    }

    private void onUpgradeEnded(boolean success) {
        if (mIsFinished) {
            return;
        }
        mIsFinished = true;
        // Posted before the dialog and without waiting for the answer, since both handlers in
        // statistics() are empty.
        statistics(success);
        showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                getString(success ? R.string.kSTRING_ALERT_FIRMWARE_COMPLETE : R.string.kSTRING_FIRMWARE_UPDATE_FAILED),
                this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    private void statistics(boolean success) {
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        };
        // The factory flag sends the same parameters to the factory statistics endpoint instead.
        if (mIsFactoryFirmwareInitializing) {
            APIClient.factoryfirmwareStatistics(responseHandler, mOldFirmware, mNewFirmware, success);
        } else {
            APIClient.firmwareStatistics(responseHandler, mOldFirmware, mNewFirmware, success);
        }
    }

    private class DownloadFileTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                String prefix = mIsFactoryFirmwareInitializing ? APIClient.getFactoryFirmwareUrlV1() : APIClient.getFirmwareUrlV1();
                // The file is saved under mFirmwareFileName, and onPostExecute opens it from
                // getFilesDir() under that same name.
                DownloadHelper.getInstance(FirmwareV2UpdateActivity.this).doDownload(prefix + mFirmwareFilePath, mFirmwareFileName);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            // A failed download ends the update at once with the failure dialog and a failed
            // statistics post.
            if (!downloaded) {
                onUpgradeEnded(false);
                return;
            }
            mFirmwareFile = new File(getFilesDir(), mFirmwareFileName);
            startUpgrade();
        }
    }
}
