/*
 * Drives the launcher activity under Robolectric and checks, through the WebView's shadow, what it
 * loads, which clients and JavaScript interfaces it installs, and how it routes links, caches
 * static fetches and turns page calls and traffic into attribution events. Each test calls launch
 * first, which fills the shared fields controller, activity, webView and bridge that the
 * assertions read. Attribution output is checked through the log lines the Adjust and AppsFlyer
 * classes write, read back with logs, lastLogs and lastLog. Static fetches go to a local
 * HttpServer started by serve, whose handled requests are counted in fetches, and stopServer shuts
 * it after each test.
 */
package com.alvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MANjQKMainActivityTest {
    /**
     * Kept so tests can drive the lifecycle, as takesSettingsFromPage does with pause.
     */
    private ActivityController<? extends Activity> controller;
    private MANjQKMainActivity activity;
    private WebView webView;
    /**
     * The object the WebView exposes to JavaScript as "Android"; opensPortal proves it is the
     * activity itself.
     */
    private MANjQKMainActivity bridge;
    /** The page's ext settings: Adjust's app and event tokens, and AppsFlyer's key. */
    private static final String EXT = "\"ext\":{\"ad_token\":\"app-token\",\"ad_reg\":\"REG\",\"ad_login\":\"LOGIN\","
            + "\"ad_pay\":\"FIRST\",\"ad_pay2\":\"PAY\",\"af_token\":\"af-key\"}";
    /**
     * Body the server returns for /logo.png; its length sets the response length, and
     * cachesStaticFiles reads it back from the cache.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private HttpServer server;
    /**
     * Counts every request the server handles, so a test can prove a second GET was answered from
     * the cache because the count stays at 1.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @Before
    public void resetStatics() {
        // These are static fields on the activity class, so values set by one test could carry
        // into the next; resetting them makes each test start with events off and empty tokens.
        MANjQKMainActivity.adjustEventOn = false;
        MANjQKMainActivity.afEventOn = false;
        MANjQKMainActivity.adjustToken = "";
        MANjQKMainActivity.afToken = "";
    }

    /** Launches the activity that the manifest's MAIN/LAUNCHER intent resolves to, as the host does,
     *  and starts the portal's page in its WebView, as a WebView reports it. */
    private void launch() throws Exception {
        // Resolving through the package manager follows the manifest instead of naming the class;
        // if the launcher pointed at another activity the cast below would fail.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alvatro");
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(type, launcher).setup();
        activity = (MANjQKMainActivity) controller.get();
        // The content view's first child is the root layout; its child 0 is the WebView and child
        // 1 is the spinner that opensPortal checks.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        bridge = (MANjQKMainActivity) shadowOf(webView).getJavascriptInterface("Android");
        // Reports a page start on the portal, so the page counts as the portal for later shareText
        // calls; takesSettingsFromPage shows that a start on another host stops "p" from
        // registering interfaces.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, MANjQKMainActivity.baseUrl + "/", null);
    }

    @Test
    public void opensPortal() throws Exception {
        launch();
        assertEquals(MANjQKMainActivity.baseUrl, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertSame(activity, bridge);
        assertSame(activity, shadowOf(webView).getJavascriptInterface("androidJs"));
        // The spinner stays visible until progress reaches 100, then is hidden.
        View spinner = ((ViewGroup) webView.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, spinner.getVisibility());
        // The assets directory exists right after launch, before any fetch; cached static files
        // are written into it.
        assertTrue(new File(activity.getFilesDir(), "assets").isDirectory());
    }

    @Test
    public void browsesPortal() throws Exception {
        launch();
        shadowOf(webView).setCanGoBack(true);
        // The key listener is not readable through public API, so it is taken from View's internal
        // listener fields by reflection.
        Object listeners = ReflectionHelpers.getField(webView, "mListenerInfo");
        View.OnKeyListener keys = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        // With setCanGoBack(true), back is consumed and turned into exactly one goBack.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // onCreateWindow must place a new WebView into the transport carried by the message and
        // return true.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        msg.obj = transport;
        assertTrue(chrome.onCreateWindow(webView, false, true, msg));
        WebView window = transport.getWebView();
        // The popup's client does not load its first URL itself; it returns true and sends the URL
        // to the main WebView.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://casino-portal.example/popup"));
        assertEquals("https://casino-portal.example/popup", shadowOf(webView).getLastLoadedUrl());

        boolean[] confirmed = {false};
        // The receiver runs when the client completes the result, so confirmed proves the alert
        // was answered after being shown as a toast.
        JsResult result = new JsResult(r -> confirmed[0] = true) { };
        assertTrue(chrome.onJsAlert(webView, MANjQKMainActivity.baseUrl, "hello", result));
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);

        // Error code -2 hides the WebView; the next page start makes it visible again.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", MANjQKMainActivity.baseUrl);
        assertEquals(View.GONE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, MANjQKMainActivity.baseUrl, null);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void routesLinks() throws Exception {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An http link to the portal host is loaded again as https and consumed; https, file and
        // empty links return false and load as usual, while tel is handed to an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://casino-portal.example/a"));
        assertEquals("https://casino-portal.example/a", shadowOf(webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://casino-portal.example/b"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/x.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView, ""));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:123"), call.getData());
    }

    @Test
    public void routesIntentLinkToItsAppElseItsMarketPage() throws Exception {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String link = "intent://open/game#Intent;scheme=wallet;package=com.wallet;end";
        assertFalse(client.shouldOverrideUrlLoading(webView, link));
        assertNull(shadowOf(activity).getNextStartedActivity());

        install(new ComponentName("com.store", "com.store.Details"), "market");
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        assertEquals(Uri.parse("market://details?id=com.wallet"), shadowOf(activity).getNextStartedActivity().getData());

        install(new ComponentName("com.wallet", "com.wallet.Game"), "wallet");
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.wallet", opened.getPackage());
        assertEquals(Uri.parse("wallet://open/game"), opened.getData());
    }

    /** Installs, as the host would, an app whose activity views links of the scheme. */
    private void install(ComponentName component, String scheme) {
        // BROWSABLE and DEFAULT are both added so ACTION_VIEW intents started from the activity
        // resolve to this component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Only the URL and method vary; every request is a sub-frame request with no headers, no
     * gesture and no redirect.
     */
    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** A static file server on this machine: /logo.png is found, anything else is not. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port; the returned base URL uses the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/logo.png");
            // A length of -1 sends a 404 with no body; a 200 declares exactly the PNG length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
            if (found) {
                exchange.getResponseBody().write(PNG);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Null when the test never called serve.
        if (server != null) {
            server.stop(0);
        }
    }

    private static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static List<String> lastLogs(String tag, int count) {
        List<String> lines = logs(tag);
        // Takes the tail from max(0, size - count): with 5 lines and count 2 that is indexes 3 and
        // 4, and with fewer lines than count it returns them all.
        return lines.subList(Math.max(0, lines.size() - count), lines.size());
    }

    private static String lastLog(String tag) {
        List<String> lines = lastLogs(tag, 1);
        // Null when nothing was logged under the tag.
        return lines.isEmpty() ? null : lines.get(0);
    }

    @Test
    public void cachesStaticFiles() throws Exception {
        String url = serve() + "/logo.png";
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first GET is fetched from the server; the second is answered from the cache, so
        // fetches stays at 1.
        assertEquals(200, client.shouldInterceptRequest(webView, request(url, "GET")).getStatusCode());
        WebResourceResponse cached = client.shouldInterceptRequest(webView, request(url, "GET"));
        assertEquals(1, fetches.get());
        assertEquals(200, cached.getStatusCode());
        assertEquals("image/png", cached.getMimeType());
        assertEquals("*", cached.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // The buffer is one byte larger than the body, so a read returning 4 shows the cached body
        // is exactly the PNG bytes.
        byte[] body = new byte[PNG.length + 1];
        assertEquals(PNG.length, cached.getData().read(body));
        // The cache file name is the MD5 of the URL in hex; BigInteger.toString(16) drops leading
        // zeros, so a digest starting with a zero nibble gives a name shorter than 32 characters.
        String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes())).toString(16);
        assertTrue(new File(activity.getFilesDir(), "assets/" + name).isFile());
    }

    @Test
    public void passesFailedNonGetAndUncachedFetchesThrough() throws Exception {
        String base = serve();
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A 404 is passed through as null, though it still costs one fetch.
        assertNull(client.shouldInterceptRequest(webView, request(base + "/missing.png", "GET")));
        assertEquals(1, fetches.get());
        // A POST is passed through without a fetch, as the unchanged count at the end shows.
        assertNull(client.shouldInterceptRequest(webView, request(base + "/logo.png", "POST")));
        // The page's "cache":false setting turns interception off, so even the cacheable GET is
        // passed through and never fetched.
        bridge.shareText("ads", "{\"cache\":false}");
        assertNull(client.shouldInterceptRequest(webView, request(base + "/logo.png", "GET")));
        assertEquals(1, fetches.get());
    }

    @Test
    public void takesSettingsFromPage() throws Exception {
        launch();
        // Malformed settings must not stop the next, valid settings from taking effect.
        bridge.shareText("ads", "{not json");
        bridge.shareText("ads", "{\"js\":\"show()\"," + EXT + "}");
        // Settings with an ext block start Adjust in production with WARN logging and start
        // AppsFlyer with the af_token key.
        assertTrue(logs("Adjust").contains("onCreate appToken=app-token environment=production logLevel=WARN"));
        assertTrue(logs("AppsFlyer").contains("init devKey=af-key"));
        controller.pause();
        // Pausing the activity forwards to Adjust.onPause.
        assertEquals("onPause", lastLog("Adjust"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A finished page on another host makes the WebView load the base URL again; on the base
        // URL the page's js setting runs as a javascript: URL instead.
        client.onPageFinished(webView, "https://other.example/");
        assertEquals(MANjQKMainActivity.baseUrl, shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, MANjQKMainActivity.baseUrl);
        assertEquals("javascript:show()", shadowOf(webView).getLastLoadedUrl());
        // "p" registers the activity as a JavaScript interface under the given name, but only
        // while the current page is the portal.
        bridge.shareText("p", "portal");
        assertSame(activity, shadowOf(webView).getJavascriptInterface("portal"));
        client.onPageStarted(webView, "https://other.example/", null);
        bridge.shareText("p", "other");
        assertNull(shadowOf(webView).getJavascriptInterface("other"));
    }

    @Test
    public void reportsPageEvents() throws Exception {
        launch();
        bridge.shareText("ads", "{" + EXT + "}");
        // signup and user_login map to the ad_reg and ad_login tokens with no revenue, and each
        // also logs an AppsFlyer register or login event with an empty map.
        bridge.adjustEvent("signup");
        assertEquals("trackEvent eventToken=REG revenue=null currency=null", lastLog("Adjust"));
        bridge.onEvent("user_login", "x");
        assertEquals("trackEvent eventToken=LOGIN revenue=null currency=null", lastLog("Adjust"));
        assertEquals(Arrays.asList("logEvent register {}", "logEvent login {}"), lastLogs("AppsFlyer", 2));
        // The first purchase uses ad_pay and first_pay and later ones ad_pay2 and normal_pay; an
        // amount that does not parse, such as "lots", is reported as 0.0.
        bridge.onPurchase("12.5", "USD", "pay");
        assertEquals("trackEvent eventToken=FIRST revenue=12.5 currency=USD", lastLog("Adjust"));
        assertEquals("logEvent first_pay {amount=12.5}", lastLog("AppsFlyer"));
        bridge.onPurchase("lots", "USD", "pay");
        assertEquals("trackEvent eventToken=PAY revenue=0.0 currency=USD", lastLog("Adjust"));
        assertEquals("logEvent normal_pay {amount=0.0}", lastLog("AppsFlyer"));
        // Page-side deposit events carry the amount as revenue in USD, FIRST for a first deposit
        // and PAY otherwise.
        bridge.adjustEvent("first-deposit-success", 7);
        assertEquals("trackEvent eventToken=FIRST revenue=7.0 currency=USD", lastLog("Adjust"));
        bridge.adjustEvent("deposit-success", 9);
        assertEquals("trackEvent eventToken=PAY revenue=9.0 currency=USD", lastLog("Adjust"));
    }

    @Test
    public void remembersFirstPayAcrossLaunches() throws Exception {
        launch();
        bridge.shareText("ads", "{" + EXT + "}");
        bridge.onPurchase("5", "USD", "pay");
        assertEquals("trackEvent eventToken=FIRST revenue=5.0 currency=USD", lastLog("Adjust"));
        // The second launch builds a new activity, yet the purchase goes to PAY, so the first-pay
        // flag survives beyond one activity instance.
        launch();
        bridge.shareText("ads", "{" + EXT + "}");
        bridge.onPurchase("6", "USD", "pay");
        assertEquals("trackEvent eventToken=PAY revenue=6.0 currency=USD", lastLog("Adjust"));
    }

    @Test
    public void spotsEventsInTraffic() throws Exception {
        launch();
        // mount is a regex whose first group takes the amount from request URLs; pay, login and
        // reg are matched against URLs the page sends with "0". Here amount=50 is picked from the
        // intercepted request, which still passes through as null, and the later deposit/ok URL
        // reports FIRST with revenue 50.0 USD.
        bridge.shareText("ads", "{\"mount\":\"amount=(\\\\d+)\",\"pay\":\".*/deposit/ok\",\"login\":\".*/login/ok\","
                + "\"reg\":\".*/register/ok\"," + EXT + "}");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertNull(client.shouldInterceptRequest(webView, request("https://casino-portal.example/api/deposit?amount=50", "GET")));
        bridge.shareText("0", "https://casino-portal.example/deposit/ok");
        assertEquals("trackEvent eventToken=FIRST revenue=50.0 currency=USD", lastLog("Adjust"));
        bridge.shareText("0", "https://casino-portal.example/login/ok");
        assertEquals("trackEvent eventToken=LOGIN revenue=null currency=null", lastLog("Adjust"));
        bridge.shareText("0", "https://casino-portal.example/register/ok");
        assertEquals("trackEvent eventToken=REG revenue=null currency=null", lastLog("Adjust"));
    }

    @Test
    public void countsRegOnlyAfterRegpre() throws Exception {
        launch();
        // With regpre set, a reg URL is counted only after a regpre URL has matched; the first
        // register/ok is ignored, and the one after register/form is reported.
        bridge.shareText("ads", "{\"regpre\":\".*/register/form\",\"reg\":\".*/register/ok\"," + EXT + "}");
        bridge.shareText("0", "https://casino-portal.example/register/ok");
        assertFalse(logs("Adjust").contains("trackEvent eventToken=REG revenue=null currency=null"));
        bridge.shareText("0", "https://casino-portal.example/register/form");
        bridge.shareText("0", "https://casino-portal.example/register/ok");
        assertEquals("trackEvent eventToken=REG revenue=null currency=null", lastLog("Adjust"));
    }
}
