package com.brirafen.gd.Main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import com.brirafen.gd.Common.Animation.ControlView_Animation;
import com.brirafen.gd.Common.Animation.LeftView_Animation;
import com.brirafen.gd.Common.CustomViews.MyAlertDialog;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.Connect.ConnectActivity;
import com.brirafen.gd.FAQ.FAQActivity;
import com.brirafen.gd.Helper.APICallTester;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Permission.PermissionCameraActivity;
import com.brirafen.gd.Permission.PermissionLocationActivity;
import com.brirafen.gd.Place.ConcertJsonParser;
import com.brirafen.gd.Place.PlaceActivity;
import com.brirafen.gd.Place.PlaceResultActivity;
import com.brirafen.gd.R;
import com.brirafen.gd.Settings.SettingsActivity;
import com.brirafen.gd.Skin.SkinActivity;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import org.json.JSONObject;

/**
 * Main screen that owns the slide-out side menu, the bottom control panel and the flow of result
 * codes from the connect, FAQ and permission screens. Most device commands here first check
 * isConnected.
 */
public class MainActivity extends ModelActivity implements CustomJavaScriptListener, TextEntryListener {

    private RelativeLayout baseView, controlView;

    float leftViewWidth;
    private Handler mHandler;
    /**
     * Both flags are set at the start of open/close, before the animation runs, so a toggle during
     * an animation acts on the target state.
     */
    boolean isOpenLeftView, isOpenControlView;
    boolean isConnected = false;
    private int clickCount = 0;
    private long lastClickTime = 0;
    /**
     * Set when the FAQ screen returns OK while disconnected; openConnectActivity passes it on and
     * clears it, so it covers one connect attempt only.
     */
    boolean mIsFactoryFirmwareInitializing = false;

    private boolean fromMenu = false;
    private String mFirmwareVersion;
    private int mC5state;

    PermissionListener permissionlistener;
    Intent intent;
    ActivityResultLauncher<Intent> launcher;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 컨트롤 뷰
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void openControlView(boolean isPlayAnimation) {
        isOpenControlView = true;

        controlView = (RelativeLayout) findViewById(R.id.control_layout);

        // Slides the panel until its bottom meets the bottom of baseView, e.g. base 1000 px, panel
        // 400 px gives y = 600.
        ControlView_Animation buttonView = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - controlView.getHeight());
        buttonView.setDuration(300);
        if (isPlayAnimation) {
            buttonView.setAnimationListener(new openControlViewAnimationListener());
        }
        controlView.startAnimation(buttonView);

