/*
 * Launches MainActivity through MainTestBase and follows the start-up chain: the splash screen,
 * the front and main servers, the concert list or a stored concert, the permission guide and
 * Bluetooth request, the last-stick prompt, the menu rows, the sliding menu, the admin panel, the
 * video link and a forced update. All but one test call serve before launch, so the activity reads
 * the server's answers during start-up. The base class puts the root server back after each test.
 */
package com.brirafen.gd.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.FAQ.FAQActivity;
import com.brirafen.gd.Permission.PermissionGuideActivity;
import com.brirafen.gd.R;
import com.brirafen.gd.Settings.SettingsActivity;
import com.brirafen.gd.Skin.SkinActivity;
import com.brirafen.gd.Splash.SplashActivity;
import com.brirafen.gd.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The launcher's start-up chain: splash, servers, concert, settings, permissions, menu and panels. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends MainTestBase {

    @Test
    public void launchShowsTheSplashThenTheConcertsOfTheFrontServer() throws Exception {
        serve();
        launch();
        // The splash must be the first activity started, ahead of anything the concert choice
        // opens later.
        assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("GD", prefs().getKPOPGroupName());
        assertEquals("http://app.example:16000/", prefs().getFrontServerUrl());
        assertEquals(activity.getString(R.string.kSTRING_STADIUM_SELECT), Shadows.shadowOf(alert()).getTitle());
        // The first row of the concert list comes from the served schedule.
        assertEquals("Seoul Olympic Stadium", Shadows.shadowOf(alert()).getItems()[0]);
    }

    @Test
    public void theTestServerSettingSwitchesTheRootServerAndTheBarTurnsYellow() throws Exception {
        serve();
        // The flag must be set before launch, because Constants.ROOT_SERVER is switched during
        // start-up. The base class restores it afterwards.
        prefs().setUseTestServerSetting(true);
        launch();
        assertEquals(Constants.ROOT_TEST_SERVER, Constants.ROOT_SERVER);
        assertEquals(ContextCompat.getColor(activity, R.color.yellow), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void anAppUpgradeClearsTheCachedVersions() throws Exception {
        serve();
        File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(files, "seat.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // A stored version older than the app's makes launch delete the cached seat.json and store
        // the current version, 1.0.0.
        prefs().setLastAppVersionCheck("0.9");
        launch();
        assertFalse(new File(files, "seat.json").exists());
        assertEquals("1.0.0", prefs().getLastAppVersionCheck());
    }

    @Test
    public void withoutTheFrontServerTheStoredOrRootServersAreUsed() throws Exception {
        // No server is started here, so the request fails and the H501 alert is shown. The stored
        // front URL is kept and the main server falls back to Constants.ROOT_SERVER.
        prefs().setFrontServerUrl("http://app.example:16000/stored/");
        launch();
        assertTrue(alertMessage().startsWith(activity.getString(R.string.kSTRING_ALERT_CONCERTINFO_FAILED_H501)));
        assertEquals("GD", prefs().getKPOPGroupName());
        assertEquals("http://app.example:16000/stored/", prefs().getFrontServerUrl());
        assertEquals(Constants.ROOT_SERVER, prefs().getMainServerUrl());
    }

    @Test
    public void aStoredConcertIsOfferedAgain() throws Exception {
        serve();
        // A stored stadium name and address make launch ask to confirm that concert, with its name
        // as the title, instead of listing the schedule.
        prefs().setSelectConcertStadiumName("Tokyo Dome");
        prefs().setSelectConcertStadiumServerAddr("http://app.example:16000/");
        launch();
        assertEquals("Tokyo Dome", Shadows.shadowOf(alert()).getTitle());
        assertEquals(activity.getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming takes the stored address as the main server.
        assertEquals("http://app.example:16000/", prefs().getMainServerUrl());
        assertEquals(1, prefs().getTestAreaNumber());
    }

    @Test
    public void anEmptyConcertListUsesTheFrontServerAsTheMainOne() throws Exception {
        File data = copyOfServerData();
        // An empty schedules array leaves no concert to pick, so the front server becomes the main
        // one and the stored stadium name stays empty.
        Files.write(new File(data, "api/v1/schedules/GD.json").toPath(), "{\"schedules\": []}".getBytes(StandardCharsets.UTF_8));
        serve(data);
        launch();
        assertEquals("http://app.example:16000/", prefs().getMainServerUrl());
        assertEquals("", prefs().getSelectConcertStadiumName());
        assertEquals("1", prefs().getServerPermissionGuideVersion());
    }

    @Test
    public void theChosenConcertsSettingsAreStoredAndItsPosterShown() throws Exception {
        serve();
        launch();
        // chooseConcert picks the first row and presses OK twice. After that the chosen concert's
        // settings, privacy URL and poster are stored.
        chooseConcert();
        assertEquals(1, prefs().getTestAreaNumber());
        assertEquals(1, prefs().getUseLightControl());
        assertEquals("3.1", prefs().getFirmwareV2());
        assertEquals("http://app.example:16000/downloads/privacy.html", prefs().getPrivacyUrl());
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("http://app.example:16000/downloads/poster.html?lang=en", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertTrue(new File(activity.getFilesDir(), "playing.html").exists());
        assertEquals("1", prefs().getPosterLocalVersion());
        assertTrue(started().contains(PermissionGuideActivity.class.getName()));
    }

    @Test
    public void theAgreedGuideIsStoredThenBluetoothIsAskedFor() throws Exception {
        serve();
        launch();
        chooseConcert();
        ShadowActivity.IntentForResult guide = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // The guide is started for a result with request code 112, and returning RESULT_OK counts
        // as agreeing to it.
        assertEquals(112, guide.requestCode);
        Shadows.shadowOf(activity).receiveResult(guide.intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        assertEquals(1, prefs().getAgreeLocalPermissionGuide());
        assertEquals("1", prefs().getLocalPermissionGuideVersion());
        // Agreeing records the guide version and moves on to the Bluetooth question, whose OK asks
        // the system to enable Bluetooth.
        assertEquals(activity.getString(R.string.kSTRING_SETTING_PERMISSION_BLUETOOTH), alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theLastStickIsOfferedAndForgottenOnNo() throws Exception {
        serve();
        prefs().setLastDevice("00:11:22:33:44:55");
        launch();
        // Answering no to the reconnect alert clears the stored address.
        alertWithMessage(activity.getString(R.string.kSTRING_ALERT_RECONNECT)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertNull(prefs().getLastDevice());
    }

    @Test
    public void theMenuRowsOpenTheirScreens() throws Exception {
        serve();
        launch();
        ListView menu = activity.findViewById(R.id.left_listview);
        // The array is indexed by row number. Only rows 1, 5 and 6 are clicked, so the null
        // entries are never read.
        String[] expected = {null, SkinActivity.class.getName(), null, null, null, FAQActivity.class.getName(), SettingsActivity.class.getName()};
        for (int row : new int[]{1, 5, 6}) {
            Shadows.shadowOf(menu).performItemClick(row);
            // Each click gets a second of main-looper time before the started screens are drained
            // and checked.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(started().contains(expected[row]));
        }
    }

    @Test
    public void theMainImagesAndMemberSkinsAreDownloaded() throws Exception {
        serve();
        launch();
        chooseConcert();
        // The download runs in the background, so the test waits for the file before it checks the
        // stored path.
        TestSupport.waitUntil(() -> new File(activity.getFilesDir(), "main_background.png").exists());
        assertEquals(new File(activity.getFilesDir(), "main_background.png").getPath(), prefs().getMainSkinDownload());
        assertTrue(new File(activity.getFilesDir(), "members_skin_version.json").exists());
    }

    @Test
    public void theLeftMenuSlidesOpenAndClosed() throws Exception {
        serve();
        launch();
        View base = activity.findViewById(R.id.base_layout);
        // The width is read before opening. The base must then move right by exactly that width,
        // and back to zero, within half a pixel.
        float menuWidth = activity.findViewById(R.id.left_layout).getWidth();
        activity.doLeftView(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(menuWidth, base.getX(), 0.5f);
        activity.doLeftView(null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, base.getX(), 0.5f);
    }

    @Test
    public void threeQuickTapsOpenTheAdminPanelWhichSwitchesToTheTestServer() throws Exception {
        serve();
        launch();
        // Three onProgram calls in a row open the input dialog. The typed text is accepted, the
        // next alert shows the served host, and the neutral button turns on the test server.
        for (int i = 0; i < 3; i++) {
            activity.onProgram(null);
        }
        android.app.AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) Shadows.shadowOf(input).getView()).setText("cocoa");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alertMessage().contains("http://app.example:16000/"));
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs().getUseTestServerSetting());
    }

    @Test
    public void theVideoButtonOpensTheConcertVideo() throws Exception {
        serve();
        launch();
        chooseConcert();
        // Drains the activities that the concert choice started, so the next started intent is the
        // one from doYoutube.
        started();
        activity.doYoutube(null);
        Intent video = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://app.example:16000/downloads/video.html", video.getDataString());
    }

    @Test
    public void aForcedUpdateAsksThePlayStoreInsteadOfShowingTheGuide() throws Exception {
        File data = copyOfServerData();
        File settings = new File(data, "api/v1/appSetting/GD.json");
        // Raises minimumUpdate to 1 in the copied app setting. Like the other edits, this only
        // works if the JSON has exactly this spacing.
        Files.write(settings.toPath(), new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)
                .replace("\"minimumUpdate\": 0", "\"minimumUpdate\": 1").getBytes(StandardCharsets.UTF_8));
        serve(data);
        launch();
        chooseConcert();
        // The settings come with the server's answer, and Play's after it, which a busy machine may give later.
        TestSupport.waitUntil(() -> shownAlert(activity.getString(R.string.kSTRING_SETTING_PERMISSION_BLUETOOTH)) != null);
        assertEquals(1, prefs().getAppUseInAppUpdateUpdate());
        // Play answers that it is not installed here: the guide is skipped, and the permission check runs as
        // when no update is offered, asking for Bluetooth.
        assertFalse(started().contains(PermissionGuideActivity.class.getName()));
        assertEquals(activity.getString(R.string.kSTRING_SETTING_PERMISSION_BLUETOOTH), alertMessage());
    }

    @Test
    public void okWithNoConcertPickedShowsTheConcertsAgain() throws Exception {
        serve();
        launch();
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The list is kept so that the wait can tell when a new alert replaces it.
        android.app.AlertDialog list = alert();
        // Pressing OK with no row picked brings back a fresh concert list with the same title.
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil(() -> alert() != list);
        assertEquals(activity.getString(R.string.kSTRING_STADIUM_SELECT), Shadows.shadowOf(alert()).getTitle());
    }

    @Test
    public void aFailedTestConcertRequestSaysTheNetworkFailed() throws Exception {
        File data = copyOfServerData();
        serve(data);
        launch();
        chooseConcert();
        TestSupport.idle();
        // The poster answer is deleted only after the concert is chosen, so start-up succeeds and
        // only the test-concert request fails.
        assertTrue(new File(data, "api/v1/poster/GD.json").delete());
        // Counting the toasts first lets the wait end on a new toast rather than an older one.
        int shown = ShadowToast.shownToastCount();
        activity.onCallFromJavaScript("enter-test-concert");
        TestSupport.waitUntil(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(activity.getString(R.string.kSTRING_ALERT_FAILED_NETWORK), ShadowToast.getTextOfLatestToast());
    }
}
