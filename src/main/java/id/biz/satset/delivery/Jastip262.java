/*
 * Shows the Jastip page in a full-screen WebView dialog, sends page actions to native code, and
 * pushes the user's profile, address and order history back to the page. show opens a new Session
 * after closing any earlier one, and a static weak reference tracks the latest session. Page calls
 * come in through Bridge, are posted to the session's main handler and are handled in action; emit
 * sends events back through evaluateJavascript. The "start" action sets nextAddress while
 * JastipOrder275.start runs, so prefill can copy it into the main activity's destination field.
 * Each step checks alive, so callbacks that arrive after close or after the user changes are
 * dropped.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import id.biz.satset.maps.VectorMaps;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Jastip262 {
    /**
     * Only a live MainActivity is accepted; the previous session is closed first so that only the
     * newest one stays registered in active.
     */
    public static void show(Activity a){
        if(!(a instanceof MainActivity)||a.isFinishing()||a.isDestroyed())return;
        Session old=active.get(); if(old!=null)old.close();
        Session s=new Session((MainActivity)a); active=new WeakReference<>(s); s.open();
    }
    /**
     * nextAddress is only set for the duration of JastipOrder275.start in the "start" action, so
     * this has an effect only when called during that call; it clears the value so it is used
     * once.
     */
    public static void prefill(Activity a){
        if(!nextAddress.isEmpty()&&a instanceof MainActivity){MainActivity m=(MainActivity)a; if(m.sharedDestination!=null)m.sharedDestination.setText(nextAddress); nextAddress="";}
    }
    /**
     * The reference is weak so the static field does not keep a closed session alive.
     */
    private static final int VOICE=26262; private static WeakReference<Session> active=new WeakReference<>(null); private static String nextAddress="";
    // Consumes the speech recognition result; any other request code is left to the caller.
    public static boolean result(Activity a,int rq,int res,Intent d){
        // Any VOICE result counts as handled, even when it is dropped; -1 is Activity.RESULT_OK,
        // and the activity check ties the result to the session that launched the recognizer.
        if(rq!=VOICE)return false; Session s=active.get(); if(s==null||s.activity!=a||!s.alive()||res!=-1||d==null)return true;
        // Only the first, top-ranked hypothesis is sent to the page as the "voice" event.
        ArrayList<String> r=d.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); if(r!=null&&!r.isEmpty())s.emit("voice",r.get(0)); return true;
    }
    public static final class Session{
        /**
         * uid is fixed at creation and compared in alive; orderIds holds the ids from the latest
         * history load and limits which orders "detail" may open.
         */
        final MainActivity activity; final Handler main=new Handler(Looper.getMainLooper()); final String uid; final HashSet<String> orderIds=new HashSet<>();
        Dialog dialog; WebView web; boolean closed; boolean loading; String address;
        /**
         * A null appUid becomes "" so that alive can compare the two values with equals.
         */
        Session(MainActivity a){activity=a;uid=a.appUid==null?"":a.appUid;address=a.sp.getString("address","");}
        // A session stays valid only while the same user is signed in on a live activity.
        boolean alive(){return !closed&&!activity.isFinishing()&&!activity.isDestroyed()&&uid.equals(activity.appUid==null?"":activity.appUid);}
        void open(){
            dialog=new Dialog(activity,android.R.style.Theme_Material_Light_NoActionBar); web=new RecoveryWebView253(activity); web.setBackgroundColor(0xfff7f9fc);
            WebSettings ss=web.getSettings(); ss.setJavaScriptEnabled(true); ss.setDomStorageEnabled(true); ss.setAllowFileAccess(false); ss.setAllowContentAccess(false); ss.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); ss.setTextZoom(100);
            web.addJavascriptInterface(new Bridge(this),"JastipNative");
            web.setWebViewClient(new RecoveryClient253(){
                // After each page load the profile and history are pushed again; requests are
                // served through VectorMaps.asset, and both override methods return true, so the
                // page can never navigate away.
                public void onPageFinished(WebView w,String u){if(alive()){user();history();}}
                public WebResourceResponse shouldInterceptRequest(WebView w,WebResourceRequest q){return VectorMaps.asset(w,q.getUrl().toString());}
                public boolean shouldOverrideUrlLoading(WebView w,WebResourceRequest q){return true;}
                public boolean shouldOverrideUrlLoading(WebView w,String u){return true;}
            });
            // The dismiss listener runs cleanup whether the dialog is closed in code or by the
            // system back button.
            dialog.setContentView(web); dialog.setOnDismissListener(d->cleanup()); dialog.show(); Window w=dialog.getWindow();
            if(w!=null){w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT); w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); w.setStatusBarColor(0xffffffff); w.setNavigationBarColor(0xffffffff); w.getDecorView().setSystemUiVisibility(0x2010); w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}
            // The page loads last, once the bridge and client are installed, so the first
            // onPageFinished can already reach JastipNative.
            VectorMaps.page(web,"jastip262/index.html");
        }
        /**
         * Dismissing a showing dialog reaches cleanup through the listener; otherwise cleanup runs
         * directly.
         */
        void close(){if(dialog!=null&&dialog.isShowing())dialog.dismiss();else cleanup();}
        /**
         * The closed flag makes cleanup run once; removing handler messages drops queued bridge
         * actions and history results; active is cleared only if it still points here, so a newer
         * session stays registered.
         */
        void cleanup(){if(closed)return;closed=true;main.removeCallbacksAndMessages(null);if(web!=null){web.removeJavascriptInterface("JastipNative");web.stopLoading();web.destroy();}if(active.get()==this)active.clear();}
        /**
         * Strings are quoted as JSON literals and other values use their JSON text, so
         * emit("historyLoading",true) runs
         * window.JastipApp&&JastipApp.receive("historyLoading",true); the window guard skips the
         * call before the page script exists.
         */
        void emit(String t,Object v){if(!alive()||web==null)return;String j=v instanceof String?JSONObject.quote((String)v):String.valueOf(v);web.evaluateJavascript("window.JastipApp&&JastipApp.receive("+JSONObject.quote(t)+","+j+")",null);}void toast(String m){if(alive())Toast.makeText(activity,m,Toast.LENGTH_LONG).show();}
        /**
         * When no address is saved, the session takes selectedAddress138, then addressHome, from
         * the enriched profile and keeps it for a later "start".
         */
        void user(){try{JSONObject u=new JSONObject();u.put("uid",uid);u.put("name",activity.sp.getString("name",""));u.put("phone",activity.sp.getString("phone",""));u.put("address",address);AddressStore138.enrich(activity,u);if(address.isEmpty())address=u.optString("selectedAddress138",u.optString("addressHome",""));u.put("address",address);emit("user",u);}catch(Exception e){toast("Profil belum dapat dimuat.");}}
        /**
         * loading blocks overlapping requests. Rows count when customerUid matches and service,
         * serviceType or serviceName, lowercased, contains "jastip" or equals "titip". Each row is
         * copied with its key as "id" and sorted newest first by createdAt, where a missing value
         * counts as 0. The page gets at most 20 rows: 25 matches send the 20 newest, but orderIds
         * keeps all 25.
         */
        void history(){if(loading||!alive())return;if(uid.isEmpty()||activity.fb==null){emit("historyError","Masuk kembali untuk melihat pesanan Jastip.");return;}loading=true;emit("historyLoading",true);try{activity.fb.get(CustomerBandwidth.query("customerUid",uid),(ok,body)->main.post(()->{if(!alive())return;loading=false;if(!ok){emit("historyError","Riwayat belum dapat dimuat. Periksa koneksi lalu coba lagi.");return;}try{JSONObject all=body==null||body.trim().equals("null")?new JSONObject():new JSONObject(body);ArrayList<JSONObject>rows=new ArrayList<>();Iterator<String>it=all.keys();orderIds.clear();while(it.hasNext()){String id=it.next();JSONObject o=all.optJSONObject(id);if(o==null||!uid.equals(o.optString("customerUid")))continue;String s=o.optString("service",o.optString("serviceType",o.optString("serviceName",""))).toLowerCase(Locale.ROOT);if(!(s.contains("jastip")||s.equals("titip")))continue;JSONObject c=new JSONObject(o.toString());c.put("id",id);rows.add(c);orderIds.add(id);}Collections.sort(rows,(x,y)->Long.compare(y.optLong("createdAt"),x.optLong("createdAt")));JSONArray arr=new JSONArray();for(int i=0;i<Math.min(20,rows.size());i++)arr.put(rows.get(i));emit("history",arr);}catch(Exception e){emit("historyError","Data riwayat belum dapat dibaca.");}}));}catch(Exception e){loading=false;emit("historyError","Riwayat belum dapat dimuat.");}}
        /**
         * A null or empty payload becomes an empty object; bad JSON or any failure in a case ends
         * in the generic toast.
         */
        void action(String name,String raw){if(!alive())return;try{JSONObject p=raw==null||raw.isEmpty()?new JSONObject():new JSONObject(raw);switch(name){
            // "detail" opens only ids from the last history load. "start" needs a signed-in user
            // and limits notes and address to 2000 characters, with the address defaulting to the
            // session's own. nextAddress is cleared in finally so it cannot reach a later prefill.
            case"back":close();break;case"refresh":history();break;case"address":AddressPicker.show(activity,address,a->{if(alive()){address=a;emit("address",a);}});break;case"history":close();HistoryReference133.show(activity);break;case"detail":String id=p.optString("id");if(orderIds.contains(id)){close();activity.selectedService="Jastip";activity.historyAction(id);}break;case"voice":Intent i=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"id-ID");i.putExtra(RecognizerIntent.EXTRA_PROMPT,"Sebutkan kebutuhan belanjamu");try{activity.startActivityForResult(i,VOICE);}catch(ActivityNotFoundException e){toast("Input suara belum tersedia di perangkat ini. Silakan ketik kebutuhanmu.");}break;case"start":if(uid.isEmpty()){toast("Masuk kembali sebelum membuat pesanan Jastip.");break;}String notes=p.optString("notes").trim();if(notes.length()>2000){toast("Daftar belanja maksimal 2.000 karakter.");break;}String addr=p.optString("address",address);if(addr.length()>2000){toast("Alamat terlalu panjang.");break;}nextAddress=addr;close();try{JastipOrder275.start(activity,notes,addr);}finally{nextAddress="";}break;}}catch(Exception e){toast("Halaman belum dapat dibuka. Coba lagi.");}}
    }
    // Calls from the page arrive off the UI thread and are handed to the session's main handler.
    public static final class Bridge{final Session s;Bridge(Session s){this.s=s;}@JavascriptInterface public void action(String n,String p){s.main.post(()->s.action(n,p));}}
}
