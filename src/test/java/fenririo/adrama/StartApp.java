/*
 * Drives the app screen by screen. Each activity is built from the intent the previous one
 * started. Its main looper runs in 100 ms steps until it starts another activity, and then its
 * visible texts and a drawing of its window are captured. The loop follows at most five screens
 * and stops when a screen starts nothing. The API server is stopped in finally, also when an
 * activity fails.
 */
package fenririo.adrama;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The README's start command: starts the API stand-in server on localhost, launches the app from its
 * manifest's launcher intent under Robolectric (storage permission granted as a user would), follows the
 * activities it opens until it settles on its main screen, prints the texts of each screen and writes a
 * PNG of each under target/screens/. With -Dtv=true the device is a television.
 * Run: mvn -q test -Dtest=StartApp [-Dtv=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads the system property tv, so only -Dtv=true selects the
        // television setup.
        boolean tv = Boolean.getBoolean("tv");
        ApiStubServer server = TestSupport.server();
        try {
            Application app = RuntimeEnvironment.getApplication();
            if (tv) {
                // Gives television resources on a 960x540 landscape screen. The UiModeManager is
                // set as well, so mode queries also report a television.
                RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
                shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
            }
            // Granted before launch, so the app finds the permission already held.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            File dir = new File("target/screens");
            dir.mkdirs();

            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // At most five screens, so screens that keep opening each other still end the run.
            for (int screen = 1; intent != null && screen <= 5; screen++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                // setup() runs create, start and resume and makes the window visible, so the views
                // are laid out before they are drawn.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                Activity activity = controller.get();
                Intent next = null;
                // Up to 200 steps of 100 ms of looper time, about 20 s, waiting for the activity
                // to start another.
                for (int i = 0; i < 200 && next == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    // The short real sleep gives background threads time to post their results to
                    // the looper.
                    Thread.sleep(20);
                    next = shadowOf(activity).getNextStartedActivity();
                    // Any screen but the mobile SplashActivity is captured after 61 steps; only
                    // the splash waits the full 200 for its next screen.
                    if (next == null && i == 60 && !(activity instanceof fenririo.adrama.mobile.ui.SplashActivity)) {
                        break;
                    }
                }
                View root = activity.getWindow().getDecorView();
                System.out.println("== Screen " + screen + ": " + type.getName());
                Set<String> texts = new LinkedHashSet<>();
                // A LinkedHashSet keeps the order texts are first seen in and prints each once,
                // even when several views show it.
                collectTexts(root, texts);
                texts.forEach(text -> System.out.println("   " + text));
                // Screen 1 of a class Foo under -Dtv=true is written as 1-Foo-tv.png.
                writePng(root, new File(dir, screen + "-" + type.getSimpleName() + (tv ? "-tv" : "") + ".png"));
                intent = next;
            }
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, Set<String> texts) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
        }
    }

    private static void writePng(View root, File file) throws Exception {
        // At least one pixel each way, since createBitmap rejects a zero width or height, as for a
        // window never laid out.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + file + ")");
    }
}
