/*
 * Runs the customer Google sign-in screen and account page, routing between login, profile setup
 * and the main screen by the stored session state. signIn asks Credential Manager for a Google ID
 * token bound to a fresh nonce, checks that nonce in the token payload, then hands the token to
 * the session on a worker thread. While the activity is resumed, a 700 ms poll picks up sign-in or
 * sign-out done elsewhere and swaps screens, held off by the busy flag and the session's IN_FLIGHT
 * flag. The account page logs out on a worker thread, clears credential state, and restarts this
 * activity in a new task.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.security.SecureRandom;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class CustomerGoogleActivity88 extends Activity {
    static final String CLIENT = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Runs Credential Manager callbacks on the UI thread, so they may touch views and the fields
     * below directly.
     */
    final Executor executor = command -> runOnUiThread(command);
    final Handler watcher = new Handler(Looper.getMainLooper());
    CredentialManager manager;
    CancellationSignal cancel;
    TextView status;
    Button google;
    /**
     * Nonce of the current request; the returned token's payload must carry the same value.
     */
    String nonce;
    boolean account;
    /**
     * True while a credential request, login or logout is under way; it blocks a second start and
     * keeps the poll from switching screens meanwhile.
     */
    boolean busy;
    /**
     * Read by the poll to tell which screen is showing; accountPage sets it false.
     */
    boolean loginScreen;
    LinearLayout body;

    // Polls the session state and switches screens when it changes elsewhere.
    final Runnable observe = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting ends the polling once the activity is finishing or
            // destroyed.
            if (!alive()) return;
            if (!busy && !CustomerGoogleSession88.IN_FLIGHT.get()) {
                if (loginScreen && CustomerGoogleSession88.signed(CustomerGoogleActivity88.this)) {
                    if (CustomerGoogleSession88.ready(CustomerGoogleActivity88.this)) openMain();
                    else profile();
                } else if (!loginScreen && !CustomerGoogleSession88.signed(CustomerGoogleActivity88.this)) {
                    account = false;
                    login();
                }
            }
            // Reposts itself, so the single post in onResume keeps polling until onPause removes
            // it.
            watcher.postDelayed(this, 700);
        }
    };

    boolean alive() { return !isDestroyed() && !isFinishing(); }
    /**
     * Converts dp to pixels, rounded to the nearest: 14 dp at density 2.75 gives 38.5 + 0.5, cast
     * to 39.
     */
    int dp(int n) { return (int) (n * getResources().getDisplayMetrics().density + 0.5f); }

    TextView text(String value, int size, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(value); t.setTextSize(size); t.setTextColor(color); t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    Button button(String value) {
        Button b = new Button(this);
        b.setText(value); b.setAllCaps(false); b.setTextSize(16);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE); bg.setCornerRadius(dp(14)); bg.setStroke(dp(1), 0xffd8dce1);
        b.setBackground(bg); b.setTextColor(0xff202124);
        // Full width and 54 dp tall; the button is appended to the current body, so base must have
        // run first.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(54));
        lp.setMargins(0, dp(16), 0, 0); body.addView(b, lp);
        return b;
    }

    /**
     * Replaces the whole content view, so body and status from any earlier screen are discarded;
     * status is created here but not added, and each screen places it itself.
     */
    void base(String title, String subtitle) {
        CustomerLogin234.resetWindow(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setFitsSystemWindows(true); scroll.setBackgroundColor(Color.WHITE);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setGravity(Gravity.CENTER);
        body.setPadding(dp(26), dp(28), dp(26), dp(28)); scroll.addView(body); setContentView(scroll);
        TextView logo = text("SATSET", 38, 0xffe60028, true); body.addView(logo);
        body.addView(text("Customer", 18, 0xffe60028, false));
        TextView h = text(title, 25, 0xff171a20, true);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.setMargins(0, dp(44), 0, dp(12));
        body.addView(h, hp);
        body.addView(text(subtitle, 15, 0xff626977, false));
        status = text("", 14, 0xffa82030, false);
    }

    @Override public void onCreate(Bundle state) {
        // The account extra opens the account page for a signed-in user instead of moving on.
        super.onCreate(state); account = getIntent().getBooleanExtra("account", false);
        manager = CredentialManager.create(this);
        if (CustomerGoogleSession88.signed(this)) {
            // When signed in, shows the account page if asked, profile setup if the session is not
            // ready, and otherwise the main screen.
            if (account) accountPage(); else if (!CustomerGoogleSession88.ready(this)) profile(); else openMain();
        } else login();
    }

    void signInClick(View v) { signIn(); }
    void openMainClick(View v) { openMain(); }

    void signIn() {
        if (busy) return;
        // Another account operation is already running in the session, so a second request is
        // refused with a message.
        if (CustomerGoogleSession88.IN_FLIGHT.get()) {
            status.setText("Proses akun masih berjalan. Tunggu sebentar."); return;
        }
        // Relies on the login screen having set google and status.
        busy = true; google.setEnabled(false); status.setText("Pilih akun Google untuk melanjutkan…");
        byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
        // 32 random bytes encode to 43 URL-safe characters, without padding or line breaks.
        nonce = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        try {
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(CLIENT).setNonce(nonce).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(option).build();
            cancel = new CancellationSignal();
            manager.getCredentialAsync(this, request, cancel, executor,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override public void onResult(GetCredentialResponse response) {
                            if (!alive()) return;
                            try {
                                Credential credential = response.getCredential();
                                // Only a custom credential of the Google ID token type is
                                // accepted; anything else ends in fail with this message.
                                if (!(credential instanceof CustomCredential)
                                        || !"com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                                        .equals(credential.getType()))
                                    throw new Exception("Pilihan akun tidak dikenali.");
                                GoogleIdTokenCredential token = GoogleIdTokenCredential.createFrom(credential.getData());
                                // An ID token is a JWT of header, payload and signature; the
                                // middle part is decoded here only to read its nonce claim.
                                String jwt = token.getIdToken(); String[] parts = jwt.split("\\.");
                                if (parts.length != 3) throw new Exception("Google belum dapat diverifikasi.");
                                JSONObject payload = new JSONObject(new String(
                                        Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
                                // A token whose nonce differs from this request's, or that has
                                // none, is rejected.
                                if (!nonce.equals(payload.optString("nonce")))
                                    throw new Exception("Sesi Google tidak cocok. Silakan pilih akun lagi.");
                                status.setText("Memverifikasi akun Google…");
                                // Session login runs off the UI thread; busy stays true until its
                                // result is posted back, so the poll cannot switch screens during
                                // it.
                                new Thread(() -> {
                                    try {
                                        CustomerGoogleSession88.login(getApplicationContext(), jwt);
                                        runOnUiThread(() -> { if (alive()) {
                                            busy = false; if (CustomerGoogleSession88.ready(CustomerGoogleActivity88.this)) openMain(); else profile();
                                        }});
                                    } catch (Exception exception) { runOnUiThread(() -> fail(message(exception))); }
                                }, "SatSetGoogleLogin").start();
                            } catch (Exception exception) { fail(message(exception)); }
                        }

                        @Override public void onError(GetCredentialException exception) {
                            // User cancellation gets its own message; every other error gets a
                            // generic hint about connection and Play Services.
                            fail(exception instanceof GetCredentialCancellationException
                                    ? "Pemilihan akun dibatalkan. Anda bisa mencoba lagi."
                                    : "Akun Google belum dapat dibuka. Periksa koneksi dan Google Play Services, lalu coba lagi.");
                        }
                    });
        } catch (Exception exception) { fail(message(exception)); }
    }

    static String message(Exception exception) {
        // Only messages of plain Exception, as thrown in this class and the policy class, are
        // shown; subclasses, such as a JSONException from a bad payload, get the generic text.
        return exception.getClass() == Exception.class && exception.getMessage() != null
                ? exception.getMessage() : "Proses akun belum berhasil. Periksa koneksi dan coba lagi.";
    }

    void fail(String message) {
        // Ignored once the activity is going away; otherwise clears busy and re-enables the Google
        // button so the user can retry.
        if (!alive()) return; busy = false; if (google != null) google.setEnabled(true);
        status.setText(message == null ? "Masuk belum berhasil. Coba lagi." : message);
    }

    void accountPage() {
        loginScreen = false;
        base("Akun Google", CustomerGoogleSession88.session(this).getString("email", ""));
        body.addView(text(CustomerGoogleSession88.customer(this).getString("name", "Customer"), 18, 0xff202124, true));
        // Adding status here places it between the two buttons.
        Button back = button("Kembali ke SatSet"); back.setOnClickListener(v -> finish()); body.addView(status);
        Button out = button("Keluar dari akun"); out.setOnClickListener(v -> {
            // busy blocks double taps and holds off the poll while logout runs.
            if (busy) return; busy = true; out.setEnabled(false); status.setText("Menyimpan profil dan keluar…");
            new Thread(() -> {
                try {
                    CustomerGoogleSession88.logout(getApplicationContext());
                    runOnUiThread(() -> {
                        if (!alive()) return; busy = false;
                        // Both outcomes restart login, so a failure to clear credential state does
                        // not keep the user on this page.
                        manager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, executor,
                                new CredentialManagerCallback<Void, ClearCredentialException>() {
                                    @Override public void onError(ClearCredentialException exception) { restartLogin(); }
                                    @Override public void onResult(Void response) { restartLogin(); }
                                });
                    });
                } catch (Exception exception) { runOnUiThread(() -> { if (alive()) { busy = false; out.setEnabled(true); status.setText(message(exception)); } }); }
            }, "SatSetGoogleLogout").start();
        });
    }

    void restartLogin() {
        if (!alive()) return;
        Intent i = new Intent(this, CustomerGoogleActivity88.class);
        // Starts a fresh task with a new instance of this activity, whose onCreate routes by the
        // session state, and finishes this one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); finish();
    }

    void openMain() {
        Intent i = new Intent(); i.setClassName(this, "id.biz.satset.delivery.MainActivity");
        // An Intent passed as continueIntent has its action, data, type and extras carried over to
        // the main screen.
        Object parcel = getIntent().getParcelableExtra("continueIntent");
        Intent original = parcel instanceof Intent ? (Intent) parcel : null;
        if (original != null) {
            i.setAction(original.getAction()); i.setDataAndType(original.getData(), original.getType());
            if (original.getExtras() != null) i.putExtras(original.getExtras());
        }
        // Clearing the task means back from the main screen does not return here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); finish();
    }

    @Override public void onBackPressed() {
        // CustomerAccount235 may consume back first; while busy, back cancels a pending credential
        // request and stays on this screen.
        if (CustomerAccount235.back(this)) return;
        if (busy) { if (cancel != null) cancel.cancel(); return; }
        super.onBackPressed();
    }
    /**
     * Polling runs only while the activity is resumed.
     */
    @Override public void onResume() { super.onResume(); watcher.post(observe); }
    @Override public void onPause() { watcher.removeCallbacks(observe); super.onPause(); }
    @Override public void onDestroy() { watcher.removeCallbacks(observe); if (cancel != null) cancel.cancel(); super.onDestroy(); }
    void login() { CustomerLogin234.show(this); }
    void profile() { CustomerSetupActivity236.launch(this); }
}
