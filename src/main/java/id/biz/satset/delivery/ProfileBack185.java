package id.biz.satset.delivery;

import android.app.Activity;
import android.webkit.WebView;

/** Forwards the back action to the profile web view's script handler, or home if it has none. */
public final class ProfileBack185 {
    /**
     * Returns true once the script is dispatched, whatever the page does with it. It returns false
     * when there is no open, attached profile view, so the caller handles back itself.
     */
    public static boolean back(Activity activity) {
        Object value = ProfileReference134.SESSIONS.get(activity);
        if (!(value instanceof ProfileReference134.Session)) return false;
        ProfileReference134.Session session = (ProfileReference134.Session) value;
        WebView web = session.web;
        if (session.closed || web == null || !web.isAttachedToWindow()) return false;
        web.evaluateJavascript(
                "if(window.ProfileBack185){window.ProfileBack185();}"
                        + "else if(window.HomeNative){window.HomeNative.action('home');}",
                null
        );
        return true;
    }
}
