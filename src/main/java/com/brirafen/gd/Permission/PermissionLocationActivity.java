/*
 * Shows a location-permission guide page in a WebView and keeps prompting the user until location
 * access is in place. onCreate builds the WebView, loads the guide URL with the app language
 * appended, then calls checkPermission. onResume calls checkPermission again, and mPrompt keeps
 * these calls, and any later resume, from stacking dialogs. checkPermission sends the user to the
 * system location settings while the network provider is off, and only otherwise asks for the
 * runtime permissions. The screen closes only through mOnClose, doDone or doBack, because the back
 * key is swallowed.
 */
package com.brirafen.gd.Permission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.Helper.AndroidBridge;
import com.brirafen.gd.Helper.CustomJavaScriptListener;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.WebViewClientImpl;
import com.brirafen.gd.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionLocationActivity extends BaseActivity  implements CustomJavaScriptListener {

    private WebView mWebView;
    private TextView txtText;
    private Context mContext;
    /** The prompt checkPermission shows, so that onCreate and the onResume after it show one. */
    private AlertDialog mPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        mContext = this;
        setContentView(R.layout.activity_permission_location);

        applySystemBarsPadding();
        setTitle(R.string.kSTRING_SETTING_PERMISSION_LOCATION);

        initWebView();
        String language = GeneralHelper.getInstance(mContext).getLanguage();
        String url = GeneralHelper.getInstance(this).getPermissionGuideUrl();
        // The language is appended as a query parameter, so a guide URL of "guide.html" and
        // language "ko" loads "guide.html?lang=ko".
        url = String.format("%s?lang=%s", url, language);
        mWebView.loadUrl(url);
        checkPermission();

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPermission();
    }

    public void initWebView() {
        mWebView = findViewById(R.id.location_webview);

        // Returning false leaves the event unconsumed, so the WebView still scrolls and handles
        // taps itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


        WebSettings settings = mWebView.getSettings();

        // JavaScript is needed both for the page's own scripts and for the bridge added below.
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setScrollContainer(true);
        WebSettings webSetting = mWebView.getSettings();

        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Bridge exposed to the page's JavaScript under the name "Android"
        AndroidBridge bridge = new AndroidBridge(mWebView, this);
        bridge.setCustomJavascriptListener(this);
        String title = "Android";

        // A scale of 1 together with overview mode and a wide viewport makes the page open zoomed
        // out to its full width instead of at the default zoom.
        mWebView.setInitialScale(1);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);

        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        // The interface must be added before the first loadUrl, which is why onCreate calls
        // initWebView before loading the guide URL; an interface added later shows up only after
        // the next page load.
        mWebView.addJavascriptInterface(bridge, title);

        WebViewClientImpl mWebViewClient = new WebViewClientImpl(this);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(PermissionLocationActivity.this, R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.kSTRING_ALERT_TITLE))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }
        });
    }

    /**
     * True for any value from hasLocationPermissions other than -1; checkPermission then shows
     * nothing.
     */
    public boolean checkLocation() {
        return  (GeneralHelper.getInstance(this).hasLocationPermissions(this) != -1);

    }

    /**
     * On first launch this runs twice in a row, from onCreate and then onResume; the isShowing
     * check turns the second call into a no-op while the first dialog is up. A dialog that was
     * dismissed no longer blocks, so the next resume prompts again if access is still missing.
     */
    private void checkPermission() {
        if (checkLocation() || (mPrompt != null && mPrompt.isShowing())) {
            return;
        }

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
        // Only the network provider is checked. While it is off, the permission request is not
        // offered at all; location has to be turned on first.
        if ( !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            AlertDialog.Builder alt_bld = new AlertDialog.Builder(PermissionLocationActivity.this, R.style.AlertDialogTheme);

            alt_bld.setMessage(getString(R.string.kSTRING_LOCATION_SOURCE_SETTINGS_INFO)).setCancelable(
                    false).setPositiveButton(getString(R.string.kSTRING_ALERT_SETTING),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Coming back from the settings screen resumes this activity, and
                            // onResume runs checkPermission again, which moves on to the
                            // permission dialog if the provider is now on.
                            startActivityForResult(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.SYSTEM_PERMISSIONS_LOCATION);
                        }
                    }).setNegativeButton(getString(R.string.kSTRING_ALERT_CANCEL),
                    new DialogInterface.OnClickListener() {
                        // Cancel only dismisses the dialog; the prompt comes back on the next
                        // resume.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = alt_bld.create();
            mPrompt = alert;

            alert.setTitle(getString(R.string.kSTRING_ALERT_TITLE));

            alert.show();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
            builder.setMessage(getString(R.string.kSTRING_LOCATIONALLOW_GUIDE))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Background location can be asked for together with the others only on
                            // Android 10 (Q): it does not exist before, and from Android 11 on the
                            // system refuses a request that holds it and the others, so every other
                            // version asks for fine and coarse only.
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                List<String> permissions = new ArrayList<>();
                                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                                // The system permission dialog pauses this activity, so when it
                                // closes onResume runs checkPermission again and re-evaluates the
                                // outcome.
                                ActivityCompat.requestPermissions(PermissionLocationActivity.this, permissions.toArray(new String[permissions.size()]), Constants.APP_PERMISSIONS);
                            } else {
                                List<String> permissions = new ArrayList<>();
                                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                ActivityCompat.requestPermissions(PermissionLocationActivity.this, permissions.toArray(new String[permissions.size()]), Constants.APP_PERMISSIONS);
                            }
                        }
                    });

            AlertDialog alert = builder.create();
            mPrompt = alert;
            alert.show();
        }
    }

    /**
     * Reports RESULT_OK without storing the agreement, unlike doDone.
     */
    public void mOnClose(View v){
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Ignoring the back key means the caller only gets a result through mOnClose, doDone or
     * doBack.
     */
    @Override
    public void onBackPressed() {
        return;
    }
    /**
     * Calls from the page's JavaScript reach this listener but do nothing here.
     */
    @Override
    public void onCallFromJavaScript(String strText) {

    }
    @Override
    public void callToJavaScript(String strFunctionName) {

    }


    /**
     * Records agreement as 1 and copies the server's guide version into the local one, so the two
     * versions match afterwards, then returns RESULT_OK.
     */
    public void doDone(View view) {
        GeneralHelper.getInstance(this).setAgreeLocalPermissionGuide(1);
        String version = GeneralHelper.getInstance(this).getServerPermissionGuideVersion();
        GeneralHelper.getInstance(this).setLocalPermissionGuideVersion(version);

        setResult(RESULT_OK);
        finish();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE is left unconsumed; every other touch that reaches the activity is
        // consumed.
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
            return false;
        }
        return true;
    }
    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED.
     */
    public void doBack(View view) {
        finish();
    }

}
