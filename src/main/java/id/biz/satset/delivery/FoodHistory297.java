/*
 * Loads the signed-in customer's finished food orders and emits them keyed by order id. A
 * per-session token, bumped by each load or cancel, lets only the latest response reach the
 * screen.
 */
package id.biz.satset.delivery;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class FoodHistory297 {
    private static final Map<FoodUI.Session, Integer> TOKENS = new WeakHashMap<>();

    static boolean action(FoodUI.Session s, String a) {
        if ("historyCancel297".equals(a)) { next(s); return true; }
        if (!"history297".equals(a)) return false;
        load(s); return true;
    }

    /**
     * Starts at 1 for a new session and adds one per call; callbacks compare against the value
     * current when they return.
     */
    static int next(FoodUI.Session s) { int t = TOKENS.containsKey(s) ? TOKENS.get(s) + 1 : 1; TOKENS.put(s, t); return t; }

    static boolean food(JSONObject order) {
        // The first non-empty field decides, so serviceType "Antar Makanan" gives true through
        // "makan", and later fields are never checked.
        for (String k : new String[]{"service", "serviceType", "type", "serviceName"}) {
            String v = order.optString(k, "").trim().toLowerCase(Locale.ROOT);
            if (!v.isEmpty()) return v.contains("food") || v.contains("makan");
        }
        return false;
    }

    static JSONObject history(JSONObject all, String uid) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = all.keys(); it.hasNext();) {
            String id = it.next(); JSONObject o = all.optJSONObject(id);
            // Skips entries that are not objects, have an invalid id, belong to another customer
            // or are not food orders.
            if (o == null || !Food260.id(id) || !uid.equals(o.optString("customerUid")) || !food(o)) continue;
            int stage = MartTrackingModel.stage(o);
            // Keeps only orders whose tracking stage is 5, -1, -3 or -4.
            if (stage != 5 && stage != -1 && stage != -3 && stage != -4) continue;
            JSONObject item = new JSONObject(); Iterator<String> k = o.keys();
            // Copies every field into a new object so the stage can be added without changing the
            // parsed input.
            while (k.hasNext()) { String key = k.next(); item.put(key, o.opt(key)); }
            item.put("historyStage297", stage); out.put(id, item);
        }
        return out;
    }

    static void load(final FoodUI.Session s) {
        final String uid = s.a.appUid;
        if (!Food260.id(uid) || s.a.fb == null) { s.emit("history297Error", "Masuk kembali untuk melihat riwayat Food."); return; }
        final int token = next(s); s.emit("history297Loading", new JSONObject());
        s.a.fb.get(CustomerBandwidth.query("customerUid", uid), new FirebaseRest.Done() { public void call(final boolean ok, final String body) {
            s.a.runOnUiThread(new Runnable() { public void run() {
                // Drops the reply if the session ended, the user changed, or a cancel or newer
                // load replaced the token.
                if (!s.alive() || !uid.equals(s.a.appUid) || !Integer.valueOf(token).equals(TOKENS.get(s))) return;
                try {
                    if (!ok) throw new Exception();
                    JSONObject all = body == null || "null".equals(body) ? new JSONObject() : new JSONObject(body);
                    s.emit("history297", history(all, uid));
                } catch (Exception e) { s.emit("history297Error", "Riwayat Food belum dapat dimuat. Periksa koneksi lalu coba kembali."); }
            }});
        }});
    }
}
