/*
 * Drives APICallTester, opened from MainActivity, against the AppServer. Each run fills the
 * request count and interval fields and presses start, then reads the success and failure counters
 * from their text views. Three runs in sequence check the count, stopping early, and failures once
 * the server is stopped.
 */
package com.brirafen.gd.Helper;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.brirafen.gd.Main.MainTestBase;
import com.brirafen.gd.R;
import com.brirafen.gd.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The API load-test screen MainActivity opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class APICallTesterTest extends MainTestBase {

    /**
     * Returns the counter exactly as shown, so comparisons are with strings such as "3".
     */
    private String count(APICallTester screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void run(APICallTester screen, String requests, String interval) {
        ((EditText) screen.findViewById(R.id.request_count_textfield)).setText(requests);
        ((EditText) screen.findViewById(R.id.send_interval_textfield)).setText(interval);
        screen.findViewById(R.id.test_start_button).performClick();
    }

    @Test
    public void requestsAreSentAtTheIntervalCountedAndStopped() throws Exception {
        serve();
        launch();
        activity.openAPITestActivity();
        APICallTester screen = Robolectric.buildActivity(APICallTester.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();

        run(screen, "3", "100");
        // Idling 250 ms of looper time covers the 200 ms spanned by three requests sent 100 ms
        // apart.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        TestSupport.waitUntil(() -> count(screen, R.id.response_sucesscount_textview).equals("3"));

        run(screen, "5", "1000");
        // With a 1000 ms interval, stop is pressed after the first success. Five more seconds, in
        // which the other four would have gone out, must leave the count at "1".
        TestSupport.waitUntil(() -> count(screen, R.id.response_sucesscount_textview).equals("1"));
        screen.findViewById(R.id.test_stop_button).performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TestSupport.idle();
        assertEquals("1", count(screen, R.id.response_sucesscount_textview));

        // With the server stopped, both requests of an interval-0 run must fail, and the success
        // counter, which read "1" before, must read "0" for the new run.
        server.stop();
        run(screen, "2", "0");
        TestSupport.waitUntil(() -> count(screen, R.id.response_failcount_textview).equals("2"));
        assertEquals("0", count(screen, R.id.response_sucesscount_textview));
    }
}
