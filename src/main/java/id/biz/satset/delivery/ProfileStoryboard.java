/*
 * Rebuilds an existing profile screen in place: it walks the given root to find its text fields,
 * buttons and images, picks the photo and save buttons by their label text, detaches the views it
 * reuses, clears the root and re-adds them inside a new layout of headings, a photo card and a
 * form card. Small helpers turn dp into pixels, build rounded backgrounds and text views, and add
 * children at full width with a top margin. Nothing changes unless at least two text fields and a
 * save button are found. Afterwards ProfileExtras.addCustomer and CustomerVersionUI.add append
 * their own sections below the rebuilt content.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class ProfileStoryboard {
    /**
     * Scales by screen density and adds 0.5 before the int cast to round to the nearest pixel,
     * e.g. 19 dp at density 2.625 gives 49.875 + 0.5 = 50.375, so 50 px.
     */
    private static int dp(Activity a, int v) { return (int) (v * a.getResources().getDisplayMetrics().density + .5f); }
    private static GradientDrawable bg(Activity a, int c, int r) {
        GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(a, r)); return d;
    }
    /**
     * The single-argument setTextSize treats the size as sp.
     */
    private static TextView t(Activity a, String s, int sp, int c, boolean bold) {
        TextView v = new TextView(a); v.setText(s); v.setTextSize(sp); v.setTextColor(c);
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return v;
    }
    private static void add(Activity a, LinearLayout root, View v, int top) {
        // A view that still has a parent makes addView throw, so the view is detached first; this
        // lets the helper move views out of the old layout.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(a, top); root.addView(v, lp);
    }
    /**
     * Depth-first, so each list keeps layout order. A matched EditText, Button or ImageView is not
     * searched further, and only ViewGroups are recursed into.
     */
    private static void collect(View root, ArrayList<EditText> edits, ArrayList<Button> buttons, ArrayList<ImageView> images) {
        if (root instanceof EditText) edits.add((EditText) root);
        else if (root instanceof Button) buttons.add((Button) root);
        else if (root instanceof ImageView) images.add((ImageView) root);
        else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i=0;i<g.getChildCount();i++) collect(g.getChildAt(i), edits, buttons, images);
        }
    }
    public static void apply(Activity a, LinearLayout root) {
        ArrayList<EditText> edits = new ArrayList<>();
        ArrayList<Button> buttons = new ArrayList<>();
        ArrayList<ImageView> images = new ArrayList<>();
        collect(root, edits, buttons, images);
        // The form below reads exactly the first two fields, so fewer than two leaves the screen
        // untouched.
        if (edits.size() < 2) return;
        Button photo=null, save=null;
        // The last button whose lowercased text contains each word wins, and one button can be
        // chosen as both if its text has both words.
        for (Button b : buttons) {
            String s = b.getText().toString().toLowerCase();
            if (s.contains("foto")) photo=b;
            if (s.contains("simpan")) save=b;
        }
        if (save == null) return;
        // Only the first image in traversal order is kept as the avatar.
        ImageView avatar = images.isEmpty() ? null : images.get(0);
        // removeAllViews only drops the root's direct children, so nested views would stay
        // attached to their old containers and could not be re-added; each reused view is detached
        // on its own.
        if (avatar != null && avatar.getParent() instanceof ViewGroup) ((ViewGroup) avatar.getParent()).removeView(avatar);
        if (photo != null && photo.getParent() instanceof ViewGroup) ((ViewGroup) photo.getParent()).removeView(photo);
        for (EditText e : edits) if (e.getParent() instanceof ViewGroup) ((ViewGroup) e.getParent()).removeView(e);
        if (save.getParent() instanceof ViewGroup) ((ViewGroup) save.getParent()).removeView(save);
        // Anything not reused is discarded here, including fields after the second, which were
        // detached above but are never added back.
        root.removeAllViews();
        root.setPadding(dp(a,19), dp(a,22), dp(a,19), dp(a,28));
        add(a, root, t(a, "Akun saya", 23, Color.rgb(22,31,43), true), 0);
        add(a, root, t(a, "Perbarui informasi agar driver mudah mengenali Anda.", 13, Color.rgb(106,117,130), false), 5);
        LinearLayout photoCard = new LinearLayout(a); photoCard.setOrientation(LinearLayout.VERTICAL);
        photoCard.setGravity(Gravity.CENTER); photoCard.setPadding(dp(a,18),dp(a,20),dp(a,18),dp(a,20));
        photoCard.setBackground(bg(a,Color.WHITE,19));
        if (avatar != null) {
            // The avatar becomes a fixed 96 dp square, cropped to fill.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(a,96),dp(a,96));
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); photoCard.addView(avatar, lp);
        }
        if (photo != null) {
            photo.setText("Ubah foto profil"); photo.setAllCaps(false); photo.setTextColor(Color.rgb(219,0,25));
            photo.setBackground(bg(a,Color.rgb(255,238,241),12));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(a,46)); lp.topMargin=dp(a,17);
            photoCard.addView(photo, lp);
        }
        add(a, root, photoCard, 20);
        LinearLayout form=new LinearLayout(a); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(a,17),dp(a,18),dp(a,17),dp(a,20)); form.setBackground(bg(a,Color.WHITE,19));
        String[] labels={"Nama lengkap","Nomor telepon"};
        // Runs exactly twice, pairing labels[i] with edits.get(i). The first label gets no top
        // margin and the second gets 18 dp to separate the pairs.
        for (int i=0;i<2;i++) {
            add(a, form, t(a, labels[i],13,Color.rgb(74,85,99),true), i==0?0:18);
            EditText e=edits.get(i); e.setTextSize(15); e.setMinHeight(dp(a,51)); add(a, form, e, 8);
        }
        add(a, root, form, 14);
        save.setText("Simpan perubahan"); save.setAllCaps(false); save.setTextColor(Color.WHITE);
        save.setTypeface(Typeface.DEFAULT, Typeface.BOLD); save.setBackground(bg(a,Color.rgb(225,0,26),13));
        save.setMinHeight(dp(a,52)); add(a, root, save, 20);
        TextView note=t(a, "Informasi profil Anda digunakan untuk membantu proses pemesanan.", 12,Color.rgb(119,128,138),false);
        // The extra customer section goes after the note, and the CustomerVersionUI section after
        // that.
        note.setGravity(Gravity.CENTER); add(a, root, note, 15); ProfileExtras.addCustomer(a, root);
        CustomerVersionUI.add(a, root);
    }
}
