/*
 * A REST client for the JSON-tree database that runs every request on a worker pool and posts the
 * result to the main thread. configure must run first; until then ensureSession throws, so every
 * request fails. Each call first fetches the session token through CustomerGoogleSession88, then
 * tries SecureTransport186, and sends straight over HTTP when that returns null; a 401 is retried
 * once with a forced refresh. Reads go through CustomerBandwidth.read, and each successful write
 * invalidates that cache for its path.
 */
package id.biz.satset.delivery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import id.biz.satset.pricing.SecureTransport186;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The JSON-tree database client over REST. Callbacks run on the main thread with the raw JSON
 * text, or with the HTTP status and the server's text on failure. The token comes from the
 * session that CustomerGoogleSession88 keeps; a 401 refreshes it once.
 */
public class FirebaseRest {
    public interface Done { void call(boolean ok, String body); }

    /**
     * A cached pool runs each request on a free or new thread; MAIN delivers the callbacks on the
     * main thread.
     */
    static final ExecutorService IO = Executors.newCachedThreadPool();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    static Context app;

    public String token;
    public String uid;

    public FirebaseRest() { }

    public static void configure(Context context) { app = context.getApplicationContext(); }

    /** The signed-in account's ID token, or "" without a session. */
    public static String controlToken248(Context context) throws Exception {
        // Gives "" without a session instead of throwing, but token() can still throw when a
        // refresh fails.
        return CustomerGoogleSession88.signed(context) ? CustomerGoogleSession88.token(context.getApplicationContext(), false) : "";
    }

    /** createOnly writes only where nothing is stored yet (ETag null_etag). */
    public static CustomerGoogleSession88.Response http(String method, String url, String body, String contentType, boolean createOnly) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The connection times out after 15 s and the read after 30 s.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            // The "null_etag" match makes the server accept the write only where nothing is stored
            // yet.
            if (createOnly) c.setRequestProperty("if-match", "null_etag");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            CustomerGoogleSession88.Response r = new CustomerGoogleSession88.Response();
            r.code = c.getResponseCode();
            // A status of 400 or more is read from the error stream, which can be null; the body
            // is then "".
            InputStream in = r.code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) try (InputStream stream = in) { byte[] buffer = new byte[8192]; for (int n; (n = stream.read(buffer)) != -1;) bytes.write(buffer, 0, n); }
            r.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            return r;
        } finally { c.disconnect(); }
    }

    public void auth(Done done) {
        IO.execute(() -> {
            // On success the callback gets the uid, on failure the exception message.
            try { ensureSession(false); post(done, true, uid); } catch (Exception e) { post(done, false, e.getMessage()); }
        });
    }

    /**
     * Reads go through the CustomerBandwidth cache, while getRaw always goes to the network
     * through send.
     */
    public void get(String path, Done done) { CustomerBandwidth.read(this, path, done); }

    public void getRaw(String path, Done done) { send("GET", path, null, false, done); }

    public void put(String path, JSONObject body, Done done) { send("PUT", path, body, false, done); }

    public void patch(String path, JSONObject body, Done done) { send("PATCH", path, body, false, done); }

    public void putNew(String path, JSONObject body, Done done) { send("PUT", path, body, true, done); }

    public String url(String path) { return CustomerBandwidth.url(path, token); }

    /**
     * Synchronized, so token and uid always come from the same session read.
     */
    public synchronized void ensureSession(boolean force) throws Exception {
        if (app == null) throw new Exception("Silakan masuk Google untuk melanjutkan.");
        token = CustomerGoogleSession88.token(app, force);
        uid = CustomerGoogleSession88.session(app).getString("uid", "");
    }

    void send(String method, String path, JSONObject body, boolean createOnly, Done done) {
        IO.execute(() -> {
            boolean ok; String text;
            try {
                String data = body == null ? null : body.toString();
                String[] r = call(method, path, data, createOnly, false);
                // Only one retry, with a forced refresh; a second 401 is reported as a failure.
                if (r[0].equals("401")) r = call(method, path, data, createOnly, true);
                ok = r[0].startsWith("2");
                // A failed reply gives the status and the body, for example status 403 with body
                // {} gives "403 {}".
                text = ok ? r[1] : r[0] + " " + r[1];
                // A successful write drops the cached copy of its path, so the next get fetches it
                // again.
                if (ok && !method.equals("GET")) CustomerBandwidth.invalidate(path);
            } catch (Exception e) { ok = false; text = e.getMessage(); }
            post(done, ok, text);
        });
    }

    /** Paths that SecureTransport186 forwards go through the worker; the rest straight to the database. */
    String[] call(String method, String path, String data, boolean createOnly, boolean force) throws Exception {
        ensureSession(force);
        String u = url(path);
        // Create-only writes are never forwarded, so they keep the if-match header; a null from
        // SecureTransport186 means the path is not forwarded.
        String[] r = createOnly ? null : SecureTransport186.request(method, u, data, "customer");
        if (r != null) return r;
        CustomerGoogleSession88.Response h = http(method, u, data, "application/json; charset=utf-8", createOnly);
        // The status code is turned into a string so that send can test "401" and the leading "2".
        return new String[] {String.valueOf(h.code), h.body};
    }

    static void post(Done done, boolean ok, String body) { MAIN.post(() -> done.call(ok, body)); }
}
