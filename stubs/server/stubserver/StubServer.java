/*
 * Stand-in for the app's real server (rapi.php and its uploads), which can't be had here: a small
 * working replacement that keeps users, places, check-ins, messages and ratings in memory and
 * computes every answer from that state. Not the real server.
 */
package stubserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * One instance is one server with its own state. Every handler works under the instance lock.
 */
public class StubServer {
    private static final ObjectMapper M = new ObjectMapper();
    private static final double EARTH_MILES = 3958.8;
    /** Radius in miles the travel bot's crawler looks around a place. */
    private static final double CRAWLER_MILES = 5;
    private static final String BOT = "Travelbot";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /** Calls an anonymous caller may make; the whole crawler entity is open too. */
    private static final Set<String> PUBLIC = new LinkedHashSet<>(Arrays.asList("search/categories",
            "search/providers", "categories/detail", "categories/categories", "user/info",
            "user/providerDetail", "ratings/rating", "stats/track", "push/update"));
    private static final String[] UPDATABLE = {"firstName", "lastName", "publicNick", "translations",
            "termsAndConditions", "languages", "sharePhotoAndName", "everybodyCanConnectWithMe"};

    private final HttpServer http;
    private final ExecutorService executor;

    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, ObjectNode> places = new LinkedHashMap<>();
    private final Map<String, ObjectNode> checkins = new LinkedHashMap<>();
    private final List<ObjectNode> messages = new ArrayList<>();
    private final Map<String, List<ObjectNode>> ratings = new HashMap<>();
    private final Map<String, String> pushTokens = new LinkedHashMap<>();
    private final Map<String, Integer> stats = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextUser = 1;
    private int nextPlace = 1;
    private int nextCheckin = 1;
    private volatile long lateMillis;

    /** A refusal: answered as errorCode = code with data null. */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private StubServer(int port) throws IOException {
        load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stub server on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        start(port);
        System.out.println("stub server listening on http://localhost:" + port);
        Thread.currentThread().join();
    }

    /** Answers every later call that many milliseconds late, as a slow network does. */
    public void answerLate(long millis) {
        lateMillis = millis;
    }

