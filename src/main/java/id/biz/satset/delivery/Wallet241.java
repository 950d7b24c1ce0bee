/*
 * Handles wallet requests from the mart web session. run posts each request to the main thread,
 * and dispatch checks the session and routes by "action" to a read or patch at a per-user path, or
 * opens a payment URL. Outcomes go back to the page as "wallet241" events carrying the action, the
 * ok flag, and either data or a message. payment keeps only the sandbox balance label and maps any
 * other label to "Tunai".
 */
package id.biz.satset.delivery;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class Wallet241 {
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void run(final MartUI.Session s, final JSONObject r) { MAIN.post(() -> dispatch(s, r)); }

    public static String payment(String label) {
        return "Saldo Customer (Sandbox)".equals(label) ? label : "Tunai";
    }

    static void dispatch(final MartUI.Session s, final JSONObject r) {
        final String action = r.optString("action");
        // Login is handled before the session checks, so it works without a signed-in user.
        if ("login".equals(action)) { SessionRecovery178.login(s.a); return; }
        try {
            // Drops the request without any event when the session is dead or the activity has no
            // uid or fb.
            if (!s.alive() || s.a.appUid == null || s.a.fb == null) return;
            SharedPreferences prefs = CustomerGoogleSession88.session(s.a);
            // The uid comes from the stored Google session preferences, not from activity.appUid.
            final String uid = prefs.getString("uid", "");
            if (uid.isEmpty()) { error(s, action, "Sesi akun belum tersedia. Masuk kembali untuk memeriksa saldo."); return; }
            FirebaseRest.Done done = (ok, body) -> {
                try {
                    // A failure body is cut at its first "{" so that any JSON after leading text
                    // can be parsed. A body with no brace, or one that still fails to parse, ends
                    // in the generic error event.
                    if (!ok) { int brace = body.indexOf("{"); if (brace >= 0) body = body.substring(brace); }
                    JSONObject data = new JSONObject(body);
                    JSONObject p = new JSONObject().put("action", action).put("ok", ok).put("data", data);
                    if (!ok) p.put("message", data.optString("error", "Saldo belum dapat diperiksa. Coba kembali setelah koneksi stabil."));
                    if (s.alive()) s.emit("wallet241", p);
                } catch (Exception bad) { error(s, action, "Saldo belum dapat diperiksa karena koneksi atau sesi akun. Coba kembali; jika tetap gagal, masuk ulang."); }
            };
            if (action.equals("state")) s.a.fb.get("customerPaymentsV241/" + uid, done);
            else if (action.equals("methods")) {
                int amount = r.optInt("amount");
                // Both bounds are inclusive: 10000 and 1000000 pass, while 9999 is rejected.
                if (amount < 10000 || amount > 1000000) { error(s, action, "Isi nominal Rp10.000–Rp1.000.000."); return; }
                s.a.fb.get("customerTopupsV241/" + uid + "/" + amount, done);
            } else if (action.equals("invoice")) s.a.fb.patch("customerTopupsV241/" + uid, r, done);
            else if (action.equals("reconcile")) s.a.fb.patch("customerTopupsV241/" + uid + "/reconcile", r, done);
            else if (action.equals("open")) {
                Uri u = Uri.parse(r.optString("url"));
                String h = u.getHost();
                // Only https URLs on the two listed hosts, with no user-info part, are opened.
                // Anything else throws into the catch, which emits an error event.
                if (!"https".equals(u.getScheme()) || (!"sandbox.duitku.com".equals(h) && !"app-sandbox.duitku.com".equals(h)) || u.getUserInfo() != null) throw new Exception();
                s.a.startActivity(new Intent(Intent.ACTION_VIEW, u));
            }
        } catch (Exception e) { error(s, r.optString("action"), "Permintaan saldo tidak dapat dibuka."); }
    }

    static void error(MartUI.Session s, String action, String message) {
        // Failures while building or emitting the error are swallowed.
        try { if (s.alive()) s.emit("wallet241", new JSONObject().put("action", action).put("ok", false).put("message", message)); } catch (Exception ignored) {}
    }
}
