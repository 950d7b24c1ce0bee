/*
 * Installs RecoveryClient253 in its constructor, so after a renderer crash that client destroys
 * the view, and from then on the gone flag turns loads, reloads and script calls into no-ops.
 */
package id.biz.satset.delivery;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Map;

/** WebView that ignores repeated destroy calls and any loads or script calls after it has been destroyed. */
public class RecoveryWebView253 extends WebView {
    /**
     * Set once in destroy and never cleared.
     */
    private boolean gone;
    /**
     * Calling setWebViewClient later with another client would remove this crash handling.
     */
    public RecoveryWebView253(Context context) { super(context); setWebViewClient(new RecoveryClient253()); }
    @Override public void destroy() { if (gone) return; gone = true; super.destroy(); }
    @Override public void loadUrl(String url) { if (!gone) super.loadUrl(url); }
    @Override public void loadUrl(String url, Map<String, String> headers) { if (!gone) super.loadUrl(url, headers); }
    @Override public void evaluateJavascript(String script, ValueCallback<String> callback) { if (!gone) super.evaluateJavascript(script, callback); }
    @Override public void reload() { if (!gone) super.reload(); }
    @Override public void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) { if (!gone) super.loadDataWithBaseURL(base, data, mime, encoding, history); }
}
