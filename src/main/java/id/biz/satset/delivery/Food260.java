/*
 * Routes actions from a food screen session to handlers for order history, cart, delivery
 * location, favorites and bottom-tab navigation. It turns the chosen delivery address into a map
 * position when the address holds "@lat,lng" coordinates. Opening the cart reads the customer's
 * stored food cart and resolves its merchant from the session's list or a second request. It then
 * opens the merchant page and polls a script hook until that page shows its cart. Two weak maps
 * keyed by session hold per-session cart state: a busy flag that blocks overlapping loads and a
 * token that lets stale responses be dropped.
 */
package id.biz.satset.delivery;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Food260 {
    /**
     * Returns true when the action was consumed, including when the session is already dead or a
     * handler throws, in which case a generic message is emitted; false leaves unknown actions to
     * the caller.
     */
    static boolean action(final FoodUI.Session s, String action, String data) {
        if (!s.alive()) return true;
        try {
            if (FoodHistory297.action(s, action)) return true;
            if ("cartCancel296".equals(action)) {
                // Bumping the token makes any in-flight cart callback see a mismatch and discard
                // its result. Clearing busy lets a new cart load start at once; for example, a
                // load holding token 3 is cancelled to 4, and its reply, still carrying 3, returns
                // early.
                CART_TOKEN.put(s, CART_TOKEN.containsKey(s) ? CART_TOKEN.get(s) + 1 : 1);
                CART_BUSY.remove(s);
                return true;
            }
            if ("ready296".equals(action)) { user(s); return true; }
            // Coordinates in the saved address are used directly; only when none parse does the
            // session fall back to locating the device.
            if ("nearest".equals(action)) { if (!applyPosition(s, selected(s))) s.locate(); return true; }
            if ("location".equals(action)) { choose(s); return true; }
            if ("cart296".equals(action)) { cart(s); return true; }
            if ("favorite".equals(action)) {
                String id = new JSONObject(data).optString("id");
                // Only ids present in the loaded merchants are toggled; every view's flag is then
                // rewritten and the whole list re-emitted.
                if (s.merchants.has(id)) { s.a.toggleFav(id); favorites(s); s.emit("merchants", s.views); }
                return true;
            }
            if (Arrays.asList("home","orders","wallet","profile","notifications").contains(action)) {
                // The activity is read before the session is dismissed so it can still open the
                // target screen.
                MainActivity activity = s.a; s.dismiss();
                if ("wallet".equals(action)) MartUI.showWallet(activity);
                else { HomeReference.show(activity); if (!"home".equals(action)) HomeReference.legacy(activity,action); }
                return true;
            }
            return false;
        } catch (Exception ignored) {
            s.emit("message", "Bagian ini belum dapat dibuka. Coba kembali.");
            return true;
        }
    }

    static void favorites(FoodUI.Session s) {
        // Updates the view objects in place; if one entry fails, entries before it keep their new
        // flag and the rest are left untouched.
        try { for (int i = 0; i < s.views.length(); i++) { JSONObject m = s.views.getJSONObject(i); m.put("favorite260", s.a.isFav(m.optString("id"))); } } catch (Exception ignored) {}
    }

    /**
     * Fallback order is the enriched selectedAddress138, then addressHome, then the plain
     * "address" preference; any exception yields an empty string.
     */
    static String selected(FoodUI.Session s) {
        try {
            JSONObject user = new JSONObject();
            AddressStore138.enrich(s.a, user);
            String selected = user.optString("selectedAddress138");
            if (selected.trim().isEmpty()) selected = user.optString("addressHome");
            if (selected.trim().isEmpty()) selected = s.a.sp.getString("address", "");
            return selected;
        } catch (Exception e) { return ""; }
    }

    static void user(FoodUI.Session s) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("name", s.a.sp.getString("name", ""));
            payload.put("address", selected(s));
            payload.put("photo", s.a.sp.getString("profilePhotoUrl", ""));
            s.emit("user260", payload);
            // The position is applied after the payload is emitted, using the same address that
            // was sent.
            applyPosition(s, payload.optString("address"));
        } catch (Exception ignored) {}
    }

    /** Format @-6.2123,106.5 membaca koordinat termasuk negatif, desimal, dan spasi. */
    static boolean applyPosition(FoodUI.Session s, String address) {
        try {
            Matcher m = Pattern
                    .compile("@\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)")
                    .matcher(address);
            // Only the first "@" match is used; an address without one leaves the current position
            // unchanged.
            if (!m.find()) return false;
            double lat = Double.parseDouble(m.group(1));
            double lng = Double.parseDouble(m.group(2));
            // Latitude is capped at 85, not 90, and an exact 0,0 pair is rejected; "Rumah
            // @-6.2123,106.5" gives -6.2123 and 106.5 and is accepted.
            if (Math.abs(lat) > 85 || Math.abs(lng) > 180 || (lat == 0 && lng == 0)) return false;
            Location pos = new Location("delivery296");
            pos.setLatitude(lat); pos.setLongitude(lng);
            s.position = pos;
            // Distances are recomputed only after the new position is stored on the session.
            s.distances();
            return true;
        } catch (Exception ignored) { return false; }
    }

    static void choose(final FoodUI.Session s) {
        AddressPicker.show(s.a, selected(s), new AddressPicker.Done() {
            @Override public void use(String address) {
                // The picker can answer after the session has ended, so late or empty replies are
                // ignored.
                if (!s.alive() || address == null) return;
                address = address.trim();
                // The trimmed address must be 5 to 3000 characters long.
                if (address.length() < 5 || address.length() > 3000) {
                    s.emit("message", "Pilih alamat pengantaran yang lengkap.");
                    return;
                }
                try {
                    String pinned = AddressStore138.pin(s.a, address);
                    // The pinned address is saved as a manual home location with its note cleared;
                    // user() then re-reads the selection and reapplies the position.
                    s.a.sp.edit().putString("homeLocationAddress", pinned)
                            .putString("homeLocationSource", "manual").putString("homeLocationNote", "").apply();
                    user(s); s.emit("message", "Lokasi pengantaran diperbarui.");
                } catch (Exception e) { s.emit("message", "Alamat belum dapat disimpan. Coba lagi."); }
            }
        });
    }

    /**
     * Weak keys let a session's entries go away once nothing else holds the session.
     */
    static final Set<FoodUI.Session> CART_BUSY = Collections.newSetFromMap(new WeakHashMap<>());
    static final Map<FoodUI.Session, Integer> CART_TOKEN = new WeakHashMap<>();

    /**
     * Allows 1 to 160 letters, digits, underscores or hyphens, which keeps ids usable as single
     * path segments in the request URLs.
     */
    static boolean id(String id) { return id != null && id.matches("[A-Za-z0-9_-]{1,160}"); }
    /**
     * True only when some quantity is a numeric value above zero; string values such as "2" do not
     * count.
     */
    static boolean hasItems(JSONObject root) {
        JSONObject qs = root == null ? null : root.optJSONObject("quantities");
        if (qs == null) return false;
        for (Iterator<String> it = qs.keys(); it.hasNext();) {
            Object v = qs.opt(it.next());
            if (v instanceof Number && ((Number) v).doubleValue() > 0) return true;
        }
        return false;
    }

    static void cart(final FoodUI.Session s) {
        final String uid = s.a.appUid;
        if (!id(uid) || s.a.fb == null) { s.emit("message", "Masuk kembali untuk membuka keranjang Food."); return; }
        // add() returns false while a load is already running, so repeated taps are ignored until
        // it finishes or is cancelled.
        if (!CART_BUSY.add(s)) return;
        final int token = CART_TOKEN.containsKey(s) ? CART_TOKEN.get(s) + 1 : 1;
        CART_TOKEN.put(s, token);
        s.emit("cart296", new JSONObject());
        s.a.fb.get("/customers/" + uid + "/foodCart", new FirebaseRest.Done() {
            public void call(final boolean ok, final String text) { s.a.runOnUiThread(new Runnable() { public void run() {
                // A cancel or a newer load has changed the token, so this reply is dropped; the
                // busy flag was already cleared by whoever changed it.
                if (!Integer.valueOf(token).equals(CART_TOKEN.get(s))) return;
                CART_BUSY.remove(s);
                // The reply is also dropped if the signed-in user changed while the request was
                // out.
                if (!s.alive() || !uid.equals(s.a.appUid)) return;
                try {
                    if (!ok) throw new Exception();
                    // A literal "null" body means no cart is stored, so it is treated as an empty
                    // cart.
                    JSONObject root = text == null || "null".equals(text) ? new JSONObject() : new JSONObject(text);
                    if (!hasItems(root)) { s.emit("cart296Empty", new JSONObject()); return; }
                    final String mid = root.optString("merchantId");
                    if (!id(mid)) throw new Exception();
                    JSONObject local = s.merchants.optJSONObject(mid);
                    // A merchant already loaded in the session avoids the second request.
                    if (local != null) { openCart(s, mid, local); return; }
                    // The second request keeps the same token, so a cancel still invalidates it,
                    // and busy is set again until it returns.
                    CART_BUSY.add(s);
                    s.a.fb.get("/merchants/" + mid, new FirebaseRest.Done() { public void call(final boolean found, final String value) {
                        s.a.runOnUiThread(new Runnable() { public void run() {
                            if (!Integer.valueOf(token).equals(CART_TOKEN.get(s))) return;
                            CART_BUSY.remove(s);
                            if (!s.alive() || !uid.equals(s.a.appUid)) return;
                            try { if (!found || value == null || value.equals("null")) throw new Exception(); openCart(s, mid, new JSONObject(value)); } catch (Exception e){ s.emit("cart296Error", "Resto keranjang belum tersedia. Coba kembali."); }
                        }});
                    }});
                } catch (Exception ignored){ s.emit("cart296Error", "Keranjang belum dapat dimuat. Periksa koneksi dan coba kembali."); }
            }});}
        });
    }

    static void openCart(final FoodUI.Session s, final String merchantId, final JSONObject merchant) {
        try {
            MartUI.openFoodMerchant(s.a, merchantId, merchant);
            final MartUI.Session m = MartUI.SESSIONS.get(s.a);
            // Without a merchant page session there is nothing to poll, so the food screen stays
            // open and an error is shown.
            if (m == null) throw new Exception();
            s.dismiss();
            final Handler h = new Handler(Looper.getMainLooper());
            // Retries until the merchant page's cart hook is ready, at most 75 attempts.
            class Poll implements Runnable { int n;
                /**
                 * The first attempt runs after 100 ms and each retry 200 ms after a non-"true"
                 * answer, so the waits add up to about 15 seconds before polling stops.
                 */
                public void run(){ if (!m.alive() || m.web == null || n++ >= 75) return;
                    // The result arrives as a JSON string, so only the literal "true" counts as
                    // success; a missing hook yields "false" and another retry.
                    m.web.evaluateJavascript("window.openFoodCart296?openFoodCart296():false", new ValueCallback<String>() {
                        public void onReceiveValue(String ok){ if (!"true".equals(ok) && m.alive()) h.postDelayed(Poll.this,200); }});
                }}
            h.postDelayed(new Poll(), 100);
        } catch (Exception e) { if (s.alive()) s.emit("cart296Error", "Keranjang belum dapat dibuka. Coba kembali."); }
    }
}
