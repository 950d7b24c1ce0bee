/*
 * Builds the customer side drawer and a few plain screens (promo, settings, wallet) in code,
 * drawing on MainActivity's shared content container, its SharedPreferences and its navigation
 * methods. Each drawer row dismisses the dialog and then runs its callback. Most callbacks call
 * attachLegacy first, so the activity's root layout is back on screen before a.content is cleared
 * and refilled. Small helpers create text, buttons, rounded backgrounds and two custom-drawn
 * views, and convert dp sizes with the display density. Logging out deletes the stored name and
 * phone, then reopens the profile screen.
 */
package id.biz.satset.delivery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Customer home drawer and helper screens.
 * Screens reattach the legacy root before rendering into it.
 */
public final class CustomerHome {
 /**
  * Palette shared by the helpers and both custom views; INK is the dark body text colour and GRAY
  * is the secondary text colour.
  */
 private static final int RED = Color.rgb(234,0,24), DARK_RED = Color.rgb(128,0,8), INK = Color.rgb(14,25,43), GRAY=Color.rgb(83,102,124);
 /**
  * Static members only, so it is never instantiated.
  */
 private CustomerHome(){}

 public static void accountMenu(final MainActivity a){ showDrawer(a); }

 /**
  * White, bold, mixed-case button on a rounded fill of c. Fill and stroke are both c, so shape
  * draws no outline, and radius 15 becomes 36 px.
  */
 private static Button action(MainActivity a,String t,int c){ Button b=new Button(a); b.setText(t); b.setTextColor(Color.WHITE); b.setTextSize(13); b.setTypeface(null,Typeface.BOLD); b.setAllCaps(false); b.setBackground(shape(c,15,c)); return b; }
 /**
  * Makes the parent of a.root the content view again, so legacy screens can render into a.content,
  * and puts a.content back into root when a storyboard screen took it. Does nothing when root is null
  * or has no parent.
  */
 static void attachLegacy(MainActivity a){ View p=a.root==null?null:(View)a.root.getParent(); if(p!=null&&a.content.getParent()!=a.root){ if(a.content.getParent()!=null)((android.view.ViewGroup)a.content.getParent()).removeView(a.content); a.root.addView(a.content); } if(p!=null)a.setContentView(p); }
 /**
  * Only the name and phone keys are removed, and apply() writes them asynchronously. attachLegacy
  * runs before profile(true) so the profile screen renders into the reattached root. BATAL has a
  * null listener and just closes the dialog.
  */
 private static void confirmLogout(final MainActivity a){ new AlertDialog.Builder(a).setTitle("Keluar dari akun?").setMessage("Nama dan nomor WhatsApp akan dihapus dari perangkat ini. Riwayat order di server tidak dihapus.").setNegativeButton("BATAL",null).setPositiveButton("KELUAR",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){a.sp.edit().remove("name").remove("phone").apply();attachLegacy(a);a.profile(true);}}).show(); }
 /**
  * Adding 0.5 before the int cast rounds to the nearest pixel: 18 dp at density 2.75 is 49.5,
  * which becomes 50 px.
  */
 private static int dpToPx(MainActivity a,int dp){return(int)(dp*a.getResources().getDisplayMetrics().density+.5f);}
 /**
  * One drawer row: icon cell, stretching label and chevron. On click it dismisses the drawer
  * before the callback, so the next screen or the logout dialog is not left under the panel.
  */
 private static View drawerItem(MainActivity a,String mark,String label,boolean selected,final Dialog d,final Runnable callback){
  LinearLayout r=new LinearLayout(a); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dpToPx(a,18),dpToPx(a,7),dpToPx(a,14),dpToPx(a,7));
  // Unselected rows get a transparent drawable, keeping the same row geometry with no visible
  // fill.
  r.setBackground(selected?shape(0xFFFFEEF0,14,0xFFFFEEF0):ColorDrawableCompat.transparent());
  TextView icon=text(a,mark,23,selected?RED:0xFF071431,true); icon.setGravity(Gravity.CENTER); r.addView(icon,new LinearLayout.LayoutParams(dpToPx(a,48),dpToPx(a,52)));
  // Zero width with weight 1 lets the label take all remaining width, which pins the chevron to
  // the right edge.
  r.addView(text(a,label,16,selected?RED:INK,selected),new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
  r.addView(text(a,"›",25,selected?RED:INK,false));
  // -1 is MATCH_PARENT; every row is a fixed 65 dp high with 12 dp side margins.
  LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dpToPx(a,65)); p.setMargins(dpToPx(a,12),dpToPx(a,2),dpToPx(a,12),dpToPx(a,2)); r.setLayoutParams(p);
  r.setOnClickListener(new View.OnClickListener(){public void onClick(View v){d.dismiss();callback.run();}});
  return r;
 }
 /**
  * Large centred white glyph, bold, for use on coloured headers.
  */
 private static TextView iconButton(MainActivity a,String t){ TextView b=text(a,t,27,Color.WHITE,true); b.setGravity(Gravity.CENTER); return b; }
 /**
  * Returns "C" for a null or blank name; otherwise the first letter of the first and last
  * whitespace-separated words, upper-cased. For example "budi santo wijaya" gives "BW" and "Ani"
  * gives "A". Trimming first keeps w[0] non-empty.
  */
 private static String initials(String n){ String s=n==null?"C":n.trim(); if(s.length()==0)return"C"; String[]w=s.split("\\s+"); String f=w[0].substring(0,1).toUpperCase(); return w.length>1?f+w[w.length-1].substring(0,1).toUpperCase():f; }
 /**
  * Vertical tab: the mark gets all spare height through weight 1 and the label wraps to one line
  * below it. Selected tabs turn red and bold the label.
  */
 private static View navItem(MainActivity a,String mark,String label,boolean selected,View.OnClickListener click){ LinearLayout x=new LinearLayout(a); x.setOrientation(LinearLayout.VERTICAL); x.setGravity(Gravity.CENTER); x.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); TextView m=text(a,mark,25,selected?RED:GRAY,true); TextView l=text(a,label,11,selected?RED:GRAY,selected); m.setGravity(Gravity.CENTER); m.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); l.setGravity(Gravity.CENTER); l.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); l.setSingleLine(true); x.addView(m,new LinearLayout.LayoutParams(-1,0,1)); x.addView(l,new LinearLayout.LayoutParams(-1,-2)); x.setOnClickListener(click); return x; }
