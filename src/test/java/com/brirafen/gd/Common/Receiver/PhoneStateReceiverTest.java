/*
 * Robolectric test checking that the receiver registered in the manifest turns a change of the
 * phone's call state to ringing into exactly one broadcast of the app's own ringing action.
 */
package com.brirafen.gd.Common.Receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {

    @Test
    public void aCallStateIsRebroadcastAsItsAction() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's receiver gets the system's phone-state broadcast, once for each change.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Runs the two queued state broadcasts before the call state is changed.
        ShadowLooper.idleMainLooper();
        // Switches the shadowed telephony service to ringing, the change the receiver has to pick
        // up.
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "0100");
        ShadowLooper.idleMainLooper();
        List<String> actions = new ArrayList<>();
        for (Intent intent : Shadows.shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        // Counting by action skips the two phone-state intents the test sent itself, since
        // getBroadcastIntents also records those; exactly one ringing rebroadcast must appear.
        assertEquals(1, java.util.Collections.frequency(actions, "com.isung.example.ble.scan0000.ACTION_CALL_STATE_RINGING"));
    }
}
