package com.brirafen.gd.DFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brirafen.gd.Connect.ConnectTestBase;
import com.brirafen.gd.R;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.LightStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic band sticks: the offered update through DfuActivity, and DfuInitiatorActivity's scanner. The DFU run itself is
 * the library's DfuService; its outcome reaches the screen as the library's own progress and error broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuTest extends ConnectTestBase {

    /** The Nordic stick is connected, the offered update accepted and the button pressed; DfuActivity starts the library's service. */
    private DfuActivity startOfferedUpdate(LightStick stick) throws Exception {
        connectFromMainScreen(stick);
        settle();
        started();
        alertWithMessage(activity.getString(R.string.kSTRING_ALERT_FIRMWARE_NEED)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        alertWithMessage(activity.getString(R.string.kSTRING_ALERT_FIRMWARE_IF_NOT_PRESS_BUTTON)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertArrayEquals("@dfu".getBytes(StandardCharsets.US_ASCII), stick.framesStartingWith('@').get(0));
        Intent update = Shadows.shadowOf(activity).getNextStartedActivity();
        controller.pause();
        DfuActivity screen = Robolectric.buildActivity(DfuActivity.class, update).setup().get();
        Intent[] service = new Intent[1];
        TestSupport.waitUntil(() -> {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(DfuService.class.getName())) {
                service[0] = next;
            }
            return service[0] != null;
        });
        assertEquals(stick.address, service[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertTrue(new File(service[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).exists());
        return screen;
    }

    private void libraryBroadcasts(Intent intent, String address) throws Exception {
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        settle();
    }

    @Test
    public void aNordicStickIsUpdatedFromTheOfferedUpdate() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:55").advertise();
        stick.firmwareMinor = 0;
        DfuActivity screen = startOfferedUpdate(stick);
        libraryBroadcasts(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED), stick.address);
        alertWithMessage(screen.getString(R.string.kSTRING_ALERT_FIRMWARE_NORDIC_COMPLETE));
        assertEquals("true", server.posts().get(server.posts().size() - 1).fields.get("success"));
    }

    @Test
    public void aFailingDfuEndsWithItsFailure() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:55").advertise();
        stick.firmwareMinor = 0;
        DfuActivity screen = startOfferedUpdate(stick);
        libraryBroadcasts(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER), stick.address);
        alertWithMessage(screen.getString(R.string.kSTRING_FIRMWARE_UPDATE_FAILED));
        assertEquals("false", server.posts().get(server.posts().size() - 1).fields.get("success"));
    }

    @Test
    public void theInitiatorsScannerPicksAStickOrIsCancelled() throws Exception {
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(band));
        Intent request = new Intent().putExtra(DfuBaseService.EXTRA_FILE_PATH, "/sdcard/band.zip");

        DfuInitiatorActivity initiator = Robolectric.buildActivity(DfuInitiatorActivity.class, request).setup().get();
        TestSupport.idle();
        DialogFragment scanner = (DialogFragment) initiator.getSupportFragmentManager().getFragments().get(0);
        ListView list = scanner.getDialog().findViewById(android.R.id.list);
        Shadows.shadowOf(list).performItemClick(0);
        Intent service = Shadows.shadowOf(initiator).getNextStartedService();
        assertEquals("00:11:22:33:44:66", service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("/sdcard/band.zip", service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(service.getBooleanExtra(DfuBaseService.EXTRA_UNSAFE_EXPERIMENTAL_BUTTONLESS_DFU, false));
        assertTrue(initiator.isFinishing());

        DfuInitiatorActivity cancelled = Robolectric.buildActivity(DfuInitiatorActivity.class, request).setup().get();
        TestSupport.idle();
        ((DialogFragment) cancelled.getSupportFragmentManager().getFragments().get(0)).getDialog().cancel();
        TestSupport.idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(cancelled).getResultCode());
    }
}
