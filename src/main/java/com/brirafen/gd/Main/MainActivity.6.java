package com.brirafen.gd.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.DFU.DfuActivity;
import com.brirafen.gd.FirmwareUpdate.FirmwareV1UpdateActivity;
import com.brirafen.gd.FirmwareUpdate.FirmwareV2UpdateActivity;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Image.PacketTestActivity;
import com.brirafen.gd.R;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;

public class MainActivity extends ModelActivity
        implements CustomJavaScriptListener, TextEntryListener {

    /**
     * This holds the last result of getFirmwareCheck() made in updateFirmware. Zero means no
     * version check was started.
     */
    private int USE_FIRMWARE_UPDATE=0;

    /**
     * The do* and doPush* handlers return without sending anything while this is false. The
     * onClick* LED handlers send without checking it.
     */
    boolean isConnected;

    private String mFirmwareVersion;
    private String mServerVersion;
    private String mFirmwareFileName;
    private String mFirmwareFilePath;

    private boolean mIsDoingAppVersionCheck=false;

    /**
     * The colour and speed values are sent to the device exactly as stored. They stay 0 until
     * something assigns them.
     */
    private int mRed;
    private int mBlue;
    private int mGreen;
    private int mSpeed;

    private String music1;
    private String music2;
    private String music3;

    Intent intent;

    /**
     * This pairs a firmware file's name and path. It is handed to showFirmwareUpdateDialog as a
     * plain Object and cast back there.
     */
    private class FirmwareInfo{
        private String name;
        private String path;
    }
    /**
     * The checks run in a fixed order: connection, then network, then a non-zero test area number,
     * then the firmware-check flag. The first one that fails shows its alert and stops.
     */
    public void updateFirmware(){
        if(!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        if(!GeneralHelper.getInstance(this).getWhatKindOfNetwork(this)){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),getString(R.string.kSTRING_ALERT_FAILED_NETWORK),this);
            return;
        }

        if(GeneralHelper.getInstance(this).getTestAreaNumber()==0){
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),getString(R.string.kSTRING_ALERT_CONCERTINFO_FAILED_H501)+"(5)",this);
            return;
        }

        // The flag is saved in USE_FIRMWARE_UPDATE as a side effect of this test. A non-zero value
        // starts checkVersion, while zero only shows the "already recent" alert.
        if((USE_FIRMWARE_UPDATE = GeneralHelper.getInstance(this).getFirmwareCheck())!=0)
        {
            checkVersion();
        }else
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE),getString(R.string.kSTRING_ALERT_FIRMWARE_RECENT),this);
    }


    public void doPushToothBrush1(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush1();
    }


    public void doPushToothBrush2(View v){
        if(!isConnected)
            return;

        // Only this toothbrush request takes an argument.
        mService.requestToothBrush2(5);
    }

    public void doPushToothBrush3(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush3();

    }
    public void doPushToothBrush4(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush4();

    }
    public void doPushToothBrush5(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush5();

    }
    public void doPushToothBrush6(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush6();

    }
    public void doPushToothBrush7(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush7();        
    }
    
    public void doPushToothBrush8(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush8();
        
    }
    
    public void doPushToothBrush9(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush9();

    }
    public void doPushToothBrush10(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush10();

    }
    public void doPushToothBrush11(View v){
        if(!isConnected)
            return;

        mService.requestToothBrush11();

    }
    public void doPushToothBrush12(View v){        
        if(!isConnected)
            return;


        mService.requestToothBrush12();
                
    }

    public void doPushMusic1(View v){
        if(!isConnected)
            return;

        // E7 is sent at once. E8 through EE then follow 500 ms apart, and EF closes the run: E8 at
        // 500 ms, EE at 3500 ms, EF at 4000 ms. Each step is posted from inside the one before, so
        // they keep their order, and changing one delay moves every later step.
        mService.requestE7( music1 , 50);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A Handler built with no arguments binds to the current thread's looper. Creating
                // it inside runOnUiThread makes every delayed step run on the main thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // isConnected is only checked before E7. Steps already scheduled keep
                        // firing even if the link drops partway through the sequence.
                        mService.requestE8(music1 , 50 );

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                mService.requestE9( music1 , 50);

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        mService.requestEA( music1 , 50 );

                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                mService.requestEB(music1, 50);

                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        mService.requestEC(music1 , 50);

                                                        new Handler().postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {

                                                                mService.requestED( music1 , 50);

                                                                new Handler().postDelayed(new Runnable() {

                                                                    @Override
                                                                    public void run() {

                                                                        mService.requestEE( music1 , 50);

                                                                        new Handler().postDelayed(new Runnable() {

                                                                            @Override
                                                                            public void run() {

                                                                                mService.requestEF();
                                                                            }
                                                                        }, 500);
                                                                    }
                                                                }, 500);
                                                            }
                                                        }, 500);
                                                    }
                                                }, 500);
                                            }
                                        }, 500);
                                    }
                                }, 500);
                            }
                        }, 500);
                    }
                }, 500);
            }
        });
    }
    public void doPushMusic2(View v){
        if(!isConnected)
            return;

        // This runs the same E7 to EF chain as doPushMusic1, but with music2 and 40 at every step.
        // The steps are 500 ms apart and EF is sent at 4000 ms.
        mService.requestE7( music2 , 40);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        mService.requestE8(music2 , 40 );

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                mService.requestE9( music2 , 40);

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        mService.requestEA( music2 , 40 );

                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                mService.requestEB(music2 , 40);

                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        mService.requestEC(music2  , 40);

                                                        new Handler().postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {

                                                                mService.requestED( music2  , 40);

                                                                new Handler().postDelayed(new Runnable() {

                                                                    @Override
                                                                    public void run() {

                                                                        mService.requestEE( music2  , 40);

                                                                        new Handler().postDelayed(new Runnable() {

                                                                            @Override
                                                                            public void run() {

                                                                                mService.requestEF();
                                                                            }
                                                                        }, 500);
                                                                    }
                                                                }, 500);
                                                            }
                                                        }, 500);
                                                    }
                                                }, 500);
                                            }
                                        }, 500);
                                    }
                                }, 500);
                            }
                        }, 500);
                    }
                }, 500);
            }
        });
    }
    public void doPushMusic3(View v){

        if(!isConnected)
            return;

        // This runs the same E7 to EF chain with music3 and 25 at every step. The total span is
        // again 4000 ms up to EF.
        mService.requestE7( music3   , 25);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        mService.requestE8(music3  , 25 );

                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                mService.requestE9( music3  , 25);

                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        mService.requestEA( music3  , 25 );

                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {

                                                mService.requestEB(music3  , 25);

                                                new Handler().postDelayed(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        mService.requestEC(music3   , 25);

                                                        new Handler().postDelayed(new Runnable() {

                                                            @Override
                                                            public void run() {

                                                                mService.requestED( music3   , 25);

                                                                new Handler().postDelayed(new Runnable() {

                                                                    @Override
                                                                    public void run() {

                                                                        mService.requestEE( music3   , 25);

                                                                        new Handler().postDelayed(new Runnable() {

                                                                            @Override
                                                                            public void run() {

                                                                                mService.requestEF();
                                                                            }
                                                                        }, 500);
                                                                    }
                                                                }, 500);
                                                            }
                                                        }, 500);
                                                    }
                                                }, 500);
                                            }
                                        }, 500);
                                    }
                                }, 500);
                            }
                        }, 500);
                    }
                }, 500);
            }
        });

    }


    /**
     * This sends only EF, the same command that ends each music sequence.
     */
    public void doPlayMusic(View v){
        if(!isConnected)
            return;

        mService.requestEF();
    }

    public void onClickLedOn(View v)
    {
        // equalsIgnoreCase is called on this value, so it must not be null. The name match ignores
        // case.
        String kpopGroupName = GeneralHelper.getInstance(this).getKPOPGroupName();
        if(kpopGroupName.equalsIgnoreCase("ikon")){
            mService.requestRGBNew(255, 0, 0);
            mService.requestBrightnessNew(10);
        }else if(kpopGroupName.equalsIgnoreCase("twice")){
            mService.requestTwiceColor();
            mService.requestBrightnessNew(10);
        }else if(kpopGroupName.equalsIgnoreCase("god")){
            mService.requestRGBNew(0, 255, 255);
            mService.requestBrightnessNew(10);

        }else{
            // Groups other than ikon, twice and god get requestColorNew(0) and no brightness call.
            mService.requestColorNew(0);

        }
    }

    public void onClickLedOff(View v)
    {
        mService.requestLedOffNew();
    }


    public void onClickParty(View v)
    {
        mService.requestPartyNew(mSpeed);
    }


    public void onClickTherapy(View v)
    {
        mService.requestTherapyNew(mSpeed);
    }

    public void onClickCandle(View v)
    {
        mService.requestCandleNew(mSpeed);
    }

    public void onClickTwoColor(View v)
    {
        mService.requestTwoColorNew(mSpeed);

    }

    public void onClickRainbow(View v)
    {
        mService.requestRainbowNew(mSpeed);
    }

    public void onClickRotation(View v){

        // twice and zb1 send the same pair of commands. Any group other than twice, zb1 and DAY6
        // sends nothing.
        if( GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("twice")){
            mService.requestTwiceColor();
            mService.requestRotationNew(0x02, 5);

        }else if( GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("zb1")){


            mService.requestTwiceColor();
            mService.requestRotationNew(0x02, 5);
        }
        else if( GeneralHelper.getInstance(null).getKPOPGroupName().equalsIgnoreCase("DAY6") ){
            mService.requestDay6Rotation(5, 5, 2);
        }
    }

    public void onClickPacket(View v)
    {
        Log.e("MainActivity","cmd > 패킷을 보내보자");
        Intent intent = new Intent(this, PacketTestActivity.class);
        startActivity(intent);
    }

    
    public void onClickRGBSM1(View v){

        if(!isConnected)
            return;

        mService.requestE1(mRed, mGreen, mBlue, mSpeed);
    }

    public void onClickRGBSM2(View v){

        if(!isConnected)
            return;

        mService.requestE2(mRed, mGreen, mBlue, mSpeed);
    }

    public void onClickRGBSM3(View v){


        if(!isConnected)
            return;

        mService.requestE3(mRed, mGreen, mBlue, mSpeed);

    }

    public void onClickRGBSM4(View v){

        if(!isConnected)
            return;

        mService.requestE4(mRed, mGreen, mBlue, mSpeed);
    }

    public void onClickRGBON(View v){

        if(!isConnected)
            return;

        mService.requestE6(mRed, mGreen, mBlue, mSpeed);
    }

    public void doLedOff(View v) {

        if(!isConnected)
            return;

        mService.requestLedOffNew();
    }


    public void doLedOn(View v) {

        if(!isConnected)
            return;

        mService.requestLedOnNew();

    }

    public void doParty(View v) {

        if(!isConnected)
            return;

        mService.requestPartyNew(mSpeed);

    }

    /**
     * The *New(int level) variants pass the caller's level straight through. The View handlers
     * above them send mSpeed instead.
     */
    public void doPartyNew(int level) {

        if(!isConnected)
            return;

        mService.requestPartyNew(level);

    }

    public void doTherapy(View v) {

        if(!isConnected)
            return;

        mService.requestTherapyNew(mSpeed);

    }

    public void doTherapyNew(int level) {

        if(!isConnected)
            return;

        mService.requestTherapyNew(level);

    }

    public void doTwoColor(View v) {

        if(!isConnected)
            return;

        mService.requestTwoColorNew(mSpeed);
    }

    public void doTwoColorNew(int level) {

        if(!isConnected)
            return;

        mService.requestTwoColorNew(level);
    }

    public void doCandle(View v) {
        if(!isConnected)
            return;

        mService.requestCandleNew(mSpeed);
    }

    public void doCandleNew(int level) {
        if(!isConnected)
            return;

        mService.requestCandleNew(level);
    }

    public void doRainbow(View v) {

        if(!isConnected)
            return;

        mService.requestRainbowNew(mSpeed);
    }

    public void doRainbowNew(int level) {

        if(!isConnected)
            return;

        mService.requestRainbowNew(level);
    }


    public void doRainbow1(View v) {

        if(!isConnected)
            return;

        mService.requestRainbow1();
    }

    public void doRainbow2(View v) {

        if(!isConnected)
            return;

        mService.requestRainbow2();
    }

    public void doRGB(View v) {

        if(!isConnected)
            return;

        mService.requestRGB(mRed, mGreen, mBlue);
    }

    /**
     * The version-check flag is cleared before the BLE service is registered. This lets the rest
     * of the activity treat the check as finished.
     */
    private void prcessRegistBLEandRefreshUI(){
        mIsDoingAppVersionCheck = false;

        registBLEService();

        refreshMainUI();
    }


    /**
     * The main UI is refreshed in this order: the left list, the main image, member skin metadata,
     * then the skin itself.
     */
    private void refreshMainUI(){

        updateLeftListView();

        downloadMainImage();

        downloadMemberSkinMetaData();

        refreshSkin();
    }


    /**
     * This opens the store page for this app's own package through the market: scheme. If no
     * installed app handles that scheme, startActivity throws ActivityNotFoundException.
     */
    private void goMarket(){
        Intent goMarket = new Intent(Intent.ACTION_VIEW);
        goMarket.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(goMarket);
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. Only "No" goes on to
     * register the BLE service and refresh the UI. "Confirm" leaves for the store page and skips
     * both.
     */
    private void showAppUpdateDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
        builder.setMessage(getString(R.string.kSTRING_ALERT_APP_UPDATE)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_APP_UPDATE_CONFIRM),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    goMarket();
                }
            })

            .setNegativeButton(getString(R.string.kSTRING_ALERT_NO), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    prcessRegistBLEandRefreshUI();
                }
            });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The object must be a FirmwareInfo, or the cast throws ClassCastException. Its name and path
     * are kept in fields and also captured as finals for the dialog callbacks.
     */
    private void showFirmwareUpdateDialog(Object object){

        FirmwareInfo firmwareInfo = (FirmwareInfo)object;
        final String name = firmwareInfo.name;
        final String path = firmwareInfo.path;
        this.mFirmwareFileName = firmwareInfo.name;
        this.mFirmwareFilePath = firmwareInfo.path;
        Logger.d("MainActivity", "call showFirmwareUpdateDialog1");

        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_NEED),
                this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d("MainActivity", "call showFirmwareUpdateDialog2");
                        // The model names are compared by reference, so they act as fixed
                        // constants. If the connected model is none of the three, confirming does
                        // nothing and no update screen opens.
                        if( GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1010 ) { // firmware v1
                            Intent intent = new Intent(MainActivity.this, FirmwareV1UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            // The firmware update activities read these extra keys. Renaming one
                            // here means renaming it on the receiving side too.
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", false);
                            startActivity(intent);

                        }else if( GeneralHelper.getInstance(MainActivity.this).connectedModelName == GeneralHelper.DeviceModelName.LIGHT_STICK_1020 ) { // firmware v2
                            Intent intent = new Intent(MainActivity.this, FirmwareV2UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                            intent.putExtra("", false);
                            startActivity(intent);

                        } else if ( GeneralHelper.getInstance(MainActivity.this).connectedModelName ==  GeneralHelper.DeviceModelName.LIGHT_STICK_NORDIC) {
                            showAlertView(getString(R.string.kSTRING_ALERT_FIRMWARE_PRESS_BUTTON), getString(R.string.kSTRING_ALERT_FIRMWARE_IF_NOT_PRESS_BUTTON), MainActivity.this,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // The address is read before the mode-change request
                                            // is sent and is then carried into the delayed intent.
                                            // mService.getDevice() is read again 1000 ms later, so
                                            // the service must still hold a device by then.
                                            final String address = mService.getDevice().getAddress();
                                            mService.requestChangeDfuMode("@dfu");

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // DfuActivity starts 1000 ms after the "@dfu"
                                                    // request, not right away. Shortening this delay
                                                    // gives the device less time to act on the mode
                                                    // change before the update screen takes over.
                                                    new Handler().postDelayed(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            Intent intent = new Intent(MainActivity.this, DfuActivity.class);
                                                            intent.putExtra("device", mService.getDevice());
                                                            intent.putExtra("EXTRA_DEVICE_ADDRESS", address);
                                                            intent.putExtra("EXTRA_DEVICE_NAME", name);
                                                            intent.putExtra("EXTRA_FILE_TYPE", 0);
                                                            intent.putExtra("EXTRA_FILE_PATH", path);
                                                            // This checks the extras this activity was launched
                                                            // with, not the new intent. When that extra is
                                                            // present, the firmware path is sent again as the
                                                            // init file path.
                                                            if (getIntent().hasExtra("EXTRA_INIT_FILE_PATH"))
                                                                intent.putExtra("EXTRA_INIT_FILE_PATH", path);
                                                            intent.putExtra("EXTRA_KEEP_BOND", false);
                                                            intent.putExtra("EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU", true);

                                                            // firmware version info
                                                            intent.putExtra("FIRMWARE_FILE_NAME", name);
                                                            intent.putExtra("FIRMWARE_FILE_PATH", path);
                                                            intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                                                            intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                                                            intent.putExtra("", false);

                                                            startActivity(intent);

                                                        }
                                                    }, 1000);
                                                }});


                                        }
                                    });
                        }
                    }
                });
    }
}
