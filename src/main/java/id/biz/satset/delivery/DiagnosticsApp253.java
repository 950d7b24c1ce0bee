/*
 * Records startup progress and crash details on the device and shows them to the user after a
 * problem. The static stage and beginSplash methods append timestamped events and an "unfinished"
 * flag to a preferences file. onCreate installs a crash handler that writes a stack summary to a
 * file, then assembles the previous report from that file, Android exit history or the leftover
 * flag. The lifecycle callbacks log each activity step, clear the flag once a non-splash activity
 * resumes, and show the pending report once in a dialog. The report is deleted only when the user
 * dismisses the dialog, not when its activity is torn down.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public final class DiagnosticsApp253 extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile because the crash handler reads it on whatever thread crashed, while the lifecycle
     * callbacks write it on the main thread.
     */
    private volatile String phase = "application";
    /**
     * Pending report text, or null when there is nothing to show; cleared once a dialog is shown
     * and restored if that dialog dies with its activity.
     */
    private String previous;
    /**
     * Static so that isBlocking can answer without an instance; true while a report dialog is on
     * screen, which stops a second one from opening.
     */
    private static volatile boolean blocking;
    /**
     * Set only inside onActivityDestroyed so the dismiss listener can tell a teardown dismissal
     * from a user one.
     */
    private boolean tearingDown;
    private AlertDialog reportDialog;
    private Activity reportOwner;

    public static void stage(Context context, String name) {
        // Events accumulate across launches in one string, so the log spans the previous run as
        // well as this one.
        SharedPreferences prefs = context.getSharedPreferences("satset_startup_diagnostics268", MODE_PRIVATE);
        String events = prefs.getString("events", "") + SystemClock.uptimeMillis() + " " + name + "\n";
        // Keeps only the newest 6000 characters; a 6050-character log loses its first 50, which
        // can cut the oldest line in half.
        if (events.length() > 6000) events = events.substring(events.length() - 6000);
        prefs.edit().putString("lastStage", name).putString("events", events).apply();
    }

    public static void beginSplash(Context context) {
        // The flag stays true until completed or a user-dismissed report clears it, so a launch
        // that dies before then is reported next time.
        context.getSharedPreferences("satset_startup_diagnostics268", MODE_PRIVATE).edit().putBoolean("unfinished", true).apply();
        stage(context, "Splash.begin");
    }

    private void completed(Activity activity) {
        // A resumed splash screen does not count as a finished startup; only another live activity
        // clears the flag, and only if it is set.
        if (!activity.isFinishing() && !activity.isDestroyed() && !activity.getClass().getName().equals("id.biz.satset.delivery.CustomerSplash231") && getSharedPreferences("satset_startup_diagnostics268", MODE_PRIVATE).getBoolean("unfinished", false)) {
            getSharedPreferences("satset_startup_diagnostics268", MODE_PRIVATE).edit().putBoolean("unfinished", false).apply();
        }
    }

    public static boolean isBlocking() { return blocking; }
    public static boolean hasPendingReport(Context context) {
        Context app = context.getApplicationContext();
        // Goes through the application context, so any activity or view context works; false if
        // the application is not this class.
        return app instanceof DiagnosticsApp253 && ((DiagnosticsApp253) app).previous != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The same file is both written by the new handler and read below; the read sees only what
        // the previous process left.
        File crash = new File(getFilesDir(), "crash253.txt");
        final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread thread, Throwable error) {
                try {
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(crash), "UTF-8"));
                    try {
                        String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        writer.println("SatSet " + version + " / Android " + Build.VERSION.SDK_INT);
                        writer.println("phase=" + phase + " / thread=" + thread.getName());
                        Throwable cause = error;
                        // Walks at most six links of the cause chain and prints at most 40 frames
                        // for each.
                        for (int depth = 0; cause != null && depth < 6; depth++, cause = cause.getCause()) {
                            writer.println(cause.getClass().getName());
                            // Messages are printed only for these four error types; every other
                            // error records only its class name and frames.
                            if (cause instanceof LinkageError || cause instanceof NullPointerException || cause instanceof SecurityException || cause instanceof OutOfMemoryError)
                                writer.println(cause.getMessage());
                            StackTraceElement[] frames = cause.getStackTrace();
                            for (int i = 0; i < Math.min(frames.length, 40); i++) writer.println(" at " + frames[i]);
                        }
                    } finally {
                        writer.close();
                    }
                } catch (Exception ignored) {}
                // Handing the error back to the previous handler keeps the platform's normal crash
                // behaviour; with no previous handler the process is killed directly.
                if (original != null) original.uncaughtException(thread, error);
                else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
            }
        });
        try {
            FileInputStream input = new FileInputStream(crash);
            try {
                byte[] bytes = new byte[32768];
                // A single read of at most 32768 bytes; anything past that, or past what one read
                // returns, is not included.
                int read = input.read(bytes);
                if (read > 0) previous = new String(bytes, 0, read, "UTF-8");
            } finally {
                input.close();
            }
        } catch (IOException ignored) {}
        // Exit history is used only when no crash file was found, because read returns the given
        // text unchanged when it is non-null.
        if (Build.VERSION.SDK_INT >= 30) previous = DiagnosticsExit267.read(this, previous);
        SharedPreferences prefs = getSharedPreferences("satset_startup_diagnostics268", MODE_PRIVATE);
        // Last fallback: the flag is still set but no crash was captured, so the report names the
        // last recorded stage instead.
        if (previous == null && prefs.getBoolean("unfinished", false)) {
            previous = "Startup sebelumnya belum tercatat selesai\nAndroid " + Build.VERSION.SDK_INT
                + " / " + Build.MANUFACTURER + " " + Build.MODEL + "\nTahap terakhir: "
                + prefs.getString("lastStage", "tidak tercatat");
            if (Build.VERSION.SDK_INT >= 30) previous += "\n" + DiagnosticsExit267.summary(this);
        }
        // The event log is attached to every kind of report.
        if (previous != null) previous += "\n\nUrutan startup lokal:\n" + prefs.getString("events", "");
        registerActivityLifecycleCallbacks(this);
    }

    @Override public void onActivityCreated(Activity activity, Bundle saved) { phase = activity.getClass().getName() + ".created"; stage(activity, phase); }
    @Override public void onActivityStarted(Activity activity) { stage(activity, activity.getClass().getName() + ".started"); }
    @Override public void onActivityResumed(Activity activity) {
        phase = activity.getClass().getName() + ".resumed";
        stage(activity, phase);
        completed(activity);
        // A report is shown only on a live activity and only when no other report dialog is
        // already open.
        if (previous == null || blocking || activity.isFinishing() || activity.isDestroyed()) return;
        final String text = previous; blocking = true;
        TextView view = new TextView(activity);
        // Converts 20 dp to pixels with rounding; at density 2.75 that is 55.5, truncated to 55.
        int pad = (int) (20 * getResources().getDisplayMetrics().density + .5f);
        view.setPadding(pad, pad, pad, pad); view.setTextSize(13); view.setTextIsSelectable(true);
        view.setText("Laporan startup tersimpan di perangkat. Salin dan kirimkan untuk pemeriksaan. Tidak dikirim otomatis.\n\n" + text);
        ScrollView scroll = new ScrollView(activity); scroll.addView(view);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Laporan startup SatSet").setView(scroll)
            .setPositiveButton("Salin laporan", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Laporan SatSet", text));
                    Toast.makeText(activity, "Laporan disalin", Toast.LENGTH_SHORT).show();
                }
            }).setNegativeButton("Lanjut", null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                blocking = false; reportDialog = null; reportOwner = null;
                // Dismissed because the owning activity was destroyed: keep the report for the next activity.
                if (tearingDown || activity.isDestroyed()) { previous = text; return; }
                new File(DiagnosticsApp253.this.getFilesDir(), "crash253.txt").delete();
                // commit rather than apply writes the cleared flag synchronously, before a
                // possible recreate restarts the splash flow.
                getSharedPreferences("satset_startup_diagnostics268", MODE_PRIVATE).edit().putBoolean("unfinished", false).commit();
                // The splash activity is restarted after the report so its startup runs again from
                // the beginning.
                if (!tearingDown && activity.getClass().getName().equals("id.biz.satset.delivery.CustomerSplash231") && !activity.isFinishing() && !activity.isDestroyed()) activity.recreate();
            }
        });
        reportDialog = dialog;
        reportOwner = activity;
        // previous is cleared only after show succeeds; if the window token is already gone, state
        // is reset and the report waits for the next resume.
        try { dialog.show(); previous = null; }
        catch (WindowManager.BadTokenException ignored) { blocking = false; reportDialog = null; reportOwner = null; }
    }
    @Override public void onActivityPaused(Activity activity) { phase = activity.getClass().getName() + ".paused"; }
    @Override public void onActivityStopped(Activity activity) { stage(activity, activity.getClass().getName() + ".stopped finishing=" + activity.isFinishing()); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
    @Override public void onActivityDestroyed(Activity activity) {
        if (activity == reportOwner && reportDialog != null) {
            tearingDown = true;
            // Dismissing here, with tearingDown set, makes the listener keep the report rather
            // than delete it.
            reportDialog.dismiss();
            tearingDown = false;
        }
    }
}
