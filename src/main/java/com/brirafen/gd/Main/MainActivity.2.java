package com.brirafen.gd.Main;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ModelActivity implements CustomJavaScriptListener, TextEntryListener {

    Context mContext;
    private RelativeLayout controlView;

    private String mConcertStadiumName;
    private String mConcertStadiumServerAddr;

    private BluetoothAdapter mBtAdapter;
    Toast mToast;
    byte[] value;

    boolean isConnected;
    private boolean isStartUpServer;


    /**
     * On success the returned group name and front server URL are applied before the main server
     * is chosen. On failure the cached URLs are used, falling back to ROOT_SERVER, so later
     * requests still have a base URL. Either way a reconnect to the last device is offered.
     */
    public void StartUpServer() {
        isStartUpServer = true;
        APIClient.frontServerUrl(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String index = response.getString("index");
                    String name = response.getString("name");
                    String frontServerUrl = response.getString("frontServerUrl");

                    SetKPOPGroupName(name);
                    SetFrontServerUrl(frontServerUrl);

                    getMainServerUrl();
                    connectLastDevice();

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                findViewById(R.id.downloadView).setVisibility(View.GONE);
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_CONCERTINFO_FAILED_H501) + "(6)", MainActivity.this);

                SetKPOPGroupName(Constants.KPOP_GROUP_NAME);
                String serverUrl = GeneralHelper.getInstance(MainActivity.this).getFrontServerUrl();
                if (serverUrl != null && serverUrl.length() > 0)
                    SetFrontServerUrl(serverUrl);
                else
                    SetFrontServerUrl(Constants.ROOT_SERVER);


                serverUrl = GeneralHelper.getInstance(MainActivity.this).getMainServerUrl();
                if (serverUrl != null && serverUrl.length() > 0)
                    SetMainServerUrl(serverUrl);
                else
                    SetMainServerUrl(Constants.ROOT_SERVER);

                connectLastDevice();
            }
        }, Constants.PRODUCT_INDEX);


    }

    public void getMainServerUrl() {


        // Read before the dialog is shown, so "OK" applies the stored address even if it changes
        // while the dialog is open.
        final String mainServerUrl = GeneralHelper.getInstance(this).getConcertConcertStadiumServerAddr();
        String selectname = GeneralHelper.getInstance(this).getSelectConcertStadiumName();
        // A previously chosen stadium is offered for reuse. Declining, or having none stored,
        // fetches the schedule list.
        if (selectname != null && selectname.length() > 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
            builder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            SetMainServerUrl(mainServerUrl);
                            downloadServerSetting();
                            prcessRegistBLEandRefreshUI();

                        }
                    })
                    .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            showConcertScheduleList();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setTitle(selectname);
            alert.show();
        } else {
            showConcertScheduleList();
        }
    }


    public void connectLastDevice() {

        // Asks only while no device is connected and an address is stored.
        if (!isConnected) {
            String lastDeviceAddress = GeneralHelper.from(this).getLastDevice();

            Logger.d("lastDeviceAddress", lastDeviceAddress + "");
            if (lastDeviceAddress != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                builder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.kSTRING_ALERT_YES), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                checkPermission(); // 블루투스 찾기
                            }
                        })
                        .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Clearing the stored address stops this prompt from appearing
                                // again until another device is saved.
                                GeneralHelper.from(MainActivity.this).setLastDevice(null);
                            }
                        });
                AlertDialog alert = builder.create();

                alert.show();
            }
        }
    }

    public void connectLastDeviceNoAlert() {

        Handler mHandler = new Handler();
        // Waits 500 ms before connecting. Nothing happens if the service is not yet bound or no
        // address is stored.
        mHandler.postDelayed(() -> {
            String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();

            if (mService != null && lastDeviceAddress != null) {
                mService.connectWithAddress(lastDeviceAddress);
            }
        }, 500);

    }

    public void showConcertScheduleList() {
        APIClient.concertSchedules(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Logger.d("test", "ConcertSchedules: " + response.getString("schedules"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                    final JSONArray schedules = response.getJSONArray("schedules");
                    // With no schedules the front server becomes the main server and the stored
                    // stadium name is set to "", so the reuse prompt in getMainServerUrl is
                    // skipped next time.
                    if (schedules.length() == 0) {
                        final String serverUrl = GeneralHelper.getInstance(MainActivity.this).getFrontServerUrl();
                        SetMainServerUrl(serverUrl);
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName("");
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(serverUrl);
                        downloadServerSetting();
                        prcessRegistBLEandRefreshUI();


                    } else {
                        ArrayList<String> items = new ArrayList<>();
                        for (int i = 0; i < schedules.length(); i++) {
                            JSONObject object = schedules.getJSONObject(i);
                            items.add(object.getString("name"));
                        }
                        builder.setTitle(getString(R.string.kSTRING_STADIUM_SELECT));
                        builder.setCancelable(false)
                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {


                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                                        builder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM))
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        SetMainServerUrl(mConcertStadiumServerAddr);
                                                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName(mConcertStadiumName);
                                                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(mConcertStadiumServerAddr);
                                                        downloadServerSetting();
                                                        prcessRegistBLEandRefreshUI();
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        // Declining fetches the schedule list again from the
                                                        // server rather than reopening the old dialog.
                                                        showConcertScheduleList();

                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.setTitle(mConcertStadiumName);
                                        alert.show();
                                    }
                                });


                        // -1 leaves no item preselected. The two fields hold whichever item was
                        // tapped last, and "OK" reads them as they are at that moment.
                        builder.setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                JSONObject selectObject = null;
                                String selectName = null;
                                String selectUrl = null;
                                try {
                                    selectObject = schedules.getJSONObject(id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    selectName = selectObject.getString("name");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    selectUrl = selectObject.getString("url");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                mConcertStadiumName = selectName;
                                mConcertStadiumServerAddr = selectUrl;
                            }
                        });

                        builder.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Cancels the previous toast so repeated failures show one message instead of
                // queueing several.
                if (mToast != null)
                    mToast.cancel();

                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                mToast.show();

            }
        });
    }

    public boolean canUseBluetooth() {

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null default adapter means the device has no Bluetooth hardware.
        if (mBtAdapter == null)
            return false;

        if (!mBtAdapter.isEnabled()) {
            return false;
        } else
            return true;


    }


    public boolean canUseLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Requires both the fine location permission and an enabled network location provider. GPS
        // alone does not count.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // not granted
            return false;
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        } else
            return false;
    }

    // 블루투스가 꺼져 있으면 켜도록 안내하고, 켜져 있으면 위치 사용 가능 여부를 확인한다.
    private void checkSystemPermissions() {

        if (canUseBluetooth() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
            builder.setMessage(getString(R.string.kSTRING_SETTING_PERMISSION_BLUETOOTH))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.kSTRING_ALERT_SETTING), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Request code 1 identifies the enable-Bluetooth result.
                            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
            alert.show();


        } else {
            canUseLocation();
        }
    }


    private void checkAppPermissions() {
        //권한체크
        if (GeneralHelper.getInstance(MainActivity.this).hasAppPermissions(MainActivity.this) != PackageManager.PERMISSION_DENIED) {
            checkSystemPermissions();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<String> permissionList = new ArrayList<>();
                // From Android 12 the runtime Bluetooth permissions replace BLUETOOTH and
                // BLUETOOTH_ADMIN. Older releases request the legacy pair.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                    permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                    permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                } else {
                    permissionList.add(Manifest.permission.BLUETOOTH);
                    permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
                }
                permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                ActivityCompat.requestPermissions(MainActivity.this, permissionList.toArray(new String[permissionList.size()]), 3);
            } else {
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.BLUETOOTH);
                permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
                permissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                ActivityCompat.requestPermissions(MainActivity.this, permissionList.toArray(new String[permissionList.size()]), 3);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 3 is the request code used by both branches of checkAppPermissions.
        if (requestCode == 3) {

            // Every requested permission is first seeded as granted, then overwritten with the
            // real result. An empty grantResults array, as when the request is interrupted, leaves
            // the flow stalled without calling checkSystemPermissions.
            Map<String, Integer> perms = new HashMap<String, Integer>();
            // Initial
            for (String permission: permissions) {
                perms.put(permission, PackageManager.PERMISSION_GRANTED);
            }
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                boolean allNecessaryPermissionsGranted = true;

                for (String permission: permissions) {
                    allNecessaryPermissionsGranted = allNecessaryPermissionsGranted && (perms.get(permission) == PackageManager.PERMISSION_GRANTED);
                }

                if (allNecessaryPermissionsGranted) {
                    Logger.d("퍼미션", "onRequestPermissionsResult: all permissions granted");
                    checkSystemPermissions();
                } else {
                    for(Map.Entry<String,Integer> entry : perms.entrySet()) {
                        String key = entry.getKey();
                        Integer value = entry.getValue();
                        System.out.println("[key]:"+key+", [value]:"+value);
                    }
                }
            }
        }
    }

    private void lastAppVersionCheck(){
        GeneralHelper helper = GeneralHelper.from(this);
        String lastAppVersion = helper.getLastAppVersionCheck();

        String appVersion = "";
        try  {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pi.versionName;
        }  catch(PackageManager.NameNotFoundException e)  {
            e.printStackTrace();
        }


        // TextUtils.equals accepts null, so a first run with no stored version also clears the
        // caches. The cached version files are removed whenever the installed version name differs
        // from the last recorded one, forcing the skins and seat data to download again.
        if(TextUtils.equals(lastAppVersion,appVersion) == false)
        {
            DownloadHelper.getInstance(mContext).removeLocalVersion("main_skin_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("members_skin_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("seat.json");
            helper.setLastAppVersionCheck(appVersion);
        }
    }


    private void checkHomeLightModeUI() {
        closeControlView(false);

        RelativeLayout control_top_layout = findViewById(R.id.control_top_layout);
        controlView = findViewById(R.id.control_layout);
        // 1 shows the control views and 0 hides them. Any other value leaves their visibility
        // unchanged.
        if (GeneralHelper.getInstance(this).getUseLightControl() == 1) {
            controlView.setVisibility(View.VISIBLE);
            control_top_layout.setVisibility(View.VISIBLE);
        } else if (GeneralHelper.getInstance(this).getUseLightControl() == 0) {
            controlView.setVisibility(View.INVISIBLE);
            control_top_layout.setVisibility(View.INVISIBLE);
        }
    }


    //실제로 다운로드 확인하는 부분
    private void downloadMemberSkinMetaData() {
        Logger.d("test", "응응 downloadMemberSkinMetaData");

        APIClient.skinVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // Reading and writing the metadata file runs off the UI thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // 서버 버전 확인하는 코드
                            JSONObject localObj = DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData("members_skin_version.json");

                            String serverVersion = response.getString("version");
                            long serverUpdated = response.getLong("updated");


                            //동일하다면 다운로드 되지 않게 한다;
                            if (localObj == null || TextUtils.equals(serverVersion, localObj.getString("version")) == false) {
                                byte[] data = response.toString().getBytes();
                                // 서버 버전을 기록한다.
                                DownloadHelper.getInstance(MainActivity.this).writeFile(data, "members_skin_version.json");

                                Logger.d("test", "downloadMemberSkinMetaData setMemberSkinDownload(true);");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.d("test", "downloadMemberSkinMetaData setMemberSkinDownload(false);");
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (mToast != null)
                    mToast.cancel();

                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }


    //실제로 다운로드 확인하는 부분
    private void downloadMainImage() {

        APIClient.mainImageVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {


                    final JSONObject localObj = DownloadHelper.getInstance(MainActivity.this).loadSkinMetaData("main_skin_version.json");
                    String serverVersion = response.getString("version");
                    long serverUpdated = response.getLong("updated");
                    String profilePath = response.getString("profilePath");
                    String profileName = response.getString("profileName");
                    String backgroundPath = response.getString("backgroundPath");
                    String backgroundName = response.getString("backgroundName");

                    // Both names are checked before any background work starts. If either would
                    // resolve outside the files directory, nothing is recorded or downloaded.
                    if (!isInsideFilesDir(profileName) || !isInsideFilesDir(backgroundName)) {
                        Log.e("MainActivity", "MainImage file name rejected");
                        return;
                    }

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 저장된 버전 정보가 없으면 기본 버전으로 비교한다.
                                JSONObject metaData = localObj;
                                if (metaData == null) {
                                    metaData = new JSONObject();
                                    metaData.put("version", "1.0");
                                }

                                //동일하다면 다운로드 되지 않게 한다;
                                if (TextUtils.equals(serverVersion, metaData.getString("version")) == false) {
                                    Log.e("MainActivity", "다운로드 신규 MainImage");
                                    // The version file is written before the images are fetched.
                                    // If a download then throws, the catch below removes this file
                                    // again so the next run retries.
                                    byte[] data = response.toString().getBytes();
                                    // 서버 버전을 기록한다.
                                    DownloadHelper.getInstance(MainActivity.this).writeFile(data, "main_skin_version.json");


                                    String url = APIClient.getMainSideImageUrl() + profilePath;
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(url, profileName);

                                    url = APIClient.getMainBackgroundImageUrl() + backgroundPath;
                                    DownloadHelper.getInstance(MainActivity.this).doDownload(url, backgroundName);


                                } else {
                                    Log.e("MainActivity", "기존 MainImage 사용");

                                }

                                // Runs on the UI thread whether or not a download happened. Each
                                // stored path is replaced only when the file is present, so a
                                // missing file keeps the previous setting.
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // 파일이 실제로 있는지 매번 확인해서 경로 정보를 업데이트한다.
                                        boolean profilePathFlag = isFileDownloaded(mContext.getFilesDir().getPath() + "/" + profileName);
                                        boolean backgroundPathFlag = isFileDownloaded(mContext.getFilesDir().getPath() + "/" + backgroundName);
                                        if (profilePathFlag) {
                                            GeneralHelper.getInstance(MainActivity.this).setVideoSkinDownload(mContext.getFilesDir().getPath() + "/" + profileName);
                                        }
                                        if (backgroundPathFlag) {
                                            GeneralHelper.getInstance(MainActivity.this).setMainSkinDownload(mContext.getFilesDir().getPath() + "/" + backgroundName);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // 버전 기록 파일을 지워 다음에 다시 받도록 한다.
                                e.printStackTrace();
                                // Deleting the record makes the next version check treat the local
                                // copy as missing and download everything again.
                                File history = new File(mContext.getFilesDir(), "main_skin_version.json");
                                history.delete();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (mToast != null)
                    mToast.cancel();

                mToast = Toast.makeText(MainActivity.this, getString(R.string.kSTRING_ALERT_FAILED_NETWORK), Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }


    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before
     * comparing. A name is accepted only if it lands strictly below the files directory. An empty
     * name or "." resolves to the directory itself and is rejected. Any IOException during
     * resolution counts as outside.
     */
    private boolean isInsideFilesDir(final String name) {
        try {
            File base = getFilesDir().getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The appended separator keeps a sibling such as "files2" from matching "files" by
            // prefix.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


    public static boolean isFileDownloaded(final String filePath) {

        final File targetFile = new File(filePath);

        // Existence alone is not enough; a directory with the same path returns false.
        return targetFile.exists() && targetFile.isFile();
    }


    public void refreshUI() {

        Typeface faceloght = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface faceregular = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface facebold = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        TextView main_controltitleview = findViewById(R.id.main_controltitleview);
        TextView main_control_modetitleview = findViewById(R.id.main_control_modetitleview);
        TextView main_control_colortitleview = findViewById(R.id.main_control_colortitleview);
        TextView main_control_brightnesstitleview = findViewById(R.id.main_control_brightnesstitleview);
        LinearLayout downloadView = findViewById(R.id.downloadView);

        main_controltitleview.setTypeface(faceregular);
        main_control_modetitleview.setTypeface(faceregular);
        main_control_colortitleview.setTypeface(faceregular);
        main_control_brightnesstitleview.setTypeface(faceregular);
        // Consuming every touch keeps taps from reaching the views beneath the download overlay
        // while it is visible.
        downloadView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }
}
