/*
 * Runs a single-activity client for an inventory, sales and CRM backend, with every page built in
 * code and never from layout files. Each page goes through page(), which replaces the whole
 * content view, records what the back key should do and bumps the screen counter. All server work
 * goes through call(), which posts JSON on a background thread and hands a successful reply back
 * to the main thread only if the user is still on the page that asked for it; load() chains two
 * such calls. Login fills the token, user id and name fields, which later requests, default form
 * values and the remote-support pages read. Most business pages collect input through pickers,
 * fields and checkboxes, check it, build a JSON body, post it, and then rebuild a list page or
 * return home.
 */
package com.jalroza.inventory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 进销存主界面：登录、菜单和各业务页面，页面都在代码中构建。 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MainActivity extends Activity {
    // Base address of the backend; call() appends each endpoint path such as /jxc/login to it.
    private static final String API = "https://remote.example:18443";
    // Permission keys in a fixed order: index i matches labels[i] in employeeDialog and the i-th
    // checkbox handed to permissions(), so the order must not change unless both of those change
    // with it.
    private static final String[] PERMISSIONS = {"admin", "sales", "warehouse", "finance", "hr", "purchase", "service", "report", "audit"};
    // Bound to the main looper, so the worker threads in call() and the remote-support code post
    // their results here, because views may only be touched on the main thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    // Empty until a login reply sets it; call() adds the Authorization header only when this is
    // non-empty, so the login request itself goes out without one.
    private String token = "";
    // Set from the login reply and passed to RemoteSecretCrypto as the owner of the phone key,
    // both when the key is prepared and when a secret is decrypted.
    private long userId;
    // Set at login; shown in the home greeting and used to prefill the operator field on the
    // stock-out page.
    private String userName = "";
    /** What the back key does on the current page; null leaves the app. */
    private Runnable back;
    /** Counts the pages shown, so a reply that arrives after the user has left its page is dropped. */
    private int screen;
    /** The customer whose follow-ups are open. */
    private JSONObject crmCustomer;

    /** A reply handler; it runs on the main thread only for a successful reply. */
    interface Reply {
        /**
         * May throw; call() catches any exception from here and shows it in a Toast, so a reply
         * missing a field required by getString or getLong does not crash the app.
         */
        void done(JSONObject reply) throws Exception;
    }

    // A new instance starts with an empty token, so each creation of the activity begins at the
    // login page.
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        showLogin();
    }

    // Pages built with a back handler rebuild the page they came from; the login and home pages
    // pass null, so there the system default applies and the activity is left.
    @Override public void onBackPressed() {
        if (back != null) back.run();
        else super.onBackPressed();
    }

    // ---- server calls ----

    /**
     * POSTs body as JSON off the main thread, with the Bearer token once logged in. A reply with
     * success true goes to reply on the main thread; any failure shows its message in a Toast.
     * busy, when given, is disabled while the call runs.
     */
    void call(String path, JSONObject body, View busy, Reply reply) {
        // Serialized now, on the caller's thread, so the worker sends a fixed snapshot even if the
        // caller later writes into body (for example an id put in after a save), and so the byte
        // count is known for fixed-length streaming.
        byte[] data = body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        String bearer = token;
        // Remembers which page made the request; if page() runs before the reply arrives, screen
        // has moved on and the success handler is skipped. For example, opening stock and pressing
        // back before the lists arrive leaves the home page in place.
        int at = screen;
        // Disables the trigger so the same request cannot be sent twice by repeated taps; both
        // posted branches below turn it back on.
        if (busy != null) busy.setEnabled(false);
        new Thread(() -> {
            String message;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(API + path).openConnection();
                // Connect timeout of 5 s and read timeout of 10 s; either one throws into the
                // catch below and is reported as a connection failure.
                c.setConnectTimeout(5000); c.setReadTimeout(10000);
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The token captured above is used, so a login that completes while this request
                // runs does not change the header of this one.
                if (bearer.length() > 0) c.setRequestProperty("Authorization", "Bearer " + bearer);
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = c.getOutputStream()) { os.write(data); }
                int code = c.getResponseCode();
                // For status 400 and above the body is read from the error stream; either body
                // must parse as JSON, otherwise the JSONException falls into the catch and is
                // shown as a connection failure rather than as the server's message.
                JSONObject j = new JSONObject(RemoteWebActivity.readAll(code >= 400 ? c.getErrorStream() : c.getInputStream()));
                // Success needs both a 2xx status and success true in the body; a 200 reply with
                // success false or no success field goes to the failure path with the server's
                // message.
                if (code >= 200 && code < 300 && j.optBoolean("success")) {
                    main.post(() -> {
                        if (busy != null) busy.setEnabled(true);
                        // The busy view is re-enabled before the page check, so the button comes
                        // back even when the reply is dropped as stale.
                        if (at != screen) return;
                        // An exception raised while handling the reply is shown to the user, but
                        // whatever views the handler had already added stay on screen.
                        try { reply.done(j); } catch (Exception e) { toast("处理服务器回复失败：" + e.getMessage()); }
                    });
                    // Returning here still runs the finally block, so the connection is
                    // disconnected on the success path too.
                    return;
                }
                // Uses the server's message when present, else a fallback with the status, such as
                // 请求失败（500）, or 请求失败（200） for a 2xx reply whose success flag is false.
                message = j.optString("message", "请求失败（" + code + "）");
            } catch (Exception e) {
                message = "无法连接服务器：" + e.getMessage();
            } finally {
                if (c != null) c.disconnect();
            }
            // An effectively final copy, because the lambda below cannot capture message, which is
            // assigned on more than one path.
            String shown = message;
            // Failures are shown whatever page is open, unlike successes, which are dropped when
            // the page has changed.
            main.post(() -> {
                if (busy != null) busy.setEnabled(true);
                toast(shown);
            });
        }, "jxc-call").start();
    }

    /** Loads the rows of two list endpoints, one after the other. */
    private void load(String first, String second, java.util.function.BiConsumer<JSONArray, JSONArray> then) {
        // The second request starts only after the first one succeeds; if either fails, then is
        // never called and only a Toast appears. Each array is null when its reply has no rows
        // field.
        call(first, new JSONObject(), null, a -> call(second, new JSONObject(), null, b -> then.accept(a.optJSONArray("rows"), b.optJSONArray("rows"))));
    }

    // Pairs alternate key and value, so put(o, "a", 1, "b", 2) sets two keys; an odd count throws
    // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. A
    // JSONException, for example from a NaN or infinite double, is rethrown unchecked so lambdas
    // need not declare it.
    static JSONObject put(JSONObject target, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) target.put((String) pairs[i], pairs[i + 1]);
            return target;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // A new object built from alternating key and value pairs, with the same rules as put().
    static JSONObject json(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    // ---- views ----

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Sets the back handler and bumps screen before anything is shown, which makes every reply
    // still pending for the previous page stale.
    private LinearLayout page(String title, Runnable onBack) {
        back = onBack;
        screen++;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(32, 32, 32, 32);
        scroll.addView(page);
        // The on-screen back button runs the same handler as the back key; pages without a handler
        // get no back button.
        if (onBack != null) button(page, "返回", v -> onBack.run());
        TextView heading = text(page, title);
        heading.setTextSize(22);
        heading.setTextColor(Color.rgb(21, 101, 192));
        // The ScrollView replaces whatever view was shown before, so the old page's views are
        // dropped unless a pending handler still holds them.
        setContentView(scroll);
        return page;
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(16);
        view.setTextColor(Color.rgb(33, 33, 33));
        view.setPadding(0, 8, 0, 8);
        parent.addView(view);
        return view;
    }

    /** A form field under a caption, so it stays named once it holds a value. */
    private EditText input(LinearLayout parent, String hint, String value) {
        TextView caption = text(parent, hint);
        caption.setTextSize(13);
        caption.setTextColor(Color.rgb(97, 97, 97));
        caption.setPadding(0, 12, 0, 0);
        return field(parent, hint, value);
    }

    // A bare single-line field whose hint doubles as its label; input() is the variant that adds a
    // caption above it.
    private EditText field(LinearLayout parent, String hint, String value) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setText(value);
        input.setSingleLine(true);
        parent.addView(input);
        return input;
    }

    private EditText number(LinearLayout parent, String hint, String value) {
        EditText input = input(parent, hint, value);
        // Decimal keypad without the signed flag, so the keyboard offers no minus sign; amount()
        // still parses whatever text the field holds.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return input;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        // Keeps labels as written instead of the default upper-casing of button text.
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    private CheckBox check(LinearLayout parent, String label, boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(checked);
        parent.addView(box);
        return box;
    }

    // Selects the option equal to current; with no match, for example an empty string or a status
    // the options lack, the first option stays selected, and with duplicate matches the last one
    // wins.
    private Spinner spinner(LinearLayout parent, String[] options, String current) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options));
        for (int i = 0; i < options.length; i++) if (options[i].equals(current)) spinner.setSelection(i);
        parent.addView(spinner);
        return spinner;
    }

    // A vertical container used for result rows that get cleared and refilled, and, once set to
    // horizontal, for rows of action buttons.
    private LinearLayout list(LinearLayout parent) {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        parent.addView(list);
        return list;
    }

    /**
     * Adds a picker over candidates: three filter fields, the count, a note while nothing is
     * picked, and the list. Picked rows collect in selected, the last one's id in ids[0]. Returns
     * its search field.
     */
    private EditText picker(LinearLayout parent, String title, JSONArray candidates, long[] ids, ArrayList selected) {
        text(parent, title).setTextColor(Color.rgb(21, 101, 192));
        EditText search = field(parent, "搜索名称", "");
        EditText filter = field(parent, "筛选规格", "");
        EditText keyword = field(parent, "编码关键字", "");
        TextView count = text(parent, "");
        // The note sits in its own container, which is handed to the watcher together with the
        // count view.
        LinearLayout empty = list(parent);
        text(empty, "尚未选择" + title).setTextColor(Color.rgb(198, 40, 40));
        ArrayList items = new ArrayList();
        // A null candidates array gives an empty list; entries that are not JSON objects are added
        // as null.
        for (int i = 0; candidates != null && i < candidates.length(); i++) items.add(candidates.optJSONObject(i));
        // One watcher listens to all three filter fields, so editing any of them goes to the same
        // object; it gets a fresh one-slot boolean array of its own, and list(parent) creates the
        // container for the rows.
        PickerTextWatcher watcher = new PickerTextWatcher(this, new boolean[1], ids, search, filter, keyword, list(parent), items, selected, count, empty);
        search.addTextChangedListener(watcher);
        filter.addTextChangedListener(watcher);
        keyword.addTextChangedListener(watcher);
        // Called once right away so the rows and count show before anything is typed.
        watcher.render();
        return search;
    }

    // Trims surrounding whitespace, so a field of only spaces counts as empty in the checks below.
    static String value(EditText input) {
        return input.getText().toString().trim();
    }

    // An empty or non-numeric field gives 0, for example "abc" gives 0 and " 12.5 " gives 12.5;
    // several callers therefore treat 0 as missing.
    static double amount(EditText input) {
        try {
            return Double.parseDouble(value(input));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Rounds to cents through Math.round on the value times 100; for example 12.3456 becomes
    // 1234.56, rounds to 1235, and yields 12.35.
    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    // Shifts the current time by add units of field and formats it with the US locale so digits
    // are always ASCII; for example (Calendar.MONTH, -1, "yyyy-MM") gives the previous month.
    static String date(int field, int add, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, add);
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }

    // ---- login and menu ----

    private void showLogin() {
        LinearLayout page = page(getString(R.string.app_name) + " 登录", null);
        EditText username = input(page, "账号", "");
        EditText password = input(page, "密码", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(page, "登录", v -> {
            // The username is trimmed but the password is sent exactly as typed, spaces included.
            if (value(username).isEmpty() || password.getText().length() == 0) {
                toast("请输入账号和密码");
                return;
            }
            // The login button is the busy view; if the reply lacks token or userId, getString or
            // getLong throws and call() shows the error while the login page stays.
            call("/jxc/login", json("username", value(username), "password", password.getText().toString()), v, r -> {
                token = r.getString("token");
                userId = r.getLong("userId");
                userName = r.optString("name");
                // Fields are set before showHome so the greeting and every later request use the
                // new session.
                showHome();
            });
        });
    }

    private void showHome() {
        // No back handler, so the back key on the home page leaves the app.
        LinearLayout page = page("你好，" + userName, null);
        button(page, "库存查询", v -> showStock());
        button(page, "普通出库", v -> showNormalStockOut());
        button(page, "派车", v -> showDispatchAssign());
        button(page, "商品规格", v -> showProducts());
        button(page, "客户管理", v -> showCustomers());
        button(page, "新建合同", v -> showContractCreate());
        button(page, "客户产品拜访", v -> showCustomerProductVisitCreate());
        button(page, "拜访查询", v -> showCustomerProductVisitSearch());
        button(page, "服务评价", v -> showServiceFeedbackCreate());
        button(page, "员工管理", v -> showEmployees());
        button(page, "提成录入", v -> showCommissionEntry());
        button(page, "远程协助", v -> showRemoteRequests());
    }

    // ---- stock ----

    void showStock() {
        // The page is built only after both lists arrive; if either request fails, the previous
        // page stays and a Toast explains why.
        load("/jxc/warehouse/list", "/jxc/product/list", (warehouses, products) -> {
            LinearLayout page = page("库存查询", this::showHome);
            // One-slot arrays that the pickers write the chosen id into; 0 means nothing is
            // picked.
            long[] warehouseIds = new long[1];
            long[] productIds = new long[1];
            // The selection lists passed here are not kept, so only the last picked id in each
            // slot is used by this page.
            picker(page, "仓库", warehouses, warehouseIds, new ArrayList());
            picker(page, "商品", products, productIds, new ArrayList());
            EditText keyword = input(page, "关键字", "");
            EditText quantity = number(page, "库存不超过（留空为不限）", "");
            Button button = button(page, "查询", null);
            TextView total = text(page, "");
            // The runnable is run once right away and again on each click of the query button.
            StockRunnable runnable = new StockRunnable(this, button, warehouseIds, keyword, productIds, quantity, list(page), total);
            button.setOnClickListener(v -> runnable.run());
            runnable.run();
        });
    }

    public void queryStock(Button button, long[] warehouseIds, EditText keywordInput, long[] productIds, EditText quantityInput, LinearLayout container, TextView totalView) {
        // Sends the picked ids, 0 when nothing was picked, the trimmed keyword and the quantity
        // limit through amount(); the query button is the busy view.
        call("/jxc/stock/query", json("warehouseId", warehouseIds[0], "productId", productIds[0], "keyword", value(keywordInput), "maxQuantity", amount(quantityInput)), button, r -> {
            // Old results are removed first so each query replaces the list instead of adding to
            // it.
            container.removeAllViews();
            JSONArray rows = r.optJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                text(container, row.optString("warehouseName") + "  " + row.optString("productName") + "  库存 " + row.optLong("quantity"));
            }
            // Shows the number of rows and the server's total, for example 3 条 / 合计 120 for three
            // rows summing to 120.
            totalView.setText(rows.length() + " 条 / 合计 " + r.optLong("total"));
        });
    }

    void showNormalStockOut() {
        // Note the order: products first, then warehouses, matching the parameter names of the
        // lambda.
        load("/jxc/product/list", "/jxc/warehouse/list", (products, warehouses) -> {
            LinearLayout page = page("普通出库", this::showHome);
            ArrayList items = new ArrayList();
            long[] ids = new long[1];
            // Picked products collect in items; the product picker's id slot is a throwaway array,
            // while the warehouse id goes into ids.
            EditText productInput = picker(page, "出库商品", products, new long[1], items);
            EditText warehouseInput = picker(page, "出库仓库", warehouses, ids, new ArrayList());
            EditText quantity = number(page, "每种商品出库数量", "");
            EditText price = number(page, "单价", "");
            EditText remark = input(page, "备注", "");
            // The operator is prefilled with the logged-in user's name but can be edited.
            EditText operator = input(page, "经办人", userName);
            EditText date = input(page, "出库日期", date(Calendar.DATE, 0, "yyyy-MM-dd"));
            CheckBox confirm = check(page, "我已核对商品和仓库，确认出库", false);
            Button submit = button(page, "出库", null);
            submit.setOnClickListener(new NormalStockOutClickListener(this, items, submit, productInput, warehouseInput, quantity, price, ids, remark, operator, date, confirm));
        });
    }

    public void submitNormalStockOut(ArrayList items, Button submitButton, EditText productInput, EditText warehouseInput, EditText quantityInput, EditText priceInput, long[] ids, EditText remarkInput, EditText operatorInput, EditText dateInput, CheckBox confirmBox, View view) {
        // Checks run in a fixed order (confirmation, products, warehouse, then the numbers), and
        // only the first failing one is reported.
        if (!confirmBox.isChecked()) { toast("请先勾选确认出库"); return; }
        if (items.isEmpty()) { toast("请选择出库商品"); productInput.requestFocus(); return; }
        if (ids[0] == 0) { toast("请选择出库仓库"); warehouseInput.requestFocus(); return; }
        // The quantity is truncated to a whole number, so "2.9" becomes 2 and "0.5" becomes 0,
        // which the next check rejects.
        long quantity = (long) amount(quantityInput);
        if (quantity <= 0 || value(priceInput).isEmpty() || value(operatorInput).isEmpty() || value(dateInput).isEmpty()) {
            toast("请填写数量、单价、经办人和日期");
            return;
        }
        // One line per picked product, each with the same quantity and price; picking three
        // products with quantity 5 sends three lines of 5 each.
        JSONArray lines = new JSONArray();
        for (Object item : items) {
            lines.put(json("productId", ((JSONObject) item).optLong("id"), "quantity", quantity, "price", amount(priceInput)));
        }
        // The submit button is the busy view; on success the reply's id is shown as the order
        // number and the app returns home.
        call("/jxc/stock/out", json("warehouseId", ids[0], "lines", lines, "remark", value(remarkInput), "operator", value(operatorInput), "date", value(dateInput)), submitButton, r -> {
            toast("出库成功，单号 " + r.optLong("id"));
            showHome();
        });
    }

    void showDispatchAssign() {
        // Unlike load(), this page needs only one list, so it is built inside a single call's
        // reply.
        call("/jxc/dispatch/orders", new JSONObject(), null, r -> {
            LinearLayout page = page("派车", this::showHome);
            JSONArray orders = r.optJSONArray("rows");
            // Holds the checked order objects; JSONObject keeps Object equality, so add, remove
            // and contains here work by identity, which is why the same objects are set as tags
            // and kept in orders.
            ArrayList assignees = new ArrayList();
            text(page, "待派车订单");
            LinearLayout container = list(page);
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                CheckBox box = check(container, order.optString("name") + "  金额 " + order.optDouble("amount"), false);
                // The order object is stored as the checkbox tag so assignDispatch can find and
                // remove this row after assignment.
                box.setTag(order);
                box.setOnCheckedChangeListener((b, checked) -> {
                    if (checked) assignees.add(order);
                    else assignees.remove(order);
                });
            }
            // An empty current value matches nothing, so the first vehicle type starts selected.
            Spinner vehicle = spinner(page, new String[]{"小型货车", "厢式货车", "平板车"}, "");
            EditText driver = input(page, "司机", "");
            EditText plate = input(page, "车牌", "");
            // The empty JSONObject is the record that assignDispatch fills from the request and
            // the reply.
            DispatchAssignRunnable assign = new DispatchAssignRunnable(this, driver, plate, assignees, container, orders, vehicle, new JSONObject());
            // The confirmation reads the count and driver at tap time, and only the positive
            // button runs the assignment.
            button(page, "派车", v -> new AlertDialog.Builder(this)
                    .setTitle("确认派车")
                    .setMessage("将所选 " + assignees.size() + " 个订单派给" + value(driver) + "？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", (d, w) -> assign.run())
                    .show());
        });
    }

    public void assignDispatch(EditText driverInput, EditText plateInput, ArrayList assignees, LinearLayout container, JSONArray orders, Spinner vehicleSpinner, JSONObject dispatch) {
        // An empty selection and a missing driver or plate are rejected here, after the user has
        // already confirmed the dialog.
        if (assignees.isEmpty()) { toast("请勾选要派车的订单"); return; }
        if (value(driverInput).isEmpty() || value(plateInput).isEmpty()) { toast("请填写司机和车牌"); return; }
        JSONArray orderIds = new JSONArray();
        for (Object order : assignees) orderIds.put(((JSONObject) order).optLong("id"));
        JSONObject body = json("vehicle", vehicleSpinner.getSelectedItem().toString(), "driver", value(driverInput), "plate", value(plateInput), "orderIds", orderIds);
        // No busy view is passed, so the dialog's trigger stays enabled while the request runs.
        call("/jxc/dispatch/assign", body, null, r -> {
            // Copies the request keys and then the reply keys into dispatch, so a reply key
            // overrides a request key of the same name; a body with driver and a reply with id
            // give a record holding both.
            for (JSONObject source : new JSONObject[]{body, r}) {
                for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    dispatch.put(key, source.get(key));
                }
            }
            // Walks backwards so removing a child does not shift the indexes still to be visited;
            // rows are matched through the tags set when they were built.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                if (assignees.contains(container.getChildAt(i).getTag())) container.removeViewAt(i);
            }
            // Removes the assigned orders from the page's array in the same backward order, so the
            // array matches the rows left on screen.
            for (int i = orders.length() - 1; i >= 0; i--) {
                if (assignees.contains(orders.get(i))) orders.remove(i);
            }
            // Cleared only after both removal loops, because they test membership in this list.
            assignees.clear();
            toast("派车成功，派车单 " + r.optLong("id"));
        });
    }

    void showProducts() {
        call("/jxc/product/list", new JSONObject(), null, r -> {
            LinearLayout page = page("商品规格", this::showHome);
            JSONArray products = r.optJSONArray("rows");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                text(page, product.optString("name") + "  " + product.optString("spec") + "  " + product.optString("code"));
                // A new variant starts with only its productId and enabled true; without an id the
                // editor titles it as new.
                button(page, "新增规格", v -> showProductVariantEditor(product, json("productId", product.optLong("id"), "enabled", true)));
                JSONArray variants = product.optJSONArray("variants");
                for (int j = 0; variants != null && j < variants.length(); j++) {
                    JSONObject variant = variants.getJSONObject(j);
                    // The same variant object backs this button and the editor, so edits are
                    // written into the object held by the product.
                    button(page, "  " + variant.optString("name") + "  " + variant.optString("sku") + "  库存 " + variant.optLong("stock"), v -> showProductVariantEditor(product, variant));
                }
            }
        });
    }

    void showProductVariantEditor(JSONObject product, JSONObject variant) {
        // An id of 0, or no id, selects the new-variant title; back reloads the product list from
        // the server.
        LinearLayout page = page(product.optString("name") + (variant.optLong("id") == 0 ? " 新增规格" : " 编辑规格"), this::showProducts);
        EditText name = input(page, "规格名称", variant.optString("name"));
        EditText sku = input(page, "SKU", variant.optString("sku"));
        EditText barcode = input(page, "条码", variant.optString("barcode"));
        // optString turns stored numbers into text, for example a price of 12.5 shows as "12.5",
        // and a missing key gives an empty field.
        EditText price = number(page, "售价", variant.optString("price"));
        EditText cost = number(page, "成本", variant.optString("cost"));
        EditText stock = number(page, "库存", variant.optString("stock"));
        EditText weight = number(page, "重量", variant.optString("weight"));
        EditText color = input(page, "颜色", variant.optString("color"));
        EditText size = input(page, "尺寸", variant.optString("size"));
        CheckBox enabled = check(page, "启用", variant.optBoolean("enabled", true));
        Button save = button(page, "保存规格", null);
        save.setOnClickListener(new ProductVariantEditorClickListener(this, name, variant, sku, barcode, price, cost, stock, weight, color, size, enabled, save));
    }

    public void saveProductVariant(EditText nameInput, JSONObject variant, EditText skuInput, EditText barcodeInput, EditText priceInput, EditText costInput, EditText stockInput, EditText weightInput, EditText colorInput, EditText sizeInput, CheckBox enabledBox, Button saveButton, View view) {
        // Only name and SKU are required; blank numeric fields are saved as 0 through amount().
        if (value(nameInput).isEmpty() || value(skuInput).isEmpty()) { toast("请填写规格名称和SKU"); return; }
        // The form values are written into the passed variant itself before posting, and stock is
        // truncated to a whole number, so "10.7" is saved as 10.
        put(variant, "name", value(nameInput), "sku", value(skuInput), "barcode", value(barcodeInput), "price", amount(priceInput),
                "cost", amount(costInput), "stock", (long) amount(stockInput), "weight", amount(weightInput), "color", value(colorInput),
                "size", value(sizeInput), "enabled", enabledBox.isChecked());
        call("/jxc/product/variant/save", variant, saveButton, r -> {
            // The returned id is stored on the variant, though showProducts then fetches the list
            // again.
            variant.put("id", r.getLong("id"));
            toast("规格已保存");
            showProducts();
        });
    }

    // ---- CRM ----

    void showCustomers() {
        call("/jxc/crm/customer/list", new JSONObject(), null, r -> {
            LinearLayout page = page("客户管理", this::showHome);
            // A new customer starts as an empty object, so the editor shows the add title and
            // sends id 0.
            button(page, "新增客户", v -> showCrmCustomerEditor(new JSONObject()));
            JSONArray customers = r.optJSONArray("rows");
            for (int i = 0; i < customers.length(); i++) {
                JSONObject customer = customers.getJSONObject(i);
                text(page, customer.optString("name") + "  " + customer.optString("contact") + "  " + customer.optString("phone") + "  " + customer.optString("status"));
                // A horizontal row holding the three actions for this customer.
                LinearLayout row = list(page);
                row.setOrientation(LinearLayout.HORIZONTAL);
                button(row, "编辑", v -> showCrmCustomerEditor(customer));
                button(row, "跟进", v -> showCrmFollowUps(customer));
                button(row, "报价", v -> showQuotationCreate(customer));
            }
        });
    }

    void showCrmCustomerEditor(JSONObject customer) {
        // Back returns to the customer list, which is loaded again from the server.
        LinearLayout page = page(customer.optLong("id") == 0 ? "新增客户" : "编辑客户", this::showCustomers);
        EditText name = input(page, "客户名称", customer.optString("name"));
        EditText contact = input(page, "联系人", customer.optString("contact"));
        EditText address = input(page, "地址", customer.optString("address"));
        String[] statusOptions = {"潜在", "意向", "成交", "流失"};
        // A status that is missing or not among the options leaves the first option, 潜在, selected.
        Spinner status = spinner(page, statusOptions, customer.optString("status"));
        EditText email = input(page, "邮箱", customer.optString("email"));
        EditText remark = input(page, "备注", customer.optString("remark"));
        EditText phone = input(page, "电话", customer.optString("phone"));
        Button save = button(page, "保存客户", null);
        // Only the id is passed along, so saving never writes into the customer object shown in
        // the list.
        save.setOnClickListener(new CrmCustomerEditorClickListener(this, customer.optLong("id"), name, contact, address, statusOptions, status, email, remark, phone, save));
    }

    public void saveCrmCustomer(long customerId, EditText nameInput, EditText contactInput, EditText addressInput, String[] statusOptions, Spinner statusSpinner, EditText emailInput, EditText remarkInput, EditText phoneInput, Button saveButton, View view) {
        if (value(nameInput).isEmpty()) { toast("请填写客户名称"); return; }
        // The status is looked up by position in the same array the spinner was built from, so
        // index and label always match.
        call("/jxc/crm/customer/save", json("id", customerId, "name", value(nameInput), "contact", value(contactInput), "address", value(addressInput),
                "status", statusOptions[statusSpinner.getSelectedItemPosition()], "email", value(emailInput), "remark", value(remarkInput), "phone", value(phoneInput)), saveButton, r -> {
            toast("客户已保存");
            showCustomers();
        });
    }

    void showCrmFollowUps(JSONObject customer) {
        // The records are fetched each time the follow-up list is opened from the customer list.
        call("/jxc/crm/followup/list", json("customerId", customer.optLong("id")), null, r -> showCrmFollowUpList(customer, r.optJSONArray("rows")));
    }

    private void showCrmFollowUpList(JSONObject customer, JSONArray records) {
        // Remembered so the editor's back key and its save can return to this customer's list
        // without another request.
        crmCustomer = customer;
        LinearLayout page = page(customer.optString("name") + " 的跟进记录", this::showCustomers);
        // A new follow-up holds only the customerId, and its editor shares the same records array
        // as this list.
        button(page, "新增跟进", v -> showCrmFollowUpEditor(records, json("customerId", customer.optLong("id"))));
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            button(page, record.optString("time") + "  " + record.optString("type") + "  " + record.optString("content") + "  " + record.optString("status"), v -> showCrmFollowUpEditor(records, record));
        }
    }

    void showCrmFollowUpEditor(JSONArray records, JSONObject followUp) {
        // The back handler reads crmCustomer when it runs, not when the editor is built.
        LinearLayout page = page(followUp.optLong("id") == 0 ? "新增跟进" : "编辑跟进", () -> showCrmFollowUpList(crmCustomer, records));
        EditText content = input(page, "跟进内容", followUp.optString("content"));
        String[] typeOptions = {"电话", "上门", "微信", "邮件"};
        Spinner type = spinner(page, typeOptions, followUp.optString("type"));
        // A record without a time defaults to the current time to the minute.
        EditText time = input(page, "跟进时间", followUp.optString("time", date(Calendar.MINUTE, 0, "yyyy-MM-dd HH:mm")));
        EditText nextTime = input(page, "下次跟进", followUp.optString("nextTime"));
        EditText location = input(page, "地点", followUp.optString("location"));
        String[] statusOptions = {"进行中", "已完成", "已取消"};
        Spinner status = spinner(page, statusOptions, followUp.optString("status"));
        EditText reason = input(page, "原因", followUp.optString("reason"));
        EditText result = input(page, "结果", followUp.optString("result"));
        button(page, "保存跟进", new CrmFollowUpEditorClickListener(this, followUp, records, content, typeOptions, type, time, nextTime, location, statusOptions, status, reason, result));
    }

    public void saveCrmFollowUp(JSONObject followUp, JSONArray records, EditText contentInput, String[] typeOptions, Spinner typeSpinner, EditText timeInput, EditText nextTimeInput, EditText locationInput, String[] statusOptions, Spinner statusSpinner, EditText reasonInput, EditText resultInput, View view) {
        if (value(contentInput).isEmpty()) { toast("请填写跟进内容"); return; }
        // The form values are written into the followUp object that the list also holds, so the
        // on-screen list changes with it.
        put(followUp, "content", value(contentInput), "type", typeOptions[typeSpinner.getSelectedItemPosition()], "time", value(timeInput),
                "nextTime", value(nextTimeInput), "location", value(locationInput), "status", statusOptions[statusSpinner.getSelectedItemPosition()],
                "reason", value(reasonInput), "result", value(resultInput));
        // The tapped button, passed in as view, is the busy view.
        call("/jxc/crm/followup/save", followUp, view, r -> {
            // Checked before the id is set below: a new record is appended exactly once, while an
            // edited one, which already has an id, is not appended again.
            if (followUp.optLong("id") == 0) records.put(followUp);
            followUp.put("id", r.getLong("id"));
            toast("跟进已保存");
            // The list is redrawn from the local array, without asking the server again.
            showCrmFollowUpList(crmCustomer, records);
        });
    }

    void showQuotationCreate(JSONObject customer) {
        call("/jxc/product/list", new JSONObject(), null, r -> {
            LinearLayout page = page("新建报价单", this::showCustomers);
            EditText customerInput = input(page, "客户", customer.optString("name"));
            ArrayList items = new ArrayList();
            picker(page, "报价商品", r.optJSONArray("rows"), new long[1], items);
            Spinner currency = spinner(page, new String[]{"CNY", "USD", "EUR"}, "CNY");
            EditText date = input(page, "报价日期", date(Calendar.DATE, 0, "yyyy-MM-dd"));
            EditText expire = input(page, "有效期至", date(Calendar.DATE, 30, "yyyy-MM-dd"));
            EditText quantity = number(page, "每种商品数量", "");
            EditText price = number(page, "单价（留空按商品售价）", "");
            // One slot holding the selected tax percentage, written by the radio group's listener.
            int[] taxRates = {0};
            text(page, "税率");
            RadioGroup rates = new RadioGroup(this);
            rates.setOrientation(LinearLayout.HORIZONTAL);
            for (int rate : new int[]{0, 3, 6, 9, 13}) {
                RadioButton option = new RadioButton(this);
                option.setText(rate + "%");
                // Ids are the rate plus 1, so the listener recovers the rate as id minus 1; 13%
                // has id 14.
                option.setId(rate + 1);
                rates.addView(option);
            }
            rates.setOnCheckedChangeListener((group, id) -> taxRates[0] = id - 1);
            // Id 1 is the 0% button; checking it fires the listener, so taxRates[0] starts at 0.
            rates.check(1);
            page.addView(rates);
            // The tax, subtotal and total fields are outputs; the submit handler overwrites them
            // each time.
            EditText tax = number(page, "税额（自动计算）", "");
            EditText shipping = number(page, "运费", "0");
            EditText subtotal = number(page, "小计（自动计算）", "");
            EditText grandTotal = number(page, "总计（自动计算）", "");
            EditText terms = input(page, "条款", "");
            EditText contact = input(page, "联系人", customer.optString("contact"));
            Button submit = button(page, "计算并保存报价", null);
            // The quotation object and lines array created here are reused on every tap of the
            // button.
            submit.setOnClickListener(new QuotationCreateClickListener(this, items, customerInput, taxRates, currency, customer.optLong("id"), new JSONObject(), new JSONArray(),
                    customer.optLong("validQuotationId"), date, expire, quantity, price, tax, shipping, subtotal, grandTotal, terms, contact, submit));
        });
    }

    public void submitQuotation(ArrayList items, EditText customerInput, int[] taxRates, Spinner currencySpinner, long customerId, JSONObject quotation, JSONArray lines, long validId, EditText dateInput, EditText expireInput, EditText quantityInput, EditText priceInput, EditText taxInput, EditText shippingInput, EditText subtotalInput, EditText grandTotalInput, EditText termsInput, EditText contactInput, Button submitButton, View view) {
        if (items.isEmpty()) { toast("请选择报价商品"); return; }
        double quantity = amount(quantityInput);
        // amount() gives 0 for blank text, so a missing quantity is caught by this test.
        if (quantity <= 0) { toast("请填写数量"); return; }
        while (lines.length() > 0) lines.remove(0);
        // The shared lines array is emptied above before refilling, so repeated taps do not
        // duplicate lines.
        double subtotal = 0;
        for (Object item : items) {
            JSONObject product = (JSONObject) item;
            // A blank price field uses each product's own price, 0 if it has none; a typed price
            // applies to every picked product.
            double price = value(priceInput).isEmpty() ? product.optDouble("price", 0) : amount(priceInput);
            // Each line is rounded to cents before summing. For example, price 19.99 times
            // quantity 3 is 59.97; with a second line of 20.00 the subtotal is 79.97, 13% tax is
            // 10.3961, rounded to 10.40, and with 15 shipping the total is 105.37.
            double lineAmount = round2(price * quantity);
            lines.put(json("productId", product.optLong("id"), "name", product.optString("name"), "quantity", quantity, "price", price, "amount", lineAmount));
            subtotal += lineAmount;
        }
        subtotal = round2(subtotal);
        // Tax is taken from the already rounded subtotal; the integer rate is divided in double
        // arithmetic because subtotal is a double.
        double tax = round2(subtotal * taxRates[0] / 100);
        double shipping = amount(shippingInput);
        double total = round2(subtotal + tax + shipping);
        // The figures are shown with two decimals in the US locale, so the separator is always a
        // dot.
        subtotalInput.setText(String.format(Locale.US, "%.2f", subtotal));
        taxInput.setText(String.format(Locale.US, "%.2f", tax));
        grandTotalInput.setText(String.format(Locale.US, "%.2f", total));
        // validId comes from the customer's validQuotationId, and is 0 when the customer has none.
        put(quotation, "customerId", customerId, "customerName", value(customerInput), "validId", validId, "currency", currencySpinner.getSelectedItem().toString(),
                "date", value(dateInput), "expire", value(expireInput), "lines", lines, "subtotal", subtotal, "taxRate", taxRates[0], "tax", tax,
                "shipping", shipping, "total", total, "terms", value(termsInput), "contact", value(contactInput));
        call("/jxc/quotation/save", quotation, submitButton, r -> {
            quotation.put("id", r.getLong("id"));
            toast("报价单已保存，总计 " + String.format(Locale.US, "%.2f", total));
            showCustomers();
        });
    }

    void showContractCreate() {
        load("/jxc/crm/customer/list", "/jxc/product/list", (customers, products) -> {
            LinearLayout page = page("新建合同", this::showHome);
            long[] ids = new long[1];
            picker(page, "签约客户", customers, ids, new ArrayList());
            ArrayList items = new ArrayList();
            picker(page, "合同产品", products, new long[1], items);
            EditText title = input(page, "合同标题", "");
            EditText code = input(page, "合同编号", "");
            EditText start = input(page, "开始日期", date(Calendar.DATE, 0, "yyyy-MM-dd"));
            // The end date defaults to one year after today.
            EditText end = input(page, "结束日期", date(Calendar.YEAR, 1, "yyyy-MM-dd"));
            EditText amount = number(page, "合同金额", "");
            EditText remark = input(page, "备注", "");
            Button submit = button(page, "保存合同", null);
            submit.setOnClickListener(new ContractCreateClickListener(this, items, title, submit, ids, start, end, amount, remark, code));
        });
    }

    public void submitContract(ArrayList items, EditText titleInput, Button submitButton, long[] ids, EditText startDateInput, EditText endDateInput, EditText amountInput, EditText remarkInput, EditText codeInput, View view) {
        if (ids[0] == 0) { toast("请选择签约客户"); return; }
        if (items.isEmpty()) { toast("请选择合同产品"); return; }
        if (value(titleInput).isEmpty() || value(codeInput).isEmpty() || value(startDateInput).isEmpty() || value(endDateInput).isEmpty()) {
            toast("请填写合同标题、编号和起止日期");
            return;
        }
        // A text comparison orders dates chronologically only while both are zero-padded
        // yyyy-MM-dd of the same length; other formats are compared as plain text.
        if (value(startDateInput).compareTo(value(endDateInput)) > 0) { toast("开始日期不能晚于结束日期"); return; }
        JSONArray productIds = new JSONArray();
        for (Object item : items) productIds.put(((JSONObject) item).optLong("id"));
        // A blank amount is sent as 0 through amount(); the picked products go as an array of ids.
        call("/jxc/contract/save", json("customerId", ids[0], "title", value(titleInput), "code", value(codeInput), "start", value(startDateInput),
                "end", value(endDateInput), "amount", amount(amountInput), "remark", value(remarkInput), "productIds", productIds), submitButton, r -> {
            toast("合同已保存");
            showHome();
        });
    }

    void showCustomerProductVisitCreate() {
        call("/jxc/customer-product/list", new JSONObject(), null, r -> {
            LinearLayout page = page("客户产品拜访", this::showHome);
            ArrayList selected = new ArrayList();
            long[] productIds = new long[1];
            // The list rows pair a customer with a product; the picked rows collect in selected.
            picker(page, "客户产品", r.optJSONArray("rows"), productIds, selected);
            EditText visitDate = input(page, "拜访日期", date(Calendar.DATE, 0, "yyyy-MM-dd"));
            EditText note = input(page, "拜访记录", "");
            EditText followUp = input(page, "后续跟进", "");
            EditText result = input(page, "结果", "");
            EditText contact = input(page, "联系人", "");
            Button submit = button(page, "登记拜访", null);
            submit.setOnClickListener(new CustomerProductVisitCreateClickListener(this, visitDate, selected, submit, productIds, note, followUp, result, contact));
        });
    }

    public void submitCustomerProductVisit(EditText visitDateInput, ArrayList selectedProducts, Button submitButton, long[] productIds, EditText noteInput, EditText followUpInput, EditText resultInput, EditText contactInput, View view) {
        // Both the last picked id and the selection list must be set before anything is sent.
        if (productIds[0] == 0 || selectedProducts.isEmpty()) { toast("请选择客户产品"); return; }
        if (value(visitDateInput).isEmpty() || value(noteInput).isEmpty()) { toast("请填写拜访日期和拜访记录"); return; }
        JSONArray items = new JSONArray();
        for (Object row : selectedProducts) {
            // One item per picked row, carrying both its customerId and its productId.
            items.put(json("customerId", ((JSONObject) row).optLong("customerId"), "productId", ((JSONObject) row).optLong("productId")));
        }
        call("/jxc/visit/save", json("visitDate", value(visitDateInput), "items", items, "note", value(noteInput), "followUp", value(followUpInput),
                "result", value(resultInput), "contact", value(contactInput)), submitButton, r -> {
            // The reply's count, the number of visits registered, is shown before returning home.
            toast("已登记 " + r.optInt("count") + " 条拜访");
            showHome();
        });
    }

    void showCustomerProductVisitSearch() {
        load("/jxc/crm/customer/list", "/jxc/product/list", (customers, products) -> {
            LinearLayout page = page("拜访查询", this::showHome);
            long[] customerIds = new long[1];
            long[] productIds = new long[1];
            picker(page, "客户", customers, customerIds, new ArrayList());
            picker(page, "产品", products, productIds, new ArrayList());
            EditText dateFrom = input(page, "开始日期（yyyy-MM-dd）", "");
            EditText dateTo = input(page, "结束日期（yyyy-MM-dd）", "");
            Button search = button(page, "查询", null);
            TextView count = text(page, "");
            // The runnable is run once right away and again on each click of the search button.
            CustomerProductVisitSearchRunnable runnable = new CustomerProductVisitSearchRunnable(this, search, customerIds, productIds, dateFrom, dateTo, list(page), count);
            search.setOnClickListener(v -> runnable.run());
            runnable.run();
        });
    }

    public void searchCustomerProductVisits(Button searchButton, long[] customerIds, long[] productIds, EditText dateFromInput, EditText dateToInput, LinearLayout resultContainer, TextView countView) {
        // Unpicked ids are sent as 0 and the dates as typed, possibly empty.
        call("/jxc/visit/search", json("customerId", customerIds[0], "productId", productIds[0], "dateFrom", value(dateFromInput), "dateTo", value(dateToInput)), searchButton, r -> {
            resultContainer.removeAllViews();
            JSONArray rows = r.optJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                text(resultContainer, row.optString("visitDate") + "  " + row.optString("customerName") + "  " + row.optString("productName") + "  " + row.optString("note") + "  " + row.optString("result"));
            }
            // The count shows the rows received, for example 共 4 条拜访.
            countView.setText("共 " + rows.length() + " 条拜访");
        });
    }

    void showServiceFeedbackCreate() {
        call("/jxc/dispatch/list", new JSONObject(), null, r -> {
            LinearLayout page = page("服务评价", this::showHome);
            JSONArray tickets = r.optJSONArray("rows");
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject ticket = tickets.getJSONObject(i);
                // Each ticket gets a name made from its id and driver and a code from its plate,
                // overwriting any name or code it had, before the rows go to the picker.
                ticket.put("name", "派车单 " + ticket.optLong("id") + " " + ticket.optString("driver")).put("code", ticket.optString("plate"));
            }
            long[] ticketIds = new long[1];
            picker(page, "派车单", tickets, ticketIds, new ArrayList());
            text(page, "满意的方面");
            CheckBox speed = check(page, "速度快", false);
            CheckBox quality = check(page, "质量好", false);
            CheckBox attitude = check(page, "态度好", false);
            CheckBox result = check(page, "效果好", false);
            CheckBox price = check(page, "价格合理", false);
            CheckBox cleanliness = check(page, "现场整洁", false);
            CheckBox punctuality = check(page, "准时", false);
            CheckBox communication = check(page, "沟通顺畅", false);
            CheckBox recommend = check(page, "愿意推荐", false);
            EditText comment = input(page, "评价内容", "");
            EditText contact = input(page, "联系人", "");
            EditText name = input(page, "客户姓名", "");
            EditText phone = input(page, "电话", "");
            Button submit = button(page, "提交评价", null);
            submit.setOnClickListener(new ServiceFeedbackCreateClickListener(this, ticketIds, speed, quality, attitude, result, price, cleanliness, punctuality, communication, recommend, comment, contact, submit, new JSONObject(), name, phone));
        });
    }

    public void submitServiceFeedback(long[] ticketIds, CheckBox speedBox, CheckBox qualityBox, CheckBox attitudeBox, CheckBox resultBox, CheckBox priceBox, CheckBox cleanlinessBox, CheckBox punctualityBox, CheckBox communicationBox, CheckBox recommendBox, EditText commentInput, EditText contactInput, Button submitButton, JSONObject feedback, EditText nameInput, EditText phoneInput, View view) {
        if (ticketIds[0] == 0) { toast("请选择派车单"); return; }
        // names and boxes are parallel arrays, so index i pairs a key with its checkbox.
        String[] names = {"speed", "quality", "attitude", "result", "price", "cleanliness", "punctuality", "communication", "recommend"};
        CheckBox[] boxes = {speedBox, qualityBox, attitudeBox, resultBox, priceBox, cleanlinessBox, punctualityBox, communicationBox, recommendBox};
        JSONObject ratings = new JSONObject();
        int score = 0;
        // Each box is recorded as true or false, and the score counts the checked ones, from 0 to
        // 9; three checked boxes give 3.
        for (int i = 0; i < boxes.length; i++) {
            put(ratings, names[i], boxes[i].isChecked());
            if (boxes[i].isChecked()) score++;
        }
        // The fields are written into the feedback object that the page created for this form.
        put(feedback, "ticketId", ticketIds[0], "ratings", ratings, "score", score, "comment", value(commentInput), "contact", value(contactInput),
                "name", value(nameInput), "phone", value(phoneInput));
        call("/jxc/service/feedback/save", feedback, submitButton, r -> {
            feedback.put("id", r.getLong("id"));
            // The score shown is the one just computed and stored in feedback.
            toast("评价已提交，得分 " + feedback.optInt("score"));
            showHome();
        });
    }

    // ---- employees and commission ----

    void showEmployees() {
        call("/jxc/employee/list", new JSONObject(), null, r -> {
            LinearLayout page = page("员工管理", this::showHome);
            button(page, "新增员工", v -> showEmployeeCreate());
            JSONArray employees = r.optJSONArray("rows");
            for (int i = 0; i < employees.length(); i++) {
                JSONObject employee = employees.getJSONObject(i);
                // No password is passed, so the dialog edits this employee's permissions rather
                // than creating one.
                button(page, employee.optString("name") + "（" + employee.optString("username") + "）", v -> employeeDialog(employee, null));
            }
        });
    }

    private void showEmployeeCreate() {
        LinearLayout page = page("新增员工", this::showEmployees);
        EditText name = input(page, "姓名", "");
        EditText username = input(page, "登录账号", "");
        EditText password = input(page, "登录密码", "");
        // Masks the typed password; like the login page, it is checked by raw length and not
        // trimmed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(page, "下一步：设置权限", v -> {
            if (value(name).isEmpty() || value(username).isEmpty() || password.getText().length() == 0) {
                toast("请填写姓名、账号和密码");
                return;
            }
            // The new employee holds only name and username; the password is passed separately,
            // and being non-null it selects the create path.
            employeeDialog(json("name", value(name), "username", value(username)), password.getText().toString());
        });
    }

    /** The permissions dialog; with a password it creates the employee, without one it saves the permissions. */
    void employeeDialog(JSONObject employee, String password) {
        // With no permissions object, every box starts unchecked.
        JSONObject permissions = employee.optJSONObject("permissions");
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(32, 16, 32, 16);
        // Labels are in the same order as PERMISSIONS, so box i is saved under key PERMISSIONS[i].
        String[] labels = {"管理员", "销售", "仓库", "财务", "人事", "采购", "售后服务", "报表", "审核"};
        CheckBox[] boxes = new CheckBox[PERMISSIONS.length];
        for (int i = 0; i < boxes.length; i++) boxes[i] = check(panel, labels[i], permissions != null && permissions.optBoolean(PERMISSIONS[i]));
        // A null password picks EmployeeDialogClickListener, and any other value picks
        // EmployeeDialogSaveClickListener; both get the nine boxes in PERMISSIONS order.
        DialogInterface.OnClickListener save = password == null
                ? new EmployeeDialogClickListener(this, employee, boxes[0], boxes[1], boxes[2], boxes[3], boxes[4], boxes[5], boxes[6], boxes[7], boxes[8])
                : new EmployeeDialogSaveClickListener(this, employee, password, boxes[0], boxes[1], boxes[2], boxes[3], boxes[4], boxes[5], boxes[6], boxes[7], boxes[8]);
        new AlertDialog.Builder(this)
                .setTitle(employee.optString("name") + " 的权限")
                .setView(panel)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", save)
                .show();
    }

    // Box i is stored under PERMISSIONS[i], so the boxes must come in that order; more boxes than
    // keys would run past the array.
    private static JSONObject permissions(CheckBox... boxes) {
        JSONObject permissions = new JSONObject();
        for (int i = 0; i < boxes.length; i++) put(permissions, PERMISSIONS[i], boxes[i].isChecked());
        return permissions;
    }

    public void saveEmployeePermissions(JSONObject employee, CheckBox adminBox, CheckBox salesBox, CheckBox warehouseBox, CheckBox financeBox, CheckBox hrBox, CheckBox purchaseBox, CheckBox serviceBox, CheckBox reportBox, CheckBox auditBox, DialogInterface dialog, int which) {
        // The new permissions are written into the employee object from the list, so it changes
        // before the server confirms.
        put(employee, "permissions", permissions(adminBox, salesBox, warehouseBox, financeBox, hrBox, purchaseBox, serviceBox, reportBox, auditBox));
        // No busy view is passed; on success the employee list is loaded again.
        call("/jxc/employee/save", employee, null, r -> {
            toast("权限已保存");
            showEmployees();
        });
    }

    public void createEmployee(JSONObject employee, String password, CheckBox adminBox, CheckBox salesBox, CheckBox warehouseBox, CheckBox financeBox, CheckBox hrBox, CheckBox purchaseBox, CheckBox serviceBox, CheckBox reportBox, CheckBox auditBox, DialogInterface dialog, int which) {
        // The password is stored on the employee object together with its permissions and sent in
        // the same request.
        put(employee, "password", password, "permissions", permissions(adminBox, salesBox, warehouseBox, financeBox, hrBox, purchaseBox, serviceBox, reportBox, auditBox));
        call("/jxc/employee/save", employee, null, r -> {
            toast("员工已创建");
            showEmployees();
        });
    }

    void showCommissionEntry() {
        LinearLayout page = page("提成录入", this::showHome);
        // One-slot holder so the listener, built before the list arrives, sees the array set by
        // the reply; until then it is empty.
        JSONArray[] rows = {new JSONArray()};
        text(page, "员工");
        // Starts with no options; the employee names are filled in once the list request returns.
        Spinner employee = spinner(page, new String[0], "");
        text(page, "期间");
        String[] periods = new String[12];
        // Twelve periods, from the current month back eleven months, newest first.
        for (int i = 0; i < periods.length; i++) periods[i] = date(Calendar.MONTH, -i, "yyyy-MM");
        Spinner period = spinner(page, periods, "");
        EditText sales = number(page, "销售额", "");
        EditText rate = number(page, "提成比例（%）", "");
        EditText amount = number(page, "提成金额（自动计算）", "");
        EditText base = number(page, "底薪", "0");
        EditText bonus = number(page, "奖金", "0");
        EditText deduction = number(page, "扣款", "0");
        Button save = button(page, "计算并保存", null);
        // The listener is attached before the employees arrive, so saving early finds no employee
        // and asks the user to choose one.
        save.setOnClickListener(new CommissionEntryClickListener(this, sales, amount, rows, period, employee, rate, base, bonus, deduction, save));
        // The reply fills the spinner only if the user is still on this page, because call() drops
        // stale replies.
        call("/jxc/employee/list", new JSONObject(), null, r -> {
            rows[0] = r.optJSONArray("rows");
            String[] names = new String[rows[0].length()];
            // Names follow the order of the rows, so the spinner position indexes the matching
            // employee.
            for (int i = 0; i < names.length; i++) names[i] = rows[0].getJSONObject(i).optString("name");
            employee.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
        });
    }

    public void saveCommissionEntry(EditText salesInput, EditText amountInput, JSONArray[] rows, Spinner periodSpinner, Spinner employeeSpinner, EditText rateInput, EditText baseInput, EditText bonusInput, EditText deductionInput, Button saveButton, View view) {
        // An empty spinner reports position -1, for which optJSONObject returns null, so the
        // choose-employee message appears.
        JSONObject employee = rows[0].optJSONObject(employeeSpinner.getSelectedItemPosition());
        if (employee == null) { toast("请选择员工"); return; }
        if (value(salesInput).isEmpty() || value(rateInput).isEmpty()) { toast("请填写销售额和提成比例"); return; }
        double sales = amount(salesInput);
        double rate = amount(rateInput);
        // Commission is sales times the rate over 100, rounded; sales 50000 at 3 gives 1500.00.
        double commission = round2(sales * rate / 100);
        amountInput.setText(String.format(Locale.US, "%.2f", commission));
        // The total is base plus commission plus bonus minus deduction; with base 3000, bonus 200
        // and deduction 100 that is 4600.00.
        double total = round2(amount(baseInput) + commission + amount(bonusInput) - amount(deductionInput));
        call("/jxc/commission/save", json("employeeId", employee.optLong("id"), "period", periodSpinner.getSelectedItem().toString(), "sales", sales, "rate", rate,
                "amount", commission, "base", amount(baseInput), "bonus", amount(bonusInput), "deduction", amount(deductionInput), "total", total), saveButton, r ->
                toast(employee.optString("name") + " 提成已保存，合计 " + String.format(Locale.US, "%.2f", total)));
    }

    // ---- remote support ----

    void showRemoteRequests() {
        LinearLayout page = page("远程协助", this::showHome);
        text(page, "正在准备手机远程安全密钥……");
        // The key is prepared on a worker thread, so the page with its waiting text shows first.
        new Thread(() -> {
            try {
                // Returns the public parts for this user: key id, modulus and exponent.
                RemoteSecretCrypto.PublicParts parts = RemoteSecretCrypto.ensure(userId);
                // Registers the phone key first and fetches the requests only after that succeeds;
                // the list replaces the waiting page only if both calls succeed and the user is
                // still on it.
                main.post(() -> call("/jxc/remote/phone-key", json("keyId", parts.keyId, "modulus", parts.modulus, "exponent", parts.exponent), null,
                        k -> call("/jxc/remote/requests", new JSONObject(), null, r -> showRemoteRequestList(r.optJSONArray("rows")))));
            } catch (Exception e) {
                // A key failure is shown in a Toast and the waiting page stays.
                main.post(() -> toast("手机远程安全密钥不可用：" + e.getMessage()));
            }
        }, "jxc-remote-key").start();
    }

    private void showRemoteRequestList(JSONArray rows) {
        LinearLayout page = page("等待远程协助的客户电脑", this::showHome);
        // The loop below adds nothing for an empty array, so this note is the only content.
        if (rows.length() == 0) text(page, "暂无等待协助的客户电脑");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            text(page, row.optString("customerName") + "  （" + row.optString("nodeId") + "）");
            // Empty until the secret button is tapped; each row has its own view, so results never
            // mix between rows.
            TextView secret = text(page, "");
            LinearLayout actions = list(page);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            // Decryption runs on a new worker thread per tap, and its result or error text goes to
            // this row's view through the main handler.
            button(actions, "查看临时密码", v -> new Thread(() -> {
                String shown;
                try {
                    // Uses the row's own key id and encrypted secret, with the current user's id
                    // as the key owner.
                    shown = "临时密码：" + RemoteSecretCrypto.decrypt(userId, row.optString("secretKeyId"), row.optString("encryptedSecret"));
                } catch (Exception e) {
                    shown = "无法读取临时密码：" + e.getMessage();
                }
                String message = shown;
                main.post(() -> secret.setText(message));
            }, "jxc-remote-secret").start());
            // Opens RemoteWebActivity with the row's browser URL, request id and node id plus the
            // session token, all as intent extras.
            button(actions, "连接", v -> startActivity(new Intent(this, RemoteWebActivity.class)
                    .putExtra("remote_url", row.optString("browserUrl"))
                    .putExtra("request_id", row.optLong("id"))
                    .putExtra("remote_node_id", row.optString("nodeId"))
                    .putExtra("bearer_token", token)));
        }
    }
}
