/*
 * Supports follow-up actions on a customer's orders: rebooking a past order after re-reading it
 * and its merchant, showing a delivery-proof photo, and submitting a merchant rating. It also
 * derives merchant open or closed labels for the store directory and builds a background search
 * index from each store's catalog. Server reads arrive as callbacks from the activity's fb client,
 * and the *OnMain entry points post work to the main looper. Static weak maps keyed by activity,
 * screen or session hold per-UI state: busy flags that block duplicate requests, and a rebook
 * draft. rebook parks that draft in DRAFTS, rideDraft or bindDraft takes it, and draftReady emits
 * it once the session's store matches.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import id.biz.satset.integration.SharedSync;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Features150 {
    /**
     * Main-thread handler used by the *OnMain methods and to space out catalog reads during
     * indexing.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Rebook drafts bound to a mart session by bindDraft; each waits in draftReady until the
     * session's storeId equals the draft's merchant id, and weak keys let a discarded session drop
     * its draft.
     */
    static final WeakHashMap<MartUI.Session, JSONObject> SESSION_DRAFTS = new WeakHashMap<>();
    /**
     * Rebook order held per activity between rebook and the screen that opens next; both readers
     * remove it, so each draft is used once.
     */
    static final WeakHashMap<Activity, JSONObject> DRAFTS = new WeakHashMap<>();
    /**
     * Store ids already taken for catalog indexing on each directory screen, so each store is read
     * at most once per screen.
     */
    static final WeakHashMap<MartDirectoryUI.Screen, Set<String>> INDEXING = new WeakHashMap<>();
    /**
     * Product names and categories per store id, appended by searchText; this map has strong keys,
     * unlike the weak maps around it.
     */
    static final Map<String, String> SEARCH = new HashMap<>();
    /**
     * True while a catalog read is in flight for a screen, so nextIndex issues reads one at a
     * time.
     */
    static final WeakHashMap<MartDirectoryUI.Screen, Boolean> INDEX_BUSY = new WeakHashMap<>();
    /**
     * True while a rebook request is waiting for an activity, so repeated taps are ignored until
     * the callback clears it.
     */
    static final WeakHashMap<Activity, Boolean> REBOOKING = new WeakHashMap<>();

    /**
     * Defers rebook to the main thread, where its toasts and screen changes must run.
     */
    public static void rebookOnMain(Activity activity, JSONObject order) {
        MAIN.post(() -> rebook(activity, order));
    }

    public static void proofOnMain(Activity activity, String id) {
        MAIN.post(() -> proof(activity, id));
    }

    public static void merchantRateOnMain(MartUI.Session session, JSONObject rating) {
        MAIN.post(() -> merchantRate(session, rating));
    }

    /**
     * Returns true when the action carries the rebook150: or proof150: prefix, even if the order
     * is absent, and false for other actions or after a failure.
     */
    public static boolean historyAction(Activity activity, JSONObject orders, String action) {
        try {
            if (action.startsWith("rebook150:")) {
                // Strips the 10-character prefix, e.g. "rebook150:abc".substring(10) gives "abc".
                String id = action.substring(10);
                JSONObject order = orders == null ? null : orders.optJSONObject(id);
                // Rebooks a copy, so putting the id does not change the caller's orders object.
                if (order != null) rebook(activity, new JSONObject(order.toString()).put("id", id));
                return true;
            }
            if (action.startsWith("proof150:")) {
                proof(activity, action.substring(9));
                return true;
            }
        } catch (Exception ignored) {
            // Only a MainActivity can show the toast; after it the method falls through to false.
            if (activity instanceof MainActivity) ((MainActivity) activity).toast("Pesanan belum dapat dibaca.");
        }
        return false;
    }

    static boolean valid(String id) {
        // Accepts 1 to 180 letters, digits, underscores or hyphens, so ids placed in /orders/ and
        // /merchants/ paths contain no slashes or dots; null and empty are rejected.
        return id != null && id.matches("[A-Za-z0-9_-]{1,180}");
    }

    /**
     * Writes a label (status150) and a final open flag into target. Precedence: unavailable
     * (admin-disabled, inactive or SharedSync.blocked) beats paused, paused beats unknown, and
     * unknown beats open or closed. Example: {isOpen:"buka", busy:true} resolves as open but
     * paused, so status150 is "Tidak menerima pesanan" and open is false.
     */
    public static void enrichMerchant(JSONObject merchant, JSONObject target) {
        try {
            boolean disabled = merchant.optBoolean("adminDisabled")
                    || !merchant.optBoolean("active", true);
            boolean paused = merchant.optBoolean("paused")
                    || merchant.optBoolean("temporarilyClosed")
                    || merchant.optBoolean("busy")
                    || (merchant.has("acceptingOrders")
                            && !merchant.optBoolean("acceptingOrders"));
            // Starts from the value already placed in the target; merchant fields may override it.
            boolean haveStatus = target.optBoolean("open");
            boolean resolved = false;
            // Checked in this order; the first field whose lower-cased text is a known word
            // decides, and unknown values such as "maybe" move on to the next field.
            String[] fields = new String[]{"open", "isOpen", "storeOpen", "isOnline", "online",
                    "operatingStatus"};
            for (String field : fields) {
                if (!merchant.has(field)) continue;
                // String.valueOf lets booleans, numbers and strings compare alike: Boolean true
                // becomes "true" and the number 1 becomes "1".
                String value = String.valueOf(merchant.opt(field)).toLowerCase(Locale.ROOT);
                if (Arrays.asList("true", "1", "open", "buka", "online").contains(value)) {
                    resolved = true;
                    haveStatus = true;
                    break;
                }
                if (Arrays.asList("false", "0", "closed", "tutup", "offline").contains(value)) {
                    resolved = true;
                    haveStatus = false;
                    break;
                }
            }
            // Falls back to active when no listed field resolved; if active is absent too, the
            // status stays unresolved.
            if (!resolved && merchant.has("active")) {
                resolved = true;
                haveStatus = merchant.optBoolean("active");
            }
            boolean unavailable = disabled || SharedSync.blocked(merchant);
            String status = unavailable ? "Toko tidak tersedia"
                    : paused ? "Tidak menerima pesanan"
                    : !resolved ? "Status belum tersedia"
                    : haveStatus ? "Buka" : "Tutup";
            // open also needs a resolved status, so an open value of true seeded by the caller
            // ends false when the merchant has none of the listed fields and no active.
            target.put("status150", status)
                    .put("open", haveStatus && !paused && !unavailable && resolved);
        } catch (Exception ignored) {
        }
    }

    /**
     * Seeds open from store.open == 1 and runs enrichMerchant on the raw record; a null raw
     * resolves nothing and gives "Status belum tersedia".
     */
    public static String status(MartDirectoryData.Store store) {
        JSONObject result = new JSONObject();
        try {
            result.put("open", store.open == 1);
            enrichMerchant(store.raw == null ? new JSONObject() : store.raw, result);
            return result.optString("status150", "Status belum tersedia");
        } catch (Exception e) {
            return "Status belum tersedia";
        }
    }

    /**
     * Seeds open from the merchant's own open, else active, else true, then lets enrichMerchant
     * decide; any exception denies ordering.
     */
    public static boolean canOrder(JSONObject merchant) {
        JSONObject result = new JSONObject();
        try {
            result.put("open", merchant.optBoolean("open", merchant.optBoolean("active", true)));
            enrichMerchant(merchant, result);
            return result.optBoolean("open");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shortens the paused and unavailable labels for the canvas view; other labels pass through.
     */
    public static String statusCanvas(MartDirectoryData.Store store) {
        String status = status(store);
        if (status.equals("Tidak menerima pesanan")) return "Jeda";
        if (status.equals("Toko tidak tersedia")) return "Nonaktif";
        return status;
    }

    /**
     * Returns 1 for Buka, -1 for an unknown status, and 0 for every other label (closed, paused or
     * unavailable).
     */
    public static int state(MartDirectoryData.Store store) {
        String status = status(store);
        if (status.equals("Buka")) return 1;
        return status.equals("Status belum tersedia") ? -1 : 0;
    }

    /**
     * Text for search filtering: name, address and indexed catalog text, lower-cased with
     * Locale.ROOT. A store not yet indexed matches on name and address only, and a null name or
     * address appears as "null".
     */
    public static String searchText(MartDirectoryData.Store store) {
        String products = SEARCH.get(store.id);
        return (store.name + " " + store.address + " " + (products == null ? "" : products))
                .toLowerCase(Locale.ROOT);
    }

    public static void index(MartDirectoryUI.Screen screen) {
        // Indexing starts only while the screen is active, has stores and the search box holds
        // non-blank text, so catalogs are read only when a query needs them.
        if (!screen.active() || screen.all == null || screen.all.isEmpty()
                || screen.search.getText().toString().trim().isEmpty()) return;
        // Reuses the screen's set so a later call skips stores already read.
        Set<String> done = INDEXING.get(screen);
        if (done == null) {
            done = new HashSet<>();
            INDEXING.put(screen, done);
        }
        nextIndex(screen, done);
    }

    /**
     * Reads one unindexed catalog per call: it marks the store done, sets the busy flag and
     * returns. The callback stores the text, re-renders, clears busy and schedules the next call
     * 100 ms later. The chain ends when no store is left or the screen goes inactive; ids that
     * fail valid are never read.
     */
    static void nextIndex(MartDirectoryUI.Screen screen, Set<String> done) {
        if (!screen.active() || Boolean.TRUE.equals(INDEX_BUSY.get(screen))) return;
        for (MartDirectoryData.Store store : screen.all) {
            if (!valid(store.id) || done.contains(store.id)) continue;
            // Marked before the read, so a failed catalog is not retried on this screen.
            done.add(store.id);
            INDEX_BUSY.put(screen, true);
            MerchantCatalogRead.read(screen.activity, "/merchantMenus/" + store.id, catalog -> {
                // An inactive screen stops the chain here, without rendering or scheduling another
                // read.
                if (!screen.active()) return;
                try {
                    // A null catalog or one carrying the error marker counts as a failure; the
                    // catch leaves SEARCH unchanged and the chain still continues.
                    if (catalog == null || catalog.contains("_satsetCatalogError")) throw new Exception();
                    JSONArray products = MartModel.products(catalog);
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject item = products.optJSONObject(i);
                        if (item != null) {
                            text.append(' ').append(item.optString("name"))
                                    .append(' ').append(item.optString("category"));
                        }
                    }
                    SEARCH.put(store.id, text.toString());
                } catch (Exception ignored) {
                }
                // Re-renders so the current query picks up the new text.
                screen.render();
                INDEX_BUSY.put(screen, false);
                MAIN.postDelayed(() -> nextIndex(screen, done), 100);
            });
            return;
        }
    }

    /**
     * Re-reads the order before rebooking and checks that it belongs to this user and is not still
     * active. Orders that are neither food nor mart reopen a ride session prefilled from the
     * order. Food and mart orders then read the merchant, which must be open per enrichMerchant,
     * before its menu opens. Each branch first leaves the order in DRAFTS for the next screen.
     */
    public static void rebook(Activity activity, JSONObject history) {
        if (!(activity instanceof MainActivity) || history == null) return;
        MainActivity screen = (MainActivity) activity;
        // Ignores the call while an earlier rebook is still waiting for a response.
        if (Boolean.TRUE.equals(REBOOKING.get(screen))) return;
        String id = history.optString("id");
        if (!valid(id)) {
            screen.toast("Pesanan belum dapat dibaca.");
            return;
        }
        REBOOKING.put(screen, true);
        screen.toast("Memeriksa pesanan dan ketersediaan terbaru…");
        screen.fb.get("/orders/" + id, (ok, body) -> {
            // Cleared first, so any throw below leaves rebooking available again.
            REBOOKING.remove(screen);
            try {
                if (screen.isFinishing() || !ok)
                    throw new Exception("Pesanan belum dapat diperiksa. Coba lagi.");
                JSONObject current = new JSONObject(body).put("id", id);
                // A missing customerUid reads as an empty string, which never equals a set appUid,
                // so the order is refused.
                if (!screen.appUid.equals(current.optString("customerUid")))
                    throw new Exception("Pesanan tidak tersedia untuk akun ini.");
                int stage = MartTrackingModel.stage(current);
                // Stages 0 through 4 are refused; negative stages and 5 or above go on.
                if (stage >= 0 && stage < 5) throw new Exception("Pesanan masih aktif.");
                if (!MartTrackingModel.isFood(current) && !MartTrackingModel.isMart(current)) {
                    // Closes any ride session already open on this screen before replacing it.
                    RideUI.Session active = RideUI.SESSIONS.get(screen);
                    if (active != null) active.close(false);
                    String text = (current.optString("service")
                            + current.optString("serviceName")
                            + current.optString("serviceType")).toLowerCase(Locale.ROOT);
                    RideUI.Session ride = new RideUI.Session(screen);
                    // The pattern trims to .*(kirim|express).*, so service text containing kirim
                    // or express marks a kirim ride; "Kirim Barang" lower-cases to a match.
                    ride.kirim = text.matches(".*(kirim|express).* ".trim());
                    ride.from = current.optString("from");
                    ride.to = current.optString("to");
                    ride.notes = current.optString("notes");
                    if (current.optJSONObject("parcel") != null) ride.parcel = current.optJSONObject("parcel");
                    RideUI.SESSIONS.put(screen, ride);
                    // rideDraft later takes this order from DRAFTS.
                    DRAFTS.put(screen, current);
                    ride.open(null);
                    return;
                }
                // Falls back to merchantUid when merchantId is absent.
                String merchantId = current.optString("merchantId",
                        current.optString("merchantUid"));
                if (!valid(merchantId)) throw new Exception("Toko pada pesanan ini tidak tersedia.");
                // Set again so taps during the merchant read are also ignored.
                REBOOKING.put(screen, true);
                screen.fb.get("/merchants/" + merchantId, (peekOk, peekBody) -> {
                    REBOOKING.remove(screen);
                    try {
                        // A body reading "null" means no merchant is stored at that path.
                        if (screen.isFinishing() || !peekOk || peekBody == null || peekBody.equals("null"))
                            throw new Exception("Toko belum dapat diperiksa.");
                        JSONObject merchant = new JSONObject(peekBody);
                        // MartModel.merchant builds the menu object that enrichMerchant then marks
                        // with open and status150.
                        JSONObject menu = MartModel.merchant(merchant, merchantId);
                        enrichMerchant(merchant, menu);
                        // Example: a paused merchant gives "Tidak menerima pesanan. Pesan ulang
                        // saat toko buka."
                        if (!menu.optBoolean("open"))
                            throw new Exception(menu.optString("status150", "Toko sedang tutup")
                                    + ". Pesan ulang saat toko buka.");
                        // Stored only after the open check, so a closed merchant leaves no draft.
                        DRAFTS.put(screen, current);
                        if (MartTrackingModel.isFood(current))
                            MartUI.openFoodMerchant(screen, merchantId, merchant);
                        else MartUI.openMerchant(screen, merchantId, merchant);
                    } catch (Exception error) {
                        screen.toast(error.getMessage());
                    }
                });
            } catch (Exception error) {
                // An exception with a null message falls back to a generic text.
                screen.toast(error.getMessage() == null
                        ? "Pesanan belum dapat dibaca." : error.getMessage());
            }
        });
    }

    /**
     * Attaches the pending rebook order to a ride draft under rebook150 and removes it from
     * DRAFTS; does nothing when no rebook is pending.
     */
    public static void rideDraft(RideUI.Session ride, JSONObject draft) {
        JSONObject rebook = DRAFTS.remove(ride.activity);
        if (rebook == null) return;
        try {
            draft.put("rebook150", rebook);
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves a pending rebook from the activity to this mart session, so it can wait until the
     * session's store matches.
     */
    public static void bindDraft(MartUI.Session session) {
        JSONObject draft = DRAFTS.remove(session.activity);
        if (draft != null) SESSION_DRAFTS.put(session, draft);
    }

    /**
     * Emits the draft only when the session's store is the order's merchant; otherwise the draft
     * stays bound and a later call can still match.
     */
    public static void draftReady(MartUI.Session session) {
        JSONObject draft = SESSION_DRAFTS.get(session);
        if (draft == null) return;
        String merchantId = draft.optString("merchantId", draft.optString("merchantUid"));
        if (!merchantId.equals(session.storeId)) return;
        SESSION_DRAFTS.remove(session);
        session.emit("rebookDraft150", draft);
    }

    /**
     * Checks stars and comment locally, re-reads the order to confirm ownership and stage 5, then
     * writes the rating to the order and to the merchant's reviews in one multi-path patch. If the
     * order already has a rating from 1 to 5, the saved review is emitted and nothing is written.
     * ratingBusy blocks overlapping submissions and is cleared on each path that gets a response
     * while the session is alive.
     */
    public static void merchantRate(MartUI.Session session, JSONObject payload) {
        if (!session.alive() || session.ratingBusy) return;
        int stars = payload.optInt("stars");
        Object raw = payload.opt("stars");
        String comment = payload.optString("comment").trim();
        // Requires a JSON number equal to its int value: 4 passes, 4.5 fails because optInt gives
        // 4, and the string "4" fails because it is not a Number.
        if (!(raw instanceof Number) || ((Number) raw).doubleValue() != stars
                || stars < 1 || stars > 5 || comment.length() > 500) {
            session.emit("merchantRatingError150",
                    error("Pilih 1–5 bintang. Ulasan maksimal 500 karakter."));
            return;
        }
        String id = session.pendingId;
        // A missing or malformed pending order id is ignored without an error event.
        if (!valid(id)) return;
        session.ratingBusy = true;
        session.activity.fb.get("/orders/" + id, (ok, body) -> {
            if (!session.alive()) return;
            try {
                if (!ok) throw new Exception("Pesanan belum dapat diperiksa.");
                JSONObject order = new JSONObject(body);
                if (!session.activity.appUid.equals(order.optString("customerUid"))
                        || MartTrackingModel.stage(order) != 5)
                    throw new Exception("Ulasan tersedia setelah pesanan selesai.");
                String merchantId = order.optString("merchantId",
                        order.optString("merchantUid"));
                if (!valid(merchantId)) throw new Exception("Toko pesanan tidak tersedia.");
                // optInt gives 0 when the field is absent, which falls outside 1 to 5.
                int previous = order.optInt("merchantRating150");
                if (previous >= 1 && previous <= 5) {
                    session.ratingBusy = false;
                    JSONObject savedReview = order.optJSONObject("merchantReview150");
                    session.emit("merchantRating150", savedReview == null
                            ? new JSONObject().put("stars", previous).put("comment", "")
                            : savedReview);
                    return;
                }
                JSONObject summary = new JSONObject().put("stars", stars).put("comment", comment)
                        .put("customerUid", session.activity.appUid).put("orderId", id)
                        .put("merchantId", merchantId).put("createdAt", System.currentTimeMillis());
                // Keys are paths from the root, so one patch sets both order fields and
                // merchantReviews/<merchant>/<order> together; keying reviews by order id allows
                // one review per order.
                JSONObject update = new JSONObject()
                        .put("orders/" + id + "/merchantRating150", stars)
                        .put("orders/" + id + "/merchantReview150", summary)
                        .put("merchantReviews/" + merchantId + "/" + id, summary);
                session.activity.fb.patch("/", update, (saved, ignored) -> {
                    if (!session.alive()) return;
                    session.ratingBusy = false;
                    if (saved) {
                        try {
                            // Keeps the session's cached order matched with the server, so a view
                            // built from it shows the rating.
                            if (session.lastOrder != null) {
                                session.lastOrder.put("merchantRating150", stars)
                                        .put("merchantReview150", summary);
                            }
                        } catch (Exception ignoredUpdate) { }
                        session.emit("merchantRating150", summary);
                    } else {
                        session.emit("merchantRatingError150", error(
                                "Ulasan toko belum tersimpan. Periksa koneksi atau izin server, lalu coba lagi."));
                    }
                });
            } catch (Exception error) {
                session.ratingBusy = false;
                session.emit("merchantRatingError150", error(error.getMessage()));
            }
        });
    }

    /**
     * Wraps a message as {message: ...}; with org.json, putting a null value removes the key, so a
     * null message gives an empty object.
     */
    static JSONObject error(String message) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("message", message);
        } catch (Exception ignored) {
        }
        return payload;
    }

    /**
     * Reads the order, checks that it is the user's and at stage 5, then follows
     * proofs152.delivery.imageRef to a second read for the image. That value may be a JSON string
     * or an object with imageBase64 or dataUrl, with or without a data: prefix. It is decoded,
     * checked against sha256 when one is given, downsampled and shown; a missing or rejected
     * reference shows the dialog without a photo.
     */
    public static void proof(Activity activity, String id) {
        if (!(activity instanceof MainActivity) || !valid(id)) return;
        MainActivity screen = (MainActivity) activity;
        screen.fb.get("/orders/" + id, (ok, body) -> {
            try {
                if (screen.isFinishing() || !ok) throw new Exception("Bukti belum dapat diperiksa.");
                JSONObject order = new JSONObject(body).put("id", id);
                if (!screen.appUid.equals(order.optString("customerUid"))
                        || MartTrackingModel.stage(order) != 5)
                    throw new Exception("Bukti tersedia untuk pesananmu yang sudah selesai.");
                JSONObject proofs = order.optJSONObject("proofs152");
                JSONObject proof = proofs == null ? null : proofs.optJSONObject("delivery");
                if (proof == null) {
                    showProof(screen, order, null, "Foto bukti pengantaran belum tersedia.");
                    return;
                }
                String reference = proof.optString("imageRef");
                // Keeps the reference inside orderProofImagesV153/, with no .. or ? and at most
                // 400 characters, before it becomes a read path.
                if (!reference.startsWith("orderProofImagesV153/") || reference.contains("..")
                        || reference.contains("?") || reference.length() > 400) {
                    showProof(screen, order, null, "Foto bukti pengantaran belum tersedia.");
                    return;
                }
                screen.fb.get("/" + reference, (imageOk, imageBody) -> {
                    try {
                        if (screen.isFinishing()) return;
                        if (!imageOk || imageBody == null)
                            throw new Exception();
                        Object parsed = new JSONTokener(imageBody).nextValue();
                        // A parsed value that is neither String nor JSONObject fails the cast, and
                        // the catch shows the load-failure message.
                        String encoded = parsed instanceof String ? (String) parsed
                                : ((JSONObject) parsed).optString("imageBase64",
                                        ((JSONObject) parsed).optString("dataUrl"));
                        int comma = encoded.indexOf(',');
                        // Example: "data:image/jpeg;base64,AAAA" keeps "AAAA".
                        if (encoded.startsWith("data:")) encoded = encoded.substring(comma + 1);
                        // Caps the encoded text at ten million characters before decoding.
                        if (encoded.length() > 10_000_000) throw new Exception();
                        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
                        String expected = proof.optString("sha256");
                        // The hash is checked only when sha256 is exactly 64 lower-case hex
                        // digits; otherwise the image is shown unchecked.
                        if (expected.matches("[a-f0-9]{64}")) {
                            StringBuilder actual = new StringBuilder();
                            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                            // value & 0xff maps the signed byte to 0–255, so -1 prints as ff.
                            for (byte value : digest) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                            if (!expected.equals(actual.toString())) throw new Exception();
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // First pass reads only the dimensions, without allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        if (options.outWidth <= 0 || options.outHeight <= 0) throw new Exception();
                        options.inSampleSize = 1;
                        // Doubles the sample size until the longer side is at most 1600: for
                        // 4000x3000, 4000 gives 2, 2000 gives 4, and 1000 stops, so it decodes
                        // near 1000x750.
                        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1600)
                            options.inSampleSize *= 2;
                        options.inJustDecodeBounds = false;
                        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        if (image == null) throw new Exception();
                        // The caption follows the serverVerified flag stored with the proof; the
                        // hash check above does not set it.
                        showProof(screen, order, image, proof.optBoolean("serverVerified")
                                ? "Bukti pengantaran terverifikasi" : "Bukti pengantaran belum terverifikasi");
                    } catch (Exception error) {
                        showProof(screen, order, null, "Foto belum dapat dimuat. Periksa koneksi atau izin server, lalu coba lagi.");
                    }
                });
            } catch (Exception error) {
                screen.toast(error.getMessage() == null ? "Bukti belum tersedia." : error.getMessage());
            }
        });
    }

    static String proofTime(JSONObject order) {
        // Uses completedAt, else deliveredAt; values under 10^12 count as seconds and are scaled,
        // e.g. 1700000000 becomes 1700000000000. The result is formatted in Asia/Jakarta time with
        // the WIB label.
        long value = order.optLong("completedAt", order.optLong("deliveredAt"));
        if (value <= 0) return "Belum tersedia";
        if (value < 1_000_000_000_000L) value *= 1000L;
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm 'WIB'", new Locale("id", "ID"));
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return format.format(new Date(value));
    }

    static void showProof(Activity activity, JSONObject order, Bitmap image, String caption) {
        // Builds a scrolling dialog with the caption, receiver, address, time and order id, plus
        // the image when present; nothing is shown once the activity is finishing.
        if (activity.isFinishing()) return;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);
        TextView details = new TextView(activity);
        // The replaceAll removes an @number,number pair from the address, e.g. "Jl. X @-6.2,
        // 106.8" becomes "Jl. X ".
        details.setText(caption + "\n\nPenerima: "
                + order.optString("receiver", order.optString("receiverName", "—"))
                + "\nAlamat: " + order.optString("to", "—").replaceAll("@[-+0-9.eE]+\\s*,\\s*[-+0-9.eE]+", "")
                + "\nWaktu: " + proofTime(order)
                + "\nID: " + order.optString("id", "—"));
        details.setTextSize(14);
        details.setTextColor(0xFF25313B);
        layout.addView(details);
        if (image != null) {
            ImageView proof = new ImageView(activity);
            proof.setAdjustViewBounds(true);
            proof.setImageBitmap(image);
            // Full width, wrapped height and adjustViewBounds keep the photo's aspect ratio.
            layout.addView(proof, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        new AlertDialog.Builder(activity)
                .setTitle("Bukti pengantaran")
                .setView(scroll)
                .setPositiveButton("Tutup", null)
                .show();
    }

}
