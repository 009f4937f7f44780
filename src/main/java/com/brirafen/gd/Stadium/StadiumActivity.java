/*
 * Builds a seat choice from seat.json in four dependent steps. The date list and zone map are
 * parsed on creation, picking a zone parses its rows, and picking a row parses its seats. Each
 * step opens a wheel dialog over the keys of a LinkedHashMap, records the label and its index in
 * mChoice, and clears the levels below it. Done requires a date and a seat's control data, stores
 * the choice in GeneralHelper and opens PlaceConfirmActivity. An OK result from that screen closes
 * this one with OK too.
 */
package com.brirafen.gd.Stadium;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Common.CustomViews.Stadium_Picker_Dialog;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Place.ConcertJsonParser;
import com.brirafen.gd.Place.PlaceConfirmActivity;
import com.brirafen.gd.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The seat choice: the concert date, zone, row and seat from seat.json, each picked in a wheel.
 * Done hands the choice, with the seat's control data, to PlaceConfirmActivity, which writes it to
 * the light stick.
 */
public class StadiumActivity extends BaseActivity {

    /**
     * The chosen concert, date, zone, row and seat with the seat's control data (comma-separated).
     */
    public static class ConcertAllData {
        private String name = "";
        private String date = "";
        /**
         * The index values come from the parsed data, not from the wheel position.
         */
        private int dateIndex;
        private String zone = "";
        private int zoneIndex;
        private String row = "";
        private int rowIndex;
        private String seat = "";
        private int seatIndex;
        /**
         * Set only by doSeat and emptied whenever the zone or row changes; doDone requires it to
         * be non-empty.
         */
        private String controlData = "";

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public String getDate() { return date; }
        public void setDate(String date) { this.date = date; }

        public int getDateIndex() { return dateIndex; }
        public void setDateIndex(int dateIndex) { this.dateIndex = dateIndex; }

        public String getZone() { return zone; }
        public void setZone(String zone) { this.zone = zone; }

        public int getZoneIndex() { return zoneIndex; }
        public void setZoneIndex(int zoneIndex) { this.zoneIndex = zoneIndex; }

        public String getRow() { return row; }
        public void setRow(String row) { this.row = row; }

        public int getRowIndex() { return rowIndex; }
        public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }

        public String getSeat() { return seat; }
        public void setSeat(String seat) { this.seat = seat; }

        public int getSeatIndex() { return seatIndex; }
        public void setSeatIndex(int seatIndex) { this.seatIndex = seatIndex; }

