package id.biz.satset.growth;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.WebView;

import id.biz.satset.control.OperationalRuntime;
import id.biz.satset.delivery.FirebaseRest;

import java.lang.reflect.Field;

import org.json.JSONObject;

/** Shared entry of the growth features: page bridges, the account session and worker calls. */
public final class Hub {
    private Hub() {}

    /** Registers the growth bridges on every app page; each one adds itself once per WebView. */
    public static void attach(WebView w) {
        Ops279.attach(w);
    }

    /** Opens the growth page on the given surface ("promos&service=food"), with store links. */
    public static void showFeatures(Activity a, String query) {
        Ops279.show(a, query);
    }

    /**
     * Walks up to 12 wrapped contexts to the hosting Activity; null when there is none.
     */
    static Activity activity(Context context) {
        for (int i = 0; i < 12 && context instanceof ContextWrapper; i++) {
            if (context instanceof Activity) return (Activity) context;
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) break;
            context = next;
        }
        return null;
    }

    /** A screen that holds a merchantId belongs to a merchant account; any other to a customer. */
    static String role(Activity a) {
        return field(a, "merchantId") != null ? "merchant" : "customer";
    }

    /** Reads a declared field of the activity by name; null when it is missing. */
    static Object field(Activity a, String name) {
        try { Field f = a.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(a); } catch (Exception e) { return null; }
    }

    /** [0] is the signed-in owner uid kept in the role's preferences, "" before sign-in. */
    static String[] session(Activity a) {
        return new String[]{a.getSharedPreferences(role(a), Context.MODE_PRIVATE).getString("uid", "")};
    }

    /**
     * Calls the worker's path with the account's token, as OperationalRuntime does for the control
     * settings. A GET carries no body. Blocking: callers run it off the main thread.
     */
    static Object request(Activity a, String role, String path, String method, JSONObject body) throws Exception {
        String token = "customer".equals(role) ? FirebaseRest.controlToken248(a) : a.getSharedPreferences(role, Context.MODE_PRIVATE).getString("token", "");
        if (token == null || token.isEmpty()) throw new Exception("Sesi akun belum siap. Masuk kembali lalu coba lagi.");
        return OperationalRuntime.request("https://payments.example/v1/" + path, method, "GET".equals(method) ? null : body, token);
    }
}
