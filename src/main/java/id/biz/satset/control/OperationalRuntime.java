/*
 * Keeps a polled copy of the control settings and the server clock offset, and passes all pricing
 * queries to FairTariff331. start runs a loop per activity on the main thread that refreshes
 * CustomerPromo, then fetches settings on one background thread. On success it swaps the settings
 * in and calls CustomerPromo.synced. CustomerPromo reads settings and offset by reflection, so
 * both fields must keep those names.
 */
package id.biz.satset.control;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import id.biz.satset.delivery.FirebaseRest;
import id.biz.satset.pricing.FairTariff331;
import id.biz.satset.pricing.Pricing184;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client-side mirror of the Admin Control settings, polled from the control endpoint.
 */
public final class OperationalRuntime {
    /**
     * Null until the first successful poll; CustomerPromo treats null as not fresh.
     */
    private static volatile JSONObject settings;
    /**
     * Server time minus local time at the last poll, in milliseconds.
     */
    private static volatile long offset;
    /**
     * One worker thread, so polls from several activities run one at a time.
     */
    private static final ExecutorService IO=Executors.newSingleThreadExecutor();
    private static final Map<Activity,Boolean>started=Collections.synchronizedMap(new WeakHashMap<Activity,Boolean>());

    /** Delegates to FairTariff331. */
    public static void apply(JSONObject next)throws Exception{FairTariff331.apply(next);}

    /** Pricing delegates to FairTariff331. */
    public static int fare(double km,String service){return FairTariff331.fare(km,service);}
    public static int baseNet(String service){return FairTariff331.baseNet(service);}
    public static int percent(String service){return FairTariff331.percent(service);}
    public static int fee(){return FairTariff331.fee();}
    public static int discount(int total){return FairTariff331.discount(total);}
    public static int total(int fare){return FairTariff331.total(fare);}

    public static JSONObject request(String url,String method,JSONObject body,String token)throws Exception{
        // Redirects are not followed, responses are not cached, and the token is sent as a Bearer
        // header.
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();c.setRequestMethod(method);c.setConnectTimeout(12000);c.setReadTimeout(15000);c.setInstanceFollowRedirects(false);c.setUseCaches(false);c.setRequestProperty("Authorization","Bearer "+token);c.setRequestProperty("Content-Type","application/json");
        try{if(body!=null){c.setDoOutput(true);try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes("UTF-8"));}}
            // Non-2xx bodies are read from the error stream, and bodies over 2 MiB are rejected.
            int code=c.getResponseCode();InputStream in=code>=200&&code<300?c.getInputStream():c.getErrorStream();ByteArrayOutputStream out=new ByteArrayOutputStream();if(in!=null)try{byte[]b=new byte[8192];int l;while((l=in.read(b))!=-1){if(out.size()+l>2*1024*1024)throw new IOException("Respons terlalu besar");out.write(b,0,l);}}finally{in.close();}
            // Parses the body before checking the status, so a non-JSON error body surfaces as a
            // JSON error; otherwise non-2xx throws the server's error text, with its own message
            // for 404.
            JSONObject r=new JSONObject(out.toString("UTF-8"));if(code<200||code>=300)throw new IOException(code==404?"Worker perlu diperbarui ke versi Admin Control.":r.optString("error","Permintaan belum berhasil"));return r;
        }finally{c.disconnect();}
    }

    /**
     * Returns null before settings arrive, and throws when the mapped service is switched off.
     */
    private static JSONObject rule(String svc)throws Exception{JSONObject s=settings;if(s==null)return null;String name=Pricing184.service(svc);if(!s.getJSONObject("services").optBoolean(name,false))throw new IllegalArgumentException("Layanan dinonaktifkan Admin");return s.getJSONObject("tariffs").getJSONObject(name);}

    /** Polls the control endpoint every 15 seconds per activity until it finishes. */
    public static void start(Activity activity,String role){
        // Other roles do nothing; checking and adding under one lock makes start a no-op for an
        // activity already started.
        if(!role.equals("customer")&&!role.equals("driver"))return;synchronized(started){if(started.containsKey(activity))return;started.put(activity,true);}
        // A one-element array lets the lambda post itself again.
        Handler h=new Handler(Looper.getMainLooper());Runnable[]loop=new Runnable[1];loop[0]=()->{
            // Refresh runs on every tick, before the finishing check, so quotes are re-evaluated
            // even when polls fail and freshness lapses.
            CustomerPromo.refresh(activity);
            // An empty token skips the request, and offset and settings are set before synced so
            // the refresh it triggers uses them. The next tick is posted whatever the fetch does.
            if(activity.isFinishing()||activity.isDestroyed()){started.remove(activity);return;}IO.execute(()->{try{String tok=("customer".equals(role)?FirebaseRest.controlToken248(activity):activity.getSharedPreferences(role,0).getString("token",""));if(tok.isEmpty())return;JSONObject r=request("https://payments.example/v1/app/control?role="+role,"GET",null,tok);JSONObject s=r.getJSONObject("settings");offset=r.optLong("serverNow",System.currentTimeMillis())-System.currentTimeMillis();JSONObject old=settings;settings=s;CustomerPromo.synced(activity);
                // The toast shows only when the revision changes, not on the first load.
                if(old!=null&&old.optInt("revision")!=s.optInt("revision"))activity.runOnUiThread(()->Toast.makeText(activity,"Pengaturan SatSet diperbarui",Toast.LENGTH_SHORT).show());
            }catch(Exception ignored){}});h.postDelayed(loop[0],15000);
        };h.post(loop[0]);
    }
}
