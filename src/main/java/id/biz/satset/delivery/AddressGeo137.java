/*
 * Runs twice as a Runnable to answer one location request from the page. On the first pass
 * `result` is null, so it reads the JSON request, finds a point (a search, the newest last-known
 * fix, or given coordinates) and reverse-geocodes it. It then stores the reply script in `result`
 * and posts itself to the session's WebView. On the second pass it only evaluates that script, and
 * only while the session is still alive.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Resolves a point (search, last known GPS or given coordinates), then re-posts itself to hand the result script to the page. */
public final class AddressGeo137 implements Runnable {
    ProfileReference134.Session session; String request, result;
    public AddressGeo137(ProfileReference134.Session s, String r){session=s;request=r;}
    @Override public void run() {
        ProfileReference134.Session s=session; String out=result;
        // Second pass: the reply is already built, so it is only delivered, and it is dropped if
        // the session has closed.
        if(out!=null){ if(s.alive()) s.web.evaluateJavascript(out,null); return; }
        JSONObject m=new JSONObject();
        try {
            // The token is echoed back so the page can match this reply to its request; optInt
            // gives 0 when the token is absent.
            JSONObject q=new JSONObject(request); m.put("token", q.optInt("token"));
            Activity a=s.activity; String op=q.optString("op"); double lat,lon;
            // A null search result throws into the catch, so the reply carries no lat, lon or ok.
            if ("search".equals(op)) { double[] p=SafeGeo.resolve(a, q.optString("query")); if(p==null)
                throw new Exception(); lat=p[0]; lon=p[1]; }
            else if ("gps".equals(op)) {
                LocationManager lm=(LocationManager)a.getSystemService(Context.LOCATION_SERVICE);
                Location g=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                         n=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER), b=g!=null?g:n;
                // When both fixes exist, the network fix wins if its timestamp is newer.
                if(g!=null&&n!=null&&n.getTime()>g.getTime())b=n; if(b==null)throw new Exception();
                lat=b.getLatitude(); lon=b.getLongitude();
            } else { lat=q.getDouble("lat"); lon=q.getDouble("lon"); }
            m.put("lat",lat).put("lon",lon).put("ok",true);
            // Geocoding runs after lat, lon and ok are set, so a geocoder failure still returns
            // the point without an address.
            List<Address> l=new Geocoder(a,Locale.getDefault()).getFromLocation(lat,lon,1);
            if(!l.isEmpty())m.put("address",l.get(0).getAddressLine(0));
        } catch (Exception ignored) {}
        // Every failure is swallowed, so the page always gets a reply, possibly holding only the
        // token. The script first checks that window.AddressMap137 exists.
        out="window.AddressMap137&&window.AddressMap137.receive("+m+");"; result=out;
        // Posting this object again makes run() take the delivery branch above.
        session.web.post(this);
    }
}
