/*
 * Lets page script in a WebView send promo quote and confirm requests to the backend, and hands
 * each answer back by calling window.Promo140Receive with the same id. attach always runs
 * Support139.install, then adds a Promo140 bridge once per WebView, tracked in a weak map so
 * discarded views drop out. Each call is checked, run on a two-thread pool and posted back to the
 * main thread. There the reply is dropped if the activity has ended, the view changed, a captured
 * session no longer matches, or PromoOrigin367 rejects the page URL.
 */
package id.biz.satset.growth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import id.biz.satset.delivery.Support139;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PromoSync140 {
    private static final Map<WebView, Boolean> ATTACHED = new WeakHashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);
    static boolean alive(Activity activity) { return activity != null && !activity.isFinishing() && !activity.isDestroyed(); }
    public static void attach(Activity activity, WebView webView) {
        Support139.install(activity, webView);
        // Support139.install runs before these checks, so it also runs for a finished activity or
        // a repeat attach. Only the bridge is limited to one per view.
        if (!alive(activity) || webView == null || ATTACHED.containsKey(webView)) return; ATTACHED.put(webView, true);
        webView.addJavascriptInterface(new Bridge(activity, webView), "Promo140");
    }

    public static final class Bridge {
        private final WeakReference<Activity> owner; private final WeakReference<WebView> target;
        Bridge(Activity activity, WebView view) { owner = new WeakReference<>(activity); target = new WeakReference<>(view); }
    
        @JavascriptInterface public void quote(String id, String body){ send(id, body, "quote"); }
        @JavascriptInterface public void confirm(String id, String body){ send(id, body, "confirm"); }
        private void send(String id, String body, String operation) {
            Activity activity = owner.get(); WebView webView = target.get();
            // The id allows 1 to 100 letters, digits, underscores or hyphens, and a body over
            // 30000 characters is refused. A rejected call gets no callback at all.
            if (!alive(activity) || webView == null || id == null || !id.matches("[A-Za-z0-9_-]{1,100}") || body == null || body.length() > 30000) return;
            IO.execute(new Runnable(){ @Override public void run(){
                // The result is placed into the script as a raw JavaScript literal, so a failed or
                // empty response reaches the page as null together with a message.
                String session = "", result = "null", message = "";
                // When the exception has no message, the fixed Indonesian text is used instead.
                // Any message is cut to 500 characters before it is quoted into the script.
                try { session = Hub.session(activity)[0]; JSONObject request = new JSONObject(body); request.put("operation", operation); Object response = Hub.request(activity, "customer", "promoSync140", "PATCH", request); if (response != null) result = response.toString(); } catch (Exception error){ message = error.getMessage() == null ? "Promo belum dapat diperiksa. Coba lagi." : error.getMessage(); if (message.length()>500) message = message.substring(0,500); }
                final String bound = session, json = result, safe = message;
                // The session check is skipped when the session was never read (still empty), for
                // example when Hub.session threw before the request.
                MAIN.post(new Runnable(){ @Override public void run(){ if (!alive(activity) || target.get()!=webView) return; try { if (!bound.isEmpty() && !bound.equals(Hub.session(activity)[0])) return; String url = webView.getUrl(); if (url == null || !PromoOrigin367.allowed(url)) return; webView.evaluateJavascript("window.Promo140Receive&&window.Promo140Receive("+JSONObject.quote(id)+","+json+","+JSONObject.quote(safe)+")", null); } catch(Exception ignored){} }});
            }});
        }
    }
}
