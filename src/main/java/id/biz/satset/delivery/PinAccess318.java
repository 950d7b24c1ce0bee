/*
 * Handles a "pin318:<orderId>" web action by fetching the order's pickup PIN on a background
 * thread and showing it in PinDialog122. The order must pass eligible both before the request and
 * again when the result returns, because its status can change in between. The requests map allows
 * one request in flight per activity, and the auth token is read by reflection from fields of the
 * activity. Failures travel as plain text and are shown in the same dialog, where PinContent313
 * renders them as a notice because they lack a leading six-digit PIN.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class PinAccess318 {
    private static final Map<Activity, Object> requests = new WeakHashMap<>();

    static boolean action(final HistoryReference133.Session session,String action){
        // Returning false leaves the action to other handlers. Every pin318 action returns true as
        // handled, even when it is refused.
        if(!action.startsWith("pin318:")) return false;
        // Seven is the length of the "pin318:" prefix.
        final String id=action.substring(7);
        final Activity activity=session.activity;
        if(!id.matches("[A-Za-z0-9_-]{1,160}") || !session.alive() || session.order==null || !eligible(session.order.optJSONObject(id))) {
            Toast.makeText(activity,"PIN tersedia setelah driver ditemukan dan sebelum pesanan diambil.",Toast.LENGTH_LONG).show();
            return true;
        }
        // A tap while a request for this activity is still pending is absorbed.
        if(requests.containsKey(activity)) return true;
        // The marker identifies this request. The UI callback goes on only if its marker is still
        // the one registered.
        final Object marker=new Object();
        requests.put(activity,marker);
        Toast.makeText(activity,"Memuat PIN pengambilan\u2026",Toast.LENGTH_SHORT).show();
        new Thread(new Runnable(){ public void run(){
            // The exception message becomes the text shown, so load's IOException messages reach
            // the user. A blank message is replaced by a generic retry text.
            String result; try { result=load(activity,id); } catch(Exception e){ result=e.getMessage(); if(result==null||result.trim().isEmpty()) result="PIN belum dapat dimuat. Coba kembali."; }
            final String output=result;
            activity.runOnUiThread(new Runnable(){ public void run(){ if(requests.get(activity)!=marker) return; requests.remove(activity); if(activity.isFinishing()||activity.isDestroyed()||!session.alive()) return; if(session.order==null||!eligible(session.order.optJSONObject(id))){ Toast.makeText(activity,"Status pesanan berubah. PIN pengambilan sudah tidak tersedia.",Toast.LENGTH_LONG).show(); return; } PinDialog122.show(activity,output); }});
        }},"Delivery-PIN318").start();
        return true;
    }

    /**
     * Requires a courier or food style service, no merchant, no pickup or cancellation yet, a
     * well-formed driver uid, and exactly one of the listed statuses.
     */
    static boolean eligible(JSONObject order){
        if(order==null) return false;
        // The type comes from the first of service, serviceType, type or serviceName that is
        // present. For example, service "Kirim Paket" lowercases to "kirim paket" and matches
        // "kirim".
        String type=order.optString("service",order.optString("serviceType",order.optString("type",order.optString("serviceName")))).toLowerCase(Locale.US);
        if(!type.matches(".*(express|kirim|parcel|paket|food|makan|mart|belanja).*")) return false;
        if(!order.optString("merchantUid").isEmpty() || !order.optString("merchantId").isEmpty() || order.optLong("pickedUpAt")>0 || order.optBoolean("cancelled") || order.optBoolean("canceled")) return false;
        String driver=order.optString("driverUid");
        // The literal text "null" is rejected even though it fits the uid pattern.
        if(!driver.matches("[A-Za-z0-9_-]{1,160}") || driver.equalsIgnoreCase("null")) return false;
        String status=order.optString("status",order.optString("state")).trim().toUpperCase(Locale.US);
        return status.matches("ACCEPTED|DRIVER_ACCEPTED|ASSIGNED|TO_PICKUP|EN_ROUTE_PICKUP|ARRIVED_PICKUP|AT_PICKUP|ARRIVED|SHOPPING|PICKUP|ON_PICKUP|PICKING_UP|DRIVER_ARRIVED|SEARCHING|SEARCHING_DRIVER|WAITING|WAITING_DRIVER|WAITING_MERCHANT|MERCHANT_PENDING|MERCHANT_ACCEPTED|PREPARING|PREPARING_FOOD|PROCESSING|READY|READY_FOR_PICKUP|PENDING|QUEUED|OFFERED|NEW|MATCHING");
    }

    private static Object field(Object input,String name) throws Exception {
        // Tries the class and then each superclass in turn, since the field may be declared on a
        // parent.
        Class<?> type=input.getClass(); while(type!=null) { try { Field f=type.getDeclaredField(name); f.setAccessible(true); return f.get(input); } catch(NoSuchFieldException ignored){ type=type.getSuperclass(); } }
        throw new NoSuchFieldException(name);
    }

    private static String load(Activity activity,String id) throws Exception {
        Object auth=field(activity,"fb"); String token=(String)field(auth,"token");
        if(token==null || token.isEmpty()) throw new IOException("Masuk ulang untuk melihat PIN.");
        HttpURLConnection c=(HttpURLConnection)new URL("https://api.orders.example/v1/orders/"+id+"/pin").openConnection();
        try {
            // Redirects are not followed, so a 3xx response takes the error path below.
            c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false); c.setRequestProperty("Authorization","Bearer "+token);
            int code=c.getResponseCode(); InputStream src = code==200 ? c.getInputStream() : c.getErrorStream(); ByteArrayOutputStream body=new ByteArrayOutputStream();
            // Fails once the body would go past 8192 bytes.
            if(src!=null) try(InputStream in=src){ byte[] b=new byte[2048]; int n; while((n=in.read(b))!=-1){ if(body.size()+n>8192) throw new IOException("Respons PIN tidak valid."); body.write(b,0,n); } }
            JSONObject j=new JSONObject(new String(body.toByteArray(),"UTF-8"));
            // Never surface a server error message that starts with a PIN.
            if(code!=200){ String e=j.optString("error","PIN belum tersedia."); throw new IOException(e.matches("^[0-9]{6}.*")?"PIN belum tersedia.":e); }
            String pin=j.getString("pin"); if(!pin.matches("[0-9]{6}")) throw new IOException("PIN belum valid. Coba kembali.");
            // The PIN leads the text so that PinContent313's leading six-digit match finds it.
            return pin+"\n\nSebutkan PIN ini kepada driver saat paket atau pesanan diserahkan di lokasi pengambilan.";
        } finally { c.disconnect(); }
    }
}
