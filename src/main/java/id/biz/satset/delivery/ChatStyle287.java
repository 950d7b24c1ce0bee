/*
 * Builds and shows a bottom-anchored dialog where a chat session chooses to share a location photo
 * from the camera or from the gallery, with every view made in code. The dp, bg and text helpers
 * handle pixel conversion, rounded solid backgrounds and styled labels for attachments. Tapping a
 * row closes the dialog and passes the session to ChatTools107.camera or to the session's gallery
 * method, while Batal only closes it.
 */
package id.biz.satset.delivery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ChatStyle287 {
    static final int NAVY = 0xFF142B49;
    static final int GOLD = 0xFFCDA344;

   /**
    * Rounds to the nearest pixel by adding 0.5 before truncating, so 22 dp at density 2.75 gives
    * 60.5 + 0.5 = 61 px.
    */
   static int dp(Context c, int v) { return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f); }
   /**
    * The radius is given in dp and converted here, so callers use the same unit as for padding.
    */
   static GradientDrawable bg(int color, int radius, Context c) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(c, radius)); return d; }
   /**
    * A plain number passed to setTextSize is read as scaled pixels, so text follows the user's
    * font size setting.
    */
   static TextView text(Context c, String value, int sp, int color, boolean bold) { TextView t = new TextView(c); t.setText(value); t.setTextSize(sp); t.setTextColor(color); if (bold) t.setTypeface(null, Typeface.BOLD); return t; }

    public static void attachments(final CustomerChat.Session s) {
        // Nothing is shown for a closed session or a finishing activity, since the dialog needs a
        // live window.
        if (s.closed || s.activity.isFinishing()) return;
        final Dialog sheet = new Dialog(s.activity);
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(s.activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(s.activity, 22), dp(s.activity, 12), dp(s.activity, 22), dp(s.activity, 20));
        root.setBackground(bg(0xFFFFFFFF, 26, s.activity));

        TextView grip = text(s.activity, "━━", 16, 0xFFD7DFE7, true);
        grip.setGravity(Gravity.CENTER);
        root.addView(grip);

        TextView title = text(s.activity, "Bagikan foto lokasi", 22, NAVY, true);
        title.setPadding(0, dp(s.activity, 12), 0, dp(s.activity, 6));
        root.addView(title);

        TextView subtitle = text(s.activity, "Bantu driver mengenali lokasi Anda.", 14, 0xFF657384, false);
        root.addView(subtitle);

        String[] labels = new String[]{"Ambil foto", "Pilih dari galeri"};
        String[] details = new String[]{"Gunakan kamera sekarang", "Pilih foto lokasi yang tersimpan"};
        // Index 0 is the camera row and index 1 the gallery row; labels, details, colours, icons,
        // descriptions and the click action all key off this index, so the arrays and ternaries
        // must stay in step.
        for (int index = 0; index < 2; index++) {
            LinearLayout row = new LinearLayout(s.activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(s.activity, 16), dp(s.activity, 16), dp(s.activity, 16), dp(s.activity, 16));
            GradientDrawable item = bg(index == 0 ? 0xFFFFF8E8 : 0xFFF2F5F9, 18, s.activity);
            item.setStroke(dp(s.activity, 1), index == 0 ? 0xFFE8D49E : 0xFFE1E7EE);
            row.setBackground(item);

            android.widget.ImageView icon = new android.widget.ImageView(s.activity);
            icon.setImageResource(index == 0 ? android.R.drawable.ic_menu_camera : android.R.drawable.ic_menu_gallery);
            icon.setColorFilter(index == 0 ? 0xFFA78027 : NAVY);
            row.addView(icon, new LinearLayout.LayoutParams(dp(s.activity, 32), dp(s.activity, 32)));

            LinearLayout copy = new LinearLayout(s.activity);
            copy.setOrientation(LinearLayout.VERTICAL);
            copy.setPadding(dp(s.activity, 16), 0, 0, 0);
            copy.addView(text(s.activity, labels[index], 17, NAVY, true));
            copy.addView(text(s.activity, details[index], 13, 0xFF657384, false));
            // Zero width with weight 1 gives the text column all the space left between the icon
            // and the chevron.
            row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(text(s.activity, "›", 25, NAVY, false));

            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row spans the sheet's width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(s.activity, 14);
            root.addView(row, lp);
            row.setContentDescription(index == 0 ? "Ambil foto lokasi dengan kamera" : "Pilih foto lokasi dari galeri");
            // The index is copied into a final local so each lambda keeps its own row's value.
            final int action = index;
            row.setOnClickListener(view -> {
                // The sheet closes first, and closed is checked again because the session may have
                // closed while the sheet was open.
                sheet.dismiss();
                if (!s.closed) {
                    if (action == 0) ChatTools107.camera(s);
                    else s.gallery();
                }
            });
        }

        TextView cancel = text(s.activity, "Batal", 16, NAVY, true);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, dp(s.activity, 20), 0, dp(s.activity, 8));
        cancel.setOnClickListener(view -> sheet.dismiss());
        root.addView(cancel);

        sheet.setContentView(root);
        Window w = sheet.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded white root show its corners instead
            // of a plain rectangle.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = w.getAttributes();
            params.dimAmount = 0.48f;
            w.setAttributes(params);
            w.setGravity(Gravity.BOTTOM);
        }
        sheet.show();
        // Full screen width and wrapped height are applied once the dialog is shown.
        if (w != null) w.setLayout(-1, -2);
    }
}
