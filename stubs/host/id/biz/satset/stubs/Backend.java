// Stand-in (not the real services): SatSet's backend for the tests, the start command and for
// playing the driver or the admin by hand. One HTTPS server on port 443 of the address the hosts
// file gives rtdb.example answers every host the app names, over ONE JSON tree (seeded from
// stubs/seed.json): the database REST API (rtdb.example), the worker (worker.example,
// payments.example, api.orders.example), the auth service (auth.example), routes
// (router.project-osrm.org), the geocoder (photon.komoot.io, places from stubs/places.json), map
// tiles (tile.openstreetmap.org, one placeholder), a payment sandbox that never gets paid
// (sandbox.duitku.com) and Google Maps' link hosts (a shared link is answered as it is). The key pair comes from the build (target/stubs/server.p12).
package id.biz.satset.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class Backend {
    /** The database secret: as auth= (or a Bearer) it reads and writes anything, as an admin does. */
    public static final String SECRET = System.getProperty("stubs.secret", "satset-stand-in");
    static final String DIR = System.getProperty("stubs.dir", "stubs");
    static final byte[] KEY = new SecureRandom().generateSeed(32);
    static final Map<String, String[]> REFRESH = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();
    public static JSONObject root = new JSONObject();
    static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in backend on https://" + server.getAddress().getAddress().getHostAddress() + ":443 (database secret: " + SECRET + ")");
    }

    /** Starts once per class loader; an address already served (another loader, another JVM) is left as it is. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        reset();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) { keys.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("rtdb.example"), 443), 64);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; }));
        s.createContext("/", Backend::handle);
        s.start();
        server = s;
    }

    /** The tree back to the seed data; the online drivers' locations are as of now. */
    public static synchronized void reset() throws Exception {
        root = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR, "seed.json")), StandardCharsets.UTF_8));
        JSONObject drivers = root.optJSONObject("drivers");
        if (drivers != null) for (Iterator<String> it = drivers.keys(); it.hasNext();) {
            JSONObject d = drivers.optJSONObject(it.next());
            if (d != null && d.optBoolean("online")) d.put("locationUpdatedAt", System.currentTimeMillis());
        }
    }

    // ---- the tree ----

    static List<String> parts(String path) {
        List<String> out = new ArrayList<>();
        for (String p : path.split("/")) if (!p.isEmpty()) out.add(p);
        return out;
    }

    static synchronized Object get(String path) {
        Object at = root;
        for (String p : parts(path)) { if (!(at instanceof JSONObject)) return null; at = ((JSONObject) at).opt(p); }
        return at;
    }

    /** Sets a value; null (or an empty object) removes it and the parents it leaves empty. */
    static synchronized void set(String path, Object value) throws Exception {
        if (value == JSONObject.NULL || value instanceof JSONObject && ((JSONObject) value).length() == 0) value = null;
        List<String> parts = parts(path);
        if (parts.isEmpty()) { root = value instanceof JSONObject ? (JSONObject) value : new JSONObject(); return; }
        List<JSONObject> chain = new ArrayList<>();
        JSONObject at = root;
        for (String p : parts.subList(0, parts.size() - 1)) {
            chain.add(at);
            Object next = at.opt(p);
            if (!(next instanceof JSONObject)) { if (value == null) return; next = new JSONObject(); at.put(p, next); }
            at = (JSONObject) next;
        }
        String last = parts.get(parts.size() - 1);
        if (value != null) { at.put(last, value); return; }
        at.remove(last);
        for (int i = chain.size() - 1; i >= 0 && at.length() == 0; i--) { chain.get(i).remove(parts.get(i)); at = chain.get(i); }
    }

    static String text(Object v) {
        if (v == null || v == JSONObject.NULL) return "null";
        return v instanceof String ? JSONObject.quote((String) v) : v.toString();
    }

    static Object parse(String body) throws Exception {
        Object v = new JSONTokener(body == null || body.isEmpty() ? "null" : body).nextValue();
        return v == JSONObject.NULL ? null : v;
    }

    static String etag(Object v) throws Exception {
        if (v == null) return "null_etag";
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text(v).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** One database operation: {code, body, etag}. ifMatch compares the stored value's ETag first. */
    static synchronized String[] op(String method, String path, String body, Map<String, String> query, String ifMatch) throws Exception {
        Object now = get(path);
        if (ifMatch != null && !ifMatch.equals(etag(now))) return new String[] {"412", text(now), etag(now)};
        switch (method) {
            case "GET": return new String[] {"200", text(query(now, query)), etag(now)};
            case "PUT": set(path, parse(body)); return new String[] {"200", text(get(path)), etag(get(path))};
            case "PATCH": {
                JSONObject update = new JSONObject(body);
                for (Iterator<String> it = update.keys(); it.hasNext();) { String k = it.next(); set(path + "/" + k, update.get(k)); }
                return new String[] {"200", update.toString(), etag(get(path))};
            }
            case "POST": {
                // Names here are a dash plus base-36 milliseconds and a base-36 random number, so
                // their length varies, unlike the database's fixed 20-character push IDs.
                String name = "-" + Long.toString(System.currentTimeMillis(), 36) + Long.toString(RANDOM.nextInt(Integer.MAX_VALUE), 36);
                set(path + "/" + name, parse(body));
                return new String[] {"200", new JSONObject().put("name", name).toString(), etag(get(path))};
            }
            case "DELETE": set(path, null); return new String[] {"200", "null", "null_etag"};
            default: return new String[] {"405", "{\"error\":\"Method not allowed\"}", null};
        }
    }

    /** orderBy ("$key", "$value" or a child path) with equalTo/startAt/endAt/limitToFirst/limitToLast; shallow. */
    static Object query(Object value, Map<String, String> q) throws Exception {
        if (!(value instanceof JSONObject)) return value;
        JSONObject all = (JSONObject) value;
        if ("true".equals(q.get("shallow"))) {
            JSONObject out = new JSONObject();
            for (Iterator<String> it = all.keys(); it.hasNext();) { String k = it.next(); out.put(k, all.get(k) instanceof JSONObject ? Boolean.TRUE : all.get(k)); }
            return out;
        }
        // Without orderBy, equalTo, startAt, endAt and the limits are silently ignored, whereas
        // the real REST API answers such a request with an error.
        if (q.get("orderBy") == null) return value;
        String by = (String) parse(q.get("orderBy"));
        List<Object[]> rows = new ArrayList<>();
        for (Iterator<String> it = all.keys(); it.hasNext();) {
            String k = it.next(); Object child = all.get(k), sort;
            // $key is ordered as plain strings, so "10" sorts before "9", while the database puts
            // keys that parse as 32-bit integers first, in numeric order.
            if (by.equals("$key")) sort = k;
            else if (by.equals("$value")) sort = child;
            else { sort = child; for (String p : parts(by)) sort = sort instanceof JSONObject ? ((JSONObject) sort).opt(p) : null; }
            rows.add(new Object[] {sort, k, child});
        }
        rows.sort((a, b) -> { int c = compare(a[0], b[0]); return c != 0 ? c : ((String) a[1]).compareTo((String) b[1]); });
        String eq = q.get("equalTo"), from = q.get("startAt"), to = q.get("endAt");
        List<Object[]> kept = new ArrayList<>();
        for (Object[] r : rows) {
            if (eq != null && compare(r[0], parse(eq)) != 0 || from != null && compare(r[0], parse(from)) < 0 || to != null && compare(r[0], parse(to)) > 0) continue;
            kept.add(r);
        }
        if (q.get("limitToFirst") != null) kept = kept.subList(0, Math.min(kept.size(), Integer.parseInt(q.get("limitToFirst"))));
        if (q.get("limitToLast") != null) kept = kept.subList(Math.max(0, kept.size() - Integer.parseInt(q.get("limitToLast"))), kept.size());
        JSONObject out = new JSONObject();
        for (Object[] r : kept) out.put((String) r[1], r[2]);
        return out;
    }

    /** The database's order: null, false, true, numbers, strings, objects. */
    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    static int rank(Object v) {
        if (v == null || v == JSONObject.NULL) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }

    // ---- tokens ----

    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    static String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** An ID token: a JWT signed by this stand-in, valid for an hour. */
    static String idToken(String uid, String email) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", "https://auth.example/satset").put("aud", "satset").put("user_id", uid).put("sub", uid)
                .put("email", email).put("email_verified", true).put("iat", now).put("exp", now + 3600)
                .put("firebase", new JSONObject().put("sign_in_provider", "google.com"));
        String data = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return data + "." + sign(data);
    }

    static JSONObject claims(String jwt) throws Exception {
        String[] p = jwt.split("\\.");
        return new JSONObject(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
    }

    /** The uid a token stands for ("admin" for the secret), or null when it is not valid. */
    static String user(String token) {
        if (token == null || token.isEmpty()) return null;
        if (token.equals(SECRET)) return "admin";
        try {
            int dot = token.lastIndexOf('.');
            // Only tokens signed with KEY pass, and KEY is drawn anew in each JVM, so real
            // Firebase ID tokens and tokens from an earlier run are refused.
            if (!sign(token.substring(0, dot)).equals(token.substring(dot + 1))) return null;
            JSONObject c = claims(token);
            return c.getLong("exp") > System.currentTimeMillis() / 1000 ? c.getString("user_id") : null;
        } catch (Exception e) { return null; }
    }

    // ---- HTTP ----

    static final class Reply {
        int code; String type = "application/json; charset=utf-8", etag; byte[] body;
        Reply(int code, String text) { this.code = code; body = text.getBytes(StandardCharsets.UTF_8); }
    }

    static Map<String, String> form(String raw) throws Exception {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            String[] kv = part.split("=", 2);
            out.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return out;
    }

    static void handle(HttpExchange ex) {
        try {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream s = ex.getRequestBody()) { s.transferTo(in); }
            String body = in.toString("UTF-8"), host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String method = ex.getRequestMethod();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            Reply r;
            switch (host) {
                case "rtdb.example": r = database(ex, method, path, q, body); break;
                case "auth.example": r = Services.auth(path, body); break;
                case "worker.example": case "payments.example": case "api.orders.example": r = Services.worker(ex, method, path, q, body); break;
                case "router.project-osrm.org": r = Services.route(path); break;
                case "photon.komoot.io": r = Services.geocode(path, q); break;
                case "tile.openstreetmap.org":
                    // Every tile path gets the same tile.png, whatever its zoom and coordinates.
                    r = new Reply(200, ""); r.type = "image/png"; r.body = Files.readAllBytes(Paths.get(DIR, "tile.png")); break;
                case "sandbox.duitku.com": case "app-sandbox.duitku.com": r = Services.payPage(q); break;
                // a shared Maps link: nothing to resolve further, so it is answered as it is
                case "maps.google.com": case "www.google.com": case "maps.app.goo.gl": case "goo.gl": r = new Reply(200, ex.getRequestURI().toString()); r.type = "text/plain"; break;
                default: r = new Reply(404, "{\"error\":\"Unknown host " + host + "\"}");
            }
            send(ex, r);
        } catch (Exception e) {
            try { send(ex, new Reply(500, new JSONObject().put("error", String.valueOf(e)).toString())); } catch (Exception ignored) { }
        } finally { ex.close(); }
    }

    static void send(HttpExchange ex, Reply r) throws Exception {
        ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.etag != null) ex.getResponseHeaders().set("ETag", r.etag);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    /** The database REST API: {path}.json?auth=..., with queries and ETags. */
    static Reply database(HttpExchange ex, String method, String path, Map<String, String> q, String body) throws Exception {
        if (!path.endsWith(".json")) return new Reply(404, "{\"error\":\"404 Not Found\"}");
        // Any token this class signed, or the secret, may read and write every path, and no
        // security rules are checked. The real database applies its rules and may also serve
        // requests that carry no auth.
        if (user(q.remove("auth")) == null) return new Reply(401, "{\"error\":\"Permission denied\"}");
        String[] r = op(method, path.substring(0, path.length() - 5), body, q, ex.getRequestHeaders().getFirst("if-match"));
        Reply out = new Reply(Integer.parseInt(r[0]), r[1]);
        if ("true".equals(ex.getRequestHeaders().getFirst("X-Firebase-ETag")) || out.code == 412) out.etag = r[2];
        return out;
    }
}
