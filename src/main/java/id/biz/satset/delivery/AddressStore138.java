/*
 * Reads the customer's saved addresses (home, work, other) from per-user SharedPreferences and
 * copies them into a JSON object for a page. Entries with stored coordinates are given pin markers
 * through SafeGeo.marked. The selected address is swapped for its pinned form when it matches a
 * saved entry.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class AddressStore138 {
    /**
     * Reads key "data" from preferences named with the prefix plus appUid. A non-MainActivity,
     * missing preferences or bad JSON all give an empty object.
     */
    public static JSONObject data(Activity a){
        try{MainActivity m=(MainActivity)a;String prefix="customer_profile134_";
            return new JSONObject(m.getSharedPreferences(prefix.concat(m.appUid),0).getString("data","{}"));
        }catch(Exception e){return new JSONObject();}}

    public static void enrich(Activity a,JSONObject f){
        try{JSONObject b=data(a);f.put("savedAddresses138",b);
            MainActivity m=(MainActivity)a;f.put("uid",m.appUid);
            // Home and work are added only when their text is non-empty.
            String home=marked(b.optJSONObject("home"));if(!home.isEmpty())f.put("addressHome",home);
            String work=marked(b.optJSONObject("work"));if(!work.isEmpty())f.put("addressWork",work);
            SharedPreferences p=m.sp;
            f.put("selectedAddress138",pin(a,p.getString("homeLocationAddress","")))
             .put("selectedNote138",p.getString("homeLocationNote",""));
        }catch(Exception e){}}

    /**
     * When lat or lon is missing, the exception leaves the plain address text.
     */
    public static String marked(JSONObject v){if(v==null)return "";String s=v.optString("address");
        try{s=SafeGeo.marked(s,v.getDouble("lat"),v.getDouble("lon"));}catch(Exception e){}return s;}

    /**
     * Returns the pinned form of the first saved entry whose address equals value exactly;
     * otherwise returns value unchanged.
     */
    public static String pin(Activity a,String value){JSONObject b=data(a);for(String k:new String[]{"home","work","other"}){
        JSONObject v=b.optJSONObject(k);if(v!=null&&value.equals(v.optString("address")))return marked(v);}return value;}
}
