/*
 * Manages the app's notification channels on Android 8.0 (API 26) and later: two sounded channels,
 * DEFAULT and CALLS, which always share one sound, plus a SILENT channel that never has one. At
 * startup, install deletes legacy channels, then either rebuilds everything once per revision or
 * only repairs missing channels, and finally starts a background re-apply of the chime. Sound
 * changes from the JS bridge, from that re-apply and from the rate-limited server sync all go
 * through applySound. applySound holds LOCK while it compares the stored mode with the live
 * DEFAULT channel and recreates channels only when they differ. The "melnevel" SharedPreferences
 * file holds the mode ("default" or "silent") and the revision, and is shared by all of these
 * paths.
 */
package online.melnevel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push notification channels and their sound.
 *
 * <p>The sounded channels either play the bundled chime or are silent. Channel
 * sound is fixed at creation, so the channels are <b>deleted and recreated</b>
 * whenever the sound changes.
 *
 * Legacy {@code melnevel_v2*} channels are deleted by install().
 */
final class MelnevelPushChannels {
  private static final String TAG = "MelnevelPush";
  private static final String APP_HOST = "pushapp.example";
  /**
   * SharedPreferences file name; the mode, revision and URL keys below all live in this one file.
   */
  private static final String PREFS = "melnevel";
  private static final String PREF_MEDIA_URI = "push_sound_media_uri";
  private static final String PREF_URL = "push_sound_url";
  private static final String PREF_MODE = "push_sound_mode";
  /** Channel setup revision stored on this install. */
  private static final String PREF_REV = "push_sound_rev";
  /** Current channel setup revision; older installs get their channels reset once. */
  private static final int REV = 7;
  /** Base name of a downloaded custom sound file. */
  private static final String CUSTOM_FILE = "melnevel_notif_sound";
  private static final int MAX_BYTES = 4_000_000;
  /** Fallback clip URL when the sound list can't be read. */
  private static final String DEFAULT_CLIP_URL =
      "https://pushapp.example/api/notification-sounds/1791947553062-m6qqdpcd/audio";
  private static final String DEFAULT_CLIP_NAME = "melnevel_notification_1s";
  /**
   * Minimum gap of 12 seconds between started server syncs, checked against lastSyncMs.
   */
  private static final long SYNC_MIN_INTERVAL_MS = 12_000;
  /**
   * Channel ids: DEFAULT and CALLS are always recreated together with the same sound, and SILENT
   * is only ever created without one.
   */
  static final String DEFAULT = "melnevel_default";
  static final String CALLS = "melnevel_calls";
  static final String SILENT = "melnevel_silent";

  private MelnevelPushChannels() {}

  static void install(Context context) {
    // Channels exist only from API 26, so on older versions this returns before reading prefs or
    // starting any thread.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = manager(context);
    if (nm == null) return;
    // The three legacy ids are deleted on every call, not only during the one-time revision reset.
    nm.deleteNotificationChannel("melnevel_v2");
    nm.deleteNotificationChannel("melnevel_v2_silent");
    nm.deleteNotificationChannel("melnevel_v2_calls");
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String mode = prefs.getString(PREF_MODE, "default");
    // A fresh install reads 0, so it takes the reset branch; for example, stored 6 is below REV 7
    // and rebuilds, while stored 7 only repairs.
    int rev = prefs.getInt(PREF_REV, 0);
    // Repair-only at startup: never force-replace on every cold start.
    if (rev < REV) {
      // One-time reset unless user chose silent.
      Uri chime = "silent".equals(mode) ? null : bundledChime(context);
      recreateSounded(context, chime);
      ensureSilent(context);
      // Writing REV makes the reset run once; the mode key is left as stored, so a silent choice
      // survives the reset.
      prefs.edit().putInt(PREF_REV, REV).remove(PREF_URL).apply();
    } else {
      // Repair branch: the sounded channels are rebuilt only if either one is missing, keeping the
      // sound from the stored mode.
      boolean haveDefault = nm.getNotificationChannel(DEFAULT) != null;
      boolean haveCalls = nm.getNotificationChannel(CALLS) != null;
      if (!haveDefault || !haveCalls) {
        Uri chime = "silent".equals(mode) ? null : bundledChime(context);
        recreateSounded(context, chime);
      }
      // ensureSilent returns early when the channel exists, so calling it on every start leaves an
      // existing silent channel untouched.
      ensureSilent(context);
    }
    // Re-apply the default sound in the background.
    pinDefaultClip(context);
  }

