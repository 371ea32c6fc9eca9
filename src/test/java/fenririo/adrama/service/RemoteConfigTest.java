/*
 * Tests RemoteConfig's getters on values that Firebase Remote Config fetches from the URL in the
 * remoteconfig.url system property. useConfig copies the shared server's config JSON, overrides
 * the given keys, serves the result from a local HttpServer started on first use, and activates
 * it. restoreConfig points the property back at the shared server. activate blocks until
 * fetchAndActivate completes, and ApiServiceTest calls these helpers as well.
 */
package fenririo.adrama.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fenririo.adrama.TestSupport;

import android.app.Activity;

import apistub.ApiStubServer;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private static HttpServer configServer;
    /**
     * volatile because the HttpServer handler thread reads document while the test thread replaces
     * it between fetches.
     */
    private static volatile byte[] document;

    /** Activates the stand-in server's config with the given keys replaced (a null value drops the key). */
    static void useConfig(String... pairs) throws Exception {
        JSONObject config;
        try (InputStream in = new URL(TestSupport.server().configUrl()).openStream()) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // pairs is read two at a time, so an odd count throws. JSONObject.put with a null value
        // removes the key, which is how a key is dropped.
        for (int i = 0; i < pairs.length; i += 2) {
            config.put(pairs[i], pairs[i + 1]);
        }
        document = config.toString().getBytes(StandardCharsets.UTF_8);
        if (configServer == null) {
            // The server is created once and then reused: later calls only swap document, and the
            // context "/" answers every path, including /config.
            configServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            configServer.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, document.length);
                exchange.getResponseBody().write(document);
                exchange.close();
            });
            configServer.start();
        }
        activate("http://127.0.0.1:" + configServer.getAddress().getPort() + "/config");
    }

    static void restoreConfig() {
        activate(TestSupport.server().configUrl());
    }

    private static void activate(String url) {
        System.setProperty("remoteconfig.url", url);
        Task<Boolean> task = FirebaseRemoteConfig.getInstance().fetchAndActivate();
        TestSupport.waitFor(task::isComplete);
    }

    private static Boolean init() {
        return TestSupport.loadConfig(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        restoreConfig();
    }

    @Test
    public void initLoadsServerConfig() {
        ApiStubServer server = TestSupport.server();
        assertTrue(init());
        // A trailing slash is added to the API URL; "…/api" also becomes "…/api/" in the next
        // test.
        assertEquals(server.baseUrl() + "api/", RemoteConfig.getApiUrl());
        assertEquals("stub-token-1", RemoteConfig.getApiToken());
        assertEquals(Arrays.asList("Drama", "Variety", "Documentary", "Anime"), RemoteConfig.getCategoryOrder());
        assertEquals("All", RemoteConfig.getDefaultCategory());
        assertEquals("stub-aes-key-016", RemoteConfig.getCryptKeyServer());
        assertEquals(1, RemoteConfig.getDataVersion());
        assertEquals(10, RemoteConfig.getItemsInRow());
        assertEquals(30, RemoteConfig.getSyncDelayInMinutes());
        assertEquals(server.baseUrl() + "web", RemoteConfig.getWebsiteLink());
        assertEquals("team@example.com", RemoteConfig.getEmailTeam());
        assertEquals(Arrays.asList(22, 18), RemoteConfig.getYoutubeQuality());
        assertEquals("StubPlayer/1.0", RemoteConfig.getPlayerUserAgent());
        assertEquals("org.example.extplayer", RemoteConfig.getPlayerExtInfo().optString("appId"));
        // Host absent: without Google Play the external player is never enabled.
        assertFalse(RemoteConfig.isPlayerExtEnable(RuntimeEnvironment.getApplication(), false));
    }

    @Test
    public void gettersFallBackOnMissingOrMalformedValues() throws Exception {
        // Malformed values: category_order is split on commas without trimming, which gives "
        // Variety". An items_in_row of -3 falls back to 25, spaces in youtube_quality are
        // accepted, and broken player JSON gives an empty object.
        useConfig("api_url", "http://127.0.0.1:1/api", "category_order", "Drama, Variety",
                "items_in_row", "-3", "youtube_quality", "22, 18", "player_ext_info", "{broken");
        assertEquals("http://127.0.0.1:1/api/", RemoteConfig.getApiUrl());
        assertEquals(Arrays.asList("Drama", " Variety"), RemoteConfig.getCategoryOrder());
        assertEquals(25, RemoteConfig.getItemsInRow());
        assertEquals(Arrays.asList(22, 18), RemoteConfig.getYoutubeQuality());
        assertEquals(0, RemoteConfig.getPlayerExtInfo().length());

        // A missing items_in_row also gives 25. A single bad entry such as "hd" empties the whole
        // quality list rather than dropping only that entry.
        useConfig("items_in_row", null, "youtube_quality", "22,hd");
        assertEquals(25, RemoteConfig.getItemsInRow());
        assertEquals(Collections.emptyList(), RemoteConfig.getYoutubeQuality());
    }

    @Test
    public void failedFetchKeepsValuesAndToasts() {
        restoreConfig();
        // Known values are activated first, then the property points at a closed port. init
        // returns false, the failure toast shows, and the earlier token stays active.
        System.setProperty("remoteconfig.url", "http://127.0.0.1:1/config");
        assertFalse(init());
        assertEquals("Sync Config Failed", ShadowToast.getTextOfLatestToast());
        assertEquals("stub-token-1", RemoteConfig.getApiToken());
    }
}
