package com.brirafen.gd.Connect;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.brirafen.gd.FAQ.FAQActivity;
import com.brirafen.gd.Main.MainTestBase;
import com.brirafen.gd.R;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.LightStick;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** MainActivity's connect action, through ConnectActivity, against the stand-in light stick. */
public abstract class ConnectTestBase extends MainTestBase {

    protected ActivityController<ConnectActivity> connectController;
    protected ConnectActivity connect;
    protected ShadowActivity.IntentForResult connectRequest;

    @Before
    public void bluetoothOn() {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Lets the stick, the server and the screens answer each other for a few seconds. */
    protected void settle() throws Exception {
        for (int i = 0; i < 6; i++) {
            TestSupport.idle();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** The user lets Bluetooth be turned on, and the connect screen MainActivity asks for opens. */
    protected ConnectActivity openConnectScreen() throws Exception {
        ShadowActivity.IntentForResult enable = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable.intent.getAction())) {
            enable = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        }
        Shadows.shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        connectRequest = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // The connect screen covers MainActivity.
        controller.pause();
        connectController = Robolectric.buildActivity(ConnectActivity.class, connectRequest.intent).setup();
        connect = connectController.get();
        TestSupport.idle();
        return connect;
    }

    /** The FAQ's Initialise while no stick is connected: the FAQ answers OK, and the connect screen opens for it. */
    protected ConnectActivity initialiseFromTheFaq() throws Exception {
        Shadows.shadowOf((ListView) activity.findViewById(R.id.left_listview)).performItemClick(5);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult faq = null;
        while (faq == null || faq.requestCode != 11) {
            faq = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        }
        FAQActivity screen = Robolectric.buildActivity(FAQActivity.class, faq.intent).setup().get();
        screen.firmwareInitializeStart(null);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        Shadows.shadowOf(activity).receiveResult(faq.intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        return openConnectScreen();
    }

    /** From the control panel button: the search for a stick. */
    protected ConnectActivity searchFromMainScreen() throws Exception {
        activity.doControlView(null);
        TestSupport.idle();
        return openConnectScreen();
    }

    /** Start pressed: the five-second scan, then the connection and the sync up to the user's part. */
    protected void startSearch() throws Exception {
        connect.doStart(null);
        TestSupport.idle();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        for (int i = 0; i < 4; i++) {
            TestSupport.idle();
        }
    }

    /** The user taps the tile of the colour the stick shows, or another one, then next. */
    protected void pickColour(LightStick stick, boolean right) throws Exception {
        for (int id : new int[]{R.id.color_view1, R.id.color_view2, R.id.color_view3}) {
            View tile = connect.findViewById(id);
            if ((((ColorDrawable) tile.getBackground()).getColor() == stick.shownColourArgb()) == right) {
                tile.performClick();
                break;
            }
        }
        connect.doNext(null);
        for (int i = 0; i < 4; i++) {
            TestSupport.idle();
        }
    }

    /** Done on the connect screen, and its result handed back to MainActivity. */
    protected void done() throws Exception {
        connect.doDone(null);
        connectController.pause();
        Shadows.shadowOf(activity).receiveResult(connectRequest.intent, Shadows.shadowOf(connect).getResultCode(), null);
        controller.resume();
        connectController.stop().destroy();
        for (int i = 0; i < 4; i++) {
            TestSupport.idle();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** Connects an out-of-date stick and accepts the firmware update MainActivity offers. */
    protected void acceptOfferedUpdate(LightStick stick) throws Exception {
        connectFromMainScreen(stick);
        settle();
        started();
        String need = activity.getString(R.string.kSTRING_ALERT_FIRMWARE_NEED);
        // The offer follows the server's answer, which a busy machine may give later.
        TestSupport.waitUntil(() -> shownAlert(need) != null);
        alertWithMessage(need).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The whole connection a user makes: concert chosen, stick found, registered and done. */
    protected void connectFromMainScreen(LightStick stick) throws Exception {
        launch();
        chooseConcert();
        searchFromMainScreen();
        startSearch();
        pickColour(stick, true);
        done();
    }
}
