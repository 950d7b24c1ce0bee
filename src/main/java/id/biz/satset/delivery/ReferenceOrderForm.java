/*
 * Restyles an order form that a host Activity has already built, at runtime, without changing the
 * host class: it reads the activity's private form container and a few private fields by
 * reflection, then finds views by position, type and first visible text. apply is the single entry
 * point; it splits the location block into pickup and destination cards, inserts a hint, a dashed
 * connector and a map link, and wraps the tagged route fare view inside a new summary card.
 * Whenever that fare view's text changes, CheckoutFareUI refreshes the summary, and the order
 * button is then recoloured. Food and mart checkouts, recognised by the selected service name, get
 * their own labels, a product row and an item list. An exception that escapes the inner catches
 * stops the remaining steps and is logged, while views already changed stay changed.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import id.biz.satset.control.CustomerPromo;
import id.biz.satset.control.OperationalRuntime;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class ReferenceOrderForm {
    private ReferenceOrderForm() {}

    /**
     * Converts dp to pixels and rounds to nearest by adding 0.5 before truncating; for example, 7
     * dp at density 2.75 gives 19.25 + 0.5 = 19.75, which becomes 19 px.
     */
    private static int dp(Activity a, float value) {
        return (int) (value * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Solid rounded background; the radius is given in dp and converted here.
     */
    private static GradientDrawable shape(Activity a, int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(a, radius));
        return d;
    }

    /**
     * -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; only the top margin is set.
     */
    private static LinearLayout.LayoutParams lp(Activity a, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(a, topDp);
        return p;
    }

    /**
     * Depth-first search that returns the first non-empty text, so Buttons and EditTexts count as
     * TextViews. Callers' contains checks therefore see only that first text, not all of a group's
     * text. Returns "" when nothing is found, so those checks simply fail.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String s = text(g.getChildAt(i));
                if (!s.isEmpty()) return s;
            }
        }
        return "";
    }

    /**
     * Android refuses to add a view that still has a parent, so every move between containers goes
     * through this method first.
     */
    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * Size is in sp because setTextSize defaults to that unit. A null typeface with BOLD gives the
     * default family in bold.
     */
    private static TextView label(Activity a, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    /**
     * Replaces any existing background with a white 24 dp rounded card raised by 7 dp.
     */
    private static void card(Activity a, View v) {
        v.setBackground(shape(a, Color.WHITE, 24));
        v.setElevation(dp(a, 7));
    }

    /**
     * Expects child 0 to be the label and child 1 a container holding an EditText and a Button.
     * With fewer than two children, only the padding and card are applied.
     */
    private static void prepareLocation(Activity a, LinearLayout row, boolean pickup) {
        row.setPadding(dp(a, 17), dp(a, 12), dp(a, 12), dp(a, 12));
        card(a, row);
        if (row.getChildCount() < 2) return;
        View label = row.getChildAt(0);
        if (label instanceof TextView) {
            TextView lb = (TextView) label;
            lb.setText(pickup ? "●  Titik jemput" : "●  Tujuan");
            lb.setTextSize(17);
            lb.setTextColor(0xFF424B54);
            lb.setTypeface(null, Typeface.BOLD);
        }
        View input = row.getChildAt(1);
        if (input instanceof LinearLayout) {
            LinearLayout iw = (LinearLayout) input;
            iw.setGravity(Gravity.CENTER_VERTICAL);
            iw.setMinimumHeight(dp(a, 60));
            for (int i = 0; i < iw.getChildCount(); i++) {
                View child = iw.getChildAt(i);
                if (child instanceof EditText) {
                    EditText e = (EditText) child;
                    e.setBackground(null);
                    e.setPadding(0, dp(a, 4), 0, dp(a, 4));
                    e.setTextColor(0xFF171B20);
                    e.setHintTextColor(0xFF858C94);
                    e.setTextSize(14);
                    // Lets an address wrap to at most five lines. The zero width with weight 1
                    // fills the space left beside the pin.
                    e.setSingleLine(false);
                    e.setMaxLines(5);
                    e.setHorizontallyScrolling(false);
                    e.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                    e.setHint(pickup ? "Lokasi saya / pilih alamat" : "Cari tempat atau alamat tujuan");
                } else if (child instanceof Button) {
                    // Replace the plain button with a drawn pin that forwards clicks to it
                    Button original = (Button) child;
                    // The pin is inserted at the same index the button held, so the child count is
                    // unchanged and the loop continues normally past it. The detached button stays
                    // reachable through the listener.
                    View pin = new View(a);
                    pin.setBackground(new PinIcon(pickup));
                    pin.setContentDescription(original.getContentDescription());
                    pin.setClickable(true);
                    pin.setOnClickListener(v -> original.performClick());
                    // The pin is a fixed 58 dp square with a 9 dp gap from the text field.
                    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(a, 58), dp(a, 58));
                    pp.leftMargin = dp(a, 9);
                    iw.removeView(original);
                    iw.addView(pin, i, pp);
                }
            }
        }
    }

    /**
     * The number is grouped by the locale, and any comma is then turned into a dot, so 12500 ends
     * as "Rp 12.500".
     */
    private static String rupiah(int value) {
        return "Rp " + String.format(Locale.forLanguageTag("id-ID"), "%,d", value).replace(',', '.');
    }

    /**
     * Works on the host's existing view tree, so it must run after the activity has filled its
     * form container.
     */
    public static void apply(Activity a) {
        try {
            // The host activity keeps its form container in a private field
            Field f = a.getClass().getDeclaredField("content");
            f.setAccessible(true);
            LinearLayout content = (LinearLayout) f.get(a);
            // With fewer than five children the form is left untouched.
            if (content == null || content.getChildCount() < 5) return;

            TextView title = null, fareDisplay = null, cartText = null;
            LinearLayout pickup = null, payment = null;
            Button noteButton = null, orderButton = null;
            // Each later match overwrites an earlier one. The title can only come from child 0,
            // and the pickup block also needs at least five children.
            for (int i = 0; i < content.getChildCount(); i++) {
                View v = content.getChildAt(i);
                String t = text(v);
                if (i == 0 && v instanceof TextView) title = (TextView) v;
                if ((v instanceof LinearLayout) && ((LinearLayout) v).getChildCount() >= 5 && t.contains("Titik jemput")) pickup = (LinearLayout) v;
                if (v instanceof TextView && t.contains("Biaya layanan Rp")) fareDisplay = (TextView) v;
                if (v instanceof TextView && (t.contains("Tambah catatan") || t.contains("Detail pesanan / barang"))) cartText = (TextView) v;
                if (v instanceof LinearLayout && t.contains("Bayar dengan")) payment = (LinearLayout) v;
                if (v instanceof Button && t.contains("Hitung ulang tarif")) noteButton = (Button) v;
                // The order button must match the whole phrase, ignoring case, while the other
                // matches only need to contain their phrase.
                if (v instanceof Button && t.equalsIgnoreCase("Pesan sekarang")) orderButton = (Button) v;
            }
            // The tag is searched through all descendants. Without this view, the pickup block or
            // the order button, apply returns before changing anything.
            View hiddenFareView = content.findViewWithTag("satset.checkout.routeFare");
            if (!(hiddenFareView instanceof TextView) || pickup == null || orderButton == null) return;
            TextView hiddenFare = (TextView) hiddenFareView;
            // A missing or null selectedService field leaves the service empty, which later counts
            // as a non-food checkout.
            String service = "";
            try {
                Field sf = a.getClass().getDeclaredField("selectedService");
                sf.setAccessible(true);
                Object sv = sf.get(a);
                if (sv != null) service = sv.toString();
            } catch (Exception ignored) {}
            // Only these three service names switch to checkout mode.
            boolean foodCheckout = service.equalsIgnoreCase("Antar Makanan")
                    || service.equalsIgnoreCase("SatSet Food")
                    || service.equalsIgnoreCase("SatSet Mart");
            int foodAmount = 0;
            if (foodCheckout) {
                try {
                    Field cf = a.getClass().getDeclaredField("cartTotal");
                    cf.setAccessible(true);
                    // A negative cart total is clamped to 0, and a failed read also leaves 0.
                    foodAmount = Math.max(0, cf.getInt(a));
                } catch (Exception ignored) {}
            }
            String checkoutLabel = "SatSet Food";
            if (foodCheckout) {
                try {
                    Field merchantService = Class.forName("id.biz.satset.delivery.MerchantFilter").getDeclaredField("service");
                    merchantService.setAccessible(true);
                    // Only "mart", ignoring case, picks the Mart label. A null static value
                    // becomes the string "null" and falls to Food.
                    checkoutLabel = "mart".equalsIgnoreCase(String.valueOf(merchantService.get(null)))
                            ? "SatSet Mart"
                            : "SatSet Food";
                } catch (Exception ignored) {}
            }
            // Styling starts here, so a later early return leaves a partly restyled form.
            content.setBackgroundColor(Color.WHITE);
            content.setPadding(dp(a, 16), dp(a, 8), dp(a, 16), dp(a, 25));

            if (title != null) {
                if (foodCheckout) title.setText(checkoutLabel + " · Checkout");
                title.setTextSize(21);
                title.setTextColor(Color.WHITE);
                title.setPadding(dp(a, 20), dp(a, 17), dp(a, 20), dp(a, 17));
                title.setBackground(shape(a, 0xFFD8001C, 3));
            }

            // Split the combined location block into a pickup card and a destination card
            int index = content.indexOfChild(pickup);
            // Searches from child 1 for the first child whose first text contains "Tujuan"; for
            // example, children [label, input, button, "Tujuan", input] give splitAt 3. A value
            // below 2 would leave pickup without both label and input, so apply stops.
            int splitAt = -1;
            for (int i = 1; i < pickup.getChildCount(); i++) {
                if (text(pickup.getChildAt(i)).contains("Tujuan")) { splitAt = i; break; }
            }
            if (splitAt < 2) return;
            LinearLayout destination = new LinearLayout(a);
            destination.setOrientation(LinearLayout.VERTICAL);
            // The views are collected first and moved afterwards, because removing children while
            // indexing would shift the positions. Both blocks are then cut to their first two
            // children, the label and the input.
            ArrayList<View> moved = new ArrayList<>();
            for (int i = splitAt; i < pickup.getChildCount(); i++) moved.add(pickup.getChildAt(i));
            for (View v : moved) { pickup.removeView(v); destination.addView(v); }
            while (pickup.getChildCount() > 2) pickup.removeViewAt(2);
            while (destination.getChildCount() > 2) destination.removeViewAt(2);
            prepareLocation(a, pickup, true);
            prepareLocation(a, destination, false);
            if (foodCheckout) {
                // Child 0 of each block is cast to TextView. Any other type throws and ends apply
                // through the outer catch.
                TextView pickupLabel = (TextView) pickup.getChildAt(0);
                TextView destinationLabel = (TextView) destination.getChildAt(0);
                pickupLabel.setText("●  Ambil dari merchant");
                destinationLabel.setText("●  Antar ke alamat saya");
                if (pickup.getChildAt(1) instanceof LinearLayout) {
                    LinearLayout editor = (LinearLayout) pickup.getChildAt(1);
                    if (editor.getChildAt(0) instanceof EditText) {
                        ((EditText) editor.getChildAt(0)).setHint("Alamat merchant");
                    }
                }
                if (destination.getChildAt(1) instanceof LinearLayout) {
                    LinearLayout editor = (LinearLayout) destination.getChildAt(1);
                    if (editor.getChildAt(0) instanceof EditText) {
                        ((EditText) editor.getChildAt(0)).setHint("Alamat pengantaran");
                    }
                }
            }
            // Pickup keeps its position, and the next four views are inserted right after it.
            pickup.setLayoutParams(lp(a, 9));

            TextView hint = label(a, "Ketuk pin merah untuk mengisi lokasi Anda saat ini.", 12, 0xFF66727E, false);
            hint.setPadding(dp(a, 7), dp(a, 8), 0, 0);
            // Consecutive indexes index+1 to index+4 give the order pickup, hint, dots,
            // destination, map link.
            content.addView(hint, index + 1, lp(a, 0));
            Dots dots = new Dots(a);
            content.addView(dots, index + 2, new LinearLayout.LayoutParams(-1, dp(a, 29)));
            content.addView(destination, index + 3, lp(a, 0));
            TextView chooseMaps = label(a, "Dipilih via Google Maps · Ubah", 11, 0xFF617486, false);
            chooseMaps.setGravity(Gravity.RIGHT);
            chooseMaps.setPadding(0, dp(a, 7), 0, 0);
            // After prepareLocation, child 1 of the destination's input row is the pin view, so
            // the map link triggers the same click as the pin.
            if (destination.getChildAt(1) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) destination.getChildAt(1);
                if (row.getChildCount() > 1) {
                    View pin = row.getChildAt(1);
                    chooseMaps.setOnClickListener(v -> pin.performClick());
                }
            }
            content.addView(chooseMaps, index + 4, lp(a, 0));

            if (cartText != null) {
                // The card text is picked by the phrase it had before and gains a trailing
                // chevron.
                cartText.setText(text(cartText).contains("Tambah catatan")
                        ? "Tambah catatan (opsional)     ›"
                        : "Detail pesanan / barang     ›");
                Drawable icon = new ActionIcon(false);
                // setCompoundDrawables uses the drawable's bounds as given, so the bounds are set
                // first.
                icon.setBounds(0, 0, dp(a, 23), dp(a, 23));
                cartText.setCompoundDrawables(icon, null, null, null);
                cartText.setCompoundDrawablePadding(dp(a, 13));
                cartText.setTextColor(0xFF15191F);
                cartText.setTextSize(15);
                cartText.setPadding(dp(a, 17), dp(a, 17), dp(a, 17), dp(a, 17));
                card(a, cartText);
            }
            if (payment != null) {
                payment.setPadding(dp(a, 17), dp(a, 13), dp(a, 17), dp(a, 13));
                card(a, payment);
                for (int i = 0; i < payment.getChildCount(); i++) {
                    View v = payment.getChildAt(i);
                    // Only the first child whose first text contains "Bayar dengan" is relabelled
                    // and given the wallet icon.
                    if (v instanceof TextView && text(v).contains("Bayar dengan")) {
                        TextView tv = (TextView) v;
                        tv.setText("Bayar dengan");
                        Drawable wallet = new ActionIcon(true);
                        wallet.setBounds(0, 0, dp(a, 23), dp(a, 23));
                        tv.setCompoundDrawables(wallet, null, null, null);
                        tv.setCompoundDrawablePadding(dp(a, 12));
                        break;
                    }
                }
            }

            // The index is read before anything is detached. If the tagged view is nested deeper,
            // this returns -1, and addView at -1 later appends the summary at the end.
            int fareIndex = content.indexOfChild(hiddenFare);
            detach(hiddenFare);
            if (fareDisplay != null) detach(fareDisplay);
            LinearLayout summary = new LinearLayout(a);
            summary.setOrientation(LinearLayout.VERTICAL);
            summary.setPadding(dp(a, 15), dp(a, 15), dp(a, 15), dp(a, 15));
            // Diagonal three-colour gradient from top-left to bottom-right behind the summary.
            GradientDrawable sum = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR, new int[]{0xFFFFD8D3, 0xFFFFEDED, 0xFFFFEDCC});
            sum.setCornerRadius(dp(a, 22));
            summary.setBackground(sum);
            summary.setElevation(dp(a, 8));
            TextView sLabel = label(a, foodCheckout ? "Total pembayaran" : "Estimasi Perjalanan", 13, 0xFF45474B, false);
            sLabel.setGravity(Gravity.CENTER);
            summary.addView(sLabel);
            // The large amount, fee line and total start empty and are filled by updateFare.
            TextView displayLimited = label(a, "", 20, 0xFF11151A, true);
            displayLimited.setGravity(Gravity.CENTER);
            summary.addView(displayLimited, lp(a, 7));
            LinearLayout breakdown = new LinearLayout(a);
            breakdown.setOrientation(LinearLayout.VERTICAL);
            breakdown.setPadding(dp(a, 15), dp(a, 13), dp(a, 15), dp(a, 13));
            card(a, breakdown);
            breakdown.addView(label(a, "Rincian Biaya", 14, 0xFF11151A, true));
            TextView ongkir = label(a, "", 14, 0xFF15191F, true);
            TextView total = label(a, "", 17, 0xFFC9001C, true);
            breakdown.addView(row(a, foodCheckout ? "Ongkir" : "Tarif perjalanan", ongkir), lp(a, 12));
            if (foodCheckout) {
                breakdown.addView(row(a, "Produk di keranjang", label(a, rupiah(foodAmount), 14, 0xFF15191F, true)), lp(a, 8));
            }
            // The fee is read once here for its row; the total adds the current fee itself.
            int serviceFee = OperationalRuntime.fee();
            TextView serviceFeeView = label(a, rupiah(serviceFee), 14, 0xFF15191F, true);
            CustomerPromo.trackFee(serviceFeeView);
            breakdown.addView(row(a, "Biaya layanan", serviceFeeView), lp(a, 8));
            View line = new View(a);
            line.setBackgroundColor(0xFFE5E1E1);
            breakdown.addView(line, new LinearLayout.LayoutParams(-1, dp(a, 1)));
            breakdown.addView(row(a, "Total", total), lp(a, 9));
            summary.addView(breakdown, lp(a, 13));
            // The item list appears only for a food or mart checkout with a positive cart total.
            // It shows the cart field's string form under a heading.
            if (foodCheckout && foodAmount > 0) {
                try {
                    Field cf = a.getClass().getDeclaredField("cart");
                    cf.setAccessible(true);
                    String selectedItems = String.valueOf(cf.get(a)).trim();
                    if (!selectedItems.isEmpty()) {
                        TextView receiptItems = label(a, "Isi keranjang\n" + selectedItems, 12, 0xFF333941, false);
                        receiptItems.setPadding(dp(a, 12), dp(a, 11), dp(a, 12), dp(a, 11));
                        receiptItems.setBackground(shape(a, Color.WHITE, 13));
                        summary.addView(receiptItems, lp(a, 11));
                    }
                } catch (Exception ignored) {}
            }
            summary.addView(label(a, "ⓘ  Tarif dan waktu mengikuti perhitungan pesanan Anda.", 10, 0xFF565E62, false), lp(a, 12));
            // Math.min keeps the index within range, since detaching fareDisplay may have
            // shortened the list.
            content.addView(summary, Math.min(fareIndex, content.getChildCount()), lp(a,20));

            // Keep the original fare view alive but invisible so its text updates still drive the summary
            hiddenFare.setVisibility(View.GONE);
            // A 1x1 size, together with GONE, keeps the fare view in the tree but invisible.
            summary.addView(hiddenFare, new LinearLayout.LayoutParams(1, 1));
            Button action = orderButton;
            action.setTextColor(Color.WHITE);
            action.setTextSize(17);
            action.setMinHeight(dp(a, 59));
            action.setBackground(shape(a, 0xFFE00021, 28));
            action.setElevation(dp(a, 9));
            // foodAmount is assigned inside a try, so it is not effectively final and cannot be
            // captured. This copy can be.
            int productTotal = foodAmount;
            hiddenFare.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int i, int c, int after) {}
                @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                    // The summary is refreshed on every text change. Posting defers the recolor
                    // until after the current event, so it sees the enabled state that the update
                    // left.
                    updateFare(hiddenFare, displayLimited, ongkir, total, action, serviceFee, productTotal);
                    action.post(() -> action.setBackground(shape(a,
                            action.isEnabled()?0xFFE00021:0xFFC1C5C9,28)));
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            // Fills the summary once immediately, without waiting for the first text change.
            updateFare(hiddenFare, displayLimited, ongkir, total, action, serviceFee, foodAmount);
            if (noteButton != null) {
                noteButton.setTextColor(0xFFB6001A);
                noteButton.setBackgroundColor(Color.TRANSPARENT);
                noteButton.setAllCaps(false);
            }
            if (foodCheckout) {
                try {
                    // Moves the parent of MerchantStoreUI.cartTarget to the end of the form. Any
                    // failure here only logs a warning and the restyling continues.
                    Field cartField = Class.forName("id.biz.satset.delivery.MerchantStoreUI").getDeclaredField("cartTarget");
                    cartField.setAccessible(true);
                    View realCart = (View) cartField.get(null);
                    if (realCart != null && realCart.getParent() instanceof View) {
                        View realCarrier = (View) realCart.getParent();
                        detach(realCarrier);
                        if (realCarrier.getParent() != content) content.addView(realCarrier, lp(a,14));
                    }
                } catch (Exception e) {
                    Log.w("SatSetOrderVisual","Bar keranjang tidak tersedia",e);
                }
            }
            // The order button is moved last, so it ends below the cart bar.
            detach(action);
            content.addView(action, lp(a,14));
        } catch (Exception e) {
            // Everything the outer try catches ends here. Changes made before the failure remain.
            Log.e("SatSetOrderVisual","Gagal menyusun form",e);
        }
    }


    /**
     * The name takes all width left over through weight 1, and the value sits right after it at
     * its own width.
     */
    private static LinearLayout row(Activity a,String name,TextView value){LinearLayout r=new LinearLayout(a);r.setOrientation(LinearLayout.HORIZONTAL);r.setGravity(Gravity.CENTER_VERTICAL);r.addView(label(a,name,14,0xFF626A70,false),new LinearLayout.LayoutParams(0,-2,1));r.addView(value);return r;}
    /**
     * Passes the fare view, the three labels, the order button, the product amount and 0 to
     * CheckoutFareUI.update.
     */
    private static void updateFare(TextView fareView,TextView display,TextView ongkir,TextView total,Button order,int serviceFee,int foodAmount){CheckoutFareUI.update(fareView,display,ongkir,total,order,foodAmount,0);}

    /**
     * Gray dashed vertical connector made of 4 dp dashes with 4 dp gaps and a 2 dp stroke.
     */
    private static class Dots extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Dots(Activity a){ super(a); p.setColor(0xFFA1A6AC);p.setStrokeWidth(dp(a,2));p.setPathEffect(new DashPathEffect(new float[]{dp(a,4),dp(a,4)},0));}
        /**
         * The line sits at 88% of the width; a 360 px wide view draws it at x = 316.8.
         */
        @Override protected void onDraw(Canvas c){ super.onDraw(c); float x=getWidth()*0.88f; c.drawLine(x,0,x,getHeight(),p);} }

    /**
     * Pin icon drawn on a red circle for pickup or a gray rounded square for the destination.
     */
    private static class PinIcon extends Drawable {
        private final boolean pickup;
        private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        PinIcon(boolean pickup){this.pickup=pickup;}
        /**
         * The pin head centre is at 45% of the height. At 116 px square, r is 18.56, the head
         * centre is 52.2 px down and the tail tip is about 90.2 px down.
         */
        @Override public void draw(Canvas c){Rect b=getBounds();float w=b.width(),h=b.height();float cx=b.left+0.5f*w,cy=b.top+0.45f*h;p.setStyle(Paint.Style.FILL);p.setColor(pickup?0xFFE00020:0xFFA1A8AF);
            if(pickup){c.drawCircle(cx,b.top+h*0.5f,Math.min(w,h)*0.49f,p);}else{c.drawRoundRect(new RectF(b),Math.min(w,h)*0.26f,Math.min(w,h)*0.26f,p);}
            float r=Math.min(w,h)*0.16f;p.setColor(Color.WHITE);c.drawCircle(cx,cy,r,p);Path tail=new Path();tail.moveTo(cx-0.8f*r,cy+0.5f*r);tail.lineTo(cx,cy+2.05f*r);tail.lineTo(cx+0.8f*r,cy+0.5f*r);tail.close();c.drawPath(tail,p);
            p.setColor(pickup?0xFFE00020:0xFFA1A8AF);c.drawCircle(cx,cy,r*0.37f,p);}
        /**
         * Alpha and colour filter go to the one shared Paint; the icon reports itself translucent.
         */
        @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}

    /**
     * Icons drawn on a 24-unit grid, either a wallet or a lined note.
     */
    private static class ActionIcon extends Drawable {
        private final boolean wallet; private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ActionIcon(boolean wallet){this.wallet=wallet;}
        /**
         * The canvas is scaled from 24 units to the bounds, and the 1.9 stroke scales with it; 46
         * px bounds give a scale of about 1.92. restore undoes the translation and scale.
         */
        @Override public void draw(Canvas c){Rect b=getBounds();c.save();c.translate(b.left,b.top);c.scale(b.width()/24f,b.height()/24f);p.setColor(0xFFC80020);p.setStrokeWidth(1.9f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);p.setStyle(Paint.Style.STROKE);
            if(wallet){c.drawRoundRect(new RectF(2,5,22,20),3,3,p);c.drawLine(3,5,17,2,p);c.drawRoundRect(new RectF(14,10,23,17),2,2,p);p.setStyle(Paint.Style.FILL);c.drawCircle(17.5f,13.5f,1.25f,p);}
            else{c.drawRoundRect(new RectF(4,3,20,21),2,2,p);c.drawLine(8,8,16,8,p);c.drawLine(8,12,16,12,p);c.drawLine(8,16,13,16,p);}c.restore();}
        @Override public void setAlpha(int a){p.setAlpha(a);} @Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
}
