/*
 * Submits a customer order so that a restart or a lost reply cannot create it twice. submit saves
 * the payload under PENDING before passing it to ReliableOrderSubmitOperation. restore and
 * resumeIfPending later replay that saved payload, which is then looked up on the server instead
 * of written again. The static running flag and the weak observer are shared with the operation:
 * running blocks a second submission until the operation clears it, and screen gives the operation
 * the most recent caller that is still alive.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class ReliableOrderSubmit {
    /**
     * Latest activity that called submit, restore or resumeIfPending; weak so a finished screen
     * can still be collected.
     */
    private static WeakReference<Activity> observer = new WeakReference<>(null);
    /**
     * Package-visible so ReliableOrderSubmitOperation can clear it when it reaches success,
     * failure or a reset.
     */
    static boolean running = false;
    private static final String PENDING = "pending_order_payload_v583", RETRY_ID = "retry_order_id_v586";

    /**
     * Only fields declared on the owner's own class are found; a superclass field throws.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void message(Activity activity, String type, String text) {
        // The first handler gets submit310Idle as error, while the session below still receives
        // the original type.
        String safeType = "submit310Idle".equals(type) ? "error" : type;
        if (JastipSubmit333.reliable(activity, safeType, text)) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        boolean delivered = false;
        try {
            Class<?> ui = Class.forName("id.biz.satset.delivery.RideUI");
            Field sessions = ui.getDeclaredField("SESSIONS");
            sessions.setAccessible(true);
            Object session = ((Map<?, ?>) sessions.get(null)).get(activity);
            if (session != null) {
                if (type.equals("error") || type.equals("submit310Idle")) {
                    Field busy = session.getClass().getDeclaredField("busy");
                    busy.setAccessible(true);
                    busy.setBoolean(session, false);
                }
                Method emit = session.getClass().getDeclaredMethod("emit", String.class, Object.class);
                emit.setAccessible(true);
                emit.invoke(session, type, text);
                delivered = true;
            }
        } catch (Exception ignored) { }
        if (!delivered) {
            Toast.makeText(activity, text, 1).show();
        }
    }

    public static String nextId(Activity activity) {
        String saved = prefs(activity).getString(RETRY_ID, "");
        // A saved retry id is reused only if it is 1 to 160 letters, digits, underscores or
        // hyphens; otherwise a fresh id is made.
        return saved.matches("[A-Za-z0-9_-]{1,160}") ? saved : uniqueId();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("customer", Context.MODE_PRIVATE);
    }

    public static void restore(Activity activity) {
        observer = new WeakReference<>(activity);
        // While an operation runs nothing is replayed, but the reference set above still routes
        // its result to this activity.
        if (running) return;
        if (!prefs(activity).getString(PENDING, "").isEmpty()) {
            resumeIfPending(activity);
            return;
        }

        try {
            String id = prefs(activity).getString("activeOrder", "");
            // Tracking reopens only when the activity shows no active order; a null activeId reads
            // as the text null and so does not count as empty.
            if (!id.isEmpty() && String.valueOf(field(activity, "activeId")).isEmpty()) {
                showTracking(activity, id);
            }
        } catch (Exception ignored) { }
    }

    public static boolean resumeIfPending(Activity activity) {
        observer = new WeakReference<>(activity);
        if (running) { message(activity, "message", "Pesanan masih diproses. Tunggu konfirmasi server."); return true; }
        // Empty arguments suffice because submit prefers the saved payload over the requested one.
        if (!prefs(activity).getString(PENDING, "").isEmpty()) { submit(activity, "", new JSONObject()); return true; }
        return false;
    }

    static Activity screen() {
        Activity current = observer.get();
        return current == null || current.isFinishing() || current.isDestroyed() ? null : current;
    }

    static void showTracking(Activity activity, String id) throws Exception {
        Field active = activity.getClass().getDeclaredField("activeId"); active.setAccessible(true); active.set(activity, id);
        Field status = activity.getClass().getDeclaredField("lastStatus"); status.setAccessible(true); status.set(activity, "");
        Method tracking = activity.getClass().getDeclaredMethod("tracking"); tracking.setAccessible(true); tracking.invoke(activity);
    }

    public static void submit(Activity activity, String requestedId, JSONObject requestedPayload) {
        observer = new WeakReference<>(activity);
        if (running) { message(activity, "message", "Pesanan masih diproses. Tunggu konfirmasi server."); return; }
        // Preferences and the operation use the application context, so pending work does not hold
        // the activity.
        Context app = activity.getApplicationContext();
        SharedPreferences sp = prefs(app);
        boolean recovering;
        JSONObject payload;
        String id;
        try {
            String saved = sp.getString(PENDING, "");
            // A saved payload always wins, so a new order cannot start while an old one is
            // unresolved.
            recovering = !saved.isEmpty();
            payload = new JSONObject(recovering ? saved : requestedPayload.toString());
            id = payload.optString("id", requestedId);
            // Rejects an id outside the allowed pattern, or a payload whose customerUid differs
            // from the uid stored in preferences.
            if (!id.matches("[A-Za-z0-9_-]{1,160}") || !sp.getString("uid", "").equals(payload.optString("customerUid"))) throw new Exception("Invalid pending order");
            // A new order is committed synchronously, and any old retry id dropped, before
            // anything is sent; if the commit fails nothing is sent.
            if (!recovering && !sp.edit().putString(PENDING, payload.toString()).remove(RETRY_ID).commit()) throw new Exception("Cannot save order");
        } catch (Exception e) { message(activity, "error", "Pesanan tidak dapat disimpan. Periksa penyimpanan HP."); return; }

        FirebaseRest fb;
        try {
            fb = (FirebaseRest) field(activity, "fb");
        } catch (Exception e) {
            message(activity, "error", "Koneksi pesanan belum siap.");
            return;
        }
        // Set only after every check above has passed, so each early return leaves running false.
        running = true;
        ReliableOrderSubmitOperation operation = new ReliableOrderSubmitOperation(fb, id, payload, sp, app);
        // A replayed payload goes to check(true) instead of being written again; a new one goes
        // straight to write.
        if (recovering) operation.check(true); else operation.write();
    }

    public static String uniqueId() {
        // SST- plus 32 hex digits, 36 characters in all, which passes the id pattern.
        return "SST-" + UUID.randomUUID().toString().replace("-", "");
    }

    public static void waiting(Activity activity) { if (running) message(activity, "message", "Pesanan masih diproses. Tunggu konfirmasi server."); }
}
