/*
 * Alerts a merchant to new orders with repeating beeps and posts a notification when an accepted
 * order passes its ready estimate, and backs an in-app web page through a JavaScript bridge. feed
 * rebuilds the active map of unacknowledged pending orders on the main thread, then start runs a
 * beep loop that reschedules itself every 20 seconds. The loop ends when no order is active, no
 * feed has arrived for 90 seconds, or alerts are switched off. Acknowledgements, late-notification
 * markers and both switches persist in the "merchantAlerts279" preferences. Bridge methods hand
 * their work to the main thread, the UI thread or the NETWORK pool.
 */
package id.biz.satset.growth;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import id.biz.satset.delivery.RecoveryClient253;
import id.biz.satset.delivery.RecoveryWebView253;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Ops279 {
    static final ExecutorService NETWORK = Executors.newFixedThreadPool(2);
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let destroyed WebViews drop out; the map keeps attach from registering a second
     * bridge on the same view.
     */
    static final Map<WebView, Boolean> attached = new WeakHashMap<>();
    /**
     * Keys are "shopId:orderId"; values are the feed time at which the order was last seen
     * pending.
     */
    static final Map<String, Long> active = new HashMap<>();
    static ToneGenerator tone;
    static Context app;
    static String currentShop = "";
    /**
     * True while a loop runnable is scheduled, so start never launches a second loop.
     */
    static boolean running;
    /**
     * Time of the latest feed; the loop stops once this is more than 90 seconds old.
     */
    static long fresh;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("merchantAlerts279", Context.MODE_PRIVATE);
    }

    /**
     * The bridge gets no dialog here, so its close() does nothing on attached views.
     */
    public static void attach(WebView w) {
        Activity a = Hub.activity(w.getContext());
        if (a == null || attached.containsKey(w)) return;
        attached.put(w, true);
        w.addJavascriptInterface(new Bridge(a, w, null), "Ops279");
    }

    /**
     * The orders are copied through toString and a fresh parse, so the posted work reads a
     * snapshot; a parse failure drops the whole feed.
     */
    public static void feed(Context c, JSONObject orders, String shopId) {
        if (shopId == null || shopId.isEmpty() || orders == null) return;
        Context a = c.getApplicationContext();
        JSONObject snapshot;
        try {
            snapshot = new JSONObject(orders.toString());
        } catch (Exception e) {
            return;
        }
        mainHandler.post(() -> {
            app = a;
            // Switching shops forgets the previous shop's active orders.
            if (!currentShop.equals(shopId)) {
                active.clear();
                currentShop = shopId;
            }
            fresh = System.currentTimeMillis();
            Set<String> seen = new HashSet<>();
            SharedPreferences p = prefs(a);
            Iterator<String> keys = snapshot.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject o = snapshot.optJSONObject(id);
                // The owner is merchantUid, else merchantId, else shopId, so an order with neither
                // key counts as this shop's.
                if (o == null || !o.optString("merchantUid", o.optString("merchantId", shopId)).equals(shopId)) continue;
                String status = o.optString("status").toUpperCase(Locale.ROOT);
                String group = o.optString("_group");
                String merchantStatus = o.optString("merchantStatus", "").toUpperCase(Locale.ROOT);
                // Substring match on the uppercased status, so "CANCELLED" and "COMPLETED" both
                // skip the order.
                if (status.matches(".*(CANCEL|REJECT|EXPIRE|COMPLET|FINISH).*")) continue;
                // Example: no group, merchantStatus "new" becomes "NEW", so the order is pending
                // unless pickedUp is true or pickedUpAt exists.
                boolean pending = group.equals("new") || (group.isEmpty() && Arrays.asList("", "SEARCHING", "NEW").contains(merchantStatus) && !o.optBoolean("pickedUp", false) && !o.has("pickedUpAt"));
                String key = shopId + ":" + id;
                // Acknowledgements persist, so an acknowledged order stays silent after a restart.
                boolean acked = p.getBoolean("ack:" + key, false);
                if (pending && !acked) {
                    seen.add(key);
                    active.put(key, fresh);
                }
                long estimate = o.optLong("readyEstimatedAt275");
                boolean accepted = group.equals("process") || (group.isEmpty() && Arrays.asList("MERCHANT_ACCEPTED", "PREPARING").contains(merchantStatus));
                // The late key includes the estimate, so each order notifies once per estimate; a
                // changed estimate can notify again.
                if (accepted && estimate > 0 && estimate < fresh && !o.has("pickedUpAt") && p.getBoolean("lateEnabled", true)) {
                    String lateKey = "late:" + key + ":" + estimate;
                    if (!p.getBoolean(lateKey, false)) {
                        p.edit().putBoolean(lateKey, true).apply();
                        lateNotification(a, id);
                    }
                }
            }
            // Orders no longer pending in this snapshot, such as ones moved to "process", stop
            // beeping.
            active.keySet().retainAll(seen);
            start();
        });
    }

    /**
     * If no further feed arrives after the loop starts, ticks at 0, 20, 40, 60 and 80 seconds beep
     * and the 100-second tick stops the loop.
     */
    static void start() {
        if (running || active.isEmpty() || app == null) return;
        running = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (app == null || active.isEmpty() || System.currentTimeMillis() - fresh > 90000L || !prefs(app).getBoolean("enabled", true)) {
                    // Cleared before release so a later start can launch a new loop.
                    running = false;
                    release();
                    return;
                }
                beep(app);
                mainHandler.postDelayed(this, 20000L);
            }
        });
    }

    static void release() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }

    /**
     * Beeps only when the ringer is in normal mode and the interruption filter lets everything
     * through; volume 65 on ToneGenerator's 0–100 scale, for 800 ms. Any failure releases the
     * generator, so the next beep builds a new one.
     */
    static void beep(Context c) {
        try {
            AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL || nm.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return;
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 800);
        } catch (Exception ignored) {
            release();
        }
    }

    /**
     * Creating an existing channel again is harmless. The notification id is the hash of
     * "late279:" plus the order id, so a repeat for one order replaces the earlier one. The text
     * keeps the last 8 characters: "abcdefghij12" shows "#efghij12". Without a launch intent
     * nothing is posted.
     */
    static void lateNotification(Context c, String id) {
        try {
            NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) m.createNotificationChannel(new NotificationChannel("merchant_late279", "Pesanan melewati estimasi", NotificationManager.IMPORTANCE_HIGH));
            Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
            if (i == null) return;
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pending = PendingIntent.getActivity(c, 279, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, "merchant_late279") : new Notification.Builder(c);
            b.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("Pesanan melewati estimasi")
                    .setContentText("#" + id.substring(Math.max(0, id.length() - 8)) + " belum siap. Periksa antrean dapur.")
                    .setContentIntent(pending).setAutoCancel(true);
            m.notify(("late279:" + id).hashCode(), b.build());
        } catch (Exception ignored) {
        }
    }

    /**
     * Must run on the UI thread; open and the navigation code call it through runOnUiThread.
     */
    static void show(Activity a, String surface) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView w = new RecoveryWebView253(a);
        Bridge bridge = new Bridge(a, w, d);
        w.getSettings().setJavaScriptEnabled(true);
        w.getSettings().setAllowFileAccess(true);
        w.getSettings().setAllowFileAccessFromFileURLs(false);
        w.getSettings().setAllowUniversalAccessFromFileURLs(false);
        w.addJavascriptInterface(bridge, "Ops279");
        w.setWebViewClient(new RecoveryClient253() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                // Returning true blocks every URL outside the asset page, while the prefix test
                // still lets its query strings load.
                return !url.startsWith("file:///android_asset/ops279.html");
            }
        });
        d.setContentView(w);
        // Marking the bridge closed makes send drop replies that arrive after the WebView is
        // destroyed.
        d.setOnDismissListener(dialog -> { bridge.closed = true; w.destroy(); });
        d.show();
        Window window = d.getWindow();
        window.setBackgroundDrawableResource(android.R.color.white);
        window.getDecorView().setPadding(0, 0, 0, 0);
        // -1 is MATCH_PARENT for both sides, so the dialog fills the screen.
        window.setLayout(-1, -1);
        d.getWindow().setStatusBarColor(0xFFCF0033);
        // A "promos…" surface is the promo page: it also gets the app navigation.
        PromoNav389.attach(w, a, d, surface);
        w.loadUrl("file:///android_asset/ops279.html?page=" + surface);
    }

    /**
     * JavascriptInterface methods are called off the UI thread, so each hands its work to the main
     * handler, the UI thread or NETWORK.
     */
    public static class Bridge {
        final Activity a;
        final WebView w;
        final Dialog d;
        volatile boolean closed;

        Bridge(Activity activity, WebView webView, Dialog dialog) { a = activity; w = webView; d = dialog; }

        @JavascriptInterface
        public String settings() {
            try {
                // The defaults match the ones feed and start use, so a fresh install reports both
                // switches on.
                return new JSONObject().put("enabled", prefs(a).getBoolean("enabled", true)).put("lateEnabled", prefs(a).getBoolean("lateEnabled", true)).toString();
            } catch (Exception e) { return "{}"; }
        }

        @JavascriptInterface
        public void settingsSave(boolean enabled, boolean late) {
            prefs(a).edit().putBoolean("enabled", enabled).putBoolean("lateEnabled", late).apply();
            // Disabling empties active, so a running loop stops at its next tick; enabling
            // restarts the loop if orders are active.
            mainHandler.post(() -> { if (!enabled) { active.clear(); release(); } else start(); });
        }

        @JavascriptInterface
        public void testSound() {
            mainHandler.post(() -> {
                beep(a);
                // Without a running loop, nothing else frees the tone once the test beep ends.
                if (!running) mainHandler.postDelayed(() -> { if (!running) release(); }, 1000L);
            });
        }

        @JavascriptInterface
        public void acknowledge(String shopId, String id) {
            // Uses the same "shopId:id" key as feed, so the ack both silences this order now and
            // keeps later feeds from re-adding it.
            if (shopId == null || id == null || shopId.length() > 180 || id.length() > 180) return;
            prefs(a).edit().putBoolean("ack:" + shopId + ":" + id, true).apply();
            mainHandler.post(() -> { active.remove(shopId + ":" + id); if (active.isEmpty()) release(); });
        }

        @JavascriptInterface
        public void observe(String shopId, String entries) {
            // Only merchant accounts feed the alert loop.
            if (!Hub.role(a).equals("merchant")) return;
            try {
                JSONArray list = new JSONArray(entries);
                JSONObject orders = new JSONObject();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    // Keyed by "_id", else "id"; entries with neither share the key "" and the
                    // last one wins.
                    if (o != null) orders.put(o.optString("_id", o.optString("id")), o);
                }
                feed(a, orders, shopId);
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public void open(String surface) {
            // Only these two surfaces can be opened from script.
            if (!Arrays.asList("loyalty", "handover").contains(surface)) return;
            a.runOnUiThread(() -> show(a, surface));
        }

        /** Opens a Mart or Food store from the promo page, closing this dialog once it shows. */
        @JavascriptInterface
        public void store(String merchantUid) { VoucherStore365.open(a, d, merchantUid); }

        @JavascriptInterface
        public void close() { a.runOnUiThread(() -> { if (d != null) d.dismiss(); }); }

        @JavascriptInterface
        public void print() {
            a.runOnUiThread(() -> {
                // A print failure is reported to the page under the id "print".
                try { PrintManagerCompat.print(a, w); } catch (Exception e) { send("print", null, "Pencetakan belum tersedia."); }
            });
        }

        @JavascriptInterface
        public void call(String id, String action, String payload) {
            NETWORK.execute(() -> {
                Object value = null;
                String error = null;
                try {
                    String role = Hub.role(a);
                    JSONObject body = new JSONObject(payload);
                    if (action.equals("init")) {
                        Object shop = role.equals("merchant") ? Hub.field(a, "merchantId") : null;
                        // merchantId is "" for non-merchants or when the field is absent.
                        value = new JSONObject().put("role", role).put("merchantId", shop == null ? "" : shop.toString());
                    } else if (role.equals("merchant") && action.equals("me")) {
                        value = Hub.request(a, role, "merchantToolsV275/me", "GET", null);
                    } else if (role.equals("merchant") && Arrays.asList("loyalty", "handover", "label").contains(action)) {
                        String m = body.optString("mid");
                        if (!m.matches("[A-Za-z0-9_-]{1,180}")) throw new Exception("Toko belum dipilih.");
                        String method = body.optString("method", "GET");
                        if (!Arrays.asList("GET", "PATCH").contains(method)) throw new Exception("Tindakan tidak valid.");
                        value = Hub.request(a, role, "merchantToolsV275/" + m + "/" + action, method, body);
                    } else if (role.equals("customer") && Arrays.asList("loyalty", "loyaltyClaim").contains(action)) {
                        value = Hub.request(a, role, "customerMerchantV277/" + action, action.equals("loyalty") ? "GET" : "PATCH", body);
                    } else throw new Exception("Akses fitur tidak sesuai akun.");
                } catch (Throwable t) {
                    // Catching Throwable turns every failure, errors included, into a message for
                    // the page.
                    error = t.getMessage() == null ? "Permintaan belum berhasil." : t.getMessage();
                }
                send(id, value, error);
            });
        }

        /**
         * The value goes into the script as a raw JSON literal, while id and error are quoted;
         * nothing is sent once the dialog closed or the activity is finishing.
         */
        void send(String id, Object value, String error) {
            a.runOnUiThread(() -> {
                if (closed || a.isFinishing()) return;
                try { w.evaluateJavascript("window.receive279(" + JSONObject.quote(id) + "," + (value == null ? "null" : value.toString()) + "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null); } catch (Exception ignored) { }
            });
        }
    }

    static class PrintManagerCompat {
        static void print(Activity a, WebView w) {
            PrintManager manager = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
            String job = "SatSet-Label-Kemasan";
            // MediaSize takes thousandths of an inch: 80 mm / 25.4 ≈ 3.150 in gives 3150, and 100
            // mm gives 3937.
            manager.print(job, w.createPrintDocumentAdapter(job), new PrintAttributes.Builder().setMediaSize(new PrintAttributes.MediaSize("SATSET_LABEL", "Label 80 × 100 mm", 3150, 3937)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
        }
    }
}
