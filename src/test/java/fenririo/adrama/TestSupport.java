/*
 * Shared by the tests. server() starts ApiStubServer once and sets remoteconfig.url. waitFor
 * advances the main looper in 50 ms steps until a condition holds, and settle, loadConfig and
 * loadCatalogue build on it. loadCatalogue loads the config first, since FetchVideoService reads
 * its data version from RemoteConfig.
 */
package fenririo.adrama;

import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.data.FetchVideoService;
import fenririo.adrama.service.RemoteConfig;

import android.app.Activity;
import android.os.Looper;

import apistub.ApiStubServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the API stand-in server once per Robolectric sandbox (the remote config points the app at
 * it) and runs the main looper while the app's network work completes.
 */
public final class TestSupport {
    /**
     * Null until the first server() call and never reset here, so every later call returns the
     * same instance.
     */
    private static ApiStubServer server;

    private TestSupport() {
    }

    public static ApiStubServer server() {
        if (server == null) {
            try {
                server = ApiStubServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Set only after the server has started, since the URL comes from it.
            System.setProperty("remoteconfig.url", server.configUrl());
        }
        return server;
    }

    /** Runs the main looper (its clock included) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, not looper time, so a slow machine gets fewer looper
        // steps.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Advances the looper clock by 50 ms and runs the delayed tasks that fall due; the
            // sleep lets background threads post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given time, for work that has no end to wait for. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition watches wall-clock time, so the looper keeps running for about millis ms.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Loads the remote config from the server; returns RemoteConfig.init's result. */
    public static Boolean loadConfig(Activity activity) {
        server();
        // A one-element array lets the lambda store the result; null means RemoteConfig.init has
        // not answered yet.
        Boolean[] configured = {null};
        RemoteConfig.init(activity, ok -> configured[0] = ok);
        waitFor(() -> configured[0] != null);
        return configured[0];
    }

    /** Loads the remote config and then the catalogue into the provider, as the splash does. */
    public static void loadCatalogue(Activity activity) {
        loadConfig(activity);
        int[] progress = {0};
        FetchVideoService.initData(activity, value -> progress[0] = value);
        // 101 is the last value on success and -1 ends an empty first load, so either stops the
        // wait, while 6, 50 and 94 do not.
        waitFor(() -> progress[0] == 101 || progress[0] == -1);
    }
}
