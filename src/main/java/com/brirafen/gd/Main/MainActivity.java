package com.brirafen.gd.Main;
import android.bluetooth.BluetoothAdapter;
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

/**
 * Main screen: hosts the web view, the slide-out left menu and the drag-up control panel, and
 * reacts to app and firmware update results through UpdateCheckHandler.
 */
public class MainActivity extends ModelActivity implements CustomJavaScriptListener, TextEntryListener {
    private static final String TAG = "MainActivity";
    private static final long TIME_INTERVAL = 300;
    private static final long WAIT_PERIOD_BATTERY = 1000;              // 1sec
    private static final long WAIT_PERIOD = 500;

    private UpdateCheckHandler mUpdateHandler;
    final int RESULT_DO_NOT_NEED_APP_UPDATE = 0;
    final int RESULT_NEED_APP_UPDATE = 1;
    final int RESULT_NEED_FIRMWARE_UPDATE = 2;
    final int REQUEST_SMS_CALL_STATE = 11;
    final int C5_STATE_NONE = 0;
    final int C5_STATE_DATE_CHECK = 1;
    final int C5_STATE_NEW_JSON_SEAT = 2;

    byte value[] ;
    private BLEService leService;
    Context mContext;
    Toast mToast;
    private boolean fromMenu;

    private AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;
    private BluetoothAdapter mBtAdapter;
    private Handler mHandler;
    private DownloadConcertAniTask mDownloadConcertAniTask;
    private DownloadConcertSeatsTask mDownloadConcertSeatsTask;

    float leftViewWidth, oldXvalue, oldYvalue;
    private RelativeLayout leftView, baseView, controlView;
    private ListView leftListView;

    private Left_ListView_Adapter leftListAdapter;

    private WebView mWebView;
    boolean isOpenLeftView = false;
    boolean isOpenControlView = false;

    boolean isConnected = false;
    boolean isConnectedFully = false;
    boolean isFirstLaunched = false;

    boolean isPush = false;
    boolean mIsFactoryFirmwareInitializing = false;

    private String mInteractiveData = "";
    private String mFirmwareVersion = "1.0.0";
    private String mServerVersion = "1.0.0";
    private boolean mIsResume = false;

    private String mFirmwareFileName = "";
    private String mFirmwareFilePath = "";
    private int USE_FIRMWARE_UPDATE = 0;


    private boolean mIsDoingAppVersionCheck = false;
    private int mC5state = C5_STATE_NONE;

    private boolean isTwoSecond = false;
    private boolean isDownloadEnd = false;
    private boolean isDownloadFail = false;
    private boolean isAniTwoSecond = false;
    private boolean isAniDownloadEnd = false;
    private boolean isAniDownloadFail = false;
    private String mNewAniFileVersion = "";
    private boolean isStartUpServer = false;
    private boolean isStartedBleService = false;
    private String mNewSeatFileVersion = "";

    private String mConcertStadiumName;                                   // 공연장 이름
    private String mConcertStadiumServerAddr;


    private AWSIOTHandler iot_handler;                                    // AWS IOT 핸들러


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

    private int mRed = 0;
    private int mBlue = 0;
    private int mGreen = 0;
    private int mSpeed = 15;
    private int mMode = 0;

    private String music1 = "19,4,17,3,18,3,19,4,17,3,18,3,19,3,12,3,13,3,14,3,15,3,16,3,17,3,18,3,17,4,15,3,16,3,17,4,10,3,11,3,12,3,13,3,12,3,11,3,12,3,15,3,14,3,15,3,13,4,15,3,14,3,13,4,12,3,11,3,12,3,11,3,10,3,11,3,12,3,13,3,14,3,15,3,13,4,15,3,14,3,15,4,14,3,15,3,16,3,15,3";
    private String music2 = "15,4,12,3,17,3,15,3,14,3,16,3,15,4,12,3,17,3,15,3,14,3,16,3,15,3,12,3,13,3,14,3,15,3,16,3,17,3,15,3,20,3,19,3,18,3,19,3,18,3,17,3,16,3,15,3,18,4,18,4,12,3,14,3,16,3,18,3,17,4,17,4,12,3,15,3,17,3,15,4,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0";
    private String music3 = "12,3,12,3,13,3,13,3,12,3,12,3,10,4,12,3,12,3,10,3,10,3,9,5,12,3,12,3,13,3,13,3,12,3,12,3,10,4,12,3,10,3,9,3,10,3,8,2,15,4,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0,00,0";

    private int clickCount = 0;
    private long lastClickTime = 0;

    private ImageView iconBooth;

    int skinIdx = 0;

    int isThirdLoad = 0;

