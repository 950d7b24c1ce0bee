package id.biz.satset.delivery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * The Mart and Food checkout draft, kept per customer and store in the activity's preferences
 * until the order is placed, and one tray notice per order stage.
 */
final class Features151 {
    private Features151() {
    }

    /**
     * The page saves its draft through the bridge thread; it is stored on the main thread, under
     * the draft's store or else the open one.
     */
    static void saveOnMain(MartUI.Session session, JSONObject draft) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (draft == null || !session.alive()) return;
            String store = draft.optString("merchantId", session.storeId);
            if (MartModel.validId(store)) session.a.sp.edit().putString(key(session, store), draft.toString()).apply();
        });
    }

    /**
     * Sees every emit. When a store's products reach the page, the draft saved for that store
     * follows them as "draft151"; that emit passes here too and is ignored.
     */
    static void restore(MartUI.Session session, String type, Object payload) {
        if (!"products".equals(type) || !(payload instanceof JSONObject) || !session.alive()) return;
        String saved = session.a.sp.getString(key(session, ((JSONObject) payload).optString("merchantId")), "");
        if (saved.isEmpty()) return;
        try {
            session.emit("draft151", new JSONObject(saved));
        } catch (Exception ignored) {
        }
    }

    // After a placed order the draft of its store is dropped.
    static void clear(MartUI.Session session) {
        session.a.sp.edit().remove(key(session, session.storeId)).apply();
    }

    static String key(MartUI.Session session, String store) {
        return "draft151_" + session.a.appUid + "_" + store;
    }

    /**
     * The order note and the address note of the checkout also go into the order's own note
     * fields, which the driver reads.
     */
    static void attach(JSONObject order, JSONObject draft) throws Exception {
        String note = MartModel.note(draft.optString("orderNote")).trim();
        if (!note.isEmpty() && order.optString("notes").isEmpty()) order.put("notes", note);
        String address = MartModel.note(draft.optString("addressNote")).trim();
        if (!address.isEmpty()) order.put("destinationNote", address);
    }

    /**
     * One notice per stage of an order, from the open app (status) and from the background poll
     * (observe) alike: both post under the same key and stamp, so a stage already shown is not
     * shown again. Stage 0 (searching) goes to the quiet channel; unknown statuses post nothing.
     * Tapping opens the order.
     */
    static void status(Context context, String id, String status) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,160}")) return;
        int stage;
        try {
            stage = OrderState84.stage(new JSONObject().put("status", status));
        } catch (Exception error) {
            return;
        }
        if (stage == -2) return;
        CustomerBackground84.post(context, "stage151_" + id, "stage151:" + stage,
                OrderState84.label(status), "Ketuk untuk melihat pesanan #" + id,
                CustomerBackground84.mainIntent(context).putExtra("satsetOpenOrder", id));
    }

    static void observe(Context context, String id, JSONObject order) {
        status(context, id, order.optString("status"));
    }
}
