/*
 * Tests the member-skin screen. skinScreenFromMenu opens it from row 1 of the main screen's menu,
 * pauses MainActivity, and waits until the pager has an adapter. The tests then check the
 * downloaded files, the stored version, and the skin index kept in prefs after a pick or a reset.
 * They also check that a stick disconnect finishes the screen. One test serves a copy of the
 * server data with one image removed, so that a download fails.
 */
package com.brirafen.gd.Skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.brirafen.gd.Connect.ConnectTestBase;
import com.brirafen.gd.R;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.LightStick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The member skins: downloaded when the server has new ones, picked in the pager, and reset. */
@RunWith(RobolectricTestRunner.class)
public class SkinActivityTest extends ConnectTestBase {

    private SkinActivity openSkinScreen() throws Exception {
        launch();
        chooseConcert();
        return skinScreenFromMenu();
    }

    private SkinActivity skinScreenFromMenu() throws Exception {
        // The menu row is tapped only after the base class reports MainActivity started.
        started();
        Shadows.shadowOf((ListView) activity.findViewById(R.id.left_listview)).performItemClick(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent skin = Shadows.shadowOf(activity).getNextStartedActivity();
        controller.pause();
        SkinActivity screen = Robolectric.buildActivity(SkinActivity.class, skin).setup().get();
        // The pager is built once the downloads end, whether they succeed or not.
        TestSupport.waitUntil(() -> ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter() != null);
        TestSupport.idle();
        return screen;
    }

    @Test
    public void newMemberSkinsAreDownloadedAndTheChosenOneKept() throws Exception {
        serve();
        SkinActivity screen = openSkinScreen();
        assertTrue(new File(screen.getFilesDir(), "profile_2.png").exists());
        assertTrue(new File(screen.getFilesDir(), "background_2.png").exists());
        assertEquals("1", prefs().getMemberSkinLocalVersion());
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The shipped data gives the pager two pages.
        assertEquals(2, pager.getAdapter().getCount());
        // From the first page the left arrow wraps to the last page without animation.
        screen.doSkinLeft(null);
        assertEquals(1, pager.getCurrentItem());
        TestSupport.idle();
        screen.doDone(null);
        // Confirming page 1 stores skin index 2.
        assertEquals(2, prefs().getCurrentSkinIdx());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedDownloadLeavesTheVersionForTheNextVisit() throws Exception {
        File data = copyOfServerData();
        // Removing one image from the served copy makes that skin's download fail.
        new File(data, "downloads/images/background_2.png").delete();
        serve(data);
        openSkinScreen();
        // After the failure the download flag stays false and the version is not stored, so the
        // next visit downloads again.
        assertFalse(prefs().getMemberSkinDownload());
        assertNotEquals("1", prefs().getMemberSkinLocalVersion());
    }

    @Test
    public void resetGoesBackToTheMainSkin() throws Exception {
        serve();
        prefs().setCurrentSkinIdx(2);
        SkinActivity screen = openSkinScreen();
        screen.doReset(null);
        // Reset stores -1 and confirms it with an alert.
        assertEquals(-1, prefs().getCurrentSkinIdx());
        assertEquals(screen.getString(R.string.kSTRING_SKIN_RESET_DONE), alertMessage());
    }

    @Test
    public void aDisconnectClosesTheScreen() throws Exception {
        serve();
        LightStick stick = new LightStick(LightStick.Model.STICK_1020, "00:11:22:33:44:55").advertise();
        connectFromMainScreen(stick);
        SkinActivity screen = skinScreenFromMenu();
        // The stick dropping the link finishes the open skin screen.
        stick.disconnect();
        TestSupport.idle();
        assertTrue(screen.isFinishing());
    }
}
