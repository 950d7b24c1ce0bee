/*
 * Sends an order to Search188.create on a new background thread and delivers the outcome on the
 * main thread. Failure messages pass through Failure188.friendly first. The HTTP helpers open JSON
 * connections with fixed timeouts and read bodies up to a size cap.
 */
package id.biz.satset.delivery;

import android.os.Handler;
import android.os.Looper;

import id.biz.satset.pricing.Failure188;
import id.biz.satset.pricing.Search188;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class MartOrderWrite {
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static HttpURLConnection connection(String url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Waits 10 seconds to connect and 15 seconds for each read.
        connection.setRequestMethod(method); connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setRequestProperty("Accept", "application/json");
        return connection;
    }
    private static String read(HttpURLConnection connection, int status) throws Exception {
        // Success codes are read from the input stream and every other code from the error stream,
        // which may be null.
        InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
        if (input == null) return "";
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            // Stops with an IOException once more than 8 MiB has been read.
            while ((read = stream.read(buffer)) != -1) { output.write(buffer, 0, read); if (output.size() > 8 * 1024 * 1024) throw new IOException("Response too large"); }
            return output.toString("UTF-8");
        }
    }

    /* Submits the order on a background thread and reports the result on the main thread. */
    public static void create(String token, String uid, JSONObject order, FirebaseRest.Done done) {
        // Each call starts its own named thread, so concurrent submissions do not queue behind
        // each other.
        new Thread(() -> {
            String message; boolean ok;
            try { message = Search188.create(token, uid, order); ok = true; }
            catch (Exception error) { message = Failure188.friendly(error.getMessage()); ok = false; }
            // The results are copied into final locals because the posted lambda can only capture
            // effectively final values.
            final String result = message; final boolean success = ok; MAIN.post(() -> done.call(success, result));
        }, "SatSetMartOrder").start();
    }
}
