/*
 * Base for Robolectric UI tests of MainActivity. Before each test it installs the key store
 * provider, starts StubServer and builds the activity, and after each test it tears both down.
 * Helpers walk the view tree of the showing dialog, or else the activity, and keep only shown
 * views whose text or hint contains a fragment. The action helpers (click, pick, type) idle the
 * main looper after acting so that posted work runs, and waitFor and its variants poll until
 * server replies have updated the screen. login, stockOut and confirmDispatch chain these into
 * user flows.
 */
package com.jalroza.inventory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalroza.inventory.stub.StubKeyStoreProvider;
import com.jalroza.inventory.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the server stand-in and MainActivity for each test, with helpers that act as a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        StubKeyStoreProvider.install();
        server = StubServer.start();
        // setup() drives the activity through create, start and resume, so its views exist before
        // any helper looks for them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        // Teardown runs the lifecycle in reverse before the server stops.
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Runs the main looper until the condition holds, while replies arrive from the server. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling runs what has been posted to the main thread, such as handlers for server
            // replies; the 20 ms sleep gives other threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A last check after the 15 s deadline, so the assertion fails only if the condition still
        // does not hold.
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    protected void waitForText(String text) {
        waitFor(() -> !views(TextView.class, text).isEmpty());
    }

    /**
     * Number of toasts already consumed by waitForToast.
     */
    private int toastsSeen;

    /** Waits for a Toast shown since the last one waited for, holding part. */
    protected void waitForToast(String part) {
        // Only toasts shown after the last consumed one count, and only the latest one's text is
        // checked, so a repeated message must appear again to end the wait.
        waitFor(() -> ShadowToast.shownToastCount() > toastsSeen && ShadowToast.getTextOfLatestToast().contains(part));
        toastsSeen = ShadowToast.shownToastCount();
    }

    /** The showing dialog, else the activity's screen. */
    protected View root() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dismissed dialog is skipped, so lookups fall back to the activity.
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** Views of that type whose text or hint contains part, in screen order. */
    protected <T extends TextView> List<T> views(Class<T> type, String part) {
        List<T> found = new ArrayList<>();
        collect(root(), type, part, found);
        return found;
    }

    private static <T extends TextView> void collect(View view, Class<T> type, String part, List<T> found) {
        // isShown is false when this view or any ancestor is not visible, so hidden pages and gone
        // containers never match.
        if (type.isInstance(view) && view.isShown()) {
            TextView text = (TextView) view;
            // Matching the hint as well lets EditText fields be found by their prompt whether or
            // not they hold text.
            if (text.getText().toString().contains(part) || (text.getHint() != null && text.getHint().toString().contains(part))) found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            // Pre-order depth-first walk: a parent comes before its children, and siblings keep
            // their child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, part, found);
        }
    }

    protected List<View> views(Class<? extends View> type) {
        List<View> found = new ArrayList<>();
        collectAll(root(), type, found);
        return found;
    }

    private static void collectAll(View view, Class<? extends View> type, List<View> found) {
        if (type.isInstance(view) && view.isShown()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectAll(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    protected TextView view(String part) {
        List<TextView> found = views(TextView.class, part);
        assertTrue("no view showing " + part, !found.isEmpty());
        return found.get(0);
    }

    /** Clicks the button labelled label, or else the first one whose label contains it. */
    protected void click(String label) {
        List<Button> found = views(Button.class, label);
        assertTrue("no button " + label, !found.isEmpty());
        // An exact label wins over a partial one: click("出库") takes the button labelled exactly
        // that, even when a longer label containing it comes earlier in the tree.
        Button button = found.stream().filter(b -> b.getText().toString().equals(label)).findFirst().orElse(found.get(0));
        // Fails the test instead of clicking, so a disabled button shows up as a clear error.
        assertTrue("button disabled: " + label, button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the picker row showing part; nth picks among the pickers that show it. */
    protected void pick(String part, int nth) {
        List<TextView> rows = new ArrayList<>();
        for (TextView view : views(TextView.class, part)) {
            // Picker rows are recognised by the check-box glyph that PickerTextWatcher.render puts
            // first, so plain labels holding the same text are ignored.
            if (view.getText().toString().startsWith("☐") || view.getText().toString().startsWith("☑")) rows.add(view);
        }
        // A tap toggles the row, so picking the same row twice deselects it.
        rows.get(nth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field whose hint contains hintPart; nth picks among fields with that hint. */
    protected void type(String hintPart, String value) {
        type(hintPart, 0, value);
    }

    protected void type(String hintPart, int nth, String value) {
        // setText fires any attached TextWatcher, so a picker's search field re-renders its rows
        // here.
        views(EditText.class, hintPart).get(nth).setText(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void login(String username, String password) {
        type("账号", username);
        type("密码", password);
        click("登录");
    }

    protected void loginAsAdmin() {
        login("admin", "admin123");
        waitForText("你好，系统管理员");
    }

    /** Opens a menu entry and waits until its page shows. */
    protected void open(String menu, String shows) {
        click(menu);
        waitForText(shows);
    }

    protected void stockOut(String warehouse, String quantity, boolean confirm, String... products) {
        open("普通出库", "出库仓库");
        for (String product : products) pick(product, 0);
        pick(warehouse, 0);
        type("出库数量", quantity);
        type("单价", "100");
        // setChecked sets the box directly rather than through a click.
        views(CheckBox.class, "确认出库").get(0).setChecked(confirm);
        // There is no wait here; callers wait for the toast that reports the result.
        click("出库");
    }

    protected void confirmDispatch(String driver) {
        views(CheckBox.class, "出库单").get(0).setChecked(true);
        type("司机", driver);
        type("车牌", "沪A12345");
        click("派车");
        // Confirms the alert dialog that the dispatch button raises.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