        // 리액션 버튼: twice는 표시, DAY6는 펌웨어 버전 100.4 이상일 때만 표시, 그 외는 숨김
        ImageButton alvatron_btn = (ImageButton) findViewById(R.id.imageButton16);
        if (GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("twice")) {
            alvatron_btn.setVisibility(View.VISIBLE);
        } else if (GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("DAY6")) {
            // For this group mFirmwareVersion must already hold a decimal string or parsing
            // throws; the check is numeric, so "100.5" shows the button and "100.3" hides it.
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

        RelativeLayout controlTopView = (RelativeLayout) findViewById(R.id.control_top_layout);

        float y1 = controlView.getY();
        int Height = baseView.getHeight();
        int y2 = controlTopView.getHeight();

        // Closing leaves only the top strip showing, e.g. base 1000 px, top strip 80 px gives y =
        // 920.
        ControlView_Animation buttonView = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - controlTopView.getHeight());
        buttonView.setDuration(300);
        if (isPlayAnimation) {
            buttonView.setAnimationListener(new openControlViewAnimationListener());
        }
        controlView.startAnimation(buttonView);
    }

    public  void onProgram(View v) {
        Logger.d("MainActivity","프로그램 ");
        long clickTime = System.currentTimeMillis();
        // A tap counts toward a streak only if it comes within 300 ms of the previous one; a
        // longer gap restarts at 1. Taps at 0, 200 and 450 ms open the dialog; taps at 0, 200 and
        // 600 ms do not.
        if (clickTime - lastClickTime < 300) { // 이벤트가 300ms 간격으로 발생하는 경우 카운트 증가
            clickCount++;
            if (clickCount == 3) { // 이벤트가 3번 발생하면 동작 수행
                MyAlertDialog dialog = new MyAlertDialog();
                dialog.setTextEntryListener(this);

                // Call the showDialog method with the context from an activity
                dialog.showDialog(MainActivity.this);
                // After the dialog opens the streak restarts, so three more rapid taps are needed
                // to open it again.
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

        findViewById(R.id.control_top_layout).requestFocus();
        // The admin info panel opens only for this word, compared ignoring case; any other input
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
            // Any failure here, including a missing seat.json or a non-numeric concert number,
            // falls back to the placeholder text. Values set before the failing call are kept and
            // still shown.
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
            message = String.format("서버 : : %s\n서버 콘서트번호 : %d\n테스트 구역인덱스 : %d\n그룹제어 : %b\n\n응원봉 정보\n%s\n\njson 정보\n%s\n\n*  좌석이 나타나지 않을 경우 응원봉을 재연결하세요!",GeneralHelper.getInstance(this).getFrontServerUrl(),concertNumber,selectedRegionIndex,isRegionControl,deviceSetting,jsonVersionString);
            showAdminAlertView(getString(R.string.kSTRING_CONTROL_INFO), message, this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 사이드 뷰
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void openLeftView(int animationDuration) {
        isOpenLeftView = true;
        LeftView_Animation mLeftViewAnimation = new LeftView_Animation(baseView, baseView.getX(), leftViewWidth);
        mLeftViewAnimation.setDuration(animationDuration);
        baseView.startAnimation(mLeftViewAnimation);
    }

    /**
     * Start is delayed by delayTime so a newly launched screen can open first. The no-argument
     * Handler binds to the calling thread's Looper, so this must run on a Looper thread.
     */
    private void closeLeftView(int delayTime, int animationTime) {
        isOpenLeftView = false;

        // The start X is read when this is called, not when the delayed run begins.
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
     * Request codes: 1 Bluetooth enable, 2 location enable, 10 connect screen, 11 FAQ, 112 to 114
     * the permission guide chain. Code 115 is started but not handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // 블루투스 활성화 요청 결과
            if (resultCode == RESULT_OK) {
                Logger.d("MainActivity", "bluetoot : OK");
            } else {
                Logger.d("MainActivity", "bluetoot : Cancel");
            }
            checkSystemPermissions();

        } else if (requestCode == 2) {
            // 위치 서비스 활성화 요청 결과
            if (resultCode == RESULT_OK) {
                Logger.d("MainActivity", "location : OK");
            } else {
                Logger.d("MainActivity", "location : Cancel");
            }
            checkSystemPermissions();


        } else if (requestCode == 10) {
            // 응원봉 연결 화면에서 받은 결과
            Logger.d("MainActivity", "[MainActivity]onActivityResult OK");

            if (resultCode == RESULT_OK) {
                Logger.d("test", "onActivityResult RESULT_OK");

                if (mService != null) {
                    mService.requestBattery16();
                }
            }else if(resultCode == 3){
                FirmwareInitializeStart();
            } else {
                Logger.d("MainActivity", "onActivityResult FAIL");
            }

        } else if (requestCode == 11) {
            Logger.d("MainActivity", "RESULT_ACTIVITY_QNA");
            if (resultCode == RESULT_OK) {
                if (isConnected == true) {
                    FirmwareInitializeStart();
                }else {
                    // While disconnected the flag is set first, so the connect screen opened after
                    // permissions receives it.
                    mIsFactoryFirmwareInitializing = true;

                    if(GeneralHelper.from(this).getLastDevice() != null){
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                        // Both buttons lead to checkPermission; the dialog only informs the user
                        // before reconnecting.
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

        } else if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                // 권한 이관
                GeneralHelper.getInstance(this).setAgreeLocalPermissionGuide(1);
                String version = GeneralHelper.getInstance(this).getServerPermissionGuideVersion();
                GeneralHelper.getInstance(this).setLocalPermissionGuideVersion(version);
                checkAppPermissions();
            }

        } else if (requestCode == 113) {
            // Each guide step opens the next only on RESULT_OK: 113 opens location, whose result
            // 114 opens camera. A cancel ends the chain.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, PermissionLocationActivity.class);
                startActivityForResult(intent, 114);
            }

        } else if (requestCode == 114) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, PermissionCameraActivity.class);
                startActivityForResult(intent, 115);
            }

        }
    }

    /**
     * A non-null address reconnects to that device; null opens the BLE scan screen. Both start
     * with code 10, so the result returns to onActivityResult.
     */
    public void openConnectActivity(String macAddress) {
        if (macAddress != null) {
            // 이전에 연결했던 응원봉으로 재연결
            Intent connectIntent = new Intent(MainActivity.this, ConnectActivity.class);
            connectIntent.putExtra("REQUEST_DEVICE_ADDRESS", macAddress);
            connectIntent.putExtra("", mIsFactoryFirmwareInitializing);
            startActivityForResult(connectIntent, 10);

        } else {
            // BLE 연결 화면 표시
            Intent connectIntent = new Intent(MainActivity.this, ConnectActivity.class);
            connectIntent.putExtra("", mIsFactoryFirmwareInitializing);
            startActivityForResult(connectIntent, 10);
            mIsFactoryFirmwareInitializing = false;
        }
        // Waits 300 ms, then closes the side menu over 250 ms.
        closeLeftView(300, 250);
        mIsFactoryFirmwareInitializing = false;
    }

    /**
     * From Android 12 (API 31) BLE needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT plus fine location;
     * if all are granted it goes straight to scanning. Below 12 those permissions do not exist, so
     * only location is requested, and the request always goes through permissionlistener.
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

    private void canSearchBle() {
        // launcher and intent must be set before this runs.
        launcher.launch(intent);
    }

    public void openSkinActivity() {
        // Zero duration: the menu snaps closed after 300 ms with no visible slide.
        closeLeftView(300, 0);

        startActivity(new Intent(this, SkinActivity.class));
    }

    public void openQnaActivity() {

        Intent intent = new Intent(this, FAQActivity.class);
        // Started for result 11 so an OK from the FAQ can trigger firmware initialization.
        startActivityForResult(intent, 11);
        closeLeftView(300, 0);

    }

    public void openSettingsActivity() {
        startActivity(new Intent(this, SettingsActivity.class));
        closeLeftView(300, 0);
    }

    public void openAPITestActivity() {
        startActivity(new Intent(this, APICallTester.class));
    }

    public void openPlaceActivity(String qrcode) {
        // Null or empty input picks the screen from the app setting (1 opens PlaceActivity,
        // otherwise StadiumActivity). A non-empty code passes only the hasBarcode flag, not the
        // code text.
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

    public void doControlView(View v) {
        if (isConnected == false) {
            // When disconnected the button starts the permission and connect flow instead of
            // toggling the panel, and fromMenu records that it came from here.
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

    public void doYoutube(View v) {
        boolean networkCheck=GeneralHelper.getInstance(this).getWhatKindOfNetwork(this);
        if(!networkCheck){
            showAlertView(this.getString(R.string.kSTRING_ALERT_TITLE),this.getString(R.string.kSTRING_ALERT_YOUTUBE_FAIL_H602),this);
            return;
        }

        // Tries the YouTube app first; if it is not installed, any app that can view the URL is
        // used.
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
     * When disconnected the download overlay is hidden and the alert's button starts the
     * permission and connect flow.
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

        // The check type is stored on the shared helper before the battery request is sent.
        GeneralHelper.getInstance(this).batteryCheckType = type;
        // No null check: while isConnected is true, mService must be non-null.
        mService.requestBattery16();
    }

    public void doCheerbongReset() {
        if (isConnected == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        mService.requestInitDevice17();
    }

    /**
     * Nothing is scheduled when mHandler is null. Connection is checked when the delayed call
     * runs, not here.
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

    private void addGetBatteryInfo() {
        if (mHandler != null) {
            // Battery is read 1000 ms later, after the 500 ms firmware request.
            int delay = 1000;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol);
                }
            }, delay);

        }
    }

    public void getFirmwareVersion() {
        Logger.d("MainActivity", "getFirmwareVersion()");
        if (isConnected == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }
        // 펌웨어 버전 요청
        mService.requestFirmwareVersion18();
    }


    private void getControlData() {
        findViewById(R.id.downloadView).setVisibility(View.VISIBLE);

        getControlDataC6();
    }

    /**
     * 백그라운드 로그 수집 데이터 수집
     */
    private void getControlDataC6() {
        // Connection is checked now; the request goes out 500 ms later without checking again. C8,
        // CA and CE follow the same pattern.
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
        // Stores the state for later use; the send below does not read it.
        mC5state = state;
        setControlDataZeroC5();
    }

    private void setControlDataZeroC5() {
        if (isConnected == false) {
            // 다운로드 이미지 제거
            findViewById(R.id.downloadView).setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        findViewById(R.id.downloadView).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.downloadView).findViewById(R.id.mTextView)).setText(R.string.kSTRING_WAIT_PLEASE);

        // Concert data is read now and sent 500 ms later, so changes in between are not included.
        // The same applies to C7.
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


}
