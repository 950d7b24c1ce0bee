package id.biz.satset.delivery;

/** Polls driverReviews for the current driver with a 30-second cooldown. */
public class DriverRating114 {
    public static void poll(RideUI.Session s){
        if(!s.alive()||s.ratingLoading114||s.order==null)return;String uid=s.order.optString("driverUid");if(!MartModel.validId(uid))return;
        // The cooldown only applies to the same driver, so a changed driverUid is polled at once.
        long now=android.os.SystemClock.elapsedRealtime();if(uid.equals(s.ratingUid114)&&now<s.ratingNext114)return;
        // The loading flag is cleared only in DriverRatingRequest114.run.
        s.ratingUid114=uid;s.ratingNext114=now+30000;s.ratingLoading114=true;
        String path="/driverReviews/"+uid;DriverRatingRequest114 request=new DriverRatingRequest114(s,uid);s.activity.fb.getRaw(path,request);
    }
}
