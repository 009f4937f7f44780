/*
 * Shows the concert ticket the user picked (date, venue, seat text and a test-area colour), then
 * pushes that ticket's control data and seat to a connected light stick through the inherited BLE
 * service. onCreate reads the ticket, fills the views and starts a request chain: C5, then C7,
 * then C9, then CC when the stored firmware version is 3.0 or higher. Each step is sent from the
 * handler case that receives the previous reply. The C5 reply starts mInteractiveData as
 * comma-separated decimals, and each later reply appends to it. When the chain ends the seat frame
 * is sent; its C1 reply patches four of those values, saves the string and posts seat statistics.
 * Connection changes reported by the service show toasts, and a disconnect returns to the main
 * screen.
 */
package com.brirafen.gd.Place;

import android.app.Activity;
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
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Main.MainActivity;
import com.brirafen.gd.R;
import com.brirafen.gd.Skin.SkinImage;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mService, mHandler, the showAlertView and showConfirmView dialog helpers and the service
 * callbacks overridden below are not declared in this class and come from ModelActivity.
 */
public class PlaceConfirmActivity extends ModelActivity {
    /**
     * Used for the GATT service check and the raw characteristic write in the seat-info and
     * interactive-data paths. It is separate from the inherited mService, which carries the C5
     * chain and the seat frame.
     */
    private BLEService mBleService;
    private final static String TAG = "PlaceConfirmActivity";
    /**
     * Last toast shown for a connection change, kept so the next state change can cancel it before
     * showing its own and messages do not queue up.
     */
    Toast mToast;

    /**
     * Ticket zone, row and seat indices as decimal strings, filled by setTicketDate and parsed
     * back with Integer.valueOf whenever the seat is sent, so they must be set before any packet
     * is built.
     */
    private String mSector = null;
    private String mRow = null;
    private String mSeat = null;

    /**
     * Delay in milliseconds before the first C5 request and before the seat-info and
     * interactive-data sends. The follow-up C7, C9 and CC requests wait only 10 ms.
     */
    private static final long WAIT_PERIOD = 300;

    /**
     * Ticket read in onCreate; the labels, the outgoing frames and the statistics call all read
     * from it.
     */
    private StadiumActivity.ConcertAllData mConcertAllData;

    boolean mIsBound = false;

    /**
     * Four decimal values from the C1 reply, separated by single spaces, for example "2 5 12 34".
     * showSeatAlertAndFinish splits them back into sector, row, seat hundreds and seat remainder.
     */
    private String mRequestSeatExtraData = "";
    /**
     * Comma-separated decimals gathered from the C5, C7, C9 and CC replies. The C5 reply resets
     * it, and the C1 handler needs at least 38 entries because it overwrites entries 34 to 37.
     */
    private String mInteractiveData = "";

