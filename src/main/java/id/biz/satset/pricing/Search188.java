/*
 * Creates orders on the remote database and re-submits them through SecureTransport186, and drives
 * a UI controller object through reflection. create writes an order under a client-chosen key. It
 * reuses an existing record when the owner and request id match, and after a failed PUT it reads
 * the record back to see whether the write landed. retry reads the current order from the
 * controller's "order" or "lastOrder" field and calls the order's retry path on a background
 * thread. On the UI thread it then copies the new order into the activity and the controller and
 * restarts polling. The identity set running keeps a second retry for the same controller from
 * starting while one is in flight.
 */
package id.biz.satset.pricing;

import android.app.Activity;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;

public final class Search188 {
  /**
   * Keys are appended to this base and followed by ".json", which is the URL form
   * SecureTransport186.request accepts.
   */
  private static final String DB =
      "https://rtdb.example/orders/";
  /**
   * Membership is by object identity, so two controllers that compare equal are still tracked
   * separately; every access synchronizes on the set itself.
   */
  private static final java.util.Set<Object> running =
      java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
  /**
   * Walks up the superclasses so private fields declared in a parent class are found; throws
   * NoSuchFieldException with the name when no class in the chain declares it.
   */
  private static Field field(Object o, String n) throws Exception {
    Class<?> c = o.getClass();
    while (c != null) {
      try {
        Field f = c.getDeclaredField(n);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        c = c.getSuperclass();
      }
    }
    throw new NoSuchFieldException(n);
  }
  private static Object get(Object o, String n) throws Exception {
    return field(o, n).get(o);
  }
  private static void set(Object o, String n, Object v) throws Exception {
    field(o, n).set(o, v);
  }
  /**
   * Unlike field, this looks only at methods declared on the runtime class, not inherited ones;
   * exceptions thrown by the target arrive wrapped in InvocationTargetException.
   */
  private static Object invoke(Object o, String n, Class<?>[] p, Object... a) throws Exception {
    Method m = o.getClass().getDeclaredMethod(n, p);
    m.setAccessible(true);
    return m.invoke(o, a);
  }
  private static void emit(Object o, String n, Object v) throws Exception {
    invoke(o, "emit", new Class<?>[] {String.class, Object.class}, n, v);
  }

  /**
   * t is the auth token, key the order id, o the order JSON; returns the stored body. A null key
   * throws NullPointerException instead of the message.
   */
  public static String create(String t, String key, org.json.JSONObject o) throws Exception {
    if (t == null || t.isEmpty() || !key.matches("[A-Za-z0-9_-]{1,128}"))
      throw new Exception("Sesi atau identitas pesanan belum tersedia. Login kembali.");
    // For key "abc" this gives DB + "abc.json?auth=" + the encoded token; SecureTransport186 moves
    // the auth value into a bearer header.
    String u =
        DB
            + key
            + ".json?auth="
            + java.net.URLEncoder.encode(t, "UTF-8");
    // Bila ID sudah terdaftar, pesanan yang ada dipakai agar tidak terbuat pesanan kedua.
    String existing = SecureTransport186.body(
        SecureTransport186.request("GET", u, null, "customer"));
    // The database answers the literal text "null" for an absent node, so any other body means an
    // order already exists.
    if (!"null".equals(existing)) {
      JSONObject saved = new JSONObject(existing);
      // Both sides fall back to key when clientRequestId is absent, so a record with no request id
      // matches an order with none.
      if (!o.optString("customerUid").equals(saved.optString("customerUid")) ||
          !o.optString("clientRequestId", key).equals(saved.optString("clientRequestId", key)))
        throw new Exception("Identitas pesanan sudah digunakan. Muat ulang status dahulu.");
      return existing;
    }
    try {
      // PUT replaces the whole node with o.
      return SecureTransport186.body(SecureTransport186.request("PUT", u, o.toString(), "customer"));
    } catch (Exception e) {
      // Kegagalan jaringan setelah header dikirim tidak membuktikan server
      // menolak tulisan; pemeriksaan ini menjaga pengguna tetap pada ID yang
      // sama bila sebenarnya PUT sudah berhasil.
      try {
        // The read-back accepts the stored record only when it carries the same customerUid and
        // request id as o.
        String saved = SecureTransport186.body(
            SecureTransport186.request("GET", u, null, "customer"));
        JSONObject body = new JSONObject(saved);
        if (o.optString("customerUid").equals(body.optString("customerUid")) &&
            o.optString("clientRequestId", key).equals(body.optString("clientRequestId", key)))
          return saved;
      } catch (Exception ignored) {}
      // The original PUT failure is rethrown when the read-back fails or belongs to someone else.
      throw e;
    }
  }

  public static void expire(String t, String key, String p) {
    try {
      if (!key.matches("[A-Za-z0-9_-]{1,128}")) return;
      SecureTransport186.body(SecureTransport186.request("GET", DB
          + key + ".json?auth=" + java.net.URLEncoder.encode(t, "UTF-8"), null, "customer"));
    } catch (Exception ignored) {
    }
  }

