/*
 * Drives the Nordic firmware update end to end. A NORDIC-model LightStick is connected through the
 * inherited ConnectTestBase steps and the offered update is accepted. The DfuService intent that
 * DfuActivity starts is captured and run on a thread of its own, so the main looper stays free to
 * answer. The stick records the image it receives and whether it took it, and the AppServer
 * records the statistics post, so each test checks both ends. A separate test drives
 * DfuInitiatorActivity's scanner dialog with one bonded device: once picking it, once cancelling
 * it.
 */
package com.brirafen.gd.DFU;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic band sticks: the offered update through DfuActivity, run by the library's DfuService against the stand-in
 * stick's DFU bootloader, and DfuInitiatorActivity's scanner.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuTest extends ConnectTestBase {

    /**
     * The Nordic stick is connected, the offered update accepted and the button pressed; DfuActivity downloads the zip
     * and starts DfuService, which runs off the main thread as an IntentService does, until the screen shows its end.
     */
    private void updateFromTheOfferedUpdate(LightStick stick, int end) throws Exception {
        // Callers lower the stick's firmwareMinor first, so that MainActivity has an update to
        // offer here.
        acceptOfferedUpdate(stick);
        // A second alert follows the offer. Its positive button makes the app send the "@dfu"
        // frame, which the assertion after settle reads back as the first frame starting with '@'.
        alertWithMessage(activity.getString(R.string.kSTRING_ALERT_FIRMWARE_IF_NOT_PRESS_BUTTON)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertArrayEquals("@dfu".getBytes(StandardCharsets.US_ASCII), stick.framesStartingWith('@').get(0));
        // Robolectric records started activities but does not launch them, so DfuActivity is built
        // by hand from the intent MainActivity started.
        Intent update = Shadows.shadowOf(activity).getNextStartedActivity();
        // Pausing MainActivity mirrors the update screen covering it, as openConnectScreen does
        // for the connect screen.
        controller.pause();
        DfuActivity screen = Robolectric.buildActivity(DfuActivity.class, update).setup().get();
        // A one-element array lets the lambda below store what it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] service = new Intent[1];
        TestSupport.waitUntil(() -> {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Each poll takes one started service off the queue; services other than DfuService
            // are dropped until DfuService's intent appears.
            if (next != null && next.getComponent().getClassName().equals(DfuService.class.getName())) {
                service[0] = next;
            }
            return service[0] != null;
        });
        assertEquals(stick.address, service[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertTrue(new File(service[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).exists());
        // Robolectric only creates the service. onHandleIntent is then called by reflection on a
        // new thread, so the main thread can keep polling for the end alert while the transfer
        // runs.
        DfuService dfu = Robolectric.buildService(DfuService.class, service[0]).create().get();
        new Thread(() -> ReflectionHelpers.callInstanceMethod(dfu, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, service[0]))).start();
        // The catch treats an AssertionError from alertWithMessage as "not yet", so polling goes
        // on until the end alert is shown or 60000 ms pass.
        TestSupport.waitUntil(() -> {
            try {
                return alertWithMessage(screen.getString(end)) != null;
            } catch (AssertionError notYet) {
                return false;
            }
        }, 60000);
    }

    @Test
    public void aNordicStickIsUpdatedFromTheOfferedUpdate() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:55").advertise();
        // firmwareMinor 0 makes the stick older than the server's version, so the update is
        // offered.
        stick.firmwareMinor = 0;
        updateFromTheOfferedUpdate(stick, R.string.kSTRING_ALERT_FIRMWARE_NORDIC_COMPLETE);
        // The bytes the stick received must equal band_app.bin, taken from the zip under the
        // server data directory that the basedir system property points to.
        try (ZipFile zip = new ZipFile(System.getProperty("basedir") + "/stubs/server-data/downloads/firmware/firmware_Nordic.zip")) {
            assertArrayEquals(zip.getInputStream(zip.getEntry("band_app.bin")).readAllBytes(), stick.dfuImage.toByteArray());
        }
        assertTrue(stick.dfuImageTaken);
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannel("dfu"));
        // The last post the server received must report success "true".
        assertEquals("true", server.posts().get(server.posts().size() - 1).fields.get("success"));
    }

    @Test
    public void aFailingDfuEndsWithItsFailure() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:55").advertise();
        stick.firmwareMinor = 0;
        // With dfuFailOn set, the run must end on the failed-update alert instead, the stick must
        // not take the image, and the last post must report success "false".
        stick.dfuFailOn = 0x04;
        updateFromTheOfferedUpdate(stick, R.string.kSTRING_FIRMWARE_UPDATE_FAILED);
        assertFalse(stick.dfuImageTaken);
        assertEquals("false", server.posts().get(server.posts().size() - 1).fields.get("success"));
    }

    @Test
    public void theInitiatorsScannerPicksAStickOrIsCancelled() throws Exception {
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // One bonded device is given so that the scanner list's first row, position 0, is that
        // device.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(band));
        Intent request = new Intent().putExtra(DfuBaseService.EXTRA_FILE_PATH, "/sdcard/band.zip");

        DfuInitiatorActivity initiator = Robolectric.buildActivity(DfuInitiatorActivity.class, request).setup().get();
        TestSupport.idle();
        // The scanner dialog is taken as the first fragment of the initiator's fragment manager.
        DialogFragment scanner = (DialogFragment) initiator.getSupportFragmentManager().getFragments().get(0);
        ListView list = scanner.getDialog().findViewById(android.R.id.list);
        Shadows.shadowOf(list).performItemClick(0);
        // Picking the row must start DfuService directly, carry the row's address and the
        // request's file path, set the buttonless flag, and finish the initiator.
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
