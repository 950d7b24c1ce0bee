/*
 * Handles the reply to a destination-change patch on the activity's UI thread and emits a
 * destination115 event only if the session still holds the same order.
 */
package id.biz.satset.delivery;

import android.app.Activity;

import org.json.JSONObject;

/**
 * A successful body is parsed as JSON, and unparseable text or a failure becomes an error field.
 * orderId is added to every emitted event.
 */
public class DestinationRequest115 implements FirebaseRest.Done,Runnable{RideUI.Session s;String id,payload;boolean ok;public DestinationRequest115(RideUI.Session session,String id){s=session;this.id=id;}public void call(boolean success,String data){ok=success;payload=data;Activity a=s.a;if(a!=null)a.runOnUiThread(this);}public void run(){try{JSONObject o=s.order;if(o==null||!id.equals(o.optString("id")))return;JSONObject out=new JSONObject();if(ok){try{out=new JSONObject(payload);}catch(Exception e){out.put("error",payload);}}else out.put("error",payload);out.put("orderId",id);s.emit("destination115",out);}catch(Exception ignored){}}}
