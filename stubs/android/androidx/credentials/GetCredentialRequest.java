// Stand-in for androidx.credentials (Google's Maven only): a credential request.
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public class GetCredentialRequest {
    private final List<CredentialOption> options;

    GetCredentialRequest(List<CredentialOption> options) { this.options = options; }

    public List<CredentialOption> getCredentialOptions() { return options; }

    public static class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) { options.add(option); return this; }

        /**
         * Builds with no options; the library's request rejects an empty list.
         */
        public GetCredentialRequest build() { return new GetCredentialRequest(new ArrayList<>(options)); }
    }
}