  /**
   * Re-applies the default sound in the background unless the user chose silent.
   */
  static void pinDefaultClip(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // The application context is captured so the background thread keeps no reference to the
    // caller's context.
    final Context app = context.getApplicationContext();
    new Thread(() -> {
      try {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The mode is read under LOCK, so a silent choice applied meanwhile is not overwritten.
        synchronized (LOCK) {
          if ("silent".equals(prefs.getString(PREF_MODE, "default"))) return;
          // applySound takes LOCK again; Java monitors are reentrant, so this nested entry does
          // not block. When the mode is "default" and the live channel already plays an
          // android.resource sound, nothing is recreated.
          applySound(app, "default", null);
        }
      } catch (Exception error) {
        // Failures are only logged; install has already returned and never learns of them.
        Log.w(TAG, "default clip: " + error.getMessage());
      }
    }, "melnevel-push-sound-default").start();
  }

  /** Best-effort sync of the sound setting from the server, rate-limited. */
  static void maybeSyncFromServer(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    long now = System.currentTimeMillis();
    // Example: a call at time T runs, a call at T+5,000 ms returns here, and a call at T+12,000 ms
    // runs, because 12,000 is not below 12,000. lastSyncMs starts at 0, so the first call always
    // passes.
    if (now - lastSyncMs < SYNC_MIN_INTERVAL_MS) return;
    // The timestamp is set before the thread starts, so the 12-second window counts from the
    // attempt even if the request fails.
    lastSyncMs = now;
    // Capture the session cookie for the background request.
    final String cookie = CookieManager.getInstance().getCookie(ORIGIN);
    final Context app = context.getApplicationContext();
    new Thread(() -> {
      try {
        syncFromServer(app, cookie);
      } catch (Exception error) {
        Log.w(TAG, "push sound sync: " + error.getMessage());
      }
    }, "melnevel-push-sound-sync").start();
  }

  /**
   * Epoch milliseconds of the last started sync; it is shared by all callers and is not guarded by
   * LOCK.
   */
  private static long lastSyncMs;

  /**
   * Serialized apply of mode "silent" or anything else (bundled chime).
   * url is currently not used.
   */
  static void applySound(Context context, String mode, String url) throws IOException {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    synchronized (LOCK) {
      // Every caller goes through LOCK, so one apply's read, compare, recreate and write sequence
      // never interleaves with another's.
      applySoundLocked(context.getApplicationContext(), mode, url);
    }
  }

  private static void applySoundLocked(Context context, String mode, String url) throws IOException {
    // A null mode is treated as "default", the same as any other non-"silent" value below.
    if (mode == null) mode = "default";
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    NotificationManager nm = manager(context);
    // live is null when the manager or the DEFAULT channel is missing, and that forces a rebuild
    // in both branches below.
    NotificationChannel live = nm == null ? null : nm.getNotificationChannel(DEFAULT);

    if ("silent".equals(mode)) {
      // Skips only when both the stored mode and the live channel agree on silence; for example,
      // stored "silent" with the channel missing gives soundless false and rebuilds.
      boolean already = "silent".equals(prefs.getString(PREF_MODE, ""));
      boolean soundless = live != null && live.getSound() == null;
      if (already && soundless) return;
      Log.i(TAG, "applySound silent");
      recreateSounded(context, null);
      ensureSilent(context);
      // REV is written as well, so the next install takes the repair branch instead of resetting a
      // fresh silent choice.
      prefs.edit().putInt(PREF_REV, REV).putString(PREF_MODE, "silent").remove(PREF_URL).apply();
      return;
    }

    // Every other mode uses the bundled chime.
    boolean alreadyDefault = "default".equals(prefs.getString(PREF_MODE, "default"));
    // A chime is recognised only by the android.resource scheme that bundledChime produces, so any
    // other sound on the live channel triggers a rebuild.
    boolean liveIsChime = live != null && live.getSound() != null
        && "android.resource".equals(live.getSound().getScheme());
    // Example: stored "silent" with a soundless channel gives alreadyDefault false, so the
    // channels get the chime and the mode becomes "default".
    if (!alreadyDefault || !liveIsChime) {
      Log.i(TAG, "applySound bundled default");
      recreateSounded(context, bundledChime(context));
      ensureSilent(context);
      prefs.edit().putInt(PREF_REV, REV).putString(PREF_MODE, "default").remove(PREF_URL).apply();
    }
  }

