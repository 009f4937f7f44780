/*
 * Runs the screen that finds a Bluetooth LE stick, connects to it and pairs it through a colour
 * check and a PIN exchange. A start tap passes the permission and Bluetooth-enable checks and
 * reaches startScan. startScan collects name-matched devices in DeviceManager for SCAN_PERIOD and
 * then hands the best one to processBLEConnection. Connect and sync waits are guarded by a static
 * Timer and a single static TimerTask, whose timeout reaches BleConnectionHandler as a message.
 * Messages from the service, handled in handleMessageFromService, move connect_state from
 * ConnectingSyncLv1 through Lv4 to Connected or Failed, and each step calls refreshView, which
 * redraws the screen and, for some states, sends the next request to the stick.
 */
package com.brirafen.gd.Connect;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.Common.CustomViews.DoneButton;
import com.brirafen.gd.Common.Service.BLEService;
import com.brirafen.gd.Device.Device;
import com.brirafen.gd.Device.DeviceManager;
import com.brirafen.gd.Helper.BlueToothHelper;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.ServerSettingParser;
import com.brirafen.gd.R;
import com.brirafen.gd.Skin.SkinImage;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.github.guilhe.views.CircularProgressView;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectActivity extends ModelActivity
{
    /**
     * Current step of the connect flow. doBack, onKeyDown and onConnectionStateHasChanged treat
     * Connecting and the four ConnectingSync levels as busy. The battery and firmware handlers
     * check for ConnectingSyncLv1 to decide whether a reply should push the sync on. It starts at
     * Ready and is mostly changed together with a refreshView call, so the screen matches it.
     */
    Connect_State connect_state = Connect_State.Ready;

    /**
     * In flow order: Ready before a search, Connecting while scanning and opening the link, Lv1
     * once the service reports a supported model, Lv2 at the colour check, Lv3 while the stick
     * creates the key, Lv4 while the PINs are confirmed, then Connected or Failed.
     */
    public enum Connect_State
    {
        Ready,
        Connecting,
        ConnectingSyncLv1,
        ConnectingSyncLv2,
        ConnectingSyncLv3,
        ConnectingSyncLv4,
        Connected,
        Failed
    }

    /* tedpermission 권한 요청 결과 콜백 함수 */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            canSearchBle();
        }

        @Override
        public void onPermissionDenied(List<String> permissionDeniedList) {
            Log.d("TAG","onPermissionDenied() 호출 됨");
        }
    };

    private final static String TAG = ConnectActivity.class.getSimpleName();
    /**
     * Both startScan's delayed stop-and-connect step and scanLeDevice's delayed checkBLEConnection
     * wait this long, so the best device is picked from what this window collected.
     */
    private static final long SCAN_PERIOD = 5000; /* 5000 msec */


    /**
     * Milliseconds between the LED-off requests and the disconnect in doEnd, and between the
     * disconnect and the new scan when doReconnect starts from Connected.
     */
    private static final long WAIT_PERIOD = 300;
    /**
     * Each TimerTaskForBLEService is scheduled with this 15000 ms delay. If it elapses before
     * refreshView reaches Ready, ConnectingSyncLv2, Connected or Failed, BleConnectionHandler
     * marks the attempt Failed.
     */
    private static final int BLE_CONNECTION_TIMEOUT = 15 * 1000;

    AnimationDrawable aniFrame;
    private BLEService leService;
    private ParcelUuid uuid;

    /**
     * Taken from BluetoothManager in onCreate and replaced again each time canUseBluetooth runs.
     * canSearchBle, startScan and stopScan call it directly, so it must be non-null before they
     * run; onPause checks for null first.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * True from the moment startScan or scanLeDevice begins a scan until stopScan or
     * scanLeDevice(false) clears it. startScan refuses a second scan while it is set. Its delayed
     * connect step only runs if the flag is still set, which is how onPause, a connect or
     * disconnect, and the band-support message cancel that step.
     */
    private boolean mScanning;
    /** Set when onPause stopped a scan, so that onResume scans again. */
    private boolean mScanStoppedByPause;
    /**
     * Emptied together with mScanResults by clearScanResults before each scan.
     */
    private HashSet<String> mScanAddress = new HashSet<String>();

    private CircularProgressView progressView;

    private BleConnectionHandler mConnectionHandler;

    /* 기기 모델 구분용 UART 서비스 UUID */
        public static UUID UART_UUID_1010       = UUID.fromString("00005500-D102-11E1-9B23-00025B00A5A5");
        public static UUID UART_UUID_1020  = UUID.fromString("00001100-D102-11E1-9B23-00025B00A5A5");

    /* BLE 주변기기 검색 결과 */
    private class ScanInfo
    {
        public ScanInfo(String addro, int rssio)
        {
            address = addro;
            rssi    = rssio;
        }
        public String address;
        public int rssi;
    }
    private ArrayList<ScanInfo> mScanResults = new ArrayList<ScanInfo>();

    /**
     * processBLEConnection counts its attempts in mConnectionRetryCount. After three attempts, the
     * next call stops the timer and fails. checkBLEConnection, the startScan timer and
     * refreshView(Connected) reset the count to 0.
     */
    private final int MAX_RETRY_COUNT  = 3;
    private int mConnectionRetryCount  = 0;
    /**
     * Address that onServiceConnected reconnects to, read from the REQUEST_DEVICE_ADDRESS extra.
     * It is only used while non-null. The timeout handler, doEnd, doReconnect, the wrong-colour
     * dialog and each failing AD reply set it to null, so a later service connection does not
     * reconnect to that device.
     */
    String mLastDeviceAddress          = null;
    /**
     * Set true before each disconnect or rescan started here, and set false when
     * checkBLEConnection or the startScan timer begins a new connect.
     */
    boolean mIsForceDisconnect         = false;

    /**
     * Static, so one Timer thread serves every instance of the activity. ttForBleServcie is static
     * too, while each task posts to the handler of the instance that created it.
     */
    private static Timer timer = new Timer();
    private static TimerTaskForBLEService ttForBleServcie;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e("LifeCycle", "onCreate");

        // The adapter is fetched first so canSearchBle and startScan can use it.
        // mConnectionHandler is created here on the main thread, so the handler has that thread's
        // looper and timeout messages from the Timer thread are handled on the main thread.
        final BluetoothManager mBluetoothManager    = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter                                  = mBluetoothManager.getAdapter();
        mConnectionHandler                          = new BleConnectionHandler();

        colorViewBg1 = findViewById(R.id.color_view_bg1);
        colorViewBg2 = findViewById(R.id.color_view_bg2);
        colorViewBg3 = findViewById(R.id.color_view_bg3);

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_connect);
        applySystemBarsPadding();

        /* Progress bar 초기화       */
        initScanAnimation();
        // Only fonts are set and the permission label hidden here. No refreshView call is made, so
        // the layout's own initial state shows until the first state change redraws it.
        refreshUI();

        /*   device manager 초기화 */
        DeviceManager.initialize(this);

        /* BLE 장치검색 명칭 리스트 설정 */
        String groupName            = GeneralHelper.getInstance(ConnectActivity.this).getKPOPGroupName();
        // These are the names a device must advertise: the server settings' list for the current
        // group, or a one-item default when the settings have none. startScan builds its
        // ScanFilters from this list, and each scan callback compares names against it
        // case-insensitively.
        ArrayList<String> searchNames = ServerSettingParser.getInstance().getSearchNames(groupName);
        if(searchNames!=null)
        {
            BlueToothHelper.getInstance().searchNames = searchNames;
        }
        else
        {
            ArrayList<String> arrStr = new ArrayList<String>();
            arrStr.add("GD LightStick");
            BlueToothHelper.getInstance().searchNames = arrStr;
        }

        /* 연결 향상을 위해 받아온 요청 정보       */
        Intent requestIntent = getIntent();
        // When REQUEST_DEVICE_ADDRESS is present, onServiceConnected reconnects straight to that
        // device without a scan. The boolean extra selects the result code that doDone returns.
        if (requestIntent != null) {
            mLastDeviceAddress = requestIntent.getStringExtra("REQUEST_DEVICE_ADDRESS");
            mIsFactoryFirmwareInitializing = requestIntent.getBooleanExtra("", false);
        }

    }

    /* 블루투스 활성화 요청 결과 처리   */
    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    /**
     * Registered as a field initialiser, so it exists before the activity starts, as
     * registerForActivityResult requires. The launched intent is the ACTION_REQUEST_ENABLE field
     * above, reused for every request. Only RESULT_OK goes on to canSearchBle, which checks the
     * adapter again. A refusal leaves the screen unchanged.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
        if (result.getResultCode() == RESULT_OK)
        {
            result.getData();
            Log.e("TAG","블루투스 검색 준비 완료!");
            canSearchBle();
        }
    });

    /**
     * On Android 12 and later the search starts at once when location, scan and connect
     * permissions are all held; otherwise TedPermission asks for the three and answers through
     * permissionlistener. Below Android 12, the two location permissions are always passed through
     * TedPermission, and permissionlistener decides what follows.
     */
    private void checkPermission() {
        /*Android 12부터 추가된 권한/기능*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // All three must be granted. Missing any one of them sends the whole set to
            // TedPermission rather than just the missing one.
            if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) &&
                    (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED))
            {
                canSearchBle();
                return;
            }

            TedPermission.create()
                    .setPermissionListener(permissionlistener)
                    .setRationaleTitle(getString(R.string.TED_PERMISSION_NEED))
                    .setRationaleMessage(getString(R.string.TED_PERMISSION_NEED_DESC))
                    .setDeniedTitle(getString(R.string.TED_PERMISSION_SETTING_NEED))
                    .setDeniedMessage(getString(R.string.TED_PERMISSION_NEED_GO_SETTING))
                    .setGotoSettingButtonText(R.string.TED_PERMISSION_GO_SETTING)
                    .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                    .check();
        }
        /*Android 11까지의 권한/기능*/
        else {
            TedPermission.create()
                    .setPermissionListener(permissionlistener)
                    .setRationaleTitle(getString(R.string.TED_PERMISSION_NEED))
                    .setRationaleMessage(getString(R.string.TED_PERMISSION_NEED_DESC))
                    .setDeniedTitle(getString(R.string.TED_PERMISSION_SETTING_NEED))
                    .setDeniedMessage(getString(R.string.TED_PERMISSION_NEED_GO_SETTING))
                    .setGotoSettingButtonText(R.string.TED_PERMISSION_GO_SETTING)
                    .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                    .check();
        }
    }

    /**
     * Sets Connecting and draws it before scanning. refreshView(Connecting) already starts the
     * progress ring, so the startProgress call after startScan returns early on mRepeatProgress.
     * With Bluetooth off, the enable request is launched instead, and the launcher callback comes
     * back here on success.
     */
    private void canSearchBle() {
        if (mBtAdapter.isEnabled()) {
            connect_state = Connect_State.Connecting;
            refreshView(connect_state);

            BlueToothHelper.getInstance().removeBonding();
            startScan();
            startProgress();

        } else {
            launcher.launch(intent);
        }
    }

    /**
     * With Bluetooth on, it first offers the location-source settings when the network provider is
     * off. Otherwise, when hasLocationPermissions returns -1, it shows a guide whose OK requests
     * the permissions with code 3, stops the scan and shows Failed. With Bluetooth off, it asks to
     * enable Bluetooth only when BLUETOOTH_CONNECT is already held; onActivityResult then
     * re-enters checkPermission.
     */
    private void checkPermission2() {
        if (canUseBluetooth())
        {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Only NETWORK_PROVIDER is checked, so the settings prompt appears whenever that
            // provider is off, whatever other providers are enabled.
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this, R.style.AlertDialogTheme);
                builder.setMessage(getString(R.string.kSTRING_LOCATION_SOURCE_SETTINGS_INFO))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_SETTING),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.SYSTEM_PERMISSIONS_LOCATION);
                                    }
                                })
                        .setNegativeButton(getString(R.string.kSTRING_ALERT_CANCEL),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                alert.show();
            }
            else if (GeneralHelper.getInstance(ConnectActivity.this).hasLocationPermissions(ConnectActivity.this) == -1)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ConnectActivity.this, R.style.AlertDialogTheme);
                builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                builder.setMessage(getString(R.string.kSTRING_LOCATIONALLOW_GUIDE))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                        {
                                            List<String> permissionList = new ArrayList<>();
                                            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                                            permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                                            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                                            String[] permissions = permissionList.toArray(new String[permissionList.size()]);
                                            ActivityCompat.requestPermissions(ConnectActivity.this, permissions, 3);
                                        }
                                        else
                                        {
                                            List<String> permissionList = new ArrayList<>();
                                            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                            String[] permissions = permissionList.toArray(new String[permissionList.size()]);
                                            ActivityCompat.requestPermissions(ConnectActivity.this, permissions, 3);
                                        }
                                        // After asking, the scan is stopped and the screen set to
                                        // Failed, so the retry button is the way back into a
                                        // search once permissions are granted.
                                        stopScan();

                                        connect_state = Connect_State.Failed;
                                        refreshView(connect_state);
                                    }
                                });
                builder.create().show();
            }

            checkPermissionUI();
        }
        else
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            /* 권한 검사 */
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // Without BLUETOOTH_CONNECT, the enable request is not sent and the method returns
                // without any message.
                return;
            }
            startActivityForResult(enableBtIntent, Constants.SYSTEM_PERMISSIONS_BLUETOOTH);
        }
    }


    /**
     * Only hides the permission-failure label and never shows it. refreshUI, onResume and the end
     * of every refreshView call it.
     */
    private void checkPermissionUI()
    {
        TextView tvFail = findViewById(R.id.connect_permission_fail);
        tvFail.setVisibility(View.GONE);
    }



    private LinearLayout colorViewBg1;
    private LinearLayout colorViewBg2;
    private LinearLayout colorViewBg3;


    /**
     * Loads the three fonts from the assets on each call and applies them to the titles and
     * buttons. It changes no text or visibility apart from hiding the permission label through
     * checkPermissionUI.
     */
    public void refreshUI()
    {
        /* Custom Font 적용 */
        Typeface lightFont           = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regularFont         = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface boldFont            = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        AutofitTextView naviTitle = findViewById(R.id.connect_navititleview);
        TextView titleView            = findViewById(R.id.place_titleview);
        AutofitTextView subTitleView  = findViewById(R.id.connect_subtitleview);
        AutofitTextView infoTitleView = findViewById(R.id.connect_infotitleview);
        AutofitTextView failView      = findViewById(R.id.connect_permission_fail);
        DoneButton btnRetry           = findViewById(R.id.connect_retry_button);
        DoneButton btnStart           = findViewById(R.id.connect_start_button);

        naviTitle.setTypeface(boldFont);
        titleView.setTypeface(lightFont);
        subTitleView.setTypeface(regularFont);
        infoTitleView.setTypeface(regularFont);
        failView.setTypeface(regularFont);
        btnRetry.setTypeface(boldFont);
        btnStart.setTypeface(boldFont);

        checkPermissionUI();
    }/*end method*/

    /**
     * Every finish, including the one from doBack, plays the closing transition that matches the
     * opening one set in onCreate.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * Only APP_PERMISSIONS and REQUEST_PERMISSION_REQ_CODE are handled; any other request code
     * passes through without effect. Each requested permission is first put into the map as
     * granted and then overwritten with its actual result. A scan starts afterwards only for
     * REQUEST_PERMISSION_REQ_CODE when every permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Constants.APP_PERMISSIONS || requestCode == Constants.REQUEST_PERMISSION_REQ_CODE) {
            Map<String, Integer> perms = new HashMap<String, Integer>();
            for (String permission: permissions) {
                perms.put(permission, PackageManager.PERMISSION_GRANTED);
            }

            // An empty grantResults array, which Android delivers when the request is interrupted,
            // leaves everything unchanged.
            if (grantResults.length > 0) {
                for (int i=0; i<permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                // Example: asking for fine location and scan, with results granted and denied,
                // leaves one denied value in the map, so allGranted ends false and each entry is
                // printed with its value.
                boolean allGranted = true;
                for (String permission: permissions) {
                    allGranted = allGranted && perms.get(permission) == PackageManager.PERMISSION_GRANTED;
                }
                if (allGranted) {
                    Log.d("퍼미션", "onRequestPermissionsResult: all permissions granted");
                    // startScan asked for them and returned: the scan starts now.
                    if (requestCode == Constants.REQUEST_PERMISSION_REQ_CODE)
                        startScan();
                } else {
                    StringBuilder permissionResult = new StringBuilder("The app has not been granted permissions:\n\n");
                    for (Map.Entry<String, Integer> e : perms.entrySet()) {
                        System.out.println("[key]:"+e.getKey()+", [value]:"+e.getValue());
                        if (e.getValue() != PackageManager.PERMISSION_GRANTED) {
                            permissionResult.append(e.getKey()).append("\n");
                        }
                    }
                    permissionResult.append("\nHence, it cannot function properly.\nPlease consider granting it this permission in phone Settings.");
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("LifeCycle", "onStart");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.e("LifeCycle", "onResume");
        // initSkinImage redraws the background on every return to the screen. A scan that onPause
        // cut short is started again from scratch: startScan clears earlier results and posts a
        // new SCAN_PERIOD step.
        initSkinImage();

        checkPermissionUI();
        if (mScanStoppedByPause) {
            mScanStoppedByPause = false;
            startScan();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("LifeCycle", "onStop");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // stopScan clears mScanning, so a pending connect check from startScan is dropped, and
        // onResume scans again. Skipped when the adapter is null or off.
        if(mBtAdapter!=null && mBtAdapter.isEnabled()) {
            mScanStoppedByPause = mScanning;
            stopScan();
        }
        Log.e("LifeCycle", "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("ConnectActivity", "ConnectActivity LifeCycle > onDestroy");
    }

    /**
     * Builds a new filter for the GATT connection, service-discovery, data, pairing and firmware
     * and PIN broadcast actions on each call. It only returns the filter and registers nothing
     * itself.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);

        intentFilter.addAction("not support rxtx");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_FIRMWARE_VERSION");

        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_REQUEST_B7_FIRMWARE_VERSION");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_REQUEST_AD_PIN_REG");

        return intentFilter;
    }

    /**
     * As a side effect, it refetches the adapter and stores it in mBtAdapter. Returns false when
     * there is no adapter or it is switched off, and true otherwise.
     */
    public boolean canUseBluetooth()
    {
        /* BLE 시작 할 수 있는지 체크                */
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        if (mBtAdapter == null) {
            return false;
        }
        if (!mBtAdapter.isEnabled()) {
            return false; /* Bluetooth is not enable */
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The ActivityResultLauncher's result reaches its callback through the base class.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // checkPermission runs again whether the user enabled Bluetooth or cancelled. After a
            // cancel, its canSearchBle path finds the adapter still off and launches the enable
            // request once more.
            case Constants.SYSTEM_PERMISSIONS_BLUETOOTH:
                if (resultCode == RESULT_OK) {
                    Log.d("bluetoot", "OK");
                } else {
                    Log.d("bluetoot", "Cancel");
                }
                checkPermission();
                break;
        }
    }

    /**
     * Resets the ring to 0 with a transparent background. startProgress later sets its colour and
     * starts the repeating animation.
     */
    public void initScanAnimation()
    {
        progressView = findViewById(R.id.circularProgressView);
        progressView.setProgress(0);
        progressView.setBackgroundColor(0);
    }

    /**
     * Posted to the UI thread, so the JSON error paths can call it. It loads the stored main-skin
     * download into the background with Glide's memory and disk caches bypassed, so the file is
     * read anew each time. An empty stored path loads nothing and keeps the current image.
     */
    private void showMainBackground()
    {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String localFile = GeneralHelper.getInstance(ConnectActivity.this).getMainSkinDownload();
                if(!"".equals(localFile))
                {
                    ImageView bgImageView       = findViewById(R.id.bg_imageview);
                    Glide.with(ConnectActivity.this)
                            .load(localFile)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(bgImageView);
                }
            }
        });
    }

    /* 이미지 뷰에 배경 이미지 지정        */
    public void initSkinImage()
    {
        // A negative skin index shows the main downloaded background. When member-skin metadata
        // exists and member skins are downloaded, the entry whose member order equals the index is
        // loaded from the app's files directory. Otherwise the index picks a bundled asset
        // background, and the main background is used when there is none.
        int selectedIdx           = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView bgImageView       = findViewById(R.id.bg_imageview);

        Log.d("skinIdx",""+selectedIdx);

        if(selectedIdx<0)
        {
            showMainBackground();
            return;
        }

        JSONObject skin_version_json = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
        boolean isMemberSkin        = GeneralHelper.getInstance(this).getMemberSkinDownload();
        int memberNumber            = -1;
        String memberName           = "";
        String backgroundImageName  = "";
        if(skin_version_json!=null&&isMemberSkin)        //다운로드
        {
            int nCount = 0;
            try {
                // A missing images array logs the error and shows the main background. nCount
                // stays 0, so the loop below is skipped.
                nCount = skin_version_json.getJSONArray("images").length();
            } catch (JSONException e) {
                e.printStackTrace();
                showMainBackground();
            }

            for(int i=0;i<nCount;i++)
            {
                Log.d("다운로드 확인","응응"+i);

                // A malformed entry shows the main background but the loop continues. A later
                // matching entry can still load its own image over it, because showMainBackground
                // runs at once on the UI thread.
                try {
                    JSONObject json_object = skin_version_json.getJSONArray("images").getJSONObject(i);
                    JSONObject member = json_object.getJSONObject("member");
                    memberName = (String) member.get("name");
                    memberNumber = (Integer) member.get("order");
                    if(selectedIdx == memberNumber)
                    {
                        backgroundImageName = skin_version_json.getJSONArray("images").getJSONObject(i).getString("backgroundName");

                        if(backgroundImageName!=null && backgroundImageName.length()>0)
                        {
                            Glide.with(ConnectActivity.this)
                                    .load("file://"+getFilesDir()+"/"+backgroundImageName)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(bgImageView);
                            Log.d("ConnectActivity", "load from local disk");
                        }
                        // The search ends at the first matching order, even when its
                        // backgroundName is empty and nothing was loaded. When no entry matches,
                        // the view keeps whatever it showed before.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMainBackground();
                }
            }
        }
        else
        {
            // selectedIdx is at least 0 on this path, so the conditional passes it unchanged, for
            // example 2 stays 2.
            SkinImage resourceBG    = GeneralHelper.getInstance(this).getAssetFolderFile("background", selectedIdx <= 0 ? 0 : selectedIdx);
            if(resourceBG!=null)
            {
                try
                {
                    bgImageView.setImageDrawable(Drawable.createFromStream(getAssets().open(resourceBG.filePath), null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                showMainBackground();
            }
            Log.d("MainActivity", "load from resource");
        }
    }

    /**
     * A variant of initSkinImage that ignores the member-skin flag. Without metadata, it shows the
     * asset background for the index (a negative index becomes 0) or the bundled default drawable.
     * With metadata, it opens the matching member's backgroundName from the assets rather than the
     * files directory. Any exception, including an unreadable asset, is caught and only logged.
     */
    public void initSkinImage_org()
    {
        int selectedIdx           = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView bgImageView       = findViewById(R.id.bg_imageview);

        JSONObject skin_version_json = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
        int memberNumber            = -1;
        String memberName           = "";
        String backgroundImageName  = "";

        if(skin_version_json==null)             //기본 스킨표시
        {
            SkinImage resourceBG    = GeneralHelper.getInstance(this).getAssetFolderFile("background", selectedIdx <= 0 ? 0 : selectedIdx);
            if(resourceBG!=null)
            {
                try
                {
                    bgImageView.setImageDrawable(Drawable.createFromStream(getAssets().open(resourceBG.filePath), null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                bgImageView.setImageResource(R.drawable.bg_skin_image);
            }
            return;
        }

        try
        {
            int nCount = 0;
            try {
                nCount = skin_version_json.getJSONArray("images").length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for(int i=0;i<nCount;i++)
            {
                Log.d("다운로드 확인","응응"+i);

                try {
                    JSONObject json_object = skin_version_json.getJSONArray("images").getJSONObject(i);
                    JSONObject member = json_object.getJSONObject("member");
                    memberName = (String) member.get("name");
                    memberNumber = (Integer) member.get("order");
                    if(selectedIdx == memberNumber)
                    {
                        backgroundImageName = skin_version_json.getJSONArray("images").getJSONObject(i).getString("backgroundName");
                        if(backgroundImageName!=null && backgroundImageName.length()>0)
                        {
                            bgImageView.setImageDrawable(Drawable.createFromStream(getAssets().open(backgroundImageName), null));
                            Log.d("MainActivity4", "load from local disk");
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }/*end method*/

    /**
     * Ignored in the same busy states in which onKeyDown swallows the back key. doDone also ends
     * here, so it cannot close the screen in the middle of a connect either.
     */
    public void doBack(View view)
    {
        /* 컨넥션 중에는 처리하지 않음  */
        if( (connect_state == Connect_State.Connecting)||
                connect_state == Connect_State.ConnectingSyncLv1||
            connect_state == Connect_State.ConnectingSyncLv2 ||
            connect_state == Connect_State.ConnectingSyncLv3 ||
            connect_state == Connect_State.ConnectingSyncLv4 )
            return;

        finish();
    }

    /**
     * Returning true consumes KEYCODE_BACK so the activity stays open during a connect. Every
     * other key, and back in any other state, goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		/* Back key pressed      */
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (connect_state == Connect_State.Connecting || connect_state == Connect_State.ConnectingSyncLv1 || connect_state == Connect_State.ConnectingSyncLv2 || connect_state == Connect_State.ConnectingSyncLv3 || connect_state == Connect_State.ConnectingSyncLv4 ))            //Connection 상태
        {
			return true;
		}
        return super.onKeyDown(keyCode, event);
	}

    /**
     * The temp device, set when a device is picked or reconnected, becomes the saved last device
     * only if DeviceManager still knows its id. The result is set before doBack, which can still
     * refuse to finish in a busy state; the result then stays set for a later finish.
     */
    public void doDone(View view)
    {
		GeneralHelper gh        = GeneralHelper.from(this);
        Device device           = DeviceManager.getInstance().findDeviceWithDeviceId(gh.getTempDevice());
        if(device != null)
            gh.setLastDevice(device.getDeviceId());

        // A factory initialise goes on to the firmware screen once connected.
        setResult(mIsFactoryFirmwareInitializing ? Constants.RESULT_NEED_FIRMWARE_INITIALIZE_UPDATE : RESULT_OK);
        doBack(null);                           /* finish activity      */
    }

    /* 연결 시간 초과 처리 핸들러 */
    public class BleConnectionHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Only RESULT_BLE_CONNECTION_TIMEOVER, the connection timeout, is handled: Failed,
            // then the address is cleared so onServiceConnected does not retry it. Other what
            // values are ignored.
            switch (message.what) {
                case Constants.RESULT_BLE_CONNECTION_TIMEOVER: {
                    connect_state = Connect_State.Failed;
                    Log.e("ConnectActivity", "Failed 55");
                    refreshView(connect_state);
                    invalidateOptionsMenu();

                    mLastDeviceAddress     = null;

                    // The dialog's OK only logs. The screen stays in Failed, with the retry button
                    // that refreshView showed.
                    showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_DEVICE_ERROR), ConnectActivity.this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d("test","confirm  test mode ended");
                        }
                    });
                    break;
                }
            }
        }
    }/*end of BleConnectionHandler class*/

    /**
     * Sends both LED-off requests, then disconnects through addDoEndDelay, so the disconnect
     * follows the LED-off requests by WAIT_PERIOD, 300 ms.
     */
    public void doEnd(View view)
    {
        mService.requestLedOff();
        mService.requestLedOffNew();

        addDoEndDelay();
    }

    /**
     * When mHandler is null, nothing is posted, so the disconnect and the switch to Ready are
     * skipped and only the LED-off requests go out.
     */
    private void addDoEndDelay()
    {
        if (mHandler != null)
        {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    addDoEnd();
                }
            }, WAIT_PERIOD);
        }
    }

    /**
     * mLastDeviceAddress is cleared before disconnecting, so onServiceConnected will not reconnect
     * to this device. The screen goes to Ready without waiting for the service, and the
     * DISCONNECTED message that follows also maps to Ready in onConnectionStateHasChanged.
     */
    private void addDoEnd()
    {
        mIsForceDisconnect     = true;
        mLastDeviceAddress     = null;

        mService.disconnectDevice();
        connect_state = Connect_State.Ready;
        refreshView(connect_state);
    }

    /* 컬러       > 다음으로 버튼  */
    public void doNext(View view)
    {
        // The LED-off request goes out in both outcomes. mChoiseColorNum is -1 until a colour view
        // is tapped, while mRandomColorNum is 0 to 2, so pressing next without a tap always counts
        // as a wrong colour.
        mService.requestLedOffNew();
        //Check mChoiseColorNum == mRandomColorNum
        if(mChoiseColorNum == mRandomColorNum)
        {
            Log.d("test", "mChoiseColorNum == mRandomColorNum true");
            // refreshView(ConnectingSyncLv3) does not stop the timer scheduled below. It keeps
            // running through ConnectingSyncLv4 until Connected or Failed stops it, or it fires as
            // a timeout.
            connect_state = Connect_State.ConnectingSyncLv3;
            refreshView(connect_state);
            // The key exchange with the stick is timed again.
            ttForBleServcie = new TimerTaskForBLEService();
            timer.schedule(ttForBleServcie, BLE_CONNECTION_TIMEOUT);


            mService.requestRegisterDeviceAD();
        }
        else
        {
            Log.d("test", "mChoiseColorNum == mRandomColorNum false");
            mService.requestLedOffNew();

            connect_state = Connect_State.Failed;
            refreshView(connect_state);

            // Only the dialog's OK disconnects and returns to Ready. Until the user taps it, the
            // screen shows Failed while the link is still open.
            showAlertViewNoTitle(getString(R.string.kSTRING_WRONG_COLOR_SELECT), ConnectActivity.this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id){
                    mIsForceDisconnect      = true;
                    mLastDeviceAddress      = null;
                    mService.disconnectDevice();
                    connect_state           = Connect_State.Ready;
                    refreshView(connect_state);
                }
            });
        }
    }

    /**
     * From Connected, it shows Failed, disconnects at once and starts the new scan WAIT_PERIOD
     * later. From any other state, it waits 1000 ms and does not call disconnectDevice. Both paths
     * clear mLastDeviceAddress and go through startScan, which only shows a toast if a scan is
     * already running.
     */
    public void doReconnect(View view)
    {
        if(connect_state==Connect_State.Connected)
        {
            connect_state = ConnectActivity.Connect_State.Failed;
            refreshView(connect_state);
            mService.disconnectDevice();
            BlueToothHelper.getInstance().removeBonding();
            // runOnUiThread combined with a new Handler built inside it ties the delayed restart
            // to the main looper, whichever thread calls doReconnect.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsForceDisconnect = true;
                            mLastDeviceAddress = null;
                            connect_state = ConnectActivity.Connect_State.Connecting;
                            refreshView(connect_state);
                            startScan();
                            startProgress();
                        }
                    }, WAIT_PERIOD);
                }
            });
        }
        else
        {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mIsForceDisconnect = true;
                            mLastDeviceAddress = null;
                            connect_state = ConnectActivity.Connect_State.Connecting;
                            refreshView(connect_state);
                            BlueToothHelper.getInstance().removeBonding();
                            startScan();
                            startProgress();
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * The permission and Bluetooth-enable checks in checkPermission run before any scan starts.
     */
    public void doStart(View view)
    {
        /* 기기 찾기 시작*/
        checkPermission();
    }

    /**
     * mRepeatProgress turns a second call into a no-op while the ring cycles, as when canSearchBle
     * calls this right after refreshView(Connecting). The colour is the group's
     * progress_tint_color when the server settings have a UI format. Otherwise it is a fixed
     * colour for three group names, or white for any other name. The ring fills from 0 to 100 over
     * 1500 ms and refills after each pass until stopProgress clears the flag.
     */
    public void startProgress()
    {
        if(mRepeatProgress)
            return;

        mRepeatProgress = true;
        String groupName            = GeneralHelper.getInstance(ConnectActivity.this).getKPOPGroupName();
        HashMap<String, Object> uiFormat    = ServerSettingParser.getInstance().getUIFormat(groupName);
        if(uiFormat!=null && uiFormat.size()>0)
        {
            String progressColor = (String) uiFormat.get("progress_tint_color");
            progressView.setProgressColor(Color.parseColor(progressColor));
        }
        else
        {
            String nameOfKpopGroup = GeneralHelper.getInstance(this).getKPOPGroupName();
            if(nameOfKpopGroup.equalsIgnoreCase("ikon"))
            {
                progressView.setProgressColor(Color.rgb(255, 0, 0));
            }
            else if(nameOfKpopGroup.equalsIgnoreCase("twice"))
            {
                progressView.setProgressColor(Color.rgb(255, 95, 162));
            }
            else if(nameOfKpopGroup.equalsIgnoreCase("god"))
            {
                progressView.setProgressColor(Color.rgb(0, 255, 255));
            }
            else
            {
                progressView.setProgressColor(Color.rgb(255, 255, 255));
            }
        }

        /*   기본 값 설정*/
        progressView.setProgress(0);
        progressView.setProgress(100, true, 1500);
        progressView.setBackgroundAlphaEnabled(true);
        progressView.setProgressAnimationCallback(new CircularProgressView.OnProgressChangeAnimationCallback() {
            @Override
            public void onProgressChanged(float progress) {
                Log.d("ConnectActivity", "progress : " + progress);
            }
            @Override
            public void onAnimationFinished(float progress) {
                // The reset runs after every pass, so the pass that ends after stopProgress also
                // leaves the ring at zero.
                progressView.resetProgress(false);
                if(mRepeatProgress)
                    progressView.setProgress(100, true, 1500);
            }
        });
    }
    /**
     * The flag is cleared first, so the running pass ends without starting another and the next
     * startProgress begins afresh.
     */
    public void stopProgress()
    {
        mRepeatProgress = false;
        progressView.resetProgress(false);
    }

    /**
     * Hides every button, label and colour view, then shows only those for refreshMode. Some
     * states also act. Connecting starts the ring. Connected resets the retry count and asks for
     * the battery. ConnectingSyncLv2 sends requestLightStickSetPauseRF and draws a new colour
     * check. ConnectingSyncLv4 sends the saved PINs. Failed stops the ring.
     */
    public void refreshView(Connect_State refreshMode)
    {
        // The connection timeout ends with the waits for the stick: at the colour check, which is
        // the user's, and at the end of the sync either way.
        if (refreshMode == Connect_State.Ready || refreshMode == Connect_State.ConnectingSyncLv2
                || refreshMode == Connect_State.Connected || refreshMode == Connect_State.Failed)
            stopConnectionTimeout();

        /* 사용될 버튼들  */
        DoneButton btnConnectedEnd      = findViewById(R.id.connect_done_button);
        DoneButton btnRetry             = findViewById(R.id.connect_retry_button);
        DoneButton btnStart             = findViewById(R.id.connect_start_button);

        /* 보여지는 라벨들  */
        TextView titleView              = findViewById(R.id.place_titleview);
        TextView subtitleView           = findViewById(R.id.connect_subtitleview);
        TextView infoTitleView          = findViewById(R.id.connect_infotitleview);

        /* 권한이 부족함을 알리는 뷰 */
        TextView permissionFailView     = findViewById(R.id.connect_permission_fail);

        /* 연결 상태에 따라 바뀌는 이미지           */
        final ImageView bleImageView    = findViewById(R.id.connect_state_imageview);

        /* 컬러뷰        */
        DoneButton colorChoiseBtn = findViewById(R.id.color_choise_btn);
        DoneButton colorChoiseEndBtn = findViewById(R.id.color_choise_end_btn);
        LinearLayout colorChoiseLayer = findViewById(R.id.color_choise_view);
        TextView colorInfoView = findViewById(R.id.color_choise_info);


        /* 중복되는 값 */
        subtitleView.setVisibility(View.VISIBLE);
        btnConnectedEnd.setAlpha(1.0f);
        btnRetry.setAlpha(1.0f);
        btnStart.setAlpha(1.0f);
        infoTitleView.setVisibility(View.GONE);
        permissionFailView.setVisibility(View.GONE);
        btnConnectedEnd.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        btnStart.setVisibility(View.GONE);

        colorChoiseLayer.setVisibility(View.GONE);
        colorInfoView.setVisibility(View.GONE);
        colorChoiseBtn.setVisibility(View.GONE);
        colorChoiseEndBtn.setVisibility(View.GONE);

        if (refreshMode == Connect_State.Ready)
        {
            bleImageView.setImageResource(R.drawable.icon_bluetooth_rd);
            btnStart.setVisibility(View.VISIBLE);
            btnStart.setText(getString(R.string.kSTRING_CONNECT_START));

            titleView.setText("");
            subtitleView.setText(getString(R.string.kSTRING_CONNECT_MODE_READY_SUBTITLE));
        }
        else if (refreshMode == Connect_State.Connected)
        {
            bleImageView.setImageResource(R.drawable.icon_finish);
            btnConnectedEnd.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);

            btnConnectedEnd.setText(getString(R.string.kSTRING_CONNECT_CONNECTED));
            btnRetry.setText(getString(R.string.kSTRING_CONNECT_RETRY));

            titleView.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTED_TITLE));
            subtitleView.setText("");

            mConnectionRetryCount = 0;
            stopProgress();

            // The battery reply comes back to handleMessageFromService. connect_state is already
            // Connected by then, so the reply only shows the battery check and does not request
            // the firmware.
            mService.requestBattery16();     //배터리 체크
        }
        else if (refreshMode == Connect_State.Connecting)
        {
            bleImageView.setImageResource(R.drawable.icon_connect);
            btnStart.setVisibility(View.VISIBLE);
            // The start button stays VISIBLE with alpha 0, so it keeps its place in the layout
            // while it cannot be seen.
            btnStart.setAlpha(0.0f);

            titleView.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_TITLE));
            subtitleView.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_SUBTITLE));
            startProgress();
        }
        else if (refreshMode == Connect_State.ConnectingSyncLv1)    //기기 모델 확인됨
        {
            bleImageView.setImageResource(R.drawable.icon_connect);
            btnStart.setVisibility(View.VISIBLE);
            btnStart.setAlpha(0.0f);

            titleView.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_TITLE));
            subtitleView.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_SUBTITLE));
        }
        else if(refreshMode == Connect_State.ConnectingSyncLv2)   // 컬러 선택 단계
        {
            mService.requestLightStickSetPauseRF(10);

            bleImageView.setImageResource(R.drawable.icon_connect);
            btnStart.setVisibility(View.VISIBLE);
            btnStart.setAlpha(0.0f);

            titleView.setText("");
            subtitleView.setVisibility(View.GONE);

            colorChoiseBtn.setVisibility(View.VISIBLE);
            colorChoiseEndBtn.setVisibility(View.VISIBLE);
            colorChoiseLayer.setVisibility(View.VISIBLE);
            colorInfoView.setVisibility(View.VISIBLE);

            // The ring stops while the user picks a colour. randomColorMake below also sends the
            // stick the brightness to show.
            stopProgress();
            /* 컬러 고르는 화면 세팅  */
            randomColorMake();
        }
        else if(refreshMode == Connect_State.ConnectingSyncLv3)   // 키 생성 단계
        {
            bleImageView.setImageResource(R.drawable.icon_connect);
            btnStart.setVisibility(View.VISIBLE);
            btnStart.setAlpha(0.0f);

            titleView.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_TITLE));
            subtitleView.setText(getString(R.string.kSTRING_CONNECT_CREATING_KEY));
        }
        else if(refreshMode == Connect_State.ConnectingSyncLv4)   // 키 확인 단계
        {
            bleImageView.setImageResource(R.drawable.icon_connect);
            btnStart.setVisibility(View.VISIBLE);
            btnStart.setAlpha(0.0f);

            titleView.setText(getString(R.string.kSTRING_CONNECT_MODE_CONNECTING_TITLE));
            subtitleView.setText(getString(R.string.kSTRING_CONNECT_CHECKING_KEY));

            //pin값 조회하여 pin값 전송

            GeneralHelper mInstance = GeneralHelper.getInstance(this);
            // These are the PINs saved from a reply-type-1 AD answer, or the saved PINs that
            // matched the stick in the B7/21 check.
            int mPin1 = mInstance.getPin1();
            int mPin2 = mInstance.getPin2();

            mService.requestRegisterDeviceConfirmAD(mPin1, mPin2);
        }
        else if (refreshMode == Connect_State.Failed)
        {
            Log.e("ConnectActivity", "Failed 11");
            bleImageView.setImageResource(R.drawable.icon_exclam);
            infoTitleView.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setText(getString(R.string.kSTRING_CONNECT_RETRY));

            titleView.setText(getString(R.string.kSTRING_CONNECT_MODE_FAILED_TITLE));
            subtitleView.setText("");
            infoTitleView.setText(getString(R.string.kSTRING_CONNECT_MODE_FAILED_INFO));
            stopProgress();
        }
        checkPermissionUI();
    }/*end method*/

    /* 컬러 3가지 (짝수 index: 기기에 보낼 밝기 값, 홀수 index: 화면 표시 색상) */
    List<Integer> mRandomList;
    /**
     * Pair i sits at indices 2i and 2i+1; for example, pair 1 sends 10 and shows opaque green
     * 0xFF00FF00. making_lottonumber takes its pair count, 6 / 2 = 3, from this length, and
     * randomColorMake reads entries 0 to 2 of mRandomList, so at least three pairs are needed.
     */
    int[] colorArray = {
            1,      0xFFFF0000,
            10,     0xFF00FF00,
            20,     0XFF0000FF     };



    /**
     * Index, 0 to 2, of the colour view whose pair's brightness was sent to the stick.
     * randomColorMake draws it anew for each colour check.
     */
    int mRandomColorNum = -1;
    /**
     * Index of the tapped colour view. randomColorMake sets it to -1, and doNext compares it with
     * mRandomColorNum.
     */
    int mChoiseColorNum = -1;

    /**
     * Clears the three highlight backgrounds, so the previous round's choice no longer shows. It
     * then colours the views from the shuffled mRandomList and sends the brightness of the chosen
     * answer. Example: with mRandomList [2, 0, 1] the views show blue, red and green; if
     * mRandomColorNum is 1, colorArray[0 * 2] = 1 is sent, and the correct tap is the second, red
     * view.
     */
    private void randomColorMake()
    {
        /* 컨텍스트 생성 및 뷰 찾음         */
        View view1 = findViewById(R.id.color_view1);
        View view2 = findViewById(R.id.color_view2);
        View view3 = findViewById(R.id.color_view3);

        LinearLayout view_bg1 = findViewById(R.id.color_view_bg1);
        view_bg1.setBackgroundColor(0);
        LinearLayout view_bg2 = findViewById(R.id.color_view_bg2);
        view_bg2.setBackgroundColor(0);
        LinearLayout view_bg3 = findViewById(R.id.color_view_bg3);
        view_bg3.setBackgroundColor(0);


        /* 변수 숫자 리스트*/
        String result = making_lottonumber();

        // making_lottonumber has just reshuffled mRandomList. The answer index is drawn
        // separately, so any of the three views can hold the colour that was sent.
        Random rand = new Random();
        mRandomColorNum = rand.nextInt(3);
        mChoiseColorNum = -1;

        /* 컬러 리스트  */
        view1.setBackgroundColor(colorArray[mRandomList.get(0)*2+1]);
        view2.setBackgroundColor(colorArray[mRandomList.get(1)*2+1]);
        view3.setBackgroundColor(colorArray[mRandomList.get(2)*2+1]);

        /* 랜덤으로 설정된 밝기로 세팅     */
        int randonColor = colorArray[mRandomList.get(mRandomColorNum)*2];
        Log.d("test", "a5Color = " + randonColor);
        mService.requestSetColor15(randonColor);

        // Each tap records its view's index and highlights only that view's background in its own
        // colour. A later tap replaces the earlier choice.
        view1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mChoiseColorNum = 0;

                LinearLayout view_bg1 = findViewById(R.id.color_view_bg1);
                LinearLayout view_bg2 = findViewById(R.id.color_view_bg2);
                LinearLayout view_bg3 = findViewById(R.id.color_view_bg3);

                view_bg1.setBackgroundColor(colorArray[mRandomList.get(0)*2+1]);
                view_bg2.setBackgroundColor(0);
                view_bg3.setBackgroundColor(0);
            }/*end of  view1.onClick*/
        });

        view2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mChoiseColorNum = 1;
                LinearLayout view_bg1 = findViewById(R.id.color_view_bg1);
                LinearLayout view_bg2 = findViewById(R.id.color_view_bg2);
                LinearLayout view_bg3 = findViewById(R.id.color_view_bg3);

                view_bg1.setBackgroundColor(0);
                view_bg2.setBackgroundColor(colorArray[mRandomList.get(1)*2+1]);
                view_bg3.setBackgroundColor(0);
            }/*end of  view2.onClick*/
        });

        view3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                mChoiseColorNum = 2;

                LinearLayout view_bg1 = findViewById(R.id.color_view_bg1);
                LinearLayout view_bg2 = findViewById(R.id.color_view_bg2);
                LinearLayout view_bg3 = findViewById(R.id.color_view_bg3);

                view_bg1.setBackgroundColor(0);
                view_bg2.setBackgroundColor(0);
                view_bg3.setBackgroundColor(colorArray[mRandomList.get(2)*2+1]);
            }/*end of  view3.onClick*/
        });
    }/*end method*/

    /**
     * Fills 0 to n-1 for n = colorArray.length / 2, which is 3 here, shuffles the list with
     * Collections.shuffle and stores it in mRandomList. The returned text, such as [1, 2, 0], is
     * just the list's toString.
     */
    private String making_lottonumber()
    {
        int num_of_lotto = colorArray.length / 2;

        List<Integer> mUserList = new ArrayList<>();

        /* 리스트에 숫자 순차적으로 넣어줌 */
        for(int i = 0; i<num_of_lotto; i++)
            mUserList.add(i);

        /* 리스트 섞어버림      */
        Collections.shuffle(mUserList);
        mRandomList = mUserList;
        return  mUserList.toString();
    }

    /**
     * Draws random pair indices into a HashSet until three distinct ones are held, so the loop can
     * only end when colorArray has at least three pairs. The list order follows the HashSet's
     * iteration order, not the order of drawing.
     */
    private String making_lottonumber_old()
    {

        Set<Integer> nums = new HashSet<>();
        while(nums.size()!=3) {
            nums.add((int) (Math.random() * colorArray.length/2));
        }
        ArrayList<Integer> numberList = new ArrayList<Integer>(nums);
        mRandomList = numberList;
        return numberList.toString();
    }

    /**
     * Also empties DeviceManager, which the scan callbacks fill and getBestDevice reads, so a new
     * search cannot pick a device left over from an earlier one.
     */
    private void clearScanResults() {
        mScanResults.clear();
        mScanAddress.clear();

        /* device manger 에 있는 데이터 삭제 */
        DeviceManager.getInstance().deleteAll();
    }

    /*
     *	BLE Scan 결과 중 가장 좋은 기기를 찾아 연결한다 */
    private void checkBLEConnection()
    {
        // Reached from scanLeDevice's delayed runnable. When no device was found, the screen goes
        // to Failed. Otherwise the device is saved as the last device, and the first attempt
        // starts with the retry count at 0.
        Device bestDevice   = DeviceManager.getInstance().getBestDevice();
        if (bestDevice == null)
        {
            connect_state = Connect_State.Failed;
            Log.e("ConnectActivity", "Failed 22");
            refreshView(connect_state);
            invalidateOptionsMenu();
            return;
        }
        GeneralHelper.from(this).setLastDevice(bestDevice.getDeviceId());
        mConnectionRetryCount = 0;
        mIsForceDisconnect = false;

        processBLEConnection();
    }

    /**
     * Each call is one attempt: on the UI thread it asks the service to connect to the temp
     * device, restarts the 15-second timeout and counts the attempt. Example: starting from 0,
     * calls one to three connect and leave the count at 1, 2 and 3; a fourth call finds 3 >=
     * MAX_RETRY_COUNT and fails. When DeviceManager does not know the temp device or mService is
     * null, no connect is sent, but the timer still runs and ends the wait as a timeout.
     */
    private void processBLEConnection()
    {
        if (mConnectionRetryCount >= MAX_RETRY_COUNT) {
            if (ttForBleServcie != null) {
                ttForBleServcie.stop();
                ttForBleServcie.cancel();
                ttForBleServcie = null;
            }
            connect_state = Connect_State.Failed;
            Log.e("ConnectActivity", "Failed 33");
            refreshView(connect_state);
            invalidateOptionsMenu();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GeneralHelper gh = GeneralHelper.from(ConnectActivity.this);
                Device device = DeviceManager.getInstance().findDeviceWithDeviceId(gh.getTempDevice());
                if (device != null) {
                    if(mService!=null)
                        mService.connectToDevice(device.getBleDevice());
                }
            }
        });

        // stop() removes a RESULT_BLE_CONNECTION_TIMEOVER already posted by a task that fired,
        // and cancel() stops a pending one. Both are needed so an old timeout cannot fail the new
        // attempt.
        if (ttForBleServcie != null) {
            ttForBleServcie.stop();
            ttForBleServcie.cancel();
            ttForBleServcie = null;
        }
        ttForBleServcie = new TimerTaskForBLEService();
        timer.schedule(ttForBleServcie, BLE_CONNECTION_TIMEOUT);

        mConnectionRetryCount++;
        Log.d("ble_dev", "BLE Connection RetryCount : " + mConnectionRetryCount);
    }

    /**
     * Returns the address with the strongest signal in mScanResults. maxRssi starts at -100 and
     * the comparison is strict, so only results above -100 dBm count and the first of two equal
     * results wins. With no results it returns an empty string. Example: results of -90 and then
     * -60 return the second address.
     */
    private String getScanAddress()
    {
        String address = "";
        int maxRssi = -100;
        for (ScanInfo info: mScanResults) {
            Log.d("ble_dev", "Scan List address, rssi : " + info.address + ", " + info.rssi);
            if (maxRssi < info.rssi) {
                address = info.address;
                maxRssi = info.rssi;
            }
        }
        return address;
    }

    /**
     * True while the ring should keep cycling. startProgress sets it and stopProgress clears it.
     */
    private boolean mRepeatProgress;

    /**
     * Posted by scanLeDevice and kept as a field, so the next scanLeDevice can remove a pending
     * copy before posting again.
     */
    Runnable mCheckBLEConRunnable = new Runnable() {
        @Override
        public void run() {
            checkBLEConnection();
        }
    };

    /**
     * Callback for the startLeScan call in scanLeDevice. Its check moves to the UI thread and
     * keeps only devices that have a name, a signal above -80 dBm and a name in searchNames
     * (case-insensitive); the first match is inserted into DeviceManager.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
	                Log.d("mymy", "onLeScan run, name : " + device.getName() + ", " + device.getAddress() + ", " + rssi);
	                Log.d("mymy", "bond state : " + device.getBondState());
                    Log.d("mymy", "scan uuid : " + scanRecord.toString());
                    String name = device.getName();
                    if(name!=null && rssi > -80) {
                        for(String item : BlueToothHelper.getInstance().searchNames)
                        {
                            if(item.equalsIgnoreCase(name))
                            {
                                DeviceManager.getInstance().insertDevice(device, rssi);
                                break;
                            }
                        }
                    }
                }
            });
        }
    };
    /**
     * Uses the same filter as mLeScanCallback, but runs on the calling thread. It also parses the
     * advertised service UUIDs and logs whether UART_UUID_1010 or UART_UUID_1020 is present, which
     * does not change what is stored.
     */
    private class LeScanCallback extends ScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            if(device.getName()!=null && rssi > -80) {
                for (int i = 0; i < BlueToothHelper.getInstance().searchNames.size(); i++) {

                    if (BlueToothHelper.getInstance().searchNames.get(i).equalsIgnoreCase(device.getName())) {
                         Log.d("mymy", "insertDevice:"+device.getName());

                         if(BlueToothHelper.getInstance().parseUUIDs(scanRecord).contains(UART_UUID_1010))
                         {
                             Log.d("mymy", "this device is 1010:"+device.getName());
                         }
                         else if(BlueToothHelper.getInstance().parseUUIDs(scanRecord).contains(UART_UUID_1020))
                         {
                             Log.d("mymy", "this device is 1020:"+device.getName());
                         }

                        DeviceManager.getInstance().insertDevice(device, rssi);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callback for the scanner started in startScan. The ScanFilters already limit results to the
     * listed names. The code checks the name again, case-insensitively, and adds the -80 dBm floor
     * before inserting into DeviceManager. Batch results go through the same test one by one.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            int rssi = result.getRssi();
            if(name!=null && rssi > -80) {
                for (int i = 0; i < BlueToothHelper.getInstance().searchNames.size(); i++) {

                    if (BlueToothHelper.getInstance().searchNames.get(i).equalsIgnoreCase(name)) {

                        DeviceManager.getInstance().insertDevice(device, rssi);
                        break;
                    }
                }
            }
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Iterator<ScanResult> iterator = results.iterator();
            while(iterator.hasNext()) {
                ScanResult result = iterator.next();
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                int rssi = result.getRssi();
                if(name!=null && rssi > -80) {
                    for (int i = 0; i < BlueToothHelper.getInstance().searchNames.size(); i++) {

                        if (BlueToothHelper.getInstance().searchNames.get(i).equalsIgnoreCase(name)) {

                            DeviceManager.getInstance().insertDevice(device, rssi);
                            break;
                        }
                    }
                }

            }

        }
        // A failure is not reported. startScan's delayed step still fires after SCAN_PERIOD while
        // mScanning is set, and it ends in Failed when no device was stored.
        @Override
        public void onScanFailed(int errorCode) {
            // scan 실패
        }
    };


    /**
     * Read from the launching intent in onCreate; doDone uses it to choose the result code.
     */
    boolean mIsFactoryFirmwareInitializing = false;
    private String mFirmwareVersion = "1.0.0";
    /**
     * Version text such as 1.5, parsed from the firmware replies. The B4/18 reply also saves it
     * through setDeviceFirmwareVersion.
     */
    private String mB7FirmwareVersion = "";
    /**
     * The last AD reply, stored as space-separated hex text.
     */
    private String mADPinReg = "";
    /**
     * Scan path built on startLeScan and mLeScanCallback. mScanning guards both directions, so
     * starting twice or stopping when idle does nothing. Starting clears earlier results, copies
     * the saved last device into lastDeviceAddress and, when mHandler exists, posts
     * checkBLEConnection SCAN_PERIOD later.
     */
    private void scanLeDevice(final boolean enable)
    {
        if (enable)
        {
            if (mScanning) {
                return;
            }

            clearScanResults();
            if (mHandler != null) {
                mHandler.removeCallbacks(mCheckBLEConRunnable);
                /* 기기 찾기 콜백 5초 동안만 진행 */
                mHandler.postDelayed(mCheckBLEConRunnable, SCAN_PERIOD);
            }
            lastDeviceAddress = GeneralHelper.from(this).getLastDevice();
            mScanning = true;
            /* 기기 탐색 */
            mBtAdapter.startLeScan(mLeScanCallback);
        } else {
            if (mScanning == false) {
                return;
            }
            mScanning = false;

            /* 기기 탐색 멈춤 */
            mBtAdapter.stopLeScan(mLeScanCallback);
        }

        invalidateOptionsMenu();
    }

    /**
     * Copy of the saved last device, taken each time scanLeDevice starts a scan.
     */
    String lastDeviceAddress = null;
    private boolean mIsScanning = false;                /* 기기 검색 중 */

    /**
     * Guarded by mScanning: a second call only shows a toast. On Android 12 and later it checks
     * fine location, then scan, then connect permission; on older versions it checks fine location
     * only. The first missing permission ends the call, with a request under code 34 made only
     * when no rationale would be shown. Otherwise it starts a low-latency scan filtered by name,
     * sets mScanning and posts the stop-and-connect step SCAN_PERIOD later.
     */
    private void startScan() {
        if (mScanning) { /* 현재 기기 기기를 탐색 중입니다 */
            final String str_Scanning = getString(R.string.kSTRING_NOW_SCANNING);
            Toast.makeText(getApplicationContext(), str_Scanning, Toast.LENGTH_SHORT).show();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // shouldShowRequestPermissionRationale is false before the first request and after a
            // permanent denial, so the request is made in those cases. After a single denial the
            // method returns without asking.
            if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(ConnectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(ConnectActivity.this,
                            new String[]{
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            }, 34);
                }
                return;
            }else{
                if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(ConnectActivity.this, Manifest.permission.BLUETOOTH_SCAN)) {
                        ActivityCompat.requestPermissions(ConnectActivity.this,
                                new String[]{
                                        Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                }, 34);
                        stopScan();
                    }
                    return;
                }else{
                    if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(ConnectActivity.this, Manifest.permission.BLUETOOTH_CONNECT)) {
                            ActivityCompat.requestPermissions(ConnectActivity.this,
                                    new String[]{
                                            Manifest.permission.BLUETOOTH_SCAN,
                                            Manifest.permission.BLUETOOTH_CONNECT,
                                            Manifest.permission.ACCESS_FINE_LOCATION
                                    }, 34);
                            stopScan();
                        }
                        return;
                    }
                }
            }

        }else{
            if (ContextCompat.checkSelfPermission(ConnectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(ConnectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(ConnectActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 34);
                }
                return;
            }
        }

        // DeviceManager is emptied, so the choice made after SCAN_PERIOD only sees devices from
        // this scan.
        clearScanResults();

        ScanSettings settings = new ScanSettings.Builder()
                // Scan using highest duty cycle
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)

                // Delay mode specifies that Bluetooth LE scan should accumulate
                // results before trigger scanning callback.
                .setReportDelay(0)
                // Report every advertisement packet that matches the filters
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();

        // One exact-name filter for each search name. The callbacks compare names again, ignoring
        // case.
        List<ScanFilter> filters = new ArrayList<>();
        for (String item : BlueToothHelper.getInstance().searchNames) {
            filters.add(new ScanFilter.Builder().setDeviceName(item).build());
        }

        BluetoothLeScanner scanner = mBtAdapter.getBluetoothLeScanner();

        // getBluetoothLeScanner returns null while Bluetooth is off. The scan is then skipped, but
        // mScanning is still set, so the delayed step below still runs after SCAN_PERIOD.
        if (scanner != null) {
            scanner.startScan(filters, settings, mScanCallback);
        }


        mScanning = true;

        /* 5000 msec 후 Scan 종료 및 연결 시도 */
        (new Handler()).postDelayed(() -> {

            // Runs only if nothing called stopScan in between. It stops the scan and picks
            // DeviceManager's best device, ending in Failed when there is none. Otherwise it saves
            // that device as the temp device, which processBLEConnection and doDone read, and
            // starts the first attempt with a fresh retry count.
            if (mScanning) {
                stopScan();

                Device bestDevice   = DeviceManager.getInstance().getBestDevice();
                if (bestDevice == null)
                {
                    connect_state = Connect_State.Failed;
                    Log.e("ConnectActivity", "Failed Connection");
                    refreshView(connect_state);
                    invalidateOptionsMenu();

                    return;
                }
                GeneralHelper.from(this).setTempDevice(bestDevice.getDeviceId());
                mConnectionRetryCount = 0;
                mIsForceDisconnect = false;

                processBLEConnection();
            }

        }, SCAN_PERIOD);
    }

    /**
     * mScanning is cleared before the scanner is touched, so a pending startScan step is cancelled
     * even when the scanner is null because Bluetooth is off.
     */
    private void stopScan() {
        mScanning = false;

        BluetoothLeScanner scanner = mBtAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
    }

    @SuppressWarnings("all")
    private void processConnectionTimeOver() {
        // Runs on the Timer thread. Posting RESULT_BLE_CONNECTION_TIMEOVER moves the failure
        // handling onto mConnectionHandler's thread. Does nothing while mConnectionHandler is null.
        if (mConnectionHandler != null) {
            mConnectionHandler.sendEmptyMessage(Constants.RESULT_BLE_CONNECTION_TIMEOVER);
        }
    }

    @SuppressWarnings("all")
    /** The timeout covers the waits for the stick only, not the user's part or the end. */
    private void stopConnectionTimeout() {
        if (ttForBleServcie != null) {
            ttForBleServcie.stop();
            ttForBleServcie.cancel();
            ttForBleServcie = null;
        }
    }

    /**
     * Removes any queued message with what 5 from mConnectionHandler. TimerTaskForBLEService.stop
     * calls this, and nothing happens while the handler is null.
     */
    private void processConnectionTimeOverRemove() {
        if (mConnectionHandler != null) {
            mConnectionHandler.removeMessages(5);
        }
    }

    /**
     * A new instance is created for every schedule, because a Timer rejects a TimerTask that was
     * already scheduled or cancelled.
     */
    private class TimerTaskForBLEService extends TimerTask {
        public TimerTaskForBLEService() {
            super();
        }
        @Override
        public void run() {
            processConnectionTimeOver();
        }

        public void stop() {
            processConnectionTimeOverRemove();
        }
    }

    /**
     * When the service reports no link and an address is remembered, it shows Connecting, restarts
     * the 15-second timeout and connects straight to that address without scanning. Otherwise the
     * state is left alone. On this path refreshView(Connecting) runs twice; the second call
     * redraws the same screen, and its startProgress returns early.
     */
    @Override
    protected void onServiceConnected() {

        boolean isConnected = false;

        if (mService != null) {
            int connectionState = mService.getConnectionState();
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
            }
        }

        /* 연결이 안된 상태라면 연결을 시도한다. */
        if (!isConnected && mLastDeviceAddress != null) {
            // The stick being reconnected is the one doDone then keeps.
            GeneralHelper.from(this).setTempDevice(mLastDeviceAddress);
            connect_state = Connect_State.Connecting;
            refreshView(connect_state);

            if (ttForBleServcie != null) {
                ttForBleServcie.stop();
                ttForBleServcie.cancel();
                ttForBleServcie = null;
            }
            ttForBleServcie = new TimerTaskForBLEService();
            timer.schedule(ttForBleServcie, BLE_CONNECTION_TIMEOUT);

            if (mLastDeviceAddress != null) {
                connect_state = Connect_State.Connecting;
                refreshView(connect_state);

                this.runOnUiThread(new Runnable() {
                    public void run() {
                        mService.connectWithAddress(mLastDeviceAddress);
                    }
                });
            }
        }
    }

    @Override
    protected void onServiceDisconnected() {

    }

    /* BLE Service 연결 시 사용 */
    @Override
    protected void handleMessageFromService(Message message) {
        // Dispatches on message.what. Most upgrade-related cases only add a label to sb, which is
        // logged only in the connection-state case. The stick cases drive the sync. A
        // supported-model message sets ConnectingSyncLv1. Battery and firmware replies in Lv1
        // request the next read. The B7/21 reply chooses the colour check or the PIN check. The AD
        // reply completes or fails the pairing.
        StringBuilder sb = new StringBuilder();
        sb.append("Handle a message from BLE service: ");

        switch (message.what) {

            /*
                Action: initialize
             */

            case OtauBleService.MessageType.GAIA_SUPPORT: {
                // obj is an Integer, one of OtauBleService.Support.
                boolean supported = (int) message.obj == OtauBleService.Support.SUPPORTED;
                sb.append("GAIA_SUPPORT: ").append(supported);
                break;
            }

            case OtauBleService.MessageType.UPGRADE_SUPPORT: {
                boolean supported = (int) message.obj == OtauBleService.Support.SUPPORTED;
                sb.append("UPGRADE_SUPPORT: ").append(supported);
                break;
            }

            /*
                Device information
             */

            case OtauBleService.MessageType.CONNECTION_STATE_HAS_CHANGED: {
                // onConnectionStateHasChanged runs before the label is built, so the state change
                // takes effect whatever the label says.
                int state   = (int) message.obj;
                onConnectionStateHasChanged(state);
                String strState = "UNKNOWN";
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    strState = "CONNECTED";
                } else if (state == BluetoothProfile.STATE_CONNECTING) {
                    strState = "CONNECTING";
                } else if (state == BluetoothProfile.STATE_DISCONNECTING) {
                    strState = "DISCONNECTING";
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    strState = "DISCONNECTED";
                }
                Log.d(TAG, sb + "CONNECTION_STATE_HAS_CHANGED: " + strState);
                break;
            }

            case OtauBleService.MessageType.DEVICE_BOND_STATE_HAS_CHANGED: {
                int state = (int) message.obj;
                sb.append("DEVICE_BOND_STATE_HAS_CHANGED");
                break;
            }

            /***** UPGRADING CASES *****/
            case OtauBleService.MessageType.UPGRADE_FINISHED: {
                sb.append("UPGRADE_FINISHED");
                break;
            }

            case OtauBleService.MessageType.UPGRADE_REQUEST_CONFIRMATION: {
                // Passed to askForConfirmation, which confirms types 1 to 4 and ignores any other
                // type.
                int type = (int) message.obj;
                askForConfirmation(type);
                sb.append("UPGRADE_REQUEST_CONFIRMATION: type is ").append(type);
                break;
            }

            case OtauBleService.MessageType.UPGRADE_STEP_HAS_CHANGED: {
                int step = (int) message.obj;
                sb.append("UPGRADE_STEP_HAS_CHANGED: ").append(ResumePoints.getLabel(step));
                break;
            }

            case OtauBleService.MessageType.UPGRADE_ERROR: {
                UpgradeError error = (UpgradeError) message.obj;
                sb.append("UPGRADE_ERROR");
                break;
            }

            case OtauBleService.MessageType.UPGRADE_UPLOAD_PROGRESS: {
                UploadProgress progress = (UploadProgress) message.obj;
                sb.append("UPGRADE_UPLOAD_PROGRESS");
                break;
            }

            case OtauBleService.MessageType.RWCP_SUPPORTED: {
                boolean supported = (boolean) message.obj;
                sb.append("RWCP_SUPPORTED: ").append(supported);
                break;
            }

            case OtauBleService.MessageType.RWCP_ENABLED: {
                boolean isHost = (boolean) message.obj;
                sb.append("RWCP_ENABLED: ").append(isHost);
                break;
            }

            case OtauBleService.MessageType.TRANSFER_FAILED: {
                sb.append("TRANSFER_FAILED");
                break;
            }

            case OtauBleService.MessageType.MTU_SUPPORTED: {
                boolean supported = (boolean) message.obj;
                sb.append("MTU_SUPPORTED: ").append(supported);
                break;
            }

            case OtauBleService.MessageType.MTU_UPDATED: {
                int mtu = (int) message.obj;
                sb.append("MTU_UPDATED: size=").append(mtu);
                break;
            }

            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB7:
            case OtauBleService.MessageType.LightStickControlCommand_Firmware21: //byte 변환
            {
                byte[] byteArray = (byte[]) message.obj;

                // A null payload is ignored. Otherwise the payload needs at least 12 bytes, since
                // bytes 3, 4, 10 and 11 are read.
                if (byteArray == null)
                    break;

                final StringBuilder stringBuilder = new StringBuilder(byteArray.length);
                for (byte byteChar : byteArray)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Log.d("ConnectActivity 문자열2 : ", String.valueOf(stringBuilder));

                String hexString = new String(stringBuilder);
                String[] hexBytes = hexString.split(" ");

                // Each byte was written as two hex digits and a space, so hexBytes[k] is byte k
                // and charAt(1) is its low hex digit. Example: bytes 3 and 4 of 0x01 and 0x05 give
                // "1.5", and a byte 0x21 also gives 1 because the high digit is dropped. split
                // drops the trailing empty token, so hexBytes.length equals the byte count.
                String majorDigit = String.valueOf(hexBytes[3].charAt(1)).trim();
                String minorDigit = String.valueOf(hexBytes[4].charAt(1)).trim();

                mB7FirmwareVersion = Integer.parseInt(majorDigit, 16) + "." + Integer.parseInt(minorDigit, 16);
                Log.d(TAG, "mB7FirmwareVersion = " + mB7FirmwareVersion);

                // Bytes 10 and 11 are read as 0 to 255 and compared with the two PINs saved
                // through GeneralHelper.
                Integer ad_mPin1 = Integer.parseInt(String.valueOf(hexBytes[10]), 16);
                Integer ad_mPin2 = Integer.parseInt(String.valueOf(hexBytes[11]), 16);

                String ad_strPin1 = ad_mPin1.toString();
                String ad_strPin2 = ad_mPin2.toString();

                GeneralHelper mInstance = GeneralHelper.getInstance(this);
                int common_mPin1 = mInstance.getPin1();
                int common_mPin2 = mInstance.getPin2();

                boolean common_nullPinCompare = false;
                boolean ad_nullCompare = false;
                boolean ad_255Compare = false;
                common_nullPinCompare = (common_mPin1 == 0) && (common_mPin2 == 0);
                ad_nullCompare = Integer.parseInt(ad_strPin1) == 0 && Integer.parseInt(ad_strPin2) == 0;
                ad_255Compare = Integer.parseInt(ad_strPin1) == 255 && Integer.parseInt(ad_strPin2) == 255;

                // Outcomes by case. Equal pins with a saved pair of (0, 0) give ConnectingSyncLv2;
                // equal pins also make ad_nullCompare true there. Equal pins that are not (0, 0),
                // such as saved (12, 34) read as 12 and 34, give ConnectingSyncLv4 to confirm
                // them. Any mismatch, such as saved (0, 0) read as 255 and 255, gives
                // ConnectingSyncLv2. So only a matching pair that is not (0, 0) skips the colour
                // check.
                if (common_mPin1 == Integer.parseInt(ad_strPin1) && common_mPin2 == Integer.parseInt(ad_strPin2))
                {
                    //case1 common_pin == null -> ad_pin == null or address 전체 255면
                    if (common_nullPinCompare && (ad_nullCompare || ad_255Compare))
                    {
                        Log.d(TAG, "b7 case1");
                        connect_state = Connect_State.ConnectingSyncLv2;
                        refreshView(connect_state);
                        break;
                    }
                    //case2 common_pin == ad_pin
                    else{
                        Log.d(TAG, "b7 case2");
                        connect_state = Connect_State.ConnectingSyncLv4;
                        refreshView(connect_state);
                        break;
                    }

                }
                else
                {
                    //case3 common_pin == null ->  ad_pin == null or address 전체 255면 컬러 고르는 화면으로
                    if (common_nullPinCompare && (ad_nullCompare || ad_255Compare))
                    {
                        connect_state = Connect_State.ConnectingSyncLv2;
                        refreshView(connect_state);
                        break;
                    }
                    // case4 common_pin != ad_pin 초기화 안됨 그냥 컬러 고르는 화면에 보내버림
                    else{
                        connect_state = Connect_State.ConnectingSyncLv2;
                        refreshView(connect_state);
                        break;
                    }
                }
            }

            case OtauBleService.MessageType.LightStickControlCommand_TurnOnColorForPinCodeA5:
            case OtauBleService.MessageType.LightStickControlCommand_TurnOnColorForPinCode15:
            {
                Log.d(TAG, "recv A5");
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB4:
            case OtauBleService.MessageType.LightStickControlCommand_Firmware18:
            {
                byte[] byteArray = (byte[])message.obj;
                Log.d(TAG, "connect > recv B4");

                // Reads the version from bytes 3 and 4 in the same way as the B7/21 case and saves
                // it as the device firmware version. The payload needs at least 5 bytes.
                byte[] bytes = (byte[])message.obj;
                if (bytes == null)
                    break;

                final StringBuilder stringBuilder = new StringBuilder(bytes.length);
                for (byte byteChar : bytes)
                    stringBuilder.append(String.format("%02X ", byteChar));

                Log.d("ConnectActivity 문자열2 : ", String.valueOf(stringBuilder));

                String hexString = new String(stringBuilder);
                String[] hexBytes = hexString.split(" ");

                String majorDigit = String.valueOf(hexBytes[3].charAt(1)).trim();
                String minorDigit = String.valueOf(hexBytes[4].charAt(1)).trim();
                mB7FirmwareVersion = Integer.parseInt(majorDigit, 16) + "." + Integer.parseInt(minorDigit, 16);
                GeneralHelper.getInstance(ConnectActivity.this).setDeviceFirmwareVersion(mB7FirmwareVersion);
                // Only the sync asks for the pins: a version read after the connection must not
                // restart it.
                if (connect_state == Connect_State.ConnectingSyncLv1)
                    mService.requestFirmwareVersionAndSeat21();

                break;
            }

            case OtauBleService.MessageType.LightStickControlCommand_SetControlC5:
            {
                Log.d(TAG, "recv C5");
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_GetControlC6:
            {
                Log.d(TAG, "recv C6");
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC7:
            {
                Log.d(TAG, "recv C7");
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_GetControlC8:
            {
                Log.d(TAG, "recv C8");
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC9:
            {
                Log.d(TAG, "recv C9");
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_GetControlCA:
            {
                Log.d(TAG, "recv CA");
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_GetSeatC3:
            {
                Log.d("ConnectActivity", "recv get seat");
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_PincodeAD: {
                Log.d("ConnectActivity", "recv AD");

                // The reply needs at least 7 bytes. Byte 3 gives my_number, byte 4 reply_type, and
                // bytes 5 and 6 the PIN pair, each read as 0 to 255. The round trips through
                // decimal strings below do not change these values.
                byte[] bytes = (byte[])message.obj;
                if (bytes == null)
                    break;

                final StringBuilder stringBuilder = new StringBuilder(bytes.length);
                for (byte byteChar : bytes)
                    stringBuilder.append(String.format("%02X ", byteChar));

                Log.d("ConnectActivity 문자열3 : ", String.valueOf(stringBuilder));

                String hexString = new String(stringBuilder);
                mADPinReg = hexString;

                String[] hexBytes = hexString.split(" ");

                Integer my_number = Integer.parseInt(String.valueOf(hexBytes[3]), 16);
                Integer reply_type = Integer.parseInt(String.valueOf(hexBytes[4]), 16);
                Integer mPin1 = Integer.parseInt(String.valueOf(hexBytes[5]), 16);
                Integer mPin2 = Integer.parseInt(String.valueOf(hexBytes[6]), 16);

                String strNumber = my_number.toString();
                String strTypeNumber = reply_type.toString();
                String strPin1 = mPin1.toString();
                String strPin2 = mPin2.toString();

                // Reply type 1, number 1, saves the pair and moves to ConnectingSyncLv4, whose
                // refreshView sends the pair back. Number 0 drops the link, shows Failed, and
                // returns to Ready after the dialog. Any other number changes nothing.
                if(Integer.parseInt(strTypeNumber) == 1 )
                {
                    if(Integer.parseInt(strNumber) == 1)
                    {
                        GeneralHelper mInstance = GeneralHelper.getInstance(this);
                        mInstance.setPin1(Integer.parseInt(strPin1));
                        mInstance.setPin2(Integer.parseInt(strPin2));

                        connect_state = Connect_State.ConnectingSyncLv4;
                        refreshView(connect_state);
                    }

                    if(Integer.parseInt(strNumber) == 0)
                    {
                        // mLastDeviceAddress is cleared before disconnecting, so
                        // onServiceConnected does not reconnect to the stick that refused.
                        mIsForceDisconnect     = true;
                        mLastDeviceAddress     = null;
                        mService.disconnectDevice();
                        connect_state = Connect_State.Failed;
                        refreshView(connect_state);

                        showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_LV3_FAIL), ConnectActivity.this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                connect_state = Connect_State.Ready;
                                refreshView(connect_state);
                            }
                        });
                    }
                }
                //여기까지가 기기 등록 결과 AD값 처리

                Log.d("ConnectActivity 문자열4 : ", "data1 = " + strNumber);
                // Reply type 2 ends the sync. Number 1 gives Connected; numbers 2, 3 and 4 each
                // disconnect and fail with their own message; other numbers change nothing.
                // Example: bytes 3 and 4 of 01 and 02 give Connected.
                if(Integer.parseInt(strTypeNumber) == 2 )
                {
                    if(Integer.parseInt(strNumber) == 1)
                    {
                        connect_state = Connect_State.Connected;
                        refreshView(connect_state);
                    }

                    if(Integer.parseInt(strNumber) == 2)
                    {
                        mIsForceDisconnect     = true;
                        mLastDeviceAddress     = null;
                        mService.disconnectDevice();
                        connect_state = Connect_State.Failed;
                        refreshView(connect_state);
                        showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_LV4_FAIL2), ConnectActivity.this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                connect_state = Connect_State.Ready;
                                refreshView(connect_state);
                            }
                        });
                    }

                    if(Integer.parseInt(strNumber) == 3)
                    {
                        mIsForceDisconnect     = true;
                        mLastDeviceAddress     = null;
                        mService.disconnectDevice();
                        connect_state = Connect_State.Failed;
                        refreshView(connect_state);
                        showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_LV4_FAIL3), ConnectActivity.this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                connect_state = Connect_State.Ready;
                                refreshView(connect_state);
                            }
                        });
                    }

                    if(Integer.parseInt(strNumber) == 4)
                    {
                        mIsForceDisconnect     = true;
                        mLastDeviceAddress     = null;
                        mService.disconnectDevice();
                        connect_state = Connect_State.Failed;
                        refreshView(connect_state);
                        showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_LV4_FAIL4), ConnectActivity.this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                connect_state = Connect_State.Ready;
                                refreshView(connect_state);
                            }
                        });
                    }
                }
                break;
            }

            // Moves the sync to ConnectingSyncLv1, the state in which battery and firmware replies
            // request the next read. This case also stops any running scan, which clears
            // mScanning.
            case OtauBleService.MessageType.LIGHTSTICK_BAND_SUPPORT:
            {
                Log.d("", "LIGHT STICK BAND SUPPORTED");
                connect_state = Connect_State.ConnectingSyncLv1;
                refreshView(connect_state);
                //Band 라이트 스틱 검색
                stopScan();

                break;
            }
            // Only the state changes here. The next step of the sync waits for a battery reply
            // handled below.
            case OtauBleService.MessageType.LIGHTSTICK_1010_SUPPORT: {
                Log.d("", "LIGHT STICK 1010 SUPPORTED");
                connect_state = Connect_State.ConnectingSyncLv1;
                refreshView(connect_state);

                break;
            }

            case OtauBleService.MessageType.LIGHTSTICK_1020_SUPPORT: {
                Log.d("", "LIGHT STICK 1020 SUPPORTED");
                connect_state = Connect_State.ConnectingSyncLv1;
                refreshView(connect_state);
                break;
            }

            case OtauBleService.MessageType.LightStickControlCommand_Battery16:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_Response17:
            case OtauBleService.MessageType.LightStickControlCommand_BatteryB2:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_ResponseB3:
            {
                Log.d(TAG, "connect activity > recv B2");
                byte[] byteArray = (byte[])message.obj;

                // return here acts like break, since nothing follows the switch.
                if(byteArray ==null)
                    return;
                // A 1010 or 1020 stick answers the battery first: the sync goes on with its
                // firmware version, which the band stick is asked for straight away.
                if (connect_state == Connect_State.ConnectingSyncLv1)
                    mService.requestFirmwareVersion18();
                final StringBuilder stringBuilder = new StringBuilder(byteArray.length);

                for (byte byteChar : byteArray)
                {
                    stringBuilder.append(String.format("%02X ", byteChar));
                }

                Log.d("ConnectActivity 문자열1 : ", String.valueOf(stringBuilder));

                String hexString = new String(stringBuilder);
                // Byte 3 is the raw battery value. getNordicPercentValue or getPercentValue turns
                // it into a percentage, depending on connectedModelName.
                String[] hexBytes = hexString.split(" ");

                GeneralHelper gh = GeneralHelper.getInstance(this);
                // onConnectionStateHasChanged sets the protocol type on each connect. With that
                // type, only a value at or below BATTERY_LOW_VALUE raises a warning. The menu type
                // shows the percentage on every reply.
                if (gh.batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol))
                {
                    int percentValue = Integer.parseInt(hexBytes[3], 16);

                    if (GeneralHelper.getInstance(ConnectActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC)
                    {
                        percentValue = GeneralHelper.getInstance(ConnectActivity.this).getNordicPercentValue(percentValue);
                    }
                    else
                    {
                        percentValue = GeneralHelper.getInstance(ConnectActivity.this).getPercentValue(percentValue);
                    }

                    if (percentValue <= Constants.BATTERY_LOW_VALUE)
                    {
                        /* 배터리 부족 알림 표시 */
                        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_BATTERY_WARNING), ConnectActivity.this);
                    }
                }
                else if (gh.batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu)) {

                    int percentValue = Integer.parseInt(hexBytes[3], 16);

                    if (GeneralHelper.getInstance(ConnectActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC)
                    {
                        percentValue = GeneralHelper.getInstance(ConnectActivity.this).getNordicPercentValue(percentValue);
                    }
                    else
                    {
                        percentValue = GeneralHelper.getInstance(ConnectActivity.this).getPercentValue(percentValue);
                    }

                    showAlertView(getString(R.string.kSTRING_ALERT_BATTERY_PREFIX) + percentValue + getString(R.string.kSTRING_ALERT_BATTERY_SUFFIX), getString(R.string.kSTRING_ALERT_BATTERY_INFO), ConnectActivity.this);
                }
                // A positive frequency setting is sent after every battery reply, in any connect
                // state.
                int freCheck    = GeneralHelper.getInstance(ConnectActivity.this).getFrequencyCheck();
                if(freCheck>0)
                    mService.requestFrequencyChange(freCheck);

                break;
            }
            default: {
                sb.append("UNKNOWN MESSAGE: ").append(message);
                break;
            }
        }
    }

    /* animation.json 의 애니메이션 데이터를 기기로 전송 */
    private void sendAnimationData() {
        // For each entry, it joins the small, medium and large bit arrays in that order, packs
        // them into bytes and sends them with the entry's index through request33. Nothing is sent
        // while mService is null. A JSON error stops the loop, so entries after the bad one are
        // not sent.
        JSONObject animationJson = DownloadHelper.getInstance(this).loadSkinMetaData("animation.json");
        try {
            JSONArray animations = animationJson.getJSONArray("animationJson");
            for (int i = 0; i < animations.length(); i++) {
                JSONObject animation = animations.getJSONObject(i);
                int index = animation.getInt("index");
                JSONArray large = animation.getJSONArray("large");
                JSONArray medium = animation.getJSONArray("medium");
                List<Integer> hexList = convertBitsToHex(mergeJSONArrays(animation.getJSONArray("small"), medium, large));
                System.out.println("animation send  index " + index + " > " + hexList);
                if (mService != null) {
                    mService.request33(index, hexList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* 비트 배열을 8비트씩 묶어 바이트 값 리스트로 변환 */
    public List<Integer> convertBitsToHex(JSONArray bits) {
        // Bits are packed most-significant first, eight per value. Leftover bits past a multiple
        // of eight are dropped, and entries that are not numbers count as 0. Example:
        // [1,0,1,0,0,0,0,1] gives 0xA1 = 161, and ten bits give a single value.
        List<Integer> result = new ArrayList<>();
        int byteCount = bits.length() / 8;
        for (int i = 0; i < byteCount; i++) {
            int value = 0;
            for (int j = 0; j < 8; j++) {
                // Shift binds tighter than OR, so this is (value << 1) | bit, moving earlier bits
                // up one place per step.
                value = value << 1 | bits.optInt(i * 8 + j, 0);
            }
            result.add(value);
        }
        return result;
    }

    /**
     * Concatenates the arrays in argument order as ints. getInt throws JSONException for an entry
     * that cannot be read as a number, and sendAnimationData catches it.
     */
    public JSONArray mergeJSONArrays(JSONArray... arrays) throws JSONException {
        JSONArray merged = new JSONArray();
        for (JSONArray array : arrays) {
            for (int i = 0; i < array.length(); i++) {
                merged.put(array.getInt(i));
            }
        }
        return merged;
    }

    /**
     * 펌웨어 업그레이드 확인 요청에 응답하는 메소드
     */
    private void askForConfirmation(final int type) {
        // Types 1 to 4 are all answered with true; any other type gets no answer. Types 1 and 3
        // also log.
        switch (type) {
            case 1: {
                Log.d(TAG, "TRANSFER_COMPLETE");
                mService.sendConfirmation(type, true);
                break;
            }
            case 3: {
                mService.sendConfirmation(type, true);
                Log.d(TAG, "IN_PROGRESS");
                break;
            }
            case 2: {
                mService.sendConfirmation(type, true);
                break;
            }
            case 4: {
                mService.sendConfirmation(type, true);
                break;
            }
        }
    }

    /**
     * GATT연결 상태에 변화가 생겼을때의 액션
     *
     * @param state 연결 상태
     */

    private void onConnectionStateHasChanged(int state)
    {
        // The shared ConnectionManager state is updated first, for every state. A disconnect
        // during any busy step stops the ring and waits for the dialog's OK before showing Ready,
        // leaving the old screen up until then; outside those steps it goes to Ready at once.
        // STATE_CONNECTED leaves the state at Connecting until a supported-model message sets
        // ConnectingSyncLv1.
        ConnectionManager.getInstance().setConnectionState(state);
        if (state == BluetoothProfile.STATE_DISCONNECTED) { /* 연결 안됨 */
            if(connect_state == Connect_State.Connecting||
                    connect_state==Connect_State.ConnectingSyncLv1 ||
                    connect_state==Connect_State.ConnectingSyncLv2||
                    connect_state==Connect_State.ConnectingSyncLv3||
                    connect_state==Connect_State.ConnectingSyncLv4)
            {
                stopProgress();
                showAlertViewNoTitle(getResources().getString(R.string.kSTRING_ALERT_CONNECT_FAILED), ConnectActivity.this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id){
                        connect_state = Connect_State.Ready;
                        refreshView(connect_state);
                    }
                    });
            }
            else
            {
                connect_state = Connect_State.Ready;
                stopProgress();
                refreshView(connect_state);
            }
            stopScan();
        } else if (state == BluetoothProfile.STATE_CONNECTING) { /* 연결 중 */
            // Only the state changes here; the screen is redrawn by the next refreshView call.
            connect_state = Connect_State.Connecting;

        } else if (state == BluetoothProfile.STATE_CONNECTED) { /* 연결 됨 */
            GeneralHelper gh        = GeneralHelper.getInstance(this);
            gh.batteryCheckType     = GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol;
            connect_state = Connect_State.Connecting;
            // stopProgress followed by refreshView(Connecting) restarts the ring from zero,
            // because refreshView calls startProgress after the flag was cleared.
            stopProgress();
            refreshView(connect_state);
            stopScan();
        }
    }

}
