package com.brirafen.gd;

import com.brirafen.gd.standin.AppServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

/** What the tests share: the server stand-in on its shipped data, and waiting while the main looper runs. */
public class TestSupport {

    public static AppServer startServer() throws Exception {
        return new AppServer(new File("stubs/server-data")).start(16000, 9999);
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
