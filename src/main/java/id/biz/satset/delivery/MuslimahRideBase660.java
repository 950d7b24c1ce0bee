/*
 * Passes ride-page actions to RideUI.Session on the main looper and answers "submitStatus310" with
 * a server check of the last submitted order. If session.action throws, the page gets an uncertain
 * event when a pending payload is stored or the submitter reports running, and an idle reset
 * otherwise. status() picks the order id from the stored pending payload or from activeOrder,
 * checks the owner and the id format, then fetches /orders/<id>. checking and epoch allow one
 * check at a time and discard replies that arrive after the 45 s timeout. A verified order is
 * saved as active, added to history and published.
 */
package id.biz.satset.delivery;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class MuslimahRideBase660{
 final RideUI.Session session;
 final Handler handler=new Handler(Looper.getMainLooper());
 /**
  * checking is set while a check is outstanding; epoch rises with each check and each timeout, so
  * an older ticket no longer matches; started holds the last place/rebook time in ms, or 0.
  */
 boolean checking;int epoch;long started;
 public MuslimahRideBase660(RideUI.Session session){this.session=session;}
 @JavascriptInterface public void action(String action,String payload){handler.post(new Runnable(){public void run(){
  // Actions for a session that is no longer alive are dropped.
  if(!session.alive())return;if("submitStatus310".equals(action)){status();return;}
  // status() uses this stamp to reject orders created more than 2 minutes before it.
  if("place".equals(action)||"rebook".equals(action))started=System.currentTimeMillis();
  try{session.action(action,payload==null?"":payload);}
  catch(Throwable error){if(hasPending()||running())emit("submit310Uncertain","Hasil pengiriman belum dapat dipastikan. Periksa status pesanan.");else{session.busy=false;session.emit("error","Permintaan belum dapat diproses. Periksa sesi akun dan hitung ulang tarif.");emit("submit310Idle","");}}
 }});}
 SharedPreferences prefs(){return session.a.getSharedPreferences("customer",0);}
 boolean hasPending(){return!prefs().getString("pending_order_payload_v583","").isEmpty();}
 /**
  * Any reflection failure reports true, so callers show waiting or uncertain rather than idle.
  */
 boolean running(){try{Field f=Class.forName("id.biz.satset.delivery.ReliableOrderSubmit").getDeclaredField("running");f.setAccessible(true);return f.getBoolean(null);}catch(Throwable ignored){return true;}}
 void emit(final String type,final String message){if(session.alive())session.emit(type,message);}
 // Verifies on the server whether the last submitted order exists; a ticket guards against stale replies.
 void status(){
  if(checking){emit("submit310Waiting","Pemeriksaan server masih berjalan.");return;}
  // An order with an id already in the session is republished without a server call.
  if(session.order!=null&&!session.order.optString("id").isEmpty()){session.busy=false;session.publish();return;}
  // The pending payload's id comes before activeOrder.
  try{SharedPreferences p=prefs();String job=p.getString("pending_order_payload_v583","");boolean pending=!job.isEmpty();JSONObject j=pending?new JSONObject(job):null;String id=pending?j.optString("id"):p.getString("activeOrder","");String uid=p.getString("uid","");
   if(uid.isEmpty()||(pending&&!uid.equals(j.optString("customerUid")))){emit("submit310Uncertain","Periksa sesi akun sebelum melanjutkan pesanan.");return;}
   // Ids must be 1–160 characters from [A-Za-z0-9_-], so an empty id, with no pending payload and
   // no activeOrder, ends here.
   if(!id.matches("[A-Za-z0-9_-]{1,160}")){if(running())emit("submit310Waiting","Pesanan masih diproses. Periksa kembali statusnya.");else{session.busy=false;emit("submit310Idle","Pengiriman belum dimulai. Periksa detail dan hitung ulang tarif sebelum memesan.");}return;}
   // If the ticket is still current after 45000 ms, checking is cleared and epoch is bumped, so
   // the late reply is ignored.
   checking=true;final int ticket=++epoch;emit("submit310Waiting","Memeriksa hasil pengiriman di server…");handler.postDelayed(new Runnable(){public void run(){if(checking&&epoch==ticket){checking=false;epoch++;emit("submit310Uncertain","Pemeriksaan memerlukan waktu lebih lama. Periksa koneksi, lalu periksa status kembali.");}}},45000);
   session.a.fb.getRaw("/orders/"+id,new FirebaseRest.Done(){public void call(boolean ok,String body){handler.post(new Runnable(){public void run(){
    if(epoch!=ticket)return;checking=false;if(!session.alive())return;if(!ok){emit("submit310Uncertain","Status belum dapat diperiksa. Sambungkan internet, lalu periksa kembali.");return;}
    // A "null" body means no order: if still running, wait; if pending, start recover138;
    // otherwise reset to idle.
    try{if(body==null||"null".equals(body.trim())){if(running())emit("submit310Waiting","Pengiriman masih diproses. Periksa status kembali; pesanan tidak dikirim ulang.");else if(pending){session.action("recover138","");emit("submit310Uncertain","Memastikan pesanan sebelumnya. Periksa status kembali setelah pemeriksaan selesai.");}else{session.busy=false;emit("submit310Idle","Pesanan belum terbuat. Periksa detail sebelum memesan kembali.");}return;}
     // A missing id field defaults to the requested id, so only a different id fails.
     JSONObject order=new JSONObject(body);if(!uid.equals(order.optString("customerUid"))||!id.equals(order.optString("id",id))){emit("submit310Uncertain","Data pesanan belum dapat diverifikasi. Periksa sesi akun.");return;}
     // Example: started=1,000,000 and createdAt=870,000, which is below 880,000, so the order
     // counts as older and the page goes idle; this applies only without a pending payload.
     if(!pending&&started>0&&order.optLong("createdAt",0)<started-120000L){session.busy=false;emit("submit310Idle","Pengiriman belum dimulai. Periksa detail dan hitung ulang tarif.");return;}
     // History is "|"-joined, newest first, and adds the id once. The pending payload is re-read
     // now and removed only if it still has this id; a failed commit stops before publishing.
     order.put("id",id);SharedPreferences.Editor e=p.edit().putString("activeOrder",id);String old=p.getString("history","");if(!old.equals(id)&&!old.contains(id+"|"))e.putString("history",id+"|"+old);String after=p.getString("pending_order_payload_v583","");if(!after.isEmpty()&&id.equals(new JSONObject(after).optString("id")))e.remove("pending_order_payload_v583").remove("retry_order_id_v586");if(!e.commit()){emit("submit310Uncertain","Pesanan ditemukan, tetapi belum dapat disimpan di HP. Periksa ruang penyimpanan.");return;}
     session.a.activeId=id;session.order=order;session.busy=false;session.publish();
    }catch(Throwable ignored){emit("submit310Uncertain","Balasan server belum dapat dibaca. Periksa kembali status pesanan.");}
   }});}});
  }catch(Throwable ignored){checking=false;emit("submit310Uncertain","Status pesanan belum dapat diperiksa. Periksa koneksi dan sesi akun.");}
 }
}
