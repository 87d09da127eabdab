/*
 * Checks the app's notification channels and the push_sound_mode value in the melnevel
 * SharedPreferences. Each test launches MainActivity through MelnevelHost and then joins the
 * melnevel- worker threads before reading NotificationManager or the preferences. The sync test
 * also answers the settings requests from a local HTTPS MockWebServer and zeroes the lastSyncMs
 * static between rounds, so every round may sync again.
 */
package online.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notification channels at start, the push sound's apply and its sync from the server. */
@RunWith(RobolectricTestRunner.class)
public class PushSoundTest {
    /**
     * The expected sound on DEFAULT and CALLS in default mode: an android.resource URI for the raw
     * melnevel_default resource.
     */
    private static final Uri CHIME = Uri.parse("android.resource://online.melnevel.app/" + R.raw.melnevel_default);

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * The tests seed push_sound_mode here before launch and read it back after each apply or sync.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("melnevel", Context.MODE_PRIVATE);

    @Test
    public void startInstallsChannelsOncePerRevisionAndRepairsMissingOnes() throws Exception {
        // A channel with an old id exists before launch, and the launch must delete it.
        manager.createNotificationChannel(new NotificationChannel("melnevel_v2", "old", NotificationManager.IMPORTANCE_HIGH));
        MelnevelHost.launch(null);
        MelnevelHost.awaitWorkers();
        assertTrue(shadowOf(manager).isChannelDeleted("melnevel_v2"));
        // In default mode the chime goes on DEFAULT and CALLS, while SILENT never gets a sound.
        assertEquals(CHIME, manager.getNotificationChannel(MelnevelPushChannels.DEFAULT).getSound());
        assertEquals(CHIME, manager.getNotificationChannel(MelnevelPushChannels.CALLS).getSound());
        assertNull(manager.getNotificationChannel(MelnevelPushChannels.SILENT).getSound());

        // Deleting one channel and launching again shows that a missing channel is recreated even
        // after this revision's channels are already installed.
        manager.deleteNotificationChannel(MelnevelPushChannels.CALLS);
        MelnevelHost.launch(null);
        MelnevelHost.awaitWorkers();
        assertNotNull(manager.getNotificationChannel(MelnevelPushChannels.CALLS));
    }

    @Test
    public void storedSilentChoiceSurvivesTheRevisionResetAndRestarts() throws Exception {
        // commit() writes synchronously, so the stored choice is there before the launch reads it.
        prefs.edit().putString("push_sound_mode", "silent").commit();
        MelnevelHost.launch(null);
        // Two launches cover both the start that installs this revision's channels and a plain
        // restart; the silent choice must hold through both.
        MelnevelHost.launch(null);
        MelnevelHost.awaitWorkers();
        assertNull(manager.getNotificationChannel(MelnevelPushChannels.DEFAULT).getSound());
        assertNull(manager.getNotificationChannel(MelnevelPushChannels.CALLS).getSound());
        assertEquals("silent", prefs.getString("push_sound_mode", null));
    }

    @Test
    public void applyFromThePluginAndTheJsInterface() throws Exception {
        MainActivity activity = MelnevelHost.launch(null).get();
        MelnevelHost.awaitWorkers();
        ShadowNotificationManager.reset();
        assertTrue(MelnevelHost.call(activity, "1", "MelnevelPushSound", "apply", new JSONObject().put("mode", "silent"))
                .getBoolean("success"));
        assertEquals("silent", prefs.getString("push_sound_mode", null));
        assertNull(manager.getNotificationChannel(MelnevelPushChannels.DEFAULT).getSound());
        assertNull(manager.getNotificationChannel(MelnevelPushChannels.CALLS).getSound());

        ShadowNotificationManager.reset();
        // Empty options fall back to default mode: the stored mode becomes default and CALLS gets
        // the chime back.
        assertTrue(MelnevelHost.call(activity, "2", "MelnevelPushSound", "apply", new JSONObject())
                .getBoolean("success"));
        assertEquals("default", prefs.getString("push_sound_mode", null));
        assertEquals(CHIME, manager.getNotificationChannel(MelnevelPushChannels.CALLS).getSound());

        // The JS interface takes the mode plus a second String. Waiting for the workers, as after
        // a launch, lets any background apply finish before the preference is read.
        MelnevelHost.callJsInterface(activity, "MelnevelPushSoundNative", "apply", "silent", "");
        MelnevelHost.awaitWorkers();
        assertEquals("silent", prefs.getString("push_sound_mode", null));
    }

    @Test
    public void syncAppliesTheServersSettingAtMostEveryTwelveSeconds() throws Exception {
        // The 12 s limit runs on the real clock and lives across tests: each round starts it anew.
        Field lastSync = MelnevelPushChannels.class.getDeclaredField("lastSyncMs");
        lastSync.setAccessible(true);
        // Zero places the last sync far in the past, so the next sync attempt is not throttled.
        lastSync.setLong(null, 0);
        // Responses go out in the order enqueued, one per sync. The first gives silent
        // (push_sound_enabled false), the second default, the third has success false and leaves
        // default in place, and the fourth gives silent (sound_enabled false).
        try (MockWebServer server = MelnevelHost.httpsServer("pushapp.example")) {
            server.enqueue(settings("{\"success\":true,\"push_sound_enabled\":false,\"sound_enabled\":true}"));
            server.enqueue(settings("{\"success\":true}"));
            server.enqueue(settings("{\"success\":false,\"sound_enabled\":false}"));
            server.enqueue(settings("{\"success\":true,\"sound_enabled\":false}"));
            MainActivity activity = MelnevelHost.launch(null).get();
            MelnevelHost.awaitWorkers();
            // The session cookie is set after launch; the sync request must carry it in its Cookie
            // header.
            CookieManager.getInstance().setCookie("https://pushapp.example", "session=abc");

            // After 2.5 s of looper time, the last script the app has evaluated in the page is the
            // one that fetches /api/notification-settings.
            shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
            String script = shadowOf(MelnevelHost.webView(activity)).getLastEvaluatedJavascript();
            assertTrue(script.contains("fetch('/api/notification-settings'"));
            // Apart from the __melnevelSoundSyncing name, no other SoundSyncing identifier may
            // appear in that script.
            assertFalse(script.replace("__melnevelSoundSyncing", "").contains("SoundSyncing"));
            MelnevelHost.awaitWorkers();
            // awaitWorkers first, so that the server has recorded the native request before
            // takeRequest reads it.
            RecordedRequest request = server.takeRequest();
            assertEquals("/api/notification-settings", request.getPath());
            assertTrue(request.getHeader("Cookie").startsWith("session=abc"));
            assertEquals("silent", prefs.getString("push_sound_mode", null));

            // A second sync right after the first falls within the 12 s window, so the request
            // count stays at one.
            MelnevelPushChannels.maybeSyncFromServer(activity);
            MelnevelHost.awaitWorkers();
            assertEquals(1, server.getRequestCount());

            for (String mode : new String[]{"default", "default", "silent"}) {
                // Each round zeroes lastSyncMs and idles 12 s of looper time, so the periodic sync
                // fires and takes the next queued response.
                lastSync.setLong(null, 0);
                shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS);
                MelnevelHost.awaitWorkers();
                assertEquals(mode, prefs.getString("push_sound_mode", null));
            }
            // One request at start plus one for each of the three rounds, with the throttled call
            // adding none: four in all.
            assertEquals(4, server.getRequestCount());
        }
    }

    /**
     * Wraps a JSON body in a response labelled application/json.
     */
    private static MockResponse settings(String json) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json);
    }
}
