package com.brirafen.gd.Main;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Place.ConcertJsonParser;
import com.brirafen.gd.R;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ModelActivity implements CustomJavaScriptListener, TextEntryListener {
    private String mInteractiveData;
    private boolean fromMenu;
    private ImageView iconBooth;

    private void checkSeatAndControlInfo() {
        // Off the data network, or without seat.json, the date and zone pre-check is skipped and
        // the device string is checked directly.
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
                        // Date keys may use "-", but the formatter expects "yyyy.MM.dd".
                        String date = key.replace("-", ".");
                        LocalDate compareDate = LocalDate.parse(date, formatter);
                        // Today counts as still upcoming.
                        if (!compareDate.isBefore(currentDate)) {
                            listDate.add(date);
                        }
                    }

                    // Every early return here shows an alert only for menu-triggered checks.
                    // Automatic checks stay silent.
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

                // This stays false if reading zone control fails. For a non-menu check, that ends
                // here just as a real false would.
                Boolean zoneControlFlag = false;
                try {
                    zoneControlFlag = mConcertJsonParser.getZoneControl(SeatInfoJsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Automatic checks go on to the device only when zone control is enabled. Menu
                // checks always go on.
                if (!zoneControlFlag && !fromMenu) return;
            }
        }

        Logger.d("MainActivity", "컨트롤 정보 : " + mInteractiveData);
        // split never returns null, so only the length test can fail. At least 32 fields are
        // needed for index 31 below.
        String[] DeviceControlcomponents = GeneralHelper.getInstance(MainActivity.this).controlStringDeviceSetting().split(",");
        if (DeviceControlcomponents == null || DeviceControlcomponents.length < 32) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_DEVICE_CONTROL_FAIL_H556), MainActivity.this);
            return;
        }

        String inputGb = DeviceControlcomponents[31];
        // "99", "255" or "0" in field 31 means the seat was entered in the app. Any other value
        // means a booth, which switches checkAppInputSeat to the booth fields.
        if (inputGb.equalsIgnoreCase("99") || inputGb.equalsIgnoreCase("255") || inputGb.equalsIgnoreCase("0")) {
            Logger.d("MainActivity", inputGb + " 앱에서 입력된 경우임.");
            checkAppInputSeat(DeviceControlcomponents, false);
        } else {
            Logger.d("MainActivity", inputGb + " 부스에서 입력된 경우임.");
            checkAppInputSeat(DeviceControlcomponents, true);
        }
    }


    private void checkBoothInputSeat(String[] DeviceControlcomponents) {
        // "Yes" confirms that today's booth entry is kept. "No" goes back to seat checking using
        // booth fields, with an extra confirmation unless this came from the menu.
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
                        // The second button has no listener, so choosing it only closes the
                        // dialog.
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

    private void showNotNeedInputTicket(String[] DeviceControlcomponents) {
        // "OK" re-runs the seat check on booth fields. "No" just closes.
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
     * Checks the seat stored on the device against seat.json. The flag chooses which device fields
     * hold date, zone, row and seat. Depending on fromMenu, a failure either opens the place
     * screen directly or asks first.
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
        // The suffixes (1) to (4) mark which step failed behind the same concert-info message.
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
            for (String key : ConcertDateItem.date.keySet()) {
                listDate.add(key);
            }

            // With no dates at all, the get(size - 1) calls below would have nothing to read.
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

            // The concert number from seat.json must match field 32 of the device string. On a
            // mismatch the device's seat data is ignored and only ticket entry is offered, as long
            // as the concert has not ended.
            if (Integer.parseInt(concertNoFromServer) != Integer.parseInt(DeviceControlcomponents[32])) { //서버에서 불러온 콘서트넘버와 값이 다른경우 ...
                // The last key in the date map's iteration order is taken as the concert's final
                // day.
                LocalDate lastDate = LocalDate.parse(listDate.get(listDate.size() - 1), DateTimeFormatter.ofPattern("yyyy.MM.dd"));
                LocalDate now = LocalDate.now();
                if (lastDate.compareTo(now) < 0) { // 마지막 일자가 오늘보다 전인경우
                    if (fromMenu) {
                        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_NO_NEED_TICKET_H102), MainActivity.this);
                    } else {
                        Logger.d("MainActivity", "콘서트 마지막 날짜가 오늘보다 이전 이므로 아무것도 하지 않음");
                    }
                } else { // 입장권 보여줘서 할지 말지 결정한다.
                    // From the menu the place screen opens at once. Otherwise the user is asked
                    // first.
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
                    // The date index is 1-based. Booth input reads fields 23 to 27 and app input
                    // reads 33 to 37. An index of 0 or past the list throws at the next line and
                    // is reported as a parsing error by the outer catch.
                    dIndex = Integer.parseInt(pairingFromBoothSelectDate ? DeviceControlcomponents[23] : DeviceControlcomponents[33]);
                    String firstDate = listDate.get(dIndex - 1);                                  // 선택한 날짜
                    String lastDate = listDate.get(listDate.size() - 1);                          // 콘서트 마지막 날짜
                    Logger.d("MainActivity", firstDate + " ," + lastDate);

                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd");
                    LocalDate selectedDate = LocalDate.parse(firstDate, formatter);
                    LocalDate selectedDate2 = LocalDate.parse(lastDate, formatter);
                    LocalDate currentDate = LocalDate.now();

                    // If the chosen day is past, ticket entry is offered again only while the
                    // concert's last day has not passed.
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
                        int d1 = Integer.parseInt(DeviceControlcomponents[26]);
                        // A stored 30 in this field counts as 0 for the hundreds part of the seat
                        // number.
                        if (d1 == 30) d1 = 0;
                        dzIndex = Integer.parseInt(pairingFromBoothSelectDate ? DeviceControlcomponents[24] : DeviceControlcomponents[34]);
                        dyIndex = Integer.parseInt(pairingFromBoothSelectDate ? DeviceControlcomponents[25] : DeviceControlcomponents[35]);
                        // Column seat number: hundreds times 100 plus the two-digit seat checked
                        // below. Booth input with [26] = 2 and [27] = 15 gives 215; with [26] = 30
                        // (read as 0) and [27] = 7 it gives 7. The app path takes [36] without the
                        // 30 mapping.
                        dxIndex = (pairingFromBoothSelectDate ? d1 : Integer.parseInt(DeviceControlcomponents[36])) * 100;
                        int seatIndex2 = Integer.parseInt(pairingFromBoothSelectDate ? DeviceControlcomponents[27] : DeviceControlcomponents[37]);

                        // Zone, row and seat must be non-zero, and the seat must stay at or below
                        // 99 so it fits the two low digits of dxIndex. Anything else sends the
                        // user back to ticket entry.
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
                            // A null result means seat.json has no entry for this zone, row and
                            // seat.
                            sSeatInfo = concertParser.concertSeatControlParser(SeatInfoJsonObject, dzIndex, dyIndex, dxIndex);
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

                            // Only the first 22 fields (0 to 21) are compared. If the seat entry
                            // has fewer fields, copyOfRange pads with nulls, so the arrays never
                            // match and the mismatch branch runs.
                            String[] dControlInfo = Arrays.copyOfRange(DeviceControlcomponents, 0, 22);
                            sControlInfo = Arrays.copyOfRange(sSeatInfo.split(","), 0, 22);

                            if (Arrays.equals(dControlInfo, sControlInfo)) {
                                Logger.d("MainActivity", "모든 것이 완벽하다. 좌석을 보여주자");
                                // Fields 0 to 30 are stored as the control data. Field 31, the
                                // input-source flag, and everything after it are left out.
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
                                    // The full seat data is stored in the helper before the place
                                    // screen opens with the selected date.
                                    helper.setConcertAllData(controlData);
                                    openPlaceActivity(firstDate);
                                } else {
                                    Logger.d("MainActivity", "좌석정보 요청~");
                                    Logger.d("MainActivity", "날짜: " + firstDate + ", 구역: " + dzIndex + ", 열: " + dyIndex + ", 좌석: " + dxIndex);

                                    // A JSONException leaves this null. Boolean.TRUE.equals treats
                                    // null like false, so no ticket info dialog is shown.
                                    Boolean zoneControlable;
                                    try {
                                        zoneControlable = concertParser.getZoneControl(SeatInfoJsonObject);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        zoneControlable = null;
                                    }
                                    if (Boolean.TRUE.equals(zoneControlable)) {
                                        // The booth icon is visible only when the seat came from
                                        // booth fields (23 to 27).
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
     * Returns false for a null or empty array. Elements are compared case-insensitively, and a
     * null element would throw.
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
}
