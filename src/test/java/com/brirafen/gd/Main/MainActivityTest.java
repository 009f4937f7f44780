package com.brirafen.gd.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brirafen.gd.TestSupport;
import com.brirafen.gd.standin.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.hostApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle() throws Exception { for (int i = 0; i < 50; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); } }

    @Test
    public void launches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(ad).clickOnItem(0);
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ad = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DBG alert " + Shadows.shadowOf(ad).getMessage() + " / " + Shadows.shadowOf(ad).getTitle());
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        idle();
        System.out.println("DBG next " + Shadows.shadowOf(activity).getNextStartedActivity());
        System.out.println("DBG next " + Shadows.shadowOf(activity).getNextStartedActivity());
        ad = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DBG alert " + Shadows.shadowOf(ad).getMessage() + " / " + Shadows.shadowOf(ad).getTitle() + " " + ad.isShowing());
        System.out.println("DBG requests " + server.posts().size());
    }
}
