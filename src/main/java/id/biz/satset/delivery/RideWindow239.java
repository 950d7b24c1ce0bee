/*
 * Sets up the system bars and WebView settings for the ride screen.
 */
package id.biz.satset.delivery;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class RideWindow239 {
    public static void apply(Window window, boolean locked) {
        // Nothing changes when locked or when there is no window.
        if (locked || window == null) return;
        window.setStatusBarColor(0xFF031A3B);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // From API 26 the navigation bar is light with dark icons; below that it keeps the dark
        // status color, as the light-icon flag is unavailable there.
        window.setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? 0xFFFBFDFF : 0xFF031A3B);
        int flags = Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0;
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(true);
        }
        // Replaces every visibility flag, so at most the light-navigation flag stays set.
        window.getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Appends an app marker to the default user agent instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " SatSetCustomerAndroid/5.3.239 (id.biz.satset.delivery)");
        // Follow the system font scale.
        settings.setTextZoom(Math.round(webView.getResources().getConfiguration().fontScale * 100f));
    }
}
