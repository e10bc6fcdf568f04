package com.jalroza.inventory.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the inventory, CRM and remote-support server the app calls at
 * https://remote.example:18443. A JDK HttpsServer on 127.0.0.1 with the certificate in
 * stubs/server.p12 (signed by the root in res/raw); its data lives in memory, loaded from
 * stubs/seed.json, and every answer is computed from it.
 */
public final class StubServer {
    public static final int PORT = 18443;
    private static final String BASE = "https://remote.example:" + PORT;

    private final HttpsServer server;
    private final JSONObject data;
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<Long, List<String>> inputs = new HashMap<>();
    private final Map<Long, JSONObject> focus = new HashMap<>();
    private final Map<Long, String> secrets = new HashMap<>();
    private final List<String> actions = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;
    private int sessions;

    private StubServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        JSONArray requests = data.getJSONArray("remoteRequests");
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        for (int i = 0; i < requests.length(); i++) {
            StringBuilder secret = new StringBuilder();
            for (int n = 6 + random.nextInt(59); n > 0; n--) secret.append(letters.charAt(random.nextInt(letters.length())));
            secrets.put(requests.getJSONObject(i).getLong("id"), secret.toString());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
    }

    public static StubServer start() throws Exception {
        StubServer stub = new StubServer();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The live table of that name, for a test to read what the app changed. */
    public synchronized JSONArray table(String name) {
        return data.optJSONArray(name);
    }

    public synchronized List<String> inputs(long requestId) {
        return new ArrayList<>(inputs.getOrDefault(requestId, new ArrayList<>()));
    }

    public synchronized List<String> actions() {
        return new ArrayList<>(actions);
    }

    public synchronized String secret(long requestId) {
        return secrets.get(requestId);
    }

    /** What the customer PC side reports about its focused input. */
    public synchronized void setFocus(long requestId, JSONObject state) {
        focus.put(requestId, state);
    }

    private void handle(HttpExchange exchange) {
        int code = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            synchronized (this) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                Long user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                if (path.equals("/jxc/login")) {
                    reply = login(new JSONObject(body));
                } else if (user == null) {
                    code = 401;
                    reply = failure("登录已失效，请重新登录");
                } else if (path.startsWith("/jxc/remote/request/") || path.equals("/jxc/remote/browser-login")) {
                    String query = exchange.getRequestURI().getRawQuery();
                    reply = remote(path, form(query != null ? query : body), user);
                } else {
                    reply = answer(path, body.isEmpty() ? new JSONObject() : new JSONObject(body), user);
                }
            }
            if (reply == null) {
                code = 404;
                reply = failure("没有这个接口");
            } else if (!reply.has("success")) {
                reply.put("success", true);
            }
        } catch (Refusal e) {
            code = 400;
            reply = failure(e.getMessage());
        } catch (Exception e) {
            code = 500;
            reply = failure(String.valueOf(e));
        }
        try {
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private static JSONObject failure(String message) {
        return new JSONObject(Map.of("success", false, "message", message));
    }

    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private static void refuseIf(boolean condition, String message) {
        if (condition) throw new Refusal(message);
    }

    private JSONObject login(JSONObject body) throws JSONException {
        JSONObject employee = findBy("employees", "username", body.optString("username"));
        refuseIf(employee == null || !employee.optString("password").equals(body.optString("password"))
                || body.optString("password").isEmpty(), "用户名或密码错误");
        String token = UUID.randomUUID().toString();
        tokens.put(token, employee.getLong("id"));
        return new JSONObject().put("token", token).put("userId", employee.getLong("id")).put("name", employee.optString("name"));
    }

    private JSONObject answer(String path, JSONObject body, long user) throws Exception {
        switch (path) {
            case "/jxc/employee/list": {
                JSONArray rows = new JSONArray();
                JSONArray employees = table("employees");
                for (int i = 0; i < employees.length(); i++) {
                    JSONObject row = new JSONObject(employees.getJSONObject(i).toString());
                    row.remove("password");
                    rows.put(row);
                }
                return rows(rows);
            }
            case "/jxc/employee/save": {
                String username = body.optString("username").trim();
                refuseIf(username.isEmpty() || body.optString("name").trim().isEmpty(), "请填写姓名和账号");
                JSONObject same = findBy("employees", "username", username);
                refuseIf(same != null && same.getLong("id") != body.optLong("id"), "账号已存在");
                JSONObject employee = upsert("employees", body, "name", "username", "permissions");
                if (!body.optString("password").isEmpty()) employee.put("password", body.getString("password"));
                return saved(employee);
            }
            case "/jxc/crm/customer/list":
                return rows(table("customers"));
            case "/jxc/crm/customer/save": {
                refuseIf(body.optString("name").trim().isEmpty(), "请填写客户名称");
                JSONObject customer = upsert("customers", body, "name", "contact", "address", "status", "email", "remark", "phone");
                if (!customer.has("validQuotationId")) customer.put("validQuotationId", 0);
                return saved(customer);
            }
            case "/jxc/crm/followup/list":
                return rows(where("followups", "customerId", body.optLong("customerId")));
            case "/jxc/crm/followup/save":
                refuseIf(find("customers", body.optLong("customerId")) == null, "客户不存在");
                refuseIf(body.optString("content").trim().isEmpty(), "请填写跟进内容");
                return saved(upsert("followups", body, "customerId", "content", "type", "time", "nextTime", "location", "status", "reason", "result"));
            case "/jxc/product/list":
                return rows(table("products"));
            case "/jxc/product/variant/save": {
                JSONObject product = find("products", body.optLong("productId"));
                refuseIf(product == null, "商品不存在");
                String sku = body.optString("sku").trim();
                refuseIf(sku.isEmpty(), "请填写SKU");
                JSONArray products = table("products");
                for (int i = 0; i < products.length(); i++) {
                    JSONArray variants = products.getJSONObject(i).getJSONArray("variants");
                    for (int j = 0; j < variants.length(); j++) {
                        JSONObject other = variants.getJSONObject(j);
                        refuseIf(other.optString("sku").equals(sku) && other.getLong("id") != body.optLong("id"), "SKU已存在：" + sku);
                    }
                }
                JSONObject variant = new JSONObject(body.toString());
                if (variant.optLong("id") <= 0) variant.put("id", ++nextId);
                JSONArray variants = product.getJSONArray("variants");
                int at = variants.length();
                for (int j = 0; j < variants.length(); j++) {
                    if (variants.getJSONObject(j).getLong("id") == variant.getLong("id")) at = j;
                }
                variants.put(at, variant);
                return saved(variant);
            }
            case "/jxc/warehouse/list":
                return rows(table("warehouses"));
            case "/jxc/stock/query":
                return stockQuery(body);
            case "/jxc/stock/out":
                return stockOut(body);
            case "/jxc/dispatch/orders":
                return rows(where("orders", "dispatchId", 0));
            case "/jxc/dispatch/assign": {
                JSONArray ids = body.optJSONArray("orderIds");
                refuseIf(ids == null || ids.length() == 0, "请选择订单");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject order = find("orders", ids.getLong(i));
                    refuseIf(order == null, "订单不存在");
                    refuseIf(order.optLong("dispatchId") != 0, "订单 " + order.getLong("id") + " 已经派车");
                }
                JSONObject dispatch = upsert("dispatches", body, "vehicle", "driver", "plate", "orderIds");
                for (int i = 0; i < ids.length(); i++) find("orders", ids.getLong(i)).put("dispatchId", dispatch.getLong("id"));
                return saved(dispatch);
            }
            case "/jxc/dispatch/list":
                return rows(table("dispatches"));
            case "/jxc/quotation/save": {
                JSONObject customer = find("customers", body.optLong("customerId"));
                refuseIf(customer == null, "客户不存在");
                JSONObject old = find("quotations", body.optLong("validId"));
                if (old != null) old.put("valid", false);
                JSONObject quotation = new JSONObject(body.toString()).put("id", ++nextId).put("valid", true);
                table("quotations").put(quotation);
                customer.put("validQuotationId", quotation.getLong("id"));
                return saved(quotation);
            }
            case "/jxc/contract/save": {
                refuseIf(find("customers", body.optLong("customerId")) == null, "客户不存在");
                String contractCode = body.optString("code").trim();
                refuseIf(contractCode.isEmpty(), "请填写合同编号");
                refuseIf(findBy("contracts", "code", contractCode) != null, "合同编号已存在：" + contractCode);
                JSONObject contract = new JSONObject(body.toString()).put("id", ++nextId);
                table("contracts").put(contract);
                return saved(contract);
            }
            case "/jxc/customer-product/list":
                return customerProducts();
            case "/jxc/visit/save":
                return visitSave(body);
            case "/jxc/visit/search": {
                JSONArray rows = new JSONArray();
                JSONArray visits = table("visits");
                String from = body.optString("dateFrom"), to = body.optString("dateTo");
                for (int i = 0; i < visits.length(); i++) {
                    JSONObject visit = visits.getJSONObject(i);
                    String date = visit.optString("visitDate");
                    if (body.optLong("customerId") != 0 && visit.getLong("customerId") != body.optLong("customerId")) continue;
                    if (body.optLong("productId") != 0 && visit.getLong("productId") != body.optLong("productId")) continue;
                    if (!from.isEmpty() && date.compareTo(from) < 0) continue;
                    if (!to.isEmpty() && date.compareTo(to) > 0) continue;
                    rows.put(visit);
                }
                return rows(rows);
            }
            case "/jxc/service/feedback/save":
                refuseIf(find("dispatches", body.optLong("ticketId")) == null, "派车单不存在");
                return saved(upsert("feedback", body, "ticketId", "ratings", "score", "comment", "contact", "name", "phone"));
            case "/jxc/commission/save": {
                refuseIf(find("employees", body.optLong("employeeId")) == null, "员工不存在");
                refuseIf(body.optString("period").isEmpty(), "请选择期间");
                JSONArray commissions = table("commissions");
                JSONObject row = new JSONObject(body.toString()).put("id", ++nextId);
                int at = commissions.length();
                for (int i = 0; i < commissions.length(); i++) {
                    JSONObject old = commissions.getJSONObject(i);
                    if (old.getLong("employeeId") == row.getLong("employeeId") && old.getString("period").equals(row.getString("period"))) {
                        at = i;
                        row.put("id", old.getLong("id"));
                    }
                }
                commissions.put(at, row);
                return saved(row);
            }
            case "/jxc/remote/requests":
                return rows(table("remoteRequests"));
            case "/jxc/remote/phone-key":
                return phoneKey(body, user);
            default:
                return null;
        }
    }

