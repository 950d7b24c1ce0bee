/*
 * Links a WebView's customer-support panel to the backend. install creates one instance per
 * MainActivity, registers it with the page as "SupportNative139", and records it in ACTIVE. The
 * page reports panel visibility through visible and sends requests through request. Each request
 * becomes a new Support139 job run on the UI thread, which issues a list or create call through
 * activity.fb and, as that call's Done callback, returns the result to
 * window.CustomerSupport139.receive tagged with the request id. back closes an open panel before
 * deferring to ProfileBack185.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import id.biz.satset.growth.Hub;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class Support139 implements Runnable, FirebaseRest.Done {
    /**
     * Both keys and values are weak, so this map by itself keeps neither an activity nor its
     * bridge reachable.
     */
    public static WeakHashMap<MainActivity, WeakReference<Support139>> ACTIVE = new WeakHashMap<>();
    final MainActivity activity;
    final WebView web;
    /**
     * volatile because visible is written from the JavaScript thread and read by back on the UI
     * thread.
     */
    volatile boolean visible;
    String requestId, payload;

    public Support139(MainActivity nativeActivity, WebView webView) {
        activity = nativeActivity;
        web = webView;
    }

    public static void install(Activity screen, WebView webView) {
        if (!(screen instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) screen;
        Support139 support = new Support139(activity, webView);
        ACTIVE.put(activity, new WeakReference<>(support));
        webView.addJavascriptInterface(support, "SupportNative139");
        Hub.attach(webView);
    }

    public static boolean back(Activity screen) {
        WeakReference<Support139> reference = ACTIVE.get(screen);
        Support139 bridge = reference == null ? null : reference.get();
        // The press is consumed only when the panel was last reported open and the WebView is
        // still attached.
        if (bridge != null && bridge.visible && bridge.web.isAttachedToWindow()) {
            bridge.web.evaluateJavascript("window.CustomerSupport139&&window.CustomerSupport139.close();", null);
            return true;
        }
        return ProfileBack185.back(screen);
    }

    @JavascriptInterface
    public void visible(boolean open) { visible = open; }

    @JavascriptInterface
    public void request(String requestJson) {
        // A separate job per request keeps the requestId and payload of overlapping requests
        // apart. The job shares activity and web with the installed bridge.
        Support139 job = new Support139(activity, web);
        job.payload = requestJson;
        activity.runOnUiThread(job);
    }

    @Override
    public void run() {
        try {
            // A finishing activity gets no reply at all. A parse error, an unknown operation, or a
            // create with an invalid id falls through to call(false, "{}").
            if (activity.isFinishing()) return;
            JSONObject req = new JSONObject(payload);
            requestId = req.optString("requestId");
            FirebaseRest rest = activity.fb;
            String operation = req.optString("operation");
            if ("list".equals(operation)) {
                String uid = activity.appUid;
                if (!MartModel.validId(uid)) {
                    call(false, "Silakan masuk Google kembali.");
                    return;
                }
                // The result reaches call through this object, which acts as the Done callback.
                rest.get(CustomerBandwidth.query("customerUid", uid), this);
                return;
            }
            if ("create".equals(operation)) {
                String order = req.optString("orderId");
                String issue = req.optString("id");
                if (MartModel.validId(order) && MartModel.validId(issue)) {
                    JSONObject body = new JSONObject();
                    body.put("category", req.optString("category"));
                    body.put("description", req.optString("description"));
                    body.put("reporterRole", "CUSTOMER");
                    // Only runs when both ids pass MartModel.validId. The issue is written at
                    // /orders/{orderId}/issues/{id} with reporterRole CUSTOMER.
                    rest.put("/orders/" + order + "/issues/" + issue, body, this);
                    return;
                }
            }
        } catch (Throwable ignored) {}
        call(false, "{}");
    }

    @Override
    public void call(boolean success, String body) {
        try {
            // JSONObject.quote turns requestId and body into JavaScript string literals, while
            // success is inserted as a bare true or false. The && guard makes the script do
            // nothing when the page object is absent.
            if (!activity.isFinishing() && web.isAttachedToWindow()) {
                web.evaluateJavascript("window.CustomerSupport139&&window.CustomerSupport139.receive("
                        + JSONObject.quote(requestId) + "," + success + "," + JSONObject.quote(body) + ");", null);
            }
        } catch (Throwable ignored) {}
    }
}
