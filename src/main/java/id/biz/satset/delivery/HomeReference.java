/*
 * Shows a home screen as a bundled web page inside a host activity, with at most one Session per
 * activity held in a weak map. The Session builds the layout, loads the page and, once the page
 * finishes, pushes a JSON snapshot of name, photo, font scale, location text and active order into
 * HomeApp.receive, then polls every five seconds. Each poll reads the host's activeId field by
 * reflection and fetches /orders/<id> through the host's FirebaseRest. Results come back through
 * onOrderResult and OrderReceiver on the main thread. Page actions arrive through the HomeNative
 * bridge and are routed by Session.action, and detaching the WebView closes the session.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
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

import id.biz.satset.growth.Hub;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class HomeReference {
    /**
     * Network callbacks are posted here so they update Session fields on the main looper; the
     * five-second poll loop is also scheduled on it.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a discarded activity and its session be collected; close removes an entry only
     * while it still maps to that same session.
     */
    static final WeakHashMap<Activity, Session> SESSIONS = new WeakHashMap<>();

    /**
     * The old session is removed before it is closed, so its close finds no entry of its own and
     * leaves the new session's mapping untouched.
     */
    public static void show(Activity host) {
        Session old = SESSIONS.remove(host);
        if (old != null) old.close();
        Session session = new Session(host);
        SESSIONS.put(host, session);
        session.open();
    }

    // Reads a declared field of the host activity by name; null when it is missing.
    static Object field(Activity a, String n) {
        // Only fields declared on the host's own runtime class are found, not inherited ones.
        try { Field x = a.getClass().getDeclaredField(n); x.setAccessible(true); return x.get(a); } catch (Exception e) { return null; }
    }

    /**
     * Both a missing field and a null value become "", so callers can compare with equals without
     * null checks.
     */
    static String string(Activity a, String n) { Object v = field(a, n); return v == null ? "" : v.toString(); }

    /**
     * Builds StoryboardCustomer$Bridge by reflection with this activity and a null WebView, then
     * calls its open(String) with the raw id; any failure, including one thrown inside open, shows
     * a short toast instead.
     */
    static void legacy(Activity a, String raw) {
        try {
            Class<?> b = Class.forName("id.biz.satset.delivery.StoryboardCustomer$Bridge", true, a.getClassLoader());
            Constructor<?> cons = b.getDeclaredConstructor(Activity.class, WebView.class);
            cons.setAccessible(true);
            Method open = b.getMethod("open", String.class);
            open.invoke(cons.newInstance(a, null), raw);
        } catch (Exception e) {
            Toast.makeText(a, "Halaman belum dapat dibuka. Coba lagi.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs a no-argument method declared on the host class by name; a missing method or a failure
     * inside it shows a toast.
     */
    static void invoke(Activity a, String method) {
        try {
            Method m = a.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(a);
        } catch (Exception e) {
            Toast.makeText(a, "Fitur belum dapat dibuka. Coba lagi.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds all per-activity home state; a and activity are the same host reference.
     */
    static final class Session {
        final Activity a, activity;
        WebView web;
        TextView location;
        /**
         * ready turns true once the page finishes loading, closed is one-way, orderLoading allows
         * one order fetch in flight, and needsLogin pauses fetching after an auth-style error.
         */
        boolean ready, closed, orderLoading, needsLogin;
        /**
         * accountPhoto comes from the customer record, activeId is the order id last seen by poll,
         * and profileUid, profile and profileAt cache the driver profile and when it was last
         * fetched.
         */
        String accountPhoto = "", activeId = "", profileUid = "";
        JSONObject order;
        JSONObject profile = new JSONObject();
        long profileAt;
        Runnable poll;

        Session(Activity host) { a = activity = host; }

        /**
         * Also false before the WebView is attached to a window, so emit and the callbacks do
         * nothing until the layout is on screen.
         */
        boolean alive() { return !closed && !a.isDestroyed() && !a.isFinishing() && web != null && web.isAttachedToWindow(); }

        SharedPreferences prefs() {
            Object o = field(a, "sp");
            // Uses the host's own preferences when its sp field holds them; otherwise a private
            // file named satset-home (mode 0).
            return o instanceof SharedPreferences ? (SharedPreferences) o : a.getSharedPreferences("satset-home", 0);
        }

        void open() {
            LinearLayout root = new LinearLayout(a);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            // Zero-sized holder for the location text; the web page shows it.
            location = new TextView(a);
            // Starts with the saved address or a placeholder; the watcher is added later, so this
            // initial text is not forwarded to the page.
            location.setText(prefs().getString("homeLocationAddress", "Pilih lokasi kamu"));
            root.addView(location, new LinearLayout.LayoutParams(0, 0));

            web = new RecoveryWebView253(a);
            web.setBackgroundColor(0xfffafbfc);
            web.getSettings().setJavaScriptEnabled(true);
            // Follows the system font scale: a scale of 1.5 gives a text zoom of 150; the cast
            // truncates any fraction.
            int systemPercent = (int) (a.getResources().getConfiguration().fontScale * 100f);
            WebSettings homeWebSettings = web.getSettings();
            homeWebSettings.setTextZoom(systemPercent);
            // A minimum of 1 keeps scaled-down text from being clamped to a larger floor.
            homeWebSettings.setMinimumFontSize(1);
            homeWebSettings.setMinimumLogicalFontSize(1);
            // DOM storage, file and content access and mixed content are all turned off for this
            // page.
            web.getSettings().setDomStorageEnabled(false);
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowContentAccess(false);
            web.getSettings().setAllowUniversalAccessFromFileURLs(false);
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Registered before loadUrl, so the interface exists when the page's scripts first
            // run.
            web.addJavascriptInterface(new Bridge(this), "HomeNative");
            Back388.attach(a, web);
            Hub.attach(web);
            Support139.install(a, web);
            web.setWebViewClient(new PageClient(this));
            // Width -1 (match parent), height 0 and weight 1 make the WebView fill the space left
            // by the zero-sized location view.
            root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
            // Detaching the WebView, for example when the host sets other content, closes this
            // session.
            web.addOnAttachStateChangeListener(new DetachCloser(this));
            location.addTextChangedListener(new LocationWatcher(this));
            a.setContentView(root);
            a.getWindow().setStatusBarColor(0xff001d43);
            a.getWindow().setNavigationBarColor(0xff001d43);
            a.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // Nothing is sent to the page here; PageClient.onPageFinished starts emit, the profile
            // refresh and polling.
            web.loadUrl("file:///android_asset/home/index.html");
            String lsrc = prefs().getString("homeLocationSource", "");
            // Live location binding runs only when the user has not chosen the location by hand or
            // from a saved address; the host's runtime class is the parameter type, and any
            // failure keeps the stored text.
            boolean manual = "manual".equals(lsrc) || "saved".equals(lsrc);
            if (!manual) try {
                Class<?> loc = Class.forName("id.biz.satset.delivery.HomeLocation", true, a.getClassLoader());
                loc.getMethod("bind", a.getClass(), TextView.class).invoke(null, a, location);
            } catch (Exception ignored) {}
        }

        /**
         * Idempotent; after this web stays non-null but closed makes alive false, so later
         * callbacks stop.
         */
        void close() {
            if (closed) return;
            closed = true;
            if (poll != null) MAIN.removeCallbacks(poll);
            if (SESSIONS.get(a) == this) SESSIONS.remove(a);
            if (web != null) { web.removeJavascriptInterface("HomeNative"); web.stopLoading(); web.destroy(); }
        }

        /**
         * Photo priority: profilePhotoUrl, then profilePhoto, and a non-empty accountPhoto
         * overrides both; a null order is sent as JSON null.
         */
        void emit() {
            if (!alive() || !ready) return;
            try {
                SharedPreferences sp = prefs();
                String photo = MartModel.image(sp.getString("profilePhotoUrl", ""));
                if (photo.isEmpty()) photo = MartModel.image(sp.getString("profilePhoto", ""));
                if (!accountPhoto.isEmpty()) photo = accountPhoto;
                JSONObject payload = new JSONObject()
                        .put("name", sp.getString("name", ""))
                        .put("photo", photo)
                        .put("fontScale", a.getResources().getConfiguration().fontScale)
                        .put("location", location.getText().toString())
                        .put("order", order == null ? JSONObject.NULL : order);
                // The payload is written as a JSON object literal straight into the script call.
                web.evaluateJavascript("HomeApp.receive(" + payload + ")", null);
            } catch (Exception ignored) {}
        }

        /**
         * Needs a host fb field of type FirebaseRest and an appUid that MartModel.validId accepts;
         * otherwise it does nothing.
         */
        void refreshProfile() {
            String uid = string(a, "appUid");
            Object o = field(a, "fb");
            if (!(o instanceof FirebaseRest) || !MartModel.validId(uid)) return;
            ((FirebaseRest) o).get("/customers/" + uid, (ok, raw) -> MAIN.post(() -> {
                // Drops the reply if the session died, the signed-in uid changed during the
                // request, the request failed or the record is missing ("null").
                if (!alive() || !uid.equals(string(a, "appUid")) || !ok || raw == null || raw.equals("null")) return;
                try {
                    String photo = MartModel.image(MartModel.text(new JSONObject(raw), "profilePhotoUrl", "profilePhoto", "photoUrl", "photo"));
                    // Only a non-empty photo replaces accountPhoto and triggers a new emit.
                    if (!photo.isEmpty()) { accountPhoto = photo; emit(); }
                } catch (Exception ignored) {}
            }));
        }

        /**
         * Handles the /orders result for order id expected. It always clears orderLoading
         * first, even for a stale result, so the next poll can fetch again.
         */
        void onOrderResult(String expected, Object fb, boolean ok, String raw) {
            MAIN.post(() -> {
                orderLoading = false;
                if (!alive() || !expected.equals(string(a, "activeId"))) return;
                // Failures go to connection with the error text so auth errors can set needsLogin.
                if (!ok) { connection(false, raw); return; }
                connection(true, "");
                try {
                    // A "null" body means the order no longer exists, so it is retired and the
                    // page is told there is no order.
                    if (raw == null || raw.equals("null")) {
                        retireActiveOrder(expected);
                        order = null; emit(); return;
                    }
                    JSONObject o = new JSONObject(raw);
                    String uid = string(a, "appUid");
                    String customer = o.optString("customerUid");
                    // An order belonging to another customer is hidden but not retired.
                    if (!customer.isEmpty() && !uid.isEmpty() && !uid.equals(customer)) { order = null; emit(); return; }
                    int stage = MartTrackingModel.stage(o);
                    // A negative stage or stage 5 hides the order; the host's active order is
                    // cleared only when OrderState84 treats the status as finished or a closed
                    // failure.
                    if (stage < 0 || stage == 5) {
                        String status = o.optString("status");
                        if (OrderState84.finishedStatus(status) || OrderState84.closedFailure(status)) retireActiveOrder(expected);
                        order = null; emit(); return;
                    }
                    String driverUid = o.optString("driverUid");
                    // A new driver resets the cached profile and sets profileAt to 0, so that
                    // driver's profile is fetched at once.
                    if (!driverUid.equals(profileUid)) { profile = new JSONObject(); profileUid = driverUid; profileAt = 0; }
                    JSONObject t = new JSONObject();
                    JSONObject driver = MartTrackingModel.driver(o, profile, t, System.currentTimeMillis());
                    // deliveryEtaMinutes wins when the key exists, else etaMinutes; at stage 2
                    // pickupEtaMinutes overrides, so {etaMinutes:7, pickupEtaMinutes:3} at stage 2
                    // sends 3.
                    Object eta = o.has("deliveryEtaMinutes") ? o.opt("deliveryEtaMinutes") : o.opt("etaMinutes");
                    if (stage == 2 && o.has("pickupEtaMinutes")) eta = o.opt("pickupEtaMinutes");
                    order = new JSONObject()
                            .put("id", expected)
                            .put("status", o.optString("status"))
                            .put("driverUid", o.optString("driverUid"))
                            .put("stage", stage)
                            .put("driver", driver)
                            .put("etaMinutes", eta == null ? JSONObject.NULL : eta);
                    emit();
                    // Throttles driver lookups to once per 30 s: with profileAt 0 the first poll
                    // fetches, and later five-second polls skip until 30 s have passed.
                    if (MartModel.validId(driverUid) && System.currentTimeMillis() - profileAt > 30000L) {
                        profileAt = System.currentTimeMillis();
                        ((FirebaseRest) fb).get("/drivers/" + driverUid, (driverOk, driverBody) -> MAIN.post(() -> {
                            // The reply is used only while the same driver and the same active
                            // order are still current.
                            if (!alive() || !driverUid.equals(profileUid) || !expected.equals(string(a, "activeId"))) return;
                            try {
                                if (driverOk && driverBody != null && !driverBody.equals("null")) {
                                    profile = new JSONObject(driverBody);
                                    // Rebuilds the driver block from the order snapshot captured
                                    // above, now with the fetched profile.
                                    if (order != null) { order.put("driver", MartTrackingModel.driver(o, profile, new JSONObject(), System.currentTimeMillis())); emit(); }
                                }
                            } catch (Exception ignored) {}
                        }));
                    }
                } catch (Exception ignored) {}
            });
        }

        void connection(boolean connected, String message) {
            // Auth-style errors (case-insensitive, across lines) set needsLogin. After that,
            // poll stops fetching and refresh opens login. Success or any other error clears the
            // flag.
            boolean reconnect = !connected && message != null && message.matches("(?is).*(masuk Google|signed.?out|INVALID_REFRESH_TOKEN|TOKEN_EXPIRED|INVALID_GRANT|USER_NOT_FOUND|INVALID_ID_TOKEN|CREDENTIAL_TOO_OLD_LOGIN_AGAIN|Sesi tidak lengkap).*");
            needsLogin = reconnect;
            // The guarded call keeps a page without connection from throwing.
            web.evaluateJavascript("window.HomeApp&&window.HomeApp.connection194&&window.HomeApp.connection194("
                    + connected + "," + JSONObject.quote(message == null ? "" : message) + ");", null);
        }

        /**
         * Acts only if id is still the host's activeId and the host is a MainActivity; it then
         * clears the host field, this session's copy and the stored activeOrder together.
         */
        void retireActiveOrder(String id) {
            if (!id.equals(string(a, "activeId"))) return;
            if (a instanceof MainActivity) {
                ((MainActivity) a).activeId = "";
                activeId = "";
                SharedPreferences.Editor e = prefs().edit();
                e.remove("activeOrder");
                e.apply();
            }
        }

        /**
         * Each run reschedules itself five seconds later, so one call keeps the loop going until
         * close or refresh cancels it.
         */
        void poll() {
            if (!alive()) return;
            String next = string(a, "activeId");
            // A change of active order drops the shown order and the driver cache, and the page is
            // updated before any fetch.
            if (!next.equals(activeId)) { activeId = next; order = null; profileUid = ""; profile = new JSONObject(); emit(); }
            if (!needsLogin && MartModel.validId(activeId)) {
                String expected = activeId;
                Object fb = field(a, "fb");
                // Skips the fetch while an earlier one is still in flight; onOrderResult clears
                // the flag.
                if (fb instanceof FirebaseRest && !orderLoading) {
                    orderLoading = true;
                    ((FirebaseRest) fb).get("/orders/" + expected, new OrderReceiver(this, expected, fb));
                }
            }
            if (!MartModel.validId(activeId)) {
                // With no valid active order the page is told to show its idle state on every
                // poll.
                web.evaluateJavascript("window.HomeApp&&window.HomeApp.idle194&&window.HomeApp.idle194();", null);
            }
            // poll keeps the latest runnable, which close and refresh pass to removeCallbacks.
            poll = this::poll;
            MAIN.postDelayed(poll, 5000);
        }

        // Location menu choice: 0 current position, 1 home address, 2 work address, otherwise manual entry.
        void onLocationChoice(DialogInterface dialog, int which) {
            if (which == 0) {
                try {
                    // Reflection call to HomeLocation.refresh with the host's runtime class; any
                    // failure shows a toast asking to turn on GPS.
                    Class<?> loc = Class.forName("id.biz.satset.delivery.HomeLocation", true, a.getClassLoader());
                    loc.getMethod("refresh", a.getClass(), TextView.class).invoke(null, a, location);
                } catch (Exception e) {
                    Toast.makeText(a, "Lokasi belum tersedia. Aktifkan GPS.", Toast.LENGTH_SHORT).show();
                }
            } else if (which != 1 && which != 2) {
                EditText input = new EditText(a);
                input.setHint("Kota atau alamat lokasi");
                input.setSingleLine(true);
                new AlertDialog.Builder(a).setTitle("Lokasi kamu").setView(input)
                        .setPositiveButton("Simpan", (d, i) -> {
                            String typed = input.getText().toString().trim();
                            // Blank input leaves the current location unchanged.
                            if (!typed.isEmpty()) location.setText(typed);
                        }).setNegativeButton("Batal", null).show();
            } else {
                // Choice 1 reads addressHome and choice 2 reads addressWork.
                String saved = prefs().getString(which == 1 ? "addressHome" : "addressWork", "");
                if (saved.trim().isEmpty()) {
                    Toast.makeText(a, "Alamat belum diisi. Lengkapi pada Akun.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Setting the text fires LocationWatcher, which forwards the change to the page.
                location.setText(saved);
            }
        }

        /**
         * Login and wallet are handled even when the session is no longer alive; every other id
         * needs a live session and a non-null id.
         */
        void action(String id) {
            if ("login195".equals(id)) { SessionRecovery178.login(a); return; }
            if ("wallet175".equals(id)) { WalletNav175.open(a); return; }
            if (!alive()) return;
            if (id == null) return;
            // Strips the 7-character prefix, so loc136:home passes home to LocationMenu136.
            if (id.startsWith("loc136:")) {
                LocationMenu136.action(this, id.substring(7));
                return;
            }
            if ("refresh138".equals(id)) {
                // Cancels the pending poll first so the poll call below does not start a second
                // loop.
                if (poll != null) MAIN.removeCallbacks(poll);
                if (needsLogin) { SessionRecovery178.login(a); return; }
                refreshProfile(); poll();
                return;
            }
            if (id.equals("ride")) { RideUI.show(a); return; }
            if (id.equals("kirim")) { RideUI.showKirim(a); return; }
            if (id.equals("titip")) { Jastip262.show(a); return; }
            // Service ids go to ReliableCustomerHome.openService by reflection; any failure falls
            // back to legacy with the same id.
            if (Arrays.asList("titip", "food", "mart").contains(id)) {
                try {
                    Class<?> c = Class.forName("id.biz.satset.delivery.ReliableCustomerHome", true, a.getClassLoader());
                    Method m = c.getDeclaredMethod("openService", Activity.class, String.class);
                    m.setAccessible(true);
                    m.invoke(null, a, id);
                } catch (Exception e) { legacy(a, id); }
                return;
            }
            if (id.equals("location")) { chooseLocation(); return; }
            if (id.equals("tracking")) {
                // Tracking opens only while an order is shown and it still matches the host's
                // active order.
                if (order != null && activeId.equals(string(a, "activeId"))) invoke(a, "tracking");
                return;
            }
            // Writes the driver's phone into the host's activeDriverPhone field and then runs
            // contactDriver; with no phone nothing happens.
            if (id.equals("call")) {
                if (order != null) {
                    JSONObject d = order.optJSONObject("driver");
                    String p = d == null ? "" : d.optString("phone");
                    if (!p.isEmpty()) {
                        try {
                            Field phone = a.getClass().getDeclaredField("activeDriverPhone");
                            phone.setAccessible(true); phone.set(a, p);
                            invoke(a, "contactDriver");
                        } catch (Exception ignored) {}
                    }
                }
                return;
            }
            if (id.equals("titip")) {
                new AlertDialog.Builder(a).setTitle("Promo SatSet")
                        .setItems(new String[]{"SatSet Food", "SatSet Kirim"}, (d, i) -> action(i == 0 ? "food" : "kirim")).show();
                return;
            }
            // Ids not matched anywhere above are ignored.
            if (Arrays.asList("notifications", "profile", "orders", "history", "chat").contains(id)) legacy(a, id);
        }

        void chooseLocation() {
            LocationMenu136.show(this);
        }

        /**
         * shouldOverrideUrlLoading returns true, so every navigation the page starts is blocked
         * and the bundled page stays loaded.
         */
        static class PageClient extends RecoveryClient253 {
            final HomeReference.Session session;
            PageClient(HomeReference.Session session) { this.session = session; }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
            @Override public void onPageFinished(WebView view, String url) { session.ready = true; session.emit(); session.refreshProfile(); session.poll(); }
        }

        /**
         * Closes the session when the WebView leaves its window; attaching needs no action.
         */
        static class DetachCloser implements View.OnAttachStateChangeListener {
            final HomeReference.Session session;
            DetachCloser(HomeReference.Session session) { this.session = session; }
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) { session.close(); }
        }

        static class LocationWatcher implements TextWatcher {
            final HomeReference.Session session;
            LocationWatcher(HomeReference.Session session) { this.session = session; }
            @Override public void beforeTextChanged(CharSequence x, int st, int c, int after) {}
            /**
             * Forwards a new location to the page only when LocationMenu136.changed accepts it and
             * the page is ready; quote makes the text a JavaScript string literal.
             */
            @Override public void onTextChanged(CharSequence x, int st, int b, int c) {
                if (LocationMenu136.changed(session, x.toString()) && session.ready && session.alive()) session.web.evaluateJavascript("HomeApp.setLocation(" + JSONObject.quote(x.toString()) + ")", null);
            }
            @Override public void afterTextChanged(Editable x) {}
        }

        /**
         * Handles one /orders reply: the order view is updated through onOrderResult, then for a
         * successful reply the wait-mode state is sent to the page.
         */
        static final class OrderReceiver implements FirebaseRest.Done {
            /** Last wait-mode alert key per activity, so each wait vibrates only once. */
            static final WeakHashMap<Activity, String> seen = new WeakHashMap<>();
            final HomeReference.Session session;
            final String orderId;
            final Object firebase;
            OrderReceiver(HomeReference.Session session, String orderId, Object firebase) { this.session = session; this.orderId = orderId; this.firebase = firebase; }
            @Override public void call(boolean ok, String raw) {
                session.onOrderResult(orderId, firebase, ok, raw);
                if (!ok) return;
                session.a.runOnUiThread(new Runnable() { public void run() {
                    try {
                        // Ignores replies for an order that is no longer active or for a session
                        // that died.
                        if (!session.alive() || !orderId.equals(HomeReference.string(session.a, "activeId"))) return;
                        JSONObject o = raw == null || raw.equals("null") ? new JSONObject() : new JSONObject(raw);
                        // Wait mode is shown only when the order's customerUid equals the host's
                        // appUid.
                        if (!HomeReference.string(session.a, "appUid").equals(o.optString("customerUid"))) return;
                        JSONObject wait = o.optJSONObject("waitMode121");
                        JSONObject payload = new JSONObject().put("id", orderId).put("status", o.optString("status"))
                                .put("waitMode121", wait == null ? JSONObject.NULL : wait)
                                .put("serverTimeOffset", o.optLong("serverTimeOffset", 0));
                        session.web.evaluateJavascript("window.HomeWait432&&HomeWait432.receive(" + payload.toString() + ");", null);
                        // The key is "" when no wait is active, else order id plus start time, for
                        // example abc:42.
                        String alert = wait == null || !wait.optBoolean("active") ? "" : orderId + ":" + wait.optLong("startedAt");
                        // Vibrates only when the key changes to a non-empty value; an inactive
                        // reply stores "", so a later new wait vibrates again.
                        if (!alert.equals(seen.get(session.a))) {
                            seen.put(session.a, alert);
                            if (!alert.isEmpty()) {
                                Vibrator vibrator = (Vibrator) session.a.getSystemService(Activity.VIBRATOR_SERVICE);
                                if (vibrator != null && vibrator.hasVibrator()) {
                                    // Pattern: no delay, 180 ms on, 100 ms off, 180 ms on; -1
                                    // means no repeat, and the long[] overload serves releases
                                    // before API 26.
                                    if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0,180,100,180}, -1));
                                    else vibrator.vibrate(new long[]{0,180,100,180}, -1);
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }});
            }
        }
    }

    /**
     * Wraps the base home bridge: bookMuslimah660 opens MuslimahCustomer660 on the main thread
     * with originalRide as its callback, and a plain ride first clears that Muslimah state.
     */
    static class Bridge extends MuslimahHomeBase660 {
        final Object own;

        Bridge(HomeReference.Session session) {
            super(session);
            own = session;
        }

        @Override
        @JavascriptInterface
        public void action(String name) {
            if ("bookMuslimah660".equals(name)) {
                new Handler(Looper.getMainLooper())
                        .post(() -> MuslimahCustomer660.open(own, this::originalRide));
                return;
            }
            if ("ride".equals(name)) {
                MuslimahCustomer660.clear(own);
            }
            super.action(name);
        }

        /**
         * Calls the base ride action directly, skipping the override's clear step.
         */
        void originalRide() {
            super.action("ride");
        }
    }
}
