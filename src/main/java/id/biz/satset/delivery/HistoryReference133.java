/*
 * Hosts an order list page from the app's assets in a WebView that replaces an activity's content,
 * and feeds it data fetched through the activity's FirebaseRest field. show or showOrders closes
 * any earlier Session for the activity, builds a new one and opens it. From then on the page
 * drives everything through the HomeNative bridge, whose calls are posted to the main thread and
 * routed through Bridge.action and Session.action. Fetch replies from poll, onActiveOrder, onPhoto
 * and Bridge.open update Session state and call emit, which pushes one JSON payload into
 * window.HistoryApp.receive. Most callbacks first check alive(), so work that arrives after the
 * view is detached or the activity ends is dropped.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.common.HomeBanner584;
import id.biz.satset.growth.Hub;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Shows the order history page, or the orders page, in a WebView that replaces the activity's
 * content. It keeps at most one Session per activity.
 */
public final class HistoryReference133 {
    /**
     * Main-looper handler shared by every Session, so network replies change Session fields on the
     * UI thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keyed weakly by activity, so an entry disappears once its activity is garbage-collected even
     * if close never ran.
     */
    static final WeakHashMap<Activity, Session> SESSIONS = new WeakHashMap<>();

    /**
     * Removing and closing the old session first destroys its WebView before the new one takes
     * over the content view.
     */
    public static void show(Activity activity) {
        Session old = SESSIONS.remove(activity);
        if (old != null) old.close();
        Session s = new Session(activity);
        SESSIONS.put(activity, s);
        s.open();
    }

    public static void showOrders(Activity activity) {
        Session old = SESSIONS.remove(activity);
        if (old != null) old.close();
        Session s = new Session(activity);
        SESSIONS.put(activity, s);
        // Must be set before open, which uses it to pick the asset URL and the styling passed to
        // CustomerBoard382.style.
        s.ordersPage = true;
        s.open();
    }

    /**
     * getDeclaredField looks only at the activity's runtime class, not its superclasses; any
     * failure, such as an unknown name, yields null.
     */
    static Object field(Activity a, String n) {
        try {
            Field f = a.getClass().getDeclaredField(n);
            f.setAccessible(true);
            return f.get(a);
        } catch (Exception e) { return null; }
    }

    /**
     * Null values and failed lookups become the empty string, so callers can use equals and
     * isEmpty without null checks.
     */
    static String string(Activity a, String n) {
        Object o = field(a, n);
        return o == null ? "" : o.toString();
    }

