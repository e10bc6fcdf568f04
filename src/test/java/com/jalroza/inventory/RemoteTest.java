/*
 * Exercises remote assistance from the waiting-PC list to RemoteWebActivity, which shows the
 * customer PC's desktop in a WebView. Tests follow the started intent into that activity. They
 * drive its WebView client, JavaScript bridge, input field and touch pad while advancing the
 * paused main looper. Results are checked against what the server recorded for request 501.
 * Covered are password decryption, URL trust, keys, taps, focus reports, the P2P retry path to
 * relay, certificate checks and repeated IME commits.
 */
package com.jalroza.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class RemoteTest extends AppTestBase {
    /**
     * Set by openRemoteScreen so a test can take the remote activity through pause, stop and
     * destroy.
     */
    private ActivityController<RemoteWebActivity> remoteController;
    /**
     * The first WebView in the remote activity's views; page() reads its Robolectric shadow.
     */
    private WebView web;

    @Before
    public void platformHostnameVerifier() {
        // Android's own default verifier; the JVM host's default refuses every name.
        HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
    }

    /**
     * Depth-first walk that adds every view of the given type, the root included, in tree order,
     * so get(0) is the first match.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Runs main-looper tasks due within the given time; delayed sends, retries and timeouts fire
     * this way.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void openRemoteList() {
        loginAsAdmin();
        open("远程协助", "等待远程协助的客户电脑");
        waitForText("王记商行");
    }

    /**
     * Connects to the first listed PC and builds RemoteWebActivity from the intent the list
     * started. It then idles 200 ms before returning.
     */
    private RemoteWebActivity openRemoteScreen() {
        openRemoteList();
        click("连接");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        remoteController = Robolectric.buildActivity(RemoteWebActivity.class, intent).setup();
        RemoteWebActivity remote = remoteController.get();
        web = find(remote.getWindow().getDecorView(), WebView.class, new ArrayList<>()).get(0);
        advance(200);
        return remote;
    }

    private ShadowWebView page() {
        return shadowOf(web);
    }

    @Test
    public void waitingPcShowsItsDecryptedPasswordAndConnects() throws Exception {
        openRemoteList();
        JSONObject row = server.table("remoteRequests").getJSONObject(0);
        // The row holds a 43-character key id beside the encrypted secret that the list decrypts.
        assertEquals(43, row.getString("secretKeyId").length());
        views(Button.class, "查看临时密码").get(0).performClick();
        waitForText("临时密码：" + server.secret(501));
        click("连接");
        // The intent carries the row's browser URL, request id 501, the node id and a non-empty
        // bearer token.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemoteWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(row.getString("browserUrl"), intent.getStringExtra("remote_url"));
        assertEquals(501, intent.getLongExtra("request_id", 0));
        assertEquals("node-wang", intent.getStringExtra("remote_node_id"));
        assertFalse(intent.getStringExtra("bearer_token").isEmpty());
        // Ciphertext made for another key is refused with its message, not a padding failure.
        try {
            RemoteSecretCrypto.decrypt(1, "an-earlier-key", row.getString("encryptedSecret"));
            throw new AssertionError("decrypted for a stale key");
        } catch (IllegalStateException e) {
            assertEquals("手机远程安全密钥已经变化，请让客户电脑重新发送临时密码", e.getMessage());
        }
    }

    @Test
    public void untrustedRemoteUrlFinishes() {
        // A remote_url on a host other than the trusted remote.example makes the activity finish
        // during setup.
        RemoteWebActivity remote = Robolectric.buildActivity(RemoteWebActivity.class,
                new Intent().putExtra("remote_url", "https://remote.example.evil.test:18443/remote/desk")).setup().get();
        assertTrue(remote.isFinishing());
    }

    @Test
    public void inputReachesTheQueueThenThePageAndLeavingReleases() throws Exception {
        RemoteWebActivity remote = openRemoteScreen();
        // The node id is appended to the browser URL as a query parameter.
        assertEquals("https://remote.example:18443/remote/desk?node=node-wang", page().getLastLoadedUrl());
        RemoteInputEditText ime = find(remote.getWindow().getDecorView(), RemoteInputEditText.class, new ArrayList<>()).get(0);
        InputConnection connection = ime.onCreateInputConnection(new EditorInfo());
        // Three quick commits reach the server as one input with text abc once 300 ms pass, so
        // typed characters are batched.
        connection.commitText("a", 1);
        connection.commitText("b", 1);
        connection.commitText("c", 1);
        advance(300);
        waitFor(() -> server.inputs(501).size() == 1);
        assertEquals("abc", new JSONObject(server.inputs(501).get(0)).getString("text"));
        // The 按键 button opens a dialog of keys; its Esc button sends a key entry of ESC.
        find(remote.getWindow().getDecorView(), Button.class, new ArrayList<>()).stream()
                .filter(b -> b.getText().toString().equals("按键")).findFirst().get().performClick();
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Button.class, new ArrayList<>()).stream()
                .filter(b -> b.getText().toString().equals("Esc")).findFirst().get().performClick();
        waitFor(() -> server.inputs(501).size() == 2);
        assertEquals("ESC", new JSONObject(server.inputs(501).get(1)).getString("key"));
        // A tap on the remote picture is a left click.
        View pad = ((ViewGroup) web.getParent().getParent()).getChildAt(1);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pad.getWidth() / 2f, pad.getHeight() / 2f, 0));
        waitFor(() -> server.inputs(501).size() == 3);
        assertEquals("LEFT_CLICK", new JSONObject(server.inputs(501).get(2)).getString("mouse"));
        // The customer PC reports a focused number field: the keyboard comes up for it.
        server.setFocus(501, new JSONObject().put("success", true).put("inputFocused", true).put("kind", "number"));
        // Waits until the input field has focus and its input type includes the number class.
        waitFor(() -> ime.hasFocus() && (ime.getInputType() & android.text.InputType.TYPE_CLASS_NUMBER) != 0);
        // Once the page reports a drawn desktop, a typed character goes to the page instead.
        Object bridge = page().getJavascriptInterface("XinChuangRemoteInput");
        // The bridge method is called by reflection, as the page's JavaScript would call it.
        java.lang.reflect.Method connected = bridge.getClass().getMethod("desktopConnected");
        connected.setAccessible(true);
        connected.invoke(bridge);
        connection = ime.onCreateInputConnection(new EditorInfo());
        connection.commitText("x", 1);
        advance(300);
        // 120 is the code point of x, sent to the page as a key-down through evaluated JavaScript.
        assertTrue(page().getLastEvaluatedJavascript().contains("SendKeyUnicode(desktop.m.KeyAction.DOWN,120)"));
        // Destroying the activity makes the server record RELEASE for 501. The input count stays
        // at 3 because x went to the page.
        remoteController.pause().stop().destroy();
        waitFor(() -> server.actions().contains("501:RELEASE"));
        assertEquals(3, server.inputs(501).size());
    }

    @Test
    public void p2pTimeoutsLeadThroughThreeAttemptsToTheRelayDialog() {
        RemoteWebActivity remote = openRemoteScreen();
        WebViewClient client = page().getWebViewClient();
        TextView status = find(remote.getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .filter(t -> t.getText().toString().contains("客户电脑桌面")).findFirst().get();
        List<String> shown = new ArrayList<>();
        // Records every status text, since later texts overwrite the attempt numbers.
        status.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { shown.add(s.toString()); }
            @Override public void afterTextChanged(android.text.Editable s) { }
        });
        // Each attempt finishes the page, waits 30 seconds for the webRtcActive check and answers
        // it with failed. After attempts 1 and 2 the status shows the next number and a new URL
        // loads. After the third, the relay dialog appears.
        for (int attempt = 1; attempt <= 3; attempt++) {
            String url = page().getLastLoadedUrl();
            client.onPageFinished(web, url);
            advance(30_000);
            assertTrue(page().getLastEvaluatedJavascript().contains("webRtcActive"));
            page().getLastEvaluatedJavascriptCallback().onReceiveValue("\"failed\"");
            if (attempt < 3) {
                String next = "第" + (attempt + 1) + "/3次";
                waitFor(() -> shown.stream().anyMatch(text -> text.contains(next)));
                waitFor(() -> { advance(200); return !url.equals(page().getLastLoadedUrl()); });
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("P2P直连未打通", shadowOf(dialog).getTitle().toString());
        // Accepting reloads the page with relay=1, and the server records RECOVER for 501.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> { advance(200); return page().getLastLoadedUrl().endsWith("&relay=1"); });
        waitFor(() -> server.actions().contains("501:RECOVER"));
    }

    /**
     * Stores whether proceed or cancel was called; volatile so waitFor sees a write made on
     * another thread.
     */
    private static final class RecordingHandler extends SslErrorHandler {
        volatile String answer;
        @Override public void proceed() { answer = "proceed"; }
        @Override public void cancel() { answer = "cancel"; }
    }

    @Test
    public void sslErrorsAreCheckedAgainstThePinnedRoot() throws Exception {
        openRemoteScreen();
        WebViewClient client = page().getWebViewClient();
        // Loads the server certificate and its root from the keystore file to build the SSL
        // errors.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        RecordingHandler trusted = new RecordingHandler();
        // The server's own certificate on the trusted URL is accepted.
        client.onReceivedSslError(web, trusted, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate((X509Certificate) keys.getCertificate("server")), "https://remote.example:18443/remote/desk"));
        waitFor(() -> trusted.answer != null);
        assertEquals("proceed", trusted.answer);
        // The page's certificate must be the one the pinned handshake saw.
        RecordingHandler otherCertificate = new RecordingHandler();
        client.onReceivedSslError(web, otherCertificate, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate((X509Certificate) keys.getCertificate("root")), "https://remote.example:18443/remote/desk"));
        waitFor(() -> otherCertificate.answer != null);
        assertEquals("cancel", otherCertificate.answer);
        RecordingHandler other = new RecordingHandler();
        // Another host with no certificate is cancelled at once, with no wait.
        client.onReceivedSslError(web, other, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://remote.example:443/"));
        assertEquals("cancel", other.answer);
    }

    @Test
    public void aCommitRepeatingAFinishedCompositionIsDroppedOnce() {
        List<String> sent = new ArrayList<>();
        RemoteInputEditText ime = new RemoteInputEditText(activity);
        ime.setListener(new RemoteInputEditText.Listener() {
            @Override public void onCommittedText(String text) { sent.add(text); }
            @Override public void onSpecialKey(String key) { sent.add("[" + key + "]"); }
        });
        InputConnection connection = ime.onCreateInputConnection(new EditorInfo());
        // Per the expected list: the deletion inside the composition sends nothing, and finishing
        // sends 你好. The first identical commit is dropped and the second goes through. The later
        // deletion becomes a backspace.
        connection.setComposingText("你好", 1);
        connection.deleteSurroundingText(1, 0);
        connection.finishComposingText();
        connection.commitText("你好", 1);
        connection.commitText("你好", 1);
        connection.deleteSurroundingText(1, 0);
        assertEquals(List.of("你好", "你好", "[BACKSPACE]"), sent);
    }
}
