/*
 * Connects a web page's location menu to stored preferences. show gathers the saved profile JSON,
 * the home location fields, the home and work addresses, the recent list and whether fine location
 * is granted, and passes them to HomeApp.openLocation. action handles the ops the page sends back
 * (gps, settings, clear, select), writes preferences and reports through HomeApp.locationFeedback.
 * changed reconciles the visible location text with the stored source. All three share the
 * session.prefs() keys homeLocationAddress, homeLocationNote, homeLocationSource and
 * locationRecent136.
 */
package id.biz.satset.delivery;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationMenu136{
static void js(HomeReference.Session session, String script){session.web.evaluateJavascript(script, null);}
static android.content.SharedPreferences localPrefs(HomeReference.Session session){
// The file name is suffixed with appUid, so each user gets separate data; the cast needs the
// activity to be a MainActivity.
return session.activity.getSharedPreferences("customer_profile134_" + ((MainActivity) session.activity).appUid, android.content.Context.MODE_PRIVATE);
}
public static void show(HomeReference.Session session){
try{
JSONObject data=new JSONObject();
// Malformed stored JSON throws here and ends in the error feedback, so the menu does not open.
data.put("saved", new JSONObject(localPrefs(session).getString("data","{}")));
android.content.SharedPreferences prefs=session.prefs();
data.put("homeLocationAddress", prefs.getString("homeLocationAddress",""));
data.put("homeLocationNote", prefs.getString("homeLocationNote",""));
data.put("homeLocationSource", prefs.getString("homeLocationSource",""));
data.put("addressHome", prefs.getString("addressHome",""));
data.put("addressWork", prefs.getString("addressWork",""));
data.put("recent", new JSONArray(prefs.getString("locationRecent136","[]")));
data.put("permission", session.activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)==android.content.pm.PackageManager.PERMISSION_GRANTED);
js(session,"HomeApp.openLocation("+data.toString()+");");
}catch(Exception e){
js(session,"HomeApp.locationFeedback('error');");
}
}
/**
 * With a manual or saved source the stored address wins: a differing text is reset to it and false
 * is returned. Other sources store the current text and return true.
 */
public static boolean changed(HomeReference.Session session, String current){
android.content.SharedPreferences prefs=session.prefs();
String source=prefs.getString("homeLocationSource","");
if("manual".equals(source)||"saved".equals(source)){
String saved=prefs.getString("homeLocationAddress","");
if(!saved.equals(current)){session.location.setText(saved);return false;}
return true;
}
// Case-insensitive, multiline match that keeps status placeholder texts and strings under 5
// characters out of the stored address.
if(!current.matches("(?is).*(membaca|izinkan|menunggu|belum tersedia).*") && current.length()>=5){
android.content.SharedPreferences.Editor editor=prefs.edit();
editor.putString("homeLocationAddress",current);
editor.apply();
}
return true;
}
public static void action(HomeReference.Session session, String payload){
try{
JSONObject action=new JSONObject(payload);
String op=action.getString("op");
if("gps".equals(op)){
android.content.SharedPreferences.Editor editor=session.prefs().edit();
editor.putString("homeLocationSource","gps");
editor.remove("homeLocationNote");
editor.apply();
session.onLocationChoice(null,0);
js(session,"HomeApp.locationFeedback('gps');");
return;
}
if("settings".equals(op)){
android.content.Intent intent=new android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,android.net.Uri.parse("package:id.biz.satset.delivery"));
session.activity.startActivity(intent);
js(session,"HomeApp.locationFeedback('settings');");
return;
}
if("clear".equals(op)){
android.content.SharedPreferences.Editor editor=session.prefs().edit();
editor.remove("locationRecent136");
// commit is synchronous, so show reads the emptied list; a failed commit falls through to the
// error feedback.
if(editor.commit()){show(session);return;}
}else if("select".equals(op)){
String address=action.getString("address").trim();
// Bounds apply after trimming: 5 to 500 characters for the address and at most 200 for the note;
// anything outside reports an error.
if(address.length()>=5&&address.length()<=500){
String note=action.optString("note","");
if(note.length()<=200){
JSONObject recent=new JSONObject();
recent.put("address",address);
recent.put("note",note);
android.content.SharedPreferences prefs=session.prefs();
JSONArray old=new JSONArray(prefs.getString("locationRecent136","[]"));
JSONArray next=new JSONArray();
next.put(recent);
// The new entry goes first, then at most 4 older entries whose address differs, so the list holds
// up to 5 with no duplicates. For example, old [A,B,C,D,E] with C selected gives [C,A,B,D,E].
for(int i=0;i<old.length()&&next.length()<5;i++){
JSONObject item=old.optJSONObject(i);
if(item!=null&&!address.equals(item.optString("address")))next.put(item);
}
android.content.SharedPreferences.Editor editor=prefs.edit();
// Only the stored home address is pinned; the recent entry keeps the trimmed input.
address=AddressStore138.pin(session.activity,address);
editor.putString("homeLocationAddress",address);
editor.putString("homeLocationNote",note);
String source=action.optString("source","manual");
// Any source other than "saved", or a missing one, is stored as "manual".
editor.putString("homeLocationSource","saved".equals(source)?source:"manual");
editor.putString("locationRecent136",next.toString());
if(editor.commit()){
session.location.setText(address);
js(session,"HomeApp.locationFeedback('selected');");
return;
}
}
}
}
}catch(Exception e){
}
// Unknown ops, invalid input, failed commits and exceptions all report an error
js(session,"HomeApp.locationFeedback('error');");
}
}
