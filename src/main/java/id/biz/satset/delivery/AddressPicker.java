/*
 * Turns matching address fields into tap targets that open a full-screen WebView map picker, and
 * reads and writes the "@lat,lon" pin marker on stored addresses. Each opening creates a Session
 * that owns the dialog, the WebView and any location listener. When the page finishes loading, the
 * session pushes an "initial" state through AddressMap.receive. The page answers through Bridge.
 * Search and reverse queries go to PickerQuery279 on a new thread, while close, gps and choose are
 * posted to the main thread. choose formats the pinned address, hands it to Done and dismisses the
 * dialog, and the dismiss listener tears everything down.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import id.biz.satset.growth.Hub;
import id.biz.satset.maps.VectorMaps;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class AddressPicker {
    /**
     * Main-thread handler used for bridge hops, permission polling and the GPS timeout.
     */
    static final Handler H=new Handler(Looper.getMainLooper());
    /** Matches the "@lat,lon" marker appended to stored addresses. */
    static final Pattern PIN=Pattern.compile("@\\s*(-?\\d+(?:\\.\\d+)?(?:[Ee][+-]?\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?(?:[Ee][+-]?\\d+)?)");
    public interface Done{void use(String stored);}

    /**
     * For "from" and "to", any text carrying a valid pin adds pickupLat/pickupLon or
     * dropoffLat/dropoffLon. Texts without a pin are skipped. For example, "to" = "Jl. A\n📍
     * @-6.2,106.8" adds dropoffLat -6.2 and dropoffLon 106.8.
     */
    public static void enrich(JSONObject m){try{for(String e:new String[]{"from","to"}){
        double[]p=point(m.optString(e)); if(p==null)continue; String n=e.equals("from")?"pickup":"dropoff";
        m.put(n+"Lat",p[0]).put(n+"Lon",p[1]);}}catch(Exception ignored){}}

    /**
     * Requires finite values, latitude magnitude up to 85.05112878 and longitude magnitude up to
     * 180. The exact point 0,0 is rejected.
     */
    static boolean valid(double a,double o){return !Double.isNaN(a)&&!Double.isInfinite(a)&&!Double.isNaN(o)&&!Double.isInfinite(o)
            &&Math.abs(a)<=85.05112878&&Math.abs(o)<=180&&(a!=0||o!=0);}

    /**
     * Uses only the first marker in the text. Null text counts as empty, and an unparsable or
     * out-of-range pair returns null.
     */
    static double[] point(String t){Matcher m=PIN.matcher(t==null?"":t);if(!m.find())return null;try{
        double a=Double.parseDouble(m.group(1)),o=Double.parseDouble(m.group(2));
        return valid(a,o)?new double[]{a,o}:null;}catch(Exception e){return null;}}

    public static void bind(Activity a,EditText e){String k=String.valueOf(e.getHint()).toLowerCase(Locale.ROOT);
        // Only fields whose lowercased hint contains "tujuan", "pengantaran" or "jemput" are
        // bound, and any hint containing "catatan" is excluded first.
        if(k.contains("catatan")||!(k.contains("tujuan")||k.contains("pengantaran")||k.contains("jemput")))return;
        // The field is made non-focusable so no keyboard opens. A tap opens the picker with the
        // current text and writes the chosen value back with setText.
        e.setFocusable(false);e.setCursorVisible(false);e.setOnClickListener(v->show(a,e.getText().toString(),e::setText));}

    /**
     * Does nothing when the activity is finishing or destroyed, so no dialog is attached to a dead
     * window.
     */
    public static void show(Activity a,String value,Done done){if(a.isFinishing()||a.isDestroyed())return;
        new Session(a,value,done).open();}

    /**
     * closed is set only by the dismiss listener. gpsTicket is bumped on each GPS attempt so that
     * older listeners and timeouts recognise they are stale.
     */
    static final class Session{final Activity activity;final String current;final Done done;Dialog dialog;WebView web;
        LocationManager manager;LocationListener listener;boolean closed;long gpsTicket;
        Session(Activity a,String v,Done d){activity=a;current=v==null?"":v;done=d;}
        boolean alive(){return !closed&&!activity.isFinishing()&&!activity.isDestroyed();}
        /**
         * d is inserted as raw script, so it must already be valid JavaScript, such as a
         * JSONObject or a JSON-quoted string.
         */
        void emit(String t,Object d){if(alive())web.evaluateJavascript("AddressMap.receive("+JSONObject.quote(t)+","+d.toString()+")",null);}
        @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
        void open(){dialog=new Dialog(activity,android.R.style.Theme_Material_Light_NoActionBar);
            // File and content access are disabled and mixed content is blocked. Page assets are
            // answered by VectorMaps.asset through shouldInterceptRequest.
            web=new RecoveryWebView253(activity);WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);
            s.setAllowFileAccess(false);s.setAllowContentAccess(false);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            web.addJavascriptInterface(new Bridge(this),"PickerNative");Hub.attach(web);
            web.setWebViewClient(new RecoveryClient253(){@Override public void onPageFinished(WebView v,String u){try{
                // If the current text has a pin, the page gets the address and its point.
                // Otherwise the text becomes searchQuery, the address is blanked and a recent
                // last-known fix, if any, supplies the point.
                JSONObject m=new JSONObject().put("address",current);double[]p=AddressPicker.point(current);
                if(p==null){m.put("searchQuery",current).put("address","");Location l=last();if(l!=null)p=new double[]{l.getLatitude(),l.getLongitude()};}
                if(p!=null)m.put("lat",p[0]).put("lon",p[1]);emit("initial",m);}catch(Exception ignored){}}
                @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){return VectorMaps.asset(v,r.getUrl().toString());}
                // Every navigation is refused, so the view never leaves the picker page.
                @Override public boolean shouldOverrideUrlLoading(WebView v,String u){return true;}});
            // This is the only teardown path. Setting closed stops later emits and permission
            // polling, and the GPS listener, the bridge and the view are released.
            dialog.setContentView(web);dialog.setOnDismissListener(d->{closed=true;stopGps();
                web.removeJavascriptInterface("PickerNative");web.stopLoading();web.destroy();});
            // -1 is MATCH_PARENT for a full-screen window. White bars plus the light-bar flags
            // give dark system icons.
            dialog.show();Window w=dialog.getWindow();w.setLayout(-1,-1);w.setStatusBarColor(0xffffffff);w.setNavigationBarColor(0xffffffff);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            VectorMaps.page(web,"picker/index.html");}
        boolean permission(){return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED
            ||activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED;}
        /** Newest valid last-known fix from any enabled provider, at most two minutes old. */
        @SuppressLint("MissingPermission")
        Location last(){if(!permission())return null;try{manager=(LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);Location best=null;
            // Scans only enabled providers and keeps the newest valid fix. Any exception yields
            // null.
            for(String p:manager.getProviders(true)){Location l=manager.getLastKnownLocation(p);if(l!=null&&AddressPicker.valid(l.getLatitude(),l.getLongitude())
                &&System.currentTimeMillis()-l.getTime()<120000&&(best==null||l.getTime()>best.getTime()))best=l;}return best;}catch(Exception e){return null;}}
        /**
         * The listener is cleared even when there was nothing to remove, so the timeout check
         * below sees that listening has ended.
         */
        void stopGps(){if(manager!=null&&listener!=null){try{manager.removeUpdates(listener);}catch(Exception e){}}listener=null;}
        @SuppressLint("MissingPermission")
        void gps(){if(!permission()){activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},4873);
            Runnable r=new Runnable(){int tries;@Override public void run(){if(!alive())return;if(permission())gps();else if(++tries<25)H.postDelayed(this,1000);}};H.postDelayed(r,1000);return;}
            // Taking a new ticket first invalidates any earlier listener and timeout. A cached fix
            // under two minutes old is answered at once without listening.
            final long ticket=++gpsTicket;stopGps();Location known=last();if(known!=null){gpsResult(known);return;}
            try{manager=(LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);listener=new LocationListener(){
                    // Only the current ticket's first update counts. stopGps ensures a second
                    // provider's update is ignored.
                    public void onLocationChanged(Location l){if(alive()&&ticket==gpsTicket){stopGps();gpsResult(l);}}
                    public void onProviderDisabled(String p){}public void onProviderEnabled(String p){}public void onStatusChanged(String p,int s,Bundle b){}};
                // Requests one update from GPS and from network, wherever each is enabled. With
                // neither enabled, the throw below produces the "turn on GPS" message.
                boolean any=false;for(String p:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER})if(manager.isProviderEnabled(p)){
                    manager.requestSingleUpdate(p,listener,Looper.getMainLooper());any=true;}
                // After 15 seconds, if the same ticket is still listening, listening stops and the
                // page gets a message asking the user to enable GPS or drag the map.
                if(!any)throw new Exception();H.postDelayed(()->{if(ticket==gpsTicket&&listener!=null){stopGps();if(alive())emitError("GPS belum mendapat titik. Aktifkan GPS atau pilih titik dengan menggeser peta.");
                    else if(!closed)try{dialog.dismiss();}catch(Exception e){}}},15000);
            }catch(Exception e){emitError("Aktifkan GPS HP, lalu coba kembali.");}}
        /**
         * Invalid fixes are dropped without any message to the page.
         */
        void gpsResult(Location l){try{if(!AddressPicker.valid(l.getLatitude(),l.getLongitude()))return;
            emit("gps",new JSONObject().put("lat",l.getLatitude()).put("lon",l.getLongitude()));}catch(Exception ignored){}}
        /**
         * The message is JSON-quoted so it arrives as a JavaScript string literal.
         */
        void emitError(String m){try{emit("message",JSONObject.quote(m));}catch(Exception ignored){}}
        void emitWithId(JSONObject m,int id,String type){try{emit(type,m.put("id",id));}catch(Exception ignored){}}
        /**
         * Queries with an invalid centre or a term over 180 characters are dropped without a
         * reply.
         */
        void query(String type,int id,String term,double lat,double lon){if(!AddressPicker.valid(lat,lon)||term.length()>180)return;
            new Thread(()->PickerQuery279.run(this,type,term,lat,lon,id),"SatSetPhoton").start();}
        void choose(String bodyJson){try{JSONObject b=new JSONObject(bodyJson);double lat=b.getDouble("lat"),lon=b.getDouble("lon");
            // Line breaks are collapsed so the address stays on one line above the pin line.
            String a=b.optString("address").replaceAll("[\\r\\n]+"," ").trim();
            if(!AddressPicker.valid(lat,lon)||a.length()>500)return;
            // An empty address or either map placeholder label is refused, so a stored address
            // always has a name.
            if(a.isEmpty()||a.equalsIgnoreCase("Titik peta")||a.equalsIgnoreCase("Titik dipilih pada peta")){emitError("Nama alamat belum tersedia. Isi nama tempat atau alamat sebelum menyimpan.");return;}
            // The stored format is the address, a newline, then "📍 @lat,lon", which PIN can read
            // back. For example, "Jl. A" at -6.2,106.8 becomes "Jl. A\n📍 @-6.2,106.8". Missing
            // coordinates fall into the catch.
            String stored=a+"\n📍 @"+Double.toString(lat)+","+Double.toString(lon);done.use(stored);dialog.dismiss();}catch(Exception ignored){
                emitError("Pilih titik yang valid pada peta.");}}
    }

    /**
     * JavascriptInterface methods are called off the main thread, which is why action() posts its
     * work to H.
     */
    public static final class Bridge{final Session session;Bridge(Session s){session=s;}
        @JavascriptInterface public void query(String type,int id,String term,double lat,double lon){
            // Only "search" and "reverse" pass through, and a null term becomes an empty string.
            if(type.equals("search")||type.equals("reverse"))session.query(type,id,term==null?"":term,lat,lon);}
        /**
         * Actions run on the main thread and are ignored after close. Unknown types do nothing.
         */
        @JavascriptInterface public void action(String type,String body){H.post(()->{if(!session.alive())return;
            if(type.equals("close"))session.dialog.dismiss();else if(type.equals("gps"))session.gps();else if(type.equals("choose"))session.choose(body);});}}
}
