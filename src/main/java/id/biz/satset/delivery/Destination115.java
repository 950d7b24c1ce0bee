/*
 * Patches destinationChange under the session's current order, but only when an order with a
 * non-empty id exists.
 */
package id.biz.satset.delivery;

import org.json.JSONObject;

public class Destination115{public static void request(RideUI.Session s,JSONObject body){try{JSONObject o=s.order;if(o==null)return;String id=o.optString("id");if(id.isEmpty())return;new FirebaseRest().patch("/orders/"+id+"/destinationChange",body,new DestinationRequest115(s,id));}catch(Exception ignored){}}}
