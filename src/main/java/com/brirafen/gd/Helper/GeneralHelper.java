/*
 * Central store for app settings and session state. Each typed getter and setter reads or writes
 * one key of a private SharedPreferences file, and writes go through apply(), so a read right
 * after a write in the same process already sees the new value. Alongside it sit the in-memory
 * seat selection, built up by the setConcert… calls, and stateless helpers for ticket date checks,
 * battery percentages, permission and network checks, and finding bundled asset files by index. A
 * caller must obtain the instance once with a non-null context before getInstance(null) returns
 * anything but null.
 */
package com.brirafen.gd.Helper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.Skin.SkinImage;
import com.brirafen.gd.Stadium.StadiumActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide settings and shared state. One instance per process: it keeps the first non-null
 * (application) context, so getInstance(null) returns the existing instance. Settings are kept in
 * SharedPreferences; the connected model, the battery check type and the concert selection live
 * in memory only.
 */
public class GeneralHelper {

    /**
     * Records which flow asked for the battery level; it starts as BatteryCheckType_Protocol and
     * is kept only in memory.
     */
    public enum BatteryCheckType {
        BatteryCheckType_Protocol, BatteryCheckType_Menu, BatteryCheckType_Menu_Place, BatteryCheckType_Menu_Firmware
    }

    /**
     * Each constant carries a string key; the no-argument valueOf() does not clash with the static
     * Enum.valueOf(String), which still maps a constant name such as LIGHT_STICK_1010, not "1010",
     * back to the constant.
     */
    public enum DeviceModelName {
        LIGHT_STICK_1010("1010"), LIGHT_STICK_1020("1020"), LIGHT_STICK_NORDIC("Nordic");

        private final String model;

        DeviceModelName(String model) {
            this.model = model;
        }

        /** The model key of the control-format table (ServerSettingParser.getProductSetting). */
        public String valueOf() {
            return model;
        }
    }

    /**
     * Name of the private preferences file; every stored value, including the pin pair, lives
     * under it.
     */
    private static final String PREFS_NAME = "general_helper";
    /**
     * The pin keys are constants because resetAppWithoutPincode writes them back after clearing;
     * every other key is a literal repeated in its getter and setter, and the two must match
     * exactly.
     */
    private static final String KEY_PIN1 = "pin1";
    private static final String KEY_PIN2 = "pin2";

    /**
     * Created lazily inside the synchronized getInstance, which is the only place it is assigned.
     */
    private static GeneralHelper sInstance;

    /**
     * Holds the application context when one exists, so this long-lived object does not keep an
     * activity alive.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * Public, unsynchronized fields shared by every holder of the instance; connectedModelName
     * stays null until some caller sets it.
     */
    public BatteryCheckType batteryCheckType = BatteryCheckType.BatteryCheckType_Protocol;
    public DeviceModelName connectedModelName;

    /**
     * In memory only, so the seat selection is lost when the process ends; resetAppWithoutPincode
     * replaces it with an empty object.
     */
    private StadiumActivity.ConcertAllData mConcertAllData = new StadiumActivity.ConcertAllData();

