/*
 * Builds the customer screens in code from Android views, with no layout files. shell sets the
 * activity's content view and returns the scrolling body column for callers to fill. On the home
 * variant it adds a branded header with a bell, a location selector and a four-tab bottom bar. On
 * the subpage variant it adds a red title bar with a back arrow that returns home through show.
 * Taps on services go through openService, which either draws the delivery-choice subpage in place
 * or passes a key to StoryboardCustomer.Bridge. The static selectedKirim and selectedTitip strings
 * hold the choice made on that subpage for the screen opened next.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

public final class ReliableCustomerHome {
    /**
     * Shared palette: RED marks buttons, accents and the selected nav tab, INK and GRAY are
     * primary and secondary text, and PALE fills the rounded boxes behind service icons.
     */
    private static final int RED = Color.rgb(226, 0, 26);
    private static final int INK = Color.rgb(22, 31, 43);
    private static final int GRAY = Color.rgb(105, 116, 130);
    private static final int PALE = Color.rgb(255, 238, 241);

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ReliableCustomerHome() {}

    /**
     * Converts dp to pixels by multiplying by the display density and adding 0.5 before the int
     * cast truncates, which rounds to the nearest pixel; for example 17dp at density 2.75 gives
     * 46.75 + 0.5 = 47.25, so 47px.
     */
    private static int dp(Activity activity, int value) { return (int)(value * activity.getResources().getDisplayMetrics().density + .5f); }

    private static GradientDrawable shape(Activity activity, int color, int radius) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(activity, radius)); return shape;
    }

    private static TextView text(Activity activity, String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }

    private static LinearLayout column(Activity activity) { LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL); return column; }

    /**
     * Adds the child at full parent width (-1, MATCH_PARENT) and wrapped height (-2, WRAP_CONTENT)
     * with a top margin in dp. The parent's context is cast to Activity, so the parent must have
     * been created with an Activity, as every layout here is.
     */
    private static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp((Activity)parent.getContext(), topDp);
        parent.addView(child, params);
    }

    /**
     * Makes a filled red rounded button at least 48dp tall with bold white label text that runs
     * the given Runnable on each click.
     */
    private static Button button(Activity activity, String label, Runnable onClick) {
        Button button = new Button(activity);
        button.setText(label); button.setAllCaps(false); button.setTextSize(15); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setTextColor(Color.WHITE);
        button.setBackground(shape(activity, RED, 12)); button.setMinHeight(dp(activity, 48));
        button.setOnClickListener(v -> onClick.run()); return button;
    }

    /**
     * Replaces the activity's whole content view on every call and returns the body column inside
     * the ScrollView. When subpage is true, active is shown as the header title; when it is false,
     * the home header, location card and bottom bar are built instead.
     */
    private static LinearLayout shell(Activity activity, String active, boolean subpage) {
        activity.getWindow().setStatusBarColor(Color.rgb(192, 0, 20));
        LinearLayout root = column(activity); root.setBackgroundColor(Color.rgb(248, 249, 251));
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        // The subpage header gets more vertical padding (16/14dp against 10/11dp), which fits the
        // larger single-line title.
        header.setPadding(dp(activity, 18), dp(activity, subpage ? 16 : 10), dp(activity, 18), dp(activity, subpage ? 14 : 11));
        header.setBackgroundColor(subpage ? RED : Color.WHITE);
        if (subpage) {
            TextView back = text(activity, "‹", 34, Color.WHITE, false); back.setPadding(0, 0, dp(activity, 16), 0);
            // The back arrow always rebuilds the home screen through show rather than returning to
            // whatever screen came before.
            back.setOnClickListener(v -> show(activity)); header.addView(back);
        }
        LinearLayout brand = column(activity);
        if (subpage) brand.addView(text(activity, active, 21, Color.WHITE, true)); else {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            // try-with-resources closes the asset stream. Any failure, such as a missing asset or
            // a decode error, is swallowed, so the row just lacks the logo and still shows the
            // text labels.
            try (InputStream stream = activity.getAssets().open("customer_logo.webp")) {
                ImageView logo = new ImageView(activity); logo.setImageBitmap(BitmapFactory.decodeStream(stream));
                row.addView(logo, new LinearLayout.LayoutParams(dp(activity, 43), dp(activity, 43)));
            } catch (Exception ignored) {}
            LinearLayout labels = column(activity); labels.setPadding(dp(activity, 8), 0, 0, 0);
            labels.addView(text(activity, "SATSET", 22, INK, true)); labels.addView(text(activity, "CUSTOMER", 10, RED, true)); row.addView(labels); brand.addView(row);
        }
        // A zero width with weight 1 makes the brand block take all the leftover width, which
        // pushes the bell to the right edge.
        header.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        if (!subpage) {
            View bell = new View(activity) {
                private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
                @Override protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // Centres a 32dp square inside the view and scales it so the drawing can use a
                    // 0–32 unit grid. In the 44×48dp bell view this shifts by (44−32)/2 = 6dp
                    // horizontally and 8dp vertically.
                    canvas.save(); canvas.translate((getWidth() - dp(activity, 32)) / 2f, (getHeight() - dp(activity, 32)) / 2f);
                    canvas.scale(dp(activity, 32) / 32f, dp(activity, 32) / 32f);
                    pen.setColor(INK); pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(2.6f); pen.setStrokeCap(Paint.Cap.ROUND); pen.setStrokeJoin(Paint.Join.ROUND);
                    // Draws the bell outline: straight sides from y 13 to 17, a cubic dome over
                    // the top, flared feet out to x 6 and 26, then the rim line and the small
                    // clapper arc below it.
                    Path path = new Path(); path.moveTo(6,24); path.quadTo(9,21,9,17); path.lineTo(9,13);
                    path.cubicTo(9,3,23,3,23,13); path.lineTo(23,17); path.quadTo(23,21,26,24); path.close();
                    canvas.drawPath(path, pen); canvas.drawLine(5,24,27,24,pen); canvas.drawArc(13,22,19,29,0,180,false,pen); canvas.restore();
                }
            };
            bell.setContentDescription("Buka notifikasi SatSet");
            // The notification screen is opened through the same bridge call used by the bottom
            // tabs, with a null second argument.
            bell.setOnClickListener(v -> new StoryboardCustomer.Bridge(activity, null).open("notifications"));
            header.addView(bell, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 48)));
        }
        root.addView(header);
        if (!subpage) {
            LinearLayout selector = new LinearLayout(activity); selector.setGravity(Gravity.CENTER_VERTICAL);
            selector.setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10)); selector.setBackground(shape(activity, Color.WHITE, 14));
            TextView marker = text(activity, "●", 22, RED, true); marker.setGravity(Gravity.CENTER); selector.addView(marker, new LinearLayout.LayoutParams(dp(activity, 31), dp(activity, 42)));
            LinearLayout labels = column(activity); labels.setPadding(dp(activity, 7), 0, 0, 0); labels.addView(text(activity, "Lokasi saat ini", 11, GRAY, false));
            // This placeholder stays until the location helper writes a real place. A single line
            // with an end ellipsis keeps long addresses from growing the card.
            TextView place = text(activity, "Membaca lokasi Anda…", 13, INK, true); place.setSingleLine(true); place.setEllipsize(TextUtils.TruncateAt.END); add(labels, place, 2); selector.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            TextView chevron = text(activity, "⌄", 22, INK, false); chevron.setGravity(Gravity.CENTER); selector.addView(chevron, new LinearLayout.LayoutParams(dp(activity, 32), dp(activity, 42)));
            LinearLayout locationCard = column(activity); locationCard.setBackgroundColor(Color.WHITE); locationCard.setPadding(dp(activity, 17), 0, dp(activity, 17), dp(activity, 13)); locationCard.addView(selector); root.addView(locationCard);
            // The first lookup runs as soon as the card is built, and each later tap on the
            // selector asks the helper to refresh the same TextView.
            bindHomeLocation(activity, place);
            selector.setOnClickListener(v -> refreshHomeLocation(activity, place));
            selector.setContentDescription("Perbarui lokasi saat ini");
        }
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true);
        LinearLayout body = column(activity); body.setPadding(dp(activity, 16), dp(activity, 15), dp(activity, 16), dp(activity, 21)); scroll.addView(body);
        // A zero height with weight 1 lets the scroll area fill the space between the header and
        // the bottom bar. The body is also stored as the root's tag so code holding only the root
        // can reach it.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1)); root.setTag(body);
        // The bottom bar is added after the scroll view so it sits below it. setContentView then
        // swaps in the finished tree.
        if (!subpage) bottom(activity, root); activity.setContentView(root); return body;
    }

    // The location helper is resolved reflectively; any failure shows a placeholder label instead.
    private static void bindHomeLocation(Activity activity, TextView place) {
        // Looks up a static bind(MainActivity, TextView), which is why invoke gets a null
        // receiver. If the activity is not a MainActivity, invoke throws IllegalArgumentException,
        // and errors thrown inside bind come wrapped in InvocationTargetException. Both are caught
        // like a missing class and show the fallback label.
        try {
            Class<?>[] types = {Class.forName("id.biz.satset.delivery.MainActivity"), TextView.class};
            Class.forName("id.biz.satset.delivery.HomeLocation").getMethod("bind", types).invoke(null, activity, place);
        } catch (Exception e) { place.setText("\ud83d\udccd  Lokasi belum tersedia"); }
    }

    /**
     * Same reflective pattern as bindHomeLocation, but it calls the static refresh method, so the
     * selector's taps get the same fallback label on any failure.
     */
    private static void refreshHomeLocation(Activity activity, TextView place) {
        try {
            Class<?>[] types = {Class.forName("id.biz.satset.delivery.MainActivity"), TextView.class};
            Class.forName("id.biz.satset.delivery.HomeLocation").getMethod("refresh", types).invoke(null, activity, place);
        } catch (Exception e) { place.setText("\ud83d\udccd  Lokasi belum tersedia"); }
    }

    /**
     * Builds four equal-width 56dp tabs from the parallel labels and keys arrays. Only index 0 is
     * marked selected, so the bar always highlights the home tab wherever it is shown.
     */
    private static void bottom(Activity activity, LinearLayout root) {
        LinearLayout navigation = new LinearLayout(activity); navigation.setBackgroundColor(Color.WHITE); navigation.setPadding(dp(activity,4), dp(activity,7), dp(activity,4), dp(activity,8));
        String[] labels = {"Beranda", "Pesanan", "Riwayat", "Akun"}; String[] keys = {"home", "orders", "history", "profile"};
        for (int index = 0; index < labels.length; index++) {
            String key = keys[index];
            // key is copied into a loop-local variable so each lambda keeps its own tab. "home"
            // rebuilds the home screen in place, and every other key is handed to the bridge's
            // open.
            navigation.addView(navItem(activity, key, labels[index], index == 0, () -> {
                if (key.equals("home")) show(activity); else new StoryboardCustomer.Bridge(activity, null).open(key);
            }), new LinearLayout.LayoutParams(0, dp(activity, 56), 1));
        }
        root.addView(navigation);
    }

    /**
     * Returns a clickable column holding a 24-unit stroke icon and a label. Selected items use RED
     * and a bold label, and the rest use GRAY. Keys other than home, orders and history fall
     * through to the last branch and draw the person icon.
     */
    public static View navItem(Activity activity, String key, String label, boolean selected, Runnable action) {
        LinearLayout item = column(activity); item.setGravity(Gravity.CENTER); int color = selected ? RED : GRAY;
        item.addView(new View(activity) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                // The icon view is 25dp square and the drawing grid is 24dp, so the translate
                // offsets by about half a dp on each side before scaling the grid to pixels.
                super.onDraw(canvas); canvas.save(); canvas.translate((getWidth()-dp(activity,24))/2f, (getHeight()-dp(activity,24))/2f); canvas.scale(dp(activity,24)/24f, dp(activity,24)/24f);
                paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.9f); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND); Path path = new Path();
                if (key.equals("home")) { path.moveTo(3,11); path.lineTo(12,3); path.lineTo(21,11); path.moveTo(5,10); path.lineTo(5,21); path.lineTo(19,21); path.lineTo(19,10); canvas.drawPath(path,paint); canvas.drawLine(10,21,10,15,paint); canvas.drawLine(10,15,14,15,paint); canvas.drawLine(14,15,14,21,paint); }
                else if (key.equals("orders")) { canvas.drawRoundRect(5,4,19,22,2,2,paint); canvas.drawLine(9,3,15,3,paint); for (int y=9;y<=17;y+=4) canvas.drawLine(8,y,16,y,paint); }
                else if (key.equals("history")) { canvas.drawArc(3,3,21,21,-75,320,false,paint); path.moveTo(3,4); path.lineTo(3,10); path.lineTo(9,10); canvas.drawPath(path,paint); canvas.drawLine(12,7,12,12,paint); canvas.drawLine(12,12,16,14,paint); }
                else { canvas.drawCircle(12,8,3.5f,paint); canvas.drawArc(4,12,20,24,180,180,false,paint); }
                canvas.restore();
            }
        }, new LinearLayout.LayoutParams(dp(activity,25), dp(activity,25)));
        TextView text = text(activity, label, 11, color, selected); text.setGravity(Gravity.CENTER); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,-2); params.topMargin=dp(activity,2); item.addView(text, params);
        item.setContentDescription(label); item.setOnClickListener(v -> action.run()); return item;
    }

    /**
     * Creates a white rounded card with equal padding on all sides, adds it to parent with a 12dp
     * top margin, and returns it so the caller can fill it.
     */
    private static LinearLayout card(Activity activity, LinearLayout parent, int padding) {
        LinearLayout card = column(activity); card.setPadding(dp(activity,padding), dp(activity,padding), dp(activity,padding), dp(activity,padding)); card.setBackground(shape(activity, Color.WHITE,17)); add(parent,card,12); return card;
    }

    /**
     * The color argument is plain text placed before the title with two spaces, not a colour
     * value. A tap sends key through openService.
     */
    private static void service(Activity activity, LinearLayout parent, String color, String title, String subtitle, String key) {
        LinearLayout card = card(activity, parent, 17); add(card, text(activity, color + "  " + title, 19, INK, true), 0); add(card, text(activity, subtitle, 13, GRAY, false), 7);
        card.setOnClickListener(v -> openService(activity, key)); card.setContentDescription(title + ". Ketuk untuk memesan");
    }

    /**
     * The tile has zero width and weight 1, so tiles placed together in one horizontal row share
     * its width equally, each 124dp tall with 4dp side and 7dp bottom margins. The icon comes from
     * CustomerServiceIcons built with the same key the tile opens.
     */
    private static void serviceTile(Activity activity, LinearLayout parent, String glyph, String title, String subtitle, String key) {
        LinearLayout tile = column(activity); tile.setPadding(dp(activity,9), dp(activity,10), dp(activity,9), dp(activity,9)); tile.setGravity(Gravity.CENTER); tile.setBackground(shape(activity,Color.WHITE,16));
        LinearLayout box = column(activity); box.setGravity(Gravity.CENTER); box.setBackground(shape(activity,PALE,15));
        box.addView(new CustomerServiceIcons(activity, key), new LinearLayout.LayoutParams(dp(activity,54), dp(activity,54)));
        tile.addView(box, new LinearLayout.LayoutParams(dp(activity,62), dp(activity,62)));
        // Title and subtitle are both single-line with an end ellipsis, because the tile's fixed
        // 124dp height leaves no room for wrapping.
        TextView label = text(activity,title,15,INK,true); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END); label.setGravity(Gravity.CENTER); add(tile,label,7);
        TextView detail=text(activity,subtitle,11,GRAY,false); detail.setSingleLine(true); detail.setEllipsize(TextUtils.TruncateAt.END); detail.setGravity(Gravity.CENTER); add(tile,detail,4);
        tile.setOnClickListener(v -> openService(activity,key)); tile.setContentDescription(title + ", " + subtitle);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,dp(activity,124),1); params.setMargins(dp(activity,4),0,dp(activity,4),dp(activity,7)); parent.addView(tile,params);
    }

    /**
     * Builds a horizontal card with a 53dp pale box holding a 39dp ServiceGlyph on the left and
     * the labels filling the rest. It is added with a 4dp top margin, tighter than the 12dp cards
     * from card.
     */
    private static void wideService(Activity activity, LinearLayout parent, String title, String subtitle, String key) {
        LinearLayout card = new LinearLayout(activity); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(dp(activity,15), dp(activity,10), dp(activity,13), dp(activity,10)); card.setBackground(shape(activity,Color.WHITE,16));
        LinearLayout box = column(activity); box.setGravity(Gravity.CENTER); box.setBackground(shape(activity,PALE,14));
        ServiceGlyph glyph = new ServiceGlyph(activity,key); box.addView(glyph,new LinearLayout.LayoutParams(dp(activity,39),dp(activity,39)));
        card.addView(box,new LinearLayout.LayoutParams(dp(activity,53),dp(activity,53))); LinearLayout labels=column(activity); labels.setPadding(dp(activity,14),0,0,0);
        add(labels,text(activity,title,15,INK,true),0); add(labels,text(activity,subtitle,11,GRAY,false),3); card.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
        card.setOnClickListener(v->openService(activity,key)); card.setContentDescription(title + ", " + subtitle); add(parent,card,4);
    }

    /**
     * Draws a red outline icon picked by key on a 48-unit grid stretched to the view's size, so a
     * non-square view distorts it. "parcel" and "kirim" share the box drawing, and a key with no
     * case draws nothing.
     */
    static final class ServiceGlyph extends View {
        private final String key; private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        ServiceGlyph(Activity activity, String key){super(activity);this.key=key;}
        @Override protected void onDraw(Canvas canvas){
            // Scaling x and y separately by width/48 and height/48 makes the hard-coded
            // coordinates fill the view; for example a 34dp glyph maps unit 24 to 17dp.
            super.onDraw(canvas); canvas.save(); canvas.scale(getWidth()/48f,getHeight()/48f); pen.setColor(RED); pen.setStrokeWidth(2.6f); pen.setStrokeCap(Paint.Cap.ROUND); pen.setStrokeJoin(Paint.Join.ROUND); pen.setStyle(Paint.Style.STROKE); Path path=new Path();
            switch(key){
                case "ride": canvas.drawCircle(11,34,5,pen); canvas.drawCircle(37,34,5,pen); canvas.drawCircle(23,10,3,pen); path.moveTo(19,16); path.lineTo(27,19); path.lineTo(31,29); path.moveTo(20,17); path.lineTo(17,26); path.lineTo(28,26); path.moveTo(12,34); path.lineTo(17,26); path.lineTo(27,34); path.lineTo(37,34); path.moveTo(28,23); path.lineTo(36,22); path.lineTo(40,28); canvas.drawPath(path,pen); break;
                case "food": canvas.drawCircle(24,14,2,pen); canvas.drawArc(9,12,39,40,180,180,false,pen); canvas.drawLine(7,36,41,36,pen); canvas.drawLine(12,42,36,42,pen); break;
                case "mart": path.moveTo(5,9); path.lineTo(10,9); path.lineTo(16,32); path.lineTo(37,32); path.lineTo(42,16); path.lineTo(12,16); canvas.drawPath(path,pen); canvas.drawLine(19,25,39,25,pen); canvas.drawCircle(20,39,2,pen); canvas.drawCircle(35,39,2,pen); break;
                case "parcel": case "kirim": path.moveTo(7,17); path.lineTo(24,9); path.lineTo(41,17); path.lineTo(41,35); path.lineTo(24,43); path.lineTo(7,35); path.close(); path.moveTo(7,17); path.lineTo(24,25); path.lineTo(41,17); path.moveTo(24,25); path.lineTo(24,43); path.moveTo(16,13); path.lineTo(33,21); path.lineTo(33,27); canvas.drawPath(path,pen); break;
                case "pickup": canvas.drawRoundRect(9,11,31,37,2,2,pen); canvas.drawLine(9,17,31,17,pen); canvas.drawLine(36,19,36,35,pen); canvas.drawLine(31,30,36,35,pen); canvas.drawLine(36,35,41,30,pen); break;
                case "shop": canvas.drawRoundRect(9,17,39,39,2,2,pen); canvas.drawLine(7,17,12,9,pen); canvas.drawLine(12,9,36,9,pen); canvas.drawLine(36,9,41,17,pen); canvas.drawLine(18,25,30,25,pen); canvas.drawLine(18,25,18,39,pen); canvas.drawLine(30,25,30,39,pen); break;
            }
            canvas.restore();
        }
    }

    /**
     * Keyword checks run in a fixed order, so text matching several groups takes the first. "paket
     * makan" goes to kirim, "makan siang" goes to food, and any other non-blank text such as "
     * Bandara " opens a ride with the trimmed original-case text "Bandara". Blank input opens a
     * plain ride, and true is always returned so the action counts as handled.
     */
    static boolean onSearchAction(EditText input, Activity activity, TextView target, int actionId, KeyEvent event) {
        String query = input.getText().toString().toLowerCase();
        if (query.contains("titip") || query.contains("kirim") || query.contains("paket")) openService(activity, "kirim");
        else if (query.contains("food") || query.contains("makan")) openService(activity, "food");
        else if (query.contains("mart") || query.contains("belanja")) openService(activity, "mart");
        else if (!query.trim().isEmpty()) new StoryboardCustomer.Bridge(activity, null).openRideWithDestination(input.getText().toString().trim());
        else openService(activity, "ride");
        return true;
    }

    /**
     * "kirim" draws the delivery-choice subpage in place instead of leaving this screen. "titip"
     * and every other key are passed unchanged to the bridge's open.
     */
    private static void openService(Activity activity, String key) {
        if (key.equals("kirim")) selectKirim(activity);
        else if (key.equals("titip")) new StoryboardCustomer.Bridge(activity,null).open("titip");
        else new StoryboardCustomer.Bridge(activity,null).open(key);
    }
    /**
     * Mutable static state shared by every screen in the process. The defaults hold until a card
     * in selectKirim overwrites one just before opening the matching flow.
     */
    static String selectedTitip = "Titip Makanan", selectedKirim = "Paket";
    /**
     * Renders the "SatSet Jastip" subpage with three cards built from the title, sub and glyph
     * arrays, which must stay the same length and in the same order.
     */
    private static void selectKirim(Activity activity) {
        LinearLayout body = shell(activity, "SatSet Jastip", true);
        add(body,text(activity,"Apa yang kamu butuhkan?",23,INK,true),3); add(body,text(activity,"Pilih cara pengantaran. Rincian barang bisa diisi saat memesan.",14,GRAY,false),7);
        String[] title={"Kirim Barang","Titip Belanja","Ambil Pesanan"}, sub={"Paket, dokumen, atau barang lainnya","Driver membelikan makanan atau kebutuhanmu","Driver mengambil pesanan yang sudah kamu bayar"}, glyph={"parcel","shop","pickup"};
        for(int i=0;i<title.length;i++){
            LinearLayout card=card(activity,body,18); LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); LinearLayout box=column(activity); box.setGravity(Gravity.CENTER); box.setBackground(shape(activity,PALE,13));
            box.addView(new ServiceGlyph(activity,glyph[i]),new LinearLayout.LayoutParams(dp(activity,34),dp(activity,34))); row.addView(box,new LinearLayout.LayoutParams(dp(activity,46),dp(activity,46)));
            LinearLayout labels=column(activity); labels.setPadding(dp(activity,13),0,0,0); add(labels,text(activity,title[i],17,INK,true),0); add(labels,text(activity,sub[i],12,GRAY,false),5); row.addView(labels,new LinearLayout.LayoutParams(0,-2,1)); row.addView(text(activity,"›",25,GRAY,false)); card.addView(row); card.setContentDescription(title[i]+". "+sub[i]);
            // choice is an effectively final copy of i for the lambda. Card 0 sets selectedKirim
            // and opens "kirim". Cards 1 and 2 both open "titip" with selectedTitip set to "Titip
            // Barang atau Makanan" or "Ambil Pesanan".
            int choice=i; card.setOnClickListener(v->{if(choice==0){selectedKirim="Paket, dokumen, atau barang"; new StoryboardCustomer.Bridge(activity,null).open("kirim");} else {selectedTitip=choice==1?"Titip Barang atau Makanan":"Ambil Pesanan";new StoryboardCustomer.Bridge(activity,null).open("titip");}});
        }
    }

    /**
     * Rendering the home screen is delegated to HomeReference, and the back arrow and the home tab
     * both come through here.
     */
    public static void show(Activity activity) { HomeReference.show(activity); }
}
