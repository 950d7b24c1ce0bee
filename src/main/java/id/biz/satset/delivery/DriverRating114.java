/*
 * Starts a driverReviews read for the current order's driver, with at most one read in flight per
 * session and no repeat for the same driver within 30 seconds of elapsed realtime.
 */
package id.biz.satset.delivery;

/** Polls driverReviews for the current driver with a 30-second cooldown. */
public class DriverRating114 {
    public static void poll(RideUI.Session s){
        if(!s.alive()||s.ratingLoading||s.order==null)return;String uid=s.order.optString("driverUid");if(!MartModel.validId(uid))return;
        long now=android.os.SystemClock.elapsedRealtime();if(uid.equals(s.ratingUid)&&now<s.ratingNext)return;
        // The flags are set before the request so a poll during loading returns early; the request
        // clears ratingLoading.
        s.ratingUid=uid;s.ratingNext=now+30000;s.ratingLoading=true;
        String path="/driverReviews/"+uid;DriverRatingRequest114 request=new DriverRatingRequest114(s,uid);s.activity.fb.getRaw(path,request);
    }
}
