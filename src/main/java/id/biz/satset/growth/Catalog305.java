/*
 * Loads catalog JSON for an activity on a background pool and hands the text back on the main
 * thread. read first posts style to the main thread, then runs the request on IO. On the worker it
 * checks the session owner and path, calls Hub.request, and passes the plain "/merchants" list
 * through MerchantFilter.normalizeBody. Any failure becomes a JSON body carrying a
 * "_satsetCatalogError" message instead of an exception. The result is dropped if the activity is
 * gone or the session owner changed meanwhile.
 */
package id.biz.satset.growth;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class Catalog305 {
    /**
     * Two worker threads shared by every read; more concurrent reads wait in the queue.
     */
    static final ExecutorService IO = Executors.newFixedThreadPool(2);
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    static boolean alive(Activity a) {
        return a != null && !a.isFinishing() && !a.isDestroyed();
    }

    /**
     * Colors the activity window by default, but prefers the window of the dialog that MartUI's
     * SESSIONS map holds for this activity; any reflection failure keeps the activity window.
     * Clearing the light-status-bar flag makes the status bar icons light.
     */
    static void style(Activity a) {
        if (!alive(a)) return;
        Window w = a.getWindow();
        try {
            Class<?> mart = Class.forName("id.biz.satset.delivery.MartUI");
            java.lang.reflect.Field sessions = mart.getDeclaredField("SESSIONS");
            sessions.setAccessible(true);
            Object session = ((Map<?, ?>) sessions.get(null)).get(a);
            if (session != null) {
                java.lang.reflect.Field dialog = session.getClass().getDeclaredField("dialog");
                dialog.setAccessible(true);
                Object dialogValue = dialog.get(session);
                if (dialogValue instanceof Dialog && ((Dialog) dialogValue).getWindow() != null) {
                    w = ((Dialog) dialogValue).getWindow();
                }
            }
        } catch (Exception ignored) {
        }
        if (w == null) return;
        w.setStatusBarColor(0xFF142B49);
        View decor = w.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * The callback runs at most once, on the main thread; nothing is scheduled when the activity
     * is not alive or the callback is null.
     */
    public static void read(Activity a, String path, Consumer<String> callback) {
        if (!alive(a) || callback == null) return;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                style(a);
            }
        });
        IO.execute(new Runnable() {
            @Override
            public void run() {
                String body;
                // Starts empty so that, if the session lookup throws, the owner check before
                // delivery is skipped.
                String owner = "";
                try {
                    owner = Hub.session(a)[0];
                    if (owner == null || owner.isEmpty()) {
                        throw new Exception("Sesi akun belum siap. Masuk kembali untuk memuat menu.");
                    }
                    // Accepts "/merchants" or one of four prefixes followed by a single id of 1 to
                    // 160 characters, e.g. "/merchantMenus/abc_1"; "/merchants/" and null are
                    // rejected.
                    if (path == null || !path.matches("/(merchants(?:/[A-Za-z0-9_-]{1,160})?|merchantMenus/[A-Za-z0-9_-]{1,160}|merchantCategories/[A-Za-z0-9_-]{1,160}|merchantToppings/[A-Za-z0-9_-]{1,160})")) {
                        throw new Exception("Jalur katalog tidak valid.");
                    }
                    // The path is appended directly, e.g. "customerCatalog355/merchants".
                    Object data = Hub.request(a, "customer", "customerCatalog355" + path, "GET", new JSONObject());
                    body = data == null ? "null" : data.toString();
                    // Only the exact list path is normalized; "/merchants/abc" is returned as
                    // fetched.
                    if ("/merchants".equals(path)) {
                        try {
                            Class<?> f = Class.forName("id.biz.satset.delivery.MerchantFilter");
                            java.lang.reflect.Method n = f.getDeclaredMethod("normalizeBody", String.class);
                            n.setAccessible(true);
                            body = (String) n.invoke(null, body);
                        } catch (ReflectiveOperationException ignored) {
                            // An exception thrown inside normalizeBody arrives wrapped in
                            // InvocationTargetException, which is also a
                            // ReflectiveOperationException, so it ends here too.
                            throw new Exception("Daftar resto belum dapat dibaca.");
                        }
                    }
                } catch (Exception e) {
                    try {
                        String message = e.getMessage();
                        // The keyword test runs on the lowercased text; messages naming the
                        // internal endpoint are also replaced with the generic text.
                        if (message == null || message.toLowerCase().matches(".*(permission|denied|not allowed|tidak diizinkan).*") || message.contains("customerCatalog355")) {
                            message = "Katalog belum dapat diakses. Server SatSet perlu diperbarui; coba lagi setelah pembaruan server.";
                        }
                        // Callers must look for the "_satsetCatalogError" key, because errors
                        // arrive through the same callback as data.
                        body = new JSONObject().put("_satsetCatalogError", message).toString();
                    } catch (Exception ignored) {
                        body = "{\"_satsetCatalogError\":\"Menu belum dapat dimuat. Coba lagi.\"}";
                    }
                }
                final String expectedOwner = owner;
                final String valueBody = body;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!alive(a)) return;
                        try {
                            // A result fetched for one owner is not delivered after the session
                            // switches to another.
                            if (!expectedOwner.isEmpty() && !expectedOwner.equals(Hub.session(a)[0])) return;
                        } catch (Exception ignored) {
                            return;
                        }
                        callback.accept(valueBody);
                    }
                });
            }
        });
    }
}
