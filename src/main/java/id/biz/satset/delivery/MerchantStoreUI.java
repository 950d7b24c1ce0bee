/*
 * Restyles a merchant store screen that a host activity has already built. prepare adds a banner,
 * a name and address block and a category chip strip after the search field, and moves the cart
 * summary and checkout button into a fixed bar. setBanner fills the banner later. decorateMenu
 * rebuilds the chips and regroups menu buttons into two-column product cards; tapping a card's
 * button flies a token to the checkout button. State lives in static fields, so prepare must run
 * first for a merchant, and calls carrying another merchant id are ignored. The code reads the
 * host's private fields "content" and "selectedMerchantUid" by reflection and depends on the order
 * of its views.
 */
package id.biz.satset.delivery;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

public final class MerchantStoreUI {
    /**
     * Packed ARGB colours for the red accent, main text and secondary text.
     */
    private static final int RED = 0xffdf001e, INK = 0xff17212d, MUTED = 0xff75808e;
    /**
     * currentId ties later setBanner and decorateMenu calls to the merchant last passed to
     * prepare. selectedCategory picks which chip is drawn highlighted; empty means "Semua".
     */
    private static String currentId = "", selectedCategory = "";
    /**
     * Views created by prepare and cleared at every prepare call. setBanner uses bannerView,
     * decorateMenu fills tabs, and cartTarget is where the fly animation ends; it stays null if no
     * checkout bar was built.
     */
    private static ImageView bannerView; private static LinearLayout tabs; private static View cartTarget;
    private MerchantStoreUI() {}
    /**
     * Converts dp to pixels, rounding half up: at density 2.75, 142 dp gives 390.5 + 0.5, so 391
     * px.
     */
    private static int dp(Activity a, int v) { return (int)(v * a.getResources().getDisplayMetrics().density + .5f); }
    /**
     * Solid rounded rectangle whose corner radius is given in dp.
     */
    private static GradientDrawable bg(Activity a, int color, int r) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(a, r)); return g; }
    /**
     * setTextSize with a plain number is read as sp.
     */
    private static TextView label(Activity a, String t, int sp, int color, boolean bold) { TextView v = new TextView(a); v.setText(t); v.setTextSize(sp); v.setTextColor(color); if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return v; }
    // Decodes a "data:image/...;base64,..." URI at half resolution; oversized or malformed data yields null.
    private static Bitmap image(String data){ if(data==null||!data.startsWith("data:image/")||data.length()>220000)return null; try{int c=data.indexOf(',');if(c<0)return null;byte[]b=Base64.decode(data.substring(c+1),0);BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=2;return BitmapFactory.decodeByteArray(b,0,b.length,o);}catch(Exception ignored){return null;}}
    // The host activity keeps its scrollable body in a private field named "content".
    private static LinearLayout content(Activity a) throws Exception { Field f = a.getClass().getDeclaredField("content"); f.setAccessible(true); return (LinearLayout) f.get(a); }
    /**
     * Any exception stops the remaining steps silently, which can leave the screen half restyled.
     * The static state is still reset first.
     */
    public static void prepare(Activity a, String id, String name, String address, String image, String type) {
        currentId = id; selectedCategory = ""; bannerView = null; tabs = null; cartTarget = null;
        try {
            // shell is the first child of the window's content frame. Its first child is treated
            // as the header bar.
            LinearLayout c = content(a); if (c == null) return; LinearLayout shell = (LinearLayout) ((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
            // The header's first child returns to the merchant catalog for this type. Any type
            // other than "mart" is labelled Food.
            if (shell.getChildCount() > 0 && shell.getChildAt(0) instanceof LinearLayout) { LinearLayout header = (LinearLayout) shell.getChildAt(0); if (header.getChildCount()>0) header.getChildAt(0).setOnClickListener(v -> MerchantCatalogUI.show(a,type)); if (header.getChildCount()>1 && header.getChildAt(1) instanceof TextView) ((TextView)header.getChildAt(1)).setText("SatSet " + ("mart".equals(type) ? "Mart" : "Food")); }
            FrameLayout hero = new FrameLayout(a); hero.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xffe7002b,0xffaa0021}));hero.setClipToOutline(true);hero.setContentDescription("Banner toko "+name);
            bannerView = new ImageView(a);bannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);hero.addView(bannerView,new FrameLayout.LayoutParams(-1,-1));TextView hd=label(a,"SatSet "+( "mart".equals(type)?"Mart":"Food"),23,Color.WHITE,true);hd.setPadding(dp(a,18),0,0,dp(a,15));hero.addView(hd,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM));
            // The hero goes in at index 0 and the info block at index 1. This shifts the body's
            // original first child to index 2, which the next check relies on.
            LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,dp(a,142));hp.bottomMargin=dp(a,16);c.addView(hero,0,hp);
            LinearLayout info=new LinearLayout(a);info.setOrientation(LinearLayout.VERTICAL);info.addView(label(a,name,22,INK,true));if(address!=null&&!address.trim().isEmpty()){TextView ad=label(a,"\u25CF "+address,12,MUTED,false);ad.setMaxLines(2);LinearLayout.LayoutParams addp=new LinearLayout.LayoutParams(-1,-2);addp.topMargin=dp(a,5);info.addView(ad,addp);}LinearLayout.LayoutParams ip=new LinearLayout.LayoutParams(-1,-2);ip.bottomMargin=dp(a,16);c.addView(info,1,ip);
            if(c.getChildCount()>2&&c.getChildAt(2)instanceof LinearLayout){LinearLayout h=(LinearLayout)c.getChildAt(2);if(h.getChildCount()>0&&h.getChildAt(0) instanceof TextView)((TextView)h.getChildAt(0)).setText("mart".equals(type)?"Produk toko":"Menu restoran");}
            // The chip strip goes right after the first EditText. If there is none, tabs is
            // created but never attached, and decorateMenu then skips building chips.
            HorizontalScrollView scroll=new HorizontalScrollView(a);scroll.setHorizontalScrollBarEnabled(false);tabs=new LinearLayout(a);tabs.setGravity(Gravity.CENTER_VERTICAL);tabs.setPadding(0,dp(a,4),0,dp(a,10));scroll.addView(tabs);int anchor=-1;for(int i=0;i<c.getChildCount();i++)if(c.getChildAt(i) instanceof EditText){anchor=i;break;}if(anchor>=0)c.addView(scroll,anchor+1);
            // The banner is decoded only after the layout work, so a bad image cannot block it.
            relocateCheckout(a,c,shell);Bitmap banner=image(image);if(banner!=null)bannerView.setImageBitmap(banner);
        } catch (Exception ignored) {}
    }
    // Moves the cart summary and checkout button out of the scrolling body into a fixed bar.
    private static void relocateCheckout(Activity a, LinearLayout c, LinearLayout shell){TextView cart=null;Button checkout=null;for(int i=0;i<c.getChildCount();i++){View v=c.getChildAt(i);if(v instanceof TextView&&((TextView)v).getText().toString().startsWith("Keranjang"))cart=(TextView)v;if(v instanceof Button&&((Button)v).getText().toString().contains("CHECKOUT"))checkout=(Button)v;}if(cart==null||checkout==null)return;c.removeView(cart);c.removeView(checkout);LinearLayout bar=new LinearLayout(a);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setBackgroundColor(Color.WHITE);bar.setPadding(dp(a,15),dp(a,8),dp(a,15),dp(a,8));cart.setTextSize(14);cart.setTextColor(INK);bar.addView(cart,new LinearLayout.LayoutParams(0,-2,1));checkout.setText("Lihat keranjang \u2192");FoodMartCheckout.attach(a,checkout);checkout.setTextColor(Color.WHITE);checkout.setAllCaps(false);checkout.setBackground(bg(a,RED,12));checkout.setMinHeight(dp(a,47));LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp(a,170),dp(a,47));bar.addView(checkout,cp);cartTarget=checkout;shell.addView(bar,Math.min(2,shell.getChildCount()));}
    /**
     * Results for a merchant other than the one prepared, or arriving after the banner left the
     * window, are dropped. Alpha is reset so a dimmed banner shows fully.
     */
    public static void setBanner(Activity a, String merchantId, String image) { if (!merchantId.equals(currentId) || bannerView == null || !bannerView.isAttachedToWindow()) return; Bitmap b = image(image); if (b != null) { bannerView.setImageBitmap(b); bannerView.setAlpha(1f); } }
    /**
     * Each call removes and re-adds every child of parent, so it can run again after the host
     * rebuilds its menu list.
     */
    public static void decorateMenu(Activity a, LinearLayout parent, EditText search, JSONObject menu) {
        if (parent == null || menu == null || !parent.isAttachedToWindow()) return; boolean active;
        // The host's selected merchant must equal currentId. If the field can't be read, nothing
        // changes.
        try { Field f = a.getClass().getDeclaredField("selectedMerchantUid"); f.setAccessible(true); active = currentId.equals(f.get(a)); } catch (Exception e) { return; }
        if (!active) return;
        // The children are copied first because removeAllViews detaches them, and the loop below
        // re-adds them in their old order.
        ArrayList<View> old = new ArrayList<>(); for (int i=0;i<parent.getChildCount();i++) old.add(parent.getChildAt(i));
        parent.removeAllViews();
        // The LinkedHashSet drops duplicate category names and keeps the order in which
        // menu.keys() yields them.
        LinkedHashSet<String> categories = new LinkedHashSet<>(); Iterator<String> k = menu.keys();
        // Items without "active" count as active. Inactive, sold-out or uncategorised items add no
        // chip.
        while(k.hasNext()){JSONObject o=menu.optJSONObject(k.next());if(o!=null&&o.optBoolean("active",true)&&!o.optBoolean("soldOut",false)){String cat=o.optString("category","").trim();if(!cat.isEmpty())categories.add(cat);}}
        // "Semua" carries an empty category, so tapping it clears the search text.
        if(tabs!=null&&tabs.isAttachedToWindow()){tabs.removeAllViews();addChip(a,"Semua",search,"");for(String cat:categories)addChip(a,cat,search,cat);}
        // Menu buttons are regrouped into two-column rows of product cards.
        LinearLayout row=null;int idx=0;
        // Non-button views are re-added in place, and buttons fill rows two at a time. For old =
        // [header, A, B, C], the result is header, row(A, B), row(C). A non-button between A and B
        // lands after that row, because the row is added when A is placed. The title is the button
        // text before the "  •  " separator.
        for(View v:old){if(!(v instanceof Button)){parent.addView(v);continue;}Button card=(Button)v;String raw=card.getText().toString();int p=raw.indexOf("  \u2022  ");String title=p<0?raw:raw.substring(0,p);JSONObject o=findMenu(menu,title);if(idx%2==0){row=new LinearLayout(a);row.setOrientation(LinearLayout.HORIZONTAL);LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.bottomMargin=dp(a,12);parent.addView(row,rp);}productCard(a,row,card,title,o,raw,idx%2==0);idx++;}
    }
    /**
     * Returns the first item whose "name" equals the title. If there is no match, an empty object
     * is returned, so productCard falls back to its default image, description and price.
     */
    private static JSONObject findMenu(JSONObject m,String title){Iterator<String>k=m.keys();while(k.hasNext()){JSONObject o=m.optJSONObject(k.next());if(o!=null&&title.equals(o.optString("name")))return o;}return new JSONObject();}
    /**
     * The && binds tighter than ||, so a chip is highlighted if it matches selectedCategory, or if
     * it is "Semua" while nothing is selected. The colours are fixed when the chip is built, so a
     * tap changes the highlight only once the chips are rebuilt.
     */
    private static void addChip(Activity a,String text,EditText search,String cat){TextView c=label(a,text,13,text.equals(selectedCategory)||text.equals("Semua")&&selectedCategory.isEmpty()?RED:INK,true);c.setPadding(dp(a,13),dp(a,10),dp(a,13),dp(a,10));c.setBackground(bg(a,text.equals(selectedCategory)||text.equals("Semua")&&selectedCategory.isEmpty()?0xffffe8ec:Color.WHITE,20));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2);lp.rightMargin=dp(a,7);tabs.addView(c,lp);c.setOnClickListener(v->{selectedCategory=cat;search.setText(cat);});}
    /**
     * The price is the text after the five-character separator, up to the last '+' if one follows
     * it. For example, "Nasi  •  Rp 20.000  +" gives "Rp 20.000". The original button is reused as
     * the small "+" so its click handler still runs. The touch listener returns false so that
     * click still fires; a release inside the button posts the fly animation with the card's
     * bitmap, or a plain "+" token when there is none. The token follows a quadratic curve whose
     * control point sits 100 dp above the higher end. Over 1050 ms it shrinks to 55% and fades
     * after t = 0.75, then is removed at t = 1.
     */
    private static void productCard(Activity a,LinearLayout row,Button card,String title,JSONObject o,String raw,boolean left){LinearLayout cell=new LinearLayout(a);cell.setOrientation(LinearLayout.VERTICAL);cell.setBackground(bg(a,Color.WHITE,15));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);if(left)lp.rightMargin=dp(a,9);row.addView(cell,lp);FrameLayout img=new FrameLayout(a);img.setBackground(bg(a,0xffffeef1,14));TextView ic=label(a,"SatSet",17,RED,true);ic.setGravity(Gravity.CENTER);img.addView(ic,new FrameLayout.LayoutParams(-1,-1));String b64=o.optString("imageBase64","");Bitmap b=image(b64);if(b!=null){ImageView iv=new ImageView(a);iv.setImageBitmap(b);iv.setScaleType(ImageView.ScaleType.CENTER_CROP);iv.setBackground(bg(a,0xffffeef1,14));iv.setClipToOutline(true);img.addView(iv,new FrameLayout.LayoutParams(-1,-1));}cell.addView(img,new LinearLayout.LayoutParams(-1,dp(a,126)));TextView name=label(a,title,14,INK,true);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(dp(a,9),dp(a,10),dp(a,9),0);cell.addView(name);String desc=o.optString("description","");if(!desc.trim().isEmpty()){TextView d=label(a,desc,11,MUTED,false);d.setMaxLines(2);d.setEllipsize(TextUtils.TruncateAt.END);d.setPadding(dp(a,9),dp(a,3),dp(a,9),0);cell.addView(d);}LinearLayout foot=new LinearLayout(a);foot.setGravity(Gravity.CENTER_VERTICAL);foot.setPadding(dp(a,9),dp(a,8),dp(a,9),dp(a,9));int pp=raw.indexOf("  \u2022  ");String price="";if(pp>=0){int ls=raw.lastIndexOf('+');price=raw.substring(pp+5,ls>pp?ls:raw.length()).trim();}TextView pv=label(a,price,14,RED,true);pv.setMaxLines(1);pv.setEllipsize(TextUtils.TruncateAt.END);foot.addView(pv,new LinearLayout.LayoutParams(0,-2,1));card.setText("+");card.setTextColor(Color.WHITE);card.setTextSize(22);card.setAllCaps(false);card.setPadding(0,0,0,0);card.setBackground(bg(a,RED,9));card.setMinWidth(0);card.setMinHeight(0);card.setContentDescription("Tambahkan "+title+" ke keranjang");card.setOnTouchListener((v,e)->{if(e.getAction()==MotionEvent.ACTION_UP&&e.getX()>=0&&e.getX()<v.getWidth()&&e.getY()>=0&&e.getY()<v.getHeight())v.post(()->flyToCart(a,v,b));return false;});foot.addView(card,new LinearLayout.LayoutParams(dp(a,36),dp(a,36)));cell.addView(foot);}
    // Animates a token along a quadratic curve from the tapped button to the checkout button.
    private static void flyToCart(Activity a,View card,Bitmap image){if(cartTarget==null||!card.isAttachedToWindow()||!cartTarget.isAttachedToWindow())return;View decor=a.findViewById(android.R.id.content);if(!(decor instanceof FrameLayout))return;FrameLayout root=(FrameLayout)decor;int[]gp=new int[2],cp=new int[2],tp=new int[2];root.getLocationOnScreen(gp);card.getLocationOnScreen(cp);cartTarget.getLocationOnScreen(tp);float sx=cp[0]-gp[0]+card.getWidth()/2f,sy=cp[1]-gp[1]+card.getHeight()/2f;float ex=tp[0]-gp[0]+cartTarget.getWidth()/2f,ey=tp[1]-gp[1]+cartTarget.getHeight()/2f;int sz=dp(a,42);View token;if(image!=null){ImageView iv=new ImageView(a);iv.setImageBitmap(image);iv.setScaleType(ImageView.ScaleType.CENTER_CROP);iv.setBackground(bg(a,RED,12));iv.setPadding(dp(a,3),dp(a,3),dp(a,3),dp(a,3));token=iv;}else{TextView tv=label(a,"+",29,Color.WHITE,true);tv.setGravity(Gravity.CENTER);FrameLayout f=new FrameLayout(a);f.setBackground(bg(a,RED,12));f.addView(tv,new FrameLayout.LayoutParams(-1,-1));token=f;}root.addView(token,new FrameLayout.LayoutParams(sz,sz));token.setX(sx-sz/2f);token.setY(sy-sz/2f);token.setElevation(dp(a,12));float midX=(sx+ex)/2,midY=Math.min(sy,ey)-dp(a,100);ValueAnimator an=ValueAnimator.ofFloat(0,1);an.setDuration(1050);an.addUpdateListener(v->{float t=(float)v.getAnimatedValue();float it=1-t;token.setX(it*it*sx+2*it*t*midX+t*t*ex-sz/2f);token.setY(it*it*sy+2*it*t*midY+t*t*ey-sz/2f);float s=1-.45f*t;token.setScaleX(s);token.setScaleY(s);token.setAlpha(t>.75f?1-(t-.75f)*3.6f:1);if(t>=1)root.removeView(token);});an.start();}
}
