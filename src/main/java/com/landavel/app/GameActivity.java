/*
 * Hosts one HTTPS game page in a full-screen WebView, with a native header of back and refresh
 * buttons over a StatsBarView, a footer NavBar and an OverlayWebView on top. onCreate opens
 * nothing unless the URL passes UrlChecker and AuthSession is ready. It also requires the web
 * message listener feature and successful script injection, then builds the views and loads the
 * page last. Navigation and stats commands try the NativeBridge first and fall back to calling
 * page JavaScript. Theme and orientation are held in themeName, isLandscape and palette, and
 * rotation re-runs applyTheme and then applyLayout.
 */
package com.landavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import app.bridge.AuthSession;
import app.bridge.ActivityClickListener;
import app.bridge.DialogDismissListener;
import app.bridge.GameActionRunnable;
import app.bridge.GameChromeClient;
import app.bridge.GameWebViewClient;
import app.bridge.MessageHandler;
import app.bridge.NativeBridge;
import app.bridge.NavBar;
import app.bridge.OverlayWebView;
import app.bridge.ScriptInjector;
import app.bridge.ScriptResultCallback;
import app.bridge.StateUpdater;
import app.bridge.StatsBarView;
import app.bridge.Theme;

import callback.CallbackWrapper;

import navigation.NavigationRunnable;

import ui.GameThemes;

import urlcheck.UrlChecker;

import util.AppHelpers;

import webmessage.WebMessageSupport;

import java.util.Collections;

import org.json.JSONObject;

/** 負責遊戲 WebView、原生工具列與底部功能列的畫面。 */
public class GameActivity extends Activity {

    /**
     * Last applied theme and orientation; applyTheme compares against both and skips work when
     * neither changed.
     */
    public String themeName = "ios26";
    public boolean isLandscape = false;

    public FrameLayout rootLayout;
    public FrameLayout headerLayout;
    public FrameLayout footerLayout;
    public WebView webView;
    public OverlayWebView overlayView;

    public ImageView backButton;
    public ImageView refreshButton;

    public Theme palette;

    /**
     * Type of the currently open panel, empty when none; every change is pushed to the NavBar
     * through select.
     */
    public String panelState = "";

    public StatsBarView sideMenu;
    public NavBar statusPanel;
    public FrameLayout toolbarLayout;
    /**
     * Built in onCreate; guardNavigation consults it before following a URL from a secondary
     * WebView.
     */
    public UrlChecker urlValidator;
    public ScriptInjector webBridge;
    /**
     * Used for nav and stats commands; when sendCommand returns false the caller falls back to
     * evaluating page JavaScript.
     */
    public NativeBridge messageRouter;

    /**
     * Sizes header, toolbar, stats bar, footer, WebView margins and status panel for one
     * orientation, and returns early until onCreate has created all the views it touches. Header
     * height is extraRows plus toolbar height plus the stats band. In portrait with extraRows 0
     * and the band on, that is 0 + 52 + 36 = 88 dp. In landscape it is 0 + 44 + 26 = 70 dp.
     */
    public final void applyLayout(boolean landscape) {
        if (headerLayout == null || toolbarLayout == null || sideMenu == null
                || footerLayout == null || statusPanel == null) {
            return;
        }
        headerLayout.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);

        int toolbarHeight = landscape ? 44 : 52;
        // 統計列可見且展開時，標頭再加上額外高度
        int statsExtra = sideMenu.getVisibility() == View.VISIBLE && sideMenu.freeEnabled
                ? (landscape ? 26 : 36)
                : 0;
        int headerHeight = sideMenu.extraRows + toolbarHeight + statsExtra;

        // The stats bar is given the full header height, so it spans the area under the toolbar
        // buttons.
        headerLayout.getLayoutParams().height = dp(headerHeight);
        headerLayout.setLayoutParams(headerLayout.getLayoutParams());

