package com.brirafen.gd.Main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.ServerSettingParser;
import com.brirafen.gd.Permission.PermissionGuideActivity;
import com.brirafen.gd.R;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.gaiaotau.Utils;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: loads server settings, compares firmware and seat/animation file versions, and
 * starts downloads or firmware updates.
 */
public class MainActivity extends ModelActivity  implements CustomJavaScriptListener, TextEntryListener
{
    //new file check
    private String mNewSeatFileVersion;
    private String mNewAniFileVersion;
    Context mContext;

    private boolean fromMenu;
    private boolean isTwoSecond;
    private boolean isDownloadFail;
    private boolean isDownloadEnd;
    boolean isConnected;

    private String mFirmwareVersion;
    private WebView mWebView;
    private Handler mHandler;

    private DownloadConcertSeatsTask mDownloadConcertSeatsTask;
    private DownloadConcertAniTask mDownloadConcertAniTask;
    private UpdateCheckHandler mUpdateHandler;

    Toast mToast;
    private int USE_FIRMWARE_UPDATE = 0;
    Intent intent;

    /**
     * Carries the server's firmware name and path to mUpdateHandler as the message object.
     */
    private class FirmwareInfo
    {
        private String name;
        private String path;
    }

    Runnable mDownloadCheckRunnable;




