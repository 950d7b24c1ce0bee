/*
 * Full-screen dialog for one ride session; Back is sent to the page as Ride.back() instead of
 * dismissing the dialog.
 */
package id.biz.satset.delivery;

import android.app.Dialog;
import android.content.Context;

class RideSessionDialog extends Dialog {
    final RideUI.Session session;

    RideSessionDialog(RideUI.Session session, Context context, int theme) {
        super(context, theme);
        this.session = session;
    }

    @Override public void onBackPressed() { session.web.evaluateJavascript("Ride.back()", null); }
}
