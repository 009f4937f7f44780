package com.brirafen.gd;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import com.brirafen.gd.Base.BaseActivity;
import com.brirafen.gd.Connect.ConnectionManager;
import com.brirafen.gd.Device.DeviceManager;
import com.brirafen.gd.Helper.BlueToothHelper;
import com.brirafen.gd.Helper.DownloadHelper;
import com.brirafen.gd.Helper.GeneralHelper;
import com.brirafen.gd.Helper.ServerSettingParser;
import com.brirafen.gd.OTAU.OtaUpdateManager;
import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.brirafen.gd.standin.AppServer;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

/** What the tests share: the server stand-in on its shipped data, and waiting while the main looper runs. */
public class TestSupport {

    public static AppServer startServer() throws Exception {
        return startServer(new File(System.getProperty("basedir"), "stubs/server-data"));
    }

    public static AppServer startServer(File data) throws Exception {
        return new AppServer(data).start(16000, 9999);
    }

    /** A copy of the shipped server data, to change for one test. */
    public static File copyServerData(File to) throws Exception {
        Path from = Paths.get(System.getProperty("basedir"), "stubs/server-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to;
    }

    /**
     * Does the host's part for the app: the permissions granted, TedPermission's provider created,
     * and OtauBleService handed to whoever binds it, as Android would. Returns the service.
     */
    public static OtauBleService hostApp() {
        // A new process for each test: the app's singletons start empty, as they would.
        for (Class<?> owner : new Class<?>[]{GeneralHelper.class, DownloadHelper.class, ServerSettingParser.class,
                BlueToothHelper.class, ConnectionManager.class, DeviceManager.class, OtaUpdateManager.class}) {
            for (Field field : owner.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == owner) {
                    try {
                        field.setAccessible(true);
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        BaseActivity.actList.clear();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.brirafen.gd.tedpermissionprovider");
        OtauBleService service = Robolectric.buildService(OtauBleService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OtauBleService.class), service.onBind(new Intent()));
        return service;
    }

    /** Runs the main looper, and what the network hands back to it, for about half a second. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        waitUntil(condition, 10000);
    }

    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