  /**
   * Schedules retry on the UI thread of the activity held in c's field "a"; a missing field or
   * wrong type is swallowed.
   */
  public static void retryOnMain(Object c) {
    try { ((Activity) get(c, "a")).runOnUiThread(() -> retry(c)); } catch (Exception ignored) {}
  }
  public static void retry(Object c) {
    try {
      Activity a = (Activity) get(c, "a");
      if (a.isFinishing() || Boolean.TRUE.equals(get(c, "closed"))) return;
      String found;
      // If no class in c's hierarchy declares "order", the controller is treated as the
      // "lastOrder" kind; the chosen name also picks the refresh branch below.
      try { get(c, "order"); found = "order"; } catch (Exception ignored) { found = "lastOrder"; }
      final String field = found;
      JSONObject previous = (JSONObject) get(c, field);
      // "id" is preferred over "_id"; when neither exists the empty key fails the pattern and the
      // error is emitted.
      final String key = previous.optString("id", previous.optString("_id", ""));
      if (!key.matches("[A-Za-z0-9_-]{1,128}"))
        throw new Exception("Identitas pesanan belum tersedia. Muat ulang dahulu.");
      // The check and the add share one lock, so two quick calls cannot both start a request; the
      // early return leaves busy unchanged.
      synchronized (running) {
        if (running.contains(c)) return;
        running.add(c);
      }
      set(c, "busy", true);
      new Thread(() -> {
        JSONObject order = null;
        String error = null;
        try {
          // Sends a PUT with "{}" to orders/<key>/retry using the token held by the activity's
          // "fb" object, refreshing it once on 401; body throws on any non-2xx code.
          order = new JSONObject(SecureTransport186.body(Session190.retry(get(a, "fb"),
              DB + key + "/retry.json")));
          // A 2xx reply without an id is treated as a failure.
          if (order.optString("id").isEmpty())
            throw new Exception(
                "Server belum mengonfirmasi pesanan baru. Coba Pesan Lagi untuk memeriksa hasilnya.");
        } catch (Exception e) {
          error = Failure188.friendly(e.getMessage());
        }
        JSONObject finished = order;
        String failed = error;
        a.runOnUiThread(() -> {
          try {
            // Checked again because the activity may have finished or the controller closed while
            // the request ran.
            if (a.isFinishing() || Boolean.TRUE.equals(get(c, "closed"))) return;
            JSONObject current = (JSONObject) get(c, field);
            // If the controller's order changed in the meantime, the result is dropped; the
            // finally block still releases running and clears busy.
            if (!key.equals(current.optString("id", current.optString("_id", "")))) return;
            set(c, "busy", false);
            if (finished == null) {
              emit(c, "error", failed);
              return;
            }
            // Stores the new id in SharedPreferences under "activeOrder" and copies status, fare
            // and distance onto the activity's fields.
            String id = finished.getString("id");
            ((SharedPreferences) get(a, "sp")).edit().putString("activeOrder", id).apply();
            set(a, "activeId", id);
            set(a, "lastStatus", finished.optString("status"));
            set(a, "lastFare", finished.optInt("fare"));
            set(a, "lastKm", finished.optDouble("distance"));
            set(c, field, finished);
            // The "order" controller only resets profile and live before publishing. The other
            // kind also bumps pollGeneration, clears polling and wipes cached driver data before
            // poll.
            if (field.equals("order")) {
              set(c, "profile", new JSONObject());
              set(c, "live", new JSONObject());
              invoke(c, "publish", new Class<?>[0]);
              invoke(c, "poll", new Class<?>[0]);
            } else {
              // Order baru menggantikan konteks lama sebelum polling dimulai lagi.
              set(c, "pendingId", id);
              set(c, "pollGeneration",
                  ((Long) get(c, "pollGeneration")).longValue() + 1L);
              set(c, "polling", false);
              set(c, "driverProfile", new JSONObject());
              set(c, "driverApplication", new JSONObject());
              set(c, "profileUid", "");
              set(c, "profileFetchedAt", 0L);
              invoke(c, "publishOrder", new Class<?>[] {JSONObject.class}, finished);
              invoke(c, "poll", new Class<?>[0]);
            }
          } catch (Exception e) {
            // A reflection failure at this point happens after the server created the order, so
            // the message points to the history instead.
            try { emit(c, "error", "Pesanan telah dikirim; buka Riwayat untuk memastikan statusnya."); }
            catch (Exception ignored) {}
          } finally {
            // Penanda proses selalu dilepas, apa pun hasilnya.
            synchronized (running) { running.remove(c); }
            try { set(c, "busy", false); } catch (Exception ignored) {}
          }
        });
      }, "SatSet-Pesan-Lagi").start();
    } catch (Exception e) {
      // Validation and reflection errors raised before the thread starts are emitted on the UI
      // thread; if "a" itself cannot be read, nothing is reported.
      try {
        Activity a = (Activity) get(c, "a");
        String message = Failure188.friendly(e.getMessage());
        a.runOnUiThread(() -> {
          try { emit(c, "error", message); } catch (Exception ignored) {}
        });
      } catch (Exception ignored) {}
    }
  }

  /** Tidak ada tenggat lokal; selalu 0. */
  public static long deadline(org.json.JSONObject o) {
    String s = o.optString("service").toLowerCase();
    if (s.matches(".*(food|mart|makan|belanja).*")) return 0L;
    return 0L;
  }
}
