/*
 * Shows a four-page onboarding flow, made of an intro page and three service slides, drawn on a
 * fixed 360x888 design canvas that is scaled to fit the screen. Once a completion flag is stored,
 * the activity forwards straight to CustomerGoogleActivity88 instead. Every page change goes
 * through showPage, which clamps the page and reconfigures Screen's views. It then shows a cached
 * bitmap or decodes the page's asset on a single background thread, and a generation token drops
 * results that arrive after a newer request. The next button, swipes, D-pad keys, back, and the
 * Dots accessibility actions all change the page, while skip and the last page's button call
 * forward(true). The page and generation fields are shared with Dots drawing and Screen measuring.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Customer onboarding slides; afterwards hands off to CustomerGoogleActivity88. */
public final class CustomerOnboarding233 extends Activity {
    /**
     * Preference file and key; DONE set to true means onboarding was finished, and onCreate checks
     * it before building any UI.
     */
    static final String PREF = "satset_customer_onboarding_2026";
    static final String DONE = "completed233";
    /**
     * Indexed by page number 0..3 to build the asset path onboarding233/<name>.webp, so its length
     * must match the clamp to 3 used throughout.
     */
    static final String[] ARTS = {"welcome", "ride", "express", "jastip"};
    /**
     * A single worker thread decodes one image at a time in submission order; onDestroy shuts it
     * down.
     */
    final ExecutorService loader = Executors.newSingleThreadExecutor();
    /**
     * The default sizeOf counts each entry as 1, so at most two decoded pages are kept; going 0,
     * 1, 2 evicts page 0.
     */
    final LruCache<Integer, Bitmap> images = new LruCache<>(2);
    Screen screen;
    int page;
    /**
     * Bumped by every showPage call and by onDestroy; pending UI callbacks compare it with their
     * captured token.
     */
    int generation;
    /**
     * Set once forward starts, so forward and showPage both stop acting.
     */
    boolean leaving;
    boolean alive = true;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A finished flow skips the UI entirely; forward(false) leaves the stored flag untouched.
        if (getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(DONE, false)) {
            forward(false);
            return;
        }
        // Edge-to-edge setup with transparent bars and content laid out behind them; Screen's
        // insets listener compensates at the bottom.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The cutout mode field exists from API 28; short-edges mode lets the canvas extend into a
        // display cutout.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
        // A restored page is clamped to 0..3 so a bad saved value cannot index ARTS out of range.
        page = state == null ? 0 : Math.max(0, Math.min(3, state.getInt("page233", 0)));
        screen = new Screen(this);
        setContentView(screen);
        // Must follow the creation of screen, because showPage returns early while screen is null.
        showPage(page);
    }

    /**
     * The leaving guard stops a second launch, for example when skip is tapped twice before finish
     * takes effect.
     */
    void forward(boolean done) {
        if (leaving || isFinishing()) return;
        leaving = true;
        // Only the skip button and the last page's button pass true; apply writes asynchronously.
        if (done) getSharedPreferences(PREF, MODE_PRIVATE).edit().putBoolean(DONE, true).apply();
        // Copies the launching intent so its extras and data travel along, then retargets the
        // class, drops LAUNCHER and sets ACTION_MAIN.
        Intent google = new Intent(getIntent());
        google.setClassName(this, CustomerGoogleActivity88.class.getName());
        google.removeCategory(Intent.CATEGORY_LAUNCHER);
        google.setAction(Intent.ACTION_MAIN);
        startActivity(google);
        // Finishing removes this activity, so back from the next screen does not return here.
        finish();
    }

    void showPage(int nextPage) {
        // Ignored after onDestroy, once leaving, or before the screen exists.
        if (!alive || leaving || screen == null) return;
        // Clamping turns out-of-range requests into edge pages, e.g. showPage(4) shows page 3 and
        // showPage(-1) shows page 0; the page is still reconfigured and the token still bumped.
        page = Math.max(0, Math.min(3, nextPage));
        screen.configure(page);
        final int requested = page;
        // Each call takes a fresh token, so any earlier load still in flight will see a mismatch
        // and leave the screen alone.
        final int token = ++generation;
        // On a cache hit the bitmap is shown at once with spinner and error hidden, and no task is
        // queued.
        Bitmap cached = images.get(requested);
        if (cached != null) {
            screen.art.setImageBitmap(cached);
            screen.progress.setVisibility(View.GONE);
            screen.error.setVisibility(View.GONE);
            return;
        }
        // Clears the previous page's picture so it doesn't sit under the new text while loading.
        screen.art.setImageDrawable(null);
        screen.error.setVisibility(View.GONE);
        screen.progress.setVisibility(View.VISIBLE);
        loader.execute(new Runnable() { @Override public void run() {
            Bitmap decoded = null;
            // try-with-resources closes the asset stream; ARTS[requested] stays in bounds because
            // requested was clamped.
            try (InputStream stream = getAssets().open("onboarding233/" + ARTS[requested] + ".webp")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decoded = BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception | OutOfMemoryError ignored) {
                decoded = null;
            }
            final Bitmap result = decoded;
            // View updates must run on the main thread.
            runOnUiThread(new Runnable() { @Override public void run() {
                // A result posted before onDestroy can still arrive here; the alive check stops it
                // from touching views or the cache.
                if (!alive || isFinishing()) return;
                // Stale results are still cached, so if the user moves from page 1 to 2 before
                // page 1 decodes, returning to page 1 later is instant.
                if (result != null) images.put(requested, result);
                // Only the most recent request may update the screen.
                if (token != generation) return;
                screen.progress.setVisibility(View.GONE);
                if (result != null) screen.art.setImageBitmap(result);
                else {
                    // The error view is clickable, and tapping it calls showPage(page) to retry
                    // the decode.
                    screen.error.setText("Ilustrasi belum dapat dimuat.\nKetuk untuk mencoba lagi.");
                    screen.error.setVisibility(View.VISIBLE);
                }
            }});
        }});
    }

    @Override public void onBackPressed() {
        // Back steps to the previous page; on page 0 the default behaviour runs without setting
        // DONE.
        if (page > 0) showPage(page - 1);
        else super.onBackPressed();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both arrow keys are consumed even at the first or last page; right on page 3 does not
        // forward.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (page < 3) showPage(page + 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (page > 0) showPage(page - 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Read back in onCreate so recreation, such as rotation, restores the same page.
        state.putInt("page233", page);
        super.onSaveInstanceState(state);
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // At TRIM_MEMORY_RUNNING_LOW or higher the cache is dropped; the shown image stays because
        // art still holds it.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) images.evictAll();
    }

    @Override protected void onDestroy() {
        // alive and generation change first so callbacks already queued on the main thread bail
        // out; shutdownNow then stops queued decodes.
        alive = false;
        generation++;
        loader.shutdownNow();
        images.evictAll();
        if (screen != null) screen.art.setImageDrawable(null);
        super.onDestroy();
    }

    /**
     * One child's box on the 360x888 design canvas, plus its font size in the same units and
     * whether it is lifted above the bottom inset.
     */
    static final class Item {
        final View view;
        final float x;
        final float y;
        final float w;
        final float h;
        final float font;
        final boolean footer;
        Item(View view, float x, float y, float w, float h, float font, boolean footer) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.font = font;
            this.footer = footer;
        }
    }

    /**
     * Page indicator drawn in 124-unit design width; it is focusable but ignores touch, and it
     * exposes scroll actions for accessibility.
     */
    final class Dots extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Dots(Activity context) {
            super(context);
            setFocusable(true);
            setClickable(false);
        }
        @Override public boolean performClick() {
            super.performClick();
            return true;
        }
        @Override protected void onDraw(Canvas canvas) {
            // 124 matches the width Dots is given on the design canvas, so one unit equals one
            // design unit.
            float scale = getWidth() / 124f;
            float y = getHeight() / 2f;
            // Page 0 gives active 0 of 4 dots, page 1 active 0 of 4, page 2 active 1 of 3, and
            // page 3 active 3 of 4.
            int active = page == 1 ? 0 : page == 2 ? 1 : page;
            int count = page == 2 ? 3 : 4;
            for (int i = 0; i < count; i++) {
                // Centres fall at 24, 49, 74 and 99 units for four dots, or 29, 62 and 95 for
                // three.
                float x = (count == 3 ? 29 + i * 33f : 24 + i * 25f) * scale;
                paint.setStyle(Paint.Style.FILL);
                if (i == active) {
                    // Pages 0 and 2 draw the active dot as a gold gradient pill 24 by 10 units;
                    // pages 1 and 3 draw a white circle of radius 5.
                    if (page == 0 || page == 2) {
                        float r = 5f * scale;
                        paint.setShader(new LinearGradient(0, y - r, 0, y + r,
                                0xFFFFF6B9, 0xFFDCA745, Shader.TileMode.CLAMP));
                        canvas.drawRoundRect(x - 12f * scale, y - r, x + 12f * scale, y + r,
                                r, r, paint);
                        paint.setShader(null);
                    } else {
                        paint.setColor(0xFFFFFFFF);
                        canvas.drawCircle(x, y, 5f * scale, paint);
                    }
                } else {
                    // Inactive dots are filled and then stroked; the style is reset to FILL at the
                    // top of each pass because it is switched to STROKE here.
                    paint.setColor(0xFF33465F);
                    canvas.drawCircle(x, y, 5f * scale, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(scale);
                    paint.setColor(0xFF4B5F79);
                    canvas.drawCircle(x, y, 5f * scale, paint);
                }
            }
        }
        /**
         * Returning false lets touches fall through to Screen, which handles swipes.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { return false; }
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setScrollable(true);
            info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
            info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        }
        @Override public boolean performAccessibilityAction(int action, Bundle args) {
            // Goes through showPage, which clamps, so scrolling forward on page 3 re-shows page 3
            // rather than leaving.
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
                showPage(page + 1);
            else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
                showPage(page - 1);
            else return super.performAccessibilityAction(action, args);
            return true;
        }
    }

    /**
     * Frame that sizes and positions its children itself from design coordinates; art is measured
     * and placed on its own because it is not in items.
     */
    final class Screen extends FrameLayout {
        final ImageView art;
        final ImageView mark;
        final ImageView word;
        final TextView first;
        final TextView second;
        final TextView title;
        final TextView subtitle;
        final TextView counter;
        final ProgressBar progress;
        final TextView error;
        final Dots dots;
        final TextView skip;
        final Button next;
        final ArrayList<Item> items = new ArrayList<>();
        final ImageView[] icons = new ImageView[3];
        final TextView[] benefits = new TextView[3];
        /**
         * Set on ACTION_DOWN by both onInterceptTouchEvent and onTouchEvent, and used to measure
         * swipe distance.
         */
        float downX;
        float downY;
        /**
         * Latest bottom system inset in pixels, used in onLayout to lift footer items.
         */
        int bottomInset;
        boolean swiping;

        /**
         * Resolves a drawable by name at run time through getIdentifier.
         */
        Drawable drawable(String name) {
            return getResources().getDrawable(
                    getResources().getIdentifier(name, "drawable", getPackageName()),
                    getTheme());
        }

        Screen(Activity context) {
            super(context);
            setBackgroundColor(0xFF04172F);
            art = new ImageView(context);
            art.setScaleType(ImageView.ScaleType.FIT_XY);
            art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(art);

            // A vector given a description stays accessible; one given null is hidden from
            // accessibility.
            mark = vector("splash_brand231", "Logo SatSet", 113, 44, 150, 127);
            word = vector("splash_wordmark231", "SATSET GO", 76, 164, 208, 60);
            first = text("Semua Lebih Dekat", 55, 240, 250, 33, 25, 0xFFFFFFFF, Typeface.BOLD_ITALIC, false);
            second = text("Bersama SatSet", 59, 270, 242, 35, 27, 0xFFFFDF7E, Typeface.BOLD_ITALIC, false);

            // Title, subtitle and counter start empty; configure fills them for pages 1 to 3.
            title = text("", 16, 98, 328, 50, 40, 0xFFFFFFFF, Typeface.BOLD_ITALIC, false);
            title.setTypeface(Typeface.create("sans-serif-black", Typeface.ITALIC));
            subtitle = text("", 30, 148, 300, 54, 20, 0xFFF9F9FC, Typeface.NORMAL, false);
            subtitle.setSingleLine(false);
            subtitle.setMaxLines(2);
            subtitle.setLineSpacing(0, 1.03f);
            counter = text("", 282, 49, 64, 33, 18, 0xFFFFFFFF, Typeface.BOLD, false);
            GradientDrawable counterBg = new GradientDrawable();
            counterBg.setColor(0xB31A3558);
            counterBg.setCornerRadius(1000);
            counterBg.setStroke(1, 0xFF7B879C);
            counter.setBackground(counterBg);
            // Icons sit at x 45, 157 and 269, and labels at x 5, 122 and 239, each 116 wide;
            // configure swaps their drawables and texts per page.
            for (int i = 0; i < 3; i++) {
                icons[i] = vector("splash_speed231", null, 45 + i * 112, 222, 46, 46);
                benefits[i] = text("", 5 + i * 117, 272, 116, 26, 14, 0xFFFFFFFF, Typeface.NORMAL, false);
            }

            progress = new ProgressBar(context);
            progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFF7D67A));
            // Centred on the canvas: 164 + 32/2 = 180, half of 360.
            add(progress, 164, 465, 32, 32, 0, false);
            error = text("", 35, 420, 290, 100, 16, 0xFFF5E3A8, Typeface.NORMAL, false);
            error.setSingleLine(false);
            error.setOnClickListener(new OnClickListener() { @Override public void onClick(View ignored) {
                showPage(page);
            }});
            error.setVisibility(View.GONE);

            dots = new Dots(context);
            // Spans 118 to 242, again centred on 180.
            add(dots, 118, 763, 124, 48, 0, true);
            skip = text("Lewati", 13, 810, 85, 58, 18, 0xFFFFFFFF, Typeface.NORMAL, true);
            skip.setClickable(true);
            skip.setFocusable(true);
            skip.setOnClickListener(new OnClickListener() { @Override public void onClick(View ignored) {
                forward(true);
            }});
            next = new Button(context);
            next.setAllCaps(false);
            next.setMinWidth(0);
            next.setMinimumWidth(0);
            next.setMinHeight(0);
            next.setMinimumHeight(0);
            next.setIncludeFontPadding(false);
            next.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            next.setTextColor(0xFF111C30);
            next.setGravity(Gravity.CENTER);
            // Removing the state list animator drops the button's default press animation on
            // elevation.
            next.setStateListAnimator(null);
            GradientDrawable nextBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0xFFFFF3B4, 0xFFF6D273, 0xFFD59638});
            nextBg.setCornerRadius(1000);
            nextBg.setStroke(1, 0xFFF7DE91);
            next.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22000000), nextBg, null));
            next.setElevation(getResources().getDisplayMetrics().density * 1.5f);
            // The arrow's bounds are reset to a scaled size in onMeasure.
            next.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable("onb_arrow233"), null);
            add(next, 132, 809, 208, 59, 19, true);
            next.setOnClickListener(new OnClickListener() { @Override public void onClick(View ignored) {
                // On the last page the button finishes onboarding instead of paging.
                if (page < 3) showPage(page + 1);
                else forward(true);
            }});

            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() { @Override
            public WindowInsets onApplyWindowInsets(View ignored, WindowInsets insets) {
                // Only the bottom inset is kept; requestLayout reruns onLayout so footer items
                // move.
                bottomInset = insets.getSystemWindowInsetBottom();
                requestLayout();
                return insets;
            }});
        }

        /**
         * The 1x1 layout params are placeholders; onMeasure gives every item an exact scaled size.
         */
        void add(View view, float x, float y, float w, float h, float font, boolean footer) {
            items.add(new Item(view, x, y, w, h, font, footer));
            addView(view, new LayoutParams(1, 1));
        }

        ImageView vector(String name, String description, float x, float y, float w, float h) {
            ImageView view = new ImageView(CustomerOnboarding233.this);
            view.setImageDrawable(drawable(name));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (description != null) {
                view.setContentDescription(description);
            } else view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            add(view, x, y, w, h, 0, false);
            return view;
        }

        TextView text(String value, float x, float y, float w, float h, float font,
                int color, int style, boolean footer) {
            TextView view = new TextView(CustomerOnboarding233.this);
            view.setText(value);
            view.setTextColor(color);
            view.setTypeface(Typeface.create("sans-serif", style));
            view.setGravity(Gravity.CENTER);
            view.setIncludeFontPadding(false);
            view.setSingleLine(true);
            add(view, x, y, w, h, font, footer);
            return view;
        }

        /**
         * Page 0 shows the brand intro; pages 1 to 3 index the arrays below with slide = page - 1.
         */
        void configure(int whichPage) {
            boolean intro = whichPage == 0;
            mark.setVisibility(intro ? View.VISIBLE : View.GONE);
            word.setVisibility(intro ? View.VISIBLE : View.GONE);
            first.setVisibility(intro ? View.VISIBLE : View.GONE);
            second.setVisibility(intro ? View.VISIBLE : View.GONE);
            title.setVisibility(intro ? View.GONE : View.VISIBLE);
            subtitle.setVisibility(intro ? View.GONE : View.VISIBLE);
            counter.setVisibility(intro ? View.GONE : View.VISIBLE);
            String[][] labels = {{"Lebih Cepat", "Lebih Aman", "Harga Terjangkau"},
                    {"Lebih Cepat", "Lebih Aman", "Sampai Tujuan"},
                    {"Belanja Apa Saja", "Aman & Terpercaya", "Praktis"}};
            String[][] iconNames = {{"splash_speed231", "splash_safe231", "splash_easy231"},
                    {"splash_speed231", "splash_safe231", "onb_box233"},
                    {"onb_bag233", "splash_safe231", "splash_easy231"}};
            if (!intro) {
                String[] words = {"Ride", "Express", "Jastip"};
                int slide = whichPage - 1;
                String heading = "SatSet " + words[slide];
                SpannableString colored = new SpannableString(heading);
                // Offset 7 is the length of "SatSet ", so in "SatSet Ride" only "Ride", chars 7 to
                // 11, is coloured.
                colored.setSpan(new ForegroundColorSpan(0xFFFFDF82), 7, heading.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(colored);
                subtitle.setText(new String[] {"Transportasi penumpang\ndengan sepeda motor",
                        "Pengiriman barang\ndengan sepeda motor",
                        "Jasa titip belanja\ndari toko dan makanan"}[slide]);
                // Counts only service slides, e.g. page 2 shows "2/3".
                counter.setText(whichPage + "/3");
                for (int i = 0; i < 3; i++) {
                    icons[i].setImageDrawable(drawable(iconNames[slide][i]));
                    benefits[i].setText(labels[slide][i]);
                }
            }
            for (int i = 0; i < 3; i++) {
                icons[i].setVisibility(intro ? View.GONE : View.VISIBLE);
                benefits[i].setVisibility(intro ? View.GONE : View.VISIBLE);
            }
            next.setText(whichPage == 3 ? "Mulai Sekarang" : "Selanjutnya");
            dots.invalidate();
            // The description is 1-based out of 4, e.g. page 0 reads "Halaman 1 dari 4".
            dots.setContentDescription("Halaman " + (whichPage + 1) + " dari 4");
            // Needed because onMeasure fits text sizes and scaling to the new strings.
            requestLayout();
        }

        // Children are placed on a 360x888 design canvas scaled to fit the view.
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int widthSize = MeasureSpec.getSize(widthSpec);
            int heightSize = MeasureSpec.getSize(heightSpec);
            // Takes the spec sizes whatever their mode, so the view always fills what it is
            // offered.
            setMeasuredDimension(widthSize, heightSize);
            // Uniform fit, e.g. 1080x2400 px gives min(3.0, 2.703) = 2.703, so the canvas is
            // 973x2400 px with side bars.
            float scale = Math.min(widthSize / 360f, heightSize / 888f);
            float density = getResources().getDisplayMetrics().density;
            art.measure(MeasureSpec.makeMeasureSpec(Math.round(360f * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(888f * scale), MeasureSpec.EXACTLY));
            for (Item item : items) {
                int w = Math.max(1, Math.round(item.w * scale));
                int h = Math.max(1, Math.round(item.h * scale));
                if (item.view instanceof TextView) {
                    TextView tv = (TextView) item.view;
                    tv.setTextScaleX(1f);
                    // Design font size times scale gives pixels, divided by density to get sp; at
                    // default font scale that yields font*scale pixels.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.font * scale / density);
                    float usable = w;
                    // Benefit labels keep 10 design units of margin inside their 116-unit boxes.
                    for (TextView benefit : benefits) if (tv == benefit) usable -= 10f * scale;
                    // For the button, the usable width loses both paddings, the arrow and the
                    // 8-unit gap.
                    if (tv instanceof Button) {
                        int pad = Math.round(16f * scale);
                        int arrow = Math.round(18f * scale);
                        tv.setPadding(pad, 0, pad, 0);
                        Drawable drawable = tv.getCompoundDrawables()[2];
                        if (drawable != null) {
                            drawable.setBounds(0, 0, arrow, arrow);
                            tv.setCompoundDrawables(null, null, drawable, null);
                        }
                        tv.setCompoundDrawablePadding(Math.round(8f * scale));
                        usable -= pad * 2f + arrow + 8f * scale;
                    }
                    Paint.FontMetrics metrics = tv.getPaint().getFontMetrics();
                    int lines = tv == subtitle ? 2 : 1;
                    float contentH = (metrics.descent - metrics.ascent) * lines;
                    // Size 0 is COMPLEX_UNIT_PX; text too tall for its box shrinks in proportion,
                    // e.g. 60 px of lines in a 50 px box scales the size by 50/60.
                    if (contentH > h) tv.setTextSize(0, tv.getTextSize() * h / contentH);
                    float measured = 0f;
                    // The widest line decides the horizontal squeeze for two-line text.
                    for (String line : tv.getText().toString().split("\n"))
                        measured = Math.max(measured, tv.getPaint().measureText(line));
                    float maxScale = 1f;
                    // Title and button may stretch slightly, with the title's limit depending on
                    // the page; all other text can only compress.
                    if (tv == title) maxScale = page == 1 ? 1.18f : page == 2 ? 1.1f : 1.114f;
                    else if (tv == next) maxScale = 1.1f;
                    // Empty text is skipped; otherwise e.g. 300 px measured in 270 px usable gives
                    // textScaleX 0.9.
                    if (measured > 0) tv.setTextScaleX(Math.min(maxScale, usable / measured));
                }
                // Exact specs force each child to its scaled design box.
                item.view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            float screenW = right - left;
            float screenH = bottom - top;
            float scale = Math.min(screenW / 360f, screenH / 888f);
            // Centres the scaled canvas, splitting any leftover space evenly on both sides.
            float offsetX = (screenW - scale * 360f) / 2f;
            float offsetY = (screenH - scale * 888f) / 2f;
            art.layout(Math.round(offsetX), Math.round(offsetY),
                    Math.round(offsetX + scale * 360f), Math.round(offsetY + scale * 888f));
            // Footer items are lifted when the bottom inset exceeds the letterbox gap plus a margin.
            float extra = Math.max(0f, bottomInset - (scale * 16f + offsetY));
            for (Item item : items) {
                int x = Math.round(offsetX + item.x * scale);
                int y = Math.round(offsetY + item.y * scale - (item.footer ? extra : 0f));
                item.view.layout(x, y, x + item.view.getMeasuredWidth(), y + item.view.getMeasuredHeight());
            }
        }

        /**
         * Takes over a gesture from children such as the button once horizontal travel passes 24
         * dp and beats vertical travel by 1.5 times; later events then reach onTouchEvent with
         * swiping already true.
         */
        @Override public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                swiping = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > 24f * getResources().getDisplayMetrics().density
                        && Math.abs(dx) > Math.abs(dy) * 1.5f) return swiping = true;
            }
            return false;
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Claiming ACTION_DOWN makes the rest of the gesture come here when no child took it.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > 24f * getResources().getDisplayMetrics().density
                        && Math.abs(dx) > Math.abs(dy) * 1.5f) swiping = true;
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (swiping) {
                    float dx = event.getX() - downX;
                    // A left swipe (dx < 0) goes to the next page and a right swipe to the
                    // previous one; showPage clamps, so swiping past page 3 stays there without
                    // forwarding.
                    showPage(page + (dx < 0 ? 1 : -1));
                    swiping = false;
                } else performClick();
            }
            return true;
        }
    }
}
