/*
 * Builds a card with a label, icon, title, body, action row, an optional "Nanti" row and a footer
 * inside a ScrollView, puts it in the AlertDialog's window in place of the normal content, and
 * sizes the window to fit. Whether the positive button's text equals "Masuk Google", ignoring
 * case, selects the sign-in texts or the connection-error texts. The custom rows keep references
 * to the dialog's own buttons and forward taps through performClick. The buttons must already
 * exist: if the positive button is missing, the method returns without changing anything.
 */
package id.biz.satset.delivery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Restyles the sign-in/recovery AlertDialog. The dialog's own buttons remain
 * the click targets, so their callbacks are unchanged.
 */
public final class RecoveryDialog191 {
    /**
     * Text color, muted text color, and the red used for the label, shield and action row.
     */
    private static final int INK = 0xFF182333, MUTED = 0xFF657083, RED = 0xFFD80034;

    /**
     * Converts dp to pixels, rounded to the nearest pixel; at density 2.75, 1 dp gives 2.75 + 0.5
     * = 3.25, which truncates to 3 px.
     */
    private static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rounded rectangle with a 24 dp radius; a 1 dp border is added only when the stroke color is
     * not transparent.
     */
    private static GradientDrawable surface(Context context, int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(context, 24));
        if (stroke != Color.TRANSPARENT) shape.setStroke(dp(context, 1), stroke);
        return shape;
    }

    /**
     * The size is applied in sp, the default unit of TextView.setTextSize, and text is centered
     * with the extra font padding turned off.
     */
    private static TextView text(Context context, String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Adds a full-width child with the given height value and a top margin in dp.
     */
    private static void add(LinearLayout parent, View child, int height, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }

    public static void decorate(AlertDialog dialog) {
        try {
            final Context context = dialog.getContext();
            final Button signIn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            final Button later = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (signIn == null) return;
            // Picks the variant from the button label alone, so a different positive label always
            // gives the connection-error layout.
            boolean google = String.valueOf(signIn.getText()).equalsIgnoreCase("Masuk Google");

            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setPadding(dp(context, 24), dp(context, 28), dp(context, 24), dp(context, 20));
            card.setBackground(surface(context, Color.WHITE, Color.TRANSPARENT));

            TextView kicker = text(context, "AKUN SATSET", 10, RED, true);
            kicker.setLetterSpacing(0.15f);
            add(card, kicker, ViewGroup.LayoutParams.WRAP_CONTENT, 0);

            // The non-Google symbol draws the shield at 72 by 72 dp.
            Symbol symbol = new Symbol(context, false);
            LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(dp(context, 72), dp(context, 72));
            symbolParams.topMargin = dp(context, 18);
            card.addView(symbol, symbolParams);

            add(card, text(context, google ? "Masuk kembali ke SatSet" : "Koneksi belum tersedia", 21, INK, true),
                    ViewGroup.LayoutParams.WRAP_CONTENT, 18);
            TextView body = text(context, google
                    ? "Sesi Anda berakhir. Gunakan akun Google yang sama untuk kembali mengakses data dan saldo."
                    : "Data akun belum dapat dimuat. Periksa koneksi internet, lalu coba kembali.",
                    14, MUTED, false);
            body.setLineSpacing(dp(context, 4), 1f);
            add(card, body, ViewGroup.LayoutParams.WRAP_CONTENT, 12);

            LinearLayout action = new LinearLayout(context);
            action.setGravity(Gravity.CENTER);
            action.setOrientation(LinearLayout.HORIZONTAL);
            action.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
            action.setBackground(surface(context, RED, Color.TRANSPARENT));
            // The row is the visible button; it only forwards taps to the dialog's positive
            // button.
            action.setClickable(true);
            action.setFocusable(true);
            action.setMinimumHeight(dp(context, 54));
            if (google) {
                action.addView(new Symbol(context, true), new LinearLayout.LayoutParams(dp(context, 28), dp(context, 28)));
            }
            TextView label = text(context, google ? "Login dengan Google" : "Tutup", 14, Color.WHITE, true);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-2, -2);
            labelParams.leftMargin = dp(context, google ? 10 : 0);
            action.addView(label, labelParams);
            action.setContentDescription(google ? "Login dengan Google" : "Tutup");
            // Disabling the row first keeps a double tap from triggering the positive callback
            // twice; the row is never enabled again.
            action.setOnClickListener(item -> { action.setEnabled(false); signIn.performClick(); });
            add(card, action, ViewGroup.LayoutParams.WRAP_CONTENT, 24);

            // The "Nanti" row appears only in the sign-in variant and only when the dialog has a
            // negative button.
            if (google && later != null) {
                TextView close = text(context, "Nanti", 14, INK, true);
                close.setBackground(surface(context, Color.WHITE, 0xFFE6E9EF));
                close.setMinHeight(dp(context, 48));
                close.setClickable(true);
                close.setFocusable(true);
                close.setOnClickListener(item -> later.performClick());
                add(card, close, ViewGroup.LayoutParams.WRAP_CONTENT, 10);
            }

            TextView foot = text(context, google
                    ? "Butuh bantuan? Hubungi Admin SatSet."
                    : "Anda dapat mencoba kembali setelah koneksi pulih.",
                    11, MUTED, false);
            foot.setLineSpacing(dp(context, 2), 1f);
            add(card, foot, ViewGroup.LayoutParams.WRAP_CONTENT, 18);

            ScrollView scroller = new ScrollView(context);
            scroller.setFillViewport(false);
            scroller.setVerticalScrollBarEnabled(false);
            scroller.setBackground(surface(context, Color.WHITE, Color.TRANSPARENT));
            scroller.addView(card);

            Window window = dialog.getWindow();
            // If there is no window, the views are built but nothing is attached.
            if (window == null) return;
            // Replaces the whole window content, so the original buttons are hidden but still
            // receive the forwarded clicks.
            window.setContentView(scroller);
            // A transparent window background lets only the rounded white scroller surface show.
            window.setBackgroundDrawable(surface(context, Color.TRANSPARENT, Color.TRANSPARENT));
            WindowManager.LayoutParams parameters = window.getAttributes();
            parameters.dimAmount = 0.52f;
            parameters.gravity = Gravity.CENTER;
            window.setAttributes(parameters);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Width is 360 dp or the screen width minus 40 dp, whichever is smaller; at density 3
            // on a 1080 px screen that is min(1080, 960) = 960 px.
            int width = Math.min(dp(context, 360), context.getResources().getDisplayMetrics().widthPixels - dp(context, 40));
            int height = context.getResources().getDisplayMetrics().heightPixels - dp(context, 96);
            // Measuring at the fixed width with an upper height limit gives the card's natural
            // height, and the window uses the smaller of that and the screen height minus 96 dp,
            // so taller content scrolls.
            scroller.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            window.setLayout(width, Math.min(scroller.getMeasuredHeight(), height));
        } catch (RuntimeException ignored) {
            // Styling is best-effort.
        }
    }

    /**
     * Draws in a 72 by 72 unit space scaled to the view's real size, either a four-color ring with
     * a bar on a white disc or a red shield with a white check on a pale circle.
     */
    private static final class Symbol extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean google;
        Symbol(Context context, boolean google) {
            super(context);
            this.google = google;
            // Hidden from accessibility because it is decorative; the action row carries its own
            // content description.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Scaling lets all the coordinates below assume 72 by 72, whether the view is 72 dp or
            // 28 dp.
            canvas.scale(getWidth() / 72f, getHeight() / 72f);
            if (google) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(36f, 36f, 34f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(9f);
                RectF arc = new RectF(17f, 17f, 55f, 55f);
                int[] colors = {0xFF4285F4, 0xFF34A853, 0xFFFBBC05, 0xFFEA4335};
                // Start angles and sweeps in degrees, matched by index to colors.
                float[] starts = {-40f, 45f, 135f, 205f};
                float[] sweeps = {85f, 90f, 70f, 95f};
                for (int index = 0; index < colors.length; index++) {
                    paint.setColor(colors[index]);
                    canvas.drawArc(arc, starts[index], sweeps[index], false, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF4285F4);
                canvas.drawRect(35f, 32f, 59f, 41f, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFEFF3);
                canvas.drawCircle(36f, 36f, 36f, paint);
                // The shield outline is two straight sides joined by two curves meeting at the
                // bottom point (36, 60).
                Path shield = new Path();
                shield.moveTo(36f, 14f); shield.lineTo(54f, 21f); shield.lineTo(54f, 34f);
                shield.cubicTo(54f, 46f, 45f, 55f, 36f, 60f);
                shield.cubicTo(27f, 55f, 18f, 46f, 18f, 34f);
                shield.lineTo(18f, 21f); shield.close();
                paint.setColor(RED); canvas.drawPath(shield, paint);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(Color.WHITE);
                Path check = new Path(); check.moveTo(27f, 36f); check.lineTo(33f, 42f); check.lineTo(45f, 29f);
                canvas.drawPath(check, paint);
            }
            // Undoes the scale so later drawing on this canvas is not affected.
            canvas.restore();
        }
    }
}
