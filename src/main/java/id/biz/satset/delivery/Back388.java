/*
 * Lets the Back key close a storyboard overlay inside one page. The page reports whether the
 * overlay is open through the bridge, and back() asks the page to close it and consumes the key
 * only while it is open. A single static slot holds the current activity and page, so the latest
 * attach replaces the earlier one.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public final class Back388 {
    private static WeakReference<Activity> owner = new WeakReference<>(null);
    private static WeakReference<WebView> page = new WeakReference<>(null);
    private static boolean open;

    private Back388() { }

    public static void attach(Activity a, WebView w) {
        // A fresh attach always starts with the overlay closed.
        owner = new WeakReference<>(a); page = new WeakReference<>(w); open = false;
        w.addJavascriptInterface(new Bridge(w), "MuslimahNative388");
    }

    public static boolean back(Activity a) {
        WebView w = page.get();
        // Returns false when the overlay is closed, the page is gone, another activity asks, or
        // the view is detached, so the caller handles Back as usual.
        if (!open || w == null || owner.get() != a || !w.isAttachedToWindow()) return false;
        w.evaluateJavascript("if(window.CustomerStoryboard388)CustomerStoryboard388.close()", null);
        return true;
    }

    public static final class Bridge {
        private final WeakReference<WebView> origin;
        Bridge(WebView w) { origin = new WeakReference<>(w); }
        @JavascriptInterface public void setOpen(boolean value) {
            final WebView w = origin.get(); if (w == null) return;
            // The update runs on the view's thread and applies only if this bridge's view is still
            // the current attached page, so a replaced page cannot change the flag.
            w.post(() -> { if (page.get() == w && w.isAttachedToWindow()) open = value; });
        }
    }
}
