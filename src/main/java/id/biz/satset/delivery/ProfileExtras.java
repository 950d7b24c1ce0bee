/*
 * Builds the profile sections of the delivery app's dialogs in code, without layout files. For
 * customers it adds an emergency-contact card whose number is kept in the private
 * "customer_emergency" preferences under "phone", edited through a validating dialog. For drivers
 * it takes a body already filled with at least five views, detaches them and rebuilds the body in
 * a new order, adding a title, brand line, verification badge, vehicle card and rating card read
 * from the driver JSON. scrollDriver wraps that body in a height-capped scroll view, and
 * styleDriverDialog turns the hosting dialog into a white bottom sheet.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hierarki foto → nama → merek → centang → kendaraan → rating disederhanakan.
 * Kontak darurat customer ditampilkan sebagai kartu tersendiri. */
public final class ProfileExtras {
    private ProfileExtras() {}
    /**
     * dp rounds to the nearest pixel: at density 2.75, 18 gives 49.5 + 0.5 = 50 px. Text sizes are
     * in sp, but the bg corner radius is raw pixels. add stretches each child to full width with
     * wrapped height and a dp top margin.
     */
    private static int dp(Activity a, int v){return (int)(v*a.getResources().getDisplayMetrics().density + 0.5f);}    private static TextView text(Activity a,String t,int s,int c,boolean b){TextView v=new TextView(a);v.setText(t);v.setTextSize(s);v.setTextColor(c);if(b)v.setTypeface(null,Typeface.BOLD);return v;}    private static GradientDrawable bg(){GradientDrawable g=new GradientDrawable();g.setColor(Color.WHITE);g.setCornerRadius(18);return g;}    private static void add(LinearLayout p,View c,Activity a,int top){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(a,top);p.addView(c,lp);}

