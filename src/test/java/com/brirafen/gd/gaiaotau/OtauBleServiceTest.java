package com.brirafen.gd.gaiaotau;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.ServerSettingParser;
import com.brirafen.gd.Stadium.StadiumActivity;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.brirafen.gd.standin.LightStick;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtauBleServiceTest {

    /**
     * Every message the service sends to the handler, in arrival order.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles the original message once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };
    private OtauBleService service;
    private LightStick stick;

    @Before
    public void setUp() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55");
        service = Robolectric.buildService(OtauBleService.class).create().get();
        service.onBind(new Intent());
        service.addHandler(handler);
        assertTrue(service.connectWithAddress(stick.address));
        // Connecting is complete once a 0xFF16 message arrives, the same code the battery reply is
        // awaited under below.
        TestSupport.waitUntil(() -> last(0xFF16) != null);
    }

    /**
     * Returns the newest message with this code, or null if none arrived.
     */
    private Message last(int what) {
        Message found = null;
        for (Message message : messages) {
            if (message.what == what) {
                found = message;
            }
        }
        return found;
    }

    @Test
    public void aRequestReachesTheStickAndItsReplyComesBackAsAMessage() throws Exception {
        assertEquals(BluetoothGatt.STATE_CONNECTED, service.getConnectionState());
        // The connection records the connected stick's model in the GeneralHelper singleton.
        assertEquals(GeneralHelper.DeviceModelName.LIGHT_STICK_1020, GeneralHelper.getInstance(null).connectedModelName);
        messages.clear();
        stick.battery = 77;
        service.requestBattery16();
        TestSupport.waitUntil(() -> last(0xFF16) != null);
        // The battery value set on the stick comes back at byte 3 of the five-byte reply.
        byte[] frame = (byte[]) last(0xFF16).obj;
        assertEquals(5, frame.length);
        assertEquals(77, frame[3] & 0xFF);
        // Two frames with these leading bytes have reached the stick, one of them from this test's
        // request.
        assertEquals(1, stick.framesStartingWith(0xFF, 0x16, 0x00, 0xFF).size() - 1);
    }

    @Test
    public void anUnknownReplyCodeIsDropped() {
        messages.clear();
        // The stick replies with a code the service does not handle.
        stick.reply(0xFF, 0x5A, 0x00, 0xFF);
        ShadowLooper.idleMainLooper();
        for (Message message : messages) {
            // No message with a code of 0xFF00 or above is passed on; lower codes, such as state
            // changes, may still appear.
            assertTrue(message.what < 0xFF00);
        }
    }

    @Test
    public void nothingIsSentToADisconnectedStick() throws Exception {
        stick.disconnect();
        // The service reports the drop as a message with code 0 carrying STATE_DISCONNECTED.
        TestSupport.waitUntil(() -> last(0) != null && (Integer) last(0).obj == BluetoothGatt.STATE_DISCONNECTED);
        int sent = stick.received.size();
        service.requestBattery16();
        ShadowLooper.idleMainLooper();
        assertEquals(sent, stick.received.size());
    }

    @Test
    public void framesCarryWhatTheyAreGivenAndTheirLengthByte() throws Exception {
        service.requestDay6Rotation(3, 1, 4);
        service.requestTwiceColor();
        // Only the second request's frame is awaited; the first request's frame is then expected
        // to have arrived already.
        TestSupport.waitUntil(() -> !stick.framesStartingWith(0xFF, 0x14).isEmpty());
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xE8, 3, 1, 4, 0, (byte) 0xFF, (byte) 0xFF}, stick.framesStartingWith(0xFF, 0xE8).get(0));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x14, 1, 9, (byte) 0xFF}, stick.framesStartingWith(0xFF, 0x14).get(0));
    }

    @Test
    public void zeroedControlDataIsNotSentWithoutTheGroupsProductSetting() {
        // An empty server setting holds no per-group product setting.
        ServerSettingParser.getInstance().setServerSetting("{}");
        StadiumActivity.ConcertAllData concert = new StadiumActivity.ConcertAllData();
        concert.setControlData("1,2,3");
        int sent = stick.received.size();
        service.requestZeroC5(concert);
        service.requestZeroC7(concert);
        service.requestZeroC9(concert);
        ShadowLooper.idleMainLooper();
        // None of the three zeroed control-data requests reaches the stick, even though the
        // concert carries control data.
        assertEquals(sent, stick.received.size());
    }

    @Test
    public void aGaia1010StickBondedAfterConnectingHasItsOwnResponseNotified() throws Exception {
        LightStick stick1010 = new LightStick(LightStick.Model.STICK_1010, "00:11:22:33:44:10");
        // A separate service with no handler is connected to a 1010 stick.
        OtauBleService service1010 = Robolectric.buildService(OtauBleService.class).create().get();
        service1010.onBind(new Intent());
        assertTrue(service1010.connectWithAddress(stick1010.address));
        TestSupport.waitUntil(() -> !stick1010.gaiaReceived.isEmpty());
        // The number of GAIA frames received while connecting is recorded, so that the bond change
        // must add more.
        int registered = stick1010.gaiaReceived.size();
        service1010.onBondStateChange(stick1010.device, BluetoothDevice.BOND_BONDED);
        TestSupport.waitUntil(() -> stick1010.gaiaReceived.size() > registered);
    }
}
