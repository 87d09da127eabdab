/*
 * Tests MainActivity's handling of the WebView shell: the refresh layout around the WebView, chat,
 * ad and call modes, back presses, sign-in return links and media permission requests. Each
 * instance launches the activity and keeps its WebView, shadow, client and refresh layout in
 * fields. Tests act as the page by calling the JS interfaces or the client callbacks directly,
 * then step the main looper, because mode changes and timers are posted there. answer feeds
 * permission results back as the system's activity result, and Request records whether the shell
 * granted or denied.
 */
package online.melnevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web shell's jobs in MainActivity: refresh, modes, back, sign-in return, permissions. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private static final String APP = "https://shell-app.example";
    private static final String CAMERA = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String MIC = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    /**
     * Field order matters, since every field below reads from the activity launched here.
     */
    private final ActivityController<MainActivity> controller = MelnevelHost.launch(null);
    private final MainActivity activity = controller.get();
    private final WebView webView = MelnevelHost.webView(activity);
    private final ShadowWebView page = shadowOf(webView);
    private final WebViewClient client = page.getWebViewClient();
    private final SwipeRefreshLayout refresh = (SwipeRefreshLayout) webView.getParent();

    @Test
    public void pullToRefreshReloadsAndStopsOnPageFinish() throws Exception {
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener that the app set.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh listener reloads the WebView once, and onPageFinished then clears the
        // spinner.
        assertEquals(1, page.getReloadInvocations());
        client.onPageFinished(webView, APP + "/feed");
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void chatAndAdModeTurnRefreshOffAndFullLoadEndsChatMode() throws Exception {
        // Only the string true turns chat mode on; any other value, such as yes, turns it off and
        // re-enables refresh.
        invoke("MelnevelChatNative", "setChatMode", "true");
        assertFalse(refresh.isEnabled());
        invoke("MelnevelChatNative", "setChatMode", "yes");
        assertTrue(refresh.isEnabled());
        invoke("MelnevelAdNative", "setAdMode", "true");
        assertFalse(refresh.isEnabled());
        // A null value ends ad mode, so the chat mode set next is the only thing disabling
        // refresh.
        invoke("MelnevelAdNative", "setAdMode", null);
        invoke("MelnevelChatNative", "setChatMode", "true");
        // A page start ends chat mode, which re-enables refresh.
        client.onPageStarted(webView, APP + "/inbox", null);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void callPageTurnsCallModeOnAndLeavingItRestartsThePoller() {
        // A /call/ path turns call mode on, which disables both refresh and back navigation.
        client.onPageStarted(webView, APP + "/call/42", null);
        assertFalse(refresh.isEnabled());
        page.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // In call mode, back does not go back in history even though the page could.
        assertEquals(0, page.getGoBackInvocations());
        // After 6 s of looper time, the poller has asked the page whether its pathname starts with
        // /call/; the answer false leaves call mode.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertTrue(page.getLastEvaluatedJavascript().contains("pathname.startsWith('/call/')"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(refresh.isEnabled());

        // Leaving call mode restarts the poller: 5 s later it asks again, and the answer true
        // turns call mode back on.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(page.getLastEvaluatedJavascript().contains("pathname.startsWith('/call/')"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(refresh.isEnabled());

        // onPageFinished also sets the mode from the URL: /feed leaves call mode and /call/7
        // enters it.
        client.onPageFinished(webView, APP + "/feed");
        assertTrue(refresh.isEnabled());
        client.onPageFinished(webView, APP + "/call/7");
        assertFalse(refresh.isEnabled());
    }

    @Test
    public void backGoesBackInHistoryElseFinishesAndIsOffInAdMode() throws Exception {
        page.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        // Ad mode blocks back entirely, so the goBack count stays at 1.
        invoke("MelnevelAdNative", "setAdMode", "true");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        invoke("MelnevelAdNative", "setAdMode", "false");
        page.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInReturnLinkLoadsOncePerUrl() {
        String link = APP + "/auth/finish?code=1";
        // An ACTION_VIEW link at launch is loaded into the WebView once the looper runs.
        ActivityController<MainActivity> started = MelnevelHost.launch(view(link));
        ShadowWebView startedPage = shadowOf(MelnevelHost.webView(started.get()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(link, startedPage.getLastLoadedUrl());
        MelnevelHost.webView(started.get()).loadUrl(APP + "/home");
        // The same link sent again after navigating away is not loaded a second time.
        started.newIntent(view(link));
        // All of these are ignored: the http scheme, another host, a host that only ends in the
        // app's host name, and a path other than /auth/finish.
        for (String ignored : new String[]{"http://shell-app.example/auth/finish?code=2",
                "https://other.example/auth/finish", "https://xshell-app.example/auth/finish",
                APP + "/account?code=2"}) {
            started.newIntent(view(ignored));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP + "/home", startedPage.getLastLoadedUrl());
        // A real subdomain of the app host is accepted, so host matching allows dot-separated
        // subdomains but not a bare suffix like xshell-app.example.
        String subdomain = "https://m.shell-app.example/auth/finish?code=3";
        started.newIntent(view(subdomain));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(subdomain, startedPage.getLastLoadedUrl());
    }

    @Test
    public void cameraAndMicrophoneRequestsFollowTheAndroidPermissions() {
        WebChromeClient chrome = page.getWebChromeClient();
        // With CAMERA granted on the Android side, a camera request from the app origin is granted
        // at once, with no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Request held = new Request(APP, CAMERA);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[]{CAMERA}, held.granted);

        // Each of these is denied: another origin, http on the app host, a resource that is
        // neither camera nor microphone, and a request with no resources.
        for (Request refused : new Request[]{new Request("https://other.example", CAMERA),
                new Request("http://shell-app.example", CAMERA),
                new Request(APP, PermissionRequest.RESOURCE_MIDI_SYSEX), new Request(APP)}) {
            chrome.onPermissionRequest(refused);
            assertTrue(refused.denied);
        }

        // With rationale set for both audio permissions, a microphone request makes the activity
        // ask for them instead of showing the settings dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.MODIFY_AUDIO_SETTINGS, true);
        Request asked = new Request(APP, CAMERA, MIC);
        chrome.onPermissionRequest(asked);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // The microphone maps to RECORD_AUDIO plus MODIFY_AUDIO_SETTINGS; camera is already
        // granted, so it is not asked for.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                ask.requestedPermissions);
        // Both results are 0 (PERMISSION_GRANTED), which grants the whole web request, camera and
        // microphone together.
        answer(ask, 0, 0);
        assertArrayEquals(new String[]{CAMERA, MIC}, asked.granted);

        Request denied = new Request(APP, MIC);
        chrome.onPermissionRequest(denied);
        // RECORD_AUDIO granted but MODIFY_AUDIO_SETTINGS denied is enough to deny the web request.
        answer(shadowOf(activity).getLastRequestedPermission(), 0, PackageManager.PERMISSION_DENIED);
        assertTrue(denied.denied);

        Request cancelled = new Request(APP, MIC);
        chrome.onPermissionRequest(cancelled);
        // A request the WebView cancels is neither granted nor denied, even when a grant result
        // then arrives under the earlier request code.
        chrome.onPermissionRequestCanceled(cancelled);
        answer(ask, 0, 0);
        assertNull(cancelled.granted);
        assertFalse(cancelled.denied);

        Request pending = new Request(APP, MIC);
        chrome.onPermissionRequest(pending);
        // Destroying the activity denies any request still waiting for an answer.
        controller.pause().stop().destroy();
        assertTrue(pending.denied);
    }

    @Test
    public void withoutRationaleTheSettingsDialogOpensTheAppDetails() {
        Request request = new Request(APP, CAMERA);
        // With the permission missing and no rationale to show, the request is denied at once and
        // a dialog offers the settings instead.
        page.getWebChromeClient().onPermissionRequest(request);
        assertTrue(request.denied);
        // Clicking the dialog's positive button opens this app's details page in system settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:online.melnevel.app", settings.getDataString());
    }

    @Test
    public void firstLaunchAsksMissingPermissionsOnceAfter900Ms() {
        // Nothing is asked at launch itself; the ask waits for 900 ms of looper time.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(900, TimeUnit.MILLISECONDS);
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // Notifications, camera and microphone are asked for together in one request.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, ask.requestedPermissions);

        // A second launch asks for nothing within 2 s, so the first-launch ask runs only once.
        MainActivity second = MelnevelHost.launch(null).get();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void requestNotificationPermissionAsksOnlyWhenMissing() {
        // With notifications not granted, the method asks for POST_NOTIFICATIONS alone.
        activity.requestNotificationPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        MainActivity second = MelnevelHost.launch(null).get();
        // Once the permission is granted, the method asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        second.requestNotificationPermission();
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    /** Answers the permission request as the system does, through the activity's result. */
    private void answer(ShadowActivity.PermissionsRequest ask, int... results) {
        // The intent carries the permission names and results in the extras that the activity's
        // permission-result dispatch reads.
        Intent data = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The @android:requestPermissions: key routes the result to the activity's permission
        // handling, the same way a system result would arrive.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                ask.requestCode, Activity.RESULT_OK, data);
    }

    /** Plays the page's call of a mode bridge; the bridge posts the change to the main looper. */
    private void invoke(String bridge, String method, String value) throws Exception {
        MelnevelHost.callJsInterface(activity, bridge, method, value);
        // Running the looper applies the posted change before the test reads the refresh state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** A WebView media permission request as the page makes it. */
    private static final class Request extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * granted stays null and denied stays false until the shell calls grant or deny, which
         * lets tests tell an unanswered request apart from either outcome.
         */
        String[] granted;
        boolean denied;

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }
}
