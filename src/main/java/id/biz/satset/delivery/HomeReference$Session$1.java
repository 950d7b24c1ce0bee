package id.biz.satset.delivery;

import android.webkit.WebView;

class HomeReference$Session$1 extends RecoveryClient253 {
    final HomeReference.Session session;
    HomeReference$Session$1(HomeReference.Session session) { this.session = session; }
    /**
     * Returning true blocks every navigation away from the loaded page.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
    /**
     * ready must be set before emit, or emit sends nothing. The poll loop starts here.
     */
    @Override public void onPageFinished(WebView view, String url) { session.ready = true; session.emit(); session.refreshProfile(); session.poll(); }
}