    /**
     * Order matters here: calculateBarcode sets mSector, mRow and mSeat, which the runnable
     * scheduled by setControlDataC5 parses, so it must come first. refreshUI then styles the views
     * and picks the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_place_confirm);

        applySystemBarsPadding();

        mConcertAllData = GeneralHelper.getInstance(this).getConcertAllDataExtra();

        calculateBarcode(mConcertAllData);

        refreshUI();

        // Starts the device exchange at once; the user does not have to press anything for the
        // control data to be pushed.
        setControlDataC5();
    }

    /**
     * Builds a filter matching the two broadcast actions for a seat request and for adding
     * interactive data.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_REQUEST_SEAT");
        intentFilter.addAction("com.isung.example.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA");

        return intentFilter;
    }

    /**
     * Sets the closing animation pair, which mirrors the opening pair set in onCreate, before the
     * activity is finished.
     */
    @Override
    public void finish() {
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Applies the regular and bold asset fonts to the title, date, seat label and both buttons. It
     * then keeps Done and Change disabled and half transparent for 2000 ms, during which neither
     * can be pressed. The no-argument Handler posts to the thread that calls refreshUI, which is
     * the main thread when it is called from onCreate. Last, it picks the background through
     * initSkinImage.
     */
    public void refreshUI() {
        Typeface oTypeRegular = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface oTypeBold = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        AutofitTextView lbTitle = findViewById(R.id.place_result_navititleview);
        AutofitTextView lbTicketDate = findViewById(R.id.place_ticket_date_view);
        AutofitTextView lbPlaceInfo = findViewById(R.id.place_ticket_info_view);

        DoneButton done_btn = findViewById(R.id.place_result_donebutton);
        DoneButton change_btn = findViewById(R.id.place_info_changebutton);

        lbTitle.setTypeface(oTypeBold);
        lbTicketDate.setTypeface(oTypeRegular);
        lbPlaceInfo.setTypeface(oTypeRegular);
        done_btn.setTypeface(oTypeBold);
        change_btn.setTypeface(oTypeBold);
        done_btn.setEnabled(false);
        done_btn.setAlpha(0.5f); // 50% 투명도
        change_btn.setEnabled(false);
        change_btn.setAlpha(0.5f); // 50% 투명도

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 2초 지연 후 실행될 코드
                done_btn.setEnabled(true);
                done_btn.setAlpha(1.0f); // 불투명
                change_btn.setEnabled(true);
                change_btn.setAlpha(1.0f); // 불투명
            }
        }, 2000);

        initSkinImage();
    }

    /**
     * Loads the downloaded main skin image inside runOnUiThread, so the ImageView is touched only
     * on the UI thread. An empty skin value leaves the current background unchanged. Glide's
     * memory and disk caches are skipped, so every call reads the image from its source again.
     */
    private void showMainBackground() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String skinObject = GeneralHelper.getInstance(PlaceConfirmActivity.this).getMainSkinDownload();
                if (!"".equals(skinObject)) {
                    ImageView imageView = findViewById(R.id.bg_imageview);
                    Glide.with(PlaceConfirmActivity.this)
                            .load(skinObject)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(imageView);
                }
            }
        });
    }

    /**
     * Chooses the background in three tiers. A negative skin index uses the main skin. When member
     * skin metadata is missing or the download flag is false, the background comes from the app
     * assets. Otherwise it looks for the metadata image whose member order equals the skin index
     * and loads that file from the app's files directory.
     */
    public void initSkinImage() {
        int skinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView bgImageView = findViewById(R.id.bg_imageview);
        Log.d("skinIdx", skinIdx + "");

        if (skinIdx < 0) {
            showMainBackground();
            return;
        }

        /* 멤버 스킨 다운로드 처리 */
        JSONObject skinData = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
        Boolean successDownloadSkin = GeneralHelper.getInstance(this).getMemberSkinDownload();
        if (skinData == null || successDownloadSkin == false) {
            // Negative indices have already returned above, so this always passes skinIdx itself.
            SkinImage backgroundImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", skinIdx > 0 ? skinIdx : 0);
            if (backgroundImage != null) {
                // try-with-resources closes the asset stream after the drawable is decoded. An
                // IOException is only logged and leaves the previous background.
                try (InputStream asset = getAssets().open(backgroundImage.filePath)) {
                    bgImageView.setImageDrawable(Drawable.createFromStream(asset, null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // 로컬 리소스 화면 구성 실패
                showMainBackground();
            }
            Log.d("PlaceConfirmActivity", "load from resource");
            return;
        } else {
            // 로컬 파일 이미지 설정
            int numbers = 0;
            try {
                numbers = skinData.getJSONArray("images").length();
            } catch (JSONException e) {
                e.printStackTrace();
                showMainBackground();
            }

            // numbers 개수만큼 로컬파일 로드
            for (int index = 0; index < numbers; index++) {
                Log.d("다운로드 확인", "응응" + index);
                String nameStr = "";
                JSONObject member = null;
                Integer order = -1;
                try {
                    member = skinData.getJSONArray("images").getJSONObject(index).getJSONObject("member");
                    nameStr = (String) member.get("name");
                    order = (Integer) member.get("order");
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMainBackground();
                    continue;
                }

                if (skinIdx == order) {
                    try {
                        JSONObject json = skinData.getJSONArray("images").getJSONObject(index);
                        String backgroundName = json.getString("backgroundName");
                        if (backgroundName != null && backgroundName.length() > 0) {
                            Glide.with(this)
                                    .load("file://" + getFilesDir() + "/" + backgroundName)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(bgImageView);
                            Log.d("PlaceConfirmActivity", "load from local disk");
                            return;
                        }
                        // A matching entry with an empty backgroundName ends the search without
                        // setting any image.
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showMainBackground();
                    }
                }
            }
        }
    }

    /**
     * Reports RESULT_OK to the caller before closing. doChange and doBack close without setting a
     * result, so their caller gets the default canceled result.
     */
    public void doDone(View v) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Defers sendAddInteractiveData by WAIT_PERIOD on the inherited handler; nothing is sent if
     * that handler is null.
     */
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

    /**
     * Without discovered GATT services it shows the first-connect alert and returns; otherwise it
     * asks the service for requestC3.
     */
    private void sendRequestTicketSeatInfo() {
        if (mBleService.getSupportedGattServices() == null) {
            String title = getString(R.string.kSTRING_ALERT_TITLE);
            String message = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(title, message, this);

            return;
        }
        mService.requestC3();
    }

    /**
     * Stores the seat on the service, then sends an 8-byte frame: three fixed header bytes,
     * sector, row, seat divided by 100, seat modulo 100 and a fixed closing byte. Example: sector
     * 3, row 12 and seat 1234 put 3, 12, 12 and 34 in positions 3 to 6. Each value is cast to a
     * byte, so only its low 8 bits survive, and a seat above 25599 no longer fits in the hundreds
     * byte.
     */
    private void startTransferSeatData() {
        int iSector = Integer.valueOf(mSector);
        int iRow = Integer.valueOf(mRow);
        int iSeat = Integer.valueOf(mSeat);

        // 좌석붙이자 마자 무조건 데이터 전송
        mService.setSeatData(iSector, iRow, iSeat);

        byte[] tdt = new byte[8];
        tdt[0] = (byte) 0xFF;
        tdt[1] = (byte) 0xC1;
        tdt[2] = (byte) 0x04;

        tdt[3] = (byte) iSector;
        tdt[4] = (byte) iRow;
        tdt[5] = (byte) (iSeat / 100);
        tdt[6] = (byte) (iSeat % 100);
        tdt[7] = (byte) 0xFF;

        if (mService != null) {
            mService.sendLightStickPacket(tdt, false);
        }
    }

    /**
     * Shows the wait overlay and restarts the whole C5 chain. The overlay is hidden again only
     * when the chain reaches the seat send.
     */
    private void startTransferControlData() {
        LinearLayout LoadingView = findViewById(R.id.downloadView);
        LoadingView.setVisibility(View.VISIBLE);
        TextView loadingTextView = LoadingView.findViewById(R.id.textView);
        loadingTextView.setText(R.string.kSTRING_WAIT_PLEASE);

        setControlDataC5();
    }

    /**
     * With no ticket or empty control data it shows the error dialog, whose button disconnects the
     * device and forgets the last device address, and the chain never starts. Otherwise, after
     * WAIT_PERIOD, it hands the seat and ticket to the service and requests C5. The C5 reply case
     * then continues with setControlDataC7.
     */
    private void setControlDataC5() {
        if (mConcertAllData == null || TextUtils.isEmpty(mConcertAllData.getControlData())) {
            String title = getString(R.string.kSTRING_TEST_AREA_ERROR);
            String secondTitle = getString(R.string.kSTRING_TEST_AREA_ERROR_R502);
            showConfirmView(title, secondTitle, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mService.disconnectDevice();
                    GeneralHelper.from(PlaceConfirmActivity.this).setLastDevice(null);
                }
            });
        } else {
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mService != null) {
                            // The C9 frame carries the seat, so it is set before the chain starts.
                            mService.setSeatData(Integer.valueOf(mSector), Integer.valueOf(mRow), Integer.valueOf(mSeat));
                            mService.requestC5(mConcertAllData);
                        }
                    }
                }, WAIT_PERIOD);
            }
        }
    }

    /**
     * Second link, called from the C5 reply case. It requests C7 after 10 ms and does nothing when
     * the ticket or its control data is missing.
     */
    private void setControlDataC7() {
        if (mConcertAllData != null && !TextUtils.isEmpty(mConcertAllData.getControlData())) {
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mService.requestC7(mConcertAllData);
                    }
                }, 10);
            }
        }
    }

    /**
     * Third link, called from the C7 reply case. It requests C9 after 10 ms, under the same
     * control-data check.
     */
    private void setControlDataC9() {
        if (mConcertAllData != null && !TextUtils.isEmpty(mConcertAllData.getControlData())) {
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mService.requestC9(mConcertAllData);
                    }
                }, 10);
            }
        }
    }

    /**
     * Fourth link, called from the C9 reply case only when the firmware version is 3.0 or higher.
     * Its reply ends the chain with the seat send.
     */
    private void setControlDataCC() {
        if (mConcertAllData != null && !TextUtils.isEmpty(mConcertAllData.getControlData())) {
            if (mHandler != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mService.requestCC(mConcertAllData);
                    }
                }, 10);
            }
        }
    }

    /**
     * Builds a 15-byte frame from three fixed header bytes, the first eleven comma-separated
     * control values and a fixed closing byte, then writes it through mBleService. The control
     * data must hold at least eleven integer fields. Each field is cast to a byte, so 256 is sent
     * as 0. Empty control data sends nothing.
     */
    private void sendAddInteractiveData() {
        if (mBleService.getSupportedGattServices() == null) {
            String title = getString(R.string.kSTRING_ALERT_TITLE);
            String message = getString(R.string.kSTRING_ALERT_FIRST_CONNECT);
            showAlertView(title, message, this);

            return;
        }

        if (mConcertAllData == null || TextUtils.isEmpty(mConcertAllData.getControlData())) {
        } else {
            String sTemp[] = mConcertAllData.getControlData().split(",");

            byte[] bytToDevice = new byte[15];
            bytToDevice[0] = (byte) 0xFF;
            bytToDevice[1] = (byte) 0xC5;
            bytToDevice[2] = (byte) 0x0B;
            bytToDevice[3] = (byte) Integer.parseInt(sTemp[0]);
            bytToDevice[4] = (byte) Integer.parseInt(sTemp[1]);
            bytToDevice[5] = (byte) Integer.parseInt(sTemp[2]);
            bytToDevice[6] = (byte) Integer.parseInt(sTemp[3]);
            bytToDevice[7] = (byte) Integer.parseInt(sTemp[4]);
            bytToDevice[8] = (byte) Integer.parseInt(sTemp[5]);
            bytToDevice[9] = (byte) Integer.parseInt(sTemp[6]);
            bytToDevice[10] = (byte) Integer.parseInt(sTemp[7]);
            bytToDevice[11] = (byte) Integer.parseInt(sTemp[8]);
            bytToDevice[12] = (byte) Integer.parseInt(sTemp[9]);
            bytToDevice[13] = (byte) Integer.parseInt(sTemp[10]);
            bytToDevice[14] = (byte) 0xFF;

            mBleService.writeRXCharacteristic(bytToDevice);

            Log.d("data", "data send!");
        }
    }

    /**
     * Shows the wait overlay at once and sends the seat request after WAIT_PERIOD.
     */
    private void requestTicketSeatInfo() {
        LinearLayout LoadingView = findViewById(R.id.downloadView);
        LoadingView.setVisibility(View.VISIBLE);
        TextView loadingTextView = LoadingView.findViewById(R.id.textView);
        loadingTextView.setText(R.string.kSTRING_WAIT_PLEASE);

        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRequestTicketSeatInfo();
                }
            }, WAIT_PERIOD);
        }
    }

    /**
     * Change button handler. It closes without setting a result, so the caller receives the
     * default canceled result.
     */
    public void doChange(View v) {
        back();
    }

    /**
     * Only logs the result code; nothing here reacts to a returning activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("뒤로갈때", resultCode + "");
    }

    /**
     * Back button handler, same as doChange.
     */
    public void doBack(View v) {
        back();
    }

    public void back() {
        finish();
    }

    /**
     * Builds a calendar date from decimal year, month and day strings and formats it in the device
     * locale's long date style. Example: month "05" becomes Calendar month index 4. Non-numeric
     * parts throw NumberFormatException.
     */
    private String getTicketDateString(String strYear, String strMonth, String strDays) {
        Calendar mCalendar = Calendar.getInstance();

        int mYear = Integer.valueOf(strYear).intValue();
        int mMonth = Integer.valueOf(strMonth).intValue() - 1; // Note: zero based!
        int mDay = Integer.valueOf(strDays).intValue();
        mCalendar.set(mYear, mMonth, mDay);

        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
        df.setTimeZone(mCalendar.getTimeZone());
        df.setCalendar(mCalendar);
        return df.format(mCalendar.getTime());
    }

    /**
     * Stores the seat indices as strings for the later frames and shows the date text exactly as
     * the ticket gives it. The date is split on '-', and split again on '.' when that does not
     * give three parts, so both yyyy-mm-dd and yyyy.mm.dd forms work. Each part must parse as an
     * integer because getTicketDateString is still called. Fewer than three parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setTicketDate(StadiumActivity.ConcertAllData concertData) {
        mSector = "" + concertData.getZoneIndex();
        mRow = "" + concertData.getRowIndex();
        mSeat = "" + concertData.getSeatIndex();

        String strTemp[] = concertData.getDate().split("-");
        if (strTemp.length != 3) {
            strTemp = concertData.getDate().split("\\.");
        }
        String strYear = strTemp[0];
        String strMonth = strTemp[1];
        String strDays = strTemp[2];

        AutofitTextView placeView = findViewById(R.id.place_ticket_date_view);
        SpannableString spanString = new SpannableString(getTicketDateString(strYear, strMonth, strDays));
        placeView.setText(concertData.getDate());
    }

    /**
     * Maps 1 to 'A', 2 to 'B' and so on by offsetting from 'A'; 0 gives '@'.
     */
    private String getChangedSectorString(String sSector) {
        int iSector = Integer.valueOf(sSector).intValue();
        return Character.toString((char) ('A' - 1 + iSector)); // 'A','B','C'
    }

    /**
     * Shows the concert name in the venue view.
     */
    private void setTicketPlace(StadiumActivity.ConcertAllData concertData) {
        AutofitTextView venueView = findViewById(R.id.place_ticket_place_view);
        String venuestring = concertData.getName();

        venueView.setText(venuestring);
    }

    /**
     * Builds the seat label from the zone, row and seat text and leaves out any part whose index
     * is 0. Example: zone "B", row index 0 and seat "7" give "B 7". A zero zone index with a row
     * present leaves a leading space. It then colours the test-area view from the control data.
     */
    private void setPlace(StadiumActivity.ConcertAllData concertData) {
        StringBuffer sBuff = new StringBuffer();
        if (concertData.getZoneIndex() != 0) {
            sBuff.append(concertData.getZone());
        }
        if (concertData.getRowIndex() != 0) {
            sBuff.append(" ");
            sBuff.append(concertData.getRow());
        }
        if (concertData.getSeatIndex() != 0) {
            sBuff.append(" ");
            sBuff.append(concertData.getSeat());
        }
        String sPlaceInfo = sBuff.toString();

        AutofitTextView placeView = findViewById(R.id.place_ticket_info_view);
        SpannableString spanString = new SpannableString(sPlaceInfo);
        placeView.setText(spanString);

        // 컨트럴데이터 뽑기
        String getList = concertData.getControlData();
        // 쉼표 기준으로 문자열을 분리하고 각 요소를 변수에 할당
        String[] controlDataArray = getList == null ? new String[0] : getList.split(",");
        // 테스트에리아 숫자 가져오기
        int getTestAreaNumber = GeneralHelper.getInstance(this).getTestAreaNumber();

        // The test-area number is a 1-based index into the control data. Without control data
        // there is no colour to show, and setControlDataC5 reports it.
        if (getTestAreaNumber > 0 && !TextUtils.isEmpty(getList)) {
            // Example: test area 3 reads controlDataArray[2]. A number larger than the field count
            // throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
            // NumberFormatException.
            int colorIdx = Integer.parseInt(controlDataArray[getTestAreaNumber - 1]);
            Log.d("PlaceConfirmActivity", "colorIdx : " + colorIdx);
            // 갖고와서 변경
            switch (colorIdx) {
                case 1:
                case 8:
                case 15:
                case 22:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(0, 0, 255));
                    break;
                case 2:
                case 9:
                case 16:
                case 23:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(255, 0, 0));
                    break;
                case 3:
                case 10:
                case 17:
                case 24:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(0, 128, 0));
                    break;
                case 4:
                case 11:
                case 18:
                case 25:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(255, 255, 0));
                    break;
                case 5:
                case 12:
                case 19:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(167, 0, 255));
                    break;
                case 6:
                case 13:
                case 20:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(255, 140, 0));
                    break;
                case 7:
                case 14:
                case 21:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(0, 128, 0));
                    break;
                default:
                    findViewById(R.id.view_testArea).setBackgroundColor(Color.rgb(255, 255, 255));
                    String title = getString(R.string.kSTRING_TEST_AREA_ERROR) + "[" + getTestAreaNumber + "]";
                    String secondTitle = getString(R.string.kSTRING_TEST_AREA_ERROR_R502);
                    showConfirmView(title, secondTitle, this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mService.disconnectDevice();
                            GeneralHelper.from(PlaceConfirmActivity.this).setLastDevice(null);
                        }
                    });
                    break;
            }
        } else {
            String title = getString(R.string.kSTRING_TEST_AREA_ERROR) + "[" + getTestAreaNumber + "]";
            String secondTitle = getString(R.string.kSTRING_TEST_AREA_ERROR_R502);
            showConfirmView(title, secondTitle, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mService.disconnectDevice();
                    GeneralHelper.from(PlaceConfirmActivity.this).setLastDevice(null);
                }
            });
        }
    }

    /**
     * Stores the ticket, fills the date, venue and seat views and sets mSector, mRow and mSeat. It
     * must run before any frame is built.
     */
    public void calculateBarcode(StadiumActivity.ConcertAllData concertAll) {
        mConcertAllData = concertAll;
        setTicketDate(mConcertAllData);
        setTicketPlace(mConcertAllData);
        setPlace(mConcertAllData);
    }

    /**
     * Builds the completion text from the device's seat reply: a leading line break, the ticket
     * date, the concert name, then the zone, row and seat labels. Each label is added only when
     * the device value matches the ticket index. The row is skipped when the device sends 0. The
     * seat is seat2 alone when seat1 is 0, otherwise seat1 * 100 + seat2, mirroring the split in
     * startTransferSeatData; for example 12 and 34 are compared with seat index 1234. Null or
     * non-numeric arguments throw NumberFormatException.
     */
    private String makeDeviceMessage(String sector, String row, String seat1, String seat2) {
        Log.d(TAG, "tostring : sector = " + sector);
        Log.d(TAG, "tostring : row = " + row);
        Log.d(TAG, "tostring : seat1 = " + seat1);
        Log.d(TAG, "tostring : seat2 = " + seat2);

        StringBuilder builder = new StringBuilder();
        builder.append(System.getProperty("line.separator"));

        // Same two-step date split as setTicketDate. A malformed date throws here, and
        // showSeatAlertAndFinish turns that into the "---" message.
        String strTemp[] = mConcertAllData.getDate().split("-");
        if (strTemp.length != 3) {
            strTemp = mConcertAllData.getDate().split("\\.");
        }
        String strYear = strTemp[0];
        String strMonth = strTemp[1];
        String strDays = strTemp[2];

        String sTicketDate = getTicketDateString(strYear, strMonth, strDays);
        builder.append(mConcertAllData.getDate());
        builder.append(System.getProperty("line.separator"));
        builder.append(System.getProperty("line.separator"));
        builder.append(mConcertAllData.getName());
        builder.append(System.getProperty("line.separator"));
        builder.append(System.getProperty("line.separator"));

        if (mConcertAllData.getZoneIndex() == Integer.parseInt(sector)) {
            String sSector = mConcertAllData.getZone();
            builder.append(sSector);
        }

        if (Integer.parseInt(row) != 0) {
            if (mConcertAllData.getRowIndex() == Integer.parseInt(row)) {
                String sRow = mConcertAllData.getRow();
                builder.append(" ");
                builder.append(sRow);
            }
        }

        if (Integer.parseInt(seat1) == 0) {
            if (Integer.parseInt(seat2) != 0) {
                if (mConcertAllData.getSeatIndex() == Integer.parseInt(seat2)) {
                    String sSeat = mConcertAllData.getSeat();
                    builder.append(" ");
                    builder.append(sSeat);
                }
            }
        } else {
            int iSeat = Integer.parseInt(seat1) * 100 + Integer.parseInt(seat2);
            if (mConcertAllData.getSeatIndex() == iSeat) {
                builder.append(" ");
                builder.append(mConcertAllData.getSeat());
            }
        }

        return builder.toString();
    }

    /**
     * Posts seat statistics through APIClient. Success is ignored; failure is logged before the
     * default handler runs. The C1 reply case makes the same call inline, with its own failure
     * alert.
     */
    private void seatStatistics(String strZoneXRow, String strSeat, String strControlData, String date, String appVersion) {
        APIClient.seatStatistics(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("dev_user", "onFailure");
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        }, strZoneXRow, strSeat, strControlData, date, appVersion);
    }

    /**
     * Dispatches service messages by their what code. Connection changes go to
     * onConnectionStateHasChanged. The upgrade and transport cases only cast their payload, so a
     * payload of another type throws ClassCastException. The light-stick C5, C7, C9 and CC cases
     * drive the control-data chain, and C1 completes it.
     */
    @Override
    protected void handleMessageFromService(Message message) {
        int what = message.what;
        StringBuilder sBuff = new StringBuilder();
        sBuff.append("Handle a message from BLE service: UNKNOWN MESSAGE: ");

        switch (what) {
            case OtauBleService.MessageType.CONNECTION_STATE_HAS_CHANGED: {
                int connectionState = (int) message.obj;
                onConnectionStateHasChanged(connectionState);
                break;
            }

            case OtauBleService.MessageType.GAIA_SUPPORT: {
                int value = (int) message.obj;
                break;
            }

            case OtauBleService.MessageType.UPGRADE_SUPPORT: {
                int value = (int) message.obj;
                break;
            }

            case OtauBleService.MessageType.UPGRADE_FINISHED:
                break;

            case OtauBleService.MessageType.UPGRADE_REQUEST_CONFIRMATION: {
                int value = (int) message.obj;
                break;
            }

            case OtauBleService.MessageType.UPGRADE_STEP_HAS_CHANGED: {
                ResumePoints.getLabel((int) message.obj);
                break;
            }

            case OtauBleService.MessageType.UPGRADE_ERROR: {
                UpgradeError upgradeError = (UpgradeError) message.obj;
                break;
            }

            case OtauBleService.MessageType.UPGRADE_UPLOAD_PROGRESS: {
                UploadProgress progress = (UploadProgress) message.obj;
                break;
            }

            case OtauBleService.MessageType.DEVICE_BOND_STATE_HAS_CHANGED: {
                int value = (int) message.obj;
                break;
            }

            case OtauBleService.MessageType.RWCP_SUPPORTED: {
                boolean value = (boolean) message.obj;
                break;
            }

            case OtauBleService.MessageType.RWCP_ENABLED: {
                boolean value = (boolean) message.obj;
                break;
            }

            case OtauBleService.MessageType.TRANSFER_FAILED:
                break;

            case OtauBleService.MessageType.MTU_SUPPORTED: {
                boolean enabled = (boolean) message.obj;
                break;
            }

            case OtauBleService.MessageType.MTU_UPDATED: {
                int value = (int) message.obj;
                break;
            }

            // 라이트스틱 응답 코드 (0xFF + 명령 코드)
            case OtauBleService.MessageType.LightStickControlCommand_TurnOnColorForPinCode15:
                Log.d("PlaceConfirmActivity", "recv A5");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_Battery16:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_Response17:
                Log.d("PlaceConfirmActivity", "placeconfirmactivity > recv B2");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_Firmware18:
                break;

            case OtauBleService.MessageType.LightStickControlCommand_Firmware21:
            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB7:
            case OtauBleService.MessageType.LightStickControlCommand_GetSeatC3:
                break;

            case OtauBleService.MessageType.LightStickControlCommand_TurnOnColorForPinCodeA5:
                Log.d("PlaceConfirmActivity", "recv A5");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_PincodeAD:
                Log.d("PlaceConfirmActivity", "recv AD");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_BatteryB2:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_ResponseB3:
                Log.d("PlaceConfirmActivity", "placeconfirmactivity > recv B2");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB4:
                break;

            // Last link when the firmware version is 3.0 or higher. It appends its payload, hides
            // the wait overlay and sends the seat frame.
            case OtauBleService.MessageType.LightStickControlCommand_SetControlCC: {
                Log.d("PlaceConfirmActivity", "recv CC");
                byte[] data = (byte[]) message.obj;
                if (data == null) {
                    break;
                }

                // Each byte becomes two hex digits and a space, and the text is split back, so
                // sArr holds one entry per byte; split drops the empty string after the final
                // space. Negative bytes print unsigned, so -1 becomes "FF" and parses back to 255.
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data) {
                    stringBuilder.append(String.format("%02X ", byteChar));
                }
                Log.d("PlaceConfirm > 문자열4 : ", String.valueOf(stringBuilder));

                final String[] sArr = new String(stringBuilder).split(" ");

                StringBuffer sBuff1 = new StringBuffer();

                // Keeps the bytes from index 4 up to, but not including, the last byte, joined by
                // commas. Example: a 9-byte frame whose bytes 4 to 7 are 0A 14 1E 28 gives
                // "10,20,30,40".
                for (int i = 4; i < sArr.length - 1; i++) {
                    sBuff1.append(Integer.parseInt(String.valueOf(sArr[i]), 16));
                    if ((sArr.length - 2) > i) {
                        sBuff1.append(",");
                    }
                }

                // The comma separates this block from the values already collected.
                mInteractiveData = mInteractiveData + ",";
                // CC 데이터
                mInteractiveData = mInteractiveData + sBuff1.toString();

                LinearLayout LoadingView = findViewById(R.id.downloadView);
                LoadingView.setVisibility(View.GONE);

                startTransferSeatData();
                break;
            }

            case OtauBleService.MessageType.LightStickControlCommand_GetControlCA:
                Log.d("PlaceConfirmActivity", "recv CA");
                break;

            // First reply of the chain. Its payload, cut the same way as the CC reply, replaces
            // mInteractiveData, and then C7 is requested.
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC5:
                Log.d("PlaceConfirmActivity", "recv C5");

                byte[] dataC5 = (byte[]) message.obj;
                if (dataC5 == null) {
                    break;
                }

                final StringBuilder stringBuilderC5 = new StringBuilder(dataC5.length);
                for (byte byteChar : dataC5) {
                    stringBuilderC5.append(String.format("%02X ", byteChar));
                }
                Log.d("PlaceConfirm > 문자열2 : ", String.valueOf(stringBuilderC5));
                final String[] sArrC5 = new String(stringBuilderC5).split(" ");

                final int c5Result = Integer.parseInt(String.valueOf(sArrC5[3]), 16);

                StringBuffer sBuff2 = new StringBuffer();

                for (int i = 4; i < sArrC5.length - 1; i++) {
                    sBuff2.append(Integer.parseInt(String.valueOf(sArrC5[i]), 16));
                    if ((sArrC5.length - 2) > i) {
                        sBuff2.append(",");
                    }
                }

                // This is an assignment, not an append, so values left from any earlier run of the
                // chain are dropped.
                mInteractiveData = sBuff2.toString();
                setControlDataC7();
                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetControlC6:
                Log.d("PlaceConfirmActivity", "recv C6");
                break;

            // Second reply. Its payload, cut from byte 4 to the byte before last, is appended, and
            // then C9 is requested.
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC7:
                Log.d("PlaceConfirmActivity", "recv C7");
                byte[] dataC7 = (byte[]) message.obj;
                if (dataC7 == null) {
                    break;
                }

                final StringBuilder stringBuilderC7 = new StringBuilder(dataC7.length);
                for (byte byteChar : dataC7) {
                    stringBuilderC7.append(String.format("%02X ", byteChar));
                }
                Log.d("PlaceConfirm > 문자열3 : ", String.valueOf(stringBuilderC7));

                final String[] sArrC7 = new String(stringBuilderC7).split(" ");

                StringBuffer sBuff3 = new StringBuffer();

                for (int i = 4; i < sArrC7.length - 1; i++) {
                    sBuff3.append(Integer.parseInt(String.valueOf(sArrC7[i]), 16));
                    if ((sArrC7.length - 2) > i) {
                        sBuff3.append(",");
                    }
                }

                mInteractiveData = mInteractiveData + ",";
                // C7 데이터
                mInteractiveData = mInteractiveData + sBuff3.toString();

                Log.d("data_c7", dataC7 + "");

                // C9 실행
                setControlDataC9();
                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetControlC8:
                Log.d("PlaceConfirmActivity", "recv C8");
                break;

            // Third reply. Its payload is appended, and the stored firmware version decides
            // whether the CC step follows.
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC9:
                Log.d("PlaceConfirmActivity", "recv C9");
                byte[] dataC9 = (byte[]) message.obj;
                if (dataC9 == null) {
                    break;
                }

                final StringBuilder stringBuilderC9 = new StringBuilder(dataC9.length);
                for (byte byteChar : dataC9) {
                    stringBuilderC9.append(String.format("%02X ", byteChar));
                }
                Log.d("PlaceConfirm > 문자열3 : ", String.valueOf(stringBuilderC9));

                final String[] sArrC9 = new String(stringBuilderC9).split(" ");

                StringBuffer sBuff4 = new StringBuffer();

                for (int i = 4; i < sArrC9.length - 1; i++) {
                    sBuff4.append(Integer.parseInt(String.valueOf(sArrC9[i]), 16));
                    if ((sArrC9.length - 2) > i) {
                        sBuff4.append(",");
                    }
                }

                mInteractiveData = mInteractiveData + ",";
                // C9 데이터
                mInteractiveData = mInteractiveData + sBuff4.toString();
                Log.d("data_c9", dataC9 + "");

                // The stored version string is parsed as a number. "3.1" adds the CC step, while
                // "2.9" ends the chain here with the seat send. A non-numeric version throws
                // NumberFormatException.
                if (Double.parseDouble(GeneralHelper.getInstance(this).getDeviceFirmwareVersion()) >= 3.0) {
                    setControlDataCC();
                } else {
                    LinearLayout LoadingView = findViewById(R.id.downloadView);
                    LoadingView.setVisibility(View.GONE);

                    startTransferSeatData();
                }

                break;

            // Reply to the seat frame. It sends the animation data, records the device's four seat
            // bytes, saves the patched control string and, when getWhatKindOfNetwork returns true,
            // posts statistics. sendAnimationData runs even when the payload is null.
            case OtauBleService.MessageType.LightStickControlCommand_SetSeatC1:
                Log.d("PlaceConfirmActivity", "recv C1");
                sendAnimationData();
                byte[] data1 = (byte[]) message.obj;
                if (data1 == null) {
                    break;
                }

                final StringBuilder stringBuilder1 = new StringBuilder(data1.length);
                for (byte byteChar : data1) {
                    stringBuilder1.append(String.format("%02X ", byteChar));
                }
                Log.d("PlaceConfirmActivity", "PlaceConfirm > 문자열1 : " + stringBuilder1);

                final String[] sArr1 = (new String(stringBuilder1)).split(" ");

                // Bytes 4 to 7 as decimals separated by spaces; showSeatAlertAndFinish reads them
                // in this same order.
                mRequestSeatExtraData = Integer.parseInt(String.valueOf(sArr1[4]), 16) + " " +
                        Integer.parseInt(String.valueOf(sArr1[5]), 16) + " " +
                        Integer.parseInt(String.valueOf(sArr1[6]), 16) + " " +
                        Integer.parseInt(String.valueOf(sArr1[7]), 16);


                GeneralHelper generalHelper = GeneralHelper.getInstance(PlaceConfirmActivity.this);
                generalHelper.setConcertAllData(mConcertAllData);


                // The same four values overwrite entries 34 to 37 of the collected control data
                // before it is saved. A string with fewer than 38 entries throws
                // ArrayIndexOutOfBoundsException.
                String[] interactiveDataArray = mInteractiveData.split(",");
                interactiveDataArray[34] = String.valueOf(Integer.parseInt(String.valueOf(sArr1[4]), 16));
                interactiveDataArray[35] = String.valueOf(Integer.parseInt(String.valueOf(sArr1[5]), 16));
                interactiveDataArray[36] = String.valueOf(Integer.parseInt(String.valueOf(sArr1[6]), 16));
                interactiveDataArray[37] = String.valueOf(Integer.parseInt(String.valueOf(sArr1[7]), 16));

                generalHelper.saveControlStringDeviceSetting(String.join(",", interactiveDataArray));

                // version stays empty when the package lookup fails, and the empty string is then
                // sent.
                String version = "";
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The first argument joins the three indices with commas, for example "2,5,17";
                // the second concatenates the zone, row and seat labels with no separator.
                if (GeneralHelper.getInstance(PlaceConfirmActivity.this).getWhatKindOfNetwork(this)) {
                    APIClient.seatStatistics(new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            showAlertViewNoTitle("[statistics network error]", PlaceConfirmActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        }
                    }, mConcertAllData.getZoneIndex() + "," + mConcertAllData.getRowIndex() + "," + mConcertAllData.getSeatIndex(),
                            mConcertAllData.getZone() + mConcertAllData.getRow() + mConcertAllData.getSeat(),
                            mConcertAllData.getControlData(), mConcertAllData.getDate(), version);
                }

                break;

            default:
                sBuff.append(message);
                break;
        }
    }

    /**
     * Reads animation.json. For each entry it concatenates the small, medium and large bit arrays
     * in that order, packs them into bytes and sends them with the entry's index through
     * request33. A missing file sends nothing. A JSONException stops at the failing entry, after
     * the earlier entries were already sent.
     */
    private void sendAnimationData() {
        JSONObject animationJson = DownloadHelper.getInstance(this).loadSkinMetaData("animation.json");
        if (animationJson == null) {
            return;
        }
        try {
            // JSON 배열을 가져옵니다.
            JSONArray animationJsonArray = animationJson.getJSONArray("animationJson");
            // JSON 배열을 순회하면서 각 애니메이션 데이터를 기기로 전송합니다.
            for (int i = 0; i < animationJsonArray.length(); i++) {
                JSONObject jsonObject = animationJsonArray.getJSONObject(i);

                int index = jsonObject.getInt("index");
                JSONArray largeArray = jsonObject.getJSONArray("large");
                JSONArray mediumArray = jsonObject.getJSONArray("medium");

                List<Integer> finalArray = convertBitsToHex(mergeJSONArrays(jsonObject.getJSONArray("small"), mediumArray, largeArray));
                System.out.println("animation send  index " + index + " > " + finalArray);
                if (mService != null) {
                    mService.request33(index, finalArray);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs each run of 8 values into one int, with the first value as the highest bit. Example:
     * 1,0,1,0,0,0,0,1 gives 161. Values after the last full group of eight are dropped, so 20 bits
     * give 2 results. Inputs other than 0 or 1 are ORed in and spill into neighbouring bits.
     */
    public List<Integer> convertBitsToHex(JSONArray mergedArray) {
        List<Integer> resultArray = new ArrayList<>();

        int numBytes = mergedArray.length() / 8;

        for (int i = 0; i < numBytes; i++) {
            int byteValue = 0;
            for (int j = 0; j < 8; j++) {
                byteValue = (byteValue << 1) | mergedArray.optInt(i * 8 + j, 0);
            }
            resultArray.add(byteValue);
        }

        return resultArray;
    }

    /**
     * Concatenates the arrays in argument order, reading each entry with getInt, which throws
     * JSONException on an entry that is not an integer.
     */
    public JSONArray mergeJSONArrays(JSONArray... arrays) throws JSONException {
        JSONArray mergedArray = new JSONArray();
        for (JSONArray array : arrays) {
            for (int i = 0; i < array.length(); i++) {
                mergedArray.put(array.getInt(i));
            }
        }
        return mergedArray;
    }

    /**
     * Splits mRequestSeatExtraData into sector, row and the two seat parts, four tokens per pass,
     * so the last group of four wins. The completion dialog shows makeDeviceMessage's text. If
     * building it throws, for example because the C1 reply never arrived and the parts are still
     * null, the dialog shows "---" instead. Both dialogs set RESULT_OK and finish on click.
     */
    void showSeatAlertAndFinish() {
        String sSector = null;
        String sRow = null;
        String sSeat1 = null;
        String sSeat2 = null;

        StringTokenizer stParam = null;
        stParam = new StringTokenizer(mRequestSeatExtraData, " ");
        while (stParam.hasMoreTokens()) {
            sSector = stParam.nextToken();
            sRow = stParam.nextToken();
            sSeat1 = stParam.nextToken();
            sSeat2 = stParam.nextToken();
        }

        try {
            String message = makeDeviceMessage(sSector, sRow, sSeat1, sSeat2);

            String title = getString(R.string.kSTRING_ALERT_COMPLETE);

            showAlertView(title, message, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        } catch (Exception ex) {
            String title = getString(R.string.kSTRING_ALERT_COMPLETE);
            String message = "---";

            showAlertView(title, message, this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Queries the connection state as soon as the service is bound, guarded against a null
     * service.
     */
    @Override
    protected void onServiceConnected() {
        if (mService != null) {
            mService.getConnectionState();
        }
    }

    @Override
    protected void onServiceDisconnected() {
    }

    /**
     * Records the raw state in ConnectionManager, then acts on it. Disconnected overwrites the
     * state with 0, blanks the stored firmware version to a single space, shows a toast and
     * returns to MainActivity. Connecting only shows a toast. Connected overwrites the state with
     * 1 and shows a toast. Any other state is only recorded.
     */
    private void onConnectionStateHasChanged(int connectionState) {
        ConnectionManager.getInstance().setConnectionState(connectionState);

        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            ConnectionManager.getInstance().setConnectionState(0L);

            if (mToast != null) {
                mToast.cancel();
            }

            GeneralHelper.getInstance(this).setDeviceFirmwareVersion(" ");

            mToast = Toast.makeText(this, R.string.kSTRING_DISCONNECTED_DEVICE, Toast.LENGTH_SHORT);
            mToast.show();
            backTop();
        } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
            if (mToast != null) {
                mToast.cancel();
            }

            mToast = Toast.makeText(this, R.string.kSTRING_NOW_CONNECTING, Toast.LENGTH_SHORT);
            mToast.show();
        } else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            ConnectionManager.getInstance().setConnectionState(1L);

            if (mToast != null) {
                mToast.cancel();
            }

            String sMessage = getString(R.string.kSTRING_NOW_CONNECTED);

            mToast = Toast.makeText(this, sMessage, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * Returns to MainActivity with CLEAR_TOP and SINGLE_TOP, so an existing MainActivity in this
     * task is reused and the activities above it, this one included, are finished.
     */
    public void backTop() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    /**
     * After 500 ms reconnects to the saved last-device address. It does nothing when no address is
     * saved or the service is not bound.
     */
    public void connectLastDeviceNoAlert() {
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(() -> {
            String address = GeneralHelper.from(PlaceConfirmActivity.this).getLastDevice();
            if (mService != null && address != null) {
                mService.connectWithAddress(address);
            }
        }, 500);
    }
}
