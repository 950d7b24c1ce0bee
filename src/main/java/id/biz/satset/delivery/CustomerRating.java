/*
 * Shows a rating dialog for an order and saves the customer's stars and comment. A seek bar with
 * steps 0 to 4 maps to ratings 1 to 5 and updates the star and score labels. On send, the rating
 * is first patched onto the order. Only if that patch succeeds is the same review object written
 * under the driver's reviews and the dialog closed. A failed patch leaves the dialog open so the
 * customer can retry.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

public final class CustomerRating {
    private CustomerRating() {}

    public static void open(MainActivity activity, JSONObject order) {
        // The order's own id is used first, and activity.activeId only when the JSON has no id
        // key. Both an order id and a driver uid are needed before any view is built.
        String orderId = order.optString("id", activity.activeId);
        String driverUid = order.optString("driverUid", "");
        if (orderId.isEmpty() || driverUid.isEmpty()) {
            activity.toast("Data Driver pada pesanan belum tersedia");
            return;
        }
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 18), dp(activity, 8),
                dp(activity, 18), 0);
        TextView message = text(activity, "Bagaimana pelayanan Driver?", 18,
                0xFF17212C, true);
        message.setGravity(Gravity.CENTER);
        root.addView(message);

        TextView stars = text(activity, "★★★★★", 38, 0xFFFFB000, true);
        stars.setGravity(Gravity.CENTER);
        stars.setPadding(0, dp(activity, 14), 0, dp(activity, 6));
        root.addView(stars);

        SeekBar bar = new SeekBar(activity);
        bar.setMax(4);
        // A stored rating of 1 to 5 becomes progress 0 to 4, with 5 as the default. Lower values
        // are raised to 0, and values above 5 are held at the bar's max of 4 by SeekBar.
        bar.setProgress(Math.max(0, order.optInt("customerRating", 5) - 1));
        root.addView(bar);

        TextView score = text(activity, "5 dari 5 bintang", 14, 0xFFC60018, true);
        score.setGravity(Gravity.CENTER);
        root.addView(score);

        EditText comment = new EditText(activity);
        comment.setHint("Tulis komentar untuk Driver (opsional)");
        comment.setMinLines(3);
        comment.setGravity(Gravity.TOP);
        comment.setText(order.optString("customerComment", ""));
        comment.setBackground(round(0xFFF5F6F8, 15));
        comment.setPadding(dp(activity, 14), dp(activity, 12),
                dp(activity, 14), dp(activity, 12));
        LinearLayout.LayoutParams commentLp = new LinearLayout.LayoutParams(-1,
                dp(activity, 110));
        commentLp.setMargins(0, dp(activity, 14), 0, 0);
        root.addView(comment, commentLp);

        SeekBar.OnSeekBarChangeListener labels = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                int rating = progress + 1;
                // Rating 3, for example, gives three filled stars, then two empty ones, and the
                // text "3 dari 5 bintang".
                stars.setText("★★★★★".substring(0, rating) +
                        "☆☆☆☆☆".substring(0, 5 - rating));
                score.setText(rating + " dari 5 bintang");
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        };
        bar.setOnSeekBarChangeListener(labels);
        // The progress was set before the listener, so the labels are brought to it once here.
        labels.onProgressChanged(bar, bar.getProgress(), false);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Rating Pesanan")
                .setView(root)
                .setNegativeButton("NANTI", null)
                .setPositiveButton("KIRIM", null)
                .create();

        // The send handler is set only after the dialog is shown, replacing the builder's
        // listener, so a click no longer dismisses the dialog by itself. The dialog closes only
        // after the order patch succeeds.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    int rating = bar.getProgress() + 1;
                    String body = comment.getText().toString().trim();
                    try {
                        // The review stores the rating under both rating and stars, together with
                        // who rated whom and when. The same object goes into the order patch and
                        // into the driver review write.
                        JSONObject review = new JSONObject()
                                .put("rating", rating)
                                .put("stars", rating)
                                .put("comment", body)
                                .put("customerUid", activity.appUid)
                                .put("driverUid", driverUid)
                                .put("orderId", orderId)
                                .put("createdAt", System.currentTimeMillis());
                        JSONObject patch = new JSONObject()
                                .put("customerRating", rating)
                                .put("customerComment", body)
                                .put("customerReview", review)
                                .put("ratingUpdatedAt", System.currentTimeMillis());
                        activity.fb.patch("/orders/" + orderId, patch,
                                (ok, result) -> {
                                    if (!ok) {
                                        activity.toast("Rating belum terkirim. Periksa koneksi.");
                                        return;
                                    }
                                    // The path is keyed by driver and order, so sending again for
                                    // the same order replaces the earlier review. The result of
                                    // this second write is not checked and does not change the
                                    // toast.
                                    activity.fb.put("/driverReviews/" + driverUid + "/" + orderId,
                                            review, (driverOk, driverResult) -> {});
                                    activity.toast("Terima kasih, rating " + rating +
                                            " bintang terkirim");
                                    dialog.dismiss();
                                });
                    } catch (Exception error) {
                        // An exception while building the JSON or starting the patch is reported
                        // here instead of crashing the click.
                        activity.toast("Rating belum dapat disusun");
                    }
                }));
        dialog.show();
    }

    private static int dp(Activity activity, int value) {
        // Converts dp to whole pixels, rounded to the nearest.
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }

    private static TextView text(Activity activity, String value, int size, int color,
                                 boolean bold) {
        TextView result = new TextView(activity);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(color);
        if (bold) result.setTypeface(null, Typeface.BOLD);
        return result;
    }

    private static GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The radius is used as raw pixels with no scaling, so 15 gives a 15 px corner.
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
