/*
 * Handles two kinds of page prompts about the signed-in customer's own orders. Contact prompts
 * open the driver chat or dial the driver, and watch or evidence prompts fetch tracking or proof
 * data and pass it back to the page's JavaScript. Each entry point returns false only when the
 * prompt lacks its prefix and returns true otherwise, even when a check fails and nothing happens.
 * Before acting, each rereads the order from session.order and compares its customer id with the
 * activity's appUid.
 */
package id.biz.satset.delivery;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class OrderUpdates324 {
    /**
     * Holds the last request time for each prompt string, grouped by session. Weak keys let a
     * session's entry go once the session itself is unreachable.
     */
    private static final Map<Object, Map<String, Long>> times = new WeakHashMap<>();
    /**
     * Walks from the runtime class up through its superclasses and reads the first declared field
     * with this name, including private fields. Throws NoSuchFieldException if no class in the
     * chain declares it.
     */
    private static Object field(Object value, String name) throws Exception {
        Class<?> type = value.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(value);
            } catch (NoSuchFieldException ignored) { type = type.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
    static boolean contact(final HistoryReference133.Session session, String prompt) {
        if (prompt == null || !prompt.startsWith("contact325:")) return false;
        try {
            // Expects three colon-separated parts, so "contact325:call:A1" gives
            // ["contact325","call","A1"]. The limit of 3 keeps any further colons inside the id,
            // and the id pattern then rejects them.
            String[] parts = prompt.split(":", 3); if (parts.length != 3 || !parts[2].matches("[A-Za-z0-9_-]{1,128}") || !session.alive() || session.order == null) return true;
            final String orderId = parts[2]; JSONObject order = session.order.optJSONObject(orderId); if (order == null) return true;
            // The customer id falls back through customerUid, customerId, userUid and uid, and the
            // first key present wins.
            String appUid = HistoryReference133.string(session.activity, "appUid"), customer = order.optString("customerUid", order.optString("customerId", order.optString("userUid", order.optString("uid"))));
            if (appUid.isEmpty() || !appUid.equals(customer)) return true;
            String status = order.optString("status", order.optString("state")).toUpperCase(Locale.ROOT);
            // Matches substrings of the upper-cased status, so a value such as
            // "CANCELLED_BY_DRIVER" also stops here.
            if (status.matches(".*(COMPLETED|DELIVERED|FINISHED|CANCEL|REJECT|EXPIRED).*")) return true;
            // The driver uid can sit at top level or inside a driver object. Without a driver uid,
            // neither chat nor call runs.
            String driver = order.optString("driverUid", order.optString("driverId")); if (driver.isEmpty() && order.optJSONObject("driver") != null) driver = order.optJSONObject("driver").optString("uid"); if (driver.isEmpty()) return true;
            // The order id is written into the activity's activeId field before either action
            // runs.
            Field active = session.activity.getClass().getDeclaredField("activeId"); active.setAccessible(true); active.set(session.activity, orderId);
            if ("chat".equals(parts[1])) { Method open = session.activity.getClass().getDeclaredMethod("orderChat"); open.setAccessible(true); open.invoke(session.activity); }
            else if ("call".equals(parts[1])) {
                JSONObject contact = order.optJSONObject("driverContact312");
                // Calling stays locked unless driverContact312 has version 312, required 7, the
                // same driver uid, unlocked set to true and a sent count of at least 7.
                boolean unlocked = contact != null && contact.optInt("version") == 312 && contact.optInt("required") == 7 && driver.equals(contact.optString("driverUid")) && contact.optBoolean("unlocked") && contact.optInt("sent") >= 7;
                String phone = unlocked ? contact.optString("phone") : "";
                // The phone must be 7 to 24 characters made of digits, spaces, plus signs,
                // parentheses, dots or dashes. The dial URI keeps only the plus sign and digits,
                // so "+00 (12) 345-67" becomes "tel:+001234567". Any other case shows a toast,
                // whose text depends on whether the record was unlocked.
                if (unlocked && phone.matches("[+0-9 ().-]{7,24}")) session.activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.replaceAll("[^+0-9]", ""))));
                else { Method show = session.activity.getClass().getDeclaredMethod("toast", String.class); show.setAccessible(true); show.invoke(session.activity, unlocked ? "Nomor driver belum tersedia" : "Kirim 7 pesan melalui Chat Driver untuk membuka telepon."); }
            }
        } catch (Exception ignored) { }
        return true;
    }
    static boolean action(final HistoryReference133.Session session, String prompt) {
        if (prompt == null || (!prompt.startsWith("watch324:") && !prompt.startsWith("evidence324:"))) return false;
        final boolean evidence = prompt.startsWith("evidence324:");
        // The offsets are the prefix lengths, 12 for "evidence324:" and 9 for "watch324:", so
        // "watch324:A1" yields "A1".
        final String orderId = prompt.substring(evidence ? 12 : 9);
        if (!orderId.matches("[A-Za-z0-9_-]{1,128}") || !session.alive() || session.order == null || session.order.optJSONObject(orderId) == null) return true;
        final String appUid = HistoryReference133.string(session.activity, "appUid");
        final String kind = evidence ? "evidence" : "watch";
        JSONObject current = session.order.optJSONObject(orderId);
        String customer = current.optString("customerUid", current.optString("customerId", current.optString("userUid", current.optString("uid"))));
        if (appUid.isEmpty() || !appUid.equals(customer)) return true;
        synchronized (times) {
            Map<String, Long> local = times.get(session); if (local == null) { local = new HashMap<>(); times.put(session, local); }
            long now = SystemClock.elapsedRealtime(), previous = local.containsKey(prompt) ? local.get(prompt) : 0L;
            // A watch prompt repeated within 3000 ms is dropped. Evidence uses a window of 0, so
            // it is never throttled. The time is recorded before the request is sent, so a failed
            // request still starts the window.
            if (previous > 0 && now - previous < (evidence ? 0 : 3000)) return true; local.put(prompt, now);
        }
        try {
            Object firebase = field(session.activity, "fb");
            Class<?> callback = Class.forName("id.biz.satset.delivery.FirebaseRest$Done");
            // A dynamic proxy implements the FirebaseRest$Done callback. hashCode and equals use
            // identity, toString returns a fixed name, and call is the only method acted on.
            Object done = Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, (value, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.getName().equals("hashCode") ? System.identityHashCode(value) : method.getName().equals("equals") ? value == args[0] : "OrderUpdates324";
                if (method.getName().equals("call")) {
                    final boolean ok = Boolean.TRUE.equals(args[0]); final String body = (String) args[1];
                    session.activity.runOnUiThread(() -> {
                        try {
                            // Runs on the UI thread and rechecks that the session is alive, the
                            // signed-in uid is unchanged and the order is still listed. Any of
                            // these can change while the request is in flight.
                            if (!session.alive() || !appUid.equals(HistoryReference133.string(session.activity, "appUid")) || session.order == null || session.order.optJSONObject(orderId) == null) return;
                            JSONObject data = null; try { if (ok && body != null && body.trim().startsWith("{")) data = new JSONObject(body); } catch (Exception ignored) { }
                            // For watch, only a body with an "order" object counts, and that
                            // object replaces the session's copy of the order. Evidence passes the
                            // whole parsed body.
                            if (data != null && !evidence) { JSONObject updated = data.optJSONObject("order"); if (updated == null) data = null; else session.order.put(orderId, updated); }
                            // The page receives the order id, the kind, the data or null, and an
                            // error message only when the data is null.
                            String payload = "window.OrderUpdates324&&OrderUpdates324.receive(" + JSONObject.quote(orderId) + "," + JSONObject.quote(kind) + "," + (data == null ? "null" : data.toString()) + "," + (data == null ? JSONObject.quote("Pembaruan belum tersedia. Periksa koneksi dan Worker terbaru.") : "null") + ")";
                            if (session.web != null) session.web.evaluateJavascript(payload, null);
                        } catch (Exception error) { }
                    });
                }
                return null;
            });
            Method get = firebase.getClass().getDeclaredMethod("get", String.class, callback); get.setAccessible(true);
            get.invoke(firebase, "/orders/" + orderId + (evidence ? "/customerProofs324" : "/customerTrack324"), done);
        } catch (Exception error) {
            // A failure in reflection or setup is reported to the page at once, through the same
            // receive call.
            if (session.web != null) session.web.evaluateJavascript("window.OrderUpdates324&&OrderUpdates324.receive(" + JSONObject.quote(orderId) + "," + JSONObject.quote(kind) + ",null,\"Pembaruan belum dapat dimuat. Coba lagi.\")", null);
        }
        return true;
    }
}