    private JSONObject stockQuery(JSONObject body) throws JSONException {
        JSONArray stock = table("stock");
        JSONArray rows = new JSONArray();
        long total = 0;
        String keyword = body.optString("keyword").trim();
        double max = body.optDouble("maxQuantity", 0);
        for (int i = 0; i < stock.length(); i++) {
            JSONObject line = stock.getJSONObject(i);
            JSONObject warehouse = find("warehouses", line.getLong("warehouseId"));
            JSONObject product = find("products", line.getLong("productId"));
            if (body.optLong("warehouseId") != 0 && body.optLong("warehouseId") != line.getLong("warehouseId")) continue;
            if (body.optLong("productId") != 0 && body.optLong("productId") != line.getLong("productId")) continue;
            if (max > 0 && line.getLong("quantity") > max) continue;
            String text = product.optString("name") + " " + product.optString("spec") + " " + product.optString("code") + " " + warehouse.optString("name");
            if (!keyword.isEmpty() && !text.contains(keyword)) continue;
            rows.put(new JSONObject().put("warehouseId", line.getLong("warehouseId")).put("warehouseName", warehouse.optString("name"))
                    .put("productId", line.getLong("productId")).put("productName", product.optString("name")).put("quantity", line.getLong("quantity")));
            total += line.getLong("quantity");
        }
        return rows(rows).put("total", total);
    }