    // Hands the target over to the storyboard bridge, looked up by reflection.
    static void legacy(Activity activity, String target) {
        // The class is initialized with the activity's class loader and built with a null WebView,
        // then its public open(String) gets the target; any failure, including one thrown inside
        // open, ends in a short toast.
        try {
            Class<?> bridgeType = Class.forName(
                    "id.biz.satset.delivery.StoryboardCustomer$Bridge",
                    true,
                    activity.getClassLoader()
            );
            Constructor<?> constructor = bridgeType.getDeclaredConstructor(Activity.class, WebView.class);
            constructor.setAccessible(true);
            bridgeType.getMethod("open", String.class).invoke(
                    constructor.newInstance(activity, (WebView) null),
                    target
            );
        } catch (Exception ignored) {
            Toast.makeText(activity, "Halaman belum dapat dibuka. Coba lagi.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calls a no-argument method declared on the activity's own class, bypassing access checks; a
     * lookup failure or an exception inside the method shows a toast instead.
     */
    static void invoke(Activity a, String n) {
        try { Method m = a.getClass().getDeclaredMethod(n); m.setAccessible(true); m.invoke(a); } catch (Exception e) { Toast.makeText(a, "Fitur belum dapat dibuka. Coba lagi.", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * True only while a session is registered for the activity and alive() holds, so a closed or
     * detached session counts as inactive.
     */
    public static boolean active(Activity a) {
        Session s = SESSIONS.get(a);
        return s != null && s.alive();
    }

    public static boolean backFromOrders(Activity activity) {
        return TrackingBack314.back(activity);
    }

    /**
     * Per-activity state for one page: the WebView, the order data, the status flags sent by emit,
     * and a driver profile cached under profileUid with its fetch time in profileAt.
     */
    static final class Session {
        final Activity activity;
        WebView web;
        TextView location;
        /**
         * Holds either the parsed reply of the last successful poll or the single-order summary
         * built by onActiveOrder; emit sends whichever was written last.
         */
        JSONObject order;
        Runnable poll;
        String accountPhoto = "", id = "", profileUid = "";
        JSONObject profile = new JSONObject();
        long profileAt;
        /**
         * ready holds emit back until the page has loaded, loading blocks overlapping polls,
         * failed and errorMessage describe the last fetch, and closed makes close run once.
         */
        boolean closed, ready, loading, failed, ordersPage;
        String errorMessage;

        Session(Activity a) { this.activity = a; }

        /**
         * Requires the WebView to be attached to a window, so before open attaches its root the
         * session does not count as alive.
         */
        boolean alive() {
            return !closed && !activity.isDestroyed() && !activity.isFinishing() && web != null && web.isAttachedToWindow();
        }

        /**
         * Uses the activity's sp field when it holds a SharedPreferences, otherwise a private
         * preferences file under a fixed name.
         */
        SharedPreferences prefs() {
            Object o = field(activity, "sp");
            if (o instanceof SharedPreferences) return (SharedPreferences) o;
            return activity.getSharedPreferences("satset-home", Activity.MODE_PRIVATE);
        }

        void open() {
            LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xffffffff);

            // Zero-sized holder for the location text; changes are forwarded to the page.
            location = new TextView(activity);
            // Starts from the saved address or a default prompt; later setText calls reach the
            // page through the TextWatcher below.
            location.setText(prefs().getString("homeLocationAddress", "Pilih lokasi kamu"));
            root.addView(location, new LinearLayout.LayoutParams(0, 0));

            web = new RecoveryWebView253(activity); web.setBackgroundColor(0xfffafbfc);
            // JavaScript stays on because the page calls the app through HomeNative and receives
            // data through evaluateJavascript; DOM storage, file and content access and mixed
            // content are all turned off.
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setTextZoom(100);
            web.getSettings().setDomStorageEnabled(false);
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowContentAccess(false);
            web.getSettings().setAllowUniversalAccessFromFileURLs(false);
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            web.addJavascriptInterface(new Bridge(this), "HomeNative");
            Hub.attach(web);
            Support139.install(activity, web);
            web.setWebViewClient(new RecoveryClient253() {
                // Page load marks the session ready, sends the current state and starts the first
                // orders fetch.
                @Override public void onPageFinished(WebView view, String url) { ready = true; emit(); refreshProfile(); poll(); }
                // Returning true stops the WebView from loading any link itself, so the page
                // cannot navigate away from the asset.
                @Override public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) { return true; }
            });
            root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
            web.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {}
                // Detaching the WebView, for example when another setContentView replaces this
                // root, closes the session and destroys the WebView.
                public void onViewDetachedFromWindow(View v) { close(); }
            });
            location.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {
                    // JSONObject.quote turns the text into a JavaScript string literal, so an
                    // address such as Jl. "A" arrives escaped instead of breaking the script.
                    if (ready && alive()) web.evaluateJavascript("HomeApp.setLocation(" + JSONObject.quote(s.toString()) + ")", null);
                }
                public void afterTextChanged(Editable s) {}
            });
            activity.setContentView(root);
            activity.getWindow().setStatusBarColor(0xffffffff); activity.getWindow().setNavigationBarColor(0xffffffff);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            CustomerBoard382.style(activity, ordersPage);
            web.loadUrl(ordersPage ? "file:///android_asset/orders196/index.html" : "file:///android_asset/history133/index.html");
            // HomeLocation.bind is looked up for the activity's exact class and a TextView; any
            // reflection failure is ignored and the location keeps its saved text.
            try {
                Class.forName("id.biz.satset.delivery.HomeLocation", true, activity.getClassLoader())
                        .getMethod("bind", activity.getClass(), TextView.class)
                        .invoke(null, activity, location);
            } catch (Exception ignored) {}
        }

        /**
         * Later calls return at the flag. The map entry is removed only if it still points to this
         * session, so closing an old session never unregisters its replacement.
         */
        void close() {
            if (closed) return;
            closed = true;
            if (poll != null) MAIN.removeCallbacks(poll);
            if (SESSIONS.get(activity) == this) SESSIONS.remove(activity);
            if (web != null) { web.removeJavascriptInterface("HomeNative"); web.stopLoading(); web.destroy(); }
        }

        void refreshProfile() {}

        void onPhoto(final String uid, boolean ok, String body) {
            MAIN.post(() -> {
                // The photo is applied only if the signed-in uid still equals the one it was
                // requested for, so a reply that arrives after an account change is ignored.
                if (!alive() || !uid.equals(string(activity, "appUid")) || !ok || body == null || body.equals("null")) return;
                try {
                    // Four candidate key names go to MartModel.text and the result through
                    // MartModel.image; only a non-empty value replaces the photo and triggers
                    // emit.
                    String next = MartModel.image(MartModel.text(new JSONObject(body), "profilePhotoUrl", "profilePhoto", "photoUrl", "photo"));
                    if (!next.isEmpty()) { accountPhoto = next; emit(); }
                } catch (Exception ignored) {}
            });
        }

        void onActiveOrder(final String orderId, Object fb, boolean ok, String body) {
            MAIN.post(() -> {
                // Replies for an order that is no longer the activity's activeId are dropped.
                if (!alive() || !orderId.equals(string(activity, "activeId"))) return;
                try {
                    if (!ok) {
                        // A failed fetch keeps the previous summary on screen.
                        return;
                    }
                    if (body == null || body.equals("null")) {
                        order = null;
                        emit();
                        return;
                    }
                    JSONObject next = new JSONObject(body);
                    String appUid = string(activity, "appUid");
                    String owner = next.optString("customerUid");
                    // Ownership is checked only when both uids are known; an order that belongs to
                    // another customer clears the summary.
                    if (!owner.isEmpty() && !appUid.isEmpty() && !appUid.equals(owner)) {
                        order = null;
                        emit();
                        return;
                    }
                    int stage = MartTrackingModel.stage(next);
                    // Negative stages and stage 5 clear the summary instead of showing it.
                    if (stage < 0 || stage == 5) {
                        order = null;
                        emit();
                        return;
                    }
                    String driver = next.optString("driverUid");
                    // A new driver discards the cached profile and resets profileAt to 0, so the
                    // profile fetch below runs at once for that driver.
                    if (!driver.equals(profileUid)) { profile = new JSONObject(); profileUid = driver; profileAt = 0L; }
                    JSONObject trackingDriver = MartTrackingModel.driver(next, profile, new JSONObject(), System.currentTimeMillis());
                    // The ETA prefers deliveryEtaMinutes, then etaMinutes, and at stage 2
                    // pickupEtaMinutes wins: with deliveryEtaMinutes 12 and pickupEtaMinutes 4,
                    // stage 2 shows 4 and stage 3 shows 12.
                    Object eta = next.has("deliveryEtaMinutes") ? next.opt("deliveryEtaMinutes") : next.opt("etaMinutes");
                    if (stage == 2 && next.has("pickupEtaMinutes")) eta = next.opt("pickupEtaMinutes");
                    order = new JSONObject().put("id", orderId).put("stage", stage)
                            .put("driver", trackingDriver).put("etaMinutes", eta == null ? JSONObject.NULL : eta);
                    emit();
                    // Driver profile is re-fetched at most every 30 seconds.
                    if (MartModel.validId(driver) && System.currentTimeMillis() - profileAt > 30_000L) {
                        // profileAt is stamped before the request, so updates in the next 30
                        // seconds start no second fetch: a fetch at 0 ms blocks one at 20000 ms,
                        // and one at 31000 ms goes ahead.
                        profileAt = System.currentTimeMillis();
                        ((FirebaseRest) fb).get("/drivers/" + driver, (okDriver, driverBody) -> MAIN.post(() -> {
                            // The reply is dropped if the driver or the active order changed
                            // meanwhile; the driver entry is rebuilt from the same order record
                            // with the fresh profile.
                            if (!alive() || !driver.equals(profileUid) || !orderId.equals(string(activity, "activeId"))) return;
                            try {
                                if (okDriver && driverBody != null && !driverBody.equals("null")) {
                                    profile = new JSONObject(driverBody);
                                    if (order != null) {
                                        order.put("driver", MartTrackingModel.driver(next, profile, new JSONObject(), System.currentTimeMillis()));
                                        emit();
                                    }
                                }
                            } catch (Exception ignored) {}
                        }));
                    }
                } catch (Exception ignored) {}
            });
        }

        void schedulePoll() { poll(); }

        void chooseLocation() {
            // Index 0 asks HomeLocation.refresh for the device location, 1 and 2 copy a saved
            // address, and 3 opens a free-text dialog; each accepted choice ends in
            // location.setText, which the TextWatcher passes to the page.
            String[] items = new String[]{"Gunakan lokasi saya", "Alamat rumah", "Alamat kantor", "Masukkan lokasi"};
            new AlertDialog.Builder(activity).setTitle("Ubah lokasi").setItems(items, (d, i) -> {
                if (i == 0) {
                    try { Class.forName("id.biz.satset.delivery.HomeLocation", true, activity.getClassLoader()).getMethod("refresh", activity.getClass(), TextView.class).invoke(null, activity, location); }
                    catch (Exception ex) { Toast.makeText(activity, "Lokasi belum tersedia. Aktifkan GPS.", Toast.LENGTH_SHORT).show(); }
                    return;
                }
                if (i == 1 || i == 2) {
                    String key = i == 1 ? "addressHome" : "addressWork";
                    String value = prefs().getString(key, "");
                    // A blank saved address leaves the location unchanged.
                    if (value.trim().isEmpty()) Toast.makeText(activity, "Alamat belum diisi. Lengkapi pada Akun.", Toast.LENGTH_SHORT).show();
                    else location.setText(value);
                    return;
                }
                final EditText input = new EditText(activity); input.setHint("Kota atau alamat lokasi"); input.setSingleLine(true);
                new AlertDialog.Builder(activity).setTitle("Lokasi kamu").setView(input).setPositiveButton("Simpan", (dialog, which) -> {
                    // Blank input is ignored and the current location stays.
                    String value = input.getText().toString().trim(); if (!value.isEmpty()) location.setText(value);
                }).setNegativeButton("Batal", null).show();
            }).show();
        }

        /**
         * Button 0 maps to food, any other index to kirim.
         */
        void onAction(DialogInterface dialog, int which) { action(which == 0 ? "food" : "kirim"); }

        void action(String next) {
            // login195, history on the orders page, and wallet175 are handled even when the
            // session is no longer alive. All other actions need a live session.
            if ("login195".equals(next)) {
                SessionRecovery178.login(activity);
                return;
            }
            if ("history".equals(next) && ordersPage) {
                ((MainActivity) activity).history();
                return;
            }
            if ("wallet175".equals(next)) {
                WalletNav175.open(activity);
                return;
            }
            // Past this point a dead session or a null action is ignored.
            if (!alive() || next == null) return;
            if (next.startsWith("copy141:")) {
                // Everything after the prefix is copied as plain text.
                String text = next.substring("copy141:".length());
                Context context = activity;
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Rincian pesanan SatSet", text));
                ((MainActivity) context).toast("Rincian pesanan disalin");
                return;
            }
            Activity a = activity;
            JSONObject current = order;
            // CustomerBoard382.reopen and Features150.historyAction see the action before the
            // built-in cases, and a true result from either ends the dispatch.
            if (CustomerBoard382.reopen(a, next)) return;
            if (Features150.historyAction(a, current, next)) return;
            // refresh starts a new fetch, which poll skips while one is loading; home and detail
            // go to the activity, history is a no-op on the history page, and any other name falls
            // through to legacy.
            if ("refresh".equals(next)) { poll(); return; }
            if (next.startsWith("detail:")) {
                String detailId = next.substring("detail:".length());
                // The id is passed on only if it is valid and a key of the current order object;
                // otherwise nothing happens.
                if (MartModel.validId(detailId) && order != null && order.has(detailId)) ((MainActivity) activity).historyAction(detailId);
            } else if ("home".equals(next)) HomeBanner584.home((MainActivity) activity);
            else if (!"history".equals(next)) legacy(activity, next);
        }

        void emit() {
            // Nothing is sent until the page is ready. put with a null value removes the key, so a
            // null order or errorMessage is missing from the payload.
            if (!ready || !alive()) return;
            try {
                // On the history page a fetch in progress sends
                // {"loading":true,"error":false,"photo":""}, with orders and errorMessage196 left
                // out while they are null.
                JSONObject payload = new JSONObject();
                payload.put("orders", order);
                payload.put("loading", loading);
                payload.put("error", failed);
                payload.put("errorMessage196", errorMessage);
                String photo = accountPhoto;
                // On the orders page the photo comes from CustomerBoard382.profilePhoto, given the
                // activity's sp field and accountPhoto.
                if (ordersPage && activity instanceof MainActivity) {
                    photo = CustomerBoard382.profilePhoto(((MainActivity) activity).sp, photo);
                }
                payload.put("photo", photo);
                String script = "window.HistoryApp.receive(" + payload.toString() + ");";
                web.evaluateJavascript(script, null);
            } catch (Exception ignored) {}
        }

        void poll() {
            // The loading flag keeps one fetch in flight, so a refresh during a pending request is
            // ignored.
            if (!alive() || loading) return;
            Object fb = field(activity, "fb");
            // errorMessage keeps whatever it held before.
            if (!(fb instanceof FirebaseRest)) { failed = true; emit(); return; }
            // loading is sent before the request so the page can show progress; Request.run clears
            // it.
            loading = true; failed = false; emit();
            Request req = new Request(this);
            String uid = string(activity, "appUid");
            // An invalid uid ends the fetch without a request and asks the user to sign in again.
            if (!MartModel.validId(uid)) {
                loading = false;
                failed = true;
                errorMessage = "Silakan masuk Google kembali.";
                emit();
                return;
            }
            ((FirebaseRest) fb).get(CustomerBandwidth.query("customerUid", uid), req);
        }
    }