    // Drags the control panel vertically and snaps it open or closed on release.
    private View.OnTouchListener controlTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Returning false leaves the event to other views, so the panel cannot move while the
            // left menu is open or before a device is connected.
            if (isOpenLeftView) {
                return false;
            }
            if (!isConnected) {
                return false;
            }
            RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.control_top_layout);
            // status bar height, subtracted from raw touch coordinates
            int identifier = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            float statusBarHeight = mContext.getResources().getDimensionPixelSize(identifier);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldYvalue = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Clamps the panel between its fully open top, baseView height minus controlView
                // height, and its collapsed top, where only layout1 shows. With base 1000, control
                // 600 and layout1 100, y stays within 400..900.
                if (event.getRawY() - oldYvalue - statusBarHeight <= baseView.getHeight() - controlView.getHeight()) {
                    view.setY(baseView.getHeight() - controlView.getHeight());
                } else if (event.getRawY() - oldYvalue - statusBarHeight > baseView.getHeight() - layout1.getHeight()) {
                    view.setY(baseView.getHeight() - layout1.getHeight());
                } else {
                    view.setY(event.getRawY() - oldYvalue - statusBarHeight);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (isOpenControlView) {
                    // An open panel stays open if it is released within one layout1 height of its
                    // open position. With the numbers above, y <= 500 reopens it and anything
                    // lower closes it.
                    if (view.getY() <= baseView.getHeight() - controlView.getHeight() + layout1.getHeight()) {
                        openControlView(false);
                    } else {
                        closeControlView(true);
                    }
                } else if (view.getY() <= baseView.getHeight() - layout1.getHeight() * 2.0f) {
                    openControlView(true);
                } else {
                    closeControlView(false);
                }
            }
            return true;
        }
    };

    // Drags the base layout horizontally to reveal the left menu.
    private View.OnTouchListener touchPosterListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            leftView = (RelativeLayout) findViewById(R.id.left_layout);
            baseView = (RelativeLayout) findViewById(R.id.base_layout);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldXvalue = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The touched view stays at x 0 while baseView moves, clamped between 0 and the
                // width of the left menu.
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
                // Releasing past half the menu width opens it. With a width of 300, baseView x >=
                // 150 opens and anything less closes.
                if (baseView.getX() >= leftView.getWidth() / 2.0f) {
                    openLeftView(250);
                } else {
                    closeLeftView(300, 250);
                }
            }
            // Passes the event on to the view itself, so its own handling still runs even though
            // this listener consumes the event.
            view.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Same drag as above, except the touched view moves itself instead of baseView.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            leftView = (RelativeLayout) findViewById(R.id.left_layout);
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
                if (view.getX() >= leftView.getWidth() / 2.0f) {
                    openLeftView(250);
                } else {
                    closeLeftView(300, 250);
                }
            }
            return true;
        }
    };

    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            // Only a grant leads on to BLE search. A denial is logged and nothing more happens.
            canSearchBle();
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            Logger.d(TAG, "onPermissionDenied() \ud638\ucd9c \ub428");
        }
    };

    /**
     * This is the BluetoothAdapter.ACTION_REQUEST_ENABLE action string.
     */
    Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // -1 is Activity.RESULT_OK. Any other result, such as the user refusing, does nothing.
        if (result.getResultCode() == -1) {
            String lastDevice = GeneralHelper.from(this).getLastDevice();
            result.getData();
            Log.e(TAG, "\ube14\ub8e8\ud22c\uc2a4 \uac80\uc0c9 \uc900\ube44 \uc644\ub8cc!");
            // When opened from the menu, the connect screen gets no device. Otherwise it gets the
            // last device. fromMenu is cleared on both paths so the next enable request starts
            // fresh.
            if (fromMenu) {
                fromMenu = false;
                openConnectActivity(null);
                return;
            }
            fromMenu = false;
            openConnectActivity(lastDevice);
        }
    });

    Runnable mDownloadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity activity = MainActivity.this;
            if (activity != null) {
                // The UI is changed on the main thread whatever thread runs this Runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Records that the waiting period has passed. The download view is hidden
                        // here only if the download has already finished. Otherwise only the flag
                        // changes.
                        isTwoSecond = true;
                        if (isDownloadEnd) {
                            ((LinearLayout) findViewById(R.id.downloadView)).setVisibility(View.GONE);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GeneralHelper helper = GeneralHelper.from(this);


        // This must come before anything below reads Constants.ROOT_SERVER. Because the field is
        // static, the switch applies to the whole process.
        if(helper.getUseTestServerSetting()){
            Constants.ROOT_SERVER = Constants.ROOT_TEST_SERVER;
        }


        // Any root server URL containing "999" gets a yellow status bar, so that server is visible
        // at a glance.
        if(Constants.ROOT_SERVER.contains("999")){
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.yellow));

        }
        Log.e("MainActivity", "API URL : "+Constants.ROOT_SERVER+Constants.API_PREFIX);

        // The enter animation is set here and the matching exit animation in finish().
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        setContentView(R.layout.activity_main);

        applySystemBarsPadding();

        mUpdateHandler = new UpdateCheckHandler();
        // Both handlers are created on the main thread here, so their messages are handled on the
        // UI thread.
        mHandler = new Handler();

        // The splash screen opens on top, so everything below initializes behind it.
        startActivity(new Intent(this, SplashActivity.class));

        isStartUpServer = false;

        isStartedBleService = false;

        mIsResume = false;
        mContext = this;

        value = new byte[20];

        isConnected = false;
        isConnectedFully = false;
        mC5state = C5_STATE_NONE;

        APIClient.setContext(this);
        lastAppVersionCheck();

        //Background Setting Init 세팅
        ServerSettingParser.init(this);

        initBaseView();
        initListView();
        initWebView();
        initControlView();
        refreshUI();
        refreshBottomTitle();

        iconBooth = (ImageView) findViewById(R.id.iconBooth);


        // These three settings are reset to 0 on every create.
        GeneralHelper.getInstance(MainActivity.this).setTestAreaNumber(0);

        GeneralHelper.getInstance(MainActivity.this).setActivationCheckServerSetting(0);
        GeneralHelper.getInstance(MainActivity.this).setConcertNumber(0);

        mProgressRed = (CircleSeekBar) findViewById(R.id.slider_red);
        mTextViewRed = (TextView) findViewById(R.id.textview_red);

        mProgressRed
                .setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onChanged(CircleSeekBar seekbar, int curValue) {
                        mTextViewRed.setText(Integer.toString(curValue));

                        String hex = Integer.toHexString(curValue);

                        mRed = curValue;
                    }

                });
        mProgressRed.setCurProcess(0);

        mProgressGreen = (CircleSeekBar) findViewById(R.id.slider_green);
        mTextViewGreen = (TextView) findViewById(R.id.textview_green);

        mProgressGreen
                .setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onChanged(CircleSeekBar seekbar, int curValue) {
                        mTextViewGreen.setText(Integer.toString(curValue));

                        String hex = Integer.toHexString(curValue);

                        mGreen = curValue;
                    }

                });
        mProgressGreen.setCurProcess(0);

        mProgressBlue = (CircleSeekBar) findViewById(R.id.slider_blue);
        mTextViewBlue = (TextView) findViewById(R.id.textview_blue);

        mProgressBlue
                .setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onChanged(CircleSeekBar seekbar, int curValue) {
                        mTextViewBlue.setText(Integer.toString(curValue));

                        String hex = Integer.toHexString(curValue);

                        mBlue = curValue;
                    }

                });
        mProgressBlue.setCurProcess(0);

        mProgressSpeed = (CircleSeekBar) findViewById(R.id.slider_speed);
        mTextViewSpeed = (TextView) findViewById(R.id.textview_speed);

        mProgressSpeed
                .setOnSeekBarChangeListener(new CircleSeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onChanged(CircleSeekBar seekbar, int curValue) {
                        mTextViewSpeed.setText(Integer.toString(curValue));

                        int speed = Integer.parseInt(Integer.toHexString(curValue), 16);

                        mSpeed = curValue;

                    }

                });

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

        mIsResume = true;
        // 화면 갱신
        refreshMainUI();

        // Only connection state 2 counts as connected. Any other state, or no service, clears
        // isConnected.
        if (mService != null && mService.getConnectionState() == 2) {
            isConnected = true;
        } else {
            isConnected = false;
        }

        // These run after isConnected has been recomputed.
        refreshUI();
        refreshBottomTitle();
        updateLeftListView();
        checkInAppUpdateOnResume();


    }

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

    @Override
    protected void onDestroy() {
        // The install-state listener is removed before super.onDestroy.
        unregisterInstallStateUpdListener();
        super.onDestroy();
    }

    /**
     * super is not called, so the back button does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        Logger.d("CDA", "onBackPressed Called");
    }

    @Override
    public void finish() {
        // Called before super.finish so the exit animation pairs with the enter animation set in
        // onCreate.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        super.finish();
    }

    public class UpdateCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what takes the RESULT_* values. 3 has no named constant and passes msg.obj to
            // the firmware initialize dialog. 2 passes msg.obj to the firmware update dialog.
            switch (msg.what) {
                case RESULT_DO_NOT_NEED_APP_UPDATE: {

                    prcessRegistBLEandRefreshUI();
                }
                break;

                case RESULT_NEED_APP_UPDATE: {
                    // The version-check flag is cleared only on the app-update path.
                    mIsDoingAppVersionCheck = false;

                    showAppUpdateDialog();
                }
                break;

                case RESULT_NEED_FIRMWARE_UPDATE: {
                    Logger.d(TAG, "11111RESULT_NEED_FIRMWARE_UPDATE1111");
                    showFirmwareUpdateDialog(msg.obj);
                }
                break;

                case 3: {
                    Logger.d(TAG, "11111RESULT_NEED_FACTORY_FIRMWARE_UPDATE1111");
                    showFirmwareInitializeUpdateDialog(msg.obj);
                }
                break;
            }
        }
    }

}
