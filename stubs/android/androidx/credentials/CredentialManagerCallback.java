// Stand-in for androidx.credentials (Google's Maven only): the answer of an asynchronous call.
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E error);
}