/** "Antar Makanan" membuka daftar merchant makanan; layanan lain memakai formulir order. */
 private static void openService(MainActivity a,String service){ attachLegacy(a); if("Antar Makanan".equals(service)){ MerchantFilter.select("food"); a.merchants(); } else { a.orderForm(service,"","",""); } }

 /**
  * Text-only promo screen: reattach the root, clear content, call a.back(), then add the title and
  * an explanation.
  */
 private static void promo(MainActivity a){ attachLegacy(a); a.clear(); a.back(); a.content.addView(a.text("Promo",23,INK,true)); a.content.addView(a.text("Kode voucher dimasukkan pada langkah konfirmasi pesanan. Diskon yang aktif akan diverifikasi langsung oleh server SatSet.",14,GRAY,false)); }
 /**
  * Fresh three-stop diagonal red gradient from top-left to bottom-right with square corners,
  * created anew on every call.
  */
 private static GradientDrawable redGradient(){ GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFFEF001D,0xFF9E000C,0xFF5F0005}); g.setCornerRadius(0); return g; }
 /**
  * Service card: a ServiceIconView of kind k at 62×76 dp, then the centred title and subtitle, on
  * a white rounded card with a pale outline.
  */
 private static View service(MainActivity a,int k,String title,String sub,View.OnClickListener click){
  LinearLayout x=new LinearLayout(a); x.setOrientation(LinearLayout.VERTICAL); x.setGravity(Gravity.CENTER); x.setPadding(dpToPx(a,3),dpToPx(a,7),dpToPx(a,3),dpToPx(a,7)); x.setBackground(shape(Color.WHITE,15,0xFFEADDE0));
  x.addView(new ServiceIconView(a,k),new LinearLayout.LayoutParams(dpToPx(a,62),dpToPx(a,76))); TextView t=text(a,title,13,INK,true); t.setGravity(Gravity.CENTER); x.addView(t); TextView s=text(a,sub,10,GRAY,false); s.setGravity(Gravity.CENTER); x.addView(s); x.setOnClickListener(click); return x;
 }
 /**
  * The two buttons are full width and 54 dp tall. The profile button calls profile(false), while
  * logout uses profile(true). The click handlers skip attachLegacy because this screen already
  * reattached the root.
  */
 private static void settings(MainActivity a){ attachLegacy(a); a.clear(); a.back(); a.content.addView(a.text("Pengaturan",23,INK,true)); Button p=action(a,"PROFIL & NOMOR WHATSAPP",RED); Button addr=action(a,"ALAMAT TERSIMPAN",0xFF1F2937); a.content.addView(p,new LinearLayout.LayoutParams(-1,dpToPx(a,54))); a.content.addView(addr,new LinearLayout.LayoutParams(-1,dpToPx(a,54))); p.setOnClickListener(new View.OnClickListener(){public void onClick(View v){a.profile(false);}}); addr.setOnClickListener(new View.OnClickListener(){public void onClick(View v){a.addressBook();}}); }
 /**
  * The radius is r × 2.4 in raw pixels, not scaled by density, so 15 gives 36 px. A 1 px stroke is
  * added only when s differs from c.
  */
 private static GradientDrawable shape(int c,int r,int s){ GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(r*2.4f); if(s!=c)d.setStroke(1,s); return d; }
 /**
  * The home screen is the storyboard one; this does not call attachLegacy.
  */
 public static void show(MainActivity a){ StoryboardCustomer.show(a); }

 /** Drawer berisi profil dan menu navigasi customer.
 * Sumber akun tetap satu: sp("name") dan sp("phone"). */
 public static void showDrawer(final MainActivity a){
 // Created first so every drawer row's click handler can dismiss it.
 final Dialog d=new Dialog(a);
 LinearLayout q=new LinearLayout(a); q.setOrientation(LinearLayout.VERTICAL); q.setBackgroundColor(Color.WHITE);
 // The column sits in a ScrollView with wrap-content height (-2), so the menu scrolls when it is
 // taller than the screen.
 ScrollView sc=new ScrollView(a); sc.addView(q,new FrameLayout.LayoutParams(-1,-2));
 // Header profil
 LinearLayout h=new LinearLayout(a); h.setOrientation(LinearLayout.VERTICAL); h.setPadding(dpToPx(a,22),dpToPx(a,22),dpToPx(a,18),dpToPx(a,20)); h.setBackground(redGradient());
 LinearLayout brand=new LinearLayout(a); brand.setGravity(Gravity.CENTER_VERTICAL);
 // light=true gives the red rounded square behind the white bolt.
 brand.addView(new LogoView(a,true),new LinearLayout.LayoutParams(dpToPx(a,52),dpToPx(a,52)));
 LinearLayout bt=new LinearLayout(a); bt.setOrientation(LinearLayout.VERTICAL); bt.setPadding(dpToPx(a,10),0,0,0); bt.addView(text(a,"SATSET",24,0xFFFFFFFF,true)); bt.addView(text(a,"DELIVERY & KURIR",9, 0xFFFFFFFF,true)); brand.addView(bt); h.addView(brand);
 LinearLayout u=new LinearLayout(a); u.setGravity(Gravity.CENTER_VERTICAL);
 // The avatar gets initials from the stored name; a missing name defaults to "C", which initials
 // passes through unchanged.
 u.addView(CustomerProfilePhoto.avatar(a,70,initials(a.sp.getString("name","C"))),new LinearLayout.LayoutParams(dpToPx(a,70),dpToPx(a,70)));
 LinearLayout ut=new LinearLayout(a); ut.setOrientation(LinearLayout.VERTICAL); ut.setPadding(dpToPx(a,12),0,0,0);
 // The defaults appear whenever the keys are absent, for example right after logout clears them.
 ut.addView(text(a,a.sp.getString("name","Customer SatSet"),18,0xFFFFFFFF,true)); ut.addView(text(a,a.sp.getString("phone","Nomor WhatsApp belum diisi"),14,0xFFFFFFFF,false));
 TextView crown=text(a,"♛  Member Silver",13,0xFFFFFFFF,true); crown.setPadding(dpToPx(a,8),dpToPx(a,4),dpToPx(a,8),dpToPx(a,4)); crown.setBackground(shape(0xFF66758B,10,0xFF66758B)); ut.addView(crown); u.addView(ut,new LinearLayout.LayoutParams(0,-2,1));
 // The user row is a fixed 92 dp high, so the avatar, name, phone and badge must fit in it.
 h.addView(u,new LinearLayout.LayoutParams(-1,dpToPx(a,92))); q.addView(h);
 // Beranda is the only row drawn as selected.
 q.addView(drawerItem(a,"⌂","Beranda",true,d,new Runnable(){public void run(){show(a);}}));
 // History, address book and help call attachLegacy here, while promo and settings do it inside
 // their own methods.
 q.addView(drawerItem(a,"▤","Pesanan Saya",false,d,new Runnable(){public void run(){attachLegacy(a);a.history();}}));
 q.addView(drawerItem(a,"●","Alamat Tersimpan",false,d,new Runnable(){public void run(){attachLegacy(a);a.addressBook();}}));
 q.addView(drawerItem(a,"%","Promo",false,d,new Runnable(){public void run(){promo(a);}}));
 q.addView(drawerItem(a,"?","Bantuan",false,d,new Runnable(){public void run(){attachLegacy(a);a.emergency();}}));
 q.addView(drawerItem(a,"⚙","Pengaturan",false,d,new Runnable(){public void run(){settings(a);}}));
 // Opens a confirmation dialog instead of clearing the account directly.
 q.addView(drawerItem(a,"↪","Keluar",false,d,new Runnable(){public void run(){confirmLogout(a);}}));
 // Grey footer line under the menu, padded 22 dp from the left.
 TextView version=text(a,"Versi Customer 5.3.1 • Sinkron Stabil",12,0xFF8B93A1,false);version.setPadding(dpToPx(a,22),dpToPx(a,18),0,dpToPx(a,24)); q.addView(version);
 // Posisi diatur sebagai dialog panel kiri selebar 88% layar
 d.setContentView(sc); Window w=d.getWindow(); if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.setGravity(Gravity.LEFT);WindowManager.LayoutParams lp=new WindowManager.LayoutParams();lp.copyFrom(w.getAttributes());lp.width=(int)(a.getResources().getDisplayMetrics().widthPixels*0.88f);lp.height=-1;w.setAttributes(lp);} d.show(); if(d.getWindow()!=null)d.getWindow().setLayout((int)(a.getResources().getDisplayMetrics().widthPixels*0.88f),-1);
 }
 /**
  * Sizes are in sp, the TextView default unit. The 1.04 multiplier adds a little line spacing, and
  * the bold typeface is applied only when requested.
  */
 private static TextView text(MainActivity a,String s,int sp,int color,boolean bold){ TextView t=new TextView(a); t.setText(s); t.setTextSize(sp); t.setTextColor(color); if(bold)t.setTypeface(null,Typeface.BOLD); t.setLineSpacing(0,1.04f); return t; }
 /**
  * Wallet screen: a balance banner on the red gradient with fixed text, a payment-method note, and
  * a button opening order history. The button skips attachLegacy because the root was already
  * reattached.
  */
 private static void wallet(MainActivity a){ attachLegacy(a); a.clear(); a.back(); a.content.addView(a.text("Dompet",23,INK,true)); TextView bal=a.text("Saldo SatSet\nRp 0",24,Color.WHITE,true); bal.setPadding(dpToPx(a,18),dpToPx(a,18),dpToPx(a,18),dpToPx(a,18)); bal.setBackground(redGradient()); a.content.addView(bal,new LinearLayout.LayoutParams(-1,dpToPx(a,110))); a.content.addView(a.text("Metode pembayaran",17,INK,true)); a.content.addView(a.text("Pembayaran menggunakan Tunai atau QRIS Manual. Pembayaran QRIS Manual diperiksa secara manual. Riwayat pembayaran mengikuti riwayat pesanan Anda.",14,GRAY,false)); Button hist=action(a,"BUKA RIWAYAT PESANAN",RED); a.content.addView(hist,new LinearLayout.LayoutParams(-1,dpToPx(a,54))); hist.setOnClickListener(new View.OnClickListener(){public void onClick(View v){a.history();}});}

 /**
  * Equal share of a horizontal row: zero width, weight 1, full height, with 3 dp side and 4 dp
  * vertical margins.
  */
 private static LinearLayout.LayoutParams weighted(MainActivity a){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1); p.setMargins(dpToPx(a,3),dpToPx(a,4),dpToPx(a,3),dpToPx(a,4)); return p; }
 private static final class ColorDrawableCompat{ static Drawable transparent(){return new ColorDrawable(Color.TRANSPARENT);} }
 /**
  * Logo drawn at fractions of the view size, so it scales with any layout size.
  */
 private static final class LogoView extends View {
  /**
   * light chooses the background square's colour: red when true, white otherwise. The bolt is
   * always white.
   */
  private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private final boolean light; LogoView(MainActivity c,boolean lo){super(c); light=lo;}
  @Override protected void onDraw(Canvas c){
   // Rounded square inset 6% on each side, with a corner radius of 20% of the width.
   float w=getWidth(), h=getHeight(); p.setColor(light?RED:Color.WHITE); c.drawRoundRect(w*.06f,h*.06f,w*.94f,h*.94f,w*.20f,w*.20f,p);
   // Closed eight-point polygon, given in fractions of width and height.
   p.setColor(Color.WHITE); Path s=new Path(); s.moveTo(w*.18f,h*.34f); s.lineTo(w*.68f,h*.34f); s.lineTo(w*.53f,h*.50f); s.lineTo(w*.79f,h*.50f); s.lineTo(w*.35f,h*.82f); s.lineTo(w*.46f,h*.57f); s.lineTo(w*.22f,h*.57f); s.lineTo(w*.42f,h*.44f); s.close(); c.drawPath(s,p);
  }}

 /**
  * Icon drawn by kind: 0, 1 and 2 each have a drawing, and any other value draws the fourth.
  */
 private static final class ServiceIconView extends View {
  private final int k; private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); ServiceIconView(MainActivity a,int kind){super(a); k=kind;}
  /**
   * The Paint persists across draws, so kind 1 resets its style to FILL after stroking the arc;
   * otherwise the next frame's block would be drawn only as an outline. The stroke width in kind 2
   * affects only its two lines.
   */
  @Override protected void onDraw(Canvas c){ float w=getWidth(),h=getHeight(); if(k==0){ p.setColor(0xFF222222); c.drawCircle(w*.28f,h*.75f,w*.13f,p); c.drawCircle(w*.72f,h*.75f,w*.13f,p); p.setColor(RED); c.drawRoundRect(w*.25f,h*.38f,w*.78f,h*.70f,w*.08f,w*.08f,p); p.setColor(0xFF111111); c.drawRect(w*.48f,h*.25f,w*.72f,h*.32f,p);} else if(k==1){ p.setColor(RED); c.drawRect(w*.20f,h*.34f,w*.80f,h*.84f,p); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w*.07f); c.drawArc(w*.32f,h*.12f,w*.68f,h*.50f,180,180,false,p); p.setStyle(Paint.Style.FILL);} else if(k==2){ p.setColor(0xFFD98B42); c.drawRect(w*.16f,h*.34f,w*.84f,h*.84f,p); p.setColor(Color.WHITE); c.drawCircle(w*.50f,h*.56f,w*.20f,p); p.setColor(RED); p.setStrokeWidth(w*.05f); c.drawLine(w*.45f,h*.43f,w*.45f,h*.70f,p); c.drawLine(w*.57f,h*.43f,w*.57f,h*.70f,p);} else { p.setColor(0xFFC77835); c.drawRect(w*.12f,h*.28f,w*.88f,h*.84f,p); p.setColor(0xFF8E4E22); c.drawRect(w*.47f,h*.28f,w*.55f,h*.84f,p); p.setColor(RED); c.drawCircle(w*.68f,h*.61f,w*.08f,p);} }
 }
}