    /** The push tokens received so far, user id (or "anonymous") to token. */
    public synchronized Map<String, String> pushTokens() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(pushTokens));
    }

    // ---------------------------------------------------------------- data file

    private void load() throws IOException {
        JsonNode root;
        try (InputStream in = StubServer.class.getResourceAsStream("places.json")) {
            if (in == null) throw new IOException("places.json not found next to StubServer");
            root = M.readTree(in);
        }
        ObjectNode bot = newUser(BOT, "", BOT, 4);
        bot.put("everybodyCanConnectWithMe", true);
        for (JsonNode p : root.path("places")) {
            places.put(p.get("id").asText(), ((ObjectNode) p).deepCopy());
        }
        nextPlace = places.size() + 1;
        for (JsonNode u : root.path("users")) {
            newUser(u.get("id").asText(), "", "", 0).setAll(((ObjectNode) u).deepCopy());
        }
        for (JsonNode c : root.path("checkins")) {
            storeCheckin(c.get("userId").asText(), place(c.get("place").asText()), (ObjectNode) c.get("data"));
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/uploads/")) {
                serveUpload(ex, path.substring("/uploads/".length()));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("rapi.php")) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long t0 = System.nanoTime();
            byte[] body = ex.getRequestBody().readAllBytes();
            ObjectNode answer = M.createObjectNode();
            try {
                if (ex.getRequestHeaders().getFirst("Uploadguid") != null) {
                    String stored = upload(ex.getRequestHeaders(), body);
                    answer.put("errorCode", 0);
                    answer.put("elapsed", (System.nanoTime() - t0) / 1e9);
                    answer.put("path", stored);
                } else {
                    JsonNode data = call(M.readTree(gunzip(body)));
                    answer.put("errorCode", 0);
                    answer.put("elapsed", (System.nanoTime() - t0) / 1e9);
                    answer.set("data", data);
                }
            } catch (Refusal r) {
                refuse(answer, r.code, r.getMessage(), t0);
            } catch (JsonProcessingException e) {
                refuse(answer, 400, "request is not JSON: " + e.getOriginalMessage(), t0);
            } catch (RuntimeException e) {
                e.printStackTrace();
                refuse(answer, 500, "server error: " + e, t0);
            }
            try {
                Thread.sleep(lateMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(ex, 200, "application/json", M.writeValueAsBytes(answer));
        } finally {
            ex.close();
        }
    }

    private static void refuse(ObjectNode answer, int code, String message, long t0) {
        answer.removeAll();
        answer.put("errorCode", code);
        answer.put("elapsed", (System.nanoTime() - t0) / 1e9);
        answer.putNull("data");
        answer.put("message", message);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] gunzip(byte[] body) throws IOException {
        if (body.length < 2 || body[0] != (byte) 0x1f || body[1] != (byte) 0x8b) return body;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }

    private void serveUpload(HttpExchange ex, String path) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = uploads.get(path);
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
        }
    }

    /** Stores the multipart part named "file" under "userId/uuid.jpg" and returns that path. */
    private String upload(Headers headers, byte[] body) {
        String token = headers.getFirst("Wauthtoken");
        String contentType = headers.getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        synchronized (this) {
            String user = token == null ? null : tokens.get(token);
            if (user == null) throw new Refusal(401, "unknown token");
            if (b < 0) throw new Refusal(400, "multipart/form-data with a boundary expected");
            String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
            String[] fileName = new String[1];
            byte[] file = filePart(body, boundary, fileName);
            if (file == null) throw new Refusal(400, "no part named file");
            String ext = fileName[0] != null && fileName[0].toLowerCase().endsWith(".png") ? ".png" : ".jpg";
            String path = user + "/" + UUID.randomUUID() + ext;
            uploads.put(path, file);
            return path;
        }
    }

    /** The bytes of the part named "file" (its file name goes to fileName[0]), or null. */
    private static byte[] filePart(byte[] body, String boundary, String[] fileName) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) return null;
            int headersEnd = indexOf(body, blank, start);
            if (headersEnd < 0) return null;
            int end = indexOf(body, next, headersEnd + blank.length);
            if (end < 0) return null;
            String partHeaders = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (partHeaders.contains("name=\"file\"")) {
                int f = partHeaders.indexOf("filename=\"");
                if (f >= 0) {
                    fileName[0] = partHeaders.substring(f + 10, partHeaders.indexOf('"', f + 10));
                }
                return Arrays.copyOfRange(body, headersEnd + blank.length, end);
            }
            pos = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- rapi.php calls

    private synchronized JsonNode call(JsonNode req) {
        String entity = req.path("entity").asText();
        String method = req.path("method").asText();
        String op = entity + "/" + method;
        if (op.equals("login/login")) return login(req.path("auth"));
        if (op.equals("login/register")) return register(req.path("data"));

        String user = caller(req.path("auth"));
        if (user == null && !PUBLIC.contains(op) && !entity.equals("crawler")) {
            throw new Refusal(401, "log in first");
        }
        String id = req.path("id").asText();
        JsonNode data = req.path("data");
        switch (op) {
            case "search/categories":
                return searchCategories(req);
            case "search/providers":
                return results(toArray(providersAt(place(id))));
            case "categories/detail":
                return place(id).deepCopy();
            case "categories/categories": {
                ArrayNode all = M.createArrayNode();
                for (ObjectNode p : places.values()) all.add(p.deepCopy());
                return all;
            }
            case "categories/suggest":
                return suggest(data);
            case "user/info":
                return publicInfo(user(id));
            case "user/update":
                return updateUser(user, id, data);
            case "user/providerDetail": {
                ObjectNode c = checkinOf(user(id).get("id").asText(), place(req.path("category").asText()));
                return c == null ? M.createObjectNode() : c.deepCopy();
            }
            case "providers/update":
                return updateCheckin(user, place(id), data);
            case "providers/drop": {
                ObjectNode c = checkinOf(user, place(id));
                if (c != null) checkins.remove(c.get("id").asText());
                return M.getNodeFactory().booleanNode(c != null);
            }
            case "providers/providers": {
                ArrayNode mine = M.createArrayNode();
                for (ObjectNode c : checkins.values()) {
                    if (c.get("userId").asText().equals(user)) mine.add(c.get("id").asText());
                }
                return mine;
            }
            case "providers/detail": {
                ObjectNode c = checkins.get(id);
                if (c == null || !c.get("userId").asText().equals(user)) throw new Refusal(404, "no such check-in of yours");
                ObjectNode detail = c.deepCopy();
                if (c.path("checkinType").asInt() == 0) detail.set("translations", translationsOf(place(c.get("guid").asText())));
                return detail;
            }
            case "messages/post":
                return postMessage(user, user(id).get("id").asText(), data);
            case "messages/messages":
                return conversation(user, id);
            case "messages/inbox":
                return inbox(user);
            case "push/update": {
                String token = data.path("token").asText("");
                if (token.isEmpty()) throw new Refusal(400, "token missing");
                pushTokens.put(user == null ? "anonymous" : user, token);
                return M.getNodeFactory().booleanNode(true);
            }
            case "stats/track":
                stats.merge(req.path("type").asText() + "/" + id, 1, Integer::sum);
                return M.getNodeFactory().booleanNode(true);
            case "crawler/services":
                return results(toArray(crawlerServices(place(req.path("category").asText()))));
            case "ratings/rating":
                return rating(place(id));
            case "ratings/rate":
                return rate(place(id), req);
            default:
                if (entity.equals("crawler")) {
                    return results(crawl(method, place(req.path("category").asText()), req.path("language").asText()));
                }
                throw new Refusal(400, "unknown call " + op);
        }
    }

    /** The user the auth block's token belongs to, null for anonymous (no or empty token). */
    private String caller(JsonNode auth) {
        String token = auth.path("access_token").asText("");
        if (token.isEmpty()) return null;
        String user = tokens.get(token);
        if (user == null) throw new Refusal(401, "unknown access token");
        return user;
    }

    private static ObjectNode results(JsonNode results) {
        ObjectNode o = M.createObjectNode();
        o.set("results", results);
        return o;
    }

    private static ArrayNode toArray(Iterable<String> values) {
        ArrayNode a = M.createArrayNode();
        for (String v : values) a.add(v);
        return a;
    }

    // ---------------------------------------------------------------- users and login

    private ObjectNode newUser(String id, String email, String nick, int userType) {
        ObjectNode u = M.createObjectNode();
        u.put("id", id);
        u.put("email", email);
        u.put("publicNick", nick);
        u.put("firstName", "");
        u.put("lastName", "");
        u.put("userType", userType);
        u.putArray("languages").add("en");
        u.putObject("translations");
        u.put("sharePhotoAndName", false);
        u.put("everybodyCanConnectWithMe", false);
        u.put("termsAndConditions", false);
        users.put(id, u);
        return u;
    }

    private ObjectNode user(String id) {
        ObjectNode u = users.get(id);
        if (u == null) throw new Refusal(404, "no such user " + id);
        return u;
    }

    /** What anyone may see of a user: contacts and provider blocks only when shared. */
    private static ObjectNode publicInfo(ObjectNode u) {
        ObjectNode p = u.deepCopy();
        p.remove(Arrays.asList("firstName", "lastName", "termsAndConditions"));
        if (!u.path("sharePhotoAndName").asBoolean()) p.remove(Arrays.asList("email", "google", "facebook"));
        return p;
    }

    private JsonNode login(JsonNode auth) {
        String provider = auth.path("provider").asText();
        ObjectNode u;
        switch (provider) {
            case "internal": {
                String email = auth.path("username").asText("");
                u = findUser("email", email);
                if (u == null || !passwords.containsKey(u.get("id").asText())) throw new Refusal(404, "unknown user " + email);
                if (!passwords.get(u.get("id").asText()).equalsIgnoreCase(auth.path("password").asText())) {
                    throw new Refusal(403, "wrong password");
                }
                break;
            }
            case "google": {
                String[] parts = auth.path("access_token").asText("").split("\\.");
                ObjectNode claims = parts.length < 2 ? null : decode(parts[1]);
                if (claims == null || claims.path("sub").asText("").isEmpty()) throw new Refusal(401, "malformed google token");
                ObjectNode google = M.createObjectNode();
                google.put("id", claims.get("sub").asText());
                for (String f : new String[]{"email", "name", "given_name", "family_name", "picture"}) {
                    google.put(f, claims.path(f).asText(""));
                }
                u = providerUser("google", google);
                break;
            }
            case "facebook": {
                String token = auth.path("access_token").asText("");
                ObjectNode claims = token.startsWith("EAAstandin.") ? decode(token.substring(11)) : null;
                if (claims == null || claims.path("id").asText("").isEmpty()) throw new Refusal(401, "malformed facebook token");
                ObjectNode facebook = M.createObjectNode();
                for (String f : new String[]{"id", "email", "name", "first_name", "last_name"}) {
                    facebook.put(f, claims.path(f).asText(""));
                }
                u = providerUser("facebook", facebook);
                break;
            }
            default:
                throw new Refusal(400, "unknown provider " + provider);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.get("id").asText());
        ObjectNode data = M.createObjectNode();
        data.put("access_token", token);
        data.set("info", u.deepCopy());
        return data;
    }

    /** The user signed in with that provider's account, created on its first login. */
    private ObjectNode providerUser(String provider, ObjectNode account) {
        ObjectNode u = null;
        for (ObjectNode c : users.values()) {
            if (c.path(provider).path("id").asText().equals(account.get("id").asText())) u = c;
        }
        if (u == null) u = newUser("usr" + nextUser++, account.get("email").asText(), "", 0);
        u.set(provider, account);
        return u;
    }

    private ObjectNode findUser(String field, String value) {
        for (ObjectNode u : users.values()) {
            if (!value.isEmpty() && u.path(field).asText().equalsIgnoreCase(value)) return u;
        }
        return null;
    }

    /** A base64url JSON object, or null when it is not one. */
    private static ObjectNode decode(String base64url) {
        try {
            byte[] json = Base64.getUrlDecoder().decode(base64url.replace('+', '-').replace('/', '_').replace("=", ""));
            JsonNode n = M.readTree(json);
            return n.isObject() ? (ObjectNode) n : null;
        } catch (IllegalArgumentException | IOException e) {
            return null;
        }
    }

    private JsonNode register(JsonNode data) {
        String email = data.path("email").asText("").trim();
        String password = data.path("password").asText("");
        String nick = data.path("publicNick").asText("").trim();
        ObjectNode answer = M.createObjectNode();
        if (!EMAIL.matcher(email).matches()) {
            answer.put("status", 2);
            answer.put("message", "The email address is not valid");
        } else if (nick.isEmpty() || password.isEmpty()) {
            answer.put("status", 2);
            answer.put("message", nick.isEmpty() ? "A nickname is required" : "A password is required");
        } else if (findUser("email", email) != null) {
            answer.put("status", 1);
            answer.put("message", "This email is already registered");
        } else {
            ObjectNode u = newUser("usr" + nextUser++, email, nick, 0);
            passwords.put(u.get("id").asText(), password);
            answer.put("status", 0);
            answer.put("message", "Registration completed: you can now sign in");
        }
        return answer;
    }

    private JsonNode updateUser(String caller, String id, JsonNode data) {
        if (!id.equals(caller)) throw new Refusal(403, "you can only update your own profile");
        if (!data.isObject()) throw new Refusal(400, "data must be an object");
        ObjectNode u = user(caller);
        int type = data.path("userType").asInt(u.get("userType").asInt());
        if (type != u.get("userType").asInt() && !(type == 2 && u.get("userType").asInt() == 0)) {
            throw new Refusal(400, "userType can only change from tourist (0) to guide (2)");
        }
        for (String f : UPDATABLE) {
            if (data.has(f)) u.set(f, data.get(f));
        }
        u.put("userType", type);
        if (data.has("picture")) {
            String picture = data.get("picture").asText("");
            if (picture.isEmpty()) u.remove("picture");
            else u.put("picture", picture);
        }
        return u.deepCopy();
    }

    // ---------------------------------------------------------------- places

    /** The place with that id or guid. */
    private ObjectNode place(String idOrGuid) {
        ObjectNode p = places.get(idOrGuid);
        if (p != null) return p;
        for (ObjectNode c : places.values()) {
            if (c.path("guid").asText().equals(idOrGuid)) return c;
        }
        throw new Refusal(404, "no such place " + idOrGuid);
    }

    /** The place's translations; a place with none (one suggested from the app) gives its title. */
    private static JsonNode translationsOf(ObjectNode place) {
        if (place.path("translations").size() > 0) return place.get("translations").deepCopy();
        ObjectNode translations = M.createObjectNode();
        translations.putObject("en").put("title", place.path("title").asText());
        return translations;
    }

    private static double miles(JsonNode a, JsonNode b) {
        double lat1 = Math.toRadians(a.path("lat").asDouble()), lat2 = Math.toRadians(b.path("lat").asDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.path("lon").asDouble() - a.path("lon").asDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_MILES * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private JsonNode searchCategories(JsonNode req) {
        JsonNode gps = req.path("gps");
        double range = req.path("range").asDouble(0);
        boolean near = gps.has("lat") && gps.has("lon") && range > 0;
        List<String> words = new ArrayList<>();
        for (String w : req.path("keywords").asText("").toLowerCase().split("[\\s,]+")) {
            if (!w.isEmpty()) words.add(w);
        }
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode p : places.values()) {
            if (near && miles(gps, p.path("gps")) > range) continue;
            if (!words.isEmpty()) {
                String text = (p.path("title").asText() + " " + p.path("description").asText() + " "
                        + p.path("type").asText() + " " + p.path("venue").path("city").asText()).toLowerCase();
                if (words.stream().noneMatch(text::contains)) continue;
            }
            found.add(p);
        }
        if (req.path("level").asInt(3) == 0) {
            ArrayNode ids = M.createArrayNode();
            for (ObjectNode p : found) ids.add(p.get("id").asText());
            return results(ids);
        }
        ObjectNode groups = M.createObjectNode();
        for (ObjectNode p : found) {
            String type = p.path("type").asText();
            ObjectNode group = groups.has(type) ? (ObjectNode) groups.get(type) : groups.putObject(type);
            ObjectNode entry = group.putObject(p.get("id").asText());
            entry.set("detail", p.deepCopy());
            List<String> people = providersAt(p);
            entry.set("providers", toArray(people.subList(1, people.size())));
        }
        return results(groups);
    }

    private JsonNode suggest(JsonNode data) {
        if (!data.isObject() || data.path("title").asText("").trim().isEmpty()) throw new Refusal(400, "a title is required");
        if (!data.path("gps").path("lat").isNumber() || !data.path("gps").path("lon").isNumber()) {
            throw new Refusal(400, "gps {lat, lon} is required");
        }
        ObjectNode p = ((ObjectNode) data).deepCopy();
        String id = "cat" + nextPlace++;
        while (places.containsKey(id)) id = "cat" + nextPlace++;
        p.put("id", id);
        if (p.path("guid").asText("").isEmpty()) p.put("guid", UUID.randomUUID().toString());
        if (!p.path("type").isTextual()) p.put("type", "");
        ObjectNode venue = p.path("venue").isObject() ? (ObjectNode) p.get("venue") : p.putObject("venue");
        if (!venue.path("city").isTextual()) venue.put("city", "");
        places.put(id, p);
        return p.deepCopy();
    }

    // ---------------------------------------------------------------- check-ins and tours

    private ObjectNode checkinOf(String userId, ObjectNode place) {
        for (ObjectNode c : checkins.values()) {
            if (c.get("userId").asText().equals(userId) && c.get("guid").asText().equals(place.get("guid").asText())) return c;
        }
        return null;
    }

    /** The travel bot, then guides with a tour there, then everyone else checked in there. */
    private List<String> providersAt(ObjectNode place) {
        List<String> ids = new ArrayList<>();
        ids.add(BOT);
        List<String> tourists = new ArrayList<>();
        for (ObjectNode c : checkins.values()) {
            if (!c.get("guid").asText().equals(place.get("guid").asText())) continue;
            (c.path("checkinType").asInt() == 1 ? ids : tourists).add(c.get("userId").asText());
        }
        ids.addAll(tourists);
        return ids;
    }

    private JsonNode updateCheckin(String user, ObjectNode place, JsonNode data) {
        if (!data.isObject()) throw new Refusal(400, "data must be an object");
        JsonNode schedule = data.path("schedule");
        JsonNode time = schedule.path("dailyTime").path(0);
        String start = time.path("startTime").asText("");
        String end = time.path("endTime").asText("");
        if (schedule.path("startDate").asText("").isEmpty() || start.isEmpty() || end.isEmpty()) {
            throw new Refusal(400, "schedule.startDate and dailyTime[0] {startTime, endTime} are required");
        }
        if (end.compareTo(start) < 0) throw new Refusal(400, "endTime is before startTime");
        int type = data.path("checkinType").asInt(0);
        if (type != 0 && type != 1) throw new Refusal(400, "checkinType must be 0 or 1");
        if (type == 1 && users.get(user).path("userType").asInt() != 2) throw new Refusal(400, "only guides can create tours");
        if (type == 1 && data.path("translations").size() == 0) throw new Refusal(400, "a tour needs a title and description");
        return storeCheckin(user, place, (ObjectNode) data).deepCopy();
    }

    /** Creates or replaces the user's check-in at the place (a replaced one keeps its id). */
    private ObjectNode storeCheckin(String user, ObjectNode place, ObjectNode data) {
        ObjectNode old = checkinOf(user, place);
        ObjectNode c = data.deepCopy();
        c.put("id", old != null ? old.get("id").asText() : "chk" + nextCheckin++);
        c.put("userId", user);
        c.put("categoryId", place.get("guid").asText());
        c.put("checkinType", data.path("checkinType").asInt(0));
        for (String f : new String[]{"guid", "title", "venue", "gps", "type"}) {
            c.set(f, place.get(f).deepCopy());
        }
        checkins.put(c.get("id").asText(), c);
        return c;
    }

    // ---------------------------------------------------------------- messages

    private JsonNode postMessage(String sender, String receiver, JsonNode data) {
        String text = data.path("text").asText("");
        if (text.isEmpty()) throw new Refusal(400, "empty message");
        ObjectNode m = M.createObjectNode();
        m.put("sender", sender);
        m.put("receiver", receiver);
        m.put("now", System.currentTimeMillis() / 1000);
        m.putObject("payload").put("text", text);
        messages.add(m);
        return conversation(sender, receiver);
    }

    /** Messages between the two users, oldest first. */
    private ArrayNode conversation(String a, String b) {
        ArrayNode list = M.createArrayNode();
        for (ObjectNode m : messages) {
            String s = m.get("sender").asText(), r = m.get("receiver").asText();
            if ((s.equals(a) && r.equals(b)) || (s.equals(b) && r.equals(a))) list.add(m.deepCopy());
        }
        return list;
    }

    /** The user's conversation partners, the most recent conversation first. */
    private ArrayNode inbox(String user) {
        Set<String> partners = new LinkedHashSet<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            ObjectNode m = messages.get(i);
            if (m.get("sender").asText().equals(user)) partners.add(m.get("receiver").asText());
            else if (m.get("receiver").asText().equals(user)) partners.add(m.get("sender").asText());
        }
        return toArray(partners);
    }

    // ---------------------------------------------------------------- travel bot crawler

    /** The other places within CRAWLER_MILES of the place, nearest first. */
    private List<ObjectNode> around(ObjectNode place) {
        List<ObjectNode> near = new ArrayList<>();
        for (ObjectNode p : places.values()) {
            if (p != place && miles(place.path("gps"), p.path("gps")) <= CRAWLER_MILES) near.add(p);
        }
        near.sort(Comparator.comparingDouble(p -> miles(place.path("gps"), p.path("gps"))));
        return near;
    }

    private Set<String> crawlerServices(ObjectNode place) {
        Set<String> services = new TreeSet<>();
        for (ObjectNode p : around(place)) services.add(p.path("type").asText());
        return services;
    }

    private ArrayNode crawl(String service, ObjectNode place, String language) {
        boolean known = false;
        for (ObjectNode p : places.values()) known |= p.path("type").asText().equals(service);
        if (!known) throw new Refusal(404, "no crawler service " + service);
        ArrayNode found = M.createArrayNode();
        for (ObjectNode p : around(place)) {
            if (!p.path("type").asText().equals(service)) continue;
            ObjectNode row = found.addObject();
            row.put("title", p.path("translations").path(language).path("title").asText(p.path("title").asText()));
            row.put("link", p.path("url").asText());
        }
        return found;
    }

    // ---------------------------------------------------------------- ratings

    private JsonNode rating(ObjectNode place) {
        List<ObjectNode> list = ratings.getOrDefault(place.get("id").asText(), Collections.emptyList());
        ObjectNode o = M.createObjectNode();
        o.put("count", list.size());
        ArrayNode rates = o.putArray("rates");
        for (ObjectNode r : list) rates.add(r.deepCopy());
        return o;
    }

    private JsonNode rate(ObjectNode place, JsonNode req) {
        int value = req.path("rate").asInt(0);
        String reason = req.path("reason").asText("").trim();
        if (value < 1 || value > 5) throw new Refusal(400, "rate must be 1 to 5");
        if (reason.isEmpty()) throw new Refusal(400, "a review text is required");
        ObjectNode r = M.createObjectNode();
        r.put("now", System.currentTimeMillis() / 1000);
        r.put("reason", reason);
        r.put("rate", value);
        ratings.computeIfAbsent(place.get("id").asText(), k -> new ArrayList<>()).add(0, r);
        return M.getNodeFactory().booleanNode(true);
    }
}
