/*
 * Runs one submission started by ReliableOrderSubmit. write puts the order; after a failed write,
 * check reads the path back because the write may have landed anyway. A read that finds a matching
 * order ends in success, which records it locally, clears the pending keys and opens tracking. An
 * empty path on the recovery route resets for a retry with the same id. Every ending clears
 * ReliableOrderSubmit.running and reports to whichever screen is still alive.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class ReliableOrderSubmitOperation {
    private final FirebaseRest fb;
    private final String id;
    private final JSONObject payload;
    private final SharedPreferences sp;
    private final Context context;
    /**
     * Error body from the failed write, shown by failure() if the follow-up read cannot settle the
     * outcome.
     */
    String lastErrorSync;

    ReliableOrderSubmitOperation(FirebaseRest fb, String id, JSONObject payload, SharedPreferences sp, Context context) {
        this.fb = fb;
        this.id = id;
        this.payload = payload;
        this.sp = sp;
        this.context = context;
    }

    void write() {
        fb.putNew("/orders/" + id, payload, new FirebaseRest.Done() {
            @Override
            public void call(boolean ok, String data) {
                if (ok) success(); else { lastErrorSync = data; check(false); }
            }
        });
    }

    /**
     * replace is true on the recovery route, where an empty server path means the saved order was
     * never created.
     */
    void check(boolean replace) {
        fb.getRaw("/orders/" + id, new FirebaseRest.Done() {
            @Override
            public void call(boolean ok, String existing) {
                if (!ok) { failure(existing); return; }
                // Both a null body and the literal text null count as no order at this path.
                if (existing == null || existing.trim().equals("null")) {
                    if (replace) {
                        // Same keys as PENDING and RETRY_ID: the payload is dropped but its id
                        // kept, so nextId offers the same id next time.
                        boolean saved = sp.edit().remove("pending_order_payload_v583").putString("retry_order_id_v586", id).commit();
                        ReliableOrderSubmit.running = false;
                        Activity a = ReliableOrderSubmit.screen();
                        if (a != null) ReliableOrderSubmit.message(a, saved ? "submit310Idle" : "error", saved ? "Pesanan belum dibuat. Periksa kembali detailnya sebelum mencoba lagi." : "Pemulihan belum dapat disimpan. Periksa penyimpanan HP.");
                    } else failure();
                    return;
                }
                try {
                    JSONObject order = new JSONObject(existing);
                    // An order without its own id counts as matching; a different customerUid or
                    // id means the path holds another order.
                    if (payload.optString("customerUid").equals(order.optString("customerUid")) && id.equals(order.optString("id", id))) success();
                    else { ReliableOrderSubmit.running = false; Activity a = ReliableOrderSubmit.screen(); if (a != null) ReliableOrderSubmit.message(a, "error", "ID pesanan bentrok. Hubungi bantuan SatSet."); }
                } catch (Exception e) { failure(); }
            }
        });
    }

    void success() {
        String active = sp.getString("history", "");
        // History is pipe-separated, newest first: history A| with id B becomes B|A|; an id
        // already listed is not added again.
        if (!active.contains(id + "|") && !active.equals(id)) active = id + "|" + active;
        boolean committed = sp.edit().putString("activeOrder", id).putString("history", active).remove("pending_order_payload_v583").remove("retry_order_id_v586").commit();
        ReliableOrderSubmit.running = false;
        Activity activity = ReliableOrderSubmit.screen();
        // The order exists on the server, but without this commit no background work or tracking
        // starts.
        if (!committed) { if (activity != null) ReliableOrderSubmit.message(activity, "error", "Pesanan terkirim, tetapi belum dapat disimpan di HP. Periksa pesanan dengan tombol Pesan."); return; }
        CustomerBackground84.startActive(context);
        if (activity == null) return;
        try { ReliableOrderSubmit.showTracking(activity, id); } catch (Exception e) { ReliableOrderSubmit.message(activity, "error", "Pesanan terkirim. Buka menu pesanan untuk melanjutkan."); }
    }

    void failure() {
        failure(lastErrorSync);
    }

    void failure(String data) {
        ReliableOrderSubmit.running = false;
        Activity activity = ReliableOrderSubmit.screen();
        if (activity == null || activity.isDestroyed()) return;
        String message = data;
        if (message == null || message.trim().isEmpty()) {
            message = "Server belum dapat diperiksa. Periksa internet dan sesi akun. ID pesanan tetap disimpan untuk mencegah order ganda.";
        } else {
            message = message.trim();
            // A JSON body such as {"error":"Permission denied"} becomes Permission denied; other
            // text is kept as is, then cut to 320 characters.
            try { message = new JSONObject(message).optString("error", message); } catch (Exception ignored) { }
            if (message.length() > 320) message = message.substring(0, 320);
        }
        ReliableOrderSubmit.message(activity, "error", message);
    }
}
