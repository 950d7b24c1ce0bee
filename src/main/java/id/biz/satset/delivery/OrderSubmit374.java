/*
 * Creates a customer order on a REST endpoint and keeps a write-ahead record so that an
 * interrupted or uncertain submission is re-checked instead of repeated. create allows one
 * submission at a time through an AtomicBoolean, copies the payload and runs send on a background
 * thread, delivering the result on the UI thread. send saves the payload in SharedPreferences,
 * looks the order up, writes it only if absent, and reads it again when the write fails. The saved
 * payload is cleared once the outcome is known, and message turns raw errors into short user text.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.SharedPreferences;

import id.biz.satset.pricing.Failure188;
import id.biz.satset.pricing.SecureTransport186;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class OrderSubmit374 {
    /**
     * Held true for the span of one background send; shared across all callers in the process.
     */
    static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * Prefs key for the serialized payload of a submission whose outcome is not yet known; RETRY
     * is only removed in this class, never written.
     */
    private static final String PENDING = "pending_order_payload_v583";
    private static final String RETRY = "retry_order_id_v586";
    private static final String BASE = "https://rtdb.example/orders/";

    /**
     * True when no submission awaits confirmation, i.e. the PENDING entry is absent or empty.
     */
    public static boolean canReset(Activity activity) {
        return activity.getSharedPreferences("customer", Activity.MODE_PRIVATE).getString(PENDING, "").isEmpty();
    }

    // Drops the pending payload only if it is still the one this call stored.
    private static void clear(SharedPreferences prefs, String payload) throws Exception {
        synchronized (OrderSubmit374.class) {
            // A stored payload that differs from this call's belongs to another submission and is
            // left untouched.
            if (!payload.equals(prefs.getString(PENDING, ""))) return;
            // commit writes synchronously and returns false on failure, which is raised as an
            // error instead of leaving the record silently in place.
            if (!prefs.edit().remove(PENDING).remove(RETRY).commit())
                throw new Exception("Hasil pesanan sudah diperiksa, tetapi pemulihan belum tersimpan. Periksa ruang penyimpanan HP.");
        }
    }

    private static String request(String method, String url, JSONObject data) throws Exception {
        return SecureTransport186.body(SecureTransport186.request(method, url, data == null ? null : data.toString(), "customer"));
    }

    private static JSONObject record(String body, String orderId, JSONObject payload) throws Exception {
        if (body == null || body.trim().isEmpty()) throw new Exception("Respons konfirmasi pesanan kosong. Coba periksa kembali.");
        // A blank body is an error, but a literal null body means nothing is stored at the path
        // and is returned as null for absent.
        if (body.trim().equals("null")) return null;
        JSONObject saved = new JSONObject(body);
        // A record is accepted only with no error keys, a matching or missing id, a customerUid
        // equal to the payload's non-empty one and a non-empty status; anything else fails rather
        // than counting as absent.
        if (saved.has("error") || saved.has("errors") || !orderId.equals(saved.optString("id", orderId))
                || payload.optString("customerUid").isEmpty()
                || !payload.optString("customerUid").equals(saved.optString("customerUid"))
                || saved.optString("status").isEmpty())
            throw new Exception("Konfirmasi pesanan tidak sesuai. Periksa status sebelum mencoba lagi.");
        return saved;
    }

    // Stores the payload first, checks whether the order already exists, then writes it and re-checks on failure.
    static String send(SharedPreferences prefs, String idToken, String orderId, JSONObject payload) throws Exception {
        // Order ids are 1 to 128 letters, digits, underscores or hyphens; a payload id, when
        // present, must equal orderId.
        if (idToken == null || idToken.isEmpty() || orderId == null || !orderId.matches("[A-Za-z0-9_-]{1,128}") || !orderId.equals(payload.optString("id", orderId)) || payload.optString("customerUid").isEmpty())
            throw new Exception("Sesi atau identitas pesanan belum tersedia. Login kembali.");
        String text = payload.toString();
        // The token travels URL-encoded in the auth query parameter, which is why message masks
        // error text containing auth=.
        String url = BASE + orderId + ".json?auth=" + URLEncoder.encode(idToken, "UTF-8");
        boolean existedBefore;
        synchronized (OrderSubmit374.class) {
            String old = prefs.getString(PENDING, "");
            existedBefore = !old.isEmpty();
            // A different stored payload blocks new submissions, while identical text marks this
            // call as a retry and sets existedBefore.
            if (!old.isEmpty() && !old.equals(text))
                throw new Exception("Status pesanan sebelumnya belum pasti. Periksa pesanan yang sama dahulu.");
            if (!prefs.edit().putString(PENDING, text).remove(RETRY).commit())
                throw new Exception("Pesanan belum dikirim karena pemulihan tidak dapat disimpan. Periksa ruang penyimpanan HP.");
        }
        JSONObject existing;
        try { existing = record(request("GET", url, null), orderId, payload); }
        catch (Exception e) {
            // A fresh submission drops its record since nothing was written, but a retry keeps it
            // so an earlier write can still be checked.
            if (!existedBefore) clear(prefs, text);
            throw new Exception("Status pesanan belum dapat diperiksa. " + message(e.getMessage()));
        }
        // An order already stored, for example by an attempt whose response was lost, is returned
        // without writing again.
        if (existing != null) { clear(prefs, text); return existing.toString(); }
        JSONObject saved;
        try { saved = record(request("PUT", url, payload), orderId, payload);
            if (saved == null) throw new Exception("Server belum mengonfirmasi pembuatan pesanan.");
            clear(prefs, text); return saved.toString(); }
        catch (Exception e) {
            // A second GET decides: unreachable keeps the record and reports uncertainty, null
            // clears it and returns the PUT error, and a stored order counts as success.
            try { existing = record(request("GET", url, null), orderId, payload); }
            catch (Exception verify) { throw new Exception("Status pengiriman belum dapat dipastikan. Coba lagi untuk memeriksa pesanan yang sama. " + message(e.getMessage())); }
            if (existing == null) { clear(prefs, text); throw new Exception(message(e.getMessage())); }
            clear(prefs, text); return existing.toString();
        }
    }

    public static void create(Activity activity, String idToken, String orderId, JSONObject payload, FirebaseRest.Done done) {
        // Here and on copy failure, done runs synchronously on the caller's thread.
        if (!RUNNING.compareAndSet(false, true)) { done.call(false, "Pesanan masih diproses. Tunggu konfirmasi server."); return; }
        final JSONObject copy;
        // Round-tripping through text gives the background thread its own payload, unaffected by
        // later changes to the caller's object.
        try { copy = new JSONObject(payload.toString()); }
        catch (Exception e) { RUNNING.set(false); done.call(false, "Detail pesanan tidak valid. Periksa kembali."); return; }
        new Thread(new Runnable() { public void run() {
            boolean success; String body;
            try { body = send(activity.getSharedPreferences("customer", Activity.MODE_PRIVATE), idToken, orderId, copy); success = true; }
            catch (Exception e) { body = message(e.getMessage()); success = false; }
            finally { RUNNING.set(false); }
            final boolean result = success; final String finalBody = body;
            // The result is dropped if the activity is finishing or destroyed by the time it
            // reaches the UI thread.
            activity.runOnUiThread(new Runnable() { public void run() { if (!activity.isFinishing() && !activity.isDestroyed()) done.call(result, finalBody); } });
        }}, "DeliveryOrder374").start();
    }

    public static String message(String raw) {
        String message = Failure188.friendly(raw == null ? "" : raw).trim();
        if (message.isEmpty()) return "Pesanan belum terkirim. Periksa internet, lalu coba lagi.";
        // Text with any listed fragment, such as an auth= query part or a Bearer prefix, is
        // replaced wholesale by a generic hint.
        if (message.contains("auth=") || message.contains("Bearer ") || message.contains("https://") || message.contains("eyJ"))
            return "Pesanan belum dapat diproses. Periksa internet dan sesi login, lalu coba lagi.";
        // Long messages are cut to 320 characters, e.g. a 500-character message keeps its first
        // 320.
        return message.length() > 320 ? message.substring(0, 320) : message;
    }
}
