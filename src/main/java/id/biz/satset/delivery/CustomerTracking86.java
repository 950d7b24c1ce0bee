/*
 * Polls the host activity's active order and forwards the reply. The order id and REST client are
 * read from the activity's private fields activeId and fb, and the result goes to CustomerPin153
 * and the activity's private orderPolled method.
 */
package id.biz.satset.delivery;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class CustomerTracking86 {
 static Object field(Activity host,String name)throws Exception{Field f=host.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(host);}
 /** Fetches the active order and hands the result to the activity's poll handler. */
 public static void poll(final Activity host){
  if(host.isFinishing()||host.isDestroyed())return;
  // An empty activeId means no order is active, and nothing is requested.
  try{final String id=String.valueOf(field(host,"activeId")); if(id.isEmpty())return; final FirebaseRest service=(FirebaseRest)field(host,"fb");
   // If activeId changed while the request ran, the stale reply is dropped. The pin is updated
   // only on success, orderPolled receives both outcomes, and all errors are swallowed.
   service.get("/orders/"+id,new FirebaseRest.Done(){ @Override public void call(boolean ok,String body){try{if(host.isFinishing()||host.isDestroyed()||!id.equals(field(host,"activeId")))return; if(ok)CustomerPin153.update(host,id,body); Method apply=host.getClass().getDeclaredMethod("orderPolled",boolean.class,String.class); apply.setAccessible(true); apply.invoke(host,ok,body);}catch(Exception ignored){}}});}catch(Exception ignored){}
 }
}
