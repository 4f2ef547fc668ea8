/*
 * Stand-in for the app's backend server, which cannot be had: a small working server on the JDK's
 * HTTP server, listening on the loopback address. Users, tokens and SMS codes live in memory (codes
 * are written to the log, never sent); themes, banners and the price come from
 * stubs/server/data.json. Billing answers unpaid unless a test's own call marks a user paid.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public final class StubServer {
    private static final String DATA = "stubs/server/data.json";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Map<Integer, StubServer> RUNNING = new HashMap<>();

    /** Answers one path: returns the data of a 200 reply, or throws Failure for another state. */
    private interface Handler {
        Object handle(Request request);
    }

    /** A reply with a state other than 200. */
    private static final class Failure extends RuntimeException {
        final int state;

        Failure(int state, String msg) {
            super(msg);
            this.state = state;
        }
    }

    /** One request: its fields (JSON body or url-encoded form) and its Token header. */
    private static final class Request {
        final Map<String, String> fields = new HashMap<>();
        String token;

        String get(String name) {
            return fields.get(name);
        }

        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(fields.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** A user; the k_ fields are written out as DetailUserInfo. */
    private static final class User {
        transient String appId;
        String k_id;
        String k_headimg = "";
        String k_nickname = "微信用户";
        boolean k_isVip;
        String k_tel;
        String k_province;
        String k_city;
        String k_area;
        boolean k_sex;
    }

    private static final class Envelope {
        int state;
        String msg;
        Object data;

        Envelope(int state, String msg, Object data) {
            this.state = state;
            this.msg = msg;
            this.data = data;
        }
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final JsonObject data;

    // State; every access holds this instance's lock.
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Set<String> refusals = new HashSet<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, String> lastTokens = new HashMap<>();
    private final Map<String, String> orders = new HashMap<>(); // order id -> AppId
    private int nextId = 1;

    private StubServer() throws IOException {
        data = gson.fromJson(new String(Files.readAllBytes(Paths.get(DATA)), UTF8), JsonObject.class);
        addUserHandlers();
        addContentHandlers();
    }

    /** Listens on 127.0.0.1:port; if one already runs on that port, returns it. */
    public static synchronized StubServer start(int port) throws IOException {
        StubServer running = RUNNING.get(port);
        if (running != null) {
            return running;
        }
        final StubServer server = new StubServer();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.serve(exchange);
            }
        });
        http.start();
        RUNNING.put(port, server);
        log("listening on 127.0.0.1:" + port);
        return server;
    }

    /** Forgets users, tokens, SMS codes, paid marks, pending refusals and request counts. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        smsCodes.clear();
        paid.clear();
        refusals.clear();
        counts.clear();
        lastTokens.clear();
        orders.clear();
    }

    /** A test's own call: that user is a paying member. */
    public synchronized void markPaid(String appId) {
        paid.add(appId);
    }

    /** The last code made for that phone. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** A test's own call: the next request to path (e.g. "User/AddUser") answers state 500. */
    public synchronized void refuse(String path) {
        refusals.add(path);
    }

    public synchronized int requests(String path) {
        Integer n = counts.get(path);
        return n == null ? 0 : n;
    }

    /** The Token header of the last request to that path, null if none. */
    public synchronized String lastToken(String path) {
        return lastTokens.get(path);
    }

    private static void log(String msg) {
        System.out.println("StubServer: " + msg);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        Request request = new Request();
        request.token = exchange.getRequestHeaders().getFirst("Token");
        int status = 200;
        Envelope reply;
        String body = new String(readAll(exchange.getRequestBody()), UTF8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        try {
            synchronized (this) {
                Integer n = counts.get(path);
                counts.put(path, n == null ? 1 : n + 1);
                lastTokens.put(path, request.token);
                Handler handler = handlers.get(path);
                if (handler == null || !"POST".equals(exchange.getRequestMethod())) {
                    status = handler == null ? 404 : 405;
                    throw new Failure(status, handler == null ? "没有这个接口: " + path : "只接受POST请求");
                }
                if (refusals.remove(path)) {
                    throw new Failure(500, "服务器拒绝了请求");
                }
                if (type != null && type.startsWith("application/json")) {
                    readJson(body, request);
                } else {
                    readForm(body, request);
                }
                reply = new Envelope(200, "成功", handler.handle(request));
            }
        } catch (Failure f) {
            reply = new Envelope(f.state, f.getMessage(), null);
        } catch (RuntimeException e) {
            // A body that is not valid JSON, for one
            reply = new Envelope(400, "请求有误: " + e.getMessage(), null);
        }
        byte[] out;
        synchronized (this) {
            out = gson.toJson(reply).getBytes(UTF8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    private void readJson(String body, Request request) {
        if (body.trim().isEmpty()) {
            return;
        }
        JsonObject json = gson.fromJson(body, JsonObject.class);
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                request.fields.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }

    private static void readForm(String body, Request request) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private User findOrCreate(String appId) {
        String key = orEmpty(appId);
        User user = users.get(key);
        if (user == null) {
            user = new User();
            user.appId = key;
            user.k_id = String.valueOf(nextId++);
            users.put(key, user);
        }
        return user;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    /** The user that the request's Token header names. */
    private User userOf(Request request) {
        User user = request.token == null ? null : tokens.get(request.token);
        if (user == null) {
            throw new Failure(401, "未登录或Token无效");
        }
        return user;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private void addUserHandlers() {
        handlers.put("User/AddUser", new Handler() {
            @Override
            public Object handle(Request r) {
                boolean known = users.containsKey(orEmpty(r.get("k_appId")));
                User user = findOrCreate(r.get("k_appId"));
                if (!known) {
                    user.k_nickname = r.get("k_name") == null ? user.k_nickname : r.get("k_name");
                    user.k_province = r.get("k_province");
                    user.k_city = r.get("k_city");
                    user.k_area = r.get("k_area");
                }
                return newToken(user);
            }
        });
        handlers.put("Account/GetTokenByAppId", new Handler() {
            @Override
            public Object handle(Request r) {
                return newToken(findOrCreate(r.get("AppId")));
            }
        });
        handlers.put("Account/WeChatLogin", new Handler() {
            @Override
            public Object handle(Request r) {
                if (orEmpty(r.get("Code")).isEmpty()) {
                    throw new Failure(400, "缺少微信授权码");
                }
                User user = findOrCreate(r.get("AppId"));
                Map<String, String> info = new HashMap<>();
                info.put("k_token", newToken(user));
                info.put("k_nickname", orEmpty(user.k_nickname));
                info.put("k_headimg", orEmpty(user.k_headimg));
                info.put("k_city", orEmpty(user.k_city));
                return info;
            }
        });
        handlers.put("User/GetClientUserDetail", new Handler() {
            @Override
            public Object handle(Request r) {
                User user = userOf(r);
                user.k_isVip = paid.contains(user.appId);
                return user;
            }
        });
        handlers.put("User/ChangeSex", new Handler() {
            @Override
            public Object handle(Request r) {
                userOf(r).k_sex = Boolean.parseBoolean(r.get("k_sex"));
                return true;
            }
        });
        handlers.put("User/ChangeAddress", new Handler() {
            @Override
            public Object handle(Request r) {
                User user = userOf(r);
                user.k_province = r.get("k_province");
                user.k_city = r.get("k_city");
                user.k_area = r.get("k_area");
                return true;
            }
        });
        handlers.put("SMS/SendSms", new Handler() {
            @Override
            public Object handle(Request r) {
                String phone = orEmpty(r.get("PhoneNumber"));
                if (phone.isEmpty()) {
                    throw new Failure(400, "缺少手机号");
                }
                String code = String.format("%04d", random.nextInt(10000));
                smsCodes.put(phone, code);
                log("SMS code for " + phone + ": " + code);
                return true;
            }
        });
        handlers.put("SMS/CheckSmsCode", new Handler() {
            @Override
            public Object handle(Request r) {
                return codeMatches(r);
            }
        });
        handlers.put("User/BindPhone", new Handler() {
            @Override
            public Object handle(Request r) {
                User user = userOf(r);
                if (!codeMatches(r)) {
                    return false;
                }
                user.k_tel = r.get("PhoneNumber");
                smsCodes.remove(user.k_tel);
                return true;
            }
        });
        handlers.put("UserBuy/IsFreeUser", new Handler() {
            @Override
            public Object handle(Request r) {
                // true means a paying member, despite the name
                return paid.contains(orEmpty(r.get("appId")));
            }
        });
    }

    private boolean codeMatches(Request r) {
        String code = smsCodes.get(orEmpty(r.get("PhoneNumber")));
        return code != null && code.equals(r.get("SmsCode"));
    }

    private void addContentHandlers() {
        handlers.put("UserBuy/GetPrice", new Handler() {
            @Override
            public Object handle(Request r) {
                return data.get("price");
            }
        });
        handlers.put("Theme/GetListPage", new Handler() {
            @Override
            public Object handle(Request r) {
                int number = r.getInt("pageNumber", 1);
                int size = r.getInt("pageSize", 10);
                JsonObject page = new JsonObject();
                page.add("items", slice(data.getAsJsonArray("themes"),
                        number < 1 || size < 1 ? Long.MAX_VALUE : (number - 1L) * size, size));
                return page;
            }
        });
        handlers.put("Banner/GetList", new Handler() {
            @Override
            public Object handle(Request r) {
                long rows = r.getInt("rows", Integer.MAX_VALUE);
                return slice(data.getAsJsonArray("banners"), 0, rows < 0 ? Long.MAX_VALUE : rows);
            }
        });
        // Orders are paid only where a test marked the AppId paid: no payment can be made here
        handlers.put("Payment/CreateAlipayAppPayOrder", new Handler() {
            @Override
            public Object handle(Request r) {
                Map<String, String> order = newOrder(r);
                order.put("k_orderInfo", "out_trade_no=" + order.get("k_orderId") + "&total_amount=" + r.getInt("Price", 0));
                return order;
            }
        });
        handlers.put("Payment/CreateWeChatAppPayOrder", new Handler() {
            @Override
            public Object handle(Request r) {
                Map<String, String> order = newOrder(r);
                order.put("k_prepayId", "wx" + order.get("k_orderId"));
                return order;
            }
        });
        handlers.put("Payment/PaySuccssSyncCallback", new Handler() {
            @Override
            public Object handle(Request r) {
                return paid.contains(appIdOf(r));
            }
        });
        handlers.put("UserBuy/AddBuyRecord", new Handler() {
            @Override
            public Object handle(Request r) {
                if (!paid.contains(appIdOf(r))) {
                    throw new Failure(400, "订单未付款");
                }
                log("buy record: order " + r.get("OrderId") + ", type " + r.get("BuyType") + ", " + r.get("Price") + "元");
                return true;
            }
        });
    }

    private Map<String, String> newOrder(Request r) {
        String id = UUID.randomUUID().toString().replace("-", "");
        orders.put(id, orEmpty(r.get("AppId")));
        Map<String, String> order = new HashMap<>();
        order.put("k_orderId", id);
        return order;
    }

    /** The AppId of the request's OrderId. */
    private String appIdOf(Request r) {
        String appId = orders.get(orEmpty(r.get("OrderId")));
        if (appId == null) {
            throw new Failure(404, "没有这个订单");
        }
        return appId;
    }

    /** The items from start on, at most count of them (longs: a page of Integer.MAX_VALUE must not overflow). */
    private static JsonArray slice(JsonArray all, long start, long count) {
        JsonArray part = new JsonArray();
        for (long i = start; i < all.size() && i - start < count; i++) {
            part.add(all.get((int) i));
        }
        return part;
    }
}
