/*
 * Builds a full-screen login screen for CustomerGoogleActivity88. show switches the window to
 * edge-to-edge with transparent system bars and installs a Screen, while resetWindow restores
 * white bars with dark icons. Screen records each foreground child's box on a fixed 360x640 design
 * canvas as an Item, then scales that canvas uniformly in onMeasure and centers it in onLayout. A
 * city illustration is decoded from assets off the main thread when the view attaches, with a
 * tappable retry message on failure. The Google button opens CustomerAccount235, and the activity
 * receives the button and Status view so it can update them later.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.res.ColorStateList;
import android.content.Intent;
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CustomerLogin234 {
    /**
     * The window flags ask the system to lay content behind the status and navigation bars, so
     * Screen has to apply the insets it receives itself.
     */
    public static void show(final CustomerGoogleActivity88 activity) {
        activity.loginScreen = true;
        final Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters exist from API 29; turning them off keeps the system
        // from drawing a scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(flags);
        // Short-edges cutout mode, available from API 28, lets the layout extend into a display
        // cutout along the short edges.
        if (Build.VERSION.SDK_INT >= 28) {
            final WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attrs);
        }
        activity.setContentView(new Screen(activity));
    }

    /**
     * Replaces the whole system UI flag set, so the layout-fullscreen flags set by show are
     * cleared as well; the light navigation bar flag needs API 26. It does not touch
     * activity.loginScreen.
     */
    public static void resetWindow(final Activity activity) {
        final Window window = activity.getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * A message line that hides itself whenever its text is empty, and shows the spinner only
     * while the activity reports busy and a message is present.
     */
    static final class Status extends TextView {
        Screen screen;
        Status(Activity activity, Screen screen) { super(activity); this.screen = screen; }
        @Override protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            super.onTextChanged(text, start, lengthBefore, lengthAfter);
            // The check covers text changes that happen before the screen field is assigned in the
            // constructor.
            if (screen != null) {
                setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                screen.busy.setVisibility(screen.activity.busy && !TextUtils.isEmpty(text)
                        ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * A view's box on the 360x640 canvas in canvas units, its font size in the same units, and
     * whether it belongs to the footer that is lifted above the bottom inset.
     */
    static final class Item {
        View v; float x, y, w, h, font; boolean footer;
        Item(View v, float x, float y, float w, float h, float font, boolean footer) {
            this.v = v; this.x = x; this.y = y; this.w = w; this.h = h; this.font = font; this.footer = footer;
        }
    }

    static final class Screen extends FrameLayout {
        final CustomerGoogleActivity88 activity; final ImageView art; final TextView assetError;
        final Button google; final Status status; final ProgressBar busy; final ArrayList<Item> items = new ArrayList<Item>();
        /**
         * Used only by loadArt and shut down on detach; after that loadArt returns at once, so the
         * same Screen never reloads the art even if it is attached again.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        /**
         * The two insets are written by the insets listener and read in onLayout.
         */
        boolean attached; int bottomInset; int topInset;

        Screen(final CustomerGoogleActivity88 activity) {
            // Children draw in the order they are added, so art goes first and stays behind every
            // other view.
            super(activity); this.activity = activity; setBackgroundColor(0xff02152d);
            art = new ImageView(activity); art.setScaleType(ImageView.ScaleType.FIT_XY);
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); addView(art);
            vector("splash_brand231", 132, 24, 120, 96, "Logo Lintasku");
            vector("splash_wordmark231", 103, 120, 168, 48, "LINTASKU");
            text("Semua Lebih Dekat", 45, 175, 270, 24, 23, 0xfffafafa, Typeface.BOLD_ITALIC, false);
            text("Bersama Lintasku", 70, 200, 230, 25, 23, 0xffffdf7e, Typeface.BOLD_ITALIC, false);
            String[] glyphs = {"splash_speed231", "splash_safe231", "splash_easy231"};
            String[] labels = {"Lebih Cepat", "Lebih Aman", "Lebih Mudah"};
            // The columns are 76 canvas units apart: icons start at x 87, 163 and 239, and each
            // 66-wide label starts 15 units further left, so it centers under its 35-wide icon (87
            // + 17.5 = 104.5 against 72 + 33 = 105).
            for (int i = 0; i < 3; i++) {
                vector(glyphs[i], 87 + i * 76, 234, 35, 35, null);
                text(labels[i], 72 + i * 76, 273, 66, 13, 10, 0xfff7f7fa, Typeface.NORMAL, false);
            }
            // Two 0.6-unit dividers at x 142 and 218 fall between the three columns; onMeasure
            // clamps their width to at least 1 pixel.
            for (int i = 0; i < 2; i++) { View v = new View(activity); v.setBackgroundColor(0xffd8e4f4); add(v, 142 + i * 76, 248, .6f, 34, 0, false); }
            // Overrides setEnabled so the button dims to 72% opacity whenever it is disabled.
            google = new Button(activity) {
                @Override public void setEnabled(boolean enabled) {
                    super.setEnabled(enabled);
                    setAlpha(enabled ? 1f : .72f);
                }
            };
            google.setText("Masuk dengan Google"); google.setAllCaps(false); google.setSingleLine(true);
            google.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)); google.setTextColor(0xff09182f);
            google.setGravity(Gravity.CENTER); google.setIncludeFontPadding(false);
            google.setMinHeight(0); google.setMinimumHeight(0); google.setMinWidth(0); google.setMinimumWidth(0);
            google.setStateListAnimator(null);
            GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xffffffff, 0xfff7f8fc});
            // A radius far larger than the button height yields fully rounded, pill-shaped ends.
            fill.setCornerRadius(1000f);
            fill.setStroke(1, 0xfff1cf78);
            google.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18041832), fill, null));
            google.setElevation(2 * activity.getResources().getDisplayMetrics().density);
            // These intrinsic bounds are temporary; onMeasure resizes both icons to canvas-scaled
            // squares every pass.
            google.setCompoundDrawablesWithIntrinsicBounds(drawable("login_google234"), null,
                    drawable("onb_arrow233"), null);
            add(google, 46, 480, 268, 43, 14, true);
            google.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View ignored) {
                    CustomerAccount235.show(activity);
                }
            });
            activity.google = google;

            vector("login_legal_shield234", 92, 542, 19, 21, null, true);
            text("Dengan melanjutkan, Anda menyetujui", 115, 543, 207, 12, 8.4f,
                    0xffdfe5ed, Typeface.NORMAL, true).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            TextView legal = text("", 115, 555, 207, 14, 8, 0xffffe38b, Typeface.NORMAL, true);
            legal.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // The span offsets must match the label: "Syarat dan Ketentuan" is characters 0 to 20
            // and "Kebijakan Privasi" is 27 to 44, so changing the wording means changing both
            // ranges.
            SpannableString label = new SpannableString("Syarat dan Ketentuan serta Kebijakan Privasi");
            link(label, 0, 20, "Syarat dan Ketentuan", "login_terms_url234");
            link(label, 27, 44, "Kebijakan Privasi", "login_privacy_url234");
            // Besides making the spans clickable, LinkMovementMethod is how onMeasure recognizes
            // this view as link text, which gets a smaller font instead of a horizontal squeeze.
            legal.setText(label); legal.setMovementMethod(LinkMovementMethod.getInstance()); legal.setHighlightColor(0x33ffdf7e);

            busy = new ProgressBar(activity); busy.setIndeterminateTintList(ColorStateList.valueOf(0xffffdf7e));
            // The spinner sits at x 37, just left of the status badge, which spans x 54 to 322 and
            // y 439 to 473 on the canvas.
            add(busy, 37, 449, 12, 12, 0, true); busy.setVisibility(GONE);
            status = new Status(activity, this); status.setGravity(Gravity.CENTER); status.setTextColor(0xffffffff);
            status.setSingleLine(false); status.setMaxLines(2);
            status.setIncludeFontPadding(false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            GradientDrawable badge = new GradientDrawable(); badge.setColor(0xee071b34);
            badge.setCornerRadius(12 * activity.getResources().getDisplayMetrics().density); status.setBackground(badge);
            add(status, 54, 439, 268, 34, 10, true); status.setVisibility(GONE); activity.status = status;

            assetError = text("", 30, 365, 300, 48, 12, 0xffffffff, Typeface.NORMAL, false);
            assetError.setSingleLine(false); assetError.setVisibility(GONE);
            // Tapping the failure message runs loadArt again.
            assetError.setOnClickListener(new OnClickListener() { public void onClick(View ignored) { loadArt(); } });

            // Insets are stored and a new layout pass is requested; they are returned unconsumed,
            // so other views still see them.
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(View ignored, WindowInsets insets) {
                    bottomInset = insets.getSystemWindowInsetBottom();
                    topInset = insets.getSystemWindowInsetTop();
                    requestLayout();
                    return insets;
                }
            });
        }

        void link(SpannableString text, int start, int end, final String title, final String key) {
            text.setSpan(new ClickableSpan() {
                @Override public void onClick(View view) {
                    int id = getResources().getIdentifier(key, "string", activity.getPackageName());
                    String url = id == 0 ? "" : getResources().getString(id).trim();
                    if (url.startsWith("https://")) {
                        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                        catch (ActivityNotFoundException ignored) { unavailable("Tidak ada browser yang dapat membuka dokumen ini."); }
                    } else unavailable("Dokumen resmi belum tersedia di aplikasi ini.");
                }
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(0xffffe38b); paint.setUnderlineText(true);
                }
                void unavailable(String message) {
                    new AlertDialog.Builder(activity).setTitle(title)
                            .setMessage(message)
                            .setPositiveButton("Tutup", null).show();
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Resolves a drawable by resource name against the activity's package and theme.
         */
        Drawable drawable(String name) {
            return getResources().getDrawable(getResources().getIdentifier(name, "drawable",
                    activity.getPackageName()), activity.getTheme());
        }

        /**
         * The 1x1 layout params are placeholders: size and position come from the recorded Item in
         * onMeasure and onLayout.
         */
        void add(View view, float x, float y, float w, float h, float font, boolean footer) {
            items.add(new Item(view, x, y, w, h, font, footer)); addView(view, new LayoutParams(1, 1));
        }

        /**
         * The last parameter is stored as the Item's footer flag.
         */
        TextView text(String value, float x, float y, float w, float h, float font,
                int color, int style, boolean below) {
            TextView view = new TextView(activity); view.setText(value); view.setTextColor(color);
            view.setTypeface(Typeface.create("sans-serif", style));
            view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false); view.setSingleLine(true);
            add(view, x, y, w, h, font, below); return view;
        }

        void vector(String name, float x, float y, float w, float h, String description) {
            vector(name, x, y, w, h, description, false);
        }

        /**
         * An icon without a description is hidden from accessibility services instead of being
         * read without a label.
         */
        void vector(String name, float x, float y, float w, float h, String description, boolean below) {
            ImageView icon = new ImageView(activity); icon.setImageDrawable(drawable(name));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (description != null) icon.setContentDescription(description);
            else icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            add(icon, x, y, w, h, 0, below);
        }

        /**
         * Setting attached before loadArt lets the UI-thread callback tell whether the view is
         * still on screen.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow(); attached = true;
            loadArt();
        }
        /**
         * Shows a loading message, decodes the asset on the executor thread, then posts the result
         * back to the UI thread. Any exception or OutOfMemoryError leaves the bitmap null, and the
         * null bitmap turns the message into a tap-to-retry prompt.
         */
        void loadArt() {
            if (executor.isShutdown()) return;
            assetError.setText("Memuat ilustrasi…");
            assetError.setVisibility(VISIBLE);
            executor.execute(new Runnable() { public void run() {
                Bitmap city = null;
                try (java.io.InputStream in = activity.getAssets().open("login234/city.webp")) {
                    city = BitmapFactory.decodeStream(in);
                } catch (Exception ignored) {
                } catch (OutOfMemoryError ignored) {
                }
                final Bitmap result = city;
                activity.runOnUiThread(new Runnable() { public void run() {
                    // A result that arrives after detach, or after the activity starts finishing
                    // or is destroyed, is dropped and leaves the views untouched.
                    if (!attached || activity.isFinishing() || activity.isDestroyed()) return;
                    if (result != null) {
                        art.setImageBitmap(result);
                        assetError.setVisibility(GONE);
                    } else {
                        assetError.setText("Ilustrasi belum dapat dimuat.\nKetuk untuk mencoba lagi.");
                        assetError.setVisibility(VISIBLE);
                    }
                } });
            } });
        }
        @Override protected void onDetachedFromWindow() {
            // shutdownNow interrupts a pending decode and stops later loadArt calls; clearing the
            // image releases the bitmap held by art.
            attached = false; executor.shutdownNow();
            art.setImageDrawable(null); super.onDetachedFromWindow();
        }

        // Items are placed on a 360x640 design canvas scaled uniformly to fit the view.
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The full spec sizes are taken whatever the measure mode, so the screen always fills
            // what its parent offers.
            int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            // For example, a 1080x2340 view gives min(3.0, 3.656) = 3.0, so width limits the
            // scale.
            float scale = Math.min(width / 360f, height / 640f);
            float pixels = getResources().getDisplayMetrics().density;
            // The art is measured exactly to the scaled canvas, 1080x1920 in that example, and is
            // not stretched to the full view height.
            art.measure(MeasureSpec.makeMeasureSpec(Math.round(360 * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(640 * scale), MeasureSpec.EXACTLY));
            for (Item item : items) {
                // At scale 3 the 0.6-wide divider rounds to 2 pixels, and at scale 0.5 it rounds
                // to 0, which the max raises to 1.
                int itemWidth = Math.max(1, Math.round(item.w * scale));
                int itemHeight = Math.max(1, Math.round(item.h * scale));
                if (item.v instanceof TextView) {
                    TextView text = (TextView) item.v;
                    float availableWidth = itemWidth - 2f * scale;
                    // The scale-x is reset because a previous pass may have squeezed this view,
                    // and that squeeze would distort the width measured below.
                    text.setTextScaleX(1f);
                    // Canvas units times scale give pixels, and dividing by density gives sp at
                    // the default font scale. For example, font 14 at scale 3 and density 3 is 14
                    // sp, or 42 px; a larger user font scale is pulled back by the checks that
                    // follow.
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.font * scale / pixels);
                    // The button's padding and icons are sized in canvas units: 20 of padding on
                    // each side, a 29-unit leading icon, a 16-unit arrow and a 10-unit gap before
                    // each icon. Its text room subtracts the paddings, both icons, and paddingF
                    // again to cover both gaps. At scale 3 that is 804 − 120 − 87 − 48 − 60 = 489
                    // px.
                    if (text == google) {
                        float paddingF = 20f * scale;
                        int padding = Math.round(paddingF);
                        int left = Math.round(29f * scale);
                        int right = Math.round(16f * scale);
                        text.setPadding(padding, 0, padding, 0);
                        Drawable start = text.getCompoundDrawables()[0];
                        Drawable end = text.getCompoundDrawables()[2];
                        start.setBounds(0, 0, left, left); end.setBounds(0, 0, right, right);
                        text.setCompoundDrawables(start, null, end, null);
                        text.setCompoundDrawablePadding(Math.round(10f * scale));
                        availableWidth = itemWidth - 2f * padding - left - right - paddingF;
                    }
                    Paint.FontMetrics metrics = text.getPaint().getFontMetrics();
                    // The status badge and asset error message each reserve two lines of height;
                    // every other text view reserves one.
                    int contentLines = text == status || text == assetError ? 2 : 1;
                    float lineHeight = (metrics.descent - metrics.ascent) * contentLines;
                    // Shrinks the font so the reserved lines fit. For example, a 34-unit status at
                    // scale 3 is 102 px, so 120 px of line height scales the size by 102/120 =
                    // 0.85.
                    if (lineHeight > itemHeight) text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            text.getTextSize() * itemHeight / lineHeight);
                    float textWidth = 0f;
                    // The widest explicit line decides the fit, so the two-line retry message is
                    // measured line by line.
                    String[] lines = text.getText().toString().split("\n");
                    for (String line : lines)
                        textWidth = Math.max(textWidth, text.getPaint().measureText(line));
                    // A single-line status message may wrap onto the badge's second line.
                    float wrapWidth = text == status && lines.length == 1 ? availableWidth * 2 : availableWidth;
                    if (textWidth > 0f) {
                        boolean linkText = text.getMovementMethod() instanceof LinkMovementMethod;
                        // The button and link text shrink their font to 96% of an exact fit when
                        // too wide. Other text keeps its size and is squeezed horizontally with
                        // setTextScaleX.
                        if (text == google || linkText) {
                            if (textWidth > availableWidth)
                                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                        text.getTextSize() * availableWidth / textWidth * .96f);
                        } else {
                            // Only the two headline rows at canvas y 175 and 200 may be stretched,
                            // up to 1.2x; for example, wrapWidth 800 against textWidth 600 gives
                            // min(1.2, 1.33) = 1.2. Other text is only compressed, never widened.
                            float gain = item.y == 175f || item.y == 200f ? 1.2f : 1f;
                            text.setTextScaleX(Math.min(gain, wrapWidth / textWidth));
                        }
                    }
                }
                item.v.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            }
        }

        /**
         * The scale is recomputed from the laid-out bounds, and origins center the canvas; in the
         * 1080x2340 example originY is (2340 − 1920) / 2 = 210.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            float width = right - left, height = bottom - top;
            float scale = Math.min(width / 360f, height / 640f);
            float originX = (width - scale * 360f) / 2f, originY = (height - scale * 640f) / 2f;
            art.layout(Math.round(originX), Math.round(originY),
                    Math.round(originX + scale * 360f), Math.round(originY + scale * 640f));
            // Footer items rise only by however much the bottom inset exceeds the space below the
            // canvas plus 68 canvas units. With originY 0 at scale 3, a 300 px inset lifts them by
            // 300 − 204 = 96 px, while with originY 210 they do not move.
            float lift = Math.max(0f, bottomInset - (originY + scale * 68f));
            for (Item item : items) {
                // Only items above canvas y 170, the logo and wordmark, move down for the top
                // inset, and only by the part that the top margin plus 24 units does not already
                // absorb. A 100 px inset with originY 0 at scale 3 moves them by 28 px.
                float inset = item.y < 170f ? Math.max(0f, topInset - (originY + scale * 24f)) : 0f;
                int x = Math.round(originX + item.x * scale);
                int y = Math.round(originY + item.y * scale + inset - (item.footer ? lift : 0f));
                item.v.layout(x, y, x + item.v.getMeasuredWidth(), y + item.v.getMeasuredHeight());
            }
        }
    }
}
