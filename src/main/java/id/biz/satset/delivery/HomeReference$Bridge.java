package id.biz.satset.delivery;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Intercepts page actions before the base bridge handles them.
 */
class HomeReference$Bridge extends MuslimahHomeBase660 {
    final Object own;

    HomeReference$Bridge(HomeReference.Session session) {
        super(session);
        own = session;
    }

    @Override
    @JavascriptInterface
    public void action(String name) {
        // Runs on the main thread, with originalRide as the route into the normal ride flow.
        if ("bookMuslimah660".equals(name)) {
            new Handler(Looper.getMainLooper())
                    .post(() -> MuslimahCustomer660.open(own, this::originalRide));
            return;
        }
        if ("ride".equals(name)) {
            // A plain ride calls MuslimahCustomer660.clear before the base handling.
            MuslimahCustomer660.clear(own);
        }
        super.action(name);
    }

    /**
     * Reaches the base action directly, skipping the override above.
     */
    void originalRide() {
        super.action("ride");
    }
}
