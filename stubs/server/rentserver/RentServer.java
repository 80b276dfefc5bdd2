// Stand-in for the app's backend: a small in-memory server on this machine that takes the app's form
// posts and answers JSON as the app reads it. Verification codes go to its console, which stands in
// for the SMS and voice gateway. Start: java stubs/server/rentserver/RentServer.java
// Settings (system properties): port (8089), bindings (stubs/server/wx-bindings.properties),
// switchTimeInterval seconds (3600), servicePhone (400-0000-0000).
package rentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class RentServer {

    static class User {
        String uid, userid, account, password, token;
    }

    static class Order {
        String orderId, userId, status = "awaiting";
    }

    /** verification code purposes: 0 register, 1 reset, 5 login, 6 voice login, 7 voice reset */
    private static final Set<String> CODE_TYPES = Set.of("0", "1", "5", "6", "7");

    private final HttpServer http;
    private final PrintStream console;
    private final Properties bindings = new Properties();
    private final long switchTimeInterval = Long.getLong("switchTimeInterval", 3600);
    private final String servicePhone = System.getProperty("servicePhone", "400-0000-0000");
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();

    public RentServer(int port, String bindingsFile, PrintStream console) throws IOException {
        this.console = console;
        try (InputStream in = new FileInputStream(bindingsFile)) {
            bindings.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("port", 8089);
        new RentServer(port, System.getProperty("bindings", "stubs/server/wx-bindings.properties"), System.out).start();
        System.out.println("rent server listening on 127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? null : cookie.replaceAll(".*SESSIONID=([^;]*).*", "$1");
        Map<String, Object> answer;
        switch (path) {
            case "user/user/sendVerifyCode.json": answer = sendVerifyCode(form); break;
            case "user/kbUser/verifyCodeLogin.json": answer = verifyCodeLogin(form); break;
            case "user/kbUser/userLogin.json": answer = userLogin(form); break;
            case "user/kbUser/userRegister.json": answer = userRegister(form); break;
            case "user/kbUser/resetPwd.json": answer = resetPwd(form); break;
            case "user/kbUser/autoLogin.json": answer = autoLogin(form); break;
            case "user/kbUser/logout.json": answer = logout(session); break;
            case "user/kbUser/appOAuth.json": answer = appOAuth(form); break;
            case "user/baseData/refreshApi.json": answer = refreshApi(); break;
            case "user/baseData/switchSet.json": answer = switchSet(); break;
            case "newOrder/pay.json": answer = pay(form); break;
            case "newOrder/confirmPay.json": answer = confirmPay(form); break;
            case "newOrder/cancelPay.json": answer = cancelPay(form); break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        Object loggedIn = answer.remove("session");
        if (loggedIn != null) {
            String id = newToken();
            sessions.put(id, (User) loggedIn);
            exchange.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + id + "; Path=/");
        }
        byte[] body = toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- users and codes

    private Map<String, Object> sendVerifyCode(Map<String, String> form) {
        String account = form.get("account");
        String type = form.get("type");
        if (!isMobile(account)) {
            return result("235", "手机号格式错误");
        }
        if (!CODE_TYPES.contains(String.valueOf(type))) {
            return result("102", "参数错误");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(account + "#" + type, code);
        console.println("verify code " + account + " type " + type + ": " + code);
        return result("100", "验证码已发送");
    }

    /** Checks and uses up the code sent to the account for that purpose. */
    private boolean takeCode(String account, String type, String code) {
        String key = account + "#" + type;
        if (code == null || !code.equals(codes.get(key))) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    private Map<String, Object> verifyCodeLogin(Map<String, String> form) {
        String account = form.get("account");
        String type = "voiceLogin".equals(form.get("type")) ? "6" : "login".equals(form.get("type")) ? "5" : null;
        if (type == null || !takeCode(account, type, form.get("code"))) {
            return result("312", "验证码错误");
        }
        User user = users.get(account);
        if (user == null) {
            user = createUser(account, null);
        }
        return loggedIn(user, "登录成功");
    }

    private Map<String, Object> userLogin(Map<String, String> form) {
        User user = users.get(form.get("account"));
        if (user == null) {
            return result("222", "账号不存在");
        }
        if (user.password == null || !user.password.equals(form.get("password"))) {
            return result("202", "密码错误");
        }
        return loggedIn(user, "登录成功");
    }

    private Map<String, Object> userRegister(Map<String, String> form) {
        String account = form.get("account");
        if (users.containsKey(account)) {
            return result("221", "账号已存在");
        }
        if (!takeCode(account, "0", form.get("code"))) {
            return result("312", "验证码错误");
        }
        return loggedIn(createUser(account, form.get("password")), "注册成功");
    }

    private Map<String, Object> resetPwd(Map<String, String> form) {
        String account = form.get("account");
        String type = "voiceResetPwd".equals(form.get("type")) ? "7" : "1";
        User user = users.get(account);
        if (user == null) {
            return result("222", "账号不存在");
        }
        if (!takeCode(account, type, form.get("code"))) {
            return result("312", "验证码错误");
        }
        user.password = form.get("password");
        return result("0", "密码已修改");
    }

    private Map<String, Object> autoLogin(Map<String, String> form) {
        for (User user : users.values()) {
            if (user.uid.equals(form.get("uid")) && user.token != null && user.token.equals(form.get("token"))) {
                Map<String, Object> answer = result("0", "登录成功");
                answer.put("data", userData(user));
                answer.put("session", user);
                return answer;
            }
        }
        return result("304", "登录已失效");
    }

    private Map<String, Object> logout(String session) {
        User user = session == null ? null : sessions.remove(session);
        if (user != null) {
            user.token = null;
        }
        return result("0", "已退出");
    }

    private Map<String, Object> appOAuth(Map<String, String> form) {
        if (!"wx".equals(form.get("oAuthType"))) {
            return result("102", "参数错误");
        }
        String account = bindings.getProperty(String.valueOf(form.get("tpCode")));
        if (account == null) {
            return result("308", "该微信未绑定手机号");
        }
        User user = users.get(account);
        return loggedIn(user != null ? user : createUser(account, null), "登录成功");
    }

    private User createUser(String account, String password) {
        User user = new User();
        user.uid = String.valueOf(users.size() + 1);
        user.userid = "u" + user.uid;
        user.account = account;
        user.password = password;
        users.put(account, user);
        return user;
    }

    private Map<String, Object> loggedIn(User user, String msg) {
        user.token = newToken();
        Map<String, Object> answer = result("0", msg);
        answer.put("data", userData(user));
        answer.put("session", user);
        return answer;
    }

    private static Map<String, Object> userData(User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uid", user.uid);
        data.put("userid", user.userid);
        data.put("account", user.account);
        data.put("token", user.token);
        return data;
    }

    // ---- base data

    private Map<String, Object> refreshApi() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("app", "passenger");
        data.put("serverTime", String.valueOf(System.currentTimeMillis()));
        data.put("switchTimeInterval", switchTimeInterval);
        Map<String, Object> answer = result("0", "");
        answer.put("data", data);
        return answer;
    }

    private Map<String, Object> switchSet() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("switch_voice_code", "true|" + servicePhone);
        Map<String, Object> answer = result("0", "");
        answer.put("data", data);
        return answer;
    }

    // ---- orders

    private Map<String, Object> pay(Map<String, String> form) {
        String orderId = form.get("orderId");
        String payMethod = form.get("payMethod");
        boolean knownUser = users.values().stream().anyMatch(u -> u.userid.equals(form.get("userId")));
        String refused = !knownUser ? "用户不存在"
                : orderId == null || orderId.isEmpty() || !("2".equals(payMethod) || "3".equals(payMethod)) ? "订单或支付方式有误"
                : null;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("flag", refused == null);
        if (refused != null) {
            answer.put("desc", refused);
            return answer;
        }
        Order order = new Order();
        order.orderId = orderId;
        order.userId = form.get("userId");
        orders.put(orderId, order);
        if ("2".equals(payMethod)) {
            answer.put("data", "out_trade_no=\"" + orderId + "\"&subject=\"租车订单\"&seller_id=\"rentserver\"");
        } else {
            Map<String, Object> prepay = new LinkedHashMap<>();
            prepay.put("partnerid", "rentserver");
            prepay.put("prepayid", "wx" + newToken());
            prepay.put("packageValue", "Sign=WXPay");
            prepay.put("noncestr", newToken());
            prepay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            prepay.put("sign", md5(toJson(prepay)));
            answer.put("data", toJson(prepay));
        }
        return answer;
    }

    private Map<String, Object> confirmPay(Map<String, String> form) {
        Order order = orders.get(form.get("orderId"));
        if (order == null) {
            return result("261", "订单不存在");
        }
        return "paid".equals(order.status) ? result("100", "支付成功") : result("252", "订单未支付");
    }

    private Map<String, Object> cancelPay(Map<String, String> form) {
        Order order = orders.get(form.get("orderId"));
        if (order == null || !order.userId.equals(form.get("userId"))) {
            return result("261", "订单不存在");
        }
        if (!"awaiting".equals(order.status)) {
            return result("252", "订单不可取消");
        }
        order.status = "cancelled";
        return result("0", "已取消支付");
    }

    // ---- helpers

    private static boolean isMobile(String account) {
        return account != null && account.matches("1[3-9]\\d{9}");
    }

    private String newToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static Map<String, Object> result(String code, String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    @SuppressWarnings("unchecked")
    private static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
