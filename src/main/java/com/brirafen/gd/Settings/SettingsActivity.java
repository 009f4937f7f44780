/*
 * Settings screen that shows the app and firmware versions, opens the privacy, open-source and
 * permission pages, and offers two ways to reset the app. It extends ModelActivity, which binds
 * the BLE service; once connected, it asks the device for battery data and shows the reply's
 * fourth byte as a firmware build number next to the stored firmware version. A disconnect clears
 * the stored firmware version and returns to MainActivity. On each resume the background is
 * redrawn from the main downloaded skin, a member skin file or a bundled asset, depending on the
 * skin index and stored flags.
 */
package com.brirafen.gd.Settings;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brirafen.gd.Connect.ConnectionManager;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Main.MainActivity;
import com.brirafen.gd.R;
import com.brirafen.gd.Skin.SkinImage;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import com.brirafen.gd.gaiaotau.services.OtauBleService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends ModelActivity {

    private static final String TAG = "SettingsActivity";
    /**
     * Kept so that a new disconnect toast can cancel the one still showing.
     */
    Toast mToast;
    /**
     * Set only in checkBatteryState; doBattery sends nothing while it is false.
     */
    boolean isConnected = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        applySystemBarsPadding();
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);

        // App 버전정보
        AutofitTextView instance = findViewById(R.id.app_version);
        // Stays empty, and is shown empty, if the package lookup fails.
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        instance.setText(version);

        // 펌웨어 버전
        showFirmwareVersion(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initSkinImage();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    private void showMainBackground(){

        // Posts the Glide load to the UI thread; an empty stored name leaves the background
        // unchanged.
        this.runOnUiThread(new Runnable() {
            public void run() {
                String downloadBackgroundName = GeneralHelper.getInstance(SettingsActivity.this).getMainSkinDownload();
                if (!"".equals(downloadBackgroundName)){
                    ImageView bgImageView = findViewById(R.id.bg_imageview);
                    // skipMemoryCache and DiskCacheStrategy.NONE make Glide read the image again
                    // on every call, so a new download stored under the same name is not hidden by
                    // a cached copy.
                    Glide.with(SettingsActivity.this)
                            .load(downloadBackgroundName)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(bgImageView);
                }
            }
        });
    }

    public void initSkinImage() {
        int skinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView bgImageView = findViewById(R.id.bg_imageview);
        Log.d("skinIdx", skinIdx + "");
        // A negative skin index selects the main downloaded background and skips the member skin
        // metadata entirely.
        if(skinIdx < 0){
            showMainBackground();
            return;
        }
        JSONObject metaData = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");

        Boolean isMember = GeneralHelper.getInstance(SettingsActivity.this).getMemberSkinDownload();
        // Member skin files are used only when metadata exists and the stored member download flag
        // is set. Otherwise the bundled asset for this skin index is decoded, falling back to the
        // main background when no asset is found.
        if (metaData == null || !isMember)
        {
            SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background",
                    skinIdx > 0 ? skinIdx : 0);
            if (skinImage != null) {
                try {
                    InputStream ims = getAssets().open(skinImage.filePath);
                    Drawable d = Drawable.createFromStream(ims, null);
                    // The stream is closed once decoded; on IOException the view keeps its current
                    // image.
                    ims.close();
                    bgImageView.setImageDrawable(d);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            else
            {
                showMainBackground();
            }
            Log.d("SettingsActivity", "load from resource");
        }
        else
        {
            int nCount = 0;
            try {
                nCount = metaData.getJSONArray("images").length();
            } catch (JSONException e) {
                e.printStackTrace();
                // With no image count the loop below never runs, so the main background is shown
                // instead.
                showMainBackground();
            }
            for (int i = 0; i < nCount; i++) {
                Log.d("다운로드 확인", "응응"+i);
                try {
                    JSONObject memberJson = metaData.getJSONArray("images").getJSONObject(i).getJSONObject("member");
                    String id = (String) memberJson.get("name");
                    int order = (int) memberJson.get("order");
                    if (skinIdx == order) {
                        String downBackgroundName = metaData.getJSONArray("images").getJSONObject(i).getString("backgroundName");
                        if (downBackgroundName != null && downBackgroundName.length() > 0) {
                            Glide.with(this)
                                    .load("file://" + getFilesDir() + "/" + downBackgroundName)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(bgImageView);
                            Log.d("SettingsActivity", "SettingActivity : load from local disk");
                        }
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed entry shows the main background, and the loop goes on to the
                    // next entry, so a later match can still replace it.
                    showMainBackground();
                }
            }
        }
    }

    /**
     * Same lookup as initSkinImage but without the negative-index and member-flag checks. It loads
     * downloaded files through mImageLoader and falls back to the bg_skin_image drawable when no
     * asset exists.
     */
    public void initSkinImage_org() {
        int skinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView bgImageView = findViewById(R.id.bg_imageview);
        JSONObject metaData = DownloadHelper.getInstance(this).loadSkinMetaData("members_skin_version.json");
        if (metaData == null)
        {
            SkinImage skinImage = GeneralHelper.getInstance(this).getAssetFolderFile("background", skinIdx > 0 ? skinIdx : 0);
            if (skinImage != null) {
                try {
                    InputStream ims = getAssets().open(skinImage.filePath);
                    Drawable d = Drawable.createFromStream(ims, null);
                    ims.close();
                    bgImageView.setImageDrawable(d);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            else
            {
                bgImageView.setImageResource(R.drawable.bg_skin_image);
            }
        }
        else
        {
            int nCount = 0;
            try {
                nCount = metaData.getJSONArray("images").length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < nCount; i++) {
                Log.d("다운로드 확인", "응응"+i);
                try {
                    JSONObject memberJson = metaData.getJSONArray("images").getJSONObject(i).getJSONObject("member");
                    String id = (String) memberJson.get("name");
                    int order = (int) memberJson.get("order");
                    if (skinIdx == order) {
                        String downBackgroundName = metaData.getJSONArray("images").getJSONObject(i).getString("backgroundName");
                        if (downBackgroundName != null && downBackgroundName.length() > 0) {
                            mImageLoader.displayImage("file://" + getFilesDir() + "/" + downBackgroundName, bgImageView);
                            Log.d("MainActivity2", "load from local disk");
                        }
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each of the three page launchers passes its url plus a view type of 0, 1 or 2, which
     * PrivacyWebViewActivity uses to index its title table.
     */
    public void showPrivacyGuide(View v) {
        String url = GeneralHelper.getInstance(this).getPrivacyUrl();

        Intent i = new Intent(this, PrivacyWebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("viewtype", 0);
        startActivity(i);
    }

    public void showOpenSourceList(View v) {
        String url = GeneralHelper.getInstance(this).getOpenSourceListUrl();

        Intent i = new Intent(this, PrivacyWebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("viewtype", 1);
        startActivity(i);
    }

    public void showPermissionGuide(View v) {
        String url = GeneralHelper.getInstance(this).getPermissionGuideUrl();

        Intent i = new Intent(this, PrivacyWebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("viewtype", 2);
        startActivity(i);
    }
    public void showResetGuide(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, R.style.AlertDialogTheme);

        builder.setTitle(getString(R.string.kSTRING_COMMON_INITIALIZE));

        // The dialog cannot be dismissed by back or outside taps; only No closes it without
        // action.
        builder.setMessage(getString(R.string.kSTRING_COMMON_INITIALIZE_DESC))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_YES),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'Yes' Button
                                GeneralHelper.from(SettingsActivity.this).resetAppWithoutPincode();
                                // 설정폴더 삭제
                                File path = SettingsActivity.this.getApplicationContext().getFilesDir();
                                // Removes the whole files directory, including the downloaded skin
                                // backgrounds that initSkinImage reads from it.
                                deleteDirectory(path);
                                SettingsActivity.this.finishAffinity();
                                // finishAffinity closes this task's activities, and System.exit
                                // then ends the process, so in-memory singletons such as the
                                // GeneralHelper instance are rebuilt on the next launch.
                                System.exit(0);
                            }
                        })
                .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showFirmwareVersion(int version) {
        AutofitTextView instance = findViewById(R.id.firmware_version);
        // Shows the stored firmware version followed by the build number in parentheses, for
        // example "<version> (26)"; onCreate passes 0 until the device answers.
        String strVersion = GeneralHelper.getInstance(this).getDeviceFirmwareVersion() +
                " ("+version+")";
        instance.setText(strVersion);
    }

    /**
     * Works depth-first, removing files and subdirectories before their parent, since File.delete
     * does not remove a non-empty directory. A null listFiles result skips the children, and
     * failed deletes are not reported.
     */
    private void deleteDirectory(File path) {
        if (path != null && path.isDirectory()) {
            File[] list = path.listFiles();
            if (list != null) {
                for (File sub : list) {
                    if (sub.isDirectory()) {
                        deleteDirectory(sub);
                    } else {
                        sub.delete();
                    }
                }
            }
            path.delete();
        }
    }
    public void doBack(View v) {
        finish();
    }


    private void checkBatteryState() {

        // Treats the device as connected only when the bound service exists and reports
        // STATE_CONNECTED.
        isConnected = false;
        // 2: connected
        if (mService != null && mService.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            isConnected = true;
        } else {
            isConnected = false;
        }

        doBattery(GeneralHelper.BatteryCheckType.BatteryCheckType_Menu);
    }

    public void doBattery(GeneralHelper.BatteryCheckType type ) {
        if (!isConnected) return;

        // The check type is recorded on the shared helper before the request goes out.
        GeneralHelper.getInstance(this).batteryCheckType = type;
        mService.requestBattery16();
    }

    private void onConnectionStateHasChanged(int newStatus) {
        ConnectionManager ci = ConnectionManager.getInstance();
        // The new state is stored in the shared ConnectionManager before any UI reaction.
        ci.setConnectionState(newStatus);

        // 0: disconnected
        if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
            if (mToast != null) mToast.cancel();
            // Clears the stored firmware version, so the disconnected device's version is no
            // longer shown.
            GeneralHelper.getInstance(SettingsActivity.this).setDeviceFirmwareVersion(" ");
            mToast = Toast.makeText(this, R.string.kSTRING_DISCONNECTED_DEVICE, Toast.LENGTH_SHORT);
            mToast.show();

            backTop();
        }
    }

    public void backTop()
    {
        Intent i = new Intent(SettingsActivity.this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP finishes every activity above an existing MainActivity, this
        // one included, and hands the intent to that instance instead of creating a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    @Override
    protected void handleMessageFromService(Message msg) {
        Log.e(TAG, "msg.what : " + Integer.toHexString(msg.what));
        switch (msg.what) {
            case OtauBleService.MessageType.CONNECTION_STATE_HAS_CHANGED: {
                int connectionState = (Integer) msg.obj;
                onConnectionStateHasChanged(connectionState);
            } break;

            // All four battery message types carry the reply bytes in msg.obj and are parsed the
            // same way.
            case OtauBleService.MessageType.LightStickControlCommand_Battery16:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_Response17:
            case OtauBleService.MessageType.LightStickControlCommand_BatteryB2:
            case OtauBleService.MessageType.LightStickControlCommand_Battery_ResponseB3: {
                // 펌웨어 버전이 B2에 있다고 가정.
                Log.d(TAG, "SettingsActivity > recv B2 배터리 정보");
                byte[] data = (byte[]) msg.obj;
                if (data == null) break;

                // Each byte becomes two uppercase hex digits and a space, so bytes B2 01 02 1A
                // give "B2 01 02 1A ". split(" ")[3] is then "1A", which parses to 26; the fourth
                // byte is read as unsigned, from 0 to 255.
                StringBuilder sb = new StringBuilder(data.length);
                for (byte byteChar : data)
                    sb.append(String.format("%02X ", byteChar));

                Log.d(TAG, "SettingActivity > B2 문자열 : " + sb);
                String version = new String(sb);
                String ver = version.split(" ")[3];
                int intValue = Integer.parseInt(ver,16);
                showFirmwareVersion(intValue);
            }
            break;
        }
    }

    @Override
    protected void onServiceConnected() {
        Log.d(TAG, "SettingActivity onServiceConnected ");

        // Battery data is requested as soon as the service is bound, and its reply carries the
        // firmware build number.
        checkBatteryState();
    }

    @Override
    protected void onServiceDisconnected() {
        Log.d(TAG, "SettingActivity onServiceDisconnected ");
    }

    public void showResetApp(View v) {
        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_APP_RESET_WARNING), SettingsActivity.this,
                getResources().getString(R.string.kSTRING_ALERT_OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "재설정하자~!");
                        // Unlike the Yes action in showResetGuide, this reset neither deletes
                        // files nor closes the app.
                        appReset();
                    }
                },
                getString(R.string.kSTRING_ALERT_NO), null
        );
    }

    private void appReset() {
        GeneralHelper.getInstance(this).resetAppWithoutPincode();
    }

}
