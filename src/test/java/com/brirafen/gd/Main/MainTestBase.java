package com.brirafen.gd.Main;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brirafen.gd.Base.Constants;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.TestSupport;
import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.brirafen.gd.standin.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** MainActivity launched as the app is, against the server stand-in. */
public abstract class MainTestBase {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected AppServer server;
    protected OtauBleService service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private final String rootServer = Constants.ROOT_SERVER;

    @Before
    public void setUpHost() {
        service = TestSupport.hostApp();
    }

    @After
    public void tearDownHost() {
        if (server != null) {
            server.stop();
        }
        Constants.ROOT_SERVER = rootServer;
    }

    protected GeneralHelper prefs() {
        return GeneralHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Serves the shipped data, or a copy of it changed by the caller. */
    protected void serve() throws Exception {
        serve(copyOfServerData());
    }

    /** A copy of the shipped data whose concert days are the next few days, whenever the tests run. */
    protected File copyOfServerData() throws Exception {
        File data = TestSupport.copyServerData(temporaryFolder.newFolder());
        Path seat = new File(data, "downloads/seat/seat.json").toPath();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        LocalDate today = LocalDate.now();
        // Both days are marked first, so that a new first day can't be taken for the old second one.
        Files.write(seat, new String(Files.readAllBytes(seat), StandardCharsets.UTF_8)
                .replace("2026.12.20", "{first day}").replace("2026.12.21", "{second day}")
                .replace("{first day}", today.plusDays(4).format(format))
                .replace("{second day}", today.plusDays(5).format(format)).getBytes(StandardCharsets.UTF_8));
        return data;
    }

    protected void serve(File data) throws Exception {
        server = TestSupport.startServer(data);
    }

    protected MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The splash screen MainActivity opens closes by itself, and the launcher gets the focus back.
        controller.windowFocusChanged(true);
        TestSupport.idle();
        return activity;
    }

    protected AlertDialog alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected String alertMessage() {
        return String.valueOf(Shadows.shadowOf(alert()).getMessage());
    }

    /** The shown alert with this message, or null when none is showing. */
    protected AlertDialog shownAlert(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(Shadows.shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The shown alert with this message; fails when none is showing. */
    protected AlertDialog alertWithMessage(String message) {
        AlertDialog dialog = shownAlert(message);
        if (dialog == null) {
            throw new AssertionError("no alert: " + message);
        }
        return dialog;
    }

    protected void press(int button) throws Exception {
        alert().getButton(button).performClick();
        TestSupport.idle();
    }

    /** The screens MainActivity started since the last call, by class name. */
    protected List<String> started() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            names.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        return names;
    }

    /** Picks the first concert of the schedule list and confirms it. */
    protected void chooseConcert() throws Exception {
        // The list comes with the server's answer, which a busy machine may take longer to give.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        Shadows.shadowOf(alert()).clickOnItem(0);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.idle();
    }
}
