/*
 * Stand-in for the real service: the account sign-in server. It runs on loopback only and is
 * plain, but does the real work: accounts and tokens are kept in memory while it runs, and each
 * answer is computed from what was sent ("result" 1 = success, see the account API contract).
 */
package standin.account;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServerStandIn {

    /** The region codes of the app's area list. */
    private static final Set<Integer> COUNTRY_CODES = Set.of(86, 1, 44, 81, 49, 33, 61, 82, 91, 7);
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final long TOKEN_LIFE_MS = TimeUnit.DAYS.toMillis(30);
    private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    private static final class Account {
        final int id;
        volatile String password;
        String countryCode;
        volatile String registrationId;

        Account(int id, String password, String countryCode) {
            this.id = id;
            this.password = password;
            this.countryCode = countryCode;
        }
    }

    private record Session(int id, long expireTime) { }

    private final int requestedPort;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>(); // email (lower case) -> account
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(10001);
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    /** @param port HTTP port, 0 = any free port */
    public AccountServerStandIn(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 16);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "account-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, result(0));
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String path = ex.getRequestURI().getPath();
            JSONObject in;
            try {
                in = path.equals("/user/feedback") && !type.contains("json") ? form(body, type) : JSON.parseObject(body);
            } catch (RuntimeException e) {
                in = null;
            }
            if (in == null) in = new JSONObject();
            JSONObject out = switch (path) {
                case "/user/register" -> register(in);
                case "/user/login" -> login(in);
                case "/user/forget_password" -> forgetPassword(in);
                case "/user/logout" -> logout(in);
                case "/user/bind_jpush" -> bindJPush(in);
                case "/user/feedback" -> feedback(in);
                case "/user/change_password" -> changePassword(in);
                default -> null;
            };
            System.out.println("account: " + path + " -> " + (out == null ? "404" : out.getIntValue("result")));
            reply(ex, out == null ? 404 : 200, out == null ? result(0) : out);
        }
    }

    private JSONObject register(JSONObject in) {
        String email = str(in, "email").trim().toLowerCase();
        String password = str(in, "password");
        String code = str(in, "countryCode").trim().replaceFirst("^\\+", "");
        if (!EMAIL.matcher(email).matches() || !isTruePassword(password) || !code.matches("\\d{1,4}")
                || !COUNTRY_CODES.contains(Integer.parseInt(code))) {
            return result(0);
        }
        synchronized (accounts) {
            if (accounts.containsKey(email)) return result(2);
            accounts.put(email, new Account(nextId.getAndIncrement(), password, code));
        }
        return result(1);
    }

    private JSONObject login(JSONObject in) {
        Account account = accounts.get(str(in, "email").trim().toLowerCase());
        if (account == null || !account.password.equals(str(in, "password"))) return result(0);
        String token = randomText(32);
        long expireTime = System.currentTimeMillis() + TOKEN_LIFE_MS;
        tokens.put(token, new Session(account.id, expireTime));
        JSONObject data = new JSONObject(true);
        data.put("id", account.id);
        data.put("token", token);
        data.put("avatar", null);
        data.put("expireTime", expireTime);
        JSONObject out = result(1);
        out.put("data", data);
        return out;
    }

    private JSONObject forgetPassword(JSONObject in) {
        String email = str(in, "email").trim().toLowerCase();
        Account account = accounts.get(email);
        if (account == null) return result(0);
        String password;
        do {
            password = randomText(8);
        } while (!isTruePassword(password));
        account.password = password;
        System.out.println("account: mail to " + email + ": your new password is " + password);
        return result(1);
    }

    private JSONObject logout(JSONObject in) {
        String token = str(in, "token");
        Session s = tokens.get(token);
        boolean ok = s != null && (str(in, "uid").isBlank() || str(in, "uid").trim().equals(String.valueOf(s.id())));
        if (ok) tokens.remove(token);
        return result(ok ? 1 : 0);
    }

    private JSONObject bindJPush(JSONObject in) {
        Session session = session(str(in, "token"), str(in, "uid"));
        if (session == null) return result(0);
        accountOf(session.id()).registrationId = str(in, "registrationId");
        return result(1);
    }

    private JSONObject feedback(JSONObject in) {
        String token;
        try {
            token = new String(Base64.getMimeDecoder().decode(str(in, "token").trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return result(2);
        }
        if (session(token, str(in, "id")) == null) return result(2);
        System.out.println("account: feedback from " + str(in, "id") + ": " + str(in, "content"));
        return result(1);
    }

    private JSONObject changePassword(JSONObject in) {
        Session session = session(str(in, "token"), str(in, "uid"));
        if (session == null) return result(2);
        Account account = accountOf(session.id());
        String newPassword = str(in, "newPassword");
        if (!account.password.equals(str(in, "oldPassword")) || !isTruePassword(newPassword)) return result(0);
        account.password = newPassword;
        return result(1);
    }

    /** The live session of token, or null; uid, when sent, must be the token's account. */
    private Session session(String token, String uid) {
        Session s = tokens.get(token);
        if (s == null || s.expireTime() <= System.currentTimeMillis()) return null;
        return uid.isBlank() || uid.trim().equals(String.valueOf(s.id())) ? s : null;
    }

    private Account accountOf(int id) {
        return accounts.values().stream().filter(a -> a.id == id).findFirst().orElseThrow();
    }

    /** FormatUtil.isTruePassword: 6..16 letters and digits, at least one of each. */
    static boolean isTruePassword(String p) {
        return p.matches("[A-Za-z0-9]{6,16}") && p.matches(".*[A-Za-z].*") && p.matches(".*\\d.*");
    }

    private String randomText(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) b.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return b.toString();
    }

    private static String str(JSONObject in, String key) {
        String s = in.getString(key);
        return s == null ? "" : s;
    }

    private static JSONObject result(int code) {
        JSONObject out = new JSONObject(true);
        out.put("result", code);
        return out;
    }

    private static void reply(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] body = JSON.toJSONString(json, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** The fields of a form body, url-encoded or multipart (file parts are skipped). */
    private static JSONObject form(String body, String type) {
        JSONObject out = new JSONObject();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && boundary.find()) {
            for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, split));
                if (!name.find() || part.substring(0, split).contains("filename=")) continue;
                String value = part.substring(split + 4);
                out.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
            return out;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Usage: AccountServerStandIn [port]; serves until killed. */
    public static void main(String[] args) throws Exception {
        AccountServerStandIn server = new AccountServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("account: http://127.0.0.1:" + server.getPort() + "/user/...");
        Thread.currentThread().join();
    }
}
