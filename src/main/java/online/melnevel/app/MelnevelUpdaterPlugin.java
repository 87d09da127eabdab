/*
 * Runs app self-updates for the web layer as a Capacitor plugin with three calls. getVersion
 * reports the installed version. check fetches a small JSON manifest on a worker thread and
 * returns it alongside the installed version. downloadAndInstall streams the APK into a fixed
 * cache file while hashing it, sends throttled progress events, compares the digest with the
 * caller's hex string, and only on a match opens the system installer through a FileProvider URI.
 * isAllowedUrl gates every URL before it is fetched, and the static downloadRunning flag lets only
 * one download use the cache file at a time.
 */
package online.melnevel.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Auto-update hook. Downloads the APK from the allow-listed HTTPS host, verifies the
 * expected SHA-256, then hands it to the system package installer (user confirms).
 */
@CapacitorPlugin(name = "MelnevelUpdater")
public class MelnevelUpdaterPlugin extends Plugin {

    private static final String TAG = "MelnevelUpdater";
    /**
     * Used when check gets no manifestUrl; it passes isAllowedUrl because its host equals
     * ALLOWED_HOST.
     */
    private static final String DEFAULT_MANIFEST_URL = "https://updates.example/version.json";
    /**
     * Matched case-insensitively against the whole URI host, so a subdomain such as
     * cdn.updates.example is rejected.
     */
    static final String ALLOWED_HOST = "updates.example";
    /**
     * 200 MiB, which is 209,715,200 bytes, checked against both the declared Content-Length and
     * the running byte count.
     */
    private static final long MAX_APK_BYTES = 200L * 1024 * 1024;
    /**
     * Both timeouts apply to each connect or blocking read, not to the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final String APK_MIME = "application/vnd.android.package-archive";
    /** Set while a download runs, so a second one cannot write the same fixed file. */
    private static final AtomicBoolean downloadRunning = new AtomicBoolean();

    @PluginMethod
    public void getVersion(PluginCall call) {
        try {
            // A missing package or any other failure becomes this generic rejection, with no
            // detail passed to the web layer.
            call.resolve(installedVersion(getContext()));
        } catch (Exception e) {
            call.reject("Could not read app version");
        }
    }

