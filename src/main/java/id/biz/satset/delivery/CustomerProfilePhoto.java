/*
 * Adds a profile photo to the customer profile screen: an avatar that shows the stored photo or
 * the name's initials, plus a button to change it. Tapping either opens a document picker, and the
 * chosen image goes to CustomerFix92.photo on a worker thread. The photo is read from the
 * activity's preferences under profilePhoto, and attachToOrder also copies it into an order
 * object. The PICK request code links pick to onActivityResult.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class CustomerProfilePhoto {
    private static final int PICK = 273;
    private CustomerProfilePhoto() {}

    static void attachToOrder(MainActivity activity, JSONObject order) {
        try {
            String photo = activity.sp.getString("profilePhoto", "");
            // An empty stored photo leaves the order without a customerPhoto key. Any JSON error
            // is ignored, so attaching never stops the caller.
            if (photo.length() > 0) order.put("customerPhoto", photo);
        } catch (Exception ignored) {}
    }

    static View avatar(MainActivity activity, int size, String initials) {
        android.graphics.Bitmap bitmap =
                SatSetImage.decode(activity.sp.getString("profilePhoto", ""));
        // When no stored photo decodes to a bitmap, an initials view is returned instead. Its text
        // is 22 sp for a size above 60 and 16 sp otherwise.
        if (bitmap != null) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(round(0xFFFFE8EB, 50, 0xFFFFFFFF));
            // Clipping to the outline crops the bitmap to the rounded background shape.
            image.setClipToOutline(true);
            return image;
        }
        TextView text = new TextView(activity);
        text.setText(initials);
        text.setTextSize(size > 60 ? 22 : 16);
        text.setTextColor(0xFFD00018);
        text.setTypeface(null, Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        text.setBackground(round(0xFFFFFFFF, 50, 0xFFFFFFFF));
        return text;
    }

    public static void enhance(final MainActivity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding(0, dp(activity, 8), 0, dp(activity, 10));

        View image = avatar(activity, 88, initials(activity.sp.getString("name", "C")));
        row.addView(image, new LinearLayout.LayoutParams(dp(activity, 88), dp(activity, 88)));

        Button button = new Button(activity);
        button.setText("UBAH FOTO PROFIL");
        button.setTextColor(0xFFD00018);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setBackground(round(0xFFFFFFFF, 12, 0xFFE6E8EC));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(dp(activity, 190), dp(activity, 45));
        params.setMargins(0, dp(activity, 7), 0, 0);
        row.addView(button, params);

        // The row is inserted after the first two children, or at the end when the content holds
        // fewer. For example, with one child it goes at index 1.
        activity.content.addView(row, Math.min(2, activity.content.getChildCount()),
                new LinearLayout.LayoutParams(-1, -2));
        button.setOnClickListener(v -> pick(activity));
        image.setOnClickListener(v -> pick(activity));
    }

    /**
     * Opens the picker, as the profile page's photo action; the clicked view is not used.
     */
    static void open(MainActivity activity, View clicked) { pick(activity); }

    private static void pick(MainActivity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // PICK is the code onActivityResult matches on. If no app can handle the intent, the
            // exception becomes a toast.
            activity.startActivityForResult(intent, PICK);
        } catch (Exception error) {
            activity.toast("Galeri tidak dapat dibuka");
        }
    }

    public static boolean onActivityResult(Activity activity, int request, int result, Intent data) {
        // Other request codes return false so the caller can route them elsewhere. PICK returns
        // true even when the picker was cancelled, so the result is consumed.
        if (request != PICK) return false;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
            // The cast requires that only a MainActivity starts the PICK request.
            MainActivity main = (MainActivity) activity;
            Uri uri = data.getData();
            new Thread(() -> CustomerFix92.photo(main, uri)).start();
        }
        return true;
    }

    static void savedToast(MainActivity activity) {
        activity.toast("Foto profil berhasil disimpan");
        activity.profile(false);
    }

    static void failedToast(MainActivity activity) {
        activity.toast("Foto profil belum dapat disimpan");
    }

    private static String initials(String name) {
        String clean = name == null ? "C" : name.trim();
        if (clean.length() == 0) return "C";
        String[] parts = clean.split("\\s+");
        // Takes the first letter of the first and last words, uppercased: "dewi ayu putri" gives
        // "DP", "ani" gives "A", and a null or blank name gives "C".
        return (parts[0].substring(0, 1) +
                (parts.length > 1 ? parts[parts.length - 1].substring(0, 1) : ""))
                .toUpperCase();
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to pixels, rounded to the nearest: 45 dp at density 1.5 is 67.5 + 0.5,
        // giving 68 px.
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }

    private static GradientDrawable round(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // The radius is multiplied by 2.4 and used as raw pixels, so 50 becomes 120 px and 12
        // becomes 28.8 px. A 1 px stroke is drawn only when its colour differs from the fill.
        drawable.setCornerRadius(radius * 2.4f);
        if (stroke != fill) drawable.setStroke(1, stroke);
        return drawable;
    }
}
