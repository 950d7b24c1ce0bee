package id.biz.satset.delivery;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import id.biz.satset.maps.VectorMaps;

/**
 * The client of a bundled VectorMaps page: its resources come from the assets, and every
 * navigation is refused so the view stays on that page. A lost renderer is recovered as in
 * RecoveryClient253.
 */
public class Safe264WebViewClient extends RecoveryClient253 {
    @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { return VectorMaps.asset(v, r.getUrl().toString()); }
    // Both overloads refuse navigation, so the rule holds on platform levels that call either one.
    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
    @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return true; }
}
