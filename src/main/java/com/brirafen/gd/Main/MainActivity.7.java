package com.brirafen.gd.Main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.Toast;
import com.brirafen.gd.AWS.AWSIOTEventCallback;
import com.brirafen.gd.AWS.AWSIOTHandler;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.FirmwareUpdate.FirmwareV1UpdateActivity;
import com.brirafen.gd.FirmwareUpdate.FirmwareV2UpdateActivity;
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import org.json.JSONObject;

public class MainActivity extends ModelActivity implements CustomJavaScriptListener, TextEntryListener {

    private WebView mWebView;
    boolean isConnected;
    boolean isConnectedFully;
    Context mContext;
    Toast mToast;
    Intent intent;

    @Override
    public void callToJavaScript(String message) {
        mWebView.loadUrl("javascript:changeState('"+message+"')");
    }

    private AWSIOTHandler iot_handler;

    @Override
    public void onCallFromJavaScript(String message) {

        Logger.d("kang", message);

        if (message.equalsIgnoreCase("enter-concert")) {

            //check connected or not.
            if (isConnected == false) {
                //check for last connected device
                if (GeneralHelper.from(this).getLastDevice() != null) {
                    // Both buttons call checkPermission(), so the answer does not change what
                    // happens next.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

                    builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    checkPermission();
                                }
                            })
                            .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    checkPermission();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    checkPermission();
                }
            } else {
                // Order matters: startAwsIot() reloads the poster page through disconnectAwsIot(),
                // so the playing page has to be loaded afterwards or it would be replaced.
                startAwsIot();
                loadPlayingPage();
            }

        } else if (message.equalsIgnoreCase("exit-concert")) {
            disconnectAwsIotAndGoFirstPage();
        } else if (message.equalsIgnoreCase("enter-test-concert")) {

            APIClient.posterVersion(new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        // The skin metadata is loaded before any field is read, so it runs even
                        // when a missing field later aborts the handler.
                        String currentSkinInfo = "main_skin_version.json";

                        DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData(currentSkinInfo);

                        // all fields are read so that a missing one aborts the handler
                        String serverVersion = response.getString("updated");
                        String imagePath = response.getString("imagePath");
                        String name = response.getString("name");
                        String html = response.getString("html");
                        String url = response.getString("url");
                        Boolean showType = response.getBoolean("showType");
                        String version = response.getString("version");
                        String title = response.getString("title");
                        String subtitle = response.getString("subtitle");
                        String startdate = response.getString("startdate");
                        String enddate = response.getString("enddate");


                        Boolean testMode = response.getBoolean("testMode");
                        String testStartDate = response.getString("testStartDate");
                        String testEndDate = response.getString("testEndDate");

                        try {


                            // When test mode is off, the user confirms and is returned to the
                            // poster page. When it is on, the flow is the same as "enter-concert".
                            if (testMode == false) {

                                //test mode is ended.
                                showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_COMMON_TEST_END), MainActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Logger.d("MainActivity", "confirm  test mode ended");

                                        String language = GeneralHelper.getInstance(mContext).getLanguage();
                                        // The language is read when the button is pressed, not
                                        // when the dialog is built.
                                        mWebView.loadUrl(APIClient.getPosterUrl()+"?lang="+language);
                                    }
                                });

                            } else {

                                //check connected or not.
                                if (isConnected == false) {
                                    //check for last connected device

                                    if (GeneralHelper.from(MainActivity.this).getLastDevice() != null) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);

                                        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                                        builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        checkPermission();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        checkPermission();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    } else {
                                        checkPermission();
                                    }
                                } else {
                                    startAwsIot();
                                    loadPlayingPage();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }



                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);

                }
            });


        } else if (message.equalsIgnoreCase("exit-test-concert")) {

            disconnectAwsIotAndGoFirstPage();

        } else if (message.equalsIgnoreCase("goto-firstpage")) {
            disconnectAwsIotAndGoFirstPage();
            return;
        }

    }

    public void loadPlayingPage() {

        mWebView.loadUrl("file:///android_asset/playing.html");

    }

    /**
     * Returns the whole asset as one string, or null if it cannot be opened or read. readLine()
     * strips line endings and nothing is put back, so "a\nb" becomes "ab".
     */
    private String getPlayingHtmlSourceFromAsset() {
        StringBuilder buf = new StringBuilder();
        AssetManager manager = getAssets();
        InputStream json;
        try {
            json = manager.open("playing.html");
            if (json != null) {
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(json));
                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }

                return buf.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void loadHtmlPage() {

        String source = getPlayingHtmlSourceFromAsset();

        if(source != null) {

            // The asset base URL lets relative links inside the page resolve against the app's
            // assets.
            mWebView.loadDataWithBaseURL("file:///android_asset/", source, "text/html", "UTF-8", null);
        }
        else {
            Toast.makeText(MainActivity.this, "html이 없습니다" , Toast.LENGTH_LONG).show();
        }

    }



    /**
     * Returns true whenever an active network exists, whatever its type or connection state. The
     * result is never null.
     */
    public static Boolean getWhatKindOfNetwork(Context context) {

        Boolean isNetwork=false;
        ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnMgr.getActiveNetworkInfo();

        if(networkInfo!= null)
        {
            isNetwork=true;
        }
        else isNetwork=false;

        return isNetwork;

    }

    private void startAwsIot() {

        // With no active network, the method returns before anything is disconnected. The caller
        // still goes on to load the playing page.
        if(getWhatKindOfNetwork(this) == false){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), this);

            return;
        }

        // Drops any earlier MQTT connection so that only one handler delivers events. This also
        // reloads the poster page, which is why callers must call loadPlayingPage() after this
        // method and not before.
        disconnectAwsIot();

        iot_handler = new AWSIOTHandler(new AWSIOTEventCallback() {
            @Override
            public void onEvent(String response) {

                Logger.d("MainActivity", " AWS : " + response);

                // Until isConnectedFully is set, every incoming message is dropped after this
                // toast. The message is still logged above, so the log shows what was ignored.
                if (isConnectedFully == false) {

                    // Cancels the previous toast so repeated messages replace it instead of
                    // queuing up.
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_CONTROL_DISCONNECTED), Toast.LENGTH_SHORT);
                    mToast.show();

                    return;
                }

                // messages are colon-separated: command[:arg...]
                String[] splitParts = response.split(":");

                for(int i = 0; i < splitParts.length; i++){
                    if(splitParts[i].length()==0 ){
                        Logger.d("MainActivity","aws > 잘못된 메시지가 수신되었습니다.");
                        return;
                    }
                }

                // arguments after the command are numeric
                for(int i = 1; i < splitParts.length; i++){
                    try {
                        Integer.parseInt(splitParts[i]);
                    } catch (NumberFormatException e) {
                        Logger.d("MainActivity","aws > 잘못된 메시지가 수신되었습니다.");
                        return;
                    }
                }

                // Dispatch is by part count. Any count other than 1, 2, 4 or 6 (for example
                // "a:1:2") is validated and then ignored.
                if(splitParts.length==1) {

                    // Compares the whole response, case-insensitively. An unknown single word does
                    // nothing and sends nothing to the page.
                    if (response.equalsIgnoreCase("turn on")) {
                        callToJavaScript( "turn on");
                        doLedOn(null);
                    }
                    else if (response.equalsIgnoreCase("turn off")) {
                        callToJavaScript( "turn off");
                        doLedOff(null);
                    }
                    else if (response.equalsIgnoreCase("party")) {
                        callToJavaScript( "turn on");
                        doParty(null);
                    }
                    else if (response.equalsIgnoreCase("twocolor")) {
                        callToJavaScript( "turn on");
                        doTwoColor(null);
                    }
                    else if (response.equalsIgnoreCase("candle")) {
                        callToJavaScript( "turn on");
                        doCandle(null);
                    }
                    else if (response.equalsIgnoreCase("colory")) {
                        callToJavaScript( "turn on");
                        doTherapy(null);
                    }
                    else if (response.equalsIgnoreCase("rainbow")) {
                        callToJavaScript( "turn on");
                        doRainbow(null);
                    }

                } else if(splitParts.length==2) {

                    // The page is switched to "turn on" for every two-part message, before the
                    // command is checked, so an unknown command still changes the page state.
                    callToJavaScript( "turn on");

                    if (splitParts[0].equalsIgnoreCase("color")) {
                        int colorIdx = Integer.parseInt(splitParts[1]);
                        mService.requestColor(colorIdx);
                    }
                    else if (splitParts[0].equalsIgnoreCase("bright")) {
                        int brightIdx = Integer.parseInt(splitParts[1]);
                        mService.requestBrightnessNew(brightIdx);
                    }
                    else if(splitParts[0].equalsIgnoreCase("party")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doPartyNew(cmdType);
                    }
                    else if(splitParts[0].equalsIgnoreCase("colory")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doTherapyNew(cmdType);
                    }
                    else if(splitParts[0].equalsIgnoreCase("candle")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doCandleNew(cmdType);
                    }
                    else if(splitParts[0].equalsIgnoreCase("twocolor")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doTwoColorNew(cmdType);
                    }
                    else if(splitParts[0].equalsIgnoreCase("rainbow")){
                        callToJavaScript( "turn on");
                        int cmdType = Integer.parseInt(splitParts[1]);
                        doRainbowNew(cmdType);
                    }

                } else if(splitParts.length==4){

                    callToJavaScript( "turn on");

                    if (splitParts[0].equalsIgnoreCase("rgb")) {
                        int r = Integer.parseInt(splitParts[1]);
                        int g = Integer.parseInt(splitParts[2]);
                        int b = Integer.parseInt(splitParts[3]);
                        // Four parts always send requestE6 at level 1. For example, "rgb:255:0:0"
                        // becomes requestE6(255, 0, 0, 1).
                        int level = 1;

                        mService.requestE6(r,g,b,level);
                    }

                } else if(splitParts.length==6){

                    callToJavaScript( "turn on");

                    if(splitParts[0].equalsIgnoreCase("rgbsm")){
                        int r = Integer.parseInt(splitParts[1]);
                        int g = Integer.parseInt(splitParts[2]);
                        int b = Integer.parseInt(splitParts[3]);
                        int level =Integer.parseInt(splitParts[4]);
                        int sendType = Integer.parseInt(splitParts[5]);

                        // sendType 1 to 4 selects E1 to E4. Any other number, such as 0 or 5,
                        // falls back to E6 with the given level.
                        if(sendType==1) mService.requestE1(r,g,b,level);
                        else if(sendType==2) mService.requestE2(r,g,b,level);
                        else if(sendType==3) mService.requestE3(r,g,b,level);
                        else if(sendType==4) mService.requestE4(r,g,b,level);
                        else mService.requestE6(r,g,b,level);
                    }

                }
            }
        });

        iot_handler.startIoT(this);
    }

    /**
     * Can be called with no handler present. Clearing iot_handler makes a second call skip the
     * MQTT step. The poster page is reloaded whenever a WebView exists.
     */
    public void disconnectAwsIot() {

        if (iot_handler != null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }

        if (mWebView != null) {
            String language = GeneralHelper.getInstance(mContext).getLanguage();
            // The language is sent as the "lang" query parameter of the poster URL.
            mWebView.loadUrl(APIClient.getPosterUrl()+"?lang="+language);
        }

    }

    /**
     * Same steps as disconnectAwsIot(). It is used by the exit and first-page messages from the
     * page.
     */
    public void disconnectAwsIotAndGoFirstPage() {
        if (iot_handler != null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }

        if (mWebView != null) {
            String language = GeneralHelper.getInstance(mContext).getLanguage();
            mWebView.loadUrl(APIClient.getPosterUrl()+"?lang="+language);
        }
    }

    private String mFirmwareFileName;
    private String mFirmwareFilePath;

    private class FirmwareInfo {
        private String name;
        private String path;
    }

    private String mFirmwareVersion;
    private String mServerVersion;

    /**
     * data must be a FirmwareInfo: another type throws ClassCastException, and null fails on the
     * first field read. The name and path are kept in final locals for the click listener and also
     * stored in fields.
     */
    private void showFirmwareInitializeUpdateDialog(Object data) {

        FirmwareInfo info = (FirmwareInfo)data;

        final String name = info.name;
        final String path = info.path;

        mFirmwareFileName = info.name;
        mFirmwareFilePath = info.path;

        Logger.d("MainActivity", "call showFirmwareUpdateDialog1");

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);

        builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
        builder.setMessage(getString(R.string.kSTRING_ALERT_FIRMWARE_INIT))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Model 1010 uses the V1 update screen, while 1020 and NORDIC use V2. For
                        // any other model, "Yes" does nothing.
                        if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010) {
                            Intent intent = new Intent(MainActivity.this, FirmwareV1UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            // mFirmwareVersion and mServerVersion are read when the button is
                            // pressed, so they hold whatever values are set at that moment.
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", true);
                            startActivity(intent);
                        }
                        else if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020) {
                            Intent intent = new Intent(MainActivity.this, FirmwareV2UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", true);
                            startActivity(intent);
                        }
                        else if(GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                            Intent intent = new Intent(MainActivity.this, FirmwareV2UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", true);
                            startActivity(intent);
                        }

                    }
                })
                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }
}
