/*
 * Relays string messages from page scripts to a native listener, moving each call from the
 * WebView's script thread onto the activity's UI thread before the listener sees it.
 */
package com.brirafen.gd.Helper;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The object a page reaches as window.Android: Android.callAndroid(message) hands the message to
 * the listener on the UI thread.
 */
public class AndroidBridge {

    private final WebView mWebView;
    private final Activity mActivity;
    private CustomJavaScriptListener mListener;

    public AndroidBridge(WebView webView, Activity activity) {
        mWebView = webView;
        mActivity = activity;
    }

    public void setCustomJavascriptListener(CustomJavaScriptListener listener) {
        mListener = listener;
    }

    /**
     * On API 17 and later only methods with this annotation can be called from script, and WebView
     * runs them on its own background thread, not the UI thread.
     */
    @JavascriptInterface
    public void callAndroid(final String message) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the runnable runs, not when script made the call, so a
                // message that arrives while no listener is set is dropped.
                if (mListener != null) {
                    mListener.onCallFromJavaScript(message);
                }
            }
        });
    }
}
