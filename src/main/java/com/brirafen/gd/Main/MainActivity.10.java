package com.brirafen.gd.Main;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.brirafen.gd.Common.CustomViews.TextEntryListener;
import com.brirafen.gd.Common.Utility.Logger;
import com.brirafen.gd.Connect.ConnectionManager;
import com.brirafen.gd.Helper.APIClient;
import com.brirafen.gd.Helper.AnimationHelper;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.brirafen.gd.gaiaotau.activities.ModelActivity;
import java.util.Random;

public class MainActivity extends ModelActivity implements CustomJavaScriptListener, TextEntryListener {
    Toast mToast;

    boolean isOpenControlView, isConnected, isConnectedFully;
    private boolean mIsDoingAppVersionCheck;

    private boolean isTwoSecond, isDownloadEnd, isDownloadFail;
    private boolean isAniTwoSecond, isAniDownloadEnd, isAniDownloadFail;
    private String  mNewAniFileVersion;

    private boolean isStartedBleService;

    private String mNewSeatFileVersion;

    /**
     * Builds an eight-value activation challenge, saves the derived value locally and sends the
     * challenge with it to the service; each call draws new random inputs.
     */
    private void checkActivation() {

        int[][] confido = new int[][]{
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        };

        int[][] milky = new int[][]{
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        };

        // Layout: slots 0 and 1 are fixed, slots 2 to 5 are table coordinates, slot 6 is the
        // operand and slot 7 the operation.
        int[] tmparry = new int[8];

        tmparry[0] = -1;
        tmparry[1] = -96;

        Random random = new Random();

        // Each coordinate is 0..9, so it always indexes inside the 10x10 tables.
        int i1 = random.nextInt(10);
        int i2 = random.nextInt(10);
        int i3 = random.nextInt(10);
        int i4 = random.nextInt(10);

        // The operand is 1..254, and the mode is 1..3.
        int ts = random.nextInt(254) + 1;
        int mode = random.nextInt(3) + 1;

        tmparry[2] = i1;
        tmparry[3] = i2;
        tmparry[4] = i3;
        tmparry[5] = i4;
        tmparry[6] = ts;
        tmparry[7] = mode;

        // Adds one entry from each table, keeping only the low byte.
        int sum = uInt8Sum(confido[tmparry[2]][tmparry[3]], milky[tmparry[4]][tmparry[5]]);

        // Each branch folds the operand into the value. The (byte) cast keeps the low 8 bits as a
        // signed value, so 200 is stored and sent as -56.
        if(tmparry[7] == 1) {
            // Example: 250 + 10 = 260, and 260 % 256 = 4.
            sum = (byte) (uInt8Sum(sum,tmparry[6]) & 0xff); // + TS
        } else if(tmparry[7] == 2){
            // Takes the absolute difference, so the result is never negative before the cast.
            // Example: 10 and 30 give 20.
            if (sum < tmparry[6]) {
                sum =(byte) (tmparry[6] - sum); // - TS
            } else {
                sum = (byte) (sum - tmparry[6]); // - TS
            }
        } else if(tmparry[7] == 3){
            // Example: 20 * 15 = 300, and 300 % 256 = 44.
            sum = (byte) (uInt8Multi(sum,tmparry[6]) & 0xff); // * TS
        } else if(tmparry[7] == 4){
            if (sum < tmparry[6]) {
                sum = (byte) (tmparry[6] / sum); // / TS
            } else {
                sum = (byte) (sum / tmparry[6]); // / TS
            }
        }
        // The same value is both saved locally and passed as the last argument of the auth
        // request.
        GeneralHelper.getInstance(this).setActivationDeviceSetting(sum);
        mService.requestAuth(tmparry[2], tmparry[3], tmparry[4], tmparry[5], tmparry[6], tmparry[7], sum);

    }

    /**
     * Adds the low bytes of both arguments, wrapping modulo 256. Example: 200 + 100 = 300, which
     * gives 44.
     */
    private int uInt8Sum(int param1, int param2)
    {
        return ((param1 & 0x00FF) + (param2 & 0x00FF)) % (0x00FF + 1);
    }

