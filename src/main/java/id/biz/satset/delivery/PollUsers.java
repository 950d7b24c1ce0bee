/*
 * Posts a tray notification for each inbox entry whose createdAt is not older than
 * lastAdminNotification. It then moves on to announcements whether or not the fetch succeeded.
 */
package id.biz.satset.delivery;

import java.util.Iterator;

import org.json.JSONObject;

class PollUsers implements FirebaseRest.Done{
    final CustomerBackground84.Poll poll;
    PollUsers(CustomerBackground84.Poll p){poll=p;}

        public void call(boolean ok,String body){
        if(poll.cancelled)return;
        if(ok)try{
            JSONObject notices=new JSONObject(body);Iterator<String> it=notices.keys();
            long seen=CustomerBackground84.sp(poll.context).getLong("lastAdminNotification",0);
            while(it.hasNext()){
                String key=it.next();JSONObject row=notices.optJSONObject(key);if(row==null||row.optLong("createdAt")<seen)continue;
                // A priority that cleans to DARURAT or PENTING prefixes the title, so a title
                // Promo with priority PENTING becomes PENTING • Promo.
                String pr=OrderState84.clean(row.optString("priority")),title=(pr.equals("DARURAT")?"DARURAT • ":pr.equals("PENTING")?"PENTING • ":"")+row.optString("title","Pengumuman SatSet");
                // Because createdAt is the stamp, an unchanged entry is suppressed by post, while
                // one with a new createdAt is posted again.
                CustomerBackground84.post(poll.context,"user_"+key,String.valueOf(row.optLong("createdAt")),title,row.optString("message",row.optString("body","")),CustomerBackground84.mainIntent(poll.context).putExtra("satsetOpenInbox",true));
            }
        }catch(Exception ignored){}
        poll.announcements();
    }
}
