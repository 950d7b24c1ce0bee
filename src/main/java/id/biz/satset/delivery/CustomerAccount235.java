/*
 * Builds a full-screen Google account picker in code for CustomerGoogleActivity88, placing every
 * child on a fixed design grid that is scaled to the window. show() makes the window draw edge to
 * edge, installs a Screen as the content view and, after a short delay, starts the activity's
 * signIn() if the screen is still attached. Screen records each child as an Item that onMeasure
 * and onLayout walk to size and place it, while a single-thread executor decodes the background
 * art off the UI thread. Screen hands its status text and Google button to the activity's fields,
 * so sign-in progress can drive the UI. back() returns to the login screen unless the activity is
 * busy, and resetWindow() restores white system bars.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CustomerAccount235 {
    /**
     * Window flags are set before setContentView, so the Screen gets its first insets already laid
     * out edge to edge.
     */
    public static void show(final CustomerGoogleActivity88 activity) {
        activity.loginScreen = true;
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // White with a light navigation bar only from API 26, because
        // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR does not exist earlier; older devices get a dark bar
        // so the light system icons stay visible.
        window.setNavigationBarColor(Build.VERSION.SDK_INT >= 26 ? Color.WHITE : 0xFF071B35);
        // Turns off the system scrim that would otherwise tint the transparent bars from API 29
        // on.
        if (Build.VERSION.SDK_INT >= 29) { window.setStatusBarContrastEnforced(false); window.setNavigationBarContrastEnforced(false); }
        // The layout flags let content draw behind both system bars; the Screen's insets listener
        // then supplies the bar sizes that onLayout uses to shift items clear of them.
        window.getDecorView().setSystemUiVisibility((Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0) | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // SHORT_EDGES lets the art extend into a display cutout instead of being letterboxed
            // below it.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        Screen screen = new Screen(activity);
        activity.setContentView(screen);
        // The check inside the runnable stops signIn() from firing if the screen was replaced or
        // the activity was closed during the 220 ms delay.
        screen.postDelayed(new Runnable() {
            @Override public void run() {
                if (screen.attached && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.signIn();
                }
            }
        }, 220L);
    }

    public static boolean back(CustomerGoogleActivity88 activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Handles back only while a Screen is the content root and no sign-in is running;
        // otherwise it returns false and leaves the press to the caller.
        if (content.getChildCount() > 0 && (content.getChildAt(0) instanceof Screen) && !activity.busy) {
            CustomerLogin234.show(activity);
            return true;
        }
        return false;
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, so this also drops the layout-fullscreen
     * and hide-navigation flags that show() set.
     */
    public static void resetWindow(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
    }

    static final class Screen extends FrameLayout {
        final CustomerGoogleActivity88 activity;
        final ArrayList<Item> items = new ArrayList<>();
        final ImageView art;
        final TextView status, assetError;
        final Button google;
        final ProgressBar busy;
        /**
         * One worker thread runs art loads one at a time; it is shut down on detach, and loadArt()
         * does nothing after that.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        boolean attached;
        /**
         * Written by the insets listener and read in onLayout to push header items below the
         * status bar and footer items above the navigation bar.
         */
        int bottomInset, topInset;

        Screen(final CustomerGoogleActivity88 activity) {
            super(activity);
            this.activity = activity;
            setBackgroundColor(0xFF02152D);
            // Added first so it draws beneath every other child; it is not an Item, and onMeasure
            // and onLayout size it to the full scaled grid on their own.
            art = new ImageView(activity); art.setScaleType(ImageView.ScaleType.FIT_XY); art.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); addView(art);
            ImageButton back = new ImageButton(activity);
            back.setImageDrawable(drawable("account_back235")); back.setBackgroundColor(Color.TRANSPARENT); back.setPadding(7, 7, 7, 7); back.setContentDescription("Kembali ke login");
            // Arguments to add() are x, y, width, height and font size in 360x640 grid units, plus
            // the footer flag.
            add(back, 3, 24, 38, 38, 0, false);
            back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activity.onBackPressed(); } });
            vector("splash_brand231", 157, 19, 76, 63, "Logo SatSet");
            vector("splash_wordmark231", 124.5f, 82.5f, 119, 34.3f, "SATSET GO");
            TextView title = text("Pilih Akun Google", 61, 123, 245, 28, 22, 0xFFFFFFFF, Typeface.BOLD_ITALIC, false);
            SpannableString titleText = new SpannableString("Pilih Akun Google");
            // Indices 11 to 17 cover the word "Google" in the 17-character title, giving it the
            // accent colour.
            titleText.setSpan(new ForegroundColorSpan(0xFFFFDF7E), 11, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            title.setText(titleText);
            // onMeasure recognises this view by its y of 154 and allows it two lines.
            TextView subtitle = text("Gunakan akun Google Anda untuk\nmasuk ke SatSet Customer", 64, 154, 232, 26, 11, 0xFFF8F9FC, Typeface.NORMAL, false);
            subtitle.setSingleLine(false); subtitle.setMaxLines(2);
            View sheet = new View(activity);
            GradientDrawable sheetBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFFFFFFF, 0xFFF8F9FC});
            float density = getResources().getDisplayMetrics().density;
            // Eight radii in pairs for top-left, top-right, bottom-right and bottom-left, so only
            // the top corners are rounded.
            sheetBackground.setCornerRadii(new float[]{24*density,24*density,24*density,24*density,0,0,0,0});
            sheet.setBackground(sheetBackground); add(sheet, 26, 342, 308, 310, 0, false);
            View handle = new View(activity); GradientDrawable handleBack = new GradientDrawable(); handleBack.setColor(0xFFE1E4EB); handleBack.setCornerRadius(99f); handle.setBackground(handleBack); add(handle, 166, 349, 28, 3, 0, false);
            vector("login_google234", 45, 361, 30, 30, null);
            text("Pilih akun", 87, 359, 225, 20, 16, 0xFF06162E, Typeface.BOLD, false).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            text("untuk melanjutkan ke SatSet Customer", 87, 379, 225, 15, 9.4f, 0xFF6C7280, Typeface.NORMAL, false).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Hidden at first; Status shows it only while the activity is busy and a status text
            // is set.
            busy = new ProgressBar(activity); busy.setIndeterminateTintList(ColorStateList.valueOf(0xFF073D82)); add(busy, 171, 467, 18, 18, 0, false); busy.setVisibility(GONE);
            // busy must already be assigned here, because Status.onTextChanged reads screen.busy
            // when setText runs on the next line.
            status = new Status(activity, this);
            status.setGravity(Gravity.CENTER); status.setTextColor(0xFF697383); status.setSingleLine(false); status.setMaxLines(3); status.setIncludeFontPadding(false); status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE); add(status, 46, 411, 268, 51, 12, false); activity.status = status; status.setText("Membuka pemilih akun Google…");
            // Any enable or disable from the sign-in flow also swaps the label, so the initial
            // "Pilih akun Google" text lasts only until setEnabled is first called.
            google = new Button(activity) { @Override public void setEnabled(boolean enabled) { super.setEnabled(enabled); setAlpha(enabled ? 1f : 0.65f); setText(enabled ? "Coba lagi" : "Membuka Google…"); } };
            google.setText("Pilih akun Google"); google.setAllCaps(false); google.setSingleLine(true); google.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); google.setTextColor(0xFFFFFFFF); google.setGravity(Gravity.CENTER); google.setIncludeFontPadding(false); google.setMinHeight(0); google.setMinimumHeight(0); google.setMinWidth(0); google.setMinimumWidth(0);
            google.setStateListAnimator(null);
            GradientDrawable buttonBack = new GradientDrawable(); buttonBack.setColor(0xFF073D82); buttonBack.setCornerRadius(22f * density);
            // With a null mask the ripple is clipped to the rounded background drawable.
            google.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF), buttonBack, null));
            add(google, 45, 500, 270, 42, 14, false);
            google.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { activity.signIn(); } });
            activity.google = google;
            // Items created with bottom set to true are footer items, which onLayout lifts above
            // the bottom inset.
            vector("login_legal_shield234", 46, 589, 18, 20, null, true);
            text("Dengan melanjutkan, Anda menyetujui", 71, 588, 243, 14, 8.5f, 0xFF697383, Typeface.NORMAL, true).setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // y 602 is the key onMeasure uses to give this view two lines.
            TextView legal = text("", 71, 602, 243, 25, 8.1f, 0xFF697383, Typeface.NORMAL, true); legal.setSingleLine(false); legal.setMaxLines(2); legal.setGravity(Gravity.TOP | Gravity.LEFT);
            SpannableString legalText = new SpannableString("Syarat dan Ketentuan serta Kebijakan Privasi SatSet Customer.");
            // Offsets 0 to 20 span "Syarat dan Ketentuan" and 27 to 44 span "Kebijakan Privasi";
            // LinkMovementMethod is needed for the ClickableSpans to receive taps.
            link(legalText, 0, 20, "Syarat dan Ketentuan", "login_terms_url234"); link(legalText, 27, 44, "Kebijakan Privasi", "login_privacy_url234"); legal.setText(legalText); legal.setMovementMethod(LinkMovementMethod.getInstance()); legal.setHighlightColor(0x33073D82);
            // Sits over the art area; tapping it restarts the load, which is how a failed decode
            // is retried.
            assetError = text("", 40, 304, 280, 28, 10, 0xFFFFFFFF, Typeface.NORMAL, false); assetError.setSingleLine(false); assetError.setVisibility(GONE); assetError.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { loadArt(); } });
            // Insets are stored and a new layout is requested; the insets are returned unconsumed.
            setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() { @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) { bottomInset = insets.getSystemWindowInsetBottom(); topInset = insets.getSystemWindowInsetTop(); requestLayout(); return insets; } });
        }

        /**
         * The URL is looked up at tap time from a string resource named key. A missing resource
         * gives identifier 0 and an empty URL, which fails the https check and shows the
         * unavailable-document dialog, as does any non-https value.
         */
        void link(SpannableString text, int start, int end, final String title, final String key) {
            text.setSpan(new ClickableSpan() {
                @Override public void onClick(View view) {
                    int identifier = getResources().getIdentifier(key, "string", activity.getPackageName());
                    String url = identifier == 0 ? "" : getResources().getString(identifier).trim();
                    if (!url.startsWith("https://")) { new AlertDialog.Builder(activity).setTitle(title).setMessage("Dokumen resmi belum tersedia di aplikasi ini.").setPositiveButton("Tutup", null).show(); return; }
                    try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (ActivityNotFoundException exception) { new AlertDialog.Builder(activity).setTitle(title).setMessage("Tidak ada browser yang dapat membuka dokumen ini.").setPositiveButton("Tutup", null).show(); }
                }
                @Override public void updateDrawState(TextPaint paint) { paint.setColor(0xFF073D82); paint.setUnderlineText(true); }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        /**
         * getIdentifier returns 0 for an unknown name, and getDrawable throws for 0, so every name
         * passed here must exist as a drawable.
         */
        Drawable drawable(String name) {
            return getResources().getDrawable(getResources().getIdentifier(name, "drawable", activity.getPackageName()), activity.getTheme()); }
        /**
         * The 1x1 layout params are placeholders; the real size comes from the exact specs in
         * onMeasure and the position from onLayout.
         */
        void add(View view, float x, float y, float width, float height, float font, boolean bottom) { items.add(new Item(view, x, y, width, height, font, bottom)); addView(view, new FrameLayout.LayoutParams(1, 1)); }
        TextView text(String value, float x, float y, float width, float height, float font, int color, int style, boolean bottom) { TextView view = new TextView(activity); view.setText(value); view.setTextColor(color); view.setTypeface(Typeface.create("sans-serif", style)); view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); view.setSingleLine(true); add(view, x, y, width, height, font, bottom); return view; }
        void vector(String name, float x, float y, float width, float height, String description) { vector(name, x, y, width, height, description, false); }
        /**
         * Only the legal shield is tinted grey; a null description hides the image from
         * accessibility services.
         */
        void vector(String name, float x, float y, float width, float height, String description, boolean bottom) { ImageView view = new ImageView(activity); view.setImageDrawable(drawable(name)); if (name.equals("login_legal_shield234")) view.setColorFilter(0xFF697383); view.setScaleType(ImageView.ScaleType.FIT_CENTER); if (description != null) view.setContentDescription(description); else view.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); add(view, x, y, width, height, 0, bottom); }
        /**
         * attached is set before loadArt(), because the UI-thread callback drops its result when
         * attached is false.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; loadArt(); }
        /**
         * The decode runs on the executor and the result is posted back to the UI thread. Any
         * exception or OutOfMemoryError leaves the bitmap null, which shows the tap-to-retry
         * message.
         */
        void loadArt() {
            if (executor.isShutdown()) return;
            assetError.setText("Memuat ilustrasi…"); assetError.setVisibility(VISIBLE);
            // The callback re-checks attached and the activity state because the view may be
            // detached or the activity closed while decoding.
            executor.execute(new Runnable() { @Override public void run() { Bitmap bitmap = null; try (InputStream in = activity.getAssets().open("account235/city.webp")) { bitmap = BitmapFactory.decodeStream(in); } catch (Exception | OutOfMemoryError ignored) { } final Bitmap result = bitmap; activity.runOnUiThread(new Runnable() { @Override public void run() { if (!attached || activity.isFinishing() || activity.isDestroyed()) return; if (result != null) { art.setImageBitmap(result); assetError.setVisibility(GONE); } else { assetError.setText("Ilustrasi belum dapat dimuat.\nKetuk untuk mencoba lagi."); assetError.setVisibility(VISIBLE); } } }); } });
        }
        /**
         * shutdownNow interrupts a running load and makes later loadArt() calls no-ops; clearing
         * the drawable drops the bitmap reference.
         */
        @Override protected void onDetachedFromWindow() { attached = false; executor.shutdownNow(); art.setImageDrawable(null); super.onDetachedFromWindow(); }

        // Children are placed on a 360x640 design grid, scaled uniformly to fit the view
        @Override protected void onMeasure(int specWidth, int specHeight) {
            // The spec sizes are taken as they are, whatever the mode, so the screen always fills
            // what its parent offers.
            int width = MeasureSpec.getSize(specWidth), height = MeasureSpec.getSize(specHeight); setMeasuredDimension(width, height);
            // The smaller axis ratio wins, e.g. 1080x2340 px gives min(3.0, 3.656) = 3.0, so the
            // grid never overflows either side.
            float scale = Math.min(width / 360f, height / 640f); float density = getResources().getDisplayMetrics().density;
            art.measure(MeasureSpec.makeMeasureSpec(Math.round(360f * scale), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.round(640f * scale), MeasureSpec.EXACTLY));
            for (Item item : items) {
                int w = Math.max(1, Math.round(item.width * scale)), h = Math.max(1, Math.round(item.height * scale));
                if (item.view instanceof TextView) {
                    // textScaleX is reset first so the width check below measures unsqueezed text;
                    // font times scale is the pixel size on the grid, divided by density before
                    // being set as SP.
                    TextView text = (TextView) item.view; text.setTextScaleX(1f); text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.font * scale / density);
                    // tx is the width available to the text, leaving one grid unit of margin per
                    // side; the button uses its 12-unit padding instead.
                    float tx = w - (2f * scale); if (text == google) { int p = Math.round(12f * scale); text.setPadding(p, 0, p, 0); tx = w - p * 2; }
                    // Line budget: status gets 3 lines; the asset message, subtitle (y 154) and
                    // legal text (y 602) get 2; every other text gets 1.
                    Paint.FontMetrics metrics = text.getPaint().getFontMetrics(); int lines = text == status ? 3 : (text == assetError || item.y == 154 || item.y == 602 ? 2 : 1);
                    // If the lines need more height than the box, the text shrinks proportionally,
                    // e.g. 30 px needed in a 24 px box scales the size by 0.8.
                    float need = (metrics.descent - metrics.ascent) * lines; if (need > h) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * h / need);
                    // Single-line text is squeezed horizontally to fit, e.g. 250 px of text in 200
                    // px gives scaleX 0.8; the title (y 123) may also stretch up to 1.04.
                    if (lines == 1) { float needed = text.getPaint().measureText(text.getText().toString()); if (needed > 0) text.setTextScaleX(Math.min(item.y == 123 ? 1.04f : 1f, tx / needed)); }
                }
                // Exact specs make every child exactly its scaled grid box.
                item.view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        }
        // Centers the design grid; header items move below the top inset, footer items above the bottom inset
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            float width = right - left, height = bottom - top, scale = Math.min(width / 360f, height / 640f);
            // ox and oy centre the grid; at 1080x2340 with scale 3 the grid is 1080x1920, so ox =
            // 0 and oy = 210.
            float ox = (width - 360f * scale) / 2f, oy = (height - 640f * scale) / 2f; art.layout(Math.round(ox), Math.round(oy), Math.round(ox + 360f * scale), Math.round(oy + 640f * scale));
            // Each shift is only the part of an inset the letterbox margin does not already cover:
            // with oy 0, scale 3 and a 80 px top inset, cardMove = 80 - 72 = 8 px.
            float cityTransfer = Math.max(0f, (float) bottomInset - (oy + 13f * scale)), cardMove = Math.max(0f, (float) topInset - (oy + 24f * scale));
            for (Item item : items) {
                // Items above grid y 170 (back, logo, wordmark, title, subtitle) move down by
                // cardMove; footer items move up by cityTransfer; the sheet and its contents do
                // not move.
                float move = item.y < 170 ? cardMove : 0f; int l = Math.round(ox + item.x * scale), t = Math.round(oy + item.y * scale + move - (item.footer ? cityTransfer : 0f));
                item.view.layout(l, t, l + item.view.getMeasuredWidth(), t + item.view.getMeasuredHeight());
            }
        }
    }
    /**
     * screen is still null while the TextView constructor runs, hence the guard. The view hides
     * itself when its text is empty, and the progress bar follows activity.busy only when the text
     * changes.
     */
    static final class Status extends TextView { Screen screen; Status(Activity activity, Screen screen) { super(activity); this.screen = screen; } @Override protected void onTextChanged(CharSequence text, int start, int before, int count) { super.onTextChanged(text, start, before, count); if (screen != null) { setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE); screen.busy.setVisibility(screen.activity.busy && !TextUtils.isEmpty(text) ? VISIBLE : GONE); } } }
    /**
     * Holds a child's design-grid box and font size in grid units; footer marks items lifted above
     * the bottom inset.
     */
    static final class Item { View view; float x, y, width, height, font; boolean footer;
        Item(View v, float x, float y, float width, float height, float font, boolean footer) { view=v; this.x=x; this.y=y; this.width=width; this.height=height; this.font=font; this.footer=footer; }
    }
}
