/*
 * open posts MartUI.showWallet to the main looper, so the wallet is shown on the UI thread even
 * when open is called from another thread. attempt retries every 100 ms, until
 * window.SatSetWallet175 opens or tries reaches 30.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public final class WalletNav175 {

    public static void open(Activity activity) {
        new Handler(Looper.getMainLooper()).post(() -> MartUI.showWallet(activity));
    }

    private static void attempt(WebView web, int tries) {
        if (web == null || tries >= 30) return;
        web.evaluateJavascript(
                "(function(){if(!window.SatSetWallet175)return false;window.SatSetWallet175.open();return true;})()",
                value -> { if (!"true".equals(value)) web.postDelayed(() -> attempt(web, tries + 1), 100); });
    }
}
