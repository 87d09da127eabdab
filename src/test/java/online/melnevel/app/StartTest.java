/*
 * Checks what MainActivity sets up on a plain launch and when its splash view goes away. The first
 * test reads the bridge's plugin registry, the window's FLAG_SECURE bit, the WebView's JavaScript
 * interfaces, its SwipeRefreshLayout parent and the first URL it loaded. The second finds the
 * splash as the topmost ImageView in the content view and drives it by page finish or by looper
 * time.
 */
package online.melnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRegistersPluginsAndLoadsTheWebApp() {
        MainActivity activity = MelnevelHost.launch(null).get();
        // Each name is the assertion message, so a failure names the plugin that is missing.
        for (String plugin : new String[]{"PushNotifications", "MelnevelPushSound", "MelnevelUpdater", "MelnevelPrefs"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        // FLAG_SECURE must be set on the window, which keeps its content out of screenshots and
        // non-secure displays.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        WebView webView = MelnevelHost.webView(activity);
        ShadowWebView page = shadowOf(webView);
        for (String bridge : new String[]{"MelnevelPushSoundNative", "MelnevelAdNative", "MelnevelChatNative"}) {
            assertNotNull(bridge, page.getJavascriptInterface(bridge));
        }
        // Pull-to-refresh wraps the WebView, so the WebView's direct parent is the refresh layout.
        assertTrue(webView.getParent() instanceof SwipeRefreshLayout);
        assertEquals("https://shell-app.example", page.getLastLoadedUrl());
    }

    @Test
    public void splashGoesOnPageFinishOrAfterEightSeconds() {
        MainActivity activity = MelnevelHost.launch(null).get();
        View splash = splash(activity);
        assertNotNull(splash);
        WebView webView = MelnevelHost.webView(activity);
        // Calling onPageFinished directly acts as the end of the page load; one second of looper
        // time then lets the splash removal take effect.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://shell-app.example/");
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(splash.isAttachedToWindow());

        activity = MelnevelHost.launch(null).get();
        splash = splash(activity);
        // Without a page finish, the splash is still attached at 7 s and gone by 9 s, so the
        // timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        assertTrue(splash.isAttachedToWindow());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(splash.isAttachedToWindow());
    }

    private static View splash(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // When present, the splash is the last child of the content view; any other top child
        // yields null.
        View top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof ImageView ? top : null;
    }
}
