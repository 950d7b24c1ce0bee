/*
 * Fetches a six-digit handover PIN for an order on a background thread and shows it in a dialog.
 * The bearer token comes from the public token field of the activity's private fb object, read by
 * reflection. The chip that started the request stays disabled until the result is back on the UI
 * thread. Every failure, from a missing token to an HTTP error or a malformed reply, becomes the
 * dialog text instead of an exception.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class CustomerPin153 {
    private static final Map<Activity, TextView> chips = new WeakHashMap<>();

    public static void update(Activity activity, String orderId, String status) {}

    public static void show(final Activity activity, final String orderId,
                            final TextView chip) {
        chip.setEnabled(false);
        new Thread(new Runnable() {
            public void run() {
                String message;
                try {
                    Object firebase = field(activity, "fb");
                    String sessionToken =
                            (String) firebase.getClass().getField("token").get(firebase);
                    // Without a session token no request is sent, and this exception's message
                    // becomes the dialog text.
                    if (sessionToken == null || sessionToken.isEmpty()) {
                        throw new Exception("Masuk ulang untuk melihat PIN.");
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            "https://payments.example/v1/orders/"
                                    + orderId + "/pin").openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    // Redirects are not followed, so a 3xx reply is treated as a non-200 error
                    // with its own body.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty(
                            "Authorization", "Bearer " + sessionToken);
                    try {
                        int code = connection.getResponseCode();
                        InputStream inputStream = code == 200
                                ? connection.getInputStream() : connection.getErrorStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        if (inputStream != null) {
                            try {
                                byte[] data = new byte[2048];
                                int read;
                                while ((read = inputStream.read(data)) != -1) {
                                    // The body is capped at 8192 bytes. Four full 2048-byte reads
                                    // fill it exactly, and any further byte fails the request.
                                    if (body.size() + read > 8192) {
                                        throw new Exception("Respons tidak valid.");
                                    }
                                    body.write(data, 0, read);
                                }
                            } finally {
                                inputStream.close();
                            }
                        }
                        JSONObject response;
                        try {
                            response = new JSONObject(new String(body.toByteArray(), "UTF-8"));
                        } catch (Exception parseFailure) {
                            // An error body that will not parse is replaced by an empty object, so
                            // the default message below is used. On a 200 reply the parse error
                            // itself is reported.
                            if (code == 200) throw parseFailure;
                            response = new JSONObject();
                        }
                        if (code != 200) {
                            throw new Exception(response.optString("error",
                                    "PIN belum tersedia."));
                        }
                        String pin = response.getString("pin");
                        // Only exactly six ASCII digits pass; for example, 12345 and 12a456 are
                        // both rejected.
                        if (!pin.matches("[0-9]{6}")) {
                            throw new Exception("PIN belum valid.");
                        }
                        message = pin + "\n\nSebutkan PIN ini kepada driver saat paket "
                                + "atau pesanan diserahkan di lokasi pengambilan.";
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception failure) {
                    // An exception with no message falls back to a generic retry text.
                    message = failure.getMessage() == null
                            ? "PIN belum dapat dimuat. Coba lagi." : failure.getMessage();
                }
                final String finalMessage = message;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A finishing activity gets no dialog, and its chip is left disabled.
                        if (activity.isFinishing()) return;
                        chip.setEnabled(true);
                        try {
                            // The result is dropped silently if the activity now shows a different
                            // order, or if its activeId field cannot be read. This way a slow
                            // reply never shows a PIN under another order.
                            if (!orderId.equals(String.valueOf(
                                    field(activity, "activeId")))) return;
                        } catch (Exception ignored) {
                            return;
                        }
                        PinDialog122.show(activity, finalMessage);
                    }
                });
            }
        }).start();
    }

    /**
     * Looks only at fields declared by the target's own class, private or not. A field inherited
     * from a superclass is not found and throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field value = target.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value.get(target);
    }
}
