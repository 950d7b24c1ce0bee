/*
 * Stores the driverReviews response from the network callback and reposts itself to the UI thread,
 * where it clears the loading flag and emits a "driverRating114" event.
 */
package id.biz.satset.delivery;

import org.json.JSONObject;

public class DriverRatingRequest114 implements FirebaseRest.Done, Runnable{
    RideUI.Session s;String uid;boolean ok;String body;
    public DriverRatingRequest114(RideUI.Session session,String driverUid){this.s=session;this.uid=driverUid;}
    @Override public void call(boolean success,String json){this.ok=success;this.body=json;s.activity.runOnUiThread(this);}
    /**
     * The event is dropped if the session ended, the read failed or the order's driver changed
     * meanwhile; a "null" body becomes an empty reviews object.
     */
    @Override public void run(){s.ratingLoading=false;if(!s.alive()||!ok||s.order==null||!uid.equals(s.order.optString("driverUid")))return;try{JSONObject reviews=new JSONObject("null".equals(body)?"{}":body);JSONObject ev=new JSONObject();ev.put("driverUid",uid);ev.put("reviews",reviews);s.emit("driverRating114",ev);}catch(Exception ignored){}}
}
