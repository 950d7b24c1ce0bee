// Stand-in for googleid (Google's Maven only): reads the ID token out of a Google credential's data.
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public class GoogleIdTokenCredential {
    public static final String TYPE = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private final String idToken;

    GoogleIdTokenCredential(String idToken) { this.idToken = idToken; }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String token = data.getString(ID_TOKEN);
        if (token == null) throw new IllegalArgumentException("no ID token");
        return new GoogleIdTokenCredential(token);
    }

    public String getIdToken() { return idToken; }
}
