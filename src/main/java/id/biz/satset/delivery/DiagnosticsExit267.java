/*
 * Reads Android's recorded process exit history, available from API 30, to add to startup reports.
 * summary lists up to five recent exits as text for a report about an unfinished startup. read
 * picks one abnormal exit not reported before and turns it into a report, remembering the newest
 * exit time in its own preferences file. Every failure from the system service is caught and
 * turned into a plain message or the unchanged input.
 */
package id.biz.satset.delivery;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.List;

final class DiagnosticsExit267 {

    static List<ApplicationExitInfo> exits(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for exits of every process of this package, at most five entries.
        return manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5);
    }

    static String describe(ApplicationExitInfo info) {
        return "reason=" + info.getReason()
        + " status=" + info.getStatus()
        + " timestamp=" + info.getTimestamp()
        + " process=" + info.getProcessName()
        + " description=" + info.getDescription();
    }

    static String summary(Context context) {
        try {
            StringBuilder text = new StringBuilder("Riwayat penghentian Android:\n");
            for (ApplicationExitInfo info : exits(context)) text.append(describe(info)).append('\n');
            return text.toString();
        } catch (Exception error) {
            // Returns a short note with the exception's class name instead of failing the report.
            return "Riwayat penghentian belum tersedia: " + error.getClass().getSimpleName();
        }
    }

    static String read(Context context, String previous) {
        try {
            List<ApplicationExitInfo> history = exits(context);
            SharedPreferences prefs = context.getSharedPreferences("satset_startup_diagnostics267", Context.MODE_PRIVATE);
            // A stored timestamp of zero means no exit has been seen yet, so every listed exit
            // counts as new.
            long seen = prefs.getLong("lastExitTimestamp268", 0);
            ApplicationExitInfo latest = null;
            // Tracks the newest timestamp over all entries, including normal exits, so they are
            // also marked seen.
            long newest = seen;
            for (ApplicationExitInfo info : history) {
                newest = Math.max(newest, info.getTimestamp());
                int reason = info.getReason();
                // Only report abnormal exits newer than the last recorded one.
                if (latest == null && info.getTimestamp() > seen && (reason == ApplicationExitInfo.REASON_CRASH || reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE)) latest = info;
            }
            // Stored even when previous is non-null and the exit is not reported, so each exit is
            // considered only once.
            prefs.edit().putLong("lastExitTimestamp268", newest).apply();
            // A crash file, passed in as previous, takes priority; exit history produces a report
            // only when there is none.
            if (previous == null && latest != null) {
                return "Riwayat penghentian Android\nAndroid " + Build.VERSION.SDK_INT + " / " + Build.MANUFACTURER + " " + Build.MODEL + "\n" + describe(latest);
            }
        } catch (Exception ignored) {}
        return previous;
    }
}
