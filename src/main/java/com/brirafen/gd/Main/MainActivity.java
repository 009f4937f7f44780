/*
 * Runs the home screen of a Bluetooth light stick app. It loads server settings, skins and concert
 * data, guides the user through permissions and reconnection, sends light commands through the
 * inherited mService, and decodes the stick's replies in handleMessageFromService. Startup goes
 * from StartUpServer to concert selection, then downloadServerSetting, which stores settings in
 * GeneralHelper and moves on to the in-app update or permission checks. After connecting, the
 * firmware reply starts doBackgroundVersionCheck, which may offer a firmware update or download
 * seat and animation files, then reads the stick's control data byte by byte into
 * mInteractiveData. That control string drives checkSeatAndControlInfo and checkAppInputSeat,
 * which compare the stick's seat with seat.json, while web page messages can start an AWS IoT
 * session whose text commands become light commands.
 */
package com.brirafen.gd.Main;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import com.brirafen.gd.AWS.AWSIOTHandler;
import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.Common.CustomViews.Left_ListView_Adapter;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Service.BLEService;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.ServerSettingParser;
import com.brirafen.gd.R;
import com.brirafen.gd.Splash.SplashActivity;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.gun0912.tedpermission.PermissionListener;

import io.feeeei.circleseekbar.CircleSeekBar;
import java.util.List;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import androidx.core.app.ActivityCompat;
import com.brirafen.gd.Helper.DownloadHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import cz.msebera.android.httpclient.Header;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirafen.gd.Helper.AndroidBridge;
import com.brirafen.gd.Helper.AnimationHelper;
import com.brirafen.gd.Helper.WebViewClientImpl;
import com.brirafen.gd.Image.PacketTestActivity;
import com.brirafen.gd.Skin.SkinImage;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import com.brirafen.gd.Common.Animation.ControlView_Animation;
import com.brirafen.gd.Common.Animation.LeftView_Animation;
import com.brirafen.gd.Common.CustomViews.MyAlertDialog;
import com.brirafen.gd.Connect.ConnectActivity;
import com.brirafen.gd.FAQ.FAQActivity;
import com.brirafen.gd.Helper.APICallTester;
import com.brirafen.gd.Permission.PermissionCameraActivity;
import com.brirafen.gd.Permission.PermissionLocationActivity;
import com.brirafen.gd.Place.ConcertJsonParser;
import com.brirafen.gd.Place.PlaceActivity;
import com.brirafen.gd.Place.PlaceResultActivity;
import com.brirafen.gd.Settings.SettingsActivity;
import com.brirafen.gd.Skin.SkinActivity;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.gun0912.tedpermission.normal.TedPermission;
import com.brirafen.gd.Permission.PermissionGuideActivity;
import com.brirafen.gd.gaiaotau.Utils;
import com.brirafen.gd.DFU.DfuActivity;
import com.brirafen.gd.FirmwareUpdate.FirmwareV1UpdateActivity;
import com.brirafen.gd.FirmwareUpdate.FirmwareV2UpdateActivity;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.brirafen.gd.AWS.AWSIOTEventCallback;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import com.brirafen.gd.Connect.ConnectionManager;
import com.brirafen.gd.Helper.AlertDialogHelper;
import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import android.view.animation.Animation;
import java.util.Random;

/**
 * mService, handleMessageFromService, onServiceConnected and onServiceDisconnected come from
 * ModelActivity. CustomJavaScriptListener lets the WebView bridge deliver page messages to
 * onCallFromJavaScript, and TextEntryListener lets the hidden admin dialog return its text to
 * onTextEntered.
 */
public class MainActivity extends ModelActivity implements CustomJavaScriptListener, TextEntryListener {
    private static final String TAG = "MainActivity";
    private static final long TIME_INTERVAL = 300;
    private static final long WAIT_PERIOD_BATTERY = 1000;              // 1sec
    private static final long WAIT_PERIOD = 500;

    /**
     * Created in onCreate on the main thread. Network callbacks in startFirmwareUpdate and
     * FirmwareInitializeStart post FirmwareInfo messages to it, so the update dialogs are built on
     * the main thread.
     */
    private UpdateCheckHandler mUpdateHandler;
    /**
     * These instance constants are initialised with constant expressions, so Java treats them as
     * constant variables and UpdateCheckHandler can use them as switch case labels on msg.what.
     */
    final int RESULT_DO_NOT_NEED_APP_UPDATE = 0;
    final int RESULT_NEED_APP_UPDATE = 1;
    final int RESULT_NEED_FIRMWARE_UPDATE = 2;
    final int REQUEST_SMS_CALL_STATE = 11;
    /**
     * Values for mC5state. setControlDataZero stores one of them before the write chain starts.
     * The C5 and C7 reply handlers continue to the next write step only in the two non-NONE
     * states, and the C9 handler picks its success dialog by the state and then resets it to NONE.
     */
    final int C5_STATE_NONE = 0;
    final int C5_STATE_DATE_CHECK = 1;
    final int C5_STATE_NEW_JSON_SEAT = 2;

    byte value[] ;
    private BLEService leService;
    Context mContext;
    Toast mToast;
    /**
     * True when a flow was started by the user, from the side menu, the control button or doPlace,
     * rather than automatically after connecting. The Bluetooth result callback then opens the
     * scan list instead of the last device, and the seat checks open the place screen at once
     * instead of asking in a confirm dialog.
     */
    private boolean fromMenu;

    /**
     * Stays null until checkInAppUpdate creates it. checkInAppUpdateOnResume and
     * unregisterInstallStateUpdListener test for null before using it or its listener.
     */
    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;
    private BluetoothAdapter mBtAdapter;
    private Handler mHandler;
    /**
     * normalStart cancels a task of the same kind that is still running before it creates and
     * executes a new one, so a repeated version check does not pile up downloads of the same file.
     */
    private DownloadConcertAniTask mDownloadConcertAniTask;
    private DownloadConcertSeatsTask mDownloadConcertSeatsTask;

    /**
     * leftViewWidth is measured once in getRelativeLayoutInfo and used as the open position of the
     * side menu. oldXvalue and oldYvalue keep the finger's offset inside the touched view at
     * ACTION_DOWN, so a view's new position is the raw screen coordinate minus that offset.
     */
    float leftViewWidth, oldXvalue, oldYvalue;
    private RelativeLayout leftView, baseView, controlView;
    private ListView leftListView;

    private Left_ListView_Adapter leftListAdapter;

    private WebView mWebView;
    /**
     * Open state of the side menu and of the control panel. Button handlers use them to toggle,
     * and the control panel ignores drags while the side menu is open.
     */
    boolean isOpenLeftView = false;
    boolean isOpenControlView = false;

    /**
     * isConnected follows the BLE link: onResume reads it from mService and
     * onConnectionStateHasChanged updates it. isConnectedFully becomes true only once the firmware
     * version reply has been parsed, and AWS IoT commands are refused until then.
     */
    boolean isConnected = false;
    boolean isConnectedFully = false;
    /**
     * Makes onWindowFocusChanged measure the layout only on the first focus gain.
     */
    boolean isFirstLaunched = false;

    boolean isPush = false;
    /**
     * Set when the FAQ screen returns OK while no stick is connected. openConnectActivity passes
     * it to ConnectActivity and then clears it.
     */
    boolean mIsFactoryFirmwareInitializing = false;

    /**
     * Control data read from the stick, as comma-separated decimal byte values. A C6 or C5 reply
     * replaces it and each later reply in the chain appends its values. The finished text is saved
     * with saveControlStringDeviceSetting and split into fields by checkSeatAndControlInfo.
     */
    private String mInteractiveData = "";
    /**
     * The stick's firmware version. The B4 reply sets it to text like "2.12" and the connect
     * screen's result can replace it from GeneralHelper. Version checks compare it with server
     * versions as text, while openControlView and the CA reply parse it as a double.
     */
    private String mFirmwareVersion = "1.0.0";
    /**
     * Version from the last firmware version response. The update dialogs pass it to the updater
     * screens as FIRMWARE_NEW_VER.
     */
    private String mServerVersion = "1.0.0";
    private boolean mIsResume = false;

    /**
     * Name and path of the firmware file from the last update or initialise dialog.
     */
    private String mFirmwareFileName = "";
    private String mFirmwareFilePath = "";
    /**
     * Cached firmwareCheck setting from GeneralHelper. Any non-zero value lets a version mismatch
     * start the update flow.
     */
    private int USE_FIRMWARE_UPDATE = 0;


    private boolean mIsDoingAppVersionCheck = false;
    /**
     * Current step set of the C5/C7/C9 write chain, one of the C5_STATE_* values.
     */
    private int mC5state = C5_STATE_NONE;

    /**
     * isTwoSecond becomes true when mDownloadCheckRunnable fires, and isDownloadEnd when the
     * settings request or seat download finishes. Whichever of the two comes second hides the
     * download overlay and reports a failure recorded in isDownloadFail, so the overlay stays up
     * for at least the timer's delay. The Ani fields track the animation download the same way.
     */
    private boolean isTwoSecond = false;
    private boolean isDownloadEnd = false;
    private boolean isDownloadFail = false;
    private boolean isAniTwoSecond = false;
    private boolean isAniDownloadEnd = false;
    private boolean isAniDownloadFail = false;
    /**
     * Seat and animation file versions from the server settings. normalStart compares them with
     * the local files, and the download tasks store them once their download succeeds.
     */
    private String mNewAniFileVersion = "";
    private boolean isStartUpServer = false;
    private boolean isStartedBleService = false;
    private String mNewSeatFileVersion = "";

    /**
     * Name and server address of the concert last tapped in the schedule list. The confirmation
     * dialog reads them when the user accepts the choice.
     */
    private String mConcertStadiumName;                                   // 공연장 이름
    private String mConcertStadiumServerAddr;


    /**
     * Null while no AWS IoT session is open. startAwsIot ends any old session through
     * disconnectAwsIot before creating a new handler.
     */
    private AWSIOTHandler iot_handler;                                    // AWS IOT 핸들러


    /**
     * Last brightness and colour values sent from the control sliders. A command goes out only
     * when a slider reports a different value.
     */
    int brightnessValue;
    int colorValue = 0;

    private TextView mTextViewRed;
    private TextView mTextViewGreen;
    private TextView mTextViewBlue;
    private TextView mTextViewSpeed;
    private TextView mTextViewMode;
    private CircleSeekBar mProgressRed;
    private CircleSeekBar mProgressGreen;
    private CircleSeekBar mProgressBlue;
    private CircleSeekBar mProgressSpeed;
    private CircleSeekBar mProgressMode;

    /**
     * Values mirrored from the circle sliders. The RGB buttons send mRed, mGreen and mBlue, and
     * the mode buttons send mSpeed, which starts at 15.
     */
    private int mRed = 0;
    private int mBlue = 0;
    private int mGreen = 0;
    private int mSpeed = 15;
    private int mMode = 0;

    /**
     * The three tune strings are sent unchanged to the E7 to EE requests of doPushMusic1,
     * doPushMusic2 and doPushMusic3.
     */
    private String music1 = "19,4,17,3,18,3,19,4,17,3,18,3,19,3,12,3,13,3,14,3,15,3,16,3,17,3,18,3,17,4,15,3,16,3,17,4,10,3,11,3,12,3,13,3,12,3,11,3,12,3,15,3,14,3,15,3,13,4,15,3,14,3,13,4,12,3,11,3,12,3,11,3,10,3,11,3,12,3,13,3,14,3,15,3,13,4,15,3,14,3,15,4,14,3,15,3,16,3,15,3";
    private String music2 = "15,4,12,3,17,3,15,3,14,3,16,3,15,4,12,3,17,3,15,3,14,3,16,3,15,3,12,3,13,3,14,3,15,3,16,3,17,3,15,3,20,3,19,3,18,3,19,3,18,3,17,3,16,3,15,3,18,4,18,4,12,3,14,3,16,3,18,3,17,4,17,4,12,3,15,3,17,3,15,4,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0";
    private String music3 = "12,3,12,3,13,3,13,3,12,3,12,3,10,4,12,3,12,3,10,3,10,3,9,5,12,3,12,3,13,3,13,3,12,3,12,3,10,4,12,3,10,3,9,3,10,3,8,2,15,4,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0";

    /**
     * Tap counter and time of the previous tap for onProgram's triple-tap detection.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;

    /**
     * Shown by checkAppInputSeat when a zone-controlled seat came from booth pairing, hidden for
     * app input.
     */
    private ImageView iconBooth;

    /**
     * Skin index applied by the last full refreshSkin run, compared with the stored index to skip
     * unchanged reloads.
     */
    int skinIdx = 0;

    /**
     * Number of full refreshSkin runs. Until it reaches 3, refreshSkin reloads backgrounds even
     * when nothing changed.
     */
    int isThirdLoad = 0;

    // Drags the control panel vertically and snaps it open or closed on release.
    private View.OnTouchListener controlTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false leaves the touch to other views, so the panel cannot be dragged
            // while the side menu is open or while no stick is connected.
            if (isOpenLeftView) {
                return false;
            }
            if (!isConnected) {
                return false;
            }
            RelativeLayout controlTopLayout = findViewById(R.id.control_top_layout);
            // status bar height, subtracted from raw touch coordinates
            int identifier = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            float statusBarHeight = mContext.getResources().getDimensionPixelSize(identifier);

