/*
 * Shows the chosen concert date and place, then sends that seat's control data to a connected
 * light stick over BLE. The selection comes from GeneralHelper and from the intent extras.
 * Pressing done starts a chain driven by handleMessageFromService: the C5 reply triggers the C7
 * request, the C7 reply triggers C9, and the C9 reply triggers the seat packet. Each reply's hex
 * payload is appended to mInteractiveData. When the seat (C1) reply arrives, seat statistics are
 * posted through APIClient and, whether that post succeeds or fails, the selection is saved and
 * the activity finishes with RESULT_OK. Every request reads mConcertDate and mSeatData, so the
 * intent extras must have been read before the chain runs.
 */
package com.brirafen.gd.Place;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirafen.gd.Common.CustomViews.DoneButton;
import com.brirafen.gd.Common.Service.BLEService;
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

/**
 * mService, mHandler and the message and service hooks overridden below are not declared here, so
 * they come from ModelActivity or its ancestors; BLE replies reach this class only through
 * handleMessageFromService.
 */
public class ControlDataTransferActivity extends ModelActivity {

    private static final String TAG = ControlDataTransferActivity.class.getSimpleName();
    /**
     * Read by sendRequestTicketSeatInfo, but no line shown here assigns it; the other BLE calls go
     * through the inherited mService.
     */
    private BLEService mBleService;

    /**
     * Set in onCreate and again by calculateBarcode; its indices, labels, control data and date
     * are posted with the seat statistics.
     */
    private StadiumActivity.ConcertAllData mConcertAllData;

    /**
     * mSector, mRow and mSeat hold the zone, row and seat indices as decimal text, filled in by
     * setTicketDate.
     */
    private String mSector = null;
    private String mRow = null;
    private String mSeat = null;

    /**
     * The empty LinkedHashMap is only a starting value; when an intent is present, onCreate
     * replaces it with the "ext" extra, which is null if that extra is absent.
     */
    private HashMap<Integer, ConcertJsonParser.ExtData> mExtList = new LinkedHashMap<>();

    /**
     * Built across three replies: the C5 values, then a comma and the C7 values, then a comma and
     * the C9 values.
     */
    private String mInteractiveData = "";
    /**
     * Four decimal numbers separated by spaces, taken from the fifth to eighth bytes of the C1
     * reply; showSeatAlertAndFinish reads it four tokens at a time.
     */
    private String mRequestSeatExtraData = "";

