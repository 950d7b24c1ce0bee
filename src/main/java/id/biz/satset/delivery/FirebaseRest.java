package id.biz.satset.delivery;

import android.content.Context;

import org.json.JSONObject;

/** SKELETON (signatures only): the JSON-tree database client over REST. */
public class FirebaseRest {
    public interface Done { void call(boolean ok, String body); }

    public String token;
    public String uid;

    public FirebaseRest() { }

    public static void configure(Context context) { throw new UnsupportedOperationException(); }

    public static String controlToken248(Context context) throws Exception { throw new UnsupportedOperationException(); }

    public static CustomerGoogleSession88.Response http(String method, String url, String body, String contentType, boolean retry) throws Exception { throw new UnsupportedOperationException(); }

    public void auth(Done done) { throw new UnsupportedOperationException(); }

    public void get(String path, Done done) { throw new UnsupportedOperationException(); }

    public void getRaw(String path, Done done) { throw new UnsupportedOperationException(); }

    public void put(String path, JSONObject body, Done done) { throw new UnsupportedOperationException(); }

    public void patch(String path, JSONObject body, Done done) { throw new UnsupportedOperationException(); }

    public void putNew(String path, JSONObject body, Done done) { throw new UnsupportedOperationException(); }

    public String url(String path) throws Exception { throw new UnsupportedOperationException(); }

    public void ensureSession(boolean force) throws Exception { throw new UnsupportedOperationException(); }
}
