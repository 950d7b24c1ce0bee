/*
 * Posts global announcements oldest first and then ends the poll. Only object-valued entries are
 * sorted with AnnouncementOrder, so lastAnnouncementId ends on the newest announcement actually
 * posted.
 */
package id.biz.satset.delivery;

import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

class PollAnnouncements implements FirebaseRest.Done{
    final CustomerBackground84.Poll poll;
    PollAnnouncements(CustomerBackground84.Poll p){poll=p;}

        public void call(boolean ok,String body){
        if(poll.cancelled)return;
        if(ok)try{
            JSONObject all=new JSONObject(body);List<String> ids=new ArrayList<>();Iterator<String> it=all.keys();
            while(it.hasNext()){String id=it.next();if(all.optJSONObject(id)!=null)ids.add(id);}
            Collections.sort(ids,new AnnouncementOrder(this,all));
            SharedPreferences sp=CustomerBackground84.sp(poll.context);String last=sp.getString("lastAnnouncementId","");
            // Baseline diambil sekali dari waktu pengumuman terakhir yang sudah
            // ditampilkan; pengumuman yang lebih lama tidak dikirim ke tray.
            if(sp.getLong("announcement85Baseline",-1)==-1){
                JSONObject baseline=all.optJSONObject(last);
                sp.edit().putLong("announcement85Baseline",baseline==null?0:baseline.optLong("createdAt")).apply();
            }
            // With a baseline of 500, an entry at 400 is skipped while entries at 500 and 600 are
            // posted, unless the id equals lastAnnouncementId.
            long baseline=sp.getLong("announcement85Baseline",0);
            for(String id:ids){
                JSONObject row=all.optJSONObject(id);
                if(row.optLong("createdAt")<baseline||id.equals(last))continue;
                String pt=row.optString("title","Pengumuman SatSet"),pb=row.optString("message",row.optString("body",""));
                Intent i=CustomerBackground84.mainIntent(poll.context).putExtra("satsetAnnouncementId",id)
                    .putExtra("satsetAnnouncementTitle",pt).putExtra("satsetAnnouncementBody",pb);
                // lastAnnouncementId advances only when post actually shows the notification.
                if(CustomerBackground84.post(poll.context,"global_"+id,String.valueOf(row.optLong("createdAt")),pt,pb,i))
                    sp.edit().putString("lastAnnouncementId",id).apply();
            }
        }catch(Exception ignored){}
        // finish runs after a failed fetch or a parse error too, so done is reached unless the
        // poll was cancelled.
        poll.finish();
    }
}
