// Stand-in for androidx.credentials (Google's Maven only): a failed clear of the credential state.
package androidx.credentials.exceptions;

public class ClearCredentialException extends Exception {
    public ClearCredentialException(String message) { super(message); }
}
