/*
 * Layers the operational fee and automatic promo onto customer quotes, and allows booking only
 * while the control settings were synced recently. Quote events passing through outgoing are
 * decorated and saved per handler object, and beforePlace later recomputes that saved copy and
 * refuses booking if anything changed. OperationalRuntime calls synced after each successful poll.
 * synced stamps the sync time and runs refresh, which re-pushes changed quotes and redraws
 * checkout summaries and fee labels. All registries use weak keys, so an entry goes away once its
 * handler, button or label is collected.
 */
package id.biz.satset.control;

import android.app.Activity;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.Button;
import android.widget.TextView;

import id.biz.satset.delivery.CheckoutAmounts;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Client-side fee and promo layer for customer quotes. Prices are only shown as
 * bookable after a recent control sync; otherwise booking is blocked with a
 * repricing message.
 */
public final class CustomerPromo {
    /**
     * Elapsed-realtime millis of the last successful sync, or -1 before any sync; the monotonic
     * clock keeps the 45 second window unaffected by wall-clock changes.
     */
    private static volatile long lastSync=-1L;
    /**
     * Holds a separate copy of the last quote sent to each handler, so later edits to the emitted
     * object do not change what beforePlace compares against.
     */
    private static final Map<Object,JSONObject> quotes=Collections.synchronizedMap(new WeakHashMap<Object,JSONObject>());
    /**
     * Maps each checkout button to the views and extra amounts it renders; the value holds its
     * views weakly so it does not keep them alive.
     */
    private static final Map<Button,NativeQuote> nativeQuotes=Collections.synchronizedMap(new WeakHashMap<Button,NativeQuote>());
    private static final Map<TextView,Boolean> feeViews=Collections.synchronizedMap(new WeakHashMap<TextView,Boolean>());

    /**
     * getDeclaredField searches only the object's runtime class, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object o,String n)throws Exception{Field f=o.getClass().getDeclaredField(n);f.setAccessible(true);return f.get(o);}
    /**
     * Reads OperationalRuntime's private settings by reflection, so renaming that field makes this
     * return null and leaves quotes permanently unfresh.
     */
    private static JSONObject config(){try{Field f=OperationalRuntime.class.getDeclaredField("settings");f.setAccessible(true);return(JSONObject)f.get(null);}catch(Exception e){return null;}}
    /**
     * Needs a sync stamp, at most 45000 ms elapsed, and loaded settings: after a sync at 100000 ms
     * it is fresh until 145000 and stale at 145001, about three poll intervals.
     */
    public static boolean fresh(){long t=lastSync;return t>=0&&SystemClock.elapsedRealtime()-t<=45000L&&config()!=null;}
    public static void ensureFresh(){if(!fresh())throw new IllegalArgumentException("Pengaturan biaya dan promo belum tersinkron. Periksa koneksi dan hitung ulang rute.");}

    /** Stateless quote decoration; the discount is capped at the fee and only applied when fresh. */
    public static JSONObject decorate(JSONObject route,JSONObject cfg,int fee,int discount,boolean fresh,long now)throws Exception{
        long fare=route.getLong("fare");
        // Rejects non-positive fares, negative fees and fare-plus-fee sums that would not fit an
        // int, so customerTotal stays within Integer.MAX_VALUE.
        if(fare<=0||fare>Integer.MAX_VALUE||fee<0||fare+fee>Integer.MAX_VALUE)throw new IllegalArgumentException("Rincian biaya belum valid");
        // Copies through JSON text so the caller's route object is left untouched.
        JSONObject out=new JSONObject(route.toString());
        // Clamps the discount to 0..fee and drops it when stale: a fee of 3000 with a discount of
        // 5000 applies 3000, so a fare of 20000 totals 20000, and 23000 when unfresh.
        int appliedDiscount=fresh?Math.max(0,Math.min(discount,fee)):0;
        JSONObject promos=cfg==null?null:cfg.optJSONObject("promos");
        // promoEnabled needs the enabled flag and either an endsAt of 0 or now before endsAt;
        // missing settings give empty or zero promo fields.
        return out.put("fee",fee).put("discount",appliedDiscount).put("customerTotal",fare+fee-appliedDiscount)
        .put("promoVerified",fresh)
        .put("promoTitle",promos==null?"":promos.optString("title",""))
        .put("promoEnabled",promos!=null&&promos.optBoolean("enabled")&&(promos.optLong("endsAt")==0||now<promos.optLong("endsAt")))
        .put("promoMinimum",promos==null?0:promos.optInt("minimum"))
        .put("promoEndsAt",promos==null?0:promos.optLong("endsAt"))
        .put("promoRevision",cfg==null?0:cfg.optInt("revision"));
    }

