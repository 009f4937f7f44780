/*
 * Runs a firmware update on the last saved Bluetooth LE device through the shared
 * OtaUpdateManager, and shows progress on a full-screen window that ignores touches. onCreate
 * resolves the device from the saved address and connects. The manager then reports back through
 * the IOtaMessageListener callbacks, which read CS key blocks. When transfer control is reached
 * they start a chain: download the image, merge the read key values into it, then send it in
 * chunks. One static Timer holds a single pending timeout task that each stage cancels and
 * re-arms. Completion, abort and timeout each lift the touch lock and end in a dialog whose button
 * finishes the activity.
 */
package com.brirafen.gd.FirmwareUpdate;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Common.Service.BLEService;
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.BlueToothHelper;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.ServerSettingParser;
import com.brirafen.gd.OTAU.CsKeyXmlParser;
import com.brirafen.gd.OTAU.CskeyItem;
import com.brirafen.gd.OTAU.IOtaMessageListener;
import com.brirafen.gd.OTAU.OtaUpdateManager;
import com.brirafen.gd.OTAU.State;
import com.brirafen.gd.OTAU.UserKeyConfiguration;
import com.brirafen.gd.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Main OTA update class for updating csr device firmware image
 */
public class FirmwareV1UpdateActivity extends BaseActivity implements IOtaMessageListener
{
    private static final String TAG = "FirmwareV1UpdateActivity";
    private static final int MESSAGE_UNKNOWN = -1;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_SCAN_DEVICES = 2;
    private static final int REQUEST_CHOOSE_IMAGE_FILE = 3;
    private BLEService leService;
    private BluetoothDevice mBleDevice = null;
    /**
     * -1 means the crystal trim has not been read; startDownloading will not start until a CS
     * block read or onCrystalTrimUpdate replaces it.
     */
    private int mCrystalTrim = -1;
    /**
     * Starts as the last saved device address and is later overwritten by the address read from
     * the CS block or reported by onBtAddressUpdate; startDownloading requires it to be non-null.
     */
    private String mBtAddress;
    /**
     * This and the encryption root hold hex strings from the CS block reads, handed to
     * setImageData when the downloaded image is merged.
     */
    private String mIdentityRoot;
    private String mEncryptionRoot;

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes allowed from connecting until the first OTA state
     * update re-arms the timer.
     */
    private static final int OTA_UPDATE_INIT_TIMEOUT = 5* 60 * 1000;

    /**
     * 2 * 60 * 1000 = 120000 ms, re-armed on every OTA state update, so each handshake step, and
     * the download that follows transfer control, must report within two minutes.
     */
    private static final int OTA_UPDATE_FILE_DOWN_TIMEOUT = 2* 60 * 1000;

    /**
     * 1 * 100 * 1000 = 100000 ms, 100 seconds, re-armed on each progress update below 100 percent,
     * so it measures the gap between updates rather than the whole transfer.
     */
    private static final int OTA_UPDATE_RAW_TIMEOUT = 1* 100 * 1000;

    /**
     * Static, so every instance of the activity shares it; its tasks run on the Timer's own
     * background thread, not on the main thread.
     */
    private static Timer timer = new Timer();

    /**
     * At most one timeout is pending at a time, because every site that arms a new task cancels
     * and clears the previous one first. Being static, it outlives one activity instance, so
     * onDestroy cancels it.
     */
    private static TimerTaskForUpdateService ttForUpdateServcie;

    /**
     * Created on the main thread in onCreate; used only to re-enable the Bluetooth adapter 1500 ms
     * after it is switched off on transfer completion.
     */
    private Handler mHandler;


    /**
     * Runs on the Timer thread, so it only posts a message; the failure alert itself is shown by
     * OTAUpdateHandler on the main thread.
     */
    private class TimerTaskForUpdateService extends TimerTask {

        public TimerTaskForUpdateService(){
        }

        public void run(){
            processConnectionTimeOver();
        }
    }

    /**
     * A constant indicates timeover
     */
    public final static int RESULT_OTA_UPDATE_TIMEOVER = 1;

    /**
     * Log line index<br>
     * Used for generating log number
     */
    private int mMessageLine = 0;

    //Firmware image file name and path
    private String mFirmwareFileName;
    /**
     * Appended to the firmware or factory-firmware base URL to form the download address; the file
     * name is where the download is saved and read back for merging.
     */
    private String mFirmwareFilePath;

    // Identify firmware is initializing or not
    boolean mIsFactoryFirmwareInitializing = false;

    /**
     * The key for passing Firmware package path from parent Activity
     */
    public static final String FIRMWARE_FILE_PATH = "FIRMWARE_FILE_PATH";

    /**
     * The key for passing Firmware package name from parent Activity
     */
    public static final String FIRMWARE_FILE_NAME = "FIRMWARE_FILE_NAME";

    /**
     * The key for passing Firmware version from parent Activity
     */
    public static final String FIRMWARE_OLD_VER = "FIRMWARE_OLD_VER";

