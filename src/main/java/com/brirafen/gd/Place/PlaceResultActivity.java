/*
 * Shows the result of seat registration from the stored concert data: the place name, the date,
 * the zone/row/seat text, a test-area colour taken from the control data, and a background skin.
 * The check button starts a chain of requests to the connected stick through the inherited
 * mService: seat (C3), then firmware version, then three control data reads (C6, C8, CA). Each
 * reply, handled in handleMessageFromService, stores its part in mTicketInfo, mFirmwareVersion or
 * mInteractiveData and posts the next request. The CA reply ends the chain with a popup that
 * compares the stick's seat and control data with the app's. mIsOneClickCheck keeps a second chain
 * from starting while one runs, and a disconnect sends the user back to MainActivity.
 */
package com.brirafen.gd.Place;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirafen.gd.Common.CustomViews.DoneButton;
import com.brirafen.gd.Common.Service.BLEService;
import com.brirafen.gd.Connect.ConnectionManager;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.ServerSettingParser;
import com.brirafen.gd.Main.MainActivity;
import com.brirafen.gd.R;
import com.brirafen.gd.Skin.SkinImage;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.Stadium.StadiumActivity.ConcertAllData;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ModelActivity, which supplies mService and the hooks overridden below:
 * handleMessageFromService, onServiceConnected and onServiceDisconnected.
 */
public class PlaceResultActivity extends ModelActivity {

    /**
     * Delay in milliseconds before the firmware version is requested after the seat reply. The
     * three control data reads use a fixed 10 ms delay instead.
     */
    private static final long WAIT_PERIOD = 300;
    private static final String TAG = "PlaceResultActivity";

    /**
     * Decimal strings of the zone, row and seat indices. setTicketDate rewrites them each time
     * calculateBarcode runs.
     */
    public String mSector = null;
    public String mRow = null;
    public String mSeat = null;
    /**
     * Built as "major.minor" from the firmware reply and printed in the popup. doTicketInfo resets
     * it to null at the start of each check.
     */
    private String mFirmwareVersion;
    /**
     * Four decimal numbers separated by single spaces, taken from bytes 3 to 6 of the C3 reply,
     * for example "2 5 1 23". showDeviceMessage and makeDeviceMessage both parse it.
     */
    private String mTicketInfo;
    /**
     * Taken from GeneralHelper in refreshUI. Every label, the colour lookup and the popup
     * comparison read this object.
     */
    private ConcertAllData mConcertAllData;
    /**
     * Created in onCreate on the main thread. Every delayed request step is posted here, and the
     * null checks skip posting if onCreate has not run yet.
     */
    private Handler mHandler;
    /**
     * Keeps the last connection toast so the next one can cancel it before it is shown, so toasts
     * do not queue.
     */
    Toast mToast;

    /* BLE Interface */
    private BLEService mLeService;
    boolean isConnected = false;
    boolean mIsBound = false;
    private String mRequestSeatExtraData = "";
    /**
     * Comma-joined decimal bytes. The C6 reply replaces the value, and the C8 and CA replies each
     * append ",<values>", so a full chain leaves "c6 values,c8 values,ca values".
     */
    private String mInteractiveData = "";

    /**
     * True while a check chain is running. It is set in doTicketInfo and cleared by the popup OK
     * button, by onResume, and when no stick is connected.
     */
    private boolean mIsOneClickCheck = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the entry animation for this screen.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        // The layout must be set before refreshUI and initSkinImage, because both look up views by
        // id.
        setContentView(R.layout.activity_place_result);
        mHandler = new Handler();
        applySystemBarsPadding();
        // Fills every label from the stored concert data, and can open an error dialog if the
        // control data is short.
        refreshUI();

        initSkinImage();