    /**
     * These four come from intent extras, and the C5, C7 and C9 requests, the seat packet,
     * makeDeviceMessage and showSeatAlertAndFinish all dereference them.
     */
    private ConcertJsonParser.ConcertDate mConcertDate;
    private ConcertJsonParser.ZoneData mZoneData;
    private ConcertJsonParser.RowData mRowData;
    private ConcertJsonParser.SeatData mSeatData;
    private ConcertJsonParser.ExtData mExtData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The custom enter animation is set right after super.onCreate so it applies to the
        // transition that opens this screen.
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_controldata_transfer);

        // Runs after setContentView because it needs the inflated views.
        applySystemBarsPadding();

        mConcertAllData = GeneralHelper.getInstance(this).getConcertAllDataExtra();
        // calculateBarcode uses findViewById, so it must run after setContentView; the labels show
        // GeneralHelper's data, not the intent extras read below.
        calculateBarcode(mConcertAllData);
        refreshUI();

        Intent intent = getIntent();
        if (intent != null) {
            mConcertDate = intent.getParcelableExtra("date");
            mZoneData = intent.getParcelableExtra("zone");
            mRowData = intent.getParcelableExtra("row");
            mSeatData = intent.getParcelableExtra("seat");
            // The cast is unchecked: a different map type in the extra would only fail when an
            // entry is read.
            mExtList = (HashMap<Integer, ConcertJsonParser.ExtData>) intent.getSerializableExtra("ext");
        }
    }

    @Override
    public void finish() {
        // The exit animation is set before super.finish so it covers the closing transition.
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
     * Loads the three faces from assets on every call and applies them to the title, date, place
     * and info labels and to both buttons.
     */
    public void refreshUI(){
        Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        // 상단 타이틀
        AutofitTextView tvTitle = findViewById(R.id.place_result_navititleview);
        AutofitTextView tvDate = findViewById(R.id.place_ticket_date_view);
        AutofitTextView tvConcert = findViewById(R.id.place_ticket_info_view);
        AutofitTextView tvInfo = findViewById(R.id.place_info_text_auto_remove);

        tvTitle.setTypeface(boldTypeface);
        tvDate.setTypeface(regularTypeface);
        tvConcert.setTypeface(regularTypeface);
        tvInfo.setTypeface(lightTypeface);

        // Both buttons get the bold face, the same as the title.
        DoneButton doneBtn = findViewById(R.id.place_result_donebutton);
        DoneButton changeBtn = findViewById(R.id.place_info_changebutton);
        doneBtn.setTypeface(boldTypeface);
        changeBtn.setTypeface(boldTypeface);
    }

    /**
     * Bound by name from the layout; the View argument is not used.
     */
    public void doDone(View v){
        // 클릭
        startTransferControlData();
    }

    /* C3 전송하기 */
    private void sendRequestTicketSeatInfo(){
        // While no GATT services are known an alert is shown and nothing is sent; otherwise the
        // request goes through the inherited mService.
        if (mBleService.getSupportedGattServices() == null) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
        }else{
            mService.requestC3();
        }
    }

    /**
     * Sends the 8-byte seat packet as the last step of the chain, once the C9 reply has arrived;
     * the C1 reply it brings back is handled in handleMessageFromService.
     */
    private void startTransferSeatData(){
        LinearLayout downloadView = findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        // The same three indices are passed to the service object before the raw packet is sent.
        mService.setSeatData(mZoneData.index, mRowData.index, mSeatData.index);
        int sector = mZoneData.index;
        int row = mRowData.index;
        // The seat index is split into two decimal halves so each fits in one byte, for example
        // index 1203 gives seat1 12 and seat2 3; makeDeviceMessage joins them back as
        // seat1*100+seat2.
        int seat1 = mSeatData.index/100;
        int seat2 = mSeatData.index%100;
        // Bytes 0 to 2 and byte 7 are fixed values; bytes 3 to 6 carry zone, row, seat1 and seat2.
        byte[] commandBytes = new byte[8];
        commandBytes[0] = (byte) 0xFF;
        commandBytes[1] = (byte) 0xC1;
        commandBytes[2] = (byte) 0x04;
        // The byte casts keep only the low 8 bits, so an index of 256 or more wraps, for example
        // 300 is sent as 44.
        commandBytes[3] = (byte) sector;            //구역번호
        commandBytes[4] = (byte) row;               //열번호
        commandBytes[5] = (byte) seat1;            //좌석번호
        commandBytes[6] = (byte) seat2;            //좌석번호
        commandBytes[7] = (byte) 0xFF;

        if (mService != null) {
            mService.sendLightStickPacket(commandBytes,false);
        }
    }

    /**
     * Shows the wait overlay and starts the chain with the C5 request; the overlay stays visible
     * until showSeatAlertAndFinish hides it.
     */
    private void startTransferControlData(){
        LinearLayout downloadView = findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView textView = downloadView.findViewById(R.id.textView);
        textView.setText(R.string.kSTRING_WAIT_PLEASE);
        setControlDataC5();
    }

    /**
     * Posting with a 10 ms delay runs the request on the handler's thread after the current
     * message is done; if mHandler is null nothing is sent and the chain never starts.
     */
    private void setControlDataC5(){
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Uses the date index and the seat's control data from the intent extras; the
                    // reply arrives as LightStickControlCommand_SetControlC5.
                    mService.requestC5(mConcertDate.index, mSeatData.data);
                }
            }, 10);
        }
    }

    /**
     * Called from the C5 reply handler; works the same way as setControlDataC5 with the C7
     * request, and its reply arrives as SetControlC7.
     */
    private void setControlDataC7(){
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestC7(mConcertDate.index, mSeatData.data);
                }
            }, 10);
        }
    }

    /**
     * Called from the C7 reply handler; its reply, SetControlC9, completes mInteractiveData and
     * starts the seat packet.
     */
    private void setControlDataC9(){
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestC9(mConcertDate.index, mSeatData.data);
                }
            }, 10);
        }
    }

    /**
     * Shows the wait overlay and, after 500 ms, asks the device for its seat info through
     * sendRequestTicketSeatInfo.
     */
    private void requestTicketSeatInfo() {
        LinearLayout downloadView = findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView textView = downloadView.findViewById(R.id.textView);
        textView.setText(R.string.kSTRING_WAIT_PLEASE);
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRequestTicketSeatInfo();
                }
            }, 500);
        }
    }

    /**
     * Returns to the previous screen through finish, with the exit animation.
     */
    public void doChange(View v){
        // 클릭
        back();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("뒤로갈때", "" + resultCode);
    }

    /**
     * Stores the data, then fills the underlined date label and the place label from it.
     */
    public void calculateBarcode(StadiumActivity.ConcertAllData concertData) {
        mConcertAllData = concertData;
        setTicketDate(concertData);
        setPlace(concertData);
    }

    public void doBack(View v){
        back();
    }

    public void back(){
        finish();
    }

    /**
     * Calendar months count from zero, so the month text is lowered by one, for example "3"
     * becomes index 2. The date is then formatted in the device locale's long style; non-numeric
     * parts throw NumberFormatException.
     */
    private String getTicketDateString(String yearStr, String monthStr, String dayStr) {
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.valueOf(yearStr), Integer.valueOf(monthStr) - 1, Integer.valueOf(dayStr));
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        dateFormat.setTimeZone(cal.getTimeZone());
        // The formatter is given the same calendar and time zone, so it prints the same day that
        // was set.
        dateFormat.setCalendar(cal);
        return dateFormat.format(cal.getTime());
    }

    private void setTicketDate(StadiumActivity.ConcertAllData concertData){
        // Appending "" turns each int index into its decimal text.
        mSector = concertData.getZoneIndex()+"";
        mRow = concertData.getRowIndex()+"";
        mSeat = concertData.getSeatIndex()+"";

        // Expects "year-month-day" or "year.month.day", as seat.json gives it.
        String[] strs = concertData.getDate().split("[-.]");
        // With fewer than three parts, the indexing below throws ArrayIndexOutOfBoundsException.
        String yearStr = strs[0];
        String monthStr = strs[1];
        String dayStr = strs[2];
        AutofitTextView tvConcertDate = findViewById(R.id.place_ticket_date_view);
        SpannableString mSpannableTitle = new SpannableString(getTicketDateString(yearStr, monthStr, dayStr));
        // Underlines the whole date text; flags 0 is the default span behaviour.
        mSpannableTitle.setSpan(new UnderlineSpan(), 0, mSpannableTitle.length(), 0);
        tvConcertDate.setText(mSpannableTitle);
    }

    /**
     * Adds 64 to the number and returns the character with that code, for example "1" gives 'A'
     * and "2" gives 'B'.
     */
    private String getChangedSectorString(String originalSector) {
        int mSectorCode = Integer.valueOf(originalSector);
        mSectorCode += 64;
        return (String.valueOf((char) mSectorCode));
    }

    /**
     * Builds "zone row seat", skipping any part whose index is 0, for example zone "A", row "3"
     * and seat "12" give "A 3 12"; if the zone index is 0 the text starts with a space.
     */
    private void setPlace(StadiumActivity.ConcertAllData concertData){
        StringBuffer string = new StringBuffer();
        if(concertData.getZoneIndex() != 0)
        {
            string.append(concertData.getZone());
        }
        if(concertData.getRowIndex() != 0)
        {
            string.append(" ");
            string.append(concertData.getRow());
        }
        if(concertData.getSeatIndex() != 0)
        {
            string.append(" ");
            string.append(concertData.getSeat());
        }

        String originString = string.toString();

        String changeString = originString;

        AutofitTextView tvPlace = findViewById(R.id.place_ticket_info_view);

        SpannableString mSpannableTitle = new SpannableString(changeString);
        mSpannableTitle.setSpan(new UnderlineSpan(), 0, mSpannableTitle.length(), 0);
        tvPlace.setText(mSpannableTitle);
    }

    /**
     * Builds a completion text: the alert string, a blank line, the long date from mConcertDate's
     * label, then the labels. A label is added only when its index equals the parsed argument;
     * parseInt throws on non-numeric arguments.
     */
    private String makeDeviceMessage(String sector, String row, String seat1, String seat2){

        Log.d("", "tostring : sector = " + sector);
        Log.d("", "tostring : row = " + row);
        Log.d("", "tostring : seat1 = " + seat1);
        Log.d("", "tostring : seat2 = " + seat2);
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(getString(R.string.kSTRING_ALERT_COMPLETE));


        stringBuilder.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"));

        // Splits on "-" only, unlike setTicketDate, so a label with fewer than three
        // dash-separated parts throws here.
        String[] strs = mConcertDate.label.split("-");
        String yearStr = strs[0];
        String monthStr = strs[1];
        String dayStr = strs[2];
        stringBuilder.append(getTicketDateString(yearStr, monthStr, dayStr));

        stringBuilder.append(System.getProperty("line.separator"));

        if (mZoneData.index == Integer.parseInt(sector))
            stringBuilder.append(mZoneData.label);

        if (Integer.parseInt(row) != 0) {
            if (mRowData.index == Integer.parseInt(row)) {
                // The separator appended is a space, one backslash and a space.
                stringBuilder.append(" \\ ");
                stringBuilder.append(mRowData.label);
            }
        }

        // When seat1 is 0, the seat index is compared with seat2 alone, and a seat2 of 0 adds no
        // seat label.
        if (Integer.parseInt(seat1) == 0) {
            if (Integer.parseInt(seat2) != 0) {
                if (mSeatData.index == Integer.parseInt(seat2)) {
                    stringBuilder.append(" \\ ");
                    stringBuilder.append(mSeatData.label);
                }
            }
        }else{
            // Rejoins the halves as startTransferSeatData split them, for example 12 and 3 give
            // 1203; in this branch the label is appended with no separator.
            int concatedSeatIndex = Integer.parseInt(seat1)*100 + Integer.parseInt(seat2);
            if (mSeatData.index == concatedSeatIndex)
                stringBuilder.append(mSeatData.label);
        }

        return stringBuilder.toString();
    }


    //블루투스
    @Override
    protected void handleMessageFromService(Message msg) {
        // The text is only built up here; it is not logged or shown later in this method.
        StringBuilder sb = new StringBuilder();
        sb.append("Handle a message from BLE service: UNKNOWN MESSAGE: ");

        switch (msg.what) {

            // The connection state comes as an Integer.
            case OtauBleService.MessageType.CONNECTION_STATE_HAS_CHANGED:
                // The cast unboxes the Integer payload; a null payload would throw
                // NullPointerException.
                int state = (int) msg.obj;
                onConnectionStateHasChanged(state);
                break;
            // This case and the upgrade, bond, RWCP and MTU_UPDATED cases below only read their
            // payloads into locals and take no further action.
            case OtauBleService.MessageType.GAIA_SUPPORT:
                state = ((Integer) msg.obj).intValue();
                break;
            case OtauBleService.MessageType.UPGRADE_SUPPORT:
                state = ((Integer) msg.obj).intValue();
                break;
            case OtauBleService.MessageType.UPGRADE_FINISHED:
                break;
            case OtauBleService.MessageType.UPGRADE_REQUEST_CONFIRMATION:
                state = ((Integer) msg.obj).intValue();
                break;
            case OtauBleService.MessageType.UPGRADE_STEP_HAS_CHANGED:
                state = ((Integer) msg.obj).intValue();
                ResumePoints.getLabel(state);
                break;
            case OtauBleService.MessageType.UPGRADE_ERROR:
                UpgradeError innerError = (UpgradeError) msg.obj;
                break;
            case OtauBleService.MessageType.UPGRADE_UPLOAD_PROGRESS:
                UploadProgress progress = (UploadProgress) msg.obj;
                break;
            case OtauBleService.MessageType.DEVICE_BOND_STATE_HAS_CHANGED:
                state = ((Integer) msg.obj).intValue();
                break;
            case OtauBleService.MessageType.RWCP_SUPPORTED:
                boolean result = ((Boolean) msg.obj).booleanValue();
                break;
            case OtauBleService.MessageType.RWCP_ENABLED:
                result = ((Boolean) msg.obj).booleanValue();
                break;
            case OtauBleService.MessageType.TRANSFER_FAILED:
                break;
            case OtauBleService.MessageType.MTU_SUPPORTED:
                // The Boolean goes straight to enableMaximumMTU.
                result = ((Boolean) msg.obj).booleanValue();
                mService.enableMaximumMTU(result);
                break;
            case OtauBleService.MessageType.MTU_UPDATED:
                state = ((Integer) msg.obj).intValue();
                break;


            // The C1 reply is the last step of the chain. Each byte is written as two upper-case
            // hex digits and a space, with negative bytes as 80 to FF, then the text is split and
            // parsed back. It needs at least 8 bytes, or the indexing below throws.
            case OtauBleService.MessageType.LightStickControlCommand_SetSeatC1:
                Log.d(TAG,"recv C1");
                byte[] data23 = (byte[]) msg.obj;
                // A null payload returns from the whole method, so the statistics are not posted
                // and the activity stays open with the overlay shown.
                if (data23 == null) {
                    return;
                }

                final StringBuilder stringBuilder23 = new StringBuilder(data23.length);
                for (byte byteChar : data23)
                    stringBuilder23.append(String.format("%02X ", byteChar));
                Log.d("ControlDataTr. 문자열1 : ", String.valueOf(stringBuilder23));

                String stringSeatData = new String(stringBuilder23);
                String[] strSplit = stringSeatData.split(" ");

                //그리드 값
                int seatIndexConfi = Integer.parseInt(String.valueOf(strSplit[4]), 16);
                // The fifth to eighth bytes become decimal numbers 0 to 255, for example bytes 01
                // 0A 00 FF give "1 10 0 255".
                int seatIndexC1 = Integer.parseInt(String.valueOf(strSplit[5]), 16);
                int seatIndexC2 = Integer.parseInt(String.valueOf(strSplit[6]), 16);
                int seatIndexC3 = Integer.parseInt(String.valueOf(strSplit[7]), 16);

                mRequestSeatExtraData = seatIndexConfi + " " + seatIndexC1 +  " " + seatIndexC2 + " " +seatIndexC3;

                String version = "";
                // If the package lookup fails, the version sent is the empty string.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The post sends the zone, row and seat indices joined with commas, for example
                // "2,5,1203", then the three labels run together, the control data, the date and
                // the app version.
                APIClient.seatStatistics(new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        showSeatAlertAndFinish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.d("jslee", "onFailure");
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // The failure path also saves and finishes, so the activity closes whether
                        // or not the statistics reach the server.
                        showSeatAlertAndFinish();
                    }
                }, mConcertAllData.getZoneIndex()+","+mConcertAllData.getRowIndex()+","+mConcertAllData.getSeatIndex(),
                        mConcertAllData.getZone()+mConcertAllData.getRow()+mConcertAllData.getSeat(),
                        mConcertAllData.getControlData(), mConcertAllData.getDate(),
                        version);

                break;

            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB7:
            case OtauBleService.MessageType.LightStickControlCommand_GetSeatC3:
                break;
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC5:
                Log.d(TAG,"recv C5");
                // A null payload returns from the whole method and the chain stops here.
                byte[] data = (byte[]) msg.obj;
                if (data == null) {
                    return;
                }

                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Log.d("ControlDataTr. 문자열2 : ", String.valueOf(stringBuilder));

                String stringSeatData5 = new String(stringBuilder);
                String[] strSplit5 = stringSeatData5.split(" ");

                // The fourth byte is parsed into num_of_interactive; the values are taken from the
                // fifth byte to the end.
                Integer num_of_interactive = Integer.parseInt(String.valueOf(strSplit5[3]), 16);

                StringBuffer interactiveList = new StringBuffer();
                // The if test always holds inside this loop, so each value, the last included, is
                // followed by a comma, for example bytes 0A 14 from the fifth on give "10,20,".
                for(int i=4; strSplit5.length>i; i++) {
                    interactiveList.append(Integer.parseInt(String.valueOf(strSplit5[i]), 16));
                    if(strSplit5.length>(i-1))
                        interactiveList.append(",");
                }
                // This assignment replaces any earlier contents, so each C5 reply starts the list
                // again.
                mInteractiveData = interactiveList.toString();

                // Only after the C5 data is stored does the C7 request go out.
                setControlDataC7();
                break;
            case OtauBleService.MessageType.LightStickControlCommand_SetControlC7:
                Log.d(TAG,"recv C7");
                byte[] data6 = (byte[]) msg.obj;
                if (data6 == null) {
                    return;
                }

                final StringBuilder stringBuilder6 = new StringBuilder(data6.length);
                for (byte byteChar : data6)
                    stringBuilder6.append(String.format("%02X ", byteChar));
                Log.d("ControlDataTr. 문자열3 : ", String.valueOf(stringBuilder6));
                String stringSeatData6 = new String(stringBuilder6);
                String[] strSplit6 = stringSeatData6.split(" ");

                StringBuffer acoustic = new StringBuffer();
                // Same parsing as the C5 case: every byte from the fifth on, each followed by a
                // comma.
                for(int i=4; strSplit6.length>i; i++) {
                    acoustic.append(Integer.parseInt(String.valueOf(strSplit6[i]), 16));
                    if(strSplit6.length>(i-1))
                        acoustic.append(",");
                }
                // Because every list already ends in a comma, joining with another comma leaves
                // two commas between groups, for example "10,20,,5,".
                mInteractiveData = mInteractiveData + ",";
                mInteractiveData = mInteractiveData + acoustic.toString();
                Log.d("data_c7", data6 + "");

                // The C9 request goes out only after the C7 values are appended.
                setControlDataC9();
                break;

            case OtauBleService.MessageType.LightStickControlCommand_SetControlC9:
                Log.d(TAG,"recv C9");
                byte[] data9 = (byte[]) msg.obj;
                if (data9 == null) {
                    return;
                }

                final StringBuilder stringBuilder9 = new StringBuilder(data9.length);
                for (byte byteChar : data9)
                    stringBuilder9.append(String.format("%02X ", byteChar));
                Log.d("ControlDataTr. 문자열4 : ", String.valueOf(stringBuilder9));
                String stringSeatData9 = new String(stringBuilder9);
                String[] strSplit9 = stringSeatData9.split(" ");

                StringBuffer flashLight = new StringBuffer();
                // Same parsing again, for the C9 payload from the fifth byte on.
                for(int i=4; strSplit9.length>i; i++) {
                    flashLight.append(Integer.parseInt(String.valueOf(strSplit9[i]), 16));
                    if(strSplit9.length>(i-1))
                        flashLight.append(",");
                }
                mInteractiveData = mInteractiveData + ",";
                mInteractiveData = mInteractiveData + flashLight.toString(); //mInteractiveData에 C5 + C7 + C9 값이 모두 들어갔음

                // Saves the current concert data before the seat packet is sent.
                GeneralHelper.getInstance(this).setConcertAllData(mConcertAllData);
                // Sends the seat packet; its reply is the C1 case above.
                startTransferSeatData();
                break;

            // The AD, B2, B3, B4, C6, C8, CA and A5 cases only log or ignore the message.
            case OtauBleService.MessageType.LightStickControlCommand_PincodeAD: //AD
                Log.d(TAG,"recv AD");

                break;

            case OtauBleService.MessageType.LightStickControlCommand_BatteryB2: //B2
            case OtauBleService.MessageType.LightStickControlCommand_Battery_ResponseB3: //B3
                Log.d("","recv B2");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_FirmwareB4: //B4
                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetControlC6:
                Log.d(TAG,"recv C6");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetControlC8:
                Log.d(TAG,"recv C8");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_GetControlCA:
                Log.d(TAG,"recv CA");
                break;

            case OtauBleService.MessageType.LightStickControlCommand_TurnOnColorForPinCodeA5: //A5
                Log.d(TAG,"recv A5");
                break;
            default:
                sb.append(msg);
        }
    }

    /**
     * Runs from both outcomes of the statistics post. It saves the selection from the intent
     * extras to GeneralHelper, hides the overlay, walks the seat-reply tokens and finishes with
     * RESULT_OK.
     */
    public void showSeatAlertAndFinish(){
        GeneralHelper.getInstance(this).setConcertDate(mConcertDate.label);
        GeneralHelper.getInstance(this).setConcertDateIndex(mConcertDate.index);
        GeneralHelper.getInstance(this).setConcertZone(mZoneData.label);
        GeneralHelper.getInstance(this).setConcertZoneIndex(mZoneData.index);
        GeneralHelper.getInstance(this).setConcertRow(mRowData.label);
        GeneralHelper.getInstance(this).setConcertRowIndex(mRowData.index);
        GeneralHelper.getInstance(this).setConcertSeat(mSeatData.label);
        GeneralHelper.getInstance(this).setConcertSeatIndex(mSeatData.index);
        // The seat's control data is stored as well as its label and index.
        GeneralHelper.getInstance(this).setConcertControlData(mSeatData.data);

        LinearLayout overlayView = findViewById(R.id.downloadView);
        overlayView.setVisibility(View.GONE);

        // Each pass reads four tokens, which matches the four numbers the C1 case stores; an empty
        // string skips the loop, and a token count that is not a multiple of four makes nextToken
        // throw NoSuchElementException.
        StringTokenizer tokenizer = new StringTokenizer(mRequestSeatExtraData, " ");
        while (tokenizer.hasMoreTokens()) {
            tokenizer.nextToken();
            tokenizer.nextToken();
            tokenizer.nextToken();
            tokenizer.nextToken();
        }

        // The result is set before finish so the calling activity receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onServiceConnected() {
        if (mService != null) {
            int state = mService.getConnectionState();
        }
    }

    @Override
    protected void onServiceDisconnected() {

    }
    /**
     * Holds the last connection toast so the next state change can cancel it before showing its
     * own, which keeps toasts from queuing up.
     */
    Toast mToast;
    /**
     * Shows one toast for disconnected, connecting or connected; any other state changes nothing.
     */
    private void onConnectionStateHasChanged(int state){

        if(state == BluetoothProfile.STATE_DISCONNECTED) {

            if(mToast != null) {
                mToast.cancel();
            }
            // On disconnect the stored firmware version is set to a single space.
            GeneralHelper.getInstance(this).setDeviceFirmwareVersion(" ");
            mToast = Toast.makeText(this, R.string.kSTRING_DISCONNECTED_DEVICE, Toast.LENGTH_SHORT);
            mToast.show();
        }else if(state == BluetoothProfile.STATE_CONNECTING){

            if(mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(this, R.string.kSTRING_NOW_CONNECTING, Toast.LENGTH_SHORT);
            mToast.show();
        }else if(state == BluetoothProfile.STATE_CONNECTED){

            if(mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(this, getString(R.string.kSTRING_NOW_CONNECTED), Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * The no-argument Handler is bound to the calling thread's Looper, so this must be called from
     * a thread that has one. After 500 ms it reconnects to the last stored device address, and
     * does nothing if the service or the address is null.
     */
    public void connectLastDeviceNoAlert(){
        Handler mNoAlertHandler = new Handler();
        mNoAlertHandler.postDelayed(() -> {
            String lastMac = GeneralHelper.from(this).getLastDevice();
            if (mService != null && lastMac != null)
                mService.connectWithAddress(lastMac);
        }, 500);
    }
}