        FrameLayout.LayoutParams toolbarLayoutParams = (FrameLayout.LayoutParams) toolbarLayout.getLayoutParams();
        toolbarLayoutParams.height = dp(toolbarHeight);
        toolbarLayout.setLayoutParams(toolbarLayoutParams);

        FrameLayout.LayoutParams sideMenuLayoutParams = (FrameLayout.LayoutParams) sideMenu.getLayoutParams();
        sideMenuLayoutParams.height = dp(headerHeight);
        sideMenuLayoutParams.setMargins(0, 0, 0, 0);
        sideMenu.setLayoutParams(sideMenuLayoutParams);
        sideMenu.setLarge(landscape);

        int navHeight = landscape ? 46 : 66;
        footerLayout.getLayoutParams().height = dp(navHeight);
        footerLayout.setLayoutParams(footerLayout.getLayoutParams());

        // The WebView is inset by header and footer heights so no page content sits under the
        // bars; it is re-laid out only when a margin actually changed.
        int webTopMargin = dp(headerHeight);
        int webBottomMargin = dp(navHeight);
        FrameLayout.LayoutParams webViewLayoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        if (webViewLayoutParams.topMargin != webTopMargin || webViewLayoutParams.bottomMargin != webBottomMargin) {
            webViewLayoutParams.topMargin = webTopMargin;
            webViewLayoutParams.bottomMargin = webBottomMargin;
            webView.setLayoutParams(webViewLayoutParams);
        }
        footerLayout.setPadding(
                dp(landscape ? 6 : 8),
                dp(landscape ? 2 : 4),
                dp(landscape ? 6 : 8),
                dp(landscape ? 2 : 4)
        );

