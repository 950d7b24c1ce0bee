/*
 * Turns a direct database REST URL into a JSON envelope that is POSTed to a Worker endpoint.
 * request filters by scheme, host, ".json" suffix, path and role, and moves the "auth" query value
 * into a bearer header. It returns {code, body, etag}, or null when the URL is not eligible.
 * clockBody stamps a server clock offset onto status-bearing documents, and body turns the array
 * into a body string or throws the error from Failure188.
 */
package id.biz.satset.pricing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Meneruskan permintaan database Firebase melalui Worker. */
public final class SecureTransport186 {
  private static final String WORKER =
      "https://worker.example/v1/database";

  private static final String HOST = "rtdb.example";

  /** null berarti permintaan tidak diteruskan melalui Worker. */
  public static String[] request(String method, String url, String data, String role)
      throws Exception {
    URI uri = new URI(url);
    // Ineligible URLs give callers null rather than an exception.
    if (!"https".equals(uri.getScheme()) || !HOST.equals(uri.getHost())) return null;
    String path = uri.getPath();
    if (!path.endsWith(".json")) return null;
    // Strips the leading slash and ".json": "/orders/abc/retry.json" becomes "orders/abc/retry".
    // "chats/x/y" becomes "orders/x/messages/y" and "chats/x" becomes "orders/x/messages".
    path = path.substring(1, path.length() - 5)
        .replaceFirst(
            "^chats/([A-Za-z0-9_-]{1,160})(/[A-Za-z0-9_-]{1,160})?$",
            "orders/$1/messages$2");
    // Admin may use any path. Any role may use the payments, top-ups, presence and orders paths
    // with any method. Customers may GET drivers/ and driverReviews/, and drivers may GET
    // drivers/.
    boolean allowed = role.equals("admin")
        || path.startsWith("customerPaymentsV241/")
        || path.startsWith("customerTopupsV241/")
        || path.startsWith("customerPresenceV203/")
        || path.equals("orders") || path.startsWith("orders/")
        || (role.equals("customer") && method.equals("GET")
            && (path.startsWith("drivers/") || path.startsWith("driverReviews/")))
        || (role.equals("driver") && method.equals("GET") && path.startsWith("drivers/"));
    if (!allowed) return null;
    Map<String, String> query = new LinkedHashMap<>();
    String raw = uri.getRawQuery();
    // Repeated keys keep the last value; URLDecoder also turns "+" into a space.
    if (raw != null) for (String part : raw.split("&")) {
      String[] pair = part.split("=", 2);
      query.put(URLDecoder.decode(pair[0], "UTF-8"),
          pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
    }
    String token = query.remove("auth");
    if (token == null || token.isEmpty())
      throw new IOException("Login diperlukan. Tidak ada sesi untuk Worker.");
    JSONObject envelope = new JSONObject().put("method", method).put("path", path)
        .put("role", role).put("query", new JSONObject(query))
        .put("requestId", UUID.randomUUID().toString());
    // data must be a JSON object; an array or malformed text throws JSONException.
    if (data != null && !data.isEmpty()) envelope.put("body", new JSONObject(data));
    HttpURLConnection c = (HttpURLConnection) new URL(WORKER).openConnection();
    try {
      c.setConnectTimeout(15000);
      c.setReadTimeout(30000);
      // With redirects off, a 3xx comes back as a non-2xx result.
      c.setInstanceFollowRedirects(false);
      c.setRequestMethod("POST");
      c.setUseCaches(false);
      c.setRequestProperty("Authorization", "Bearer " + token);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = c.getResponseCode();
      // getErrorStream may return null, which leaves payload empty.
      InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
      String payload = "";
      if (in != null) try (InputStream stream = in;
          ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1;) {
          // Bodies over 8 MiB throw an IOException, which the catch below rewraps.
          if (bytes.size() + read > 8 * 1024 * 1024)
            throw new IOException("Data terlalu besar");
          bytes.write(buffer, 0, read);
        }
        payload = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
      }
      if (code < 200 || code >= 300) return new String[] {String.valueOf(code), payload, null};
      JSONObject answer = new JSONObject(payload);
      // The Worker's 2xx reply wraps the database result: its inner code may still be non-2xx,
      // which body later rejects. A JSON null etag becomes Java null.
      return new String[] {String.valueOf(answer.getInt("code")),
          clockBody(answer.getString("body"), answer.optLong("serverNow", 0)),
          answer.isNull("etag") ? null : answer.optString("etag", null)};
    } catch (IOException e) {
      // UI hanya menerima frasa yang aman; cause asli tetap disimpan.
      throw new IOException(Failure188.friendly(e.getMessage()), e);
    } finally {
      c.disconnect();
    }
  }

  /** Menambahkan selisih jam server ke dokumen yang memiliki status. */
  private static String clockBody(String body, long serverNow) {
    // A missing or zero serverNow leaves the body untouched.
    if (serverNow <= 0) return body;
    try {
      JSONObject value = new JSONObject(body);
      // With serverNow 1000500 and a local clock of 1000000, the offset is 500, meaning the server
      // runs ahead. Only the top-level object or its direct child objects are stamped, never
      // deeper levels.
      if (value.has("status")) value.put("serverTimeOffset",
          serverNow - System.currentTimeMillis());
      else {
        for (Iterator<String> it = value.keys(); it.hasNext();) {
          JSONObject child = value.optJSONObject(it.next());
          if (child != null && child.has("status"))
            child.put("serverTimeOffset", serverNow - System.currentTimeMillis());
        }
      }
      return value.toString();
    } catch (Exception e) {
      // Bodies that are not JSON objects, such as "null", are returned as they came.
      return body;
    }
  }

  /**
   * Returns the body for 2xx; otherwise throws the exception built by Failure188.error from the
   * code and payload.
   */
  public static String body(String[] result) throws Exception {
    int code = Integer.parseInt(result[0]);
    if (code >= 200 && code < 300) return result[1];
    String payload = result[1];
    try {
      new JSONObject(payload).optString("error", payload);
    } catch (Exception ignored) {}
    throw Failure188.error(code, result[1]);
  }
}
