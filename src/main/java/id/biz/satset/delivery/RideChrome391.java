/*
 * Gives a ride screen shown in a dialog's WebView a JavaScript bridge and dark system bars. The
 * page can read the stored customer profile, switch to other app sections and open a share sheet.
 * Each action that touches the UI is posted to the UI thread and dropped if the dialog or activity
 * has closed by then. passenger separately cleans order fields before display.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import id.biz.satset.common.HomeBanner584;

import org.json.JSONObject;

public final class RideChrome391 {
    private final Activity activity;
    private final Dialog dialog;
    private RideChrome391(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public static void attach(WebView webView, Activity activity, Dialog dialog, boolean unavailable) {
        // With unavailable set, neither the bridge nor the bar colors are applied.
        if (unavailable) return;
        webView.addJavascriptInterface(new RideChrome391(activity, dialog), "RideChrome391");
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setStatusBarColor(0xFF092846);
        window.setNavigationBarColor(0xFF082340);
        View decor = window.getDecorView();
        // Clearing both light-bar flags makes the status and navigation icons light over the dark
        // colors.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }

    @JavascriptInterface public String profile() {
        SharedPreferences sp = activity.getSharedPreferences("customer", Context.MODE_PRIVATE);
        JSONObject out = new JSONObject();
        try {
            out.put("name", sp.getString("name", ""));
            out.put("phone", sp.getString("phone", ""));
            String photo = sp.getString("profilePhotoUrl", "");
            // profilePhotoUrl wins; profilePhoto is used only when the URL is empty.
            out.put("photo", photo.isEmpty() ? sp.getString("profilePhoto", "") : photo);
        } catch (Exception ignored) { }
        return out.toString();
    }

    @JavascriptInterface public void navigate(String target) {
        if (target == null) return;
        // Bridge methods are called off the UI thread, so the work is posted and the dialog and
        // activity are checked again when it runs.
        activity.runOnUiThread(() -> {
            if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
            // home, orders and wallet close the dialog first; profile and notifications leave it
            // open; any other target is ignored.
            switch (target) {
                case "home": dialog.dismiss(); HomeBanner584.home(activity); break;
                case "orders": dialog.dismiss(); HistoryReference133.showOrders(activity); break;
                case "wallet": dialog.dismiss(); WalletNav175.open(activity); break;
                case "profile": HomeReference.legacy(activity, "profile"); break;
                case "notifications": HomeReference.legacy(activity, "notifications"); break;
            }
        });
    }

    @JavascriptInterface public void share(String message) {
        // Null, blank or over-360-character text is dropped before anything is posted.
        if (message == null || message.length() > 360 || message.trim().isEmpty()) return;
        activity.runOnUiThread(() -> {
            if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            activity.startActivity(Intent.createChooser(intent, "Bagikan perjalanan"));
        });
    }

    public static String passenger(JSONObject order, String key, String fallback) {
        if (order == null) return fallback;
        String value = order.optString(key, "").trim();
        if (value.isEmpty()) return fallback;
        if ("phone".equals(key)) {
            // Only digits and plus signs stay, then an optional plus and 7 to 16 digits are
            // required: 0812-3456-789 becomes 08123456789; anything else returns fallback.
            value = value.replaceAll("[^0-9+]", "");
            return value.matches("\\+?[0-9]{7,16}") ? value : fallback;
        }
        // Other fields are cut to 80 characters.
        return value.length() <= 80 ? value : value.substring(0, 80);
    }
}
