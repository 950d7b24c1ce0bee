// Stand-in for androidx.credentials (Google's Maven only): the user closed the account picker.
package androidx.credentials.exceptions;

public class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) { super(message); }
}
