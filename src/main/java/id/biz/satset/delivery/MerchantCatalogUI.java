/*
 * Builds the generic Food or Mart merchant list screen when neither FoodUI nor MartDirectoryUI
 * takes over: a red header with a back arrow, a search box and a scrolling column of store rows.
 * The /merchants body from MerchantCatalogRead is filtered by MerchantFilter.accepts and by the
 * active and adminDisabled flags, deduplicated by name and address, and redrawn from that fixed
 * list each time the search text changes. Logos are inline data:image strings decoded here;
 * tapping a row hands the merchant's id, name, address and raw logo to
 * StoryboardCustomer.openMerchant.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MerchantCatalogUI {
    private MerchantCatalogUI() { }

    private static final int INK = 0xff1b2430, GRAY = 0xff717b88, RED = 0xffdc001e;

    /**
     * Converts dp to pixels with rounding: at density 2.75, 16 dp gives 44.0 + 0.5, truncated to
     * 44 px.
     */
    private static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density + .5f);
    }
    private static GradientDrawable bg(Activity a, int c, int r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(c);
        d.setCornerRadius(dp(a, r));
        return d;
    }
    private static TextView text(Activity a, String s, int sp, int c, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(c);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return t;
    }
    /**
     * Any body that fails to parse becomes an empty object, so callers read defaults instead of
     * handling exceptions.
     */
    private static JSONObject safe(String raw) {
        try { return new JSONObject(raw); } catch (Exception e) { return new JSONObject(); }
    }
    /**
     * Accepts only data:image/ strings up to 90000 characters, decodes the Base64 after the first
     * comma and samples at half width and height. Anything that fails returns null, which the
     * dedupe and storeRow treat as having no logo.
     */
    private static Bitmap image(String data) {
        if (data == null || !data.startsWith("data:image/") || data.length() > 90000) return null;
        int c = data.indexOf(',');
        if (c < 0) return null;
        try {
            byte[] bytes = Base64.decode(data.substring(c + 1), Base64.DEFAULT);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 2;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        } catch (Exception e) { return null; }
    }
    /**
     * Adapts a reflective invocation whose first two arguments are a success flag and a body: a
     * successful call passes args[1] as text, while a failure or a null body passes "{}",
     * delivered on the UI thread. Calls with any other argument shape are ignored, and null is
     * returned as the method result.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object handleCallback(Activity activity, Consumer callback,
                                 Object proxy, Method method,
                                 Object[] args) throws Throwable {
        if (args != null && args.length >= 2 && args[0] instanceof Boolean) {
            String body = Boolean.TRUE.equals(args[0]) && args[1] != null ? args[1].toString() : "{}";
            activity.runOnUiThread(() -> callback.accept(body));
        }
        return null;
    }

    public static void show(Activity a, String service) {
        // The specialised screens are tried first; when either returns true this method stops, and
        // only otherwise is the generic list built below.
        if (FoodUI.show(a, service)) return;
        if (MartDirectoryUI.show(a, service)) return;

        // Only the exact value "mart" selects the Mart titles, hints and glyphs; anything else is
        // labelled as Food.
        boolean mart = "mart".equals(service);
        a.getWindow().setStatusBarColor(0xffbe0018);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xfff7f8fa);

        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(a,16), dp(a,13), dp(a,18), dp(a,13));
        top.setBackgroundColor(RED);
        TextView back = text(a, "‹", 34, Color.WHITE, false);
        back.setPadding(0,0,dp(a,17),0);
        back.setContentDescription("Kembali ke beranda");
        back.setOnClickListener(v -> ReliableCustomerHome.show(a));
        top.addView(back);
        top.addView(text(a, mart ? "SatSet Mart" : "SatSet Food", 23, Color.WHITE, true));
        root.addView(top);

        TextView title = text(a, mart ? "Toko untuk kebutuhan harian" : "Resto untuk kamu", 21, INK, true);
        title.setPadding(dp(a,17), dp(a,21), dp(a,17), dp(a,9));
        root.addView(title);

        EditText search = new EditText(a);
        search.setSingleLine(true);
        search.setHint(mart ? "Cari nama toko" : "Cari nama resto");
        search.setTextSize(15);
        search.setPadding(dp(a,16), dp(a,9), dp(a,16), dp(a,9));
        search.setBackground(bg(a, Color.WHITE, 13));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, dp(a,49));
        sp.setMargins(dp(a,16), 0, dp(a,16), dp(a,13));
        root.addView(search, sp);

        ScrollView scroll = new ScrollView(a);
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(dp(a,16), dp(a,4), dp(a,16), dp(a,25));
        scroll.addView(rows);
        // Height 0 with weight 1 lets the scroll area take whatever space the header, title and
        // search box leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        a.setContentView(root);
        // This placeholder stays until the read callback clears rows through showError or draw.
        rows.addView(text(a, "Memuat toko…", 14, GRAY, false));

        read(a, "/merchants", new Consumer<String>() {
                public void accept(String raw) {
                    // The response can arrive after setContentView has replaced this tree; a
                    // detached root means the result is dropped.
                    if (!root.isAttachedToWindow()) return;
                    if (MerchantCatalogRead.showError(a, rows, raw, service)) return;
                    JSONObject object = safe(raw);
                    // LinkedHashMap keeps the response's key order, and a replaced value keeps the
                    // slot of its first occurrence.
                    LinkedHashMap<String, JSONObject> uniqueMerchants = new LinkedHashMap<>();
                    Iterator<String> ids = object.keys();
                    while (ids.hasNext()) {
                        String id = ids.next();
                        JSONObject merchant = object.optJSONObject(id);
                        // Merchants default to active when the flag is missing, while only an
                        // explicit adminDisabled true hides them.
                        if (merchant == null || !MerchantFilter.accepts(merchant, service)
                                || merchant.optBoolean("adminDisabled", false)
                                || !merchant.optBoolean("active", true)) continue;
                        try {
                            // _id is written into the merchant object so the row click and
                            // merchantKey can recover its database key.
                            merchant.put("_id", id);
                            // Identity is the trimmed, lower-cased name and address joined by "|":
                            // "Toko A " at "Jl X" and "toko a" at "jl x" share the key "toko a|jl
                            // x" and collapse to one row. When both are blank the identity is just
                            // "|", so the record falls back to its own _id and is not merged with
                            // other unnamed ones.
                            String identity = merchant.optString("merchantName", merchant.optString("name", "")).trim().toLowerCase(Locale.ROOT)
                                + "|" + merchant.optString("address", merchant.optString("merchantAddress", "")).trim().toLowerCase(Locale.ROOT);
                            String key = "|".equals(identity) ? MerchantCatalogRead.merchantKey(merchant) : identity;
                            JSONObject previous = uniqueMerchants.get(key);
                            // A duplicate only replaces the earlier entry when it brings a logo the earlier one lacks.
                            if (previous == null || (image(merchant.optString("logo", "")) != null && image(previous.optString("logo", "")) == null))
                                uniqueMerchants.put(key, merchant);
                        } catch (Exception ignored) { }
                    }
                    // The list is fixed here; searching only filters it and does not reread the
                    // server.
                    ArrayList<JSONObject> merchants = new ArrayList<>(uniqueMerchants.values());
                    Runnable draw = () -> {
                        rows.removeAllViews();
                        // Matching is a plain substring test on "name address": an empty query
                        // matches every merchant, and "jl x" matches any merchant whose address
                        // contains it.
                        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
                        int rendered = 0;
                        for (JSONObject merchant : merchants) {
                            String name = merchant.optString("merchantName", merchant.optString("name", "Merchant SatSet"));
                            String address = merchant.optString("address", merchant.optString("merchantAddress", ""));
                            if (!(name + " " + address).toLowerCase(Locale.ROOT).contains(q)) continue;
                            rendered++;
                            storeRow(a, rows, merchant, name, address, service);
                        }
                        if (rendered == 0) {
                            // The message tells an empty catalog apart from a query that matched
                            // nothing.
                            TextView empty = text(a, merchants.isEmpty() ? "Belum ada toko tersedia untuk layanan ini." : "Toko tidak ditemukan.", 14, GRAY, false);
                            empty.setPadding(dp(a,12), dp(a,32), dp(a,12), 0);
                            rows.addView(empty);
                        }
                    };
                    draw.run();
                    // The watcher is attached only after the first draw, so text typed before the
                    // data arrived is applied by that first draw and later edits redraw
                    // immediately.
                    search.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int st, int c, int a) { }
                        public void onTextChanged(CharSequence s, int st, int b, int c) { draw.run(); }
                        public void afterTextChanged(Editable s) { }
                    });
                }
            });
    }

    private static void storeRow(Activity a, LinearLayout rows, JSONObject merchant,
            String name, String address, String service) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(a,12), dp(a,12), dp(a,12), dp(a,12));
        row.setBackground(bg(a, Color.WHITE, 17));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
        rp.bottomMargin = dp(a,11);
        rows.addView(row, rp);

        FrameLayout logo = new FrameLayout(a);
        logo.setBackground(bg(a, 0xffffeff2, 13));
        // The service glyph is always added, and when the logo decodes an ImageView is stacked
        // above it at full size, so a missing or broken logo leaves the glyph visible.
        ReliableCustomerHome.ServiceGlyph fallback = new ReliableCustomerHome.ServiceGlyph(a, "mart".equals(service) ? "mart" : "food");
        logo.addView(fallback, new FrameLayout.LayoutParams(dp(a,45), dp(a,45), Gravity.CENTER));
        Bitmap b = image(merchant.optString("logo", ""));
        if (b != null) {
            ImageView img = new ImageView(a);
            img.setImageBitmap(b);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setClipToOutline(true);
            img.setBackground(bg(a, 0xffffeff2, 13));
            logo.addView(img, new FrameLayout.LayoutParams(-1, -1));
        }
        row.addView(logo, new LinearLayout.LayoutParams(dp(a,84), dp(a,84)));

        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(dp(a,13), 0, 0, 0);
        TextView nameView = text(a, name, 16, INK, true);
        nameView.setMaxLines(2);
        info.addView(nameView);
        // Open falls back to active and then to true, so a merchant with neither flag is shown as
        // open.
        boolean open = merchant.optBoolean("open", merchant.optBoolean("active", true));
        TextView status = text(a, open ? "● Buka" : "● Tutup sementara", 12, open ? 0xff12946c : GRAY, true);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(a,5);
        info.addView(status, statusParams);
        if (!address.isEmpty()) {
            TextView addressView = text(a, address, 12, GRAY, false);
            addressView.setMaxLines(2);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
            ap.topMargin = dp(a,4);
            info.addView(addressView, ap);
        }
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        row.setContentDescription("Lihat menu " + name + (open ? ", buka" : ", tutup"));
        // The click passes the raw logo string rather than the decoded bitmap, along with the _id
        // set during loading.
        row.setOnClickListener(v -> StoryboardCustomer.openMerchant(a,
            merchant.optString("_id", ""), name, address,
            merchant.optString("logo", ""), service));
    }

    /**
     * Fetches /merchantMedia/<id> and passes its banner field, or an empty string when the body is
     * not JSON or lacks a banner, to MerchantStoreUI.setBanner.
     */
    public static void attachBanner(Activity activity, String merchantId) {
        read(activity, "/merchantMedia/" + merchantId, (Consumer<String>) body ->
            MerchantStoreUI.setBanner(activity, merchantId, safe(body).optString("banner", "")));
    }

    /**
     * The raw Consumer lets both the cast lambda in attachBanner and the anonymous class in show
     * pass straight through to MerchantCatalogRead.read.
     */
    private static void read(Activity a, String path, Consumer callback) {
        MerchantCatalogRead.read(a, path, callback);
    }
}
