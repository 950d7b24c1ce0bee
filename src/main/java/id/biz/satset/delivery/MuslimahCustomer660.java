/*
 * Decides whether a customer's ride session runs in Muslimah mode and tags the order notes to
 * match. It reads the session object's fields by reflection: a, appUid, closed, kirim, order, web
 * and notes. open() allows one request per target at a time and starts load(). load() calls
 * request() on a background thread, and request() accepts only a server-confirmed answer for the
 * same uid. An eligible answer records the uid against the activity; mode() later moves that
 * record to the session, so one selection serves one session. prepare() then appends the marker to
 * the notes before the order is sent.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// Owner-scoped, server-confirmed and passenger-consented Muslimah selection for a customer session.
final class MuslimahCustomer660{
 /**
  * Appended to the order notes by prepare(); mode() also treats an existing order whose detail
  * ends with it as a Muslimah order.
  */
 static final String MARK="[satset:muslimah:v660]";
 /**
  * Eligible uid per activity, set by load() and consumed by mode(); weak keys let destroyed
  * activities drop out.
  */
 static final Map<Activity,String> selections=new WeakHashMap<>();
 /**
  * Selection already claimed by a session target; once here it keeps that target in Muslimah mode
  * while the owner stays the same.
  */
 static final Map<Object,String> selectedSessions=new WeakHashMap<>();
 /**
  * Targets with a request in flight; a failed add() makes open() return without starting a second
  * request.
  */
 static final Set<Object> pending=Collections.newSetFromMap(new WeakHashMap<>());
 /**
  * Walks from the runtime class up through its superclasses and returns the first declared field
  * with that name; a null target or a failed lookup or read gives null.
  */
 static Object field(Object target,String name){
  if(target==null)return null;
  Class<?> type=target.getClass();while(type!=null){try{Field field=type.getDeclaredField(name);field.setAccessible(true);return field.get(target);}catch(Exception ignored){}type=type.getSuperclass();}return null;
 }
 /**
  * Any value in field a that is not an Activity gives null, which makes alive() false.
  */
 static Activity activity(Object target){Object value=field(target,"a");return value instanceof Activity?(Activity)value:null;}
 /**
  * The signed-in customer (appUid of the target's activity); a non-string value gives "", which
  * every caller treats as having no owner.
  */
 static String owner(Object target){Object value=field(activity(target),"appUid");return value instanceof String?(String)value:"";}
 /**
  * The uid passed in must still equal the current owner, so a reply that arrives after an account
  * switch is dropped; a closed field that is null counts as open.
  */
 static boolean alive(Object target,String uid){Activity activity=activity(target);return activity!=null&&!activity.isDestroyed()&&!activity.isFinishing()&&!Boolean.TRUE.equals(field(target,"closed"))&&!uid.isEmpty()&&uid.equals(owner(target));}
 synchronized static void clear(Object target){Activity activity=activity(target);if(activity!=null)synchronized(MuslimahCustomer660.class){selections.remove(activity);}}
 /**
  * The checks run in order: kirim=TRUE gives false, then an existing Muslimah order gives true,
  * then the session map, then the activity selection. Example: selections {act:"u1"} with owner
  * "u1" moves "u1" into selectedSessions and returns true; a second target on the same activity
  * then gets false.
  */
 synchronized static boolean mode(Object target){
  if(Boolean.TRUE.equals(field(target,"kirim")))return false;String uid=owner(target);if(uid.isEmpty()||!alive(target,uid))return false;
  Object order=field(target,"order");if(order instanceof JSONObject&&("muslimah".equals(((JSONObject)order).optString("serviceVariant659"))||((JSONObject)order).optString("detail").trim().endsWith(MARK)))return true;
  if(!uid.equals(selectedSessions.get(target))){Activity activity=activity(target);if(!uid.equals(selections.get(activity)))return false;selectedSessions.put(target,uid);synchronized(MuslimahCustomer660.class){selections.remove(activity);}}return true;
 }
 /**
  * Calling this can consume the activity selection, because it goes through mode().
  */
 static String context(Object target){try{return new JSONObject().put("muslimah",mode(target)).toString();}catch(Exception ignored){return "{}";}}
 /**
  * Only exact string matches count, so a query or fragment on the URL gives false.
  */
 static boolean trusted(String url){return"https://satset.local/ride/index.html".equals(url)||"file:///android_asset/ride/index.html".equals(url);}
 /**
  * Returns true without changes if the notes already end with the marker, so repeated calls add it
  * once. Example: 73-character notes show a toast and return false; a null notes field becomes
  * "\n" followed by the marker.
  */
 static boolean prepare(Object target){
  Activity activity=activity(target);String requestUid=owner(target);if(!alive(target,requestUid)||!mode(target)||!(field(target,"web") instanceof WebView)||!trusted(((WebView)field(target,"web")).getUrl()))return false;
  try{
   Field base = null;
   for(Class<?> c=target.getClass();c!=null&&base==null;c=c.getSuperclass()){try{base=c.getDeclaredField("notes");}catch(Exception ignored){}}
   if(base==null)return false;base.setAccessible(true);String notes= String.valueOf(base.get(target));
   // String.valueOf turns a null field into "null", which is mapped back to empty here.
   if(notes.equals("null"))notes="";if(notes.trim().endsWith(MARK))return true;if(notes.length()>72){Toast.makeText(activity,"Catatan Muslimah maksimal 72 karakter.",Toast.LENGTH_LONG).show();return false;}
   base.set(target,notes+"\n"+MARK);return true;
  }catch(Exception error){Toast.makeText(activity,"Pesanan belum dapat disiapkan.",Toast.LENGTH_LONG).show();return false;}
 }
 // Asks the worker for the owner's eligibility; with consent the passenger's declaration is sent first.
 static JSONObject request(Activity activity,String uid,boolean consent)throws Exception{
  // The token comes from a reflective static call to FirebaseRest.controlToken248(Context).
  Method method=Class.forName("id.biz.satset.delivery.FirebaseRest").getDeclaredMethod("controlToken248",Context.class);method.setAccessible(true);String token= (String) method.invoke(null,activity);
  // The token must have three dot-separated parts, and its decoded middle part must name this uid
  // in user_id, or in sub when user_id is missing.
  String[] parts=token.split("\\.");if(parts.length!=3)throw new IOException();JSONObject claims=new JSONObject(new String(Base64.decode(parts[1],Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP),StandardCharsets.UTF_8));if(!uid.equals(claims.optString("user_id",claims.optString("sub"))))throw new IOException("Owner changed");
  HttpsURLConnection connection=(HttpsURLConnection)new URL("https://payments.example/v1/customer/muslimah/eligibility").openConnection();
  // Redirects are refused, and the timeouts are 7 s to connect and 10 s to read; without consent
  // the request stays a GET.
  try{connection.setConnectTimeout(7000);connection.setReadTimeout(10000);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("Authorization","Bearer "+token);connection.setRequestProperty("Cache-Control","no-store");
   // With consent, a PUT sends the fixed declaration body before the answer is read.
   if(consent){connection.setRequestMethod("PUT");connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/json");byte[] body="{\"gender\":\"female\"}".getBytes(StandardCharsets.UTF_8);connection.setFixedLengthStreamingMode(body.length);try(OutputStream output=connection.getOutputStream()){output.write(body);}}
   // The body is capped at 65536 bytes, and a longer one throws. The answer is used only if
   // confirmed is Boolean true, contract is 660 and uid matches.
   if(connection.getResponseCode()!=200)throw new IOException("Worker/eligibility unavailable");try(InputStream input=connection.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1){if(output.size()+read>65536)throw new IOException();output.write(buffer,0,read);}JSONObject result=new JSONObject(new String(output.toByteArray(),StandardCharsets.UTF_8));if(Boolean.TRUE.equals(result.opt("confirmed"))&&result.optInt("contract")==660&&uid.equals(result.optString("uid")))return result;throw new IOException();}
  }finally{connection.disconnect();}
 }
 static void open(Object target,Runnable onSelected){
  // A target that is not alive gets a toast, or nothing when it has no activity, and no request is
  // made.
  Activity activity=activity(target);String uid=owner(target);if(!alive(target,uid)){if(activity!=null)Toast.makeText(activity,"Tunggu akun selesai dimuat, lalu coba lagi.",Toast.LENGTH_LONG).show();return;}synchronized(pending){if(!pending.add(target))return;}load(target,activity,uid,false,onSelected);
 }
 static void load(Object target,Activity activity,String uid,boolean consent,Runnable onSelected){
  // Any request failure becomes a null answer. The UI step removes the target from pending before
  // its alive check, so a dead target is not left blocked. If the gender is unknown and consent
  // has not been given, a dialog asks for it; Confirm re-adds pending and reloads with
  // consent=true. With consent true, an unknown gender falls through to the final toast, so the
  // dialog appears once in a chain.
  new Thread(()->{JSONObject result=null;try{result=request(activity,uid,consent);}catch(Exception ignored){}final JSONObject answer=result;activity.runOnUiThread(()->{synchronized(pending){pending.remove(target);}if(!alive(target,uid))return;if(answer==null){Toast.makeText(activity,"Perbarui Worker Muslimah dan periksa koneksi akun.",Toast.LENGTH_LONG).show();return;}if(!answer.optBoolean("available")){Toast.makeText(activity,"Layanan Muslimah belum diaktifkan Admin.",Toast.LENGTH_LONG).show();return;}if(answer.optBoolean("eligible")){synchronized(MuslimahCustomer660.class){selections.put(activity,uid);}onSelected.run();return;}if("unknown".equals(answer.optString("gender"))&&!consent){new AlertDialog.Builder(activity).setTitle("SatSet Muslimah").setMessage("Layanan khusus penumpang perempuan. Saya menyatakan bahwa saya perempuan dan menjadi penumpang perjalanan ini.").setNegativeButton("Batal",null).setPositiveButton("Konfirmasi",(dialog,which)->{if(alive(target,uid)){synchronized(pending){pending.add(target);}load(target,activity,uid,true,onSelected);}}).show();return;}Toast.makeText(activity,"SatSet Muslimah khusus penumpang perempuan. Koreksi data profil melalui Admin jika tidak sesuai.",Toast.LENGTH_LONG).show();});},"SatSet-Muslimah-Customer").start();
 }
}
