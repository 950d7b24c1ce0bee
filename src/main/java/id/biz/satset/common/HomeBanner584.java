package id.biz.satset.common;

import android.app.Activity;
import android.app.Dialog;

import id.biz.satset.delivery.HomeReference;

/** The home entry shared by every screen, and the full-screen inbox shown over it. */
public final class HomeBanner584 {
    private HomeBanner584() {}

    /** Shows the home page, the one MainActivity's start and every back-to-home path reach. */
    public static void home(Activity activity) {
        HomeReference.show(activity);
    }

    /** Shows the inbox dialog that CustomerAdminNotifications has built over the home. */
    public static void showInbox(Dialog dialog) {
        dialog.show();
    }
}
