// Stand-in for androidx.credentials (Google's Maven only): asks to forget the signed-in credential.
package androidx.credentials;

public class ClearCredentialStateRequest {
}
