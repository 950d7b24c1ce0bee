/*
 * Builds and shows a driver profile dialog with a photo decoded from a data URI, the name, the
 * plate and three rows that start as loading text and are filled in later. Reads go through the
 * activity's private "fb" field by reflection, and each result is posted back to the UI thread.
 * The completed-order count comes from a direct HTTP query on orders filtered by driverUid, with
 * counters in the driver document as the fallback. The account age comes from the driver's
 * application record. Each late update first checks that the dialog is still showing.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Detail profil driver: identitas, umur akun, total order selesai, jarak tempuh. */
public final class DriverProfileSheet {
  private DriverProfileSheet(){}
  /**
   * Converts dp to pixels, rounding to the nearest pixel: 20dp at density 2.625 gives 52.5 + 0.5,
   * which truncates to 53.
   */
  private static int dp(Activity a,int v){return (int)(v*a.getResources().getDisplayMetrics().density+.5f);}
  private static TextView text(Activity a,String s,int sp,boolean bold){TextView t=new TextView(a);t.setText(s);t.setTextSize(sp);t.setTextColor(Color.rgb(22,31,43));if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
  /**
   * Adds the view at full width (-1) and wrap-content height (-2), with the top margin given in
   * dp.
   */
  private static void add(Activity a,LinearLayout root,View v,int top){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(a,top);root.addView(v,lp);}
  /** Reads a path through the activity's "fb" client via reflection; delivers null on failure. */
  private static void get(Activity a,String path,Consumer<JSONObject> done){try{Class<?> c=Class.forName("id.biz.satset.delivery.FirebaseRest$Done");java.lang.reflect.Field f=a.getClass().getDeclaredField("fb");f.setAccessible(true);Object fb=f.get(a);Object cb=Proxy.newProxyInstance(c.getClassLoader(),new Class[]{c},(proxy,method,args)->{if(method.getName().equals("call")&&args!=null&&args.length>1){JSONObject out=null;if(Boolean.TRUE.equals(args[0])){try{out=new JSONObject(String.valueOf(args[1]));}catch(Exception ignored){}}JSONObject result=out;a.runOnUiThread(()->done.accept(result));}return null;});fb.getClass().getMethod("get",String.class,c).invoke(fb,path,cb);}catch(Exception e){done.accept(null);}}
  /**
   * Tries each name at the top level first and then under "stats", and returns the first
   * non-negative number. For example, {"stats":{"completedOrders":12}} gives "12". With a null
   * document or no match it returns the placeholder text, which open() compares against.
   */
  private static String stat(JSONObject d,String... names){if(d==null)return "Belum tersedia";JSONObject s=d.optJSONObject("stats");for(String n:names){Object v=d.opt(n);if(v==null&&s!=null)v=s.opt(n);if(v instanceof Number&&((Number)v).doubleValue()>=0)return String.valueOf(v);}return "Belum tersedia";}
  /**
   * Receives the order count, where -1 means unavailable, and a distance that the shown caller
   * always passes as 0.
   */
  private interface Completed{void ready(int orders,double km);}

  /**
   * Accepts only "data:image/" strings of at most 1,800,000 characters and Base64-decodes the part
   * after the first comma; any failure yields null.
   */
  public static Bitmap photo(JSONObject d){try{if(d==null)return null;String p=d.optString("profilePhotoUrl","");if(!p.startsWith("data:image/")||p.length()>1800000)return null;byte[]b=Base64.decode(p.substring(p.indexOf(',')+1),Base64.DEFAULT);return BitmapFactory.decodeByteArray(b,0,b.length);}catch(Exception e){return null;}}

  /**
   * An empty or null id returns without ever calling done, unlike loadRegistrationPhone, which
   * delivers "".
   */
  public static void load(Activity a,String driverId,Consumer<JSONObject> done){if(driverId==null||driverId.isEmpty())return;get(a,"/drivers/"+driverId,done);}
  /**
   * The phone comes from "phone", then "driverPhone", then "", and "" is also used when the read
   * fails.
   */
  public static void loadRegistrationPhone(Activity a,String registrationId,Consumer<String> done){if(registrationId==null||registrationId.isEmpty()){done.accept("");return;}get(a,"/driverApplications/"+registrationId,doc->done.accept(doc==null?"":doc.optString("phone",doc.optString("driverPhone",""))));}
  /**
   * Runs on a new thread using the client's public "token" field and queries orders by driverUid
   * with an 8 s connect and 12 s read timeout. A non-200 response, a body over 12,000,000 bytes or
   * any exception reports -1. The driverUid of each returned order is checked again, and only
   * statuses COMPLETED, DELIVERED or DONE, in any case, are counted. Each result is posted to the
   * UI thread.
   */
  private static void loadCompletedOrders(Activity a,String driverId,Completed done){if(driverId==null||driverId.isEmpty()){done.ready(-1,0);return;}new Thread(()->{HttpURLConnection c=null;try{Field ff=a.getClass().getDeclaredField("fb");ff.setAccessible(true);Object fb=ff.get(a);String token=String.valueOf(fb.getClass().getField("token").get(fb));String url="https://rtdb.example/orders.json?orderBy=%22driverUid%22&equalTo="+URLEncoder.encode(JSONObject.quote(driverId),"UTF-8")+"&auth="+URLEncoder.encode(token,"UTF-8");c=(HttpURLConnection)new URL(url).openConnection();c.setConnectTimeout(8000);c.setReadTimeout(12000);if(c.getResponseCode()!=200){a.runOnUiThread(()->done.ready(-1,0));return;}byte[]b=c.getInputStream().readAllBytes();if(b.length>12000000){a.runOnUiThread(()->done.ready(-1,0));return;}JSONObject orders=new JSONObject(new String(b,StandardCharsets.UTF_8));int count=0;java.util.Iterator<String> keys=orders.keys();while(keys.hasNext()){JSONObject o=orders.optJSONObject(keys.next());if(o==null||!driverId.equals(o.optString("driverUid")))continue;String st=o.optString("status","").toUpperCase(java.util.Locale.ROOT);if(st.equals("COMPLETED")||st.equals("DELIVERED")||st.equals("DONE"))count++;}int finalCount=count;a.runOnUiThread(()->done.ready(finalCount,0));}catch(Exception e){a.runOnUiThread(()->done.ready(-1,0));}finally{if(c!=null)c.disconnect();}}).start();}

  /**
   * The dialog is shown before the loads start so the isShowing checks can drop late results. A
   * negative count falls back to the document counters, and km always comes from those counters.
   * createdAt below 100,000,000,000 is treated as seconds, so 1,700,000,000 becomes
   * 1,700,000,000,000 ms. Days are the elapsed milliseconds divided by 86,400,000, truncated, and
   * future times show the placeholder. With an empty driverId the age row keeps its loading text.
   */
  public static void open(Activity a,String driverId,String name,String fallbackPlate,JSONObject d){LinearLayout v=new LinearLayout(a);v.setOrientation(LinearLayout.VERTICAL);v.setPadding(dp(a,20),dp(a,22),dp(a,20),dp(a,12));ImageView icon=new ImageView(a);icon.setScaleType(ImageView.ScaleType.CENTER_CROP);Bitmap b=photo(d);if(b!=null)icon.setImageBitmap(b);else icon.setImageResource(android.R.drawable.ic_menu_myplaces);GradientDrawable gd=new GradientDrawable();gd.setColor(0xFFFFEDF0);gd.setCornerRadius(dp(a,46));icon.setBackground(gd);icon.setClipToOutline(true);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(a,86),dp(a,86));lp.gravity=Gravity.CENTER;v.addView(icon,lp);TextView title=text(a,name.isEmpty()?"Driver Kurirku":name,20,true);title.setGravity(Gravity.CENTER);add(a,v,title,11);String plate=d!=null?d.optString("plate",d.optString("vehiclePlate","")):"";if(plate.isEmpty())plate=fallbackPlate;add(a,v,text(a,"Nomor polisi: "+(plate.isEmpty()?"Belum tersedia":plate),14,false),16);TextView age=text(a,"Umur akun: Memuat data pendaftaran…",14,false),orders=text(a,"Order selesai: Memuat data…",14,false),km=text(a,"Jarak ditempuh: Memuat data…",14,false);add(a,v,age,11);add(a,v,orders,11);add(a,v,km,11);ProfileExtras.addDriver(a,v,d);AlertDialog dlg=new AlertDialog.Builder(a).setView(ProfileExtras.scrollDriver(a,v)).setPositiveButton("Tutup",null).create();dlg.show();ProfileExtras.styleDriverDialog(dlg);loadCompletedOrders(a,driverId,(count,dist)->{if(!dlg.isShowing())return;orders.setText("Order selesai: "+(count<0?stat(d,"completedOrders","completedCount","totalCompleted"):count));String kmText=stat(d,"distanceTravelledKm","totalDistanceTravelledKm","travelledKm");km.setText("Jarak ditempuh: "+(kmText.equals("Belum tersedia")?kmText:kmText+" km"));});if(driverId==null||driverId.isEmpty())return;get(a,"/driverApplications/"+driverId,app->{if(!dlg.isShowing())return;long t=app==null?0:app.optLong("createdAt",0);if(t<=0&&d!=null)t=d.optLong("createdAt",0);if(t>0&&t<100000000000L)t*=1000;if(t>0&&t<=System.currentTimeMillis())age.setText("Umur akun: "+((System.currentTimeMillis()-t)/86400000L)+" hari");else age.setText("Umur akun: Belum tersedia");});}
}
