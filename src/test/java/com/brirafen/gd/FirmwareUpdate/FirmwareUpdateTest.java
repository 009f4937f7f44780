/*
 * Checks each kind of stick's update after connecting. The 1010 model goes through
 * FirmwareV1UpdateActivity's over-the-air transfer; the 1020 model and the Nordic factory image go
 * through FirmwareV2UpdateActivity. Further tests cover a refused upgrade, a failed download and a
 * server version of three parts. The tests start the AppServer, lower the stick's firmware where
 * an offer is needed, and take the update screen's intent from MainActivity. Most then build that
 * screen and poll the LightStick's recorded state and the server's last post until the transfer
 * ends.
 */
package com.brirafen.gd.FirmwareUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.brirafen.gd.Connect.ConnectTestBase;
import com.brirafen.gd.R;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.AppServer;
import com.brirafen.gd.standin.LightStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

/** Firmware updates offered after the connection, for each kind of stick. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends ConnectTestBase {

    /** Connects an out-of-date stick and accepts the update MainActivity offers; returns the update screen's intent. */
    private Intent offeredUpdateScreen(LightStick stick) throws Exception {
        acceptOfferedUpdate(stick);
        // acceptOfferedUpdate has already pressed the offer's positive button, so the next
        // activity MainActivity started is the update screen.
        Intent update = Shadows.shadowOf(activity).getNextStartedActivity();
        // The update screen is taken to cover MainActivity; callers build that screen themselves
        // from the returned intent.
        controller.pause();
        return update;
    }

    /** Lets the stick, the server and the screens answer each other until the condition holds; fails after a minute. */
    private void settleUntil(java.util.function.BooleanSupplier condition) throws Exception {
        // Each poll runs a full settle before checking, so the condition sees the latest answers.
        // The lambda cannot throw settle's checked Exception, so it is rethrown as an
        // AssertionError, which fails the test.
        TestSupport.waitUntil(() -> {
            try {
                settle();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return condition.getAsBoolean();
        }, 60000);
    }

    /** Runs the V2 screen until the stick commits the upgrade: it holds the downloaded file, and the screen says complete. */
    private FirmwareV2UpdateActivity upgradeCommitted(LightStick stick, Intent update, String fileName) throws Exception {
        // Nothing after setup prompts the transfer; the wait ends once the stick marks
        // upgradeCommitted, and settle then lets the screen show its last alert.
        FirmwareV2UpdateActivity screen = Robolectric.buildActivity(FirmwareV2UpdateActivity.class, update).setup().get();
        TestSupport.waitUntil(() -> stick.upgradeCommitted);
        settle();
        // The file the screen downloaded into its files directory must equal, byte for byte, the
        // image the stick received.
        byte[] file = Files.readAllBytes(new File(screen.getFilesDir(), fileName).toPath());
        assertTrue(java.util.Arrays.equals(file, stick.upgradeImage.toByteArray()));
        // The returned dialog is unused: the call serves as the check that the complete alert is
        // shown.
        alertWithMessage(screen.getString(R.string.kSTRING_ALERT_FIRMWARE_COMPLETE));
        return screen;
    }

    @Test
    public void an1010StickIsUpdatedOverTheAirWithItsOwnKeys() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1010, "00:11:22:33:44:55").advertise();
        stick.firmwareMajor = 2;
        stick.firmwareMinor = 10;
        Intent update = offeredUpdateScreen(stick);
        assertEquals(FirmwareV1UpdateActivity.class.getName(), update.getComponent().getClassName());
        // The stick reports 2.10, and the offer must name 2.11, one minor version above it, as the
        // new version.
        assertEquals("2.11", update.getStringExtra(FirmwareV1UpdateActivity.FIRMWARE_NEW_VER));
        FirmwareV1UpdateActivity screen = Robolectric.buildActivity(FirmwareV1UpdateActivity.class, update).setup().get();
        // The transfer counts as done once the stick's otaTransferControl reaches
        // TRANSFER_COMPLETE; one more settle lets the screen react.
        settleUntil(() -> stick.otaTransferControl == com.brirafen.gd.OTAU.OtaUpdateManager.TRANSFER_COMPLETE);
        settle();
        byte[] sent = stick.otaImage.toByteArray();
        byte[] file = Files.readAllBytes(new File(screen.getFilesDir(), "firmware_1010.img").toPath());
        // The sent image is not compared byte for byte with the file. Only its length and the
        // bytes at offsets 16 and 22 are checked, against fixed values.
        assertEquals(file.length, sent.length);
        assertEquals(0x55, sent[16] & 0xFF);
        assertEquals(0x20, sent[22] & 0xFF);
        alertWithMessage(screen.getString(R.string.kSTRING_ALERT_FIRMWARE_COMPLETE));
        AppServer.Post statistics = server.posts().get(server.posts().size() - 1);
        // The final post must be the firmware statistics path, reporting success.
        assertEquals("/api/v1/statistics/firmware", statistics.path);
        assertEquals("true", statistics.fields.get("success"));
    }

    @Test
    public void a1020StickIsUpgradedThroughGaia() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        stick.firmwareMinor = 0;
        Intent update = offeredUpdateScreen(stick);
        assertEquals(FirmwareV2UpdateActivity.class.getName(), update.getComponent().getClassName());
        FirmwareV2UpdateActivity screen = upgradeCommitted(stick, update, "firmware_1020.img");
        // Once the upgrade is committed, the progress title must read "100%".
        assertEquals("100%", ((android.widget.TextView) screen.findViewById(R.id.update_progress_titleview)).getText().toString());
        assertEquals("true", server.posts().get(server.posts().size() - 1).fields.get("success"));
    }

    @Test
    public void aNordicBandStickIsFactoryInitialisedFromTheFaq() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.NORDIC, "00:11:22:33:44:55").advertise();
        launch();
        chooseConcert();
        // No offer starts this flow. The FAQ's Initialise opens the connect screen, and after done
        // MainActivity shows the FIRMWARE_INIT alert; its positive button starts
        // FirmwareV2UpdateActivity for the factory zip.
        initialiseFromTheFaq();
        startSearch();
        pickColour(stick, true);
        done();
        alertWithMessage(activity.getString(R.string.kSTRING_ALERT_FIRMWARE_INIT)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent update = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(FirmwareV2UpdateActivity.class.getName(), update.getComponent().getClassName());
        controller.pause();
        upgradeCommitted(stick, update, "factory_Nordic.zip");
        AppServer.Post statistics = server.posts().get(server.posts().size() - 1);
        // A factory image reports on its own statistics path, carrying the old version as well as
        // the outcome.
        assertEquals("/api/v1/statistics/factoryFirmware", statistics.path);
        assertEquals("3.1", statistics.fields.get("oldVersion"));
        assertEquals("true", statistics.fields.get("success"));
    }

    @Test
    public void aRefusedUpgradeEndsWithItsFailure() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        stick.firmwareMinor = 0;
        // upgradeFailOn makes the stick refuse at the DATA step of the GAIA upgrade.
        stick.upgradeFailOn = com.brirafen.gd.gaiaotau.gaia.GaiaUpgradeManager.DATA;
        Intent update = offeredUpdateScreen(stick);
        FirmwareV2UpdateActivity screen = Robolectric.buildActivity(FirmwareV2UpdateActivity.class, update).setup().get();
        // The firmware statistics post is waited for as the sign that the screen has ended its
        // attempt; the failure alert and success "false" are checked after it.
        TestSupport.waitUntil(() -> server.posts().stream().anyMatch(p -> p.path.equals("/api/v1/statistics/firmware")));
        settle();
        alertWithMessage(screen.getString(R.string.kSTRING_FIRMWARE_UPDATE_FAILED));
        assertEquals("false", server.posts().get(server.posts().size() - 1).fields.get("success"));
    }

    @Test
    public void aFailedFirmwareDownloadEndsTheUpdateWithItsFailure() throws Exception {
        File data = copyOfServerData();
        // Deleting the 1010 image from a copy of the server data makes the download fail. The
        // screen must show the OTA failure alert, and the stick must receive no bytes.
        assertTrue(new File(data, "downloads/firmware/firmware_1010.img").delete());
        serve(data);
        LightStick stick = new LightStick(LightStick.Model.STICK_1010, "00:11:22:33:44:55").advertise();
        stick.firmwareMajor = 2;
        stick.firmwareMinor = 10;
        FirmwareV1UpdateActivity screen = Robolectric.buildActivity(FirmwareV1UpdateActivity.class, offeredUpdateScreen(stick)).setup().get();
        String failed = screen.getString(R.string.kSTRING_ALERT_FAIL_OTA_UPDATE);
        settleUntil(() -> shownAlert(failed) != null);
        assertEquals(0, stick.otaImage.size());
    }

    @Test
    public void aServerVersionOfThreePartsOffersTheUpdateToo() throws Exception {
        File data = copyOfServerData();
        File settings = new File(data, "api/v1/appSetting/GD.json");
        // The replace only matches the exact text, with one space after the colon; if the settings
        // file is written differently, it is left unchanged.
        Files.write(settings.toPath(), new String(Files.readAllBytes(settings.toPath()), java.nio.charset.StandardCharsets.UTF_8)
                .replace("\"firmwareVersionV2\": \"3.1\"", "\"firmwareVersionV2\": \"3.1.2\"").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        serve(data);
        // Without lowering the stick's version, the three-part server version must still lead to
        // FirmwareV2UpdateActivity.
        Intent update = offeredUpdateScreen(new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise());
        assertEquals(FirmwareV2UpdateActivity.class.getName(), update.getComponent().getClassName());
    }
}
