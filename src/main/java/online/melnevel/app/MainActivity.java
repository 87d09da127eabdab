/*
 * Hosts the app's Capacitor bridge WebView and adapts it to the device: it wraps the WebView in a
 * pull-to-refresh layout, pads it for system bars, covers it with a splash image until the first
 * page shows, and forwards sign-in App Links into it. Three flags hold shared state: chat, ad and
 * call mode. They are set from JavaScript bridges, page-load callbacks and a URL poll, and
 * together they decide whether pull-to-refresh and Back act. WebView camera and microphone
 * requests are checked by origin and resource, then mapped to Android runtime permissions. At most
 * one request waits in fields until onRequestPermissionsResult answers it. A main-thread Handler
 * runs the splash timeout, a push-sound sync every 12 seconds while resumed, and the call-state
 * poll.
 */
package online.melnevel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MelnevelShell";
    /**
     * Both the App Link check and the permission origin check accept this host or any subdomain of
     * it, compared case-insensitively.
     */
    private static final String APP_HOST = "shell-app.example";
    /**
     * Matched as a prefix, so a path such as "/auth/finish/step" also counts as a return link.
     */
    private static final String AUTH_RETURN_PATH = "/auth/finish";
    private static final String PREFS = "melnevel";
    /**
     * Written as true before the first-launch prompt runs, so that prompt is attempted at most
     * once per install of the app data.
     */
    private static final String PREF_FIRST_LAUNCH_PERMS_DONE = "first_launch_perms_done";
    private static final String CALL_PATH_PREFIX = "/call/";
    /**
     * Distinct codes tell the three permission flows apart; only REQUEST_CODE_WEB_PERMISSIONS gets
     * its own handling in onRequestPermissionsResult, while the other two results only reach
     * super.
     */
    private static final int REQUEST_CODE_WEB_PERMISSIONS = 4821;
    private static final int REQUEST_CODE_NOTIFICATIONS = 4822;
    private static final int REQUEST_CODE_FIRST_LAUNCH = 4823;
    /**
     * ARGB colours used as the background of the content root, the splash and the refresh spinner;
     * CHAMPAGNE is the spinner's arrow colour.
     */
    private static final int CANVAS = 0xFF0B0A09;
    private static final int CHAMPAGNE = 0xFFB08D3F;
    /**
     * Upper bound on the splash: if no page commits or fails within 8000 ms, launchScreenTimeout
     * hides it anyway.
     */
    private static final long LAUNCH_SCREEN_TIMEOUT_MS = 8000;
    private static final long LAUNCH_SCREEN_FADE_MS = 180;
    private static final long CALL_STATE_POLL_INTERVAL_MS = 5000;
    /**
     * The __melnevelSoundSyncing flag allows only one settings fetch at a time. It is reset on
     * success, on a failed response, on a network error and on a thrown exception, so a failure
     * does not block later syncs. push_sound_enabled wins when it is a boolean; otherwise sound is
     * on unless sound_enabled is exactly false.
     */
    private static final String JS_SYNC_PUSH_SOUND =
            "(function(){try{var n=window.MelnevelPushSoundNative;if(!n||!n.apply)return;"
                    + "if(window.__melnevelSoundSyncing)return;window.__melnevelSoundSyncing=1;"
                    + "fetch('/api/notification-settings',{cache:'no-store',credentials:'include'})"
                    + ".then(function(r){return r.ok?r.json():null})"
                    + ".then(function(j){window.__melnevelSoundSyncing=0;if(!j||!j.success)return;"
                    + "var on=(typeof j.push_sound_enabled==='boolean')?j.push_sound_enabled:j.sound_enabled!==false;"
                    + "if(!on){n.apply('silent','');return;}"
                    + "n.apply('default','');})"
                    + ".catch(function(){window.__melnevelSoundSyncing=0;});"
                    + "}catch(e){window.__melnevelSoundSyncing=0;}})()";
    /**
     * Must test the same prefix as CALL_PATH_PREFIX; evaluateJavascript hands the boolean back as
     * the JSON text "true" or "false", and any exception gives "false".
     */
    private static final String JS_IS_CALL_PAGE =
            "(function(){try{return window.location.pathname.startsWith('/call/')}catch(e){return false}})()";

    /**
     * Set only in setupPullToRefresh and read by the refresh and scroll callbacks; other methods
     * fetch the WebView again through getAppWebView.
     */
    private WebView appWebView;
    private View launchScreen;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The WebView's original parent, set only by setupPullToRefresh; applySystemBarInsets does
     * nothing while it is null, so the two must run in that order.
     */
    private ViewGroup contentRoot;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One-way latch: once true, later hideLaunchScreen calls return at once.
     */
    private boolean launchScreenHidden;
    private boolean callModeActive;
    /**
     * Set whenever a call page is seen; while true, setCallMode(false) is ignored unless the
     * caller clears this flag first.
     */
    private boolean callPageSeen;
    /**
     * The single WebView permission request waiting for the Android dialog; the paired array holds
     * the web resource strings to grant if every requested permission comes back granted.
     */
    private PermissionRequest pendingPermissionRequest;
    private String[] pendingPermissionResources;
    private final Runnable launchScreenTimeout = this::hideLaunchScreen;
    /**
     * The last App Link URL loaded, so the same URL delivered again is not reloaded.
     */
    private String handledDeepLinkUrl;
    private boolean adModeActive;
    private boolean chatModeActive;
    /**
     * Reschedules itself every 12000 ms; onResume starts the chain, and onPause and onDestroy
     * remove it.
     */
    private final Runnable pushSoundSyncer = new Runnable() {
        @Override
        public void run() {
            syncPushSoundFromWebView();
            mainHandler.postDelayed(this, 12000);
        }
    };

    /**
     * Self-rescheduling poll started by startCallStateObserver; setCallMode stops and restarts it
     * so only one chain is queued.
     */
    private final Runnable callStatePoller = new Runnable() {
        @Override
        public void run() {
            checkCallPageUrl();
            mainHandler.postDelayed(this, CALL_STATE_POLL_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the Capacitor bridge that
        // loads them.
        registerPlugin(PushNotificationsPlugin.class);
        registerPlugin(MelnevelPushSoundPlugin.class);
        registerPlugin(MelnevelUpdaterPlugin.class);
        registerPlugin(MelnevelPrefsPlugin.class);
        super.onCreate(savedInstanceState);
        try {
            // FLAG_SECURE keeps the window out of screenshots and screen recording; a failure here
            // is ignored, and the app carries on without the flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception ignored) {}
        MelnevelPushChannels.install(this);
        configureWebView();
        // Must run before applySystemBarInsets, which pads the contentRoot that this call sets.
        setupPullToRefresh();
        applySystemBarInsets();
        showLaunchScreenUntilReady();
        installPermissionBridge();
        registerBackNavigation();
        // Handles an App Link that launched the activity; links arriving while it is running come
        // through onNewIntent.
        handleOAuthReturnIntent(getIntent());
        startCallStateObserver();
        requestFirstLaunchPermissions();
    }

    /**
     * Ask once, on first launch, for notifications + camera/mic permissions that are not yet granted.
     */
    private void requestFirstLaunchPermissions() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(PREF_FIRST_LAUNCH_PERMS_DONE, false)) {
            return;
        }
        List<String> toRequest = new ArrayList<>();
        // POST_NOTIFICATIONS exists only from Android 13 (TIRAMISU), so older devices ask only for
        // camera and microphone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            toRequest.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        toRequest.add(Manifest.permission.CAMERA);
        toRequest.add(Manifest.permission.RECORD_AUDIO);

        List<String> missing = new ArrayList<>();
        for (String p : toRequest) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        // The flag is saved before the delayed request runs, so if the activity finishes within
        // the 900 ms the prompt is skipped and is not retried on a later launch.
        prefs.edit().putBoolean(PREF_FIRST_LAUNCH_PERMS_DONE, true).apply();
        if (missing.isEmpty()) {
            return;
        }
        // Example: on Android 12 with the camera already granted, missing is [RECORD_AUDIO] and
        // only that permission is requested, 900 ms later.
        mainHandler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE_FIRST_LAUNCH);
        }, 900L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-sync the native push sound whenever the user returns, then keep syncing periodically.
        mainHandler.removeCallbacks(pushSoundSyncer);
        mainHandler.postDelayed(pushSoundSyncer, 2500);
    }

    @Override
    public void onPause() {
        mainHandler.removeCallbacks(pushSoundSyncer);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleOAuthReturnIntent(intent);
    }

    /**
     * Routes an https App Link to the sign-in return path into the embedded
     * WebView, once per URL, so the web app can finish the sign-in.
     */
    private void handleOAuthReturnIntent(Intent intent) {
        String returnUrl = extractOAuthReturnUrl(intent);
        // A null result means the intent is not a sign-in App Link; an equal URL was already
        // loaded.
        if (returnUrl == null || returnUrl.equals(handledDeepLinkUrl)) {
            return;
        }
        final WebView webView = getAppWebView();
        if (webView == null) {
            return;
        }
        // Recorded only once a WebView exists, so an intent that arrives with no WebView is not
        // marked as handled.
        handledDeepLinkUrl = returnUrl;
        Log.d(TAG, "OAuth App Link received, finishing sign-in in the app");
        // Posting queues the load on the WebView's thread after any pending work; the full URL,
        // query included, is loaded.
        webView.post(() -> webView.loadUrl(returnUrl));
    }

    private String extractOAuthReturnUrl(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return null;
        }
        Uri data = intent.getData();
        if (data == null || !"https".equals(data.getScheme())) {
            return null;
        }
        String host = data.getHost();
        // Example: "shell-app.example" and "id.shell-app.example" pass, but
        // "othershell-app.example" fails because the suffix needs the leading dot.
        if (host == null || !(host.equalsIgnoreCase(APP_HOST)
                || host.toLowerCase().endsWith("." + APP_HOST))) {
            return null;
        }
        String path = data.getPath();
        return path != null && path.startsWith(AUTH_RETURN_PATH) ? data.toString() : null;
    }

    private void configureWebView() {
        WebView webView = getAppWebView();
        if (webView == null) return;

        WebSettings settings = webView.getSettings();
        // Remote debugging of web contents is turned on only when the build is marked debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        settings.setDatabaseEnabled(true);
        // Enable Web Authentication (WebAuthn) support for the embedded site where the WebView offers it.
        try {
            // The feature check comes before the call because the compat setter is not usable
            // where the feature is missing; the catch logs any other runtime failure and
            // continues.
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.WEB_AUTHENTICATION)) {
                WebSettingsCompat.setWebAuthenticationSupport(settings,
                        WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
                Log.i(TAG, "WebView WebAuthn enabled (app mode)");
            } else {
                Log.w(TAG, "WebView WebAuthn unsupported — wallet biometric will fall back to PIN");
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "WebView WebAuthn enable failed: " + e.getMessage());
        }
        settings.setGeolocationEnabled(false);
        // JS → native bridges for push sound, ad mode and chat mode.
        webView.addJavascriptInterface(new MelnevelPushSoundBridge(), "MelnevelPushSoundNative");
        webView.addJavascriptInterface(new MelnevelAdBridge(), "MelnevelAdNative");
        webView.addJavascriptInterface(new MelnevelChatBridge(), "MelnevelChatNative");
    }

    private void syncPushSoundFromWebView() {
        WebView webView = getAppWebView();
        if (webView == null) {
            return;
        }
        // No result callback is needed; the script reports back by calling the push-sound bridge
        // itself.
        webView.evaluateJavascript(JS_SYNC_PUSH_SOUND, null);
        MelnevelPushChannels.maybeSyncFromServer(this);
    }

    private void syncPullToRefreshEnabled() {
        if (swipeRefreshLayout != null) {
            // Pull-to-refresh is enabled only while chat, call and ad mode are all off.
            swipeRefreshLayout.setEnabled(!chatModeActive && !callModeActive && !adModeActive);
        }
    }

    /**
     * Pads the content root by the system bar and display cutout insets, using
     * the keyboard inset at the bottom while the keyboard is visible, and
     * consumes those insets for the children.
     */
    private void applySystemBarInsets() {
        if (contentRoot == null) return;

        contentRoot.setBackgroundColor(CANVAS);
        ViewCompat.setOnApplyWindowInsetsListener(contentRoot, (view, windowInsets) -> {
            Insets inset = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            boolean keyboardVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            // While the keyboard shows, the bottom padding is the keyboard inset instead of the
            // bar inset, not the sum of both.
            int bottomPadding = keyboardVisible ? ime.bottom : inset.bottom;

            view.setPadding(inset.left, inset.top, inset.right, bottomPadding);
            return new WindowInsetsCompat.Builder(windowInsets)
                    .setInsets(
                            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(),
                            Insets.of(0, 0, 0, 0)
                    )
                    .build();
        });
        // Asks for an inset pass now, so the padding applies before any later inset change.
        ViewCompat.requestApplyInsets(contentRoot);
    }

    private void setupPullToRefresh() {
        WebView webView = getAppWebView();
        if (webView == null) return;

        appWebView = webView;
        ViewGroup parent = (ViewGroup) webView.getParent();
        // If the WebView has no parent, appWebView is still set but nothing is wrapped and
        // contentRoot stays null.
        if (parent == null) return;

        contentRoot = parent;
        // The original index is kept so the refresh layout takes the WebView's place among its
        // siblings.
        int index = parent.indexOfChild(webView);
        // A view can have only one parent, so the WebView must leave its parent before the refresh
        // layout can adopt it.
        parent.removeView(webView);

        SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(this);
        refreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        refreshLayout.addView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        refreshLayout.setProgressBackgroundColorSchemeColor(CANVAS);
        refreshLayout.setColorSchemeColors(CHAMPAGNE);
        // The listener checks the mode flags again and clears the spinner instead of reloading
        // when any mode is on.
        refreshLayout.setOnRefreshListener(() -> {
            if (callModeActive || adModeActive || chatModeActive) {
                stopRefreshing();
                return;
            }
            appWebView.reload();
        });
        // SwipeRefreshLayout asks whether the child can still scroll up; a WebView scrollY above 0
        // means it is not at the top, so the pull scrolls the page instead of refreshing.
        refreshLayout.setOnChildScrollUpCallback((parentLayout, child) -> {
            WebView currentWebView = appWebView;
            return currentWebView != null && currentWebView.getScrollY() > 0;
        });

        parent.addView(refreshLayout, index);
        swipeRefreshLayout = refreshLayout;
    }

    private void showLaunchScreenUntilReady() {
        if (getAppWebView() == null) return;

        // The splash goes into the activity content view as its last child, so it is drawn over
        // the WebView.
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) return;

        ImageView splashView = new ImageView(this);
        splashView.setImageResource(R.drawable.splash);
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView.setBackgroundColor(CANVAS);
        splashView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        content.addView(splashView);
        launchScreen = splashView;
        mainHandler.postDelayed(launchScreenTimeout, LAUNCH_SCREEN_TIMEOUT_MS);
        // The page-load client is installed only here, after the splash is in place, so its
        // callbacks can hide it.
        installWebViewClient();
    }

    private void installWebViewClient() {
        Bridge bridge = getBridge();
        if (bridge == null) return;

        // Each override calls super first, so Capacitor's own client handling still runs.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A page start can only switch call mode on; leaving call mode is handled in
                // onPageFinished and by the poll.
                updateCallModeFromUrl(url);
                // A full page load replaces the web app, so any chat mode it set is dropped.
                resetChatModeForFullLoad();
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                hideLaunchScreen();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLaunchScreen();
                stopRefreshing();
                syncPushSoundFromWebView();
                updateCallModeFromUrl(url);
                // callPageSeen is cleared first, because setCallMode(false) is ignored while it is
                // true.
                if (url != null && !isCallPageUrl(url)) {
                    callPageSeen = false;
                    setCallMode(false);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a main-frame failure hides the splash and spinner; a failed sub-resource
                // such as an image leaves them as they are.
                if (request.isForMainFrame()) {
                    hideLaunchScreen();
                    stopRefreshing();
                }
            }
        });
    }

    private void updateCallModeFromUrl(String url) {
        if (url == null) return;
        if (isCallPageUrl(url)) {
            setCallMode(true);
        }
    }

    private void resetChatModeForFullLoad() {
        if (!chatModeActive) return;
        chatModeActive = false;
        Log.d(TAG, "Chat mode OFF (full page load)");
        syncPullToRefreshEnabled();
    }

    private boolean isCallPageUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            return path != null && path.startsWith(CALL_PATH_PREFIX);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void hideLaunchScreen() {
        if (launchScreenHidden) return;

        launchScreenHidden = true;
        // Cancels the pending timeout so it does not run again after an earlier hide.
        mainHandler.removeCallbacks(launchScreenTimeout);

        View view = launchScreen;
        // The field is cleared before the fade, so a second call cannot start another animation on
        // the same view.
        launchScreen = null;
        if (view == null) return;

        view.animate()
                .alpha(0f)
                .setDuration(LAUNCH_SCREEN_FADE_MS)
                .withEndAction(() -> {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null) {
                        parent.removeView(view);
                    }
                })
                .start();
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * JS bridge for chat mode. While chat mode is on, pull-to-refresh is
     * disabled so vertical scrolls never become page reload gestures.
     */
    private final class MelnevelChatBridge {
        @JavascriptInterface
        public void setChatMode(String enabled) {
            // Only the exact string "true" turns chat mode on; null, "1" or any other value turns
            // it off.
            final boolean next = "true".equals(enabled);
            // JavascriptInterface methods are called on a WebView background thread, so the flag
            // change and UI update are posted to the main thread.
            mainHandler.post(() -> {
                if (chatModeActive == next) return;
                chatModeActive = next;
                Log.d(TAG, "Chat mode " + (next ? "ON" : "OFF"));
                syncPullToRefreshEnabled();
            });
        }
    }

    /**
     * Same pattern as the chat bridge; ad mode also makes Back do nothing, in
     * registerBackNavigation.
     */
    private final class MelnevelAdBridge {
        @JavascriptInterface
        public void setAdMode(String enabled) {
            final boolean next = "true".equals(enabled);
            mainHandler.post(() -> {
                if (adModeActive == next) return;
                adModeActive = next;
                Log.d(TAG, "Ad mode " + (next ? "ON" : "OFF"));
                syncPullToRefreshEnabled();
            });
        }
    }

    private void setCallMode(boolean active) {
        if (active) {
            callPageSeen = true;
        }
        // Trace: a call page loads, so seen=true and the mode turns on; a later setCallMode(false)
        // is ignored until checkCallPageUrl or onPageFinished clears seen and then calls it.
        if (!active && callPageSeen) {
            return;
        }
        if (callModeActive == active) return;

        callModeActive = active;
        Log.d(TAG, "Call mode " + (active ? "ON" : "OFF"));
        if (swipeRefreshLayout != null) {
            syncPullToRefreshEnabled();
        }
        // The poller keeps running during a call, so leaving the call page by in-app navigation
        // is seen too. Each change restarts it, so only one chain is scheduled.
        stopCallStateObserver();
        startCallStateObserver();
    }

    private void checkCallPageUrl() {
        WebView webView = getAppWebView();
        if (webView == null) return;
        // The callback runs on the main thread and receives the JSON text of the result, so "true"
        // is compared as a string.
        webView.evaluateJavascript(JS_IS_CALL_PAGE, inCall -> {
            if ("true".equals(inCall)) {
                setCallMode(true);
            } else if (callPageSeen) {
                callPageSeen = false;
                setCallMode(false);
            }
        });
    }

    private void startCallStateObserver() {
        // Posting does not remove an earlier post, so a caller that wants one chain must call
        // stopCallStateObserver first, as setCallMode does.
        mainHandler.postDelayed(callStatePoller, CALL_STATE_POLL_INTERVAL_MS);
    }

    private void stopCallStateObserver() {
        mainHandler.removeCallbacks(callStatePoller);
    }
    /**
     * Installs a chrome client that routes WebView media permission requests
     * through the origin and resource checks in handleWebViewPermissionRequest.
     */
    private void installPermissionBridge() {
        Bridge bridge = getBridge();
        WebView webView = getAppWebView();
        if (bridge == null || webView == null) return;
        // The replacement extends Capacitor's chrome client, so callbacks other than the two
        // overridden ones keep the bridge's behaviour.
        webView.setWebChromeClient(new MelnevelWebChromeClient(bridge, this));
    }

    /**
     * Package-private so the static nested chrome client can call it through its activity
     * reference.
     */
    void handleWebViewPermissionRequest(PermissionRequest request) {
        if (request == null) return;
        // String.valueOf turns a null origin into the text "null", which has no host and is then
        // denied.
        String origin = String.valueOf(request.getOrigin());
        if (!isTrustedOrigin(origin)) {
            Log.w(TAG, "Denied WebView permission request from untrusted origin: " + origin);
            safeDeny(request);
            return;
        }

        String[] resources = request.getResources();
        if (resources == null || resources.length == 0) {
            safeDeny(request);
            return;
        }

        List<String> grantedWebResources = new ArrayList<>();
        List<String> androidPermissions = new ArrayList<>();
        // Any resource other than video or audio capture denies the whole request; for example,
        // [VIDEO_CAPTURE, PROTECTED_MEDIA_ID] is denied entirely.
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                grantedWebResources.add(resource);
                androidPermissions.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                grantedWebResources.add(resource);
                androidPermissions.add(Manifest.permission.RECORD_AUDIO);
                androidPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            } else {
                Log.w(TAG, "Denied unsupported WebView permission resource: " + resource);
                safeDeny(request);
                return;
            }
        }

        // Duplicates are skipped. Example: [VIDEO_CAPTURE, AUDIO_CAPTURE] with only the camera
        // granted leaves RECORD_AUDIO, plus MODIFY_AUDIO_SETTINGS if it is not granted.
        List<String> missing = new ArrayList<>();
        for (String permission : androidPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED && !missing.contains(permission)) {
                missing.add(permission);
            }
        }

        if (missing.isEmpty()) {
            // The grant lists the web resource strings, not the Android permission names.
            safeGrant(request, grantedWebResources);
            return;
        }

        // When no rationale is to be shown for a missing permission, treat it as
        // permanently denied and guide the user to Settings instead of asking again.
        boolean permanentlyDenied = false;
        for (String perm : missing) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                // Looks permanently denied — direct to Settings.
                permanentlyDenied = true;
                break;
            }
        }
        if (permanentlyDenied) {
            Log.w(TAG, "Permission permanently denied — directing to Settings");
            // This clears any earlier pending transaction and denies the current request, so the
            // page is not left waiting while the user goes to Settings.
            safeDeny(pendingPermissionRequest);
            pendingPermissionRequest = null;
            pendingPermissionResources = null;
            safeDeny(request);
            showPermissionSettingsDialog(missing);
            return;
        }

        // There can be only one WebView permission transaction at a time.
        safeDeny(pendingPermissionRequest);
        pendingPermissionRequest = request;
        // Kept so onRequestPermissionsResult can grant exactly these web resources once the
        // Android dialog returns.
        pendingPermissionResources = grantedWebResources.toArray(new String[0]);
        ActivityCompat.requestPermissions(
                this,
                missing.toArray(new String[0]),
                REQUEST_CODE_WEB_PERMISSIONS
        );
    }

    private boolean isTrustedOrigin(String origin) {
        if (origin == null) return false;
        Uri uri = Uri.parse(origin);
        String host = uri.getHost();
        // Non-https schemes, and origins with no parsable host, are refused before the host is
        // compared.
        if (host == null || !"https".equals(uri.getScheme())) return false;
        // The app host and any HTTPS subdomain of it are trusted; all other
        // origins are denied.
        return host.equalsIgnoreCase(APP_HOST)
                || host.toLowerCase().endsWith("." + APP_HOST);
    }

    /** Opens the app's Settings page so the user can enable permissions manually. */
    private void showPermissionSettingsDialog(List<String> missing) {
        boolean hasCamera = false;
        boolean hasMic = false;
        for (String p : missing) {
            if (Manifest.permission.CAMERA.equals(p)) hasCamera = true;
            if (Manifest.permission.RECORD_AUDIO.equals(p)) hasMic = true;
        }
        // If only MODIFY_AUDIO_SETTINGS is missing, neither flag is set and the label falls
        // through to "Microphone".
        String label = (hasCamera && hasMic) ? "Camera and Microphone"
                     : hasCamera ? "Camera" : "Microphone";
        new AlertDialog.Builder(this)
                .setTitle(label + " Permission Required")
                .setMessage("Melnevel needs " + label.toLowerCase()
                        + " access for calls. Please enable it in the app settings, "
                        + "then try the call again.")
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    try {
                        // The package: URI selects this app's details page; if it cannot be
                        // opened, the exception is logged and the dialog just closes.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.w(TAG, "Could not open app settings: " + e.getMessage());
                    }
                })
                .setNegativeButton("Cancel", null)
                .setCancelable(true)
                .show();
    }

    /**
     * Request POST_NOTIFICATIONS on Android 13+ if it is not granted yet.
     */
    public void requestNotificationPermission() {
        // Below Android 13 the permission does not exist, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_CODE_NOTIFICATIONS
        );
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // super lets the Capacitor bridge pass results to its plugins; only the web-permission
        // code goes on past this point.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_WEB_PERMISSIONS) return;

        PermissionRequest request = pendingPermissionRequest;
        String[] resources = pendingPermissionResources;
        // The fields are cleared before the request is answered, so a new WebView request can
        // start a fresh transaction.
        pendingPermissionRequest = null;
        pendingPermissionResources = null;
        // Null if the WebView cancelled the request, or if onDestroy or the Settings path already
        // cleared it.
        if (request == null) return;

        // Empty result arrays, which Android returns when the dialog is interrupted, count as a
        // denial.
        boolean allGranted = grantResults != null && grantResults.length > 0;
        if (allGranted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
        if (allGranted && resources != null) {
            safeGrant(request, Arrays.asList(resources));
        } else {
            Log.w(TAG, "Camera/microphone permission denied by the user");
            safeDeny(request);
        }
    }

    private static void safeGrant(PermissionRequest request, List<String> resources) {
        if (request == null || resources == null || resources.isEmpty()) return;
        // Granting a request that was already answered or cancelled can throw; the exception is
        // logged, not passed on.
        try {
            request.grant(resources.toArray(new String[0]));
        } catch (RuntimeException e) {
            Log.w(TAG, "WebView permission request no longer valid: " + e.getMessage());
        }
    }

    private static void safeDeny(PermissionRequest request) {
        if (request == null) return;
        try {
            request.deny();
        } catch (RuntimeException e) {
            Log.w(TAG, "WebView permission request no longer valid: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // The waiting request is denied so the page is not left hanging, and both Handler chains
        // are removed so they stop running.
        PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;
        pendingPermissionResources = null;
        safeDeny(request);
        stopCallStateObserver();
        mainHandler.removeCallbacks(pushSoundSyncer);
        super.onDestroy();
    }

    /**
     * Keep system Back inside the website while it has history. Only when the
     * WebView is at its first page do we temporarily disable this callback and
     * delegate to the normal Activity back flow.
     */
    private void registerBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back does nothing while call or ad mode is active.
                if (callModeActive || adModeActive) return;

                WebView webView = getAppWebView();
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // Disabling this callback before re-dispatching sends the press to the next
                    // callback or the default Activity behaviour instead of back here; it is
                    // re-enabled for the next press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    private WebView getAppWebView() {
        // Returns null before the bridge exists; callers check for that.
        return getBridge() == null ? null : getBridge().getWebView();
    }
    /**
     * Chrome client that hands media permission requests to the activity and
     * drops the pending request when the WebView cancels it.
     */
    private static final class MelnevelWebChromeClient extends BridgeWebChromeClient {
        /**
         * A static nested class holding an explicit activity reference, so the pending fields are
         * reached through that reference.
         */
        private final MainActivity activity;

        MelnevelWebChromeClient(Bridge bridge, MainActivity activity) {
            super(bridge);
            this.activity = activity;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            activity.handleWebViewPermissionRequest(request);
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Compared by identity; the cancelled request is only forgotten, not denied, since the
            // WebView has already withdrawn it.
            if (request != null && request == activity.pendingPermissionRequest) {
                activity.pendingPermissionRequest = null;
                activity.pendingPermissionResources = null;
            }
            super.onPermissionRequestCanceled(request);
        }
    }

    /**
     * JS → native bridge: applies the push sound chosen in the web app to the
     * native notification channels on a background thread.
     */
    private final class MelnevelPushSoundBridge {
        @JavascriptInterface
        public void apply(String sound, String variant) {
            // A null sound becomes "default"; the variant is passed on as given.
            final String mode = sound == null ? "default" : sound;
            // Each call starts its own thread so the JavaScript bridge thread is not blocked;
            // exceptions are logged and go no further.
            new Thread(() -> {
                try {
                    MelnevelPushChannels.applySound(getApplicationContext(), mode, variant);
                } catch (Exception ex) {
                    Log.w(TAG, "push sound apply: " + ex.getMessage());
                }
            }, "melnevel-push-sound").start();
        }
    }
}
