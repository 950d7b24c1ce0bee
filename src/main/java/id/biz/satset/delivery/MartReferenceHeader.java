/*
 * Loads one bundled PNG asset into a static Bitmap on its first draw and reuses it for later draws
 * on any view.
 */
package id.biz.satset.delivery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.InputStream;

/** Draws the header artwork scaled to the view, or a solid fill if it cannot be loaded. */
public final class MartReferenceHeader {
    /**
     * Shared by every view that calls draw, and never released.
     */
    private static Bitmap header;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public static void draw(View view, Canvas canvas) {
        if (header == null) {
            // If the asset fails to open or decode, header stays null and the next draw tries
            // again.
            try (InputStream input = view.getContext().getAssets().open("mart_header_reference.png")) { header = BitmapFactory.decodeStream(input); } catch (Exception ignored) { }
        }
        // The bitmap is stretched to the full view bounds, so its aspect ratio is not kept.
        if (header != null) canvas.drawBitmap(header, null, new RectF(0, 0, view.getWidth(), view.getHeight()), paint);
        else canvas.drawColor(0xffdf0021);
    }
}
