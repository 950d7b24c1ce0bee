// Stand-in for androidx.credentials (Google's Maven only): what a request asks for, with its data.
package androidx.credentials;

import android.os.Bundle;

public abstract class CredentialOption {
    private final Bundle requestData;

    protected CredentialOption(Bundle requestData) { this.requestData = requestData; }

    public Bundle getRequestData() { return requestData; }
}
