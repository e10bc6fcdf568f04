/*
 * Shows a remote desktop web page in a WebView and lays native touch, mouse, keyboard, toolbar and
 * status views over it. onCreate checks the intent URL and builds the views, then
 * loadFreshRemoteSession clears cookies and loads the page. Scripts run after each page load drive
 * the page toward a live desktop, and the page reports back through RemoteBridge, which sets
 * desktopConnected and hides the status overlay. Input goes as page script while connected,
 * otherwise as HTTPS posts on two single-thread executors. Generation counters let newer timers
 * cancel older ones, and P2P is tried three times before relay is offered.
 */
package com.jalroza.inventory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/** 远程网页窗口：主动WebRTC桌面优先，原生光标，服务器远程隧道作为降级通道。 */
public final class RemoteWebActivity extends Activity {
    /**
     * Request code that onActivityResult matches to hand the picked files back to
     * pendingFileChooser.
     */
    private static final int FILE_CHOOSER_REQUEST = 7301;

    /**
     * Only https URLs on this host stay inside the WebView, and it is the only host the pinned TLS
     * check connects to.
     */
    private static final String TRUSTED_HOST = "remote.example";
    /**
     * Most server calls walk these bases in order and stop at the first success; the
     * capture-recovery call uses only the first entry.
     */
    private static final String[] API_BASES = {
        "https://remote.example:18443"
    };
    /**
     * Set to null in onDestroy, which is why so many methods check it before use.
     */
    private WebView web;
    /**
     * Session id from the intent, replaced by a positive id from a URL refresh; zero or less turns
     * off server input, capture recovery and ownership release.
     */
    private long requestId;
    /**
     * Never null after onCreate, because a missing extra becomes an empty string.
     */
    private String remoteNodeId = "";
    /**
     * An empty token makes requestFreshRemoteUrl only reload the current page, and makes
     * sendInputCommand refuse to send.
     */
    private String bearerToken = "";
    /**
     * Main-thread handler used by every background thread and bridge callback to touch views and
     * UI state.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set true only once all views exist and cleared first in onDestroy; background loops, delayed
     * tasks and script callbacks check it and stop when it is false.
     */
    private volatile boolean active;
    /**
     * Written from the bridge thread and read on the main and worker threads, so volatile; it
     * picks page-script input over server input and stops the start retries and timeouts.
     */
    private volatile boolean desktopConnected;
    /**
     * Focus state from the previous poll; the keyboard opens only when focus turns from false to
     * true, unless a tap is waiting.
     */
    private boolean lastRemoteInputFocused;
    /**
     * Number of polls in a row that found no focused remote field; a left click resets it to zero.
     */
    private int missingFocusCount;
    /**
     * Set by a left click so the next focused poll opens the keyboard even if focus did not
     * change, or so that three unfocused polls in a row close it.
     */
    private volatile boolean tapWaitingForRemoteFocus;
    /**
     * False means P2P mode. It is set only when the relay dialog is confirmed and cleared by the
     * reconnect button, and it picks both the status texts and what the 30 s timeout does.
     */
    private volatile boolean relayAllowed;
    /**
     * Keeps a second relay dialog from opening while one is showing.
     */
    private volatile boolean relayPromptShown;
    /**
     * Bumped on each fresh load, each timeout scheduled and each P2P success; pending timers and
     * script callbacks compare their captured value and give up if it has moved on.
     */
    private int p2pAttemptGeneration;
    private MousePadView mousePad;
    private FrameLayout mouseControlPanel;
    private Button mouseDragButton;
    private Button mouseModeButton;
    private ZoomPanFrameLayout zoomContainer;
    /**
     * A 2x2 px edit field that holds the soft keyboard's input connection, because
     * RemoteSafeWebView refuses to act as a text editor.
     */
    private RemoteInputEditText imeReceiver;
    /**
     * Full-screen cover that showRemoteStatus shows and only the bridge connection callbacks hide.
     */
    private FrameLayout statusOverlay;
    private TextView statusText;
    /**
     * Stops a second URL refresh from starting while one is in flight; it is cleared on the main
     * thread when the refresh ends.
     */
    private volatile boolean refreshingRemoteUrl;
    private volatile boolean mouseModeEnabled;
    /**
     * Together with lastRecoveryRequestAt, limits RECOVER requests to one at a time and at most
     * one per 90 s.
     */
    private volatile boolean recoveryRequestRunning;
    private long lastRecoveryRequestAt;
    /**
     * A single stored instance, so removeCallbacks can cancel a pending bounds refresh before
     * posting a new one.
     */
    private final Runnable refreshTouchBoundsRunnable = this::refreshRemoteTouchBounds;
    /**
     * Bumped on every disconnect and every connect report, so only the recovery timers of the
     * latest disconnect act.
     */
    private int desktopDisconnectGeneration;
    /**
     * Current P2P try, from 1 to 3; only the reconnect button resets it to 1.
     */
    private int p2pAttempt = 1;
    private boolean fileMode;
    /**
     * Makes the RELEASE request go out at most once per activity.
     */
    private volatile boolean ownershipReleased;
    /**
     * Each executor has one thread, so keyboard commands keep their order and mouse commands keep
     * theirs, and a slow mouse post does not hold up typing.
     */
    private final ExecutorService keyboardCommandExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService mouseCommandExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards pendingMouseDx, pendingMouseDy and mouseMoveScheduled, which the main thread writes
     * and the mouse executor drains.
     */
    private final Object mouseMoveLock = new Object();
    // -1 in pendingMouseDx marks no pending move, since 0,0 is a real position.
    private int pendingMouseDx = -1;
    private int pendingMouseDy;
    /**
     * True while a move-drain task is queued or running, so a burst of MOVE_ABS events queues one
     * task instead of one per event.
     */
    private boolean mouseMoveScheduled;
    /**
     * Typed text waiting to be sent as one batch; it is only touched on the main thread.
     */
    private final StringBuilder pendingNativeText = new StringBuilder();
    private final Runnable nativeTextFlush = new Runnable() {
        @Override public void run() { flushNativeTextNow(); }
    };

    /**
     * The WebView's open file-chooser callback; it must be answered exactly once, with the picked
     * URIs or null.
     */
    private ValueCallback<Uri[]> pendingFileChooser;