    /**
     * Estimates server time from the offset recorded at the last poll, and falls back to local
     * time if the reflective read fails.
     */
    private static long serverTime(){try{Field f=OperationalRuntime.class.getDeclaredField("offset");f.setAccessible(true);return System.currentTimeMillis()+f.getLong(null);}catch(Exception e){return System.currentTimeMillis();}}
    /**
     * Asks for the discount on fare plus fee, the same gross that decorate caps it against; the
     * overflow check guards the int cast.
     */
    private static JSONObject withDecorated(JSONObject base)throws Exception{int fee=OperationalRuntime.fee();long f=base.getLong("fare");if(f+fee>Integer.MAX_VALUE)throw new Exception("Biaya terlalu besar");return decorate(base,config(),fee,OperationalRuntime.discount((int)(f+fee)),fresh(),serverTime());}

    /** No manual voucher path; the promo is applied automatically. */
    public static boolean action(Object h,String key){
        // Claims only the voucher action; returning false leaves any other key to the caller.
        if(!"voucher".equals(key))return false;
        try{emit(h,"message","Promo otomatis diterapkan pada rincian biaya tanpa kode voucher.");}catch(Exception ignored){}
        return true;
    }

    /** Adjust estimate payloads and retain a snapshot for booking checks. */
    public static Object outgoing(Object h,String event,Object data){
        if(!event.equals("quote")||!(data instanceof JSONObject))return data;
        // On any failure the raw quote is passed on and no copy is saved, so beforePlace will ask
        // the user to recalculate the route.
        try{JSONObject out=withDecorated((JSONObject)data);quotes.put(h,new JSONObject(out.toString()));return out;}catch(Exception ignored){return data;}
    }

    /**
     * Calls the handler's emit(String,Object) reflectively, so that method must be declared on the
     * handler's exact class.
     */
    private static void emit(Object h,String event,Object data)throws Exception{Method e=h.getClass().getDeclaredMethod("emit",String.class,Object.class);e.setAccessible(true);e.invoke(h,event,data);}
    /**
     * refresh drops any handler whose closed or tracking field is Boolean TRUE.
     */
    private static boolean live(Object h)throws Exception{return!Boolean.TRUE.equals(field(h,"closed"))&&!Boolean.TRUE.equals(field(h,"tracking"));}
    /**
     * Fee and discount are recomputed on the saved copy's old fare, while the fare itself is
     * recomputed from km for the express or ride service; a mismatch or a non-positive fare sets
     * requiresRequote.
     */
    private static JSONObject current(Object h,JSONObject old)throws Exception{JSONObject base=withDecorated(old);boolean kirim=Boolean.TRUE.equals(field(h,"kirim"));int fare=OperationalRuntime.fare(old.getDouble("km"),kirim?"SatSet Express":"SatSet Ride");base.put("requiresRequote",fare<=0||fare!=old.getInt("fare"));return base;}

    public static boolean beforePlace(Object h){
        // Passes only when settings are fresh, a saved copy exists, it was verified, and
        // recomputing keeps fare, fee and discount equal. Otherwise the new quote is saved and
        // pushed as promoUpdate before failing, so a second confirmation against it can succeed.
        // Every failure is reported as an error event and returns false.
        try{ensureFresh();JSONObject old=quotes.get(h);if(old==null)throw new Exception("Hitung ulang rute sebelum memesan.");JSONObject now=current(h,old);if(now.optBoolean("requiresRequote")||old.optInt("fee")!=now.getInt("fee")||old.optInt("discount")!=now.getInt("discount")||!old.optBoolean("promoVerified")){quotes.put(h,now);emit(h,"promoUpdate",now);throw new Exception("Biaya atau promo berubah. Periksa rincian dan konfirmasi lagi.");}return true;}
        catch(Exception e){try{emit(h,"error",e.getMessage()!=null?e.getMessage():"Hitung ulang rute sebelum memesan.");}catch(Exception ignored){}return false;}
    }

