/*
 * Runs the Ojek and Paket pages in a full-screen dialog holding a WebView, with one Session per
 * Activity kept in SESSIONS. The page sends named actions through RideBridge into Session.action,
 * and the Session answers through emit, which calls Ride.receive(type, payload) in the page. show
 * and showKirim open an empty booking. tracking loads the active order, and openOrder either opens
 * a tracking session or hands other services to the legacy tracker. Booking runs quote then place,
 * where place reaches MainActivity's private createOrder by reflection. Tracking polls the order
 * every 4 seconds until stage 5, and also reads the driver's profile and location.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.control.CustomerPromo;
import id.biz.satset.growth.Hub;
import id.biz.satset.maps.VectorMaps;
import id.biz.satset.pricing.Search188;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Native full-screen controller for the modern Ojek page. JavaScript emits
 * actions; Java performs every mutation and obtains position only from
 * device GPS.
 */
public final class RideUI {
    /**
     * Main-looper handler shared by all sessions. Network callbacks are posted through it so
     * Session state changes on the UI thread, and the poll runnable is scheduled on it so the
     * dismiss listener can remove it.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps at most one Session per Activity, with weak keys. Each opener closes the previous
     * entry before putting the new one.
     */
    static final WeakHashMap<Activity, Session> SESSIONS = new WeakHashMap<>();

    /**
     * getDeclaredMethod searches only the runtime class itself, not its superclasses, and types
     * must match exactly, e.g. int.class rather than Integer.class. Lookup failures and exceptions
     * thrown by the target propagate to the caller.
     */
    static void call(Activity owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(owner, args);
    }

