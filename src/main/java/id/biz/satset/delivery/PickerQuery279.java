/*
 * Resolves a place search or a reverse lookup into a JSON object with a features array, trying the
 * Photon web service first and the platform geocoder second. run chains photon and platform, tags
 * the result with the caller's request id, adds an error text when nothing was found, and hands
 * the object to the session on the main thread. Both lookups block on network reads or a latch
 * wait, so run must be called off the main thread.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PickerQuery279 {
    public static void run(final AddressPicker.Session s, String q, String text, double lat, double lon, int id) {
        JSONObject r;
        // Any Photon failure (timeout, non-200 status, oversized body or bad JSON) becomes an
        // empty object, which the check below treats as no results.
        try { r=photon(q,text,lat,lon); } catch(Exception e){ r=new JSONObject(); }
        // Fall back to the platform geocoder when Photon returned nothing.
        if (r.optJSONArray("features")==null || r.optJSONArray("features").length()==0) {
            JSONObject n=platform(s.activity,q,text,lat,lon);
            if (n!=null) r=n;
        }
        // Makes sure features is always an array for the receiver. For example, if Photon throws
        // and the geocoder gives null, the result is {id, features: [], error: ...}. JSON errors
        // here are ignored.
        try { r.put("id",id); if(r.optJSONArray("features")==null) r.put("features",new JSONArray()); if(r.optJSONArray("features").length()==0) r.put("error","Nama alamat belum tersedia. Coba lagi atau isi alamat untuk titik yang dipilih."); } catch(Exception ignored) {}
        final JSONObject out=r;
        // Emits only if the session is still alive when the main looper runs the post.
        new Handler(Looper.getMainLooper()).post(()->{ if(s.alive()) s.emit(q,out); });
    }

    static JSONObject photon(String q,String v,double lat,double lon) throws Exception {
        boolean search="search".equals(q);
        // Query "search" does a forward search limited to six Indonesian results, biased toward
        // lat/lon. Any other query does a single-result reverse lookup of the point.
        String u="https://photon.komoot.io/"+(search?("api/?q="+URLEncoder.encode(v,"UTF-8")+"&limit=6&countrycode=ID&lat="+lat+"&lon="+lon): ("reverse/?lat="+lat+"&lon="+lon+"&limit=1"));
        HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();
        try { c.setConnectTimeout(4000); c.setReadTimeout(4000); c.setRequestProperty("User-Agent","DeliveryCustomer/5.3.279"); c.setRequestProperty("Accept","application/json"); if(c.getResponseCode()!=200) throw new IOException();
            // Stops with an IOException once the body passes 524288 chars, rather than buffering
            // all of it.
            try(Reader r=new InputStreamReader(c.getInputStream(),"UTF-8")){ StringBuilder b=new StringBuilder(); char[] t=new char[4096]; int n; while((n=r.read(t))!=-1){b.append(t,0,n); if(b.length()>524288) throw new IOException();}
            return new JSONObject(b.toString()); }
        } finally { c.disconnect(); }
    }

    static JSONObject platform(Activity a,String q,String v,double lat,double lon) {
        // The listener-based Geocoder calls exist only from API 33, and Api33 is reached only
        // after this check.
        if(Build.VERSION.SDK_INT<33) return null;
        return Api33.resolve(a,q,v,lat,lon);
    }

    static final class Api33 { static JSONObject resolve(Activity a,String q,String v,double lat,double lon){
        if(!Geocoder.isPresent()) return null;
        try {
            List<Address> out=new ArrayList<>(); CountDownLatch done=new CountDownLatch(1);
            Geocoder g=new Geocoder(a,new Locale("id","ID"));
            Geocoder.GeocodeListener l=new Geocoder.GeocodeListener(){
                // The callback may arrive on another thread, so out is locked both here and where
                // it is read below. Either callback releases the latch.
                @Override public void onGeocode(List<Address> r){ synchronized(out){out.addAll(r);} done.countDown(); }
                @Override public void onError(String s){ done.countDown(); }
            };
            if("search".equals(q)) g.getFromLocationName(v,6,l); else g.getFromLocation(lat,lon,1,l);
            // Gives up with null after 3.5 seconds, which leaves run's empty result in place.
            if(!done.await(3500,TimeUnit.MILLISECONDS)) return null;
            // Builds GeoJSON-style points with coordinates in [longitude, latitude] order, the
            // same shape run reads from Photon. Addresses without a position or without a
            // non-blank first address line are dropped.
            JSONArray f=new JSONArray(); synchronized(out){ for(Address ad:out){ if(!ad.hasLatitude()||!ad.hasLongitude()) continue; String s=ad.getAddressLine(0); if(s==null||s.trim().isEmpty()) continue; JSONObject o=new JSONObject(), pr=new JSONObject(), ge=new JSONObject(); pr.put("name",s); ge.put("type","Point"); ge.put("coordinates",new JSONArray().put(ad.getLongitude()).put(ad.getLatitude())); o.put("properties",pr); o.put("geometry",ge); f.put(o);} }
            return new JSONObject().put("features",f);
        } catch(Exception e){ return null; }
    }}
}