    /**
     * The key for passing Firmware version from parent Activity
     */
    public static final String FIRMWARE_NEW_VER = "FIRMWARE_NEW_VER";

    /**
     * Factory firmware is initializing or not
     */
    public static final String FACTORY_FIRMWARE_INITIALIZING = "";

    /**
     * Constructed on the main thread in onCreate, so the timeout messages it receives, and the
     * alert they trigger, are handled on the main looper.
     */
    private OTAUpdateHandler mUpdateHandler;

    /**
     * Version strings taken from the launching intent and sent unchanged with the success or
     * failure statistics; a missing extra gives null.
     */
    private String mNewFirmware, mOldFirmware;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_firmwarev1update);
        applySystemBarsPadding();

        //Get Firmware info
        Intent intent = this.getIntent();
        // Extras supply the download path and name and whether the factory-firmware endpoints are
        // used; without an intent these stay null and false.
        if(intent!=null) {
            mFirmwareFileName = intent.getStringExtra(FIRMWARE_FILE_NAME);
            mFirmwareFilePath = intent.getStringExtra(FIRMWARE_FILE_PATH);
            mIsFactoryFirmwareInitializing = intent.getBooleanExtra(FACTORY_FIRMWARE_INITIALIZING, false);
        }

        mOldFirmware =  getIntent().getStringExtra(FIRMWARE_OLD_VER);
        mNewFirmware =  getIntent().getStringExtra(FIRMWARE_NEW_VER);

        // refreshUI must run before startOta, because it stores the description view that
        // setOTAStatusMessage writes to, and startOta writes a status at once.
        refreshUI();

        // getRemoteDevice throws IllegalArgumentException for a malformed address, so the saved
        // address must be a valid Bluetooth address for the update to start.
        mBtAddress = GeneralHelper.from(this).getLastDevice();
        Log.d(TAG,"address: " + mBtAddress);
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        mBleDevice = mBluetoothAdapter.getRemoteDevice(mBtAddress);

        // initialize must come before getInstance; the same manager instance is used by every
        // callback, task and handler in this class.
        OtaUpdateManager.initialize(this);
        OtaUpdateManager.getInstance().setContext(this);
        mMessageLine = 0;

        mUpdateHandler = new OTAUpdateHandler();

        mHandler = new Handler();

        // Connects straight away; everything after this is driven by the listener callbacks and
        // the timeout task.
        startOta();
    }

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public void refreshUI() {
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With touches ignored and Back swallowed by onKeyDown, the user cannot leave
        // mid-transfer; the flag is cleared only on completion, on abort and in showAlertUpdate,
        // so those dialogs can be tapped.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        Typeface light_font = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regular_font = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface bold_font = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        CircularProgressBar progressBar = findViewById(R.id.update_progressview);
        String kpop_group_name = GeneralHelper.getInstance(this).getKPOPGroupName();
        // When the map for the group name is non-empty it must hold a "progress_tint_color" string
        // that Color.parseColor accepts, since parseColor throws IllegalArgumentException on an
        // unknown color string.
        HashMap<String, Object> hashMap = ServerSettingParser.getInstance().getUIFormat(kpop_group_name);
        if(hashMap != null && hashMap.size()>0) {
            progressBar.setProgressBarColor(Color.parseColor((String)hashMap.get("progress_tint_color")));
        }

        progressBar.setProgress(0f);

        TextView navititle = findViewById(R.id.update_navititleview);
        navititle.setTypeface(bold_font);

        AutofitTextView titleView = findViewById(R.id.update_titleview);
        titleView.setTypeface(light_font);

        AutofitTextView subtitleView = findViewById(R.id.update_subtitleview);
        subtitleView.setTypeface(regular_font);

        TextView progressTextView = findViewById(R.id.update_progress_titleview);
        progressTextView.setTypeface(light_font);
        progressTextView.setText("0%");

        // Kept as a field because status text is replaced from several callbacks through
        // setOTAStatusMessage.
        mOTADescriptionView = findViewById(R.id.update_descriptionview);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it never closes the screen during an update; every other key gets
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloaded on every resume: a user key file at USER_KEYS_CONFIGURATION takes precedence
        // over the bundled raw default. setApplicaitonId dereferences this field, so the
        // transfer-start path relies on onResume having run first.
        mUserConfig = new UserKeyConfiguration();

        File file = new File(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        if(file.exists())
            mUserConfig.load(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        else
            mUserConfig.load(getResources().openRawResource(R.raw.userkey));

        // Pushes the confirmation method from the freshly loaded configuration into the manager's
        // host validation setting.
        loadUserKeyConfiguration();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // The pending timeout is cancelled here so it cannot fire after the activity is gone and
        // post to its handler.
        OtaUpdateManager.getInstance().destroy(this);
        if(ttForUpdateServcie != null){
            ttForUpdateServcie.cancel();
            ttForUpdateServcie = null;
        }

        super.onDestroy();
    }

    /**
     * Write a status message to the log<br>
     * @param statusMessage
     * The status message will be logged
     */
    private void showMessageLog( String statusMessage )
    {
        // Status text goes only to logcat under TAG; the visible status line is set separately
        // through setOTAStatusMessage.
        if( statusMessage != null ){
            try {
                Log.d(TAG,statusMessage);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start Firmware upgrading process<br>
     * Connects to the target device and starts the init timeout
     */
    public void startOta() {
        // With a null device nothing connects, no timeout is armed and the status text is not set.
        if (null != mBleDevice) {
            // Passing this registers the activity as the listener that receives all later OTA
            // callbacks.
            OtaUpdateManager.getInstance().connect(mBleDevice, this);
            if(ttForUpdateServcie != null){
                ttForUpdateServcie.cancel();
                ttForUpdateServcie = null;
            }
            ttForUpdateServcie = new TimerTaskForUpdateService();
            // Arms the five-minute initial timeout after clearing any older task, keeping the
            // one-pending-task rule.
            timer.schedule(ttForUpdateServcie,OTA_UPDATE_INIT_TIMEOUT);

            String message = getString(R.string.kSTRING_OTA_STATUS_INIT);
            setOTAStatusMessage(message);
        }
    }

    /**
     * The cancel request is posted to the UI thread, matching the other manager calls that this
     * class posts there.
     */
    public void cancelOta(View view){
        runOnUiThread(new Runnable() {
            public void run() {
                OtaUpdateManager.getInstance().cancelDownload();
            }
        });
    }

    /**
     * Set OnChip application ID to select a application image
     */
    private void setApplicaitonId()
    {
        // Behaviour values 1 and 4 both select on-chip application 1; any other value leaves the
        // manager's application selection as it is.
        if (mUserConfig.getUpgradeBehaviour() == 1)
        {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        }
        else if (mUserConfig.getUpgradeBehaviour() == 4)
        {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        }
    }
    /**
     * Download the firmware image file once the BT address and
     * crystal trim are known
     */
    private void startDownloading()
    {
        // The address and the crystal trim are both needed because MergeCsKeysToImage writes them
        // into the image; otherwise only a log line is written, and the two-minute timer armed by
        // the preceding state update ends the attempt unless another callback re-arms or cancels
        // it.
        if( mBtAddress != null && mCrystalTrim != -1 ){

            // Runs the download in the background; its onPostExecute either shows the failure
            // alert or starts the merge.
            new DownloadFilesTask().execute();;
        }else {
            showMessageLog(getResources().getString(R.string.null_btaddress_xlst));
        }
    }

    /**
     * Replaces the saved address with the one the device reports; the merge later uses whichever
     * value was stored last.
     */
    @Override
    public void onBtAddressUpdate( String btAddress )
    {
        mBtAddress = btAddress;

        String statusDescription = getResources().getString(R.string.ble_read_btaddress) + getResources().getString(R.string.ble_ota_success);
        showMessageLog( statusDescription );
    }

    @Override
    public void onCrystalTrimUpdate( int trim )
    {
        mCrystalTrim = trim;

        String statusDescription = getResources().getString(R.string.ble_read_xlst) + getResources().getString(R.string.ble_ota_success);
        showMessageLog( statusDescription );
    }

    @Override
    public void onIdentityRootUpdate( final String identityRoot )
    {
        mIdentityRoot = identityRoot;
        String statusDescription = getResources().getString(R.string.ble_identity_root_value) + identityRoot;
        showMessageLog( statusDescription );
    }

    @Override
    public void onEncryptionRootUpdate( final String encryptionRoot )
    {
        mEncryptionRoot = encryptionRoot;
        String statusDescription = getResources().getString(R.string.ble_encryption_root_value) + encryptionRoot;
        showMessageLog( statusDescription );
    }

    @Override
    public void onCsrOtaVersionUpdate(String version)
    {
        String operResult = getResources().getString(R.string.ble_csr_ota_version_desc)
                + getResources().getString(R.string.ble_ota_success);
        showMessageLog(operResult);

        try
        {
            // The version string is parsed as an integer; a value greater than 4 starts the CS
            // block reading chain on the UI thread, which onCsBlockData continues block by block.
            // A value of 4 or less, or a non-numeric string, starts no reads.
            int ota = Integer.parseInt(version);
            if( ota > 4 )
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OtaUpdateManager.getInstance().readNextCsBlock();
                    }
                });
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSoftwareVersionUpdate( String version )
    {
        String operResult = getResources().getString(R.string.btloader_software_version) + version;
        showMessageLog(operResult);
    }

    @Override
    public void onBootloaderVersionUpdate( String version )
    {

    }

    @Override
    public void onApplicationVersionUpdate( String version )
    {
        // Logs the same text as onCsrOtaVersionUpdate; the version argument itself is not logged
        // or parsed.
        String operResult = getResources().getString(R.string.ble_csr_ota_version_desc)
                + getResources().getString(R.string.ble_ota_success);
        showMessageLog(operResult);
    }

    @Override
    public void onOtaMessageUpdate( int messageId )
    {
        String messageText = null;

        // Maps the manager's error ids to log text; ids without a case, such as 9 or 11, leave
        // messageText null and nothing is logged.
        switch(messageId)
        {
            case 1:
                messageText = getString(R.string.error_message_id_readcskey_btaddress);
                break;
            case 2:
                messageText = getString(R.string.error_message_id_readcskey_xlst);
                break;
            case 3:
                messageText = getString(R.string.error_message_id_readcskey_idroot);
                break;
            case 4:
                messageText = getString(R.string.error_message_id_readcskey_encroot);
                break;
            case 5:
                messageText = getString(R.string.error_message_id_challenge_response);
                break;
            case 6:
                messageText = getString(R.string.error_message_id_enable_ota);
                break;
            case 7:
                messageText = getString(R.string.error_message_id_write_to_target);
                break;
            case 8:
                messageText = getString(R.string.error_message_id_bl_transfercontrol_notification);
                break;
            case 10:
                messageText = getString(R.string.error_message_id_null_service);
                break;
            case 12:
                messageText = getString(R.string.error_message_id_set_application_id);
                break;
            default:
                break;
        };

        if( messageText != null )
        {
            showMessageLog(messageText);
        }
    }

    @Override
    public void onConnectionStateUpdate( int status )
    {
        // 2: connected, 3: disconnected, -1: OTA not supported
        if( status == 2 )
        {
            // Each branch resets mCSVersion to 0, so after a connect, disconnect or unsupported
            // report the next build-id block is treated as the first one.
            String tips = getResources().getString(R.string.gatt_connected_desc);
            showMessageLog(tips);
            mCSVersion = DEFAULT_CS_VERSION;
        }else if( status == 3 )
        {
            showMessageLog(getResources().getString(R.string.menu_disconnect));
            mCSVersion = DEFAULT_CS_VERSION;
        }else if( status == -1 )
        {
            if(mDownloadBtn!=null)
                mDownloadBtn.setEnabled(false);
            showMessageLog(getResources().getString(R.string.ble_not_support_ota_feature));
            mCSVersion = DEFAULT_CS_VERSION;
        }
    }

    @Override
    public void onOtaStateUpdate( State.OtaState state )
    {
        // Every state update shows the update-mode text and restarts the two-minute timeout before
        // the state-specific handling below.
        String message = getString(R.string.kSTRING_OTA_STATUS_UPDATE_MODE);
        setOTAStatusMessage(message);

        Log.d(TAG,state.toString());

        if(ttForUpdateServcie != null){
            ttForUpdateServcie.cancel();
            ttForUpdateServcie = null;
        }
        ttForUpdateServcie = new TimerTaskForUpdateService();
        timer.schedule(ttForUpdateServcie,OTA_UPDATE_FILE_DOWN_TIMEOUT);

        // One builder serves both the completion and the abort dialogs; each branch sets its own
        // message.
        AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareV1UpdateActivity.this, R.style.AlertDialogTheme);

        switch( state ){
            case STATE_OTA_INIT_READ_BT_ADDRESS:
                showMessageLog(getResources().getString(R.string.ble_read_btaddress));
                break;
            case STATE_OTA_INIT_READ_XTAL_TRIM:
                showMessageLog(getResources().getString(R.string.ble_read_xlst));
                break;
            case STATE_OTA_INIT_READ_IDENTITY_ROOT:
                showMessageLog(getResources().getString(R.string.ble_read_identity_root));
                break;
            case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
                showMessageLog(getResources().getString(R.string.ble_read_encryption_root));
                if(mDownloadBtn!=null)
                    mDownloadBtn.setEnabled(true);
                showMessageLog(getResources().getString(R.string.ota_started));
                break;
            case STATE_OTA_INIT_READ_CHALLENGE:
                showMessageLog(getResources().getString(R.string.ble_read_challenge_key));
                break;
            case STATE_OTA_WRITE_RESPONSE:
                showMessageLog(getResources().getString(R.string.ble_respond_challenge_key));
                break;
            case STATE_OTA_SET_MODE:
                showMessageLog(getResources().getString(R.string.ble_boot_loader_mode));
                break;
            case STATE_OTA_SET_CURRENT_APP:
                showMessageLog(getResources().getString(R.string.ble_set_onchip_application_desc));
                break;
            // Transfer control is the point where the image download starts; everything after it
            // comes from the download, merge and chunk callbacks.
            case STATE_OTA_SET_TRANSFER_CTRL:
                showMessageLog(getResources().getString(R.string.ble_downloading_desc));
                startDownloading();
                break;
            case STATE_OTA_SET_TRANSFER_COMPLETE:
                showMessageLog(getResources().getString(R.string.ble_download_complete_desc));
                // The timeout is cancelled on completion so no failure alert can follow a
                // successful update.
                if(ttForUpdateServcie != null){
                    ttForUpdateServcie.cancel();
                    ttForUpdateServcie = null;
                }
                // The factory flag picks which statistics endpoint receives the success report.
                if( mIsFactoryFirmwareInitializing ){
                    factoryfirmwareStatistics(true);
                }else {
                    firmwareStatistics(true);
                }

                BlueToothHelper.getInstance().removeBonding();

                // Lifts the touch lock so the completion dialog's button can be tapped.
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                // The adapter is switched off now and back on 1500 ms later through mHandler; the
                // delayed runnable fetches the default adapter again and checks it for null before
                // enabling.
                final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                if(ba.isEnabled()) {
                    ba.disable();
                    Log.d(TAG, "ba.disable()");

                    if( mHandler != null ){
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                                if( ba != null ) {
                                    ba.enable();
                                }
                            }
                        },1500);
                    }

                    Log.d(TAG, "ba.enable()");
                }

                // The dialog cannot be dismissed with Back or an outside tap; its OK button is the
                // only way to finish the activity.
                builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                builder.setMessage(getString(R.string.kSTRING_ALERT_FIRMWARE_COMPLETE))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                break;
            case STATE_OTA_PAUSE_DATA_TRANSFER:
                showMessageLog(getResources().getString(R.string.ble_download_paused_desc));
                break;
            // Abort reports failure to the endpoint chosen by the factory flag, lifts the touch
            // lock, and shows the failed dialog, which finishes the activity on OK.
            case STATE_OTA_ABORT_DATA_TRANSFER:
                if( mIsFactoryFirmwareInitializing ){
                    factoryfirmwareStatistics(false);
                }else {
                    firmwareStatistics(false);
                }
                showMessageLog(getResources().getString(R.string.ble_download_cancelled_desc));
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                builder.setMessage(getString(R.string.kSTRING_ALERT_FIRMWARE_FAILED))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                finish();
                            }
                        });
                AlertDialog failAlert = builder.create();
                failAlert.show();
                break;
            case STATE_OTA_READ_CS_BLOCK:
                showMessageLog(getResources().getString( R.string.ble_read_cs_block));
                break;
            case STATE_OTA_RECONNECT_GATT:
                showMessageLog(getResources().getString( R.string.reconnect_gatt));
                break;
        }
    }

    @Override
    public void onOtaProgressUpdate( int pos, int total,int sent )
    {
        // pos is used as a percentage for both the circular bar and the label, so pos 40 shows
        // "40%".
        String message = getString(R.string.kSTRING_OTA_STATUS_FILE_UPLOAD);
        setOTAStatusMessage(message );


        CircularProgressBar progressBar = findViewById(R.id.update_progressview);
        progressBar.setProgress(pos);

        TextView progressTextView = findViewById(R.id.update_progress_titleview);
        progressTextView.setText(""+pos+"%");

        // At 100 the title switches to the done text and the timeout is cancelled; the completion
        // dialog itself waits for the transfer-complete state.
        if( pos==100 )
        {
            TextView titleTextView = findViewById(R.id.update_titleview);
            TextView subtitleTextView = findViewById(R.id.update_subtitleview);
            titleTextView.setText(getString(R.string.kSTRING_ALERT_FIRMWARE_DONE));
            subtitleTextView.setText(null);
            if(ttForUpdateServcie != null){
                ttForUpdateServcie.cancel();
                ttForUpdateServcie = null;
            }
        } else {
            // Below 100 the 100-second timer is re-armed, so an update must arrive within 100
            // seconds of the previous one.
            if(ttForUpdateServcie != null){
                ttForUpdateServcie.cancel();
                ttForUpdateServcie = null;
            }
            ttForUpdateServcie = new TimerTaskForUpdateService();
            timer.schedule(ttForUpdateServcie,OTA_UPDATE_RAW_TIMEOUT);
        }

        // With pos 40, total 2000 and sent 800 this logs "40%,total=2000,sent=800 bytes".
        Log.d(TAG,String.format("%d", pos)+"%," + String.format("total=%d,sent=%d bytes",total,sent));
    }

    @Override
    public void onBondStateUpdate( int state )
    {
        if(state == 17)
        {
            String str = getResources().getString(R.string.ble_bonded_state_desc);
            showMessageLog(str);
        }
        else if(state == 16)
        {
            String str = getResources().getString(R.string.ble_bonding_desc);
            showMessageLog(str);
        }
        else
        {
            String str = getResources().getString(R.string.ble_nobond_desc);
            showMessageLog(str);
        }
    }

    @Override
    public void onOtaTransferControlStatus(short status)
    {
        // Status 0 and 1 drive the bootloader handshake only when the manager reports the
        // bootloader software version as supported; the other listed statuses only log, and
        // unrecognised values log the unknown text.
        switch(status)
        {
            case 0:
                if(OtaUpdateManager.getInstance().getBootloaderSoftwareVersionSupported())
                    OtaUpdateManager.getInstance().readDataTransferCharacteristic();

                break;

            case 1:
                // On status 1 the order is: register for notifications, read both versions,
                // optionally read four CS keys, then start the transfer through onOtauStarted. If
                // the version is unsupported, nothing happens.
                if(OtaUpdateManager.getInstance().getBootloaderSoftwareVersionSupported())
                {
                    OtaUpdateManager.getInstance().registerBootloaderTransferControlNotifiocation();
                    OtaUpdateManager.getInstance().readBootloadVersion();
                    OtaUpdateManager.getInstance().readBootloaderSoftwareVersion();

                    // Each CS key read is followed by a read of the data transfer characteristic.
                    if(OtaUpdateManager.getInstance().getReadCskeyFromBootloader())
                    {
                        // Read the CS keys from the bootloader service
                        OtaUpdateManager.getInstance().readCSKeysFromBootloaderService(21, 1);
                        OtaUpdateManager.getInstance().readDataTransferCharacteristic();

                        OtaUpdateManager.getInstance().readCSKeysFromBootloaderService(22, 2);
                        OtaUpdateManager.getInstance().readDataTransferCharacteristic();

                        OtaUpdateManager.getInstance().readCSKeysFromBootloaderService(23, 17);
                        OtaUpdateManager.getInstance().readDataTransferCharacteristic();

                        OtaUpdateManager.getInstance().readCSKeysFromBootloaderService(24, 18);
                        OtaUpdateManager.getInstance().readDataTransferCharacteristic();
                    }

                    onOtauStarted();
                }
                break;

            case 5:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_failed));
                break;

            case 4:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_completed));
                break;

            case 6:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_aborted));
                break;

            case 15:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_inprogress));
                break;

            case 3:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_paused));
                break;

            default:
                showMessageLog(getResources().getString(R.string.bl_contransfer_control_unknown));
                break;
        }
    }

    /**
     * 0 means no build id has been accepted since the last connection state change.
     */
    private static final int DEFAULT_CS_VERSION = 0;
    private int mCSVersion = DEFAULT_CS_VERSION;
    /**
     * Handles one CS block at a time. The current read state says which key the bytes belong to;
     * each handled block stores its value and then asks the manager for the next block.
     */
    @Override
    public void onCsBlockData( byte[] data )
    {
        // Blocks shorter than two bytes are dropped without advancing the read state, because the
        // build-id and crystal-trim cases read data[0] and data[1].
        if(data == null || data.length == 0 || data.length==1)
            return;

        // Without a current read state the block is ignored and no further block is requested.
        State.ReadCsBlockState state = State.getReadCsBlockState();
        if(state == null)
            return;

        //ignore a newer build id once a version is already known
        if(state == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID)
        {
            // While mCSVersion is 0 any value passes; once a version is set, a larger value
            // returns early without advancing. This guard combines the bytes unmasked, while the
            // case below recomputes the value with each byte masked to 0–255.
            int value = (data[1] << 8) | data[0];
            if(mCSVersion < value){
                if( mCSVersion != DEFAULT_CS_VERSION )
                    return;

                mCSVersion = value;
            }

        }

        switch(state)
        {
            case READ_CS_BLOCK_BUILD_ID:
                // Little-endian: data {0x05, 0x00} gives 5. The key list loads asynchronously, and
                // that task advances the read state, so this case returns instead of falling
                // through to the shared advance.
                mCSVersion = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);

                new LoadCskeysFromXmlFileTask().execute(mCSVersion);
                return;

            case READ_CS_BLOCK_BT_ADDRESS:
                // Bytes are written in reverse as colon-separated upper-case hex: {0x01, 0x02,
                // 0x03} becomes "03:02:01" after the trailing colon is cut.
                String address="";
                for(int i= data.length -1; i >=0; --i)
                    address += String.format("%02X:", data[i]);
                mBtAddress = address.substring(0, address.length()-1);
                // The raw bytes are also recorded under this block's key id for the image merge.
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), data);
                break;

            case READ_CS_BLOCK_XLST:
                // Same little-endian order as the build id: {0x10, 0x02} gives 0x0210 = 528.
                mCrystalTrim = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), data);
                break;

            case READ_CS_BLOCK_IDENTITY_ROOT:
                // Bytes are kept in order as two lower-case hex digits each, so {0x0A, 0xFF} gives
                // "0aff"; the encryption root below is formatted the same way.
                String idRoot="";
                for(byte value: data)
                    idRoot += String.format("%02x", value);
                mIdentityRoot = idRoot;
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), data);
                break;

            case READ_CS_BLOCK_ENCRYPTION_ROOT:
                String encRoot="";
                for(byte value: data)
                    encRoot += String.format("%02x", value);
                mEncryptionRoot = encRoot;
                setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), data);
                break;

            default:
                // An unknown block state is logged, yet the read state still advances and the next
                // block is requested.
                showMessageLog(getResources().getString(R.string.invalid_csblock_id));
                break;
        }

        // Advancing the state must come before the read so the manager asks for the following
        // block, not the same one again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();
            }
        });
    }

    @Override
    public void onOtauEnabled(boolean success)
    {
        OtaUpdateManager.getInstance().enableOTAMode();
        showMessageLog(getResources().getString(R.string.ota_started));
    }

    @Override
    public void onOtauStarted()
    {
        // setApplicaitonId runs before setTransferControlInProgress, so the on-chip application is
        // chosen before the transfer is marked in progress.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setApplicaitonId();

                OtaUpdateManager.getInstance().setTransferControlInProgress();
            }
        });
    }

    /**
     * Merges the key values read from the device into the downloaded image in the background, and
     * on success starts sending the image chunk by chunk.
     */
    private class MergeCsKeysToImage extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... filepath) {

            boolean success = false;
            File imageFile = new File(filepath[0]);
            // The whole file goes into one array sized by the file length, filled by a single read
            // call; a missing file makes the stream constructor throw, and the task returns false.
            int length = (int) imageFile.length();
            byte[] csFileContent = new byte[length];
            try {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(imageFile));
                bis.read(csFileContent, 0, length);
                // setImageData takes the address, crystal trim and both roots gathered earlier;
                // its boolean alone decides whether sending starts.
                success = OtaUpdateManager.getInstance().setImageData(csFileContent, mBtAddress,mCrystalTrim, mIdentityRoot, mEncryptionRoot);

                bis.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return success;
        }

        protected void onPostExecute(Boolean result) {
            if(result==true){
                // Sends the first chunk; further progress arrives through onOtaProgressUpdate.
                OtaUpdateManager.getInstance().sendNextImageChunk();
            }else{
                showMessageLog(getResources().getString(R.string.merging_image_cs_key_exception));
            }
        }
    }

    private UserKeyConfiguration mUserConfig;

    /**
     * Loads the CS key definitions for a build id in the background and, on success, resumes the
     * block-reading chain from onPostExecute.
     */
    private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean>
    {
        private String mXmlFilepath;
        protected Boolean doInBackground(Integer... cskeyBuildId)
        {
            Boolean status = false;
            Log.w("OTAUpdateActivity","Cskey build id is:"+cskeyBuildId[0]);
            // Accepts build ids from 1 to 99: 5 passes, while 0 or 100 log an error and return
            // false.
            if(cskeyBuildId[0]>0 && cskeyBuildId[0] < MAX_CS_KEY_NUMBER){

                File csKeyXmlFile = new File(CsKeyXmlParser.CSKEY_XML_FILE);
                InputStream in_s = null;
                try {
                    ArrayList<CskeyItem> cskeyItems;

                    CsKeyXmlParser parser = new CsKeyXmlParser();
                    // Label logged when the bundled resource is used; replaced by the file path
                    // when the external file is parsed.
                    mXmlFilepath = getResources().getString(R.string.default_cskey_db_xml);

                    // If csr registry xml file not exists, Then use default xml file from raw resources
                    // If exists, Then using this xml file.
                    if(csKeyXmlFile.exists()){
                        // An external key file, when present, is parsed with the build id as
                        // filter.
                        in_s = new FileInputStream(csKeyXmlFile);
                        cskeyItems = (ArrayList<CskeyItem>) parser.parse(in_s,cskeyBuildId[0]);
                        mXmlFilepath = csKeyXmlFile.getPath();
                    }else {
                        in_s = getResources().openRawResource(R.raw.cskey_db);
                        // The bundled default is parsed with 0 in place of the build id.
                        cskeyItems = (ArrayList<CskeyItem>) parser.parse(in_s,0);
                    }

                    in_s.close();

                    // A null or empty list counts as failure, and the manager's key list is left
                    // unchanged.
                    if( cskeyItems !=null && cskeyItems.size()>0 ){
                        OtaUpdateManager.getInstance().setCskeyList(cskeyItems);
                        status = true;
                    }
                } catch (FileNotFoundException e) {
                    if( in_s!=null ){
                        try {
                            in_s.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    e.printStackTrace();

                } catch (XmlPullParserException e) {
                    if( in_s!=null ){
                        try {
                            in_s.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    e.printStackTrace();
                } catch (IOException e) {
                    if( in_s!=null ){
                        try {
                            in_s.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    e.printStackTrace();
                }
            }else{
                Log.e("OTAUpdateActivity","Cskey build id is not right,"+cskeyBuildId[0]);
            }

            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Only success advances the read state and requests the next block; on failure a
            // warning is logged and no further block is requested.
            if(status == true){
                showMessageLog(getResources().getString(R.string.loading_cskey_db_xml)+":"+mXmlFilepath);
                OtaUpdateManager.getInstance().setNextReadCsBlockState();
                OtaUpdateManager.getInstance().readNextCsBlock();
            }else {
                Log.w("OtaUpdateActivity",getResources().getString(R.string.cskey_db_xml_io_error));
            }
        }
    };

    /**
     * Confirmation methods 2 and 4 turn host validation on; every other value turns it off.
     */
    private void loadUserKeyConfiguration()
    {
        if( (mUserConfig.getConfirmationMethod() == 2) ||
                (mUserConfig.getConfirmationMethod() == 4))
        {
            OtaUpdateManager.getInstance().setHostValidation(true);
        }else
        {
            OtaUpdateManager.getInstance().setHostValidation(false);
        }
    }

    /**
     * Copies a block's bytes into a new CskeyItem built from the first list entry whose id
     * matches, and hands it to the manager; with no list or no match nothing is recorded.
     */
    private void setMergedCskeyValue(int cskeyId, byte[] Value){
        ArrayList<CskeyItem> cskeyItems = OtaUpdateManager.getInstance().getCskeyList();

        if(cskeyItems != null){
            try {
                for( CskeyItem item : cskeyItems ){
                    if( item.id == cskeyId ){
                        CskeyItem mergedCskeyItem = new CskeyItem(item.name, item.id,item.offset,item.length);
                        // Copies Value.length bytes, so an exception from the copy, such as a
                        // block longer than the item's value array, is caught below and the key is
                        // skipped with a warning.
                        System.arraycopy(Value, 0, mergedCskeyItem.value, 0, Value.length);
                        OtaUpdateManager.getInstance().addMergedCskeyItem(mergedCskeyItem);
                        break;
                    }
                }
            }catch (Exception e){
                Log.w("OtaUpdateActivity","Reading CS Block throw exception!");
            }
        }
    }

    /**
     * Exclusive upper bound on build ids accepted by LoadCskeysFromXmlFileTask.
     */
    private static final int MAX_CS_KEY_NUMBER = 100;
    private TextView mOTADescriptionView;

    /**
     * Set OTA Status message
     * @param message
     */
    private void setOTAStatusMessage(String message)
    {
        // Depends on refreshUI having stored the view; called from onCreate through startOta and
        // from the state and progress callbacks.
        mOTADescriptionView.setText(message);
    }

    /**
     * Called on the Timer thread; sendEmptyMessage moves the timeout to the main thread, where the
     * alert can be shown.
     */
    private void processConnectionTimeOver(){
        mUpdateHandler.sendEmptyMessage(RESULT_OTA_UPDATE_TIMEOVER);
    }

    /**
     * Reacts only to RESULT_OTA_UPDATE_TIMEOVER; other message codes are ignored.
     */
    public class OTAUpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case RESULT_OTA_UPDATE_TIMEOVER:
                    showAlertUpdate();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shared failure ending for a timeout and a failed download: lifts the touch lock so the
     * dialog can be tapped, and its button finishes the activity. No statistics are sent on this
     * path.
     */
    private void showAlertUpdate(){

        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        String message = getString(R.string.kSTRING_ALERT_FAIL_OTA_UPDATE);

        this.showAlertViewNoTitle(message, this,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }


    /**
     * Signals its outcome through the result: null after a normal return, -1 when the download
     * throws.
     */
    private class DownloadFilesTask extends AsyncTask<Object, Integer, Long> {
        @Override
        protected Long doInBackground(Object... arg0)
        {
            try {
                // The factory flag selects the base URL; the intent's path is appended, and the
                // file is saved under mFirmwareFileName.
                if( !mIsFactoryFirmwareInitializing) {
                    DownloadHelper.getInstance(FirmwareV1UpdateActivity.this).doDownload(APIClient.getFirmwareUrlV1() + mFirmwareFilePath, mFirmwareFileName);
                }else {
                    DownloadHelper.getInstance(FirmwareV1UpdateActivity.this).doDownload(APIClient.getFactoryFirmwareUrlV1() + mFirmwareFilePath, mFirmwareFileName);
                }
            }catch (Exception e){
                e.printStackTrace();
                return -1L;
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            // A failed download ends the update, as its timeout would.
            if (result != null) {
                showAlertUpdate();
                return;
            }
            // The merge reads the image from the app files directory under the same file name the
            // download used.
            new MergeCsKeysToImage().execute(getFilesDir().getPath() + "/" + mFirmwareFileName);
        }
    }

    Button mDownloadBtn;

    /**
     * Reports the old and new versions with the outcome; both response callbacks are empty, so the
     * result of the request has no effect.
     */
    private void firmwareStatistics(final boolean success) {
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        };

        APIClient.firmwareStatistics(responseHandler, mOldFirmware, mNewFirmware, success);
    }

    /**
     * Same report as firmwareStatistics, sent through the factory-firmware statistics call.
     */
    private void factoryfirmwareStatistics(final boolean success) {
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        };

        APIClient.factoryfirmwareStatistics(responseHandler, mOldFirmware, mNewFirmware, success);
    }
}
