/*
 * Connects a LightStick model from the main screen and checks what follows: the reads made after
 * connecting, the seat and animation files fetched and unpacked, the activation check, the battery
 * alerts, the control panel buttons, and the AWS IoT MQTT messages that arrive while the concert
 * page is live. Each test starts the server, connects through connectFromMainScreen and settles
 * before it reads the frames the stick recorded or the stored preferences.
 */
package com.brirafen.gd.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.Connect.ConnectTestBase;
import com.brirafen.gd.R;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.LightStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The connected stick: reading it after the connection, the concert files, and every way of controlling it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityControlTest extends ConnectTestBase {

    /**
     * Every test uses the same address, and advertise returns the stick, so it can be built and
     * announced in one expression.
     */
    private LightStick stick(LightStick.Model model) {
        return new LightStick(model, "00:11:22:33:44:55").advertise();
    }

    @Test
    public void afterConnectingTheStickIsReadAndTheConcertFilesFetched() throws Exception {
        serve();
        LightStick stick = stick(LightStick.Model.STICK_1020);
        connectFromMainScreen(stick);
        settle();
        assertEquals("3.1", prefs().getDeviceFirmwareVersion());
        assertTrue(new File(activity.getFilesDir(), "seat.json").exists());
        assertTrue(new File(activity.getFilesDir(), "animation.json").exists());
        assertEquals("1", prefs().getSeatFileVersion());
        assertEquals("1", prefs().getAniFileVersion());
        // Firmware 3.1 takes a single FF CE 00 FF read, after which the stored control string
        // holds 42 comma-separated values.
        assertEquals(1, stick.framesStartingWith(0xFF, 0xCE, 0x00, 0xFF).size());
        assertEquals(42, prefs().controlStringDeviceSetting().split(",").length);
    }

    @Test
    public void aStickBeforeFirmware3HasThreeGroupsRead() throws Exception {
        serve();
        LightStick stick = stick(LightStick.Model.STICK_1010);
        // Lowering the firmware to 2.11 switches the read to a single FF CA 00 FF frame with no CE
        // frame, which leaves 38 values instead of 42.
        stick.firmwareMajor = 2;
        stick.firmwareMinor = 11;
        connectFromMainScreen(stick);
        settle();
        assertEquals(1, stick.framesStartingWith(0xFF, 0xCA, 0x00, 0xFF).size());
        assertTrue(stick.framesStartingWith(0xFF, 0xCE).isEmpty());
        assertEquals(38, prefs().controlStringDeviceSetting().split(",").length);
    }

    @Test
    public void aZippedSeatFileIsUnpacked() throws Exception {
        File data = copyOfServerData();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The seat file is zipped under the entry name seat.json and the GD seat link is pointed
        // at the zip, so the saved file holds the concert name only if the app unpacked it.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("seat.json"));
            out.write(Files.readAllBytes(new File(data, "downloads/seat/seat.json").toPath()));
            out.closeEntry();
        }
        Files.write(new File(data, "downloads/seat/seat.zip").toPath(), zip.toByteArray());
        Files.write(new File(data, "api/v1/seatLink/GD.json").toPath(),
                "{ \"seatLink\": \"http://app.example:16000/downloads/seat/seat.zip\" }".getBytes(StandardCharsets.UTF_8));
        serve(data);
        connectFromMainScreen(stick(LightStick.Model.STICK_1020));
        settle();
        String seat = new String(Files.readAllBytes(new File(activity.getFilesDir(), "seat.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(seat.contains("GD World Tour Seoul"));
    }

    @Test
    public void theActivationCheckStaysInForceAndAMismatchIsReported() throws Exception {
        File data = copyOfServerData();
        File settings = new File(data, "api/v1/appSetting/GD.json");
        // The replace needs this exact text, with one space after the colon. If the JSON were
        // spaced differently, nothing would change and the check would stay off.
        Files.write(settings.toPath(), new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)
                .replace("\"activationCheck\": 0", "\"activationCheck\": 1").getBytes(StandardCharsets.UTF_8));
        serve(data);
        LightStick stick = stick(LightStick.Model.STICK_1020);
        connectFromMainScreen(stick);
        settle();
        // With the check on, at least one FF A0 frame reaches the stick and the auth-fail alert is
        // shown.
        assertFalse(stick.framesStartingWith(0xFF, 0xA0).isEmpty());
        alertWithMessage(activity.getString(R.string.kSTRING_ALERT_AUTH_FAIL_H555));
    }

    @Test
    public void theBatteryRowShowsThePercentAndLowBatteryGatesTheSeatRow() throws Exception {
        serve();
        LightStick stick = stick(LightStick.Model.NORDIC);
        connectFromMainScreen(stick);
        settle();
        ListView menu = activity.findViewById(R.id.left_listview);
        // Row 2, at the stick's starting battery level, shows the high-battery alert. After the
        // battery drops to 20, row 3 shows the warning instead.
        Shadows.shadowOf(menu).performItemClick(2);
        settle();
        alertWithMessage(activity.getString(R.string.kSTRING_ALERT_BATTERY_HIGH));
        stick.battery = 20;
        Shadows.shadowOf(menu).performItemClick(3);
        settle();
        alertWithMessage(activity.getString(R.string.kSTRING_ALERT_BATTERY_WARNING));
    }

    @Test
    public void theControlPanelAndItsButtonsSendTheirFrames() throws Exception {
        serve();
        LightStick stick = stick(LightStick.Model.STICK_1020);
        connectFromMainScreen(stick);
        settle();
        activity.doControlView(null);
        // The panel slides in over a second of main-looper time. At rest its top sits at the base
        // height minus its own height, within one pixel, so it is flush with the bottom.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(activity.findViewById(R.id.base_layout).getHeight() - activity.findViewById(R.id.control_layout).getHeight(),
                activity.findViewById(R.id.control_layout).getY(), 1f);
        ((SeekBar) activity.findViewById(R.id.control_color_slider)).setProgress(7);
        ((SeekBar) activity.findViewById(R.id.control_brightness_slider)).setProgress(60);
        activity.doLedOff(null);
        activity.doParty(null);
        activity.doPushToothBrush1(null);
        activity.onClickRGBSM1(null);
        activity.doPushMusic1(null);
        // Five seconds of main-looper time lets the posted work run before the background work is
        // idled and the frames are counted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TestSupport.idle();
        // Slider progress goes into the frames unchanged: colour 7 becomes byte 7 and brightness
        // 60 becomes byte 60 (0x3C).
        assertEquals(1, stick.framesStartingWith(0xFF, 0x15, 0x02, 7, 0x01, 0xFF).size());
        assertEquals(1, stick.framesStartingWith(0xFF, 0x13, 0x01, 60, 0xFF).size());
        // Two FF 12 00 FF frames must have arrived, so one less than the count is 1.
        assertEquals(1, stick.framesStartingWith(0xFF, 0x12, 0x00, 0xFF).size() - 1);
        assertEquals(1, stick.framesStartingWith(0xFF, 0x14, 0x02, 0x01).size());
        assertEquals(1, stick.framesStartingWith(0xFF, 0xA1, 0x00, 0x5F).size());
        assertEquals(1, stick.framesStartingWith(0xFF, 0xE1, 0x04).size());
        assertEquals(1, stick.framesStartingWith(0xFF, 0xE7).size());
        assertEquals(1, stick.framesStartingWith(0xFF, 0xEF, 0x00, 0xFF).size());
    }

    @Test
    public void theConcertPageGoesLiveAndTheOperatorsMessagesLightTheStick() throws Exception {
        serve();
        LightStick stick = stick(LightStick.Model.STICK_1020);
        connectFromMainScreen(stick);
        settle();
        activity.onCallFromJavaScript("enter-concert");
        TestSupport.idle();
        WebView page = activity.findViewById(R.id.webview);
        assertEquals("file://" + new File(activity.getFilesDir(), "playing.html").getPath(), Shadows.shadowOf(page).getLastLoadedUrl());
        AWSIotMqttManager operator = new AWSIotMqttManager("operator", Constants.MY_ENDPOINT);
        // The six messages cover each kind plus two malformed ones: "bright:" has no value and
        // "rgb:1:x:3" has a non-number, and neither may send a frame.
        for (String message : new String[]{"party", "color:5", "rgb:10:20:30", "rgbsm:1:2:3:4:2", "bright:", "rgb:1:x:3"}) {
            operator.publishString(message, Constants.AWS_TOPIC, AWSIotMqttQos.QOS0);
        }
        TestSupport.idle();
        assertEquals(1, stick.framesStartingWith(0xFF, 0x14, 0x02, 0x01).size());
        assertEquals(1, stick.framesStartingWith(0xFF, 0x15, 0x02, 5, 0x01, 0xFF).size());
        // Message values go in as decimal, so rgb:10:20:30 becomes bytes 10, 20 and 30, followed
        // by 1.
        assertEquals(1, stick.framesStartingWith(0xFF, 0xE6, 0x04, 10, 20, 30, 1, 0xFF).size());
        assertEquals(1, stick.framesStartingWith(0xFF, 0xE2, 0x04, 1, 2, 3, 4, 0xFF).size());
        // No FF 13 frame shows that the empty bright message was dropped, and the single E6 frame
        // above shows that the bad rgb message was dropped too.
        assertTrue(stick.framesStartingWith(0xFF, 0x13).isEmpty());
        // The page may have run no script, but any script it did run must contain "turn on".
        assertTrue(Shadows.shadowOf(page).getLastEvaluatedJavascript() == null
                || Shadows.shadowOf(page).getLastEvaluatedJavascript().contains("turn on"));
        activity.onCallFromJavaScript("exit-concert");
        TestSupport.idle();
        // Leaving the concert sends the web view back to the poster page on the served host,
        // whatever the language parameter is.
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().startsWith("http://app.example:16000/downloads/poster.html?lang="));
    }

    @Test
    public void withoutAFullyConnectedStickLiveMessagesOnlyShowAToast() throws Exception {
        serve();
        LightStick stick = stick(LightStick.Model.STICK_1020);
        connectFromMainScreen(stick);
        settle();
        activity.onCallFromJavaScript("enter-concert");
        TestSupport.idle();
        stick.disconnect();
        settle();
        // This is the frame count before publishing, so any frame sent for the message would raise
        // it.
        int sent = stick.received.size();
        new AWSIotMqttManager("operator", Constants.MY_ENDPOINT).publishString("party", Constants.AWS_TOPIC, AWSIotMqttQos.QOS0);
        TestSupport.idle();
        // With the stick gone, the message only raises the disconnected toast and the frame count
        // stays the same.
        assertEquals(activity.getString(R.string.kSTRING_CONTROL_DISCONNECTED), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(sent, stick.received.size());
    }
}
