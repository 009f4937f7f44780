package com.brirafen.gd.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.Connect.ConnectionManager;
import com.brirafen.gd.Helper.AlertDialogHelper;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.qualcomm.libraries.vmupgrade.UpgradeError;
import com.qualcomm.libraries.vmupgrade.UploadProgress;
import com.qualcomm.libraries.vmupgrade.codes.ResumePoints;

/**
 * Main screen that reacts to messages from the BLE service. Control data arrives over several
 * reply frames, and their payloads are joined into mInteractiveData before being saved.
 */
public class MainActivity extends ModelActivity implements CustomJavaScriptListener, TextEntryListener{
    /**
     * Becomes true once the firmware-version reply (B4) has been parsed.
     */
    boolean isConnectedFully = false;
    /**
     * Comma-separated decimal byte values gathered across the C-series replies. C5 and C6 start it
     * over; C7, C8, C9, CA and CE append to it.
     */
    private String mInteractiveData;
    private String mFirmwareVersion;
    /**
     * Only 1 and 2 are acted on here, and both keep the C5 → C7 → C9 write sequence going. The C9
     * handler sets it back to 0.
     */
    private int mC5state;

    @Override
    protected void handleMessageFromService(Message msg) {
        StringBuilder builder = new StringBuilder("Handle a message from BLE service: UNKNOWN MESSAGE: ");
        Log.e("MainActivity", "msg.what : "+Integer.toHexString(msg.what));
        switch (msg.what) {
            case 0:
                int state = (int)msg.obj;
                onConnectionStateHasChanged(state);
                break;

            case 1: {
                int value = (int) msg.obj;
            }
            break;

            case 2: {
                int value = (int) msg.obj;
            }
            break;

            case 3:
                break;

            case 4: {
                int value = (int) msg.obj;
            }
            break;

            case 5:
                ResumePoints.getLabel((int) msg.obj);
                break;

            case 6:
                UpgradeError upgradeError = (UpgradeError) msg.obj;
                break;

            case 7:
                UploadProgress progressData = (UploadProgress) msg.obj;
                break;

            case 8: {
                int value = (int) msg.obj;
            }
            break;

            case 9: {
                boolean flag = (boolean) msg.obj;
            }
            break;

            case 10: {
                boolean flag = (boolean) msg.obj;
            }
            break;

            case 12: {
                boolean flag = (boolean) msg.obj;
            }
            break;

            case 11:
                break;

            case 13: {
                int value = (int) msg.obj;
            }
            break;

            case 19:
                Logger.d("", "LIGHT STICK 1010 SUPPORTED");
                break;

            case 20:
                Logger.d("", "LIGHT STICK 1020 SUPPORTED");
                break;

            case 22:
                Logger.d("", "LIGHT STICK BAND SUPPORTED");
                break;

            // These codes are received and deliberately left without any action.
            case 0xFF21:
            case 0xFFB7:
                break;

            case 0xFFA0:
                Logger.d("MainActivity", "recv A0");
                byte [] recvA0 = (byte[]) msg.obj;
                if (recvA0 == null) {
                    break;
                }
                StringBuilder sA0 = new StringBuilder(recvA0.length);
                // %02X on a byte always prints exactly two uppercase digits, and negative bytes
                // print unsigned (0xFF gives "FF"). So after a later split(" "), element i is byte
                // i.
                for (byte byteChar : recvA0) {
                    sA0.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > A0 문자열 : " + sA0);
                // Compare the device's activation byte with the stored activation setting.
                final int activationSettingValue = GeneralHelper.getInstance(this).getActivationDeviceSetting();
                // The byte is signed when widened to int: 0x7F gives 127, 0x80 gives -128. The
                // frame must hold at least 9 bytes.
                int activationValue = recvA0[8];
                if (activationSettingValue == activationValue) {
                    Log.e("MainActivity", "Main > 인증성공 :" + activationSettingValue + "," + activationValue);
                    checkSeatAndControlInfo();

                } else {
                    Log.e("MainActivity", "Main > 인증실패 :" + activationSettingValue + "," + activationValue);
                    // Both outcomes reach checkSeatAndControlInfo. A mismatch only puts this alert
                    // in front, and the step runs after OK.
                    AlertDialogHelper.showAlertDialog(MainActivity.this, getString(R.string.kSTRING_COMMON_ERROR), getString(R.string.kSTRING_ALERT_AUTH_FAIL_H555), getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkSeatAndControlInfo();
                        }
                    });

                }
                break;

            case 0xFF15:
            case 0xFFA5:
                Logger.d("MainActivity", "recv A5");
                break;

            case 0xFFAD:
                Logger.d("MainActivity", "recv AD");
                break;

            // Firmware-version reply; two codes share this handler.
            case 0xFF18:
            case 0xFFB4:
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
                String sFirmwareByte = new String(sb4);
                String[] sFirmwareStr = sFirmwareByte.split(" ");
                // Major is the low nibble of byte 3, and its high nibble is ignored. Minor is all
                // of byte 4 in decimal. Example: bytes 3 and 4 = 0x02, 0x0A give "2.10". The frame
                // needs at least 5 bytes. This string is later read with Double.parseDouble, so
                // "2.10" compares as 2.1.
                mFirmwareVersion = Integer.parseInt(String.valueOf(sFirmwareStr[3].charAt(1)).trim(), 16)+"."
                        +(Integer.parseInt(String.valueOf(sFirmwareStr[4].charAt(0)), 16)*16+Integer.parseInt(String.valueOf(sFirmwareStr[4].charAt(1)), 16));
                isConnectedFully = true;
                GeneralHelper.getInstance(this).setDeviceFirmwareVersion(mFirmwareVersion);

                // The connection is marked fully established only after the firmware version is
                // known.
                ConnectionManager.getInstance().setConnectionState(4L);
                doBackgroundVersionCheck();
                break;

            // Battery reply; four codes share this handler.
            case 0xFF16:
            case 0xFF17:
            case 0xFFB2:
            case 0xFFB3:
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
                // Parsing the hex pair gives byte 3 as unsigned 0–255 (0xC8 gives 200), not a
                // signed byte.
                int battery = Integer.parseInt(stringsB2[3], 16);

                int percent;
                if(GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                    percent = GeneralHelper.getInstance(this).getNordicPercentValue(battery);
                } else {
                    percent = GeneralHelper.getInstance(this).getPercentValue(battery);
                }

                // batteryCheckType decides what the battery reply leads to. Protocol continues the
                // connection sequence by requesting the firmware version, answered by B4. The Menu
                // types show an alert or start a place or firmware action.
                if (GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Protocol)) {
                    addGetFirmwareVersion();
                } else if (GeneralHelper.getInstance(this).batteryCheckType.equals(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu)) {
                    ((LinearLayout) findViewById(R.id.downloadView)).setVisibility(View.GONE);
                    if(GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                        // Nordic devices get buckets, not the number. 61–100 is high and 31–60 is
                        // middle. Everything else, including values above 100, is low.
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
                        // At or below Constants.BATTERY_LOW_VALUE, doPlace runs only after the
                        // warning is confirmed. Otherwise it runs at once.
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
                        // Same low-battery gate as for place, here in front of doFirmware.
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

            case 0xFFC3:
                Logger.d("MainActivity", "recv get seat");
                break;

            case 0xFFC5:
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
                String[] splitStr1 = sc5.toString().split(" ");
                StringBuffer sb1 = new StringBuffer();

                // Keeps bytes 4 through length-2 and drops the first four and the last one.
                // Example: AA BB CC DD 0A 14 FF gives "10,20". A frame of 5 bytes or fewer gives
                // "".
                for (int i = 4; splitStr1.length - 1 > i; i++) {
                    sb1.append(
                            Integer.parseInt(String.valueOf(splitStr1[i]), 16));
                    if (splitStr1.length - 2 > i) {
                        sb1.append(",");
                    }
                }

                // C5 starts a new buffer and discards any data from an earlier sequence.
                mInteractiveData = sb1.toString();

                // In write states 1 and 2, the next request (C7) continues the sequence.
                if (mC5state == 2 || mC5state == 1) {
                    setControlDataZeroC7();
                }
                break;

            case 0xFFC6:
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

                // C6 also starts a new buffer; it opens the read sequence C6 → C8 → CA, plus CE on
                // firmware 3.0 and later.
                mInteractiveData = sb.toString();

                Logger.d("data_c6", "" + mInteractiveData);
                getControlDataC8();
                break;

            case 0xFFC7:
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

                // Appends after the C5 data. If neither C5 nor C6 came first, the field is still
                // null, and Java string concatenation yields "null,...".
                mInteractiveData = mInteractiveData + "," + sbc7.toString();

                Logger.d("MainActivity", "data_c7"+recvC7);
                // Continues the write sequence with C9 only while the state is 1 or 2.
                if (mC5state == 2 || mC5state == 1) {
                    setControlDataZeroC9();
                }
                break;

            case 0xFFC8:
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

                // Appends after the C6 data.
                mInteractiveData = mInteractiveData + "," + sbc8.toString();

                Logger.d("MainActivity", "data_c8"+recvC8);
                getControlDataCA();
                break;

            case 0xFFC9:
                Logger.d("MainActivity", "recv C9");
                byte [] recvC9 = (byte[]) msg.obj;
                if (recvC9 == null) {
                    break;
                }

                StringBuilder c9 = new StringBuilder(recvC9.length);
                for (byte byteChar : recvC9) {
                    c9.append(String.format("%02X ", byteChar));
                }
                Logger.d("MainActivity", "Main > C9 문자열 : " + c9);
                String[] strC9 = c9.toString().split(" ");
                StringBuffer sbC9 = new StringBuffer();

                for (int i = 4; strC9.length - 1 > i; i++) {
                    sbC9.append(
                            Integer.parseInt(String.valueOf(strC9[i]), 16));
                    if (strC9.length - 2 > i) {
                        sbC9.append(",");
                    }
                }
                // C9 ends the write sequence.
                mInteractiveData = mInteractiveData + "," + sbC9.toString();

                LinearLayout downloadView = (LinearLayout) findViewById(R.id.downloadView);
                downloadView.setVisibility(View.GONE);

                String strCheckSum = strC9[0];

                // Replaces the stored concert data with a newly constructed instance.
                GeneralHelper.getInstance(this).setConcertAllData(new StadiumActivity.ConcertAllData());

                // The dialog cannot be cancelled, so checkFinished runs only through the OK
                // button. State 1 and state 2 differ only in the message shown.
                if (mC5state == 1) {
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

                if (mC5state == 2) {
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
                // Reset so that a later C5 or C7 does not continue a finished write sequence.
                mC5state = 0;
                break;

            case 0xFFCA:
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

                // For firmware below 3.0, CA is the last frame of the read sequence.
                mInteractiveData = mInteractiveData + "," + sbCA.toString();

                Logger.d("MainActivity", "data_ca"+recvCA);


                Logger.e("MainActivity", "mFirmwareVersion :"+mFirmwareVersion);
                // Depends on B4 having set mFirmwareVersion first. A null value makes parseDouble
                // throw NullPointerException.
                if(Double.parseDouble(mFirmwareVersion) < 3.0){
                    GeneralHelper generalHelper = GeneralHelper.getInstance(this);
                    StadiumActivity.ConcertAllData mConcertAllData = generalHelper.getConcertAllData();
                    // Saves the full comma-separated buffer as the device control setting.
                    generalHelper.saveControlStringDeviceSetting(mInteractiveData);
                    Logger.d("MainActivity", "ACTION_REQUEST_INTERACTIVE_DATA mInteractiveData = " + mInteractiveData);
                    Logger.d("MainActivity", "ACTION_REQUEST_INTERACTIVE_DATA mConcertAllData.getControlData() = " + mConcertAllData.getControlData());
                    // With the activation check on, checkActivation runs first. Otherwise it goes
                    // straight to seat and control info. The A0 handler also ends in
                    // checkSeatAndControlInfo.
                    if (generalHelper.getActivationCheck()) {
                        checkActivation();
                    } else {
                        checkSeatAndControlInfo();
                    }
                } else {
                    // Firmware 3.0 and later sends one more frame, handled at 0xFFCE, before
                    // saving.
                    getControlDataCE();
                }

                break;

            case 0xFFCE:
                // The download view is hidden before the null check, so it is hidden even when the
                // payload is missing.
                LinearLayout downloadViewC = (LinearLayout) findViewById(R.id.downloadView);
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

                // Last frame of the read sequence for firmware 3.0 and later.
                mInteractiveData = mInteractiveData + "," + sbCC.toString();

                GeneralHelper generalHelper = GeneralHelper.getInstance(this);
                StadiumActivity.ConcertAllData mConcertAllData = generalHelper.getConcertAllData();

                // Same save-then-activation steps as the CA branch for firmware below 3.0.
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
}