    /**
     * Same lookup rule as call, for fields: the field must be declared on the Activity's runtime
     * class.
     */
    static void set(Activity owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * close(false) tears down the old dialog without reopening home, so only the new booking
     * session stays visible.
     */
    public static void show(Activity activity) {
        Session previous = SESSIONS.get(activity);
        if (previous != null) previous.close(false);
        Session session = new Session((MainActivity) activity);
        SESSIONS.put(activity, session);
        session.open(null);
    }

    /**
     * kirim is set before open, so the initial state, service() ("Paket") and the window setup all
     * use parcel mode.
     */
    public static void showKirim(Activity activity) {
        Session previous = SESSIONS.get(activity);
        if (previous != null) previous.close(false);
        Session session = new Session((MainActivity) activity);
        session.kirim = true;
        SESSIONS.put(activity, session);
        session.open(null);
    }

    /**
     * The response may arrive after the activity is gone or after the active order has changed.
     * Either case drops it silently, and id must not be null.
     */
    static void openOrder(Activity activity, String id, boolean firebaseOk, String body) {
        if (activity.isDestroyed() || !id.equals(HomeReference.string(activity, "activeId"))) return;
        try {
            // A failed read, a missing body or the text null all jump to the catch, which returns
            // home with a toast.
            if (!firebaseOk || body == null || body.equals("null")) throw new Exception();
            JSONObject order = new JSONObject(body);
            // Matching is done in lowercase with Locale.ROOT. For example, "Kirim Paket" opens a
            // ride session with kirim true, while "Mart" matches none of the words and goes to
            // trackingLegacy plus StoryboardCustomer.restyle.
            String service = order.optString("service").toLowerCase(Locale.ROOT);
            if (!service.equals("ojek") && !service.contains("ride") && !service.contains("bike") && !service.contains("paket") && !service.contains("kirim") && !service.contains("kurir")) {
                RideUI.call(activity, "trackingLegacy", new Class<?>[0]);
                Class.forName("id.biz.satset.delivery.StoryboardCustomer").getMethod("restyle", Activity.class).invoke(null, activity);
                return;
            }
            // The id is stamped into the order because poll, ensurePins and the action handlers
            // read it from there.
            order.put("id", id);
            Session previous = SESSIONS.get(activity);
            if (previous != null) previous.close(false);
            Session session = new Session((MainActivity) activity);
            SESSIONS.put(activity, session);
            // kirim must be set before open, which copies it into the order.
            session.kirim = service.contains("paket") || service.contains("kirim") || service.contains("kurir");
            session.open(order);
        } catch (Exception ignored) {
            // Never render an empty tracker: return the customer to the home
            // page when the order cannot be loaded.
            closeCheckout(activity);
            // Reflection failures on the legacy branch and JSON parse errors also land here, so
            // they show this same toast.
            Toast.makeText(activity, "Status pesanan belum dapat dimuat. Periksa pesanan aktif sebelum memesan kembali.", Toast.LENGTH_LONG).show();
            HomeReference.show(activity);
        }
    }

    /**
     * Goes home when there is no valid active id, or when the "fb" field is not a FirebaseRest
     * (instanceof is false for null as well). Otherwise the read's callback is posted to the main
     * thread because openOrder builds UI.
     */
    public static void tracking(Activity activity) {
        String id = HomeReference.string(activity, "activeId");
        Object firebase = HomeReference.field(activity, "fb");
        if (!MartModel.validId(id) || !(firebase instanceof FirebaseRest)) {
            HomeReference.show(activity);
            return;
        }
        ((FirebaseRest) firebase).get("/orders/" + id, (ok, body) -> mainHandler.post(() -> openOrder(activity, id, ok, body)));
    }

    // Closes the open session of this activity, if any.
    static void closeCheckout(Activity activity) {
        // Exceptions are swallowed so that error paths such as openOrder's catch can call this
        // without failing again.
        try {
            Session session = SESSIONS.get(activity);
            if (session != null) session.close(false);
        } catch (Exception ignored) {
        }
    }

    // Opens tracking for an already loaded order payload without reading it again.
    public static void resumeTracking(Activity activity, String orderId, JSONObject order) {
        // The payload is turned back into text so it takes the same service routing, id stamping
        // and stale check as a fetched order. order must not be null, because toString runs before
        // openOrder's try block.
        openOrder(activity, orderId, true, order.toString());
    }

    /**
     * State of one dialog. from, to, notes, discount, voucher and busy serve booking; order, uid,
     * profile and live serve tracking. closed is set only by the dismiss listener.
     */
    static final class Session {
        /**
         * Both fields hold the same MainActivity.
         */
        final MainActivity activity, a;
        WebView web;
        /**
         * The last driver profile and driver location read for uid. Both are replaced with empty
         * objects when the order's driver changes.
         */
        JSONObject profile = new JSONObject(), live = new JSONObject();
        /**
         * Start as empty strings so trim and equality calls never meet null.
         */
        String from = "", to = "", notes = "", uid = "", voucher = "";
        int discount;
        JSONObject order, parcel = new JSONObject();
        boolean busy, tracking, kirim, badgeLoading, ratingLoading, closed;
        String ratingUid;
        long ratingNext;
        /**
         * The most recently scheduled poll, kept so the dismiss listener can remove it.
         */
        Runnable poll;
        /**
         * Allows only one geocoding thread at a time; it is cleared on the main thread whether
         * geocoding succeeds or fails.
         */
        boolean pinsLoading;
        Dialog dialog;
        // Quote calculation has no user-visible secondary controls in this
        // layout, but the route-quote guard still needs receivers. They stay
        // detached and invisible.
        TextView quoteText;
        Button compute;
        EditText gps;
        /**
         * Incremented by each quote. A waiting quote runnable whose ticket no longer matches
         * stops, so only the latest quote emits.
         */
        long quoteTicket;

        Session(MainActivity activity) { this.activity = a = activity; }
        /**
         * Every asynchronous callback checks this before touching the WebView; it turns false once
         * the dialog is dismissed or the activity is finishing or destroyed.
         */
        boolean alive() { return !closed && !activity.isFinishing() && !activity.isDestroyed(); }
        /**
         * Service label passed to pricing, RouteQuoteGuard and createOrder.
         */
        String service() { return kirim ? "Paket" : "Ojek"; }

        void open(JSONObject current) {
            // A failed put is ignored, and the order opens without the mark.
            try { if (current != null) current.put("kirim", kirim); } catch (Exception ignored) {}
            order = current;
            // Decides whether each page load starts polling or sends the booking state.
            tracking = current != null;
            dialog = new RideSessionDialog(this, activity, android.R.style.Theme_Material_Light_NoActionBar);
            LinearLayout shell = new LinearLayout(activity);
            shell.setOrientation(LinearLayout.VERTICAL);
            quoteText = new TextView(activity);
            compute = new Button(activity);
            gps = new EditText(activity);
            // Zero-size params keep these views in the hierarchy while taking no space, so
            // RouteQuoteGuard and locate can write to them unseen.
            shell.addView(quoteText, new LinearLayout.LayoutParams(0, 0));
            shell.addView(compute, new LinearLayout.LayoutParams(0, 0));
            shell.addView(gps, new LinearLayout.LayoutParams(0, 0));
            // Fires on any change to gps, including text written by locate.
            gps.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable value) {
                    pickAddress("from", value.toString());
                    // discount is saved here and written back after the tariff call, so the
                    // applied coupon amount is unchanged when the watcher finishes.
                    int parsedDiscount = discount;
                    // gps is filled by the "gps" action's locate call; the new text becomes the
                    // pickup and is sent to the page.
                    quoteText.setText(Pricing.tariff(from, to, service(), "").optString("summary"));
                    discount = parsedDiscount;
                }
            });
            web = new RecoveryWebView253(activity);
            web.setBackgroundColor(Color.WHITE);
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            // Fixed 100% text scale so system font size preferences cannot
            // shrink or enlarge the page.
            web.getSettings().setTextZoom(100);
            // File, content and mixed-content access are all refused for this page.
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowContentAccess(false);
            web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Removed again in the dismiss listener before the WebView is destroyed.
            web.addJavascriptInterface(new RideBridge(this), "RideNative");
            Nearby278.attach(activity, web);
            Hub.attach(web);
            Support139.install(activity, web);
            // Runs after every page load. Tracking sessions start polling, and booking sessions
            // receive the initial state, because Ride.receive exists only once the page has
            // loaded.
            web.setWebViewClient(new Safe264WebViewClient() {
                @Override public void onPageFinished(WebView target, String url) {
                    if (closed || MartModel.dead(activity, web, dialog)) return;
                    if (tracking) poll(); else emit("state", initialState());
                }
            });
            // Zero height with weight 1 lets the WebView fill all the height left over.
            shell.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
            dialog.setContentView(shell);
            // The single teardown path. closed is set first so callbacks still in flight see
            // alive() as false. The SESSIONS entry is removed only if it still points to this
            // session, which leaves a newer session's entry in place.
            dialog.setOnDismissListener(value -> {
                closed = true;
                if (poll != null) mainHandler.removeCallbacks(poll);
                if (SESSIONS.get(activity) == this) SESSIONS.remove(activity);
                web.removeJavascriptInterface("RideNative");
                web.stopLoading();
                web.destroy();
            });
            dialog.show();
            Window window = dialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // White status and navigation bars with dark icons, so the page
            // reads as one continuous white canvas.
            window.setStatusBarColor(Color.WHITE);
            window.setNavigationBarColor(Color.WHITE);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            // configure runs only for Ojek, while apply runs for both modes.
            if (!kirim) RideWindow239.configure(web);
            RideWindow239.apply(dialog.getWindow(), kirim);
            RideChrome391.attach(web, activity, dialog, kirim);
            // The page loads last, after the bridge, helpers and client are attached, so its first
            // script finds them.
            VectorMaps.page(web, "ride/index.html");
        }

        /**
         * Builds the booking page's first state: kirim, the stored homeLocationAddress (or "Lokasi
         * kamu"), then the additions from AddressStore138 and Features150. A failed put is ignored
         * and the enrichers still run.
         */
        JSONObject initialState() {
            JSONObject state = new JSONObject();
            try {
                state.put("kirim", kirim);
                state.put("location", activity.sp.getString("homeLocationAddress", "Lokasi kamu"));
            } catch (Exception ignored) {}
            AddressStore138.enrich(activity, state);
            Features150.rideDraft(this, state);
            return state;
        }

        /**
         * Repeated calls do nothing because the dismiss listener sets closed. Only the page's
         * close action passes true to return home.
         */
        void close(boolean reopenHome) {
            if (closed) return;
            dialog.dismiss();
            if (reopenHome) HomeReference.show(activity);
        }

        /**
         * String values are JSON-quoted and others are written with String.valueOf. For example,
         * emit("busy", false) runs Ride.receive("busy",false), and a JSONObject is sent as its
         * JSON text. PromoChoice240 sees the value even when the session is no longer alive.
         */
        void emit(String type, Object value) {
            // PromoChoice240 may rewrite the payload before it is serialized
            // for the page.
            value = PromoChoice240.outgoing(this, type, value);
            if (!alive()) return;
            String literal;
            if (value instanceof String) literal = JSONObject.quote((String) value);
            else literal = String.valueOf(value);
            web.evaluateJavascript("Ride.receive(" + JSONObject.quote(type) + "," + literal + ")", null);
        }

        /**
         * Stores the route from the page, clears any coupon, and starts a route check. A delayed
         * runnable then emits the tariff once compute is enabled again.
         */
        void quote(JSONObject data) {
            from = data.optString("from").trim();
            to = data.optString("to").trim();
            notes = data.optString("notes");
            // A route change removes any coupon calculated for the previous
            // destination before the shared quote path recalculates.
            discount = 0;
            voucher = "";
            // A new quote reopens placing, except once an order is active: then a second order
            // could be placed.
            if (activity.activeId.isEmpty()) busy = false;
            // Local copy for the runnable; a later quote raises quoteTicket and retires this one.
            final long ticket = ++quoteTicket;
            // Writes its result into the hidden quoteText and compute views.
            RouteQuoteGuard.calculate(activity, from, to, service(), quoteText, compute);
            Runnable awaitRoute = new Runnable() { @Override public void run() {
                // Stops when the dialog has closed or a newer quote has started.
                if (!alive() || ticket != quoteTicket) return;
                // RouteQuoteGuard keeps compute disabled while it routes; the tariff waits for it.
                if (!compute.isEnabled()) { mainHandler.postDelayed(this, 100); return; }
                JSONObject result = Pricing.tariff(from, to, service(), voucher);
                try {
                    // discount was zeroed above, so it is positive here when something set it
                    // during the wait, such as the voucher callback. For example, fare 15000 with
                    // discount 5000 gives 10000 and "Tarif " plus rupiah(10000), while a discount
                    // of 20000 gives 0.
                    if (discount > 0) {
                        int finalFare = Math.max(0, result.optInt("fare") - discount);
                        result.put("fare", finalFare).put("summary", "Tarif " + activity.rupiah(finalFare));
                    }
                } catch (Exception ignored) {}
                emit("quote", result);
                // Lets the page leave its busy state once the quote has been delivered.
                emit("busy", false);
            }};
            // Checks every 100 ms until RouteQuoteGuard.calculate re-enables compute, which it
            // does once the route has arrived or failed; only then does the page get the tariff.
            mainHandler.postDelayed(awaitRoute, 100);
        }

        void place(JSONObject data) {
            // busy blocks double submission, and a tracking session, whose order is placed, never
            // places another.
            if (busy || tracking) return;
            // PromoChoice240 may hold the order back before it is placed.
            if (!PromoChoice240.beforePlace(this)) return;
            // Refuses an order whose route or service no longer matches what was quoted, and asks
            // the page to recompute.
            if (!RouteQuoteGuard.ready(this.activity, service(), from, to)) { emit("error", "Alamat berubah. Hitung ulang tarif perjalanan."); return; }
            // Falls back to an empty object when the payload has no parcel.
            parcel = data.optJSONObject("parcel") == null ? new JSONObject() : data.optJSONObject("parcel");
            // Paket needs a trimmed receiver of at least 2 characters and at least 9 digits in the
            // phone. For example, "0812-345-678" leaves 10 digits and passes, while "0812 34"
            // leaves 6 and fails.
            if (kirim && (parcel.optString("receiver").trim().length() < 2 || parcel.optString("phone").replaceAll("[^0-9]", "").length() < 9)) {
                emit("error", "Lengkapi nama dan nomor penerima.");
                return;
            }
            data.optString("payment", "Tunai");
            // Checkout always settles as Tunai here.
            String payment = "Tunai";
            if (!"Tunai".equals(payment) && !"QRIS Manual".equals(payment)) return;
            // Set before the reflective call. It is cleared again only on failure here, or by a
            // later quote when no order is active.
            busy = true;
            try {
                // MainActivity's private createOrder path is reached through reflection.
                set(activity, "selectedMerchantUid", "");
                set(activity, "selectedMerchantName", "");
                set(activity, "selectedService", service());
                // The arguments follow the Class array: eight Strings, an int, then a String. For
                // Paket, the parcel JSON is appended to notes and the receiver and phone come from
                // the parcel. For Ojek, RideChrome391.passenger falls back to the stored name and
                // phone.
                RideUI.call(activity, "createOrder", new Class<?>[]{
                        String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, int.class, String.class
                }, service(), "", from, to, kirim ? notes + "\nDetail paket: " + parcel.toString() : notes,
                        kirim ? parcel.optString("receiver") : RideChrome391.passenger(parcel, "receiver", activity.sp.getString("name", "")),
                        kirim ? parcel.optString("phone") : RideChrome391.passenger(parcel, "phone", activity.sp.getString("phone", "")),
                        "Tunai",
                        discount, voucher);
                // Check on the submission again after 12 seconds.
                mainHandler.postDelayed(() -> ReliableOrderSubmit.waiting(activity), 12_000);
            } catch (Exception ignored) {
                // A missing method or an exception thrown inside createOrder lands here and
                // re-enables placing.
                busy = false;
                emit("error", "Pesanan belum terkirim. Coba lagi.");
            }
        }

        /**
         * Fetches the order, republishes it and refreshes the driver's data, then schedules itself
         * again 4 seconds later until the order reaches stage 5.
         */
        void poll() {
            // Both helpers are polled on every call, even when the session has no order.
            DriverRating114.poll(this);
            ChatBadge113.poll(this);
            if (!alive() || order == null) return;
            String id = order.optString("id");
            if (!MartModel.validId(id)) return;
            activity.fb.get("/orders/" + id, (ok, body) -> mainHandler.post(() -> {
                if (!alive()) return;
                try {
                    if (ok && body != null && !body.equals("null")) {
                        JSONObject updated = new JSONObject(body);
                        // Only the order's own customer may track it.
                        if (!activity.appUid.equals(updated.optString("customerUid"))) throw new Exception();
                        // The fetched body does not bring the id with it, so it is stamped back in
                        // before publishing.
                        updated.put("id", id);
                        order = updated;
                        publish();
                        String nextUid = updated.optString("driverUid");
                        if (MartModel.validId(nextUid)) {
                            // A new driver clears the previous driver's profile and location so
                            // they are never shown for the new one.
                            if (!nextUid.equals(uid)) { uid = nextUid; profile = new JSONObject(); live = new JSONObject(); }
                            // Both callbacks compare this captured uid with the current uid and
                            // drop responses meant for an earlier driver.
                            final String driverUid = uid;
                            activity.fb.get("/drivers/" + driverUid, (profileOk, profileBody) -> mainHandler.post(() -> {
                                if (!alive() || !profileOk || !driverUid.equals(uid)) return;
                                try { profile = new JSONObject(profileBody); publish(); } catch (Exception ignoredProfile) {}
                            }));
                            activity.fb.get("/orders/" + order.optString("id") + "/driverLocation288", (locationOk, locationBody) -> mainHandler.post(() -> {
                                if (!alive() || !locationOk || !driverUid.equals(uid)) return;
                                try { live = new JSONObject(locationBody); publish(); } catch (Exception ignoredLocation) {}
                            }));
                        }
                    } else {
                        // A failed read is reported to the page, and polling still continues
                        // below.
                        emit("error", "Status belum termuat. Mencoba kembali…");
                    }
                } catch (Exception keep) {}
                // Runs after the try, so it also reschedules after a parse failure or a customer
                // mismatch. Polling ends only when the stage is 5, and poll keeps the newest
                // runnable so dismiss can cancel it.
                if (MartTrackingModel.stage(order) != 5) {
                    poll = () -> poll();
                    mainHandler.postDelayed(poll, 4_000);
                }
            }));
        }


        // Geocodes missing pickup and drop-off coordinates off the main thread.
        void ensurePins() {
            // Geocodes the order's from and to addresses when MartMapModel.points lacks a store or
            // destination point. It writes the coordinates into the order, stores them on the
            // server for the customer's own order, and republishes.
            if (pinsLoading || order == null) return;
            JSONObject existing;
            try {
                existing = MartMapModel.points(order, new JSONObject(), live);
                if (!existing.isNull("store") && !existing.isNull("destination")) return;
            } catch (Exception ignored) {}
            pinsLoading = true;
            // Copied before the thread starts, because poll may replace order in the meantime.
            final String id = order.optString("id");
            final String origin = order.optString("from");
            final String destination = order.optString("to");
            new Thread(() -> {
                try {
                    // Any exception here, including from a missing result array, goes to
                    // geocodeFailure.
                    double[] pickup = activity.geo(origin);
                    double[] dropoff = activity.geo(destination);
                    JSONObject coordinates = new JSONObject()
                            .put("pickupLat", pickup[0]).put("pickupLon", pickup[1])
                            .put("dropoffLat", dropoff[0]).put("dropoffLon", dropoff[1]);
                    mainHandler.post(() -> {
                        // Drops the coordinates when the session has closed or the order has
                        // switched to another id.
                        if (!alive() || order == null || !id.equals(order.optString("id"))) return;
                        try {
                            Iterator<String> keys = coordinates.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                order.put(key, coordinates.get(key));
                            }
                            // Only the order's own customer writes the coordinates back; the
                            // outcome of the patch is ignored.
                            if (activity.appUid.equals(order.optString("customerUid"))) {
                                activity.fb.patch("/orders/" + id, coordinates, (ok, ignored) -> {});
                            }
                            pinsLoading = false;
                            publish();
                        } catch (Exception ignored) { pinsLoading = false; }
                    });
                } catch (Exception geocodeFailure) {
                    // The flag is cleared through the handler, so it changes only on the main
                    // thread.
                    mainHandler.post(() -> pinsLoading = false);
                }
            }).start();
        }

        /**
         * Copies the order into an event and adds kirim, the driver summary, the location chosen
         * by RideLocation106 and the map points built from that location. The copy keeps these
         * additions out of order itself, and any failure in this part is swallowed.
         */
        void publish() {
            OrderDeadline.watch(activity, activity.fb.token, order, activity.appUid);
            ensurePins();
            try {
                JSONObject event = new JSONObject(order.toString());
                event.put("kirim", kirim);
                event.put("driver", MartTrackingModel.driver(order, profile, new JSONObject(), System.currentTimeMillis()));
                event.put("driverLocation106", RideLocation106.choose(profile, live));
                JSONObject initialMap = MartMapModel.points(order, new JSONObject(), event.optJSONObject("driverLocation106"));
                event.put("map", initialMap);
                emit("order", event);
            } catch (Exception ignored) {}
        }

        /**
         * Helper modules may consume an action even after the session has closed. The built-in
         * actions run only while alive() holds.
         */
        void action(String name, String payload) {
            // Helper modules get the first chance to handle an action.
            if (PromoChoice240.action(this, name, payload)) return;
            if (CustomerPromo.action(this, name)) return;
            if (Geo152.action(this, name, payload)) return;
            if (!alive()) return;
            if ("recover138".equals(name)) {
                // When ReliableOrderSubmit has nothing pending to resume, the page is told it may
                // retry.
                if (!ReliableOrderSubmit.resumeIfPending(activity)) emit("retryReady138", new JSONObject());
                return;
            }
            if ("refresh138".equals(name)) { poll(); return; }
            if ("pickupPin127".equals(name)) {
                try {
                    if (order != null) {
                        String id = order.optString("id");
                        // A fresh TextView is passed along with the order id.
                        if (MartModel.validId(id)) CustomerPin153.show(activity, id, new TextView(activity));
                    }
                } catch (Throwable ignored) {
                    Toast.makeText(activity, "PIN belum dapat dibuka. Muat ulang pesanan dan coba lagi.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            try {
                // An empty payload becomes an empty object; invalid JSON throws and is reported by
                // the catch below.
                JSONObject data = payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
                if ("saved138".equals(name)) {
                    String field = data.optString("field");
                    // A saved address is applied only for from or to and only with parseable
                    // coordinates. Otherwise it reaches the switch, which has no case for it, and
                    // nothing happens.
                    if (("from".equals(field) || "to".equals(field)) && SafeGeo.coordinates(data.optString("value")) != null) {
                        pickAddress(field, data.optString("value"));
                        return;
                    }
                }
                if ("destination115".equals(name)) { Destination115.request(this, data); return; }
                if ("rebook".equals(name)) { Search188.retry(this); return; }
                switch (name) {
                    case "service":
                        // Closes without reopening home, then opens the legacy flow for the
                        // service the page chose.
                        close(false);
                        HomeReference.legacy(activity, data.optString("service"));
                        break;
                    case "quote": quote(data); break;
                    case "voucher":
                        VoucherUI.show(activity, kirim ? "SatSet Kirim" : "SatSet Ride", activity.lastFare,
                                (code, amount) -> {
                                    if (!alive()) return;
                                    // Clamp the returned discount to the current fare.
                                    discount = Math.min(Math.max(0, amount), activity.lastFare);
                                    // For example, fare 12000 and amount 15000 give discount 12000
                                    // with the code kept, while an amount of 0 or less gives 0 and
                                    // clears the voucher.
                                    voucher = discount <= 0 ? "" : code;
                                    try { emit("discount", new JSONObject().put("discount", discount).put("voucher", voucher)); } catch (Exception ignored) {}
                                }, () -> {});
                        break;
                    case "place": place(data); break;
                    case "rating":
                        if (order == null) break;
                        // Sends one patch at the root with the update built by ratingUpdate and
                        // RideReview239. Only on success are the stars stored locally and the
                        // order republished.
                        activity.fb.patch("/", RideReview239.enrich(MartTrackingModel.ratingUpdate(order, activity.appUid, data.optInt("stars"), System.currentTimeMillis()), data), (ok, ignored) -> mainHandler.post(() -> {
                            if (!alive()) return;
                            if (ok) { try { order.put("customerRating", data.optInt("stars")); publish(); } catch (Exception ignored2) {} }
                            emit(ok ? "message" : "error", ok ? "Rating tersimpan. Terima kasih." : "Rating belum tersimpan. Coba lagi.");
                        }));
                        break;
                    case "call":
                        if (order != null) {
                            JSONObject driver = MartTrackingModel.driver(order, profile, new JSONObject(), System.currentTimeMillis());
                            // The driver phone is written into MainActivity before contactDriver
                            // is invoked.
                            RideUI.set(activity, "activeDriverPhone", driver.optString("phone"));
                            RideUI.call(activity, "contactDriver", new Class<?>[0]);
                        }
                        break;
                    case "chat":
                        RideUI.call(activity, "orderChat", new Class<?>[0]);
                        break;
                    case "gps":
                        boolean fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        boolean coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        // Without either permission, the page gets a message and the request
                        // follows one second later with request code 278. locate is still invoked
                        // right away in either case.
                        if (!fine && !coarse) {
                            emit("message", "Izinkan lokasi HP agar peta menuju titik kamu.");
                            mainHandler.postDelayed(() -> { if (alive()) activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 278); }, 1000);
                        }
                        Method locate = Class.forName("id.biz.satset.delivery.SimpleOrderForm").getDeclaredMethod("locate", Activity.class, EditText.class);
                        locate.setAccessible(true);
                        locate.invoke(null, activity, gps);
                        break;
                    case "choose":
                        // A missing field means "to", and any value other than from or to is
                        // ignored.
                        String field = data.optString("field", "to");
                        if (!field.equals("from") && !field.equals("to")) break;
                        AddressPicker.show(activity, data.optString("current"), address -> pickAddress(field, address));
                        break;
                    case "payment":
                        if (order == null) break;
                        // The image is taken from the first of the profile's qrisUrl, qris or
                        // qrisImage keys that MartModel.text resolves.
                        String qris = MartModel.image(MartModel.text(profile, "qrisUrl", "qris", "qrisImage"));
                        if (!qris.isEmpty()) emit("qris", qris);
                        else emit("message", "Minta QRIS melalui Chat driver. Kirim bukti pembayaran melalui chat; verifikasi dilakukan oleh driver.");
                        break;
                    case "driverProfile":
                        // Needs a tracked order with a valid driverUid; the sheet receives the
                        // uid, name, plate and the raw profile.
                        if ((order == null) || !MartModel.validId(order.optString("driverUid"))) break;
                        JSONObject summary = MartTrackingModel.driver(order, profile, new JSONObject(), System.currentTimeMillis());
                        Class.forName("id.biz.satset.delivery.DriverProfileSheet").getMethod("open", Activity.class, String.class, String.class, String.class, JSONObject.class)
                                .invoke(null, activity, order.optString("driverUid"), summary.optString("name"), summary.optString("plate"), profile);
                        break;
                    case "close": close(true); break;
                    // Cancelling is offered only at stage 0.
                    case "cancel": if (order != null && MartTrackingModel.stage(order) == 0) RideUI.call(activity, "cancelDialog", new Class<?>[0]); break;
                }
            } catch (Exception e) { emit("error", e.getMessage() == null ? "Fitur belum tersedia. Coba lagi." : e.getMessage()); }
        }

        /**
         * Any field other than "from" is stored as the destination. The page is told of every
         * change, and a failed put is ignored.
         */
        void pickAddress(String field, String address) {
            try {
                if (field.equals("from")) from = address; else to = address;
                emit("addressPicked", new JSONObject().put("field", field).put("value", address));
            } catch (Exception ignored) {}
        }
    }
}
