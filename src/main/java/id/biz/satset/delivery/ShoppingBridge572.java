/*
 * Adds a second JavaScript interface, JastipShoppingNative572, beside the JastipOrderNative bridge
 * so the page can accept or reject a shopping proposal for the order currently open. A page call
 * to Bridge.request is posted to the UI thread, where start validates the JSON, reserves the
 * session in pending so one request per session runs at a time, and calls the patch method of the
 * session activity's fb object with a dynamic-proxy callback. The callback frees the reservation,
 * checks that the server returned the order and the matching proposal, stores that order on the
 * session and refreshes it. Results reach the page through window.JastipShopping572.receive, and
 * session members are reached by reflection through superclasses.
 */
package id.biz.satset.delivery;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Jalur Android untuk persetujuan usulan belanja yang dikirim dari halaman web.
 */
public final class ShoppingBridge572 {
    private static final boolean DRIVER = false;
    /**
     * Sessions with a request in flight; weak keys let a discarded session drop out, and every
     * access here synchronizes on the map itself.
     */
    static final WeakHashMap<Object, Boolean> pending = new WeakHashMap<>();

    /**
     * Every bridge is registered under its own name. Only "JastipOrderNative" also gets the
     * shopping bridge, built from its "this$0" field. Failures are swallowed so the first
     * registration stays.
     */
    public static void attach(WebView webView, Object bridge, String name) {
        webView.addJavascriptInterface(bridge, name);
        if (!"JastipOrderNative".equals(name)) return;
        try {
            Object session = field(bridge, "this$0");
            // The shopping bridge holds the session and WebView only through weak references.
            if (session != null) webView.addJavascriptInterface(new Bridge(session, webView), "JastipShoppingNative572");
        } catch (Exception ignored) { }
    }

