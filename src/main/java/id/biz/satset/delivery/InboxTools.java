/*
 * Keeps, per Activity, the set of inbox notifications the signed-in account has deleted, stores
 * those marks in SharedPreferences under a hashed account key, and hides them from both the web
 * payload and the native list. bind creates a State and loads the marks. payload and action are
 * called with a screen owner whose fields are read by reflection. confirm asks first, then remove
 * merges the new marks on a single background thread and applies them on the main thread. Each
 * entry point checks alive, so a state replaced by a rebind or an account switch is ignored.
 * refresh re-invokes the owner's publish method and repaints the native list.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-account notification deletion layered over the inbox screens. */
public final class InboxTools {
    private static final String ROOT = "customers";
    /**
     * Selects where current reads the account id, the prefix of the storage key and which detail
     * controller opens; with "customer" the id comes from the activity's appUid field.
     */
    private static final String ROLE = "customer";
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the preference writes in submission order, off the main thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Weak keys let a destroyed activity's State be collected; the map is synchronized because
     * alive reads it from the IO thread as well as the main thread.
     */
    static final Map<Activity, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * deleted maps the SHA-256 hex of an item id to {id, deletedAt}. ready is true only after a
     * successful load, busy is true while a write is pending, and host and body are weak so the
     * State never keeps the screen alive.
     */
    static final class State {
        String uid;
        String token;
        JSONObject deleted = new JSONObject();
        boolean ready;
        boolean busy;
        String error = "";
        WeakReference<Object> host = new WeakReference<>(null);
        WeakReference<LinearLayout> body = new WeakReference<>(null);
        /**
         * Stays null until render supplies a list, and refresh paints natively only after that.
         */
        ArrayList<JSONObject> items = null;
        String listError = "";

        private State() {}
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field inherited from a
     * superclass throws NoSuchFieldException here.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** The signed-in account id; where it is kept depends on the app role. */
    static String current(Activity activity) {
        // Any failure, such as a missing field, yields "", which later fails valid in load.
        try {
            if ("driver".equals(ROLE)) return activity.getSharedPreferences("driver", Activity.MODE_PRIVATE).getString("uid", "");
            return Objects.toString(field(activity, "merchant".equals(ROLE) ? "merchantId" : "appUid"), "");
        } catch (Exception ignored) { return ""; }
    }

    /**
     * True only while the activity lives, this State is still the one mapped for it, and the
     * account has not changed since bind. After a sign-in switch current returns another id, so
     * every pending action and callback for the old state is dropped.
     */
    static boolean alive(Activity activity, State state) {
        return !activity.isDestroyed() && STATES.get(activity) == state && state.uid.equals(current(activity));
    }

    /**
     * Reads activity from the owner and the token from the activity's fb object. host is set after
     * bind returns, so the refresh run by load inside bind does not yet call publish.
     */
    public static void bindDriver(Object owner) {
        try {
            Activity activity = (Activity) field(owner, "activity");
            Object fb = field(activity, "fb");
            bind(activity, current(activity), String.valueOf(field(fb, "token")));
            STATES.get(activity).host = new WeakReference<>(owner);
        } catch (Exception error) { Log.w("SatSetInbox", "Inbox unavailable", error); }
    }
    public static void bindMerchant(Activity activity, String token) {
        bind(activity, current(activity), token);
    }
    /**
     * Always installs a fresh State, which makes any earlier State for the same activity fail
     * alive; null uid or token become "".
     */
    public static void bind(Activity activity, String uid, String token) {
        State state = new State();
        state.uid = uid == null ? "" : uid;
        state.token = token == null ? "" : token;
        STATES.put(activity, state);
        load(activity, state);
    }

    /**
     * Accepts 1 to 160 letters, digits, underscores or hyphens; null or empty ids fail.
     */
    private static boolean valid(String name) { return name != null && name.matches("[A-Za-z0-9_-]{1,160}"); }
    /**
     * Gives the role, an underscore and 64 hex characters, e.g. "customer_" followed by the hash,
     * so the raw account id never appears as the preference key.
     */
    static String storage(State state) {
        return ROLE + "_" + key(state.uid);
    }