    /**
     * The stamp is set before refresh so quotes recomputed there already count as fresh.
     */
    public static void synced(Activity activity){lastSync=SystemClock.elapsedRealtime();refresh(activity);}
    public static void refresh(Activity activity){activity.runOnUiThread(()->{
        // Copies the keys under the map's lock, as iterating a synchronizedMap requires, so
        // handlers can be added or removed during the loop.
        Map<Object,JSONObject> snapshot=quotes;List<Object>hs;synchronized(snapshot){hs=new ArrayList<>(snapshot.keySet());}
        // Skips handlers of other activities, removes dead ones and leaves busy ones for a later
        // pass; promoUpdate goes out only when the recomputed JSON text differs, and one handler's
        // failure does not stop the rest.
        for(Object h:hs)try{if(field(h,"a")!=activity)continue;if(!live(h)){quotes.remove(h);continue;}if(Boolean.TRUE.equals(field(h,"busy")))continue;JSONObject old=snapshot.get(h),now=current(h,old);if(!now.toString().equals(old.toString())){snapshot.put(h,now);emit(h,"promoUpdate",now);}}catch(Exception ignored){}
        // Only buttons currently shown are redrawn; hidden ones catch up on a later refresh.
        Map<Button,NativeQuote> viewMap=nativeQuotes;List<Button>bs;synchronized(viewMap){bs=new ArrayList<>(viewMap.keySet());}for(Button b:bs){NativeQuote q=nativeQuotes.get(b);if(q!=null&&b.isShown())q.update(b);}
        Map<TextView,Boolean> fees=feeViews;List<TextView>fs;synchronized(fees){fs=new ArrayList<>(fees.keySet());}for(TextView fee:fs)if(fee.isShown())fee.setText(rp(OperationalRuntime.fee()));
    });}

    /** Register a fee label and keep it showing the current fee. */
    public static void trackFee(TextView v){feeViews.put(v,true);v.setText(rp(OperationalRuntime.fee()));}
    /**
     * Uses Indonesian digit grouping, so 25000 becomes Rp 25.000.
     */
    private static String rp(int n){return"Rp "+String.format(new Locale("id","ID"),"%,d",n);}

    /**
     * Renders at once; calling again with the same button replaces its entry.
     */
    public static void checkout(TextView estimate,TextView summary,TextView fare,TextView total,Button book,int goods,int service){
        NativeQuote q=new NativeQuote(estimate,summary,fare,total,goods,service);nativeQuotes.put(book,q);q.update(book);
    }

    private static final class NativeQuote{
        final WeakReference<TextView>estimate,summary,fare,total;final int goods,service;
        NativeQuote(TextView estimateView,TextView summaryView,TextView fareView,TextView totalView,int i,int s){estimate=new WeakReference<>(estimateView);summary=new WeakReference<>(summaryView);fare=new WeakReference<>(fareView);total=new WeakReference<>(totalView);goods=i;service=s;}
        /**
         * Rebuilds the summary, fare, total and button text from the amounts read out of the
         * estimate label, and does nothing once any view has been collected.
         */
        void update(Button book){
            TextView estimateView=estimate.get(),summaryView=summary.get(),fareView=fare.get(),totalView=total.get();if(estimateView==null||summaryView==null||fareView==null||totalView==null)return;
            CheckoutAmounts q=CheckoutAmounts.read(String.valueOf(estimateView.getText()),goods,service);if(q.fare<=0){book.setEnabled(false);summaryView.setText("Tarif dihitung setelah lokasi lengkap");fareView.setText("—");totalView.setText("—");return;}
            // Gross is the fare, plus goods and service each clamped at zero, plus the fee:
            // 20000+0+2000+1000 gives 23000, and a 5000 discount, applied only when fresh, leaves
            // 18000 payable. On overflow the button is disabled and the earlier text stays.
            long gross=(long)q.fare+Math.max(0,goods)+Math.max(0,service)+OperationalRuntime.fee();if(gross>Integer.MAX_VALUE){book.setEnabled(false);return;}int discount=fresh()?OperationalRuntime.discount((int)gross):0,payable=(int)gross-discount;JSONObject cfg=config();JSONObject promos=cfg==null?null:cfg.optJSONObject("promos");String s=rp(q.fare)+(q.distance.isEmpty()?"":" · "+q.distance);if(discount>0)s+="\nPromo otomatis −"+rp(discount)+" · NEW"+(promos==null?"":"\n"+promos.optString("title","Promo SatSet"));else if(!fresh())s+="\nMenunggu sinkronisasi biaya dan promo…";
            // Draws the NEW tag at 70 percent size; booking is enabled only while settings are
            // fresh.
            SpannableString sp=new SpannableString(s);int i=s.indexOf("NEW");if(i>=0)sp.setSpan(new RelativeSizeSpan(.7f),i,i+3,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);summaryView.setText(sp);fareView.setText(rp(q.fare));totalView.setText(rp(payable));book.setText("Pesan Sekarang · "+rp(payable));book.setEnabled(fresh());
        }
    }
}
