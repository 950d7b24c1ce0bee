/*
 * Runs the Mart, Food and wallet screens as a full-screen dialog wrapped around a WebView, with at
 * most one Session per MainActivity kept in SESSIONS. The static entry points either reuse a live
 * Session or build a new one and call open, which loads a bundled page. The page calls native code
 * through the Bridge interface named MartNative, whose calls are posted to the main thread. Native
 * code answers through emit, which runs receive(type, payload) in the page. A Session moves from
 * catalog to products, cart, fare quote, voucher and submit, and then polls the placed order.
 * Generation counters drop async results that arrive after the store, cart or quote has changed.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import id.biz.satset.common.HomeBanner584;
import id.biz.satset.growth.Hub;
import id.biz.satset.growth.PromoOrigin367;
import id.biz.satset.growth.PromoSync140;
import id.biz.satset.maps.VectorMaps;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every screen's state lives in a Session reached through the static maps
 * below.
 */
public final class MartUI {
    /**
     * Request code passed to startActivityForResult by pickProof; onActivityResult handles only
     * results that carry this code.
     */
    private static final int PROOF_REQUEST = 4861;
    /**
     * Maps each activity to its current Session, so there is at most one per activity. The dismiss
     * listener set up in open removes the entry. Every static entry point puts a newly built
     * session here before calling open.
     */
    static final Map<MainActivity, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Order id that tracking is fetching for each activity. It lets repeated tracking calls for
     * the same id return true without starting a second fetch while the first is still in flight.
     */
    private static final Map<MainActivity, String> RESTORING =
            new WeakHashMap<>();
    /**
     * Main-thread handler: bridge calls, worker-thread results and the order poller are all posted
     * through it, so Session fields are written from the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Returns false, leaving the request to the caller, unless the activity is a MainActivity and
     * the service name contains "mart" in any case. For example, "Lintas Mart" matches and "Food"
     * does not. Lower-casing with Locale.ROOT keeps the match independent of the device language.
     * A live session is shown again instead of rebuilt, so its catalog, cart and quote survive.
     */
    public static boolean show(Activity activity, String service) {
        if (!(activity instanceof MainActivity) || service == null
                || !service.toLowerCase(Locale.ROOT)
                .contains("mart")) return false;
        MainActivity main = ((MainActivity) activity);
        Session existing = SESSIONS.get(main);
        if (existing != null && existing.alive()) {
            existing.dialog.show();
            return true;
        }
        // The filter is set to "Mart" before the new session exists, so the catalog the session
        // loads goes through that selection.
        MerchantFilter.select("Mart");
        Session session = new Session(main);
        SESSIONS.put(main, session);
        session.open();
        return true;
    }

    /**
     * Unlike show, this always starts a fresh session, dismissing a live one first. The entryId
     * and entryMerchant fields make ready() open this store's products directly instead of the
     * catalog list. An invalid id or a null merchant is ignored without any message.
     */
    public static void openMerchant(Activity activity, String id,
            JSONObject merchant) {
        if (!(activity instanceof MainActivity) || !MartModel.validId(id)
                || merchant == null) return;
        MainActivity main = ((MainActivity) activity);
        Session existing = SESSIONS.get(main);
        if (existing != null && existing.alive()) existing.dialog.dismiss();
        MerchantFilter.select("Mart");
        Session session = new Session(main);
        session.entryId = id;
        session.entryMerchant = merchant;
        SESSIONS.put(main, session);
        session.open();
    }

    /**
     * Same flow as openMerchant, except that food is set. That choice loads food-flow.html,
     * attaches RideChrome391, uses the "Food" filter and cart path, and gives a dark status bar.
     */
    public static void openFoodMerchant(Activity activity, String id,
            JSONObject merchant) {
        if (!(activity instanceof MainActivity) || !MartModel.validId(id)
                || merchant == null) return;
        MainActivity main = ((MainActivity) activity);
        Session existing = SESSIONS.get(main);
        if (existing != null && existing.alive()) existing.dialog.dismiss();
        MerchantFilter.select("Food");
        Session session = new Session(main);
        session.food = true;
        session.entryId = id;
        session.entryMerchant = merchant;
        SESSIONS.put(main, session);
        session.open();
    }

    /**
     * Returns true when this class takes over tracking of main.activeId. A live session already
     * waiting on that same id is only shown again and polled. Otherwise the order is fetched and
     * rebuilt into a new session if it is a Mart or Food order, passed to RideUI.resumeTracking
     * if it is another kind, and handed to RideUI.tracking if the fetch fails, cannot be parsed or
     * belongs to another customer.
     */
    public static boolean tracking(MainActivity main) {
        Session existing = SESSIONS.get(main);
        if (existing != null && existing.alive()
                && !existing.pendingId.isEmpty()
                && existing.pendingId.equals(main.activeId)) {
            existing.dialog.show();
            existing.poll();
            return true;
        }
        String id = main.activeId;
        if (!MartModel.validId(id)) return false;
        // A fetch for this id is already running, so the caller is told tracking is handled
        // without a duplicate request.
        if (id.equals(RESTORING.get(main))) return true;
        RESTORING.put(main, id);
        main.fb.get("/orders/" + id, (ok, body) -> {
            // The guard is cleared before any early return, so a stale or failed response still
            // lets a later tracking call fetch again.
            RESTORING.remove(main);
            // The response is dropped if the activity is closing or the active order changed while
            // the fetch was running.
            if (main.isDestroyed() || main.isFinishing()
                    || !id.equals(main.activeId)) return;
            try {
                JSONObject order = new JSONObject(body);
                // A failed read and a customerUid that differs from appUid both throw here, and a
                // body that is not a JSON object throws in the line above. All of them end in the
                // RideUI.tracking fallback below.
                if (!ok || !main.appUid.equals(
                        order.optString("customerUid"))) throw new Exception();
                if (MartTrackingModel.isMart(order)
                        || MartTrackingModel.isFood(order)) {
                    // The same "id" field that poll adds to each refreshed snapshot, so the first
                    // publish looks like later ones.
                    order.put("id", id);
                    Session previous = SESSIONS.get(main);
                    if (previous != null && previous.alive()) {
                        previous.dialog.dismiss();
                    }
                    Session session = new Session(main);
                    session.food = MartTrackingModel.isFood(order);
                    session.pendingId = id;
                    session.resumeOrder = order;
                    session.storeId = order.optString("merchantUid");
                    session.entryId = session.storeId;
                    // With no catalog loaded, the entry merchant is built from fields stored on
                    // the order. That gives resume() an entry card and gives map points a store.
                    // For example, a Food order yields merchantType "Food" and uses the order's
                    // "from" value as the store address.
                    session.entryMerchant = new JSONObject()
                            .put("merchantName", order.optString(
                                    "merchantName"))
                            .put("merchantType", session.food
                                    ? "Food" : "Mart")
                            .put("address", order.optString("from"))
                            .put("photo", order.optString("merchantPhoto"))
                            .put("open", true);
                    SESSIONS.put(main, session);
                    session.open();
                } else {
                    RideUI.resumeTracking(main, id, order);
                }
            } catch (Exception ignored) {
                RideUI.tracking(main);
            }
        });
        return true;
    }

    /**
     * Returns false only for other request codes. A proof result is consumed even when no live
     * session is left to take it. A cancelled pick, or one without a data URI, tells the page the
     * selection was cancelled.
     */
    public static boolean onActivityResult(Activity activity,
            int request, int result, Intent data) {
        if (request != PROOF_REQUEST) return false;
        Session session = activity instanceof MainActivity
                ? SESSIONS.get((MainActivity) activity) : null;
        if (session == null) return true;
        if (!session.alive()) return true;
        if (result == Activity.RESULT_OK && data != null
                && data.getData() != null) {
            session.readProof(data.getData());
        } else {
            session.message("Pemilihan bukti pembayaran dibatalkan.");
        }
        return true;
    }

