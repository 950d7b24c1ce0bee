/*
 * Converts between Android bitmaps and base64 JPEG data-URL strings. read loads a picture from a
 * content URI, shrinks it so its longer side is at most 720 pixels, and returns the compressed
 * JPEG as a data URL. decode reverses this and accepts the string with or without a data-URL
 * header.
 */
package id.biz.satset.delivery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final class SatSetImage {
    private SatSetImage() { }

    static Bitmap decode(String image) {
        try {
            // Everything up to the first comma is treated as the header. Any failure, including a
            // null string, gives null.
            int comma = image.indexOf(',');
            String base64 = comma < 0 ? image : image.substring(comma + 1);
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String read(Context context, Uri uri) throws Exception {
        InputStream input = context.getContentResolver().openInputStream(uri);
        Bitmap source = BitmapFactory.decodeStream(input);
        if (input != null) input.close();
        if (source == null) throw new Exception("Foto tidak terbaca");
        int sourceSize = Math.max(source.getWidth(), source.getHeight());
        int targetSize = 720;
        // A 1440×1080 photo gets ratio 0.5 and becomes 720×540. Math.max keeps very thin images at
        // least one pixel wide.
        if (sourceSize > targetSize) {
            float ratio = (float)targetSize / sourceSize;
            source = Bitmap.createScaledBitmap(source,
                    Math.max(1, (int)(source.getWidth() * ratio)),
                    Math.max(1, (int)(source.getHeight() * ratio)),
                    true);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 68, output);
        return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }
}
