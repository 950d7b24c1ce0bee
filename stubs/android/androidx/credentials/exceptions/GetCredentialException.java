// Stand-in for androidx.credentials (Google's Maven only): a failed credential request.
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
    public GetCredentialException(String message) { super(message); }
}
