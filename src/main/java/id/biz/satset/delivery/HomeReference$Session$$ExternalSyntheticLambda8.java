package id.biz.satset.delivery;

import android.app.Activity;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Callback for the /orders fetch started in poll. It hands the result to onOrderResult, then on
 * success forwards wait-mode data to HomeWait432.
 */
final class HomeReference$Session$$ExternalSyntheticLambda8 implements FirebaseRest.Done {
    /** Last wait-mode alert key per activity, so each wait vibrates only once. */
    static final WeakHashMap<Activity, String> seen = new WeakHashMap<>();
    final HomeReference.Session session;
    final String orderId;
    final Object firebase;
    HomeReference$Session$$ExternalSyntheticLambda8(HomeReference.Session session, String orderId, Object firebase) { this.session = session; this.orderId = orderId; this.firebase = firebase; }
    @Override public void call(boolean ok, String raw) {
        session.onOrderResult(orderId, firebase, ok, raw);
        if (!ok) return;
        session.a.runOnUiThread(new Runnable() { public void run() {
            try {
                // Same staleness check as onOrderResult.
                if (!session.alive() || !orderId.equals(HomeReference.string(session.a, "activeId"))) return;
                JSONObject o = raw == null || raw.equals("null") ? new JSONObject() : new JSONObject(raw);
                // Wait mode is shown only when appUid equals the order's customerUid exactly.
                if (!HomeReference.string(session.a, "appUid").equals(o.optString("customerUid"))) return;
                JSONObject wait = o.optJSONObject("waitMode121");
                JSONObject payload = new JSONObject().put("id", orderId).put("status", o.optString("status"))
                        .put("waitMode121", wait == null ? JSONObject.NULL : wait)
                        .put("serverTimeOffset", o.optLong("serverTimeOffset", 0));
                session.web.evaluateJavascript("window.HomeWait432&&HomeWait432.receive(" + payload.toString() + ");", null);
                // The key is orderId:startedAt while wait mode is active, so order "ord1" with
                // startedAt 1200 gives "ord1:1200". When inactive the key is "", which resets it
                // so the next activation vibrates again.
                String alert = wait == null || !wait.optBoolean("active") ? "" : orderId + ":" + wait.optLong("startedAt");
                if (!alert.equals(seen.get(session.a))) {
                    seen.put(session.a, alert);
                    if (!alert.isEmpty()) {
                        Vibrator vibrator = (Vibrator) session.a.getSystemService(Activity.VIBRATOR_SERVICE);
                        if (vibrator != null && vibrator.hasVibrator()) {
                            // No delay, 180 ms on, 100 ms off, 180 ms on; -1 means no repeat.
                            // VibrationEffect needs API 26.
                            if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0,180,100,180}, -1));
                            else vibrator.vibrate(new long[]{0,180,100,180}, -1);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }});
    }
}
