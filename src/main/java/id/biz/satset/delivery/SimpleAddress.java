/*
 * Restyles MainActivity's already built order form in place. It tightens the destination field and
 * inserts an example-address line beneath it, relabels and recolours buttons found by their text,
 * and restyles the fare label and each direct EditText child. It also resets the fare state
 * whenever the destination text changes. Buttons and the fare label are located by substring
 * search through the view tree, so enhance must run after content holds them, and any view that
 * isn't found is skipped. It reads sharedDestination and content and writes lastFare and lastKm.
 */
package id.biz.satset.delivery;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SimpleAddress {
    private SimpleAddress() {
    }

    private static int dp(MainActivity activity, int value) {
        // Rounds half up: 13dp at density 1.5 gives 19.5 + 0.5, truncated to 20.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void enhance(final MainActivity activity) {
        final EditText destination = activity.sharedDestination;
        // Nothing is restyled when the form has no destination field.
        if (destination == null) return;

        destination.setFocusableInTouchMode(true);
        destination.setClickable(true);
        destination.setHint("Alamat tujuan lengkap / nama tempat");
        destination.setMinLines(2);
        destination.setMaxLines(3);
        destination.setPadding(dp(activity, 13), dp(activity, 10),
                dp(activity, 13), dp(activity, 10));
        destination.setBackground(shape(0xFFFFFFFF, 13, 0xFFD7DCE2));
        activity.content.setPadding(dp(activity, 14), dp(activity, 12),
                dp(activity, 14), dp(activity, 28));
        activity.content.setBackgroundColor(0xFFF7F8FA);

        TextView example = new TextView(activity);
        example.setText("Contoh alamat lengkap: Jl. Raya Tlogomas No.246, Kecamatan Lowokwaru, Kota Malang\n"
                + "Atau Plus Code: 4GHP+RP3, Jl. Sutan Hasan Halim, Temas, Kota Batu");
        example.setTextSize(12);
        example.setTextColor(0xFF687386);
        example.setPadding(dp(activity, 5), dp(activity, 3),
                dp(activity, 5), dp(activity, 7));
        // Inserted right after destination inside its own parent, which need not be content
        // itself.
        ViewGroup parent = (ViewGroup) destination.getParent();
        int destinationIndex = parent.indexOfChild(destination);
        parent.addView(example, destinationIndex + 1, new LinearLayout.LayoutParams(-1, -2));

        // Matching is by substring, so a label only has to contain the searched text.
        Button location = findButton(activity.content, "LOKASI SAYA");
        if (location != null) {
            location.setText("\ud83d\udccd LOKASI SAYA");
            styleButton(activity, location, 0xFF149A58);
        }
        Button map = findButton(activity.content, "PILIH DI MAPS");
        if (map != null) {
            map.setText("\ud83d\uddfa PILIH DI MAPS");
            styleButton(activity, map, 0xFF149A58);
        }
        Button calculate = findButton(activity.content, "HITUNG JARAK");
        if (calculate != null) {
            calculate.setText("CEK JARAK & TARIF");
            styleButton(activity, calculate, 0xFF202A35);
        }
        final Button order = findButton(activity.content, "PESAN SEKARANG");
        if (order != null) order.setText("PESAN DRIVER SEKARANG");

        // The reset text set by the watcher below begins with the same words, so the label stays
        // findable by this search.
        final TextView fare = findText(activity.content, "Jarak dan ongkir");
        if (fare != null) {
            fare.setTextSize(17);
            fare.setTextColor(0xFFBF0016);
            fare.setGravity(Gravity.CENTER);
            fare.setPadding(dp(activity, 8), dp(activity, 14),
                    dp(activity, 8), dp(activity, 14));
            fare.setBackground(shape(0xFFFFEEF0, 14, 0xFFFFD3D8));
        }

        // Only direct children of content are visited; each keeps its side margins and gets 4dp
        // above and 5dp below.
        for (int i = 0; i < activity.content.getChildCount(); i++) {
            View child = activity.content.getChildAt(i);
            if (child instanceof EditText) {
                EditText editor = (EditText) child;
                editor.setTextSize(15);
                editor.setPadding(dp(activity, 13), dp(activity, 11),
                        dp(activity, 13), dp(activity, 11));
                editor.setBackground(shape(0xFFFFFFFF, 12, 0xFFDFE3E8));
                // A missing hint counts as empty, so such a field is restyled but never hidden.
                String hint = editor.getHint() == null ? "" : editor.getHint().toString();
                // Hide recipient fields that are already filled in.
                if ((hint.contains("Nama penerima") || hint.contains("WhatsApp penerima"))
                        && editor.getText().toString().trim().length() > 0) {
                    editor.setVisibility(View.GONE);
                }
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) params;
                layout.setMargins(layout.leftMargin, dp(activity, 4),
                        layout.rightMargin, dp(activity, 5));
                child.setLayoutParams(layout);
            }
        }

        destination.addTextChangedListener(new TextWatcher() {
            // The first text change after attaching passes without clearing anything; each later
            // edit zeroes lastFare and lastKm and disables ordering until the distance is checked
            // again.
            private boolean first = true;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (first) {
                    first = false;
                    return;
                }
                activity.lastFare = 0;
                activity.lastKm = 0;
                if (order != null) order.setEnabled(false);
                if (fare != null) fare.setText("Jarak dan ongkir belum dihitung");
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Depth-first in child order; returns the first match, or null when nothing in the subtree
     * matches.
     */
    private static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().contains(text)) {
                return (Button) child;
            }
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // EditText is excluded because it extends TextView, so text typed by the user can't be
            // taken for the label.
            if (child instanceof TextView && !(child instanceof EditText)
                    && ((TextView) child).getText().toString().contains(text)) {
                return (TextView) child;
            }
            if (child instanceof ViewGroup) {
                TextView found = findText((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static GradientDrawable shape(int color, int radiusDp, int borderColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // The radius is in pixels, scaled by a fixed 2.3 rather than screen density (13 gives 29.9
        // px), and the stroke is 1 px.
        shape.setCornerRadius(radiusDp * 2.3f);
        shape.setStroke(1, borderColor);
        return shape;
    }

    private static void styleButton(MainActivity activity, Button button, int color) {
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(12);
        button.setAllCaps(false);
        // Fill and stroke share one colour, so no border is visible.
        button.setBackground(shape(color, 13, color));
    }
}