    /**
     * ready is cleared first, so a failed load leaves deletion disabled and paint shows the error
     * with a retry button; refresh runs on both outcomes.
     */
    private static void load(Activity activity, State state) {
        state.ready = false;
        try {
            if (!valid(state.uid) || !alive(activity, state)) throw new IllegalStateException();
            // With nothing stored for this account the marks start as an empty object.
            state.deleted = new JSONObject(activity.getSharedPreferences("satset_notification_dismissals", Activity.MODE_PRIVATE).getString(storage(state), "{}"));
            state.ready = true;
            state.error = "";
        } catch (Exception error) { state.error = "Status penghapusan belum dapat dimuat. Buka kembali akun Anda."; }
        refresh(activity, state);
    }

    /**
     * Lowercase hex of SHA-256, always 64 characters; masking with 0xff keeps negative bytes at
     * two digits. Used both for the account storage key and for per-item mark keys.
     */
    static String key(String uid) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder out = new StringBuilder();
            for (byte value : digest.digest(uid.getBytes("UTF-8"))) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return out.toString();
        } catch (Exception error) { throw new IllegalArgumentException(error); }
    }
    /**
     * Prefers "id" over "_id", trims it, and treats the text "null" as having no id.
     */
    private static String itemId(JSONObject item) {
        String value = item.optString("id", item.optString("_id", "")).trim();
        return "null".equals(value) ? "" : value;
    }
    /**
     * A mark counts only when the stored id equals the item's id, not just when the hash key
     * exists. remove never writes marks for items with an empty id, so such items are never
     * hidden.
     */
    static boolean deleted(State state, JSONObject item) {
        JSONObject mark = state.deleted.optJSONObject(key(itemId(item)));
        return mark != null && itemId(item).equals(mark.optString("id"));
    }

    /**
     * When the state is missing or stale, or the message has no items array, the message is
     * returned with deletionReady false and its items unfiltered. deletionReady is also false
     * while a write is busy, and any exception returns the message as it stood.
     */
    public static JSONObject payload(Object owner, JSONObject message) {
        try {
            Activity activity = (Activity) field(owner, "activity"); State state = STATES.get(activity);
            JSONArray old = message.optJSONArray("items"); JSONArray visible = new JSONArray();
            if (state == null || !alive(activity, state) || old == null) { message.put("deletionReady", false); return message; }
            for (int index = 0; index < old.length(); index++) { JSONObject item = old.optJSONObject(index); if (item != null && !deleted(state, item)) visible.put(item); }
            return message.put("items", visible).put("deletionReady", state.ready && !state.busy).put("deletionError", state.error);
        } catch (Exception ignored) { return message; }
    }

    /**
     * Returns false for other actions so the caller handles them. true means consumed, even when
     * the state is stale or an exception is swallowed. The owner's items field must be a
     * JSONArray. delete selects the matching id, while deleteAll selects every item not yet
     * deleted.
     */
    public static boolean action(Object owner, String action, String id) {
        if (!"delete".equals(action) && !"deleteAll".equals(action) && !"retryDelete".equals(action)) return false;
        try {
            Activity activity = (Activity) field(owner, "activity"); State state = STATES.get(activity);
            if (state == null || !alive(activity, state)) return true;
            if ("retryDelete".equals(action)) { load(activity, state); return true; }
            JSONArray old = (JSONArray) field(owner, "items"); ArrayList<JSONObject> chosen = new ArrayList<>();
            for (int index = 0; index < old.length(); index++) { JSONObject item = old.optJSONObject(index); if (item != null && !deleted(state, item) && ("deleteAll".equals(action) || itemId(item).equals(id))) chosen.add(item); }
            confirm(activity, state, chosen); return true;
        } catch (Exception ignored) { return true; }
    }

    /**
     * A busy state returns silently before the readiness toast, and an empty selection shows
     * nothing. The title is singular only when exactly one item is chosen.
     */
    private static void confirm(Activity activity, State state, ArrayList<JSONObject> chosen) {
        if (!alive(activity, state) || state.busy) return;
        if (!state.ready) { Toast.makeText(activity, "Penghapusan belum siap. Muat ulang status penghapusan.", Toast.LENGTH_LONG).show(); return; }
        if (chosen.isEmpty()) return;
        new AlertDialog.Builder(activity).setTitle(chosen.size() == 1 ? "Hapus notifikasi?" : "Hapus semua notifikasi?")
            .setMessage("Notifikasi dihapus dari kotak masuk akun Anda di perangkat ini. Pengumuman untuk akun lain tetap tersedia.").setNegativeButton("Batal", null)
            .setPositiveButton("Hapus", (ignored, which) -> remove(activity, state, chosen)).show();
    }

    /**
     * Rechecks everything because the dialog may be confirmed after a rebind, account switch or
     * another removal started.
     */
    private static void remove(Activity activity, State state, ArrayList<JSONObject> chosen) {
        if (!alive(activity, state) || state.busy || !state.ready) return;
        JSONObject mark = new JSONObject();
        // Each mark is keyed by the item id's hash and records the id and the current time; items
        // with empty ids are skipped, so a selection of only such items does nothing.
        try { for (JSONObject item : chosen) { String id = itemId(item); if (!id.isEmpty()) mark.put(key(id), new JSONObject().put("id", id).put("deletedAt", System.currentTimeMillis())); } } catch (Exception ignored) { return; }
        if (mark.length() == 0) return;
        // busy is set and the screens refreshed before the write, so buttons are disabled and
        // payload reports not ready until the result is posted back.
        state.busy = true; refresh(activity, state);
        IO.execute(() -> {
            boolean ok = false;
            try {
                if (!alive(activity, state)) throw new IllegalStateException();
                // The toString round trip copies the marks, so the background thread never mutates
                // the object the main thread reads; a new mark overwrites an existing one with the
                // same key.
                JSONObject merged = new JSONObject(state.deleted.toString());
                for (Iterator<String> keys = mark.keys(); keys.hasNext(); ) { String key = keys.next(); merged.put(key, mark.get(key)); }
                // commit writes synchronously and returns false on failure, which the main-thread
                // callback reports.
                ok = activity.getSharedPreferences("satset_notification_dismissals", Activity.MODE_PRIVATE).edit().putString(storage(state), merged.toString()).commit();
            } catch (Exception ignored) { ok = false; }
            final boolean success = ok;
            // In-memory marks are added only when the write succeeded, so a failed write leaves
            // the items visible. If the state went stale meanwhile nothing is touched, because a
            // newer State has replaced it.
            MAIN.post(() -> { if (!alive(activity, state)) return; state.busy = false; if (success) { Iterator<String> keys = mark.keys(); try { while (keys.hasNext()) { String key = keys.next(); state.deleted.put(key, mark.get(key)); } } catch (Exception ignored) {} } Toast.makeText(activity, success ? "Notifikasi berhasil dihapus." : "Notifikasi belum dihapus. Buka kembali menu dan coba lagi.", Toast.LENGTH_LONG).show(); refresh(activity, state); });
        });
    }

    /** Lets the bound screen republish its list, then repaints the native list if one is attached. */
    static void refresh(Activity activity, State state) {
        // publish is looked up on the owner's own class; any failure is ignored so the native
        // repaint still runs.
        Object owner = state.host.get();
        if (owner != null) try { Method render = owner.getClass().getDeclaredMethod("publish"); render.setAccessible(true); render.invoke(owner); } catch (Exception ignored) {}
        LinearLayout body = state.body.get();
        if (body != null && state.items != null) paint(activity, state, body);
    }

    public static void render(Activity activity, LinearLayout view, ArrayList<JSONObject> items, String error) {
        render(activity, view, items, error, "");
    }
    /**
     * Keeps a copy of the items and a weak reference to the view so later refreshes can repaint.
     * openId is compared with "_id" only, and detail opens for each matching item not deleted.
     */
    public static void render(Activity activity, LinearLayout view, ArrayList<JSONObject> items, String error, String openId) {
        State state = STATES.get(activity);
        if (state == null || !alive(activity, state)) return;
        state.body = new WeakReference<>(view); state.items = new ArrayList<>(items); state.listError = error;
        paint(activity, state, view);
        if (openId != null && !openId.isEmpty()) for (JSONObject item : items) if (openId.equals(item.optString("_id")) && !deleted(state, item)) detail(activity, item);
    }

    private static TextView text(Activity activity, String value, int sp, int color) {
        TextView label = new TextView(activity); label.setText(value); label.setTextSize(sp); label.setTextColor(color); return label;
    }
    private static int dp(Activity activity, int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Paint order is the list error, then load status with a retry button only when loading
     * failed, then the delete-all button and the cards. The empty-inbox text appears only when
     * there is no list error.
     */
    private static void paint(Activity activity, State state, LinearLayout view) {
        view.removeAllViews();
        boolean listMessage = !state.listError.isEmpty();
        if (listMessage) view.addView(text(activity, state.listError, 13, 0xff687582));
        if (!state.ready) {
            view.addView(text(activity, state.error.isEmpty() ? "Memuat status penghapusan…" : state.error, 13, 0xff687582));
            if (!state.error.isEmpty()) { Button retry = new Button(activity); retry.setText("Muat status hapus"); retry.setOnClickListener(ignored -> load(activity, state)); view.addView(retry); }
        }
        ArrayList<JSONObject> visible = new ArrayList<>();
        for (JSONObject item : state.items) if (!deleted(state, item)) visible.add(item);
        if (visible.isEmpty()) { if (!listMessage) view.addView(text(activity, "Belum ada notifikasi.", 13, 0xff687582)); return; }
        Button all = new Button(activity); all.setText("Hapus semua"); all.setTextColor(0xff142b49); all.setEnabled(state.ready && !state.busy);
        // Delete-all confirms the visible list captured at this paint, not items that arrive
        // later.
        all.setOnClickListener(ignored -> confirm(activity, state, visible)); view.addView(all);
        for (JSONObject item : visible) {
            LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16));
            GradientDrawable surface = new GradientDrawable(); surface.setColor(0xffffffff); surface.setCornerRadius(dp(activity, 20)); card.setBackground(surface);
            LinearLayout head = new LinearLayout(activity); head.setGravity(20);
            TextView title = text(activity, item.optString("title", "Informasi SatSet"), 17, 0xff09172e); title.setTypeface(null, Typeface.BOLD);
            // Zero width with weight 1 lets the title take the remaining row width, keeping the
            // remove button at the end.
            head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(activity); remove.setText("Hapus"); remove.setTextColor(0xff142b49); remove.setTextSize(12); remove.setEnabled(state.ready && !state.busy);
            remove.setOnClickListener(ignored -> { ArrayList<JSONObject> single = new ArrayList<>(); single.add(item); confirm(activity, state, single); }); head.addView(remove); card.addView(head);
            // Falls back from message to body; the preview is cut to three lines with an ellipsis.
            TextView body = text(activity, item.optString("message", item.optString("body", "")), 13, 0xff687582); body.setMaxLines(3); body.setEllipsize(TextUtils.TruncateAt.END); body.setLineSpacing(dp(activity, 2), 1.1f); card.addView(body);
            card.setOnClickListener(ignored -> detail(activity, item));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(activity, 10); view.addView(card, lp);
        }
    }

    /**
     * The controller class is resolved by name at runtime, CustomerAdminNotifications for this
     * role; any failure, including a missing class or method, shows a short toast.
     */
    static void detail(Activity activity, JSONObject item) {
        try { Class<?> controller = Class.forName("id.biz.satset.delivery." + ("merchant".equals(ROLE) ? "MerchantAdminNotifications" : "CustomerAdminNotifications")); Method open = controller.getDeclaredMethod("detail", Activity.class, JSONObject.class); open.setAccessible(true); open.invoke(null, activity, item); }
        catch (Exception error) { Toast.makeText(activity, "Pesan belum dapat dibuka.", Toast.LENGTH_SHORT).show(); }
    }
}
