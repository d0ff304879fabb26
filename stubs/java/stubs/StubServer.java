// Stand-in for the player SDK vendor's server (REST API, analytics and CDN on one local port), for tests and the example only.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Serves stubs/data/*.json and stubs/media (folder from system property "stubs.dir", default "stubs"). */
public final class StubServer {
    private static final String[] STEP_FIELDS = {"step_id", "tour_id", "application_id", "image_url", "image_path",
            "step_title", "step_order", "step_description", "screen_url", "step_settings", "step_audio_text", "step_audio",
            "step_type", "step_screen", "step_image", "step_video", "step_video_url"};
    private static final long TOKEN_TTL_MS = 3_600_000L;
    private static final Gson GSON = new Gson();

    private static HttpServer http;
    private static String base;
    private static JsonObject data;
    private static final Map<String, Object[]> access = new ConcurrentHashMap<>(); // token -> {email, expiry ms}
    private static final Map<String, String> refresh = new ConcurrentHashMap<>();  // refresh token -> email
    private static final Map<String, String> otp = new ConcurrentHashMap<>();      // second-step token -> email
    private static final Map<String, String> clients = new ConcurrentHashMap<>();  // app_client_id -> secret
    private static final List<JsonObject> events = new CopyOnWriteArrayList<>();

    private StubServer() {}

    /** Starts the server once on 127.0.0.1 (a free port) and returns its base URL, e.g. "http://127.0.0.1:40123/". */
    public static synchronized String start() throws IOException { return start(0); }