    private static JSObject installedVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // From API 28, getLongVersionCode also carries versionCodeMajor in its upper 32 bits;
        // older releases only have the int field.
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
        JSObject result = new JSObject();
        result.put("versionCode", versionCode);
        result.put("versionName", info.versionName == null ? "" : info.versionName);
        result.put("packageName", context.getPackageName());
        return result;
    }

    @PluginMethod
    public void check(PluginCall call) {
        String manifestUrl = call.getString("manifestUrl", DEFAULT_MANIFEST_URL);
        // The caller may override the manifest URL, but it is refused before any network work
        // unless it passes the allow-list.
        if (!isAllowedUrl(manifestUrl)) {
            call.reject("Manifest URL not allowed");
            return;
        }
        // Android forbids network I/O on the main thread, so the call is resolved or rejected from
        // this worker thread instead.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = open(manifestUrl);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                int status = connection.getResponseCode();
                // open() turns redirects off, so a 3xx arrives here as a non-200 status and is
                // rejected instead of being followed.
                if (status != HttpURLConnection.HTTP_OK) {
                    call.reject("Manifest HTTP " + status);
                    return;
                }
                StringBuilder body = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                        // readLine strips line endings, so only content characters count. The
                        // check runs after each append, so one long line can push past 65,536
                        // before the throw, which the catch turns into the rejection text.
                        if (body.length() > 64 * 1024) throw new IllegalStateException("Manifest too large");
                    }
                }
                JSONObject manifest = new JSONObject(body.toString());
                String url = manifest.optString("url", "");
                // A manifest without a url yields "", which isAllowedUrl rejects.
                if (!isAllowedUrl(url)) {
                    call.reject("Manifest APK URL not allowed");
                    return;
                }
                JSObject remote = new JSObject();
                remote.put("version", manifest.optString("version", ""));
                remote.put("versionCode", manifest.optLong("versionCode", 0));
                remote.put("url", url);
                // Lowercased to match the lowercase form hex() produces, but its length and
                // characters are not checked here.
                remote.put("sha256", manifest.optString("sha256", "").toLowerCase(Locale.ROOT));
                remote.put("minVersion", manifest.optLong("minVersion", 0));
                remote.put("notes", manifest.optString("notes", ""));

                JSObject result = new JSObject();
                result.put("installed", installedVersion(getContext()));
                result.put("manifest", remote);
                call.resolve(result);
            } catch (Exception e) {
                Log.w(TAG, "check failed: " + e.getMessage());
                call.reject(e.getMessage() == null ? "Update check failed" : e.getMessage());
            } finally {
                // Runs on every exit, including the early return after a non-200 status.
                if (connection != null) connection.disconnect();
            }
        }, "melnevel-update-check").start();
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url", "");
        // String.valueOf turns a null into the four-character "null", so it still fails the
        // 64-character check below.
        String expectedSha256 = String.valueOf(call.getString("sha256", "")).trim().toLowerCase(Locale.ROOT);
        if (!isAllowedUrl(url)) {
            call.reject("APK URL not allowed");
            return;
        }
        // 32 digest bytes give 64 hex characters. Only the length is checked, so a wrong string of
        // that length just fails the digest comparison later.
        if (expectedSha256.length() != 64) {
            call.reject("Missing SHA-256 for the APK");
            return;
        }
        // Android 8+: installing from a non-store source needs the per-app "unknown apps"
        // grant. Send the user to that toggle instead of silently failing the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getContext().getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent toggle = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse("package:" + getContext().getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(toggle);
            } catch (Exception e) {
                Log.w(TAG, "could not open unknown-sources settings: " + e.getMessage());
            }
            JSObject result = new JSObject();
            result.put("needsPermission", true);
            call.resolve(result);
            return;
        }
        // The permission branch returns before this claim, so it never leaves the flag set. Once
        // claimed here, the worker's finally block releases it.
        if (!downloadRunning.compareAndSet(false, true)) {
            call.reject("Update already in progress");
            return;
        }
        new Thread(() -> {
            File cacheDir = new File(getContext().getCacheDir(), "updates");
            File apkFile = new File(cacheDir, "melnevel-update.apk");
            HttpURLConnection connection = null;
            try {
                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    throw new IllegalStateException("Cannot create cache dir");
                }
                // The file name is fixed, so a leftover from an earlier run is removed before
                // writing.
                if (apkFile.exists() && !apkFile.delete()) {
                    throw new IllegalStateException("Cannot clear old download");
                }
                connection = open(url);
                connection.setRequestProperty("Accept", APK_MIME + ", */*");
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("Download HTTP " + status);
                }
                // This returns -1 when the server sends no length. The pre-check then passes, and
                // only the running count limits the size.
                long total = connection.getContentLengthLong();
                if (total > MAX_APK_BYTES) {
                    throw new IllegalStateException("APK too large");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written = 0;
                long lastProgressAt = 0;
                byte[] buffer = new byte[65536];
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(apkFile)) {
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        written += read;
                        // The check comes after the write, so the file can hold up to one extra
                        // 65,536-byte buffer past the limit before the throw. The catch block then
                        // deletes it.
                        if (written > MAX_APK_BYTES) {
                            throw new IllegalStateException("APK too large");
                        }
                        long now = System.currentTimeMillis();
                        // lastProgressAt starts at 0, so the first chunk always emits; after that,
                        // events come at most every 250 ms.
                        if (now - lastProgressAt > 250) {
                            emitProgress(written, total);
                            lastProgressAt = now;
                        }
                    }
                    output.flush();
                }
                // Sent once more after the loop, so listeners see the final count even if the last
                // chunk fell inside the 250 ms window.
                emitProgress(written, total);

                String sha256 = hex(digest.digest());
                // Both strings are lowercase hex, so a plain equals comparison is enough.
                if (!sha256.equals(expectedSha256)) {
                    //noinspection ResultOfMethodCallIgnored
                    apkFile.delete();
                    throw new SecurityException("Downloaded file failed verification");
                }

                // getUriForFile only succeeds if the authority and the cache path match a provider
                // that the app itself declares.
                Uri uri = FileProvider.getUriForFile(
                        getContext(), getContext().getPackageName() + ".fileprovider", apkFile);
                // The read grant lets the installer open the content URI. NEW_TASK is needed
                // because the activity is started from a non-activity context.
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, APK_MIME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                getContext().startActivity(install);

                JSObject result = new JSObject();
                result.put("needsPermission", false);
                result.put("bytes", written);
                result.put("sha256", sha256);
                // Resolves once the installer screen is launched; whether the user confirms the
                // install is not reported.
                call.resolve(result);
            } catch (Exception e) {
                Log.w(TAG, "download/install failed: " + e.getMessage());
                //noinspection ResultOfMethodCallIgnored
                apkFile.delete();
                call.reject(e.getMessage() == null ? "Update failed" : e.getMessage());
            } finally {
                if (connection != null) connection.disconnect();
                downloadRunning.set(false);
            }
        }, "melnevel-update-download").start();
    }

    private void emitProgress(long bytes, long total) {
        JSObject payload = new JSObject();
        payload.put("bytes", bytes);
        payload.put("total", total);
        // For example, 50,000,000 of 200,000,000 bytes gives 25. An unknown total of -1 gives -1,
        // and min caps the value when more bytes arrive than were declared.
        payload.put("percent", total > 0 ? (int) Math.min(100, (bytes * 100) / total) : -1);
        notifyListeners("downloadProgress", payload);
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // With redirects off, a response can never move the fetch to a host that isAllowedUrl did
        // not check.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "MelnevelUpdater/1 Android");
        return connection;
    }

    /**
     * The only host we will ever fetch the manifest or APK from. A tampered manifest can
     * point anywhere, so the allow-list is re-checked on the URL taken FROM the manifest too.
     */
    static boolean isAllowedUrl(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        try {
            Uri uri = Uri.parse(raw);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && ALLOWED_HOST.equalsIgnoreCase(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // For a byte, %02x formats a negative value as value + 256, so -1 becomes "ff" and every
        // byte gives exactly two digits.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }
}
