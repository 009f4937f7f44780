/*
 * Start cancels anything still queued, resets both counters, reads the request count and interval
 * fields and queues one delayed sendRequest per request on the main-thread handler. Each answer
 * raises one counter and redraws both. Stop and onDestroy remove only requests not yet sent; ones
 * already sent still report back and are counted.
 */
package com.brirafen.gd.Helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.R;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Load test of the app server: sends the given number of app-setting requests, one every given
 * number of milliseconds, and counts the answers that succeed and fail. Stop cancels the requests
 * not sent yet.
 */
public class APICallTester extends BaseActivity {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mSuccessCount;
    private int mFailCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_api_calltest);
        applySystemBarsPadding();
        findViewById(R.id.test_start_button).setOnClickListener(this::doStart);
        findViewById(R.id.test_stop_button).setOnClickListener(this::doStop);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Empty or non-numeric input counts as 0, so a count of 0 sends nothing and an interval of 0
     * sends everything at once; " 12 " is trimmed and read as 12.
     */
    private int number(int id) {
        try {
            return Integer.parseInt(((EditText) findViewById(id)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showCounts() {
        ((TextView) findViewById(R.id.response_sucesscount_textview)).setText(String.valueOf(mSuccessCount));
        ((TextView) findViewById(R.id.response_failcount_textview)).setText(String.valueOf(mFailCount));
    }

    public void doStart(View view) {
        // Clears a previous run's queue first, so a restart never mixes old and new requests in
        // the counts.
        mHandler.removeCallbacksAndMessages(null);
        mSuccessCount = 0;
        mFailCount = 0;
        showCounts();
        int count = number(R.id.request_count_textfield);
        int interval = number(R.id.send_interval_textfield);
        for (int i = 0; i < count; i++) {
            // Request i goes out i × interval ms after Start: a count of 3 with 500 gives 0, 500
            // and 1000 ms. The long cast keeps the product from overflowing int.
            mHandler.postDelayed(this::sendRequest, (long) i * interval);
        }
    }

    public void doStop(View view) {
        mHandler.removeCallbacksAndMessages(null);
    }

    private void sendRequest() {
        APIClient.appSettingVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                mSuccessCount++;
                showCounts();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mFailCount++;
                showCounts();
            }

            // Failures can arrive with a JSON body or a plain string body; both overloads count,
            // so no failed request goes uncounted.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mFailCount++;
                showCounts();
            }
        });
    }
}
