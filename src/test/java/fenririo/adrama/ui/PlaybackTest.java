/*
 * Tests PlaybackActivity against a local HttpServer started for each test, which records the
 * Referer and Range headers of the latest request. /end.wav returns a complete short file, so
 * playback runs to its end; any other path returns a 44-byte head followed by zero bytes trickling
 * until tearDown releases stop, which keeps the player loading so every seek shows as a new Range
 * request. play starts the player with a URL, key, titles, position and header map; assertResult
 * checks how it finished.
 */
package fenririo.adrama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Application app;
    private HttpServer http;
    /**
     * Released in tearDown; it is the only thing that ends the streaming loops in the handler.
     */
    private final CountDownLatch stop = new CountDownLatch(1);
    /**
     * Written on server threads and read by the test thread inside waitFor, hence volatile.
     */
    private volatile String referer;
    private volatile String range;

    /** Serves the stand-in's 2 s WAV at /end.wav, and at /slow.wav a 60 s WAV too slow to ever start. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        byte[] wav;
        // The bytes of hl2023 episode 1, fetched from TestSupport's server.
        try (InputStream in = new URL(TestSupport.server().baseUrl() + "stream/hl2023/1.wav").openStream()) {
            wav = in.readAllBytes();
        }
        // Port 0 takes any free port; play reads it back through getAddress.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor the server runs handlers on its one dispatcher thread, so a looping
        // response would block the Range requests that follow a seek.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            referer = ex.getRequestHeaders().getFirst("Referer");
            range = ex.getRequestHeaders().getFirst("Range");
            OutputStream out = ex.getResponseBody();
            if (ex.getRequestURI().getPath().equals("/end.wav")) {
                ex.sendResponseHeaders(200, wav.length);
                out.write(wav);
            } else {
                // The first 44 bytes of the fetched file, with the little-endian int at offset 40
                // set to 60 * 88200, the same factor bytesAt uses per second.
                byte[] head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put(wav, 0, 44)
                        .putInt(40, 60 * 88200).array();
                // 206 answers a Range request; length 0 makes the body chunked with no set length.
                // The head goes only to requests without a range, so a seek's body is zeros from
                // the first byte.
                ex.sendResponseHeaders(range == null ? 200 : 206, 0);
                if (range == null) out.write(head);
                try {
                    // 512 zero bytes every 20 ms until stop; once the player disconnects a write
                    // throws and the catch ends the loop.
                    while (!stop.await(20, TimeUnit.MILLISECONDS)) {
                        out.write(new byte[512]);
                        out.flush();
                    }
                } catch (Exception ignored) {
                    // the player closed the connection
                }
            }
            ex.close();
        });
        http.start();
    }

    @After
    public void tearDown() {
        // Released before stopping, so the handler loops exit instead of writing until stop(0)
        // closes the exchanges.
        stop.countDown();
        http.stop(0);
    }

    /**
     * position is in milliseconds. The header map is wrapped in a HashMap, a Serializable map, for
     * putExtra.
     */
    private PlaybackActivity play(String path, long position) {
        Intent intent = new Intent(app, PlaybackActivity.class)
                .setData(Uri.parse("http://localhost:" + http.getAddress().getPort() + path))
                .putExtra("key", "hl2023").putExtra("title", "Harbour Lights").putExtra("subtitle", "Episode 1")
                .putExtra("position", position).putExtra("header", new HashMap<>(Map.of("Referer", "http://ref/")));
        return Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
    }

    /**
     * Defaults of -1 make a missing event or position extra fail rather than match.
     */
    private static void assertResult(Activity activity, int event, long position) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(event, shadowOf(activity).getResultIntent().getIntExtra("event", -1));
        assertEquals(position, shadowOf(activity).getResultIntent().getLongExtra("position", -1));
    }

    // The stream is fetched with the header map, and its end closes the player with event 1.
    @Test
    public void playsWithHeadersToTheEnd() {
        PlaybackActivity activity = play("/end.wav", 0);
        // Finishing on its own is the end of the stream; the result carries event 1 and position
        // 0.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("http://ref/", referer);
        assertResult(activity, 1, 0);
    }

    // Closing the player ends its 3 s position loop, which nothing else would stop.
    @Test
    public void closingEndsPositionLoop() {
        PlaybackActivity activity = play("/slow.wav", 0);
        // Removing the playback fragment stands in for closing the player while the slow stream
        // keeps it loading.
        activity.getSupportFragmentManager().beginTransaction()
                .remove(activity.getSupportFragmentManager().findFragmentById(R.id.playback_fragment)).commitNow();
        TestSupport.settle(500);
        // Duration.ZERO here means no main-looper task is queued, so the position loop did not
        // reschedule itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * The Range header expected after a seek to the given second: 44 + seconds * 88200, so
     * bytesAt(42) is "bytes=3704444-" and bytesAt(32) is "bytes=2822444-".
     */
    private static String bytesAt(int seconds) {
        return "bytes=" + (44 + seconds * 88200) + "-";
    }

    /**
     * A one-pointer ACTION_MOVE with only the trigger axes set, each from 0 to 1; every other
     * obtain argument is 0 or 1.
     */
    private static MotionEvent triggers(float left, float right) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, left);
        coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, right);
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Calls onKeyDown directly with a fresh ACTION_DOWN event, bypassing key dispatch.
     */
    private static void key(Activity activity, int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    // Resume position; L2/R2 and the triggers seek 10 s (a trigger fires once until released);
    // R1 and L1 close with events 2 and 3 and the position.
    @Test
    public void gamepadKeysAndTriggers() {
        // Starting at 42000 ms the first request asks for 42 s. L2 goes back to 32 and R2 forward
        // to 42; the left trigger at 0.8 goes back to 32, and pressing it further to 0.9 must not
        // seek again. After both are released and the right trigger is pressed, the stream is back
        // at 42.
        PlaybackActivity activity = play("/slow.wav", 42000);
        TestSupport.waitFor(() -> bytesAt(42).equals(range));
        key(activity, KeyEvent.KEYCODE_BUTTON_L2);
        TestSupport.waitFor(() -> bytesAt(32).equals(range));
        key(activity, KeyEvent.KEYCODE_BUTTON_R2);
        TestSupport.waitFor(() -> bytesAt(42).equals(range));
        activity.onGenericMotionEvent(triggers(0.8f, 0));
        TestSupport.waitFor(() -> bytesAt(32).equals(range));
        activity.onGenericMotionEvent(triggers(0.9f, 0));
        activity.onGenericMotionEvent(triggers(0.8f, 0.8f));
        activity.onGenericMotionEvent(triggers(0, 0));
        activity.onGenericMotionEvent(triggers(0, 0.8f));
        TestSupport.waitFor(() -> bytesAt(42).equals(range));
        // R1 finishes with event 2 and the current 42000; L1 on a new player finishes with event 3
        // and its 5000 start, without waiting for the stream.
        key(activity, KeyEvent.KEYCODE_BUTTON_R1);
        assertResult(activity, 2, 42000);

        activity = play("/slow.wav", 5000);
        key(activity, KeyEvent.KEYCODE_BUTTON_L1);
        assertResult(activity, 3, 5000);
    }
}
