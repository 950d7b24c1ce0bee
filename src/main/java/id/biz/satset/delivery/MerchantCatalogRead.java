/*
 * Fetches catalog data for the merchant screens and turns failures into a JSON body carrying a
 * _satsetCatalogError text, which showError later detects and renders as a message with a retry
 * button. Reads go through Catalog305.read; directory parses the result into Mart stores, and
 * readWeb hands the raw body to a WebView script. waitForToken is a polling variant that waits on
 * the main looper until the FirebaseRest instance has a token or a deadline passes, then
 * normalizes a /merchants body before passing it on.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.biz.satset.growth.Catalog305;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MerchantCatalogRead {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The _id key is the one MerchantCatalogUI.show writes onto each merchant; a record without it
     * gives an empty key.
     */
    public static String merchantKey(JSONObject object) { return object.optString("_id", ""); }

    public static void read(Activity activity, String path, Consumer<String> callback) {
        Catalog305.read(activity, path, callback);
    }

    /** A catalog read for the Mart directory: the parsed stores, the root they came from, or what to show instead. */
    public static final class Directory { public List<MartDirectoryData.Store> stores = new ArrayList<>(); public String rawRoot = "{}", message = ""; }

    /**
     * Reads the catalog and parses its Mart stores around the origin (null when unknown). A failed
     * read keeps an empty list and gives the error text as message.
     */
    public static void directory(Activity activity, String path, Double lat, Double lng, Consumer<Directory> callback) {
        read(activity, path, body -> {
            Directory result = new Directory();
            // rawRoot is only replaced once parsing succeeds, so a failed read keeps "{}". The
            // catch prefers the text that error() embeds in the body and falls back to the keyword
            // mapping in message only when the body is not JSON or carries none.
            try { result.stores = MartDirectoryData.parse(body, lat, lng, System.currentTimeMillis()); result.rawRoot = body; }
            catch (Exception e) { try { result.message = new JSONObject(body).optString("_satsetCatalogError"); } catch (Exception ignored) {} if (result.message.isEmpty()) result.message = message(body); }
            callback.accept(result);
        });
    }

    /**
     * Polls every 250 ms on the main looper until fb.token is non-empty or
     * SystemClock.elapsedRealtime reaches until, so until must be on that clock; for example
     * elapsedRealtime() + 5000 allows about 20 retries. It stops silently once the activity is
     * finishing or destroyed, both before each attempt and when the response arrives, so the
     * callback is not run for a closed screen.
     */
    private static void waitForToken(Activity activity, FirebaseRest fb, String path,
                                     Consumer<String> callback, long until) {
        if (activity.isDestroyed() || activity.isFinishing()) return;
        if (fb.token != null && !fb.token.isEmpty()) {
            fb.get(path, new FirebaseRest.Done() {
                public void call(boolean ok, String body) {
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    if (!ok) { callback.accept(error(message(body))); return; }
                    try {
                        // Only the /merchants list is reshaped by MerchantFilter.normalizeBody. If
                        // that throws, including for a body with an error key, the caller gets a
                        // format error instead of the raw body.
                        if ("/merchants".equals(path)) body = MerchantFilter.normalizeBody(body);
                        callback.accept(body);
                    } catch (Exception e) {
                        callback.accept(error("Format data merchant tidak dapat dibaca. Periksa data merchant di server."));
                    }
                }
            });
            return;
        }
        if (SystemClock.elapsedRealtime() >= until) {
            callback.accept(error("Koneksi akun ke server belum siap. Buka ulang aplikasi atau periksa jaringan."));
            return;
        }
        MAIN.postDelayed(new Runnable() {
            public void run() { waitForToken(activity, fb, path, callback, until); }
        }, 250L);
    }

    /**
     * Matches case-insensitive keywords in the server body. Token expiry is checked before
     * permission words, so a body mentioning both gets the session message; null or anything else
     * gets the generic connection message.
     */
    static String message(String body) {
        String lower = body == null ? "" : body.toLowerCase(Locale.ROOT);
        if (lower.contains("expired") || lower.contains("invalid token"))
            return "Sesi server kedaluwarsa. Buka ulang aplikasi untuk menyambungkan kembali.";
        if (lower.contains("permission") || lower.contains("unauthorized") || lower.contains("denied"))
            return "Server menolak akses daftar merchant. Izin Firebase Customer perlu diperiksa.";
        return "Daftar merchant belum dapat dimuat. Periksa koneksi dan coba lagi.";
    }

    /**
     * Wraps a message in the sentinel shape showError looks for. If building the JSON fails it
     * returns "{}", which showError treats as no error.
     */
    static String error(String message) {
        try { return new JSONObject().put("_satsetCatalogError", message).toString(); }
        catch (Exception ignored) { return "{}"; }
    }

    /**
     * Returns true only when body is JSON with a non-empty _satsetCatalogError, after replacing
     * every row with the message and a retry button that rebuilds the catalog screen for the same
     * service. Non-JSON or error-free bodies return false with rows untouched, so the caller goes
     * on to render data.
     */
    public static boolean showError(Activity activity, LinearLayout rows, String body, String service) {
        try {
            JSONObject root = new JSONObject(body);
            String message = root.optString("_satsetCatalogError", "");
            if (message.isEmpty()) return false;
            rows.removeAllViews();
            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextSize(14);
            text.setTextColor(Color.rgb(74, 83, 95));
            text.setPadding(20, 24, 20, 24);
            rows.addView(text);
            Button retry = new Button(activity);
            retry.setText("Coba lagi");
            retry.setTextColor(Color.rgb(196, 0, 25));
            retry.setOnClickListener(v -> MerchantCatalogUI.show(activity, service));
            rows.addView(retry);
            return true;
        } catch (Exception ignored) { return false; }
    }

    public static void readWeb(Activity activity, WebView screen) {
        if (screen == null) return;
        // JSONObject.quote turns the whole body into one JavaScript string literal, so
        // window.receiveMerchants receives text, not an object.
        read(activity, "/merchants", body -> screen.evaluateJavascript(
                "window.receiveMerchants(" + JSONObject.quote(body) + ")", null));
    }
}
