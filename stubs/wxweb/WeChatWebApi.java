// Stand-in for WeChat's web API (sns/oauth2/access_token, sns/auth, sns/oauth2/refresh_token, sns/userinfo),
// a sign-in service that can't be reached here: an HTTP server on a free loopback port that keeps its codes and
// tokens in memory. Point NetworkUtil.ORIGIN_PROPERTY at origin() to use it.
package wxweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class WeChatWebApi {

    private final HttpServer server;
    private final Set<String> usedCodes = new HashSet<>();
    private final Map<String, String> accessTokens = new HashMap<>(); // token -> openid
    private final Map<String, String> refreshTokens = new HashMap<>(); // token -> openid
    /** Calls taken so far. */
    public final AtomicInteger calls = new AtomicInteger();

    public WeChatWebApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns/", this::handle);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The user that an authorization code stands for. */
    public static String openIdFor(String code) {
        // The openid is derived from the code alone, so the same code always means the same user;
        // the real service ties an openid to the signed-in account and the app, not to the code.
        return "o" + UUID.nameUUIDFromBytes(code.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** Lets every access token of this user lapse, as the service does after expires_in. */
    public synchronized void expireTokens(String openid) {
        accessTokens.values().removeIf(openid::equals);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        calls.incrementAndGet();
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String openid = q.get("openid");
        boolean live = openid != null && openid.equals(accessTokens.get(q.get("access_token")));
        String invalidToken = error(40001, "invalid access_token");
        String body;
        switch (exchange.getRequestURI().getPath()) {
            case "/sns/oauth2/access_token": {
                String code = q.getOrDefault("code", "");
                // appid and secret are ignored here, while the real service rejects an exchange
                // without valid ones.
                if (!"authorization_code".equals(q.get("grant_type")) || code.isEmpty() || !usedCodes.add(code)) {
                    body = error(40163, "code been used or invalid");
                } else {
                    String refresh = UUID.randomUUID().toString();
                    refreshTokens.put(refresh, openIdFor(code));
                    body = tokens(refresh);
                }
                break;
            }
            case "/sns/oauth2/refresh_token":
                body = "refresh_token".equals(q.get("grant_type")) && refreshTokens.containsKey(q.get("refresh_token"))
                        ? tokens(q.get("refresh_token")) : error(40030, "invalid refresh_token");
                break;
            case "/sns/auth":
                body = live ? error(0, "ok") : invalidToken;
                break;
            case "/sns/userinfo":
                // A fixed profile with only openid and nickname; the real sns/userinfo answer also
                // carries fields such as sex, city and headimgurl.
                body = live ? "{\"openid\":\"" + openid + "\",\"nickname\":\"player\"}" : invalidToken;
                break;
            default:
                body = error(40066, "invalid url");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String tokens(String refresh) {
        String access = UUID.randomUUID().toString();
        String openid = refreshTokens.get(refresh);
        accessTokens.put(access, openid);
        return String.format("{\"access_token\":\"%s\",\"expires_in\":7200,\"refresh_token\":\"%s\",\"openid\":\"%s\",\"scope\":\"snsapi_userinfo\"}",
                access, refresh, openid);
    }

    private static String error(int code, String message) {
        return String.format("{\"errcode\":%d,\"errmsg\":\"%s\"}", code, message);
    }
}