    /**
     * Exposed to the page as HomeNative; WebView calls its JavascriptInterface methods off the
     * main thread, so each one posts to a main-looper handler before touching the session. ticket
     * and opening allow one tracker lookup at a time.
     */
    public static class Bridge {
        final Handler handler = new Handler(Looper.getMainLooper());
        int ticket;
        boolean opening;

        final HistoryReference133.Session session;

        public Bridge(HistoryReference133.Session session) {
            this.session = session;
        }

            @JavascriptInterface
            public void ready() {
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Also marks the session ready, so a page that signals readiness itself
                        // gets the current state; a dead session is ignored.
                        if (session.alive()) { session.ready = true; session.emit(); }
                    }
                });
            }

            @JavascriptInterface
            public void action(final String next) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            if (!session.alive() || next == null) return;
                            // Handlers are tried in order and the first that claims the action
                            // ends the chain; any exception shows a generic notice.
                            if (OrderUpdates324.contact(session, next)) return;
                            if (OrderUpdates324.action(session, next)) return;
                            if (PinAccess318.action(session, next)) return;
                            if (next.startsWith("track311:")) {
                                // 9 is the length of the track311: prefix, so track311:AB12 opens
                                // AB12.
                                open(next.substring(9));
                                return;
                            }
                            session.action(next);
                        } catch (Exception ignored) {
                            notice("Pesanan belum dapat dibuka. Coba kembali.");
                        }
                    }
                });
            }

            void notice(String text) {
                if (session.alive()) Toast.makeText(session.activity, text, Toast.LENGTH_LONG).show();
            }

            void open(final String id) {
                // While a lookup is pending, further taps are ignored.
                if (opening) return;
                // The id must be 1 to 160 letters, digits, underscores or hyphens and already a
                // key of the loaded orders, so an order missing from the last fetch is refused.
                if (!id.matches("[A-Za-z0-9_-]{1,160}")
                        || session.order == null || !session.order.has(id)) {
                    notice("Pesanan belum tersedia. Perbarui daftar pesanan.");
                    return;
                }
                if (!(session.activity instanceof MainActivity)) {
                    notice("Pelacak belum dapat dibuka.");
                    return;
                }
                final MainActivity host = (MainActivity) session.activity;
                opening = true;
                // A reply or timeout whose ticket no longer matches is dropped: the first tap
                // takes 1, the timeout bumps it to 2 and clears opening, a late reply carrying 1
                // is ignored, and the next tap takes 3.
                final int current = ++ticket;
                // Gives up on this request if no answer arrives within 20 seconds.
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        if (!opening || ticket != current) return;
                        opening = false;
                        ticket++;
                        notice("Status pesanan belum termuat. Periksa koneksi lalu tekan Lacak Driver kembali.");
                    }
                }, 20_000L);
                host.fb.getRaw("/orders/" + id, new FirebaseRest.Done() {
                    @Override public void call(final boolean ok, final String body) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                // Whichever of reply and timeout runs first clears opening; a
                                // reply that comes after the timeout, or after the session died,
                                // does nothing.
                                if (current != ticket || !session.alive()) return;
                                opening = false;
                                try {
                                    if (!ok || body == null || "null".equals(body.trim())) {
                                        notice("Status pesanan belum termuat. Periksa koneksi dan coba kembali.");
                                        return;
                                    }
                                    JSONObject fresh = new JSONObject(body);
                                    // The record must belong to the signed-in account, and an id
                                    // field, when present, must equal the requested id; a missing
                                    // id counts as a match.
                                    if (host.appUid == null || host.appUid.isEmpty()
                                            || !host.appUid.equals(fresh.optString("customerUid"))
                                            || !id.equals(fresh.optString("id", id))) {
                                        notice("Pesanan tidak dapat diverifikasi untuk akun ini.");
                                        return;
                                    }
                                    String service = fresh.optString("service").toLowerCase(Locale.ROOT);
                                    // Keywords are matched on the lowercased service: kirim
                                    // express gives send, ojek motor gives ride, and a market word
                                    // forces the detail view even when send or ride also matched,
                                    // as in jastip motor.
                                    boolean send = service.matches(".*(express|kirim|paket|parcel|kurir).*");
                                    boolean ride = service.matches(".*(ride|bike|ojek|motor).*");
                                    boolean market = service.matches(".*(food|makan|mart|jastip|titip|belanja).*");
                                    if ((send || ride) && !market) {
                                        fresh.put("id", id);
                                        // activeId now names this order, so onActiveOrder replies
                                        // for it are no longer dropped.
                                        host.activeId = id;
                                        RideUI.closeCheckout(host);
                                        RideUI.Session route = new RideUI.Session(host);
                                        route.kirim = send;
                                        // Registers the ride session in RideUI's private registry.
                                        Field registryField = RideUI.class.getDeclaredField("SESSIONS");
                                        registryField.setAccessible(true);
                                        ((Map) registryField.get(null)).put(host, route);
                                        route.open(fresh);
                                    } else {
                                        // Other services open the detail view through
                                        // Session.action, which applies its own id checks.
                                        session.action("detail:" + id);
                                    }
                                } catch (Throwable ignored) {
                                    notice("Pelacakan belum dapat dibuka. Perbarui pesanan lalu coba kembali.");
                                }
                            }
                        });
                    }
                });
            }
    }

    /**
     * Handles one orders fetch: call stores the result and passes itself to runOnUiThread, so run
     * applies it on the UI thread whatever thread the reply comes from.
     */
    static final class Request implements FirebaseRest.Done, Runnable {
        final HistoryReference133.Session session; boolean ok; String payload;

        Request(HistoryReference133.Session session) {
            this.session = session;
        }

            @Override public void call(boolean ok, String payload) { this.ok = ok; this.payload = payload; session.activity.runOnUiThread(this); }
            @Override public void run() {
                if (!session.alive()) {
                    return;
                }
                // loading is cleared before the result is applied so a later refresh can start,
                // whether the fetch succeeded or not.
                session.loading = false;
                if (!ok) {
                    session.failed = true;
                    // On failure the raw payload becomes the error message shown by the page.
                    session.errorMessage = payload;
                } else {
                    try {
                        // A null reply or the literal null becomes an empty object, meaning no
                        // orders rather than an error.
                        session.order = new JSONObject(payload == null || "null".equals(payload) ? "{}" : payload);
                        session.failed = false;
                    } catch (Exception e) {
                        session.failed = true;
                        session.errorMessage = "Respons pesanan belum dapat dibaca.";
                    }
                }
                session.emit();
                // Starts only after a successful parse on the orders page.
                if (ok && !session.failed && session.ordersPage) OrdersTracker295.start(session);
            }
    }
}
