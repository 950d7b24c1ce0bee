/*
 * Wraps script delivery to a WebView: every script is first forwarded to
 * ShoppingPriority350.dispatch by reflection, or straight to evaluateJavascript if that fails.
 * When the script hands an order to the page, the order's proof photos are fetched and pushed to
 * the page through JastipEvidence353.receive. A State per WebView, held in a weak map, records the
 * order, user, key, loaded data, error and busy flag. seq numbers each request so late callbacks
 * and the 45-second timeout can tell whether they still own the state. The activity's fields and
 * FirebaseRest's getRaw are reached by reflection.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class JastipEvidence353 {
    /**
     * Weak keys let a discarded WebView's state be collected.
     */
    static final WeakHashMap<WebView, State> states = new WeakHashMap<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * busy is true while a fetch is pending; seq rises with each new fetch or timeout.
     */
    static final class State { String id, uid, key, error = ""; JSONObject data; boolean busy; int seq; }
    /**
     * Walks up the superclasses until a field with that name is found, and throws if none has it.
     */
    static Object field(Object o,String n)throws Exception{Class<?>c=o.getClass();while(c!=null){try{Field f=c.getDeclaredField(n);f.setAccessible(true);return f.get(o);}catch(NoSuchFieldException e){c=c.getSuperclass();}}throw new Exception();}
    /**
     * Unwraps up to eight ContextWrapper layers looking for the Activity.
     */
    static Activity host(WebView w)throws Exception{Context c=w.getContext();for(int i=0;i<8;i++){if(c instanceof Activity)return(Activity)c;if(!(c instanceof ContextWrapper))break;c=((ContextWrapper)c).getBaseContext();}throw new Exception();}
    // True while the state is current for this WebView, the same user is signed in and the order page is still shown.
    static boolean same(WebView w,State s,Activity a){try{return states.get(w)==s&&!a.isFinishing()&&!a.isDestroyed()&&s.uid.equals(String.valueOf(field(a,"appUid")))&&s.uid.equals(a.getSharedPreferences("customer",0).getString("uid",""))&&w.getUrl()!=null&&w.getUrl().endsWith("/jastip262/order.html");}catch(Exception e){return false;}}
    /**
     * Sends id, key, data or null, error and busy as the five receive arguments.
     */
    static void publish(WebView w,State s,Activity a){if(!same(w,s,a))return;w.evaluateJavascript("window.JastipEvidence353&&JastipEvidence353.receive("+JSONObject.quote(s.id)+","+JSONObject.quote(s.key)+","+(s.data==null?"null":s.data.toString())+","+JSONObject.quote(s.error)+","+s.busy+")",null);}
    /**
     * An order without proofs152 counts as complete; otherwise each of pickup and delivery that
     * the order has must also be in the data. Order pickup plus delivery, data pickup only: false.
     */
    static boolean complete(JSONObject o,JSONObject d){if(d==null)return false;JSONObject p=o.optJSONObject("proofs152");if(p==null)return true;for(String n:new String[]{"pickup","delivery"})if(p.optJSONObject(n)!=null&&d.optJSONObject(n)==null)return false;return true;}
    public static void dispatch(WebView w, String js, ValueCallback<String> cb) {
        try {
            // Forwarding comes first, so the script reaches the page whatever happens below.
            Class.forName("id.biz.satset.delivery.ShoppingPriority350").getMethod("dispatch", WebView.class, String.class, ValueCallback.class).invoke(null, w, js, cb);
        } catch (Exception fallback) { w.evaluateJavascript(js, cb); }
        final String prefix = "window.JastipOrder&&JastipOrder.receive(\"order\",";
        // Only scripts shaped exactly as the prefix, order JSON and a closing parenthesis are read
        // further.
        if (js == null || !js.startsWith(prefix) || !js.endsWith(")")) return;
        try {
            JSONObject order = new JSONObject(js.substring(prefix.length(), js.length() - 1));
            Activity activity = host(w);
            String caller = String.valueOf(field(activity, "appUid"));
            String id = order.optString("id", order.optString("_id"));
            // The caller must own the order, and the id, later used in a path, must be 1 to 160
            // letters, digits, "_" or "-"; otherwise the state is dropped.
            if (caller.isEmpty() || !caller.equals(order.optString("customerUid")) || !id.matches("[A-Za-z0-9_-]{1,160}")) { states.remove(w); return; }
            String key = EvidenceKey353.key(order);
            State s = states.get(w);
            // A new key or user starts fresh state; the same key keeps the data already loaded.
            if (s == null || !key.equals(s.key) || !caller.equals(s.uid)) { s = new State(); s.id = id; s.uid = caller; s.key = key; states.put(w, s); }
            final State current = s;
            JSONObject p = order.optJSONObject("proofs152");
            // Orders with neither pickup nor delivery proof need no fetch.
            if (p == null || (p.optJSONObject("pickup") == null && p.optJSONObject("delivery") == null)) return;
            // A pending fetch or complete data is only shown again, not requested again.
            if (current.busy || complete(order, current.data)) { publish(w, current, activity); return; }
            if (!same(w, current, activity)) return;
            // Raising seq makes earlier callbacks and timeouts stale.
            current.busy = true; current.error = ""; final int seq = ++current.seq;
            publish(w, current, activity);
            Object fb = field(activity, "fb");
            // The callback interface is only reachable by name, so it is implemented with a dynamic proxy.
            Object callback = Proxy.newProxyInstance(Class.forName("id.biz.satset.delivery.FirebaseRest$Done").getClassLoader(), new Class<?>[]{Class.forName("id.biz.satset.delivery.FirebaseRest$Done")}, (proxy, method, a) -> {
                // Object methods are answered directly so the proxy behaves sanely in hashing and
                // logging.
                if (method.getDeclaringClass() == Object.class) { if (method.getName().equals("hashCode")) return System.identityHashCode(proxy); if (method.getName().equals("equals")) return proxy == a[0]; return "EvidenceCallback"; }
                if (!method.getName().equals("call")) return null;
                MAIN.post(() -> {
                    // Stale results are ignored; busy is cleared before the page check so a later
                    // dispatch can retry.
                    if (current.seq != seq) return; current.busy = false; if (!same(w, current, activity)) return;
                    // a[0] is the success flag and a[1] the body; filtered data missing an
                    // expected proof keeps the data and sets a retry message.
                    try { if (!Boolean.TRUE.equals(a[0])) throw new Exception(); current.data = EvidenceKey353.filter(new JSONObject(String.valueOf(a[1])), current.id, order); current.error = complete(order, current.data) ? "" : "Foto bukti belum dapat dimuat. Ketuk Perbarui foto bukti."; }
                    catch (Exception e) { current.error = "Foto bukti belum dapat dimuat. Periksa koneksi lalu coba lagi."; }
                    publish(w, current, activity);
                });
                return null;
            });
            Method m = fb.getClass().getDeclaredMethod("getRaw", String.class, Class.forName("id.biz.satset.delivery.FirebaseRest$Done"));
            // Reads /orders/<id>/customerProofs324; the timeout below raises seq so a late reply
            // is ignored.
            m.setAccessible(true); m.invoke(fb, "/orders/" + id + "/customerProofs324", callback);
            // Gives up on the request if no answer arrives in time.
            MAIN.postDelayed(() -> { if (current.seq == seq && current.busy) { current.seq++; current.busy = false; if (!same(w, current, activity)) return; current.error = "Foto bukti belum dapat dimuat. Periksa koneksi lalu coba lagi."; publish(w, current, activity); } }, 45000);
        } catch (Exception ignored) { State s = states.get(w); if (s != null) { s.busy = false; s.error = "Foto bukti belum dapat dimuat. Coba lagi."; try { publish(w, s, host(w)); } catch (Exception ignored2) { } } }
    }
}
