/*
 * Gives a promo page's WebView a JavaScript bridge that reads the customer's profile photo and
 * leaves the dialog for other app screens. attach registers it only for pages starting with
 * "promos" and recolors the dialog's status bar. navigate accepts a fixed set of actions and
 * dismisses the dialog on the UI thread. It then opens the target directly or through reflection
 * on delivery classes.
 */
package id.biz.satset.growth;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import id.biz.satset.common.HomeBanner584;
import id.biz.satset.delivery.HistoryReference133;
import id.biz.satset.delivery.WalletNav175;

import java.lang.reflect.Method;

public final class PromoNav389 {
    private final Activity activity;
    private final Dialog dialog;

    private PromoNav389(Activity a, Dialog d) {
        activity = a; dialog = d;
    }

    public static void attach(WebView web, Activity activity, Dialog dialog, String page) {
        if (!page.startsWith("promos")) return;
        web.addJavascriptInterface(new PromoNav389(activity, dialog), "SatSetPromoNav389");
        // The color change runs only if the dialog is still showing when the post executes.
        web.post(() -> {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                dialog.getWindow().setStatusBarColor(0xFF061E3B);
                View decor = dialog.getWindow().getDecorView();
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        });
    }

    @JavascriptInterface
    public String profilePhoto() {
        // Prefers profilePhotoUrl, then profilePhoto, then "".
        SharedPreferences session = activity.getSharedPreferences("customer", Activity.MODE_PRIVATE);
        String value = session.getString("profilePhotoUrl", "");
        return value.isEmpty() ? session.getString("profilePhoto", "") : value;
    }

    /**
     * Looks up a static method by name in the delivery package. Lookup, access and init failures,
     * and exceptions thrown by the target, all end in a toast instead of crashing.
     */
    private void invoke(String owner, String name, Class<?>[] types, Object... args) {
        try {
            Class<?> type = Class.forName("id.biz.satset.delivery." + owner);
            Method method = type.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (ReflectiveOperationException | LinkageError error) {
            Toast.makeText(activity, "Halaman belum dapat dibuka. Coba lagi.", Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void navigate(String action) {
        // Whole-string match: "wallet175" passes, "wallet" does not.
        if (action == null || !action.matches("home|orders|wallet175|ride|kirim|food|profile|notifications")) return;
        activity.runOnUiThread(() -> {
            // Once the dialog has been dismissed, later calls do nothing, so repeated taps
            // navigate once.
            if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing()) return;
            dialog.dismiss();
            switch (action) {
                case "home": HomeBanner584.home(activity); break;
                case "orders": HistoryReference133.showOrders(activity); break;
                case "wallet175": WalletNav175.open(activity); break;
                case "ride": invoke("RideUI", "show", new Class<?>[]{Activity.class}, activity); break;
                case "kirim": invoke("RideUI", "showKirim", new Class<?>[]{Activity.class}, activity); break;
                case "food": invoke("ReliableCustomerHome", "openService", new Class<?>[]{Activity.class, String.class}, activity, action); break;
                case "profile":
                case "notifications": invoke("HomeReference", "legacy", new Class<?>[]{Activity.class, String.class}, activity, action); break;
            }
        });
    }
}
