/*
 * Tests the MelnevelUpdater plugin through Capacitor's message path, reading the success, data and
 * error fields of each answer. Every test instance launches the activity and starts an HTTPS
 * MockWebServer for updates.example, and stopServer closes it, so responses queued in one test
 * never reach another. check fetches a manifest from the allowed host and normalises it.
 * downloadAndInstall gates on the unknown-sources permission, streams the APK with progress
 * events, checks its SHA-256 and hands the file to the installer through a FileProvider URI.
 */
package online.melnevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MelnevelUpdater plugin, called as the web app calls it, against a stand-in update host. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final String HOST = "https://updates.example";

    /**
     * Field initialisers run before the constructor body, so the activity is launched before the
     * server starts; JUnit makes a new instance for each test method.
     */
    private final MainActivity activity = MelnevelHost.launch(null).get();
    private final MockWebServer server;
    /**
     * Numbers the callback ids call1, call2 and so on, so answers never matches a reply to an
     * earlier call.
     */
    private int calls;

    public UpdaterTest() throws Exception {
        server = MelnevelHost.httpsServer("updates.example");
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void getVersionGivesTheInstalledApp() throws Exception {
        JSONObject version = call("getVersion", new JSONObject()).getJSONObject("data");
        assertEquals(1, version.getLong("versionCode"));
        assertEquals("1.0", version.getString("versionName"));
        assertEquals("online.melnevel.app", version.getString("packageName"));
    }

    @Test
    public void checkFetchesTheManifestAndRejectsWhatIsOffHostOrBroken() throws Exception {
        // With no manifestUrl, the plugin requests /version.json on the update host, as the path
        // check below confirms.
        server.enqueue(new MockResponse().setBody("{\"version\":\"1.2\",\"versionCode\":3,\"url\":\"" + HOST
                + "/app.apk\",\"sha256\":\"ABCDEF\",\"minVersion\":2,\"notes\":\"Fixes\"}"));
        JSONObject result = call("check", new JSONObject()).getJSONObject("data");
        assertEquals("/version.json", server.takeRequest().getPath());
        assertEquals(1, result.getJSONObject("installed").getLong("versionCode"));
        JSONObject manifest = result.getJSONObject("manifest");
        assertEquals("1.2", manifest.getString("version"));
        assertEquals(3, manifest.getLong("versionCode"));
        assertEquals(HOST + "/app.apk", manifest.getString("url"));
        // The manifest's ABCDEF comes back lowercased as abcdef, and the other fields pass through
        // unchanged.
        assertEquals("abcdef", manifest.getString("sha256"));
        assertEquals(2, manifest.getLong("minVersion"));
        assertEquals("Fixes", manifest.getString("notes"));

        // A manifest URL on another host fails before any request is made, which is why nothing is
        // enqueued for it.
        assertEquals("Manifest URL not allowed",
                error(call("check", new JSONObject().put("manifestUrl", "https://other.example/version.json"))));
        // A manifest on the allowed host is still fetched, as /beta.json shows, and is then
        // rejected because its APK URL points to another host.
        server.enqueue(new MockResponse().setBody("{\"url\":\"https://other.example/app.apk\"}"));
        assertEquals("Manifest APK URL not allowed",
                error(call("check", new JSONObject().put("manifestUrl", HOST + "/beta.json"))));
        assertEquals("/beta.json", server.takeRequest().getPath());
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("Manifest HTTP 404", error(call("check", new JSONObject())));
        // A body that is not JSON only has to fail; its error message is not pinned.
        server.enqueue(new MockResponse().setBody("not json"));
        assertFalse(call("check", new JSONObject()).getBoolean("success"));
        // A notes field of 70 × 1024 = 71,680 characters takes the body past the plugin's manifest
        // size limit.
        server.enqueue(new MockResponse().setBody("{\"notes\":\"" + "x".repeat(70 * 1024) + "\"}"));
        assertEquals("Manifest too large", error(call("check", new JSONObject())));
    }

    @Test
    public void downloadAndInstallVerifiesTheApkAndOpensTheInstaller() throws Exception {
        // 200,000 bytes filled with i * 31 truncated to a byte give a varied payload, and the test
        // computes its SHA-256 itself.
        byte[] apk = new byte[200_000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        String sha256 = hex(MessageDigest.getInstance("SHA-256").digest(apk));
        JSONObject download = new JSONObject().put("url", HOST + "/app.apk").put("sha256", sha256);

        // Plain http is refused even on the allowed host.
        assertEquals("APK URL not allowed",
                error(call("downloadAndInstall", new JSONObject().put("url", "http://updates.example/app.apk").put("sha256", sha256))));
        // A sha256 that is not a full digest, such as abc, is reported as missing.
        assertEquals("Missing SHA-256 for the APK",
                error(call("downloadAndInstall", new JSONObject().put("url", HOST + "/app.apk").put("sha256", "abc"))));

        // Before unknown-app installs are allowed, the call answers needsPermission true and opens
        // that settings screen for this package instead of downloading.
        assertTrue(call("downloadAndInstall", download).getJSONObject("data").getBoolean("needsPermission"));
        Intent toggle = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, toggle.getAction());
        assertEquals("package:online.melnevel.app", toggle.getDataString());

        // The downloadProgress listener is registered under its own callbackId, listener, before
        // the download starts.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        MelnevelHost.callPlugin(activity, "listener", "MelnevelUpdater", "addListener",
                new JSONObject().put("eventName", "downloadProgress"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        // callPlugin and answers are used rather than call, because the test needs every answer:
        // the listener's progress events arrive before the final download answer.
        MelnevelHost.callPlugin(activity, "download", "MelnevelUpdater", "downloadAndInstall", download);
        List<JSONObject> answers = MelnevelHost.answers(activity, "download");
        JSONObject result = answers.get(answers.size() - 1).getJSONObject("data");
        assertFalse(result.getBoolean("needsPermission"));
        assertEquals(apk.length, result.getLong("bytes"));
        assertEquals(sha256, result.getString("sha256"));
        // The answer just before the result is the last progress event, at 100 percent.
        JSONObject progress = answers.get(answers.size() - 2);
        assertEquals("listener", progress.getString("callbackId"));
        assertEquals(100, progress.getJSONObject("data").getInt("percent"));

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer receives a content URI from the app's FileProvider rather than a file
        // path.
        assertTrue(installer.getDataString().startsWith("content://online.melnevel.app.fileprovider/"));
        assertTrue(installer.getDataString().endsWith("/melnevel-update.apk"));
        File saved = new File(activity.getCacheDir(), "updates/melnevel-update.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        // Three bytes cannot match the digest, so the call fails and the saved file is removed.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[]{1, 2, 3})));
        assertEquals("Downloaded file failed verification", error(call("downloadAndInstall", download)));
        assertFalse(saved.exists());
    }

    /** Calls the plugin as the web app does and returns the answer that goes back to the page. */
    private JSONObject call(String method, JSONObject options) throws Exception {
        // Pre-increment makes the first callback id of each test call1.
        return MelnevelHost.call(activity, "call" + (++calls), "MelnevelUpdater", method, options);
    }

    /**
     * Asserts that the answer is a failure and returns its error message for comparison.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, matching the lowercase form the plugin returns.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
