/*
 * Handles two profile page actions: "history" opens order history, and "profileStats385" starts
 * two REST reads whose results go to the page's window.profileStats385 separately, one
 * completed-order count and one active-voucher count. It returns false only for other actions,
 * which lets the caller handle those.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileStats385 {
    public static boolean handle(Activity activity, WebView web, String action) {
        if ("history".equals(action)) { HistoryReference133.showOrders(activity); return true; }
        if (!"profileStats385".equals(action)) return false;
        // Returns true even when it does nothing, so the caller never passes this action on.
        if (!(activity instanceof MainActivity) || web == null || !CustomerGoogleSession88.signed(activity)) return true;
        MainActivity app = (MainActivity) activity;
        String uid = app.appUid;
        FirebaseRest rest;
        // Reads MainActivity's private fb field, and gives up quietly if that field is missing or
        // has another type.
        try { Field f = MainActivity.class.getDeclaredField("fb"); f.setAccessible(true); rest = (FirebaseRest) f.get(app); }
        catch (ReflectiveOperationException | ClassCastException ignored) { return true; }
        // The uid must be 1 to 128 letters, digits, underscores or hyphens before it goes into the
        // query and the path.
        if (rest == null || uid == null || !uid.matches("[a-zA-Z0-9_-]{1,128}")) return true;
        rest.get(CustomerBandwidth.query("customerUid", uid), (ok, body) -> {
            if (!ok || body == null) return;
            try {
                int completed = 0;
                String raw = body.trim();
                if (!"null".equals(raw)) {
                    JSONObject orders = new JSONObject(body);
                    for (Iterator<String> keys = orders.keys(); keys.hasNext();) {
                        JSONObject order = orders.optJSONObject(keys.next());
                        // Orders owned by another customer are skipped even if the query returned
                        // them.
                        if (order == null || !uid.equals(order.optString("customerUid"))) continue;
                        // status falls back to state, then is trimmed and uppercased; "selesai "
                        // becomes "SELESAI" and is counted.
                        String status = order.optString("status", order.optString("state")).trim().toUpperCase(Locale.ROOT);
                        if (status.matches("COMPLETED|DELIVERED|DONE|FINISH|FINISHED|COMPLETE|SELESAI")) completed++;
                    }
                }
                // A "null" body still sends zero completed orders.
                deliver(app, web, uid, new JSONObject().put("completedOrders", completed));
            } catch (JSONException ignored) {}
        });
        rest.get("/customers/" + uid, (ok, body) -> {
            if (!ok || body == null) return;
            try {
                JSONObject customer = new JSONObject(body), stats = new JSONObject();
                // -1 marks an absent or non-numeric count, which is left out; when nothing is
                // left, nothing is sent.
                int active = customer.optInt("activeVoucherCount", -1);
                if (active >= 0) stats.put("activeVoucherCount", active);
                if (stats.length() > 0) deliver(app, web, uid, stats);
            } catch (JSONException ignored) {}
        });
        return true;
    }
    private static void deliver(MainActivity app, WebView web, String uid, JSONObject stats) {
        app.runOnUiThread(() -> {
            // Rechecks on the UI thread that the same uid is still signed in and the WebView is
            // still attached.
            if (!app.isFinishing() && !app.isDestroyed() && web.isAttachedToWindow() && uid.equals(app.appUid) && CustomerGoogleSession88.signed(app))
                web.evaluateJavascript("window.profileStats385&&profileStats385(" + JSONObject.quote(uid) + "," + stats.toString() + ")", null);
        });
    }
}
