/*
 * Loads one customer's notifications into a dialog's LinearLayout, with all session and view work
 * done in code posted to the main-thread MAIN handler. load starts a Session keyed by the
 * activity. next fetches three paths in turn through a reflected getRaw call on the activity's
 * "fb" object, passing a dynamic proxy as the callback. paint sorts the gathered items newest
 * first and hands them to InboxView4.render, or builds a simple card if that call fails. Each step
 * rechecks alive, so a newer load, a closed dialog or a changed uid quietly stops older sessions;
 * style restyles the header and adds a refresh button that calls load.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class Inbox352 {

    /**
     * One load attempt; the activity, dialog and body are held weakly, so a pending request does
     * not by itself keep a closed screen reachable.
     */
    static final class Session {
        final WeakReference<Activity> activityRef;
        final WeakReference<Dialog> dialogRef;
        final WeakReference<LinearLayout> body;
        final String uid;
        final String focus;
        /**
         * Collects entries from all three sources; error keeps only the latest message, and empty
         * means nothing has failed yet.
         */
        final ArrayList<JSONObject> items = new ArrayList<>();
        volatile boolean finished;
        String error = "";

        Session(Activity activity, Dialog dialog, LinearLayout target, String owner, String section) {
            activityRef = new WeakReference<>(activity);
            dialogRef = new WeakReference<>(dialog);
            body = new WeakReference<>(target);
            uid = owner;
            focus = section;
        }
    }

    /**
     * At most one session per activity; a session counts as current only while it is this map's
     * value for its activity, and the weak keys let entries go once the activity is collected.
     */
    static final WeakHashMap<Activity, Session> sessions = new WeakHashMap<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Reads a field by name, walking up the class hierarchy.
    static Object field(Object object, String name) throws Exception {
        // The first declared match wins, so a subclass field hides a superclass field of the same
        // name.
        Class<?> type = object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        // Reached after Object's null superclass with no match; callers treat the exception as
        // failure.
        throw new Exception();
    }

    /**
     * True only if the activity is still usable and both its appUid field (as a string) and the
     * "uid" stored in the "customer" preferences equal uid; an empty uid returns false, and a null
     * uid or failed reflection is caught and returns false.
     */
    static boolean owner(Activity activity, String uid) {
        try {
            if (activity == null || activity.isFinishing() || activity.isDestroyed() || uid.isEmpty()) return false;
            boolean activityOwner = uid.equals(String.valueOf(field(activity, "appUid")));
            return activityOwner
                    && uid.equals(activity.getSharedPreferences("customer", Activity.MODE_PRIVATE).getString("uid", ""));
        } catch (Exception error) {
            return false;
        }
    }

    static boolean alive(Session session) {
        Activity activity = session.activityRef.get();
        Dialog dialog = session.dialogRef.get();
        // A session stops counting once the owner check fails, the dialog is gone or hidden, or a
        // later load has replaced it in sessions.
        return owner(activity, session.uid)
                && dialog != null
                && dialog.isShowing()
                && sessions.get(activity) == session;
    }

    public static void load(Activity activity, Dialog dialog, LinearLayout target, String uid, String focus) {
        // Posting lets callers use load from any thread; the check aborts if the owner is invalid
        // or the dialog is not showing.
        MAIN.post(() -> {
            if (!owner(activity, uid) || !dialog.isShowing()) return;
            Session previous = sessions.get(activity);
            // Marking the old session finished stops its pending callbacks and its timeout from
            // touching the views.
            if (previous != null) previous.finished = true;
            Session session = new Session(activity, dialog, target, uid, focus);
            sessions.put(activity, session);
            target.removeAllViews();
            target.addView(text(activity, "Memuat notifikasi…", 14, 0xff64748b, false));
            next(session, 0);
            // After 45000 ms, a session that is still running and current is failed with a
            // connection message; setting finished also makes any late callback return early.
            MAIN.postDelayed(() -> {
                if (!session.finished && alive(session)) {
                    session.error = "Notifikasi belum dapat dimuat. Periksa koneksi lalu coba lagi.";
                    session.finished = true;
                    paint(session);
                }
            }, 45000L);
        });
    }

    // Fetches the three notification sources one after another via the activity's "fb" client.
    static void next(Session session, int index) {
        // Each callback posts next(index + 1), so a session has at most one request in flight;
        // index 3 ends the chain and schedules paint.
        if (session.finished || !alive(session)) return;
        if (index >= 3) {
            session.finished = true;
            MAIN.post(() -> paint(session));
            return;
        }
        try {
            Activity activity = session.activityRef.get();
            Object repository = field(activity, "fb");
            Class<?> done = Class.forName("id.biz.satset.delivery.FirebaseRest$Done");
            Object callback = Proxy.newProxyInstance(done.getClassLoader(), new Class<?>[]{done}, (proxy, method, args) -> {
                // Object methods are answered locally so the proxy can be hashed, compared or
                // printed without reaching the result handling.
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == args[0];
                    return "InboxCallback";
                }
                // Only "call" carries a result: args[0] is the success flag and args[1] the
                // payload or error text.
                if (!method.getName().equals("call")) return null;
                MAIN.post(() -> {
                    if (session.finished || !alive(session)) return;
                    try {
                        if (Boolean.TRUE.equals(args[0])) {
                            String raw = String.valueOf(args[1]).trim();
                            // String.valueOf turns a null payload into "null", the same as a JSON
                            // null body, and both add nothing.
                            if (!raw.equals("null") && !raw.isEmpty()) {
                                // The flag is false for the user's own path and true for both
                                // announcement paths.
                                NoticeList352.append(session.items, new JSONObject(raw), index > 0, System.currentTimeMillis());
                            }
                        } else session.error = NoticeList352.error(String.valueOf(args[1]));
                    } catch (Exception ignored) {
                        session.error = "Sebagian notifikasi belum dapat dimuat. Coba lagi.";
                    }
                    // Runs after success and failure alike, so every source is attempted once per
                    // session.
                    next(session, index + 1);
                });
                return null;
            });
            // Index 0 reads "/userNotifications/" plus uid, 1 reads "/announcements", 2 reads
            // "/targetAnnouncements".
            String path = index == 0 ? "/userNotifications/" + session.uid : index == 1 ? "/announcements" : "/targetAnnouncements";
            // getDeclaredMethod looks only at the repository's own runtime class, not at inherited
            // methods.
            Method getRaw = repository.getClass().getDeclaredMethod("getRaw", String.class, done);
            getRaw.setAccessible(true);
            getRaw.invoke(repository, path, callback);
        } catch (Exception error) {
            // A reflection failure moves straight on; if "fb" is missing, indexes 1 and 2 fail the
            // same way in this call, and index 3 posts paint.
            session.error = "Notifikasi belum dapat dimuat. Periksa koneksi lalu coba lagi.";
            next(session, index + 1);
        }
    }

    static void paint(Session session) {
        if (!alive(session)) return;
        Activity activity = session.activityRef.get();
        LinearLayout target = session.body.get();
        if (target == null) return;
        target.removeAllViews();
        // Sorts newest first; items with times 5 and 9 end up as 9 then 5.
        session.items.sort((left, right) -> Long.compare(NoticeList352.time(right), NoticeList352.time(left)));
        try {
            Class<?> parent = Class.forName("id.biz.satset.delivery.InboxView4");
            Method render = parent.getDeclaredMethod("render", Activity.class, LinearLayout.class,
                    ArrayList.class, String.class, String.class);
            render.setAccessible(true);
            // A static method, so the receiver is null.
            render.invoke(null, activity, target, session.items, session.error, session.focus);
            // The retry button is added under the rendered list only when some source failed.
            if (!session.error.isEmpty()) target.addView(retry(activity, session));
            return;
        } catch (Exception ignored) {}

        // Fallback card when the renderer is unavailable.
        session.error = "Notifikasi belum dapat ditampilkan. Coba lagi.";
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 20), dp(activity, 24), dp(activity, 20), dp(activity, 24));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xffffffff);
        shape.setCornerRadius(dp(activity, 18));
        shape.setStroke(dp(activity, 1), 0xff142b49);
        card.setBackground(shape);
        TextView icon = text(activity, session.error.isEmpty() ? "✓" : "!", 28, 0xffd6a84b, true);
        icon.setGravity(Gravity.CENTER);
        card.addView(icon);
        TextView title = text(activity, session.error.isEmpty() ? "Belum ada notifikasi" : "Notifikasi belum dimuat", 18, 0xff142b49, true);
        title.setGravity(Gravity.CENTER);
        card.addView(title, space(activity, 12));
        TextView message = text(activity, session.error.isEmpty()
                ? "Informasi pesanan dan pengumuman SatSet akan tampil di sini."
                : session.error, 14, 0xff64748b, false);
        message.setGravity(Gravity.CENTER);
        card.addView(message, space(activity, 10));
        // Reuses the same retry button so the user can start a fresh load from the card.
        card.addView(retry(activity, session), space(activity, 20));
        target.addView(card);
    }

    /**
     * The label depends on whether error is empty; a click starts a new load with the same uid and
     * focus, which replaces this session, and does nothing if the dialog or body has been
     * collected.
     */
    static Button retry(Activity activity, Session session) {
        Button button = new Button(activity);
        button.setText(session.error.isEmpty() ? "Muat ulang" : "Coba lagi");
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(0xffffffff);
        button.setMinHeight(dp(activity, 48));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xff142b49);
        shape.setCornerRadius(dp(activity, 13));
        button.setBackground(shape);
        button.setOnClickListener(view -> {
            Dialog dialog = session.dialogRef.get();
            LinearLayout target = session.body.get();
            if (dialog != null && target != null) load(activity, dialog, target, session.uid, session.focus);
        });
        return button;
    }

    // Restyles the dialog header that holds the "Notifikasi" title and adds a refresh button.
    public static void style(Activity activity, Dialog dialog, LinearLayout target, String uid, String focus) {
        // Expects the body's parent's parent to be a LinearLayout; a cast failure is caught and
        // leaves the dialog as it was. The header is the first LinearLayout child of that layout
        // that directly holds a TextView whose text contains "Notifikasi".
        try {
            View page = (View) target.getParent();
            LinearLayout sheet = (LinearLayout) page.getParent();
            sheet.setBackgroundColor(0xffe7f2ff);
            LinearLayout header = null;
            TextView title = null;
            for (int index = 0; index < sheet.getChildCount(); index++) {
                if (!(sheet.getChildAt(index) instanceof LinearLayout)) continue;
                LinearLayout candidate = (LinearLayout) sheet.getChildAt(index);
                for (int row = 0; row < candidate.getChildCount(); row++) {
                    if (candidate.getChildAt(row) instanceof TextView && ((TextView) candidate.getChildAt(row)).getText().toString().contains("Notifikasi")) {
                        header = candidate;
                        title = (TextView) candidate.getChildAt(row);
                        break;
                    }
                }
                if (header != null) break;
            }
            if (header == null || title == null) return;

            GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xff123b63, 0xff071e38});
            header.setBackground(shape);
            title.setTypeface(null, Typeface.BOLD);
            title.setText("Notifikasi");
            title.setTextSize(25);
            // A view can have only one parent, so the title must leave the header before labels
            // takes it.
            header.removeView(title);
            LinearLayout labels = new LinearLayout(activity);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(title);
            TextView subtitle = text(activity, "Info pesanan dan pengumuman", 12, 0xffffdc90, false);
            subtitle.setPadding(dp(activity, 18), dp(activity, 4), 0, 0);
            labels.addView(subtitle);
            // Zero width with weight 1 gives labels all the free space, leaving the refresh button
            // its fixed 48 dp.
            header.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button refresh = new Button(activity);
            refresh.setText("↻");
            refresh.setTextColor(0xffffffff);
            refresh.setTextSize(25);
            refresh.setBackgroundColor(0x00000000);
            refresh.setContentDescription("Muat ulang notifikasi");
            refresh.setOnClickListener(view -> load(activity, dialog, target, uid, focus));
            header.addView(refresh, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
            // Moves the header to index 0 so it sits above the other rows.
            sheet.removeView(header);
            sheet.addView(header, 0);
        } catch (Exception ignored) {}
    }

    /**
     * Scales by screen density and rounds; 48 at density 2.75 gives 132 pixels.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Full width and content height, with the given dp gap above.
     */
    static LinearLayout.LayoutParams space(Context context, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, top);
        return params;
    }

    /**
     * The size is in sp; bold picks the medium sans-serif family, not a bold style.
     */
    static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(dp(context, 3), 1f);
        view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
        return view;
    }
}
