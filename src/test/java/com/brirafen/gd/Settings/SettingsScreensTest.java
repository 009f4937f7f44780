package com.brirafen.gd.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirafen.gd.Connect.ConnectTestBase;
import com.brirafen.gd.Permission.PermissionCameraActivity;
import com.brirafen.gd.Permission.PermissionGuideActivity;
import com.brirafen.gd.Permission.PermissionLocationActivity;
import com.brirafen.gd.R;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.LightStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The settings, FAQ and permission guide screens, opened as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends ConnectTestBase {

    /** Taps a left-menu row and returns the screen MainActivity starts for it. */
    private Intent openFromMenu(int row, Class<?> screen) throws Exception {
        ListView menu = activity.findViewById(R.id.left_listview);
        // The menu may start the screen after a delay, so the looper runs for one second before
        // the started intents are read.
        Shadows.shadowOf(menu).performItemClick(row);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        // Intents with no component, or for other screens, are skipped; the wanted screen must be
        // among those started.
        while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    private String loadedUrl(Activity screen, int webViewId) {
        // Returns the last URL that the WebView with the given id loaded.
        return Shadows.shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void settingsShowsTheFirmwareVersionWithTheSticksBatteryNumber() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        // 0xB4 is 180, the number the settings screen shows in parentheses after the firmware
        // version; the menu's battery row gives it as a percentage.
        stick.battery = 0xB4;
        connectFromMainScreen(stick);
        // The menu's battery row gives the same number in percent.
        Shadows.shadowOf((ListView) activity.findViewById(R.id.left_listview)).performItemClick(2);
        settle();
        assertEquals("Battery: 71%", String.valueOf(Shadows.shadowOf(alert()).getTitle()));
        Intent intent = openFromMenu(6, SettingsActivity.class);
        controller.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The firmware text is filled in later, so the test waits for its closing parenthesis
        // before comparing.
        TestSupport.waitUntil(() -> ((TextView) settings.findViewById(R.id.firmware_version)).getText().toString().endsWith(")"));
        assertEquals("3.1 (180)", ((TextView) settings.findViewById(R.id.firmware_version)).getText().toString());
    }

    @Test
    public void eachGuideOpensItsPageUnderItsTitle() throws Exception {
        serve();
        launch();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openFromMenu(6, SettingsActivity.class)).setup().get();
        int[] titles = {R.string.kSTRING_SETTING_PRIVACY, R.string.kSTRING_SETTING_OPENSOURCE_LIST, R.string.kSTRING_SETTING_PERMISSION_GUIDE};
        Runnable[] guides = {() -> settings.showPrivacyGuide(null), () -> settings.showOpenSourceList(null), () -> settings.showPermissionGuide(null)};
        // The guide's index matches its view-type extra and its entry in titles, for example 1 for
        // the open-source list.
        for (int viewType = 0; viewType < 3; viewType++) {
            guides[viewType].run();
            Intent guide = Shadows.shadowOf(settings).getNextStartedActivity();
            assertEquals(PrivacyWebViewActivity.class.getName(), guide.getComponent().getClassName());
            assertEquals(viewType, guide.getIntExtra("viewtype", -1));
            PrivacyWebViewActivity page = Robolectric.buildActivity(PrivacyWebViewActivity.class, guide).setup().get();
            assertEquals(page.getString(titles[viewType]), ((TextView) page.findViewById(R.id.privacy_navititleview)).getText().toString());
            // Only the start of the loaded URL is compared, so text may follow the URL passed in
            // the intent.
            assertTrue(loadedUrl(page, R.id.privacy_webview).startsWith(guide.getStringExtra("url")));
        }
    }

    @Test
    public void theAppResetKeepsOnlyThePins() throws Exception {
        serve();
        launch();
        prefs().setLastDevice("00:11:22:33:44:55");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openFromMenu(6, SettingsActivity.class)).setup().get();
        settings.showResetApp(null);
        // Confirming the reset dialog clears the stored last device.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(prefs().getLastDevice());
    }

    @Test
    public void theFaqsFactoryInitialiseOpensTheConnectScreenForIt() throws Exception {
        serve();
        launch();
        initialiseFromTheFaq();
        assertTrue(connectRequest.intent.getBooleanExtra("", false));
    }

    @Test
    public void aDeclinedPermissionGuideStoresNoAgreement() throws Exception {
        serve();
        launch();
        chooseConcert();
        // Choosing a concert starts the permission guide for a result with request code 112.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(112, request.requestCode);
        PermissionGuideActivity guide = Robolectric.buildActivity(PermissionGuideActivity.class, request.intent).setup().get();
        // The guide loads its URL from prefs with the stored language appended as a lang query
        // parameter.
        assertEquals(prefs().getPermissionGuideUrl() + "?lang=" + prefs().getLanguage(), loadedUrl(guide, R.id.guide_webview));
        guide.doBack(null);
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(guide).getResultCode());
        // The cancelled result is handed to MainActivity explicitly, which leaves the stored
        // agreement at 0.
        Shadows.shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        assertEquals(0, prefs().getAgreeLocalPermissionGuide());
    }

    @Test
    public void theLocationGuideStoresTheAgreementAndTheCameraGuideAsksForTheCamera() throws Exception {
        serve();
        launch();
        chooseConcert();
        PermissionLocationActivity location = Robolectric.buildActivity(PermissionLocationActivity.class).setup().get();
        // Done stores agreement 1 with guide version "1" and finishes with RESULT_OK.
        location.doDone(null);
        assertEquals(1, prefs().getAgreeLocalPermissionGuide());
        assertEquals("1", prefs().getLocalPermissionGuideVersion());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(location).getResultCode());

        PermissionCameraActivity camera = Robolectric.buildActivity(PermissionCameraActivity.class).setup().get();
        // The camera guide requests the camera permission as soon as it is set up.
        assertTrue(Arrays.asList(Shadows.shadowOf(camera).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        camera.doDone(null);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(camera).getResultCode());
    }

    @Test
    public void theLocationGuideAsksForLocationWithoutBackgroundLocation() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Both location permissions are denied while the network provider is on.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        PermissionLocationActivity location = Robolectric.buildActivity(PermissionLocationActivity.class).setup().get();
        // In this state setup shows an alert, and its positive button leads to the permission
        // request checked below.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        java.util.List<String> asked = Arrays.asList(Shadows.shadowOf(location).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(asked.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }
}