    private GeneralHelper(Context context) {
        // Falls back to the given context when getApplicationContext() yields null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two instances; a null
     * context before creation returns null instead of throwing, and a context passed after
     * creation is ignored.
     */
    public static synchronized GeneralHelper getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new GeneralHelper(context);
        }
        return sInstance;
    }

    /**
     * Same as getInstance, including its null result when no instance exists yet and context is
     * null.
     */
    public static GeneralHelper from(Context context) {
        return getInstance(context);
    }

    private String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    private void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk asynchronously without
        // reporting failure; every setter here goes through it or calls apply() directly.
        mPrefs.edit().putString(key, value).apply();
    }

    private int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    private void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    //===================================
    // Skin
    //===================================
    public int getCurrentSkinIdx() { return getInt("currentSkinIdx", -1); }
    /**
     * getCurrentSkinIdx returns -1 until an index is stored; any int is accepted without range
     * checks.
     */
    public void setCurrentSkinIdx(int idx) { putInt("currentSkinIdx", idx); }

    public boolean getChangeSkin() { return mPrefs.getBoolean("changeSkin", false); }
    public void setChangeSkin(boolean change) { mPrefs.edit().putBoolean("changeSkin", change).apply(); }

    /**
     * Declared as the boxed Boolean but fed by getBoolean's primitive, so it autoboxes and never
     * returns null.
     */
    public Boolean getMemberSkinDownload() { return mPrefs.getBoolean("memberSkinDownload", false); }
    public void setMemberSkinDownload(boolean downloaded) { mPrefs.edit().putBoolean("memberSkinDownload", downloaded).apply(); }

    /**
     * Server and local versions are stored as separate keys of plain strings, both "" until first
     * set; no comparison happens in this class.
     */
    public String getMemberSkinServerVersion() { return getString("memberSkinServerVersion", ""); }
    public void setMemberSkinServerVersion(String version) { putString("memberSkinServerVersion", version); }

    public String getMemberSkinLocalVersion() { return getString("memberSkinLocalVersion", ""); }
    public void setMemberSkinLocalVersion(String version) { putString("memberSkinLocalVersion", version); }

    /**
     * These hold path strings and return "" when nothing was stored.
     */
    public String getMainSkinDownload() { return getString("mainSkinDownload", ""); }
    public void setMainSkinDownload(String path) { putString("mainSkinDownload", path); }

    public String getVideoSkinDownload() { return getString("videoSkinDownload", ""); }
    public void setVideoSkinDownload(String path) { putString("videoSkinDownload", path); }

    public void setMainSkinVersion(String version) { putString("mainSkinVersion", version); }

    //===================================
    // Firmware
    //===================================
    public String getDeviceFirmwareVersion() { return getString("deviceFirmwareVersion", "0.0"); }
    /**
     * Firmware versions default to the text "0.0", not an empty string, until a real version is
     * saved.
     */
    public void setDeviceFirmwareVersion(String version) { putString("deviceFirmwareVersion", version); }

    public String getFirmwareV1() { return getString("firmwareV1", "0.0"); }
    public void setFirmwareV1(String version) { putString("firmwareV1", version); }

    public String getFirmwareV2() { return getString("firmwareV2", "0.0"); }
    public void setFirmwareV2(String version) { putString("firmwareV2", version); }

    public String getFirmwareBandV1() { return getString("firmwareBandV1", "0.0"); }
    public void setFirmwareBandV1(String version) { putString("firmwareBandV1", version); }

    //===================================
    // Servers
    //===================================
    public String getKPOPGroupName() { return getString("kpopGroupName", Constants.KPOP_GROUP_NAME); }
    /**
     * Falls back to Constants.KPOP_GROUP_NAME until a name is stored.
     */
    public void setKPOPGroupName(String name) { putString("kpopGroupName", name); }

    /**
     * Server addresses default to null, not "", so a caller must check for null before building a
     * request from them.
     */
    public String getFrontServerUrl() { return getString("frontServerUrl", null); }
    public void setFrontServerUrl(String url) { putString("frontServerUrl", url); }

    public String getMainServerUrl() { return getString("mainServerUrl", null); }
    public void setMainServerUrl(String url) { putString("mainServerUrl", url); }

    public String getSelectConcertStadiumName() { return getString("selectConcertStadiumName", null); }
    public void setSelectConcertStadiumName(String name) { putString("selectConcertStadiumName", name); }

    /**
     * Getter and setter names differ, but both use the key selectConcertStadiumServerAddr.
     */
    public String getConcertConcertStadiumServerAddr() { return getString("selectConcertStadiumServerAddr", null); }
    public void setSelectConcertStadiumServerAddr(String addr) { putString("selectConcertStadiumServerAddr", addr); }

    public boolean getUseTestServerSetting() { return mPrefs.getBoolean("useTestServer", false); }
    public void setUseTestServerSetting(boolean use) { mPrefs.edit().putBoolean("useTestServer", use).apply(); }

    //===================================
    // Device
    //===================================
    public String getLastDevice() { return getString("lastDevice", null); }
    /**
     * Stores the address string as given; the null default means none has been remembered.
     */
    public void setLastDevice(String address) { putString("lastDevice", address); }

    public String getTempDevice() { return getString("tempDevice", null); }
    public void setTempDevice(String address) { putString("tempDevice", address); }

    /**
     * Pins default to 0 when none was stored, and they survive resetAppWithoutPincode.
     */
    public int getPin1() { return getInt(KEY_PIN1, 0); }
    public void setPin1(int pin) { putInt(KEY_PIN1, pin); }

    public int getPin2() { return getInt(KEY_PIN2, 0); }
    public void setPin2(int pin) { putInt(KEY_PIN2, pin); }

    public String getLastAppVersionCheck() { return getString("lastAppVersionCheck", null); }
    public void setLastAppVersionCheck(String version) { putString("lastAppVersionCheck", version); }

    //===================================
    // App settings from the server
    //===================================
    public int getUseLightControl() { return getInt("useLightControl", 0); }
    /**
     * Server flags are stored and returned as raw ints defaulting to 0; only activationCheck is
     * turned into a boolean on read.
     */
    public void setUseLightControl(int use) { putInt("useLightControl", use); }

    public int getAppUseQRcode() { return getInt("appUseQRcode", 0); }
    public void setAppUseQRcode(int use) { putInt("appUseQRcode", use); }

    public int getAppUseFirmwareInit() { return getInt("appUseFirmwareInit", 0); }
    public void setAppUseFirmwareInit(int use) { putInt("appUseFirmwareInit", use); }

    public int getAppUseInAppUpdateUpdate() { return getInt("appUseInAppUpdate", 0); }
    public void setAppUseInAppUpdate(int use) { putInt("appUseInAppUpdate", use); }

    public int getTestAreaNumber() { return getInt("testAreaNumber", 0); }
    public void setTestAreaNumber(int number) { putInt("testAreaNumber", number); }

    public int getFirmwareCheck() { return getInt("firmwareCheck", 0); }
    public void setFirmwareCheck(int check) { putInt("firmwareCheck", check); }

    public int getFrequencyCheck() { return getInt("frequencyCheck", 0); }
    public void setFrequencyCheck(int check) { putInt("frequencyCheck", check); }

    /**
     * True only for exactly 1; any other stored value, such as 2 or -1, reads as false.
     */
    public boolean getActivationCheck() { return getInt("activationCheck", 0) == 1; }
    /**
     * The setter takes the raw int that getActivationCheck later compares with 1.
     */
    public void setActivationCheckServerSetting(int check) { putInt("activationCheck", check); }

    public int getActivationDeviceSetting() { return getInt("activationDeviceSetting", 0); }
    public void setActivationDeviceSetting(int value) { putInt("activationDeviceSetting", value); }

    public void setConcertNumber(int number) { putInt("concertNumber", number); }

    public String getYoutubeUrl() { return getString("youtubeUrl", ""); }
    public void setYoutubeUrl(String url) { putString("youtubeUrl", url); }

    public void setGoogleStoreUrl(String url) { putString("googleStoreUrl", url); }

    public String getPrivacyUrl() { return getString("privacyUrl", ""); }
    public void setPrivacyUrl(String url) { putString("privacyUrl", url); }

    public String getOpenSourceListUrl() { return getString("openSourceListUrl", ""); }
    public void setOpenSourceListUrl(String url) { putString("openSourceListUrl", url); }

    public String getPermissionGuideUrl() { return getString("permissionGuideUrl", ""); }
    public void setPermissionGuideUrl(String url) { putString("permissionGuideUrl", url); }

    public int getAppUsePoster() { return getInt("appUsePoster", 0); }
    public void setAppUsePoster(int use) { putInt("appUsePoster", use); }

    public String getPosterServerVersion() { return getString("posterServerVersion", ""); }
    public void setPosterServerVersion(String version) { putString("posterServerVersion", version); }

    public String getPosterLocalVersion() { return getString("posterLocalVersion", ""); }
    public void setPosterLocalVersion(String version) { putString("posterLocalVersion", version); }

    public String getServerPermissionGuideVersion() { return getString("serverPermissionGuideVersion", ""); }
    public void setServerPermissionGuideVersion(String version) { putString("serverPermissionGuideVersion", version); }

    public String getLocalPermissionGuideVersion() { return getString("localPermissionGuideVersion", ""); }
    public void setLocalPermissionGuideVersion(String version) { putString("localPermissionGuideVersion", version); }

    public int getAgreeLocalPermissionGuide() { return getInt("agreeLocalPermissionGuide", 0); }
    public void setAgreeLocalPermissionGuide(int agree) { putInt("agreeLocalPermissionGuide", agree); }

    public String getSeatFileVersion() { return getString("seatFileVersion", null); }
    public void setSeatFileVersion(String version) { putString("seatFileVersion", version); }

    public String getAniFileVersion() { return getString("aniFileVersion", null); }
    public void setAniFileVersion(String version) { putString("aniFileVersion", version); }

    //===================================
    // Concert, seat and control data
    //===================================
    public String controlStringDeviceSetting() { return getString("controlStringDeviceSetting", ""); }
    /**
     * Stores the control string verbatim; controlStringDeviceSetting returns "" until then.
     */
    public void saveControlStringDeviceSetting(String data) { putString("controlStringDeviceSetting", data); }

    /**
     * Returns the live field rather than a copy, so the caller's changes show up in later
     * getConcert… calls.
     */
    public StadiumActivity.ConcertAllData getConcertAllData() { return mConcertAllData; }
    /**
     * Replaces the shared reference; if it is null, getConcertName and every setConcert… call
     * throw NullPointerException.
     */
    public void setConcertAllData(StadiumActivity.ConcertAllData data) { mConcertAllData = data; }

    /** The selection the Place screens continue with: the one set by setConcertAllData and setConcert…. */
    public StadiumActivity.ConcertAllData getConcertAllDataExtra() { return mConcertAllData; }

    /**
     * Reads from whichever ConcertAllData is current at the moment of the call.
     */
    public String getConcertName() { return mConcertAllData.getName(); }

    /**
     * These setters change the current object in place, so they act on whatever setConcertAllData
     * last installed, and earlier holders of that object see the change too.
     */
    public void setConcertDate(String date) { mConcertAllData.setDate(date); }
    public void setConcertDateIndex(int index) { mConcertAllData.setDateIndex(index); }
    public void setConcertZone(String zone) { mConcertAllData.setZone(zone); }
    public void setConcertZoneIndex(int index) { mConcertAllData.setZoneIndex(index); }
    public void setConcertRow(String row) { mConcertAllData.setRow(row); }
    public void setConcertRowIndex(int index) { mConcertAllData.setRowIndex(index); }
    public void setConcertSeat(String seat) { mConcertAllData.setSeat(seat); }
    public void setConcertSeatIndex(int index) { mConcertAllData.setSeatIndex(index); }
    public void setConcertControlData(String data) { mConcertAllData.setControlData(data); }

    /**
     * A ticket code starts with its concert date as yyyyMMdd. It is accepted when that date is a
     * real date and not already past.
     */
    public boolean checkPlaceInfoDate(String barcode) {
        // Fewer than eight characters cannot hold the date, and substring(0, 8) would throw.
        if (barcode == null || barcode.length() < 8) {
            return false;
        }
        // A fresh formatter per call, because SimpleDateFormat is not thread-safe; Locale.US keeps
        // parsing and formatting in ASCII digits.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing rejects impossible values such as month 13 or day 30 of February instead
        // of rolling them over into a later month.
        format.setLenient(false);
        try {
            // Only the first eight characters are parsed; the rest of the code does not affect the
            // result.
            Date date = format.parse(barcode.substring(0, 8));
            // Today is formatted and parsed again to drop the time of day, so a code dated today
            // equals midnight today and passes, while one dated yesterday is before it and fails.
            return !date.before(format.parse(format.format(new Date())));
        } catch (ParseException e) {
            // Non-digits or an invalid calendar date end here as rejected.
            return false;
        }
    }

    /** Clears every stored setting but the pin pair that binds the light stick to this phone. */
    public void resetAppWithoutPincode() {
        // The pins must be read first: an Editor applies clear() before its puts whatever the call
        // order, so they are written back into the emptied file.
        int pin1 = getPin1();
        int pin2 = getPin2();
        mPrefs.edit().clear().putInt(KEY_PIN1, pin1).putInt(KEY_PIN2, pin2).apply();
        // Also drops the in-memory selection; the public fields batteryCheckType and
        // connectedModelName keep their values.
        mConcertAllData = new StadiumActivity.ConcertAllData();
    }

    //===================================
    // Battery: the raw byte 3 of the battery reply
    //===================================
    /** 1010/1020 sticks report the charge on a 0-255 scale. */
    public int getPercentValue(int raw) {
        // Out-of-range input is clamped first; for example raw 128 gives 128 × 100 / 255 = 50.2,
        // rounded to 50, and 300 is treated as 255, giving 100.
        int clamped = Math.max(0, Math.min(255, raw));
        return Math.round(clamped * 100f / 255f);
    }

    /** Nordic band sticks report the charge in percent already. */
    public int getNordicPercentValue(int raw) {
        // Only clamped, for example raw 120 reads as 100 and -5 as 0.
        return Math.max(0, Math.min(100, raw));
    }

    //===================================
    // System
    //===================================
    public String getLanguage() {
        // The default locale's language code; the fallback covers an empty code.
        String language = Locale.getDefault().getLanguage();
        return language == null || language.isEmpty() ? "en" : language;
    }

    /**
     * Returns a PackageManager constant rather than a boolean; both fine and coarse location must
     * be granted.
     */
    public int hasLocationPermissions(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return PackageManager.PERMISSION_GRANTED;
        }
        return PackageManager.PERMISSION_DENIED;
    }

    public int hasAppPermissions(Context context) {
        // From API 31 (S), Bluetooth scanning, connecting and advertising are separate runtime
        // permissions; below it, the install-time BLUETOOTH and BLUETOOTH_ADMIN are checked
        // instead.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Stops at the first permission not granted; PERMISSION_GRANTED is returned only when
        // every listed one is granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only for a connected Wi-Fi or mobile network; any other network type, or no active
     * network, gives false.
     */
    public boolean getWhatKindOfNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * The bundled file of assets/&lt;folder&gt;/ whose name, without its extension, is idx; null when
     * there is none.
     */
    public SkinImage getAssetFolderFile(String folder, int idx) {
        try {
            // list() returns entry names, not paths; the loop matches against names only.
            String[] files = mContext.getAssets().list(folder);
            if (files != null) {
                for (String file : files) {
                    // Cuts at the first dot, so "3.png" and "3.a.png" both reduce to "3", and a
                    // name without a dot is compared whole.
                    int dot = file.indexOf('.');
                    // The comparison is exact text, so "03.png" does not match idx 3, and the
                    // first matching entry in list order wins.
                    if ((dot < 0 ? file : file.substring(0, dot)).equals(String.valueOf(idx))) {
                        SkinImage image = new SkinImage();
                        image.fileIdx = idx;
                        image.fileName = file;
                        // A path relative to the assets root, the form AssetManager.open expects.
                        image.filePath = folder + "/" + file;
                        return image;
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure is logged and ends as a null result, the same as no match.
            e.printStackTrace();
        }
        return null;
    }
}
