/*
 * Tracks the one-minute search deadline of orders still waiting for a driver, with the deadline
 * itself supplied by Search188.deadline. Pure helpers decide whether an order is searching or
 * expired, count the seconds left and stamp deadline fields. watch, observe and offer each trigger
 * expire once the deadline passes. expire throttles per order id through the shared running set
 * and attempted map, then runs Search188.expire on a background thread. The connection and read
 * helpers give 6 s timeouts and an 8 MiB response cap.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import id.biz.satset.pricing.Search188;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Expiration of orders that are still searching for a driver. */
public final class OrderDeadline {
    public static final long WINDOW = 60_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Order ids whose expire thread is still running.
     */
    private static final Set<String> running = Collections.synchronizedSet(new HashSet<>());
    /**
     * Time in ms of the last expire attempt per order id.
     */
    private static final Map<String, Long> attempted = new ConcurrentHashMap<>();

    public static boolean searching(JSONObject order) {
        if (order == null) return false;
        String status = order.optString("status").trim().toUpperCase(Locale.ROOT);
        String driver = order.optString("driverUid", "").trim();
        // The text "null" in driverUid is treated as no driver.
        if (!driver.isEmpty() && !driver.equalsIgnoreCase("null")) return false;
        return Arrays.asList("SEARCHING", "SEARCHING_DRIVER", "QUEUED", "WAITING_DRIVER")
                .contains(status) && !order.optBoolean("cancelled") && !order.optBoolean("canceled");
    }

    public static boolean expired(JSONObject order, long now) {
        long deadline = deadline(order);
        // A deadline of 0 means none is known, so the order is never expired.
        return searching(order) && deadline > 0 && now >= deadline;
    }

    public static long secondsLeft(JSONObject order, long now) {
        long deadline = deadline(order);
        if (!searching(order) || deadline == 0) return -1;
        // Rounds up to whole seconds and clamps to 0..60. Example: 1,500 ms left → (1500+999)/1000
        // = 2; −500 → 0.
        return Math.max(0, Math.min(60, (deadline - now + 999L) / 1000L));
    }

    public static void attach(JSONObject order) {
        try {
            long deadline = deadline(order);
            if (deadline > 0) order.put("searchExpiresAt", deadline)
                    .put("acceptExpiresAt", deadline).put("searchTimeoutSeconds", 60);
        } catch (Exception ignored) {}
    }

    public static void watch(Activity activity, String token, JSONObject order, String authenticatedUid) {
        String id = order.optString("id", order.optString("_id"));
        // Only orders owned by the authenticated uid are watched.
        if (!valid(id) || !authenticatedUid.equals(order.optString("customerUid"))) return;
        // Replacing a watch for the same id cancels the earlier one.
        Runnable old = watches.remove(id);
        if (old != null) MAIN.removeCallbacks(old);
        // The return comes after the old watch is cancelled, so an order that stopped searching is
        // no longer watched.
        if (!searching(order) || deadline(order) == 0) return;
        long exactDeadline = deadline(order);
        final Runnable[] holder = new Runnable[1];
        holder[0] = new Runnable() {
            @Override public void run() {
                if (activity.isDestroyed() || activity.isFinishing()) { watches.remove(id); return; }
                // Past the deadline each 1 s tick calls expire, whose in-flight set and 3 s
                // spacing limit repeat calls; ticking stops only when the activity ends or the
                // watch is replaced.
                if (System.currentTimeMillis() >= exactDeadline) expire(token, id, authenticatedUid);
                MAIN.postDelayed(this, 1_000L);
            }
        };
        watches.put(id, holder[0]);
        MAIN.post(holder[0]);
    }

    static boolean valid(String id) { return id != null && id.matches("[A-Za-z0-9_-]{1,160}"); }

    public static void expire(String token, String orderId, String authenticatedUid) {
        long now = System.currentTimeMillis();
        if (!valid(orderId) || token == null || token.isEmpty() || running.contains(orderId)
                || now - attempted.getOrDefault(orderId, 0L) < 3_000L) return;
        running.add(orderId); attempted.put(orderId, now);
        new Thread(() -> { Search188.expire(token, orderId, authenticatedUid); running.remove(orderId); },
                "SatSetOrderDeadline").start();
    }

    /**
     * Returns an unopened connection; the caller adds headers and a body.
     */
    static HttpURLConnection connection(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(6_000);
        return connection;
    }

    static String read(HttpURLConnection connection) throws Exception {
        try (InputStream stream = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096];
            int total = 0, count;
            while ((count = stream.read(data)) != -1) {
                total += count;
                // Stops reading with an IOException past 8,388,608 bytes.
                if (total > 8_388_608) throw new IOException();
                output.write(data, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    /**
     * Calls the activity's declared fb() reflectively to read a public token. Cancelled orders are
     * dropped from the map; expired ones are expired and dropped. Any failure ends silently.
     */
    public static void observe(Object activity, JSONObject orders) {
        try {
            Method method = activity.getClass().getDeclaredMethod("fb");
            method.setAccessible(true);
            Object firebase = method.invoke(activity);
            String token = (String) firebase.getClass().getField("token").get(firebase);
            Iterator<String> iterator = orders.keys();
            ArrayList<String> remove = new ArrayList<>();
            while (iterator.hasNext()) {
                String id = iterator.next();
                JSONObject order = orders.optJSONObject(id);
                if (order == null) continue;
                if (order.optString("status").toUpperCase(Locale.ROOT).contains("CANCEL")
                        || order.optBoolean("cancelled") || order.optBoolean("canceled")) {
                    remove.add(id); continue;
                }
                if (!expired(order, System.currentTimeMillis())) continue;
                expire(token, id, "");
                remove.add(id);
            }
            // Removal waits until after the loop so the key iteration is not disturbed.
            for (String id : remove) orders.remove(id);
        } catch (Exception ignored) {
        }
    }

    public static void offer(Object activity, JSONObject order) {
        try {
            // Writes the deadline into the activity's expiry field, then expires 1 s after it.
            // Example: 5,000 ms ahead → 6,000 ms delay; already past → 1,000 ms.
            Field expiry = activity.getClass().getDeclaredField("expiry");
            expiry.setAccessible(true);
            long deadline = deadline(order);
            if (deadline <= 0) return;
            expiry.setLong(activity, deadline);
            MAIN.postDelayed(() -> {
                try {
                    Method method = activity.getClass().getDeclaredMethod("fb");
                    method.setAccessible(true);
                    Object firebase = method.invoke(activity);
                    expire((String) firebase.getClass().getField("token").get(firebase),
                            order.optString("id", order.optString("_id")), "");
                } catch (Exception ignored) {}
            }, Math.max(0, deadline - System.currentTimeMillis()) + 1_000L);
        } catch (Exception ignored) {}
    }

    public static long deadline(JSONObject order) {
        return Search188.deadline(order);
    }

    /**
     * Pending watch runnables keyed by order id, so a new watch can cancel the old one.
     */
    private static final Map<String, Runnable> watches = new HashMap<>();
}
