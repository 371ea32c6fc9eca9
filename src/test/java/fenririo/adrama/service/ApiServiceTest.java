/*
 * Tests ApiService's calls against the shared server, with RemoteConfig reset before and after
 * each test. await turns a callback call into a blocking one: it polls until the callback has
 * fired and returns the delivered value, which may be null. The tests check the query parameters
 * sent, the decryption of sealed bodies with the server crypt key, and how a 403, a cancel, an
 * unreachable host, a plain-text body or a failed YouTube extraction maps to status -1, a null,
 * zero or an empty array. tearDown turns encryption off and sets the update version code back to
 * 33.
 */
package fenririo.adrama.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.model.ApiResult;
import fenririo.adrama.model.Callback;
import fenririo.adrama.util.Crypt;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.SparseArray;

import apistub.ApiStubServer;

import com.androidnetworking.AndroidNetworking;
import com.sun.net.httpserver.HttpServer;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private ApiStubServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        RemoteConfigTest.restoreConfig();
    }

    @After
    public void tearDown() {
        server.setEncrypt(false);
        server.setUpdateVersionCode(33);
        RemoteConfigTest.restoreConfig();
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<Callback<T>> call) {
        // The second slot records that the callback ran, because the value itself may be null, as
        // checkUpdate gives when there is no newer version.
        Object[] result = {null, null};
        call.accept(value -> {
            result[0] = value;
            result[1] = true;
        });
        TestSupport.waitFor(() -> result[1] != null);
        return (T) result[0];
    }

    private ApiResult videos(String key, int episode) {
        return await(callback -> ApiService.getVideos(app, key, episode, callback));
    }

    @Test
    public void callsReachServer() {
        // The server's version code 33 is above the 32 the app sends as v, so an update object
        // comes back.
        assertEquals(33, this.<JSONObject>await(c -> ApiService.checkUpdate(app, true, c)).optInt("version_code"));
        Map<String, String> query = server.lastQuery("GetUpdate");
        assertEquals("true", query.get("manual"));
        assertEquals("32", query.get("v"));
        assertEquals("fenririo.adrama", query.get("p"));
        assertEquals("en", query.get("l"));
        assertEquals("true", query.get("m"));

        assertEquals(20, (int) this.<Integer>await(c -> ApiService.getEpisodes(app, "hl2023", c)));
        JSONArray movies = await(c -> ApiService.getMovies(app, 1710000000000L, c));
        assertEquals(1, movies.length());
        assertEquals("hl2023", movies.optJSONObject(0).optString("key"));
        assertEquals(12, this.<JSONObject>await(c -> ApiService.getInitData(app, c)).optInt("count"));
        // checkRemote is synchronous and returns its JSON directly, without a callback.
        assertEquals(true, ApiService.checkRemote(app, 0).optBoolean("changed"));

        ApiResult video = videos("hl2023", 2);
        assertEquals(1, video.getStatus());
        assertEquals(server.baseUrl() + "stream/hl2023/2.wav", video.getData());
        assertEquals(server.baseUrl(), video.getHeader().get("Referer"));
        assertEquals("false", server.lastQuery("GetVideos").get("engsub"));
        assertEquals("true", server.lastQuery("GetVideos").get("quality"));

        ApiResult youtube = videos("is2020", 1);
        assertEquals(1, youtube.getStatus());
        assertEquals(server.baseUrl() + "stream/is2020/1.wav", youtube.getData());
    }

    @Test
    public void encryptedBodiesAreDecrypted() {
        String key = RemoteConfig.getCryptKeyServer();
        String sealed = Crypt.encrypt(key, "[{\"key\":\"x\"}]");
        assertNotEquals("[{\"key\":\"x\"}]", sealed);
        // A Crypt round trip with the server key must give back the plain text, and the sealed
        // form must differ from it.
        assertEquals("[{\"key\":\"x\"}]", Crypt.decrypt(key, sealed));

        server.setEncrypt(true);
        assertEquals(12, this.<JSONArray>await(c -> ApiService.getMovies(app, 0, c)).length());
        ApiResult video = videos("hl2023", 1);
        assertEquals(server.baseUrl() + "stream/hl2023/1.wav", video.getData());
        assertEquals(server.baseUrl(), video.getHeader().get("Referer"));
    }

    @Test
    public void errorsMapToResults() throws Exception {
        assertEquals(0, (int) this.<Integer>await(c -> ApiService.getEpisodes(app, "nokey", c)));
        // When the server's version equals the app's 32, checkUpdate delivers null.
        server.setUpdateVersionCode(32);
        assertNull(this.<JSONObject>await(c -> ApiService.checkUpdate(app, false, c)));
        // A missing episode passes the server's message through, with status -1 and no header map.
        ApiResult missing = videos("hl2023", 99);
        assertEquals(-1, missing.getStatus());
        assertEquals("No video for hl2023 episode 99", missing.getMsg());
        assertNull(missing.getHeader());

        // A wrong token makes the server answer 403: the video message gets " - code:403" added,
        // getMovies gives an empty array and checkRemote null.
        RemoteConfigTest.useConfig("api_token", "wrong");
        ApiResult forbidden = videos("hl2023", 1);
        assertEquals(-1, forbidden.getStatus());
        assertEquals(app.getString(R.string.videos_loading_error) + " - code:403", forbidden.getMsg());
        assertEquals(0, this.<JSONArray>await(c -> ApiService.getMovies(app, 0, c)).length());
        assertNull(ApiService.checkRemote(app, 0));

        // A socket with a backlog of 1 that never accepts keeps the request hanging until it is
        // cancelled by the ACT_GET_VIDEOS tag. A cancel gives -1 with a null message, unlike the
        // other errors.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RemoteConfigTest.useConfig("api_url", "http://127.0.0.1:" + silent.getLocalPort() + "/api");
            ApiResult cancelled = await(c -> {
                ApiService.getVideos(app, "hl2023", 1, c);
                AndroidNetworking.cancel(ApiService.ACT_GET_VIDEOS);
            });
            assertEquals(-1, cancelled.getStatus());
            assertNull(cancelled.getMsg());
        }
        // The config still points at the port that was just closed, so the connection is refused
        // and the connect-error message is used.
        ApiResult unreachable = videos("hl2023", 1);
        assertEquals(-1, unreachable.getStatus());
        assertEquals(app.getString(R.string.videos_connect_error), unreachable.getMsg());
    }

    // A 200 body that is neither a number nor JSON nor sealed maps to the error results, as does
    // an extraction that yields no stream or ends after its context is gone.
    @Test
    public void plainBodiesAndFailedExtractionsMapToErrors() throws Exception {
        // Port 0 picks a free port; every path answers 200 with the 4-byte body "busy".
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("busy".getBytes());
            ex.close();
        });
        busy.start();
        try {
            RemoteConfigTest.useConfig("api_url", "http://127.0.0.1:" + busy.getAddress().getPort() + "/api");
            // A body that does not parse gives zero episodes, an empty movie array and the bare
            // loading-error message with no code suffix.
            assertEquals(0, (int) this.<Integer>await(c -> ApiService.getEpisodes(app, "hl2023", c)));
            assertEquals(0, this.<JSONArray>await(c -> ApiService.getMovies(app, 0, c)).length());
            assertEquals(app.getString(R.string.videos_loading_error), videos("hl2023", 1).getMsg());
        } finally {
            busy.stop(0);
        }

        // An extraction with an empty SparseArray gives the loading error with " - code:bty"
        // added.
        ApiResult empty = await(c -> new ApiService.GetYoutubeLink(app, c).onExtractionComplete(new SparseArray<>(), null));
        assertEquals(app.getString(R.string.videos_loading_error) + " - code:bty", empty.getMsg());
        // The ContextWrapper is only weakly held, so collecting garbage until the reference clears
        // leaves the extractor with no context. It then reports -1 with a null message, the same
        // as a cancel.
        WeakReference<Context> gone = new WeakReference<>(new ContextWrapper(app));
        ApiResult orphaned = await(c -> {
            ApiService.GetYoutubeLink link = new ApiService.GetYoutubeLink(gone.get(), c);
            TestSupport.waitFor(() -> {
                System.gc();
                return gone.get() == null;
            });
            link.onExtractionComplete(null, null);
        });
        assertEquals(-1, orphaned.getStatus());
        assertNull(orphaned.getMsg());
    }
}