    /**
     * Reads the intent, then builds the WebView, overlays and toolbar in z-order, with the status
     * overlay added last so it covers the rest. active is set only after setContentView, then
     * focus polling and the first load start.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 键盘弹出时平移窗口，不调整远程画面尺寸。
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        Intent intent = getIntent();
        String url = intent.getStringExtra("remote_url");
        requestId = intent.getLongExtra("request_id", 0L);
        remoteNodeId = intent.getStringExtra("remote_node_id");
        if (remoteNodeId == null) remoteNodeId = "";
        bearerToken = intent.getStringExtra("bearer_token");
        if (bearerToken == null) bearerToken = "";
        // An untrusted or missing URL ends the activity before any view or thread exists, so
        // onDestroy finds web and imeReceiver null and skips them.
        if (!isTrustedRemoteUrl(url)) { finish(); return; }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // This WebView never opens an input connection, so the soft keyboard can only attach to
        // imeReceiver.
        web = new RemoteSafeWebView(this);
        web.setBackgroundColor(Color.BLACK);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSupportZoom(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUserAgentString(s.getUserAgentString() + " XinChuangRemoteWeb/1.0");
        // Gives page scripts a window object whose methods report desktop and P2P connection and
        // disconnection back to this activity.
        web.addJavascriptInterface(new RemoteBridge(), "XinChuangRemoteInput");

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view,
                ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A second chooser request answers the earlier callback with null first, so no
                // callback is left without an answer.
                if (pendingFileChooser != null) pendingFileChooser.onReceiveValue(null);
                pendingFileChooser = callback;
                try {
                    // Whatever intent the page's params build, it is turned into an open-document
                    // request for any type with multiple selection, so the page's accept filter is
                    // not used.
                    Intent chooser = params != null ? params.createIntent()
                        : new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    chooser.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    chooser.addCategory(Intent.CATEGORY_OPENABLE);
                    chooser.setType("*/*");
                    chooser.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
                    return true;
                } catch (Exception e) {
                    pendingFileChooser = null;
                    Toast.makeText(RemoteWebActivity.this,
                        "无法打开手机文件选择器", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Each real page start clears desktopConnected and shows a status that depends on the
            // mode; about:blank is ignored so clearing the page does not touch state.
            @Override public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                if (pageUrl == null || "about:blank".equalsIgnoreCase(pageUrl)) return;
                desktopConnected = false;
                showRemoteStatus(relayAllowed
                    ? "正在连接服务器中继线路……"
                    : "正在进行P2P直连，第" + p2pAttempt + "/3次……");
            }
            // Hooks are installed before the start retries are scheduled, because the retries call
            // the display selection function the hook defines. The 30 s timeout is armed only
            // while no desktop is reported.
            @Override public void onPageFinished(WebView view, String finishedUrl) {
                if (finishedUrl == null || "about:blank".equalsIgnoreCase(finishedUrl)) return;
                installRemoteInputHooks();
                installPrimaryDisplayHook();
                scheduleDirectDesktopStart();
                if (!desktopConnected) {
                    showRemoteStatus(relayAllowed
                        ? "中继线路已打开，正在连接客户电脑桌面……"
                        : "正在打通P2P直连，第" + p2pAttempt + "/3次……");
                    scheduleConnectionAttemptTimeout();
                }
            }
            // Only https on the trusted host loads in place; any other target goes to an external
            // app and is blocked here, and a null target is blocked too.
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
                Uri target = request == null ? null : request.getUrl();
                if (target != null && TRUSTED_HOST.equalsIgnoreCase(target.getHost())
                        && "https".equalsIgnoreCase(target.getScheme())) return false;
                if (target != null) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, target)); }
                    catch (Exception ignored) {}
                }
                return true;
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String nextUrl) {
                return !isTrustedRemoteUrl(nextUrl);
            }
            @Override public void onReceivedSslError(WebView view,
                SslErrorHandler handler, SslError error) {
                // SSL errors for any other URL are cancelled at once, with no pinned check.
                if (!isTrustedRemoteSslErrorTarget(error)) {
                    handler.cancel();
                    showRemoteStatus("远程HTTPS证书校验失败，已阻止不安全连接。\n错误代码："
                        + (error == null ? "未知" : error.getPrimaryError())
                        + "\n请返回后重试。");
                    return;
                }
                // 证书校验握手可能阻塞，不能放在 WebView 回调线程中执行。
                showRemoteStatus("正在核验新创远程HTTPS证书……");
                // The handler is held open until the background check finishes, and the answer is
                // applied on the main thread. Exactly one of proceed or cancel is always called.
                // The page's own certificate, DER-encoded as saveState keeps it, goes to the check.
                final Bundle shown = SslCertificate.saveState(error.getCertificate());
                // Without certificate bytes, presented is null and verifyPinnedRemoteTls returns
                // false, so the load is cancelled.
                final byte[] presented = shown == null ? null : shown.getByteArray("x509-certificate");
                // The second handshake blocks on network I/O, so it runs on its own thread.
                new Thread(() -> {
                    final boolean trusted = verifyPinnedRemoteTls(presented);
                    main.post(() -> {
                        // If the activity has closed by the time the check ends, the pending
                        // handler is cancelled.
                        if (!active) { handler.cancel(); return; }
                        if (trusted) handler.proceed();
                        else {
                            handler.cancel();
                            showRemoteStatus("远程HTTPS证书核验失败，已阻止不安全连接。\n"
                                + "请返回后重试。");
                        }
                    });
                }, "XinChuangRemoteTlsVerify").start();
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (request != null && request.isForMainFrame()) {
                    showRemoteStatus("远程页面加载失败。\n请检查网络后点“重新连接”。");
                }
            }
            // The deprecated callback has no request to inspect, so any error it reports shows the
            // failure status, not only main-frame errors.
            @SuppressWarnings("deprecation")
            @Override public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                showRemoteStatus("远程页面加载失败。\n请检查网络后点“重新连接”。");
            }
            // Only main-frame HTTP errors show a status; errors on subresources are left to the
            // page.
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                if (request != null && request.isForMainFrame()) {
                    showRemoteStatus("远程服务返回错误 " + errorResponse.getStatusCode()
                        + "。\n请稍后重新连接。");
                }
            }
        });

        // Hands a page download to DownloadManager with the same user agent and cookies, so the
        // request carries the WebView's session. The file name is guessed from the URL,
        // disposition and MIME type, and the file is saved under the public Downloads folder.
        web.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                String fileName = URLUtil.guessFileName(downloadUrl, contentDisposition, mimeType);
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
                req.setMimeType(mimeType);
                req.addRequestHeader("User-Agent", userAgent);
                String cookie = CookieManager.getInstance().getCookie(downloadUrl);
                if (cookie != null) req.addRequestHeader("Cookie", cookie);
                req.setTitle(fileName);
                req.setDescription("正在从客户电脑下载文件");
                req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                manager.enqueue(req);
                Toast.makeText(this, "已开始下载到手机“下载”目录",
                    Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "文件下载启动失败：" + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            }
        });

        // Two-finger wheel from the container goes through the normal mouse path as a WHEEL
        // command at coordinates 0,0.
        zoomContainer = new ZoomPanFrameLayout(this, delta -> sendMouseCommand("WHEEL", 0, 0, delta));
        zoomContainer.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(zoomContainer, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The pad works in unzoomed content coordinates; these callbacks turn them into the zoom
        // container's transforms. mapViewport* takes a screen touch to content and mapContent*
        // takes content back to the screen for drawing.
        mousePad = new MousePadView(this, new MousePadView.Listener() {
            @Override public void onMouse(String action, int x, int y, int wheel) {
                if ("LEFT_CLICK".equals(action)) {
                    // A left click arms the focus poll, so tapping a remote text field can bring
                    // up the keyboard.
                    tapWaitingForRemoteFocus = true;
                    missingFocusCount = 0;
                }
                sendMouseCommand(action, x, y, wheel);
            }
            @Override public boolean onViewportPan(float dx, float dy) {
                return zoomContainer != null && zoomContainer.panBy(dx, dy);
            }
            @Override public void onViewportScale(float factor, float focusX, float focusY) {
                if (zoomContainer != null) zoomContainer.scaleBy(factor, focusX, focusY);
            }
            @Override public float mapViewportX(float x) {
                return zoomContainer == null ? x : zoomContainer.toContentX(x);
            }
            @Override public float mapViewportY(float y) {
                return zoomContainer == null ? y : zoomContainer.toContentY(y);
            }
            @Override public float mapContentX(float x) {
                return zoomContainer == null ? x : zoomContainer.toViewportX(x);
            }
            @Override public float mapContentY(float y) {
                return zoomContainer == null ? y : zoomContainer.toViewportY(y);
            }
            @Override public float mapViewportDelta(float delta) {
                return zoomContainer == null ? delta : zoomContainer.toContentDelta(delta);
            }
            @Override public void onLongPressHint(boolean visible) {
                showLongPressHint(visible);
            }
        });
        mousePad.setVisibility(View.VISIBLE);
        mouseModeEnabled = false;
        mousePad.setRelativeMouseMode(false);
        root.addView(mousePad, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Only real size changes refresh the touch bounds, and the 120 ms debounce merges a run of
        // layout passes into one page query.
        mousePad.addOnLayoutChangeListener((v1, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                main.removeCallbacks(refreshTouchBoundsRunnable);
                main.postDelayed(refreshTouchBoundsRunnable, 120);
            }
        });
        // The hint shows at the top center while a direct-touch long press is held;
        // showLongPressHint keeps it hidden in mouse mode.
        longPressHint = new TextView(this);
        longPressHint.setText("已按住：移动可拖动，松开为右击");
        longPressHint.setTextColor(Color.WHITE);
        longPressHint.setTextSize(15);
        longPressHint.setGravity(Gravity.CENTER);
        longPressHint.setPadding(dp(14), dp(8), dp(14), dp(8));
        longPressHint.setBackgroundColor(Color.argb(225, 0, 137, 105));
        longPressHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hintParams.topMargin = dp(12);
        root.addView(longPressHint, hintParams);
        mouseModeButton = new Button(this);
        mouseModeButton.setText("鼠标");
        mouseModeButton.setTextSize(13);
        mouseModeButton.setAllCaps(false);
        mouseModeButton.setOnClickListener(v -> toggleMouseMode());
        mouseModeButton.setVisibility(View.VISIBLE);
        Button keys = new Button(this);
        keys.setText("键盘");
        keys.setTextSize(14);
        keys.setAllCaps(false);
        keys.setOnClickListener(v -> showKeyboard("text", false));
        Button specialKeys = new Button(this);
        specialKeys.setText("按键");
        specialKeys.setTextSize(13);
        specialKeys.setAllCaps(false);
        specialKeys.setOnClickListener(v -> showSpecialKeys());
        Button dragLock = new Button(this);
        dragLock.setText("拖动");
        dragLock.setTextSize(13);
        dragLock.setAllCaps(false);
        dragLock.setVisibility(View.GONE);
        // The drag-lock button is built hidden; when used, it toggles a held left button on the
        // pad and shows the new state in its label.
        dragLock.setOnClickListener(v -> dragLock.setText(mousePad.toggleDragLock() ? "放开" : "拖动"));
        Button help = new Button(this);
        help.setText("帮助");
        help.setTextSize(12);
        help.setAllCaps(false);
        help.setVisibility(View.VISIBLE);
        // 帮助按钮保留在工具条中。
        help.setOnClickListener(v -> showMouseHelp());
        Button resetZoom = new Button(this);
        resetZoom.setText("1:1");
        resetZoom.setTextSize(13);
        resetZoom.setAllCaps(false);
        resetZoom.setOnClickListener(v -> {
            if (zoomContainer != null) zoomContainer.resetZoom();
        });
        Button displayButton = new Button(this);
        displayButton.setText("屏幕");
        displayButton.setTextSize(13);
        displayButton.setAllCaps(false);
        displayButton.setOnClickListener(v -> cycleRemoteDisplay());
        Button filesButton = new Button(this);
        filesButton.setText("文件");
        filesButton.setTextSize(13);
        filesButton.setAllCaps(false);
        filesButton.setOnClickListener(v -> toggleRemoteFiles(filesButton));
        // Vertical tool strip centered on the right edge; dragging it can later re-dock it to any
        // edge and change its orientation.
        LinearLayout toolLayout = new LinearLayout(this);
        toolLayout.setOrientation(LinearLayout.VERTICAL);
        int tm = dp(3); toolLayout.setPadding(tm, tm, tm, tm);
        toolLayout.setBackgroundColor(Color.argb(190, 20, 45, 62));
        LinearLayout.LayoutParams toolBtn = new LinearLayout.LayoutParams(dp(58), dp(36));
        toolBtn.setMargins(0, 0, 0, dp(2));
        toolLayout.addView(mouseModeButton, toolBtn);
        toolLayout.addView(resetZoom, new LinearLayout.LayoutParams(dp(58), dp(36)));
        toolLayout.addView(displayButton, new LinearLayout.LayoutParams(dp(58), dp(36)));
        toolLayout.addView(filesButton, new LinearLayout.LayoutParams(dp(58), dp(36)));
        toolLayout.addView(dragLock, new LinearLayout.LayoutParams(dp(58), dp(36)));
        toolLayout.addView(keys, new LinearLayout.LayoutParams(dp(58), dp(36)));
        toolLayout.addView(specialKeys, new LinearLayout.LayoutParams(dp(58), dp(36)));
        toolLayout.addView(help, new LinearLayout.LayoutParams(dp(58), dp(36)));
        FrameLayout.LayoutParams toolParams = new FrameLayout.LayoutParams(dp(64),
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        toolParams.setMargins(0, 0, dp(4), 0);
        toolLayout.setElevation(dp(12));
        root.addView(toolLayout, toolParams);
        // The drag listener goes on the strip and on each button, so a drag that starts on a
        // button moves the strip while a short tap still clicks.
        enableEdgeDocking(root, toolLayout);

        // Mouse control panel with buttons placed at fixed dp positions inside a 194 by 154 dp
        // box; toggleMouseMode keeps it hidden.
        mouseControlPanel = new FrameLayout(this);
        mouseControlPanel.setVisibility(View.GONE);
        mouseControlPanel.setBackgroundColor(Color.argb(205, 45, 45, 48));
        addMouseControlButton(mouseControlPanel, "滚↑", 64, 4, 62, 42, v -> mousePad.performAtCursor("WHEEL", 120));
        addMouseControlButton(mouseControlPanel, "左键", 4, 50, 62, 54, v -> mousePad.performAtCursor("LEFT_CLICK", 0));
        addMouseControlButton(mouseControlPanel, "移动", 68, 50, 58, 54, v -> showMouseHelp());
        addMouseControlButton(mouseControlPanel, "右键", 128, 50, 62, 54, v -> mousePad.performAtCursor("RIGHT_CLICK", 0));
        addMouseControlButton(mouseControlPanel, "滚↓", 64, 108, 62, 42, v -> mousePad.performAtCursor("WHEEL", -120));
        // The lambda reads mouseDragButton only when clicked, after this assignment has stored the
        // returned button, so it can relabel itself.
        mouseDragButton = addMouseControlButton(mouseControlPanel, "拖动", 4, 108, 58, 42, v -> {
            boolean locked = mousePad.toggleDragLock();
            mouseDragButton.setText(locked ? "放开" : "拖动");
        });
        // Leaves mouse mode only while the pad is visible, by the same toggle the toolbar button
        // uses.
        addMouseControlButton(mouseControlPanel, "×", 142, 108, 48, 42, v -> {
            if (mousePad.getVisibility() == View.VISIBLE) toggleMouseMode();
        });
        FrameLayout.LayoutParams mousePanelParams = new FrameLayout.LayoutParams(dp(194), dp(154),
            Gravity.BOTTOM | Gravity.RIGHT);
        mousePanelParams.setMargins(0, 0, dp(70), dp(70));
        mouseControlPanel.setElevation(dp(15));
        root.addView(mouseControlPanel, mousePanelParams);

        // Committed text is batched before sending, and special keys flush that batch first, so
        // keys and text arrive in the order typed.
        imeReceiver = new RemoteInputEditText(this);
        imeReceiver.setListener(new RemoteInputEditText.Listener() {
            @Override public void onCommittedText(String text) { sendNativeText(text); }
            @Override public void onSpecialKey(String key) { sendNativeKey(key); }
        });
        // Two pixels in the bottom-right corner is enough for the field to take focus and an input
        // connection without covering the remote picture.
        FrameLayout.LayoutParams imeParams = new FrameLayout.LayoutParams(2, 2,
            Gravity.BOTTOM | Gravity.RIGHT);
        imeParams.setMargins(0, 0, 2, 2);
        root.addView(imeReceiver, imeParams);
        statusOverlay = new FrameLayout(this);
        statusOverlay.setBackgroundColor(Color.rgb(11, 27, 40));
        LinearLayout statusBox = new LinearLayout(this);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        statusBox.setGravity(Gravity.CENTER);
        statusBox.setPadding(dp(24), dp(24), dp(24), dp(24));
        ProgressBar progress = new ProgressBar(this);
        statusBox.addView(progress, new LinearLayout.LayoutParams(dp(52), dp(52)));
        statusText = new TextView(this);
        statusText.setTextColor(Color.WHITE); statusText.setTextSize(17);
        statusText.setGravity(Gravity.CENTER);
        statusText.setPadding(0, dp(18), 0, dp(18));
        statusBox.addView(statusText, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Button reconnect = new Button(this); reconnect.setText("重新连接");
        // Reconnect always goes back to P2P: relay is turned off, the try counter returns to 1 and
        // a new URL is asked for without relay.
        reconnect.setOnClickListener(v -> {
            desktopConnected = false;
            relayAllowed = false;
            relayPromptShown = false;
            p2pAttempt = 1;
            showRemoteStatus("正在进行P2P直连，第1/3次……");
            requestFreshRemoteUrl(false);
        });
        statusBox.addView(reconnect, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        Button back = new Button(this); back.setText("返回等待客户列表");
        back.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
        backParams.topMargin = dp(10); statusBox.addView(back, backParams);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        statusParams.leftMargin = dp(24); statusParams.rightMargin = dp(24);
        statusOverlay.addView(statusBox, statusParams);
        root.addView(statusOverlay, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The order matters: active must be true before polling and loading start, since both
        // loops and the cookie callback stop when it is false.
        setContentView(root);
        active = true;
        startFocusPolling();
        showRemoteStatus("正在准备客户电脑桌面……");
        loadFreshRemoteSession(url);
    }
    /**
     * Declared after onCreate but set there before any long press can show it.
     */
    private TextView longPressHint;

    /**
     * Posted so the pad and other callers can use it from any thread; in mouse mode the hint never
     * shows.
     */
    private void showLongPressHint(boolean visible) {
        main.post(() -> {
            if (longPressHint == null) return;
            longPressHint.setVisibility(visible && !mouseModeEnabled
                ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * A window flag makes the script a no-op on later runs for the same page, so repeated
     * page-finished events do not run it again.
     */
    private void installRemoteInputHooks() {
        if (web == null) return;
        // 不重写远程页面的 input 元素，只记录键盘为手动模式。
        String js = "(function(){if(window._xinchuanNativeInputHook)return;"
            + "window._xinchuanNativeInputHook=true;"
            + "window._xinchuanKeyboardMode='manual';"
            + "})();";
        web.evaluateJavascript(js, null);
    }

    /**
     * All nine retries are posted at once, from 250 ms to 26 s. Each checks active and
     * desktopConnected when it fires, so after a connection report the rest do nothing. Every page
     * finish posts another full set.
     */
    private void scheduleDirectDesktopStart() {
        // 按递增延迟反复尝试启动桌面，直到连接成功。
        int[] delays = new int[]{250, 900, 1800, 3200, 5200, 8000, 12000, 18000, 26000};
        for (int delay : delays) {
            main.postDelayed(() -> {
                if (active && !desktopConnected) forceDirectDesktopStart();
            }, delay);
        }
    }

    /**
     * Runs a page script that picks a node, opens its view and either reports a visible frame or
     * presses connect. The script's result is ignored; the only feedback comes through the bridge
     * calls it makes.
     */
    private void forceDirectDesktopStart() {
        if (web == null) return;
        // JSONObject.quote gives a quoted, escaped string literal, so the node id cannot end the
        // script's string early.
        String nodeId = remoteNodeId == null ? "" : remoteNodeId;
        String quoted = JSONObject.quote(nodeId);
        // Node choice goes: the wanted id, then the current node if the low bit of its conn is
        // set, then the only online node if exactly one exists. Otherwise the script returns
        // early. After 180 ms it samples a 7x5 grid of canvas pixels; s is r+g+b from 0 to 765.
        // Frames count when two points lie strictly between 24 and 735, or two exceed 24 with a
        // spread over 30. An all-black canvas gives lit 0 and all-white gives mid 0 and spread 0,
        // so neither is reported.
        String js = "(function(){try{var wanted=" + quoted + ";var target=null;"
            + "if(wanted&&typeof getNodeFromId==='function')target=getNodeFromId(wanted);"
            + "if(!target&&typeof currentNode!=='undefined'&&currentNode&&((currentNode.conn&1)!==0))target=currentNode;"
            + "if(!target&&typeof nodes!=='undefined'&&nodes){var online=[];for(var i=0;i<nodes.length;i++){if(nodes[i]&&((nodes[i].conn&1)!==0))online.push(nodes[i]);}if(online.length===1)target=online[0];}"
            + "if(!target)return 'waiting-node';"
            + "if((typeof currentNode==='undefined')||!currentNode||(currentNode._id!==target._id)){if(typeof gotoDevice!=='function')return 'waiting-page';gotoDevice(target._id,11);}"
            + "setTimeout(function(){try{"
            + "if(typeof currentNode==='undefined'||!currentNode||((currentNode.conn&1)===0))return;"
            + "if(typeof xxcurrentView!=='undefined'&&xxcurrentView!==11&&typeof go==='function'){go(11);}"
            + "if(typeof desktop!=='undefined'&&desktop&&desktop.State===3){"
            + "if(window.XinChuangSelectPrimaryDisplay)window.XinChuangSelectPrimaryDisplay();"
            + "if(typeof fullscreen!=='undefined'&&!fullscreen&&typeof deskToggleFull==='function')deskToggleFull({shiftKey:false});"
            // 抽样桌面画布像素，只有出现非单色画面时才回报连接成功。
            + "var canvas=document.getElementById('Desk');var hasFrame=false;try{"
            + "if(canvas&&canvas.width>300&&canvas.height>150){var ctx=canvas.getContext('2d'),w=canvas.width,h=canvas.height,lit=0,mid=0,minv=765,maxv=0;"
            + "for(var yy=1;yy<=5;yy++){for(var xx=1;xx<=7;xx++){var d=ctx.getImageData(Math.min(w-1,Math.floor(w*xx/8)),Math.min(h-1,Math.floor(h*yy/6)),1,1).data;var s=d[0]+d[1]+d[2];if(s>24)lit++;if(s>24&&s<735)mid++;if(s<minv)minv=s;if(s>maxv)maxv=s;}}"
            + "hasFrame=(mid>=2)||(lit>=2&&((maxv-minv)>30));}}catch(frameError){}"
            + "if(hasFrame&&window.XinChuangRemoteInput){"
            + "var p2p=(typeof webRtcDesktop!=='undefined'&&webRtcDesktop&&webRtcDesktop.webRtcActive===true);"
            + "if(p2p&&window.XinChuangRemoteInput.p2pConnected)window.XinChuangRemoteInput.p2pConnected();"
            + "else if(window.XinChuangRemoteInput.desktopConnected)window.XinChuangRemoteInput.desktopConnected();"
            + "}else if(window.XinChuangSelectPrimaryDisplay){window.XinChuangSelectPrimaryDisplay(true);}"
            + "return;}"
            // 桌面尚未连接时点页面上的“连接”按钮，找不到按钮再直接调用 connectDesktop。
            + "var connectButton=null,els=document.querySelectorAll('button,input');"
            + "for(var bi=0;bi<els.length;bi++){var label=((els[bi].innerText||els[bi].value||'')+'').replace(/\\s+/g,'').toLowerCase();if(label===String.fromCharCode(36830,25509)||label==='connect'){connectButton=els[bi];break;}}"
            + "if(connectButton&&!connectButton.disabled){connectButton.click();}"
            + "else if((typeof desktop==='undefined'||desktop===null||desktop.State===0)&&typeof connectDesktop==='function'){connectDesktop(null,1);}"
            + "setTimeout(function(){try{if(typeof fullscreen!=='undefined'&&!fullscreen&&typeof deskToggleFull==='function')deskToggleFull({shiftKey:false});}catch(ignore){}},650);"
            + "}catch(ignore){}},180);"
            + "return 'starting';}catch(e){return 'error:'+e.message;}})();";
        // The callback is null, so nothing here learns whether the start worked; the retries and
        // the timeout depend on bridge reports instead.
        web.evaluateJavascript(js, null);
    }

    /**
     * Defines a page function that selects a display while the page's desktop object is in State
     * 3. It collects display keys other than 65535 and sorts them. With one id it selects it and
     * marks selection done. With more than one, it shows each for 900 ms and scores a 9x7 pixel
     * grid as the sum of max channels plus 500 per sample whose r+g+b exceeds 36, then keeps the
     * top score. An all-black display scores 0; an all-white one scores 63*255+63*500=47565.
     */
    private void installPrimaryDisplayHook() {
        // bestScore starts at -1 and only a strictly higher score wins, so the first display is
        // the default and ties keep the lower id. A scanning flag blocks overlapping scans, and
        // the done flag blocks rescans unless force is passed.
        if (web == null) return;
        // 挂接远程页面的 displayinfo 回调；多显示器时逐个评分，选出有画面的屏幕。
        String js = "(function(){try{var m=window.desktop&&desktop.m;"
            + "window.XinChuangSelectPrimaryDisplay=function(force){try{var x=window.desktop&&desktop.m;"
            + "if(!x||x.State!==3)return false;"
            + "var ids=[];if(x.displays){for(var k in x.displays){if(parseInt(k)!==65535)ids.push(parseInt(k));}}"
            + "ids.sort(function(a,b){return a-b;});"
            + "if(ids.length===1){x.SetDisplay(ids[0]);x._xinchuanAutoDisplayDone=true;return true;}"
            + "if(ids.length>1){"
            + "if(x._xinchuanScanning)return true;"
            + "if(x._xinchuanAutoDisplayDone&&!force)return true;"
            + "x._xinchuanAutoDisplayDone=true;x._xinchuanScanning=true;"
            + "var canvas=document.getElementById('Desk'),at=0,best=ids[0],bestScore=-1;"
            + "function score(){try{if(!canvas||canvas.width<2||canvas.height<2)return 0;var ctx=canvas.getContext('2d'),sum=0,count=0;"
            + "for(var yy=1;yy<=7;yy++){for(var xx=1;xx<=9;xx++){var px=Math.min(canvas.width-1,Math.floor(canvas.width*xx/10));var py=Math.min(canvas.height-1,Math.floor(canvas.height*yy/8));var d=ctx.getImageData(px,py,1,1).data;sum+=Math.max(d[0],d[1],d[2]);if(d[0]+d[1]+d[2]>36)count++;}}"
            + "return sum+count*500;}catch(ignore){return 0;}}"
            + "function testNext(){if(at>=ids.length){x.SetDisplay(best);x._xinchuanScanning=false;return;}"
            + "var id=ids[at++];x.SetDisplay(id);setTimeout(function(){var s=score();if(s>bestScore){bestScore=s;best=id;}testNext();},900);}"
            + "testNext();return true;}"
            + "x.GetDisplayNumbers();return false;"
            + "}catch(ignore){return false;}};"
            + "if(!m||m.State!==3)return false;"
            + "if(!m._xinchuanDisplayHook){m._xinchuanDisplayHook=true;"
            + "var old=m.onDisplayinfo;"
            + "m.onDisplayinfo=function(sender,displays,selected){try{if(old)old(sender,displays,selected);}catch(ignore){}"
            + "if(!sender._xinchuanAutoDisplayDone)setTimeout(function(){window.XinChuangSelectPrimaryDisplay(false);},80);};"
            + "}"
            + "m.GetDisplayNumbers();"
            + "setTimeout(function(){window.XinChuangSelectPrimaryDisplay(false);},180);"
            + "return true;"
            + "}catch(e){return false;}})();";
        // Once per desktop object, the page's display-info handler is wrapped so that new display
        // info runs selection 80 ms later until it is marked done. The script also asks for
        // display numbers and runs selection after 180 ms.
        web.evaluateJavascript(js, null);
    }

    /**
     * Moves to the next display id in sorted order and wraps around; with ids [1,2,3] and 3
     * selected, at is 2 and next is 1. An unknown current id gives indexOf -1, which selects the
     * first id.
     */
    private void cycleRemoteDisplay() {
        if (web == null || !desktopConnected) {
            Toast.makeText(this, "远程画面尚未连接", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both auto-selection flags are set, so the display-info hook does not override the user's
        // pick.
        String js = "(function(){try{var m=window.desktop&&desktop.m;"
            + "if(!m||m.State!==3)return 'not-connected';"
            + "var ids=[];if(m.displays){for(var k in m.displays){if(parseInt(k)!==65535)ids.push(parseInt(k));}}"
            + "ids.sort(function(a,b){return a-b;});"
            + "if(ids.length===0){m.GetDisplayNumbers();return 'loading';}"
            + "var current=parseInt(m.selectedDisplay),at=ids.indexOf(current),next=ids[(at+1)%ids.length];"
            + "m._xinchuanAutoDisplayDone=true;m._xinchuanScanning=false;m.SetDisplay(next);"
            + "return 'display-'+next;}catch(e){return 'error';}})();";
        // evaluateJavascript returns the script result JSON-encoded, so a display pick arrives as
        // a quoted string that contains display-.
        web.evaluateJavascript(js, result -> Toast.makeText(this,
            result != null && result.contains("display-") ? "正在切换屏幕" : "正在读取屏幕列表",
            Toast.LENGTH_SHORT).show());
    }

    /**
     * Flips fileMode and the label first, then reverts both if the script does not return true,
     * for example when the page has no current node.
     */
    private void toggleRemoteFiles(Button button) {
        if (web == null) return;
        fileMode = !fileMode;
        button.setText(fileMode ? "桌面" : "文件");
        String desired = fileMode ? "13" : "11";
        String js = "(function(){try{if(!window.currentNode)return false;"
            + "gotoDevice(currentNode._id," + desired + ");"
            + (fileMode ? "setTimeout(function(){if(!window.files)connectFiles(null);},120);"
            : "setTimeout(function(){if(!window.desktop)connectDesktop(null,3);},120);")
            + "return true;}catch(e){return false;}})();";
        web.evaluateJavascript(js, r -> {
            if (!"true".equalsIgnoreCase(r)) {
                fileMode = !fileMode; button.setText(fileMode ? "桌面" : "文件");
                Toast.makeText(this, "文件通道尚未连接，请稍后重试", Toast.LENGTH_SHORT).show();
            } else if (fileMode) {
                Toast.makeText(this, "文件通道优先尝试P2P直连，可上传或下载",
                    Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any result for the chooser request answers the pending callback once and clears it; a cancel
     * or empty result delivers null.
     */
    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req == FILE_CHOOSER_REQUEST && pendingFileChooser != null) {
            Uri[] results = null;
            // A single pick may arrive only in getData, so that is the fallback when ClipData is
            // absent.
            if (result == RESULT_OK && data != null) {
                // 多选必须读取 ClipData；不能只读取 getData()，否则选多个文件时只会上传第一个。
                if (data.getClipData() != null) {
                    results = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            pendingFileChooser.onReceiveValue(results);
            pendingFileChooser = null;
            return;
        }
    }

    /**
     * Bumping p2pAttemptGeneration here cancels every timeout armed for the previous page. Loading
     * waits for the async cookie removal to finish and flush, then 180 ms more, and each step
     * checks active and web again.
     */
    private void loadFreshRemoteSession(String url) {
        // 每次加载远程页面前清除全部 Cookie，避免复用上一会话。
        if (web == null || !isTrustedRemoteUrl(url)) return;
        desktopConnected = false;
        p2pAttemptGeneration++;
        // Stops the current load first, so the old page gets no further callbacks while cookies
        // are being cleared.
        web.stopLoading();
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.removeAllCookies(ok -> main.post(() -> {
            cm.flush();
            if (web == null || !active) return;
            // 清除完成后延迟 180ms 再加载新的远程地址。
            main.postDelayed(() -> {
                if (web != null && active) web.loadUrl(url);
            }, 180);
        }));
    }

    /**
     * Asks for a new URL using the current relay choice.
     */
    private void requestFreshRemoteUrl() { requestFreshRemoteUrl(relayAllowed); }

    /**
     * Posts the session id, node id and optional relay flag to the login endpoint and loads the
     * browserUrl it returns. For requestId 42, node a b and relay allowed, the body is
     * requestId=42&nodeId=a+b&allowRelay=1.
     */
    private void requestFreshRemoteUrl(boolean allowRelay) {
        if (refreshingRemoteUrl) return;
        // Without a token no new session can be asked for, so the current page is only reloaded.
        if (bearerToken.length() == 0) { if (web != null) web.reload(); return; }
        refreshingRemoteUrl = true;
        new Thread(() -> {
            Exception last = null;
            for (String base : API_BASES) {
                if (!active) return;
                HttpURLConnection c = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    if (requestId > 0L) sb.append("requestId=").append(requestId);
                    if (remoteNodeId.length() > 0) {
                        if (sb.length() > 0) sb.append('&');
                        sb.append("nodeId=").append(URLEncoder.encode(remoteNodeId, "UTF-8"));
                    }
                    if (allowRelay) {
                        if (sb.length() > 0) sb.append('&');
                        sb.append("allowRelay=1");
                    }
                    byte[] data = sb.toString().getBytes("UTF-8");
                    c = (HttpURLConnection)new URL(base + "/jxc/remote/browser-login").openConnection();
                    c.setConnectTimeout(5000); c.setReadTimeout(10000);
                    c.setRequestMethod("POST"); c.setDoOutput(true);
                    c.setRequestProperty("Accept","application/json");
                    c.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                    c.setRequestProperty("Authorization", "Bearer " + bearerToken);
                    c.setFixedLengthStreamingMode(data.length);
                    try (OutputStream os = c.getOutputStream()) { os.write(data); }
                    int code = c.getResponseCode();
                    // Error responses still carry a JSON body, so the error stream is read to get
                    // the server's message.
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    JSONObject j = new JSONObject(readAll(in));
                    String nextUrl = j.optString("browserUrl", "");
                    // A non-2xx code, success false or a browserUrl that fails the trusted check
                    // all count as failure, and the server message becomes the error.
                    if (code < 200 || code >= 300 || !j.optBoolean("success")
                            || !isTrustedRemoteUrl(nextUrl)) {
                        throw new Exception(j.optString("message", "服务端没有返回新的远程地址"));
                    }
                    // Missing fields keep the current values, and the main-thread update further
                    // down only accepts a positive id and a non-empty node id.
                    final long newRequestId = j.optLong("requestId", requestId);
                    final String newNodeId = j.optString("nodeId", remoteNodeId);
                    // State changes happen on the main thread before the load, so later input uses
                    // the new session.
                    main.post(() -> {
                        refreshingRemoteUrl = false;
                        if (newRequestId > 0) requestId = newRequestId;
                        if (newNodeId != null && newNodeId.length() > 0) remoteNodeId = newNodeId;
                        loadFreshRemoteSession(nextUrl);
                    });
                    // The first good base ends the thread; the finally block still disconnects.
                    return;
                } catch (Exception e) { last = e; }
            finally { if (c != null) c.disconnect(); }
                if (!active) return;
            }
            // Reached only after every base failed; the last exception's message is shown on the
            // overlay.
            final String reason = last == null ? "无法连接远程地址服务" : last.getMessage();
            main.post(() -> {
                if (!active || isFinishing()) return;
                refreshingRemoteUrl = false;
                showRemoteStatus("重新获取远程地址失败：\n" + reason
                    + "\n\n请返回等待客户列表后重试。");
            });
        }, "XinChuangRemoteReconnect").start();
    }

    private void scheduleConnectionAttemptTimeout() {
        // Each call takes a new generation, so only the newest timer acts; older ones see a
        // mismatch and return. In P2P mode the timer asks the page for the P2P state, which either
        // restarts the desktop and re-arms or counts a failed attempt. In relay mode it stops after
        // one status message.
        final int generation = ++p2pAttemptGeneration;
        // 30 s after arming, a timer that is still current and unconnected first asks the
        // controlled side to recover capture, then acts by mode.
        main.postDelayed(() -> {
            if (!active || desktopConnected || generation != p2pAttemptGeneration) return;
            // 画面长时间未到达时，通知被控端恢复画面采集。
            requestControlledCaptureRecovery();
            if (relayAllowed) {
                showRemoteStatus("中继线路暂时没有收到客户电脑画面，请检查客户电脑是否在线后重试。");
                return;
            }
            checkP2PStateAfterTimeout(generation);
        }, 30_000);
    }

    /**
     * Runs on the main thread, so the check-then-set of the running flag cannot interleave. With a
     * call at time t, another at t+60 s is skipped and one at t+90 s goes out. Failures are
     * silent.
     */
    private void requestControlledCaptureRecovery() {
        long now = System.currentTimeMillis();
        if (requestId <= 0L || bearerToken.length() == 0 || recoveryRequestRunning
                || now - lastRecoveryRequestAt < 90_000L) return;
        recoveryRequestRunning = true; lastRecoveryRequestAt = now;
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                byte[] data = ("requestId=" + requestId + "&action=RECOVER").getBytes("UTF-8");
                c = (HttpURLConnection)new URL(API_BASES[0] + "/jxc/remote/request/action")
                    .openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(10000); c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                c.setRequestProperty("Authorization", "Bearer " + bearerToken);
                try (OutputStream os = c.getOutputStream()) { os.write(data); }
                // The status changes only when the server accepts the request.
                if (c.getResponseCode() >= 200 && c.getResponseCode() < 300) {
                    main.post(() -> showRemoteStatus("已经连到客户电脑但暂时没有画面，已通知被控端自动恢复画面采集……"));
                }
            } catch (Exception ignored) {
            } finally { if (c != null) c.disconnect(); recoveryRequestRunning = false; }
        }, "XinChuangCaptureRecovery").start();
    }

    /**
     * Asks the page whether its WebRTC desktop is active. If it is, the desktop is started again
     * and re-armed; otherwise the try counts as failed. A stale generation stops the callback.
     */
    private void checkP2PStateAfterTimeout(int generation) {
        if (web == null) return;
        String js = "(function(){try{var ok=(typeof webRtcDesktop!=='undefined'&&webRtcDesktop&&webRtcDesktop.webRtcActive===true);return ok?'p2p':'failed';}catch(e){return 'failed';}})();";
        web.evaluateJavascript(js, value -> {
            if (!active || desktopConnected || generation != p2pAttemptGeneration) return;
            if (value != null && value.contains("p2p")) {
                // P2P 已建立但画面仍未出现时，再次尝试启动桌面。
                forceDirectDesktopStart();
                // A second start after 1.2 s, then a new 30 s timeout with a new generation, as
                // long as nothing has connected in the meantime.
                main.postDelayed(() -> {
                    if (active && !desktopConnected && generation == p2pAttemptGeneration) {
                        forceDirectDesktopStart();
                        // 仍未连接时重新计时。
                        scheduleConnectionAttemptTimeout();
                    }
                }, 1200);
            } else {
                handleP2PAttemptFailed();
            }
        });
    }

    /**
     * Tries 1 and 2 move on to the next try with a fresh non-relay URL. After try 3 fails, one
     * dialog asks whether to use relay. Trace: a failure at try 1 sets it to 2, at 2 to 3, and at
     * 3 the dialog opens.
     */
    private void handleP2PAttemptFailed() {
        if (!active || desktopConnected || relayAllowed) return;
        if (p2pAttempt < 3) {
            p2pAttempt++;
            showRemoteStatus("P2P直连未打通，正在进行第" + p2pAttempt + "/3次尝试……");
            requestFreshRemoteUrl(false);
            return;
        }
        // The dialog is skipped while one is already showing or the activity is closing.
        if (relayPromptShown || isFinishing()) return;
        relayPromptShown = true;
        showRemoteStatus("P2P直连已连续尝试3次，未使用服务器中继。");
        new AlertDialog.Builder(this)
            .setTitle("P2P直连未打通")
            .setMessage("已连续尝试3次P2P直连，均未成功。\n\n是否改用服务器中继？中继会占用服务器流量。")
            .setNegativeButton("取消", (d, w) -> {
                relayPromptShown = false;
                showRemoteStatus("已取消中继，当前没有占用服务器转发流量。");
            })
            .setPositiveButton("使用中继", (d, w) -> {
                // Confirming relay switches the mode before the new URL is asked for, so the
                // status texts and timeout behaviour change with it.
                relayAllowed = true; relayPromptShown = false; desktopConnected = false;
                showRemoteStatus("已确认使用中继，正在连接……");
                requestFreshRemoteUrl(true);
            })
            .show();
    }

    /**
     * Called from the bridge thread. Both generations are bumped, so pending connection timeouts
     * and disconnect-recovery timers stop; the UI work is posted to the main thread.
     */
    private void markP2PConnected() {
        desktopConnected = true;
        desktopDisconnectGeneration++;
        p2pAttemptGeneration++;
        main.post(() -> {
            if (statusOverlay != null) statusOverlay.setVisibility(View.GONE);
            Toast.makeText(this, "P2P直连已建立", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Runs on the main thread. The 800 ms timer restarts the desktop and asks for capture
     * recovery. At 15 s the page is asked whether the node is still online, and the status either
     * says recovery is running or that the client is offline. Any later disconnect or connect
     * report cancels both timers through the generation.
     */
    private void handleDesktopDisconnected() {
        // 远程异常断开时不切换到客户等待列表，而是在当前远程浏览环境中自动恢复。
        desktopConnected = false;
        final int generation = ++desktopDisconnectGeneration;
        showRemoteStatus("远程画面暂时中断，正在自动重新连接……");
        main.postDelayed(() -> {
            if (active && !desktopConnected && generation == desktopDisconnectGeneration) {
                forceDirectDesktopStart();
                requestControlledCaptureRecovery();
            }
        }, 800);
        main.postDelayed(() -> {
            if (!active || desktopConnected || generation != desktopDisconnectGeneration
                    || web == null) return;
            // True only when the page has a current node whose conn value has its low bit set.
            String js = "(function(){try{var n=(typeof currentNode!=='undefined')?currentNode:null;return !!(n&&((n.conn&1)!==0));}catch(e){return false;}})()";
            web.evaluateJavascript(js, value -> {
                if (!active || desktopConnected || generation != desktopDisconnectGeneration) return;
                // The result comes back JSON-encoded, so a contains check for true is enough.
                boolean online = value != null && value.toLowerCase().contains("true");
                if (online) {
                    showRemoteStatus("客户电脑仍在线，画面通道正在自动恢复……");
                    forceDirectDesktopStart();
                } else {
                    showRemoteStatus("客户电脑当前确实离线；被控程序恢复在线后将自动重新连接。");
                }
            });
        }, 15_000);
    }

    /**
     * Needs https, the trusted host in any case and an explicit matching port. A URL that leaves
     * the port out has getPort -1 and is rejected, as is null or anything that fails to parse.
     */
    private static boolean isTrustedRemoteUrl(String value) {
        if (value == null) return false;
        try {
            Uri u = Uri.parse(value);
            return "https".equalsIgnoreCase(u.getScheme())
                && TRUSTED_HOST.equalsIgnoreCase(u.getHost())
                && u.getPort() == 18443;
        } catch (Exception e) { return false; }
    }

    /**
     * Applies the same scheme, host and port rule to the URL the SSL error belongs to.
     */
    private static boolean isTrustedRemoteSslErrorTarget(SslError error) {
        if (error == null) return false;
        try {
            Uri u = Uri.parse(error.getUrl());
            return "https".equalsIgnoreCase(u.getScheme())
                && TRUSTED_HOST.equalsIgnoreCase(u.getHost())
                && u.getPort() == 18443;
        } catch (Exception e) { return false; }
    }

    // 只信任内置的远程根证书重新握手，并校验主机名。
    private boolean verifyPinnedRemoteTls(byte[] presented) {
        // Builds a TLS context whose only trust anchor is the bundled root and opens a separate
        // handshake to TRUSTED_HOST:18443. The certificate the WebView was shown must be the one
        // this handshake receives. Any exception, including a bad resource, an expired anchor, a
        // timeout or an untrusted chain, returns false.
        try {
            // The trust anchor is read from a bundled raw resource each time the check runs.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate anchor;
            try (InputStream in = getResources().openRawResource(R.raw.xincheng_remote_root)) {
                anchor = (X509Certificate)factory.generateCertificate(in);
            }
            // Throws if the anchor is outside its validity period, which ends in the catch below
            // and returns false.
            anchor.checkValidity();
            // getBasicConstraints returns -1 for a certificate that is not a CA, and such an
            // anchor is refused.
            if (anchor.getBasicConstraints() < 0) return false;
            // A new empty key store holds only the bundled anchor, so the system trust store plays
            // no part in this handshake.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            trustStore.setCertificateEntry("xincheng-remote-root", anchor);
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustFactory.getTrustManagers(), null);
            try (SSLSocket socket = (SSLSocket)context.getSocketFactory()
                    .createSocket(TRUSTED_HOST, 18443)) {
                // The 8 s read timeout keeps a stalled handshake from blocking the check thread
                // indefinitely.
                socket.setSoTimeout(8000);
                socket.startHandshake();
                SSLSession session = socket.getSession();
                // Index 0 is the leaf certificate. Its DER bytes must match what the WebView was
                // shown byte for byte, and the session must also pass the default hostname check
                // for the trusted host.
                return presented != null
                    && Arrays.equals(presented, session.getPeerCertificates()[0].getEncoded())
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(TRUSTED_HOST, session);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Can be called from any thread because it posts. It always shows the overlay; only the bridge
     * connection callbacks hide it again.
     */
    private void showRemoteStatus(String message) {
        main.post(() -> {
            if (statusText != null)
                statusText.setText(message == null ? "" : message);
            if (statusOverlay != null) statusOverlay.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Reads the desk canvas rectangle and the viewport size in CSS pixels, so the pad can turn
     * them into its own pixels. Without the canvas, the pad keeps its computed letterbox bounds.
     */
    private void refreshRemoteTouchBounds() {
        if (!active || web == null || mousePad == null) return;
        // 原生触摸只允许作用于当前远程画面 canvas，排除网页下方所有控制区域。
        String js = "(function(){try{var c=document.getElementById('Desk');if(!c)return null;"
            + "var r=c.getBoundingClientRect();"
            + "return [r.left,r.top,r.right,r.bottom,Math.max(1,window.innerWidth||document.documentElement.clientWidth),Math.max(1,window.innerHeight||document.documentElement.clientHeight)];"
            + "}catch(e){return null;}})()";
        web.evaluateJavascript(js, value -> {
            try {
                if (value == null || "null".equals(value)) return;
                // 结果为 [left,top,right,bottom,视口宽,视口高] 的 JSON 数组。
                JSONArray a = new JSONArray(value);
                // Values go through as floats; for example a 412 CSS px viewport on a 1080 px pad
                // gives a scale of about 2.62, so a canvas left edge at 10 maps to about 26 px.
                mousePad.setActiveCanvasBounds((float)a.getDouble(0), (float)a.getDouble(1),
                    (float)a.getDouble(2), (float)a.getDouble(3),
                    a.length() > 4 ? (float)a.getDouble(4) : web.getWidth(),
                    a.length() > 5 ? (float)a.getDouble(5) : web.getHeight());
            } catch (Exception ignored) {}
        });
    }

    /**
     * Rounds to whole pixels; at density 2.75, dp(3) is 8.25 and becomes 8.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // 拖动超过阈值才移动工具条并吸附到边缘，短按仍执行按钮功能。
    @SuppressLint("ClickableViewAccessibility")
    private void enableEdgeDocking(FrameLayout root, LinearLayout panel) {
        // One-element arrays let the lambda keep the touch start, the strip start and the moved
        // flag from one event to the next.
        final float[] dxy = new float[2];
        final float[] start = new float[2];
        final boolean[] moved = new boolean[1];
        // It returns true for every action, so the button's own touch handling never runs; a tap
        // therefore needs the explicit performClick below.
        View.OnTouchListener drag = (view, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used because the listener sits on both the strip and its
                    // children, whose local coordinates differ.
                    dxy[0] = ev.getRawX(); dxy[1] = ev.getRawY(); start[0] = panel.getX();
                    start[1] = panel.getY(); moved[0] = false; panel.bringToFront();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getRawX() - dxy[0], dy = ev.getRawY() - dxy[1];
                    // Movement under 6 dp on both axes still counts as a tap.
                    if (!moved[0] && (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)))
                        moved[0] = true;
                    if (moved[0]) {
                        // While dragging, the strip is clamped inside the root on both axes.
                        panel.setX(Math.max(0, Math.min(root.getWidth() - panel.getWidth(), start[0] + dx)));
                        panel.setY(Math.max(0, Math.min(root.getHeight() - panel.getHeight(),
                            start[1] + dy)));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A drag ends in docking; a tap that ends in UP clicks the view that was
                    // touched, and a CANCEL without movement does nothing.
                    if (moved[0]) dockRemoteTools(root, panel);
                    else if (ev.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
                    return true;
                default:
                    return true;
            }
        };
        panel.setOnTouchListener(drag);
        // Every button gets the same listener, so a drag can start on any of them.
        for (int i = 0; i < panel.getChildCount(); i++) {
            panel.getChildAt(i).setOnTouchListener(drag);
        }
    }

    /**
     * Docks the strip to the nearest edge of the root. vertical means a top or bottom edge, where
     * the strip lies horizontally.
     */
    private void dockRemoteTools(FrameLayout root, LinearLayout panel) {
        float cx = panel.getX() + panel.getWidth() / 2f;
        float cy = panel.getY() + panel.getHeight() / 2f;
        float right = root.getWidth() - cx;
        float bottom = root.getHeight() - cy;
        // Example: in a 1080x2000 root with the center at (1000,1000), right is 80 and bottom is
        // 1000. The top/bottom distance of 1000 is not below the side distance of 80, so it docks
        // to a side; cx is not at most right, so it goes to the right edge.
        boolean vertical = Math.min(cy, bottom) < Math.min(cx, right);
        boolean start = vertical ? cy <= bottom : cx <= right;
        // Orientation, background and child margins all change with the edge; each child's params
        // are rebuilt at the same 58 by 36 dp size.
        panel.setOrientation(vertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        panel.setBackgroundColor(vertical
            ? Color.argb(230, 190, 28, 38) : Color.argb(205, 20, 45, 62));
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(58), dp(36));
            if (vertical) lp.setMargins(0, 0, dp(2), 0);
            else lp.setMargins(0, 0, 0, dp(2));
            child.setLayoutParams(lp);
        }
        // Gravity is cleared and the size set to wrap, so the position comes only from setX and
        // setY.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)panel.getLayoutParams();
        lp.gravity = Gravity.NO_GRAVITY;
        lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        panel.setLayoutParams(lp);
        // Posted so the strip has been measured with its new orientation before its width and
        // height are used.
        panel.post(() -> {
            float x = Math.max(dp(4), Math.min(root.getWidth() - panel.getWidth() - dp(4),
                panel.getX()));
            float y = Math.max(dp(4), Math.min(root.getHeight() - panel.getHeight() - dp(4),
                panel.getY()));
            // First clamped 4 dp inside the root, then pinned to the chosen edge along the docking
            // axis.
            if (vertical) y = start ? dp(4) : root.getHeight() - panel.getHeight() - dp(4);
            else x = start ? dp(4) : root.getWidth() - panel.getWidth() - dp(4);
            panel.setX(x);
            panel.setY(y);
        });
    }

    /**
     * Sets the field's input type and password flag, takes focus and restarts input so the IME
     * sees the new attributes. A second show request 100 ms later covers a first one made before
     * focus has settled.
     */
    private void showKeyboard(String kind, boolean password) {
        main.post(() -> {
            if (!active || imeReceiver == null) return;
            imeReceiver.beginInputSession(kind, password);
            imeReceiver.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.restartInput(imeReceiver);
                imm.showSoftInput(imeReceiver, InputMethodManager.SHOW_IMPLICIT);
                main.postDelayed(() -> imm.showSoftInput(imeReceiver,
                    InputMethodManager.SHOW_IMPLICIT), 100);
            }
        });
    }

    /**
     * Hides the soft keyboard and gives focus back to the WebView, so imeReceiver no longer holds
     * it.
     */
    private void hideNativeKeyboard() {
        if (imeReceiver == null) return;
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(imeReceiver.getWindowToken(), 0);
        web.requestFocus();
    }

    /**
     * Each piece of text restarts a 280 ms timer. Typing a at 0 ms and b at 200 ms sends ab once,
     * at about 480 ms.
     */
    private void sendNativeText(String text) {
        if (text == null || text.length() == 0) return;
        main.post(() -> {
            pendingNativeText.append(text);
            main.removeCallbacks(nativeTextFlush);
            // 合并 280ms 内输入的文字后再一起发送。
            main.postDelayed(nativeTextFlush, 280);
        });
    }

    /**
     * The buffer is cleared before sending, so text typed during the send starts a new batch.
     */
    private void flushNativeTextNow() {
        if (pendingNativeText.length() == 0) return;
        String value = pendingNativeText.toString();
        pendingNativeText.setLength(0);
        sendTextCommand(value);
    }

    /**
     * Only a single UTF-16 char goes through the page while connected; longer text, or a char that
     * needs a surrogate pair and so has length 2, goes to the server. If the page script returns
     * anything but true, the char is also sent through the server.
     */
    private void sendTextCommand(String text) {
        if (text == null || text.length() != 1 || !desktopConnected || web == null) {
            sendInputCommand(text, "");
            return;
        }
        char ch = text.charAt(0);
        main.post(() -> {
            // 单个字符按 Unicode 码点直接发送到远程页面。
            String js = "(function(){try{if(!window.desktop||!desktop.m||desktop.m.State!==3)return false;desktop.m.SendKeyUnicode(desktop.m.KeyAction.DOWN,"
                + (int)ch + ");desktop.m.SendKeyUnicode(desktop.m.KeyAction.UP,"
                + (int)ch + ");return true;}catch(e){return false;}})()";
            web.evaluateJavascript(js, r -> {
                if (!"true".equals(r)) sendInputCommand(text, "");
            });
        });
    }

    private void sendInputCommand(String text, String key) {
        sendInputCommand(text, key, "", 0, 0, 0);
    }

    /**
     * Picks the path on each call, so commands switch to the server queue as soon as
     * desktopConnected is cleared.
     */
    private void sendMouseCommand(String action, int dx, int dy, int wheel) {
        // 远程画面已连接时直接经网页发送鼠标事件，否则走服务端输入队列。
        if (desktopConnected && web != null) sendRealtimeMouseCommand(action, dx, dy, wheel);
        else sendQueuedMouseCommand(action, dx, dy, wheel);
    }

    /**
     * Maps 0..65535 onto the canvas rectangle in page coordinates. On a 1001 px wide canvas at
     * left 0, x=32768 gives about 500. Wheel 120 becomes wheelDelta 40 and detail -1, and an
     * unknown action makes the script return false with nothing sent.
     */
    private void sendRealtimeMouseCommand(String action, int x, int y, int wheel) {
        int cx = Math.max(0, Math.min(65535, x));
        int cy = Math.max(0, Math.min(65535, y));
        // Backslashes and single quotes are removed because the action is pasted inside a
        // single-quoted script literal.
        String safeAction = action == null ? "" : action.replace("\\", "").replace("'", "");
        main.post(() -> {
            if (!active || web == null) return;
            String js = "(function(){try{var m=window.desktop&&desktop.m,c=document.getElementById('Desk');if(!m||!c||m.State!==3||!m.SendMouseMsg)return false;"
                + "var r=c.getBoundingClientRect(),px=window.scrollX+r.left+(" + cx + "/65535)*Math.max(1,r.width-1),py=window.scrollY+r.top+(" + cy + "/65535)*Math.max(1,r.height-1);"
                + "var e={pageX:px,pageY:py,clientX:px-window.scrollX,clientY:py-window.scrollY,which:1,button:0,buttons:0,wheelDelta:" + (wheel / 3) + ",detail:" + (-wheel / 120) + ",preventDefault:function(){},stopPropagation:function(){}};"
                + "var a='" + safeAction + "';"
                + "if(a==='MOVE'||a==='MOVE_ABS'){m.SendMouseMsg(m.KeyAction.NONE,e);}"
                + "else if(a==='LEFT_DOWN'){e.which=1;e.button=0;m.SendMouseMsg(m.KeyAction.DOWN,e);}"
                + "else if(a==='LEFT_UP'){e.which=1;e.button=0;m.SendMouseMsg(m.KeyAction.UP,e);}"
                + "else if(a==='LEFT_CLICK'){e.which=1;e.button=0;m.SendMouseMsg(m.KeyAction.DOWN,e);m.SendMouseMsg(m.KeyAction.UP,e);}"
                + "else if(a==='DOUBLE_CLICK'){e.which=1;e.button=0;m.SendMouseMsg(m.KeyAction.DOWN,e);m.SendMouseMsg(m.KeyAction.UP,e);setTimeout(function(){try{m.SendMouseMsg(m.KeyAction.DOWN,e);m.SendMouseMsg(m.KeyAction.UP,e);}catch(x){}},70);}"
                + "else if(a==='RIGHT_CLICK'){e.which=3;e.button=2;m.SendMouseMsg(m.KeyAction.DOWN,e);m.SendMouseMsg(m.KeyAction.UP,e);}"
                + "else if(a==='WHEEL'){m.SendMouseMsg(m.KeyAction.SCROLL,e);}else{return false;}return true;"
                + "}catch(ex){return false;}})()";
            // No fallback exists here: if the script returns false, the command is dropped.
            web.evaluateJavascript(js, null);
        });
    }

    /**
     * Absolute moves are merged; other actions go through sendInputCommand in submit order. When
     * three moves arrive while a post is running, only the last one is sent after it.
     */
    private void sendQueuedMouseCommand(String action, int dx, int dy, int wheel) {
        if ("MOVE_ABS".equals(action)) {
            synchronized (mouseMoveLock) {
                // 移动命令只保留最新坐标，一次只发一条；点击/滚轮等命令仍顺序发送。
                pendingMouseDx = Math.max(0, Math.min(65535, dx));
                pendingMouseDy = Math.max(0, Math.min(65535, dy));
                // A drain task is already pending and will pick up the new coordinates.
                if (mouseMoveScheduled) return;
                mouseMoveScheduled = true;
            }
            // Loops until no position is pending. Clicks queued on the same executor run only once
            // this loop finds nothing left.
            mouseCommandExecutor.execute(() -> {
                while (active) {
                    final int targetX;
                    final int targetY;
                    synchronized (mouseMoveLock) {
                        targetX = pendingMouseDx;
                        targetY = pendingMouseDy;
                        pendingMouseDx = -1;
                        // Reading the value and writing -1 under the same lock means a move that
                        // arrives later either starts a new round or finds this flag still set.
                        if (targetX < 0) {
                            mouseMoveScheduled = false;
                            return;
                        }
                    }
                    postMouseMoveImmediately(targetX, targetY);
                }
                // Reached only when active goes false while looping; the flag is reset so a later
                // move can schedule again.
                synchronized (mouseMoveLock) { mouseMoveScheduled = false; }
            });
            return;
        }
        sendInputCommand("", "", action, dx, dy, wheel);
    }

    /**
     * Posts one absolute move to each base in turn and stops at the first 2xx. The response body
     * is not read, and the short timeouts keep the drain loop moving.
     */
    private void postMouseMoveImmediately(int absoluteX, int absoluteY) {
        if (requestId <= 0L || bearerToken.length() == 0) return;
        for (String base : API_BASES) {
            if (!active) return;
            HttpURLConnection c = null;
            try {
                byte[] data = ("id=" + requestId + "&text=&key=&mouse=MOVE_ABS&dx="
                    + absoluteX + "&dy=" + absoluteY + "&wheel=0").getBytes("UTF-8");
                c = (HttpURLConnection)new URL(base + "/jxc/remote/request/input").openConnection();
                c.setConnectTimeout(2200);
                c.setReadTimeout(3000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                c.setRequestProperty("Authorization", "Bearer " + bearerToken);
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = c.getOutputStream()) { os.write(data); }
                int code = c.getResponseCode();
                // Any 2xx counts as done; errors and other codes fall through to the next base
                // without a message.
                if (code >= 200 && code < 300) return;
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        }
    }

    /**
     * Checks the session on the caller's thread and shows a toast if it is invalid; otherwise
     * posts on the mouse executor when a mouse action is given, or the keyboard executor
     * otherwise.
     */
    private void sendInputCommand(String text, String key, String mouse, int dx, int dy, int wheel) {
        if (requestId <= 0L || bearerToken.length() == 0) {
            Toast.makeText(this, "当前远程会话无效，请返回客户列表后重新进入",
                Toast.LENGTH_LONG).show();
            return;
        }
        // 带鼠标动作的命令走鼠标队列，其余走键盘队列。
        Executor executor = mouse != null && mouse.length() > 0
            ? mouseCommandExecutor : keyboardCommandExecutor;
        // Text, key and mouse are URL-encoded as UTF-8, so é is sent as %C3%A9 and a space as +.
        executor.execute(() -> {
            Exception last = null;
            for (String base : API_BASES) {
                if (!active) return;
                HttpURLConnection c = null;
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("id=").append(requestId)
                        .append("&text=").append(URLEncoder.encode(text == null ? "" : text, "UTF-8"))
                        .append("&key=").append(URLEncoder.encode(key == null ? "" : key, "UTF-8"))
                        .append("&mouse=").append(URLEncoder.encode(mouse == null ? "" : mouse, "UTF-8"))
                        .append("&dx=").append(dx)
                        .append("&dy=").append(dy)
                        .append("&wheel=").append(wheel);
                    byte[] data = sb.toString().getBytes("UTF-8");
                    c = (HttpURLConnection)new URL(base + "/jxc/remote/request/input").openConnection();
                    c.setConnectTimeout(3500); c.setReadTimeout(6000); c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("Accept", "application/json");
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    c.setRequestProperty("Authorization", "Bearer " + bearerToken);
                    c.setFixedLengthStreamingMode(data.length);
                    try (OutputStream os = c.getOutputStream()) { os.write(data); }
                    int code = c.getResponseCode();
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    JSONObject j = new JSONObject(readAll(in));
                    // Needs both a 2xx code and success true; anything else is turned into an
                    // exception carrying the server message.
                    if (code >= 200 && code < 300 && j.optBoolean("success")) return;
                    throw new Exception(j.optString("message", "远程输入发送失败"));
                } catch (Exception e) {
                    last = e;
                } finally { if (c != null) c.disconnect(); }
                if (!active) return;
            }
            // Shown only after every base failed; a null message gives the short toast.
            final String displayMessage = last != null && last.getMessage() != null
                ? last.getMessage() : "";
            main.post(() -> {
                if (!active || isFinishing()) return;
                Toast.makeText(this,
                    displayMessage.length() > 0
                        ? "远程输入发送失败，请保持远程画面打开后重试\n" + displayMessage
                        : "远程输入发送失败，请保持远程画面打开后重试",
                    Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Runs on the main thread so the pending-text flush and the key share one order: text typed
     * before the key is handed off first.
     */
    private void sendNativeKey(String key) {
        main.post(() -> {
            main.removeCallbacks(nativeTextFlush);
            // 特殊键前先写入之前输入的文字，保证顺序正确。
            flushNativeTextNow();
            sendRealtimeSpecialKey(key == null ? "" : key);
        });
    }

    /**
     * Names from the special-key list are upper-cased and sent as key-down and key-up codes;
     * combos hold the modifier around a tap, and WIN_D uses the extended actions. F1 to F12 are
     * not in the map, so the script returns false and they go through the server.
     */
    private void sendRealtimeSpecialKey(String key) {
        if (!desktopConnected || web == null) {
            sendInputCommand("", key);
            return;
        }
        // Quotes and backslashes are removed because the name is pasted inside a single-quoted
        // script literal.
        String safe = key.replace("\\", "").replace("'", "").toUpperCase();
        // 远程页面输入未就绪时返回 false，此时改走服务端输入。
        String js = "(function(){try{var m=window.desktop&&desktop.m;if(!m||m.State!==3||!m.SendKeyMsgKC)return false;"
            + "var a='" + safe + "',map={BACKSPACE:8,ENTER:13,TAB:9,ESC:27,DELETE:46,LEFT:37,UP:38,RIGHT:39,DOWN:40,HOME:36,END:35,PAGEUP:33,PAGEDOWN:34};"
            + "function tap(k){m.SendKeyMsgKC(m.KeyAction.DOWN,k);m.SendKeyMsgKC(m.KeyAction.UP,k);}"
            + "function combo(mod,k,ex){m.SendKeyMsgKC(ex?m.KeyAction.EXDOWN:m.KeyAction.DOWN,mod);tap(k);m.SendKeyMsgKC(ex?m.KeyAction.EXUP:m.KeyAction.UP,mod);}"
            + "if(map[a]){tap(map[a]);return true;}"
            + "if(a==='CTRL_C'){combo(17,67,false);return true;}"
            + "if(a==='CTRL_V'){combo(17,86,false);return true;}"
            + "if(a==='CTRL_X'){combo(17,88,false);return true;}"
            + "if(a==='CTRL_A'){combo(17,65,false);return true;}"
            + "if(a==='CTRL_Z'){combo(17,90,false);return true;}"
            + "if(a==='ALT_TAB'){combo(18,9,false);return true;}"
            + "if(a==='WIN_D'){combo(91,68,true);return true;}return false;"
            + "}catch(ex){return false;}})()";
        web.evaluateJavascript(js, result -> {
            if (!"true".equalsIgnoreCase(result)) sendInputCommand("", key);
        });
    }

    /**
     * Leaving mouse mode drops any pending move so the drain loop ends, and switchInputMode
     * releases a held button. The extra panel stays hidden in both modes.
     */
    private void toggleMouseMode() {
        if (mousePad == null) return;
        boolean next = !mouseModeEnabled;
        if (!next) {
            // Writing -1 under the lock makes the drain loop exit on its next read.
            synchronized (mouseMoveLock) {
                pendingMouseDx = -1;
                mouseMoveScheduled = false;
            }
        }
        mousePad.switchInputMode(next);
        mouseModeEnabled = next;
        mousePad.setVisibility(View.VISIBLE);
        mouseControlPanel.setVisibility(View.GONE);
        mouseModeButton.setText(next ? "触摸" : "鼠标");
        if (!next && mouseDragButton != null) mouseDragButton.setText("拖动");
        Toast.makeText(this, next
            ? "鼠标模式：移动箭头后可单击、双击、长按右键或拖动"
            : "已切换为直接触摸模式", Toast.LENGTH_LONG).show();
    }

    /**
     * Places a button at an absolute dp position inside a FrameLayout by margins and returns it,
     * so a caller can relabel it later.
     */
    private Button addMouseControlButton(FrameLayout panel, String text, int leftDp,
            int topDp, int widthDp, int heightDp, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(12); button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.argb(190, 95, 95, 100));
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(listener);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(widthDp), dp(heightDp));
        params.leftMargin = dp(leftDp); params.topMargin = dp(topDp);
        panel.addView(button, params);
        return button;
    }

    private void showMouseHelp() {
        new AlertDialog.Builder(this)
            .setTitle("远程触摸操作帮助")
            .setMessage("单击：鼠标左键单击\n\n快速点两下：鼠标左键双击\n\n按住1秒，手机震动后松开：鼠标右键\n\n按住1秒，震动后继续滑动：按住左键拖动\n\n画面放大后，单指立即滑动：移动放大的桌面位置\n\n画面未放大时，单指滑动：移动箭头和远端鼠标\n\n双指张开或合拢：放大、缩小\n\n双指同向上下滑动：鼠标滚轮\n\n只有远程画面范围内的触摸才会发送到电脑。")
            .setPositiveButton("知道了", null).show();
    }

    /**
     * Each pair is a label and the key name passed to sendNativeKey. The 32 keys fill 8 rows of 4
     * equal-width buttons.
     */
    private void showSpecialKeys() {
        String[][] keys = new String[][] {
            {"F1","F1"},{"F2","F2"},{"F3","F3"},{"F4","F4"},{"F5","F5"},{"F6","F6"},
            {"F7","F7"},{"F8","F8"},{"F9","F9"},{"F10","F10"},{"F11","F11"},{"F12","F12"},
            {"Esc","ESC"},{"Tab","TAB"},{"回车","ENTER"},{"退格","BACKSPACE"},
            {"Delete","DELETE"},{"←","LEFT"},{"↑","UP"},{"↓","DOWN"},{"→","RIGHT"},
            {"Home","HOME"},{"End","END"},{"PgUp","PAGEUP"},{"PgDn","PAGEDOWN"},
            {"复制","CTRL_C"},{"粘贴","CTRL_V"},{"剪切","CTRL_X"},{"全选","CTRL_A"},
            {"撤销","CTRL_Z"},{"切换窗口","ALT_TAB"},{"桌面","WIN_D"}
        };
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        int p = dp(10); panel.setPadding(p, dp(8), p, dp(8));
        for (int i = 0; i < keys.length; i += 4) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = i; j < Math.min(i + 4, keys.length); j++) {
                final String value = keys[j][1]; Button b = new Button(this);
                b.setText(keys[j][0]); b.setTextSize(12); b.setAllCaps(false);
                b.setOnClickListener(v -> sendNativeKey(value));
                row.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1));
            }
            panel.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        new AlertDialog.Builder(this).setTitle("远程完整键盘").setView(panel)
            .setNegativeButton("关闭", null).show();
    }

    /**
     * Polls the server focus state on its own thread while active: every 350 ms when a remote
     * field has focus and 220 ms when not, backing off 700 ms after an error. Each poll also moves
     * the drawn pointer to the reported remote position.
     */
    private void startFocusPolling() {
        new Thread(() -> {
            while (active) {
                try {
                    JSONObject j = requestFocusState();
                    boolean focused = j.optBoolean("inputFocused");
                    boolean password = j.optBoolean("password");
                    String kind = j.optString("kind", "text");
                    int cx = j.optInt("cursorX", 0), cy = j.optInt("cursorY", 0);
                    // Screen sizes are kept at 1 or more so the pointer maths never divides by
                    // zero.
                    int rw = Math.max(1, j.optInt("screenWidth", 1));
                    int rh = Math.max(1, j.optInt("screenHeight", 1));
                    main.post(() -> {
                        if (mousePad != null) mousePad.updateRemotePointer(cx, cy, rw, rh);
                    });
                    if (focused) {
                        missingFocusCount = 0;
                        // 远程输入框获得焦点时，按其键盘类型和密码状态拉起键盘。
                        if (!lastRemoteInputFocused || tapWaitingForRemoteFocus) showKeyboard(kind, password);
                        // A tap waits for at most one focused poll; after that, only a change from
                        // unfocused to focused opens the keyboard.
                        tapWaitingForRemoteFocus = false;
                    } else {
                        missingFocusCount++;
                        // Example: after a tap, polls false, false, false close the keyboard on
                        // the third miss and clear the wait.
                        if (tapWaitingForRemoteFocus && missingFocusCount >= 3) {
                            hideNativeKeyboard();
                            tapWaitingForRemoteFocus = false;
                        }
                        if (missingFocusCount >= 4) lastRemoteInputFocused = false;
                    }
                    lastRemoteInputFocused = focused;
                    Thread.sleep(focused ? 350 : 220);
                } catch (Exception e) {
                    // An interrupt during the back-off ends the poll thread.
                    try { Thread.sleep(700); } catch (InterruptedException x) { return; }
                }
            }
        }, "XinChuangRemoteFocus").start();
    }

    /**
     * GET with the session id in the query; returns the first base's JSON with a 2xx code and
     * success true, otherwise throws the last error.
     */
    private JSONObject requestFocusState() throws Exception {
        Exception last = null;
        for (String base : API_BASES) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection)new URL(base + "/jxc/remote/request/focus?id="
                    + requestId).openConnection();
                c.setConnectTimeout(2500); c.setReadTimeout(2500);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Authorization", "Bearer " + bearerToken);
                int code = c.getResponseCode();
                JSONObject j = new JSONObject(readAll(code >= 400 ? c.getErrorStream()
                    : c.getInputStream()));
                if (code >= 200 && code < 300 && j.optBoolean("success")) return j;
                throw new Exception(j.optString("message", "输入状态读取失败"));
            } catch (Exception e) { last = e; }
            finally { if (c != null) c.disconnect(); }
        }
        throw last != null ? last : new Exception("无法连接输入状态服务");
    }

    /**
     * A null stream gives an empty string, which JSONObject then rejects, so callers see a missing
     * body as an exception. Bytes are decoded only once all are read, so multi-byte UTF-8
     * characters are never split.
     */
    static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[4096]; int n;
            while ((n = input.read(b)) > 0) out.write(b, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Back always closes the activity, never navigating the WebView's history.
     */
    @Override public void onBackPressed() { finish(); }

    /**
     * Takes the id and token before starting the thread, so the request uses the session as it was
     * when the activity closed. The first base with a 2xx code stops it; failures are silent.
     */
    private void releaseRemoteOwnership() {
        if (ownershipReleased || requestId <= 0 || bearerToken.length() == 0) return;
        ownershipReleased = true;
        final long releaseId = requestId; final String token = bearerToken;
        new Thread(() -> {
            for (String base : API_BASES) {
                HttpURLConnection c = null;
                try {
                    byte[] data = ("requestId=" + releaseId + "&action=RELEASE")
                        .getBytes("UTF-8");
                    c = (HttpURLConnection)new URL(base + "/jxc/remote/request/action").openConnection();
                    c.setConnectTimeout(2500); c.setReadTimeout(3500); c.setRequestMethod("POST");
                    c.setDoOutput(true); c.setRequestProperty("Accept", "application/json");
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    c.setRequestProperty("Authorization", "Bearer " + token);
                    c.setFixedLengthStreamingMode(data.length);
                    try (OutputStream os = c.getOutputStream()) { os.write(data); }
                    int code = c.getResponseCode();
                    if (code >= 200 && code < 300) return;
                } catch (Exception ignored) {
                } finally { if (c != null) c.disconnect(); }
            }
        }, "remote-release").start();
    }

    /**
     * active goes false first, so loops, drain tasks and pending callbacks stop. Then ownership is
     * released and unsent text is dropped. The keyboard is hidden while web still exists, because
     * hideNativeKeyboard calls web.requestFocus; the WebView is destroyed last.
     */
    @Override protected void onDestroy() {
        active = false;
        releaseRemoteOwnership();
        main.removeCallbacks(nativeTextFlush);
        pendingNativeText.setLength(0);
        // shutdownNow interrupts running posts and discards queued commands.
        keyboardCommandExecutor.shutdownNow();
        mouseCommandExecutor.shutdownNow();
        // 退出远程界面时收起键盘。
        hideNativeKeyboard();
        if (web != null) {
            // The bridge is removed before destroy, so page scripts can no longer call into this
            // activity.
            web.removeJavascriptInterface("XinChuangRemoteInput");
            web.stopLoading(); web.destroy(); web = null;
        }
        zoomContainer = null;
        super.onDestroy();
    }

    /** 轻量远程画面视口：发送端计算的鼠标坐标始终指向原始画面，因此缩放后点击仍准确。 */
    @SuppressLint("ViewConstructor")
    private static final class ZoomPanFrameLayout extends FrameLayout {
        /**
         * Receives wheel steps of plus or minus 120 from two-finger vertical swipes.
         */
        interface GestureSink { void onWheel(int wheel); }

        private final ScaleGestureDetector scaleDetector;
        private final float touchSlop;
        private final GestureSink gestureSink;
        /**
         * scale stays between 1 and 4, and offsets are translations that applyTransform keeps
         * between width*(1-scale) and 0.
         */
        private float scale = 1.0f, offsetX, offsetY, scaleGestureStartSpan;
        private float lastCenterX, lastCenterY, lastFingerDistance;
        private long lastWheelAt;
        private float singleDownX, singleDownY, singleLastX, singleLastY;
        private long singleDownAt;
        private boolean multiTouchActive, haveLastCenter, scaleGestureActive, singlePanActive;

        ZoomPanFrameLayout(Context context, GestureSink sink) {
            super(context);
            gestureSink = sink;
            // Clipping keeps the scaled WebView inside this layout.
            setClipChildren(true);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Records the starting span; zooming starts only once the span ratio leaves a dead
                // zone, so two-finger scrolls do not zoom.
                @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                    multiTouchActive = true; scaleGestureActive = false;
                    // 记录基准跨距；只有实际形成张开/合拢意图后才开始缩放画面。
                    scaleGestureStartSpan = Math.max(1f, detector.getCurrentSpan());
                    return true;
                }
                // While onScale returns false, the detector keeps the last accepted span as its
                // reference, so the first accepted factor includes the whole change.
                @Override public boolean onScale(ScaleGestureDetector d) {
                    if (!scaleGestureActive) {
                        float span = d.getCurrentSpan();
                        float spanRatio = span / Math.max(1f, scaleGestureStartSpan);
                        // 未达到阈值前保持画面稳定，避免与双指滚动混淆。
                        if (spanRatio > 0.925f && spanRatio < 1.08f) return false;
                        // Example: a start span of 400 and a current span of 380 gives 0.95 and is
                        // ignored; 360 gives 0.9 and starts zooming.
                        scaleGestureActive = true;
                    }
                    float previous = scale;
                    // effective is the ratio actually applied after clamping, so hitting the 1x or
                    // 4x limit does not move the focus point.
                    scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
                    float effective = scale / previous;
                    float fx = d.getFocusX(), fy = d.getFocusY();
                    // Keeps the content under the focus fixed. Going from scale 1 to 2 at focus
                    // 100 with offset 0 gives offset -100, and content 100 is then shown at
                    // 100*2-100=100.
                    offsetX = fx - (fx - offsetX) * effective;
                    offsetY = fy - (fy - offsetY) * effective;
                    applyTransform(); return true;
                }

                @Override public void onScaleEnd(ScaleGestureDetector detector) {
                    scaleGestureStartSpan = 0f; scaleGestureActive = false;
                }
            });
        }

        /**
         * Never takes DOWN, so the WebView sees every gesture first. Any second pointer hands the
         * rest of the gesture to this layout, and so does a fast single-finger drag while zoomed.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event == null) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                multiTouchActive = false;
                haveLastCenter = false; lastFingerDistance = 0f; singlePanActive = false;
                singleDownX = singleLastX = event.getX();
                singleDownY = singleLastY = event.getY();
                singleDownAt = SystemClock.uptimeMillis();
                return false;
            }
            // multiTouchActive stays set until UP or CANCEL, so lifting one finger does not hand
            // the gesture back to the WebView.
            if (event.getPointerCount() >= 2 || multiTouchActive) {
                multiTouchActive = true;
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE && scale > 1.001f) {
                // 放大后只拦截按下 380ms 内就超过触摸阈值的快速滑动，用于平移画面。
                float dx = event.getX() - singleDownX;
                float dy = event.getY() - singleDownY;
                // Only drags that pass touch slop within 380 ms of DOWN are taken, so a slower
                // press-and-move still reaches the WebView.
                if (SystemClock.uptimeMillis() - singleDownAt < 380
                        && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    singlePanActive = true;
                    singleLastX = event.getX();
                    singleLastY = event.getY();
                    return true;
                }
            }
            return false;
        }

        /**
         * Every event feeds the scale detector first. After that, a single-finger pan moves the
         * offsets, and two fingers can send wheel steps.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event == null) return false;
            scaleDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            int count = event.getPointerCount();
            if (singlePanActive && count == 1) {
                if (action == MotionEvent.ACTION_MOVE) {
                    float x = event.getX(), y = event.getY();
                    offsetX += x - singleLastX; offsetY += y - singleLastY;
                    singleLastX = x; singleLastY = y; applyTransform();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    singlePanActive = false;
                }
                return true;
            }
            // The center and distance of the first two pointers are tracked between moves to tell
            // scrolling from pinching.
            if (count >= 2) {
                multiTouchActive = true;
                float centerX = 0f, centerY = 0f;
                for (int i = 0; i < count; i++) { centerX += event.getX(i); centerY += event.getY(i); }
                centerX /= count; centerY /= count;
                float dx = event.getX(0) - event.getX(1), dy = event.getY(0) - event.getY(1);
                float fingerDistance = (float)Math.sqrt(dx * dx + dy * dy);
                if (action == MotionEvent.ACTION_MOVE && haveLastCenter) {
                    float shiftY = centerY - lastCenterY;
                    // Relative change in finger distance. Wheel steps need under 8 percent change,
                    // a center shift of at least 6 px and 45 ms since the last step; moving down
                    // 10 px sends -120.
                    float distanceChange = lastFingerDistance > 1f
                        ? Math.abs(fingerDistance - lastFingerDistance) / lastFingerDistance : 0f;
                    long now = SystemClock.uptimeMillis();
                    // 双指同向上下滑动发送远端鼠标滚轮；张合仍只改变本地画面缩放。
                    if (!scaleGestureActive && distanceChange < 0.08f
                            && Math.abs(shiftY) >= 6f
                            && now - lastWheelAt >= 45) {
                        gestureSink.onWheel(shiftY > 0 ? -120 : 120);
                        lastWheelAt = now;
                    }
                }
                lastCenterX = centerX; lastCenterY = centerY;
                lastFingerDistance = fingerDistance; haveLastCenter = true;
            }
            // Lifting one finger clears the stored center, so the next two-finger move does not
            // jump.
            if (action == MotionEvent.ACTION_POINTER_UP) haveLastCenter = false;
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                multiTouchActive = false;
                haveLastCenter = false; lastFingerDistance = 0f; singlePanActive = false;
            }
            return true;
        }

        /**
         * Back to 1x with no offset, and the multi-touch state is cleared.
         */
        void resetZoom() {
            scale = 1f; offsetX = 0;
            offsetY = 0; multiTouchActive = false; haveLastCenter = false; applyTransform();
        }

        /**
         * Returns false when not zoomed, so the pad moves the remote cursor instead of panning.
         */
        boolean panBy(float dx, float dy) {
            if (scale <= 1.001f) return false;
            offsetX += dx; offsetY += dy;
            applyTransform();
            return true;
        }

        /**
         * Ignores NaN, infinite or non-positive factors, and changes smaller than 0.001 after
         * clamping.
         */
        void scaleBy(float factor, float focusX, float focusY) {
            if (Float.isNaN(factor) || Float.isInfinite(factor) || factor <= 0) return;
            float previous = scale;
            float next = Math.max(1f, Math.min(4f, previous * factor));
            if (Math.abs(next - previous) < 0.001f) return;
            float effective = next / previous;
            scale = next;
            offsetX = focusX - (focusX - offsetX) * effective;
            offsetY = focusY - (focusY - offsetY) * effective;
            applyTransform();
        }

        /**
         * The to* methods are inverse pairs. At scale 2 with offset -100, viewport 300 maps to
         * content 200, and content 200 maps back to 300.
         */
        float toContentX(float x) {
            return (x - offsetX) / Math.max(1f, scale);
        }

        float toContentY(float y) {
            return (y - offsetY) / Math.max(1f, scale);
        }

        float toViewportX(float x) {
            return x * scale + offsetX;
        }

        float toViewportY(float y) {
            return y * scale + offsetY;
        }

        /**
         * Scale is treated as at least 1, so a screen delta becomes a smaller content delta when
         * zoomed.
         */
        float toContentDelta(float delta) {
            return delta / Math.max(1f, scale);
        }

        /**
         * Clamps the offsets so no gap shows at any edge, then applies them. Width 1000 at scale 2
         * allows offsetX from -1000 to 0.
         */
        private void applyTransform() {
            if (getChildCount() == 0) return;
            View child = getChildAt(0);
            float width = getWidth(), height = getHeight();
            if (width > 0 && height > 0) {
                float minX = width - width * scale, minY = height - height * scale;
                offsetX = Math.max(minX, Math.min(0f, offsetX));
                offsetY = Math.max(minY, Math.min(0f, offsetY));
            }
            // A pivot of 0,0 makes the translation equal to the offset, which the to* conversions
            // depend on.
            child.setPivotX(0f); child.setPivotY(0f);
            child.setScaleX(scale); child.setScaleY(scale);
            child.setTranslationX(offsetX); child.setTranslationY(offsetY);
        }

        /**
         * A new size narrows the offset range, so the clamp is applied again.
         */
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            applyTransform();
        }
    }

    /**
     * WebView calls these methods on a background thread, so anything that touches views is posted
     * to the main thread.
     */
    private final class RemoteBridge {
        @JavascriptInterface public void requestKeyboard() {
            // 键盘由原生按钮或焦点轮询拉起，这里不做处理。
        }
        @JavascriptInterface public void hideKeyboard() {
            main.post(() -> hideNativeKeyboard());
        }
        /**
         * Sets the flag directly so input switches to the page path at once; the
         * disconnect-generation bump cancels pending recovery timers.
         */
        @JavascriptInterface public void desktopConnected() {
            desktopConnected = true;
            desktopDisconnectGeneration++;
            main.post(() -> {
                if (statusOverlay != null) statusOverlay.setVisibility(View.GONE);
                // 画面初始化后 canvas 尺寸可能再次变化，连接确认后刷新可点击区域。
                installPrimaryDisplayHook();
                // Bounds are read now and again 800 ms later, because the canvas can still resize
                // after the first frame.
                refreshRemoteTouchBounds();
                main.postDelayed(RemoteWebActivity.this::refreshRemoteTouchBounds, 800);
            });
        }

        @JavascriptInterface public void p2pConnected() { markP2PConnected(); }

        /**
         * Disconnect handling uses main-thread timers and state, so it is posted.
         */
        @JavascriptInterface public void desktopDisconnected() {
            main.post(() -> handleDesktopDisconnected());
        }
    }

    /**
     * Reports that it is not a text editor and returns no input connection, so the soft keyboard
     * can never attach to the page; text goes only through imeReceiver.
     */
    private static final class RemoteSafeWebView extends WebView {
        RemoteSafeWebView(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        @Override public boolean onCheckIsTextEditor() { return false; }
        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) { return null; }
    }

    /**
     * Transparent overlay that turns touches on the remote canvas into mouse commands in either
     * direct-touch or drawn-arrow mode. Cursor and bounds are kept in unzoomed content pixels and
     * converted through Listener.
     */
    private static final class MousePadView extends View {
        interface Listener {
            void onMouse(String action, int x, int y, int wheel);
            boolean onViewportPan(float dx, float dy);
            void onViewportScale(float factor, float focusX, float focusY);
            float mapViewportX(float x); float mapViewportY(float y);
            float mapContentX(float x); float mapContentY(float y); float mapViewportDelta(float delta);
            void onLongPressHint(boolean visible);
        }
        /**
         * true means the drawn arrow moves by finger deltas; false means the cursor jumps to the
         * finger.
         */
        private boolean relativeMouseMode;
        private final Listener listener; private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * lastX and lastY hold the touch point last acted on, not the last event, so skipped
         * events add up into the next delta.
         */
        private float lastX, lastY; private long lastMoveSentAt; private boolean moved, dragging, twoFinger;
        private long lastTapAt, downAt; private boolean longPressed, gestureAccepted, longPressCancelled, gestureDragging;
        /**
         * twoGestureMode is 0 while undecided, 1 for zoom and 2 for wheel, fixed until the gesture
         * ends.
         */
        private float downX, downY, twoLastY, twoLastDistance, twoStartDistance, twoStartY; private int twoGestureMode;
        /**
         * Scheduled 650 ms after an accepted DOWN; removed when the finger moves early, a second
         * finger lands or the gesture ends.
         */
        private final Runnable longPressArmed;
        private final Paint cursorFill = new Paint(Paint.ANTI_ALIAS_FLAG), cursorStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path cursorPath = new Path();
        /**
         * A cursor of -1 means it is not placed yet. The desktop bounds are the letterbox
         * rectangle fitted to the remote aspect ratio.
         */
        private float cursorX = -1, cursorY = -1; private float desktopLeft, desktopTop, desktopRight, desktopBottom;
        /**
         * Once the page reports canvas bounds, they replace the letterbox bounds in every hit test
         * and mapping.
         */
        private float activeLeft, activeTop, activeRight, activeBottom; private boolean haveActiveCanvasBounds;
        /**
         * A 16:9 guess until the focus poll reports the real remote size.
         */
        private int remoteScreenWidth = 16, remoteScreenHeight = 9;
        MousePadView(Context context, Listener listener) {
            super(context); this.listener = listener;
            longPressArmed = () -> {
                // Skipped if the finger already moved or a second finger landed.
                if (longPressCancelled || twoFinger) return;
                longPressed = true;
                // Haptic feedback fires in both modes; vibration and the hint only in direct mode.
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // 只在直接触摸模式下震动并显示长按提示。
                if (!relativeMouseMode) {
                    vibrateLongPress();
                    listener.onLongPressHint(true);
                }
            };
            setBackgroundColor(Color.TRANSPARENT);
            setClickable(true);
            cursorFill.setColor(Color.WHITE); cursorFill.setStyle(Paint.Style.FILL);
            // A 2 dp black outline around the white fill keeps the arrow visible on light and dark
            // screens.
            cursorStroke.setColor(Color.BLACK); cursorStroke.setStrokeWidth(
                getResources().getDisplayMetrics().density * 2.0f);
            cursorStroke.setStyle(Paint.Style.STROKE); cursorStroke.setStrokeJoin(Paint.Join.ROUND);
        }

        /** true 为鼠标箭头模式，false 为直接触摸模式。 */
        void setRelativeMouseMode(boolean enabled) { switchInputMode(enabled); }

        /** 在鼠标箭头模式和直接触摸模式之间切换，并结束进行中的手势。 */
        void switchInputMode(boolean enable) {
            // Cancels a pending long press, hides the hint and sends LEFT_UP if a button is held
            // by drag lock or a drag, so the remote side is not left with the button down.
            handler.removeCallbacks(longPressArmed);
            listener.onLongPressHint(false);
            if (gestureDragging || dragging) sendAtCursor("LEFT_UP", 0);
            gestureDragging = gestureAccepted = moved = dragging = false;
            twoFinger = longPressed = longPressCancelled = false; twoGestureMode = 0;
            twoStartDistance = 0f; downY = downX = lastY = lastX = 0f;
            relativeMouseMode = enable; invalidate();
        }

        /**
         * Alternates LEFT_DOWN and LEFT_UP at the cursor and returns the new state for the button
         * label.
         */
        boolean toggleDragLock() { dragging = !dragging; sendAtCursor(dragging ? "LEFT_DOWN" : "LEFT_UP", 0); return dragging; }
        void performAtCursor(String action, int wheel) { sendAtCursor(action, wheel); }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh); recalculateDesktopBounds(w, h);
        }

        /**
         * Fits the remote aspect ratio into the view. A 2000x1000 view with a 1920x1080 remote has
         * a wider view ratio, so drawnW is about 1777.8 and the left edge about 111.1.
         */
        private void recalculateDesktopBounds(int w, int h) {
            float imageRatio = Math.max(1, remoteScreenWidth) / (float)Math.max(1, remoteScreenHeight);
            float viewRatio = h > 0 ? w / (float)h : imageRatio;
            if (viewRatio > imageRatio) {
                float drawnW = h * imageRatio; desktopLeft = (w - drawnW) * 0.5f;
                desktopRight = desktopLeft + drawnW; desktopTop = 0; desktopBottom = h;
            } else {
                float drawnH = w / imageRatio; desktopLeft = 0; desktopRight = w;
                desktopTop = (h - drawnH) * 0.5f; desktopBottom = desktopTop + drawnH;
            }
            // An unplaced cursor starts at the center; a placed one is clamped into the new
            // bounds.
            if (cursorX < 0 || cursorY < 0) { cursorX = (desktopLeft + desktopRight) * .5f; cursorY = (desktopTop + desktopBottom) * .5f; }
            else { cursorX = Math.max(desktopLeft, Math.min(desktopRight - 1, cursorX));
                   cursorY = Math.max(desktopTop, Math.min(desktopBottom - 1, cursorY)); }
            // Until page bounds arrive, the active area follows the letterbox.
            if (!haveActiveCanvasBounds) {
                activeLeft = desktopLeft; activeTop = desktopTop;
                activeRight = desktopRight; activeBottom = desktopBottom;
            }
        }

        /** 使用远程网页上当前活动 canvas 的屏幕坐标作为可触摸区域。 */
        void setActiveCanvasBounds(float left, float top, float right, float bottom,
                float viewportWidth, float viewportHeight) {
            // Empty or inverted rectangles are ignored and the old bounds kept.
            if (right <= left || bottom <= top) return;
            // The scale turns page CSS pixels into this view's pixels.
            float scaleX = getWidth() / Math.max(1f, viewportWidth);
            float scaleY = getHeight() / Math.max(1f, viewportHeight);
            activeLeft = left * scaleX; activeTop = top * scaleY;
            activeRight = right * scaleX; activeBottom = bottom * scaleY;
            activeLeft = Math.max(0, Math.min(getWidth() - 1, activeLeft));
            activeTop = Math.max(0, Math.min(getHeight() - 1, activeTop));
            // Right and bottom stay at least 1 px past left and top, so later widths are never
            // zero.
            activeRight = Math.max(activeLeft + 1, Math.min(getWidth(), activeRight));
            activeBottom = Math.max(activeTop + 1, Math.min(getHeight(), activeBottom));
            haveActiveCanvasBounds = true;
        }

        /**
         * The touch is first mapped from the screen into content, because the active bounds are in
         * content coordinates.
         */
        private boolean isInsideRemoteCanvas(float screenX, float screenY) {
            float canvasX = listener.mapViewportX(screenX);
            float canvasY = listener.mapViewportY(screenY);
            return canvasX >= activeLeft && canvasX < activeRight
                && canvasY >= activeTop && canvasY < activeBottom;
        }

        /**
         * Called on every focus poll, so the drawn arrow jumps to the remote pointer even in mouse
         * mode.
         */
        void updateRemotePointer(int x, int y, int screenWidth, int screenHeight) {
            remoteScreenWidth = Math.max(1, screenWidth);
            remoteScreenHeight = Math.max(1, screenHeight);
            recalculateDesktopBounds(getWidth(), getHeight());
            // Normalises by size minus 1, so the last pixel maps to 1. x=959 on a 1920 px screen
            // gives about 0.4997; with bounds 100 to 1100, cursorX becomes about 599.2.
            float px = Math.max(0f, Math.min(1f, x / (float)Math.max(1, remoteScreenWidth - 1)));
            float py = Math.max(0f, Math.min(1f, y / (float)Math.max(1, remoteScreenHeight - 1)));
            float left = haveActiveCanvasBounds ? activeLeft : desktopLeft;
            float top = haveActiveCanvasBounds ? activeTop : desktopTop;
            float right = haveActiveCanvasBounds ? activeRight : desktopRight;
            float bottom = haveActiveCanvasBounds ? activeBottom : desktopBottom;
            cursorX = left + px * Math.max(1f, right - left - 1f);
            cursorY = top + py * Math.max(1f, bottom - top - 1f);
            invalidate();
        }

        /** 普通模式只用绝对坐标 MOVE_ABS，映射到远端 0..65535 坐标。 */
        private void sendAbsolutePosition() {
            sendAtCursor("MOVE_ABS", 0);
        }
        /**
         * The inverse of updateRemotePointer: the left edge maps to 0 and right-1 to 65535, and
         * the result is clamped before it goes to the listener.
         */
        private void sendAtCursor(String action, int wheel) {
            float left = haveActiveCanvasBounds ? activeLeft : desktopLeft;
            float top = haveActiveCanvasBounds ? activeTop : desktopTop;
            float right = haveActiveCanvasBounds ? activeRight : desktopRight;
            float bottom = haveActiveCanvasBounds ? activeBottom : desktopBottom;
            // With a 1000 px wide area, width is 999, so a cursor 999 px right of left gives
            // exactly 65535.
            float width = Math.max(1, right - left - 1f), height = Math.max(1, bottom - top - 1f);
            int sendX = Math.round((cursorX - left) * 65535f / width);
            int sendY = Math.round((cursorY - top) * 65535f / height);
            sendX = Math.max(0, Math.min(65535, sendX));
            sendY = Math.max(0, Math.min(65535, sendY));
            listener.onMouse(action, sendX, sendY, wheel);
        }

        /**
         * Draws only in mouse mode once the cursor is placed. The tip is moved to the screen
         * through the zoom, while the arrow size stays fixed in dp.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!relativeMouseMode || cursorX < 0 || cursorY < 0) return;
            float unit = getResources().getDisplayMetrics().density;
            float x = listener.mapContentX(cursorX), y = listener.mapContentY(cursorY);
            cursorPath.reset();
            // 紧凑箭头路径：尖端即远端鼠标点击点，其余线条只负责清晰显示方向。
            cursorPath.moveTo(x, y);
            cursorPath.lineTo(x, y + 25 * unit);
            cursorPath.lineTo(x + 7 * unit, y + 18 * unit);
            cursorPath.lineTo(x + 13 * unit, y + 31 * unit);
            cursorPath.lineTo(x + 19 * unit, y + 28 * unit);
            cursorPath.lineTo(x + 13 * unit, y + 16 * unit);
            cursorPath.lineTo(x + 24 * unit, y + 16 * unit);
            cursorPath.close();
            canvas.drawPath(cursorPath, cursorFill);
            canvas.drawPath(cursorPath, cursorStroke);
        }

        /**
         * Maps a screen touch into content and clamps it into the active area, so the cursor never
         * leaves the remote picture.
         */
        private void setCursorFromTouch(float x, float y) {
            float screenX = listener.mapViewportX(x), screenY = listener.mapViewportY(y);
            float left = haveActiveCanvasBounds ? activeLeft : desktopLeft;
            float top = haveActiveCanvasBounds ? activeTop : desktopTop;
            float right = haveActiveCanvasBounds ? activeRight : desktopRight;
            float bottom = haveActiveCanvasBounds ? activeBottom : desktopBottom;
            cursorX = Math.max(left, Math.min(right - 1, screenX));
            cursorY = Math.max(top, Math.min(bottom - 1, screenY));
        }

        /**
         * Finger deltas are divided by the zoom scale; at 2x, a 20 px drag moves the cursor 10
         * content pixels.
         */
        private void moveCursorBy(float dx, float dy) {
            float left = haveActiveCanvasBounds ? activeLeft : desktopLeft;
            float top = haveActiveCanvasBounds ? activeTop : desktopTop;
            float right = haveActiveCanvasBounds ? activeRight : desktopRight;
            float bottom = haveActiveCanvasBounds ? activeBottom : desktopBottom;
            dx = listener.mapViewportDelta(dx);
            dy = listener.mapViewportDelta(dy);
            cursorX = Math.max(left, Math.min(right - 1, cursorX + dx));
            cursorY = Math.max(top, Math.min(bottom - 1, cursorY + dy));
            invalidate();   // 每次移动都立即重绘箭头。
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override public boolean onTouchEvent(MotionEvent event) {
            int a = event.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                gestureAccepted = isInsideRemoteCanvas(event.getX(), event.getY());
                if (!gestureAccepted) return false;
                lastX = downX = event.getX(); lastY = downY = event.getY();
                if (!relativeMouseMode) setCursorFromTouch(downX, downY);
                downAt = System.currentTimeMillis(); longPressed = twoFinger = moved = false;
                longPressCancelled = gestureDragging = false;
                twoLastDistance = twoStartDistance = 0f; twoGestureMode = 0;
                // Long press means 650 ms of holding without moving past the tap threshold.
                handler.postDelayed(longPressArmed, 650);
                return true;
            }
            if (!gestureAccepted) return false;
            // Two fingers cancel the long press and pick a mode once: zoom when the distance has
            // changed 5 percent from the start, wheel when the center has moved 12 px. The mode
            // holds until the gesture ends.
            if (event.getPointerCount() >= 2) {
                handler.removeCallbacks(longPressArmed); // 双指平移/缩放必须取消右键计时。
                twoFinger = true;
                float x = (event.getX(0) + event.getX(1)) * .5f, y = (event.getY(0) + event.getY(1)) * .5f;
                float dx = event.getX(0) - event.getX(1), dy = event.getY(0) - event.getY(1);
                float distance = (float)Math.sqrt(dx * dx + dy * dy);
                if (a == MotionEvent.ACTION_POINTER_DOWN) {
                    twoLastY = y; twoLastDistance = distance;
                    twoStartY = y; twoStartDistance = distance; twoGestureMode = 0;
                }
                else if (a == MotionEvent.ACTION_MOVE) {
                    float panY = y - twoLastY;
                    float wheelScaleRatio = twoLastDistance > 1f ? distance / twoLastDistance : 1f;
                    float totalScaleRatio = twoStartDistance > 1f ? distance / twoStartDistance : 1f;
                    float totalShiftY = y - twoStartY;
                    if (twoGestureMode == 0) {
                        if (Math.abs(totalScaleRatio - 1f) >= 0.05f) twoGestureMode = 1;
                        else if (Math.abs(totalShiftY) >= 12f) twoGestureMode = 2;
                    }
                    // Zoom goes step by step, using the ratio to the last applied distance, and
                    // only for changes of at least 0.4 percent.
                    if (twoGestureMode == 1 && Math.abs(wheelScaleRatio - 1f) >= 0.004f) {
                        listener.onViewportScale(wheelScaleRatio, x, y);
                        // 本地视口缩放不应发送远端鼠标滚轮。
                        twoLastDistance = distance;
                        twoLastY = y;
                    }
                    else if (twoGestureMode == 2 && Math.abs(panY) >= 5f) {
                        // One wheel step per 5 px of center movement; moving the fingers down
                        // sends -120.
                        sendAtCursor("WHEEL", panY > 0 ? -120 : 120);
                        twoLastY = y;
                        twoLastDistance = distance;
                    }
                }
                return true;
            }
            // A tap allows 22 px of slack. After a long press, 2 px starts a drag with LEFT_DOWN.
            // Moving before 650 ms cancels the long press and makes the gesture a pan or cursor
            // move.
            if (a == MotionEvent.ACTION_MOVE) {
                float x = event.getX(), y = event.getY(), frameDx = x - lastX, frameDy = y - lastY;
                // 长按后超过 2px 即视为移动，否则需超过 22px。
                float bypassThreshold = longPressed ? 2f : 22f;
                if (Math.abs(x - downX) > bypassThreshold || Math.abs(y - downY) > bypassThreshold) {
                    moved = true;
                    // LEFT_DOWN is sent once, when the drag first starts.
                    if (longPressed && !gestureDragging) {
                        gestureDragging = true; listener.onLongPressHint(false); sendAtCursor("LEFT_DOWN", 0);
                    } else if (!longPressed && System.currentTimeMillis() - downAt < 650) {
                        // Only a move that starts within 650 ms can pan; a move after that time
                        // without a long press only suppresses the tap.
                        longPressCancelled = true; handler.removeCallbacks(longPressArmed);
                    }
                }
                long now = System.currentTimeMillis();
                // Acts at most every 35 ms; lastX and lastY move only when it acts, so the next
                // delta includes the skipped events.
                if ((Math.abs(frameDx) >= 1f || Math.abs(frameDy) >= 1f)
                        && now - lastMoveSentAt >= 35) {
                    if (relativeMouseMode) {
                        // 快速滑动时放大箭头的移动距离。
                        float scale = Math.max(Math.abs(frameDx), Math.abs(frameDy)) >= 12f
                            ? 1.45f : 1f;
                        // Frames of 12 px or more move the arrow 1.45 times as far.
                        moveCursorBy(frameDx * scale, frameDy * scale);
                        sendAbsolutePosition();
                    } else if (gestureDragging) {
                        // During a drag in direct mode, the cursor follows the finger.
                        setCursorFromTouch(x, y); sendAbsolutePosition();
                    } else if (longPressCancelled && !listener.onViewportPan(frameDx, frameDy)) {
                        // 画面未放大无法平移时，移动远端鼠标。
                        setCursorFromTouch(x, y); invalidate();
                        // Direct mode falls back to moving the remote cursor only when the view is
                        // not zoomed and so cannot pan.
                        sendAbsolutePosition();
                    }
                    // Any other motion still updates lastX and lastY, so a later pan does not
                    // jump.
                    lastMoveSentAt = now; lastX = x; lastY = y;
                }
                return true;
            }
            // The finger left behind keeps twoFinger set, so the final UP sends no click.
            if (a == MotionEvent.ACTION_POINTER_UP) return true;
            // UP and CANCEL both end a drag with LEFT_UP. A right click needs UP after a long
            // press, and a left click needs UP with no movement.
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(longPressArmed);
                listener.onLongPressHint(false);
                if (gestureDragging) {
                    if (!relativeMouseMode) setCursorFromTouch(event.getX(), event.getY());
                    sendAtCursor("LEFT_UP", 0);
                } else if (!twoFinger) {
                    // In direct mode the right click goes to where the finger first touched; in
                    // mouse mode it goes to the arrow tip.
                    if (longPressed && a == MotionEvent.ACTION_UP) {
                        // 右键发生在按下位置（鼠标模式下为当前箭头尖端）。
                        if (!relativeMouseMode) setCursorFromTouch(downX, downY);
                        sendAtCursor("RIGHT_CLICK", 0);
                    } else if (!moved && a == MotionEvent.ACTION_UP) {
                        long now = System.currentTimeMillis();
                        if (!relativeMouseMode) setCursorFromTouch(event.getX(), event.getY());
                        // A quick second tap sends a second LEFT_CLICK; the same tap also arms the
                        // focus poll for the keyboard.
                        sendAtCursor("LEFT_CLICK", 0);
                        lastTapAt = now;
                    }
                }
                // All gesture state is reset, so the next gesture has to pass the canvas check
                // again on DOWN.
                twoFinger = false; twoGestureMode = 0; twoStartDistance = 0f; longPressed = longPressCancelled = gestureDragging = false;
                gestureAccepted = false; return true;
            }
            return true;
        }

        /**
         * A 90 ms buzz. From API 26 it uses VibrationEffect, otherwise the older call, and any
         * exception is swallowed so the long press still counts.
         */
        private void vibrateLongPress() {
            try {
                Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator == null || !vibrator.hasVibrator()) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(
                    VibrationEffect.createOneShot(90, VibrationEffect.DEFAULT_AMPLITUDE));
                else vibrator.vibrate(90);
            } catch (Exception ignored) {}
        }
    }
}
