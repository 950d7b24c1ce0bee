/*
 * Finds a driver photo in JSON data and shows it as a round avatar in a chat session's TextView.
 * select and selectOrder search known keys and nested objects for an https URL or a base64 image
 * data URI. apply remembers the chosen source per avatar view, paints straight from an eight-entry
 * cache, or starts one background load per source. The worker fetches and downsamples the image,
 * caches it, and posts back to the main thread, which paints only if the session is still open and
 * its avatar still wants that source.
 */
package id.biz.satset.delivery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DriverPhoto287 {
    /**
     * Two worker threads, so at most two photos are fetched and decoded at once.
     */
    static final ExecutorService pool = Executors.newFixedThreadPool(2);
    /**
     * Last source chosen for each avatar view; weak keys let views be collected, and the value
     * decides whether a finished load may still paint.
     */
    static final Map<TextView, String> targets = Collections.synchronizedMap(new WeakHashMap<TextView, String>());
    /**
     * Access-ordered map that drops the least recently used bitmap once a ninth is added.
     */
    static final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > 8; }
    });
    /**
     * Sources currently being fetched, so repeated calls for the same source start only one
     * download.
     */
    static final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());

    public static String select(JSONObject user) {
        if (user == null) return "";
        // Flat keys are tried in this order before any nested object; only string values count.
        String[] photoKeys = {"driverPhotoUrl", "driverProfilePhoto", "driverPhoto", "profilePhotoUrl", "photoURL", "photoUrl", "photo", "profilePhoto", "avatarUrl", "avatar"};
        for (String key : photoKeys) {
            Object value = user.opt(key);
            if (value instanceof String) {
                String photo = ((String) value).trim();
                if (valid(photo)) return photo;
            }
        }
        // Each nested object is searched with the full rules, recursively, including its own
        // nested objects.
        String[] nestedKeys = {"driver", "driverProfile", "profile", "googleProfile"};
        for (String key : nestedKeys) {
            String photo = select(user.optJSONObject(key));
            if (!photo.isEmpty()) return photo;
        }
        return "";
    }

    static boolean valid(String value) {
        // An https URL passes at any length; a data URI must also be shorter than 2,800,000
        // characters.
        return value.startsWith("https://") || value.startsWith("data:image/") && value.length() < 2_800_000;
    }

    public static String selectOrder(JSONObject order) {
        if (order == null) return "";
        // Order data is checked with a shorter key list, then falls back to the full search inside
        // its driver objects.
        String[] keys = {"driverPhotoUrl", "driverProfilePhoto", "driverPhoto"};
        for (String key : keys) {
            String photo = order.optString(key, "").trim();
            if (valid(photo)) return photo;
        }
        String[] nestedKeys = {"driver", "driverProfile"};
        for (String key : nestedKeys) {
            String photo = select(order.optJSONObject(key));
            if (!photo.isEmpty()) return photo;
        }
        return "";
    }

    public static void apply(final CustomerChat.Session session, JSONObject details, String fallback) {
        if (session == null || session.closed || session.avatar == null) return;
        // The fallback value only chooses between the order-level and user-level search.
        String photo = "driverName".equals(fallback) ? selectOrder(details) : select(details);
        final TextView avatar = session.avatar;
        // With no photo in the new data, the avatar keeps its last source, so a reload or repaint
        // still has something to use.
        if (photo.isEmpty()) photo = targets.get(avatar);
        if (photo == null || photo.isEmpty()) return;
        final String url = photo;
        targets.put(avatar, url);
        Bitmap cached = cache.get(url);
        if (cached != null) { paint(avatar, cached); return; }
        // Another call is already loading this source; this call ends here, leaving that load's
        // result for the cache and later calls.
        if (!loading.add(url)) return;
        // A weak reference lets a closed session be collected while its download is still running.
        final WeakReference<CustomerChat.Session> reference = new WeakReference<>(session);
        pool.execute(() -> {
            Bitmap bitmap = null;
            try {
                byte[] data = read(url);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // The bounds pass decodes no pixels; a zero or negative size means the bytes are
                // not an image.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Downsample by powers of two until both sides fit in 512 px.
                options.inSampleSize = 1;
                while (bounds.outWidth / options.inSampleSize > 512 || bounds.outHeight / options.inSampleSize > 512) options.inSampleSize *= 2;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap != null) cache.put(url, bitmap);
            } catch (Exception ignored) {
            } finally {
                // Runs on success and failure, so a failed source can be tried again on a later
                // call.
                loading.remove(url);
            }
            final Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                CustomerChat.Session active = reference.get();
                // The source check stops a slow load from overwriting a newer photo chosen for the
                // same avatar.
                if (result != null && active != null && !active.closed && url.equals(targets.get(active.avatar))) paint(active.avatar, result);
            });
        });
    }

    static byte[] read(String source) throws Exception {
        if (source.startsWith("data:image/")) {
            int comma = source.indexOf(',');
            // Only base64 data URIs are accepted; the header must contain ";base64" before the
            // first comma.
            if (comma < 0 || !source.substring(0, comma).contains(";base64")) throw new IOException();
            byte[] data = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
            // Decoded data is limited to 2,097,152 bytes, the same limit as downloads.
            if (data.length > 2_097_152) throw new IOException();
            return data;
        }
        String current = source;
        // Redirects are followed manually so that every hop must stay on https.
        for (int redirects = 0; redirects < 5; redirects++) {
            URL url = new URL(current);
            if (!"https".equals(url.getProtocol())) throw new IOException();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(false);
            try {
                int status = connection.getResponseCode();
                // The Location header is resolved against the current URL, so relative redirects
                // work; the loop then checks that the new URL is https.
                if (status >= 300 && status < 400) { current = new URL(url, connection.getHeaderField("Location")).toString(); continue; }
                // An unknown length of -1 passes this check, so the byte limit is enforced again
                // while reading.
                if (status != 200 || connection.getContentLength() > 2_097_152) throw new IOException();
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > 2_097_152) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                    return output.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }
        // Reached only after five redirects in a row without a final response.
        throw new IOException();
    }

    static void paint(TextView target, Bitmap bitmap) {
        // Clearing the text removes whatever the view showed before, and the image is set as the
        // background.
        target.setText("");
        target.setContentDescription("Foto profil driver");
        target.setBackground(new Circle(bitmap));
    }

    static class Circle extends Drawable {
        final Bitmap bitmap;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Circle(Bitmap value) { bitmap = value; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Center-crop the bitmap into the circle.
            float scale = Math.max(radius * 2f / bitmap.getWidth(), radius * 2f / bitmap.getHeight());
            matrix.setScale(scale, scale);
            // Centers the scaled bitmap on the circle; in that example the left edge moves to
            // about -16.7.
            matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Translucent because the area outside the circle is left transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
