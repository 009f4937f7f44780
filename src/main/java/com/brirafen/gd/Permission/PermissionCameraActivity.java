/*
 * Shows the server's permission guide page in the app's language, and on opening asks for the
 * camera permission if it is not yet granted. Leaving through Done reports RESULT_OK; leaving
 * through back sets no result.
 */
package com.brirafen.gd.Permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.WebViewClientImpl;
import com.brirafen.gd.R;

/**
 * The camera permission guide shown before the ticket scanner: the guide page, and a request for
 * the camera permission while it is missing. Done returns RESULT_OK.
 */
public class PermissionCameraActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_permission_camera);
        applySystemBarsPadding();
        setTitle(R.string.kSTRING_SETTING_PERMISSION_CAMERA);

        mWebView = findViewById(R.id.camera_webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClientImpl(this));

        String language = GeneralHelper.getInstance(this).getLanguage();
        String url = GeneralHelper.getInstance(this).getPermissionGuideUrl();
        // The page is the guide URL with ?lang= and the helper's language appended.
        mWebView.loadUrl(String.format("%s?lang=%s", url, language));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 4 tags this request in the permission result. When the permission is
            // already granted, no dialog is shown.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 4);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the exit animation applies to every close, through Done or
        // back.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public void doDone(View view) {
        setResult(RESULT_OK);
        finish();
    }

    public void doBack(View view) {
        // No result is set, so the caller receives RESULT_CANCELED.
        finish();
    }
}
