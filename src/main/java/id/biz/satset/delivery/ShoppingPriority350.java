/*
 * Watches order JSON pushed into a WebView and prompts the signed-in customer to approve shopping
 * changes. dispatch recognises scripts shaped as receive("order", {...}), records the hosting
 * activity, parses the order and hands it to observe before forwarding the script for execution.
 * observe asks ShoppingEvent350.pending for an open event. With none, it clears the order's
 * notification and dialog; otherwise it posts one system notification per event and queues an
 * in-app dialog on the main thread. The static fields foreground, active and activeKey are shared
 * across calls, and "customer" preference flags record which events were already notified or
 * shown.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONObject;

public final class ShoppingPriority350 {
    static final String CHANNEL = "satset_jastip_approval350";
    /**
     * Held weakly so a finished activity can be collected; only bind replaces it.
     */
    static WeakReference<Activity> foreground = new WeakReference<>(null);
    static WeakReference<AlertDialog> active = new WeakReference<>(null);
    /**
     * Event key of the dialog held in active, shaped shopping350:uid:orderId:eventId; prefix tests
     * against it decide whether a dialog belongs to a given order.
     */
    static String activeKey = "";

    /**
     * Searches the runtime class and then each superclass, so inherited private fields are found
     * too; throws a bare Exception when no class in the chain declares the name, which callers
     * treat as a failed check.
     */
    static Object field(Object object, String name) throws Exception {
        for (Class<?> value = object.getClass(); value != null; value = value.getSuperclass()) {
            try {
                Field field = value.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new Exception();
    }

    /**
     * Holds the customer uid plus the per-event notified: and popup: flags.
     */
    static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("customer", Context.MODE_PRIVATE);
    }

    public static void bind(Context context) {
        if (context instanceof Activity) foreground = new WeakReference<>((Activity) context);
    }

    /**
     * True only for a live activity whose appUid, turned into a string, equals uid; any reflection
     * failure yields false, so the dialog and its open action never reach an activity that can't
     * be matched.
     */
    static boolean owner(Activity activity, String uid) {
        try {
            return !activity.isFinishing() && !activity.isDestroyed()
                    && uid.equals(String.valueOf(field(activity, "appUid")));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Unlike field, looks only at the activity's own declared members. activeId and
     * selectedService are set before tracking() is invoked so that it reads the new values; any
     * failure leaves the activity unchanged.
     */
    static void open(Activity activity, String id) {
        try {
            Field active = activity.getClass().getDeclaredField("activeId");
            active.setAccessible(true);
            active.set(activity, id);
            Field service = activity.getClass().getDeclaredField("selectedService");
            service.setAccessible(true);
            service.set(activity, "Jastip");
            Method tracking = activity.getClass().getDeclaredMethod("tracking");
            tracking.setAccessible(true);
            tracking.invoke(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the static sessions map of JastipOrder275 keyed by activity. True only when a session
     * exists for this order, isn't closed and its WebView has focus, meaning the order is already
     * on screen and the popup would be redundant.
     */
    static boolean tracking(Activity activity, String id) {
        try {
            Class<?> orderClass = Class.forName("id.biz.satset.delivery.JastipOrder275");
            Field sessions = orderClass.getDeclaredField("sessions");
            sessions.setAccessible(true);
            Object session = ((Map<?, ?>) sessions.get(null)).get(activity);
            return session != null && id.equals(field(session, "orderId"))
                    && !Boolean.TRUE.equals(field(session, "closed"))
                    && ((WebView) field(session, "web")).hasWindowFocus();
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void dispatch(WebView view, String script, ValueCallback<String> callback) {
        try {
            // Unwrap context wrappers to find the hosting activity.
            Context context = view.getContext();
            // At most eight wrapper hops; stops at the first Activity or at a context that isn't a
            // wrapper, and if none is reached foreground keeps its previous value.
            for (int index = 0; index < 8; index++) {
                if (context instanceof Activity) {
                    bind(context);
                    break;
                }
                if (!(context instanceof ContextWrapper)) break;
                context = ((ContextWrapper) context).getBaseContext();
            }
            String prefix = "window.JastipOrder&&JastipOrder.receive(\"order\",";
            // Only the exact shape is parsed: prefix, JSON body, closing parenthesis. For example,
            // window.JastipOrder&&JastipOrder.receive("order",{"id":"A1"}) yields {"id":"A1"}. The
            // id falls back to _id, and with neither present the empty string fails observe's
            // pattern.
            if (script != null && script.startsWith(prefix) && script.endsWith(")")) {
                JSONObject order = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                observe(view.getContext(), order.optString("id", order.optString("_id")), order);
            }
        } catch (Exception ignored) {
        }
        // Kept in its own try so a parse failure above never blocks the script; if JastipLive348
        // or its dispatch is unavailable or throws, the script is evaluated directly.
        try {
            Class<?> liveClass = Class.forName("id.biz.satset.delivery.JastipLive348");
            Method method = liveClass.getMethod("dispatch", WebView.class, String.class, ValueCallback.class);
            method.invoke(null, view, script, callback);
        } catch (Exception error) {
            view.evaluateJavascript(script, callback);
        }
    }

    /**
     * Synchronized on the class so flag checks and notification posting don't interleave across
     * threads; the dialog work is posted and runs later on the main thread.
     */
    public static synchronized void observe(Context context, String orderId, JSONObject order) {
        try {
            // One to 160 letters, digits, underscores or hyphens; the id also goes into the
            // notification tag, preference keys and the deep-link URI.
            if (context == null || orderId == null || !orderId.matches("[A-Za-z0-9_-]{1,160}")) return;
            Context app = context.getApplicationContext();
            SharedPreferences prefs = sp(app);
            String uid = prefs.getString("uid", "");
            // Orders belonging to another customer, or arriving while no uid is stored, are
            // ignored.
            if (uid.isEmpty() || !uid.equals(order.optString("customerUid"))) return;
            JSONObject pending = ShoppingEvent350.pending(order, uid, System.currentTimeMillis());
            // Tag for notification id 350, one per customer and order; eventKey appends the event
            // id so each event gets its own flags and dialog identity.
            String key = "shopping350:" + uid + ":" + orderId;
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // No open event: clear the notification and dismiss a dialog whose key belongs to this
            // order; dismissal is posted because dialogs must be touched on the main thread.
            if (pending == null) {
                if (notifications != null) notifications.cancel(key, 350);
                new Handler(Looper.getMainLooper()).post(() -> {
                    AlertDialog dialog = active.get();
                    if (activeKey.startsWith(key + ":") && dialog != null) dialog.dismiss();
                });
                return;
            }
            String eventKey = key + ":" + pending.optString("id");
            long expires = pending.optLong("expiresAt");
            String summary = ShoppingEvent350.summary(pending);
            // The notified flag limits each event to one notification even when the same order is
            // dispatched repeatedly.
            if (notifications != null && !prefs.getBoolean("notified:" + eventKey, false)) {
                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        NotificationChannel channel = new NotificationChannel(CHANNEL,
                                "Persetujuan barang Jastip", NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription("Barang kosong dan perubahan belanja yang menunggu persetujuan Anda");
                        channel.enableVibration(true);
                        channel.setVibrationPattern(new long[]{0, 220, 120, 220});
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                        notifications.createNotificationChannel(channel);
                    }
                    // From API 33 the POST_NOTIFICATIONS permission is required. When it or the
                    // channel is off, nothing is posted and the flag stays unset, so a later call
                    // can still notify.
                    boolean permission = Build.VERSION.SDK_INT < 33
                            || app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED;
                    if (permission && notifications.areNotificationsEnabled()
                            && (Build.VERSION.SDK_INT < 26 || notifications.getNotificationChannel(CHANNEL)
                            .getImportance() != NotificationManager.IMPORTANCE_NONE)) {
                        Intent intent = new Intent().setClassName(app.getPackageName(),
                                "id.biz.satset.delivery.MainActivity")
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | 67108864)
                                .putExtra("satsetOpenOrder", orderId)
                                .setData(Uri.parse("satset://shopping/" + Uri.encode(uid) + "/"
                                        + Uri.encode(orderId)));
                        // Request code derived from eventKey so separate events get separate
                        // PendingIntents; FLAG_IMMUTABLE is mandatory from API 31.
                        PendingIntent open = PendingIntent.getActivity(app, eventKey.hashCode(),
                                intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT
                                        | android.app.PendingIntent.FLAG_IMMUTABLE);
                        // Falls back from the dedicated status icon to the app icon and then to a
                        // platform alert icon.
                        int icon = app.getResources().getIdentifier("ic_stat_satset", "drawable", app.getPackageName());
                        if (icon == 0) icon = app.getApplicationInfo().icon;
                        if (icon == 0) icon = android.R.drawable.ic_dialog_alert;
                        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                                ? new Notification.Builder(app, CHANNEL) : new Notification.Builder(app);
                        builder.setSmallIcon(icon)
                                .setColor(0xFF142B49)
                                .setContentTitle("Jastip: persetujuan barang diperlukan")
                                .setContentText(summary)
                                .setStyle(new Notification.BigTextStyle().bigText(summary))
                                .setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true)
                                .setCategory(Notification.CATEGORY_EVENT)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .setVisibility(Notification.VISIBILITY_PRIVATE)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                                .addAction(new Notification.Action.Builder(null, "Tinjau perubahan", open).build());
                        if (Build.VERSION.SDK_INT >= 26) {
                            // Removes the notification at expiry; the floor of 1 keeps the timeout
                            // positive, so a missing expiresAt (0) gives 1 ms and the notification
                            // vanishes almost at once.
                            builder.setTimeoutAfter(Math.max(1, expires - System.currentTimeMillis()));
                        }
                        notifications.notify(key, 350, builder.build());
                        // Written only after notify succeeds, so a failed post can be retried.
                        prefs.edit().putBoolean("notified:" + eventKey, true).apply();
                    }
                } catch (Exception ignored) {
                }
            }
            // The dialog appears only when the bound activity is alive, owned by uid and focused
            // (or only covered by this order's own dialog), is not already tracking this order,
            // and the event is unexpired and not yet shown.
            new Handler(Looper.getMainLooper()).post(() -> {
                Activity activity = foreground.get();
                if (activity == null || !owner(activity, uid)) return;
                AlertDialog shown = active.get();
                // True when this order's dialog is already up; then the activity's own window has
                // lost focus to it, yet a newer event may still replace it.
                boolean sameOrder = shown != null && shown.isShowing() && activeKey.startsWith(key + ":");
                if (!activity.hasWindowFocus() && !sameOrder) return;
                if (tracking(activity, orderId)) return;
                // The popup flag shows each event's dialog once; expired events are never shown.
                if (prefs.getBoolean("popup:" + eventKey, false) || expires <= System.currentTimeMillis()) return;
                AlertDialog existing = active.get();
                if (existing != null && existing.isShowing()) {
                    // The same event is left showing; a different event's dialog is dismissed and
                    // replaced.
                    if (ShoppingPriority350.activeKey.equals(eventKey)) return;
                    existing.dismiss();
                }
                try {
                    LinearLayout content = new LinearLayout(activity);
                    content.setOrientation(LinearLayout.VERTICAL);
                    int space = dp(activity, 20);
                    content.setPadding(space, space, space, space);
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.WHITE);
                    background.setCornerRadius(dp(activity, 22));
                    content.setBackground(background);
                    content.addView(text(activity, "PERLU PERSETUJUAN ANDA", 11, 0xFF997329, true));
                    content.addView(text(activity, "Perubahan barang Jastip", 21, 0xFF142B49, true),
                            space(activity, 10));
                    content.addView(text(activity, summary, 14, 0xFF64748B, false), space(activity, 12));
                    content.addView(text(activity, "Perubahan belum berlaku sebelum Anda setujui.", 13,
                            0xFF64748B, false), space(activity, 10));
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    Button open = button(activity, "Tinjau perubahan", true);
                    Button later = button(activity, "Lihat nanti", false);
                    // Ownership is checked again at click time because the signed-in uid may have
                    // changed while the dialog was open.
                    open.setOnClickListener(view -> {
                        dialog.dismiss();
                        if (owner(activity, uid)) open(activity, orderId);
                    });
                    later.setOnClickListener(view -> dialog.dismiss());
                    content.addView(open, space(activity, 20));
                    content.addView(later, space(activity, 8));
                    dialog.setView(content, 0, 0, 0, 0);
                    // Outside touches don't close it; the two buttons dismiss it.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // Width is the smaller of 400dp and screen width less 32dp; at density 2
                        // on a 720 px screen, min(800, 656) gives 656 px.
                        window.setLayout(Math.min(dp(activity, 400), activity.getResources()
                                .getDisplayMetrics().widthPixels - dp(activity, 32)),
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    // State and the popup flag are recorded only after show() succeeds; an
                    // exception leaves the previous dialog tracked.
                    active = new WeakReference<>(dialog);
                    activeKey = eventKey;
                    prefs.edit().putBoolean("popup:" + eventKey, true).apply();
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 20dp at density 2.75 gives 55.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout.LayoutParams space(Context context, int dp) {
        // Full width, wrap-content height, with the given gap above the view.
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(-1, -2);
        value.topMargin = dp(context, dp);
        return value;
    }

    /**
     * Size is in sp; line spacing adds 3dp per line, and medium selects the sans-serif-medium
     * family.
     */
    static TextView text(Context context, String value, int sp, int color, boolean medium) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setLineSpacing(dp(context, 3), 1f);
        view.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        return view;
    }

    /**
     * Primary buttons get a dark fill with white text, secondary ones a light fill with dark text;
     * both are at least 48dp tall.
     */
    static Button button(Context context, String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(primary ? Color.WHITE : 0xFF142B49);
        button.setMinHeight(dp(context, 48));
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(primary ? 0xFF142B49 : 0xFFF7F9FC);
        fill.setCornerRadius(dp(context, 13));
        button.setBackground(fill);
        return button;
    }
}
