/*
 * Sends delivered or read acknowledgements for other users' chat messages in an order to a server,
 * one batch per call, on a background thread. received picks the message ids under the DONE lock
 * and reserves each in FLIGHT, then queues a task that calls send. The task's finally block
 * releases those reservations and, only when the server confirmed every id, records the new level
 * in DONE. DONE and FLIGHT are static and shared by all callers, and every read or write of either
 * happens while holding the DONE monitor.
 */
package id.biz.satset.delivery;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReceiptAck685 {
    /**
     * One daemon worker runs the batches in order, with room for 32 waiting tasks; when the queue
     * is full, AbortPolicy throws RejectedExecutionException, which received catches to undo its
     * reservations.
     */
    private static final ExecutorService WORK = new ThreadPoolExecutor(1, 1, 20L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32), runnable -> {
        Thread thread = new Thread(runnable, "SatSetReceipt");
        thread.setDaemon(true);
        return thread;
    }, new ThreadPoolExecutor.AbortPolicy());
    // Highest acknowledged level per message (1 = delivered, 2 = read), bounded LRU.
    private static final Map<String, Integer> DONE = new LinkedHashMap<String, Integer>(256, 0.75f, true) {
        // With access order set to true, every getOrDefault or put refreshes a key, so once 2048
        // keys are exceeded the least recently touched one is dropped; a dropped key can be sent
        // again unless the server receipt already shows that level.
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
            return size() > 2048;
        }
    };
    // Acknowledgements currently being sent; guarded by DONE.
    private static final Set<String> FLIGHT = new HashSet<>();

    /**
     * Wants level 2 when read is true, else level 1. Example: a receipt with deliveredAt set and
     * readAt zero gives current 1, so a delivered call skips the message and a read call sends it.
     */
    public static void received(MainActivity activity, String orderId, JSONObject senderReceipts, boolean read) {
        final String uid = activity.appUid;
        // Returns without doing anything when there is no signed-in uid, the order id fails the
        // pattern, or there are no receipts.
        if (uid == null || uid.isEmpty() || !valid(orderId) || senderReceipts == null) return;
        final Context context = activity.getApplicationContext();
        final ArrayList<String> ids = new ArrayList<>();
        final int target = read ? 2 : 1;
        synchronized (DONE) {
            Iterator<String> iterator = senderReceipts.keys();
            // Takes at most 100 ids per call; keys past that are left for a later call.
            while (iterator.hasNext() && ids.size() < 100) {
                String id = iterator.next();
                JSONObject item = senderReceipts.optJSONObject(id);
                if (!valid(id) || item == null) continue;
                // Falls back from senderUid to senderId, then skips the user's own messages and
                // any with no sender.
                String sender = item.optString("senderUid", item.optString("senderId"));
                if (sender.equals(uid) || sender.isEmpty()) continue;
                // The uid is part of the key, so acknowledgements recorded under one account never
                // suppress those of another.
                String key = uid + ":" + orderId + ":" + id;
                JSONObject customer = item.optJSONObject("customerReceipt");
                // Server-side level: readAt counts as 2 before deliveredAt counts as 1, and a
                // missing customerReceipt counts as 0.
                int current = customer == null ? 0 : customer.optLong("readAt") > 0L ? 2 : customer.optLong("deliveredAt") > 0L ? 1 : 0;
                // A pending delivered reservation (suffix 1) does not block a read send (suffix
                // 2), because the in-flight key includes the target.
                if (Math.max(current, DONE.getOrDefault(key, 0)) >= target || FLIGHT.contains(key + ":" + target)) continue;
                // Reserving while still holding the lock keeps a concurrent call from choosing the
                // same id.
                FLIGHT.add(key + ":" + target);
                ids.add(id);
            }
        }
        if (ids.isEmpty()) return;
        try {
            WORK.execute(() -> {
                boolean ok = false;
                // Any exception, including a null or malformed token, counts as failure, and the
                // finally block below still runs.
                try { ok = send(context, uid, orderId, ids, read); } catch (Exception ignored) { }
                finally {
                    synchronized (DONE) {
                        for (String id : ids) {
                            String key = uid + ":" + orderId + ":" + id;
                            FLIGHT.remove(key + ":" + target);
                            // Only success is recorded; max keeps a stored read level from being
                            // lowered by a later delivered ack, and failures leave DONE untouched
                            // so a later call retries.
                            if (ok) DONE.put(key, Math.max(target, DONE.getOrDefault(key, 0)));
                        }
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The task was never queued, so the reservations are released here or those ids would
            // stay blocked.
            synchronized (DONE) {
                for (String id : ids) FLIGHT.remove(uid + ":" + orderId + ":" + id + ":" + target);
            }
        }
    }

    private static boolean valid(String value) {
        // Allows 1 to 160 letters, digits, underscores or hyphens; because a colon can never
        // appear, the colon-joined keys stay unambiguous.
        return value != null && value.matches("[A-Za-z0-9_-]{1,160}");
    }

    private static boolean send(Context context, String uid, String orderId, List<String> ids, boolean read) throws Exception {
        // Invokes the static controlToken248 of FirebaseRest through reflection, passing the
        // context, and uses its result as the bearer token.
        Method method = Class.forName("id.biz.satset.delivery.FirebaseRest").getDeclaredMethod("controlToken248", Context.class);
        method.setAccessible(true);
        String token = (String) method.invoke(null, context);
        String[] jwt = token.split("\\.");
        if (jwt.length != 3) return false;
        // Only send when the token belongs to the same user.
        JSONObject payload = new JSONObject(new String(Base64.decode(jwt[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
        // Reads the user_id claim, falling back to sub, and sends nothing unless it equals uid.
        if (!uid.equals(payload.optString("user_id", payload.optString("sub")))) return false;
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://payments.example/v1/customer/chat/receipt").openConnection();
        try {
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            // With redirects turned off, a 3xx answer is not 200 and counts as failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setDoOutput(true);
            // Body shape: {"orderId":"...","messageIds":["a","b"],"read":true}.
            byte[] body = new JSONObject().put("orderId", orderId).put("messageIds", new JSONArray(ids)).put("read", read).toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            if (connection.getResponseCode() != 200) return false;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Stops and fails once the response would go past 16384 bytes.
                    if (raw.size() + count > 16384) return false;
                    raw.write(buffer, 0, count);
                }
            }
            JSONObject response = new JSONObject(raw.toString("UTF-8"));
            // The reply must set confirmed to true and contract to 685, and must echo back the
            // same uid and orderId.
            if (!response.optBoolean("confirmed") || response.optInt("contract") != 685
                    || !uid.equals(response.optString("uid")) || !orderId.equals(response.optString("orderId"))) return false;
            JSONArray confirmed = response.optJSONArray("messageIds");
            if (confirmed == null) return false;
            Set<String> confirmedIds = new HashSet<>();
            for (int index = 0; index < confirmed.length(); index++) confirmedIds.add(confirmed.optString(index));
            // Extra ids in the reply are allowed, but if any sent id is missing, the whole batch
            // fails and nothing is recorded.
            return confirmedIds.containsAll(ids);
        } finally {
            // Runs on every path, including the early returns above.
            connection.disconnect();
        }
    }
}
