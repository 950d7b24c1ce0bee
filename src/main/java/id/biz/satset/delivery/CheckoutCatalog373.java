/*
 * Reads a merchant or menu record through MerchantCatalogRead and reports to done at most once,
 * with either the body or a fixed error text.
 */
package id.biz.satset.delivery;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class CheckoutCatalog373 {
    private static final String ERROR = "Menu belum dapat diperbarui. Periksa koneksi lalu coba lagi.";

    public static void read(final Activity activity, String path, final FirebaseRest.Done done) {
        if (done == null || activity == null || activity.isFinishing()) return;
        final AtomicBoolean sent = new AtomicBoolean(false);
        Consumer<String> callback = new Consumer<String>() {
            @Override
            public void accept(String body) {
                // compareAndSet lets only the first reply through, and nothing is reported once
                // the activity is finishing.
                if (activity.isFinishing() || !sent.compareAndSet(false, true)) return;
                boolean ok = false;
                try {
                    JSONObject json = new JSONObject(body);
                    // A null or non-JSON body throws and leaves ok false, and so does a parsed
                    // object that has either error key.
                    ok = !json.has("_satsetCatalogError") && !json.has("error");
                } catch (Exception ignored) {}
                done.call(ok, ok ? body : ERROR);
            }
        };
        // Only paths like /merchants/abc_1 or /merchantMenus/xyz are read, with an id of 1 to 160
        // letters, digits, underscores or hyphens; any other path fails at once.
        if (path == null || !path.matches("/(merchants|merchantMenus)/[A-Za-z0-9_-]{1,160}")) {
            callback.accept(null);
            return;
        }
        try {
            MerchantCatalogRead.read(activity, path, callback);
        } catch (Exception failure) {
            // A read that throws gives the same failure reply.
            callback.accept(null);
        }
    }
}
