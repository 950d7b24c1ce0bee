/*
 * Chooses the start screen by rewriting the intent's target class. It picks MainActivity when the
 * private onboarding flag is set and CustomerGoogleSession88.ready is true, and
 * CustomerOnboarding233 otherwise.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Intent;

public final class StartupRouter268 {
    public static void prepare(Activity activity, Intent intent) {
        boolean onboarding = activity.getSharedPreferences(
                "satset_customer_onboarding_2026",
                Activity.MODE_PRIVATE
        ).getBoolean("completed233", false);
        if (onboarding && CustomerGoogleSession88.ready(activity)) {
            intent.setClassName(activity, "id.biz.satset.delivery.MainActivity");
            // Drops CLEAR_TASK and adds CLEAR_TOP with SINGLE_TOP, so an existing MainActivity
            // instance is reused instead of the task being wiped.
            intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            DiagnosticsApp253.stage(activity, "Route.MainActivity.direct-session");
            return;
        }
        intent.setClassName(activity, "id.biz.satset.delivery.CustomerOnboarding233");
        DiagnosticsApp253.stage(activity, "Route.Onboarding.original");
    }
}
