/*
 * Exposes a JavaScript bridge that lets the page ask which drivers are near an order still waiting
 * for one, and pushes the answer back asynchronously. A page call to request is validated and
 * throttled on the main thread. It then loads the order through activity.fb.get and checks that it
 * belongs to the signed-in customer, matches the service and is still unassigned. It then derives
 * a pickup origin and loads up to 100 online drivers. Drivers are filtered by accepts and a 5 km
 * radius, sorted nearest first and capped at 30. Replies go to window.SatSetSearch278.receive,
 * tagged with the caller's token; the Bridge's busy and last fields hold the throttle state.
 */
package id.biz.satset.delivery;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Nearby278 {
    public static void attach(MainActivity a, WebView v) {
        // The page calls this object under the global name NearbyNative278.
        v.addJavascriptInterface(new Bridge(a, v), "NearbyNative278");
    }

    /**
     * An order counts only while unassigned, meaning both driverUid and driverId are empty, its
     * upper-cased status is one of the listed values, and neither cancel flag spelling is true.
     */
    static boolean searching(JSONObject o) {
        String status = o.optString("status").toUpperCase(Locale.ROOT);
        return o.optString("driverUid").isEmpty() && o.optString("driverId").isEmpty() &&
                status.matches("SEARCHING|SEARCHING_DRIVER|WAITING_DRIVER|PENDING|NEW|QUEUED") &&
                !o.optBoolean("cancelled") && !o.optBoolean("canceled");
    }

    /**
     * The account check is a substring match on the caller's upper-cased status, so
     * "PENDING_REVIEW" rejects. The fix must be at most 90 s old, and at most 15 s in the future
     * to tolerate clock skew. For example, now − updatedAt = 100,000 ms fails, while updatedAt
     * 10,000 ms ahead passes. Accuracy must lie in 0..100, and a missing value arrives as 0 and
     * passes.
     */
    static boolean accepts(boolean online, boolean preference, String activeOrderId,
                           boolean suspended, String accountStatus, double lat, double lon,
                           long updatedAt, long now, double accuracy) {
        return online && preference && activeOrderId.isEmpty() && !suspended &&
               !accountStatus.matches(".*(BLOCK|SUSPEND|REJECT|PENDING|INACTIVE).*") &&
               valid(lat, lon) && updatedAt > 0 && now - updatedAt <= 90_000 &&
               updatedAt - now <= 15_000 && accuracy >= 0 && accuracy <= 100;
    }

    /**
     * Reads the first key when it is present and not JSON null, otherwise the second key; it
     * yields NaN when the chosen key gives no number.
     */
    static double coord(JSONObject o, String number, String text) {
        return o.has(number) && !o.isNull(number)
                ? o.optDouble(number, Double.NaN)
                : o.optDouble(text, Double.NaN);
    }

    /**
     * Rejects NaN, latitude magnitude above 85.05112878, longitude beyond ±180, and the exact
     * point (0,0).
     */
    static boolean valid(double lat, double lon) {
        return !Double.isNaN(lat) && !Double.isNaN(lon) && Math.abs(lat) <= 85.05112878 &&
               Math.abs(lon) <= 180 && (lat != 0 || lon != 0);
    }

    /** Haversine distance in kilometres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in km, so the result is in km.
        double R = 6371;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The Math.max(0, …) keeps rounding from making 1 − a slightly negative, which would turn
        // sqrt into NaN.
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0, 1 - a)));
    }

    /**
     * One Bridge is created per attach call. Its busy and last fields allow only one lookup in
     * flight and space lookups at least 12 s apart.
     */
    static final class Bridge {
        boolean busy;
        long last;
        final Handler handler = new Handler(Looper.getMainLooper());
        final MainActivity activity;
        final WebView webView;

        Bridge(MainActivity a, WebView v) {
            activity = a;
            webView = v;
        }

        /**
         * A reply is wanted only while the activity is running, the WebView is attached and
         * visible, and the signed-in uid is still the one the request started with. uid must be
         * non-null.
         */
        boolean alive(String uid) {
            return !activity.isFinishing() && !activity.isDestroyed() &&
                   webView.isAttachedToWindow() && webView.getVisibility() == View.VISIBLE &&
                   uid.equals(activity.appUid);
        }

        /**
         * Rechecks alive on the main thread at delivery time, so a user switch or hidden page
         * drops the reply. The token is quoted as a JS string and the payload is inserted as a
         * JSON literal.
         */
        void emit(String uid, String requestId, JSONObject payload) {
            handler.post(() -> {
                if (!alive(uid)) return;
                webView.evaluateJavascript("window.SatSetSearch278&&SatSetSearch278.receive(" +
                        JSONObject.quote(requestId) + "," + payload + ")", null);
            });
        }

        /**
         * Base reply with an empty driver list. radiusKm 5 matches the distance cutoff used in the
         * driver loop.
         */
        JSONObject result(String state) {
            JSONObject o = new JSONObject();
            try { o.put("state", state); o.put("drivers", new JSONArray());
                o.put("radiusKm", 5); o.put("checkedAt", System.currentTimeMillis()); } catch (Exception ignored) {}
            return o;
        }

        @JavascriptInterface
        public void request(String raw) {
            // Null or oversized input is dropped with no reply, so the page hears nothing.
            if (raw == null || raw.length() > 1_500) return;
            handler.post(() -> {
                // The uid is captured once; every later alive check compares against it.
                String currentUid = activity.appUid;
                try {
                    JSONObject input = new JSONObject(raw);
                    String orderId = input.optString("orderId");
                    String requestId = input.optString("token");
                    String service = input.optString("service");
                    // Malformed ids, unknown services or a missing session also return without
                    // emitting anything.
                    if (currentUid == null || currentUid.isEmpty() || !alive(currentUid) ||
                        !orderId.matches("[A-Za-z0-9_-]{1,200}") ||
                        !requestId.matches("[A-Za-z0-9_-]{1,100}") ||
                        !service.matches("Ride|Express|Food|Mart|Jastip")) return;
                    // Throttle uses elapsedRealtime, which wall-clock changes do not affect.
                    // Example: last = 10,000, now = 20,000 → 10,000 < 12,000 → "throttled".
                    if (busy || SystemClock.elapsedRealtime() - last < 12_000) {
                        emit(currentUid, requestId, result("throttled")); return;
                    }
                    // Both are set before the fetch; the paths below clear busy before replying.
                    last = SystemClock.elapsedRealtime(); busy = true;
                    activity.fb.get("orders/" + orderId, (orderOk, orderText) -> {
                        try {
                            // The user changed or the page went away: busy is released with no
                            // reply.
                            if (!alive(currentUid)) { busy = false; return; }
                            JSONObject order = orderOk && orderText != null
                                    ? new JSONObject(orderText) : null;
                            // Stored names may carry a "SatSet " prefix and use "Kirim" or the
                            // ride page's "Paket" for Express and its "Ojek" for Ride. For
                            // example, "SatSet Food" becomes "Food" before it is compared with
                            // the requested service.
                            String orderService = order == null ? "" : order.optString("service")
                                    .replace("SatSet ", "");
                            // Maps the stored labels onto the service names the page sends.
                            if (orderService.matches("Kirim|Paket")) orderService = "Express"; else if ("Ojek".equals(orderService)) orderService = "Ride";
                            // Only the order's own customer, with the same service and a
                            // still-searching order, proceeds; anything else answers "inactive".
                            if (order == null || !currentUid.equals(order.optString("customerUid")) ||
                                !orderService.equals(service) || !searching(order)) {
                                busy = false; emit(currentUid, requestId, result("inactive")); return;
                            }
                            // Origin fallback chain: pickup (or from) coordinates, then merchant
                            // coordinates, then map.store, taking the first pair that passes
                            // valid.
                            double lat = coord(order, "pickupLat", "fromLat");
                            double lon = coord(order, "pickupLon", "fromLon");
                            if (!valid(lat, lon)) {
                                lat = order.optDouble("merchantLat", Double.NaN);
                                lon = order.optDouble("merchantLon", Double.NaN);
                            }
                            JSONObject map = order.optJSONObject("map");
                            JSONObject store = map == null ? null : map.optJSONObject("store");
                            if (!valid(lat, lon) && store != null) {
                                lat = store.optDouble("lat", Double.NaN);
                                lon = store.optDouble("lon", Double.NaN);
                            }
                            if (!valid(lat, lon)) {
                                busy = false; emit(currentUid, requestId, result("no_location")); return;
                            }
                            // Final copies are needed so the inner callback can capture them.
                            double originLat = lat, originLon = lon;
                            // Asks for drivers whose online field is true, limited to the first
                            // 100.
                            activity.fb.get("drivers?orderBy=%22online%22&equalTo=true&limitToFirst=100",
                                (driverOk, driverText) -> {
                                    // busy is cleared as soon as the driver reply arrives, so
                                    // afterwards only the 12 s spacing throttles.
                                    busy = false;
                                    JSONObject payload = result(driverOk ? "ok" : "unavailable");
                                    // A body of "null" means no drivers matched, which gives state
                                    // "ok" with an empty list.
                                    if (driverOk && driverText != null && !driverText.equals("null")) {
                                        try {
                                            JSONObject drivers = new JSONObject(driverText);
                                            JSONArray out = new JSONArray();
                                            // Shifts local time by the order's serverTimeOffset so
                                            // freshness is judged against server time.
                                            long now = System.currentTimeMillis() +
                                                    order.optLong("serverTimeOffset", 0);
                                            List<JSONObject> candidates = new ArrayList<>();
                                            for (Iterator<String> i = drivers.keys(); i.hasNext();) {
                                                String id = i.next();
                                                JSONObject d = drivers.optJSONObject(id);
                                                if (d == null) continue;
                                                JSONObject servicePreferences = d.optJSONObject("servicePreferences");
                                                // The preference must be the boolean true under the
                                                // lower-cased service, for example
                                                // servicePreferences.food = true for Food; a string
                                                // "true" does not count.
                                                boolean preferred = servicePreferences != null &&
                                                        Boolean.TRUE.equals(servicePreferences.opt(service.toLowerCase(Locale.ROOT)));
                                                String status = d.optString("status").toUpperCase(Locale.ROOT);
                                                double dl = coord(d, "lat", "driverLat");
                                                double dn = coord(d, "lon", "driverLon");
                                                long updated = d.optLong("locationUpdatedAt", 0);
                                                // Timestamps in seconds are converted to milliseconds.
                                                if (updated > 0 && updated < 1_000_000_000_000L) updated *= 1000L;
                                                double accuracy = d.optDouble("accuracy", 0);
                                                // online must be boolean true; blocked or suspended
                                                // either disqualifies.
                                                if (!accepts(Boolean.TRUE.equals(d.opt("online")), preferred,
                                                        d.optString("activeOrderId"), d.optBoolean("blocked") ||
                                                        d.optBoolean("suspended"), status, dl, dn,
                                                        updated, now, accuracy)) continue;
                                                double distance = distance(originLat, originLon, dl, dn);
                                                if (distance > 5.0) continue;
                                                JSONObject item = new JSONObject();
                                                // The driver key itself is not sent. Only the hex of
                                                // its hashCode is, for example "a" → 97 → "61".
                                                item.put("id", Integer.toHexString(id.hashCode()));
                                                item.put("lat", dl); item.put("lon", dn);
                                                item.put("updatedAt", updated);
                                                item.put("distanceKm", distance);
                                                item.put("heading", d.optDouble("heading", 0));
                                                candidates.add(item);
                                            }
                                            // Nearest first, so the cap below keeps the 30
                                            // closest.
                                            Collections.sort(candidates, (a, b) -> Double.compare(
                                                    a.optDouble("distanceKm"), b.optDouble("distanceKm")));
                                            for (int i = 0; i < Math.min(30, candidates.size()); i++) out.put(candidates.get(i));
                                            payload.put("drivers", out);
                                            // True when the reply reached the 100-entry limit,
                                            // meaning nearer drivers may have been left out.
                                            payload.put("sampleLimited", drivers.length() >= 100);
                                        } catch (Exception ignored) { payload = result("unavailable"); }
                                    }
                                    emit(currentUid, requestId, payload);
                                });
                        } catch (Exception ignored) {
                            // A failure while reading the order answers "unavailable" and releases
                            // busy.
                            busy = false; emit(currentUid, requestId, result("unavailable"));
                        }
                    });
                } catch (Exception ignored) { busy = false; }
            });
        }
    }
}
