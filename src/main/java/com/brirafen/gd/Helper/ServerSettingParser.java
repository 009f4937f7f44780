package com.brirafen.gd.Helper;

import android.content.Context;
import android.util.Log;

import com.brirafen.gd.gaiaotau.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The light-stick control and UI format table, per group:
 * {"GD": {"search_names": [...], "ui_format": {"progress_tint_color": "#..."},
 *         "products": {"1010": {"control_format": "0#14#14#10#4#0"}, ...}}}.
 * It comes from the server's app setting (lightStickControlFormat), or from assets/setting/app_setting.json.
 */
public class ServerSettingParser {

    private static final String TAG = "ServerSettingParser";

    private static ServerSettingParser sInstance;

    private JSONObject mSetting = new JSONObject();

    public static void init(Context context) {
        getInstance().setServerSetting(Utils.loadSettingFromAsset(context));
    }

    public static synchronized ServerSettingParser getInstance() {
        if (sInstance == null) {
            sInstance = new ServerSettingParser();
        }
        return sInstance;
    }

    public void setServerSetting(String json) {
        try {
            mSetting = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "setting not readable: " + e);
        }
    }

    /** The settings of one model of a group ("control_format"), or null when there are none. */
    public HashMap<String, Object> getProductSetting(String group, String model) {
        JSONObject products = section(group, "products");
        return products == null ? null : toMap(products.optJSONObject(model));
    }

    /** The UI settings of a group ("progress_tint_color"), or null when there are none. */
    public HashMap<String, Object> getUIFormat(String group) {
        return toMap(section(group, "ui_format"));
    }

    /** The advertised names of the group's light sticks, or null when the group has none set. */
    public ArrayList<String> getSearchNames(String group) {
        JSONObject groupSetting = mSetting.optJSONObject(group);
        JSONArray names = groupSetting == null ? null : groupSetting.optJSONArray("search_names");
        if (names == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            list.add(names.optString(i));
        }
        return list;
    }

    /**
     * The seat's control data in the order the light stick stores it: as the seat file gives it, or
     * from the last value to the first for sticks whose format is inverted. Field 33 takes the
     * chosen date's index, which MainActivity reads back from the stick to check the seat.
     */
    public String[] orderingControlData(String[] data, byte dateIndex, boolean inverted) {
        String[] ordered = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            ordered[i] = inverted ? data[data.length - 1 - i] : data[i];
        }
        if (ordered.length > 33) {
            ordered[33] = String.valueOf(dateIndex);
        }
        return ordered;
    }

    private JSONObject section(String group, String name) {
        JSONObject groupSetting = mSetting.optJSONObject(group);
        return groupSetting == null ? null : groupSetting.optJSONObject(name);
    }

    private static HashMap<String, Object> toMap(JSONObject object) {
        if (object == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.opt(key));
        }
        return map;
    }
}
