/*
 * Drives UpdateHelper against the stub server, either through a click on the settings
 * "checkUpdate" preference or by calling checkUpdate directly, and checks what the user is shown.
 * One path accepts an offer, downloads the APK into the app's external Downloads folder and
 * expects an install intent carrying a content URI. Others cover the offline short circuit, the
 * latest-version reply as a dialog or, in TV mode, a toast, and a silent automatic check. The last
 * test serves an edited catalogue from a second server to reach the store and browser update
 * types. Tests share the server's update version code and the "remoteconfig.url" property, so each
 * is put back afterwards.
 */
package fenririo.adrama.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.TestSupport;
import fenririo.adrama.mobile.fragment.SettingsFragment;
import fenririo.adrama.mobile.ui.SettingsActivity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import apistub.ApiStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {
    private ApiStubServer server;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        server = TestSupport.server();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        initConfig();
    }

    @After
    public void tearDown() {
        // A test lowers the version code to 32; restoring 33 gives any later test using this
        // server the update offer again.
        server.setUpdateVersionCode(33);
    }

    /**
     * Reloading the config is what makes a changed "remoteconfig.url" take effect, so assertOpens
     * calls this after each switch.
     */
    private void initConfig() {
        TestSupport.loadConfig(activity);
    }

    private void checkFromSettings() {
        ((SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("checkUpdate").performClick();
    }

    /**
     * The reply arrives asynchronously, so this waits until the newest dialog is a showing
     * AlertDialog; a progress dialog or an earlier, dismissed one does not count.
     */
    private static AlertDialog dialog() {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        // AlertDialog puts its message text in the view with id android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void offersUpdateDownloadsApkAndOpensItThroughFileProvider() {
        checkFromSettings();
        AlertDialog confirm = dialog();
        assertEquals("Version 6.2.0 is available: smoother playback and a new Years screen.", message(confirm));
        // A check started from the settings screen is reported to the server with manual set to
        // "true".
        assertEquals("true", server.lastQuery("GetUpdate").get("manual"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click handler, so the progress dialog exists before it
        // is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        Intent[] install = {null};
        // The install activity starts only after the download completes, so this polls; the
        // assignment inside the condition keeps the intent that ended the wait.
        TestSupport.waitFor(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content://fenririo.adrama.provider/download/aDrama.apk", install[0].getDataString());
        // The whole body must have been written: 48 * 1024 = 49152 bytes.
        assertEquals(48 * 1024, new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "aDrama.apk").length());
    }

    @Test
    public void noInternetAndLatestVersionMessages() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the second half of the test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network is how the offline state is produced.
        shadowOf(cm).setActiveNetworkInfo(null);
        Map<String, String> before = server.lastQuery("GetUpdate");
        checkFromSettings();
        assertEquals("No internet connection", message(dialog()));
        // assertSame on the recorded map shows no new GetUpdate query reached the server, so the
        // offline check stops before any request.
        assertSame(before, server.lastQuery("GetUpdate"));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Lowering the server's version code from 33 to 32 turns the reply into the latest-version
        // case.
        server.setUpdateVersionCode(32);
        checkFromSettings();
        assertEquals("You have the latest version.", message(dialog()));

        // In TV mode the message is a toast; a check the user did not ask for stays silent.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("tvMode", true).commit();
        // The boolean argument is what the server records as the manual query value; this call
        // sends true, the call below false.
        UpdateHelper.checkUpdate(activity, true);
        TestSupport.waitFor(() -> "You have the latest version.".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing recorded toasts lets the count below see only what the automatic check shows.
        ShadowToast.reset();
        UpdateHelper.checkUpdate(activity, false);
        // The manual "false" query proves the automatic check reached the server; settling 300 ms
        // then gives its reply time to be handled before toasts are counted.
        TestSupport.waitFor(() -> "false".equals(server.lastQuery("GetUpdate").get("manual")));
        TestSupport.settle(300);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void storeAndBrowserUpdateTypes() throws Exception {
        // The default catalogue's type 0 offer (direct APK download) is rewritten to type 1, a
        // package id opened as a market URI, and type 2, a URL opened as given.
        String data = Files.readString(Path.of(ApiStubServer.DEFAULT_DATA));
        String offer = "\"type\": 0, \"url\": \"{base}apk/aDrama.apk\"";
        // Without this guard a changed catalogue would make replace a no-op, and both checks would
        // silently run against the type 0 offer.
        assertTrue(data.contains(offer));
        assertOpens(data.replace(offer, "\"type\": 1, \"url\": \"org.example.adrama\""),
                "market://details?id=org.example.adrama");
        assertOpens(data.replace(offer, "\"type\": 2, \"url\": \"https://example.org/adrama\""),
                "https://example.org/adrama");
    }

    private void assertOpens(String data, String url) throws Exception {
        Path file = Files.createTempFile("catalogue", ".json");
        Files.writeString(file, data);
        ApiStubServer variant = ApiStubServer.start(0, file.toString());
        try {
            // The config is pointed at the variant server and reloaded before the check, so the
            // edited offer is the one read.
            System.setProperty("remoteconfig.url", variant.configUrl());
            initConfig();
            UpdateHelper.checkUpdate(activity, true);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(url, open.getDataString());
        } finally {
            // Stopping the variant and restoring the default URL and config in finally keeps a
            // failed assertion from leaving later tests on the edited catalogue.
            variant.stop();
            System.setProperty("remoteconfig.url", server.configUrl());
            initConfig();
        }
    }
}