    public static void addCustomer(Activity a, LinearLayout body){
        LinearLayout c=new LinearLayout(a);c.setOrientation(LinearLayout.VERTICAL);c.setPadding(dp(a,18),dp(a,17),dp(a,18),dp(a,18));c.setBackground(bg());
        add(c,text(a,"Kontak darurat",18,0xff18232e,true),a,0);
        add(c,text(a,"Nomor ini disimpan di HP Anda dan dapat dihubungi jika diperlukan. Tidak dibagikan otomatis kepada driver.",13,0xff62707c,false),a,8);
        // Mode 0 is private storage, and an empty default stands for no saved number, which drives
        // both the label and whether the dial button exists.
        final SharedPreferences p=a.getSharedPreferences("customer_emergency",0);String saved=p.getString("phone","");
        Button b=new Button(a);b.setAllCaps(false);b.setText(saved.isEmpty()?"Tambah nomor darurat":"Ubah nomor · "+saved);b.setTextColor(0xffc70018);b.setBackgroundColor(0xffffeef0);
        // Passing the button lets the editor relabel it with the new number right after saving.
        b.setOnClickListener(v->openEmergency(a,b));
        add(c,b,a,12);
        // The dial button is added only if a number existed when the card was built. Its listener
        // re-reads the preference on each click, so a later edit dials the new number, and
        // Uri.encode escapes spaces and '+' for the tel: URI.
        if(!saved.isEmpty()){Button call=new Button(a);call.setAllCaps(false);call.setText("Hubungi kontak darurat");call.setOnClickListener(v->{String n=a.getSharedPreferences("customer_emergency",0).getString("phone","");if(!n.isEmpty())a.startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+Uri.encode(n))));});add(c,call,a,6);}
        add(body,c,a,20);
    }

    /**
     * The emergency-number editor. Re-reads the preference on each open, so the field shows the
     * latest saved number; a non-null button takes the saved number as its label.
     */
    static void openEmergency(Activity a, Button b){final EditText in=new EditText(a);in.setInputType(InputType.TYPE_CLASS_PHONE);in.setSingleLine(true);in.setText(a.getSharedPreferences("customer_emergency",0).getString("phone",""));in.setHint("Contoh: 081234567890");
            // matches needs the whole trimmed input to be 8 to 20 digits, spaces, '+', '(', ')' or
            // '-': "0812 3456" passes, "12345" fails. A failed check shows a message and saves
            // nothing, while the editor itself still closes. apply() writes in the background.
            new AlertDialog.Builder(a).setTitle("Kontak darurat").setView(in).setNegativeButton("Batal",null).setPositiveButton("Simpan",(d,w)->{String n=in.getText().toString().trim();if(!n.matches("[+0-9() -]{8,20}")){new AlertDialog.Builder(a).setMessage("Masukkan nomor telepon yang valid.").setPositiveButton("OK",null).show();return;}a.getSharedPreferences("customer_emergency",0).edit().putString("phone",n).apply();if(b!=null)b.setText("Ubah nomor · "+n);}).show();}

    /**
     * value tries keys in order and returns the first that is non-empty and not the text "null".
     * With {"vehicleModel":"null","vehicleType":"Beat"} it returns "Beat", and with a null object
     * it returns "".
     */
    private static GradientDrawable card(int color,int radius){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(radius);return g;}    private static String value(JSONObject d,String...keys){if(d==null)return"";for(String k:keys){String v=d.optString(k,"").trim();if(!v.isEmpty()&&!"null".equalsIgnoreCase(v))return v;}return"";}

    public static void addDriver(Activity a, LinearLayout body, JSONObject driver){
        // Children are copied out before removeAllViews, which also detaches them so they can be
        // re-added under new parents. With fewer than five the body is left as it was, and only
        // the first five are reused.
        ArrayList<View>kids=new ArrayList<>();for(int i=0;i<body.getChildCount();i++)kids.add(body.getChildAt(i));
        // Susun ulang data yang sama.
        if(kids.size()<5)return;body.removeAllViews();body.setPadding(dp(a,18),dp(a,5),dp(a,18),dp(a,4));
        // A centred line of light box characters, drawn as a drag handle at the top of the sheet.
        TextView grip=text(a,"━━━━",15,0xffd9dde1,true);grip.setGravity(Gravity.CENTER);add(body,grip,a,0);
        TextView title=text(a,"Profil Driver",21,0xff17212d,true);add(body,title,a,5);
        // Foto besar berada di atas nama Driver.
        View photoChild=kids.get(0);FrameLayout photoWrap=new FrameLayout(a);photoWrap.setBackground(card(0xffc90018,dp(a,50)));photoWrap.setPadding(dp(a,3),dp(a,3),dp(a,3),dp(a,3));FrameLayout.LayoutParams pp=new FrameLayout.LayoutParams(dp(a,82),dp(a,82));pp.gravity=Gravity.CENTER;if(photoChild instanceof ImageView){ImageView iv=(ImageView)photoChild;iv.setScaleType(ImageView.ScaleType.CENTER_CROP);iv.setClipToOutline(true);}photoWrap.addView(photoChild,pp);LinearLayout.LayoutParams wp=new LinearLayout.LayoutParams(dp(a,88),dp(a,88));wp.gravity=Gravity.CENTER_HORIZONTAL;wp.topMargin=dp(a,10);body.addView(photoWrap,wp);
        // Child 1 must be a TextView holding the driver's name, which is restyled in place rather
        // than copied.
        TextView nameChild=(TextView)kids.get(1);nameChild.setTextSize(20);nameChild.setTextColor(0xff17212d);nameChild.setGravity(Gravity.CENTER);nameChild.setTypeface(null,Typeface.BOLD);add(body,nameChild,a,7);
        TextView brand=text(a,"MITRA SATSET",10,0xffb40019,true);brand.setGravity(Gravity.CENTER);brand.setLetterSpacing(.12f);add(body,brand,a,2);
        // Either flag set to true shows the badge. A null driver never shows it.
        boolean verified=driver!=null&&(driver.optBoolean("identityVerified",false)||driver.optBoolean("isVerified",false));if(verified){TextView badge=text(a,"✓  Identitas terverifikasi",13,0xffb30019,true);badge.setGravity(Gravity.CENTER);add(body,badge,a,5);}        // Kendaraan berada setelah centang.
        // The first filled vehicle field is upper-cased as the card heading, and a generic heading
        // is used when none is set.
        LinearLayout car=new LinearLayout(a);car.setOrientation(LinearLayout.VERTICAL);car.setPadding(dp(a,14),dp(a,11),dp(a,14),dp(a,12));GradientDrawable cb=card(-1,dp(a,13));cb.setStroke(dp(a,1),0xffe2e6ea);car.setBackground(cb);String model=value(driver,"vehicleModel","vehicleType","motorcycleModel","vehicleName");add(car,text(a,model.isEmpty()?"KENDARAAN DRIVER":model.toUpperCase(),11,0xff707c87,true),a,0);
        // Child 2 holds the plate and loses its prefix: "Nomor polisi: B 1234 XY" becomes "B 1234
        // XY".
        TextView plate=(TextView)kids.get(2);plate.setText(plate.getText().toString().replace("Nomor polisi: ",""));plate.setTextSize(18);plate.setTextColor(0xff17212d);plate.setTypeface(null,Typeface.BOLD);add(car,plate,a,6);add(body,car,a,12);
        // Statistik dari data driver.
        LinearLayout rate=new LinearLayout(a);rate.setOrientation(LinearLayout.VERTICAL);rate.setPadding(dp(a,14),dp(a,11),dp(a,14),dp(a,11));GradientDrawable rb=card(-1,dp(a,13));rb.setStroke(dp(a,1),0xffe2e6ea);rate.setBackground(rb);LinearLayout stats=new LinearLayout(a);stats.setOrientation(LinearLayout.HORIZONTAL);TextView left=(TextView)kids.get(3);left.setTextSize(13);left.setTextColor(0xff25313d);left.setGravity(Gravity.CENTER);TextView right=(TextView)kids.get(4);right.setTextSize(13);right.setTextColor(0xff25313d);right.setGravity(Gravity.CENTER);stats.addView(left,new LinearLayout.LayoutParams(0,-2,1));View line=new View(a);line.setBackgroundColor(0xffe4e7eb);stats.addView(line,new LinearLayout.LayoutParams(dp(a,1),dp(a,35)));stats.addView(right,new LinearLayout.LayoutParams(0,-2,1));add(rate,stats,a,0);
        // The rating string is shown as stored, so "4.8" yields "★  Rating 4.8".
        String r=value(driver,"rating","averageRating");TextView score=text(a,r.isEmpty()?"★  Rating belum tersedia":"★  Rating "+r,13,0xff65717e,false);score.setGravity(Gravity.CENTER);score.setPadding(0,dp(a,7),0,dp(a,7));score.setBackground(card(0xfff5f6f8,dp(a,9)));add(rate,score,a,10);add(body,rate,a,9);        TextView reminder=text(a,"✓  Pastikan wajah Driver dan nomor polisi sesuai sebelum berangkat.",12,0xffa90018,true);reminder.setPadding(dp(a,14),dp(a,12),dp(a,14),dp(a,12));reminder.setBackground(card(0xffffeef1,dp(a,13)));add(body,reminder,a,8);
    }

    /**
     * onMeasure replaces the height spec with AT_MOST 72% of screen height: on a 2000 px screen
     * the cap is 1440 px, and shorter content keeps its own height.
     */
    public static ScrollView scrollDriver(Activity a,LinearLayout body){ScrollView s=new BoundedScrollView(a);s.setFillViewport(false);s.setVerticalScrollBarEnabled(false);s.addView(body);return s;}    private static final class BoundedScrollView extends ScrollView {private final int max;BoundedScrollView(Activity a){super(a);max=(int)(a.getResources().getDisplayMetrics().heightPixels*.72f);}protected void onMeasure(int w,int h){super.onMeasure(w,MeasureSpec.makeMeasureSpec(max,MeasureSpec.AT_MOST));}}

    public static void styleDriverDialog(AlertDialog dialog){
        // Returns early when the dialog has no window. The positive button exists only once
        // AlertDialog has created its buttons, which happens when it is shown, hence the null
        // check.
        Window w=dialog.getWindow();if(w==null)return;w.setGravity(Gravity.BOTTOM);w.setLayout(-1,-2);w.setBackgroundDrawable(card(-1,36));Button b=dialog.getButton(AlertDialog.BUTTON_POSITIVE);if(b!=null){b.setTextColor(-1);b.setAllCaps(false);b.setBackground(card(0xffd70019,20));b.setPadding(28,8,28,8);}
    }
}
