/*
 * Builds a profile screen inside the host activity: a vertical layout holding a zero-sized
 * location TextView and a WebView that loads a bundled HTML page with a JavaScript bridge named
 * HomeNative. Each activity has at most one Session in a weak map, and show closes the previous
 * one before opening a new one. Once the page reports it is ready, through onPageFinished or the
 * bridge's ready call, emit pushes a JSON snapshot of preferences and state into
 * window.ProfileApp.receive. Page actions arrive as strings through the bridge, are posted to the
 * main thread, and are dispatched by prefix or by name. Asynchronous results hop back to the main
 * thread and recheck alive() and the current uid or order id before they change state.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.common.HomeBanner584;
import id.biz.satset.growth.Hub;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class ProfileReference134 {
    /**
     * Weak keys let a destroyed activity's entry be collected; show keeps the map at one session
     * per activity.
     */
    static final WeakHashMap<Activity, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Bridge calls and REST callbacks are posted through this main-looper handler, so WebView and
     * view access happens on the UI thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(Activity activity) {
        // The old session is removed before it is closed, so its close() finds no map entry of its
        // own and cannot evict the new session put below.
        Session old = SESSIONS.remove(activity);
        if (old != null) old.close();
        Session session = new Session(activity);
        SESSIONS.put(activity, session);
        session.open();
    }

    static final class Session {
        final Activity activity;
        WebView web;
        TextView location;
        boolean loading, failed, ready, closed;
        Runnable poll;
        /**
         * Empty strings mean "no value", so equals checks need no null guards; profileUid names
         * the driver whose record is cached in profile.
         */
        String profileUid = "", id = "", accountPhoto = "";
        /**
         * Time in epoch milliseconds of the last driver profile request; zero forces the next
         * order update to fetch.
         */
        long profileAt;
        /**
         * A null order tells the page there is no active order to show.
         */
        JSONObject profile = new JSONObject(), order;

        Session(Activity activity) { this.activity = activity; }

        /**
         * The attach check is false until the layout set by open is attached, and it turns false
         * again once the WebView is detached or destroyed.
         */
        boolean alive() { return !closed && !activity.isDestroyed() && !activity.isFinishing() && web != null && web.isAttachedToWindow(); }
        /**
         * Reuses the activity's private field "sp" through reflection, and falls back to the
         * "satset-home" file when that field is absent or is not SharedPreferences.
         */
        SharedPreferences prefs() { Object p = field(activity, "sp"); return p instanceof SharedPreferences ? (SharedPreferences) p : activity.getSharedPreferences("satset-home", 0); }

        void open() {
            android.widget.LinearLayout r = new android.widget.LinearLayout(activity);
            r.setOrientation(android.widget.LinearLayout.VERTICAL); r.setBackgroundColor(0xFFFFFFFF);
            location = new TextView(activity); location.setText(prefs().getString("homeLocationAddress", "Pilih lokasi kamu"));
            // The location view has zero width and height, so it never shows, but text set on it
            // still reaches LocationWatcher and from there the page.
            r.addView(location, new android.widget.LinearLayout.LayoutParams(0, 0));
            web = new RecoveryWebView253(activity); web.setBackgroundColor(0xFFFAFBFC);
            web.getSettings().setJavaScriptEnabled(true); web.getSettings().setTextZoom(100); web.getSettings().setDomStorageEnabled(false);
            web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false); web.getSettings().setAllowUniversalAccessFromFileURLs(false); web.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // The bridge is registered before loadUrl, so the page's script can call HomeNative
            // from its first run.
            web.addJavascriptInterface(new Bridge(this), "HomeNative"); Hub.attach(web); Support139.install(activity, web);
            web.setWebViewClient(new PageClient(this));
            // Width -1 is MATCH_PARENT, and weight 1 lets the WebView take all remaining height.
            r.addView(web, new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));
            // When the WebView leaves the window, for example because another content view
            // replaces it, the session closes itself.
            web.addOnAttachStateChangeListener(new DetachCloser(this));
            location.addTextChangedListener(new LocationWatcher(this));
            // A value of 16 is View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, which draws dark icons on
            // the white navigation bar.
            activity.setContentView(r); activity.getWindow().setStatusBarColor(0xFF031B34); activity.getWindow().setNavigationBarColor(0xFFFFFFFF); activity.getWindow().getDecorView().setSystemUiVisibility(16);
            web.loadUrl("file:///android_asset/profile134/index.html");
        }

        /**
         * The closed flag makes repeated calls harmless. The map entry is removed only if it still
         * points to this session. The interface is removed before destroy so the page cannot reach
         * the bridge afterwards.
         */
        void close() { if (closed) return; closed = true; if (poll != null) MAIN.removeCallbacks(poll); if (SESSIONS.get(activity) == this) SESSIONS.remove(activity); if (web != null) { web.removeJavascriptInterface("HomeNative"); web.stopLoading(); web.destroy(); } }

        // Applies the customer record to the account photo if it still belongs to the signed-in user.
        void accountPhotoLoaded(String uid, boolean ok, String body) {
            MAIN.post(() -> {
                // A response is dropped if the signed-in uid changed while it was in flight; a
                // body of "null" means the node holds no record. An empty photo leaves
                // accountPhoto unchanged.
                if (alive() && uid.equals(string(activity, "appUid")) && ok && body != null && !body.equals("null")) {
                    try { String photo = MartModel.image(MartModel.text(new JSONObject(body), "profilePhotoUrl", "profilePhoto", "photoUrl", "photo")); if (!photo.isEmpty()) { accountPhoto = photo; emit(); } } catch (Exception ignored) {}
                }
            });
        }

        // Rebuilds the active order summary and refreshes the driver profile at most every 30 seconds.
        void orderLoaded(String orderId, Object rest, boolean ok, String body) {
            MAIN.post(() -> {
                // Responses for an order that is no longer the activity's activeId are dropped.
                if (!alive() || !orderId.equals(string(activity, "activeId"))) return;
                // A failed request keeps the order already shown, while a "null" body below clears
                // it.
                if (!ok) return;
                try {
                    if (body == null || body.equals("null")) { order = null; emit(); return; }
                    JSONObject data = new JSONObject(body);
                    String uid = string(activity, "appUid");
                    String customerUid = data.optString("customerUid");
                    // An order owned by another customer is hidden; if either uid is empty, the
                    // check is skipped.
                    if (!customerUid.isEmpty() && !uid.isEmpty() && !uid.equals(customerUid)) { order = null; emit(); return; }
                    int stage = MartTrackingModel.stage(data);
                    // A negative stage or stage 5 clears the summary.
                    if (stage < 0 || stage == 5) { order = null; emit(); return; }
                    String driverUid = data.optString("driverUid");
                    // When the driver changes, the cached profile is reset and profileAt is set to
                    // zero, so the fetch below runs at once for the new driver.
                    if (!driverUid.equals(profileUid)) { profile = new JSONObject(); profileUid = driverUid; profileAt = 0L; }
                    JSONObject driver = MartTrackingModel.driver(data, profile, new JSONObject(), System.currentTimeMillis());
                    // deliveryEtaMinutes is preferred over etaMinutes, and at stage 2
                    // pickupEtaMinutes replaces both. For example, stage 2 with delivery 12 and
                    // pickup 4 sends 4.
                    Object eta = data.has("deliveryEtaMinutes") ? data.opt("deliveryEtaMinutes") : data.opt("etaMinutes");
                    if (stage == 2 && data.has("pickupEtaMinutes")) eta = data.opt("pickupEtaMinutes");
                    // A missing ETA is stored as JSONObject.NULL, so the page always receives the
                    // key.
                    order = new JSONObject().put("id", orderId).put("stage", stage).put("driver", driver).put("etaMinutes", eta == null ? JSONObject.NULL : eta);
                    emit();
                    // profileAt is set before the request, which throttles fetches. Updates at t,
                    // t+10s and t+35s fetch at t and t+35s only, because the first update sees
                    // profileAt as zero.
                    if (MartModel.validId(driverUid) && System.currentTimeMillis() - profileAt > 30000L) {
                        profileAt = System.currentTimeMillis();
                        ((FirebaseRest) rest).get("/drivers/" + driverUid, (found, profileBody) -> MAIN.post(() -> {
                            // The driver and the active order must both still match when the
                            // profile arrives, or the response is ignored.
                            if (alive() && driverUid.equals(profileUid) && orderId.equals(string(activity, "activeId")) && found && profileBody != null) {
                                try {
                                    if (!profileBody.equals("null")) {
                                        profile = new JSONObject(profileBody);
                                        // The driver entry is rebuilt from the order snapshot
                                        // captured by this callback, merged with the fresh
                                        // profile.
                                        if (order != null) { order.put("driver", MartTrackingModel.driver(data, profile, new JSONObject(), System.currentTimeMillis())); emit(); }
                                    }
                                } catch (Exception ignored) {}
                            }
                        }));
                    }
                } catch (Exception ignored) {}
            });
        }

        void chooseLocation() {
            String[] options = {"Gunakan lokasi saya", "Alamat rumah", "Alamat kantor", "Masukkan lokasi"};
            new AlertDialog.Builder(activity).setTitle("Ubah lokasi").setItems(options, (dialog, which) -> {
                if (which == 0) {
                    // Option 0 calls HomeLocation.refresh(activity, location) through reflection,
                    // and any failure, including a missing class or method, shows the GPS toast.
                    try { Class.forName("id.biz.satset.delivery.HomeLocation", true, activity.getClassLoader()).getMethod("refresh", activity.getClass(), TextView.class).invoke(null, activity, location); }
                    catch (Exception e) { Toast.makeText(activity, "Lokasi belum tersedia. Aktifkan GPS.", Toast.LENGTH_SHORT).show(); }
                } else if (which != 1 && which != 2) {
                    EditText input = new EditText(activity); input.setHint("Kota atau alamat lokasi"); input.setSingleLine(true);
                    new AlertDialog.Builder(activity).setTitle("Lokasi kamu").setView(input).setPositiveButton("Simpan", (d, i) -> { String typed = input.getText().toString().trim(); if (!typed.isEmpty()) location.setText(typed); }).setNegativeButton("Batal", null).show();
                } else {
                    // Option 1 reads addressHome and option 2 reads addressWork. Setting the text
                    // passes it to the page through LocationWatcher.
                    String address = prefs().getString(which == 1 ? "addressHome" : "addressWork", "");
                    if (address.trim().isEmpty()) { Toast.makeText(activity, "Alamat belum diisi. Lengkapi pada Akun.", Toast.LENGTH_SHORT).show(); return; }
                    location.setText(address);
                }
            }).show();
        }

        /**
         * Index 0 maps to "food" and every other index to "kirim"; both end up in legacy through
         * action's fallback.
         */
        void serviceChosen(DialogInterface dialog, int which) { action(which == 0 ? "food" : "kirim"); }

        void emit() {
            // Does nothing until the page is ready and the session is alive. "saving" mirrors
            // loading, and "local" parses the stored per-user JSON with "{}" as default. Any
            // exception, such as a host that is not MainActivity or malformed local data, drops
            // this snapshot silently.
            if (!ready || !alive()) return; try { JSONObject d = new JSONObject(); SharedPreferences p = prefs(); d.put("name", p.getString("name", "")); d.put("phone", p.getString("phone", "")); d.put("profilePhoto", p.getString("profilePhoto", "")); d.put("email", CustomerGoogleSession88.session(activity).getString("email", "")); d.put("signed", CustomerGoogleSession88.signed(activity)); d.put("uid", ((MainActivity) activity).appUid); d.put("local", new JSONObject(localPrefs().getString("data", "{}"))); d.put("emergencyPhone", activity.getSharedPreferences("customer_emergency", 0).getString("phone", "")); d.put("saving", loading); d.put("locationAllowed", activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED); web.evaluateJavascript("window.ProfileApp.receive(" + d.toString() + ");", null);
            } catch (Exception ignored) {}
        }
        /**
         * JSONObject.quote turns the key into a JavaScript string literal; callers check alive()
         * first.
         */
        void feedback(String k) { web.evaluateJavascript("window.ProfileApp.feedback(" + JSONObject.quote(k) + ");", null); }
        /**
         * The file name includes appUid, so each account keeps separate local profile data.
         */
        SharedPreferences localPrefs() { return activity.getSharedPreferences("customer_profile134_" + ((MainActivity) activity).appUid, Activity.MODE_PRIVATE); }

        void action(String name) {
            // wallet175 is handled before the alive and null checks, so it opens even after the
            // session has closed.
            if ("wallet175".equals(name)) { WalletNav175.open(activity); return; }
            if (!alive() || name == null) return;
            // ProfileStats385 gets the first chance and consumes "history" and "profileStats385".
            if (ProfileStats385.handle(activity, web, name)) return;
            try {
                if (name.startsWith("geo137:")) {
                    // The prefix "geo137:" has 7 characters, so "geo137:Bandung" gives the source
                    // "Bandung", which is resolved on a new background thread.
                    final String source = name.substring(7);
                    new Thread(new AddressGeo137(this, source)).start(); return;
                }
                if (name.startsWith("save:")) { save(name.substring(5)); return; }
                if (name.startsWith("local:")) { saveLocal(name.substring(6)); return; }
                if (name.startsWith("copy:")) { String account = name.substring(5); ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("SatSet", account)); feedback("copied"); return; }
                // If the activity is not MainActivity, the cast throws and the page receives
                // actionError.
                MainActivity a = (MainActivity) activity;
                if ("photo".equals(name)) CustomerProfilePhoto.open(a, null);
                else if ("account".equals(name)) CustomerGoogleSession88.openSession(a, null);
                else if ("settings".equals(name)) a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:id.biz.satset.delivery")));
                else if ("emergency".equals(name)) ProfileExtras.openEmergency(a, null);
                else if ("home".equals(name)) HomeBanner584.home(a);
                else if (!"profile".equals(name)) legacy(a, name);
            } catch (Exception ignored) { feedback("actionError"); }
        }

        void refreshProfile() { }
        void runPoll() { poll(); }
        void save(String text) {
            // The loading flag blocks a second submit while a patch is pending. The name must be 2
            // to 80 characters after trimming, and the phone must have an optional '+' and 9 to 15
            // digits: "+6281234567890" passes, "0812-345" fails. loading is set and emitted before
            // the patch so the page shows saving, and Save reports the result.
            if (loading) return; try { JSONObject in = new JSONObject(text); String name = in.getString("name").trim(); int length = name.length(); if (length >= 2 && length <= 80) { String phone = in.getString("phone").trim(); if (phone.matches("\\+?[0-9]{9,15}")) { JSONObject patch = new JSONObject(); patch.put("name", name); patch.put("phone", phone); patch.put("updatedAt", System.currentTimeMillis()); Save done = new Save(this, name, phone); MainActivity a = (MainActivity) activity; String path = "/customers/" + a.appUid; FirebaseRest fb = a.fb; loading = true; emit(); fb.patch(path, patch, done); return; } } } catch (Exception ignored) { loading = false; emit(); }
            // Reached on any validation failure or exception, since a started patch returns above.
            feedback("saveError");
        }
        void saveLocal(String text) {
            // Input is capped at 8192 characters, and a non-empty emergency phone must match the
            // same pattern as save. commit is used so success is known at once. Because of the &&
            // order, the emergency commit runs only if the first commit succeeded, and both must
            // succeed before localSaved is sent.
            try { if (text.length() > 8192) throw new IllegalArgumentException(); JSONObject x = new JSONObject(text); String emergency = x.optString("emergencyPhone", ""); if (!emergency.isEmpty() && !emergency.matches("\\+?[0-9]{9,15}")) throw new IllegalArgumentException(); SharedPreferences.Editor e = localPrefs().edit(); e.putString("data", text); boolean a = e.commit(); SharedPreferences.Editor emergencyEditor = activity.getSharedPreferences("customer_emergency", Activity.MODE_PRIVATE).edit(); emergencyEditor.putString("phone", emergency); if (a && emergencyEditor.commit()) { emit(); feedback("localSaved"); return; } } catch (Exception ignored) {}
            feedback("localError");
        }
        void poll() { }

        static class PageClient extends RecoveryClient253 {
            final ProfileReference134.Session session;

            PageClient(ProfileReference134.Session session) {
                this.session = session;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                // Returning true for every URL keeps the WebView on the bundled page, so links
                // never navigate away.
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String u) {
                // Marks the page ready so the emit below and later emits are not skipped.
                session.ready = true;
                session.emit();
                session.refreshProfile();
                session.poll();
            }
        }

        static class DetachCloser implements View.OnAttachStateChangeListener {
            final ProfileReference134.Session session;

            DetachCloser(ProfileReference134.Session session) {
                this.session = session;
            }

            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                session.close();
            }
        }

        static class LocationWatcher implements TextWatcher {
            final ProfileReference134.Session session;

            LocationWatcher(ProfileReference134.Session session) {
                this.session = session;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Location changes before the page is ready are not queued; the page receives only
                // later changes.
                if (session.ready && session.alive()) {
                    session.web.evaluateJavascript("HomeApp.setLocation(" + JSONObject.quote(s.toString()) + ")", null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }
    }

    /**
     * Builds StoryboardCustomer$Bridge through reflection with this activity and a null WebView,
     * then calls open(key); any failure shows a toast instead.
     */
    static void legacy(Activity a, String key) { try { Class<?> b = Class.forName("id.biz.satset.delivery.StoryboardCustomer$Bridge", true, a.getClassLoader()); Constructor<?> c = b.getDeclaredConstructor(Activity.class, WebView.class); c.setAccessible(true); Method m = b.getMethod("open", String.class); m.invoke(c.newInstance(a, null), key); } catch (Exception e) { Toast.makeText(a, "Halaman belum dapat dibuka. Coba lagi.", Toast.LENGTH_SHORT).show(); } }
    /**
     * getDeclaredMethod searches only the activity's own runtime class, so inherited methods are
     * not found and end in the toast.
     */
    static void invoke(Activity a, String name) { try { Method m = a.getClass().getDeclaredMethod(name); m.setAccessible(true); m.invoke(a); } catch (Exception e) { Toast.makeText(a, "Fitur belum dapat dibuka. Coba lagi.", Toast.LENGTH_SHORT).show(); } }
    /**
     * Like invoke, this looks only at fields declared on the runtime class, and it returns null on
     * any failure.
     */
    static Object field(Activity a, String name) { try { Field f = a.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(a); } catch (Exception e) { return null; } }
    static String string(Activity a, String name) { Object v = field(a, name); return v == null ? "" : v.toString(); }
    /**
     * True only while this activity has a session that is still alive.
     */
    public static boolean active(Activity a) { Session s = SESSIONS.get(a); return s != null && s.alive(); }

    /**
     * JavascriptInterface methods are called on a WebView background thread, so each posts its
     * work to MAIN before it touches the session.
     */
    public static final class Bridge { private final Session session; Bridge(Session session) { this.session = session; } @JavascriptInterface public void ready() { MAIN.post(() -> { session.ready = true; session.emit(); }); } @JavascriptInterface public void action(String name) { MAIN.post(() -> session.action(name)); } }

    static final class Save implements FirebaseRest.Done, Runnable {
        final ProfileReference134.Session session; String name, phone; boolean ok;
        Save(ProfileReference134.Session session, String name, String phone) { this.session = session; this.name = name; this.phone = phone; }
        /**
         * The REST callback may arrive off the UI thread, so it stores ok and runs this object on
         * the UI thread.
         */
        @Override public void call(boolean ok, String body) { this.ok = ok; session.activity.runOnUiThread(this); }
        @Override public void run() {
            // loading is cleared even if the session has died, so a late result never leaves it
            // set.
            session.loading = false; String result = ok ? "profileSaved" : "saveError";
            // The saved name and phone reach local preferences only after the server accepted the
            // patch.
            if (ok) { SharedPreferences.Editor e = session.prefs().edit(); e.putString("name", name); e.putString("phone", phone); e.apply(); }
            if (session.alive()) { session.emit(); session.feedback(result); }
        }
    }
}