        public String getControlData() { return controlData; }
        /**
         * Returns the same string as getControlData.
         */
        public String getControlDataOrignal() { return controlData; }
        public void setControlData(String controlData) { this.controlData = controlData; }
    }

    /**
     * Matches only the PlaceConfirmActivity launch in onActivityResult.
     */
    private static final int REQUEST_PLACE_CONFIRM = 1;

    private interface OnPicked {
        void picked(String label);
    }

    private final ConcertJsonParser mParser = new ConcertJsonParser();
    private JSONObject mSeatJson;
    /**
     * Maps each label to its date index, in the parser's order. The maps below it are replaced as
     * zones and rows are picked, and stay empty until then.
     */
    private LinkedHashMap<String, Integer> mDates = new LinkedHashMap<>();
    private LinkedHashMap<String, ConcertJsonParser.ZoneData> mZones = new LinkedHashMap<>();
    private LinkedHashMap<String, ConcertJsonParser.RowData> mRows = new LinkedHashMap<>();
    private LinkedHashMap<String, ConcertJsonParser.SeatData> mSeats = new LinkedHashMap<>();
    private final ConcertAllData mChoice = new ConcertAllData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_stadium);
        applySystemBarsPadding();

        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");
        ((TextView) findViewById(R.id.stadium_navititleview)).setTypeface(bold);

        // Parsing may throw on a null or malformed document. The alert then shows, and the maps
        // keep whatever was set before the throw, so a picker with an empty map simply does
        // nothing.
        mSeatJson = DownloadHelper.getInstance(this).loadSkinMetaData("seat.json");
        try {
            mChoice.setName(mParser.parse(mSeatJson).name);
            mDates = mParser.getDate(mSeatJson).date;
            mZones = mParser.concertSectionZoneParser(mSeatJson).zoneIndex;
        } catch (JSONException | NullPointerException e) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_ERROR_DATA_PARSING_E506), this);
        }
        ((TextView) findViewById(R.id.stadium_nameview)).setText(mChoice.getName());
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    private void pick(int title, LinkedHashMap<String, ?> choices, OnPicked onPicked) {
        // Labels follow the map's insertion order, so which from the dialog maps straight back to
        // the key shown at that position.
        final ArrayList<String> labels = new ArrayList<>(choices.keySet());
        // An empty map opens no dialog, leaving the earlier choice as it was.
        if (labels.isEmpty()) {
            return;
        }
        new Stadium_Picker_Dialog(this, getString(title), labels, (dialog, which) -> onPicked.picked(labels.get(which))).show();
    }

    public void doDate(View view) {
        pick(R.string.kSTRING_STADIUM_SELECT_DATE, mDates, label -> {
            mChoice.setDate(label);
            // The label is one of the map's keys, so the lookup always finds a value to unbox.
            mChoice.setDateIndex(mDates.get(label));
            ((TextView) findViewById(R.id.stadium_dateinputview)).setText(label);
        });
    }

    public void doZone(View view) {
        pick(R.string.kSTRING_STADIUM_SELECT_ZONE, mZones, label -> {
            ConcertJsonParser.ZoneData zone = mZones.get(label);
            mChoice.setZone(label);
            mChoice.setZoneIndex(zone.index);
            try {
                // Rows come from the chosen zone's array. A parse failure leaves an empty row map,
                // so the row picker opens nothing.
                mRows = mParser.concertSectionRowParser(zone.jsonArray).rowIndex;
            } catch (JSONException e) {
                mRows = new LinkedHashMap<>();
            }
            // The seats belonged to the old zone's row, so they stay empty until a new row is
            // picked.
            mSeats = new LinkedHashMap<>();
            clearRow();
            ((TextView) findViewById(R.id.stadium_zonebtnview)).setText(label);
        });
    }

    public void doRow(View view) {
        pick(R.string.kSTRING_STADIUM_SELECT_ROW, mRows, label -> {
            ConcertJsonParser.RowData row = mRows.get(label);
            mChoice.setRow(label);
            mChoice.setRowIndex(row.index);
            try {
                // Seats come from the chosen row's array, keyed by seat label. On failure, the
                // seat picker opens nothing.
                mSeats = mParser.concertSectionSeatParser(row.jsonArray).seatData;
            } catch (JSONException e) {
                mSeats = new LinkedHashMap<>();
            }
            clearSeat();
            ((TextView) findViewById(R.id.stadium_rowbtnview)).setText(label);
        });
    }

    public void doSeat(View view) {
        pick(R.string.kSTRING_STADIUM_SELECT_SEAT, mSeats, label -> {
            ConcertJsonParser.SeatData seat = mSeats.get(label);
            mChoice.setSeat(label);
            mChoice.setSeatIndex(seat.index);
            // The seat's control data is what doDone checks before handing the choice on.
            mChoice.setControlData(seat.data);
            ((TextView) findViewById(R.id.stadium_seatbtnview)).setText(label);
        });
    }

    /** A new zone clears the row and the seat picked under the earlier one. */
    private void clearRow() {
        mChoice.setRow("");
        // The index falls back to 0, the same as a fresh choice.
        mChoice.setRowIndex(0);
        ((TextView) findViewById(R.id.stadium_rowbtnview)).setText("");
        clearSeat();
    }

    /** A new zone or row clears the seat picked before, with its control data. */
    private void clearSeat() {
        mChoice.setSeat("");
        mChoice.setSeatIndex(0);
        // Emptying the control data here makes doDone refuse a half-made choice after a zone or
        // row change.
        mChoice.setControlData("");
        ((TextView) findViewById(R.id.stadium_seatbtnview)).setText("");
    }

    /** With a date and a seat chosen, the choice goes to the light stick through PlaceConfirmActivity. */
    public void doDone(View view) {
        // Zone and row are not checked on their own: control data is only set by a seat pick,
        // which needs a row, which in turn needs a zone.
        if (mChoice.getDate().isEmpty() || mChoice.getControlData().isEmpty()) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_STADIUM_CHECK), this);
            return;
        }
        // The choice is stored in GeneralHelper, not passed in the Intent.
        GeneralHelper.getInstance(this).setConcertAllData(mChoice);
        startActivityForResult(new Intent(this, PlaceConfirmActivity.class), REQUEST_PLACE_CONFIRM);
    }

    public void doBack(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed result closes this screen with OK as well, passing the result to whatever
        // opened it. Any other result keeps the screen open with its choice intact.
        if (requestCode == REQUEST_PLACE_CONFIRM && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
