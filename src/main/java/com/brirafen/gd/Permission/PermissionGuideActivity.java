/*
 * Loads the permission guide page into a WebView with JavaScript on, and closes with a result that
 * depends on the button pressed.
 */
package com.brirafen.gd.Permission;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.WebViewClientImpl;
import com.brirafen.gd.R;

/**
 * Shows the server's permission guide page. Done returns RESULT_OK, after which MainActivity
 * stores the agreement and asks for the app permissions; back returns RESULT_CANCELED.
 */
public class PermissionGuideActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_permission_guide);
        applySystemBarsPadding();

        mWebView = findViewById(R.id.guide_webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClientImpl(this));

        String language = GeneralHelper.getInstance(this).getLanguage();
        String url = GeneralHelper.getInstance(this).getPermissionGuideUrl();
        // The same page as the camera guide: the guide URL with ?lang= and the language appended.
        mWebView.loadUrl(String.format("%s?lang=%s", url, language));
    }

    @Override
    public void finish() {
        super.finish();
        // Overriding finish puts the exit animation on both ways out.
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public void doDone(View view) {
        setResult(RESULT_OK);
        // The result is set before finish so the caller sees it.
        finish();
    }

    public void doBack(View view) {
        // Leaves the result unset, which the caller receives as RESULT_CANCELED.
        finish();
    }
}
