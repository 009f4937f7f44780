/*
 * Checks that the splash screen sets one asset font on both of its text views and finishes only
 * once 1500 ms of the main looper's clock have passed since it was opened.
 */
package com.brirafen.gd.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.SystemClock;
import android.widget.TextView;

import com.brirafen.gd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsTheAssetFontAndClosesAfterOneAndAHalfSeconds() {
        long opened = SystemClock.uptimeMillis();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Typeface title = ((TextView) activity.findViewById(R.id.splash_titleview)).getTypeface();
        Typeface subtitle = ((TextView) activity.findViewById(R.id.splash_subtitleview)).getTypeface();
        // Both views must hold the very same Typeface object.
        assertSame(title, subtitle);
        ShadowLegacyTypeface shadow = Shadow.extract(title);
        assertEquals("fonts/regular_font.otf", shadow.getFontDescription().getFamilyName());

        // Time already spent in setup is subtracted, so the clock lands exactly 1499 ms after
        // opening; one more millisecond then triggers the finish.
        ShadowLooper.idleMainLooper(opened + 1499 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }
}
