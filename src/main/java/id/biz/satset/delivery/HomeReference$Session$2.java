package id.biz.satset.delivery;

import android.view.View;

class HomeReference$Session$2 implements View.OnAttachStateChangeListener {
    final HomeReference.Session session;
    HomeReference$Session$2(HomeReference.Session session) { this.session = session; }
    @Override public void onViewAttachedToWindow(View v) {}
    /**
     * Leaving the window ends the session, which stops polling and destroys the WebView.
     */
    @Override public void onViewDetachedFromWindow(View v) { session.close(); }
}
