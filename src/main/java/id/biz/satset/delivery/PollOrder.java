/*
 * Handles the fetched order and always continues with users. Only when the order's customerUid
 * equals the stored uid is it passed to ChatNotify286, Features151 and ShoppingPriority350 and
 * poll.terminal set; failed requests and parse errors are ignored.
 */
package id.biz.satset.delivery;

import android.content.SharedPreferences;

import org.json.JSONObject;

class PollOrder implements FirebaseRest.Done{
    final CustomerBackground84.Poll poll;
    PollOrder(CustomerBackground84.Poll p){poll=p;}

        public void call(boolean ok,String body){
        if(poll.cancelled)return;
        if(ok)try{
            JSONObject o=new JSONObject(body);
            SharedPreferences sp=CustomerBackground84.sp(poll.context);
            if(sp.getString("uid","").equals(o.optString("customerUid"))){
                String id=poll.orderId,data=o.optString("status");
                ChatNotify286.snapshot(poll.context,id,o);Features151.observe(poll.context,id,o);ShoppingPriority350.observe(poll.context,id,o);
                poll.terminal=OrderState84.terminal(o);
            }
        }catch(Exception ignored){}
        poll.users();
    }
}
