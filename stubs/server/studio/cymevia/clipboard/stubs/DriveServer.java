/*
 * Small working replacement of the app's backend for files: the Google Drive v3 REST subset that
 * DriveManager's calls send through the Drive client (create with resumable, multipart or media
 * upload, list, get, download, delete, and image thumbnails), started on loopback by tests and the
 * start command. Files live in memory, each owned by the account named in "Bearer stub-token.<email>".
 */
package studio.cymevia.clipboard.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public final class DriveServer extends LoopbackServer {

    private static final String APP_DATA = "appDataFolder";
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final class DriveFile {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String owner;
        String name;
        String mimeType;
        List<String> parents;
        Map<String, String> appProperties = new LinkedHashMap<>();
        long createdMillis;
        byte[] content;
        int[] imageSize; // width, height when the content is a readable image
    }

    private static final class Upload {
        String owner;
        JsonObject metadata;
        String contentType;
        String fields;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    /** A request that is answered with a Drive error body. */
    private static final class DriveError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String reason;

        DriveError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, DriveFile> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private long lastCreatedMillis;

    public DriveServer() {
        super("drive-server");
    }

    @Override
    public DriveServer start() throws IOException {
        super.start();
        return this;
    }

    // ---- test API ----

    /** Adds a file to the account's app data folder, as another device's upload would; gives its id. */
    public synchronized String putFile(String email, String name, String mimeType, byte[] content,
                                       Map<String, String> appProperties) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", name);
        JsonArray parents = new JsonArray();
        parents.add(APP_DATA);
        metadata.add("parents", parents);
        metadata.add("appProperties", gson.toJsonTree(appProperties == null ? Map.of() : appProperties));
        return create(email, metadata, mimeType, content).id;
    }

    /** The account's files, oldest first: id, name, mimeType, parents, appProperties, createdTime, content. */
    public synchronized List<Map<String, Object>> files(String email) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DriveFile file : files.values()) {
            if (!file.owner.equals(email)) continue;
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", file.id);
            map.put("name", file.name);
            map.put("mimeType", file.mimeType);
            map.put("parents", new ArrayList<>(file.parents));
            map.put("appProperties", new LinkedHashMap<>(file.appProperties));
            map.put("createdTime", RFC3339.format(Instant.ofEpochMilli(file.createdMillis)));
            map.put("content", file.content.clone());
            list.add(map);
        }
        return list;
    }

    /** Removes a file as another device would; true when it was there. */
    public synchronized boolean removeFile(String id) {
        return files.remove(id) != null;
    }

    // ---- HTTP ----

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = body(exchange);
            synchronized (this) {
                if (path.startsWith("/thumbnail/") && method.equals("GET")) {
                    DriveFile file = files.get(path.substring("/thumbnail/".length()));
                    if (file == null || file.imageSize == null) throw notFound(path);
                    // Sends the stored original bytes unscaled, where Drive's thumbnailLink serves
                    // a reduced-size image; the width and height are not limited here.
                    sendBytes(exchange, 200, file.mimeType, file.content, null);
                } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && query.containsKey("upload_id")) {
                    resumablePut(exchange, query.get("upload_id"), body);
                } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                    upload(exchange, owner(exchange), query, body);
                } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                    list(exchange, owner(exchange), query);
                } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                    String owner = owner(exchange);
                    DriveFile file = create(owner, json(body), null, new byte[0]);
                    sendJson(exchange, 200, select(toJson(file), fieldsOrDefault(query.get("fields"))));
                } else if (path.startsWith("/drive/v3/files/")) {
                    String owner = owner(exchange);
                    String id = path.substring("/drive/v3/files/".length());
                    DriveFile file = files.get(id);
                    if (file == null || !file.owner.equals(owner)) throw notFound(id);
                    if (method.equals("DELETE")) {
                        files.remove(id);
                        exchange.sendResponseHeaders(204, -1);
                    } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                        download(exchange, file);
                    } else if (method.equals("GET")) {
                        sendJson(exchange, 200, select(toJson(file), fieldsOrDefault(query.get("fields"))));
                    } else {
                        // There is no update method: a PATCH to a file gets 405 here, whereas
                        // Drive v3 updates metadata and content through PATCH.
                        throw new DriveError(405, "methodNotAllowed", "Method not allowed.");
                    }
                } else {
                    throw new DriveError(404, "notFound", "Not Found");
                }
            }
        } catch (DriveError e) {
            if (exchange.getResponseCode() == -1) sendError(exchange, e);
        } catch (RuntimeException e) {
            if (exchange.getResponseCode() == -1) sendError(exchange, new DriveError(400, "badRequest", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void upload(HttpExchange exchange, String owner, Map<String, String> query, byte[] body) throws IOException {
        String type = header(exchange, "Content-Type");
        switch (String.valueOf(query.get("uploadType"))) {
            case "resumable": {
                Upload upload = new Upload();
                upload.owner = owner;
                upload.metadata = body.length == 0 ? new JsonObject() : json(body);
                upload.contentType = header(exchange, "X-Upload-Content-Type");
                upload.fields = query.get("fields");
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uploadId, upload);
                exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                sendBytes(exchange, 200, null, new byte[0], null);
                return;
            }
            case "multipart": {
                Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(type));
                if (!boundary.find()) throw new DriveError(400, "badContent", "Multipart boundary missing.");
                List<String[]> parts = multipart(body, boundary.group(1));
                if (parts.size() != 2) throw new DriveError(400, "badContent", "Expected metadata and media parts.");
                JsonObject metadata = json(parts.get(0)[1].getBytes(StandardCharsets.ISO_8859_1));
                DriveFile file = create(owner, metadata, parts.get(1)[0], parts.get(1)[1].getBytes(StandardCharsets.ISO_8859_1));
                sendJson(exchange, 200, select(toJson(file), fieldsOrDefault(query.get("fields"))));
                return;
            }
            case "media": {
                DriveFile file = create(owner, new JsonObject(), type, body);
                sendJson(exchange, 200, select(toJson(file), fieldsOrDefault(query.get("fields"))));
                return;
            }
            default:
                throw new DriveError(400, "invalidParameter", "Unsupported uploadType.");
        }
    }

    /** One chunk (or all) of a resumable upload; 308 with the received range until complete. */
    private void resumablePut(HttpExchange exchange, String uploadId, byte[] body) throws IOException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) throw new DriveError(404, "notFound", "Upload session not found.");
        long received = upload.data.size();
        long total;
        String range = header(exchange, "Content-Range");
        if (range == null) {
            upload.data.write(body, 0, body.length);
            total = upload.data.size();
        } else {
            Matcher m = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)").matcher(range.trim());
            if (!m.matches()) throw new DriveError(400, "badContent", "Bad Content-Range.");
            if (m.group(1) != null) {
                long first = Long.parseLong(m.group(1));
                if (first > received) throw new DriveError(400, "badContent", "Chunk does not follow the received bytes.");
                int skip = (int) Math.min(body.length, received - first);
                upload.data.write(body, skip, body.length - skip);
            }
            total = m.group(3).equals("*") ? -1 : Long.parseLong(m.group(3));
        }
        if (total >= 0 && upload.data.size() >= total) {
            uploads.remove(uploadId);
            String type = upload.contentType != null ? upload.contentType : header(exchange, "Content-Type");
            DriveFile file = create(upload.owner, upload.metadata, type, upload.data.toByteArray());
            sendJson(exchange, 200, select(toJson(file), fieldsOrDefault(upload.fields)));
        } else {
            if (upload.data.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            sendBytes(exchange, 308, null, new byte[0], null);
        }
    }

    private void list(HttpExchange exchange, String owner, Map<String, String> query) throws IOException {
        List<String> spaces = Arrays.asList(query.getOrDefault("spaces", "drive").split("\\s*,\\s*"));
        Predicate<DriveFile> match = parseQuery(query.get("q"));
        List<DriveFile> found = new ArrayList<>();
        for (DriveFile file : files.values()) {
            String space = file.parents.contains(APP_DATA) ? APP_DATA : "drive";
            if (file.owner.equals(owner) && spaces.contains(space) && match.test(file)) found.add(file);
        }
        found.sort(order(query.get("orderBy")));
        int pageSize = Math.min(1000, Integer.parseInt(query.getOrDefault("pageSize", "100")));
        if (pageSize < 1) throw new DriveError(400, "invalidParameter", "Invalid pageSize.");
        // Page tokens are plain list offsets written as decimal text, not the opaque tokens Drive
        // gives. A token that is not a number makes parseInt throw, which is answered as 400
        // badRequest.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int end = Math.min(found.size(), start + pageSize);
        JsonObject response = new JsonObject();
        response.addProperty("kind", "drive#fileList");
        if (end < found.size()) response.addProperty("nextPageToken", String.valueOf(end));
        response.addProperty("incompleteSearch", false);
        JsonArray array = new JsonArray();
        for (DriveFile file : found.subList(Math.min(start, end), end)) array.add(toJson(file));
        response.add("files", array);
        String fields = query.get("fields");
        sendJson(exchange, 200, select(response, parseFields(fields != null ? fields
                : "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)")));
    }

    private void download(HttpExchange exchange, DriveFile file) throws IOException {
        byte[] content = file.content;
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(header(exchange, "Range")));
        if (range.matches() && content.length > 0) {
            int first = Integer.parseInt(range.group(1));
            long last = range.group(2).isEmpty() ? content.length - 1 : Math.min(content.length - 1, Long.parseLong(range.group(2)));
            if (first >= content.length) throw new DriveError(416, "requestedRangeNotSatisfiable", "Range not satisfiable.");
            sendBytes(exchange, 206, file.mimeType, Arrays.copyOfRange(content, first, (int) last + 1),
                    "bytes " + first + "-" + last + "/" + content.length);
        } else {
            sendBytes(exchange, 200, file.mimeType, content, null);
        }
    }

    // ---- files ----

    private DriveFile create(String owner, JsonObject metadata, String contentType, byte[] content) {
        DriveFile file = new DriveFile();
        file.owner = owner;
        file.name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        file.mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                : contentType != null ? contentType.split(";")[0].trim() : "application/octet-stream";
        file.parents = new ArrayList<>();
        if (metadata.has("parents")) metadata.getAsJsonArray("parents").forEach(p -> file.parents.add(p.getAsString()));
        if (file.parents.isEmpty()) file.parents.add("root");
        if (metadata.has("appProperties")) {
            for (Map.Entry<String, JsonElement> e : metadata.getAsJsonObject("appProperties").entrySet()) {
                file.appProperties.put(e.getKey(), e.getValue().getAsString());
            }
        }
        file.content = content;
        // Creation times are forced to increase strictly, at least one millisecond apart, so
        // createdTime ordering has no ties. For example, two files made in the same millisecond T
        // get T and T+1.
        file.createdMillis = Math.max(System.currentTimeMillis(), lastCreatedMillis + 1);
        lastCreatedMillis = file.createdMillis;
        if (file.mimeType.startsWith("image/")) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
                if (image != null) file.imageSize = new int[]{image.getWidth(), image.getHeight()};
            } catch (IOException | RuntimeException e) {
                file.imageSize = null;
            }
        }
        files.put(file.id, file);
        return file;
    }

    /** The whole file resource; int64 fields (size) are strings, as Drive writes them. */
    private JsonObject toJson(DriveFile file) {
        // Only these fields exist here. Drive fields such as md5Checksum, owners or version are
        // absent, so selecting them through fields returns nothing for them.
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        json.add("parents", gson.toJsonTree(file.parents));
        json.add("spaces", gson.toJsonTree(List.of(file.parents.contains(APP_DATA) ? APP_DATA : "drive")));
        if (!file.appProperties.isEmpty()) json.add("appProperties", gson.toJsonTree(file.appProperties));
        String time = RFC3339.format(Instant.ofEpochMilli(file.createdMillis));
        json.addProperty("createdTime", time);
        // modifiedTime always equals createdTime, since nothing here changes a file after it is
        // created.
        json.addProperty("modifiedTime", time);
        json.addProperty("size", String.valueOf(file.content.length));
        // trashed is always false: there is no trash here, and DELETE removes a file at once.
        json.addProperty("trashed", false);
        json.addProperty("hasThumbnail", file.imageSize != null);
        if (file.imageSize != null) {
            json.addProperty("thumbnailLink", url() + "thumbnail/" + file.id);
            JsonObject image = new JsonObject();
            image.addProperty("width", file.imageSize[0]);
            image.addProperty("height", file.imageSize[1]);
            json.add("imageMediaMetadata", image);
        }
        return json;
    }

    /** The q forms: mimeType or name (=, !=) 'value', 'id' in parents, trashed = bool, joined by "and". */
    /** The app's queries: one mimeType = or != clause. */
    private static Predicate<DriveFile> parseQuery(String q) {
        // Unlike Drive, which accepts its whole query language (name, parents, trashed, joined
        // with and/or), any q other than one mimeType = or != clause is refused here with 400
        // Invalid Value.
        if (q == null || q.isBlank()) return f -> true;
        Matcher m = Pattern.compile("mimeType\\s*(=|!=)\\s*'([^']*)'").matcher(q.trim());
        if (!m.matches()) throw new DriveError(400, "invalid", "Invalid Value");
        boolean equal = m.group(1).equals("=");
        String mimeType = m.group(2);
        return f -> mimeType.equals(f.mimeType) == equal;
    }

    /** The app's order: createdTime, optionally desc. */
    private static Comparator<DriveFile> order(String orderBy) {
        // Every orderBy key sorts by createdTime, and only a trailing " desc" is honoured, where
        // Drive sorts by the keys it names, such as name or modifiedTime.
        Comparator<DriveFile> order = Comparator.comparingLong(f -> f.createdMillis);
        return orderBy != null && orderBy.trim().endsWith(" desc") ? order.reversed() : order;
    }

    // ---- partial response ("fields") ----

    private static Map<String, Object> fieldsOrDefault(String fields) {
        return parseFields(fields != null ? fields : "kind,id,name,mimeType");
    }

    /** "a,b(c,d/*),e/f" as a tree: a name maps to null (whole value) or to the tree of its sub-fields. */
    private static Map<String, Object> parseFields(String fields) {
        Map<String, Object> tree = new LinkedHashMap<>();
        int end = parseFieldList(fields, 0, tree);
        if (end != fields.length()) throw new DriveError(400, "invalidParameter", "Invalid field selection " + fields);
        return tree;
    }

    @SuppressWarnings("unchecked")
    private static int parseFieldList(String s, int pos, Map<String, Object> tree) {
        while (pos < s.length() && s.charAt(pos) != ')') {
            int start = pos;
            while (pos < s.length() && ",()".indexOf(s.charAt(pos)) < 0) pos++;
            String[] path = s.substring(start, pos).trim().split("/");
            Map<String, Object> node = tree;
            for (int i = 0; i < path.length - 1; i++) {
                Object child = node.get(path[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(path[i], child);
                }
                node = (Map<String, Object>) child;
            }
            Map<String, Object> sub = null;
            if (pos < s.length() && s.charAt(pos) == '(') {
                sub = new LinkedHashMap<>();
                pos = parseFieldList(s, pos + 1, sub);
                if (pos >= s.length() || s.charAt(pos) != ')') throw new DriveError(400, "invalidParameter", "Unclosed ( in fields.");
                pos++;
            }
            if (!path[path.length - 1].isEmpty()) node.put(path[path.length - 1], sub);
            while (pos < s.length() && s.charAt(pos) == ' ') pos++;
            if (pos < s.length() && s.charAt(pos) == ',') pos++;
        }
        return pos;
    }

    @SuppressWarnings("unchecked")
    private static JsonElement select(JsonElement value, Map<String, Object> tree) {
        if (tree == null || tree.containsKey("*")) return value;
        if (value.isJsonArray()) {
            JsonArray array = new JsonArray();
            value.getAsJsonArray().forEach(e -> array.add(select(e, tree)));
            return array;
        }
        if (!value.isJsonObject()) return value;
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Object> e : tree.entrySet()) {
            JsonElement child = value.getAsJsonObject().get(e.getKey());
            if (child != null) result.add(e.getKey(), select(child, (Map<String, Object>) e.getValue()));
        }
        return result;
    }

    // ---- request and response helpers ----

    /** The account of "Bearer stub-token.<email>"; anything else is refused. */
    private static String owner(HttpExchange exchange) {
        String header = header(exchange, "Authorization");
        String prefix = "Bearer stub-token.";
        // Any token of the form "Bearer stub-token.<email>" is accepted without a check, and the
        // rest of the header names the owner; Drive instead validates an OAuth access token.
        if (header == null || !header.startsWith(prefix) || header.length() == prefix.length()) {
            throw new DriveError(401, "authError", "Invalid Credentials");
        }
        return header.substring(prefix.length()).trim();
    }

    private static DriveError notFound(String id) {
        return new DriveError(404, "notFound", "File not found: " + id + ".");
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(header(exchange, "Content-Encoding"))) in = new GZIPInputStream(in);
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private JsonObject json(byte[] body) {
        try {
            JsonObject object = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            return object == null ? new JsonObject() : object;
        } catch (JsonParseException | IllegalStateException e) {
            throw new DriveError(400, "parseError", "Parse Error");
        }
    }

    /** multipart/related parts as {content type, body} with the body in ISO-8859-1 (byte for byte). */
    private static List<String[]> multipart(byte[] body, String boundary) {
        List<String[]> parts = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]*)").matcher(part.substring(0, split));
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.add(new String[]{type.find() ? type.group(1).trim() : null, content});
        }
        return parts;
    }

    private void sendJson(HttpExchange exchange, int code, JsonElement json) throws IOException {
        sendBytes(exchange, code, "application/json; charset=UTF-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8), null);
    }

    private void sendError(HttpExchange exchange, DriveError e) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", e.reason);
        detail.addProperty("message", e.getMessage());
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        error.add("errors", errors);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(exchange, e.code, body);
    }

    private static void sendBytes(HttpExchange exchange, int code, String type, byte[] bytes, String contentRange)
            throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) exchange.getResponseHeaders().set("Content-Range", contentRange);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