    /**
     * Multiplies the low bytes of both arguments, wrapping modulo 256. The largest product, 255 *
     * 255 = 65025, fits in an int before the modulo.
     */
    public int uInt8Multi(int param1, int param2)
    {
        return ((param1 & 0x00FF) * (param2 & 0x00FF)) % (0x00FF + 1);
    }


    @Override
    protected void onServiceConnected() {
        isStartedBleService = true;
    }


    @Override
    protected void onServiceDisconnected() {
        isStartedBleService = false;
        Logger.d("MainActivity", "MainActivity onServiceDisconnected ");
    }


    private void registBLEService() {

    }


    // connectionState: 0 = disconnected, 1 = connecting, 2 = connected
    private void onConnectionStateHasChanged(int connectionState) {
        // The raw state is passed on first; states 0 and 2 then set a second value, and state 1
        // does not.
        ConnectionManager.getInstance().setConnectionState(connectionState);

        if (connectionState == 0) {
            ConnectionManager.getInstance().setConnectionState(0L);
            // A disconnect clears both connection flags, shows a blank firmware version, closes
            // the control view and alerts the user.
            isConnected = false;
            isConnectedFully = false;
            updateLeftListView();
            if (mToast != null)
                mToast.cancel();

            GeneralHelper.getInstance(MainActivity.this).setDeviceFirmwareVersion(" ");
            closeControlView(true);
            refreshBottomTitle();
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_DISCONNECTED_DEVICE),
                    this);
        } else if (connectionState == 1) {
            // Any earlier toast is cancelled first so that only one connection toast is on screen
            // at a time.
            if (mToast != null)
                mToast.cancel();
            mToast = Toast.makeText(MainActivity.this, R.string.kSTRING_NOW_CONNECTING, Toast.LENGTH_SHORT);
            mToast.show();
        } else if (connectionState == 2) {
            ConnectionManager.getInstance().setConnectionState(1L);
            // Only isConnected is set here; isConnectedFully stays as it was.
            isConnected = true;
            updateLeftListView();
            if (mToast != null)
                mToast.cancel();
            mToast =
                    Toast.makeText(MainActivity.this, getString(R.string.kSTRING_NOW_CONNECTED), Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    public void checkFinished() {}

    /**
     * When an animation ends, moves the control top layout by the title's height and rotates the
     * button; isOpenControlView picks the direction. All steps take 250 ms.
     */
    private final class openControlViewAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.control_top_layout);
            ImageButton controlOpenButton = (ImageButton) findViewById(R.id.control_open_button);
            TextView controlTitleView = (TextView) findViewById(R.id.main_controltitleview);
            ImageView dimView = (ImageView) findViewById(R.id.main_dim_view);
            if (isOpenControlView) {
                int distance = controlTitleView.getHeight();
                AnimationHelper.getInstance().moveAnimation(topLayout, 0, 0, 0, distance, 250);
                AnimationHelper.getInstance().rotateAnimation(controlOpenButton, 0, 180, 250);
                AnimationHelper.getInstance().alphaAnimation(controlTitleView, false, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), false, 250);
                AnimationHelper.getInstance().alphaAnimation(dimView, true, 250);
            } else {
                int distance = controlTitleView.getHeight();
                AnimationHelper.getInstance().moveAnimation(topLayout, 0, 0, distance, 0, 250);
                AnimationHelper.getInstance().rotateAnimation(controlOpenButton, 180, 0, 250);
                AnimationHelper.getInstance().alphaAnimation(controlTitleView, true, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), true, 250);
                AnimationHelper.getInstance().alphaAnimation(dimView, false, 250);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private class FirmwareInfo {
        private String name;
        private String path;
    }

    /**
     * Message codes: 0 refreshes the UI, 1 asks for an app update, 2 and 3 pass msg.obj to a
     * firmware dialog. Any other code is ignored.
     */
    public class UpdateCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    prcessRegistBLEandRefreshUI();
                    break;

                case 1:
                    // The check flag is cleared before the dialog is shown.
                    mIsDoingAppVersionCheck = false;
                    showAppUpdateDialog();
                    break;

                case 2:
                    Logger.d("MainActivity", "11111RESULT_NEED_FIRMWARE_UPDATE1111");
                    showFirmwareUpdateDialog(msg.obj);
                    break;
                case 3:
                    Logger.d("MainActivity", "11111RESULT_NEED_FACTORY_FIRMWARE_UPDATE1111");
                    showFirmwareInitializeUpdateDialog(msg.obj);
                    break;
            }
        }
    }

    /**
     * Downloads the seat data as "seat.json". A result of 0 means the link was fetched, and -1
     * means failure.
     */
    private class DownloadConcertSeatsTask extends AsyncTask<Object, Integer, Long> {

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected Long doInBackground(Object... params) {
            long result = -1;
            isDownloadFail = false;

            String url;
            try {
                Logger.d("MainActivity", "DownloadConcertSeatsTask : use seat link");
                url = DownloadHelper.getInstance(MainActivity.this).fetchDataFromUrl(
                        APIClient.getConcertSeatUrlLink());
                if (url.equalsIgnoreCase("")) {
                    result = -1;
                    isDownloadFail = true;
                } else {
                    result = 0;
                }

                final LinearLayout layout = (LinearLayout) findViewById(R.id.downloadView);
                layout.setVisibility(View.VISIBLE);
                final TextView textView = (TextView) layout.findViewById(R.id.mTextView);

                // Progress and completion are posted with runOnUiThread because views may only be
                // changed on the main thread.
                DownloadHelper.getInstance(MainActivity.this).doDownloadSeat(url, "seat.json", new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onProgress(final int progress) {
                        // 진행률을 UI에 업데이트
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("MainActivity", "좌석 다운로드 진행률: " + progress + "%");
                                textView.setText(getString(R.string.kSTRING_DOWNLOAD_WAIT)  + progress + "%\n\n" + getString(R.string.kSTRING_NEED_TIME));

                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        // 다운로드 완료 시 처리
                        Log.d("MainActivity", "좌석 다운로드 완료");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText(getString(R.string.kSTRING_DOWNLOAD_FIT));
                            }
                        });

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
                isDownloadFail = true;
            } finally {
                // Any result other than 0 counts as a failure, both for an empty link and for an
                // exception.
                if (result != 0)
                    isDownloadFail = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            // The download view is hidden here only if isTwoSecond is already set; otherwise it
            // stays visible.
            isDownloadEnd = true;
            if (isTwoSecond) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.downloadView);
                layout.setVisibility(View.GONE);
                if (isDownloadFail)
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                            getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);
            }

            // The seat file version is saved only on success. Control data is fetched in both
            // cases.
            if (!isDownloadFail) {
                GeneralHelper.getInstance(MainActivity.this).setSeatFileVersion(mNewSeatFileVersion);
                Logger.d("MainActivity", "setControlDataZero C5_STATE_NEW_JSON_SEAT ");

                getControlData();

            } else {
                Logger.d("MainActivity", "getControlData 11 ");
                getControlData();
            }
        }
    }

    /**
     * Same flow as the seat task, but for "animation.json" and its own flags. No progress is
     * shown.
     */
    private class DownloadConcertAniTask extends AsyncTask<Object, Integer, Long> {

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected Long doInBackground(Object... params) {
            long result = -1;
            isAniDownloadFail = false;

            String url;
            try {
                Logger.d("MainActivity", "DownloadConcertAniTask : use animation link");
                url = DownloadHelper.getInstance(MainActivity.this).fetchAniDataFromUrl(
                        APIClient.getConcertAniUrlLink());
                if (url.equalsIgnoreCase("")) {
                    result = -1;
                    isAniDownloadFail = true;
                } else {
                    result = 0;
                }

                DownloadHelper.getInstance(MainActivity.this).doDownload(url, "animation.json");
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
                isAniDownloadFail = true;
            } finally {
                if (result != 0)
                    isAniDownloadFail = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            isAniDownloadEnd = true;
            if (isAniTwoSecond) {
                LinearLayout layout = (LinearLayout) findViewById(R.id.downloadView);
                layout.setVisibility(View.GONE);
                if (isAniDownloadFail)
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE),
                            getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);
            }

            // The animation file version is saved only on success.
            if (!isAniDownloadFail) {
                GeneralHelper.getInstance(MainActivity.this).setAniFileVersion(mNewAniFileVersion);
                Logger.d("MainActivity", "setAniDataZero !!!! ");

            } else {
                Logger.d("MainActivity", "getAniData 11 ");

            }

        }
    }

}