  /**
   * Default clip URL: the notification-sounds entry named DEFAULT_CLIP_NAME,
   * else the first entry, else DEFAULT_CLIP_URL.
   */
  private static String resolveDefaultClipUrl() {
    try {
      String body = httpGet(ORIGIN + "/api/notification-sounds", null, "application/json");
      JSONObject json = new JSONObject(body);
      JSONArray sounds = json.optJSONArray("sounds");
      String firstUrl = null;
      if (sounds != null) {
        for (int i = 0; i < sounds.length(); i++) {
          JSONObject s = sounds.optJSONObject(i);
          if (s == null || !s.has("url")) continue;
          String u = s.optString("url");
          if (u == null || u.isEmpty()) continue;
          if (u.startsWith("/")) u = ORIGIN + u;
          String name = s.optString("name");
          if (DEFAULT_CLIP_NAME.equals(name)) return u;
          if (firstUrl == null) firstUrl = u;
        }
        if (firstUrl != null) return firstUrl;
      }
    } catch (Exception error) {
      Log.w(TAG, "default clip list: " + error.getMessage());
    }
    return DEFAULT_CLIP_URL;
  }

  /** Pull the account sound setting; switch between bundled chime and silence. */
  private static void syncFromServer(Context context, String cookie) throws Exception {
    // httpGet throws on any non-200 status; the exception reaches the catch in maybeSyncFromServer
    // and no channel changes.
    String body = httpGet(ORIGIN + "/api/notification-settings", cookie, "application/json");
    JSONObject json = new JSONObject(body);
    // A response without success set to true leaves the channels and prefs as they are.
    if (!json.optBoolean("success", false)) return;
    // push_sound_enabled takes precedence over sound_enabled; if neither key is present the result
    // is true, meaning the chime. For example, {"success":true,"sound_enabled":false} applies
    // silent.
    boolean on = json.has("push_sound_enabled")
        ? json.optBoolean("push_sound_enabled", true)
        : json.optBoolean("sound_enabled", true);
    if (!on) {
      applySound(context, "silent", null);
      return;
    }
    applySound(context, "default", null);
  }

  /**
   * Delete + recreate both sounded channels with the same sound.
   */
  private static void recreateSounded(Context context, Uri sound) {
    NotificationManager nm = manager(context);
    if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // Both channels are deleted before either is created, and both get the same sound argument, so
    // they cannot end up with different sounds.
    nm.deleteNotificationChannel(DEFAULT);
    nm.deleteNotificationChannel(CALLS);

    // The attributes are passed only with a non-null sound; a null sound with null attributes
    // yields a channel that plays nothing.
    AudioAttributes audio = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    NotificationChannel def = new NotificationChannel(
        DEFAULT, "Melnevel notifications", NotificationManager.IMPORTANCE_HIGH);
    def.setDescription("Messages, hugs, answers, wallet and account alerts");
    def.enableVibration(true);
    def.enableLights(true);
    def.setSound(sound, sound == null ? null : audio);
    nm.createNotificationChannel(def);

    // Calls use IMPORTANCE_MAX, one level above the default channel's IMPORTANCE_HIGH.
    NotificationChannel calls = new NotificationChannel(
        CALLS, "Incoming calls", NotificationManager.IMPORTANCE_MAX);
    calls.setDescription("Ringing 1:1 audio / video calls");
    calls.enableVibration(true);
    calls.enableLights(true);
    calls.setSound(sound, sound == null ? null : audio);
    nm.createNotificationChannel(calls);
    Log.i(TAG, "channels recreated sound=" + sound);
  }

