/*
 * Stand-in for the cloud-save server (replacement, not the real service): JDK HttpServer on a
 * loopback port, saves held in memory per gameId, channelId and userId.
 * GET /getuserdatav8 answers one code byte; 1 (a save is held) or 2 (none), each followed by the
 * save's version and a fresh upload token for that account as little-endian ints, then for 1 the
 * gzip of the save
 * JSON; 0 alone for a wrong secret or a missing parameter.
 * POST /saveuserdatav8 stores the gzip body for a right secret, a token issued for the account and a
 * version above the held one, and answers {"code":1|0,"msg":...}.
 * On its own: java -cp minimal-json-0.9.5.jar stubs/cn/norrovia/stubs/CloudSaveServer.java PORT SECRET
 */
package cn.norrovia.stubs;

import com.eclipsesource.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CloudSaveServer {

    private final HttpServer server;
    private final String secret;
    private final Map<String, JsonObject> saves = new HashMap<>();
    /** upload token to the account it was issued for */
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** requests answered so far */
    public final AtomicInteger requests = new AtomicInteger();

    public CloudSaveServer(int port, String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/getuserdatav8", this::get);
        server.createContext("/saveuserdatav8", this::save);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Holds a save for the account as an upload would; the JSON's version is kept. */
    public synchronized void hold(String gameId, String channelId, String userId, JsonObject save) {
        saves.put(account(gameId, channelId, userId), save.set("userId", userId));
    }

    /** The save held for the account, or null. */
    public synchronized JsonObject held(String gameId, String channelId, String userId) {
        return saves.get(account(gameId, channelId, userId));
    }

    private static String account(String gameId, String channelId, String userId) {
        return gameId + "/" + channelId + "/" + userId;
    }

    private synchronized void get(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> q = query(exchange, "gameId", "channelId", "version", "userId", "platform");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (q == null) {
            reply.write(0);
        } else {
            String account = account(q.get("gameId"), q.get("channelId"), q.get("userId"));
            JsonObject save = saves.get(account);
            int token = random.nextInt(Integer.MAX_VALUE);
            tokens.put(String.valueOf(token), account);
            reply.write(save == null ? 2 : 1);
            reply.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(save == null ? 0 : save.get("version").asInt()).putInt(token).array());
            if (save != null) {
                GZIPOutputStream gzip = new GZIPOutputStream(reply);
                gzip.write(save.toString().getBytes(StandardCharsets.UTF_8));
                gzip.close();
            }
        }
        answer(exchange, reply.toByteArray());
    }

    private synchronized void save(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> q = query(exchange, "gameId", "channelId", "version", "userId", "token", "platform");
        String why = null;
        int version = 0;
        JsonObject save = null;
        try {
            if (q == null) {
                why = "wrong secret or missing parameter";
            } else if (!account(q.get("gameId"), q.get("channelId"), q.get("userId")).equals(tokens.get(q.get("token")))) {
                why = "token not issued for this account";
            } else {
                version = Integer.parseInt(q.get("version"));
                JsonObject heldSave = held(q.get("gameId"), q.get("channelId"), q.get("userId"));
                if (heldSave != null && version <= heldSave.get("version").asInt()) {
                    why = "version not above the held save";
                } else {
                    save = JsonObject.readFrom(new String(unzip(exchange.getRequestBody()), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            why = "bad request: " + e;
        }
        if (why == null) {
            hold(q.get("gameId"), q.get("channelId"), q.get("userId"), save.set("version", version));
        }
        JsonObject res = new JsonObject().add("code", why == null ? 1 : 0).add("msg", why == null ? "ok" : why);
        answer(exchange, res.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The query's parameters, or null when the secret is wrong or a parameter is missing. */
    private Map<String, String> query(HttpExchange exchange, String... required) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        for (String name : required) {
            if (q.get(name) == null || q.get(name).isEmpty()) {
                return null;
            }
        }
        return secret.equals(q.get("secret")) ? q : null;
    }

    private static byte[] unzip(InputStream body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(body)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = gzip.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudSaveServer server = new CloudSaveServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("cloud-save server at " + server.baseUrl());
    }
}
