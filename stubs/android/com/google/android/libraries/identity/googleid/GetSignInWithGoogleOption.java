// Stand-in for googleid (Google's Maven only): asks the sign-in service for a Google ID token.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CredentialOption;

public class GetSignInWithGoogleOption extends CredentialOption {
    public static final String SERVER_CLIENT_ID = "serverClientId";
    public static final String NONCE = "nonce";

    GetSignInWithGoogleOption(Bundle data) { super(data); }

    public static class Builder {
        private final Bundle data = new Bundle();

        public Builder(String serverClientId) { data.putString(SERVER_CLIENT_ID, serverClientId); }

        public Builder setNonce(String nonce) { data.putString(NONCE, nonce); return this; }

        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(data); }
    }
}
