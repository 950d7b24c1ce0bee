package id.biz.satset.delivery;

import android.app.Activity;

final class WalletNavigation256 implements Runnable {
    private final MartUI.Session s;
    private final String action;

    public WalletNavigation256(MartUI.Session session, String value) {
        s = session;
        action = value;
    }

    @Override
    public void run() {
        // Only "notifications" depends on s.wallet; it navigates only when that flag is set.
        // Any action other than home, orders or profile does nothing.
        if ((s.wallet && "notifications".equals(action))
                || "home".equals(action) || "orders".equals(action) || "profile".equals(action)) {
            Activity a = s.a;
            if (a.isFinishing() || a.isDestroyed()) {
                return;
            }
            s.dialog.dismiss();
            HomeReference.show(a);
            // "home" needs only show; every other action opens its page on top of home.
            if (!"home".equals(action)) {
                HomeReference.legacy(a, action);
            }
        }
    }
}
