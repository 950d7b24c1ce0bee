/*
 * Cancels the customer's active order from a background thread, using an optimistic check against
 * the Realtime Database. It reads the order with its ETag and refuses unless the order is still
 * searching and has no driver. It then writes the cancelled order back, which succeeds only if the
 * ETag still matches. The activity's private activeId and fb fields are read by reflection, and
 * results reach the user as toasts or through the activity's cancelFinished method on the UI
 * thread.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.widget.Toast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class CustomerCancelGuard {
    private CustomerCancelGuard() {}
    /**
     * Reads a private field of the activity by reflection. A null value becomes an empty string,
     * while a missing field throws into the caller's catch.
     */
    private static String field(Object owner, String name) throws Exception { Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); Object value = field.get(owner); return value == null ? "" : String.valueOf(value); }
    /**
     * Toasts must be shown on the UI thread, and perform runs on a worker thread.
     */
    private static void message(Activity activity, String text) { activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show()); }

    /**
     * Both connect and read time out after 9 seconds, so a stalled network ends in the generic
     * retry message instead of blocking the thread indefinitely.
     */
    private static HttpURLConnection connection(String url, String method) throws Exception { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(9000); c.setReadTimeout(9000); c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json"); return c; }
    /**
     * A null expected id means whatever order is active gets checked.
     */
    public static void cancel(Activity activity, String reason) { perform(activity, null, reason, false); }
    /**
     * For the 60-second no-driver timeout: acts only if orderId is still the active order, and
     * stays silent when a driver has already taken it.
     */
    public static void cancelAutomatic(Activity activity, String orderId) { perform(activity, orderId, "Tidak ada driver setelah 60 detik", true); }

    private static void perform(Activity activity, String expectedId, String reason, boolean automatic) {
        new Thread(() -> {
            HttpURLConnection read = null;
            HttpURLConnection write = null;
            try {
                String id = field(activity, "activeId");
                // No active order, or an automatic cancel for an order that is no longer active,
                // ends silently.
                if (id.isEmpty() || (expectedId != null && !expectedId.equals(id))) return;
                java.lang.reflect.Field fbField = activity.getClass().getDeclaredField("fb");
                fbField.setAccessible(true);
                Object fb = fbField.get(activity);
                String token = String.valueOf(fb.getClass().getField("token").get(fb));
                String url = "https://rtdb.example/orders/"
                        + URLEncoder.encode(id, "UTF-8") + ".json?auth=" + URLEncoder.encode(token, "UTF-8");
                read = connection(url, "GET");
                // Asks the database to return the node's ETag, which the conditional PUT below
                // needs.
                read.setRequestProperty("X-Firebase-ETag", "true");
                if (read.getResponseCode() != 200) { message(activity, "Status pesanan tidak dapat diperiksa. Coba lagi."); return; }
                String etag = read.getHeaderField("ETag");
                String current = new String(read.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // A missing ETag or a null node means the order no longer exists, so nothing is
                // written.
                if (etag == null || current.equals("null")) { message(activity, "Pesanan tidak ditemukan di server."); return; }
                JSONObject order = new JSONObject(current);
                String status = order.optString("status", "").trim().toUpperCase(Locale.ROOT);
                // Only orders still waiting for a driver can be cancelled by the customer.
                boolean cancellable = status.equals("QUEUED") || status.equals("SEARCHING") || status.equals("SEARCHING_DRIVER");
                String driverUid = order.optString("driverUid", "").trim();
                // A driver uid or driver name counts as accepted even if the status still reads as
                // searching.
                if (!cancellable || !driverUid.isEmpty() || !order.optString("driverName", "").trim().isEmpty()) { if (!automatic) message(activity, "Driver sudah menerima pesanan. Pembatalan hanya oleh driver atau sistem."); return; }
                // The active order may have changed during the network read, and writing then
                // would cancel the wrong order.
                if (!id.equals(field(activity, "activeId"))) return;
                // The full order read above is rewritten, because PUT replaces the whole node.
                order.put("status", "CANCELLED"); order.put("cancelReason", reason); order.put("cancelledAt", System.currentTimeMillis());
                // Conditional write: fails with 412 if the order changed since it was read.
                write = connection(url, "PUT"); write.setRequestProperty("if-match", etag); write.setRequestProperty("Content-Type", "application/json; charset=utf-8"); write.setDoOutput(true);
                // Try-with-resources closes the body stream before the response code is read.
                byte[] body = order.toString().getBytes(StandardCharsets.UTF_8); try (OutputStream out = write.getOutputStream()) { out.write(body); }
                int code = write.getResponseCode();
                // On success the activity's own cancelFinished updates the screen; if it cannot be
                // invoked, the user is told to reload instead.
                if (code == 200) activity.runOnUiThread(() -> { try { Method done = activity.getClass().getDeclaredMethod("cancelFinished", boolean.class, String.class); done.setAccessible(true); done.invoke(activity, true, "{}"); } catch (Exception ex) { message(activity, "Pesanan dibatalkan. Muat ulang halaman untuk memperbarui tampilan."); } });
                else if (code == 412) message(activity, "Status pesanan berubah. Perbarui pesanan; pembatalan tidak dilakukan.");
                else message(activity, "Pembatalan gagal. Periksa status pesanan dan coba lagi.");
            } catch (Exception ex) { message(activity, "Tidak dapat memeriksa status terbaru. Coba lagi saat tersambung."); }
            finally { if (read != null) read.disconnect(); if (write != null) write.disconnect(); }
        }).start();
    }
}