    /**
     * Walks from the runtime class up the superclass chain so inherited private fields are found;
     * NoSuchFieldException is thrown only after the whole chain is searched. set and call use the
     * same walk.
     */
    private static Object field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(target); }
            catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object target, String name, Object value) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); f.set(target, value); return; }
            catch (NoSuchFieldException ignored) { }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Parameter types must equal the declared ones exactly; the first class in the chain that
     * declares the method wins, so a subclass declaration hides a superclass one.
     */
    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (NoSuchMethodException ignored) { }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A null orderId becomes the text "null".
     */
    static String currentId(Object session) throws Exception { return String.valueOf(field(session, "orderId")); }

    /**
     * Parsing starts at the first brace; with no brace, indexOf gives -1, which clamps to 0, so
     * non-JSON text throws. Up to two nested "body" strings that hold JSON objects are unwrapped,
     * e.g. '500 {"body":"{\"error\":{…}}"}' ends at the inner object holding error.
     */
    static JSONObject unwrap(String text) throws Exception {
        // A failure comes as the HTTP status and the server's text: the JSON starts at the brace.
        JSONObject value = new JSONObject(text.substring(Math.max(0, text.indexOf('{'))));
        for (int depth = 0; depth < 2; depth++) {
            Object body = value.opt("body");
            if (!(body instanceof String) || !((String) body).trim().startsWith("{")) break;
            value = new JSONObject((String) body);
        }
        return value;
    }

    /**
     * Message order: a nested error.message, else a top-level message, else a string error, else a
     * default. If parsing fails, the raw text is shown cut to 400 chars, or a connection message
     * when raw is null.
     */
    static String error(String raw) {
        try {
            JSONObject value = unwrap(raw);
            Object error = value.opt("error");
            if (error instanceof JSONObject) return ((JSONObject) error).optString("message", "Perubahan belum tersimpan.");
            return value.optString("message", error instanceof String ? (String) error : "Perubahan belum tersimpan.");
        } catch (Exception ignored) {
            String text = raw == null ? "Koneksi belum tersedia. Muat ulang lalu coba lagi." : raw;
            return text.length() > 400 ? text.substring(0, 400) : text;
        }
    }

    /**
     * Posted to the UI thread, where WebView calls belong; the guard in the script makes it a
     * no-op when the page has no receiver, and the JSON text is a valid JavaScript object literal.
     */
    static void emit(WebView webView, JSONObject event) {
        webView.post(new Runnable() {
            @Override public void run() {
                try {
                    webView.evaluateJavascript("window.JastipShopping572&&window.JastipShopping572.receive("
                            + event.toString() + ")", null);
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * message and result are left out when null; a failing put is swallowed, so the object built
     * so far is still returned.
     */
    static JSONObject reply(String orderId, String operation, boolean ok, String message, JSONObject result) {
        JSONObject out = new JSONObject();
        try {
            out.put("orderId", orderId);
            out.put("operation", operation);
            out.put("ok", ok);
            if (message != null) out.put("message", message);
            if (result != null) out.put("result", result);
        } catch (Exception ignored) { }
        return out;
    }

    /**
     * Checks run in order: a 16000-char cap, parseable JSON, orderId shape and equality with the
     * session's current orderId, the accept/reject whitelist, then the reservation. reserved
     * records whether this call took the slot, so the catch frees it only then and a rejected
     * duplicate never frees the earlier request's slot.
     */
    static void start(String raw, Object session, WebView webView) {
        String orderId = "", operation = "";
        boolean reserved = false;
        try {
            if (session == null || raw == null || raw.length() > 16000) throw new IllegalArgumentException("Permintaan tidak valid.");
            JSONObject request = new JSONObject(raw);
            orderId = request.optString("orderId");
            operation = request.optString("operation");
            if (!orderId.matches("[A-Za-z0-9_-]{1,160}") || !orderId.equals(currentId(session)))
                throw new IllegalArgumentException("Pesanan sudah berubah. Muat ulang terlebih dahulu.");
            if (!operation.equals("accept") && !operation.equals("reject"))
                throw new IllegalArgumentException("Aksi tidak diizinkan.");
            synchronized (pending) {
                if (Boolean.TRUE.equals(pending.get(session))) throw new IllegalArgumentException("Permintaan sebelumnya masih diproses.");
                pending.put(session, Boolean.TRUE); reserved = true;
            }
            // orderId is carried in the path "orders/<id>/shoppingChange572", so only the
            // remaining fields, including operation, are sent as the patch body.
            request.remove("orderId");
            String requestedId = orderId;
            String requestedOperation = operation;
            // The callback holds the session weakly; if it is gone when the reply arrives, nothing
            // is emitted.
            WeakReference<Object> weak = new WeakReference<>(session);
            Object firebase = field(field(session, "activity"), "fb");
            // The callback interface is loaded by name and implemented with a dynamic proxy.
            Class<?> callbackType = Class.forName("id.biz.satset.delivery.FirebaseRest$Done");
            Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                    new InvocationHandler() {
                        @Override public Object invoke(Object proxy, Method method, Object[] args) {
                            // Object methods get identity equality, identity hash and a fixed
                            // name, so comparing or hashing the proxy never reaches the reply
                            // handling.
                            if (method.getDeclaringClass() == Object.class) {
                                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                                if (method.getName().equals("equals")) return proxy == args[0];
                                return "JastipShoppingCallback572";
                            }
                            // Arguments are read as (success flag, body); fewer than two arguments
                            // count as a failure with a connection message.
                            boolean ok = args != null && args.length >= 2 && Boolean.TRUE.equals(args[0]);
                            String body = args != null && args.length >= 2 ? String.valueOf(args[1]) : "Koneksi belum tersedia.";
                            webView.post(new Runnable() {
                                public void run() {
                                    Object current = weak.get();
                                    // The reservation is freed before any check, so a stale or
                                    // failed reply still lets the next request through.
                                    if (current != null) synchronized (pending) { pending.remove(current); }
                                    try {
                                        // A reply for an order that is no longer the open one is
                                        // dropped without an event.
                                        if (current == null || !requestedId.equals(currentId(current))) return;
                                        if (!ok) { emit(webView, reply(requestedId, requestedOperation, false, error(body), null)); return; }
                                        JSONObject response = unwrap(body);
                                        JSONObject order = response.optJSONObject("order");
                                        JSONObject proposal = response.optJSONObject("proposal");
                                        // The proposal id the server returns must equal the id the
                                        // page sent, otherwise the change counts as unconfirmed.
                                        String id = request.optString(requestedOperation.equals("propose") ? "requestId" : "proposalId");
                                        if (order == null || proposal == null || !id.equals(proposal.optString("id")))
                                            throw new IllegalArgumentException("Server belum mengonfirmasi perubahan. Muat ulang pesanan atau hubungi Admin.");
                                        set(current, "order", order);
                                        emit(webView, reply(requestedId, requestedOperation, true, null, response));
                                        // refresh runs after the success event is queued; if it
                                        // throws, a failure event follows the success event.
                                        call(current, "refresh", new Class<?>[0]);
                                    } catch (Exception e) {
                                        emit(webView, reply(requestedId, requestedOperation, false,
                                                e.getMessage() == null ? "Perubahan belum terkonfirmasi. Muat ulang pesanan." : e.getMessage(), null));
                                    }
                                }
                            });
                            return null;
                        }
                    });
            call(firebase, "patch", new Class<?>[]{String.class, JSONObject.class, callbackType},
                    "orders/" + orderId + "/shoppingChange572", request, callback);
        } catch (Exception e) {
            // Only a slot taken by this call is freed; the error text becomes the failure event.
            if (reserved && session != null) synchronized (pending) { pending.remove(session); }
            emit(webView, reply(orderId, operation, false,
                    e.getMessage() == null ? "Permintaan belum terkirim." : e.getMessage(), null));
        }
    }

    /**
     * Page calls on the JavaScript interface arrive off the UI thread, so request posts the work
     * first. A collected WebView drops the call; a collected session reaches start as null and is
     * reported as an invalid request.
     */
    public static final class Bridge {
        final WeakReference<Object> session;
        private final WeakReference<WebView> view;
        Bridge(Object session, WebView webView) { this.session = new WeakReference<>(session); this.view = new WeakReference<>(webView); }
        @JavascriptInterface
        public void request(String raw) {
            WebView webView = view.get();
            if (webView != null) webView.post(new Runnable() { public void run() { start(raw, session.get(), webView); } });
        }
    }
}
