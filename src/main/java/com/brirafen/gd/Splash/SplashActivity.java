/*
 * Shows the splash layout, applies one font loaded from the assets to the title and subtitle
 * views, and then closes itself about 1.5 seconds later. A Handler with no other users receives a
 * delayed empty message, and its handleMessage calls finish.
 */
package com.brirafen.gd.Splash;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.R;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        applySystemBarsPadding();

        // Needs to run after setContentView, because it looks up the splash text views in the
        // inflated layout.
        refreshUI();

        // This handler only ever receives the one message posted below, so any message it gets
        // ends the activity.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                finish();
            }
        };
        // The delay is 1500 ms, so the splash closes about one and a half seconds after onCreate.
        handler.sendEmptyMessageDelayed(0, 1500);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void refreshUI(){
        // The font is loaded again from fonts/regular_font.otf on each call and used for both
        // views.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        TextView titleText = findViewById(R.id.splash_titleview);
        titleText.setTypeface(typeface);

        TextView subtitleText = findViewById(R.id.splash_subtitleview);
        subtitleText.setTypeface(typeface);
    }
}
