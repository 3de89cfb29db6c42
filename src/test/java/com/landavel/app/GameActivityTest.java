/*
 * Robolectric tests for GameActivity, which hosts a game URL in a WebView with a native header,
 * footer tabs, a stats side menu and a panel overlay WebView. Each test starts with an activated
 * in-memory session and LicenseState.expired cleared, and open() builds the activity with the url
 * extra. Page messages are injected with WebMessageSupport.postFromPage from the main frame (URL)
 * or a sub-frame (FRAME). Each returns a ReplyChannel whose sent() records what native code posted
 * back on it. The sub-frame channel that sent uiStats receives later native commands, and only
 * that frame can hide the bar or close the panel. Tests that remove WebView features get them back
 * in signOut.
 */
package com.landavel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.bridge.AuthApi;
import app.bridge.AuthSession;
import app.bridge.LicenseState;
import app.bridge.ScriptInjector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import reply.ReplyChannel;
import standin.AuthServer;
import webmessage.WebMessageSupport;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * URL is the game page and main-frame origin; FRAME is the sub-frame origin; OVERLAY is the
     * asset the overlay WebView must load.
     */
    static final String URL = "https://game.example/play";
    static final String FRAME = "https://frame.example/slot/index.html";
    static final String OVERLAY = "https://appassets.androidplatform.net/assets/public/native-panel-overlay.html";
    ActivityController<GameActivity> c;
    GameActivity a;

    @Before
    public void activated() throws Exception {
        // Static state is reset per test: the throttle test leaves LicenseState.expired true, and
        // the session is replaced by an activated one with token t1.
        LicenseState.expired = false;
        AuthSession.currentSession = new JSONObject().put("token", "t1").put("csrfToken", "c1")
                .put("username", "player").put("isActivated", true).put("expiryDate", "2999-01-01T00:00:00Z");
    }

    @After
    public void signOut() {
        AuthSession.currentSession = null;
        // supported is a static set that some tests shrink to reach fallback paths; both features
        // are added back so later tests see them.
        WebMessageSupport.supported.add("WEB_MESSAGE_LISTENER");
        WebMessageSupport.supported.add("DOCUMENT_START_SCRIPT");
    }

    GameActivity open(String url) {
        Context ctx = RuntimeEnvironment.getApplication();
        c = Robolectric.buildActivity(GameActivity.class, new Intent(ctx, GameActivity.class).putExtra("url", url)).setup();
        // Running posted main-looper work for 100 ms lets setup finish before the test inspects
        // views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a = c.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game page (main frame or the game's sub-frame) posts an action. */
    ReplyChannel post(boolean mainFrame, String action, String fields) {
        // The message always carries id "m1" and the given action. fields must be empty or start
        // with a comma, and mainFrame selects both the origin URL and the main-frame flag.
        ReplyChannel r = WebMessageSupport.postFromPage(a.webView, "LandaVelGameBridge",
                "{\"id\":\"m1\",\"action\":\"" + action + "\"" + fields + "}", mainFrame ? URL : FRAME, mainFrame);
        idle();
        return r;
    }

    ReplyChannel overlayPost(String json) {
        // Overlay messages always come from the overlay asset's origin as the main frame.
        ReplyChannel r = WebMessageSupport.postFromPage(a.overlayView, "LandaVelPanelBridge", json, OVERLAY, true);
        idle();
        return r;
    }

    static JSONObject last(ReplyChannel r) throws Exception {
        // Throws if nothing was sent, so last() also asserts that native code replied at least
        // once.
        List<String> sent = r.sent();
        return new JSONObject(sent.get(sent.size() - 1));
    }

    static String js(WebView v) {
        // Only the last evaluated script is kept, so checks must follow the action that produced
        // it.
        return shadowOf(v).getLastEvaluatedJavascript();
    }

    static WebResourceRequest request(String url) {
        // The proxy answers only getUrl; every other method returns null, which throws for methods
        // with a primitive return type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    @Test
    public void opensGameScreenWithBridges() {
        open(URL);
        assertFalse(a.isFinishing());
        assertEquals(URL, a.webView.getUrl());
        // The user agent must end with the app marker; the stats menu starts hidden and no tab is
        // selected.
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" LandaVel/3.1"));
        assertEquals("返回", a.backButton.getContentDescription());
        assertEquals("刷新", a.refreshButton.getContentDescription());
        assertEquals(View.GONE, a.sideMenu.getVisibility());
        assertEquals(5, a.statusPanel.tabs.size());
        assertEquals("", a.statusPanel.selected);
        // The overlay starts fully transparent with its asset already loaded.
        assertEquals(0f, a.overlayView.getAlpha(), 0f);
        assertEquals(OVERLAY, shadowOf(a.overlayView).getLastLoadedUrl());
        assertTrue(WebMessageSupport.hasListener(a.webView, "LandaVelGameBridge"));
        assertTrue(WebMessageSupport.hasListener(a.overlayView, "LandaVelPanelBridge"));
        List<String> scripts = WebMessageSupport.documentStartScripts(a.webView);
        // With DOCUMENT_START_SCRIPT supported, the app state and nav helpers go into exactly one
        // document-start script, and webBridge.injected is set at creation.
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).contains("window.__LANDAVEL_APP_STATE__={"));
        assertTrue(scripts.get(0).contains("window.LandaVelNativeNav"));
        assertTrue(a.webBridge.injected);
    }

    @Test
    public void closesWithoutActivationHttpsOrMessageListener() throws Exception {
        // Each condition alone closes the screen: an inactive session (no WebView is made), an
        // http URL, and missing WEB_MESSAGE_LISTENER support, which also shows a toast.
        AuthSession.currentSession.put("isActivated", false);
        assertTrue(open(URL).isFinishing());
        assertNull(a.webView);
        AuthSession.currentSession.put("isActivated", true);
        assertTrue(open("http://game.example/play").isFinishing());
        WebMessageSupport.supported.remove("WEB_MESSAGE_LISTENER");
        assertTrue(open(URL).isFinishing());
        assertEquals("請先更新 Android System WebView 後再開啟遊戲", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolbarGoesBackReloadsOrCloses() {
        open(URL);
        // Refresh reloads once; back goes back while the WebView can, and finishes the activity
        // once it cannot.
        a.refreshButton.performClick();
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        shadowOf(a.webView).setCanGoBack(true);
        a.backButton.performClick();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.webView).setCanGoBack(false);
        a.backButton.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void navTabsUseCommandChannelFallbackAndHomeConfirm() throws Exception {
        open(URL);
        // No command channel yet: the tab falls back to the page's LandaVelNativeNav.
        a.statusPanel.tabs.get("login").root.performClick();
        assertTrue(js(a.webView).contains("window.LandaVelNativeNav.open(\"login\")"));
        // The callback receives the JSON-quoted result "open"; only that result marks the login
        // tab selected.
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"open\"");
        assertEquals("login", a.statusPanel.selected);

        // uiStats from the sub-frame makes its channel the command sink, so the next tab click
        // goes out as a nav command with a commandId instead of evaluated JS.
        ReplyChannel game = post(false, "uiStats", ",\"stats\":{\"active\":true}");
        a.statusPanel.tabs.get("room").root.performClick();
        JSONObject cmd = last(game);
        assertEquals("nav", cmd.getString("nativeCommand"));
        assertEquals("room", cmd.getString("target"));
        // navResult must echo the pending commandId; the match selects room and paints its label
        // in palette.activeColor.
        post(false, "navResult", ",\"commandId\":\"" + cmd.getString("commandId") + "\",\"target\":\"room\",\"result\":\"open\"");
        assertEquals("room", a.statusPanel.selected);
        TextView label = a.statusPanel.tabs.get("room").label;
        assertEquals(a.palette.activeColor, label.getCurrentTextColor());
        // A result for a command no longer pending changes nothing.
        post(false, "navResult", ",\"commandId\":\"" + cmd.getString("commandId") + "\",\"target\":\"room\",\"result\":\"closed\"");
        assertEquals("room", a.statusPanel.selected);

        // Home asks for confirmation first and finishes only after the positive button is pressed.
        a.statusPanel.tabs.get("home").root.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("返回 App 首頁？", shadowOf(dialog).getTitle().toString());
        assertFalse(a.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void statsBarShowsThemesResizesAndSendsControls() throws Exception {
        open(URL);
        a.sideMenu.winView.performClick();
        // Before any command channel exists, tapping the win view falls back to evaluating the
        // page's toggleWin.
        assertTrue(js(a.webView).contains("window.LandaVelNativeStats.toggleWin()"));
        ReplyChannel game = post(false, "uiStats", ",\"stats\":{\"active\":true,\"theme\":\"neon\",\"win\":\"1,234\","
                + "\"bet\":\"20\",\"mode\":\"auto\",\"strategy\":\"martingale\",\"strategyRunning\":true,"
                + "\"provider\":\"atg\",\"free\":[250,1,2,3,4,5,6,7,8]}");
        assertEquals(View.VISIBLE, a.sideMenu.getVisibility());
        assertTrue(a.sideMenu.winView.getText().toString().contains("1,234"));
        assertTrue(a.sideMenu.betView.getText().toString().endsWith("20"));
        assertEquals("250", a.sideMenu.freeSecond.getText().toString());
        assertTrue(a.palette.neon);
        assertEquals(a.palette.cardColor, ((android.graphics.drawable.ColorDrawable) a.headerLayout.getBackground()).getColor());
        // Toolbar 52 + mode and strategy rows 44 + free row 36 (density 1).
        assertEquals(a.dp(132), a.headerLayout.getLayoutParams().height);

        a.sideMenu.profitView.performClick();
        // uiStats sent nothing back, so the reset-profit command is the first message on the
        // channel.
        assertEquals("{\"nativeCommand\":\"stats\",\"target\":\"resetProfit\"}", game.sent().get(0));
        a.sideMenu.strategyView.performClick();
        // Tapping the strategy view and the stop button each send a command on the same channel.
        assertEquals("strategy", last(game).getString("target"));
        a.sideMenu.stopButton.performClick();
        assertEquals("strategyStop", last(game).getString("nativeCommand"));

        // Only the frame that holds the command channel may hide the bar.
        post(true, "uiStats", ",\"stats\":{\"active\":false}");
        assertEquals(View.VISIBLE, a.sideMenu.getVisibility());
        post(false, "uiStats", ",\"stats\":{\"active\":false}");
        assertEquals(View.GONE, a.sideMenu.getVisibility());
        // Hiding the bar from the sub-frame also drops the command channel.
        assertNull(a.messageRouter.commandSink);
    }

    @Test
    public void panelOverlayRendersPlacesAndForwardsEvents() throws Exception {
        open(URL);
        ReplyChannel game = post(false, "panelView", ",\"panel\":{\"open\":true,\"revision\":1,\"session\":7}");
        // The panel state waits on the overlay as pendingState until the overlay reports ready,
        // and is then rendered through LandaVelPanelRender.
        assertEquals(7, a.overlayView.pendingState.getInt("session"));
        overlayPost("{\"type\":\"ready\"}");
        assertTrue(js(a.overlayView).startsWith("window.LandaVelPanelRender?.({"));
        // Robolectric's WebView keeps a 0x0 frame: give the overlay the root's width as a device would.
        a.overlayView.setRight(a.rootLayout.getWidth());
        int w = a.overlayView.getWidth();
        assertTrue(w > 0);
        // The rect is in page pixels for a viewport half the overlay's width, so it is scaled by
        // 2: bottom 100 becomes 200. The overlay becomes opaque, and a touch at x = w − 1, outside
        // the scaled right edge of w/2, is not consumed.
        overlayPost("{\"type\":\"painted\",\"revision\":1,\"viewportWidth\":" + w / 2
                + ",\"rect\":{\"left\":0,\"top\":50,\"right\":" + w / 4 + ",\"bottom\":100}}");
        assertEquals(1f, a.overlayView.getAlpha(), 0f);
        assertEquals(200f, a.overlayView.bounds.bottom, 0.5f);
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w - 1, 10, 0);
        assertFalse(a.overlayView.dispatchTouchEvent(outside));

        // A click carrying the panel's session 7 is forwarded on the game channel as a panelEvent
        // with its key.
        overlayPost("{\"type\":\"click\",\"session\":7,\"key\":\"p3\",\"value\":\"\"}");
        JSONObject cmd = last(game);
        assertEquals("panelEvent", cmd.getString("nativeCommand"));
        assertEquals("p3", cmd.getJSONObject("event").getString("key"));

        // A close from the main frame is ignored; a close from the sub-frame hides the overlay and
        // clears its bounds.
        post(true, "panelView", ",\"panel\":{\"open\":false}");
        assertEquals(1f, a.overlayView.getAlpha(), 0f);
        post(false, "panelView", ",\"panel\":{\"open\":false}");
        assertEquals(0f, a.overlayView.getAlpha(), 0f);
        assertNull(a.overlayView.bounds);

        // A new page load drops the old page's channels and clears the panel.
        post(false, "uiStats", ",\"stats\":{\"active\":true}");
        shadowOf(a.webView).getWebViewClient().onPageStarted(a.webView, URL, null);
        assertNull(a.messageRouter.commandSink);
        assertNull(a.messageRouter.navSink);
        assertEquals("window.LandaVelPanelRender?.(null)", js(a.overlayView));
    }

    @Test
    public void overlayServesOnlyAppAssets() throws Exception {
        open(URL);
        WebViewClient client = shadowOf(a.overlayView).getWebViewClient();
        // Only the overlay asset is served, as text/html. Any other URL gets an empty text/plain
        // body, and shouldOverrideUrlLoading returns true even for the overlay's own URL.
        WebResourceResponse html = client.shouldInterceptRequest(a.overlayView, request(OVERLAY));
        assertEquals("text/html", html.getMimeType());
        assertTrue(read(html.getData()).contains("native-panel-overlay.js"));
        WebResourceResponse other = client.shouldInterceptRequest(a.overlayView, request("https://evil.example/x.js"));
        assertEquals("text/plain", other.getMimeType());
        assertEquals("", read(other.getData()));
        assertTrue(client.shouldOverrideUrlLoading(a.overlayView, request(OVERLAY)));
    }

    static String read(InputStream in) throws Exception {
        // Reads the whole body into memory as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void hapticSettingsAndOnboardingMessages() throws Exception {
        open(URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        // The first megaWinHaptic vibrates for 120 ms. A second one 500 ms later does not vibrate,
        // so a repeat that soon is ignored.
        post(false, "megaWinHaptic", "");
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        post(false, "megaWinHaptic", "");
        assertFalse(shadowOf(vibrator).isVibrating());

        // Valid settings JSON is stored as given, while the non-JSON string is ignored and leaves
        // the earlier value. The init script then embeds the settings as an escaped string literal
        // and the onboarding flag as true.
        post(false, "saveSettings", ",\"settings\":{\"sound\":false}");
        post(false, "saveSettings", ",\"settings\":\"not json\"");
        post(false, "onboardingSeen", "");
        assertEquals("{\"sound\":false}", a.getSharedPreferences("landavel_app_preferences", 0).getString("mobile_settings_json", null));
        String init = ScriptInjector.buildInitScript(a);
        assertTrue(init.contains("window.__LANDAVEL_APP_PREFS__=\"{\\\"sound\\\":false}\";"));
        assertTrue(init.contains("window.__LANDAVEL_ONBOARDING_SEEN__=true;"));
    }

    @Test
    public void verifyAnswersThePageWithTheServersResult() throws Exception {
        open(URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ReplyChannel game = post(false, "verify", "");
        // Waiting on an empty task submitted to AuthApi.executor lets the verify work queued
        // before it finish when tasks run in order; idle() then delivers the reply on the main
        // thread.
        AuthApi.executor.submit(() -> { }).get();
        idle();
        JSONObject r = last(game);
        // The reply echoes id m1 and reports authExpired, yet the screen stays open.
        assertEquals("m1", r.getString("id"));
        assertTrue(r.getBoolean("authExpired"));
        assertEquals("請返回 APP 重新登入", r.getString("error"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void verifyClosesTheScreenWhenTheLicenceIsGoneAndThrottles() throws Exception {
        // A session the auth stand-in issued (its licence flags are false), activated by the test.
        AuthServer.addUser("amy", "secret-pw1", "amy@mail.example");
        JSONObject login = new JSONObject().put("username", "amy").put("password", "secret-pw1").put("deviceFingerprint", "fp");
        // Logs in through AuthApi.request so the session holds a token AuthServer knows, then
        // marks it activated only in memory.
        assertTrue(AuthApi.request(RuntimeEnvironment.getApplication(), "login", login, null).optBoolean("success"));
        AuthSession.currentSession.put("isActivated", true).put("expiryDate", "2999-01-01T00:00:00Z");
        open(URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ReplyChannel game = post(false, "verify", "");
        AuthApi.executor.submit(() -> { }).get();
        idle();
        // Verify finds the licence gone: the screen closes, LicenseState.expired is set and
        // nothing is sent back to the page.
        assertTrue(a.isFinishing());
        assertTrue(LicenseState.expired);
        assertTrue(game.sent().isEmpty());
        // A second verify right after is refused locally as transient, so repeated verifies are
        // throttled.
        post(false, "verify", "");
        JSONObject busy = last(game);
        assertTrue(busy.getBoolean("transient"));
        assertEquals("暫時無法驗證，請稍後再試", busy.getString("error"));
    }

    @Test
    public void rotationResizesHeaderFooterNavAndStats() {
        open(URL);
        // Landscape shrinks the header, footer and tab heights and sets sideMenu.large; portrait
        // restores the larger sizes.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertEquals(a.dp(44), a.headerLayout.getLayoutParams().height);
        assertEquals(a.dp(46), a.footerLayout.getLayoutParams().height);
        assertEquals(a.dp(38), a.statusPanel.tabs.get("room").root.getLayoutParams().height);
        assertTrue(a.sideMenu.large);
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        assertEquals(a.dp(52), a.headerLayout.getLayoutParams().height);
        assertEquals(a.dp(66), a.footerLayout.getLayoutParams().height);
        assertEquals(a.dp(48), a.statusPanel.tabs.get("room").root.getLayoutParams().height);
    }

    @Test
    public void guardAllowsOnlyHttpsAndRoutesPopups() {
        // Without DOCUMENT_START_SCRIPT the monitor is not installed at creation and is evaluated
        // in onPageFinished instead.
        WebMessageSupport.supported.remove("DOCUMENT_START_SCRIPT");
        open(URL);
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // http navigations are blocked with a toast while https ones load, and any SSL error
        // cancels the load.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("http://game.example/x")));
        assertEquals("請使用 HTTPS 網址開啟遊戲", ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("https://game.example/x")));
        boolean[] cancelled = {false};
        client.onReceivedSslError(a.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        // Without document-start scripts the monitor is injected when the page finishes.
        assertFalse(a.webBridge.injected);
        client.onPageFinished(a.webView, URL);
        assertTrue(js(a.webView).startsWith("window.__LANDAVEL_IS_NATIVE_APP__=true;"));

        // The popup's first https navigation is moved into the main WebView and the popup is
        // destroyed; an http one is blocked with a toast, also destroying the popup.
        WebView popup = openPopup();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://other.example/next"));
        assertTrue(shadowOf(popup).wasDestroyCalled());
        idle();
        assertEquals("https://other.example/next", a.webView.getUrl());
        WebView blocked = openPopup();
        shadowOf(blocked).getWebViewClient().shouldOverrideUrlLoading(blocked, request("http://other.example/next"));
        assertEquals("已阻擋非 HTTPS 跳轉", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(blocked).wasDestroyCalled());
        assertEquals("https://other.example/next", a.webView.getUrl());
    }

    WebView openPopup() {
        // onCreateWindow must return true and fill in the transport, which is where the popup
        // WebView is read from.
        WebView.WebViewTransport transport = a.webView.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(shadowOf(a.webView).getWebChromeClient().onCreateWindow(a.webView, false, true, msg));
        return transport.getWebView();
    }

    @Test
    public void pauseResumeAndDestroyReleaseTheWebViews() {
        open(URL);
        // Pause deactivates the page's speed lifecycle and pauses the WebView, and resume
        // reactivates it.
        c.pause();
        assertEquals("window.LandaVelGameSpeedLifecycle?.setActive(false)", js(a.webView));
        assertTrue(shadowOf(a.webView).wasOnPauseCalled());
        c.resume();
        assertEquals("window.LandaVelGameSpeedLifecycle?.setActive(true)", js(a.webView));
        WebView game = a.webView, overlay = a.overlayView;
        // Destroy removes the overlay's message listener and destroys both WebViews.
        c.pause().stop().destroy();
        assertFalse(WebMessageSupport.hasListener(overlay, "LandaVelPanelBridge"));
        assertTrue(shadowOf(game).wasDestroyCalled());
        assertTrue(shadowOf(overlay).wasDestroyCalled());
    }
}
