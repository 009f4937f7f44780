/*
 * Reads a concert's JSON into small holder objects: the concert entry itself, its default info,
 * its dates and its seating map of sections, rows and seats. Apart from parse and
 * concertDefaultInfoParser, the readers take the object that carries a "seatJson" key, not the
 * seatJson object that parse stores. Each ZoneData keeps its raw "rows" array and each RowData its
 * raw "seats" array, which are the arrays concertSectionRowParser and concertSectionSeatParser
 * read, so the seating map is walked one level per call. The seat lookups by number instead walk
 * sections, rows and seats directly from the top. The static data classes are Parcelable, so they
 * can be written to and read back from a Parcel.
 */
package com.brirafen.gd.Place;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConcertJsonParser {

    private final static String TAG = "StadiumActivity";

    /**
     * Returns null only for a null item; a missing key or wrong type makes getBoolean, getString
     * or getJSONObject throw JSONException. The "version" value is stored as id.
     */
    public ConcertInfoData parse(JSONObject item) throws JSONException {

        if(item == null) {
            return null;
        }

        ConcertInfoData itemObj = new ConcertInfoData();

        itemObj.deployed = item.getBoolean( "deployed" );
        itemObj.id = item.getString( "version" );
        itemObj.name = item.getString( "name" );
        // Keeps the inner "seatJson" object; the other readers here expect the outer item instead.
        itemObj.jsonObject = item.getJSONObject("seatJson");

        return itemObj;
    }

    public ConcertDefaultInfoData concertDefaultInfoParser(JSONObject jsonObject) throws JSONException {

        if (jsonObject == null) {
            return null;
        }

        ConcertDefaultInfoData concertDefaultInfoData = new ConcertDefaultInfoData();

        // Reads from the nested "concert" object; all three fields are read as strings.
        JSONObject concertObj = jsonObject.getJSONObject("concert");

        concertDefaultInfoData.index        = concertObj.getString("index");
        concertDefaultInfoData.label        = concertObj.getString("label");
        concertDefaultInfoData.extDefault   = concertObj.getString("ext_default");
        return concertDefaultInfoData;
    }

    public ConcertDateData getDate(JSONObject jsonObject) throws JSONException {

        if (jsonObject == null) {
            return null;
        }

        ConcertDateData concertDataInfo = new ConcertDateData();

        // Builds label to index in array order. A repeated label keeps its first position but
        // takes the later index, so [{"label":"A","index":1},{"label":"A","index":2}] gives A=2.
        JSONArray jsArr = jsonObject.getJSONObject("seatJson").getJSONArray("date");

        if ( jsArr != null ) {
            for (int i=0;i < jsArr.length(); i++) {
                JSONObject jItem = jsArr.getJSONObject(i);
                concertDataInfo.date.put(jItem.getString("label"), jItem.getInt("index"));
            }
        }

        return concertDataInfo;
    }

    public String getConcertNum(JSONObject jsonObject) throws JSONException  {

        if (jsonObject == null) {
            return null;
        }

        JSONObject seatJsonObject = jsonObject.getJSONObject("seatJson");

        if (seatJsonObject != null) {
            // concertNum is read as a string; a missing key throws JSONException.
            return seatJsonObject.getString("concertNum");
        }

        return "0";
    }

    public Boolean getZoneControl(JSONObject jsonObject) throws JSONException  {

        if (jsonObject == null) {
            return null;
        }

        JSONObject seatJsonObject = jsonObject.getJSONObject("seatJson");

        if (seatJsonObject != null) {
            // zoneControl is read as a string and mapped to a Boolean by convertBool.
            return convertBool(seatJsonObject.getString("zoneControl"));
        }

        return false;
    }

    /**
     * Only the exact string "1" yields true; "0", "true" or "" all give false.
     */
    private Boolean convertBool(String value) {

        if (value.equals("1")) {
            return true;
        }

        return false;
    }

    /**
     * Fills two maps from "sections", label to ZoneData and index back to label, both in array
     * order, so a caller can go from a zone number to its label and then to its data.
     * ZoneData.label stays "" here; the label exists only as the map key. With duplicate labels
     * the later section replaces the earlier one in zoneIndex, while zoneKeyMap keeps both indexes
     * pointing at that label.
     */
    public SectionZoneData concertSectionZoneParser(JSONObject jsonObject) throws JSONException {

        if (jsonObject == null) {
            return null;
        }

        SectionZoneData sectionZoneData = new SectionZoneData();

        JSONObject tempJsonObject = jsonObject.getJSONObject("seatJson");
        JSONArray jsArr = tempJsonObject.getJSONArray("sections");

        if ( jsArr != null ) {
            for (int i=0;i < jsArr.length(); i++) {
                JSONObject jItem = jsArr.getJSONObject(i);
                ConcertJsonParser.ZoneData zoneData = new ConcertJsonParser.ZoneData();
                zoneData.index 			= jItem.getInt("index");
                zoneData.jsonArray      = jItem.getJSONArray("rows");
                zoneData.defaultData    = jItem.getString("default");
                sectionZoneData.zoneIndex.put(jItem.getString("label"), zoneData);
                sectionZoneData.zoneKeyMap.put(jItem.getInt("index"), jItem.getString("label"));
            }
        }

        return sectionZoneData;
    }

    /**
     * Same two-map layout as concertSectionZoneParser, one level down, keeping each row's "seats"
     * array for concertSectionSeatParser. A row without "label" or "index" throws JSONException,
     * and nothing parsed before it is returned.
     */
    public SectionRowData concertSectionRowParser(JSONArray jsonArray) throws JSONException {

        if (jsonArray == null) {
            return null;
        }

        SectionRowData sectionRowData = new SectionRowData();

        for (int i=0;i < jsonArray.length(); i++) {
            JSONObject jItem = jsonArray.getJSONObject(i);
            ConcertJsonParser.RowData rowData = new ConcertJsonParser.RowData();
            rowData.index 			= jItem.getInt("index");
            rowData.jsonArray       = jItem.getJSONArray("seats");
            sectionRowData.rowIndex.put(jItem.getString("label"), rowData);
            sectionRowData.rowKeyMap.put(jItem.getInt("index"), jItem.getString("label"));

            Log.d(TAG, "label = " + jItem.getString("label"));
            Log.d(TAG, "index = " + rowData.index);
        }

        return sectionRowData;
    }

    /**
     * Same layout for seats, storing each seat's "data" string; extMap is left empty by this
     * parser.
     */
    public SectionSeatData concertSectionSeatParser(JSONArray jsonArray) throws JSONException {

        if (jsonArray == null) {
            return null;
        }

        SectionSeatData sectionSeatData = new SectionSeatData();

        for (int i=0;i < jsonArray.length(); i++) {
            JSONObject jItem = jsonArray.getJSONObject(i);
            ConcertJsonParser.SeatData seatData = new ConcertJsonParser.SeatData();
            seatData.index 			= jItem.getInt("index");
            seatData.data           = jItem.getString("data");

            sectionSeatData.seatData.put(jItem.getString("label"), seatData);
            sectionSeatData.seatKeyMap.put(jItem.getInt("index"), jItem.getString("label"));

            Log.d(TAG, "label = " + jItem.getString("label"));
            Log.d(TAG, "index = " + seatData.index);
            Log.d(TAG, "data = " + seatData.data);
        }

        return sectionSeatData;
    }

    /**
     * zone, row and seat are 1-based array positions, not the "index" values: zone 2, row 1, seat
     * 3 reads sections[1].rows[0].seats[2].data. A position of 0 or past the end makes the lookup
     * throw JSONException, which is caught and turned into null.
     */
    public String concertSeatControlParser(JSONObject jsonObject, int zone, int row, int seat) {

        try {
            JSONObject controlObj = jsonObject.getJSONObject("seatJson");
            JSONArray sections = controlObj.getJSONArray("sections");
            JSONObject zoneObj = sections.getJSONObject(zone-1);
            JSONArray rows = zoneObj.getJSONArray("rows");
            JSONObject rowObj  = rows.getJSONObject(row-1);
            JSONArray seats = rowObj.getJSONArray("seats");
            JSONObject seatObj = seats.getJSONObject(seat-1);

            return  seatObj.getString("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same walk as concertSeatControlParser, but joins the three labels with single spaces, so
     * labels "A", "3" and "12" give "A 3 12"; any failed lookup returns null.
     */
    public String concertSeatStringParser(JSONObject jsonObject, int zone, int row, int seat) {

        try {

            String zoneLabel;
            String rowLabel;
            String seatLabel;

            JSONObject controlObj = jsonObject.getJSONObject("seatJson");
            JSONArray sections = controlObj.getJSONArray("sections");
            JSONObject zoneObj = sections.getJSONObject(zone-1);
            zoneLabel = zoneObj.getString("label");
            JSONArray rows = zoneObj.getJSONArray("rows");
            JSONObject rowObj  = rows.getJSONObject(row-1);
            rowLabel = rowObj.getString("label");
            JSONArray seats = rowObj.getJSONArray("seats");
            JSONObject seatObj = seats.getJSONObject(seat-1);
            seatLabel = seatObj.getString("label");

            return String.format("%s %s %s", zoneLabel, rowLabel, seatLabel);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The holder classes without static are inner classes, so they can be created only through a
     * ConcertJsonParser instance, as its methods do.
     */
    public class ConcertInfoData {
        public String id;
        public String name;
        public boolean deployed;
        public JSONObject jsonObject;

        public ConcertInfoData() {
            id = "";
            name = "";
            deployed = false;
            jsonObject = null;
        }
    }

    public class ConcertDefaultInfoData {
        public String index;
        public String label;
        public String extDefault;

        public ConcertDefaultInfoData() {
            index = "";
            label = "";
            extDefault = "";
        }
    }

    public class ConcertDateData {
        public LinkedHashMap<String, Integer> date;

        public ConcertDateData() {
            date = new LinkedHashMap<>();
        }
    }

    public class SectionZoneData {
        public LinkedHashMap<String, ConcertJsonParser.ZoneData> zoneIndex;
        public LinkedHashMap<Integer, String> zoneKeyMap;

        public SectionZoneData() {
            zoneIndex = new LinkedHashMap<>();
            zoneKeyMap = new LinkedHashMap<>();
        }
    }

    /**
     * The Parcel constructor must read fields in the order writeToParcel writes them: index,
     * label, defaultData. jsonArray is not written, so a ZoneData read from a Parcel has it null.
     */
    public static class ZoneData implements Parcelable {
        public int index;
        public String label;
        public JSONArray jsonArray;
        public String defaultData;

        public ZoneData(){
            index = 0;
            label = "";
            jsonArray = null;
            defaultData = "";
        }

        protected ZoneData(Parcel in) {
            index       = in.readInt();
            label       = in.readString();
            defaultData = in.readString();
        }

        public static final Creator<ZoneData> CREATOR = new Creator<ZoneData>() {
            @Override
            public ZoneData createFromParcel(Parcel in) {
                return new ZoneData(in);
            }

            @Override
            public ZoneData[] newArray(int size) {
                return new ZoneData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(label);
            dest.writeString(defaultData);
        }
    }

    public class SectionRowData {
        public LinkedHashMap<String, ConcertJsonParser.RowData> rowIndex;
        public LinkedHashMap<Integer, String> rowKeyMap;

        public SectionRowData() {
            rowIndex = new LinkedHashMap<>();
            rowKeyMap = new LinkedHashMap<>();
        }
    }

    /**
     * Parcels only index and label; jsonArray is null after unparceling.
     */
    public static class RowData implements Parcelable {
        public int index = 0;
        public String label = "";
        public JSONArray jsonArray = null;

        public RowData(){ }

        protected RowData(Parcel in) {
            index       = in.readInt();
            label       = in.readString();
        }

        public static final Creator<RowData> CREATOR = new Creator<RowData>() {
            @Override
            public RowData createFromParcel(Parcel in) {
                return new RowData(in);
            }

            @Override
            public RowData[] newArray(int size) {
                return new RowData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(label);
        }
    }

    public class SectionSeatData {
        public LinkedHashMap<String, ConcertJsonParser.SeatData> seatData;
        public LinkedHashMap<Integer, String> seatKeyMap;

        public SectionSeatData() {
            seatData = new LinkedHashMap<>();
            seatKeyMap = new LinkedHashMap<>();
        }
    }

    public static class SeatData implements Parcelable {
        public int index;
        public String label;
        public String data;
        public HashMap<Integer, ConcertJsonParser.ExtData> extMap;

        public SeatData(){
            index = 0;
            label = "";
            data = "";
            // Declared as HashMap but created as a LinkedHashMap, so entries keep insertion order.
            extMap = new LinkedHashMap<>();
        }

        /**
         * The four reads follow writeToParcel's order; extMap is filled into a fresh LinkedHashMap
         * with ExtData's class loader to match the writeMap call.
         */
        protected SeatData(Parcel in) {
            index = in.readInt();
            label = in.readString();
            data = in.readString();
            extMap = new LinkedHashMap<>();
            in.readMap(extMap, ExtData.class.getClassLoader());
        }

        public static final Creator<SeatData> CREATOR = new Creator<SeatData>() {
            @Override
            public SeatData createFromParcel(Parcel in) {
                return new SeatData(in);
            }

            @Override
            public SeatData[] newArray(int size) {
                return new SeatData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(label);
            dest.writeString(data);
            dest.writeMap(extMap);
        }
    }

    /**
     * Its four fields are parceled in the order index, control_data, default_data, offset, and the
     * Parcel constructor reads them back in that same order.
     */
    public static class ExtData implements Parcelable, java.io.Serializable {
        public int index = 0;
        public String control_data = "";
        public String default_data = "";
        public int offset = 0;

        public ExtData(){ }

        protected ExtData(Parcel in) {
            index = in.readInt();
            control_data = in.readString();
            default_data = in.readString();
            offset = in.readInt();
        }

        public static final Creator<ExtData> CREATOR = new Creator<ExtData>() {
            @Override
            public ExtData createFromParcel(Parcel in) {
                return new ExtData(in);
            }

            @Override
            public ExtData[] newArray(int size) {
                return new ExtData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(control_data);
            dest.writeString(default_data);
            dest.writeInt(offset);
        }
    }

    /**
     * Parcels index then label; the Parcel constructor reads them back in that order.
     */
    public static class ConcertDate implements Parcelable {
        public int index;
        public String label;

        public ConcertDate(){
            index = 0;
            label = "";
        }

        protected ConcertDate(Parcel in) {
            index = in.readInt();
            label = in.readString();
        }

        public static final Parcelable.Creator<ConcertDate> CREATOR = new Parcelable.Creator<ConcertDate>() {
            @Override
            public ConcertDate createFromParcel(Parcel in) {
                return new ConcertDate(in);
            }

            @Override
            public ConcertDate[] newArray(int size) {
                return new ConcertDate[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(label);
        }
    }
}
