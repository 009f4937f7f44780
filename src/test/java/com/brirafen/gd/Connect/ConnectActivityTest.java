/*
 * Robolectric tests of ConnectActivity. Each test sets up the test LightStick objects, launches
 * through ConnectTestBase's helpers and opens the connect screen. The tests then drive the search,
 * colour choice, done, end and lifecycle steps, and check connect_state, the frames each stick
 * received and the saved preferences.
 */
package com.brirafen.gd.Connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.R;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.LightStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Scanning for, registering and connecting a light stick from MainActivity's connect action. */
@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest extends ConnectTestBase {

    /**
     * The first-time path: while the state is ConnectingSyncLv2, exactly one frame with the first
     * prefix has reached the stick. Choosing the right colour connects, saves the stick's pins and
     * sends them back in exactly one frame; done then stores the address, the model name and a
     * firmware version.
     */
    @Test
    public void aNewStickIsFoundRegisteredByItsColourAndConnected() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        launch();
        searchFromMainScreen();
        startSearch();
        assertEquals(ConnectActivity.Connect_State.ConnectingSyncLv2, connect.connect_state);
        assertEquals(1, stick.framesStartingWith(0xFF, 0x1A, 0x0A, 0xFF).size());
        pickColour(stick, true);
        assertEquals(ConnectActivity.Connect_State.Connected, connect.connect_state);
        assertEquals(stick.pin1, prefs().getPin1());
        assertEquals(stick.pin2, prefs().getPin2());
        assertEquals(1, stick.framesStartingWith(0xFF, 0xAD, 0x03, 0x02, stick.pin1, stick.pin2).size());
        done();
        assertEquals(stick.address, prefs().getLastDevice());
        assertEquals(GeneralHelper.DeviceModelName.LIGHT_STICK_1020, prefs().connectedModelName);
        assertEquals("3.1", prefs().getDeviceFirmwareVersion());
    }

    /**
     * With a saved address and pins and the reconnect alert accepted, the screen reaches Connected
     * without a search, and no frame starting FF 15 reaches the stick.
     */
    @Test
    public void aKnownNordicStickReconnectsByAddressWithItsPins() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:66");
        stick.pin1 = 12;
        stick.pin2 = 34;
        prefs().setPin1(12);
        prefs().setPin2(34);
        prefs().setLastDevice(stick.address);
        launch();
        alertWithMessage(activity.getString(R.string.kSTRING_ALERT_RECONNECT)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        openConnectScreen();
        // Several idle passes let the queued connection steps run one after another.
        for (int i = 0; i < 4; i++) {
            TestSupport.idle();
        }
        assertEquals(ConnectActivity.Connect_State.Connected, connect.connect_state);
        assertTrue(stick.framesStartingWith(0xFF, 0x15).isEmpty());
        // Before done, the address sits in the temp device entry; the last device entry was set
        // during setup.
        assertEquals(stick.address, prefs().getTempDevice());
        done();
        assertEquals(stick.address, prefs().getLastDevice());
    }

    /**
     * Of two advertising 1010 sticks, the one at -40 is connected and the one at -70 is not.
     */
    @Test
    public void theStrongestStickAboveTheSignalFloorIsChosen() throws Exception {
        serve();
        LightStick far = new LightStick(LightStick.Model.STICK_1010, "00:11:22:33:44:01");
        far.rssi = -70;
        far.advertise();
        LightStick near = new LightStick(LightStick.Model.STICK_1010, "00:11:22:33:44:02");
        near.rssi = -40;
        near.advertise();
        launch();
        searchFromMainScreen();
        startSearch();
        assertTrue(near.isConnected());
        assertFalse(far.isConnected());
    }

    /**
     * A lone stick at -85 ends the search as Failed without any connection.
     */
    @Test
    public void withOnlyAWeakStickInRangeTheSearchFails() throws Exception {
        serve();
        LightStick weak = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:03");
        weak.rssi = -85;
        weak.advertise();
        launch();
        searchFromMainScreen();
        startSearch();
        assertEquals(ConnectActivity.Connect_State.Failed, connect.connect_state);
        assertFalse(weak.isConnected());
    }

    @Test
    public void theWrongColourEndsTheSyncAndDisconnects() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        launch();
        searchFromMainScreen();
        // The place title is still empty before the search; once the search starts, the
        // colour-choice hint is shown.
        assertEquals("", ((TextView) connect.findViewById(R.id.place_titleview)).getText().toString());
        startSearch();
        assertEquals(connect.getString(R.string.kSTRING_CONNECT_MODE_COLOR_CHOISE_INFO),
                ((TextView) connect.findViewById(R.id.color_choise_info)).getText().toString());
        // A wrong pick brings the wrong-colour alert. Dismissing it returns the screen to Ready,
        // with the stick disconnected and pin 1 still 0.
        pickColour(stick, false);
        alertWithMessage(connect.getString(R.string.kSTRING_WRONG_COLOR_SELECT)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(ConnectActivity.Connect_State.Ready, connect.connect_state);
        assertFalse(stick.isConnected());
        assertEquals(0, prefs().getPin1());
    }

    @Test
    public void aRefusedRegistrationEndsTheSync() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        // A registerResult of 0 makes the stick refuse registration. It is disconnected before the
        // LV3 failure alert appears, and no pin is saved.
        stick.registerResult = 0;
        launch();
        searchFromMainScreen();
        startSearch();
        pickColour(stick, true);
        assertFalse(stick.isConnected());
        alertWithMessage(connect.getString(R.string.kSTRING_ALERT_CONNECT_LV3_FAIL)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(ConnectActivity.Connect_State.Ready, connect.connect_state);
        assertEquals(0, prefs().getPin1());
    }

    @Test
    public void aRefusedKeyConfirmationShowsItsReason() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        // A confirmResult of 3 is expected to produce the LV4 failure alert bearing the matching
        // number, after the stick has been disconnected.
        stick.confirmResult = 3;
        launch();
        searchFromMainScreen();
        startSearch();
        pickColour(stick, true);
        assertFalse(stick.isConnected());
        alertWithMessage(connect.getString(R.string.kSTRING_ALERT_CONNECT_LV4_FAIL3));
    }

    @Test
    public void aLowBatteryIsReportedAndTheFrequencySetAfterConnecting() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:66").advertise();
        // A battery level of 20 must bring the battery warning, and the saved frequency check of 7
        // must reach the stick.
        stick.battery = 20;
        prefs().setFrequencyCheck(7);
        launch();
        searchFromMainScreen();
        startSearch();
        pickColour(stick, true);
        alertWithMessage(connect.getString(R.string.kSTRING_ALERT_BATTERY_WARNING));
        assertEquals(7, stick.frequency);
    }

    @Test
    public void endTurnsTheLightOffAndDisconnects() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        launch();
        searchFromMainScreen();
        startSearch();
        connect.doEnd(null);
        // A second of main-looper time lets the delayed steps of doEnd run. Exactly one frame with
        // this prefix must arrive, and then the stick is disconnected.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        TestSupport.idle();
        assertEquals(1, stick.framesStartingWith(0xFF, 0xA2, 0x00, 0xFF).size());
        assertFalse(stick.isConnected());
    }

    @Test
    public void aFactoryInitialiseReturnsItsOwnResult() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        launch();
        searchFromMainScreen();
        // The flag is set before the search, so doDone ends the screen with the
        // firmware-initialise result code instead of the usual one.
        connect.mIsFactoryFirmwareInitializing = true;
        startSearch();
        pickColour(stick, true);
        connect.doDone(null);
        assertEquals(Constants.RESULT_NEED_FIRMWARE_INITIALIZE_UPDATE, Shadows.shadowOf(connect).getResultCode());
    }

    @Test
    public void turningBluetoothOnFromTheConnectScreenStartsTheSearch() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        launch();
        searchFromMainScreen();
        // The adapter is off before doStart, so doStart asks for Bluetooth to be enabled through
        // an activity result instead of scanning.
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        connect.doStart(null);
        org.robolectric.shadows.ShadowActivity.IntentForResult enable = Shadows.shadowOf(connect).getNextStartedActivityForResult();
        // The adapter is turned on before RESULT_OK is delivered, so the result handler finds it
        // enabled and the search continues to a connection.
        org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf(connect).receiveResult(enable.intent, Activity.RESULT_OK, null);
        startSearch();
        assertTrue(stick.isConnected());
    }

    @Test
    public void aStickThatStopsAnsweringTimesOut() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        // The stick accepts the connection but never answers. The test waits up to 20000 ms for
        // Failed and then expects the device-error alert.
        stick.answering = false;
        launch();
        searchFromMainScreen();
        startSearch();
        assertTrue(stick.isConnected());
        TestSupport.waitUntil(() -> connect.connect_state == ConnectActivity.Connect_State.Failed, 20000);
        alertWithMessage(connect.getString(R.string.kSTRING_COMMON_DEVICE_ERROR));
    }

    @Test
    public void leavingDuringTheScanSearchesAgainOnReturn() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        launch();
        searchFromMainScreen();
        // No frames: the progress ring keeps each frame asking for the next while the search runs.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        connect.doStart(null);
        // Pausing and resuming during the scan must not lose the search. After six seconds of
        // looper time it has restarted, reached ConnectingSyncLv2 and connected the stick.
        connectController.pause();
        connectController.resume();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        settle();
        assertEquals(ConnectActivity.Connect_State.ConnectingSyncLv2, connect.connect_state);
        assertTrue(stick.isConnected());
    }
}