    /**
     * The session is looked up with a plain Activity; WeakHashMap.get accepts any object. The type
     * "error" goes through Session.error, which also clears busy so the page can submit again. Any
     * other type is shown as a message. False means no live session took the report, or building
     * its JSON failed.
     */
    public static boolean reliable(Activity activity, String type,
            String detail) {
        Session session = SESSIONS.get(activity);
        if (session == null || !session.alive()) return false;
        if ("error".equals(type)) {
            session.error(detail);
            return true;
        }
        try {
            session.emit("message", new JSONObject()
                    .put("message", detail));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Replaces whatever session the activity has, live or not, with one in wallet mode. That
     * session loads wallet258.html and on ready only sends the user profile, including the photo
     * fields.
     */
    public static void showWallet(Activity activity) {
        if (!(activity instanceof MainActivity)) return;
        MainActivity main = (MainActivity) activity;
        Session existing = SESSIONS.get(main);
        if (existing != null && existing.dialog != null) {
            existing.dialog.dismiss();
        }
        Session session = new Session(main);
        session.wallet = true;
        SESSIONS.put(main, session);
        session.open();
    }

    /**
     * State of one dialog. It is created by a static entry point, shown by open, driven by Bridge
     * calls and native callbacks, and ended by dismissing the dialog. Async callbacks check
     * alive() and, where the result depends on a selection, a generation counter or object
     * identity before they touch these fields.
     */
    static final class Session {
        final MainActivity a, activity;
        Dialog dialog;
        WebView web;
        /**
         * Set only by the dismiss listener; after that alive() stays false and every pending
         * callback returns early.
         */
        boolean closed;
        /**
         * Blocks a second submit while one is running. It is cleared by error(), by payment
         * cancellation and by the order result callback.
         */
        boolean busy;
        boolean food;
        boolean wallet;
        /**
         * An empty entryId makes ready() load the catalog; a non-empty one opens that store
         * straight away.
         */
        String entryId = "";
        JSONObject entryMerchant;
        JSONObject lastOrder;
        /**
         * Each async step records ++counter when it starts and drops its result if the counter has
         * moved. For example, a quote started at quoteGeneration 3 is ignored if saveCart changed
         * the cart meanwhile and raised it to 4.
         */
        long pollGeneration, proofGeneration, quoteGeneration;
        long productsGeneration;
        JSONObject resumeOrder;
        /**
         * The accepted fare quote. paymentReady, submit, submitChecked and readProof compare it by
         * identity with a Quote they captured earlier, so replacing it invalidates all of them.
         */
        Quote quote;
        String storeId = "";
        /**
         * pendingId is the order id reserved for the order being placed or tracked. It is kept
         * across failed submits so a retry reuses it. proof is the payment-proof image as a JPEG
         * data URL, or empty.
         */
        String pendingId = "", proof = "";
        boolean polling, ratingBusy;
        /**
         * The scheduled poll task, kept so poll() and the dismiss listener can remove it from
         * MAIN.
         */
        Runnable poller;
        /**
         * Catalog keyed by merchant id. products, quote, favorite and favorites only accept ids
         * that appear here.
         */
        JSONObject merchants = new JSONObject();
        JSONArray products = new JSONArray();
        /**
         * Newest cart that should be stored on the server; flushCart writes it and checks the
         * reference afterwards for newer edits.
         */
        JSONObject desiredCart;
        boolean cartSaving;
        JSONObject driverProfile = new JSONObject(), driverApplication =
                new JSONObject();
        /**
         * Driver whose profile is cached, and when that driver's application was last requested,
         * used for the 30-second limit in publishOrder.
         */
        String profileUid = "";
        long profileFetchedAt;
        Session(MainActivity a) {
            this.a = activity = a;
            // Registers the session with Features150 in the constructor, before open builds the
            // dialog.
            Features150.bindDraft(this);
        }
        /**
         * Becomes false once the dialog was dismissed or the activity is being destroyed or
         * finishing.
         */
        boolean alive() {
            return !closed && !a.isDestroyed()
                    && !a.isFinishing();
        }
        /**
         * Builds the dialog and WebView, wires the bridge and page helpers, and loads the page for
         * the current mode. It is always called after the session was put into SESSIONS. The back
         * key does not close the dialog; it calls MartApp.back() in the page, so the page decides
         * what back means.
         */
        void open() {
            dialog = new Dialog(a, android.R.style.Theme_Material_Light_NoActionBar) {
                @Override public void onBackPressed() {
                    if (web != null) web.evaluateJavascript(
                            "MartApp.back()", null);
                }
            };
            web = new RecoveryWebView253(a);
            web.setBackgroundColor(0xfff7f8fa);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(false);
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowContentAccess(false);
            web.getSettings().setAllowFileAccessFromFileURLs(false);
            web.getSettings().setAllowUniversalAccessFromFileURLs(false);
            web.getSettings().setMixedContentMode(
                    android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // A fixed text zoom keeps the page layout independent of the system font scale.
            web.getSettings().setTextZoom(100);
            // The page reaches this session only through this object; the dismiss listener removes
            // it again before the WebView is destroyed.
            web.addJavascriptInterface(new Bridge(this), "MartNative");
            Nearby278.attach(a, web);
            Hub.attach(web);
            PromoSync140.attach(a, web);
            // Returning true cancels a navigation, so the WebView may only move between the bundled
            // mart pages and every other link is refused. Both overloads are overridden so the
            // rule holds on platform levels that call either one.
            web.setWebViewClient(new RecoveryClient253() {
                @Override public boolean shouldOverrideUrlLoading(
                        WebView view, String url) {
                    return !PromoOrigin367.allowed(url);
                }
                @Override public boolean shouldOverrideUrlLoading(
                        WebView view, WebResourceRequest request) {
                    return !PromoOrigin367.allowed(request.getUrl().toString());
                }
                // Every resource request is first offered to VectorMaps.asset; when
                // shouldInterceptRequest returns null, the WebView loads the request itself.
                @Override public WebResourceResponse shouldInterceptRequest(
                        WebView view, WebResourceRequest request) {
                    return VectorMaps.asset(view, request.getUrl().toString());
                }
            });
            dialog.setContentView(web);
            dialog.setCanceledOnTouchOutside(false);
            // Tears down in a fixed order. It marks the session closed, raises quoteGeneration so
            // a running quote is discarded, cancels the poller and drops the map entry while it is
            // still this session, not a replacement. Last, it detaches the bridge and destroys the
            // WebView, so later emit calls find alive() false and never reach the destroyed view.
            dialog.setOnDismissListener(ignored -> {
                closed = true;
                quoteGeneration++;
                if (poller != null) MAIN.removeCallbacks(poller);
                SESSIONS.remove(a, this);
                web.removeJavascriptInterface("MartNative");
                web.stopLoading();
                web.destroy();
            });
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
                // Food and wallet modes get a dark status bar with light icons, because
                // LIGHT_STATUS_BAR is left out below. Mart mode gets a white bar with dark icons.
                window.setStatusBarColor(food || wallet
                        ? 0xff142b49 : Color.WHITE);
                window.setNavigationBarColor(Color.WHITE);
                window.addFlags(WindowManager.LayoutParams
                        .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.getDecorView().setSystemUiVisibility(food || wallet
                        ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                // The window resizes for the keyboard so the address and note fields stay visible
                // while typing.
                window.setSoftInputMode(WindowManager.LayoutParams
                        .SOFT_INPUT_ADJUST_RESIZE);
            }
            WebView target = web;
            String screen;
            if (food) {
                RideChrome391.attach(target, a, dialog, false);
                screen = "mart/food-flow.html";
            } else {
                screen = wallet ? "mart/wallet258.html" : "mart/index.html";
            }
            // VectorMaps.page loads the chosen bundled page; the page then calls ready() through
            // the bridge to get its first data.
            VectorMaps.page(target, screen);
        }
        /**
         * Single path for native-to-page messages. JSONObject.quote turns the type into a valid JS
         * string literal, and the payload's JSON text is inserted as a literal. For example,
         * emit("message", {"message":"x"}) runs receive("message",{"message":"x"}).
         * Features151.restore sees every call, even after the session has ended. The script result
         * is not awaited.
         */
        void emit(String type, Object payload) {
            Features151.restore(this, type, payload);
            if (!alive() || web == null) return;
            web.evaluateJavascript("receive(" + JSONObject.quote(type)
                    + "," + (payload == null ? "null"
                    : payload.toString()) + ")", null);
        }
        /**
         * Clears busy before reporting, so any failed step lets the user submit again.
         */
        void error(String message) {
            busy = false;
            try {
                emit("error", new JSONObject().put("message", message));
            } catch (Exception ignored) {}
        }
        void message(String value) {
            try { emit("message", new JSONObject().put("message", value)); }
            catch (Exception ignored) {}
        }
        /**
         * Builds the profile the page shows, with "" for each missing a.sp value and favorites
         * taken from the loaded catalog. A failure while filling the first fields leaves them
         * partly set and does not stop enrichment. Anything AddressStore138.enrich or the wallet
         * fields throw is rethrown unchanged through sneakyThrow; callers such as ready() and
         * resume() catch it and report an error.
         */
        JSONObject user() {
            try {
                JSONObject value = new JSONObject();
                try { value.put("name", a.sp.getString("name", ""))
                        .put("phone", a.sp.getString("phone", ""))
                        .put("address", a.sp.getString("address", ""))
                        .put("addressHome", a.sp.getString(
                                "addressHome", ""))
                        .put("addressWork", a.sp.getString(
                                "addressWork", "")).put("favorites", favorites());
                } catch (Exception ignored) {}
                AddressStore138.enrich(a, value);
                if (wallet) {
                    value.put("profilePhotoUrl", a.sp.getString(
                            "profilePhotoUrl", ""));
                    value.put("profilePhoto", a.sp.getString(
                            "profilePhoto", ""));
                }
                return value;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
        /**
         * Only ids present in the current catalog are checked, so the list is empty before
         * merchants() has loaded and leaves out favorites that are missing from the catalog.
         */
        JSONArray favorites() {
            JSONArray array = new JSONArray();
            for (Iterator<String> i = merchants.keys(); i.hasNext();) {
                String id = i.next();
                if (a.isFav(id)) array.put(id);
            }
            return array;
        }
        /**
         * Loads the catalog and sends it to the page. A body with a non-empty _satsetCatalogError
         * field is shown as the error message itself. A body that cannot be parsed gets the
         * generic network error. The stored catalog is the MerchantFilter-normalized body, and the
         * page views come from the raw body; Mart mode passes them through Mart263.views as well.
         */
        void merchants() {
            MerchantCatalogRead.read(a, "/merchants", body -> {
                if (!alive()) return;
                try {
                    String catalogError = new JSONObject(body).optString(
                            "_satsetCatalogError", "");
                    if (!catalogError.isEmpty()) {
                        error(catalogError);
                        return;
                    }
                    merchants = new JSONObject(
                            MerchantFilter.normalizeBody(body));
                    JSONArray views = MartModel.merchants(body);
                    emit("merchants", food || wallet ? views : Mart263
                            .views(merchants, views));
                    // Sent after the catalog is replaced so favorites() reflects the stores just
                    // loaded.
                    emit("user", user());
                } catch (Exception e) {
                    error("Daftar toko belum dapat dimuat. Periksa jaringan "
                            + "lalu coba lagi.");
                }
            });
        }
        /**
         * Switches to a store and loads its menu, then its saved cart. The generation is raised
         * before validation, so even a rejected call makes older menu loads stale. Choosing a
         * store drops the quote and the proof, because both belong to the previous store.
         */
        void products(String store) {
            long generation = ++productsGeneration;
            if (!MartModel.validId(store) || merchants.optJSONObject(store)
                    == null) {
                error("Toko tidak ditemukan.");
                return;
            }
            storeId = store; quote = null; quoteGeneration++;
            proofGeneration++; proof = "";
            MerchantCatalogRead.read(a, "/merchantMenus/" + store,
                    body -> {
                // Dropped if another products call started or storeId changed while the menu was
                // loading.
                if (!alive() || generation != productsGeneration
                        || !store.equals(storeId)) return;
                try {
                    // A body that does not start with "{" is treated as having no error field and
                    // is left to MartModel.products to parse.
                    JSONObject root = body != null && body.startsWith("{")
                            ? new JSONObject(body) : new JSONObject();
                    if (root.has("_satsetCatalogError")) {
                        error(root.optString("_satsetCatalogError"));
                        return;
                    }
                    products = MartModel.products(body);
                    JSONObject payload = new JSONObject()
                            .put("merchantId", store).put("items", products);
                    a.fb.get("/customers/" + a.appUid
                            + (food ? "/foodCart" : "/martCart"),
                            (cartOk, cartBody) -> {
                        // Checked again because the cart read is a second async step after which
                        // the store may have changed.
                        if (!alive() || generation != productsGeneration
                                || !store.equals(storeId)) return;
                        // A missing cart, returned as the text "null", or a failed read sends the
                        // products without a cart.
                        if (cartOk && cartBody != null
                                && !cartBody.equals("null")) {
                            try {
                                JSONObject cart = new JSONObject(
                                        cartBody);
                                if (store.equals(cart.optString(
                                        "merchantId"))) {
                                    // The stored quantities are replaced by the ones checkedCart
                                    // returns for the current menu. If it throws, for example for
                                    // a product no longer sold, the catch drops the saved cart and
                                    // the menu still goes out without it.
                                    cart.put("quantities", MartModel
                                            .checkedCart(products,
                                                    cart.getJSONObject(
                                                            "quantities"))
                                            .getJSONObject(
                                            "quantities"));
                                    payload.put("cart", cart);
                                }
                            } catch (Exception ignored) {}
                        }
                        emit("products", payload);
                        Features150.draftReady(this);
                    });
                } catch (Exception e) {
                    error("Data produk toko belum dapat dibaca.");
                }
            });
        }

        /**
         * Ignored if the page sends a cart for a store other than the open one. An empty
         * quantities object, meaning a cleared cart, skips validation. A cart that differs from
         * the quoted one drops the quote and proof, so payment needs a new quote. The failure
         * message from checkedCart is shown as it is.
         */
        void saveCart(JSONObject request) {
            if (!alive() || !storeId.equals(request.optString("merchantId")))
                return;
            try {
                JSONObject quantities = request.getJSONObject("quantities");
                if (quantities.length() > 0) MartModel.checkedCart(
                        products, quantities);
                if (quote != null && !sameCart(new JSONObject(
                        quote.cart), quantities)) {
                    quote = null; quoteGeneration++; proof = "";
                }
                desiredCart = new JSONObject().put("merchantId", storeId)
                        .put("quantities", quantities)
                        .put("notes", request.optJSONObject("notes")
                                == null ? new JSONObject()
                                : request.optJSONObject("notes"))
                        .put("updatedAt", System.currentTimeMillis());
                flushCart();
            } catch (Exception e) { message(e.getMessage()); }
        }
        /**
         * Writes one cart at a time. When a write returns and desiredCart now refers to a
         * different object, that newer cart is written next. For example, with edits A, B and C
         * made quickly, A is sent, then C, and B never goes out. A failed write is reported and
         * not retried unless a newer cart is waiting.
         */
        void flushCart() {
            if (cartSaving || desiredCart == null || !alive()) return;
            JSONObject cart = desiredCart;
            cartSaving = true;
            a.fb.put("/customers/" + a.appUid
                    + (food ? "/foodCart" : "/martCart"), cart,
                    (ok, body) -> {
                // Cleared before the alive check so the single-write gate never stays closed.
                cartSaving = false;
                if (!alive()) return;
                if (!ok) message("Keranjang belum tersimpan di server. "
                        + "Periksa koneksi sebelum keluar aplikasi.");
                if (desiredCart != cart) flushCart();
            });
        }
        /**
         * Starts a new fare calculation and invalidates the previous quote and proof right away.
         * The store must be the open one and in the catalog, and the trimmed address must have at
         * least 5 characters. The cart is checked on the main thread for an immediate error, then
         * routed and priced on a worker thread. seq is the page's request number, echoed back and
         * later required by preparePayment and submit.
         */
        void quote(JSONObject request) {
            quote = null; proof = ""; proofGeneration++;
            long generation = ++quoteGeneration;
            String store = request.optString("merchantId");
            String to = request.optString("to").trim();
            int seq = request.optInt("seq");
            JSONObject selected = request.optJSONObject("quantities");
            if (!store.equals(storeId) || to.length() < 5
                    || merchants.optJSONObject(store) == null) {
                error("Lengkapi alamat pengantaran.");
                return;
            }
            try { MartModel.checkedCart(products, selected); }
            catch (Exception e) {
                error(e.getMessage()); return;
            }
            // Geocoding and routing run on this worker thread. It builds a new Quote without
            // touching session fields, apart from reading the catalog and the menu.
            new Thread(() -> {
                try {
                    JSONObject merchant = merchants.getJSONObject(store);
                    String from = MartModel.text(merchant, "address",
                            "merchantAddress", "storeAddress");
                    // The store address is taken from the first of its three possible fields that
                    // has a value; fewer than 5 characters counts as missing.
                    if (from.length() < 5) throw new Exception(
                            "Alamat toko belum lengkap.");
                    double km = RouteNetwork.route(
                            a.geo(from), a.geo(to));
                    int fare = CustomerFarePolicy.fare(km, food ? "Food" : "Mart");
                    // A zero or negative fare from CustomerFarePolicy is treated as no fare
                    // available.
                    if (fare <= 0) throw new Exception("Ongkir belum tersedia.");
                    JSONObject checked = MartModel.checkedCart(products,
                            selected);
                    Quote next = new Quote();
                    next.seq = seq; next.fare = fare; next.km = km;
                    next.store = store; next.to = to;
                    next.subtotal = checked.getInt("total");
                    next.cart = checked.getJSONObject("quantities")
                            .toString();
                    MAIN.post(() -> {
                        // A quote is stored only if no newer quote, cart change, store change or
                        // dismissal raised quoteGeneration meanwhile.
                        if (!alive() || generation != quoteGeneration) return;
                        quote = next;
                        try { emit("quote", new JSONObject()
                                .put("seq", seq).put("fare", fare)
                                .put("km", km).put("fee", 1500));
                        } catch (Exception e) {
                            error("Hasil ongkir tidak dapat dibaca.");
                        }
                    });
                } catch (Exception e) {
                    // Failures are also shown only for the newest calculation, so a stale error
                    // never covers a newer result.
                    MAIN.post(() -> { if (alive()
                            && generation == quoteGeneration) error(
                            "Ongkir belum berhasil dihitung. Periksa "
                                    + "alamat/jaringan dan hitung ulang."); });
                }
            }, "LintasMartRoute").start();
        }
        /**
         * Requires the quote the page is looking at, matched by seq, then opens VoucherUI with
         * that quote's fare. lastFare and lastKm are set on the activity before the voucher screen
         * opens. Cancelling clears busy and tells the page, so checkout can start again.
         */
        void preparePayment(JSONObject request) {
            Quote checked = quote;
            if (checked == null || checked.seq != request.optInt("seq")) {
                error("Hitung ulang ongkir."); return;
            }
            a.lastFare = checked.fare;
            a.lastKm = checked.km;
            VoucherUI.show(a, food ? "Lintas Food" : "Lintas Mart",
                    checked.fare,
                    (voucher, discount) -> paymentReady(
                            checked, voucher, discount),
                    () -> {
                busy = false;
                try { emit("paymentCancelled", new JSONObject()); }
                catch (Exception ignored) {}
            });
        }
        /**
         * Rejects the voucher if the quote was replaced while VoucherUI was open. The discount is
         * clamped to between 0 and the fare. For example, fare 12000 with discount 15000 gives
         * 12000, and discount -500 gives 0.
         */
        void paymentReady(Quote checked, String voucher, int discount) {
            if (!alive() || quote != checked) {
                error("Alamat atau keranjang berubah. Hitung ulang ongkir.");
                return;
            }
            checked.discount = Math.min(
                    checked.fare, Math.max(0, discount));
            checked.voucher = voucher;
            try { emit("paymentReady", new JSONObject().put("seq",
                    checked.seq).put("discount", checked.discount)
                    .put("voucher", voucher)); }
            catch (Exception e) {
                error("Voucher belum dapat dibaca.");
            }
        }
        /**
         * Checks run in this order: a pending reliable submit is resumed instead, then the
         * CustomerGoogleSession88 requirement applies, then the busy guard, then the quote must
         * match the request's seq, trimmed address and merchant. Then a different active order
         * blocks, and the voucher is checked again. The discount from checkVoucher, clamped the
         * same way, must equal the one shown in paymentReady, or the order is not placed.
         */
        void submit(JSONObject request) {
            if (ReliableOrderSubmit.resumeIfPending(a)) return;
            if (!CustomerGoogleSession88.require(a)) return;
            if (busy) return;
            Quote checked = quote;
            if (checked == null || request.optInt("seq") != checked.seq
                    || !checked.to.equals(request.optString("to").trim())
                    || !checked.store.equals(
                    request.optString("merchantId"))) {
                error("Alamat atau keranjang berubah. Hitung ulang ongkir.");
                return;
            }
            // An active order equal to pendingId is allowed only while it has not been placed
            // yet, because that is the retry of this session's own order.
            if (a.activeId != null && !a.activeId.isEmpty()
                    && (!a.activeId.equals(pendingId) || lastOrder != null)) {
                error("Selesaikan pesanan aktif terlebih dahulu.");
                return;
            }
            // busy is set before the voucher check, so a second tap while it runs is ignored;
            // error() clears it if the check fails.
            busy = true;
            a.lastFare = checked.fare;
            a.lastKm = checked.km;
            a.checkVoucher(checked.voucher, discount -> {
                if (!alive()) return;
                if (quote != checked || Math.min(checked.fare, Math.max(
                        0, discount)) != checked.discount) {
                    error("Voucher berubah. Periksa ulang checkout.");
                    return;
                }
                submitChecked(request, checked);
            });
        }

        /**
         * Reads the store and menu again just before ordering. The store must still accept this
         * service type. The cart is priced again from the fresh menu and must match what was
         * quoted. For example, a quoted subtotal of 45000 against a fresh total of 47000 aborts
         * with a request to reload the menu. The quote must also be the same object that submit
         * checked.
         */
        void submitChecked(JSONObject request, Quote checked) {
            CheckoutCatalog373.read(a, "/merchants/" + storeId,
                    (ok, storeBody) -> {
                if (!alive()) return;
                if (!ok) { error("Status toko belum dapat diperiksa."); return; }
                try {
                    JSONObject freshStore = new JSONObject(storeBody);
                    if (!MerchantFilter.accepts(freshStore,
                            food ? "Food" : "Mart")) throw new Exception("Toko bukan layanan Mart.");
                    CheckoutCatalog373.read(a, "/merchantMenus/"
                            + storeId, (menuOk, menuBody) -> {
                        if (!alive()) return;
                        try {
                            if (!menuOk) throw new Exception(menuBody);
                            JSONArray freshProducts =
                                    MartModel.products(menuBody);
                            JSONObject priced = MartModel.checkedCart(
                                    freshProducts, request.getJSONObject(
                                            "quantities"));
                            if (!MartModel.sameSelectedPrices(products,
                                    freshProducts, request.getJSONObject(
                                            "quantities"))
                                    || priced.getInt("total") != checked.subtotal
                                    || !sameCart(new JSONObject(checked.cart),
                                    priced.getJSONObject("quantities"))
                                    || quote != checked) throw new Exception("Harga/keranjang berubah. Muat ulang menu dan hitung ulang ongkir.");
                            // An id is reserved once and kept across retries; it is cleared on
                            // failure only when OrderSubmit374.canReset allows it.
                            if (pendingId.isEmpty())
                                pendingId = ReliableOrderSubmit.nextId(
                                        a);
                            // The discount and voucher come from the checked quote rather than the
                            // page, so the order carries the values the voucher check confirmed.
                            request.put("discount", checked.discount)
                                    .put("voucher", checked.voucher);
                            JSONObject order = MartModel.order(pendingId,
                                    a.appUid, freshStore, freshProducts,
                                    request, checked.km, checked.fare, proof,
                                    user(), food);
                            CustomerProfilePhoto.attachToOrder(a, order);
                            SafeGeo.enrich(order);
                            AddressPicker.enrich(order);
                            // The token and id are captured now, so the callback and
                            // MartReliable138 use the values from the time of submit.
                            String token = a.fb.token;
                            String id = pendingId;
                            // On failure busy is cleared and the OrderSubmit374 message is shown.
                            // On success the server's response is used when it parses, otherwise
                            // the local order. The activity takes the order as active and the
                            // saved history gets the id prepended. The server cart is emptied, and
                            // publishing and polling begin.
                            FirebaseRest.Done orderDone = (orderOk, orderBody) -> {
                                if (!alive()) return;
                                busy = false;
                                if (!orderOk) {
                                    if (OrderSubmit374.canReset(a)) {
                                        pendingId = "";
                                    }
                                    error(OrderSubmit374.message(orderBody));
                                    return;
                                }
                                Features151.clear(this);
                                JSONObject server = order;
                                try { server = new JSONObject(orderBody); }
                                catch (Exception ignored) {}
                                a.activeId = pendingId;
                                a.lastStatus = server.optString(
                                        "status", "SEARCHING");
                                a.selectedMerchantUid = server
                                        .optString("merchantUid", storeId);
                                a.selectedMerchantName = server
                                        .optString("merchantName");
                                a.cartTotal = server.optInt(
                                        "foodTotal");
                                a.lastFare = server.optInt("fare",
                                        checked.fare);
                                a.lastKm = server.optDouble(
                                        "distance", checked.km);
                                // History is a "|"-separated list with the newest first. For
                                // example, "B|A|" becomes "C|B|A|", and an empty history becomes
                                // "C|".
                                a.sp.edit().putString("activeOrder",
                                        pendingId).putString("history",
                                        pendingId + "|" + a.sp
                                                .getString("history", ""))
                                        .apply();
                                // Emptying the cart goes through flushCart, so it waits behind a
                                // write already in flight instead of racing it.
                                desiredCart = new JSONObject();
                                try { desiredCart.put("merchantId",
                                        a.selectedMerchantUid)
                                        .put("quantities", new JSONObject())
                                        .put("notes", new JSONObject())
                                        .put("updatedAt",
                                                System.currentTimeMillis());
                                    flushCart();
                                } catch (Exception ignored) {}
                                publishOrder(server); poll();
                            };
                            // The built order, its id, the captured token and orderDone are passed
                            // to MartReliable138.create, which reports back through orderDone.
                            MartReliable138.create(a, token, id, order,
                                    orderDone);
                        } catch (Exception e) {
                            error(e.getMessage() == null ? "Pesanan belum dapat dibuat." : e.getMessage());
                        }
                    });
                } catch (Exception e) { error("Toko belum tersedia untuk menerima pesanan.");}
            });
        }
        /**
         * Carts match only with the same number of keys and equal integer quantities. Different
         * defaults, -1 and -2, make a key missing from selected never match. For example,
         * {a:2,b:1} against {a:2,c:1} has equal sizes but fails on b.
         */
        boolean sameCart(JSONObject saved, JSONObject selected) {
            if (saved.length() != selected.length()) return false;
            for (Iterator<String> i = saved.keys(); i.hasNext();) {
                String key = i.next();
                if (saved.optInt(key, -1) !=
                        selected.optInt(key, -2)) return false;
            }
            return true;
        }
        /**
         * Fetches the pending order, then schedules itself again 4 seconds later until stage 5 or
         * -1 is reached. A failed read or a stale generation also reschedules. Only one fetch runs
         * at a time. A call while polling is set only cancels the timer, and the fetch in flight
         * schedules the next round.
         */
        void poll() {
            if (poller != null) MAIN.removeCallbacks(poller);
            if (!alive() || pendingId.isEmpty() || polling) return;
            polling = true; String id = pendingId; long generation =
                    ++pollGeneration;
            a.fb.get("/orders/" + id, (ok, body) -> {
                polling = false;
                // Polling stops for good when the session ends or pendingId changed to another
                // order.
                if (!alive() || !id.equals(pendingId)) return;
                boolean done = false;
                // A response is published only if no later rating or poll raised pollGeneration
                // and the order belongs to this customer.
                if (generation == pollGeneration && ok) {
                    try {
                        JSONObject order = new JSONObject(body);
                        if (a.appUid.equals(order.optString(
                                "customerUid"))) {
                            order.put("id", id); publishOrder(order);
                            int route=MartTrackingModel.stage(order);
                            done = route == 5
                                    || route == -1;
                        }
                    } catch (Exception ignored) {}
                }
                if (!done) {
                    poller = this::poll;
                    MAIN.postDelayed(poller, 4_000L);
                }
            });
        }

        /**
         * Publishes an order snapshot to the page and starts the CustomerBackground84 and
         * OrderDeadline watchers with it. A new driver uid discards the cached profile and
         * application, so the previous driver's details never show. The snapshot is emitted at
         * once with what is cached, and again when the driver reads below return.
         */
        void publishOrder(JSONObject order) {
            CustomerBackground84.startActive(a);
            OrderDeadline.watch(a, a.fb.token,
                    order, a.appUid);
            lastOrder = order;
            String driverUid = order.optString("driverUid");
            if (!driverUid.equals(profileUid)) {
                driverProfile = new JSONObject();
                driverApplication = new JSONObject();
            }
            synchronizeDriver(order);
            emitOrder();
            if (!MartModel.validId(driverUid)) return;
            long now = System.currentTimeMillis();
            // The driver application is refetched at most every 30 seconds per driver.
            boolean fetchProfile = !driverUid.equals(profileUid)
                    || now - profileFetchedAt >= 30_000L;
            profileUid = driverUid;
            if (fetchProfile) profileFetchedAt = now;
            // The profile is fetched on every publish, so with 4-second polling the driver data is
            // refreshed about as often. The responses are ignored once the order names a different
            // driver.
            a.fb.get("/drivers/" + driverUid, (ok, body) -> {
                if (!alive() || lastOrder == null
                        || !driverUid.equals(lastOrder.optString("driverUid")))
                    return;
                if (ok) try { driverProfile = new JSONObject(body); }
                    catch (Exception ignored) {}
                emitOrder();
            });
            if (!fetchProfile) return;
            a.fb.get("/driverApplications/" + driverUid,
                    (ok, body) -> {
                if (!alive() || lastOrder == null
                        || !driverUid.equals(
                        lastOrder.optString("driverUid"))) return;
                if (ok) try { driverApplication = new JSONObject(body); }
                    catch (Exception ignored) {}
                emitOrder();
            });
        }
        /**
         * Sends a deep copy, made by a round trip through the JSON text, so the added fields never
         * end up in lastOrder. The map prefers the entry merchant over the catalog entry. If
         * building the enriched copy throws, the plain lastOrder is sent instead.
         */
        void emitOrder() {
            if (lastOrder == null) return;
            try {
                JSONObject published = new JSONObject(
                        lastOrder.toString());
                JSONObject liveDriver =
                        MartTrackingModel.driver(lastOrder,
                                driverProfile, driverApplication,
                                System.currentTimeMillis());
                published.put("driverGps139", driverProfile);
                published.put("map", MartMapModel.points(lastOrder,
                        entryMerchant != null ? entryMerchant
                                : merchants.optJSONObject(storeId),
                        driverProfile));
                published.put("driver", liveDriver);
                // activeDriverPhone is filled from the merged driver only when the order itself
                // carried no phone, because synchronizeDriver has just set it from the order.
                if (a.activeDriverPhone == null
                        || a.activeDriverPhone.isEmpty()) {
                    a.activeDriverPhone = liveDriver.optString(
                            "phone");
                }
                emit("order", published); return;
            } catch (Exception ignored) {}
            emit("order", lastOrder);
        }
        /**
         * Copies status and driver phone onto the activity; a missing status keeps the previous
         * one, and the phone falls back from driverPhone to driverWhatsapp and then to "".
         * Reaching stage 5 or -1 clears the activity's active order and its stored key, but only
         * when that order is this session's pendingId.
         */
        void synchronizeDriver(JSONObject order) {
            a.lastStatus = order.optString("status", a.lastStatus);
            a.activeDriverPhone = order.optString("driverPhone",
                    order.optString("driverWhatsapp", ""));
            int route=MartTrackingModel.stage(order);
            if ((route == 5 || route== -1)
                    && pendingId.equals(a.activeId)) {
                a.activeId = "";
                a.sp.edit().remove("activeOrder").apply();
            }
        }

        /**
         * True only while a valid driver is assigned and the stage is from 1 to 4; chat and call
         * use this to decide.
         */
        boolean driverAction() {
            return lastOrder != null && MartModel.validId(
                    lastOrder.optString("driverUid"))
                    && MartTrackingModel.stage(lastOrder) > 0
                    && MartTrackingModel.stage(lastOrder) < 5;
        }

        /**
         * Opens the driver sheet for the current driver, using "Driver Lintas" when no name is
         * stored, together with the cached driverProfile.
         */
        void driverProfile() {
            if (lastOrder == null || !MartModel.validId(lastOrder.optString(
                    "driverUid"))) {
                message("Data driver belum tersedia.");
                return;
            }
            DriverProfileSheet.open(a,
                    lastOrder.optString("driverUid"),
                    lastOrder.optString("driverName", "Driver Lintas"),
                    lastOrder.optString("driverPlate"), driverProfile);
        }

        /**
         * Lists the items as lines of quantity, "×" and name. For example, quantity 2 of an item
         * named Tea gives "2 × Tea". Entries that are not objects are skipped.
         */
        void orderItems() {
            if (lastOrder == null) return;
            JSONArray items = lastOrder.optJSONArray("items");
            StringBuilder text = new StringBuilder();
            if (items != null) for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) text.append(item.optInt("quantity"))
                        .append(" × ").append(item.optString(
                        "name")).append("\n");
            }
            new AlertDialog.Builder(a).setTitle("Produk pesanan")
                    .setMessage(text.length() == 0 ? "Rincian produk belum tersedia."
                    : text.toString()).setPositiveButton("Tutup", null).show();
        }

        /**
         * Clears ratingBusy before reporting, so the user can send the rating again.
         */
        void ratingError(String message) {
            ratingBusy = false;
            try {
                emit("ratingError", new JSONObject().put("message", message));
            } catch (Exception ignored) {}
        }

        /**
         * Raising pollGeneration makes a poll already in flight drop its snapshot, which could
         * lack the rating, instead of overwriting lastOrder. The stars are also written into
         * lastOrder directly.
         */
        void ratingSaved(int stars) {
            ratingBusy = false;
            pollGeneration++;
            if (lastOrder != null) {
                try { lastOrder.put("customerRating", stars); }
                catch (Exception ignored) {}
            }
            try { emit("rating", new JSONObject().put("stars", stars)); }
            catch (Exception ignored) {}
        }

        /**
         * stars must be a JSON number with no fraction, from 1 to 5. For example, 4 and 4.0 pass,
         * while 4.5, 0 and the string "4" fail. A second call while a save is in flight is
         * ignored.
         */
        void rate(JSONObject request) {
            if (ratingBusy) return;
            Object raw = request.opt("stars");
            if (!(raw instanceof Number)
                    || ((Number) raw).doubleValue() != ((Number) raw)
                    .intValue() || ((Number) raw).intValue() < 1
                    || ((Number) raw).intValue() > 5) {
                ratingError("Pilih rating 1 sampai 5 bintang.");
                return;
            }
            int stars = ((Number) raw).intValue();
            if (!MartModel.validId(pendingId)) {
                ratingError("Pesanan belum tersedia.");
                return;
            }
            // The rating is validated against a fresh snapshot of the order.
            ratingBusy = true;
            a.fb.get("/orders/" + pendingId, (loaded, body) -> {
                if (!alive()) return;
                try {
                    if (!loaded) throw new Exception("Rating belum dapat diperiksa. Coba lagi.");
                    JSONObject order = new JSONObject(body);
                    order.put("id", pendingId);
                    // Only this customer's order, at stage 5 and with a valid driver, can be
                    // rated.
                    if (!a.appUid.equals(order.optString("customerUid"))
                            || MartTrackingModel.stage(order) != 5
                            || !MartModel.validId(order.optString("driverUid"))) {
                        throw new Exception("Rating tersedia untuk pesananmu yang sudah selesai.");
                    }
                    int existing = order.optInt("customerRating");
                    // A rating already stored is shown as saved and not written again, so repeated
                    // taps never change it.
                    if (existing >= 1 && existing <= 5) {
                        lastOrder = order;
                        ratingSaved(existing);
                        return;
                    }
                    JSONObject updates = MartTrackingModel.ratingUpdate(
                            order, a.appUid, stars,
                            System.currentTimeMillis());
                    boolean foodOrder = food;
                    String note = request.optString("comment", "").trim();
                    // Comments over 500 characters are refused. Tags outside the fixed list are
                    // dropped, and at most 6 are kept.
                    if (note.length() > 500) throw new Exception("Ulasan maksimal 500 karakter.");
                    String[] allowedTags = {
                            "Cepat", "Ramah", "Pesanan sesuai", "Makanan enak",
                            "Kemasan rapi", "Rekomendasi"
                    };
                    JSONArray submittedTags = request.optJSONArray("tags");
                    JSONArray tags = new JSONArray();
                    if (submittedTags != null) {
                        for (int i = 0; i < submittedTags.length(); i++) {
                            String tag = submittedTags.optString(i);
                            if (Arrays.asList(allowedTags).contains(tag)
                                    && tags.length() < 6) tags.put(tag);
                        }
                    }
                    String orderPath = "orders/" + pendingId + "/customerReview";
                    String driverPath = "driverReviews/"
                            + order.optString("driverUid") + "/" + pendingId;
                    updates.put("orders/" + pendingId + "/customerComment", note);
                    // The comment and tags are added only to review objects that ratingUpdate
                    // created at these two paths.
                    for (String path : new String[]{orderPath, driverPath}) {
                        JSONObject review = updates.optJSONObject(path);
                        if (review != null) {
                            review.put("comment", note).put("tags", tags);
                        }
                    }
                    // All path keys in updates go out in a single patch at "/"; lastOrder and the
                    // page are updated only after it succeeds.
                    a.fb.patch("/", updates, (saved, responseBody) -> {
                        if (!alive()) return;
                        if (!saved) {
                            ratingError("Rating belum tersimpan. Periksa koneksi dan coba lagi.");
                            return;
                        }
                        lastOrder = order;
                        ratingSaved(stars);
                    });
                } catch (Exception e) {
                    ratingError(e.getMessage() == null ? "Rating belum tersimpan." : e.getMessage());
                }
            });
        }

        /**
         * Restores a session built by tracking: it sends the entry card, the user and the stored
         * order, then refreshes the store card if storeId is valid. Polling starts only if the
         * order is not at stage 5 or -1.
         */
        void resume() {
            try {
                emit("entry", MartModel.merchant(entryMerchant, entryId));
                emit("user", user()); publishOrder(resumeOrder);
                if (MartModel.validId(storeId)) {
                    a.fb.get("/merchants/" + storeId,
                            (ok, body) -> {
                        if (!alive() || !ok) return;
                        try { emit("storeUpdate", MartModel.merchant(
                                new JSONObject(body), storeId)); }
                        catch (Exception ignored) {}
                    });
                }
                if (MartTrackingModel.stage(resumeOrder) != 5
                        && MartTrackingModel.stage(resumeOrder) != -1) poll();
            } catch (Exception e) { error("Pesanan belum dapat dimuat."); }
        }
        /**
         * Opens the system document picker for images; the chosen URI comes back through
         * onActivityResult to readProof.
         */
        void pickProof() {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                a.startActivityForResult(intent, PROOF_REQUEST);
            } catch (Exception e) {
                message("Galeri gambar belum tersedia.");
            }
        }
        /**
         * Reads the chosen image on a worker thread. Reading stops once the file exceeds 5 MB
         * (5,242,880 bytes). The image is scaled down, turned into a JPEG data URL and accepted
         * only if no newer proof pick or quote change happened meanwhile.
         */
        void readProof(Uri uri) {
            long generation = ++proofGeneration; Quote checked = quote;
            new Thread(() -> {
                try {
                    ByteArrayOutputStream bytes =
                            new ByteArrayOutputStream();
                    try (InputStream input = a.getContentResolver()
                            .openInputStream(uri)) {
                        if (input == null) throw new Exception();
                        byte[] buffer = new byte[8192]; int read;
                        while ((read = input.read(buffer)) != -1) {
                            bytes.write(buffer, 0, read);
                            if (bytes.size() > 5 * 1024 * 1024) throw new Exception("Bukti pembayaran maksimal 5 MB.");
                        }
                    }
                    byte[] source = bytes.toByteArray();
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // This first decode fills in only the width and height; no zero or negative
                    // size is accepted.
                    BitmapFactory.decodeByteArray(source, 0, source.length,
                            bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new Exception("Pilih gambar JPG atau PNG yang valid.");
                    // The sample size doubles until the longest side divided by it is at most
                    // 1600. For example, a 4000×3000 image goes 1, 2, 4 and decodes at about
                    // 1000×750.
                    int sample = 1; while (Math.max(bounds.outWidth,
                            bounds.outHeight) / sample > 1_600) sample *= 2;
                    BitmapFactory.Options options =
                            new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0,
                            source.length, options);
                    if (bitmap == null) throw new Exception("Gambar tidak dapat dibaca.");
                    ByteArrayOutputStream output =
                            new ByteArrayOutputStream();
                    // Re-encoded as JPEG at quality 85 whatever the source format, which matches
                    // the data URL's image/jpeg type.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
                    bitmap.recycle();
                    String image = "data:image/jpeg;base64,"
                            + Base64.encodeToString(output.toByteArray(),
                            Base64.NO_WRAP);
                    MAIN.post(() -> {
                        // The result is ignored if a newer pick raised proofGeneration or the
                        // quote was replaced or dropped while decoding.
                        if (alive() && generation == proofGeneration && quote == checked) {
                            proof = image;
                            try { emit("proof", new JSONObject()
                                    .put("image", image)); }
                            catch (Exception ignored) {}
                        }
                    });
                } catch (Exception e) {
                    MAIN.post(() -> message(e.getMessage() == null ? "Bukti pembayaran belum dapat dibaca." : e.getMessage()));
                }
            }, "LintasMartProof").start();
        }
        /**
         * Either fine or coarse permission is enough. Without either, both are requested with
         * request code 4862 and the user is asked to tap again, because the grant result is not
         * awaited here. The newest last-known fix across enabled providers is used, and it is
         * rejected if older than 120,000 ms, that is 2 minutes.
         */
        void locate() {
            try {
                if (a.checkSelfPermission(android.Manifest.permission
                        .ACCESS_FINE_LOCATION) != PackageManager
                        .PERMISSION_GRANTED && a
                        .checkSelfPermission(android.Manifest.permission
                                .ACCESS_COARSE_LOCATION) != PackageManager
                        .PERMISSION_GRANTED) {
                    a.requestPermissions(new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission
                                    .ACCESS_COARSE_LOCATION
                    }, 4862);
                    message("Aktifkan izin lokasi, lalu tekan Lokasi saya lagi.");
                    return;
                }
                LocationManager manager = (LocationManager)
                        a.getSystemService(Context.LOCATION_SERVICE);
                Location best = null;
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(
                            provider);
                    if (location != null && (best == null || location
                            .getTime() > best.getTime())) best = location;
                }
                if (best == null || System.currentTimeMillis() - best.getTime() > 120_000L) {
                    message("Lokasi terbaru belum tersedia. Aktifkan GPS atau isi alamat manual.");
                    return;
                }
                // Locale.US keeps "." as the decimal mark; for example, 1.5 and 2.25 become
                // "1.500000, 2.250000".
                String address = String.format(Locale.US,
                        "%.6f, %.6f", best.getLatitude(), best.getLongitude());
                emit("location", new JSONObject().put("address", address));
            } catch (Exception e) {
                message("Lokasi belum tersedia. Isi alamat lengkap secara manual.");
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(
                Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * One fare calculation. seq is the page's request number. cart is the checked quantities as
     * JSON text, used by sameCart. subtotal is checkedCart's total. discount and voucher are set
     * by paymentReady.
     */
    private static final class Quote {
        int seq, fare, subtotal, discount;
        double km;
        String store, to, cart, voucher = "";
    }

    /**
     * Methods called from the page's JavaScript. They run on a WebView background thread, so most
     * are posted to MAIN through run before they touch the session.
     */
    public static final class Bridge {
        private final Session session;
        Bridge(Session session) { this.session = session; }
        /**
         * Drops the task if the session is no longer alive. Any exception, including a bad request
         * from json(), becomes one generic error in the page instead of escaping on the main
         * thread.
         */
        private void run(Runnable task) {
            MAIN.post(() -> {
                if (session.alive()) {
                    try { task.run(); }
                    catch (Exception e) {
                        session.error("Tindakan belum dapat dijalankan. Coba lagi.");
                    }
                }
            });
        }
        /**
         * Rejects a null body or one over 200,000 characters, and any parse failure, with
         * IllegalArgumentException.
         */
        private JSONObject json(String text) {
            try {
                if (text == null || text.length() > 200_000)
                    throw new Exception();
                return new JSONObject(text);
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid request");
            }
        }
        /**
         * First call from a loaded page, and it picks the start path. Wallet mode gets only the
         * user. A restored order resumes. An entry store opens its products. Otherwise the catalog
         * loads.
         */
        @JavascriptInterface public void ready(String ignored) {
            run(() -> {
                if (session.wallet) {
                    session.emit("user", session.user());
                } else if (session.resumeOrder != null) session.resume();
                else if (!session.entryId.isEmpty()) {
                    try {
                        // The entry merchant is put into the catalog first, because products()
                        // rejects stores that are not in merchants.
                        session.merchants.put(session.entryId,
                                session.entryMerchant);
                        session.emit("entry", MartModel.merchant(
                                session.entryMerchant, session.entryId));
                        session.emit("user", session.user());
                        session.products(session.entryId);
                    } catch (Exception e) {
                        session.error("Toko belum dapat dibuka.");
                    }
                } else {
                    session.emit("user", session.user());
                    session.merchants();
                }
            });
        }
        @JavascriptInterface public void merchants(String ignored) {
            run(session::merchants);
        }
        @JavascriptInterface
        public void products(String id) { run(() -> session.products(id)); }
        @JavascriptInterface
        public void quote(String body) {
            run(() -> session.quote(json(body)));
        }
        @JavascriptInterface
        public void saveCart(String body) {
            run(() -> session.saveCart(json(body)));
        }
        @JavascriptInterface
        public void preparePayment(String body) {
            run(() -> session.preparePayment(json(body)));
        }
        @JavascriptInterface
        public void submit(String body) {
            run(() -> session.submit(json(body)));
        }
        /**
         * Only stores in the loaded catalog can be toggled; the full favorites list is sent back
         * after each toggle.
         */
        @JavascriptInterface public void favorite(String id) {
            run(() -> { if (MartModel.validId(id)
                    && session.merchants.optJSONObject(id) != null) {
                session.a.toggleFav(id);
                session.emit("favorite", session.favorites());
            }});
        }
        @JavascriptInterface public void proof(String ignored) {
            run(session::pickProof);
        }
        /**
         * The page's current address is passed to AddressPicker as the starting value, and the
         * chosen address returns as a "location" message.
         */
        @JavascriptInterface public void pickAddress(String body) {
            run(() -> AddressPicker.show(session.a,
                    json(body).optString("current"), address -> {
                try { session.emit("location", new JSONObject()
                        .put("address", address)); }
                catch (Exception ignored) {}
            }));
        }
        @JavascriptInterface public void locate(String ignored) {
            run(session::locate);
        }
        /**
         * Puts the page's value on the clipboard under the label "Nominal pembayaran Lintas", then
         * confirms with a message.
         */
        @JavascriptInterface
        public void copy(String value) {
            run(() -> {
                ClipboardManager clipboard = (ClipboardManager)
                        session.a.getSystemService(Context.
                                CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "Nominal pembayaran Lintas", value));
                session.message("Nominal pembayaran disalin.");
            });
        }

        @JavascriptInterface public void help(String ignored) {
            run(() -> new AlertDialog.Builder(session.a)
                    .setTitle("Pembayaran QRIS Manual")
                    .setMessage("Bayar sesuai nominal ke QRIS toko, lalu upload bukti pembayaran. Pembayaran akan diperiksa secara manual; upload bukan bukti pembayaran sudah terverifikasi.")
                    .setPositiveButton("Mengerti", null).show());
        }

        /**
         * Cancelling is offered only at stage 0; at every other stage the user gets a message
         * instead.
         */
        @JavascriptInterface public void cancel(String ignored) {
            run(() -> {
                if (session.lastOrder != null
                        && MartTrackingModel.stage(session.lastOrder) == 0) {
                    CancelUI.show(session.a);
                } else {
                    session.message("Pesanan yang diterima driver tidak dapat dibatalkan pelanggan.");
                }
            });
        }

        @JavascriptInterface public void chat(String ignored) {
            run(() -> {
                if (session.driverAction())
                    session.a.orderChat();
                else session.message(
                        "Chat tersedia setelah driver ditemukan.");
            });
        }
        @JavascriptInterface public void call(String ignored) {
            run(() -> {
                if (session.driverAction())
                    session.a.contactDriver();
                else session.message(
                        "Kontak driver belum tersedia.");
            });
        }

        @JavascriptInterface public void osmCopyright(String ignored) {
            run(() -> {
                try {
                    session.a.startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                            "https://www.openstreetmap.org/copyright")));
                } catch (Exception e) {
                    session.message("© OpenStreetMap contributors — "
                            + "openstreetmap.org/copyright");
                }
            });
        }

        /**
         * Sends a copy of the order with map points for the page's map view; unlike emitOrder,
         * only the entry merchant is used as the store here.
         */
        @JavascriptInterface public void nativeTracking(String ignored) {
            run(() -> {
                if (session.lastOrder == null) {
                    session.message("Pesanan belum tersedia.");
                    return;
                }
                try {
                    JSONObject payload = new JSONObject(
                            session.lastOrder.toString());
                    payload.put("map", MartMapModel.points(
                            session.lastOrder, session.entryMerchant,
                            session.driverProfile));
                    session.emit("openMap", payload);
                } catch (Exception e) {
                    session.message("Peta belum tersedia.");
                }
            });
        }

        @JavascriptInterface public void driverProfile(String ignored) {
            run(session::driverProfile);
        }

        @JavascriptInterface public void orderItems(String ignored) {
            run(session::orderItems);
        }

        @JavascriptInterface public void rate(String body) {
            run(() -> session.rate(json(body)));
        }

        /**
         * Leaving to home is allowed only at stage 5; before that the user is told to use Back.
         */
        @JavascriptInterface public void home(String ignored) {
            run(() -> {
                if (session.lastOrder != null
                        && MartTrackingModel.stage(session.lastOrder) == 5) {
                    session.dialog.dismiss();
                    HomeBanner584.home(session.a);
                } else session.message("Gunakan tombol Kembali untuk keluar dari status pesanan.");
            });
        }

        @JavascriptInterface public void orderHelp(String ignored) {
            run(() -> new AlertDialog.Builder(session.a).setTitle("Bantuan Pesanan")
                    .setMessage("Pantau status pesanan di layar ini. Hubungi driver melalui Chat atau Telepon setelah driver ditemukan.")
                    .setPositiveButton("Tutup", null).show());
        }

        /**
         * Shares the entry store's name and address, each taken from the first of its listed
         * fields that has a value. Nothing happens without an entry merchant.
         */
        @JavascriptInterface public void share(String ignored) {
            run(() -> {
                if (session.entryMerchant == null) return;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "Lintas Food — "
                        + MartModel.text(session.entryMerchant, "merchantName", "storeName", "name")
                        + "\n" + MartModel.text(session.entryMerchant, "address", "merchantAddress", "storeAddress"));
                session.a.startActivity(Intent.createChooser(intent, "Bagikan resto"));
            });
        }

        @JavascriptInterface public void history(String ignored) {
            run(() -> {
                session.dialog.dismiss(); session.a.history();
            });
        }
        /**
         * Food sessions return to FoodUI and all others to HomeReference, after the dialog is
         * dismissed.
         */
        @JavascriptInterface public void close(String ignored) {
            run(() -> {
                session.dialog.dismiss();
                if (session.food) FoodUI.show(session.a, "Food");
                else HomeReference.show(session.a);
            });
        }


        @JavascriptInterface public void recover138(String ignored) {
            run(new MartRecover138(session));
        }

        /**
         * Not wrapped in run; Features150.proofOnMain gets the call on the bridge thread with the
         * pendingId current at that moment.
         */
        @JavascriptInterface public void deliveryProof150(String ignored) {
            Features150.proofOnMain(session.a, session.pendingId);
        }

        /**
         * json runs here outside run, so a bad body throws IllegalArgumentException out of this
         * call instead of reaching session.error.
         */
        @JavascriptInterface public void merchantRate150(String body) {
            Features150.merchantRateOnMain(session, json(body));
        }

        @JavascriptInterface public void refresh138(String ignored) {
            run(new MartRefresh138(session));
        }

        /**
         * Handed straight to Wallet241.run from the bridge thread; as with merchantRate150, a bad
         * body throws from json before that call.
         */
        @JavascriptInterface public void wallet241(String body) {
            Wallet241.run(session, json(body));
        }

        @JavascriptInterface public void navigate256(String body) {
            run(new WalletNavigation256(session, body));
        }

        /**
         * Passes the current lastOrder, which may be null, to Features150.rebookOnMain without
         * going through run.
         */
        @JavascriptInterface public void rebook(String ignored) {
            Features150.rebookOnMain(session.a, session.lastOrder);
        }

        /**
         * Sends the parsed draft to Features151.saveOnMain; like the calls above, it is not posted
         * through run.
         */
        @JavascriptInterface public void saveDraft151(String body) {
            Features151.saveOnMain(session, json(body));
        }
    }
}