    /**
     * Requires a connection; otherwise hides the progress view and alerts. The data is sent after
     * a 500 ms delay.
     */
    private void setControlDataZeroC9()
    {
        if (!isConnected)
        {
            LinearLayout downloadLayout = findViewById(R.id.downloadView);
            downloadLayout.setVisibility(View.GONE);

            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        LinearLayout downloadLayout = findViewById(R.id.downloadView);
        downloadLayout.setVisibility(View.VISIBLE);

        TextView textView = downloadLayout.findViewById(R.id.mTextView);
        textView.setText(R.string.kSTRING_WAIT_PLEASE);

        // The data is captured now; the delayed runnable sends this snapshot.
        final StadiumActivity.ConcertAllData data =   GeneralHelper.getInstance(this).getConcertAllData();
        // With no handler nothing is sent, though the wait text is already showing.
        if(mHandler!=null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mService.requestZeroC9(data);
                    Logger.d("MainActivity","data c9 > data send!");
                }
            },500);

    }



    public void doPlace()
    {
        // When not connected, dismissing the alert leads to the permission check.
        if (!isConnected)
        {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    checkPermission();
                }
            });
            return;
        }

        // fromMenu is set before either activation or seat checks run.
        fromMenu = true;
        if (GeneralHelper.getInstance(this).getActivationCheck())
        {
            checkActivation();
        }
        else
        {

            checkSeatAndControlInfo();
        }
    }

    public void doFirmware(View view)
    {
        updateFirmware();
    }

    public void checkVersion()
    {
        APIClient.firmwareVersion(new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    if (!response.isNull("version"))
                    {
                        String version = "";
                        if (GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010)
                        {
                            version = GeneralHelper.getInstance(MainActivity.this).getFirmwareV1();
                        }
                        else if (GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020)
                        {
                            version = GeneralHelper.getInstance(MainActivity.this).getFirmwareV2();
                        }
                        else if (GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC)
                        {
                            version = GeneralHelper.getInstance(MainActivity.this).getFirmwareBandV1();
                        }

                        // getString throws when name or path is missing, which lands in the catch
                        // and shows neither the update nor the alert.
                        String name = response.getString("name");
                        String path = response.getString("path");

                        mFirmwareVersion.trim();
                        version.trim();
                        // Any textual difference triggers an update, not only a newer server
                        // version; "1.1" and "1.10" count as different. A model outside the three
                        // listed leaves version as "".
                        if (!version.equals(mFirmwareVersion))
                        {
                            startFirmwareUpdate();
                        }
                        else
                        {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_RECENT), MainActivity.this);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            }
        });
    }

    /**
     * Fetches the firmware info again and passes it to mUpdateHandler as message 2. A null version
     * or a failed request does nothing.
     */
    public void startFirmwareUpdate()
    {
        APIClient.firmwareVersion(new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    if (!response.isNull("version"))
                    {
                        FirmwareInfo info = new FirmwareInfo();
                        info.name = response.getString("name");
                        info.path = response.getString("path");

                        Message msg = mUpdateHandler.obtainMessage();
                        msg.what = 2;
                        msg.obj = info;
                        mUpdateHandler.sendMessage(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {

            }
        });
    }

    /**
     * Like startFirmwareUpdate but uses the initialize endpoint, sends message 3, and alerts on
     * network failure.
     */
    public void FirmwareInitializeStart()
    {
        APIClient.firmwareInitializeVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try {
                    if(!response.isNull("version"))
                    {
                        FirmwareInfo info = new FirmwareInfo();
                        info.name = response.getString("name");
                        info.path = response.getString("path");

                        Message msg = mUpdateHandler.obtainMessage();
                        msg.what = 3;
                        msg.obj = info;
                        mUpdateHandler.sendMessage(msg);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            }
        });

    }

    /**
     * Shows the progress view, loads the app settings and starts a 2-second timer. isTwoSecond and
     * isDownloadEnd are reset before the timer is posted so values from an earlier run cannot
     * decide when this run hides the view.
     */
    public void downloadServerSetting()
    {
        LinearLayout downloadLayout = (LinearLayout)findViewById(R.id.downloadView);
        downloadLayout.setVisibility(View.VISIBLE);
        isTwoSecond = false;
        isDownloadEnd = false;

        if(mHandler!=null) mHandler.postDelayed(mDownloadCheckRunnable, 2000);

        APIClient.appSettingVersion(new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                try
                {
                    // Dots are stripped before parsing, so "1.0.2" becomes "102" and then 102.
                    String firmwareVersionV1s = response.getString("firmwareVersionV1").replace(".", "");
                    Integer firmwareVersionV1 = Integer.parseInt(firmwareVersionV1s);
                    String firmwareVersionV2s = response.getString("firmwareVersionV2").replace(".", "");
                    Integer firmwareVersionV2 = Integer.parseInt(firmwareVersionV2s);
                    // mFirmwareVersion must already hold the lightstick's version here; it is
                    // parsed the same way as the server values.
                    String firmwareInputVer = mFirmwareVersion.replace(".", "");
                    Integer firmwareInputVersion = Integer.parseInt(firmwareInputVer);

                    // Every setting is read with getString/getInt, which throw JSONException when
                    // a key is absent; one missing key jumps to the catch below and skips storing
                    // the rest, the poster check, hiding the progress view and the permission
                    // flow.
                    String seatFileVersion = response.getString("seatFileVersion");
                    mNewSeatFileVersion = seatFileVersion;

                    String aniFileVersion = response.getString("animationFileVersion");
                    mNewAniFileVersion = aniFileVersion;


                    int appUseQRcode = response.getInt("appUseQRcode");
                    int appUseClearCode = response.getInt("appUseLightControl");
                    int appUseInitialize = response.getInt("appUseFirmwareInit");

                    int minimumUpdate = response.getInt("minimumUpdate");
                    int nUsePoster = response.getInt("appUsePoster");
                    int seatMethodType = response.getInt("seatMethodType");
                    int testAreaNumber = response.getInt("testAreaNumber");
                    int activationcheck = response.getInt("activationCheck");
                    int firmwarecheck = response.getInt("firmwareCheck");
                    int frequencyCheck = response.getInt("frequencyCheck");


                    String posterVersion = response.getString("posterVersion");
                    String mainSkinVersion = response.getString("mainSkinVersion");
                    String memberSkinVersion = response.getString("memberSkinVersion");
                    String youtube_url = response.getString("youtubeUrl");
                    String google_store_url = response.getString("androidAppStoreUrl");

                    String privacy_url = response.getString("privacyUrl");
                    String permission_guide_url = response.getString("aosPermissionGuideUrl");
                    String open_source_url = response.getString("aosOpensourceUrl");
                    String permission_guide_version = response.getString("aosPermissionGuideVersion");



                    // LightStick Control Format
                    String lightStickControlFormat = response.getString("lightStickControlFormat");
                    // org.json returns the text "null" for a JSON null value, so that string and
                    // an empty one both fall back to the control format bundled in the assets.
                    if (lightStickControlFormat == null || "null".equals(lightStickControlFormat) || lightStickControlFormat.length() <= 0) {
                        lightStickControlFormat = Utils.loadSettingFromAsset(mContext);
                    }

                    ServerSettingParser.getInstance().setServerSetting(lightStickControlFormat);

                    // Later reads depend on these stores, e.g. getAppUsePoster just below and the
                    // per-model firmware versions used by checkVersion and
                    // doBackgroundVersionCheck.
                    GeneralHelper.getInstance(MainActivity.this).setAppUseQRcode(appUseQRcode);
                    GeneralHelper.getInstance(MainActivity.this).setUseLightControl(appUseClearCode);
                    GeneralHelper.getInstance(MainActivity.this).setAppUseFirmwareInit(appUseInitialize);
                    GeneralHelper.getInstance(MainActivity.this).setAppUseInAppUpdate(minimumUpdate);
                    GeneralHelper.getInstance(MainActivity.this).setTestAreaNumber(testAreaNumber);
                    GeneralHelper.getInstance(MainActivity.this).setFirmwareCheck(firmwarecheck);
                    GeneralHelper.getInstance(MainActivity.this).setFrequencyCheck(frequencyCheck);
                    GeneralHelper.getInstance(MainActivity.this).setActivationCheckServerSetting(activationcheck);


                    GeneralHelper.getInstance(MainActivity.this).setMainSkinVersion(mainSkinVersion);
                    GeneralHelper.getInstance(MainActivity.this).setMemberSkinServerVersion(memberSkinVersion);
                    GeneralHelper.getInstance(MainActivity.this).setYoutubeUrl(youtube_url);
                    GeneralHelper.getInstance(MainActivity.this).setGoogleStoreUrl(google_store_url);

                    GeneralHelper.getInstance(MainActivity.this).setPrivacyUrl(privacy_url);

                    GeneralHelper.getInstance(MainActivity.this).setAppUsePoster(nUsePoster);
                    GeneralHelper.getInstance(MainActivity.this).setPosterServerVersion(posterVersion);

                    GeneralHelper.getInstance(MainActivity.this).setPermissionGuideUrl(permission_guide_url);

                    GeneralHelper.getInstance(MainActivity.this).setOpenSourceListUrl(open_source_url);
                    GeneralHelper.getInstance(MainActivity.this).setServerPermissionGuideVersion(permission_guide_version);



                    // Firmware versions are stored as the raw dotted strings, not the dot-stripped
                    // numbers parsed above.
                    String firmwareVersionString = response.getString("firmwareVersionV1");
                    firmwareVersionString.trim();
                    GeneralHelper.getInstance(MainActivity.this).setFirmwareV1(firmwareVersionString);


                    firmwareVersionString = response.getString("firmwareVersionV2");
                    firmwareVersionString.trim();

                    GeneralHelper.getInstance(MainActivity.this).setFirmwareV2(firmwareVersionString);

                    firmwareVersionString = response.getString("firmwareBandVersionV1");
                    firmwareVersionString.trim();

                    GeneralHelper.getInstance(MainActivity.this).setFirmwareBandV1(firmwareVersionString);

                    // Poster check
                    if(GeneralHelper.getInstance(MainActivity.this).getAppUsePoster() == 1)
                    {
                        // 포스터가 보여지도록
                        RelativeLayout poster_layout = (RelativeLayout) findViewById(R.id.poster_layout);

                        poster_layout.setVisibility(View.VISIBLE);


                        String language = GeneralHelper.getInstance(mContext).getLanguage();
                        String posterUrl = APIClient.getPosterUrl() + "?lang=" + language;

                        mWebView.loadUrl(posterUrl);

                        Logger.d("MainActivity", "url : " + posterUrl);

                        // Poster details are fetched only when the server and local poster
                        // versions differ, ignoring case.
                        if(GeneralHelper.getInstance(MainActivity.this).getPosterServerVersion().equalsIgnoreCase(GeneralHelper.getInstance(MainActivity.this).getPosterLocalVersion()) == false)
                        {


                            APIClient.posterVersion(new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                    try
                                    {

                                        // Every field is read before the HTML is handled; a
                                        // missing one throws and skips both the file write and the
                                        // version update.
                                        String updated = response.getString("updated");
                                        String imagePath = response.getString("imagePath");
                                        String name = response.getString("name");
                                        String html = response.getString("html");
                                        String url = response.getString("url");
                                        boolean showType = response.getBoolean("showType");
                                        String version = response.getString("version");
                                        String title = response.getString("title");
                                        String subtitle = response.getString("subtitle");
                                        String startdate = response.getString("startdate");
                                        String enddate = response.getString("enddate");
                                        boolean testMode = response.getBoolean("testMode");
                                        String testStartDate = response.getString("testStartDate");
                                        String testEndDate = response.getString("testEndDate");

                                        // 여기에 html 처리 하기..
                                        try
                                        {
                                            String filePath = "file://" + mContext.getFilesDir().getPath();

                                            File file = new File(filePath, "playing.html");
                                            if(file.exists())
                                            {
                                                file.delete();
                                            }

                                            // Only a non-empty html string is written to
                                            // playing.html.
                                            if(html.length() > 0)
                                            {
                                                DownloadHelper.getInstance(MainActivity.this).writeFile(html.getBytes(), "playing.html");
                                            }


                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                        // The local poster version is advanced even when writing
                                        // playing.html threw, since that inner catch swallows the
                                        // error. Only a failure reading the response fields above
                                        // leaves it unchanged, so the poster is fetched again next
                                        // time.
                                        String posterVersion = GeneralHelper.getInstance(MainActivity.this).getPosterServerVersion();
                                        GeneralHelper.getInstance(MainActivity.this).setPosterLocalVersion(posterVersion);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }


                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {


                                    // Cancels any earlier toast before replacing it.
                                    if (mToast != null) mToast.cancel();
                                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }
                    else
                    {
                        // With posters off the layout is hidden and emptied.
                        RelativeLayout poster_layout = (RelativeLayout)findViewById(R.id.poster_layout);
                        poster_layout.setVisibility(View.GONE);
                        poster_layout.removeAllViews();
                    }


                    mFirmwareVersion.trim();


                    // Change {Home} UI
                    checkHomeLightModeUI();



                    // Whichever finishes last hides the view: if the 2-second timer has already
                    // fired, this response is last and hides it here.
                    isDownloadEnd = true;
                    if(isTwoSecond)
                    {
                        LinearLayout downloadLayout = (LinearLayout)findViewById(R.id.downloadView);
                        downloadLayout.setVisibility(View.GONE);
                    }


                    // A minimumUpdate of 1 sends the user to the in-app update and skips the
                    // permission guide on this pass.
                    if(minimumUpdate == 1)
                    {

                        checkInAppUpdate();

                    }
                    else {
                        int permission = GeneralHelper.getInstance(MainActivity.this).getAgreeLocalPermissionGuide();
                        String serverVersion = GeneralHelper.getInstance(MainActivity.this).getServerPermissionGuideVersion();
                        String localVersion = GeneralHelper.getInstance(MainActivity.this).getLocalPermissionGuideVersion();

                        // The guide is shown when the user never agreed (0) or the server's guide
                        // version differs from the local one; request code 112 identifies its
                        // result.
                        if (permission == 0 || serverVersion.equalsIgnoreCase(localVersion) == false) {
                            Intent intent = new Intent(MainActivity.this, PermissionGuideActivity.class);
                            startActivityForResult(intent, 112);
                        } else {
                            checkAppPermissions();
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                // Control data is still loaded from what is already stored. If the timer has not
                // yet fired, isDownloadFail records the failure for later.
                isDownloadEnd = true;
                Logger.d("MainActivity","getControlData 33 ");
                getControlData();
                if(isTwoSecond)
                {
                    LinearLayout downloadLayout = (LinearLayout) findViewById(R.id.downloadView);
                    downloadLayout.setVisibility(View.GONE);
                    if (mToast != null) mToast.cancel();
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                }
                else
                    isDownloadFail = true;
            }

        });
    }






    /**
     * Same flow as downloadServerSetting but with a 10-second timer, comparing the stored server
     * firmware version for the connected model with the lightstick's.
     */
    public void doBackgroundVersionCheck()
    {
        final LinearLayout downloadLayout = (LinearLayout)findViewById(R.id.downloadView);
        downloadLayout.setVisibility(View.VISIBLE);
        isTwoSecond = false;
        isDownloadEnd = false;

        // Uses 10 seconds here, against 2 seconds in downloadServerSetting.
        if(mHandler!=null) mHandler.postDelayed(mDownloadCheckRunnable,10000);
        String firmwareSettingVersion = "";


        if (GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010)
        {
            firmwareSettingVersion = GeneralHelper.getInstance(this).getFirmwareV1();
        }
        else if (GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020)
        {
            firmwareSettingVersion = GeneralHelper.getInstance(this).getFirmwareV2();
        }
        else if (GeneralHelper.getInstance(this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC)
        {
            firmwareSettingVersion = GeneralHelper.getInstance(this).getFirmwareBandV1();
        }

        double dServerVersion = Double.parseDouble(firmwareSettingVersion);
        double dFirmwareVersion = Double.parseDouble(mFirmwareVersion);

        // An empty or "0.0" server version means no firmware target is known for this model;
        // firmware and file checks are skipped and only control data is loaded.
        if (firmwareSettingVersion.equalsIgnoreCase("") == false && firmwareSettingVersion.equalsIgnoreCase("0.0") == false)
        {

            // Plain string comparison, so any difference, older or newer, counts as a mismatch.
            if (firmwareSettingVersion.equals(mFirmwareVersion) == false)
            {
                // A firmwareCheck setting of 0 turns off the forced update. When nonzero, the
                // update starts instead of normalStart, so the seat and animation files are not
                // checked on this path.
                USE_FIRMWARE_UPDATE = GeneralHelper.getInstance(MainActivity.this).getFirmwareCheck();
                if (USE_FIRMWARE_UPDATE != 0) {
                    Log.e("MainActivity", "펌웨어버전 체크 >> 서버 :" + firmwareSettingVersion + " , 응원봉 : " + mFirmwareVersion);
                    isDownloadEnd = true;
                    if (isTwoSecond) downloadLayout.setVisibility(View.GONE);
                    startFirmwareUpdate();
                }
                else
                {
                    normalStart(downloadLayout);
                }
            } else {
               normalStart(downloadLayout);
            }
        }
        else
        {
            getControlData();
        }
    }

    /**
     * Checks the seat and animation files separately; each download is started only when the local
     * copy does not match the server version.
     */
    private void normalStart(final LinearLayout downloadLayout)
    {



        // New Seat File Check
        String oldSeatFileVersion = GeneralHelper.getInstance(this).getSeatFileVersion();

        Logger.d("MainActivity", "old json ver = " + oldSeatFileVersion);
        Logger.d("MainActivity", "new json ver = " + mNewSeatFileVersion);


        Logger.e("MainActivity", "Seat > 기존: " + GeneralHelper.getInstance(this).getSeatFileVersion() + " 신규: " + mNewSeatFileVersion);

        // Defaults to "0" when seat metadata is missing or lacks a version.
        String localVersion = "0";
        JSONObject seatMetaData = DownloadHelper.getInstance(this).loadSkinMetaData("seat.json");
        if(seatMetaData!=null) {
            try {
                localVersion = seatMetaData.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
                localVersion = "0";
            }
        }
        // The seat download is skipped only when seat.json metadata exists and both its version
        // and the stored version equal the server's. localVersion is never null, so if
        // mNewSeatFileVersion was never set (settings not loaded) the check fails and a download
        // starts.
        if(seatMetaData!=null && TextUtils.equals(localVersion, mNewSeatFileVersion) && TextUtils.equals(GeneralHelper.getInstance(this).getSeatFileVersion(), mNewSeatFileVersion)) {
            // Seat > DeviceCheck >> download cancel
            isDownloadEnd = true;
            Logger.d("MainActivity", "getControlData 22 ");
            getControlData();
            if (isTwoSecond) downloadLayout.setVisibility(View.GONE);
        }
        else
        {
            Logger.d("MainActivity","mDownloadConcertSeatsTask.execute(); 1");
            // Only a task still running is cancelled; either way the field then points to the new
            // task.
            if(mDownloadConcertSeatsTask !=null && mDownloadConcertSeatsTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                mDownloadConcertSeatsTask.cancel(true);
            }
            mDownloadConcertSeatsTask = new DownloadConcertSeatsTask();
            mDownloadConcertSeatsTask.execute();
            Logger.d("MainActivity","mDownloadConcertSeatsTask.execute(); 2");
        }

        // New Animation File Check
        String aniVersion = "0";
        // aniVersion stays "0" when the metadata is missing or has no version.
        JSONObject aniMetaInfo = DownloadHelper.getInstance(this).loadSkinMetaData("animation.json");
        if(aniMetaInfo!=null) {
            try {
                aniVersion = aniMetaInfo.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The animation download is skipped only when seat metadata was found and both animation
        // versions equal the server's.
        if(seatMetaData!=null && TextUtils.equals(aniVersion, mNewAniFileVersion) && TextUtils.equals(GeneralHelper.getInstance(this).getAniFileVersion(), mNewAniFileVersion)) {
            // Ani > DeviceCheck >> download cancel
            Logger.e("MainActivity", "기존 Ani 파일 사용!");
        }
        else
        {
            Logger.d("MainActivity","mDownloadConcertAnimationTask.execute(); 1");

            if(mDownloadConcertAniTask!=null && mDownloadConcertAniTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                mDownloadConcertAniTask.cancel(true);
            }
            mDownloadConcertAniTask = new DownloadConcertAniTask();
            mDownloadConcertAniTask.execute();
            Logger.e("MainActivity", "Ani > 기존: " + aniVersion + " 신규: " + mNewAniFileVersion);
        }
    }
}