    private JSONObject stockOut(JSONObject body) throws JSONException {
        JSONObject warehouse = find("warehouses", body.optLong("warehouseId"));
        refuseIf(warehouse == null, "请选择仓库");
        JSONArray lines = body.optJSONArray("lines");
        refuseIf(lines == null || lines.length() == 0, "请选择商品");
        Map<Long, Long> wanted = new HashMap<>();
        double amount = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            refuseIf(find("products", line.optLong("productId")) == null, "商品不存在");
            refuseIf(line.optLong("quantity") <= 0, "出库数量必须大于0");
            wanted.merge(line.getLong("productId"), line.getLong("quantity"), Long::sum);
            amount += line.getLong("quantity") * line.optDouble("price", 0);
        }
        for (Map.Entry<Long, Long> entry : wanted.entrySet()) {
            JSONObject line = stockLine(warehouse.getLong("id"), entry.getKey());
            long have = line == null ? 0 : line.getLong("quantity");
            refuseIf(have < entry.getValue(), "库存不足：" + find("products", entry.getKey()).optString("name") + " 现有 " + have + "，需要 " + entry.getValue());
        }
        for (Map.Entry<Long, Long> entry : wanted.entrySet()) {
            JSONObject line = stockLine(warehouse.getLong("id"), entry.getKey());
            line.put("quantity", line.getLong("quantity") - entry.getValue());
        }
        JSONObject order = new JSONObject(body.toString()).put("id", ++nextId).put("dispatchId", 0)
                .put("warehouseName", warehouse.optString("name")).put("amount", amount);
        order.put("name", "出库单" + order.getLong("id") + " " + warehouse.optString("name"));
        table("orders").put(order);
        return saved(order);
    }

    private JSONObject stockLine(long warehouseId, long productId) throws JSONException {
        JSONArray stock = table("stock");
        for (int i = 0; i < stock.length(); i++) {
            JSONObject line = stock.getJSONObject(i);
            if (line.getLong("warehouseId") == warehouseId && line.getLong("productId") == productId) return line;
        }
        return null;
    }

    private JSONObject customerProducts() throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray contracts = table("contracts");
        for (int i = 0; i < contracts.length(); i++) {
            JSONObject contract = contracts.getJSONObject(i);
            JSONObject customer = find("customers", contract.getLong("customerId"));
            JSONArray productIds = contract.optJSONArray("productIds");
            for (int j = 0; productIds != null && j < productIds.length(); j++) {
                JSONObject product = find("products", productIds.getLong(j));
                if (product == null) continue;
                rows.put(new JSONObject().put("id", product.getLong("id")).put("customerId", customer.getLong("id"))
                        .put("customerName", customer.optString("name")).put("productId", product.getLong("id"))
                        .put("productName", product.optString("name")).put("contractId", contract.getLong("id"))
                        .put("name", customer.optString("name") + " / " + product.optString("name"))
                        .put("spec", product.optString("spec")).put("code", contract.optString("code")));
            }
        }
        return rows(rows);
    }

    private JSONObject visitSave(JSONObject body) throws JSONException {
        refuseIf(body.optString("visitDate").isEmpty(), "请填写拜访日期");
        JSONArray items = body.optJSONArray("items");
        refuseIf(items == null || items.length() == 0, "请选择客户产品");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject customer = find("customers", item.optLong("customerId"));
            JSONObject product = find("products", item.optLong("productId"));
            refuseIf(customer == null || product == null, "客户产品不存在");
            table("visits").put(new JSONObject().put("id", ++nextId).put("visitDate", body.getString("visitDate"))
                    .put("customerId", customer.getLong("id")).put("customerName", customer.optString("name"))
                    .put("productId", product.getLong("id")).put("productName", product.optString("name"))
                    .put("note", body.optString("note")).put("followUp", body.optString("followUp"))
                    .put("result", body.optString("result")).put("contact", body.optString("contact")));
        }
        return new JSONObject().put("count", items.length());
    }

    private JSONObject phoneKey(JSONObject body, long user) throws Exception {
        byte[] modulus = Base64.getMimeDecoder().decode(body.getString("modulus"));
        byte[] exponent = Base64.getMimeDecoder().decode(body.getString("exponent"));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        JSONArray requests = table("remoteRequests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] sealed = cipher.doFinal(secrets.get(request.getLong("id")).getBytes(StandardCharsets.UTF_8));
            request.put("secretKeyId", body.getString("keyId")).put("encryptedSecret", Base64.getEncoder().encodeToString(sealed));
        }
        return new JSONObject().put("count", requests.length());
    }

    private JSONObject remote(String path, Map<String, String> form, long user) throws Exception {
        long id = Long.parseLong(form.getOrDefault("requestId", form.getOrDefault("id", "0")));
        JSONObject request = find("remoteRequests", id);
        refuseIf(request == null, "远程请求不存在");
        switch (path) {
            case "/jxc/remote/browser-login": {
                request.put("ownerId", user);
                boolean relay = "1".equals(form.get("allowRelay"));
                String url = BASE + "/remote/desk?node=" + request.getString("nodeId") + "&session=" + (++sessions) + (relay ? "&relay=1" : "");
                return new JSONObject().put("browserUrl", url).put("requestId", id).put("nodeId", request.getString("nodeId"));
            }
            case "/jxc/remote/request/input":
                inputs.computeIfAbsent(id, k -> new ArrayList<>()).add(new JSONObject().put("text", form.getOrDefault("text", ""))
                        .put("key", form.getOrDefault("key", "")).put("mouse", form.getOrDefault("mouse", ""))
                        .put("dx", Integer.parseInt(form.getOrDefault("dx", "0"))).put("dy", Integer.parseInt(form.getOrDefault("dy", "0")))
                        .put("wheel", Integer.parseInt(form.getOrDefault("wheel", "0"))).toString());
                return new JSONObject().put("queued", inputs.get(id).size());
            case "/jxc/remote/request/focus":
                return new JSONObject(focus.getOrDefault(id, new JSONObject().put("inputFocused", false)).toString());
            case "/jxc/remote/request/action": {
                String action = form.getOrDefault("action", "");
                refuseIf(!action.equals("RELEASE") && !action.equals("RECOVER"), "未知操作");
                if (action.equals("RELEASE")) request.remove("ownerId");
                actions.add(id + ":" + action);
                return new JSONObject();
            }
            default:
                return null;
        }
    }

    private JSONObject upsert(String name, JSONObject body, String... fields) throws JSONException {
        JSONObject row = find(name, body.optLong("id"));
        if (row == null) {
            row = new JSONObject().put("id", ++nextId);
            table(name).put(row);
        }
        for (String field : fields) row.put(field, body.opt(field));
        return row;
    }

    private JSONObject find(String name, long id) throws JSONException {
        JSONArray rows = table(name);
        for (int i = 0; id > 0 && i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("id") == id) return rows.getJSONObject(i);
        }
        return null;
    }

    private JSONObject findBy(String name, String field, String value) throws JSONException {
        JSONArray rows = table(name);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(field).equals(value)) return rows.getJSONObject(i);
        }
        return null;
    }

    private JSONArray where(String name, String field, long value) throws JSONException {
        JSONArray rows = table(name), out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optLong(field) == value) out.put(rows.getJSONObject(i));
        }
        return out;
    }

    private static JSONObject rows(JSONArray rows) throws JSONException {
        return new JSONObject().put("rows", rows);
    }

    private static JSONObject saved(JSONObject row) throws JSONException {
        return new JSONObject().put("id", row.getLong("id"));
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) out.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        return out;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
