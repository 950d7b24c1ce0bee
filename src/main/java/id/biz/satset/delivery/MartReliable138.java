/*
 * Wraps a submit callback. When the submit succeeds and the stored pending payload still equals
 * the payload this wrapper was built with, it removes that stored payload and then forwards the
 * result. The static create passes straight to OrderSubmit374.create.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONObject;

/* Clears the stored pending order once it has been submitted, then forwards the result. */
public final class MartReliable138 implements FirebaseRest.Done {
    SharedPreferences sp; FirebaseRest.Done cb; String payload;
    public MartReliable138(SharedPreferences sp,FirebaseRest.Done cb,String b){this.sp=sp;this.cb=cb;this.payload=b;}
    public static void create(Activity a,String u,String t,JSONObject o,FirebaseRest.Done d){OrderSubmit374.create(a,u,t,o,d);}
    /**
     * Comparing with the stored value leaves in place a different payload saved later. commit
     * writes synchronously before the callback runs.
     */
    @Override public void call(boolean ok,String data){ if(ok&&sp.getString("pending_order_payload_v583","").equals(payload)){SharedPreferences.Editor e=sp.edit();e.remove("pending_order_payload_v583");e.commit();}
        cb.call(ok,data);} }
