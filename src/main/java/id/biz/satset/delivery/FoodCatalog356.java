/*
 * Checks a catalog path, hands the read to MerchantCatalogRead with an instance of this class as
 * the body consumer, and turns the body into a success or failure callback.
 */
package id.biz.satset.delivery;

import android.app.Activity;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class FoodCatalog356 implements Consumer<String> {
    private final FirebaseRest.Done done;

    public FoodCatalog356(FirebaseRest.Done done) {
        this.done = done;
    }

    public static void read(Activity activity, String path, FirebaseRest.Done done) {
        // With no callback there is nobody to report to, so the call is silently skipped.
        if (done == null) return;
        // Only "/merchants" or "/merchantMenus/<id>" with a 1 to 160 character id is accepted.
        if (activity == null || path == null
                || (!path.equals("/merchants")
                    && !path.matches("/merchantMenus/[A-Za-z0-9_-]{1,160}"))) {
            done.call(false, "Permintaan menu tidak valid.");
            return;
        }
        try {
            MerchantCatalogRead.read(activity, path, new FoodCatalog356(done));
        } catch (Exception e) {
            done.call(false, "Menu belum dapat dimuat. Coba lagi.");
        }
    }

    /**
     * Fails on an empty body, an unparsable body, a "_satsetCatalogError" entry whose text is
     * passed on, or an "error" key; anything else passes the raw body through.
     */
    @Override public void accept(String body) {
        String error = null;
        try {
            if (body == null || body.trim().isEmpty()) {
                error = "Respons menu belum tersedia.";
            } else {
                JSONObject parsed = new JSONObject(body);
                if (parsed.has("_satsetCatalogError")) {
                    error = parsed.optString("_satsetCatalogError", "Menu belum dapat dimuat.");
                } else if (parsed.has("error")) {
                    error = "Menu belum dapat dimuat. Coba lagi.";
                }
            }
        } catch (Exception ignored) {
            error = "Respons menu belum dapat dibaca. Coba lagi.";
        }
        if (error != null) {
            // An empty error text, possible from "_satsetCatalogError", is replaced with the
            // default message.
            done.call(false, error.isEmpty() ? "Menu belum dapat dimuat. Coba lagi." : error);
        } else {
            done.call(true, body);
        }
    }
}
