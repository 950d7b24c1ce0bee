package id.biz.satset.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import id.biz.satset.control.OperationalRuntime;

import org.json.JSONObject;

/** Admin-controlled settings and notices. */
public final class SatSetRemoteConfig {
    private SatSetRemoteConfig() {}

    /** Starts the Admin Control sync for this activity; prices and promos stay refused without it. */
    public static void check(Activity activity, String role) {
        OperationalRuntime.start(activity, role);
    }

    /**
     * Shows one inbox notice in full: its title and its whole message. The clicked view is not
     * used.
     */
    public static void showNotice(Activity activity, JSONObject notice, View clicked) {
        new AlertDialog.Builder(activity)
                .setTitle(notice.optString("title", "Informasi SatSet"))
                .setMessage(notice.optString("message", notice.optString("body", "")))
                .setPositiveButton("Tutup", null)
                .show();
    }
}
