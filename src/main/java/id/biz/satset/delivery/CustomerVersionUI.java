/*
 * Appends a centred version label reading the installed versionName and versionCode. Any label
 * left by an earlier call is removed first, so repeated calls leave exactly one at the bottom.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Adds the installed app version label to the end of the given layout. */
public final class CustomerVersionUI {
 private static final String TAG="satset.customer.profile.version";
 public static void add(Activity context,LinearLayout page){
  if(page==null)return;
  View old=page.findViewWithTag(TAG);
  // Only a direct child is removed; a tagged view nested deeper stays in place and is not counted.
  if(old!=null&&old.getParent()==page)page.removeView(old);
  TextView label=new TextView(context); label.setTag(TAG);
  String value;
  try{
   PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(),0);
   value="SatSet Customer • v"+info.versionName+" ("+info.versionCode+")";
  }catch(PackageManager.NameNotFoundException exception){
   Log.w("SatSetVersion","Package metadata unavailable",exception);
   // This text is shown when the package manager cannot find the app's own package.
   value="Versi tidak tersedia";
  }
  label.setText(value); label.setTextSize(12); label.setTextColor(Color.rgb(105,116,130)); label.setGravity(Gravity.CENTER);
  // The padding is 16 dp converted to pixels; at density 2.75 it comes to 44 px.
  int p=Math.round(16*context.getResources().getDisplayMetrics().density); label.setPadding(p,p,p,p);
  page.addView(label,new LinearLayout.LayoutParams(-1,-2));
 }
}
