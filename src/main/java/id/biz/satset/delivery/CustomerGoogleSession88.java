package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

/** SKELETON (signatures only): the signed-in customer session. */
final class CustomerGoogleSession88 {
    static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();

    static final class Response {
        int code; String body;
        boolean ok() { return code >= 200 && code < 300; }
    }

    static Response http(String method, String url, String body, boolean retry) throws Exception { throw new UnsupportedOperationException(); }

    static String db(String path, String token) { throw new UnsupportedOperationException(); }

    static String oldToken(Context context) throws Exception { throw new UnsupportedOperationException(); }

    static boolean gate(Activity activity) { throw new UnsupportedOperationException(); }

    static boolean require(Activity activity) { throw new UnsupportedOperationException(); }

    static boolean signed(Context context) { throw new UnsupportedOperationException(); }

    static boolean ready(Context context) { throw new UnsupportedOperationException(); }

    static SharedPreferences session(Context context) { throw new UnsupportedOperationException(); }

    static SharedPreferences customer(Context context) { throw new UnsupportedOperationException(); }

    static void login(Context context, String idToken) throws Exception { throw new UnsupportedOperationException(); }

    static void logout(Context context) throws Exception { throw new UnsupportedOperationException(); }

    static void sync(Activity activity) { throw new UnsupportedOperationException(); }

    static void openSession(Activity activity, Intent next) { throw new UnsupportedOperationException(); }
}
