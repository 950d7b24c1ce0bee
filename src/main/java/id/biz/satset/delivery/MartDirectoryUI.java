/*
 * Builds a canvas-drawn mart store directory that replaces an activity's content view. The static
 * entry point first lets MartUI handle the id, and otherwise creates a Screen that loads merchants
 * through MerchantCatalogRead, filters them with MartDirectoryData and paints every row onto one
 * Scene view. Interaction comes from invisible, accessibility-labelled hit views laid over the
 * drawing at the same 864-unit design coordinates, so the numbers in the constructor, render and
 * Scene.onDraw must stay in step. Static state holds the latest screen weakly, a two-thread image
 * pool and a bitmap cache bounded by bytes and keyed by logo source.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MartDirectoryUI {
  /**
   * Packed ARGB colours shared by the canvas text, status dots, chips and dialog button tints.
   */
  static final int RED = 0xff_e90026, INK = 0xff_101623, MUTED = 0xff_7a838d, GREEN = 0xff_1aa378;
  /**
   * Most recently started screen, held weakly so this static field does not keep a finished
   * activity and its views alive; back() consults it.
   */
  private static WeakReference<Screen> current = new WeakReference<>(null);
  /**
   * Two worker threads decode logos off the main thread, and their results are always posted back
   * through the screen's main Handler before CACHE is touched.
   */
  private static final ExecutorService IMAGES = Executors.newFixedThreadPool(2);
  /**
   * The cache is bounded by total bitmap bytes, not entry count: sizeOf charges each bitmap's byte
   * count against 8 MiB. A 512x512 bitmap at four bytes per pixel costs 1 MiB, so about eight fit
   * before the least recently used entries are evicted.
   */
  static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
  };

  /**
   * Consumes a back press only when the tracked screen belongs to this same activity, is still
   * active and its root is attached. Otherwise it returns false so the caller falls back to
   * default handling, and a leftover screen from another activity cannot take the press.
   */
  public static boolean back(Activity activity) {
    Screen screen = current.get();
    if (screen != null && screen.activity == activity && screen.active() && screen.root.isAttachedToWindow()) {
      screen.goHome();
      return true;
    }
    return false;
  }

  /**
   * If MartUI declines, only the id mart in any letter case builds a new screen, and a null or
   * other id returns false.
   */
  public static boolean show(Activity activity, String id) {
    if (MartUI.show(activity, id)) return true;
    if (id != null && id.equalsIgnoreCase("mart")) {
      new Screen(activity).start();
      return true;
    }
    return false;
  }

  /**
   * One directory screen bound to a single activity. Its fields are read and written on the main
   * thread, and catalog and image callbacks are posted back through main. The constructor only
   * builds views; start() must be called to install them and begin loading.
   */
  static final class Screen {
    final Activity activity;
    final float scale;
    final LinearLayout root;
    final FrameLayout body;
    final Scene scene;
    final EditText search;
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Per-store and retry hit views added by render, which removes and rebuilds them every time,
     * while the chip and filter hits from the constructor persist.
     */
    final ArrayList<View> hits = new ArrayList<>();
    Bitmap basket;
    Bitmap placeholder;
    /**
     * all is the full parsed catalog and shown is the filtered, sorted subset that both render and
     * Scene.onDraw index by row position.
     */
    List<MartDirectoryData.Store> all = new ArrayList<>(), shown = new ArrayList<>();
    /**
     * Raw catalog root from the last load, kept so a later location fix can re-parse the stores
     * with coordinates.
     */
    String raw = "{}";
    /**
     * Text drawn when no stores are shown; a non-empty message while no load is running also
     * enables the tap-to-retry area.
     */
    String message = "Memuat toko…";
    boolean loading;
    boolean openOnly;
    boolean promoOnly;
    /**
     * chip is the selected chip index from 0 to 3 in the labels order; sort is the filter dialog's
     * spinner position from 0 to 3.
     */
    int chip, sort;
    /**
     * Incremented for every load so that a callback from a superseded request can be recognised
     * and dropped.
     */
    int generation;
    /**
     * Cleared when the root detaches or goHome runs; active() checks it so late callbacks stop
     * touching the views.
     */
    boolean live = true;
    /**
     * Both stay null until a fix arrives; the permission polling in getLocation stops starting
     * requests once lat is set.
     */
    Double lat, lng;
    LocationManager locationManager;
    LocationListener listener;
    /**
     * Logo sources currently being decoded, so repeated renders do not queue duplicate downloads
     * of the same source.
     */
    final Set<String> pending = new HashSet<>();

    Screen(Activity activity) {
      this.activity = activity;
      // Layout coordinates are designed on an 864-unit-wide canvas and scaled to the screen width.
      scale = activity.getResources().getDisplayMetrics().widthPixels / 864f;
      // root stacks a fixed 126-unit header above a scroll view whose body holds the Scene and the
      // overlaid views. The Scene must stay body's first child, because render resizes
      // body.getChildAt(0).
      root = new LinearLayout(activity);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setBackgroundColor(RED);
      root.setFocusableInTouchMode(true);
      activity.getWindow().setStatusBarColor(0xffd00024);
      activity.getWindow().setNavigationBarColor(0xfff5f7f9);
      // On API 26 and above a light navigation bar is requested so its icons contrast with the
      // light background; older versions get no flags.
      activity.getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
      // Either asset is null if it cannot be opened; onDraw then skips the basket, and the
      // thumbnail uses the placeholder only when it exists.
      basket = asset("mart_basket.png");
      placeholder = asset("mart_placeholder.png");
      FrameLayout header = new FrameLayout(activity);
      header.addView(new Header(activity), new FrameLayout.LayoutParams(-1, px(126)));
      root.addView(header, new LinearLayout.LayoutParams(-1, px(126)));
      // Hit rectangles use the same design units as the drawing and are converted to pixels by pos
      // and px.
      hit(header, 28, 18, 78, 94, "Kembali ke beranda", () -> goHome());
      ScrollView scroll = new ScrollView(activity);
      scroll.setFillViewport(true);
      scroll.setClipToPadding(false);
      scroll.setVerticalScrollBarEnabled(false);
      // Height 0 with weight 1 makes the scroll view fill all the space left below the header.
      root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
      body = new FrameLayout(activity);
      body.setBackgroundColor(0xfff5f7f9);
      scene = new Scene(activity);
      // The initial 1358 units match the minimum content height that render enforces.
      body.addView(scene, new FrameLayout.LayoutParams(-1, px(1358)));
      scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));

      search = new EditText(activity);
      search.setSingleLine(true);
      search.setHint("Cari toko atau produk");
      search.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32 * scale);
      search.setTextColor(INK);
      search.setHintTextColor(MUTED);
      search.setPadding(0, 0, 0, 0);
      search.setBackgroundColor(Color.TRANSPARENT);
      search.setInputType(InputType.TYPE_CLASS_TEXT);
      search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      search.setGravity(Gravity.CENTER_VERTICAL);
      search.setContentDescription("Cari toko atau produk");
      // The real EditText sits over the drawn search box, between the search glyph and the divider
      // at 744. Its background is transparent so the canvas box shows through.
      body.addView(search, pos(140, 194, 585, 98));
      search.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        public void onTextChanged(CharSequence s, int a, int b, int c) {}
        // Every edit re-filters and rebuilds the list at once; there is no debounce.
        public void afterTextChanged(Editable s) { render(); }
      });
      search.setOnEditorActionListener((view, action, event) -> {
        if (action == EditorInfo.IME_ACTION_SEARCH) hideKeyboard();
        // Returning false leaves the IME's default handling in place after the keyboard is hidden.
        return false;
      });

      hit(body, 744, 194, 87, 98, "Filter toko", this::filters);
      // These chip positions and widths must match the arrays in Scene.onDraw, which draws the
      // chips that these hits cover.
      float[] x = { 31, 242, 462, 656 }, w = { 192, 202, 174, 177 };
      String[] labels = { "Semua", "Terdekat", "Buka", "Promo" };
      for (int i = 0; i < 4; i++) {
        int index = i;
        // The index copy gives the lambda an effectively final value. Tags chip0 to chip3 let
        // render find these persistent views and mark the selected one.
        hit(body, x[i], 317, w[i], 74, labels[i], () -> { chip = index; render(); }).setTag("chip" + i);
      }
      root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        public void onViewAttachedToWindow(View view) {}
        // Detaching, for example when another screen replaces the content view, marks this screen
        // dead and unregisters any location listener.
        public void onViewDetachedFromWindow(View view) { live = false; stopLocation(); }
      });
    }

    /**
     * The view is installed and registered as current before anything else, so back() can find it.
     * lastLocation runs before load so that a cached fix can set lat and lng early.
     */
    void start() {
      activity.setContentView(root);
      current = new WeakReference<>(this);
      // Focusing the root rather than the search field keeps the soft keyboard closed at start.
      root.requestFocus();
      lastLocation();
      load();
    }

    /**
     * Marks the screen dead first so pending callbacks stop rendering, then calls a static
     * show(Activity) on the home class by reflection. Any failure, including a missing class or
     * method, falls back to the activity's default back behaviour.
     */
    void goHome() {
      live = false;
      stopLocation();
      try {
        Class<?> home = Class.forName("id.biz.satset.delivery.ReliableCustomerHome");
        Method method = home.getMethod("show", Activity.class);
        method.invoke(null, activity);
      } catch (Exception ex) { activity.onBackPressed(); }
    }

    /**
     * Returns null when the asset cannot be opened, and the stream is closed even if decoding
     * throws.
     */
    Bitmap asset(String name) {
      try {
        InputStream input = activity.getAssets().open(name);
        try { return BitmapFactory.decodeStream(input); } finally { input.close(); }
      } catch (IOException ex) { return null; }
    }

    /**
     * Width and height become pixel sizes, and x and y become left and top margins. On a
     * 1080-pixel-wide screen the scale is 1.25, so pos(140, 194, 585, 98) gives 731 by 123 pixels
     * at 175, 243, since Math.round takes 122.5 and 242.5 upward.
     */
    FrameLayout.LayoutParams pos(float x, float y, float w, float h) {
      FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(px(w), px(h));
      p.leftMargin = px(x); p.topMargin = px(y); return p;
    }

    int px(float v) { return Math.round(v * scale); }

    /**
     * Creates an invisible overlay that is focusable, clickable and described for accessibility,
     * and runs action on click. Scene draws the matching artwork separately.
     */
    View hit(FrameLayout parent, float x, float y, float w, float h, String description, Runnable action) {
      View view = new View(activity);
      view.setContentDescription(description);
      view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      view.setFocusable(true);
      view.setClickable(true);
      view.setOnClickListener(value -> action.run());
      parent.addView(view, pos(x, y, w, h));
      return view;
    }

    /**
     * All header drawing is handed to MartReferenceHeader.draw, which receives this view and its
     * canvas.
     */
    class Header extends View {
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      Header(Context context) { super(context); }
      @Override
      protected void onDraw(Canvas canvas) { MartReferenceHeader.draw(this, canvas); }
    }

    /**
     * Every render and every async callback checks this first, so nothing touches the views after
     * the screen is left or its activity finishes.
     */
    boolean active() { return live && !activity.isFinishing() && !activity.isDestroyed(); }

    /**
     * Calls made while a load is in flight are ignored. The result is posted to the main thread
     * and is discarded if the screen is no longer active or the captured token no longer equals
     * generation.
     */
    void load() {
      if (loading) return;
      loading = true; message = "Memuat toko…"; render();
      int token = ++generation;
      Double fromLat = lat, fromLng = lng;
      MerchantCatalogRead.directory(activity, "/merchants", lat, lng, result -> main.post(() -> {
        if (!active() || token != generation) return;
        loading = false;
        all = result.stores; raw = result.rawRoot; message = result.message;
        // A fix that arrived while loading is applied to the loaded root.
        if (lat != null && (!lat.equals(fromLat) || !lng.equals(fromLng))) try { all = MartDirectoryData.parse(raw, lat, lng, System.currentTimeMillis()); } catch (Exception ignored) {}
        render();
      }));
    }

    /**
     * Re-filters, rebuilds the overlay, resizes the canvas and invalidates Scene so onDraw paints
     * the same shown list. Rows start at 418 units and are 238 apart, so content is 418 + 238n
     * units tall but never under 1358. For example, five stores give 1608 units, and three stores
     * stay at 1358 because 1132 is smaller.
     */
    void render() {
      if (!active()) return;
      Features150.index(this);
      String query = search.getText().toString();
      shown = MartDirectoryData.filter(all, query, chip, openOnly, promoOnly, sort);
      // Old row hits are removed first, so their click lambdas, which capture specific stores,
      // never outlive a re-filter.
      for (View view : hits) body.removeView(view);
      hits.clear();
      int contentHeight = Math.max(1358, 418 + shown.size() * 238);
      body.getChildAt(0).setLayoutParams(new FrameLayout.LayoutParams(-1, px(contentHeight)));
      body.setMinimumHeight(px(contentHeight));
      for (int i = 0; i < shown.size(); i++) {
        MartDirectoryData.Store store = shown.get(i);
        int top = 418 + i * 238;
        // The description joins name, status and address so that screen readers announce what the
        // canvas shows for that row.
        String label = store.name + ", " + Features150.status(store) + ", " + store.address;
        View hit = hit(body, 30, top, 804, 220, label, () -> open(store));
        hits.add(hit);
        // Requests the logo in the background; the row draws the placeholder until the cache holds
        // it.
        photo(store.logo);
      }
      // While a message is set and no load runs, a retry hit over the message area reruns load; it
      // joins hits so the next render removes it.
      if (!message.isEmpty() && !loading) hits.add(hit(body, 90, 475, 680, 175, "Muat ulang daftar toko", this::load));
      for (int i = 0; i < 4; i++) {
        View found = body.findViewWithTag("chip" + i);
        // Selected state mirrors chip for accessibility, while the visual highlight comes from
        // onDraw.
        if (found != null) found.setSelected(chip == i);
      }
      scene.invalidate();
    }

    /**
     * Paints the whole directory in design units from shown, chip, message and the cache. The
     * software layer lets setShadowLayer shadow the rounded boxes, which hardware acceleration
     * does not do for shapes on older Android versions.
     */
    class Scene extends View {
      final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      Scene(Context c) { super(c); setLayerType(LAYER_TYPE_SOFTWARE, null); }
      /**
       * Draws one line at baseline y and truncates it with an ellipsis when it is wider than
       * maxWidth. The loop keeps at least one character, so a very narrow width still gives one
       * character plus the ellipsis.
       */
      void text(Canvas c, String s, float x, float y, float size, int color, boolean bold, float maxWidth) {
        paint.setShader(null); paint.setColor(color); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); paint.setTextSize(size);
        String value = s;
        // Trim characters until the text plus an ellipsis fits the available width.
        if (paint.measureText(value) > maxWidth) {
          while (value.length() > 1 && paint.measureText(value + "…") > maxWidth) value = value.substring(0, value.length() - 1);
          value += "…";
        }
        c.drawText(value, x, y, paint);
      }
      /**
       * The optional faint drop shadow is cleared after drawing, so later draws with the shared
       * paint stay unshadowed.
       */
      void box(Canvas c, float l, float t, float ww, float hh, float r, int fill, boolean shadow) {
        paint.setColor(fill); paint.setStyle(Paint.Style.FILL); if (shadow) paint.setShadowLayer(18, 0, 6, 0x06000000);
        c.drawRoundRect(new RectF(l, t, l + ww, t + hh), r, r, paint); paint.clearShadowLayer();
      }
      @Override
      protected void onDraw(Canvas c) {
        // Scaling once here lets everything below use design units; the matching restore is at the
        // end of onDraw.
        c.save(); c.scale(scale, scale);
        paint.setColor(RED); c.drawRect(0, 0, 864, 29, paint);
        paint.setShader(new LinearGradient(0, 0, 0, 410, 0xfffbfcfd, 0xfff5f7f9, Shader.TileMode.CLAMP));
        // The height is converted back to design units plus 30, so the rounded bottom corners fall
        // below the view and only the top corners show.
        c.drawRoundRect(new RectF(0, 0, 864, getHeight() / scale + 30), 29, 29, paint); paint.setShader(null);
        text(c, "Toko untuk kebutuhan harian", 41, 79, 42, INK, true, 604);
        text(c, "Belanja kebutuhan sehari-hari dari toko terdekat,", 41, 119, 27, MUTED, false, 620);
        text(c, "lebih mudah bersama SatSet.", 41, 153, 27, MUTED, false, 610);
        if (basket != null) c.drawBitmap(basket, null, new RectF(646, 16, 847, 194), paint);

        box(c, 34, 194, 796, 98, 28, Color.WHITE, true);
        glyph(c, paint, "search", 66, 222, 42, MUTED);
        // This divider at 744 marks where the search EditText ends and the filter hit begins.
        paint.setColor(0xfff8f8f8); paint.setStrokeWidth(1); c.drawLine(744, 213, 744, 273, paint);
        glyph(c, paint, "filter", 769, 226, 36, RED);

        float[] x = { 31, 242, 462, 656 }, w = { 192, 202, 174, 177 };
        String[] labels = { "Semua", "Terdekat", "Buka", "Promo" };
        String[] linear = { "grid", "pin", "store", "tag" };
        for (int i = 0; i < 4; i++) {
          // The selected chip is filled red with a white icon and a bold white label; the others
          // get a light fill with a white outline.
          box(c, x[i], 317, w[i], 74, 38, chip == i ? RED : 0xfff5f7f9, false);
          if (chip != i) { paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); c.drawRoundRect(new RectF(x[i], 317, x[i] + w[i], 391), 38, 38, paint); paint.setStyle(Paint.Style.FILL); }
          glyph(c, paint, linear[i], x[i] + 32, 338, 34, chip == i ? Color.WHITE : RED);
          text(c, labels[i], x[i] + 82, 364, 25, chip == i ? Color.WHITE : INK, chip == i, 110);
        }

        // Empty state: the message, or a default line when it is empty, wraps within 760 units.
        // The retry prompt sits below the wrapped text under the same condition that render uses
        // for its retry hit.
        if (shown.isEmpty()) {
          String value = message.isEmpty() ? "Tidak ada toko yang sesuai." : message;
          TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); tp.setColor(MUTED); tp.setTextSize(27);
          StaticLayout layout = new StaticLayout(value, tp, 760, Layout.Alignment.ALIGN_NORMAL, 1.15f, 0, false);
          c.save(); c.translate(52, 452); layout.draw(c); c.restore();
          if (!message.isEmpty() && !loading) text(c, "Ketuk untuk mencoba lagi", 52, 478 + layout.getHeight() + 24, 24, RED, true, 760);
        }

        // Each row uses the same 418 + 238i top as its hit view in render, so taps land on the
        // card drawn here.
        for (int i = 0; i < shown.size(); i++) {
          MartDirectoryData.Store store = shown.get(i);
          float top = 418 + i * 238;
          box(c, 30, top, 804, 220, 28, Color.WHITE, true);
          RectF logo = new RectF(54, top + 24, 230, top + 198);
          box(c, 54, top + 24, 176, 174, 20, 0xfffbf8f8, false);
          // Logos are looked up by source string; a missing or still-loading logo falls back to
          // the placeholder, and with neither the thumbnail stays an empty tinted box.
          Bitmap image = CACHE.get(store.logo);
          if (image == null) image = placeholder;
          if (image != null) {
            // Center-crop the logo into the rounded thumbnail.
            c.save(); Path path = new Path(); path.addRoundRect(logo, 20, 20, Path.Direction.CW); c.clipPath(path);
            // s is the larger fit ratio, so the image covers the 176 by 174 box. A 352 by 200
            // image gets max(0.5, 0.87) = 0.87, which makes it about 306 by 174, centred on x 142
            // and clipped to the rounded rectangle.
            float s = Math.max(176f / image.getWidth(), 174f / image.getHeight());
            float iw = image.getWidth() * s, ih = image.getHeight() * s;
            c.drawBitmap(image, null, new RectF(142 - iw / 2, top + 111 - ih / 2, 142 + iw / 2, top + 111 + ih / 2), paint);
            c.restore();
          }
          text(c, store.name, 258, top + 57, 34, INK, true, 476);
          // open is tri-state: 1 is green, 0 is red and any other value is muted. Negative values
          // also widen the status text to 216 units and hide the rating and review details.
          int color = store.open == 1 ? GREEN : store.open == 0 ? RED : MUTED;
          paint.setColor(color); c.drawCircle(268, top + 92, 8, paint);
          String status = Features150.statusCanvas(store);
          text(c, status, 286, top + 101, 25, color, true, store.open < 0 ? 216 : 92);
          if (store.open >= 0) {
            text(c, "·", 362, top + 101, 27, MUTED, false, 20);
            glyph(c, paint, "star", 391, top + 80, 28, 0xffffb21b);
            text(c, MartDirectoryData.rating(store), 427, top + 101, 25, INK, true, 55);
            // A null review count draws an empty string rather than the text null.
            text(c, store.reviews == null ? "" : "(" + store.reviews + "+)", 477, top + 101, 23, MUTED, false, 140);
          }
          glyph(c, paint, "pin", 259, top + 123, 29, RED); text(c, MartDirectoryData.distance(store), 296, top + 146, 25, INK, false, 113);
          text(c, "|", 394, top + 146, 25, MUTED, false, 15);
          glyph(c, paint, "ride", 429, top + 125, 34, RED); text(c, MartDirectoryData.eta(store), 478, top + 146, 25, INK, false, 240);
          // An empty address shows a placeholder line instead of a blank.
          text(c, store.address.isEmpty() ? "Alamat belum tersedia" : store.address, 259, top + 187, 23, MUTED, false, 538);
          box(c, 744, top + 38, 66, 66, 34, 0xfffdeff1, false); glyph(c, paint, "chevron", 768, top + 56, 26, RED);
        }
        c.restore();
      }
    }

    /**
     * Moving focus to the root after hiding the keyboard stops the search field from keeping focus
     * and reopening it.
     */
    void hideKeyboard() {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (imm != null) imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
      root.requestFocus();
    }

    /**
     * The dialog is seeded from sort, openOnly and promoOnly. Apply copies the controls back and
     * re-renders, Reset clears them and the chip, and Cancel changes nothing. Spinner positions
     * become the sort value passed to MartDirectoryData.filter, so the item order carries meaning.
     */
    void filters() {
      hideKeyboard();
      LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(px(30), px(12), px(30), 0);
      Spinner spinner = new Spinner(activity);
      spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[] { "Urutan toko", "Jarak terdekat", "Rating tertinggi", "Nama toko" }));
      spinner.setSelection(sort); box.addView(spinner);
      CheckBox open = new CheckBox(activity); open.setText("Hanya toko buka"); open.setChecked(openOnly); open.setButtonTintList(ColorStateList.valueOf(RED)); box.addView(open);
      CheckBox promo = new CheckBox(activity); promo.setText("Hanya toko dengan promo aktif"); promo.setChecked(promoOnly); promo.setButtonTintList(ColorStateList.valueOf(RED)); box.addView(promo);
      TextView note = new TextView(activity); note.setText("Jarak dihitung dari lokasi Anda ke titik toko (jarak lurus). Estimasi waktu dan rating ditampilkan jika tersedia di server."); note.setTextSize(13); note.setTextColor(MUTED); box.addView(note);
      AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Filter toko").setView(box).setNegativeButton("Batal", null)
        .setNeutralButton("Reset", (d, w) -> { sort = 0; openOnly = promoOnly = false; chip = 0; render(); })
        .setPositiveButton("Terapkan", (d, w) -> { sort = spinner.getSelectedItemPosition(); openOnly = open.isChecked(); promoOnly = promo.isChecked(); render(); }).show();
      // Dialog buttons exist only after show(), so the tint is applied afterwards, and getButton
      // can return null for a button that was never set.
      for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
        Button button = dialog.getButton(which); if (button != null) button.setTextColor(RED);
      }
    }

    /**
     * A grant for either fine or coarse location is enough.
     */
    boolean permission() {
      return activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        || activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Picks the newest cached fix across enabled providers without starting updates. Any
     * exception, such as one thrown after the permission is revoked, is swallowed.
     */
    void lastLocation() {
      if (!permission()) return;
      try {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
          Location location = locationManager.getLastKnownLocation(provider);
          if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        // Only trust a cached fix younger than 30 minutes.
        if (best != null && System.currentTimeMillis() - best.getTime() < 30 * 60 * 1000L) located(best);
      } catch (Exception ignored) {}
    }

    /**
     * Stores the coordinates and re-parses the saved raw catalog with them; if parsing throws, the
     * previous store list is kept, and the list is re-rendered either way.
     */
    void located(Location location) {
      lat = location.getLatitude(); lng = location.getLongitude();
      try { all = MartDirectoryData.parse(raw, lat, lng, System.currentTimeMillis()); } catch (Exception ignored) {}
      render();
    }

    /**
     * Without permission, it requests fine location and schedules 20 checks 500 ms apart up to 10
     * seconds. The first check that finds permission granted, no fix and no listener starts
     * requestLocation, and later checks skip once it has been started.
     */
    void getLocation() {
      if (!permission()) {
        activity.requestPermissions(new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 9433);
        // Poll for the permission result for up to ten seconds.
        boolean[] asked = { false };
        for (int i = 500; i <= 10000; i += 500) main.postDelayed(() -> { if (active() && !asked[0] && lat == null && listener == null && permission()) { asked[0] = true; requestLocation(); } }, i);
        return;
      }
      requestLocation();
    }

    void requestLocation() {
      lastLocation();
      try {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is preferred when enabled; otherwise GPS is tried, and if that is
        // off too the user is offered the location settings instead.
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
          new AlertDialog.Builder(activity).setTitle("Aktifkan lokasi").setMessage("Lokasi diperlukan untuk mengurutkan toko terdekat.").setNegativeButton("Tutup", null)
            .setPositiveButton("Pengaturan lokasi", (d, w) -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))).show();
          return;
        }
        // Any previous listener is removed first, so at most one single-update request is
        // outstanding.
        stopLocation();
        // The listener applies the fix and then unregisters itself after the first update.
        listener = location -> { located(location); stopLocation(); };
        locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        // The 15-second timeout removes the request if no fix has arrived yet.
        main.postDelayed(this::stopLocation, 15000);
      } catch (Exception ex) {
        Toast.makeText(activity, "Lokasi belum tersedia. Periksa izin lokasi.", Toast.LENGTH_LONG).show();
      }
    }

    /**
     * This can be called repeatedly: with no listener it only clears the field, and a failure
     * while removing updates is ignored.
     */
    void stopLocation() {
      if (locationManager != null && listener != null) try { locationManager.removeUpdates(listener); } catch (Exception ignored) {}
      listener = null;
    }

    /**
     * Starts at most one background decode per source; empty, cached and already pending sources
     * return at once. The result enters the cache on the main thread, and a failed decode is not
     * cached, so a later render tries again.
     */
    void photo(String source) {
      if (source.isEmpty()) return;
      if (CACHE.get(source) != null || pending.contains(source)) return;
      pending.add(source);
      IMAGES.execute(() -> {
        Bitmap image = decode(source);
        main.post(() -> {
          pending.remove(source);
          if (image != null) CACHE.put(source, image);
          if (active()) scene.invalidate();
        });
      });
    }

    /**
     * The keyboard is hidden before handing the store's id and raw data to MartUI.openMerchant.
     */
    void open(MartDirectoryData.Store store) {
      hideKeyboard();
      MartUI.openMerchant(activity, store.id, store.raw);
    }
  }

  /**
   * Accepts either a data URI with an image MIME type or an HTTPS URL; anything else returns null.
   * Any exception or OutOfMemoryError also returns null, so callers need only a null check.
   */
  static Bitmap decode(String source) {
    try {
      byte[] data;
      if (source.startsWith("data:image/") && source.contains(",")) {
        String payload = source.substring(source.indexOf(',') + 1);
        // Base64 text over 12 MiB is rejected before any decoding.
        if (payload.length() > 12 * 1024 * 1024) return null;
        data = Base64.decode(payload, Base64.DEFAULT);
      } else if (source.startsWith("https://")) {
        URLConnection connection = new URL(source).openConnection();
        connection.setConnectTimeout(12000); connection.setReadTimeout(12000);
        // getContentLength returns -1 when the length is unknown, which passes this check, so the
        // read loop enforces the same 8 MiB cap as bytes arrive.
        if (connection.getContentLength() > 8 * 1024 * 1024) return null;
        InputStream input = connection.getInputStream();
        try {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192]; int n;
          while ((n = input.read(buffer)) != -1) {
            if (output.size() + n > 8 * 1024 * 1024) return null;
            output.write(buffer, 0, n);
          }
          data = output.toByteArray();
        } finally { input.close(); }
      } else return null;
      // A bounds-only decode reads the dimensions without allocating pixels; for unreadable data
      // the bounds stay negative, the sampling loop is skipped and the final decode returns null.
      BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
      // Downsample by powers of two until both sides are at most 512 px.
      BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
      while (bounds.outWidth / options.inSampleSize > 512 || bounds.outHeight / options.inSampleSize > 512) options.inSampleSize *= 2;
      // For a 2000 by 1500 image, inSampleSize goes 1, 2, 4, and at 4 both sides, 500 and 375, are
      // within 512.
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    } catch (OutOfMemoryError | Exception ex) { return null; }
  }

  /**
   * Draws a named icon on a 40-unit grid, scaled to size s with its top-left at x, y, in
   * round-capped stroke style unless an icon switches to fill. Unknown names draw nothing. White
   * details are drawn over the fills, and the paint is left in fill style with no shader, which
   * Scene's later direct draws rely on.
   */
  static void glyph(Canvas c, Paint p, String name, float x, float y, float s, int color) {
    c.save(); c.translate(x, y); float k = s / 40f; c.scale(k, k); p.setShader(null); p.setColor(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
    Path path = new Path();
    if (name.equals("search")) { c.drawCircle(17, 17, 15, p); c.drawLine(28, 28, 39, 39, p); }
    else if (name.equals("filter")) { for (int i = 0; i < 3; i++) { float y0 = 5 + i * 14, cx = i == 1 ? 25 : 15; c.drawLine(3, y0, 37, y0, p); p.setColor(Color.WHITE); p.setStyle(Paint.Style.FILL); c.drawCircle(cx, y0, 4, p); p.setColor(color); p.setStyle(Paint.Style.STROKE); c.drawCircle(cx, y0, 4, p); } }
    else if (name.equals("grid")) { p.setStyle(Paint.Style.FILL); for (int i = 0; i < 4; i++) c.drawRoundRect(new RectF((i % 2) * 22, (i / 2) * 22, (i % 2) * 22 + 17, (i / 2) * 22 + 17), 4, 4, p); }
    else if (name.equals("pin")) { p.setStyle(Paint.Style.FILL); path.moveTo(20, 40); path.cubicTo(14, 32, 2, 21, 2, 14); path.cubicTo(2, -5, 38, -5, 38, 14); path.cubicTo(38, 23, 25, 34, 20, 40); c.drawPath(path, p); p.setColor(Color.WHITE); c.drawCircle(20, 14, 7, p); }
    else if (name.equals("ride")) { p.setStyle(Paint.Style.FILL); c.drawCircle(7, 32, 7, p); c.drawCircle(33, 32, 7, p); path.moveTo(5, 26); path.lineTo(12, 20); path.lineTo(23, 20); path.lineTo(27, 26); path.lineTo(34, 28); path.lineTo(33, 32); path.lineTo(8, 32); path.close(); c.drawPath(path, p); c.drawCircle(22, 4, 5, p); c.drawRoundRect(new RectF(16, 10, 25, 23), 3, 3, p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); c.drawLine(25, 13, 31, 14, p); c.drawLine(30, 14, 34, 28, p); p.setColor(Color.WHITE); p.setStyle(Paint.Style.FILL); c.drawCircle(7, 32, 3, p); c.drawCircle(33, 32, 3, p); }
    else if (name.equals("chevron")) { path.moveTo(13, 4); path.lineTo(27, 20); path.lineTo(13, 36); c.drawPath(path, p); }
    else if (name.equals("tag")) { p.setStyle(Paint.Style.FILL); path.moveTo(19, 1); path.lineTo(38, 1); path.lineTo(39, 21); path.lineTo(19, 39); path.lineTo(1, 21); path.close(); c.drawPath(path, p); p.setColor(Color.WHITE); c.drawCircle(29, 10, 4, p); }
    else if (name.equals("star")) { p.setStyle(Paint.Style.FILL); for (int i = 0; i < 10; i++) { double a = -Math.PI / 2 + i * Math.PI / 5; float r = i % 2 == 0 ? 20 : 9; float px = 20 + (float) Math.cos(a) * r, py = 20 + (float) Math.sin(a) * r; if (i == 0) path.moveTo(px, py); else path.lineTo(px, py); } path.close(); c.drawPath(path, p); }
    else if (name.equals("store")) { p.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(4, 16, 36, 39), 2, 2, p); path.moveTo(5, 1); path.lineTo(35, 1); path.lineTo(40, 13); path.lineTo(0, 13); path.close(); c.drawPath(path, p); p.setColor(Color.WHITE); c.drawRect(10, 24, 17, 35, p); c.drawRect(23, 24, 31, 39, p); p.setStrokeWidth(2); p.setStyle(Paint.Style.STROKE); for (int i = 0; i < 4; i++) { int xx = 5 + i * 10; c.drawLine(xx, 2, xx, 16, p); } }
    else if (name.equals("bag")) { c.drawRoundRect(new RectF(2, 11, 38, 39), 4, 4, p); c.drawArc(new RectF(10, 0, 30, 23), 180, 180, false, p); c.drawLine(10, 22, 30, 22, p); c.drawLine(17, 29, 27, 29, p); }
    // Restoring fill style matters because callers such as the status dot set only the colour
    // before drawing.
    p.setStyle(Paint.Style.FILL); c.restore();
  }
}
