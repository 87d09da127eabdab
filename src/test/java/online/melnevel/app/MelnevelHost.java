package online.melnevel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's Android host here (README: the start command runs {@link #start()}): Robolectric
 * starts MainActivity as the launcher does, with the host's part set, a WebView package. The
 * tests start the app through it and play the web app's and the servers' parts with its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class MelnevelHost {

    @Test
    public void start() {
        // A null intent makes launch use the package's launch intent, so this is the same start
        // path the launcher takes.
        MainActivity activity = launch(null).get();
        // The app runs on the main looper: 10 s of it covers the splash timeout and the first
        // push sound syncs.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        // This logs rather than asserts, so start fails only if the launch or the looper run
        // throws.
        Log.i("MelnevelHost", "MainActivity is " + activity.getLifecycle().getCurrentState()
                + ", its WebView loaded " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    /** Starts MainActivity with the launcher's intent, or with the given one (an App Link). */
    static ActivityController<MainActivity> launch(Intent intent) {
        // The WebView package is set before buildActivity, so it is already in place when the
        // activity is created and builds its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Null means a plain launcher start; App Link tests pass their own ACTION_VIEW intent
        // instead.
        if (intent == null) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        // setup() runs create, start, postCreate, resume and visible, so the controller holds a
        // resumed activity. Tests take it with get() or drive later lifecycle steps with the
        // controller.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Plays the web app's part: a plugin call, as Capacitor's page script posts it. */
    static void callPlugin(MainActivity activity, String callbackId, String pluginId,
                           String method, JSONObject options) throws Exception {
        // The androidBridge interface is cast to Capacitor's MessageHandler, and posting a JSON
        // string to it is the entry point the page's bridge script uses.
        MessageHandler bridge = (MessageHandler) shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        // callbackId is what answers later matches to pick out the reply to this call.
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", method).put("options", options).toString());
    }

    /** Makes the plugin call and returns the answer that goes back to the page. */
    static JSONObject call(MainActivity activity, String callbackId, String pluginId,
                           String method, JSONObject options) throws Exception {
        callPlugin(activity, callbackId, pluginId, method, options);
        // answers returns only once the newest element carries this callbackId, so the last
        // element is the reply; earlier ones belong to other callbacks, such as listeners.
        List<JSONObject> answers = answers(activity, callbackId);
        return answers.get(answers.size() - 1);
    }

    /** Plays the page's call of a method of one of the app's JS interfaces. */
    static void callJsInterface(MainActivity activity, String name, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface(name);
        // Every argument is a String, so the method is looked up by name with an all-String
        // signature of the same arity; e.g. apply with "silent", "" resolves apply(String,
        // String).
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method call = bridge.getClass().getMethod(method, types);
        // Lets the reflective call reach the method even when the interface's class is not public.
        call.setAccessible(true);
        // The cast spreads args as the parameters; an exception thrown inside the interface method
        // arrives wrapped in InvocationTargetException.
        call.invoke(bridge, (Object[]) args);
    }

    /**
     * Runs the main looper until the page gets the answer for the callback, and returns every
     * answer that its Capacitor.fromNative got on the way, in order, that one last.
     */
    static List<JSONObject> answers(MainActivity activity, String callbackId) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView page = shadowOf(webView(activity));
        List<JSONObject> answers = new ArrayList<>();
        // seen starts as the script evaluated before this call, so an older fromNative answer is
        // not collected again.
        String seen = page.getLastEvaluatedJavascript();
        // A real-time deadline of 30 s, because replies can depend on worker threads that
        // advancing the looper does not drive.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // The loop ends only when the newest collected answer has this callbackId; answers for
        // other callbacks, e.g. progress events, are kept and the loop goes on.
        while (answers.isEmpty() || !callbackId.equals(answers.get(answers.size() - 1).getString("callbackId"))) {
            assertTrue("no answer for " + callbackId, System.nanoTime() < deadline);
            // An idle looper can still receive tasks posted from worker threads, so it polls every
            // 5 ms instead of stopping.
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // One task at a time, so each evaluated script is read before a later task replaces
            // the last evaluated JavaScript.
            looper.runOneTask();
            String script = page.getLastEvaluatedJavascript();
            // The prefix is 28 characters long, so substring(28, length - 1) keeps just the
            // argument: window.Capacitor.fromNative({...}) yields {...}.
            if (script != seen && script.startsWith("window.Capacitor.fromNative(")) {
                answers.add(new JSONObject(script.substring(28, script.length() - 1)));
            }
            seen = script;
        }
        return answers;
    }

    /** Waits for the app's worker threads (channel rebuilds, syncs, plugin work) to finish. */
    static void awaitWorkers() throws InterruptedException {
        // getAllStackTraces is a snapshot of live threads. Each melnevel-* thread in it is joined
        // for at most 20 s, and a thread started after the snapshot is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("melnevel-")) thread.join(20000);
        }
    }

    /**
     * Stands in for the app's HTTPS servers on this machine: the hosts file in surefire's argLine
     * maps their names to 127.0.0.1, and the default SSL socket factory trusts this certificate.
     */
    static MockWebServer httpsServer(String host) throws Exception {
        // Each call makes a new certificate with the host as its subject alternative name, so
        // hostname checks for that name pass.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        HandshakeCertificates server = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        // This replaces the JVM-wide default factory, which then trusts only this certificate, so
        // the most recent httpsServer call decides trust for every later HttpsURLConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        MockWebServer mockServer = new MockWebServer();
        // false serves TLS directly rather than acting as a tunnelling proxy.
        mockServer.useHttps(server.sslSocketFactory(), false);
        // Port 443, so an https URL with no port reaches this server once the name resolves to
        // 127.0.0.1.
        mockServer.start(InetAddress.getByName("127.0.0.1"), 443);
        return mockServer;
    }
}