        value = new byte[20];

    }

    private void showMainBackground() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 기본 이미지 사용
                GeneralHelper generalHelper = GeneralHelper.getInstance(PlaceResultActivity.this);

                String url = generalHelper.getMainSkinDownload();
                if (!TextUtils.isEmpty(url)) {    // 기본 background image URL 값이 있으면 로드
                    ImageView imageView = findViewById(R.id.bg_imageview);
                    Glide.with(PlaceResultActivity.this).load(url).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
                }
            }
        });

    }

    public void initSkinImage() {
        // A negative index means no skin is selected, so the background falls back to the
        // downloadable main image.
        int skinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView imageView = findViewById(R.id.bg_imageview);

        Log.d("skinIdx", skinIdx + "");
        if (skinIdx < 0) {
            showMainBackground();
            return;
        }

        // Skin metadata whose "images" array holds entries with member.order and backgroundName.
        // Local files are used only when this metadata loads and the download flag is set.
        JSONObject jarray = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
        Boolean isDownloadSkin = GeneralHelper.getInstance(this).getMemberSkinDownload();

        //다운로드 한 이미지가 있다면
        if (jarray != null && isDownloadSkin) {
            int cnt = 0;
            try {
                // If reading the array fails, cnt stays 0, so the loop is skipped and only the
                // main background is shown.
                cnt = jarray.getJSONArray("images").length();
            } catch (JSONException e) {
                e.printStackTrace();
                showMainBackground();
            }
            // The first entry whose member order equals skinIdx wins; skinIdx 3 matches the entry
            // with order 3. If no entry matches, nothing is loaded and the layout's own image
            // stays.
            for (int i = 0; i < cnt; i++) {
                Log.d("다운로드 확인", "응응" + i);
                try {
                    JSONObject member = jarray.getJSONArray("images").getJSONObject(i).getJSONObject("member");
                    String name = (String) member.get("name");
                    Integer order = (Integer) member.get("order");
                    if (skinIdx == order) {
                        String item = jarray.getJSONArray("images").getJSONObject(i).getString("backgroundName");
                        // An empty backgroundName returns without loading anything, so the current
                        // image is kept.
                        if (item == null || item.length() <= 0) {
                            return;
                        }
                        // Loads the file from the app's internal files directory. Memory and disk
                        // caching are turned off, so each load reads the file currently on disk
                        // rather than a cached copy.
                        Glide.with(this).load("file://" + getFilesDir() + "/" + item).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
                        Log.d(TAG, "load from local disk");
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A bad entry shows the main background but the loop goes on, so a later
                    // matching entry can still replace it.
                    showMainBackground();
                }
            }

        } else {
            // skinIdx is at least 0 on this path, so the ternary always passes skinIdx unchanged.
            SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", skinIdx > 0 ? skinIdx : 0);

            if (skinImage != null) {
                // try-with-resources closes the asset stream. On IOException the stack trace is
                // printed and the image is left as it was.
                try (InputStream asset = getAssets().open(skinImage.filePath)) {
                    imageView.setImageDrawable(Drawable.createFromStream(asset, null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                showMainBackground();
            }
            Log.d(TAG, "load from resource");


        }
    }

    private static IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_REQUEST_SEAT");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_FIRMWARE_VERSION");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA");
        return intentFilter;
    }

    //UI새로고침
    public void refreshUI() {
        Intent intent = getIntent();
        // Both fonts are read from assets on every refresh and applied to the labels and buttons
        // below.
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        AutofitTextView pn_titleQR_navititleview = findViewById(R.id.place_result_navititleview);
        pn_titleQR_navititleview.setTypeface(tfBold);

        AutofitTextView place_titleview = findViewById(R.id.place_titleview);
        place_titleview.setTypeface(tfLight);


        AutofitTextView place_result_dateview = findViewById(R.id.place_result_dateview);
        place_result_dateview.setTypeface(tfLight);



        AutofitTextView place_result_ticketview = findViewById(R.id.place_result_ticketview);
        place_result_ticketview.setTypeface(tfLight);

        DoneButton donebutton = findViewById(R.id.place_result_donebutton);
        donebutton.setTypeface(tfBold);

        DoneButton retrybutton = findViewById(R.id.place_result_retrybutton);
        retrybutton.setTypeface(tfBold);


        // The hasBarcode extra chooses between the "already registered" texts and the "newly
        // registered" texts for the title and the done button.
        boolean hasBarcode = intent.getBooleanExtra("hasBarcode", false);

        if (hasBarcode) {   // 이미 등록된 정보확인 화면
            place_titleview.setText(getString(R.string.kSTRING_TICKET_ALREADY));
            donebutton.setText(R.string.kSTRING_ALERT_CHANGE);
        } else {    // 정상 등록된 경우..
            place_titleview.setText(getString(R.string.kSTRING_TICKET_SUCCESS));
            donebutton.setText(R.string.kSTRING_BARCODE_DONE);
        }

        GeneralHelper generalHelper = GeneralHelper.getInstance(this);

        // calculateBarcode runs first, so the barcode extra below overwrites the seat text that
        // setPlace writes into the same view.
        mConcertAllData = generalHelper.getConcertAllData();
        calculateBarcode(mConcertAllData);
        // A ticket code typed or scanned on the way here is the ticket shown.
        if (intent.getStringExtra("barcode") != null)
            place_result_ticketview.setText(intent.getStringExtra("barcode"));

    }

    @Override
    public void finish() {
        // The exit animation is set before super.finish so it applies to this close.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the check button whenever the screen comes back, even if a previous chain
        // never reached its popup.
        mIsOneClickCheck = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    private void showDeviceMessage() {
        // Nothing happens when no seat reply has been stored. The loop reads four tokens per pass,
        // so "2 5 1 23" gives sector 2, row 5, seat1 1 and seat2 23 in a single pass.
        if (!TextUtils.isEmpty(mTicketInfo)) {
            StringTokenizer st = new StringTokenizer(mTicketInfo, " ");
            String sector = null, row = null, seat1 = null, seat2 = null;
            while (st.hasMoreTokens()) {
                sector = st.nextToken();
                row = st.nextToken();
                seat1 = st.nextToken();
                seat2 = st.nextToken();
            }

            String message = makeDeviceMessage(sector, row, seat1, seat2);
            // The popup cannot be cancelled, so its OK button is what clears mIsOneClickCheck
            // after a finished chain.
            showAlertViewNoTitleOneClickCheck(message, this, null);


        }
    }

    private String makeDeviceMessage(String sector, String row, String seat1, String seat2) {
        // Builds the popup text in this order: a result heading, the concert name, the date, the
        // app's zone, row and seat names matched against the stick, a failure line on any
        // mismatch, the app and firmware versions, and both seats in hex. The control data from
        // the server ordering and from the stick follows when a product setting exists.
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.kSTRING_STADIUM_RESULT));
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        GeneralHelper mHelper = GeneralHelper.getInstance(this);
        sb.append(mHelper.getConcertName());
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        // The date is split on "-" first and on "." if that does not give three parts. Year, month
        // and day are expected in that order. With no seat chosen yet the date line stays empty.
        String[] dates = mConcertAllData.getDate().split("-");
        if (dates.length != 3) {
            dates = mConcertAllData.getDate().split("\\.");
        }
        if (dates.length == 3) {
            String date = getTicketDateString(dates[0], dates[1], dates[2]);
            sb.append(date);
        }
        sb.append(System.getProperty("line.separator"));


        // Starts false and becomes true only when the stick's sector equals the zone index; for
        // example, "2" matches zone index 2. A row or seat mismatch then clears it. A row of 0
        // from the stick skips the row check.
        boolean isSecussTest = false;
        if(mConcertAllData.getZoneIndex() == Integer.parseInt(sector)) {
            isSecussTest = true;
            sb.append(mConcertAllData.getZone());
        }
        if(Integer.parseInt(row) != 0) {
            if(mConcertAllData.getRowIndex() == Integer.parseInt(row)) {
                sb.append(" \\ ").append(mConcertAllData.getRow());
            } else {
                isSecussTest = false;
            }
        }
        // With seat1 = 0, only seat2 is the seat, and 0 skips the seat check. Otherwise the seat is
        // seat1*100 + seat2, so seat1 = 1 and seat2 = 23 must equal seat index 123.
        if(Integer.parseInt(seat1) == 0) {
            if(Integer.parseInt(seat2) != 0) {
                if(mConcertAllData.getSeatIndex() == Integer.parseInt(seat2)) {
                    sb.append(" \\ ").append(mConcertAllData.getSeat());
                } else {
                    isSecussTest = false;
                }
            }
        } else {
            if(mConcertAllData.getSeatIndex() == (Integer.parseInt(seat1) * 100 + Integer.parseInt(seat2))) {
                sb.append(mConcertAllData.getSeat());
            } else {
                isSecussTest = false;
            }
        }

        // Any mismatch, including a sector mismatch, adds the data-check failure line under the
        // seat text.
        if(!isSecussTest) {
            sb.append(System.getProperty("line.separator"));
            sb.append(getString(R.string.kSTRING_DATA_CHECK_FAIL));
        }

        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));
        String versionInfo = "";
        try {
            // Reads the app's versionName. If the package is not found, versionInfo stays "".
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionInfo = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        sb.append(getString(R.string.kSTRING_APPLICATION_VERSION) + ": " + versionInfo);
        sb.append(System.getProperty("line.separator"));
        sb.append(getString(R.string.kSTRING_FIRMWARE_VERSION) + ": " + mFirmwareVersion);
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));


        // The app's seat is split the same way the stick reports it: zone, row, seat/100 and
        // seat%100, each in hex. Zone 2, row 5, seat 123 gives "2,5,1,17".
        sb.append(getString(R.string.kSTRING_APP_SEAT_ROW_DATA) + ": " + Integer.toHexString(mConcertAllData.getZoneIndex()) + "," + Integer.toHexString(mConcertAllData.getRowIndex()) + "," + Integer.toHexString(mConcertAllData.getSeatIndex() / 100) + "," + Integer.toHexString(mConcertAllData.getSeatIndex()%100));

        if (mTicketInfo != null) {
            // Re-parses mTicketInfo and prints the four numbers in hex in the same order, so "2 5
            // 1 23" gives "2,5,1,17" and the two lines can be compared directly.
            String[] mData = mTicketInfo.split(" ");
            StringBuffer sbHext = new StringBuffer();
            sbHext.append(Integer.toHexString(Integer.parseInt(mData[0]))).append(",")
                    .append(Integer.toHexString(Integer.parseInt(mData[1]))).append(",")
                    .append(Integer.toHexString(Integer.parseInt(mData[2]))).append(",")
                    .append(Integer.toHexString(Integer.parseInt(mData[3])));

            sb.append(System.getProperty("line.separator"));
            sb.append(getString(R.string.kSTRING_CHEERBONG_SEAT_ROW_DATA) + ": " + sbHext.toString());
            sb.append(System.getProperty("line.separator"));
        }

        // Raw control data stored for the concert, split on commas before it is reordered.
        String[] cArr = mConcertAllData.getControlDataOrignal().split(",");
        String deviceModel = GeneralHelper.getInstance(this).connectedModelName.valueOf();
        String kpopGroupName = GeneralHelper.getInstance(this).getKPOPGroupName();
        // Looks up the server product setting for the current group name and the connected model.
        // The comparison lines are added only when this setting is present and the raw control
        // data is not empty.
        HashMap<String, Object> setting = ServerSettingParser.getInstance().getProductSetting(kpopGroupName, deviceModel);
        if (setting != null && setting.size() > 0 && !mConcertAllData.getControlDataOrignal().isEmpty()) {
            // The concert's date index is passed to the reordering as a single byte.
            byte customize = (byte) mConcertAllData.getDateIndex();
            // The control_format setting is split on "#" and its fifth field decides the inversion
            // flag; "a#b#c#d#1" gives true, and any other number gives false.
            boolean isInverted = Integer.parseInt(((String) setting.get("control_format")).split("#")[4]) == 1 ? true : false;
            String[] ctrldata = ServerSettingParser.getInstance().orderingControlData(cArr, customize, isInverted);
            StringBuffer sb2 = new StringBuffer();
            int i = 0;
            // Each ordered item is parsed as base 10 and joined with commas. A comma is added only
            // while items remain, so there is no trailing comma.
            for (String item : ctrldata) {

                int itemInt = Integer.parseInt(String.valueOf(item), 10);
                sb2.append(itemInt);
                i++;
                if (ctrldata.length > i) {
                    sb2.append(",");
                }
            }
            sb.append(System.getProperty("line.separator"));
            sb.append(getString(R.string.kSTRING_APP_INTERACTIVIE_DATA) + ": " + sb2.toString());
            sb.append(System.getProperty("line.separator"));
            // Shows the stick's values gathered from the C6, C8 and CA replies, next to the app's
            // ordering above, with any spaces replaced by commas.
            sb.append(getString(R.string.kSTRING_CHEERBONG_INTERACTIVIE_DATA) + ": " + mInteractiveData.replaceAll(" ", ","));
        }

        return sb.toString();
    }

    public void doDone(View view) {
        finish();
    }

    public void doRetry(View view) {
        // Asks for confirmation before changing the seat. The cancel button has no listener, so it
        // only dismisses the dialog.
        showAlertViewNoTitle(getString(R.string.kSTRING_PLACE_CHANGE_INFO_ALERT), this, getString(R.string.kSTRING_ALERT_CHANGE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An app flag of 1 opens the QR-based place screen, and any other value opens the
                // stadium seat picker.
                if (GeneralHelper.getInstance(PlaceResultActivity.this).getAppUseQRcode() == 1) {
                    // QR 사용앱
                    startActivity(new Intent(PlaceResultActivity.this, PlaceActivity.class));
                } else {
                    // 신규앱
                    startActivity(new Intent(PlaceResultActivity.this, StadiumActivity.class));
                }

                // Finishes after starting the next screen, so this result screen is not left on
                // the back stack.
                finish();
            }
        }, getString(R.string.kSTRING_ALERT_CANCEL), null);
    }

    public void showAlertViewNoTitleOneClickCheck(String message, final Activity activity, DialogInterface.OnClickListener okBlock) {
        // The dialog cannot be cancelled. Its positive button clears mIsOneClickCheck so the check
        // can be started again.
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);

        alertDlg.setMessage(message)
                .setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsOneClickCheck = false;
            }
        });

        final AlertDialog alert = alertDlg.create();
        alert.show();
    }

    /**
     * mIsOneClickCheck blocks repeat taps while the request chain runs. It is cleared by the
     * popup's OK button, in onResume and when no stick is connected.
     */
    public void doTicketInfo(View view) {
        if (!mIsOneClickCheck) {
            mIsOneClickCheck = true;
            // Without a connected service, the guard is released at once and the user is told to
            // connect first.
            if (mService == null || mService.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                mIsOneClickCheck = false;
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
                return;
            }

            // Shows the wait overlay. Only the CA reply handler hides it again.
            LinearLayout downloadView = findViewById(R.id.downloadView);
            downloadView.setVisibility(View.VISIBLE);
            TextView mt = downloadView.findViewById(R.id.textView);
            mt.setText(R.string.kSTRING_WAIT_PLEASE);

            // Clears the previous check's values so stale data from an earlier stick is not shown.
            mTicketInfo = null;
            mFirmwareVersion = null;

            // ---- 1. 좌석 요청
            requestTicketInfo();
        }
    }

    private void requestTicketInfo() {
        // Sends the seat request. Its reply arrives in the GetSeatC3 case of
        // handleMessageFromService, which continues the chain.
        mService.requestC3();
    }


    private void sendRequestFirmwareVersion() {
        mService.requestFirmwareVersion18();
    }


    private void getControlDataC6() {
        if (mHandler != null) {
            // Sends the first control data read 10 ms later on the main handler. Its reply is
            // handled in the GetControlC6 case.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 인터렉티브 요청
                    mService.requestC6();
                }
            }, 10);
        }
    }

    private void getControlDataC8() {
        if (mHandler != null) {
            // Posted by the C6 reply handler. The C8 reply appends its values and moves on to CA.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 인터렉티브 요청
                    mService.requestC8();
                }
            }, 10);
        }
    }

    private void getControlDataCA() {
        if (mHandler != null) {
            // Posted by the C8 reply handler. The CA reply is the last step and opens the popup.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 인터렉티브 요청
                    mService.requestCA();
                }
            }, 10);
        }
    }

    private void requestFirmwareVersion() {
        // Posted by the C3 reply handler, WAIT_PERIOD ms after the seat data has arrived.
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRequestFirmwareVersion();
                }
            }, WAIT_PERIOD);
        }
    }

    private void getControlData() {
        // Runs after the firmware reply. It keeps the wait overlay visible and starts the three
        // control data reads.
        LinearLayout downloadView = findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView mt = downloadView.findViewById(R.id.textView);
        mt.setText(R.string.kSTRING_WAIT_PLEASE);
        getControlDataC6();
    }

    byte[] value;
    private void sendAddInteractiveData() {

        value[0] = (byte)0xFF;
        value[1] = (byte)0xC6;
        value[2] = (byte)0x00;
        value[3] = (byte)0xFF;

        mLeService.writeRXCharacteristic(value);
    }

    private void addInteractiveData() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendAddInteractiveData();
                }
            }, WAIT_PERIOD);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("뒤로갈때", "" + resultCode);

    }

    public void doBack(View view) {
        back();
    }

    public void back() {
        finish();
    }

    public void calculateBarcode(ConcertAllData concertAllData) {
        // Stores the data and fills the date, the place name and the seat views. setPlace runs
        // last because it can open an error dialog and return early.
        mConcertAllData = concertAllData;

        setTicketDate(mConcertAllData);
        setTicketPlace(mConcertAllData);
        setPlace(mConcertAllData);
    }

    private String getTicketDateString(String year, String month, String day) {
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0, so month "3" is stored as index 2. A non-numeric part throws
        // NumberFormatException.
        cal.set(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day));

        // Formats the date in the device locale's long style, using the calendar's own time zone.
        DateFormat s = DateFormat.getDateInstance(DateFormat.LONG);
        s.setTimeZone(cal.getTimeZone());
        s.setCalendar(cal);

        return s.format(cal.getTime());
    }

    private void setTicketDate(ConcertAllData concertAllData) {
        // Indices are kept as decimal strings, so zone index 2 becomes "2".
        mSector = "" + concertAllData.getZoneIndex();
        mRow = "" + concertAllData.getRowIndex();
        mSeat = "" + concertAllData.getSeatIndex();

        AutofitTextView place_result_dateview = findViewById(R.id.place_result_dateview);

        // The raw date string is shown; it is empty while no seat is chosen.
        place_result_dateview.setText(concertAllData.getDate());
    }

    private String getChangedSectorString(String sector) {

        int numberSector = Integer.valueOf(sector).intValue();

        int change = numberSector + 64;
        return Character.toString((char) change);

    }

    private void setTicketPlace(ConcertAllData concertAllData) {

        // The place name goes into its own label, separate from the seat text.
        String name = concertAllData.getName();

        AutofitTextView place_result_place_view = findViewById(R.id.place_result_place_view);
        place_result_place_view.setText(name);

    }

    private void setPlace(ConcertAllData concertAllData) {
        StringBuffer buff = new StringBuffer();

        // Parts with index 0 are left out. Zone 2, row 0, seat 5 gives only the zone and seat
        // names, joined by a space.
        if(concertAllData.getZoneIndex() != 0)
            buff.append(concertAllData.getZone());

        if(concertAllData.getRowIndex() != 0)
            buff.append(" ").append(concertAllData.getRow());

        if(concertAllData.getSeatIndex() != 0)
            buff.append(" ").append(concertAllData.getSeat());

        String text = buff.toString();

        AutofitTextView place_result_ticketview = findViewById(R.id.place_result_ticketview);

        // Wraps the text in a SpannableString with no spans added, so it displays as plain text.
        SpannableString span = new SpannableString(text);

        place_result_ticketview.setText(span);

        // The control data must have at least 31 comma-separated entries. A shorter list shows an
        // error whose confirm button leaves the screen.
        String controlData[] = concertAllData.getControlData().split(",");
        if (controlData.length < 31) {
            showConfirmView(getString(R.string.kSTRING_TEST_AREA_ERROR),  getString(R.string.kSTRING_TEST_AREA_ERROR_R502), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 뒤로
                    back();
                }
            });

            return;
        }

        // The test area number is 1-based, so area 3 reads controlData[2].
        int idx = GeneralHelper.getInstance(this).getTestAreaNumber();
        if (idx > 0) {
            int colorIdx = Integer.parseInt(controlData[idx-1]);
            Log.d(TAG, "colorIdx : " + colorIdx);
            // Values 1 to 25 map to colours in cycles of 7: 1, 8, 15 and 22 give blue, 2, 9, 16
            // and 23 give red, and so on. Groups 3 and 7 set the same green, and any value outside
            // 1 to 25 shows the error dialog.
            switch(colorIdx) {
                case 1:
                case 8:
                case 15:
                case 22:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(0,0,255));    // blue
                    // 0,0,255
                    break;
                case 2:
                case 9:
                case 16:
                case 23:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(255,0,0));    // Red
                    // 255,0,0
                    break;
                case 3:
                case 10:
                case 17:
                case 24:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(0,128,0));    // 약한녹색
                    // 0,128,0
                    break;
                case 4:
                case 11:
                case 18:
                case 25:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(255,255,0));    // 노란색
                    // 255,255,0
                    break;
                case 5:
                case 12:
                case 19:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(167,0,255));     // 보라색
                    // 167,0,255
                    break;
                case 6:
                case 13:
                case 20:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(255, 140,0));     // Orange
                    // 255, 140,0
                    break;
                case 7:
                case 14:
                case 21:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(0,128,0));        // 녹색
                    // 0,128,0
                    break;
                default:
                    showConfirmView(getString(R.string.kSTRING_TEST_AREA_ERROR)+ "[" + idx + "]",  getString(R.string.kSTRING_TEST_AREA_ERROR_R502), this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 뒤로
                            back();
                        }
                    });
                    return;
            }

        } else {

            // A test area number of 0 or less has no entry to read, so it shows the same error
            // with the number in brackets.
            showConfirmView(getString(R.string.kSTRING_TEST_AREA_ERROR)+ "[" + idx + "]",  getString(R.string.kSTRING_TEST_AREA_ERROR_R502), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 뒤로
                    back();
                }
            });

        }
    }

    @Override
    protected void handleMessageFromService(Message msg) {
        StringBuilder sb = new StringBuilder("Handle a message from BLE service: UNKNOWN MESSAGE: ");

        // Only the connection state change and the C3, firmware, C6, C8 and CA replies change
        // state here. Every other message type only logs or does nothing.
        switch (msg.what) {
            case OtauBleService.MessageType.CONNECTION_STATE_HAS_CHANGED:
                onConnectionStateHasChanged((Integer) msg.obj);
                break;
            case OtauBleService.MessageType.GAIA_SUPPORT:
            case OtauBleService.MessageType.UPGRADE_SUPPORT:
            case OtauBleService.MessageType.UPGRADE_REQUEST_CONFIRMATION:
            case OtauBleService.MessageType.DEVICE_BOND_STATE_HAS_CHANGED:
            case OtauBleService.MessageType.MTU_UPDATED: {
                int state = (Integer) msg.obj;
                break;
            }
            case OtauBleService.MessageType.UPGRADE_FINISHED:
            case OtauBleService.MessageType.TRANSFER_FAILED:
                break;
            case OtauBleService.MessageType.UPGRADE_STEP_HAS_CHANGED:
                ResumePoints.getLabel((Integer) msg.obj);
                break;
            case OtauBleService.MessageType.UPGRADE_ERROR:
                UpgradeError err = (UpgradeError) msg.obj;
                break;
            case OtauBleService.MessageType.UPGRADE_UPLOAD_PROGRESS:
                UploadProgress progress = (UploadProgress) msg.obj;
                break;
            case OtauBleService.MessageType.RWCP_SUPPORTED:
            case OtauBleService.MessageType.RWCP_ENABLED:
            case OtauBleService.MessageType.MTU_SUPPORTED: {
                boolean flag = (Boolean) msg.obj;
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_TurnOnColorForPinCode15:
                Log.d(TAG, "recv A5");
                break;
            case OtauBleService.MessageType.LightStickControlCommand_TurnOnColorForPinCodeA5:
                Log.d(TAG, "recv A5");
                break;
            case OtauBleService.MessageType.LightStickControlCommand_Firmware21:
            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB7:
                break;
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC5: {
                Log.d(TAG, "recv C5");
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_GetControlC6: {
                Log.d(TAG, "recv C6");

                // A null payload returns without sending C8, so the chain stops here.
                byte[] data = (byte[]) msg.obj;

                if (data == null) {
                    return;
                }

                // Each byte is written as two hex digits followed by a space. Because split drops
                // the trailing empty string, there is one array entry per byte, and a negative
                // byte such as -1 prints as "FF".
                StringBuilder sbs = new StringBuilder(data.length);
                for (byte byteChar : data) {

                    sbs.append(String.format("%02X ", byteChar));
                }
                Log.d("문자열 : ", String.valueOf(sbs));
                String myString = new String(sbs);
                String[] cArr = myString.split(" ");

                StringBuffer sb2 = new StringBuffer();


                // Skips the first four bytes and the last byte. An 8-byte reply whose bytes 4 to 6
                // are 0x01 0x0A 0x03 gives "1,10,3".
                for (int i = 4; i < cArr.length - 1; i++) {
                    int itemInt = Integer.parseInt(String.valueOf(cArr[i]), 16);
                    sb2.append(itemInt);
                    if (cArr.length-2 > i) {
                        sb2.append(",");
                    }
                }

                // Replaces any earlier value, so each chain starts its control data fresh.
                mInteractiveData = sb2.toString();

                Log.d("data_c6", ""+mInteractiveData);

                // The next step of the chain, reading the C8 block.
                getControlDataC8();
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_GetSeatC3: {
                Log.d(TAG, "recv get seat");
                Log.d(TAG, "recv C3");


                byte[] rxData = null;
                rxData = (byte[]) msg.obj;

                if (rxData == null) {
                    return;
                }


                StringBuilder sbs = new StringBuilder(rxData.length);
                for (byte byteChar : rxData) {

                    sbs.append(String.format("%02X ", byteChar));
                }
                Log.d("문자열 : ", String.valueOf(sbs));
                String myString = new String(sbs);
                String[] cArr = myString.split(" ");

                // Bytes 3 to 6 become decimal numbers separated by spaces; 0x02 0x05 0x01 0x17
                // gives "2 5 1 23".
                mRequestSeatExtraData = Integer.parseInt(String.valueOf(cArr[3]), 16) +" "+ Integer.parseInt(String.valueOf(cArr[4]), 16) + " " + Integer.parseInt(String.valueOf(cArr[5]), 16) + " " + Integer.parseInt(String.valueOf(cArr[6]), 16);
                mTicketInfo = Integer.parseInt(String.valueOf(cArr[3]), 16) + " " + Integer.parseInt(String.valueOf(cArr[4]), 16) + " " + Integer.parseInt(String.valueOf(cArr[5]), 16) + " " + Integer.parseInt(String.valueOf(cArr[6]), 16);

                // Continues the chain with the firmware request after WAIT_PERIOD.
                requestFirmwareVersion();

                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_Battery16:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_Response17:
            case OtauBleService.MessageType.LightStickControlCommand_BatteryB2:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_ResponseB3:
                Log.d(TAG, "placeresultactivity > recv B2");
                break;
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC7: {
                Log.d(TAG, "recv C7");

                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_GetControlC8:
                Log.d(TAG, "recv C8");

                byte[] rxData2 = null;
                rxData2 = (byte[])msg.obj;

                if (rxData2 == null) {
                    return;
                }

                StringBuilder sbs2 = new StringBuilder(rxData2.length);
                for (byte byteChar : rxData2) {

                    sbs2.append(String.format("%02X ", byteChar));
                }
                Log.d("문자열 : ", String.valueOf(sbs2));
                String myString2 = new String(sbs2);
                String[] cArr2 = myString2.split(" ");

                StringBuffer sb3 = new StringBuffer();

                // Uses the same framing as the C6 reply: the first four bytes and the last byte
                // are skipped.
                for(int i = 4; i < cArr2.length - 1; i++) {
                    int itemInt = Integer.parseInt(String.valueOf(cArr2[i]), 16);
                    sb3.append(itemInt);
                    if (cArr2.length-2 > i) {
                        sb3.append(",");
                    }
                }

                // Appends the C8 values after a comma to the C6 values.
                mInteractiveData = mInteractiveData + ",";
                mInteractiveData = mInteractiveData + sb3.toString();
                Log.d("data_c8", ""+rxData2);

                // The next step, reading the CA block.
                getControlDataCA();


                break;
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC9:
                Log.d(TAG, "recv C9");
                break;
            case OtauBleService.MessageType.LightStickControlCommand_GetControlCA: {
                Log.d(TAG, "recv CA");
                LinearLayout downloadView = findViewById(R.id.downloadView);
                // Hides the wait overlay as soon as a CA reply arrives, before the payload is
                // checked.
                downloadView.setVisibility(View.GONE);

                byte[] rxData4 = (byte[]) msg.obj;

                if (rxData4 == null) {
                    return;
                }

                StringBuilder sbs4 = new StringBuilder(rxData4.length);
                for (byte byteChar : rxData4) {

                    sbs4.append(String.format("%02X ", byteChar));
                }
                Log.d("문자열 : ", String.valueOf(sbs4));
                String myString4 = new String(sbs4);
                String[] cArr4 = myString4.split(" ");

                StringBuffer sb4 = new StringBuffer();

                for (int i = 4; i < cArr4.length - 1; i++) {
                    int itemInt = Integer.parseInt(String.valueOf(cArr4[i]), 16);
                    sb4.append(itemInt);
                    if (cArr4.length - 2 > i) {
                        sb4.append(",");
                    }
                }

                // Appends the CA values after a comma, completing the three-part list shown in the
                // popup.
                mInteractiveData = mInteractiveData + ",";
                mInteractiveData = mInteractiveData + sb4.toString();

                // 수신한 좌석/인터렉티브 정보를 팝업으로 표시
                showDeviceMessage();
                break;
            }
            case OtauBleService.MessageType.LightStickControlCommand_PincodeAD:
                Log.d(TAG, "recv AD");


                break;
            case OtauBleService.MessageType.LightStickControlCommand_Firmware18:
            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB4:
                byte[] rxData3 = null;
                rxData3 = (byte[])msg.obj;
                Log.d("PlaceResultActivity", "paceresult > recv B4");
                rxData3 = (byte[])msg.obj;

                // A null payload returns without starting the control data reads.
                if (rxData3 == null) {
                    return;
                }

                StringBuilder sbs3 = new StringBuilder(rxData3.length);
                for (byte byteChar : rxData3) {

                    sbs3.append(String.format("%02X ", byteChar));
                }
                Log.d("문자열 : ", String.valueOf(sbs3));
                String myString3 = new String(sbs3);
                String[] cArr3 = myString3.split(" ");

                mFirmwareVersion =  Integer.parseInt(String.valueOf(cArr3[3].charAt(1)).trim(), 16) + "."+ Integer.parseInt(String.valueOf(cArr3[4].charAt(1)), 16);

                // The major number is the low hex digit of byte 3, and the minor number is the
                // full value of byte 4. Bytes 0x01 and 0x0C give "1.12".
                mFirmwareVersion =  Integer.parseInt(String.valueOf(cArr3[3].charAt(1)).trim(), 16) + "."+ ((Integer.parseInt(String.valueOf(cArr3[4].charAt(0)), 16)*16)+ Integer.parseInt(String.valueOf(cArr3[4].charAt(1)), 16));

                // Continues the chain with the three control data reads.
                getControlData();
                break;
            default:
                sb.append(msg);
                break;
        }
    }

    @Override
    protected void onServiceConnected() {
        if (mService != null) {
            // isConnected is set only if the link is already up when the service binds. Later
            // changes arrive through CONNECTION_STATE_HAS_CHANGED.
            if (mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
            }
        }

    }

    @Override
    protected void onServiceDisconnected() {
        // Losing the service binding also marks the stick as disconnected.
        isConnected = false;
    }

    private void onConnectionStateHasChanged(int connectionState) {
        // On disconnect, the shared connection state is set to 0, the stored firmware version is
        // set to " ", a toast is shown and the user is sent back to the main screen.
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            ConnectionManager.getInstance().setConnectionState(0L);
            isConnected = false;
            if (mToast != null)
                mToast.cancel();

            GeneralHelper.getInstance(this).setDeviceFirmwareVersion(" ");
            mToast = Toast.makeText(this, R.string.kSTRING_DISCONNECTED_DEVICE, Toast.LENGTH_SHORT);
            mToast.show();

            backTop();

        } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            if (mToast != null)
                mToast.cancel();

            mToast = Toast.makeText(this, R.string.kSTRING_NOW_CONNECTING, Toast.LENGTH_SHORT);
            mToast.show();
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            // On connect, the shared connection state is set to 1 and the connected toast replaces
            // any earlier one.
            ConnectionManager.getInstance().setConnectionState(1L);
            isConnected = true;
            if (mToast != null)
                mToast.cancel();

            mToast = Toast.makeText(this, getString(R.string.kSTRING_NOW_CONNECTED), Toast.LENGTH_SHORT);
            mToast.show();



        }
    }

    public void backTop() {
        Intent intent = new Intent(this, MainActivity.class);

        // With CLEAR_TOP and SINGLE_TOP, if a MainActivity is already on the stack, the activities
        // above it (this one included) are finished and that instance gets the intent through
        // onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        // Uses the same exit animation as finish.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public void connectLastDeviceNoAlert() {
        // Waits 500 ms on a new Handler for the calling thread's looper, then reconnects to the
        // last saved device if the service is bound and an address is stored.
        new Handler().postDelayed(() -> {
            String deviceAddress = GeneralHelper.from(PlaceResultActivity.this).getLastDevice();
            if (mService != null && deviceAddress != null) {
                mService.connectWithAddress(deviceAddress);
            }
        }, 500);
    }
}
