// Stand-in for androidx.credentials (Google's Maven only), a plain stand-in for the Google sign-in
// service: it offers one Google account, named by the system property satset.google.account (an
// e-mail address; pelanggan@satset.test by default) and satset.google.name, and answers with an
// ID token (a JWT: header.payload.signature) carrying the request's nonce. No account picker is shown.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public interface CredentialManager {
    static CredentialManager create(Context context) {
        return new CredentialManager() { };
    }

    default void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // The token is built locally and left unsigned (alg none and a literal last part), whereas
        // the library returns an ID token signed by Google.
        executor.execute(() -> {
            try {
                if (cancel != null && cancel.isCanceled()) throw new GetCredentialException("cancelled");
                Bundle asked = null;
                for (CredentialOption option : request.getCredentialOptions())
                    if (option instanceof GetSignInWithGoogleOption) asked = option.getRequestData();
                if (asked == null) throw new GetCredentialException("no Google option");
                String email = System.getProperty("satset.google.account", "pelanggan@satset.test");
                JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
                        .put("aud", asked.getString(GetSignInWithGoogleOption.SERVER_CLIENT_ID))
                        .put("sub", "google-" + Integer.toHexString(email.hashCode()))
                        .put("email", email).put("email_verified", true)
                        .put("name", System.getProperty("satset.google.name", "Pelanggan SatSet"))
                        .put("nonce", asked.getString(GetSignInWithGoogleOption.NONCE, ""))
                        .put("iat", System.currentTimeMillis() / 1000);
                int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
                String jwt = Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes("UTF-8"), flags) + "."
                        + Base64.encodeToString(claims.toString().getBytes("UTF-8"), flags) + ".stand-in";
                Bundle data = new Bundle();
                data.putString(GoogleIdTokenCredential.ID_TOKEN, jwt);
                callback.onResult(new GetCredentialResponse(new CustomCredential(GoogleIdTokenCredential.TYPE, data)));
            } catch (GetCredentialException e) {
                callback.onError(e);
            } catch (Exception e) {
                callback.onError(new GetCredentialException(String.valueOf(e)));
            }
        });
    }

    default void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // The request and the cancellation signal are ignored, and success is reported every time.
        executor.execute(() -> callback.onResult(null));
    }
}