    public static synchronized String start(int port) throws IOException {
        if (http != null) return base;
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", StubServer::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return base;
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Reloads the data files and forgets sessions, analytics clients and received events. */
    public static synchronized void reset() throws IOException {
        JsonObject d = new JsonObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir().resolve("data"), "*.json")) {
            for (Path f : files) JsonParser.parseString(Files.readString(f)).getAsJsonObject().entrySet().forEach(e -> d.add(e.getKey(), e.getValue()));
        }
        data = d;
        access.clear(); refresh.clear(); otp.clear(); clients.clear(); events.clear();
    }

    /** The live data (organizations, users, sso, targets, tours): a test may change it, e.g. a modification_date. */
    public static JsonObject data() { return data; }

    /** The analytics events (payload entries) received by verified pushes, oldest first. */
    public static List<JsonObject> events() { return new ArrayList<>(events); }

    /** Makes every access token issued so far expired, so the next call gets 401 with code 1007. */
    public static void expireAccessTokens() { access.values().forEach(s -> s[1] = 0L); }

    public static void main(String[] args) throws Exception {
        System.out.println("Stub server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }

    private static Path dir() { return Paths.get(System.getProperty("stubs.dir", "stubs")); }

    private static void handle(HttpExchange ex) throws IOException {
        Object r;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            r = route(ex.getRequestURI().getPath().replaceAll("(.)/+$", "$1"), query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(),
                    body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
        } catch (Exception e) {
            r = err(500, 1500, String.valueOf(e));
        }
        JsonElement status = r instanceof Path ? null : ((JsonObject) r).remove("_status");
        byte[] out = r instanceof Path ? Files.readAllBytes((Path) r) : r.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r instanceof Path ? mime(r.toString()) : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status == null ? 200 : status.getAsInt(), out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private static Object route(String path, Map<String, String> q, Headers h, JsonObject body) throws Exception {
        switch (path) {
            case "/v3/user/signin": return emailSignIn(body);
            case "/v3/user/keyservices/signin": return keySignIn(h.getFirst("Authorization") != null ? h.getFirst("Authorization") : str(body, "token"));
            case "/v3/user/signin/edcast": return ssoSignIn(h.getFirst("EdcastToken"));
            case "/v3/user/verify": return verifyOtp(body);
            case "/v3/user/otp/resend": return resendOtp(body);
            case "/v3/user/token": return refreshTokens(h.getFirst("RefreshToken"));
            case "/event/v1/client/register": return registerClient();
            case "/event/v1/client/secret": return clientSecret(body);
            case "/event/v1/push": return push(body);
        }
        if (path.startsWith("/organization-v3-")) return cdn(path, q);
        String token = h.getFirst("AccessToken");
        Object[] session = token == null ? null : access.get(token);
        if (session == null || (long) session[1] < System.currentTimeMillis()) return err(401, 1007, "Access token expired or invalid");
        JsonObject user = user((String) session[0]);
        JsonObject org = find(data.getAsJsonArray("organizations"), "organization_id", str(user, "organization_id"));
        switch (path) {
            case "/v3/user/signout": access.remove(token); return ok(null, "Logged out");
            case "/v3/organization/json": return orgJson(org, q);
            case "/v3/organization/signature": return sameOrg(org, q) ? ok(signature(org), "Signature") : err(403, 1009, "Access denied");
            case "/v3/application/list": return applicationList(org, q);
            case "/v3/tour": return tour(org, q.get("tour_id"));
            case "/v3/tour/list": return tourList(org, q);
            case "/v3/category": return category(org, q.get("category_id"));
        }
        return err(404, 1404, "Not found: " + path);
    }

    // ---- sign-in ----

    private static JsonObject emailSignIn(JsonObject body) {
        JsonObject u = user(str(body, "email_id"));
        if (u == null || !str(u, "password").equals(str(body, "password"))) return err(401, 1002, "Invalid email or password");
        if (!u.has("otp_code")) return login(u);
        return with(ok(with(new JsonObject(), "token", issue(otp, str(u, "user_email"))), "Verification code sent"), "code", 1015);
    }

    /** The JWT (Authorization header) must be HS256-signed with an organization's secret and name its organization_key. */
    private static JsonObject keySignIn(String jwt) {
        try {
            String[] p = jwt.replaceFirst("^Bearer ", "").split("\\.");
            String claims = b64(p[1]);
            JsonElement c = JsonParser.parseString(claims);
            boolean live = !c.isJsonObject() || !c.getAsJsonObject().has("exp") || c.getAsJsonObject().get("exp").getAsLong() * 1000 > System.currentTimeMillis();
            byte[] sig = Base64.getUrlDecoder().decode(p[2].replace('+', '-').replace('/', '_').replace("=", ""));
            for (JsonElement e : data.getAsJsonArray("organizations")) {
                JsonObject org = e.getAsJsonObject();
                String key = str(org, "organization_key");
                if (live && "HS256".equals(str(JsonParser.parseString(b64(p[0])).getAsJsonObject(), "alg")) && (claims.equals(key) || claims.contains("\"" + key + "\""))
                        && MessageDigest.isEqual(sig, hmac(str(org, "secret"), p[0] + "." + p[1]))) return login(user(str(org, "key_user")));
            }
        } catch (RuntimeException malformed) {
            // falls through to the error answer
        }
        return err(401, 1005, "Invalid organization key or secret");
    }

    private static JsonObject ssoSignIn(String token) {
        JsonObject s = find(data.getAsJsonArray("sso"), "token", token);
        return s == null ? err(401, 1006, "Invalid SSO token") : login(user(str(s, "user_email")));
    }

    private static JsonObject verifyOtp(JsonObject body) {
        String email = otp.get(str(body, "token"));
        if (email == null) return err(401, 1017, "Verification session expired");
        if (!str(user(email), "otp_code").equals(str(body, "code"))) return err(400, 1016, "Invalid OTP");
        otp.remove(str(body, "token"));
        return login(user(email));
    }

    private static JsonObject resendOtp(JsonObject body) {
        String email = otp.get(str(body, "token"));
        String given = body.has("email") ? str(body, "email") : str(body, "email_id");
        if (email == null || !email.equalsIgnoreCase(given)) return err(401, 1017, "Verification session expired");
        return ok(with(new JsonObject(), "token", str(body, "token")), "Verification code sent again");
    }

    private static JsonObject refreshTokens(String rt) {
        String email = rt == null ? null : refresh.remove(rt);
        if (email == null) return err(401, 1008, "Invalid refresh token");
        return ok(with(with(new JsonObject(), "accesstoken", access(email)), "refreshtoken", issue(refresh, email)), "Token refreshed");
    }

    private static JsonObject login(JsonObject u) {
        JsonObject org = find(data.getAsJsonArray("organizations"), "organization_id", str(u, "organization_id"));
        JsonObject user = u.deepCopy();
        for (String k : new String[]{"password", "otp_code"}) user.remove(k);
        String at = access(str(u, "user_email"));
        user.addProperty("accesstoken", at);
        user.addProperty("refreshtoken", issue(refresh, str(u, "user_email")));
        user.add("organization", orgInfo(org));
        JsonObject sig = signature(org);
        sig.entrySet().forEach(e -> user.add(e.getKey(), e.getValue()));
        return ok(with(with(new JsonObject(), "user", user), "token", at), "Login successful");
    }

    private static String access(String email) {
        return issue(access, new Object[]{email, System.currentTimeMillis() + TOKEN_TTL_MS});
    }

    private static <V> String issue(Map<String, V> tokens, V value) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, value);
        return t;
    }

    private static JsonObject user(String email) {
        for (JsonElement e : data.getAsJsonArray("users")) if (str(e.getAsJsonObject(), "user_email").equalsIgnoreCase(String.valueOf(email))) return e.getAsJsonObject();
        return null;
    }

    // ---- organization, applications, categories, tours ----

    private static boolean sameOrg(JsonObject org, Map<String, String> q) {
        return str(org, "organization_id").equals(q.get("organization_id"));
    }

    private static JsonObject orgInfo(JsonObject org) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"organization_id", "name", "image_url", "creation_date", "modification_date"}) o.add(k, org.get(k));
        return o;
    }

    private static List<JsonObject> apps(JsonObject org, String type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : org.getAsJsonArray("applications")) if (type == null || type.equals(str(e.getAsJsonObject(), "type"))) list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonObject appJson(JsonObject org, JsonObject app, boolean withCategories) {
        JsonObject a = app.deepCopy();
        a.remove("categories");
        a.addProperty("organization_id", str(org, "organization_id"));
        if (withCategories) {
            JsonArray cats = new JsonArray();
            for (JsonElement c : app.getAsJsonArray("categories")) cats.add(categoryJson(org, app, c.getAsJsonObject(), true));
            a.add("categories", cats);
        }
        return a;
    }

    /** A category's modification_date is the latest of its own and its tours' dates. */
    private static JsonObject categoryJson(JsonObject org, JsonObject app, JsonObject cat, boolean withTours) {
        JsonObject c = cat.deepCopy();
        c.addProperty("application_id", str(app, "application_id"));
        c.addProperty("organization_id", str(org, "organization_id"));
        JsonArray tours = new JsonArray();
        long date = num(cat, "modification_date");
        for (JsonElement t : data.getAsJsonArray("tours")) {
            if (!str(t.getAsJsonObject(), "category_id").equals(str(cat, "category_id"))) continue;
            date = Math.max(date, num(t.getAsJsonObject(), "modification_date"));
            if ("1".equals(str(t.getAsJsonObject(), "is_published"))) tours.add(tourJson(org, app, t.getAsJsonObject()));
        }
        c.addProperty("modification_date", String.valueOf(date));
        c.addProperty("total_publish_tour", String.valueOf(tours.size()));
        if (withTours) c.add("tours", tours);
        return c;
    }

    /** Tours carry their app's package as app_name; step and tour settings go out as JSON strings, as the SDK reads them. */
    private static JsonObject tourJson(JsonObject org, JsonObject app, JsonObject tour) {
        JsonObject t = tour.deepCopy();
        t.addProperty("application_id", str(app, "application_id"));
        t.addProperty("organization_id", str(org, "organization_id"));
        t.addProperty("app_name", str(app, "mobile_app_id"));
        t.addProperty("tour_settings", str(tour, "tour_settings").isEmpty() ? "{}" : str(tour, "tour_settings"));
        JsonArray steps = new JsonArray();
        for (JsonElement e : tour.getAsJsonArray("steps")) {
            JsonObject s = e.getAsJsonObject().deepCopy();
            JsonObject settings = s.has("target") ? data.getAsJsonObject("targets").getAsJsonObject(str(s, "target")).deepCopy() : new JsonObject();
            if (s.has("step_settings")) s.getAsJsonObject("step_settings").entrySet().forEach(x -> settings.add(x.getKey(), x.getValue()));
            s.remove("target");
            s.addProperty("step_settings", settings.toString());
            s.addProperty("tour_id", str(tour, "tour_id"));
            s.addProperty("application_id", str(app, "application_id"));
            s.addProperty("step_order", String.valueOf(steps.size() + 1));
            for (String k : STEP_FIELDS) if (!s.has(k)) s.addProperty(k, "");
            steps.add(s);
        }
        t.add("steps", steps);
        return t;
    }

    /** {application, category} of a category id within the organization, or null. */
    private static JsonObject[] place(JsonObject org, String categoryId) {
        for (JsonObject app : apps(org, null))
            for (JsonElement c : app.getAsJsonArray("categories"))
                if (str(c.getAsJsonObject(), "category_id").equals(categoryId)) return new JsonObject[]{app, c.getAsJsonObject()};
        return null;
    }

    private static JsonObject orgJson(JsonObject org, Map<String, String> q) {
        if (!sameOrg(org, q)) return err(403, 1009, "Access denied");
        JsonObject o = orgInfo(org);
        JsonArray apps = new JsonArray();
        for (JsonObject app : apps(org, q.get("app_type"))) apps.add(appJson(org, app, true));
        o.add("applications", apps);
        return with(ok(null, "Organization"), "organization", o);
    }

    private static JsonObject applicationList(JsonObject org, Map<String, String> q) {
        if (!sameOrg(org, q)) return err(403, 1009, "Access denied");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject app : apps(org, q.get("type"))) all.add(appJson(org, app, false));
        JsonObject d = with(new JsonObject(), "applications", page(all, q));
        d.addProperty("total_count", all.size());
        return ok(d, "Applications");
    }

    private static JsonObject tour(JsonObject org, String tourId) {
        JsonObject t = find(data.getAsJsonArray("tours"), "tour_id", tourId);
        JsonObject[] p = t == null ? null : place(org, str(t, "category_id"));
        if (p == null) return err(404, 1010, "Tour not found");
        return ok(with(new JsonObject(), "tour", tourJson(org, p[0], t)), "Tour");
    }

    /** Tours filtered by the given ids (and published_guides=1), paged by limit/offset, with the application when one is named. */
    private static JsonObject tourList(JsonObject org, Map<String, String> q) {
        String appId = q.get("application_id"), catId = q.get("category_id");
        if (q.containsKey("organization_id") && !sameOrg(org, q)) return err(403, 1009, "Access denied");
        JsonObject app = appId == null ? null : find(org.getAsJsonArray("applications"), "application_id", appId);
        if (appId != null && app == null) return err(404, 1012, "Application not found");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("tours")) {
            JsonObject t = e.getAsJsonObject();
            JsonObject[] p = place(org, str(t, "category_id"));
            if (p == null || (appId != null && !appId.equals(str(p[0], "application_id"))) || (catId != null && !catId.equals(str(t, "category_id")))
                    || ("1".equals(q.get("published_guides")) && !"1".equals(str(t, "is_published")))) continue;
            list.add(tourJson(org, p[0], t));
        }
        JsonObject d = with(new JsonObject(), "tours", page(list, q));
        if (app != null) d.add("application", appJson(org, app, false));
        return ok(d, "Tours");
    }

    private static JsonObject category(JsonObject org, String categoryId) {
        JsonObject[] p = place(org, categoryId);
        if (p == null) return err(404, 1011, "Category not found");
        return ok(with(new JsonObject(), "category", categoryJson(org, p[0], p[1], false)), "Category");
    }

    // ---- CDN: signature, timestamp JSON, media ----

    private static JsonObject signature(JsonObject org) {
        long exp = System.currentTimeMillis() / 1000 + 86_400;
        JsonObject s = new JsonObject();
        s.addProperty("cdn_signature", "?Expires=" + exp + "&Signature=" + hex(hmac(str(org, "secret"), str(org, "organization_id") + ":" + exp)));
        s.addProperty("cdn_signature_expiry", exp);
        return s;
    }

    private static Object cdn(String path, Map<String, String> q) {
        String[] p = path.substring("/organization-v3-".length()).split("/", 3);
        JsonObject org = find(data.getAsJsonArray("organizations"), "organization_id", p[0]);
        if (org == null || p.length < 3) return err(404, 1404, "Not found: " + path);
        if (p[1].equals("media")) {
            Path f = dir().resolve("media").resolve(p[2]);
            return !p[2].contains("/") && Files.isRegularFile(f) ? f : err(404, 1404, "Not found: " + path);
        }
        if (!path.endsWith("/json/timestamp.json")) return err(404, 1404, "Not found: " + path);
        String exp = q.getOrDefault("Expires", "0");
        if (Long.parseLong(exp) < System.currentTimeMillis() / 1000
                || !hex(hmac(str(org, "secret"), p[0] + ":" + exp)).equals(q.get("Signature"))) return err(403, 1013, "Invalid CDN signature");
        JsonObject apps = new JsonObject();
        long last = num(org, "modification_date");
        for (JsonObject app : apps(org, null)) {
            JsonObject a = new JsonObject();
            JsonArray cats = new JsonArray();
            for (JsonElement c : app.getAsJsonArray("categories")) cats.add(categoryJson(org, app, c.getAsJsonObject(), false));
            for (JsonElement c : cats) last = Math.max(last, num(c.getAsJsonObject(), "modification_date"));
            last = Math.max(last, num(app, "modification_date"));
            a.addProperty("modification_date", str(app, "modification_date"));
            a.add("categories", cats);
            apps.add(str(app, "application_id"), a);
        }
        JsonObject t = new JsonObject();
        t.addProperty("last_updated_time", String.valueOf(last));
        t.addProperty("modification_date", str(org, "modification_date"));
        t.add("applications", apps);
        return t;
    }

    // ---- analytics ----

    private static JsonObject registerClient() {
        String id = UUID.randomUUID().toString();
        clients.put(id, hex(hmac(id, UUID.randomUUID().toString())));
        return ok(with(new JsonObject(), "app_client_id", id), "Client registered");
    }

    private static JsonObject clientSecret(JsonObject body) {
        String secret = clients.get(clientId(body));
        if (secret == null) return err(404, 1020, "Unknown app client");
        return ok(with(new JsonObject(), "app_client_secret", secret), "Client secret");
    }

    /** Keeps the payload entries only when signature == md5(md5(payload JSON) + client secret), as InsightPushBuilder signs. */
    private static JsonObject push(JsonObject body) throws Exception {
        String secret = clients.get(clientId(body));
        if (secret == null) return err(404, 1020, "Unknown app client");
        JsonArray payload = body.getAsJsonArray("payload");
        if (payload == null || !md5(md5(GSON.toJson(payload)) + secret).equals(str(body, "signature"))) return err(403, 1021, "Invalid signature");
        payload.forEach(e -> events.add(e.getAsJsonObject()));
        return ok(with(new JsonObject(), "message", payload.size() + " events received"), "Events received");
    }

    private static String clientId(JsonObject body) {
        return body.has("app_client_id") ? str(body, "app_client_id") : str(body, "appClientId");
    }

    // ---- helpers ----

    private static JsonObject ok(JsonObject data, String message) {
        JsonObject r = err(200, 1000, message);
        r.addProperty("error", false);
        r.addProperty("status", "success");
        if (data != null) r.add("data", data);
        return r;
    }

    private static JsonObject err(int status, int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("_status", status);
        r.addProperty("error", true);
        r.addProperty("status", "error");
        r.addProperty("code", code);
        JsonArray m = new JsonArray();
        m.add(message);
        r.add("message", m);
        return r;
    }

    private static JsonObject with(JsonObject o, String key, Object value) {
        o.add(key, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return o;
    }

    private static JsonArray page(List<JsonObject> all, Map<String, String> q) {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "" + all.size()));
        JsonArray page = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) page.add(all.get(i));
        return page;
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(JsonObject o, String key) {
        return str(o, key).isEmpty() ? 0 : Long.parseLong(str(o, key));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String b64(String s) {
        return new String(Base64.getUrlDecoder().decode(s.replace('+', '-').replace('/', '_').replace("=", "")), StandardCharsets.UTF_8);
    }

    private static byte[] hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": return "image/png";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }
}
