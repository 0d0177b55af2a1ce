/*
 * Stand-in for the real service: the account sign-in server. It runs on loopback only and is
 * plain, but does the real work: accounts and tokens are kept in memory while it runs, and each
 * answer is computed from what was sent ("result" 1 = success, see the account API contract).
 */
package standin.account;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ipotensic.baselib.utils.FormatUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServerStandIn {
    /** The region codes of the app's area list. */
    private static final Set<String> COUNTRY_CODES = Set.of("86", "1", "44", "81", "49", "33", "61", "82", "91", "7");
    private static final long TOKEN_LIFE_MS = 30L * 24 * 3600 * 1000;

    private static final class Account {
        final int id;
        String password, registrationId;

        Account(int id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private record Session(Account account, long expireTime) { }

    private final int requestedPort;
    /**
     * Accounts and tokens live only in these maps, so every account and session is lost when the
     * process ends, unlike the real server.
     */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>(); // email (lower case) -> account
    private final Map<String, Session> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    /** @param port HTTP port, 0 = any free port */
    public AccountServerStandIn(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        // Binds to the loopback address only, so only programs on this machine can reach it,
        // unlike the real sign-in server, which the app reaches over the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        JSONObject in = path.equals("/user/feedback") ? form(body) : JSON.parseObject(body);
        int result = switch (path) {
            case "/user/register" -> register(in);
            case "/user/login" -> login(in);
            case "/user/forget_password" -> forgetPassword(in);
            case "/user/logout" -> tokens.remove(in.getString("token")) != null ? 1 : 0;
            case "/user/bind_jpush" -> bindJPush(in);
            case "/user/feedback" -> feedback(in);
            case "/user/change_password" -> changePassword(in);
            default -> -1;
        };
        System.out.println("account: " + path + " -> " + result);
        JSONObject out = new JSONObject(true);
        out.put("result", result);
        if (result == 1 && path.equals("/user/login")) out.put("data", in.get("data"));
        byte[] bytes = out.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(result < 0 ? 404 : 200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private int register(JSONObject in) {
        String email = email(in);
        if (!FormatUtil.isEmail(email) || !FormatUtil.isTruePassword(in.getString("password"))
                || !COUNTRY_CODES.contains(in.getString("countryCode"))) {
            return 0;
        }
        if (accounts.containsKey(email)) return 2;
        accounts.put(email, new Account(10001 + accounts.size(), in.getString("password")));
        return 1;
    }

    /** On success puts the answer's "data" (id, token, avatar, expireTime) into in. */
    private int login(JSONObject in) {
        Account account = accounts.get(email(in));
        if (account == null || !account.password.equals(in.getString("password"))) return 0;
        String token = UUID.randomUUID().toString().replace("-", "");
        long expireTime = System.currentTimeMillis() + TOKEN_LIFE_MS;
        tokens.put(token, new Session(account, expireTime));
        JSONObject data = new JSONObject(true);
        data.put("id", account.id);
        data.put("token", token);
        data.put("expireTime", expireTime);
        in.put("data", data);
        return 1;
    }

    private int forgetPassword(JSONObject in) {
        Account account = accounts.get(email(in));
        if (account == null) return 0;
        account.password = "pw" + (100000 + (int) (Math.random() * 900000));
        // The new password is only printed to standard output; no mail is sent, although the
        // message says "mail to".
        System.out.println("account: mail to " + email(in) + ": your new password is " + account.password);
        return 1;
    }

    private int bindJPush(JSONObject in) {
        Session session = session(in.getString("token"), in.getString("uid"));
        if (session == null) return 0;
        session.account().registrationId = in.getString("registrationId");
        return 1;
    }

    /** The push registration id bound to the account of email, or null. */
    public String registrationIdOf(String email) {
        Account account = accounts.get(email.toLowerCase());
        return account == null ? null : account.registrationId;
    }

    private int feedback(JSONObject in) {
        String token = new String(Base64.getMimeDecoder().decode(in.getString("token")), StandardCharsets.UTF_8);
        if (session(token, in.getString("id")) == null) return 2;
        System.out.println("account: feedback from " + in.getString("id") + ": " + in.getString("content"));
        return 1;
    }

    private int changePassword(JSONObject in) {
        Session session = session(in.getString("token"), in.getString("uid"));
        if (session == null) return 2;
        String newPassword = in.getString("newPassword");
        if (!session.account().password.equals(in.getString("oldPassword")) || !FormatUtil.isTruePassword(newPassword)) {
            return 0;
        }
        session.account().password = newPassword;
        return 1;
    }

    /** The live session of token, or null; uid must be the token's account. */
    private Session session(String token, String uid) {
        Session s = token == null ? null : tokens.get(token);
        boolean ok = s != null && s.expireTime() > System.currentTimeMillis()
                && String.valueOf(s.account().id).equals(uid);
        return ok ? s : null;
    }

    private static String email(JSONObject in) {
        return String.valueOf(in.getString("email")).trim().toLowerCase();
    }

    /** The fields of an url-encoded form body. */
    private static JSONObject form(String body) {
        JSONObject out = new JSONObject();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) out.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Usage: AccountServerStandIn [port]; serves until killed. */
    public static void main(String[] args) throws Exception {
        AccountServerStandIn server = new AccountServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        server.start();
        System.out.println("account: http://127.0.0.1:" + server.getPort() + "/user/...");
    }
}
