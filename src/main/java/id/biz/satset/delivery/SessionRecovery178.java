/*
 * Handles failed account sessions. invalid spots known token error codes in an error message, and
 * invalidate uses it before clearing stored tokens. show posts a dialog to the main thread that
 * either offers Google sign-in or reports a connection problem, and login opens the sign-in screen
 * by class name.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/** Clears invalid sessions and prompts the user to sign in again. */
public final class SessionRecovery178 {
    /**
     * Each code must appear as a whole word in the message; see invalid.
     */
    private static final Set<String> INVALID = new HashSet<>(Arrays.asList(
            "USER_NOT_FOUND", "INVALID_REFRESH_TOKEN", "TOKEN_EXPIRED",
            "INVALID_ID_TOKEN", "CREDENTIAL_TOO_OLD_LOGIN_AGAIN"
    ));
    /**
     * Contexts that are showing a dialog right now. Keys are weak, and every access is inside
     * synchronized (showing).
     */
    private static final WeakHashMap<Context, Boolean> showing = new WeakHashMap<>();

    public static boolean invalid(String error) {
        if (error == null) return false;
        for (String code : INVALID) {
            // (?s) lets the match span newlines. The \b marks mean "error: USER_NOT_FOUND" matches
            // but "XUSER_NOT_FOUND" does not.
            if (error.matches("(?s).*\\b" + code + "\\b.*")) return true;
        }
        return false;
    }

    /** Signs out only if the stored refresh token is still the one that failed. */
    public static void invalidate(SharedPreferences prefs, String error, String staleRefreshToken) {
        if (prefs == null || !invalid(error) || staleRefreshToken == null || staleRefreshToken.isEmpty()) {
            return;
        }
        // The class lock makes the compare and the clear one step for all callers of this method.
        // commit writes synchronously, so the signed-out state is saved before this returns.
        synchronized (SessionRecovery178.class) {
            if (!staleRefreshToken.equals(prefs.getString("refreshToken", ""))) return;
            prefs.edit().remove("idToken").remove("refreshToken").remove("expiresAt")
                    .putBoolean("signedOut", true).commit();
        }
    }

    public static void login(final Context context) {
        // Posting to the main looper lets callers use this from any thread; a non-Activity context
        // needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() { public void run() {
            Intent intent = new Intent();
            intent.setClassName(context, "id.biz.satset.delivery.CustomerGoogleActivity88");
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }});
    }

    public static void show(final Context context, final String message) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() { public void run() {
            if (context instanceof Activity
                    && (((Activity)context).isFinishing() || ((Activity)context).isDestroyed())) return;
            // One dialog per context at a time. Only the dismiss listener removes the entry, so
            // later calls stay silent while a dialog is open.
            synchronized (showing) {
                if (showing.containsKey(context)) return;
                showing.put(context, true);
            }
            // Besides the token codes, two literal markers in the message also count as a session
            // failure. Any other message gets the connection text and a single close button.
            boolean sessionFailure = invalid(message)
                    || message != null && (message.contains("Silakan masuk Google kembali")
                    || message.contains("LOGIN_REQUIRED"));
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(sessionFailure ? "Masuk kembali ke SatSet" : "Koneksi akun SatSet")
                    .setMessage(sessionFailure
                            ? "Sesi Anda berakhir. Gunakan akun Google yang sama untuk kembali mengakses data dan saldo.\n\nButuh bantuan? Hubungi Admin SatSet."
                            : "Data akun belum dapat dimuat. Periksa koneksi lalu coba kembali.");
            if (sessionFailure) {
                builder.setPositiveButton("Masuk Google", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        login(context);
                    }
                }).setNegativeButton("Nanti", null);
            } else {
                builder.setPositiveButton("Tutup", null);
            }
            AlertDialog dialog = builder.create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface ignored) {
                    synchronized (showing) { showing.remove(context); }
                }
            });
            dialog.show();
            RecoveryDialog191.decorate(dialog);
        }});
    }
}