  /** Create the silent channel if it is missing. */
  private static void ensureSilent(Context context) {
    NotificationManager nm = manager(context);
    if (nm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // An existing silent channel is never recreated, so its current settings stay as they are.
    if (nm.getNotificationChannel(SILENT) != null) return;
    NotificationChannel silent = new NotificationChannel(
        SILENT, "Melnevel silent", NotificationManager.IMPORTANCE_HIGH);
    silent.setDescription("Alerts without sound");
    silent.enableVibration(true);
    silent.enableLights(true);
    silent.setSound(null, null);
    nm.createNotificationChannel(silent);
  }

  private static File downloadCustom(Context context, String urlText) throws IOException {
    URL url = new URL(urlText);
    if (!"https".equalsIgnoreCase(url.getProtocol())) {
      throw new IOException("notification sound must be https");
    }
    String host = url.getHost();
    if (host == null) throw new IOException("notification sound host missing");
    host = host.toLowerCase();
    boolean allowed = host.equals(APP_HOST) || host.endsWith("." + APP_HOST)
        || host.endsWith(".supabase.co") || host.endsWith(".supabase.in");
    if (!allowed) throw new IOException("notification sound host not allowed: " + host);

    File dir = context.getExternalFilesDir(null);
    if (dir == null) dir = context.getFilesDir();
    if (!dir.exists() && !dir.mkdirs()) throw new IOException("could not create sound folder");

    File tmp = new File(dir, CUSTOM_FILE + ".tmp");
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(20000);
    conn.setReadTimeout(25000);
    conn.setInstanceFollowRedirects(true);
    conn.setRequestProperty("Accept", "audio/*,application/octet-stream,*/*");
    conn.setRequestProperty("User-Agent", BROWSER_UA);
    int code;
    try {
      code = conn.getResponseCode();
    } catch (IOException e) {
      conn.disconnect();
      throw e;
    }
    if (code != 200 && code != 206) {
      conn.disconnect();
      throw new IOException("sound download HTTP " + code);
    }
    String contentType = conn.getContentType();
    if (isBlockedContentType(contentType)) {
      conn.disconnect();
      throw new IOException("not an audio file (" + contentType + ")");
    }
    String headerExt = extFromContentType(contentType, urlText);
    long total = 0;
    try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) != -1) {
        total += n;
        if (total > MAX_BYTES) throw new IOException("sound file too large");
        out.write(buf, 0, n);
      }
      out.flush();
    } finally {
      conn.disconnect();
    }
    if (total < 64) {
      tmp.delete();
      throw new IOException("sound file empty");
    }
    if (!looksLikeAudio(tmp)) {
      tmp.delete();
      throw new IOException("downloaded bytes are not audio");
    }
    String magicExt = sniffExt(tmp);
    String ext = magicExt != null ? magicExt : headerExt;
    File dest = new File(dir, CUSTOM_FILE + ext);
    if (dest.exists() && !dest.delete()) {
      Log.w(TAG, "could not replace previous custom sound");
    }
    if (!tmp.renameTo(dest)) throw new IOException("could not save custom sound");
    // Make the file readable by other processes.
    dest.setReadable(true, false);
    Log.i(TAG, "downloaded custom sound " + dest.getName() + " bytes=" + total);
    return dest;
  }

  /**
   * Returns a world-readable file URI for the saved sound.
   */
  private static Uri publishCustom(Context context, File file, String mime) {
    file.setReadable(true, false);
    Uri uri = Uri.fromFile(file);
    Log.i(TAG, "custom sound uri " + uri + " mime=" + mime);
    return uri;
  }

  private static void deleteCustom(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String stored = prefs.getString(PREF_MEDIA_URI, null);
    if (stored != null && stored.startsWith("content:")) {
      try {
        context.getContentResolver().delete(Uri.parse(stored), null, null);
      } catch (Exception ignored) { /* best effort */ }
      prefs.edit().remove(PREF_MEDIA_URI).apply();
    }
    File[] dirs = {context.getFilesDir(), context.getExternalFilesDir(null)};
    for (File dir : dirs) {
      if (dir == null) continue;
      for (String ext : CUSTOM_EXTS) new File(dir, CUSTOM_FILE + ext).delete();
      new File(dir, CUSTOM_FILE + ".tmp").delete();
    }
  }

  private static File customFile(Context context) {
    File[] dirs = {context.getExternalFilesDir(null), context.getFilesDir()};
    for (File dir : dirs) {
      if (dir == null) continue;
      for (String ext : CUSTOM_EXTS) {
        File f = new File(dir, CUSTOM_FILE + ext);
        if (f.exists()) return f;
      }
    }
    return new File(context.getFilesDir(), CUSTOM_FILE + ".wav");
  }

  /**
   * Reuse a saved custom sound without re-downloading: a readable stored
   * content:// URI first, else the saved file.
   */
  private static Uri existingCustomUri(Context context, SharedPreferences prefs) {
    String stored = prefs.getString(PREF_MEDIA_URI, null);
    if (stored != null && stored.startsWith("content:")) {
      Uri uri = Uri.parse(stored);
      try {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in != null) {
          in.close();
          return uri;
        }
      } catch (Exception ignored) {
      }
    }
    File file = customFile(context);
    if (file.exists()) {
      return Uri.fromFile(file);
    }
    return null;
  }

  private static boolean isPlayableCustomUri(Uri uri) {
    if (uri == null) return false;
    String scheme = uri.getScheme();
    return "content".equals(scheme) || "file".equals(scheme);
  }

  private static boolean isBlockedContentType(String raw) {
    if (raw == null || raw.isEmpty()) return false;
    String ct = raw.toLowerCase();
    return ct.contains("text/html") || ct.contains("application/json") || ct.startsWith("text/plain");
  }

  private static String extFromContentType(String raw, String urlText) {
    String ct = raw == null ? "" : raw.toLowerCase();
    if (ct.contains("mpeg") || ct.contains("mp3")) return ".mp3";
    if (ct.contains("ogg")) return ".ogg";
    if (ct.contains("mp4") || ct.contains("aac") || ct.contains("m4a")) return ".m4a";
    if (ct.contains("wav") || ct.contains("wave")) return ".wav";
    String path = urlText == null ? "" : urlText.toLowerCase();
    if (path.contains(".mp3")) return ".mp3";
    if (path.contains(".ogg") || path.contains(".oga")) return ".ogg";
    if (path.contains(".m4a") || path.contains(".aac")) return ".m4a";
    if (path.contains(".wav")) return ".wav";
    return ".mp3";
  }

  private static String mimeFromExt(String ext) {
    String e = ext == null ? "" : ext.toLowerCase();
    if (e.endsWith(".wav")) return "audio/wav";
    if (e.endsWith(".ogg") || e.endsWith(".oga")) return "audio/ogg";
    if (e.endsWith(".m4a") || e.endsWith(".aac")) return "audio/mp4";
    return "audio/mpeg";
  }

  private static String sniffExt(File file) {
    try (FileInputStream in = new FileInputStream(file)) {
      byte[] h = new byte[16];
      int n = in.read(h);
      if (n < 4) return null;
      String head = new String(h, 0, n, StandardCharsets.ISO_8859_1);
      if (head.startsWith("RIFF")) return ".wav";
      if (head.startsWith("OggS")) return ".ogg";
      if (head.startsWith("ID3") || (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0) return ".mp3";
      if (head.contains("ftyp")) return ".m4a";
    } catch (IOException ignored) {
    }
    return null;
  }

  private static boolean looksLikeAudio(File file) {
    try (FileInputStream in = new FileInputStream(file)) {
      byte[] h = new byte[16];
      int n = in.read(h);
      if (n < 4) return false;
      String head = new String(h, 0, n, StandardCharsets.ISO_8859_1);
      if (head.startsWith("<") || head.startsWith("{") || head.startsWith("[")) return false;
      if (head.startsWith("RIFF") || head.startsWith("OggS")
          || head.startsWith("ID3") || head.startsWith("fLaC")
          || head.contains("ftyp")) return true;
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static String httpGet(String urlText, String cookie, String accept) throws IOException {
    // Shared GET helper with 15-second connect and read timeouts; the connection is disconnected
    // in the finally block on both success and failure.
    HttpURLConnection conn = (HttpURLConnection) new URL(urlText).openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(15000);
    conn.setInstanceFollowRedirects(true);
    conn.setRequestProperty("Accept", accept);
    conn.setRequestProperty("User-Agent", BROWSER_UA);
    // The Cookie header is sent only for a non-empty value; null means an anonymous request.
    if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
    try {
      int code = conn.getResponseCode();
      // For status 400 and above the body comes from the error stream. Any status other than 200
      // then throws with the body discarded, so a 204 fails just as a 500 does.
      String body = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
      if (code != 200) throw new IOException("HTTP " + code);
      return body;
    } finally {
      conn.disconnect();
    }
  }

  private static String readAll(InputStream stream) throws IOException {
    // getErrorStream can return null, which is read as an empty body here.
    if (stream == null) return "";
    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(
        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = br.readLine()) != null) sb.append(line);
    }
    return sb.toString();
  }

  private static Uri bundledChime(Context context) {
    return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.melnevel_default);
  }

  private static NotificationManager manager(Context context) {
    // getSystemService can return null, and every caller checks for that before using the manager.
    return context.getSystemService(NotificationManager.class);
  }

  /**
   * Guards every sound change made through applySound and the silent-mode check in pinDefaultClip.
   */
  private static final Object LOCK = new Object();
  private static final String[] CUSTOM_EXTS = {".wav", ".mp3", ".ogg", ".m4a", ".aac", ""};

  private static final String BROWSER_UA =
      "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) "
          + "Chrome/120.0.0.0 Mobile Safari/537.36";

  /**
   * HTTPS base used for the cookie lookup and the settings endpoint.
   */
  private static final String ORIGIN = "https://" + APP_HOST;
}
