/*
 * Runs one main-thread polling loop per session. For up to five active orders whose customer is
 * the signed-in user, it fetches the driver's location, and at most once a minute per driver, the
 * driver's profile. It merges both into the session's order JSON and pushes a summary to
 * OrdersLive295.receive. Every fetch reply is handled back on the main handler and passes through
 * current first, so replies for orders that changed are dropped.
 */
package id.biz.satset.delivery;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Polls every 6 s on the main thread while the session is alive and ordersPage is set. ACTIVE keeps
 * at most one tracker per session.
 */
final class OrdersTracker295 implements Runnable {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a registration disappear along with its session. run also removes the entry
     * itself once the session stops qualifying.
     */
    private static final WeakHashMap<HistoryReference133.Session, OrdersTracker295> ACTIVE = new WeakHashMap<>();
    /**
     * These caches live as long as the tracker. Locations are keyed "orderId|driverUid", profiles
     * and their fetch times are keyed by driver uid, and busy holds the keys that have a location
     * request in flight.
     */
    private final WeakReference<HistoryReference133.Session> ref; private final Map<String, JSONObject> locations = new HashMap<>();
    private final Map<String, JSONObject> profiles = new HashMap<>(); private final Map<String, Long> profileAt = new HashMap<>();
    private final Set<String> busy = new HashSet<>();
    private OrdersTracker295(HistoryReference133.Session session) { ref = new WeakReference<>(session); }
    static void start(HistoryReference133.Session session) {
        OrdersTracker295 existing = ACTIVE.get(session);
        if (existing == null) {
            // The first call posts the loop. Later calls while a tracker is registered only
            // republish cached state, so they start no second loop.
            OrdersTracker295 tracker = new OrdersTracker295(session); ACTIVE.put(session, tracker); MAIN.post(tracker);
        } else existing.restore();
    }
    static boolean validId(String text) { return text != null && text.matches("[A-Za-z0-9_-]{1,160}"); }
    static boolean active(JSONObject order) {
        if (order == null) return false; String status = order.optString("status", order.optString("state", "")).toUpperCase(Locale.ROOT);
        // A missing or empty status counts as active. Terminal words match anywhere, as in
        // "ORDER_TIMEOUT", but SUCCESS, PAID and CLOSED must match exactly, so "UNPAID" stays
        // active.
        return !status.matches(".*(CANCEL|COMPLETE|DELIVERED|FINISHED|REJECT|EXPIRE|TIMEOUT|DONE).*") && !status.equals("SUCCESS") && !status.equals("PAID") && !status.equals("CLOSED");
    }
    static JSONObject gps(JSONObject raw, long now) {
        // Coordinates may sit under a nested location object or on the object itself, and lon
        // falls back to lng.
        if (raw == null) return null; JSONObject nested = raw.optJSONObject("location"); JSONObject value = nested != null ? nested : raw;
        Object latObject = value.opt("lat"), lonObject = value.has("lon") ? value.opt("lon") : value.opt("lng");
        if (latObject == null || lonObject == null || latObject == JSONObject.NULL || lonObject == JSONObject.NULL || latObject.toString().trim().isEmpty() || lonObject.toString().trim().isEmpty()) return null;
        try {
            double lat = Double.parseDouble(latObject.toString()), lon = Double.parseDouble(lonObject.toString()), accuracy = value.optDouble("accuracy", 0);
            // Timestamps below 10^12 are taken as seconds and scaled to milliseconds, so
            // 2000000000 becomes 2000000000000.
            long updatedAt = value.optLong("locationUpdatedAt", value.optLong("updatedAt", value.optLong("timestamp", 0))); if (updatedAt > 0 && updatedAt < 1000000000000L) updatedAt *= 1000L;
            // A fix is rejected if it is non-finite or (0,0), or has latitude beyond 85. It is
            // also rejected if it has no timestamp, is older than 120 s, is more than 60 s ahead,
            // or has accuracy above 500. A missing accuracy counts as 0.
            if (Double.isNaN(lat) || Double.isInfinite(lat) || Double.isNaN(lon) || Double.isInfinite(lon) || Math.abs(lat) > 85 || Math.abs(lon) > 180 || (lat == 0 && lon == 0) || updatedAt <= 0 || now - updatedAt > 120000L || updatedAt - now > 60000L || accuracy > 500) return null;
            JSONObject out = new JSONObject(); out.put("lat", lat); out.put("lon", lon); out.put("locationUpdatedAt", updatedAt); return out;
        } catch (Exception ignored) { return null; }
    }
    /**
     * Returns the first value that is a non-blank String, trimmed. Non-string values are skipped,
     * and the result is "" when nothing matches.
     */
    static String first(JSONObject source, String... keys) { for (String key : keys) { Object value = source.opt(key); if (value instanceof String && !((String) value).trim().isEmpty()) return ((String) value).trim(); } return ""; }
    static JSONObject driver(JSONObject profile) {
        JSONObject out = new JSONObject(); try {
            // In each group, the first entry is the output key and the remaining entries are
            // source keys, tried in order.
            String[][] groups = {{"name", "name", "fullName", "displayName"}, {"vehicle", "vehicle", "vehicleName", "vehicleModel", "motor", "motorModel"}, {"plate", "plate", "plateNumber", "vehiclePlate"}, {"photo", "photo", "photoUrl", "profilePhotoUrl", "profilePhoto", "avatar"}};
            for (String[] group : groups) {
                String[] rest = new String[group.length - 1]; System.arraycopy(group, 1, rest, 0, rest.length); String value = first(profile, rest);
                // A photo is kept only as an https URL or a base64 png, jpeg or webp data URI.
                // Blank values are never written.
                if ((group[0].equals("photo") && !value.matches("(?s)https://[^\\s]+|data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=\\r\\n]+")) || value.isEmpty()) continue; out.put(group[0], value);
            }
        } catch (Exception ignored) { } return out;
    }
    /**
     * Returns the live object from session.order, so writes made by publish change the session's
     * own order data.
     */
    private JSONObject current(HistoryReference133.Session session, String orderId, String driverUid) {
        JSONObject source = session.order == null ? null : session.order.optJSONObject(orderId); String app = HistoryReference133.string(session.activity, "appUid");
        // Returns null unless the session is alive, ordersPage is set, the order is active, the
        // driver is unchanged and the app user is the customer. Null stops publishing and drops
        // callbacks.
        return session.alive() && session.ordersPage && source != null && active(source) && driverUid.equals(source.optString("driverUid")) && !app.isEmpty() && app.equals(source.optString("customerUid")) ? source : null;
    }
    private void publish(HistoryReference133.Session session, String orderId, String driverUid, String state) {
        JSONObject order = current(session, orderId, driverUid); if (order == null) return;
        try {
            // The cached fix is rechecked against the current time, so a location older than 120 s
            // drops out even without a new fetch.
            String key = orderId + "|" + driverUid; JSONObject location = gps(locations.get(key), System.currentTimeMillis());
            if (location != null) order.put("driverLocation106", location); else order.remove("driverLocation106");
            // Profile fields are copied over any existing driver object and overwrite keys with
            // the same name.
            JSONObject profile = profiles.get(driverUid); if (profile != null) { JSONObject merged = order.optJSONObject("driver"); if (merged == null) merged = new JSONObject(); java.util.Iterator<String> keys = profile.keys(); while (keys.hasNext()) { String k = keys.next(); merged.put(k, profile.opt(k)); } order.put("driver", merged); }
            order.put("locationState295", location != null ? "live" : state);
            JSONObject payload = new JSONObject(); payload.put("id", orderId); payload.put("driverUid", driverUid); payload.put("driverLocation106", location == null ? JSONObject.NULL : location); if (order.optJSONObject("driver") != null) payload.put("driver", order.optJSONObject("driver")); payload.put("locationState295", location != null ? "live" : state);
            session.web.evaluateJavascript("window.OrdersLive295&&window.OrdersLive295.receive(" + payload.toString() + ");", null);
        } catch (Exception ignored) { }
    }
    private void restore() { HistoryReference133.Session session = ref.get(); if (session == null || session.order == null) return; java.util.Iterator<String> keys = session.order.keys(); while (keys.hasNext()) { String id = keys.next(); JSONObject order = session.order.optJSONObject(id); if (order != null) publish(session, id, order.optString("driverUid"), "waiting"); } }
    @Override public void run() {
        // Once the session is gone, dead or off the orders page, the loop unregisters and is not
        // rescheduled, so a later start begins a new loop.
        HistoryReference133.Session session = ref.get(); if (session == null || !session.alive() || !session.ordersPage) { if (session != null) ACTIVE.remove(session); return; }
        // While the WebView is hidden no requests are sent, but the loop keeps rescheduling
        // itself.
        if (session.web.isShown() && session.web.getWindowVisibility() == android.view.View.VISIBLE) {
            Object firebase = HistoryReference133.field(session.activity, "fb");
            if (firebase instanceof FirebaseRest && session.order != null) {
                final FirebaseRest rest = (FirebaseRest) firebase; java.util.Iterator<String> keys = session.order.keys(); Set<String> tracked = new HashSet<>(); int started = 0;
                while (keys.hasNext() && started < 5) { String orderId = keys.next(); JSONObject order = session.order.optJSONObject(orderId); if (order == null) continue; String driverUid = order.optString("driverUid");
                    // Orders that fail the id or current checks are skipped without counting, so
                    // each tick handles up to five qualifying orders.
                    if (!validId(orderId) || !validId(driverUid) || current(session, orderId, driverUid) == null) continue; started++; final String orderIdNow = orderId, driverIdNow = driverUid, key = orderId + "|" + driverUid; tracked.add(key); publish(session, orderId, driverUid, "waiting");
                    // busy allows one location request per key at a time. The reply stores a valid
                    // fix and drops the cache after a successful empty or invalid reply. After a
                    // failure it keeps the old fix and reports the state as unavailable.
                    if (busy.add(key)) rest.get("/orders/" + orderId + "/driverLocation288", new FirebaseRest.Done() { @Override public void call(final boolean ok, final String body) { MAIN.post(new Runnable() { @Override public void run() { busy.remove(key); if (current(session, orderIdNow, driverIdNow) == null) return; JSONObject location = null; try { if (ok && body != null && !body.equals("null")) location = gps(new JSONObject(body), System.currentTimeMillis()); } catch (Exception ignored) { } if (location != null) locations.put(key, location); else if (ok) locations.remove(key); publish(session, orderIdNow, driverIdNow, ok ? "waiting" : "unavailable"); } }); } });
                    // The fetch time is stamped before the request, so a failed profile fetch also
                    // waits 60 s before retrying. A profile nested under "profile" is unwrapped
                    // first.
                    Long cached = profileAt.get(driverUid); if (cached == null || SystemClock.elapsedRealtime() - cached >= 60000L) { profileAt.put(driverUid, SystemClock.elapsedRealtime()); rest.get("/drivers/" + driverUid, new FirebaseRest.Done() { @Override public void call(final boolean ok, final String body) { MAIN.post(new Runnable() { @Override public void run() { if (!ok || current(session, orderIdNow, driverIdNow) == null) return; try { JSONObject profile = new JSONObject(body); profile = profile.optJSONObject("profile") != null ? profile.optJSONObject("profile") : profile; profiles.put(driverIdNow, driver(profile)); publish(session, orderIdNow, driverIdNow, "waiting"); } catch (Exception ignored) { } } }); } }); }
                }
                // Locations for orders not tracked this tick are discarded. The profile caches are
                // cleared completely once they hold more than ten drivers.
                locations.keySet().retainAll(tracked); if (profiles.size() > 10) { profiles.clear(); profileAt.clear(); }
            }
        }
        MAIN.postDelayed(this, 6000L);
    }
}
