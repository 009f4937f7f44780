package com.brirafen.gd;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;

import com.brirafen.gd.gaiaotau.services.OtauBleService;
import com.brirafen.gd.standin.AppServer;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** What the tests share: the server stand-in on its shipped data, and waiting while the main looper runs. */
public class TestSupport {

    public static AppServer startServer() throws Exception {
        return new AppServer(new File("stubs/server-data")).start(16000, 9999);
    }

    /**
     * Does the host's part for the app: the permissions granted, TedPermission's provider created,
     * and OtauBleService handed to whoever binds it, as Android would. Returns the service.
     */
    public static OtauBleService hostApp() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.brirafen.gd.tedpermissionprovider");
        OtauBleService service = Robolectric.buildService(OtauBleService.class).create().get();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OtauBleService.class), service.onBind(new Intent()));
        return service;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
