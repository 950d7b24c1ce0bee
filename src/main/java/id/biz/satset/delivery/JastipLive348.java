/*
 * Mirrors order messages sent to a WebView page so that, when the page shows the signed-in
 * customer's own order, the assigned driver's profile is fetched and pushed into the page.
 * dispatch forwards every script unchanged, then parses order payloads and keeps a per-WebView
 * State in a weak map. It asks the host's "fb" object, through reflection, for
 * "/drivers/<driverUid>" and passes a proxy callback. The callback normalizes the driver JSON
 * through profile and posts back to the WebView, where publish delivers it only while same still
 * confirms the state, user and order page.
 */
package id.biz.satset.delivery;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class JastipLive348 {
    /**
     * Weak keys let a discarded WebView drop its State without explicit cleanup; entries are
     * changed from dispatch and from runnables posted to the WebView.
     */
    private static final WeakHashMap<WebView, State> states = new WeakHashMap<>();

    /**
     * Walks from the runtime class up through each superclass, so a private field declared higher
     * in the hierarchy is still found; throws NoSuchFieldException only after the chain runs out.
     */
    private static Object field(Object host, String name) throws Exception {
        for (Class<?> type = host.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(host);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    // Unwraps the WebView's context until one holding an "fb" field is found.
    private static Object host(WebView webView) throws Exception {
        Context context = webView.getContext();
        // Caps unwrapping at eight levels and stops at a non-wrapper or a wrapper whose base is
        // itself, so deep or self-referencing chains end in an exception.
        for (int i = 0; i < 8; i++) {
            try {
                field(context, "fb");
                return context;
            } catch (Exception ignored) {
            }
            if (!(context instanceof ContextWrapper)) break;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        throw new Exception();
    }

    /**
     * Rejects stale callbacks: true only while this State is still the one mapped to the WebView,
     * the host's appUid still matches, and the page URL ends with the order page path; any
     * reflection error counts as false.
     */
    static boolean same(WebView webView, State state, Object host) {
        try {
            return states.get(webView) == state
                    && state.uid.equals(String.valueOf(field(host, "appUid")))
                    && webView.getUrl() != null
                    && webView.getUrl().endsWith("/jastip262/order.html");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the first listed key whose value is a String or Number with non-empty trimmed text
     * under 200000 characters; e.g. {"name":"  ","fullName":"Sari"} gives "Sari". A null source
     * gives "".
     */
    private static String first(JSONObject source, String... names) {
        if (source == null) return "";
        for (String name : names) {
            Object value = source.opt(name);
            if (value instanceof String || value instanceof Number) {
                String text = String.valueOf(value).trim();
                if (!text.isEmpty() && text.length() < 200000) return text;
            }
        }
        return "";
    }

    static JSONObject profile(JSONObject driver) throws Exception {
        JSONObject out = new JSONObject();
        String name = first(driver, "name", "fullName", "displayName");
        String vehicle = first(driver, "vehicle", "vehicleName", "vehicleModel", "motor", "motorModel");
        String plate = first(driver, "plate", "plateNumber", "vehiclePlate");
        String photo = first(driver, "photo", "photoUrl", "profilePhotoUrl", "profilePhoto", "avatar", "selfiePhotoUrl");
        // The nested object only fills fields the top level left empty; when "vehicle" is a plain
        // string, nested is null and first yields "".
        JSONObject nested = driver.optJSONObject("vehicle");
        if (vehicle.isEmpty()) vehicle = first(nested, "name", "model", "vehicleName");
        if (plate.isEmpty()) plate = first(nested, "plate", "plateNumber");
        if (!name.isEmpty()) out.put("name", name);
        if (!vehicle.isEmpty()) out.put("vehicle", vehicle);
        if (!plate.isEmpty()) out.put("plate", plate);
        // Only https URLs or inline base64 images are accepted as photos.
        if (photo.matches("(?s)https://[^\\s]+|data:image/(png|jpeg|webp);base64,[A-Za-z0-9+/=\\r\\n]+")) {
            out.put("photo", photo);
        }
        return out;
    }

    static void publish(WebView webView, State state, Object host) {
        // Nothing is sent until a profile exists; the page function runs only if
        // window.JastipLive348 is defined, with id and driver quoted as JSON strings.
        if (!same(webView, state, host) || state.profile == null) return;
        webView.evaluateJavascript("window.JastipLive348&&JastipLive348.receive("
                + JSONObject.quote(state.id) + "," + JSONObject.quote(state.driver) + "," + state.profile + ")", null);
    }

    public static void dispatch(final WebView webView, String js, ValueCallback<String> callback) {
        // The original script runs first in every case, even when it is not an order message or
        // later parsing fails.
        webView.evaluateJavascript(js, callback);
        if (js == null || !js.startsWith("window.JastipOrder&&JastipOrder.receive(\"order\",") || !js.endsWith(")")) return;
        try {
            // Strips the fixed prefix and the closing parenthesis to leave the JSON argument;
            // anything that is not a single object throws and reaches the catch.
            JSONObject order = new JSONObject(js.substring("window.JastipOrder&&JastipOrder.receive(\"order\",".length(), js.length() - 1));
            final Object host = host(webView);
            String uid = String.valueOf(field(host, "appUid"));
            final String id = order.optString("id");
            final String driver = order.optString("driverUid");
            // Orders of another user, or ids outside the allowed characters and lengths, clear the
            // WebView's state so no later profile is published for it.
            if (uid.isEmpty() || !uid.equals(order.optString("customerUid"))
                    || !id.matches("[A-Za-z0-9_-]{1,128}") || !driver.matches("[A-Za-z0-9_-]{1,160}")) {
                states.remove(webView);
                return;
            }
            State previous = states.get(webView);
            // Reusing the previous State keeps its cached profile and throttle time when the same
            // order, driver and user arrive again; any change starts with no profile.
            final State state = previous != null && id.equals(previous.id)
                    && driver.equals(previous.driver) && uid.equals(previous.uid)
                    ? previous : new State();
            state.id = id;
            state.driver = driver;
            state.uid = uid;
            states.put(webView, state);
            publish(webView, state, host);
            // Driver profile is fetched at most once per minute unless a fetch failed.
            long now = SystemClock.elapsedRealtime();
            // e.g. a fetch started at 10000 ms blocks new ones until 70000 ms; at equal to 0 means
            // no throttle.
            if (state.busy || (state.at > 0 && now - state.at < 60000)) return;
            state.at = now;
            state.busy = true;
            final Object fb = field(host, "fb");
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Object methods are answered locally so the proxy works in hashing and
                    // logging without reaching the fetch logic.
                    if (method.getDeclaringClass() == Object.class) {
                        if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        if (method.getName().equals("equals")) return proxy == args[0];
                        return "JastipProfileCallback";
                    }
                    if (!method.getName().equals("call")) return null;
                    final JSONObject profile;
                    try {
                        // A true first argument means success with the driver JSON in the second;
                        // a false one gives a null profile, which later resets the throttle.
                        profile = Boolean.TRUE.equals(args[0])
                                ? profile(new JSONObject(String.valueOf(args[1]))) : null;
                    } catch (Exception ignored) {
                        // Parse failures also clear busy and the timestamp on the WebView's queue
                        // so the next order message retries.
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                state.busy = false;
                                state.at = 0;
                            }
                        });
                        return null;
                    }
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            state.busy = false;
                            // busy is cleared before the check so a superseded State never stays
                            // locked; results for a changed order or page are dropped.
                            if (!same(webView, state, host)) return;
                            if (profile != null) {
                                state.profile = profile;
                                publish(webView, state, host);
                            } else {
                                state.at = 0;
                            }
                        }
                    });
                    return null;
                }
            };
            // The callback interface is looked up by name, and the proxy implements it so the
            // host's get can report back through call.
            Method get = fb.getClass().getDeclaredMethod("get", String.class, Class.forName("id.biz.satset.delivery.FirebaseRest$Done"));
            get.setAccessible(true);
            get.invoke(fb, "/drivers/" + driver, Proxy.newProxyInstance(
                    Class.forName("id.biz.satset.delivery.FirebaseRest$Done").getClassLoader(),
                    new Class<?>[] { Class.forName("id.biz.satset.delivery.FirebaseRest$Done") }, handler));
        } catch (Exception ignored) {
            // Any failure, including a missing host or field, releases the current State's busy
            // flag and clears its timestamp so a later order message can retry.
            State state = states.get(webView);
            if (state != null) {
                state.busy = false;
                state.at = 0;
            }
        }
    }

    /**
     * Created only by dispatch; at holds the elapsedRealtime of the last fetch start and busy
     * marks a fetch in flight.
     */
    static final class State {
        String id = "";
        String driver = "";
        String uid = "";
        JSONObject profile;
        boolean busy;
        long at;

        private State() {}
    }
}