            // Stores where the finger touched inside the panel, so that raw y minus this offset
            // minus the status bar height is the panel's new top edge.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldYvalue = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Clamps the panel between its fully open top, baseView height minus controlView
                // height, and its collapsed top, where only controlTopLayout shows. With base 1000,
                // control 600 and controlTopLayout 100, y stays within 400..900.
                if (event.getRawY() - oldYvalue - statusBarHeight <= baseView.getHeight() - controlView.getHeight()) {
                    view.setY(baseView.getHeight() - controlView.getHeight());
                } else if (event.getRawY() - oldYvalue - statusBarHeight > baseView.getHeight() - controlTopLayout.getHeight()) {
                    view.setY(baseView.getHeight() - controlTopLayout.getHeight());
                } else {
                    view.setY(event.getRawY() - oldYvalue - statusBarHeight);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isOpenControlView) {
                    // An open panel stays open if it is released within one controlTopLayout
                    // height of its open position. With the numbers above, y <= 500 reopens it and
                    // anything lower closes it.
                    if (view.getY() <= baseView.getHeight() - controlView.getHeight() + controlTopLayout.getHeight()) {
                        // Released near the open position, the panel snaps open again without the
                        // end-of-slide animations, since the top bar is already in its open state.
                        // Released lower, it closes and the animations run.
                        openControlView(false);
                    } else {
                        closeControlView(true);
                    }
                } else if (view.getY() <= baseView.getHeight() - controlTopLayout.getHeight() * 2.0f) {
                    openControlView(true);
                } else {
                    closeControlView(false);
                }
            }
            // Every touch the panel accepts is consumed, so views underneath get no part of the
            // drag.
            return true;
        }
    };

    // Drags the base layout horizontally to reveal the left menu.
    private View.OnTouchListener touchPosterListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Both layouts are looked up again on each event, and the shared leftView and baseView
            // fields are reassigned.
            leftView = findViewById(R.id.left_layout);
            baseView = findViewById(R.id.base_layout);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The web view itself stays at x 0 and the base layout behind it moves, so
                // oldXvalue is the finger's x inside the web view.
                oldXvalue = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Clamps the base layout's x between 0 and the menu width. With a 300 px menu, raw
                // x 400 and offset 50, x would be 350 and is clamped to 300.
                if (event.getRawX() - oldXvalue >= leftView.getWidth()) {
                    view.setX(0.0f);
                    baseView.setX(leftView.getWidth());
                } else if (event.getRawX() - oldXvalue <= 0.0f) {
                    view.setX(0.0f);
                    baseView.setX(0.0f);
                } else {
                    view.setX(0.0f);
                    baseView.setX(event.getRawX() - oldXvalue);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Released at half the menu width or more the menu opens, otherwise it closes.
                // With a 300 px menu the threshold is x 150.
                if (baseView.getX() >= leftView.getWidth() / 2.0f) {
                    openLeftView(250);
                } else {
                    // Closing waits 300 ms and then slides back over 250 ms.
                    closeLeftView(300, 250);
                }
            }
            // The event is also passed to the web view, so the page still scrolls and receives
            // taps while the menu is dragged.
            view.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Same drag as touchPosterListener, but installed on the base layout itself, so the view being
     * dragged is the one that moves.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            leftView = findViewById(R.id.left_layout);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldXvalue = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (event.getRawX() - oldXvalue >= leftView.getWidth()) {
                    view.setX(leftView.getWidth());
                } else if (event.getRawX() - oldXvalue <= 0.0f) {
                    view.setX(0.0f);
                } else {
                    view.setX(event.getRawX() - oldXvalue);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Same half-width rule: a 300 px menu opens when the base layout is released at x
                // 150 or more.
                if (view.getX() >= leftView.getWidth() / 2.0f) {
                    openLeftView(250);
                } else {
                    closeLeftView(300, 250);
                }
            }
            return true;
        }
    };

    /**
     * TedPermission callback used by checkPermission. When the requested permissions are granted
     * it launches the Bluetooth enable request, and a denial is only logged.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            canSearchBle();
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            Logger.d(TAG, "onPermissionDenied() \ud638\ucd9c \ub428");
        }
    };

    /**
     * Reused by canSearchBle for every request. Its action string is the value of
     * BluetoothAdapter.ACTION_REQUEST_ENABLE.
     */
    Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");

    /**
     * Registered as a field initialiser so it exists before the activity starts, which
     * registerForActivityResult requires. On RESULT_OK a user-started flow opens the scan list
     * with no address; any other flow passes the last device address, and a null address there
     * also ends in the scan list.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // Any result other than RESULT_OK, such as the user refusing, does nothing.
        if (result.getResultCode() == RESULT_OK) {
            String lastDevice = GeneralHelper.from(this).getLastDevice();
            result.getData();
            Log.e(TAG, "\ube14\ub8e8\ud22c\uc2a4 \uac80\uc0c9 \uc900\ube44 \uc644\ub8cc!");
            if (fromMenu) {
                fromMenu = false;
                openConnectActivity(null);
                return;
            }
            // fromMenu is cleared in both paths, so the next automatic flow tries the last device
            // again.
            fromMenu = false;
            openConnectActivity(lastDevice);
        }
    });

    /**
     * Posted 2 s after downloadServerSetting or 10 s after doBackgroundVersionCheck shows the
     * overlay. It marks the minimum display time as passed and, if the download already ended,
     * hides the overlay and reports a failure. If the download is still running, its end handler
     * sees isTwoSecond and hides the overlay itself.
     */
    Runnable mDownloadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = MainActivity.this;
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isTwoSecond = true;
                        if (isDownloadEnd) {
                            findViewById(R.id.downloadView).setVisibility(View.GONE);
                            if (isDownloadFail) {
                                showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                                        getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED),
                                        MainActivity.this);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Sets up the views, slider listeners and reset connection state, then starts the server
     * lookup chain in StartUpServer. The splash screen is started on top while this work goes on
     * underneath.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GeneralHelper helper = GeneralHelper.from(this);


        // The test server setting replaces the shared Constants.ROOT_SERVER before any API address
        // is built from it.
        if(helper.getUseTestServerSetting()){
            Constants.ROOT_SERVER = Constants.ROOT_TEST_SERVER;
        }


        // A root address containing "999" tints the status bar yellow, so that server is visible
        // on screen.
        if(Constants.ROOT_SERVER.contains("999")){
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.yellow));

        }
        Log.e("MainActivity", "API URL : "+Constants.ROOT_SERVER+Constants.API_PREFIX);

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        setContentView(R.layout.activity_main);

        applySystemBarsPadding();

        // Both handlers are created on the main thread, so everything posted to them runs there
        // and may touch views.
        mUpdateHandler = new UpdateCheckHandler();
        mHandler = new Handler();

        // SplashActivity is started over this activity, which keeps initialising underneath it.
        startActivity(new Intent(this, SplashActivity.class));

        isStartUpServer = false;

        isStartedBleService = false;

        mIsResume = false;
        mContext = this;

        value = new byte[20];

        isConnected = false;
        isConnectedFully = false;
        mC5state = C5_STATE_NONE;

        // APIClient keeps this context for its requests. lastAppVersionCheck uses mContext for
        // DownloadHelper, so it must run after mContext is set above.
        APIClient.setContext(this);
        lastAppVersionCheck();

        //Background Setting Init 세팅
        ServerSettingParser.init(this);

        // These set baseView, controlView and the list adapter that the touch listeners,
        // getRelativeLayoutInfo and the open and close animations read later.
        initBaseView();
        initListView();
        initWebView();
        initControlView();
        refreshUI();
        refreshBottomTitle();

        iconBooth = findViewById(R.id.iconBooth);


        // Test area, activation setting and concert number are zeroed until downloadServerSetting
        // stores the server's values. updateFirmware and checkAppInputSeat treat a test area of 0
        // as missing concert info.
        GeneralHelper.getInstance(MainActivity.this).setTestAreaNumber(0);

        GeneralHelper.getInstance(MainActivity.this).setActivationCheckServerSetting(0);
        GeneralHelper.getInstance(MainActivity.this).setConcertNumber(0);

        mProgressRed = findViewById(R.id.slider_red);
        mTextViewRed = findViewById(R.id.textview_red);

        // Each circle slider copies its value into its label and into mRed, mGreen, mBlue or
        // mSpeed, which the RGB and mode buttons send.
        mProgressRed
                .setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onChanged(CircleSeekBar seekbar, int curValue) {
                        mTextViewRed.setText(Integer.toString(curValue));

                        mRed = curValue;
                    }

                });
        mProgressRed.setCurProcess(0);

        mProgressGreen = findViewById(R.id.slider_green);
        mTextViewGreen = findViewById(R.id.textview_green);

        mProgressGreen
                .setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onChanged(CircleSeekBar seekbar, int curValue) {
                        mTextViewGreen.setText(Integer.toString(curValue));

                        mGreen = curValue;
                    }

                });
        mProgressGreen.setCurProcess(0);

        mProgressBlue = findViewById(R.id.slider_blue);
        mTextViewBlue = findViewById(R.id.textview_blue);

        mProgressBlue
                .setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onChanged(CircleSeekBar seekbar, int curValue) {
                        mTextViewBlue.setText(Integer.toString(curValue));

                        mBlue = curValue;
                    }

                });
        mProgressBlue.setCurProcess(0);

        mProgressSpeed = findViewById(R.id.slider_speed);
        mTextViewSpeed = findViewById(R.id.textview_speed);

        mProgressSpeed
                .setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onChanged(CircleSeekBar seekbar, int curValue) {
                        mTextViewSpeed.setText(Integer.toString(curValue));

                        mSpeed = curValue;

                    }

                });

        // Sets the change flag, so the next refreshSkin reloads the backgrounds even if the skin
        // index did not change.
        helper.setChangeSkin(true);

        // Start up server settings information
        StartUpServer();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies skins and restarts the metadata checks each time the screen returns.
        mIsResume = true;
        // 화면 갱신
        refreshMainUI();

        // mService can be null before the service binds, and the screen then counts as
        // disconnected. The state is read again here because it may have changed while another
        // activity was in front.
        if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            isConnected = true;
        } else {
            isConnected = false;
        }

        refreshUI();
        refreshBottomTitle();
        // Rebuilds the menu adapter, which takes isConnected, so the first item matches the
        // current connection.
        updateLeftListView();
        // Resumes an immediate in-app update that was left in progress.
        checkInAppUpdateOnResume();


    }

    /**
     * These three setters persist the group name and the front and main server addresses in
     * GeneralHelper, where other screens read them.
     */
    public void SetKPOPGroupName(String groupName) {
        GeneralHelper.getInstance(this).setKPOPGroupName(groupName);
    }
    public void SetFrontServerUrl(String serverUrl) {
        GeneralHelper.getInstance(this).setFrontServerUrl(serverUrl);

    }
    public void SetMainServerUrl(String serverUrl) {
        GeneralHelper.getInstance(this).setMainServerUrl(serverUrl);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsResume = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Removes the in-app update listener before teardown; the call does nothing when no manager or
     * listener was created.
     */
    @Override
    protected void onDestroy() {
        unregisterInstallStateUpdListener();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.d("CDA", "onBackPressed Called");
    }

    @Override
    public void finish() {
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        super.finish();
    }

    /**
     * Created in onCreate with the no-argument constructor, it runs on the main looper. Network
     * callbacks send FirmwareInfo objects through it so that the update dialogs are shown on the
     * main thread.
     */
    public class UpdateCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what takes the RESULT_* values. RESULT_NEED_FIRMWARE_INITIALIZE_UPDATE passes
            // msg.obj to the firmware initialize dialog, RESULT_NEED_FIRMWARE_UPDATE to the
            // firmware update dialog.
            switch (msg.what) {
                case RESULT_DO_NOT_NEED_APP_UPDATE: {

                    // No app update is needed, so setup continues with the BLE registration step
                    // and refreshMainUI.
                    prcessRegistBLEandRefreshUI();
                }
                break;

                case RESULT_NEED_APP_UPDATE: {
                    mIsDoingAppVersionCheck = false;

                    showAppUpdateDialog();
                }
                break;

                case RESULT_NEED_FIRMWARE_UPDATE: {
                    Logger.d(TAG, "11111RESULT_NEED_FIRMWARE_UPDATE1111");
                    showFirmwareUpdateDialog(msg.obj);
                }
                break;

                case Constants.RESULT_NEED_FIRMWARE_INITIALIZE_UPDATE: {
                    Logger.d(TAG, "11111RESULT_NEED_FACTORY_FIRMWARE_UPDATE1111");
                    showFirmwareInitializeUpdateDialog(msg.obj);
                }
                break;
            }
        }
    }



    /**
     * Asks the front server for this product's group name and front address. On success it stores
     * them, then starts concert selection and the reconnect prompt. On failure it alerts, falls
     * back to stored or built-in values and still offers reconnection.
     */
    public void StartUpServer() {
        isStartUpServer = true;
        APIClient.frontServerUrl(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Any missing key throws JSONException, which the catch below only logs, so
                    // concert selection and the reconnect prompt are then skipped.
                    String index = response.getString("index");
                    String name = response.getString("name");
                    String frontServerUrl = response.getString("frontServerUrl");

                    SetKPOPGroupName(name);
                    SetFrontServerUrl(frontServerUrl);

                    // getMainServerUrl shows its dialog or starts the schedule request before
                    // connectLastDevice asks about reconnecting, so two dialogs can be open at
                    // once.
                    getMainServerUrl();
                    connectLastDevice();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The (6) suffix tells this failure apart from the other H501 alerts, which use
                // (1) to (5).
                findViewById(R.id.downloadView).setVisibility(View.GONE);
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_CONCERTINFO_FAILED_H501) + "(6)", MainActivity.this);

                // Falls back to the built-in group name. Each address uses its stored value, or
                // ROOT_SERVER when none is stored or it is empty.
                SetKPOPGroupName(Constants.KPOP_GROUP_NAME);
                String serverUrl = GeneralHelper.getInstance(MainActivity.this).getFrontServerUrl();
                if (serverUrl != null && serverUrl.length() > 0)
                    SetFrontServerUrl(serverUrl);
                else
                    SetFrontServerUrl(Constants.ROOT_SERVER);


                serverUrl = GeneralHelper.getInstance(MainActivity.this).getMainServerUrl();
                if (serverUrl != null && serverUrl.length() > 0)
                    SetMainServerUrl(serverUrl);
                else
                    SetMainServerUrl(Constants.ROOT_SERVER);

                connectLastDevice();
            }
        }, Constants.PRODUCT_INDEX);


    }

    /**
     * If a concert was chosen before, asks whether to keep it. Yes reuses its stored server
     * address and continues with the settings download, No shows the schedule list. With no stored
     * choice the list is shown at once.
     */
    public void getMainServerUrl() {


        // Read before the dialog opens, so the OK handler uses the address stored at this moment.
        final String mainServerUrl = GeneralHelper.getInstance(this).getConcertConcertStadiumServerAddr();
        String selectname = GeneralHelper.getInstance(this).getSelectConcertStadiumName();
        if (selectname != null && selectname.length() > 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
            builder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            SetMainServerUrl(mainServerUrl);
                            // downloadServerSetting starts the settings request, and
                            // prcessRegistBLEandRefreshUI refreshes the menu and skins without
                            // waiting for it.
                            downloadServerSetting();
                            prcessRegistBLEandRefreshUI();

                        }
                    })
                    .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            showConcertScheduleList();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setTitle(selectname);
            alert.show();
        } else {
            showConcertScheduleList();
        }
    }


    /**
     * Offers to reconnect only while disconnected and when a last device address is stored. Yes
     * goes through the permission checks to the Bluetooth enable request. No forgets the address,
     * so later launches stop asking.
     */
    public void connectLastDevice() {

        if (!isConnected) {
            String lastDeviceAddress = GeneralHelper.from(this).getLastDevice();

            Logger.d("lastDeviceAddress", lastDeviceAddress + "");
            if (lastDeviceAddress != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                checkPermission(); // 블루투스 찾기
                            }
                        })
                        .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                GeneralHelper.from(MainActivity.this).setLastDevice(null);
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
            }
        }
    }

    /**
     * Waits 500 ms, then reads the last address at that moment and connects through mService;
     * nothing happens if the service or the address is missing. The local handler shadows the
     * mHandler field.
     */
    public void connectLastDeviceNoAlert() {

        Handler mHandler = new Handler();
        mHandler.postDelayed(() -> {
            String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();

            if (mService != null && lastDeviceAddress != null) {
                mService.connectWithAddress(lastDeviceAddress);
            }
        }, 500);

    }

    /**
     * Fetches the concert schedules. An empty list makes the front server the main server and
     * clears the stored concert name. Otherwise a single-choice dialog lists the names, a second
     * dialog confirms the pick, and the choice is stored. OK with nothing picked, or declining the
     * confirmation, fetches and shows the list again.
     */
    public void showConcertScheduleList() {
        APIClient.concertSchedules(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Logger.d("test", "ConcertSchedules: " + response.getString("schedules"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                    // A missing schedules array throws and is only logged, so no dialog appears
                    // and setup stops here.
                    final JSONArray schedules = response.getJSONArray("schedules");
                    if (schedules.length() == 0) {
                        final String serverUrl = GeneralHelper.getInstance(MainActivity.this).getFrontServerUrl();
                        SetMainServerUrl(serverUrl);
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName("");
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(serverUrl);
                        downloadServerSetting();
                        prcessRegistBLEandRefreshUI();


                    } else {
                        ArrayList<String> items = new ArrayList<>();
                        for (int i = 0; i < schedules.length(); i++) {
                            JSONObject object = schedules.getJSONObject(i);
                            items.add(object.getString("name"));
                        }
                        builder.setTitle(getString(R.string.kSTRING_STADIUM_SELECT));
                        builder.setCancelable(false)
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        // With no concert picked the list is fetched and shown again.
                                        if (((AlertDialog) dialog).getListView().getCheckedItemPosition() < 0) {
                                            showConcertScheduleList();
                                            return;
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                                        builder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        // The name and address come from the last item
                                                        // tapped in the list.
                                                        SetMainServerUrl(mConcertStadiumServerAddr);
                                                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName(mConcertStadiumName);
                                                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(mConcertStadiumServerAddr);
                                                        downloadServerSetting();
                                                        prcessRegistBLEandRefreshUI();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        showConcertScheduleList();

                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.setTitle(mConcertStadiumName);
                                        alert.show();
                                    }
                                });


                        // Starting with -1 means no item is checked, which the OK handler detects
                        // through getCheckedItemPosition.
                        builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                JSONObject selectObject = null;
                                String selectName = null;
                                String selectUrl = null;
                                try {
                                    selectObject = schedules.getJSONObject(id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    selectName = selectObject.getString("name");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    selectUrl = selectObject.getString("url");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                mConcertStadiumName = selectName;
                                mConcertStadiumServerAddr = selectUrl;
                            }
                        });

                        builder.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The previous toast is cancelled first, so repeated failures replace the message
                // instead of queueing toasts.
                if (mToast != null)
                    mToast.cancel();

                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                mToast.show();

            }
        });
    }

    /**
     * Caches the default adapter in mBtAdapter. Returns false when the device has no Bluetooth
     * adapter or it is turned off.
     */
    public boolean canUseBluetooth() {

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBtAdapter == null)
            return false;

        if (!mBtAdapter.isEnabled()) {
            return false;
        } else
            return true;


    }


    /**
     * True only when fine location is granted and the network location provider is on; GPS alone
     * does not count.
     */
    public boolean canUseLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // not granted
            return false;
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        } else
            return false;
    }

    // 블루투스가 꺼져 있으면 켜도록 안내하고, 켜져 있으면 위치 사용 가능 여부를 확인한다.
    private void checkSystemPermissions() {

        // When Bluetooth is off, the dialog's button sends the system enable request. Its result
        // reaches onActivityResult with SYSTEM_PERMISSIONS_BLUETOOTH, which calls this method
        // again, so the dialog returns until Bluetooth is on.
        if (canUseBluetooth() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
            builder.setMessage(getString(R.string.kSTRING_SETTING_PERMISSION_BLUETOOTH))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.kSTRING_ALERT_SETTING), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Constants.SYSTEM_PERMISSIONS_BLUETOOTH);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
            alert.show();


        } else {
            canUseLocation();
        }
    }


    /**
     * Any answer from hasAppPermissions other than PERMISSION_DENIED goes straight to the system
     * checks. Otherwise the runtime permissions for this SDK level are requested and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void checkAppPermissions() {
        //권한체크
        if (GeneralHelper.getInstance(MainActivity.this).hasAppPermissions(MainActivity.this) != PackageManager.PERMISSION_DENIED) {
            checkSystemPermissions();
        } else {
            // Android 12 (S) and later split Bluetooth into scan, advertise and connect
            // permissions, while older versions use BLUETOOTH and BLUETOOTH_ADMIN. Below S both
            // branches request the same list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<String> permissionList = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                    permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                    permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    permissionList.add(Manifest.permission.BLUETOOTH);
                    permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
                }
                permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                ActivityCompat.requestPermissions(MainActivity.this, permissionList.toArray(new String[permissionList.size()]), Constants.APP_PERMISSIONS);
            } else {
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.BLUETOOTH);
                permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
                permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                ActivityCompat.requestPermissions(MainActivity.this, permissionList.toArray(new String[permissionList.size()]), Constants.APP_PERMISSIONS);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // APP_PERMISSIONS is the request code used by both branches of checkAppPermissions.
        if (requestCode == Constants.APP_PERMISSIONS) {

            Map<String, Integer> perms = new HashMap<String, Integer>();
            // Initial
            for (String permission: permissions) {
                perms.put(permission, PackageManager.PERMISSION_GRANTED);
            }
            // An empty grantResults, which the system returns when the request is interrupted,
            // leaves nothing to check and nothing follows.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                boolean allNecessaryPermissionsGranted = true;

                // Stays true only if every requested permission was granted. Five granted and one
                // denied gives false.
                for (String permission: permissions) {
                    allNecessaryPermissionsGranted = allNecessaryPermissionsGranted && (perms.get(permission) == PackageManager.PERMISSION_GRANTED);
                }

                if (allNecessaryPermissionsGranted) {
                    Logger.d("퍼미션", "onRequestPermissionsResult: all permissions granted");
                    checkSystemPermissions();
                } else {
                    // On any denial the results are only printed, and the user is not asked again
                    // here.
                    for(Map.Entry<String,Integer> entry : perms.entrySet()) {
                        String key = entry.getKey();
                        Integer value = entry.getValue();
                        System.out.println("[key]:"+key+", [value]:"+value);
                    }
                }
            }
        }
    }

    /**
     * When the installed version name differs from the one stored at the last check, first run
     * included, calls removeLocalVersion for both skin records and the seat file, then stores the
     * current version. This runs once per installed version.
     */
    private void lastAppVersionCheck(){
        GeneralHelper helper = GeneralHelper.from(this);
        String lastAppVersion = helper.getLastAppVersionCheck();

        String appVersion = "";
        try  {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, appVersion stays empty and is stored as such.
            appVersion = pi.versionName;
        }  catch(PackageManager.NameNotFoundException e)  {
            e.printStackTrace();
        }


        if(TextUtils.equals(lastAppVersion,appVersion) == false)
        {
            DownloadHelper.getInstance(mContext).removeLocalVersion("main_skin_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("members_skin_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("seat.json");
            helper.setLastAppVersionCheck(appVersion);
        }
    }


    /**
     * Closes the panel without the end animations, then shows the panel and its top bar when the
     * light-control setting is 1 and hides them when it is 0. Any other value leaves them as they
     * were.
     */
    private void checkHomeLightModeUI() {
        closeControlView(false);

        RelativeLayout control_top_layout = findViewById(R.id.control_top_layout);
        controlView = findViewById(R.id.control_layout);
        if (GeneralHelper.getInstance(this).getUseLightControl() == 1) {
            controlView.setVisibility(View.VISIBLE);
            control_top_layout.setVisibility(View.VISIBLE);
        } else if (GeneralHelper.getInstance(this).getUseLightControl() == 0) {
            controlView.setVisibility(View.INVISIBLE);
            control_top_layout.setVisibility(View.INVISIBLE);
        }
    }


    //실제로 다운로드 확인하는 부분
    private void downloadMemberSkinMetaData() {
        Logger.d("test", "응응 downloadMemberSkinMetaData");

        // Requests the member skin version. On success it compares the result with
        // members_skin_version.json and rewrites that file only when no local copy exists or the
        // version differs.
        APIClient.skinVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // The file read and write run on AsyncTask's executor instead of the response
                // callback's thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // 서버 버전 확인하는 코드
                            JSONObject localObj = DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData("members_skin_version.json");

                            String serverVersion = response.getString("version");
                            // A missing "updated" field throws, so the file is then not rewritten.
                            long serverUpdated = response.getLong("updated");


                            //동일하다면 다운로드 되지 않게 한다;
                            if (localObj == null || TextUtils.equals(serverVersion, localObj.getString("version")) == false) {
                                // The whole response is stored. Its version field is what later
                                // comparisons read, and its images array is what refreshSkin
                                // searches.
                                byte[] data = response.toString().getBytes();
                                // 서버 버전을 기록한다.
                                DownloadHelper.getInstance(MainActivity.this).writeFile(data, "members_skin_version.json");

                                Logger.d("test", "downloadMemberSkinMetaData setMemberSkinDownload(true);");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.d("test", "downloadMemberSkinMetaData setMemberSkinDownload(false);");
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (mToast != null)
                    mToast.cancel();

                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }


    //실제로 다운로드 확인하는 부분
    private void downloadMainImage() {

        // Requests the main skin version with the profile and background image names. A new
        // version rewrites main_skin_version.json and downloads both images. Either way the stored
        // paths are then updated from the files actually present.
        APIClient.mainImageVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {


                    final JSONObject localObj = DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData("main_skin_version.json");
                    String serverVersion = response.getString("version");
                    long serverUpdated = response.getLong("updated");
                    String profilePath = response.getString("profilePath");
                    String profileName = response.getString("profileName");
                    String backgroundPath = response.getString("backgroundPath");
                    String backgroundName = response.getString("backgroundName");

                    // Both names are checked before anything is written. A name that resolves
                    // outside the app's files directory, such as "../x.png", stops the whole
                    // update.
                    if (!isInsideFilesDir(profileName) || !isInsideFilesDir(backgroundName)) {
                        Log.e("MainActivity", "MainImage file name rejected");
                        return;
                    }

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 저장된 버전 정보가 없으면 기본 버전으로 비교한다.
                                JSONObject metaData = localObj;
                                if (metaData == null) {
                                    metaData = new JSONObject();
                                    metaData.put("version", "1.0");
                                }

                                //동일하다면 다운로드 되지 않게 한다;
                                if (TextUtils.equals(serverVersion, metaData.getString("version")) == false) {
                                    Log.e("MainActivity", "다운로드 신규 MainImage");
                                    byte[] data = response.toString().getBytes();
                                    // 서버 버전을 기록한다.
                                    DownloadHelper.getInstance(MainActivity.this).writeFile(data, "main_skin_version.json");


                                    // Each image address is the base address plus the path from
                                    // the response, and the file is saved under the checked name.
                                    String url = APIClient.getMainSideImageUrl() + profilePath;
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(url, profileName);

                                    url = APIClient.getMainBackgroundImageUrl() + backgroundPath;
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(url, backgroundName);


                                } else {
                                    Log.e("MainActivity", "기존 MainImage 사용");

                                }

                                // Runs after both branches, so the stored paths follow the files
                                // that exist even when nothing was downloaded.
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // 파일이 실제로 있는지 매번 확인해서 경로 정보를 업데이트한다.
                                        boolean profilePathFlag = isFileDownloaded(mContext.getFilesDir().getPath() + "/" + profileName);
                                        boolean backgroundPathFlag = isFileDownloaded(mContext.getFilesDir().getPath() + "/" + backgroundName);
                                        // A missing file leaves the stored path as it was.
                                        if (profilePathFlag) {
                                            GeneralHelper.getInstance(MainActivity.this).setVideoSkinDownload(mContext.getFilesDir().getPath() + "/" + profileName);
                                        }
                                        if (backgroundPathFlag) {
                                            GeneralHelper.getInstance(MainActivity.this).setMainSkinDownload(mContext.getFilesDir().getPath() + "/" + backgroundName);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // 버전 기록 파일을 지워 다음에 다시 받도록 한다.
                                e.printStackTrace();
                                File history = new File(mContext.getFilesDir(), "main_skin_version.json");
                                history.delete();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (mToast != null)
                    mToast.cancel();

                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }


    /**
     * Resolves the name against the canonical files directory and accepts it only when the result
     * lies strictly below it. "a.png" passes, "../a.png" fails, and "." fails because it resolves
     * to the directory itself, which lacks the trailing separator.
     */
    private boolean isInsideFilesDir(final String name) {
        try {
            File base = getFilesDir().getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalised is rejected.
            return false;
        }
    }


    /**
     * True only for an existing regular file, so a directory at the path gives false.
     */
    public static boolean isFileDownloaded(final String filePath) {

        final File targetFile = new File(filePath);

        return targetFile.exists() && targetFile.isFile();
    }


    /**
     * Applies the bundled font to the four control titles and makes the download overlay consume
     * every touch. The font is loaded from assets on each call.
     */
    public void refreshUI() {
        Typeface faceregular = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");

        TextView main_controltitleview = findViewById(R.id.main_controltitleview);
        TextView main_control_modetitleview = findViewById(R.id.main_control_modetitleview);
        TextView main_control_colortitleview = findViewById(R.id.main_control_colortitleview);
        TextView main_control_brightnesstitleview = findViewById(R.id.main_control_brightnesstitleview);
        LinearLayout downloadView = findViewById(R.id.downloadView);

        main_controltitleview.setTypeface(faceregular);
        main_control_modetitleview.setTypeface(faceregular);
        main_control_colortitleview.setTypeface(faceregular);
        main_control_brightnesstitleview.setTypeface(faceregular);
        // Returning true consumes the touch, so views behind the shown overlay do not react.
        downloadView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

	/**
	 * Shows the connected or disconnected title from isConnected, so callers update that flag
	 * first.
	 */
	public void refreshBottomTitle() {
		((TextView) findViewById(R.id.main_controltitleview)).setText(this.isConnected ? getString(R.string.kSTRING_CONTROL_CONNECTED) : getString(R.string.kSTRING_CONTROL_DISCONNECTED));
	}

	/**
	 * Runs only when the stored in-app update setting is 1 and checkInAppUpdate has already
	 * created the manager. It restarts an immediate update that is still in progress.
	 */
	private void checkInAppUpdateOnResume() {
		int availableVersionCode = GeneralHelper.getInstance(this).getAppUseInAppUpdateUpdate();
		if (availableVersionCode == 1) {
			if (appUpdateManager != null) {
				appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
					@Override
					public void onSuccess(AppUpdateInfo appUpdateInfo) {
						if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
							try {
								appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, Constants.REQ_CODE_VERSION_UPDATE);
							} catch (IntentSender.SendIntentException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Must run before checkNewAppVersionState, which uses appUpdateManager without a null check.
	 * The install listener is created here and registered when a flexible update starts.
	 */
	private void checkInAppUpdate() {
		appUpdateManager = AppUpdateManagerFactory.create(this);
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		// The listener shows the restart snackbar once a flexible update finishes downloading.
		installStateUpdatedListener = new InstallStateUpdatedListener() {
			@Override
			public void onStateUpdate(InstallState state) {
				if (state.installStatus() == InstallStatus.DOWNLOADED) {
					popupSnackbarForCompleteUpdateAndUnregister();
				}
			}
		};

		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {	// 업데이트 가능한 상태해서 이 이프를 들어갈거에요.
				// Immediate is preferred when both types are allowed. If an update is available
				// but neither type is allowed, nothing follows, not even the permission check.
				if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

					Toast.makeText(this, "isUpdateTypeAllowed[IMMEDIATE]", Toast.LENGTH_LONG).show();
					startAppUpdateImmediate(appUpdateInfo);

				} else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
					Toast.makeText(this, "isUpdateTypeAllowed[FLEXIBLE]", Toast.LENGTH_LONG).show();

					startAppUpdateFlexible(appUpdateInfo);
				}
			} else {
				// Permissions are checked from here when no update is available, or when the
				// update information can't be had.
				checkAppPermissions();
			}
		});
		appUpdateInfoTask.addOnFailureListener(e -> checkAppPermissions());
	}

	/**
	 * Starts the Play immediate update flow with this activity and REQ_CODE_VERSION_UPDATE; a
	 * SendIntentException is only logged.
	 */
	private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo) {
		try {
			appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, Constants.REQ_CODE_VERSION_UPDATE);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the download listener before starting and unregisters it if the flow cannot start,
	 * so no listener is left registered.
	 */
	private void startAppUpdateFlexible(AppUpdateInfo appUpdateInfo) {
		try {
			appUpdateManager.registerListener(installStateUpdatedListener);
			appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, Constants.REQ_CODE_VERSION_UPDATE);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			unregisterInstallStateUpdListener();
		}
	}

	/**
	 * The indefinite snackbar stays until RESTART calls completeUpdate. The listener is removed at
	 * once, since the download is already finished.
	 */
	private void popupSnackbarForCompleteUpdateAndUnregister() {
		Snackbar snackbar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE);

		// add event listener of when the button of RESTART is clicked.
		snackbar.setAction("RESTART", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.this.appUpdateManager.completeUpdate();
			}
		});
		snackbar.show();

		unregisterInstallStateUpdListener();
	}

	/**
	 * Handles both update types from one info result: a downloaded flexible update gets the
	 * snackbar, and an immediate update in progress is resumed.
	 */
	private void checkNewAppVersionState() {
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
				appUpdateInfo -> {

					//FLEXIBLE:
					// If the update is downloaded but not installed,
					// notify the user to complete the update.
					if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
						popupSnackbarForCompleteUpdateAndUnregister();
					}

					//IMMEDIATE:
					if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
						// If an in-app update is already running, resume the update.
						startAppUpdateImmediate(appUpdateInfo);
					}
				});
	}

	private void unregisterInstallStateUpdListener() {
		if (appUpdateManager != null && installStateUpdatedListener != null)
			appUpdateManager.unregisterListener(installStateUpdatedListener);
	}

	/**
	 * Loads the stored video skin path into video_imageView, or the bundled image when none is
	 * stored. Memory and disk caches are skipped, so a replaced file at the same path shows its
	 * new content.
	 */
	private void showYoutubeBackground() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String skin_url = GeneralHelper.getInstance(MainActivity.this).getVideoSkinDownload();
				ImageView vidImageView = findViewById(R.id.video_imageView);
				if (!TextUtils.isEmpty(skin_url)) {
					Glide.with(mContext).load(skin_url).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(vidImageView);
				} else {
					Glide.with(mContext)
							.load(R.drawable.video_img).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(vidImageView);
				}

			}
		});
	}

	/**
	 * Same loading for bg_imageview: the stored main skin path, or the bundled background when
	 * none is stored, without caching.
	 */
	private void showMainBackground() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String skin_url = GeneralHelper.getInstance(MainActivity.this).getMainSkinDownload();
				if (!TextUtils.isEmpty(skin_url)) {
					ImageView vBackgroundImage = findViewById(R.id.bg_imageview);
					Glide.with(mContext)
							.load(skin_url).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(vBackgroundImage);
				} else {
					ImageView vBackgroundImage = findViewById(R.id.bg_imageview);
					Glide.with(mContext)
							.load(R.drawable.bg_skin_image).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(vBackgroundImage);
				}

			}
		});
	}


	/**
	 * Reloads the backgrounds for the current skin index. A negative index shows the main
	 * background. Otherwise the member background is looked up by order in
	 * members_skin_version.json when the member skin flag is set, or in the asset folder when it
	 * is not.
	 */
	public void refreshSkin()
	{
		GeneralHelper g = GeneralHelper.from(this);
		int curSkinIdx = g.getCurrentSkinIdx();
		boolean isChange = g.getChangeSkin();
		// NO CHANGE
		if (isThirdLoad >= 3 && skinIdx == curSkinIdx && isChange == false) {
			g.setChangeSkin(false);
			return;
		}

		isThirdLoad++;
		// Clears the change flag, so later calls can skip while nothing changes.
		g.setChangeSkin(false);
		skinIdx = curSkinIdx;

		ImageView vBackgroundImage = findViewById(R.id.bg_imageview);

		Logger.d("skinIdx", skinIdx + "");

		showYoutubeBackground();

		if ( skinIdx < 0) { // Main
			showMainBackground();

		} else { // Member

			showYoutubeBackground();
			JSONObject skinVersionJsonData = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
			Boolean isDownloadedByJson = GeneralHelper.getInstance(this).getMemberSkinDownload();
			if (skinVersionJsonData != null && isDownloadedByJson) {

				int skinVersionLength = 0;
				try {
					// A JSON error shows the main background and leaves the length at 0, so the
					// loop below does nothing.
					skinVersionLength = skinVersionJsonData.getJSONArray("images").length();
				} catch (JSONException e) {
					e.printStackTrace();
					showMainBackground();
				}

				for (int i = 0; i < skinVersionLength; i++) {

					Logger.d("MainActivity", "다운로드 확인 : " + i);

					String name;
					int order;

					JSONObject eachImageObj;

					try {
						// Each image entry's member.order is compared with skinIdx. If no entry
						// matches, the background is left as it was.
						eachImageObj = skinVersionJsonData.getJSONArray("images").getJSONObject(i).getJSONObject("member");
						name = (String) eachImageObj.get("name");
						order = (int) eachImageObj.get("order");

						// 지정된 skinIdx 에 맞는 이미지 이름 추출 후 그 이름으로 로컬 저장소에서 로드한다.
						if (skinIdx == order) {

							String backgroundName = skinVersionJsonData.getJSONArray("images").getJSONObject(i).getString("backgroundName");
							// An empty background name stops without changing the background.
							if (backgroundName == null || backgroundName.length() <= 0) {
								return;
							}
							Glide.with(this).load("file://" + getFilesDir() + "/" + backgroundName).skipMemoryCache(true)
									.diskCacheStrategy(DiskCacheStrategy.NONE)
									.into(vBackgroundImage);

							Logger.d("MainActivity", "load from local disk");
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A broken entry shows the main background and the loop continues, so a
						// later matching entry can still replace it.
						showMainBackground();
					}
				}
			} else {
				// 다운로드가 없는 경우에는 assets을 찾는다.
				GeneralHelper generalHelper = GeneralHelper.getInstance(this);
				// This branch only sees indexes of 0 or more, so the asset index passed is skinIdx
				// itself.
				SkinImage skinImage = generalHelper.getAssetFolderFile("background", skinIdx>0?skinIdx : 0);
				if (skinImage != null) {
					// try-with-resources closes the asset stream even when decoding fails.
					try (InputStream asset = getAssets().open(skinImage.filePath)) {
						vBackgroundImage.setImageDrawable(Drawable.createFromStream(asset, null));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					showMainBackground();
				}
				Logger.d("MainActivity", "load from resource");
			}
		}
	}


	/**
	 * Shows the downloaded main background named in main_skin_version.json, else the asset
	 * background for the current skin, else the bundled image. Any exception also ends with the
	 * bundled image.
	 */
	private void setMainSkinBackground() {

		try {

			// Load download file.
			JSONObject skinVersionObj = DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData("main_skin_version.json");

			ImageView backgroundImage = findViewById(R.id.bg_imageview);

			if (skinVersionObj != null) {

				String backgroundName = skinVersionObj.getString("backgroundName");

				// Load Main Image
				File skinVersionFile = new File(getFilesDir(), "main_skin_version.json");

				if (skinVersionFile.exists()) {
					Glide.with(mContext).load("file://" + mContext.getFilesDir().getPath() + "/" + backgroundName).skipMemoryCache(true)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(backgroundImage);

				} else {
					skinVersionFile.delete();

					int curSkinIdx = GeneralHelper.from(MainActivity.this).getCurrentSkinIdx();
					// Negative skin indexes use asset index 0.
					SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", curSkinIdx>0?curSkinIdx : 0);
					if (skinImage != null) {
						try (InputStream asset = getAssets().open(skinImage.filePath)) {
							backgroundImage.setImageDrawable(Drawable.createFromStream(asset, null));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						backgroundImage.setImageResource(R.drawable.bg_skin_image);
					}
				}
			} else {
				// 다운로드가 없는 경우에는 assets을 찾는다.
				int curSkinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
				SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", curSkinIdx>0?curSkinIdx : 0);
				if (skinImage != null) {
					try (InputStream asset = getAssets().open(skinImage.filePath)) {
						backgroundImage.setImageDrawable(Drawable.createFromStream(asset, null));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					backgroundImage.setImageResource(R.drawable.bg_skin_image);
				}
			}
		} catch (Exception e) {
			ImageView backgroundImage = findViewById(R.id.bg_imageview);
			backgroundImage.setImageResource(R.drawable.bg_skin_image);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the adapter, which takes isConnected, so the menu's connect item matches the
	 * current state. runOnUiThread lets callers on any thread use it.
	 */
	public void updateLeftListView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected);
				leftListView = findViewById(R.id.left_listview);
				leftListView.setAdapter(leftListAdapter);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// View sizes are only known after layout, so the first focus gain is used to place the
		// control panel and measure the menu; later focus changes do nothing here.
		if (!isFirstLaunched) {
			isFirstLaunched = true;

			getRelativeLayoutInfo();

			checkHomeLightModeUI();
		}
	}

	/**
	 * Moves the control panel down so only its top bar shows: y is the base height minus the
	 * height read from control_top_layout, for example 1000 − 100 = 900. It also stores the menu
	 * width used by openLeftView.
	 */
	private void getRelativeLayoutInfo() {

		RelativeLayout rl = findViewById(R.id.control_top_layout);
		float statusBarHeight = rl.getHeight();

		float y = baseView.getHeight();
		controlView.setY(y - statusBarHeight);

		rl = findViewById(R.id.left_layout);
		leftViewWidth = rl.getWidth();

		Logger.d("MainActivity", "leftviewWidth : " + leftViewWidth);
	}

	/**
	 * Position 0 connects or disconnects, 1 opens skins, 2 to 4 request the battery with different
	 * follow-ups, 5 opens the FAQ and 6 opens settings.
	 */
	public void initListView() {
		leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected);
		leftListView = findViewById(R.id.left_listview);
		leftListView.setAdapter(leftListAdapter);

		leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				if (position == 0) { // Connection or Disconnection

					if (MainActivity.this.isConnected) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
						builder.setMessage(getString(R.string.kSTRING_QUESTION_DISCONNECT))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int i) {
										// Disconnecting also clears the last device, so no
										// reconnect is offered at the next launch.
										MainActivity.this.mService.disconnectDevice();
										// 자동연결 정지
										GeneralHelper.from(MainActivity.this).setLastDevice(null);
									}
								})
								.setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int i) {
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// fromMenu makes the Bluetooth result open the scan list instead of the
						// last device.
						MainActivity.this.fromMenu = true;
						checkPermission();
					}


				} else if (position == 1) { // Skin Page

					openSkinActivity();

				} else if (position == 2) { // Battery
					// The battery check type is read when the battery reply arrives in
					// handleMessageFromService and decides whether to show the level or continue
					// to the place or firmware flows.
					doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu);

				} else if (position == 3) { // Battery Place

					doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu_Place);

				} else if (position == 4) { // Firmware

					doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu_Firmware);

				} else if (position == 5) { // Q&A


					openQnaActivity();

				} else if (position == 6) { // Setting


					openSettingsActivity();

				}

			}
		});

		leftListAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens the packet test screen.
	 */
	private void showPacketTest() {
		Log.e("MainActivity", "cmd : 패킷을 보내보자");
		Intent intent = new Intent(this, PacketTestActivity.class);
		startActivity(intent);
	}

	public void initWebView() {

		// The poster layout stays hidden until downloadServerSetting shows it when the poster
		// setting is 1.
		findViewById(R.id.poster_layout).setVisibility(View.GONE);

		mWebView = findViewById(R.id.webview);

		// Dragging the page also slides the base layout to reveal the menu.
		mWebView.setOnTouchListener(touchPosterListener);

		//WebView Javascript Interface 지원
		//웹뷰에서 자바스크립트가 동작할 수 있게 설정
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		//WebView Cache 사용 설정
		//WebView가 캐쉬를 사용할 수 있게 설정
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// The bridge is exposed to page JavaScript as "Android" and reports to this activity, so
		// page messages arrive in onCallFromJavaScript.
		final AndroidBridge bridge = new AndroidBridge(mWebView, this);
		bridge.setCustomJavascriptListener(this);

		//WebView 크기에 맞게 WebSettings 사이즈를 조정한다.
		mWebView.setInitialScale(1);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(false); //Set to false to disable fading

		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

		mWebView.addJavascriptInterface(bridge, "Android");

		final WebViewClientImpl webViewClient = new WebViewClientImpl(this);
		mWebView.setWebViewClient(webViewClient);

		// JavaScript alert() calls become themed dialogs. result.confirm() on OK lets the page
		// continue, and returning true tells the WebView the alert was handled.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
				builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										result.confirm();
									}
								})
						.setCancelable(false)
						.create()
						.show();

				return true;
			}
		});
	}

	public void initBaseView() {

		baseView = findViewById(R.id.base_layout);
		baseView.setOnTouchListener(touchListener);

		// Runs the same dim animation as closing the panel, but with zero duration, so the dim
		// view starts in its closed state.
		ImageView dimView = findViewById(R.id.main_dim_view);
		AnimationHelper.getInstance().alphaAnimation(
				dimView,
				false,
				0
		);
	}

	public void initControlView() {

		controlView = findViewById(R.id.control_layout);
		controlView.setOnTouchListener(controlTouchListener);
		// Hidden until checkHomeLightModeUI applies the light-control setting.
		controlView.setVisibility(View.INVISIBLE);

		SeekBar controlColorSlider = findViewById(R.id.control_color_slider);
		controlColorSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A command is sent only when the value differs from the last one sent. fromUser
				// is not checked, so programmatic changes also send.
				if (seekBar != null && colorValue != progress) {
					colorValue = progress;
					mService.requestColorNew(progress);
					Logger.d("MainActivity", "colorSlider > onProgressChanged : " + progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		SeekBar controlBrightnessSlider = findViewById(R.id.control_brightness_slider);
		controlBrightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (seekBar != null && brightnessValue != progress) {
					brightnessValue = progress;
					mService.requestBrightnessNew(progress);
					Logger.d("MainActivity", "colorSlider > onProgressChanged : " + progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		Switch pushSwitch = findViewById(R.id.main_push_switch);
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				isPush = isChecked;

				Logger.d("MainActivity", "푸시 알림 : " + isChecked);
			}
		});
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 컨트롤 뷰
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void openControlView(boolean isPlayAnimation) {
        isOpenControlView = true;

        controlView = findViewById(R.id.control_layout);

        // Slides from the current y to the fully open position, base height minus panel height,
        // for example 1000 − 600 = 400.
        ControlView_Animation buttonView = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - controlView.getHeight());
        buttonView.setDuration(300);
        if (isPlayAnimation) {
            // The listener runs the top bar, button and dim animations when the slide ends.
            buttonView.setAnimationListener(new openControlViewAnimationListener());
        }
        controlView.startAnimation(buttonView);

        // 리액션 버튼: twice는 표시, DAY6는 펌웨어 버전 100.4 이상일 때만 표시, 그 외는 숨김
        ImageButton alvatron_btn = findViewById(R.id.imageButton16);
        if (GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("twice")) {
            alvatron_btn.setVisibility(View.VISIBLE);
        } else if (GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("DAY6")) {
            if (Double.parseDouble(mFirmwareVersion) >= 100.4) {
                alvatron_btn.setVisibility(View.VISIBLE);
            } else {
                alvatron_btn.setVisibility(View.GONE);
            }
        } else {
            alvatron_btn.setVisibility(View.GONE);
        }

    }

    private void closeControlView(boolean isPlayAnimation) {
        isOpenControlView = false;

        RelativeLayout controlTopView = findViewById(R.id.control_top_layout);

        // Slides to base height minus top bar height, which leaves the bar visible, for example
        // 1000 − 100 = 900.
        ControlView_Animation buttonView = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - controlTopView.getHeight());
        buttonView.setDuration(300);
        if (isPlayAnimation) {
            buttonView.setAnimationListener(new openControlViewAnimationListener());
        }
        controlView.startAnimation(buttonView);
    }

    /**
     * Counts taps less than 300 ms apart. The third tap of such a run opens the text entry dialog
     * and resets the count, and a slower tap restarts the run at 1. Taps at 0, 200 and 400 ms open
     * it; taps at 0, 200 and 600 ms do not.
     */
    public  void onProgram(View v) {
        Logger.d("MainActivity","프로그램 ");
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < 300) { // 이벤트가 300ms 간격으로 발생하는 경우 카운트 증가
            clickCount++;
            if (clickCount == 3) { // 이벤트가 3번 발생하면 동작 수행
                MyAlertDialog dialog = new MyAlertDialog();
                dialog.setTextEntryListener(this);

                // Call the showDialog method with the context from an activity
                dialog.showDialog(MainActivity.this);
                clickCount = 0;
            }
        } else {
            clickCount = 1;
        }
        lastClickTime = clickTime;
    }

    @Override
    public void onTextEntered(String enteredText) {
        Logger.d("MainActivity", "입력값 :" + enteredText);

        // Moves focus away from the text entry once the dialog returns.
        findViewById(R.id.control_top_layout).requestFocus();
        // Only the one word compared here, in any letter case, opens the control info; other input
        // is ignored.
        if (enteredText.equalsIgnoreCase("cocoa")) {
            String jsonVersionString = "";
            String message;
            int concertNumber = 0;
            int selectedRegionIndex = 0;
            Boolean isRegionControl = false;
            DownloadHelper downloadHelper = DownloadHelper.getInstance(this);
            JSONObject concertData = downloadHelper.loadSkinMetaData("seat.json");
            ConcertJsonParser concertJsonParser = new ConcertJsonParser();
            // Any failure reading seat.json, including a missing file, replaces the file part of
            // the message with a notice.
            try {
                concertNumber = Integer.parseInt(concertJsonParser.getConcertNum(concertData));
                isRegionControl = concertJsonParser.getZoneControl(concertData);
                ConcertJsonParser.ConcertInfoData concertInfoData = concertJsonParser.parse(concertData);
                jsonVersionString = String.format(" - version: %s\n - name: %s", concertInfoData.id, concertInfoData.name);
            } catch (Exception e) {
                jsonVersionString = String.format(" - 응원봉 연결 후 확인 가능");
            }

            String deviceSetting = GeneralHelper.getInstance(this).controlStringDeviceSetting();
            selectedRegionIndex = GeneralHelper.getInstance(this).getTestAreaNumber();
            // Shows the front server, concert number, test area index, zone-control flag, the
            // stick's stored control string, and the seat file's id and name.
            message = String.format("서버 : : %s\n서버 콘서트번호 : %d\n테스트 구역인덱스 : %d\n그룹제어 : %b\n\n응원봉 정보\n%s\n\njson 정보\n%s\n\n*  좌석이 나타나지 않을 경우 응원봉을 재연결하세요!",GeneralHelper.getInstance(this).getFrontServerUrl(),concertNumber,selectedRegionIndex,isRegionControl,deviceSetting,jsonVersionString);
            showAdminAlertView(getString(R.string.kSTRING_CONTROL_INFO), message, this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 사이드 뷰
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void openLeftView(int animationDuration) {
        // Slides the base layout from its current x to the menu width. leftViewWidth is 0 until
        // onWindowFocusChanged has measured it.
        isOpenLeftView = true;
        LeftView_Animation mLeftViewAnimation = new LeftView_Animation(baseView, baseView.getX(), leftViewWidth);
        mLeftViewAnimation.setDuration(animationDuration);
        baseView.startAnimation(mLeftViewAnimation);
    }

    private void closeLeftView(int delayTime, int animationTime) {
        // The flag changes at once, but the slide back to x 0 starts after delayTime. The
        // animation is built now from the current x, so its start point is fixed at the call.
        isOpenLeftView = false;

        LeftView_Animation resizeAnimation = new LeftView_Animation(baseView, baseView.getX(), 0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resizeAnimation.setDuration(animationTime);
                baseView.startAnimation(resizeAnimation);
                handler.removeCallbacksAndMessages(null);
            }
        }, delayTime);
    }



    /**
     * The permission guide chain runs from RESULT_ACTIVITY_PERMISSION_GUIDE to
     * RESULT_ACTIVITY_PERMISSION_LOCATION. RESULT_ACTIVITY_PERMISSION_CAMERA is started but not
     * handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both system result branches call checkSystemPermissions again whatever the user chose.
        if (requestCode == Constants.SYSTEM_PERMISSIONS_BLUETOOTH) {
            // 블루투스 활성화 요청 결과
            if (resultCode == RESULT_OK) {
                Logger.d("MainActivity", "bluetoot : OK");
            } else {
                Logger.d("MainActivity", "bluetoot : Cancel");
            }
            checkSystemPermissions();

        } else if (requestCode == Constants.SYSTEM_PERMISSIONS_LOCATION) {
            // 위치 서비스 활성화 요청 결과
            if (resultCode == RESULT_OK) {
                Logger.d("MainActivity", "location : OK");
            } else {
                Logger.d("MainActivity", "location : Cancel");
            }
            checkSystemPermissions();


        } else if (requestCode == Constants.RESULT_ACTIVITY_CONNECT) {
            // 응원봉 연결 화면에서 받은 결과
            Logger.d("MainActivity", "[MainActivity]onActivityResult OK");

            // After a successful connection the battery is requested, and its reply continues the
            // flow according to the stored battery check type.
            if (resultCode == RESULT_OK) {
                Logger.d("test", "onActivityResult RESULT_OK");

                if (mService != null) {
                    mService.requestBattery16();
                }
            }else if(resultCode == Constants.RESULT_NEED_FIRMWARE_INITIALIZE_UPDATE){
                // The connect screen read the stick's version and kept it in GeneralHelper.
                mFirmwareVersion = GeneralHelper.getInstance(this).getDeviceFirmwareVersion();
                FirmwareInitializeStart();
            } else {
                Logger.d("MainActivity", "onActivityResult FAIL");
            }

        } else if (requestCode == Constants.RESULT_ACTIVITY_QNA) {
            Logger.d("MainActivity", "RESULT_ACTIVITY_QNA");
            // FAQ returning OK starts factory firmware initialisation: at once when connected,
            // otherwise after connecting, with the flag passed to the connect screen.
            if (resultCode == RESULT_OK) {
                if (isConnected == true) {
                    FirmwareInitializeStart();
                }else {
                    mIsFactoryFirmwareInitializing = true;

                    if(GeneralHelper.from(this).getLastDevice() != null){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                        builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT)).setCancelable(false)
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                checkPermission();
                                            }
                                        })
                                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkPermission();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }else {
                        checkPermission();
                    }
                }
            }

        } else if (requestCode == Constants.RESULT_ACTIVITY_PERMISSION_GUIDE) {
            if (resultCode == RESULT_OK) {
                // 권한 이관
                GeneralHelper.getInstance(this).setAgreeLocalPermissionGuide(1);
                String version = GeneralHelper.getInstance(this).getServerPermissionGuideVersion();
                GeneralHelper.getInstance(this).setLocalPermissionGuideVersion(version);
                checkAppPermissions();
            }

        } else if (requestCode == Constants.RESULT_ACTIVITY_PERMISSION_BLUETOOTH) {
            // The permission guide screens are chained: the Bluetooth screen's OK opens the
            // location screen, whose OK opens the camera screen.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, PermissionLocationActivity.class);
                startActivityForResult(intent, Constants.RESULT_ACTIVITY_PERMISSION_LOCATION);
            }

        } else if (requestCode == Constants.RESULT_ACTIVITY_PERMISSION_LOCATION) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, PermissionCameraActivity.class);
                startActivityForResult(intent, Constants.RESULT_ACTIVITY_PERMISSION_CAMERA);
            }

        }
    }

    /**
     * A non-null address makes ConnectActivity reconnect to it, and null shows the scan list.
     * Either way the factory initialise flag is passed and then cleared, and the side menu closes.
     */
    public void openConnectActivity(String macAddress) {
        if (macAddress != null) {
            // 이전에 연결했던 응원봉으로 재연결
            Intent connectIntent = new Intent(MainActivity.this, ConnectActivity.class);
            connectIntent.putExtra("REQUEST_DEVICE_ADDRESS", macAddress);
            connectIntent.putExtra("", mIsFactoryFirmwareInitializing);
            startActivityForResult(connectIntent, Constants.RESULT_ACTIVITY_CONNECT);

        } else {
            // BLE 연결 화면 표시
            Intent connectIntent = new Intent(MainActivity.this, ConnectActivity.class);
            connectIntent.putExtra("", mIsFactoryFirmwareInitializing);
            startActivityForResult(connectIntent, Constants.RESULT_ACTIVITY_CONNECT);
            mIsFactoryFirmwareInitializing = false;
        }
        closeLeftView(300, 250);
        mIsFactoryFirmwareInitializing = false;
    }

    /**
     * On Android 12 and later, checks fine location, scan and connect, and asks through
     * TedPermission only if one is missing; otherwise it goes straight to the Bluetooth enable
     * request. Older versions always go through TedPermission for coarse and fine location.
     */
    private void checkPermission() {
        // 권한체크
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {    //  Android 12 이상 버전에서는 아래와 같이 BLE관련 권한을 체크
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                TedPermission.create()
                        .setPermissionListener(permissionlistener)
                        .setRationaleTitle(getString(R.string.TED_PERMISSION_NEED))
                        .setRationaleMessage(getString(R.string.TED_PERMISSION_NEED_DESC))
                        .setDeniedTitle(getString(R.string.TED_PERMISSION_SETTING_NEED))
                        .setDeniedMessage(getString(R.string.TED_PERMISSION_NEED_GO_SETTING))
                        .setGotoSettingButtonText(R.string.TED_PERMISSION_GO_SETTING)
                        .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                        .check();
            } else {
                canSearchBle();
            }
        } else {
            TedPermission.create()
                    .setPermissionListener(permissionlistener)
                    .setRationaleTitle(getString(R.string.TED_PERMISSION_NEED))
                    .setRationaleMessage(getString(R.string.TED_PERMISSION_NEED_DESC))
                    .setDeniedTitle(getString(R.string.TED_PERMISSION_SETTING_NEED))
                    .setDeniedMessage(getString(R.string.TED_PERMISSION_NEED_GO_SETTING))
                    .setGotoSettingButtonText(R.string.TED_PERMISSION_GO_SETTING)
                    .setPermissions(Manifest.permission.ACCESS_COARSE_LOCATION ,Manifest.permission.ACCESS_FINE_LOCATION)
                    .check();
        }
    }

    /**
     * Asks the system to turn Bluetooth on; the result arrives in launcher's callback.
     */
    private void canSearchBle() {
        launcher.launch(intent);
    }

    public void openSkinActivity() {
        // A zero-length animation makes the menu snap shut 300 ms later, behind the screen that
        // opens.
        closeLeftView(300, 0);

        startActivity(new Intent(this, SkinActivity.class));
    }

    public void openQnaActivity() {

        Intent intent = new Intent(this, FAQActivity.class);
        startActivityForResult(intent, Constants.RESULT_ACTIVITY_QNA);
        closeLeftView(300, 0);

    }

    public void openSettingsActivity() {
        startActivity(new Intent(this, SettingsActivity.class));
        closeLeftView(300, 0);
    }

    public void openAPITestActivity() {
        startActivity(new Intent(this, APICallTester.class));
    }

    /**
     * An empty or null code opens the QR place screen or the stadium screen according to the QR
     * setting. Anything else opens the result screen flagged as having a barcode;
     * checkAppInputSeat passes the concert date here to reach it.
     */
    public void openPlaceActivity(String qrcode) {
        if (TextUtils.isEmpty(qrcode)) {
            if (GeneralHelper.getInstance(this).getAppUseQRcode() == 1) {
                startActivity(new Intent(this, PlaceActivity.class));
            } else {
                startActivity(new Intent(this, StadiumActivity.class));
            }
        } else {
            Intent resultIntent = new Intent(this, PlaceResultActivity.class);
            resultIntent.putExtra("hasBarcode", true);
            startActivity(resultIntent);
        }

        closeLeftView(300, 250);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // UI 동작
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void doBack(View v) {
        onBackPressed();
    }

    /**
     * While disconnected the control button starts connecting instead, with fromMenu so the scan
     * list opens.
     */
    public void doControlView(View v) {
        if (isConnected == false) {
            fromMenu = true;
            checkPermission();
            return;
        }

        if (isOpenControlView) {
            closeControlView(true);
        } else {
            openControlView(true);
        }
    }

    /**
     * Refreshes the menu items first. Closing from this button uses no delay.
     */
    public void doLeftView(View v) {
        updateLeftListView();
        if (isOpenLeftView) {
            closeLeftView(0, 250);
        } else {
            // 사이드 메뉴가 열릴 때 만약 응원봉 제어창이 열린 상태면 사이드 애니메이션과 같이 실행되 이상해질 수 있어서
            // 응원봉 제어창 닫기
            if (isOpenControlView) {
                closeControlView(true);
            }

            openLeftView(250);
        }
    }

    /**
     * Stops with an alert when the helper reports no network. Otherwise it tries the YouTube app
     * first and, when that app is missing, lets any app that can view the address open it.
     */
    public void doYoutube(View v) {
        boolean networkCheck=GeneralHelper.getInstance(this).getWhatKindOfNetwork(this);
        if(!networkCheck){
            showAlertView(this.getString(R.string.kSTRING_ALERT_TITLE),this.getString(R.string.kSTRING_ALERT_YOUTUBE_FAIL_H602),this);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(GeneralHelper.getInstance(this).getYoutubeUrl()));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(GeneralHelper.getInstance(this).getYoutubeUrl()));
            startActivity(intent);
        }
    }

    /**
     * When disconnected, hides the overlay and alerts, and OK starts connecting. When connected,
     * stores the type in the shared helper, where the battery reply reads it, then requests the
     * battery.
     */
    public void doBattery(GeneralHelper.BatteryCheckType type) {
        if (isConnected == false) {
            findViewById(R.id.downloadView).setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkPermission();
                }
            });
            return;
        }

        GeneralHelper.getInstance(this).batteryCheckType = type;
        mService.requestBattery16();
    }

    /**
     * Sends the device init request, only while connected.
     */
    public void doCheerbongReset() {
        if (isConnected == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        mService.requestInitDevice17();
    }

    /**
     * Asks for the firmware version 500 ms later. It is used after a protocol battery reply, so
     * the version request follows that reply.
     */
    private void addGetFirmwareVersion() {
        if (mHandler != null) {
            int delay = 500;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFirmwareVersion(); // Call getFirmwareVersion() function
                }
            }, delay);
        }
    }

    /**
     * Requests the battery with the protocol type after 1 s; that reply then leads to
     * addGetFirmwareVersion.
     */
    private void addGetBatteryInfo() {
        if (mHandler != null) {
            int delay = 1000;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol);
                }
            }, delay);

        }
    }

    /**
     * The reply is handled in the B4 case, which sets mFirmwareVersion and isConnectedFully and
     * starts doBackgroundVersionCheck.
     */
    public void getFirmwareVersion() {
        Logger.d("MainActivity", "getFirmwareVersion()");
        if (isConnected == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }
        // 펌웨어 버전 요청
        mService.requestFirmwareVersion18();
    }


    /**
     * Shows the overlay and starts the read chain C6, C8, CA, then CE for firmware 3.0 and above.
     * Each reply handler requests the next step, and the last one saves mInteractiveData.
     */
    private void getControlData() {
        findViewById(R.id.downloadView).setVisibility(View.VISIBLE);

        getControlDataC6();
    }

    /**
     * 백그라운드 로그 수집 데이터 수집
     */
    private void getControlDataC6() {
        if (isConnected == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        if (mHandler != null) {
            int delay = 500;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestC6();
                }
            }, delay);
        }
    }



    /**
     * 터치인식 데이터 수집
     */
    private void getControlDataC8() {
        if (isConnected == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        if (mHandler != null) {
            int delay = 500;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestC8();
                }
            }, delay);
        }
    }

    /**
     * 효과음 데이터 수집
     */
    private void getControlDataCA() {
        if (isConnected == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        if (mHandler != null) {
            int delay = 500;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestCA();
                }
            }, delay);
        }
    }

    /**
     * 구역인식 데이터 요청
     */
    private void getControlDataCE() {
        if (isConnected == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        if (mHandler != null) {
            int delay = 500;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestCE();
                }
            }, delay);
        }
    }

    /**
     * 모든 데이터 0x05
     */
    private void setControlDataZero(int state) {
        findViewById(R.id.downloadView).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.downloadView).findViewById(R.id.mTextView)).setText(R.string.kSTRING_WAIT_PLEASE);
        mC5state = state;
        setControlDataZeroC5();
    }

    /**
     * Sends the concert data stored in GeneralHelper after 500 ms. The data is read now, not when
     * the delayed request runs.
     */
    private void setControlDataZeroC5() {
        if (isConnected == false) {
            // 다운로드 이미지 제거
            findViewById(R.id.downloadView).setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        findViewById(R.id.downloadView).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.downloadView).findViewById(R.id.mTextView)).setText(R.string.kSTRING_WAIT_PLEASE);

        StadiumActivity.ConcertAllData data = GeneralHelper.getInstance(this).getConcertAllData();

        if (mHandler != null) {

            int delay = 500;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestZeroC5(data);
                }
            }, delay);
        }
    }

    /**
     * Second write step, started by the C5 reply in the write states. Its reply leads to C9.
     */
    private void setControlDataZeroC7() {
        if (isConnected == false) {
            // 다운로드 이미지 제거
            findViewById(R.id.downloadView).setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }


        findViewById(R.id.downloadView).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.downloadView).findViewById(R.id.mTextView)).setText(R.string.kSTRING_WAIT_PLEASE);

        StadiumActivity.ConcertAllData data = GeneralHelper.getInstance(this).getConcertAllData();

        if (mHandler != null) {

            int delay = 500;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestZeroC7(data);
                }
            }, delay);
        }
    }

    /**
     * Carries the file name and path from a firmware version response to the update dialogs
     * through Message.obj.
     */
    private class FirmwareInfo
    {
        private String name;
        private String path;
    }




    /**
     * Last write step. Its reply resets the stored concert data and mC5state and shows the success
     * dialog.
     */
    private void setControlDataZeroC9()
    {
        if (!isConnected)
        {
            LinearLayout downloadLayout = findViewById(R.id.downloadView);
            downloadLayout.setVisibility(View.GONE);

            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        LinearLayout downloadLayout = findViewById(R.id.downloadView);
        downloadLayout.setVisibility(View.VISIBLE);

        TextView textView = downloadLayout.findViewById(R.id.mTextView);
        textView.setText(R.string.kSTRING_WAIT_PLEASE);

        final StadiumActivity.ConcertAllData data =   GeneralHelper.getInstance(this).getConcertAllData();
        if(mHandler!=null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestZeroC9(data);
                    Logger.d("MainActivity","data c9 > data send!");
                }
            },500);

    }



    /**
     * Needs a connection; otherwise OK on the alert starts connecting. It sets fromMenu, then
     * either runs the activation exchange first, whose A0 reply continues to
     * checkSeatAndControlInfo, or checks the seat directly.
     */
    public void doPlace()
    {
        if (!isConnected)
        {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    checkPermission();
                }
            });
            return;
        }

        fromMenu = true;
        if (GeneralHelper.getInstance(this).getActivationCheck())
        {
            checkActivation();
        }
        else
        {

            checkSeatAndControlInfo();
        }
    }

    /**
     * Entry point for the firmware menu once the battery is confirmed.
     */
    public void doFirmware(View view)
    {
        updateFirmware();
    }

    /**
     * Picks the server version stored for the connected model, which stays empty for other models,
     * trims both versions and starts an update on any text difference; equal texts show the
     * up-to-date alert. A response without a version does nothing.
     */
    public void checkVersion()
    {
        APIClient.firmwareVersion(new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    if (!response.isNull("version"))
                    {
                        String version = "";
                        if (GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010)
                        {
                            version = GeneralHelper.getInstance(MainActivity.this).getFirmwareV1();
                        }
                        else if (GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020)
                        {
                            version = GeneralHelper.getInstance(MainActivity.this).getFirmwareV2();
                        }
                        else if (GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC)
                        {
                            version = GeneralHelper.getInstance(MainActivity.this).getFirmwareBandV1();
                        }

                        String name = response.getString("name");
                        String path = response.getString("path");

                        mFirmwareVersion = mFirmwareVersion.trim();
                        version = version.trim();
                        // Versions are compared as text, so "3.10" and "3.1" count as different.
                        if (!version.equals(mFirmwareVersion))
                        {
                            startFirmwareUpdate();
                        }
                        else
                        {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_RECENT), MainActivity.this);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            }
        });
    }

    /**
     * Fetches the firmware name and path and posts them to mUpdateHandler, which opens the update
     * dialog. A failed request shows nothing.
     */
    public void startFirmwareUpdate()
    {
        APIClient.firmwareVersion(new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    if (!response.isNull("version"))
                    {
                        mServerVersion = response.getString("version");
                        FirmwareInfo info = new FirmwareInfo();
                        info.name = response.getString("name");
                        info.path = response.getString("path");

                        Message msg = mUpdateHandler.obtainMessage();
                        msg.what = RESULT_NEED_FIRMWARE_UPDATE;
                        msg.obj = info;
                        mUpdateHandler.sendMessage(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {

            }
        });
    }

    /**
     * Same as startFirmwareUpdate, but uses the initialise version, posts
     * RESULT_NEED_FIRMWARE_INITIALIZE_UPDATE, and alerts on network failure.
     */
    public void FirmwareInitializeStart()
    {
        APIClient.firmwareInitializeVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try {
                    if(!response.isNull("version"))
                    {
                        mServerVersion = response.getString("version");
                        FirmwareInfo info = new FirmwareInfo();
                        info.name = response.getString("name");
                        info.path = response.getString("path");

                        Message msg = mUpdateHandler.obtainMessage();
                        msg.what = Constants.RESULT_NEED_FIRMWARE_INITIALIZE_UPDATE;
                        msg.obj = info;
                        mUpdateHandler.sendMessage(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            }
        });

    }

    /**
     * Shows the overlay and fetches the app settings. It stores each value in GeneralHelper, shows
     * or hides the poster page, then goes to the in-app update or the permission guide. On failure
     * it still starts the control data read.
     */
    public void downloadServerSetting()
    {
        LinearLayout downloadLayout = findViewById(R.id.downloadView);
        downloadLayout.setVisibility(View.VISIBLE);
        isTwoSecond = false;
        isDownloadEnd = false;

        // mDownloadCheckRunnable sets isTwoSecond after 2 s; the overlay hides once both that
        // timer and the request are done.
        if(mHandler!=null) mHandler.postDelayed(mDownloadCheckRunnable, 2000);

        APIClient.appSettingVersion(new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    // Dots are removed before parsing, so "1.2.3" becomes 123.
                    String firmwareVersionV1s = response.getString("firmwareVersionV1").replace(".", "");
                    Integer firmwareVersionV1 = Integer.parseInt(firmwareVersionV1s);
                    String firmwareVersionV2s = response.getString("firmwareVersionV2").replace(".", "");
                    Integer firmwareVersionV2 = Integer.parseInt(firmwareVersionV2s);
                    // mFirmwareVersion holds the lightstick's version, parsed the same way as the
                    // server values; one not known yet (blank after a disconnect) stays null.
                    Integer firmwareInputVersion = null;
                    try {
                        String firmwareInputVer = mFirmwareVersion.replace(".", "");
                        firmwareInputVersion = Integer.parseInt(firmwareInputVer);
                    } catch (NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    String seatFileVersion = response.getString("seatFileVersion");
                    mNewSeatFileVersion = seatFileVersion;

                    String aniFileVersion = response.getString("animationFileVersion");
                    mNewAniFileVersion = aniFileVersion;


                    // getInt throws for a missing field, which the JSONException catch logs,
                    // leaving the earlier stored settings unchanged.
                    int appUseQRcode = response.getInt("appUseQRcode");
                    int appUseClearCode = response.getInt("appUseLightControl");
                    int appUseInitialize = response.getInt("appUseFirmwareInit");

                    int minimumUpdate = response.getInt("minimumUpdate");
                    int nUsePoster = response.getInt("appUsePoster");
                    int seatMethodType = response.getInt("seatMethodType");
                    int testAreaNumber = response.getInt("testAreaNumber");
                    int activationcheck = response.getInt("activationCheck");
                    int firmwarecheck = response.getInt("firmwareCheck");
                    int frequencyCheck = response.getInt("frequencyCheck");


                    String posterVersion = response.getString("posterVersion");
                    String mainSkinVersion = response.getString("mainSkinVersion");
                    String memberSkinVersion = response.getString("memberSkinVersion");
                    String youtube_url = response.getString("youtubeUrl");
                    String google_store_url = response.getString("androidAppStoreUrl");

                    String privacy_url = response.getString("privacyUrl");
                    String permission_guide_url = response.getString("aosPermissionGuideUrl");
                    String open_source_url = response.getString("aosOpensourceUrl");
                    String permission_guide_version = response.getString("aosPermissionGuideVersion");



                    // LightStick Control Format
                    String lightStickControlFormat = response.getString("lightStickControlFormat");
                    // A JSON null, which getString returns as the text "null", or an empty format
                    // falls back to the format bundled in assets.
                    if (lightStickControlFormat == null || "null".equals(lightStickControlFormat) || lightStickControlFormat.length() <= 0) {
                        lightStickControlFormat = Utils.loadSettingFromAsset(mContext);
                    }

                    ServerSettingParser.getInstance().setServerSetting(lightStickControlFormat);

                    // Settings are stored only after all the fields above were read, so a missing
                    // field among them changes none of them. The firmware versions below are read
                    // afterwards, so a missing one leaves these settings stored.
                    GeneralHelper.getInstance(MainActivity.this).setAppUseQRcode(appUseQRcode);
                    GeneralHelper.getInstance(MainActivity.this).setUseLightControl(appUseClearCode);
                    GeneralHelper.getInstance(MainActivity.this).setAppUseFirmwareInit(appUseInitialize);
                    GeneralHelper.getInstance(MainActivity.this).setAppUseInAppUpdate(minimumUpdate);
                    GeneralHelper.getInstance(MainActivity.this).setTestAreaNumber(testAreaNumber);
                    GeneralHelper.getInstance(MainActivity.this).setFirmwareCheck(firmwarecheck);
                    GeneralHelper.getInstance(MainActivity.this).setFrequencyCheck(frequencyCheck);
                    GeneralHelper.getInstance(MainActivity.this).setActivationCheckServerSetting(activationcheck);


                    GeneralHelper.getInstance(MainActivity.this).setMainSkinVersion(mainSkinVersion);
                    GeneralHelper.getInstance(MainActivity.this).setMemberSkinServerVersion(memberSkinVersion);
                    GeneralHelper.getInstance(MainActivity.this).setYoutubeUrl(youtube_url);
                    GeneralHelper.getInstance(MainActivity.this).setGoogleStoreUrl(google_store_url);

                    GeneralHelper.getInstance(MainActivity.this).setPrivacyUrl(privacy_url);

                    GeneralHelper.getInstance(MainActivity.this).setAppUsePoster(nUsePoster);
                    GeneralHelper.getInstance(MainActivity.this).setPosterServerVersion(posterVersion);

                    GeneralHelper.getInstance(MainActivity.this).setPermissionGuideUrl(permission_guide_url);

                    GeneralHelper.getInstance(MainActivity.this).setOpenSourceListUrl(open_source_url);
                    GeneralHelper.getInstance(MainActivity.this).setServerPermissionGuideVersion(permission_guide_version);



                    String firmwareVersionString = response.getString("firmwareVersionV1");
                    firmwareVersionString.trim();
                    GeneralHelper.getInstance(MainActivity.this).setFirmwareV1(firmwareVersionString);


                    firmwareVersionString = response.getString("firmwareVersionV2");
                    firmwareVersionString.trim();

                    GeneralHelper.getInstance(MainActivity.this).setFirmwareV2(firmwareVersionString);

                    firmwareVersionString = response.getString("firmwareBandVersionV1");
                    firmwareVersionString.trim();

                    GeneralHelper.getInstance(MainActivity.this).setFirmwareBandV1(firmwareVersionString);

                    // Poster check
                    if(GeneralHelper.getInstance(MainActivity.this).getAppUsePoster() == 1)
                    {
                        // 포스터가 보여지도록
                        RelativeLayout poster_layout = findViewById(R.id.poster_layout);

                        poster_layout.setVisibility(View.VISIBLE);


                        String language = GeneralHelper.getInstance(mContext).getLanguage();
                        // The poster address carries the app language as the lang query parameter.
                        String posterUrl = APIClient.getPosterUrl() + "?lang=" + language;

                        mWebView.loadUrl(posterUrl);

                        Logger.d("MainActivity", "url : " + posterUrl);

                        // The poster record is fetched only when the server poster version differs
                        // from the local one, case ignored. Its HTML replaces playing.html.
                        if(GeneralHelper.getInstance(MainActivity.this).getPosterServerVersion().equalsIgnoreCase(GeneralHelper.getInstance(MainActivity.this).getPosterLocalVersion()) == false)
                        {


                            APIClient.posterVersion(new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                    try
                                    {

                                        String updated = response.getString("updated");
                                        String imagePath = response.getString("imagePath");
                                        String name = response.getString("name");
                                        String html = response.getString("html");
                                        String url = response.getString("url");
                                        boolean showType = response.getBoolean("showType");
                                        String version = response.getString("version");
                                        String title = response.getString("title");
                                        String subtitle = response.getString("subtitle");
                                        String startdate = response.getString("startdate");
                                        String enddate = response.getString("enddate");
                                        boolean testMode = response.getBoolean("testMode");
                                        String testStartDate = response.getString("testStartDate");
                                        String testEndDate = response.getString("testEndDate");

                                        // 여기에 html 처리 하기..
                                        try
                                        {
                                            File file = new File(mContext.getFilesDir(), "playing.html");
                                            // The old page is deleted first, so an empty html
                                            // field leaves no playing.html at all.
                                            if(file.exists())
                                            {
                                                file.delete();
                                            }

                                            if(html.length() > 0)
                                            {
                                                DownloadHelper.getInstance(MainActivity.this).writeFile(html.getBytes(), "playing.html");
                                            }


                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                        // The local poster version is updated only after a
                                        // successful fetch, so a failed fetch is retried on the
                                        // next settings download.
                                        String posterVersion = GeneralHelper.getInstance(MainActivity.this).getPosterServerVersion();
                                        GeneralHelper.getInstance(MainActivity.this).setPosterLocalVersion(posterVersion);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }


                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {


                                    if (mToast != null) mToast.cancel();
                                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                                    mToast.show();
                                }
                            });
                        }
                    }
                    else
                    {
                        // With posters off, the layout is hidden and its child views removed.
                        RelativeLayout poster_layout = findViewById(R.id.poster_layout);
                        poster_layout.setVisibility(View.GONE);
                        poster_layout.removeAllViews();
                    }


                    mFirmwareVersion = mFirmwareVersion.trim();


                    // Change {Home} UI
                    checkHomeLightModeUI();



                    // Marks the request finished. If the timer has already fired, the overlay
                    // hides now; otherwise the runnable hides it.
                    isDownloadEnd = true;
                    if(isTwoSecond)
                    {
                        LinearLayout downloadLayout = findViewById(R.id.downloadView);
                        downloadLayout.setVisibility(View.GONE);
                    }


                    // A minimumUpdate of 1 goes through checkInAppUpdate, which ends in
                    // checkAppPermissions when no update is available. Otherwise the permission
                    // guide opens when it was never agreed to or its version changed, case
                    // ignored, and permissions are checked directly when neither holds.
                    if(minimumUpdate == 1)
                    {

                        checkInAppUpdate();

                    }
                    else {
                        int permission = GeneralHelper.getInstance(MainActivity.this).getAgreeLocalPermissionGuide();
                        String serverVersion = GeneralHelper.getInstance(MainActivity.this).getServerPermissionGuideVersion();
                        String localVersion = GeneralHelper.getInstance(MainActivity.this).getLocalPermissionGuideVersion();

                        if (permission == 0 || serverVersion.equalsIgnoreCase(localVersion) == false) {
                            Intent intent = new Intent(MainActivity.this, PermissionGuideActivity.class);
                            startActivityForResult(intent, Constants.RESULT_ACTIVITY_PERMISSION_GUIDE);
                        } else {
                            checkAppPermissions();
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                // Even without settings the control data read starts. If the timer already fired,
                // the overlay hides and a toast shows now; otherwise isDownloadFail makes the
                // runnable report the failure.
                isDownloadEnd = true;
                Logger.d("MainActivity","getControlData 33 ");
                getControlData();
                if(isTwoSecond)
                {
                    LinearLayout downloadLayout = findViewById(R.id.downloadView);
                    downloadLayout.setVisibility(View.GONE);
                    if (mToast != null) mToast.cancel();
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                    mToast.show();
                }
                else
                    isDownloadFail = true;
            }

        });
    }






    /**
     * Runs after the firmware version reply. With a server version known for this model that
     * differs from the stick's, and firmware checks on, it starts the update flow; otherwise it
     * continues with normalStart. An unknown model or a server version of "" or "0.0" goes
     * straight to the control data read. The timer here is 10 s.
     */
    public void doBackgroundVersionCheck()
    {
        final LinearLayout downloadLayout = findViewById(R.id.downloadView);
        downloadLayout.setVisibility(View.VISIBLE);
        isTwoSecond = false;
        isDownloadEnd = false;

        if(mHandler!=null) mHandler.postDelayed(mDownloadCheckRunnable,10000);
        String firmwareSettingVersion = "";


        if (GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010)
        {
            firmwareSettingVersion = GeneralHelper.getInstance(this).getFirmwareV1();
        }
        else if (GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020)
        {
            firmwareSettingVersion = GeneralHelper.getInstance(this).getFirmwareV2();
        }
        else if (GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC)
        {
            firmwareSettingVersion = GeneralHelper.getInstance(this).getFirmwareBandV1();
        }

        // A version of three dotted parts, or none yet, is no number; the checks below compare
        // the texts.
        double dServerVersion = 0, dFirmwareVersion = 0;
        try {
            dServerVersion = Double.parseDouble(firmwareSettingVersion);
            dFirmwareVersion = Double.parseDouble(mFirmwareVersion);
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }

        if (firmwareSettingVersion.equalsIgnoreCase("") == false && firmwareSettingVersion.equalsIgnoreCase("0.0") == false)
        {

            // Text comparison again, so "3.10" and "3.1" differ.
            if (firmwareSettingVersion.equals(mFirmwareVersion) == false)
            {
                USE_FIRMWARE_UPDATE = GeneralHelper.getInstance(MainActivity.this).getFirmwareCheck();
                if (USE_FIRMWARE_UPDATE != 0) {
                    Log.e("MainActivity", "펌웨어버전 체크 >> 서버 :" + firmwareSettingVersion + " , 응원봉 : " + mFirmwareVersion);
                    // The download counts as finished here, since no file download follows on this
                    // path.
                    isDownloadEnd = true;
                    if (isTwoSecond) downloadLayout.setVisibility(View.GONE);
                    startFirmwareUpdate();
                }
                else
                {
                    normalStart(downloadLayout);
                }
            } else {
               normalStart(downloadLayout);
            }
        }
        else
        {
            getControlData();
        }
    }

    /**
     * Downloads seat.json unless both the file's version and the stored seat version equal the
     * server's, then does the same for animation.json. The seat task starts the control data read
     * when it ends, and without a seat download the read starts at once.
     */
    private void normalStart(final LinearLayout downloadLayout)
    {



        // New Seat File Check
        String oldSeatFileVersion = GeneralHelper.getInstance(this).getSeatFileVersion();

        Logger.d("MainActivity", "old json ver = " + oldSeatFileVersion);
        Logger.d("MainActivity", "new json ver = " + mNewSeatFileVersion);


        Logger.e("MainActivity", "Seat > 기존: " + GeneralHelper.getInstance(this).getSeatFileVersion() + " 신규: " + mNewSeatFileVersion);

        // Defaults to "0" when the file is missing or has no version.
        String localVersion = "0";
        JSONObject seatMetaData = DownloadHelper.getInstance(this).loadSkinMetaData("seat.json");
        if(seatMetaData!=null) {
            try {
                localVersion = seatMetaData.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
                localVersion = "0";
            }
        }
        // Both versions must match. Server "7" with file "7" but stored "6" still downloads, which
        // also updates the stored version.
        if(seatMetaData!=null && TextUtils.equals(localVersion, mNewSeatFileVersion) && TextUtils.equals(GeneralHelper.getInstance(this).getSeatFileVersion(), mNewSeatFileVersion)) {
            // Seat > DeviceCheck >> download cancel
            isDownloadEnd = true;
            Logger.d("MainActivity", "getControlData 22 ");
            getControlData();
            if (isTwoSecond) downloadLayout.setVisibility(View.GONE);
        }
        else
        {
            Logger.d("MainActivity","mDownloadConcertSeatsTask.execute(); 1");
            if(mDownloadConcertSeatsTask !=null && mDownloadConcertSeatsTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                // cancel(true) also interrupts the running task's thread.
                mDownloadConcertSeatsTask.cancel(true);
            }
            mDownloadConcertSeatsTask = new DownloadConcertSeatsTask();
            mDownloadConcertSeatsTask.execute();
            Logger.d("MainActivity","mDownloadConcertSeatsTask.execute(); 2");
        }

        // New Animation File Check
        String aniVersion = "0";
        JSONObject aniMetaInfo = DownloadHelper.getInstance(this).loadSkinMetaData("animation.json");
        if(aniMetaInfo!=null) {
            try {
                aniVersion = aniMetaInfo.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The animation download is skipped only when animation metadata was found and both
        // animation versions equal the server's.
        if(aniMetaInfo!=null && TextUtils.equals(aniVersion, mNewAniFileVersion) && TextUtils.equals(GeneralHelper.getInstance(this).getAniFileVersion(), mNewAniFileVersion)) {
            // Ani > DeviceCheck >> download cancel
            Logger.e("MainActivity", "기존 Ani 파일 사용!");
        }
        else
        {
            Logger.d("MainActivity","mDownloadConcertAnimationTask.execute(); 1");

            if(mDownloadConcertAniTask!=null && mDownloadConcertAniTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                mDownloadConcertAniTask.cancel(true);
            }
            mDownloadConcertAniTask = new DownloadConcertAniTask();
            mDownloadConcertAniTask.execute();
            Logger.e("MainActivity", "Ani > 기존: " + aniVersion + " 신규: " + mNewAniFileVersion);
        }
    }
    /**
     * Checks in order that a stick is connected, a network is present, concert info exists (test
     * area not 0) and firmware checks are on. Only then are the versions compared, and each failed
     * check shows its own alert, with (5) marking this path.
     */
    public void updateFirmware(){
        if(!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        if(!GeneralHelper.getInstance(this).getWhatKindOfNetwork(this)){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),getString(R.string.kSTRING_ALERT_FAILED_NETWORK),this);
            return;
        }

        if(GeneralHelper.getInstance(this).getTestAreaNumber()==0){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),getString(R.string.kSTRING_ALERT_CONCERTINFO_FAILED_H501)+"(5)",this);
            return;
        }

        // The assignment in the condition also refreshes the cached USE_FIRMWARE_UPDATE.
        if((USE_FIRMWARE_UPDATE = GeneralHelper.getInstance(this).getFirmwareCheck())!=0)
        {
            checkVersion();
        }else
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),getString(R.string.kSTRING_ALERT_FIRMWARE_RECENT),this);
    }


    /**
     * Each of these buttons sends one fixed command and only while connected; requestToothBrush2
     * takes an argument of 5.
     */
    public void doPushToothBrush1(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush1();
    }


    public void doPushToothBrush2(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush2(5);
    }

    public void doPushToothBrush3(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush3();

    }
    public void doPushToothBrush4(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush4();

    }
    public void doPushToothBrush5(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush5();

    }
    public void doPushToothBrush6(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush6();

    }
    public void doPushToothBrush7(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush7();        
    }
    
    public void doPushToothBrush8(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush8();
        
    }
    
    public void doPushToothBrush9(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush9();

    }
    public void doPushToothBrush10(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush10();

    }
    public void doPushToothBrush11(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush11();

    }
    public void doPushToothBrush12(View v){        
        if(!isConnected)
            return;


        mService.requestToothBrush12();
                
    }

    /**
     * Sends the tune in nine steps: E7 at once, then E8 to EE and finally EF, each 500 ms after
     * the one before, about 4 s in all. Each handler posts the next step only after its own step
     * has run. The connection is checked only at the start.
     */
    public void doPushMusic1(View v){
        if(!isConnected)
            return;

        mService.requestE7( music1 , 50);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        mService.requestE8(music1 , 50 );

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                mService.requestE9( music1 , 50);

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        mService.requestEA( music1 , 50 );

                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                mService.requestEB(music1, 50);

                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        mService.requestEC(music1 , 50);

                                                        new Handler().postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {

                                                                mService.requestED( music1 , 50);

                                                                new Handler().postDelayed(new Runnable() {

                                                                    @Override
                                                                    public void run() {

                                                                        mService.requestEE( music1 , 50);

                                                                        new Handler().postDelayed(new Runnable() {

                                                                            @Override
                                                                            public void run() {

                                                                                mService.requestEF();
                                                                            }
                                                                        }, 500);
                                                                    }
                                                                }, 500);
                                                            }
                                                        }, 500);
                                                    }
                                                }, 500);
                                            }
                                        }, 500);
                                    }
                                }, 500);
                            }
                        }, 500);
                    }
                }, 500);
            }
        });
    }
    /**
     * Same nine-step chain with music2 and 40 as the second argument.
     */
    public void doPushMusic2(View v){
        if(!isConnected)
            return;

        mService.requestE7( music2 , 40);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        mService.requestE8(music2 , 40 );

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                mService.requestE9( music2 , 40);

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        mService.requestEA( music2 , 40 );

                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                mService.requestEB(music2 , 40);

                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        mService.requestEC(music2  , 40);

                                                        new Handler().postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {

                                                                mService.requestED( music2  , 40);

                                                                new Handler().postDelayed(new Runnable() {

                                                                    @Override
                                                                    public void run() {

                                                                        mService.requestEE( music2  , 40);

                                                                        new Handler().postDelayed(new Runnable() {

                                                                            @Override
                                                                            public void run() {

                                                                                mService.requestEF();
                                                                            }
                                                                        }, 500);
                                                                    }
                                                                }, 500);
                                                            }
                                                        }, 500);
                                                    }
                                                }, 500);
                                            }
                                        }, 500);
                                    }
                                }, 500);
                            }
                        }, 500);
                    }
                }, 500);
            }
        });
    }
    /**
     * Same nine-step chain with music3 and 25 as the second argument.
     */
    public void doPushMusic3(View v){

        if(!isConnected)
            return;

        mService.requestE7( music3   , 25);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        mService.requestE8(music3  , 25 );

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                mService.requestE9( music3  , 25);

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        mService.requestEA( music3  , 25 );

                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                mService.requestEB(music3  , 25);

                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        mService.requestEC(music3   , 25);

                                                        new Handler().postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {

                                                                mService.requestED( music3   , 25);

                                                                new Handler().postDelayed(new Runnable() {

                                                                    @Override
                                                                    public void run() {

                                                                        mService.requestEE( music3   , 25);

                                                                        new Handler().postDelayed(new Runnable() {

                                                                            @Override
                                                                            public void run() {

                                                                                mService.requestEF();
                                                                            }
                                                                        }, 500);
                                                                    }
                                                                }, 500);
                                                            }
                                                        }, 500);
                                                    }
                                                }, 500);
                                            }
                                        }, 500);
                                    }
                                }, 500);
                            }
                        }, 500);
                    }
                }, 500);
            }
        });

    }


    /**
     * Sends only the final EF step, without uploading a tune first.
     */
    public void doPlayMusic(View v){
        if(!isConnected)
            return;

        mService.requestEF();
    }

    /**
     * The group name picks either a fixed RGB colour with brightness 10 or the group's preset
     * colour with brightness 10; any other group gets colour index 0.
     */
    public void onClickLedOn(View v)
    {
        String kpopGroupName = GeneralHelper.getInstance(this).getKPOPGroupName();
        if(kpopGroupName.equalsIgnoreCase("ikon")){
            mService.requestRGBNew(255, 0, 0);
            mService.requestBrightnessNew(10);
        }else if(kpopGroupName.equalsIgnoreCase("twice")){
            mService.requestTwiceColor();
            mService.requestBrightnessNew(10);
        }else if(kpopGroupName.equalsIgnoreCase("god")){
            mService.requestRGBNew(0, 255, 255);
            mService.requestBrightnessNew(10);

        }else{
            mService.requestColorNew(0);

        }
    }

    public void onClickLedOff(View v)
    {
        mService.requestLedOffNew();
    }


    /**
     * The mode buttons below send the mode with the speed from the speed slider.
     */
    public void onClickParty(View v)
    {
        mService.requestPartyNew(mSpeed);
    }


    public void onClickTherapy(View v)
    {
        mService.requestTherapyNew(mSpeed);
    }

    public void onClickCandle(View v)
    {
        mService.requestCandleNew(mSpeed);
    }

    public void onClickTwoColor(View v)
    {
        mService.requestTwoColorNew(mSpeed);

    }

    public void onClickRainbow(View v)
    {
        mService.requestRainbowNew(mSpeed);
    }

    /**
     * Two group names send the preset colour followed by rotation with 0x02 and 5, a third sends
     * its own rotation, and other groups send nothing.
     */
    public void onClickRotation(View v){

        if( GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("twice")){
            mService.requestTwiceColor();
            mService.requestRotationNew(0x02, 5);

        }else if( GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("zb1")){


            mService.requestTwiceColor();
            mService.requestRotationNew(0x02, 5);
        }
        else if( GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("DAY6") ){
            mService.requestDay6Rotation(5, 5, 2);
        }
    }

    /**
     * Opens the packet test screen, like showPacketTest.
     */
    public void onClickPacket(View v)
    {
        Log.e("MainActivity","cmd > 패킷을 보내보자");
        Intent intent = new Intent(this, PacketTestActivity.class);
        startActivity(intent);
    }

    
    /**
     * The RGB buttons send the slider colour and speed with E1 to E4, or E6 for RGBON, only while
     * connected.
     */
    public void onClickRGBSM1(View v){

        if(!isConnected)
            return;

        mService.requestE1(mRed, mGreen, mBlue, mSpeed);
    }

    public void onClickRGBSM2(View v){

        if(!isConnected)
            return;

        mService.requestE2(mRed, mGreen, mBlue, mSpeed);
    }

    public void onClickRGBSM3(View v){


        if(!isConnected)
            return;

        mService.requestE3(mRed, mGreen, mBlue, mSpeed);

    }

    public void onClickRGBSM4(View v){

        if(!isConnected)
            return;

        mService.requestE4(mRed, mGreen, mBlue, mSpeed);
    }

    public void onClickRGBON(View v){

        if(!isConnected)
            return;

        mService.requestE6(mRed, mGreen, mBlue, mSpeed);
    }

    public void doLedOff(View v) {

        if(!isConnected)
            return;

        mService.requestLedOffNew();
    }


    public void doLedOn(View v) {

        if(!isConnected)
            return;

        mService.requestLedOnNew();

    }

    public void doParty(View v) {

        if(!isConnected)
            return;

        mService.requestPartyNew(mSpeed);

    }

    /**
     * These level variants take the value from AWS IoT messages instead of mSpeed.
     */
    public void doPartyNew(int level) {

        if(!isConnected)
            return;

        mService.requestPartyNew(level);

    }

    public void doTherapy(View v) {

        if(!isConnected)
            return;

        mService.requestTherapyNew(mSpeed);

    }

    public void doTherapyNew(int level) {

        if(!isConnected)
            return;

        mService.requestTherapyNew(level);

    }

    public void doTwoColor(View v) {

        if(!isConnected)
            return;

        mService.requestTwoColorNew(mSpeed);
    }

    public void doTwoColorNew(int level) {

        if(!isConnected)
            return;

        mService.requestTwoColorNew(level);
    }

    public void doCandle(View v) {
        if(!isConnected)
            return;

        mService.requestCandleNew(mSpeed);
    }

    public void doCandleNew(int level) {
        if(!isConnected)
            return;

        mService.requestCandleNew(level);
    }

    public void doRainbow(View v) {

        if(!isConnected)
            return;

        mService.requestRainbowNew(mSpeed);
    }

    public void doRainbowNew(int level) {

        if(!isConnected)
            return;

        mService.requestRainbowNew(level);
    }


    public void doRainbow1(View v) {

        if(!isConnected)
            return;

        mService.requestRainbow1();
    }

    public void doRainbow2(View v) {

        if(!isConnected)
            return;

        mService.requestRainbow2();
    }

    /**
     * Sends the slider colour without a speed.
     */
    public void doRGB(View v) {

        if(!isConnected)
            return;

        mService.requestRGB(mRed, mGreen, mBlue);
    }

    /**
     * Clears the version-check flag, runs the BLE registration step and refreshes the menu and
     * skins.
     */
    private void prcessRegistBLEandRefreshUI(){
        mIsDoingAppVersionCheck = false;

        registBLEService();

        refreshMainUI();
    }


    /**
     * Rebuilds the menu, starts both skin metadata downloads and reapplies the skin. refreshSkin
     * uses what is stored now and does not wait for those downloads.
     */
    private void refreshMainUI(){

        updateLeftListView();

        downloadMainImage();

        downloadMemberSkinMetaData();

        refreshSkin();
    }


    /**
     * The market scheme opens this package's store page.
     */
    private void goMarket(){
        Intent goMarket = new Intent(Intent.ACTION_VIEW);
        goMarket.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(goMarket);
    }

    /**
     * Update opens the store page, and No continues as if no update were needed.
     */
    private void showAppUpdateDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.kSTRING_ALERT_APP_UPDATE)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_APP_UPDATE_CONFIRM),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    goMarket();
                }
            })

            .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    prcessRegistBLEandRefreshUI();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirms, then opens the updater for the connected model. The V1 and V2 screens get the
     * file, path and both versions. The NORDIC model first shows a press-the-button notice, then
     * switches the stick to DFU mode and opens DfuActivity 1 s later; other models get nothing.
     */
    private void showFirmwareUpdateDialog(Object object){

        FirmwareInfo firmwareInfo = (FirmwareInfo)object;
        final String name = firmwareInfo.name;
        final String path = firmwareInfo.path;
        this.mFirmwareFileName = firmwareInfo.name;
        this.mFirmwareFilePath = firmwareInfo.path;
        Logger.d("MainActivity", "call showFirmwareUpdateDialog1");

        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_NEED),
                this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d("MainActivity", "call showFirmwareUpdateDialog2");
                        if( GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010 ) { // firmware v1
                            Intent intent = new Intent(MainActivity.this, FirmwareV1UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", false);
                            startActivity(intent);

                        }else if( GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020 ) { // firmware v2
                            Intent intent = new Intent(MainActivity.this, FirmwareV2UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", false);
                            startActivity(intent);

                        } else if ( GeneralHelper.getInstance(MainActivity.this).connectedModelName ==  GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                            showAlertView(getString(R.string.kSTRING_ALERT_FIRMWARE_PRESS_BUTTON), getString(R.string.kSTRING_ALERT_FIRMWARE_IF_NOT_PRESS_BUTTON), MainActivity.this,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // The address is read before the DFU mode command and
                                            // reused in the delayed intent.
                                            final String address = mService.getDevice().getAddress();
                                            mService.requestChangeDfuMode("@dfu");

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Waits 1 s between the DFU mode command and
                                                    // starting DfuActivity.
                                                    new Handler().postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(MainActivity.this, DfuActivity.class);
                                                            intent.putExtra("device", mService.getDevice());
                                                            intent.putExtra("EXTRA_DEVICE_ADDRESS", address);
                                                            intent.putExtra("EXTRA_DEVICE_NAME", mService.getDevice().getName());
                                                            intent.putExtra("EXTRA_FILE_TYPE", 0);
                                                            intent.putExtra("EXTRA_FILE_PATH", path);
                                                            // The init file extra is added only when this
                                                            // activity's own intent carries one, and it is given
                                                            // the same path.
                                                            if (getIntent().hasExtra("EXTRA_INIT_FILE_PATH"))
                                                                intent.putExtra("EXTRA_INIT_FILE_PATH", path);
                                                            intent.putExtra("EXTRA_KEEP_BOND", false);
                                                            intent.putExtra("EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU", true);

                                                            // firmware version info
                                                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                                                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                                                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                                                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                                                            intent.putExtra("", false);

                                                            startActivity(intent);

                                                        }
                                                    }, 1000);
                                                }});


                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public void callToJavaScript(String message) {
        mWebView.loadUrl("javascript:changeState('"+message+"')");
    }

    @Override
    public void onCallFromJavaScript(String message) {

        Logger.d("kang", message);

        if (message.equalsIgnoreCase("enter-concert")) {

            //check connected or not.
            if (isConnected == false) {
                //check for last connected device
                if (GeneralHelper.from(this).getLastDevice() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    checkPermission();
                                }
                            })
                            .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    checkPermission();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    checkPermission();
                }
            } else {
                startAwsIot();
                loadPlayingPage();
            }

        } else if (message.equalsIgnoreCase("exit-concert")) {
            disconnectAwsIotAndGoFirstPage();
        } else if (message.equalsIgnoreCase("enter-test-concert")) {

            APIClient.posterVersion(new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        String currentSkinInfo = "main_skin_version.json";

                        DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData(currentSkinInfo);

                        // all fields are read so that a missing one aborts the handler
                        String serverVersion = response.getString("updated");
                        String imagePath = response.getString("imagePath");
                        String name = response.getString("name");
                        String html = response.getString("html");
                        String url = response.getString("url");
                        Boolean showType = response.getBoolean("showType");
                        String version = response.getString("version");
                        String title = response.getString("title");
                        String subtitle = response.getString("subtitle");
                        String startdate = response.getString("startdate");
                        String enddate = response.getString("enddate");


                        Boolean testMode = response.getBoolean("testMode");
                        String testStartDate = response.getString("testStartDate");
                        String testEndDate = response.getString("testEndDate");

                        try {


                            // With test mode off, confirming reloads the poster page in the
                            // current language.
                            if (testMode == false) {

                                //test mode is ended.
                                showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_TEST_END), MainActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger.d("MainActivity", "confirm  test mode ended");

                                        String language = GeneralHelper.getInstance(mContext).getLanguage();
                                        mWebView.loadUrl(APIClient.getPosterUrl()+"?lang="+language);
                                    }
                                });

                            } else {

                                //check connected or not.
                                if (isConnected == false) {
                                    //check for last connected device

                                    if (GeneralHelper.from(MainActivity.this).getLastDevice() != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);

                                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                                        builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        checkPermission();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        checkPermission();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        checkPermission();
                                    }
                                } else {
                                    startAwsIot();
                                    loadPlayingPage();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }



                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                    mToast.show();
                }
            });


        } else if (message.equalsIgnoreCase("exit-test-concert")) {

            disconnectAwsIotAndGoFirstPage();

        } else if (message.equalsIgnoreCase("goto-firstpage")) {
            disconnectAwsIotAndGoFirstPage();
            return;
        }

    }

    /**
     * Loads the playing.html that downloadServerSetting wrote into the files directory.
     */
    public void loadPlayingPage() {

        mWebView.loadUrl("file://" + new File(getFilesDir(), "playing.html").getPath());

    }

    /**
     * Reads the bundled page line by line without its line breaks, so the lines are joined.
     * Returns null on an IOException.
     */
    private String getPlayingHtmlSourceFromAsset() {
        StringBuilder buf = new StringBuilder();
        AssetManager manager = getAssets();
        InputStream json;
        try {
            json = manager.open("playing.html");
            if (json != null) {
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(json));
                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }

                return buf.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The asset base address lets relative links in the page resolve to bundled assets. A missing
     * page shows a toast instead.
     */
    private void loadHtmlPage() {

        String source = getPlayingHtmlSourceFromAsset();

        if(source != null) {

            mWebView.loadDataWithBaseURL("file:///android_asset/", source, "text/html", "UTF-8", null);
        }
        else {
            Toast.makeText(MainActivity.this, "html이 없습니다" , Toast.LENGTH_LONG).show();
        }

    }



    /**
     * True whenever an active network is reported; its type and connection state are not checked.
     */
    public static Boolean getWhatKindOfNetwork(Context context) {

        Boolean isNetwork=false;
        ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();

        if(networkInfo!= null)
        {
            isNetwork=true;
        }
        else isNetwork=false;

        return isNetwork;

    }

    private void startAwsIot() {

        if(getWhatKindOfNetwork(this) == false){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), this);

            return;
        }

        // Ends any previous session first, which also reloads the poster page. Callers then load
        // playing.html over it.
        disconnectAwsIot();

        iot_handler = new AWSIOTHandler(new AWSIOTEventCallback() {
            @Override
            public void onEvent(String response) {

                Logger.d("MainActivity", " AWS : " + response);

                // Commands that arrive before the firmware reply has set isConnectedFully only
                // show a disconnected toast.
                if (isConnectedFully == false) {

                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_CONTROL_DISCONNECTED), Toast.LENGTH_SHORT);
                    mToast.show();

                    return;
                }

                // messages are colon-separated: command[:arg...]
                String[] splitParts = response.split(":");

                // An empty part, as in "color::3" or ":3", rejects the whole message. Java's split
                // drops trailing empty parts, so "party:" is read as "party".
                for(int i = 0; i < splitParts.length; i++){
                    if(splitParts[i].length()==0 ){
                        Logger.d("MainActivity","aws > 잘못된 메시지가 수신되었습니다.");
                        return;
                    }
                }

                // arguments after the command are numeric
                for(int i = 1; i < splitParts.length; i++){
                    try {
                        // Every part after the first must parse as an int: "bright:x" is dropped,
                        // "bright:7" passes.
                        Integer.parseInt(splitParts[i]);
                    } catch (NumberFormatException e) {
                        Logger.d("MainActivity","aws > 잘못된 메시지가 수신되었습니다.");
                        return;
                    }
                }

                // A single part names a mode. Unknown names are ignored, and a message of 3, 5 or
                // more than 6 parts is ignored as well.
                if(splitParts.length==1) {

                    if (response.equalsIgnoreCase("turn on")) {
                        callToJavaScript( "turn on");
                        doLedOn(null);
                    }
                    else if (response.equalsIgnoreCase("turn off")) {
                        callToJavaScript( "turn off");
                        doLedOff(null);
                    }
                    else if (response.equalsIgnoreCase("party")) {
                        callToJavaScript( "turn on");
                        doParty(null);
                    }
                    else if (response.equalsIgnoreCase("twocolor")) {
                        callToJavaScript( "turn on");
                        doTwoColor(null);
                    }
                    else if (response.equalsIgnoreCase("candle")) {
                        callToJavaScript( "turn on");
                        doCandle(null);
                    }
                    else if (response.equalsIgnoreCase("colory")) {
                        callToJavaScript( "turn on");
                        doTherapy(null);
                    }
                    else if (response.equalsIgnoreCase("rainbow")) {
                        callToJavaScript( "turn on");
                        doRainbow(null);
                    }

                } else if(splitParts.length==2) {

                    // Two parts are a command and a level. "bright:7" calls
                    // requestBrightnessNew(7), and "party:3" calls doPartyNew(3).
                    callToJavaScript( "turn on");

                    if (splitParts[0].equalsIgnoreCase("color")) {
                        int colorIdx = Integer.parseInt(splitParts[1]);
                        mService.requestColor(colorIdx);
                    }
                    else if (splitParts[0].equalsIgnoreCase("bright")) {
                        int brightIdx = Integer.parseInt(splitParts[1]);
                        mService.requestBrightnessNew(brightIdx);
                    }
                    else if(splitParts[0].equalsIgnoreCase("party")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doPartyNew(cmdType);
                    }
                    else if(splitParts[0].equalsIgnoreCase("colory")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doTherapyNew(cmdType);
                    }
                    else if(splitParts[0].equalsIgnoreCase("candle")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doCandleNew(cmdType);
                    }
                    else if(splitParts[0].equalsIgnoreCase("twocolor")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doTwoColorNew(cmdType);
                    }
                    else if(splitParts[0].equalsIgnoreCase("rainbow")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doRainbowNew(cmdType);
                    }

                } else if(splitParts.length==4){

                    // rgb:r:g:b sends E6 with level 1; for example "rgb:255:0:0" sends red.
                    callToJavaScript( "turn on");

                    if (splitParts[0].equalsIgnoreCase("rgb")) {
                        int r = Integer.parseInt(splitParts[1]);
                        int g = Integer.parseInt(splitParts[2]);
                        int b = Integer.parseInt(splitParts[3]);
                        int level = 1;

                        mService.requestE6(r,g,b,level);
                    }

                } else if(splitParts.length==6){

                    callToJavaScript( "turn on");

                    // rgbsm:r:g:b:level:type picks E1 to E4 for types 1 to 4 and E6 for any other
                    // type.
                    if(splitParts[0].equalsIgnoreCase("rgbsm")){
                        int r = Integer.parseInt(splitParts[1]);
                        int g = Integer.parseInt(splitParts[2]);
                        int b = Integer.parseInt(splitParts[3]);
                        int level =Integer.parseInt(splitParts[4]);
                        int sendType = Integer.parseInt(splitParts[5]);

                        if(sendType==1) mService.requestE1(r,g,b,level);
                        else if(sendType==2) mService.requestE2(r,g,b,level);
                        else if(sendType==3) mService.requestE3(r,g,b,level);
                        else if(sendType==4) mService.requestE4(r,g,b,level);
                        else mService.requestE6(r,g,b,level);
                    }

                }
            }
        });

        iot_handler.startIoT(this);
    }

    /**
     * Ends the MQTT session and clears the handler, then shows the poster page in the app
     * language. disconnectAwsIotAndGoFirstPage below does the same.
     */
    public void disconnectAwsIot() {

        if (iot_handler != null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }

        if (mWebView != null) {
            String language = GeneralHelper.getInstance(mContext).getLanguage();
            mWebView.loadUrl(APIClient.getPosterUrl()+"?lang="+language);
        }

    }

    public void disconnectAwsIotAndGoFirstPage() {
        if (iot_handler != null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }

        if (mWebView != null) {
            String language = GeneralHelper.getInstance(mContext).getLanguage();
            mWebView.loadUrl(APIClient.getPosterUrl()+"?lang="+language);
        }
    }

    /**
     * Like showFirmwareUpdateDialog, but asks about initialising and sends true instead of false
     * to the updater. Here the NORDIC model also uses FirmwareV2UpdateActivity rather than DFU.
     */
    private void showFirmwareInitializeUpdateDialog(Object data) {

        FirmwareInfo info = (FirmwareInfo)data;

        final String name = info.name;
        final String path = info.path;

        mFirmwareFileName = info.name;
        mFirmwareFilePath = info.path;

        Logger.d("MainActivity", "call showFirmwareUpdateDialog1");

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);

        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
        builder.setMessage(getString(R.string.kSTRING_ALERT_FIRMWARE_INIT))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010) {
                            Intent intent = new Intent(MainActivity.this, FirmwareV1UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", true);
                            startActivity(intent);
                        }
                        else if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020) {
                            Intent intent = new Intent(MainActivity.this, FirmwareV2UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", true);
                            startActivity(intent);
                        }
                        else if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                            Intent intent = new Intent(MainActivity.this, FirmwareV2UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", true);
                            startActivity(intent);
                        }

                    }
                })
                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    protected void handleMessageFromService(Message msg) {
        StringBuilder builder = new StringBuilder("Handle a message from BLE service: UNKNOWN MESSAGE: ");
        Log.e("MainActivity", "msg.what : "+Integer.toHexString(msg.what));
        switch (msg.what) {
            case OtauBleService.MessageType.CONNECTION_STATE_HAS_CHANGED:
                int state = (int)msg.obj;
                onConnectionStateHasChanged(state);
                break;

            case OtauBleService.MessageType.GAIA_SUPPORT: {
                int value = (int) msg.obj;
            }
            break;

            case OtauBleService.MessageType.UPGRADE_SUPPORT: {
                int value = (int) msg.obj;
            }
            break;

            case OtauBleService.MessageType.UPGRADE_FINISHED:
                break;

            case OtauBleService.MessageType.UPGRADE_REQUEST_CONFIRMATION: {
                int value = (int) msg.obj;
            }
            break;

            case OtauBleService.MessageType.UPGRADE_STEP_HAS_CHANGED:
                ResumePoints.getLabel((int) msg.obj);
                break;

            case OtauBleService.MessageType.UPGRADE_ERROR:
                UpgradeError upgradeError = (UpgradeError) msg.obj;
                break;

            case OtauBleService.MessageType.UPGRADE_UPLOAD_PROGRESS:
                UploadProgress progressData = (UploadProgress) msg.obj;
                break;

            case OtauBleService.MessageType.DEVICE_BOND_STATE_HAS_CHANGED: {
                int value = (int) msg.obj;
            }
            break;

            case OtauBleService.MessageType.RWCP_SUPPORTED: {
                boolean flag = (boolean) msg.obj;
            }
            break;

            case OtauBleService.MessageType.RWCP_ENABLED: {
                boolean flag = (boolean) msg.obj;
            }
            break;

            case OtauBleService.MessageType.MTU_SUPPORTED: {
                boolean flag = (boolean) msg.obj;
            }
            break;

            case OtauBleService.MessageType.TRANSFER_FAILED:
                break;

            case OtauBleService.MessageType.MTU_UPDATED: {
                int value = (int) msg.obj;
            }
            break;

            case OtauBleService.MessageType.LIGHTSTICK_1010_SUPPORT:
                Logger.d("", "LIGHT STICK 1010 SUPPORTED");
                break;

            case OtauBleService.MessageType.LIGHTSTICK_1020_SUPPORT:
                Logger.d("", "LIGHT STICK 1020 SUPPORTED");
                break;

            case OtauBleService.MessageType.LIGHTSTICK_BAND_SUPPORT:
                Logger.d("", "LIGHT STICK BAND SUPPORTED");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_Firmware21:
            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB7:
                break;

            case OtauBleService.MessageType.LightStickControlCommand_ActivationCheckA0:
                Logger.d("MainActivity", "recv A0");
                byte [] recvA0 = (byte[]) msg.obj;
                if (recvA0 == null) {
                    break;
                }
                StringBuilder sA0 = new StringBuilder(recvA0.length);
                for (byte byteChar : recvA0) {
                    sA0.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > A0 문자열 : " + sA0);
                // Compare the device's activation byte with the stored activation setting.
                final int activationSettingValue = GeneralHelper.getInstance(this).getActivationDeviceSetting();
                // Byte 8 is a signed Java byte, so values from 0x80 up read as −128 to −1 before
                // being compared with the stored int.
                int activationValue = recvA0[8];
                if (activationSettingValue == activationValue) {
                    Log.e("MainActivity", "Main > 인증성공 :" + activationSettingValue + "," + activationValue);
                    // Success and failure both continue with checkSeatAndControlInfo; failure
                    // shows an alert first.
                    checkSeatAndControlInfo();

                } else {
                    Log.e("MainActivity", "Main > 인증실패 :" + activationSettingValue + "," + activationValue);
                    AlertDialogHelper.showAlertDialog(MainActivity.this, getString(R.string.kSTRING_COMMON_ERROR), getString(R.string.kSTRING_ALERT_AUTH_FAIL_H555), getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkSeatAndControlInfo();
                        }
                    });

                }
                break;

            case OtauBleService.MessageType.LightStickControlCommand_TurnOnColorForPinCode15:
            case OtauBleService.MessageType.LightStickControlCommand_TurnOnColorForPinCodeA5:
                Logger.d("MainActivity", "recv A5");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_PincodeAD:
                Logger.d("MainActivity", "recv AD");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_Firmware18:
            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB4:
                Logger.d("MainActivity", "recv B4");
                byte [] recvB4 = (byte[]) msg.obj;
                if (recvB4 == null) {
                    break;
                }
                StringBuilder sb4 = new StringBuilder(recvB4.length);
                for (byte byteChar : recvB4) {
                    sb4.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "B4 문자열 : "+sb4);
                // Splitting the hex text on spaces makes sFirmwareStr[3] byte 3 and
                // sFirmwareStr[4] byte 4.
                String sFirmwareByte = new String(sb4);
                String[] sFirmwareStr = sFirmwareByte.split(" ");
                // The version is the low hex digit of byte 3, a dot, then byte 4 in decimal: bytes
                // 0x02 and 0x0C give "2.12".
                mFirmwareVersion = Integer.parseInt(String.valueOf(sFirmwareStr[3].charAt(1)).trim(), 16)+"."
                        +(Integer.parseInt(String.valueOf(sFirmwareStr[4].charAt(0)), 16)*16+Integer.parseInt(String.valueOf(sFirmwareStr[4].charAt(1)), 16));
                // Marks the connection fully ready, stores the version for other screens and
                // starts the server version check.
                isConnectedFully = true;
                GeneralHelper.getInstance(this).setDeviceFirmwareVersion(mFirmwareVersion);

                ConnectionManager.getInstance().setConnectionState(4L);
                doBackgroundVersionCheck();
                break;

            case OtauBleService.MessageType.LightStickControlCommand_Battery16:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_Response17:
            case OtauBleService.MessageType.LightStickControlCommand_BatteryB2:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_ResponseB3:
                Logger.d("MainActivity", "mainactivity > recv B2");
                byte [] recvB2 = (byte[]) msg.obj;
                if (recvB2 == null) {
                    break;
                }
                StringBuilder sb2 = new StringBuilder(recvB2.length);
                for (byte byteChar : recvB2) {
                    sb2.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "B2 문자열 : "+sb2);
                String ss = new String(sb2);
                String[] stringsB2 = ss.split(" ");
                // Byte 3 is the raw battery value, which a model-specific helper maps to a
                // percentage.
                int battery = Integer.parseInt(stringsB2[3], 16);

                int percent;
                if(GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                    percent = GeneralHelper.getInstance(this).getNordicPercentValue(battery);
                } else {
                    percent = GeneralHelper.getInstance(this).getPercentValue(battery);
                }

                // The stored check type decides what follows: the protocol type asks for the
                // firmware version, the menu type shows the level, and the place and firmware
                // types continue to doPlace or doFirmware for NORDIC sticks, warning first at or
                // below BATTERY_LOW_VALUE.
                if (GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol)) {
                    addGetFirmwareVersion();
                } else if (GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu)) {
                    findViewById(R.id.downloadView).setVisibility(View.GONE);
                    if(GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                        // NORDIC levels: above 60 up to 100 is high, above 30 up to 60 is middle,
                        // and anything else, including over 100, is low. For example 45 shows
                        // middle.
                        if (60 < percent && percent <= 100) {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_BATTERY_HIGH), this);
                        } else if (30 < percent && 60 >= percent) {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_BATTERY_MIDDLE), this);
                        } else {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_BATTERY_LOW), this);
                        }
                    } else {
                        showAlertView(getString(R.string.kSTRING_ALERT_BATTERY_PREFIX)+percent+getString(R.string.kSTRING_ALERT_BATTERY_SUFFIX), getString(R.string.kSTRING_ALERT_BATTERY_INFO), this);
                    }
                } else if (GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu_Place)) {
                    Logger.d("MainActivity", "BatteryCheckType_Menu_Place 호출 :"+percent);
                    if(GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                        if(percent<= Constants.BATTERY_LOW_VALUE) {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_BATTERY_WARNING), this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    doPlace();
                                }
                            });
                        } else {
                            doPlace();
                        }
                    } else {
                        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), "only support nordic", this);
                    }

                } else if (GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu_Firmware)) {
                    Logger.d("MainActivity", "BatteryCheckType_Menu_Firmware 호출 :"+percent);
                    if(GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                        if(percent<= Constants.BATTERY_LOW_VALUE) {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_BATTERY_WARNING), this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    doFirmware(null);
                                }
                            });
                        } else {
                            doFirmware(null);
                        }
                    } else {
                        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), "only support nordic", this);
                    }
                }
                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetSeatC3:
                Logger.d("MainActivity", "recv get seat");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_SetControlC5:
                Logger.d("MainActivity", "recv C5");
                byte [] recvC5 = (byte[]) msg.obj;
                if (recvC5 == null) {
                    break;
                }
                StringBuilder sc5 = new StringBuilder(recvC5.length);
                for (byte byteChar : recvC5) {
                    sc5.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > C5 문자열 : " + sc5);
                // The decimal values of byte 4 up to the second-to-last byte are joined with
                // commas, dropping the first four bytes and the last. Hex "AA 01 02 03 0A 0B FF"
                // gives "10,11".
                String[] splitStr1 = sc5.toString().split(" ");
                StringBuffer sb1 = new StringBuffer();

                for (int i = 4; splitStr1.length - 1 > i; i++) {
                    sb1.append(
                            Integer.parseInt(String.valueOf(splitStr1[i]), 16));
                    if (splitStr1.length - 2 > i) {
                        sb1.append(",");
                    }
                }

                // The C5 reply replaces the collected data, starting the write chain's record.
                mInteractiveData = sb1.toString();

                // Only the two write states continue to C7.
                if (mC5state == C5_STATE_NEW_JSON_SEAT || mC5state == C5_STATE_DATE_CHECK) {
                    setControlDataZeroC7();
                }
                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetControlC6:
                Logger.d("MainActivity", "recv C6");
                byte [] recvC6 = (byte[]) msg.obj;
                if (recvC6 == null) {
                    break;
                }
                StringBuilder sc6 = new StringBuilder(recvC6.length);
                for (byte byteChar : recvC6) {
                    sc6.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > C6 문자열 : " + sc6);
                String[] splitStr = sc6.toString().split(" ");
                StringBuffer sb = new StringBuffer();

                for (int i = 4; splitStr.length - 1 > i; i++) {
                    sb.append(
                            Integer.parseInt(String.valueOf(splitStr[i]), 16));
                    if (splitStr.length - 2 > i) {
                        sb.append(",");
                    }
                }

                mInteractiveData = sb.toString();

                Logger.d("data_c6", "" + mInteractiveData);
                // The read chain continues with C8.
                getControlDataC8();
                break;

            case OtauBleService.MessageType.LightStickControlCommand_SetControlC7:
                Logger.d("MainActivity", "recv C7");
                byte [] recvC7 = (byte[]) msg.obj;
                if (recvC7 == null) {
                    break;
                }
                StringBuilder sc7 = new StringBuilder(recvC7.length);
                for (byte byteChar : recvC7) {
                    sc7.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > C7 문자열 : " + sc7);
                String[] strC7 = sc7.toString().split(" ");
                StringBuffer sbc7 = new StringBuffer();

                for (int i = 4; strC7.length - 1 > i; i++) {
                    sbc7.append(
                            Integer.parseInt(String.valueOf(strC7[i]), 16));
                    if (strC7.length - 2 > i) {
                        sbc7.append(",");
                    }
                }

                mInteractiveData = mInteractiveData + "," + sbc7.toString();

                Logger.d("MainActivity", "data_c7"+recvC7);
                if (mC5state == C5_STATE_NEW_JSON_SEAT || mC5state == C5_STATE_DATE_CHECK) {
                    // Only the two write states continue to C9.
                    setControlDataZeroC9();
                }
                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetControlC8:
                Logger.d("MainActivity", "recv C8");
                byte [] recvC8 = (byte[]) msg.obj;
                if (recvC8 == null) {
                    break;
                }
                StringBuilder sc8 = new StringBuilder(recvC8.length);
                for (byte byteChar : recvC8) {
                    sc8.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > C8 문자열 : " + sc8);
                String[] strC8 = sc8.toString().split(" ");
                StringBuffer sbc8 = new StringBuffer();

                for (int i = 4; strC8.length - 1 > i; i++) {
                    sbc8.append(
                            Integer.parseInt(String.valueOf(strC8[i]), 16));
                    if (strC8.length - 2 > i) {
                        sbc8.append(",");
                    }
                }

                mInteractiveData = mInteractiveData + "," + sbc8.toString();

                Logger.d("MainActivity", "data_c8"+recvC8);
                getControlDataCA();
                break;

            case OtauBleService.MessageType.LightStickControlCommand_SetControlC9:
                Logger.d("MainActivity", "recv C9");
                byte [] recvC9 = (byte[]) msg.obj;
                if (recvC9 == null) {
                    break;
                }

                StringBuilder sc9 = new StringBuilder(recvC9.length);
                for (byte byteChar : recvC9) {
                    sc9.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > C9 문자열 : " + sc9);
                String[] strC9 = sc9.toString().split(" ");
                StringBuffer sbC9 = new StringBuffer();

                for (int i = 4; strC9.length - 1 > i; i++) {
                    sbC9.append(
                            Integer.parseInt(String.valueOf(strC9[i]), 16));
                    if (strC9.length - 2 > i) {
                        sbC9.append(",");
                    }
                }
                mInteractiveData = mInteractiveData + "," + sbC9.toString();

                LinearLayout downloadView = findViewById(R.id.downloadView);
                downloadView.setVisibility(View.GONE);

                String strCheckSum = strC9[0];

                // The stored concert data is reset to an empty object once the write chain ends.
                GeneralHelper.getInstance(this).setConcertAllData(new StadiumActivity.ConcertAllData());

                if (mC5state == C5_STATE_DATE_CHECK) {
                    AlertDialog.Builder dialog;
                    dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    dialog.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    dialog.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_DEFAULT_WRITE_SUCCESS))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            checkFinished();
                                        }
                                    });

                    AlertDialog alert = dialog.create();
                    alert.show();
                }

                if (mC5state == C5_STATE_NEW_JSON_SEAT) {
                    AlertDialog.Builder dialog;
                    dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                    dialog.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    dialog.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_NEW_JSON_SUCCESS))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            checkFinished();
                                        }
                                    });

                    AlertDialog alert = dialog.create();
                    alert.show();
                }
                // Resetting the state stops later C5 or C7 replies from continuing a finished
                // chain.
                mC5state = C5_STATE_NONE;
                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetControlCA:
                Logger.d("MainActivity", "recv CA");
                byte [] recvCA = (byte[]) msg.obj;
                if (recvCA == null) {
                    break;
                }
                StringBuilder cA = new StringBuilder(recvCA.length);
                for (byte byteChar : recvCA) {
                    cA.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > CA 문자열 : " + cA);
                String[] strCA = cA.toString().split(" ");
                StringBuffer sbCA = new StringBuffer();

                for (int i = 4; strCA.length - 1 > i; i++) {
                    sbCA.append(
                            Integer.parseInt(String.valueOf(strCA[i]), 16));
                    if (strCA.length - 2 > i) {
                        sbCA.append(",");
                    }
                }

                mInteractiveData = mInteractiveData + "," + sbCA.toString();

                Logger.d("MainActivity", "data_ca"+recvCA);


                Logger.e("MainActivity", "mFirmwareVersion :"+mFirmwareVersion);
                // Firmware below 3.0 ends the read chain at CA, while 3.0 and above also read CE.
                if(Double.parseDouble(mFirmwareVersion) < 3.0){
                    GeneralHelper generalHelper = GeneralHelper.getInstance(this);
                    StadiumActivity.ConcertAllData mConcertAllData = generalHelper.getConcertAllData();
                    generalHelper.saveControlStringDeviceSetting(mInteractiveData);
                    Logger.d("MainActivity", "ACTION_REQUEST_INTERACTIVE_DATA mInteractiveData = " + mInteractiveData);
                    Logger.d("MainActivity", "ACTION_REQUEST_INTERACTIVE_DATA mConcertAllData.getControlData() = " + mConcertAllData.getControlData());
                    if (generalHelper.getActivationCheck()) {
                        checkActivation();
                    } else {
                        checkSeatAndControlInfo();
                    }
                } else {
                    getControlDataCE();
                }

                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetControlCE:
                // The overlay is hidden even when the reply carries no data.
                LinearLayout downloadViewC = findViewById(R.id.downloadView);
                downloadViewC.setVisibility(View.GONE);
                byte [] recvCC = (byte[]) msg.obj;
                if (recvCC == null) {
                    break;
                }
                Logger.d("MainActivity","연출번호 CC요청 성공: "+recvCC.toString());
                StringBuilder cC = new StringBuilder(recvCC.length);
                for (byte byteChar : recvCC) {
                    cC.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > CC 문자열 : " + cC);
                String[] strCC = cC.toString().split(" ");
                StringBuffer sbCC = new StringBuffer();

                for (int i = 4; strCC.length - 1 > i; i++) {
                    sbCC.append(
                            Integer.parseInt(String.valueOf(strCC[i]), 16));
                    if (strCC.length - 2 > i) {
                        sbCC.append(",");
                    }
                }

                mInteractiveData = mInteractiveData + "," + sbCC.toString();

                GeneralHelper generalHelper = GeneralHelper.getInstance(this);
                StadiumActivity.ConcertAllData mConcertAllData = generalHelper.getConcertAllData();

                generalHelper.saveControlStringDeviceSetting(mInteractiveData);
                Logger.d("MainActivity", "ACTION_REQUEST_INTERACTIVE_DATA mInteractiveData = " + mInteractiveData);
                Logger.d("MainActivity", "ACTION_REQUEST_INTERACTIVE_DATA mConcertAllData.getControlData() = " + mConcertAllData.getControlData());

                if (generalHelper.getActivationCheck()) {
                    checkActivation();
                } else {
                    checkSeatAndControlInfo();
                }

                break;

            default:
                builder.append(msg);
                break;
        }
    }

    /**
     * With a network and a seat.json, stops unless the file has a date today or later and at least
     * one zone; automatic runs also stop when zone control is off. Then the stick's control string
     * must have at least 38 fields, and field 31 decides which seat fields checkAppInputSeat
     * reads.
     */
    private void checkSeatAndControlInfo() {
        if (GeneralHelper.getInstance(MainActivity.this).getWhatKindOfNetwork(MainActivity.this)) { // 데이터 통신 일때 확인해보고
            JSONObject SeatInfoJsonObject = DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData("seat.json");
            if (SeatInfoJsonObject != null) {
                ArrayList<String> listDate = new ArrayList<>();
                ConcertJsonParser mConcertJsonParser = new ConcertJsonParser();
                try {
                    mConcertJsonParser.parse(SeatInfoJsonObject);
                    ConcertJsonParser.ConcertDateData ConcertDateItem = mConcertJsonParser.getDate(SeatInfoJsonObject);
                    LocalDate currentDate = LocalDate.now();//현재 날짜 get
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd");

                    for (String key : ConcertDateItem.date.keySet()) {
                        // Keys use dashes and are rewritten to match the yyyy.MM.dd pattern before
                        // parsing.
                        String date = key.replace("-", ".");
                        LocalDate compareDate = LocalDate.parse(date, formatter);
                        // Today's date counts as upcoming.
                        if (!compareDate.isBefore(currentDate)) {
                            listDate.add(date);
                        }
                    }

                    if (listDate.size() <= 0) {
                        if (fromMenu) {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_NO_NEED_TICKET_H101), MainActivity.this);
                        }
                        return;
                    }

                    ConcertJsonParser.SectionZoneData sectionZoneData = mConcertJsonParser.concertSectionZoneParser(SeatInfoJsonObject);
                    ArrayList<String> listZone = new ArrayList<>();
                    for (String key : sectionZoneData.zoneIndex.keySet()) {
                        listZone.add(key);
                    }

                    if (listZone.size() == 0) {
                        if (fromMenu) {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_NO_NEED_TICKET_H101), MainActivity.this);
                        }
                        return;
                    }

                } catch (Exception e) {
                    Log.e("MainActivity", e.toString());
                    if (fromMenu) {
                        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_ERROR_DATA_PARSING_E506), MainActivity.this);
                    }
                    return;
                }

                Boolean zoneControlFlag = false;
                try {
                    zoneControlFlag = mConcertJsonParser.getZoneControl(SeatInfoJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Automatic runs stop here when zone control is off; a parse error leaves the flag
                // false.
                if (!zoneControlFlag && !fromMenu) return;
            }
        }

        Logger.d("MainActivity", "컨트롤 정보 : " + mInteractiveData);
        // split never returns null, so only the length test can fail. At least 38 fields are
        // needed: the checks below read up to index 37.
        String[] DeviceControlcomponents = GeneralHelper.getInstance(MainActivity.this).controlStringDeviceSetting().split(",");
        if (DeviceControlcomponents == null || DeviceControlcomponents.length < 38) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_DEVICE_CONTROL_FAIL_H556), MainActivity.this);
            return;
        }

        String inputGb = DeviceControlcomponents[31];
        // Field 31 values 99, 255 or 0 are treated as app input, others as booth input. The second
        // argument selects which date and seat fields checkAppInputSeat reads.
        if (inputGb.equalsIgnoreCase("99") || inputGb.equalsIgnoreCase("255") || inputGb.equalsIgnoreCase("0")) {
            Logger.d("MainActivity", inputGb + " 앱에서 입력된 경우임.");
            checkAppInputSeat(DeviceControlcomponents, false);
        } else {
            Logger.d("MainActivity", inputGb + " 부스에서 입력된 경우임.");
            checkAppInputSeat(DeviceControlcomponents, true);
        }
    }


    /**
     * Asks whether the booth pairing was made today. Yes offers re-registration; No goes to seat
     * input, directly when started from the menu and after a further prompt otherwise.
     */
    private void checkBoothInputSeat(String[] DeviceControlcomponents) {
        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_PAIRING_BOOTH_H508), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d("MainActivity", "오늘 입력");
                        showNotNeedInputTicket(DeviceControlcomponents);
                    }
                }
                , getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d("MainActivity", "오늘 입력 받은 경우가 아니므로 티켓 입력으로 고고");
                        if (fromMenu) {
                            checkAppInputSeat(DeviceControlcomponents, true);
                            return;
                        }
                        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_PAIRING_BOOTH_H514), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_OK),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkAppInputSeat(DeviceControlcomponents, true);
                                    }
                                }
                                , getString(R.string.kSTRING_ALERT_FIRMWARE_LATER), null);
                    }
                });
    }

    /**
     * Tells the user no ticket input is needed. OK still leads to seat input with the booth
     * fields, and No does nothing.
     */
    private void showNotNeedInputTicket(String[] DeviceControlcomponents) {
        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_PAIRING_BOOTH_H513), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d("MainActivity", "부스입력 이지만 사용자가 재등록을 하고자 함.");
                        checkAppInputSeat(DeviceControlcomponents, true);
                    }
                }
                , getString(R.string.kSTRING_ALERT_NO), null);
    }

    /**
     * Checks the stick's seat against seat.json: concert info must exist, the concert number in
     * field 32 must match the file, and a seat must be set. Then the seat's control fields are
     * compared with the file's. Where new input is needed it opens the place screen at once from
     * the menu, or asks first otherwise.
     */
    private void checkAppInputSeat(String[] DeviceControlcomponents, boolean pairingFromBoothSelectDate) {
        int dIndex = 0;
        int dzIndex = 0;
        int dyIndex = 0;
        int dxIndex = 0;
        String sSeatInfo = "";
        ArrayList<String> listDate = new ArrayList<>();
        ArrayList<String> listZone = new ArrayList<>();
        ConcertJsonParser concertParser = null;
        String[] sControlInfo;

        GeneralHelper helper = GeneralHelper.from(MainActivity.this);
        JSONObject SeatInfoJsonObject = DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData("seat.json");
        // The suffixes (1) to (4) tell the H501 causes in this method apart.
        if (GeneralHelper.getInstance(MainActivity.this).getTestAreaNumber() == 0) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_CONCERTINFO_FAILED_H501) + "(1)", MainActivity.this);
            return;
        }

        if (SeatInfoJsonObject == null) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_CONCERTINFO_FAILED_H501) + "(2)", MainActivity.this);
            return;
        }

        try {
            concertParser = new ConcertJsonParser();
            ConcertJsonParser.ConcertInfoData mConcertInfoItem = concertParser.parse(SeatInfoJsonObject);
            ConcertJsonParser.ConcertDateData ConcertDateItem = concertParser.getDate(SeatInfoJsonObject);
            // Date keys are kept in the map's iteration order. The last one is treated as the
            // final concert day, and index dIndex − 1 as the chosen day.
            for (String key : ConcertDateItem.date.keySet()) {
                listDate.add(key);
            }

            if (listDate.size() < 1) {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_CONCERTINFO_FAILED_H501) + "(3)", MainActivity.this);
                return;
            }
            Logger.d("MainActivity", listDate.toString());

            ConcertJsonParser.SectionZoneData zoneData = concertParser.concertSectionZoneParser(SeatInfoJsonObject);
            for (String key : zoneData.zoneIndex.keySet()) {
                listZone.add(key);
            }

            if (listZone.size() <= 0) {
                if (fromMenu) {
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_NO_NEED_TICKET_H101), MainActivity.this);
                }
                return;
            }
            String concertNoFromServer = concertParser.getConcertNum(SeatInfoJsonObject);

            if (Integer.parseInt(concertNoFromServer) != Integer.parseInt(DeviceControlcomponents[32])) { //서버에서 불러온 콘서트넘버와 값이 다른경우 ...
                // When the concert numbers differ, a final day already past needs no input;
                // otherwise a new ticket entry is requested.
                LocalDate lastDate = LocalDate.parse(listDate.get(listDate.size() - 1).replace("-", "."), DateTimeFormatter.ofPattern("yyyy.MM.dd"));
                LocalDate now = LocalDate.now();
                if (lastDate.compareTo(now) < 0) { // 마지막 일자가 오늘보다 전인경우
                    if (fromMenu) {
                        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_NO_NEED_TICKET_H102), MainActivity.this);
                    } else {
                        Logger.d("MainActivity", "콘서트 마지막 날짜가 오늘보다 이전 이므로 아무것도 하지 않음");
                    }
                } else { // 입장권 보여줘서 할지 말지 결정한다.
                    if (fromMenu) {
                        openPlaceActivity("");
                    } else {
                        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_TICKET_INPUT_H507), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_OK),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openPlaceActivity("");
                                    }
                                }
                                , getString(R.string.kSTRING_ALERT_NO), null);
                    }
                }
                return;
            }

            // 컨트롤 정보 장치 우선검색
            boolean allEqualsTo255 = allElementsEqualTo(DeviceControlcomponents, "255");
            boolean allEqualsTo0 = allElementsEqualTo(DeviceControlcomponents, "0");


            if (allEqualsTo255 || allEqualsTo0) {
                Logger.d("MainActivity", "최초 응원봉 기본값인 255 || 0 으로 들어가 있다.");

                // 일단 무조건 입력을 넣자.
                Logger.d("MainActivity", "좌석 입력 요청");
                if (fromMenu) {
                    openPlaceActivity("");
                } else {
                    showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_TICKET_INPUT_H510), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openPlaceActivity("");
                                }
                            }
                            , getString(R.string.kSTRING_ALERT_NO), null);
                }
            } else {
                try {
                    // Booth pairing reads date, zone, row, hundreds and seat from fields 23 to 27;
                    // app input reads them from fields 33 to 37. A date index of 1 picks the first
                    // date key.
                    dIndex = Integer.parseInt(pairingFromBoothSelectDate ? DeviceControlcomponents[23] : DeviceControlcomponents[33]);
                    String firstDate = listDate.get(dIndex - 1);                                  // 선택한 날짜
                    String lastDate = listDate.get(listDate.size() - 1);                          // 콘서트 마지막 날짜
                    Logger.d("MainActivity", firstDate + " ," + lastDate);

                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd");
                    LocalDate selectedDate = LocalDate.parse(firstDate.replace("-", "."), formatter);
                    LocalDate selectedDate2 = LocalDate.parse(lastDate.replace("-", "."), formatter);
                    LocalDate currentDate = LocalDate.now();

                    if (selectedDate.compareTo(currentDate) < 0) { // 장치에서 선택한 날짜가 오늘 날짜보다 전이냐?
                        System.out.println("selectedDate is before today");
                        if (selectedDate2.compareTo(currentDate) < 0) { // 콘서트 마지막날짜가 오늘 전일경우
                            if (fromMenu) {
                                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_NO_NEED_TICKET_H102), MainActivity.this);
                            } else {
                                Logger.d("MainActivity", "콘서트 마지막 날짜가 오늘보다 이전 이므로 아무것도 하지 않음");
                            }
                        } else {
                            if (fromMenu) {
                                openPlaceActivity("");
                            } else {
                                showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_TICKET_INPUT_H509), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_OK),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                openPlaceActivity("");
                                            }
                                        }
                                        , getString(R.string.kSTRING_ALERT_NO), null);
                            }
                        }
                    } else {
                        int seatHundreds = Integer.parseInt(DeviceControlcomponents[26]);
                        // A booth hundreds value of 30 is read as 0.
                        if (seatHundreds == 30) seatHundreds = 0;
                        dzIndex = Integer.parseInt(pairingFromBoothSelectDate ? DeviceControlcomponents[24] : DeviceControlcomponents[34]);
                        dyIndex = Integer.parseInt(pairingFromBoothSelectDate ? DeviceControlcomponents[25] : DeviceControlcomponents[35]);
                        // The seat number is hundreds × 100 plus the seat field: hundreds 2 and
                        // seat 15 give 215.
                        dxIndex = (pairingFromBoothSelectDate ? seatHundreds : Integer.parseInt(DeviceControlcomponents[36])) * 100;
                        int seatIndex2 = Integer.parseInt(pairingFromBoothSelectDate ? DeviceControlcomponents[27] : DeviceControlcomponents[37]);

                        // Zone, row and seat field must be non-zero and the seat field at most 99.
                        // Zone 2, row 0 or a seat field of 100 asks for new input.
                        if (dzIndex != 0 && dyIndex != 0 && seatIndex2 != 0 && seatIndex2 <= 99) {
                            dxIndex = dxIndex + seatIndex2;
                        } else {
                            Logger.d("MainActivity", "구역: " + dzIndex + " , 열: " + dyIndex + " , 좌석2: " + seatIndex2);
                            Logger.d("MainActivity", "좌석 정보에 0 또는 잘못된 값이 들어가면 안된다!");
                            if (fromMenu) {
                                openPlaceActivity("");
                            } else {
                                showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_TICKET_INPUT_H511), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_OK),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                openPlaceActivity("");
                                            }
                                        }
                                        , getString(R.string.kSTRING_ALERT_NO), null);
                            }
                            return;
                        }
                        Logger.d("MainActivity", "구역: " + dzIndex + " , 열: " + dyIndex + " , 좌석: " + dxIndex);
                        try {
                            sSeatInfo = concertParser.concertSeatControlParser(SeatInfoJsonObject, dzIndex, dyIndex, dxIndex);
                            // Null means the seat was not found in the file.
                            if (sSeatInfo == null) {
                                if (fromMenu) {
                                    openPlaceActivity("");
                                } else {
                                    showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_TICKET_INPUT_H502), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_OK),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    openPlaceActivity("");
                                                }
                                            }
                                            , getString(R.string.kSTRING_ALERT_NO), null);
                                }
                                return;
                            }
                            Logger.d("MainActivity", "sSeatInfo : " + sSeatInfo);

                            // The first 22 fields of the stick's string and of the file's seat
                            // control string must match exactly. One differing field sends the
                            // user to enter the seat again.
                            String[] dControlInfo = Arrays.copyOfRange(DeviceControlcomponents, 0, 22);
                            sControlInfo = Arrays.copyOfRange(sSeatInfo.split(","), 0, 22);

                            if (Arrays.equals(dControlInfo, sControlInfo)) {
                                Logger.d("MainActivity", "모든 것이 완벽하다. 좌석을 보여주자");
                                // Fields 0 to 30 of the stick's string are saved as the control
                                // data passed to the place screen.
                                String[] allControlInfo = Arrays.copyOfRange(DeviceControlcomponents, 0, 31);
                                String seatString = concertParser.concertSeatStringParser(SeatInfoJsonObject, dzIndex, dyIndex, dxIndex);
                                if (fromMenu) {
                                    Logger.d("MainActivity", "티켓 정보 화면 이동");
                                    StadiumActivity.ConcertAllData controlData = new StadiumActivity.ConcertAllData();
                                    controlData.setName(mConcertInfoItem.name);
                                    controlData.setDate(firstDate);
                                    controlData.setDateIndex(dIndex);
                                    controlData.setZone("");
                                    controlData.setZoneIndex(dzIndex);
                                    controlData.setRow("");
                                    controlData.setRowIndex(dyIndex);
                                    controlData.setSeat(seatString);
                                    controlData.setSeatIndex(dxIndex);
                                    controlData.setControlData(String.join(",", allControlInfo));
                                    helper.setConcertAllData(controlData);
                                    // A non-empty argument opens the result screen.
                                    openPlaceActivity(firstDate);
                                } else {
                                    Logger.d("MainActivity", "좌석정보 요청~");
                                    Logger.d("MainActivity", "날짜: " + firstDate + ", 구역: " + dzIndex + ", 열: " + dyIndex + ", 좌석: " + dxIndex);

                                    Boolean zoneControlable;
                                    try {
                                        zoneControlable = concertParser.getZoneControl(SeatInfoJsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        zoneControlable = null;
                                    }
                                    // Automatic runs show the ticket summary only for
                                    // zone-controlled concerts, with the booth icon marking a
                                    // booth-paired seat.
                                    if (Boolean.TRUE.equals(zoneControlable)) {
                                        if (pairingFromBoothSelectDate) {
                                            iconBooth.setVisibility(View.VISIBLE);
                                        } else {
                                            iconBooth.setVisibility(View.GONE);
                                        }
                                        String str = String.format("\n%s : %s\n\n%s : %s\n\n%s : %s", getString(R.string.kSTRING_DATE), firstDate, getString(R.string.kSTRING_CONCERT_NAME), mConcertInfoItem.name, getString(R.string.kSTRING_STADIUM_SEAT_SHORT), seatString);
                                        showAlertView(getString(R.string.kSTRING_TICKET_MAININFO), str, MainActivity.this);
                                    }
                                }
                                return;
                            } else {
                                Logger.d("MainActivity", "dControlInfo : " + Arrays.toString(dControlInfo));
                                Logger.d("MainActivity", "sControlInfo : " + Arrays.toString(sControlInfo));
                                Logger.d("MainActivity", "좌석정보의 컨트롤 데이터 불일치! , 서버업데이트 했거나 아니면 RF로 밀어 넣거나");
                                if (fromMenu) {
                                    openPlaceActivity("");
                                } else {
                                    showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_TICKET_INPUT_H503), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_OK),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    openPlaceActivity("");
                                                }
                                            }
                                            , getString(R.string.kSTRING_ALERT_NO), null);
                                }
                                return;
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            if (fromMenu) {
                                openPlaceActivity("");
                            } else {
                                showConfirmView(getString(R.string.kSTRING_COMMON_ERROR), getString(R.string.kSTRING_COMMON_TICKET_INPUT_E504), MainActivity.this, getResources().getString(R.string.kSTRING_ALERT_OK),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                openPlaceActivity("");
                                            }
                                        }
                                        , getString(R.string.kSTRING_ALERT_NO), null);
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertView(getString(R.string.kSTRING_COMMON_ERROR), getString(R.string.kSTRING_ALERT_ERROR_RE_RUN_APP_E505), MainActivity.this);
                            return;
                        }
                    } // end else
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertView(getString(R.string.kSTRING_COMMON_ERROR), getString(R.string.kSTRING_ALERT_ERROR_DATA_PARSING_E506), MainActivity.this);
                    return;
                }
            } // end else , allEquals255
        } catch (JSONException e) {
            e.printStackTrace();
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_CONCERTINFO_FAILED_H501) + "(4)", MainActivity.this);
            return;
        }
    }

    /**
     * False for a null or empty array; otherwise true only when every element equals the value,
     * ignoring case. A null element throws.
     */
    public boolean allElementsEqualTo(String[] array, String value) {
        if (array == null || array.length == 0) {
            return false;
        }

        for (String element : array) {
            if (!element.equalsIgnoreCase(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a random challenge: four digits 0 to 9 that index two tables, a value ts and a mode.
     * The table entries are combined, modified by ts according to the mode, stored as the expected
     * answer, and sent with all inputs through requestAuth. The A0 reply is compared with the
     * stored answer.
     */
    private void checkActivation() {

        int[][] confido = new int[][]{
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        };

        int[][] milky = new int[][]{
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        };

        int[] tmparry = new int[8];

        tmparry[0] = -1;
        tmparry[1] = -96;

        Random random = new Random();

        int i1 = random.nextInt(10);
        int i2 = random.nextInt(10);
        int i3 = random.nextInt(10);
        int i4 = random.nextInt(10);

        // nextInt(254) + 1 gives 1 to 254, and nextInt(3) + 1 gives 1 to 3.
        int ts = random.nextInt(254) + 1;
        int mode = random.nextInt(3) + 1;

        tmparry[2] = i1;
        tmparry[3] = i2;
        tmparry[4] = i3;
        tmparry[5] = i4;
        tmparry[6] = ts;
        tmparry[7] = mode;

        int sum = uInt8Sum(confido[tmparry[2]][tmparry[3]], milky[tmparry[4]][tmparry[5]]);

        // Mode 1 adds ts modulo 256, mode 2 takes the distance between the two values, and mode 3
        // multiplies modulo 256. The (byte) casts keep the result in −128..127, so 200 becomes
        // −56.
        if(tmparry[7] == 1) {
            sum = (byte) (uInt8Sum(sum,tmparry[6]) & 0xff); // + TS
        } else if(tmparry[7] == 2){
            if (sum < tmparry[6]) {
                sum =(byte) (tmparry[6] - sum); // - TS
            } else {
                sum = (byte) (sum - tmparry[6]); // - TS
            }
        } else if(tmparry[7] == 3){
            sum = (byte) (uInt8Multi(sum,tmparry[6]) & 0xff); // * TS
        } else if(tmparry[7] == 4){
            if (sum < tmparry[6]) {
                sum = (byte) (tmparry[6] / sum); // / TS
            } else {
                sum = (byte) (sum / tmparry[6]); // / TS
            }
        }
        GeneralHelper.getInstance(this).setActivationDeviceSetting(sum);
        mService.requestAuth(tmparry[2], tmparry[3], tmparry[4], tmparry[5], tmparry[6], tmparry[7], sum);

    }

    /**
     * Adds the low bytes of both values modulo 256: 200 + 100 gives 44.
     */
    private int uInt8Sum(int param1, int param2)
    {
        return ((param1 & 0x00FF) + (param2 & 0x00FF)) % (0x00FF + 1);
    }

    /**
     * Multiplies the low bytes modulo 256: 16 × 20 = 320 gives 64.
     */
    public int uInt8Multi(int param1, int param2)
    {
        return ((param1 & 0x00FF) * (param2 & 0x00FF)) % (0x00FF + 1);
    }


    @Override
    protected void onServiceConnected() {
        // Tracks whether the BLE service is bound.
        isStartedBleService = true;
    }


    @Override
    protected void onServiceDisconnected() {
        isStartedBleService = false;
        Logger.d("MainActivity", "MainActivity onServiceDisconnected ");
    }


    private void registBLEService() {

    }


    // connectionState: 0 = disconnected, 1 = connecting, 2 = connected
    private void onConnectionStateHasChanged(int connectionState) {
        // The raw state is stored first and then replaced by 0L when disconnected or 1L when
        // connected. A connecting state keeps the raw value.
        ConnectionManager.getInstance().setConnectionState(connectionState);

        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            ConnectionManager.getInstance().setConnectionState(0L);
            isConnected = false;
            isConnectedFully = false;
            updateLeftListView();
            if (mToast != null)
                mToast.cancel();

            // Replaces the stored firmware version with a single space.
            GeneralHelper.getInstance(MainActivity.this).setDeviceFirmwareVersion(" ");
            // Closes the panel with its end animations, since control is no longer possible.
            closeControlView(true);
            refreshBottomTitle();
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_DISCONNECTED_DEVICE),
                    this);
        } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            if (mToast != null)
                mToast.cancel();
            mToast = Toast.makeText(MainActivity.this, R.string.kSTRING_NOW_CONNECTING, Toast.LENGTH_SHORT);
            mToast.show();
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            ConnectionManager.getInstance().setConnectionState(1L);
            isConnected = true;
            updateLeftListView();
            if (mToast != null)
                mToast.cancel();
            mToast =
                    Toast.makeText(MainActivity.this, getString(R.string.kSTRING_NOW_CONNECTED), Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    public void checkFinished() {}

    /**
     * Runs after the panel's slide ends. Opening moves the top bar down by the title height, turns
     * the button 180°, fades out the title and mask and fades in the dim view; closing reverses
     * each step.
     */
    private final class openControlViewAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            RelativeLayout topLayout = findViewById(R.id.control_top_layout);
            ImageButton controlOpenButton = findViewById(R.id.control_open_button);
            TextView controlTitleView = findViewById(R.id.main_controltitleview);
            ImageView dimView = findViewById(R.id.main_dim_view);
            if (isOpenControlView) {
                int distance = controlTitleView.getHeight();
                AnimationHelper.getInstance().moveAnimation(topLayout, 0, 0, 0, distance, 250);
                AnimationHelper.getInstance().rotateAnimation(controlOpenButton, 0, 180, 250);
                AnimationHelper.getInstance().alphaAnimation(controlTitleView, false, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), false, 250);
                AnimationHelper.getInstance().alphaAnimation(dimView, true, 250);
            } else {
                int distance = controlTitleView.getHeight();
                AnimationHelper.getInstance().moveAnimation(topLayout, 0, 0, distance, 0, 250);
                AnimationHelper.getInstance().rotateAnimation(controlOpenButton, 180, 0, 250);
                AnimationHelper.getInstance().alphaAnimation(controlTitleView, true, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), true, 250);
                AnimationHelper.getInstance().alphaAnimation(dimView, false, 250);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Fetches the seat file's download address, then downloads it to seat.json while the overlay
     * shows the progress. Success stores the new seat version, and either way the control data
     * read starts.
     */
    private class DownloadConcertSeatsTask extends AsyncTask<Object, Integer, Long> {

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected Long doInBackground(Object... params) {
            long result = -1;
            // The failure flag is reset at the start, so an earlier failure does not carry over.
            isDownloadFail = false;

            String url;
            try {
                Logger.d("MainActivity", "DownloadConcertSeatsTask : use seat link");
                url = DownloadHelper.getInstance(MainActivity.this).fetchDataFromUrl(
                        APIClient.getConcertSeatUrlLink());
                // An empty address counts as a failure.
                if (url.equalsIgnoreCase("")) {
                    result = -1;
                    isDownloadFail = true;
                } else {
                    result = 0;
                }

                final LinearLayout layout = findViewById(R.id.downloadView);
                // View changes from this background thread go through runOnUiThread.
                runOnUiThread(() -> layout.setVisibility(View.VISIBLE));
                final TextView textView = layout.findViewById(R.id.mTextView);

                DownloadHelper.getInstance(MainActivity.this).doDownloadSeat(url, "seat.json", new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onProgress(final int progress) {
                        // 진행률을 UI에 업데이트
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("MainActivity", "좌석 다운로드 진행률: " + progress + "%");
                                // Progress is shown as a percentage with a note that it takes
                                // time.
                                textView.setText(getString(R.string.kSTRING_DOWNLOAD_WAIT)  + progress + "%\n\n" + getString(R.string.kSTRING_NEED_TIME));

                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        // 다운로드 완료 시 처리
                        Log.d("MainActivity", "좌석 다운로드 완료");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText(getString(R.string.kSTRING_DOWNLOAD_FIT));
                            }
                        });

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
                isDownloadFail = true;
            } finally {
                // finally turns any result other than 0 into a failure, including exceptions
                // thrown before result was set.
                if (result != 0)
                    isDownloadFail = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            // onPostExecute runs on the main thread. If the timer already fired, it hides the
            // overlay and reports a failure; otherwise the runnable does this.
            isDownloadEnd = true;
            if (isTwoSecond) {
                LinearLayout layout = findViewById(R.id.downloadView);
                layout.setVisibility(View.GONE);
                if (isDownloadFail)
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                            getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);
            }

            if (!isDownloadFail) {
                GeneralHelper.getInstance(MainActivity.this).setSeatFileVersion(mNewSeatFileVersion);
                Logger.d("MainActivity", "setControlDataZero C5_STATE_NEW_JSON_SEAT ");

                getControlData();

            } else {
                Logger.d("MainActivity", "getControlData 11 ");
                getControlData();
            }
        }
    }

    /**
     * Same download for animation.json, without progress. Success stores the new animation
     * version, and no later step waits for it.
     */
    private class DownloadConcertAniTask extends AsyncTask<Object, Integer, Long> {

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected Long doInBackground(Object... params) {
            long result = -1;
            isAniDownloadFail = false;

            String url;
            try {
                Logger.d("MainActivity", "DownloadConcertAniTask : use animation link");
                url = DownloadHelper.getInstance(MainActivity.this).fetchAniDataFromUrl(
                        APIClient.getConcertAniUrlLink());
                if (url.equalsIgnoreCase("")) {
                    result = -1;
                    isAniDownloadFail = true;
                } else {
                    result = 0;
                }

                DownloadHelper.getInstance(MainActivity.this).doDownload(url, "animation.json");
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
                isAniDownloadFail = true;
            } finally {
                // As in the seat task, any result other than 0 counts as a failure.
                if (result != 0)
                    isAniDownloadFail = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            isAniDownloadEnd = true;
            if (isAniTwoSecond) {
                LinearLayout layout = findViewById(R.id.downloadView);
                layout.setVisibility(View.GONE);
                if (isAniDownloadFail)
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                            getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);
            }

            if (!isAniDownloadFail) {
                GeneralHelper.getInstance(MainActivity.this).setAniFileVersion(mNewAniFileVersion);
                Logger.d("MainActivity", "setAniDataZero !!!! ");

            } else {
                Logger.d("MainActivity", "getAniData 11 ");

            }

        }
    }
}