        FrameLayout.LayoutParams statusPanelLayoutParams = (FrameLayout.LayoutParams) statusPanel.getLayoutParams();
        statusPanelLayoutParams.height = dp(landscape ? 38 : 54);
        // In landscape the panel is the smaller of 960 dp and screen width minus 20 dp: a 900 dp
        // wide screen gives 880 dp. In portrait it takes the larger of 260 dp and that width.
        int maxStatusWidth = landscape ? dp(960) : dp(260);
        int availableStatusWidth = getResources().getDisplayMetrics().widthPixels - dp(20);
        statusPanelLayoutParams.width = landscape
                ? Math.min(maxStatusWidth, availableStatusWidth)
                : Math.max(maxStatusWidth, availableStatusWidth);
        statusPanel.setLayoutParams(statusPanelLayoutParams);
        statusPanel.setBackgroundColor(Color.TRANSPARENT);
        statusPanel.setCompact(landscape);
    }

    /**
     * Rebuilds palette from GameThemes only when theme or orientation differs from the stored
     * pair, then recolours each view that exists; the null checks skip views not yet created.
     */
    public final void applyTheme(String nextThemeName, boolean nextLandscape) {
        if (nextThemeName.equals(themeName) && nextLandscape == isLandscape) {
            return;
        }

        themeName = nextThemeName;
        isLandscape = nextLandscape;
        palette = GameThemes.themeFor(themeName, isLandscape);

        if (rootLayout != null) {
            rootLayout.setBackgroundColor(palette.cardColor);
        }
        if (headerLayout != null) {
            headerLayout.setBackgroundColor(palette.cardColor);
        }
        if (footerLayout != null) {
            footerLayout.setBackgroundColor(palette.cardColor);
        }
        if (backButton != null) {
            backButton.setColorFilter(palette.hoverColor);
            int backgroundCornerRadius = dp(18);
            backButton.setBackground(GameThemes.roundedBackground(backgroundCornerRadius, palette));
        }
        if (refreshButton != null) {
            refreshButton.setColorFilter(palette.hoverColor);
            int backgroundCornerRadius = dp(18);
            refreshButton.setBackground(GameThemes.roundedBackground(backgroundCornerRadius, palette));
        }
        if (sideMenu != null) {
            sideMenu.applyTheme(palette);
        }
        if (statusPanel != null) {
            statusPanel.setBackgroundColor(Color.TRANSPARENT);
        }
        if (statusPanel != null) {
            // The NavBar receives the new palette and then reselects its current item with it.
            statusPanel.t = palette;
            statusPanel.select(statusPanel.selected);
        }
    }

    /**
     * "home" asks for confirmation before finishing the activity. Any other id goes to the
     * NativeBridge, and if that declines, to the page's LandaVelNativeNav.open.
     * ScriptResultCallback receives that result, or 'blocked' when the page has no such function.
     */
    public final void handleNavigation(String id) {
        if ("home".equals(id)) {
            // No dialog is built while the activity is already finishing.
            if (!isFinishing()) {
                AlertDialog confirmDialog = new AlertDialog.Builder(this)
                        .setTitle("返回 App 首頁？")
                        .setMessage("目前遊戲畫面將關閉。")
                        .setNegativeButton("繼續遊戲", new DialogDismissListener())
                        .setPositiveButton("返回首頁", (dialog, which) -> finish())
                        .show();
                confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(220, 53, 69));
            }
            return;
        }

        if (messageRouter.sendCommand("nav", id)) {
            return;
        }

        // JSONObject.quote yields a quoted, escaped string literal, so an id containing quotes or
        // backslashes stays a single argument inside the script.
        String encodedId = JSONObject.quote(id);
        String script = "(function(){"
                + "if(window.LandaVelNativeNav&&"
                + "typeof window.LandaVelNativeNav.open==='function'){"
                + "return window.LandaVelNativeNav.open("
                + encodedId
                + ");"
                + "}"
                + "return 'blocked';"
                + "})();";
        webView.evaluateJavascript(script, new ScriptResultCallback(this, id));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This setting is process-wide and applies to every WebView, including the overlay.
        WebView.setWebContentsDebuggingEnabled(false);

        String targetUrl = getIntent().getStringExtra("url");
        // Without a valid HTTPS URL or a ready AuthSession the activity closes before building any
        // view.
        if (UrlChecker.validateHttps(targetUrl) == null || !AuthSession.isReady()) {
            finish();
            return;
        }

        urlValidator = new UrlChecker(12);
        rootLayout = new FrameLayout(this);
        // palette is derived from the live orientation, and isLandscape then records it, so a
        // later applyTheme with the same values does nothing.
        palette = GameThemes.themeFor(themeName, isLandscape());
        isLandscape = isLandscape();
        rootLayout.setBackgroundColor(palette.cardColor);

        webView = new WebView(this);
        configureWebView(webView);
        messageRouter = new NativeBridge();
        boolean listenerReady;
        // The game bridge depends on the WEB_MESSAGE_LISTENER feature; without it the user is
        // asked to update Android System WebView and the activity closes.
        if (!AppHelpers.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            listenerReady = false;
        } else {
            // 遊戲本身在其他來源的子框架內執行，無法事先得知其來源，故規則為 "*"；
            // MessageHandler 只收 HTTPS 來源，主框架訊息須來自目前頁面的來源。
            WebMessageSupport.addListener(
                    webView,
                    "LandaVelGameBridge",
                    Collections.singleton("*"),
                    new MessageHandler(
                            messageRouter,
                            webView,
                            new StateUpdater(this, 3),
                            new StateUpdater(this, 2),
                            new StateUpdater(this, 0),
                            new StateUpdater(this, 1)
                    )
            );
            listenerReady = true;
        }
        if (!listenerReady) {
            Toast.makeText(this,
                    "請先更新 Android System WebView 後再開啟遊戲",
                    Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        }
        // Script injection must succeed before the clients are attached and the page is loaded;
        // any exception closes the activity.
        try {
            webBridge = new ScriptInjector(this);
            webBridge.inject(webView, urlValidator);
        } catch (Exception ex) {
            Toast.makeText(this, "遊戲工具載入失敗，請重新安裝 APP", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        webView.setWebViewClient(new GameWebViewClient(0, this));
        webView.setWebChromeClient(new GameChromeClient(this));

        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Children stack in add order: the WebView at the bottom, then header, footer and finally
        // the overlay on top.
        rootLayout.addView(webView, webViewLayoutParams);

        headerLayout = new FrameLayout(this);
        headerLayout.setBackgroundColor(palette.cardColor);

        toolbarLayout = new FrameLayout(this);
        // These starting heights are replaced by applyLayout at the end of onCreate.
        int toolbarHeight = isLandscape() ? 44 : 56;
        FrameLayout.LayoutParams toolbarLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(toolbarHeight));
        headerLayout.addView(toolbarLayout, toolbarLayoutParams);

        backButton = createToolbarButton("返回", R.drawable.ic_toolbar_back);
        FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(dp(30), dp(30));
        backLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        backLayoutParams.leftMargin = dp(6);
        toolbarLayout.addView(backButton, backLayoutParams);
        backButton.setOnClickListener(new ActivityClickListener(this, 0));

        refreshButton = createToolbarButton("刷新", R.drawable.ic_toolbar_refresh);
        FrameLayout.LayoutParams refreshLayoutParams = new FrameLayout.LayoutParams(dp(30), dp(30));
        refreshLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        refreshLayoutParams.rightMargin = dp(6);
        toolbarLayout.addView(refreshButton, refreshLayoutParams);
        refreshButton.setOnClickListener(new ActivityClickListener(this, 1));

        sideMenu = new StatsBarView(this,
                new GameActionRunnable(this, 0),
                new GameActionRunnable(this, 1),
                new GameActionRunnable(this, 2),
                new GameActionRunnable(this, 3));
        FrameLayout.LayoutParams sideMenuLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        headerLayout.addView(sideMenu, sideMenuLayoutParams);
        sideMenu.applyTheme(palette);

        FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(!isLandscape() ? 56 : 44), Gravity.TOP);
        rootLayout.addView(headerLayout, headerLayoutParams);

        // 底部遊戲功能列
        footerLayout = new FrameLayout(this);
        footerLayout.setBackgroundColor(palette.cardColor);
        footerLayout.setPadding(dp(8), dp(2), dp(8), dp(2));
        statusPanel = new NavBar(this, palette,
                new StateUpdater(this, 4));
        statusPanel.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams statusLayoutParams = new FrameLayout.LayoutParams(dp(580), dp(48));
        statusLayoutParams.gravity = Gravity.CENTER;
        footerLayout.addView(statusPanel, statusLayoutParams);
        // Starts with the empty panel state, so no panel is shown as open.
        statusPanel.select(panelState);
        FrameLayout.LayoutParams footerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(isLandscape() ? 46 : 58), Gravity.BOTTOM);
        rootLayout.addView(footerLayout, footerLayoutParams);

        overlayView = new OverlayWebView(this, new CallbackWrapper(15, messageRouter));
        rootLayout.addView(overlayView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // applyLayout runs only once every view it needs exists. loadUrl comes last, so the page
        // starts with bridges, clients and layout already in place.
        setContentView(rootLayout);
        applyLayout(isLandscape());

        webView.loadUrl(targetUrl);
    }

    /**
     * Turns on JavaScript, DOM storage and multi-window support. With multi-window on, window.open
     * reaches the chrome client instead of replacing this page. Mixed content and file or content
     * URL access are refused, and LandaVel/3.1 is appended to the user agent.
     */
    public static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setUserAgentString(settings.getUserAgentString() + " LandaVel/3.1");
        webView.setBackgroundColor(Color.BLACK);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Any action other than open or closed keeps panelState unchanged but still re-sends it to the
     * NavBar.
     */
    public final void updatePanelState(String type, String action) {
        if ("open".equals(action)) {
            panelState = type;
        } else if ("closed".equals(action)) {
            panelState = "";
        }

        statusPanel.select(panelState);
    }

    @Override
    public final void onBackPressed() {
        // Back walks the game's page history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Optional chaining makes this a no-op on pages that do not define
            // LandaVelGameSpeedLifecycle.
            webView.evaluateJavascript("window.LandaVelGameSpeedLifecycle?.setActive(true)", null);
        }
    }

    @Override
    public final void onPause() {
        if (webView != null) {
            // The page is told it is inactive before webView.onPause, while the WebView is still
            // running.
            webView.evaluateJavascript("window.LandaVelGameSpeedLifecycle?.setActive(false)", null);
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // The overlay is torn down before the main WebView; each is detached from the view tree
        // before destroy.
        if (overlayView != null) {
            rootLayout.removeView(overlayView);
            WebView overlay = overlayView;
            // Removing the LandaVelPanelBridge listener needs the same WebView feature; when it is
            // reported missing, this throws and the rest of the teardown is not reached.
            if (!AppHelpers.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebMessageSupport.removeListener(overlay, "LandaVelPanelBridge");
            overlay.stopLoading();
            overlay.destroy();
            overlayView = null;
        }
        if (webView != null) {
            // 先停止資源載入並卸載原生 JS bridge，再交還記憶體給系統。
            webView.stopLoading();
            // The LandaVelNativePreferences interface is removed while the WebView is still alive,
            // before it is detached and destroyed.
            webView.removeJavascriptInterface("LandaVelNativePreferences");
            ViewParent webParent = webView.getParent();
            if (webParent instanceof ViewGroup) {
                ((ViewGroup) webParent).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        webBridge = null;
        super.onDestroy();
    }

    /**
     * Builds an icon button tinted with palette.hoverColor on a rounded background of 18 dp
     * radius; palette must already be set. The label becomes the accessibility content
     * description, and the caller sets size and position.
     */
    public final ImageView createToolbarButton(String label, int iconResName) {
        ImageView button = new ImageView(this);
        button.setImageResource(iconResName);
        button.setColorFilter(palette.hoverColor);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(dp(7), dp(7), dp(7), dp(7));
        button.setContentDescription(label);
        button.setBackground(GameThemes.roundedBackground(dp(18), palette));
        return button;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The flag is true whenever the new orientation is landscape, not on every change; it
        // feeds applyTheme first and then applyLayout.
        boolean orientationChanged = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        applyTheme(themeName, orientationChanged);
        applyLayout(orientationChanged);
    }

    public final boolean isLandscape() {
        int orientationMode = getResources().getConfiguration().orientation;
        return orientationMode == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Converts dp to pixels with rounding: 30 dp at density 2.75 is 82.5, which becomes 83 px.
     */
    public final int dp(int value) {
        float densityScale = getResources().getDisplayMetrics().density;
        return Math.round(value * densityScale);
    }

    /**
     * Handles a URL opened in a secondary WebView. Empty and about:blank targets return at once
     * and leave that view alive. An HTTPS target is posted to the main WebView through
     * NavigationRunnable, while anything else only shows a toast. In both of those cases the
     * secondary view is then stopped and destroyed.
     */
    public static void guardNavigation(GameActivity host, WebView view, String targetUrl) {
        if (targetUrl == null || targetUrl.isEmpty()) return;
        if (targetUrl.startsWith("about:blank#blocked") || targetUrl.equals("about:blank")) return;
        if (host.urlValidator.validateHttps(targetUrl) != null) {
            host.webView.post(new NavigationRunnable(host, 18, targetUrl));
        } else {
            Toast.makeText(host, "已阻擋非 HTTPS 跳轉", Toast.LENGTH_SHORT).show();
        }
        view.stopLoading();
        view.destroy();
    }

    /**
     * Does nothing once onDestroy has cleared webView. Otherwise it prefers the NativeBridge and
     * falls back to calling LandaVelNativeStats[key] only if the page defines it.
     */
    public final void sendStat(String key) {
        if (webView == null) return;
        if (messageRouter.sendCommand("stats", key)) return;
        String js = "window.LandaVelNativeStats&&window.LandaVelNativeStats."
                + key + "&&window.LandaVelNativeStats." + key + "()";
        webView.evaluateJavascript(js, null);
    }
}
