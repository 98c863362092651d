/*
 * Small working replacement of the app's backend (the users and clip API that BackendManager calls
 * through Retrofit), started on loopback by tests and the start command. It keeps users, auth
 * codes, tokens, nodes, push messages and mails in memory and answers from them.
 */
package studio.cymevia.clipboard.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BackendServer extends LoopbackServer {

    private static final class User {
        final String email;
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Map<String, Node> nodes = new LinkedHashMap<>();
        int mails;

        User(String email) {
            this.email = email;
        }
    }

    private static final class Node {
        final String token;
        String platform;
        boolean enable;

        Node(String token, String platform, boolean enable) {
            this.token = token;
            this.platform = platform;
            this.enable = enable;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("token", token);
            map.put("platform", platform);
            map.put("is_enable", enable);
            return map;
        }
    }

    private final String clientId;
    private final String clientSecret;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> authCodes = new HashMap<>();
    private final Map<String, User> accessTokens = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();

    public BackendServer(String clientId, String clientSecret) {
        super("backend-server");
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    public BackendServer start() throws IOException {
        super.start();
        return this;
    }

    // ---- test API ----

    /** The server auth code Google would give the app for this account; one use only. */
    public synchronized String issueAuthCode(String email) {
        String code = "4/" + randomToken();
        authCodes.put(code, user(email));
        return code;
    }

    /** A token pair for the account, as a finished sign-in would have stored. */
    public synchronized Map<String, String> issueTokens(String email) {
        Map<String, String> tokens = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : newTokens(user(email)).entrySet()) {
            tokens.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return tokens;
    }

    public synchronized String userId(String email) {
        return user(email).id;
    }

    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    public synchronized List<Map<String, Object>> nodes(String email) {
        return nodeList(user(email));
    }

    /** Registers a node as another device of the account would. */
    public synchronized void addNode(String email, String token, String platform, boolean enable) {
        putNode(user(email), new Node(token, platform, enable));
    }

    /** Push messages (data maps) recorded for a node token, oldest first. */
    public synchronized List<Map<String, String>> pushesFor(String nodeToken) {
        return new ArrayList<>(pushes.getOrDefault(nodeToken, new ArrayList<>()));
    }

    public synchronized int mailCount(String email) {
        User user = users.get(email);
        return user == null ? 0 : user.mails;
    }

    // ---- HTTP ----

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith("/")) path += "/";
            String method = exchange.getRequestMethod();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                if (path.equals("/v1/users/convert-token/") && method.equals("POST")) {
                    convertToken(exchange, body);
                } else if (path.equals("/auth/token/") && method.equals("POST")) {
                    refresh(exchange, body);
                } else if (path.startsWith("/v1/clip/")) {
                    User user = bearerUser(exchange);
                    if (user == null) {
                        send(exchange, 401, error("Authentication credentials were not provided or are invalid."));
                    } else {
                        clip(exchange, method, path, body, user);
                    }
                } else {
                    send(exchange, 404, error("Not found."));
                }
            }
        } catch (RuntimeException e) {
            if (exchange.getResponseCode() == -1) send(exchange, 400, error(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void convertToken(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, String> form = form(exchange, body);
        User user = clientMatches(form) && "authorization_code".equals(form.get("grant_type"))
                ? authCodes.remove(form.get("token")) : null;
        if (user == null) {
            send(exchange, 400, oauthError("invalid_grant"));
        } else {
            send(exchange, 200, gson.toJson(newTokens(user)));
        }
    }

    private void refresh(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, String> form = form(exchange, body);
        String refreshToken = form.get("refresh_token");
        User user = clientMatches(form) && "refresh_token".equals(form.get("grant_type"))
                ? refreshTokens.get(refreshToken) : null;
        if (user == null) {
            send(exchange, 400, oauthError("invalid_grant"));
        } else {
            // The refresh token stays valid, so calls that hit 401 together can all refresh.
            send(exchange, 200, gson.toJson(newTokens(user, refreshToken)));
        }
    }

    private void clip(HttpExchange exchange, String method, String path, byte[] body, User user)
            throws IOException {
        switch (path) {
            case "/v1/clip/nodes/":
                nodes(exchange, method, body, user);
                return;
            case "/v1/clip/send/":
                if (!method.equals("POST")) break;
                JsonObject request = json(body);
                String from = request.has("from_node_token") ? request.get("from_node_token").getAsString() : "";
                List<String> targets = new ArrayList<>();
                if (request.has("to_node_tokens")) {
                    request.getAsJsonArray("to_node_tokens").forEach(t -> targets.add(t.getAsString()));
                }
                if (!request.has("file_id") || !request.has("file_type")) {
                    send(exchange, 400, error("file_id and file_type are required."));
                    return;
                }
                for (Node node : user.nodes.values()) {
                    boolean wanted = targets.isEmpty() ? !node.token.equals(from) : targets.contains(node.token);
                    if (wanted && node.enable) {
                        Map<String, String> data = new LinkedHashMap<>();
                        data.put("action", "send");
                        data.put("file_id", request.get("file_id").getAsString());
                        data.put("file_type", request.get("file_type").getAsString());
                        data.put("from_node_token", from);
                        // Nothing is delivered to any device here: the data map is only appended
                        // to the in-memory list that pushesFor returns.
                        pushes.computeIfAbsent(node.token, k -> new ArrayList<>()).add(data);
                    }
                }
                send(exchange, 200, null);
                return;
            case "/v1/clip/mail/":
                if (!method.equals("POST")) break;
                // Only the account's counter, read by mailCount, goes up; no mail is built or
                // sent.
                user.mails++;
                send(exchange, 200, null);
                return;
            case "/v1/clip/config/":
                if (!method.equals("GET")) break;
                Map<String, Object> config = new LinkedHashMap<>();
                // Fixed values: approval is always true for every account, and the config carries
                // no settings other than these two.
                config.put("approval", true);
                config.put("user_id", user.id);
                send(exchange, 200, gson.toJson(config));
                return;
            default:
                send(exchange, 404, error("Not found."));
                return;
        }
        send(exchange, 405, error("Method \"" + method + "\" not allowed."));
    }

    private void nodes(HttpExchange exchange, String method, byte[] body, User user) throws IOException {
        if (!method.equals("GET")) {
            JsonObject request = json(body);
            if (!request.has("token") || request.get("token").getAsString().isEmpty()) {
                send(exchange, 400, error("token is required."));
                return;
            }
            String token = request.get("token").getAsString();
            String platform = request.has("platform") ? request.get("platform").getAsString() : "Android";
            boolean enable = !request.has("is_enable") || request.get("is_enable").getAsBoolean();
            switch (method) {
                case "POST":
                    putNode(user, new Node(token, platform, enable));
                    break;
                case "PUT":
                    Node node = user.nodes.get(token);
                    if (node == null) {
                        send(exchange, 404, error("Not found."));
                        return;
                    }
                    node.platform = platform;
                    node.enable = enable;
                    break;
                case "DELETE":
                    user.nodes.remove(token);
                    break;
                default:
                    send(exchange, 405, error("Method \"" + method + "\" not allowed."));
                    return;
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("nodes", nodeList(user));
        send(exchange, 200, gson.toJson(response));
    }

    // ---- state helpers (called with the lock held) ----

    private User user(String email) {
        return users.computeIfAbsent(email, User::new);
    }

    /** A device token belongs to one account: registering it moves it here. */
    private void putNode(User owner, Node node) {
        for (User user : users.values()) user.nodes.remove(node.token);
        owner.nodes.put(node.token, node);
    }

    private List<Map<String, Object>> nodeList(User user) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Node node : user.nodes.values()) list.add(node.toMap());
        return list;
    }

    private Map<String, Object> newTokens(User user) {
        return newTokens(user, randomToken());
    }

    private Map<String, Object> newTokens(User user, String refresh) {
        String access = randomToken();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        Map<String, Object> tokens = new LinkedHashMap<>();
        tokens.put("access_token", access);
        // expires_in always reports 36000 seconds, but an access token here never lapses with
        // time, unlike an OAuth server, which stops honouring it after that lifetime; only
        // expireAccessTokens drops access tokens.
        tokens.put("expires_in", 36000);
        tokens.put("token_type", "Bearer");
        tokens.put("scope", "read write");
        tokens.put("refresh_token", refresh);
        return tokens;
    }

    private User bearerUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        return accessTokens.get(header.substring("Bearer ".length()).trim());
    }

    private boolean clientMatches(Map<String, String> form) {
        return clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret"));
    }

    private String randomToken() {
        StringBuilder sb = new StringBuilder();
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < 30; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- request and response helpers ----

    /** multipart/form-data parts or an urlencoded form, as name to value. */
    private static Map<String, String> form(HttpExchange exchange, byte[] body) {
        Map<String, String> form = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int b = type.indexOf("boundary=");
        if (type.startsWith("multipart/form-data") && b >= 0) {
            String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                java.util.regex.Matcher name = java.util.regex.Pattern
                        .compile("(?i)content-disposition:[^\r\n]*\\bname=\"([^\"]*)\"")
                        .matcher(part.substring(0, split));
                if (!name.find()) continue;
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    private JsonObject json(byte[] body) {
        try {
            JsonObject object = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            if (object == null) throw new IllegalArgumentException("JSON body expected.");
            return object;
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            throw new IllegalArgumentException("JSON parse error: " + e.getMessage());
        }
    }

    private String error(String detail) {
        return gson.toJson(Map.of("detail", detail));
    }

    private String oauthError(String error) {
        return gson.toJson(Map.of("error", error));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
