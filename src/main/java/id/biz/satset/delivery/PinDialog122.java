/*
 * Shows the pickup PIN text in a bottom-sheet dialog: a web view renders the sheet that
 * PinContent313 builds from an asset template, above a close button. The window is anchored to the
 * bottom and sized after show. The web view is destroyed when the dialog is dismissed.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PinDialog122 {
  /**
   * Converts dp to pixels using the screen density. For example, 26 at density 2.0 gives 52.
   */
  private static int dp(Activity activity,int value){ return Math.round(value*activity.getResources().getDisplayMetrics().density); }
  /**
   * pin is the whole message from the loader, either the PIN with its guidance text or an error
   * text. PinContent313 decides which.
   */
  public static void show(final Activity activity,String pin){
    if(activity==null||activity.isFinishing()) return;
    final Dialog dialog=new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(247,249,252));
    GradientDrawable bg=new GradientDrawable(); bg.setColor(Color.rgb(247,249,252));
    // Only the first four values, the top-left and top-right radii, are non-zero, so only the top
    // corners are rounded.
    bg.setCornerRadii(new float[]{dp(activity,26),dp(activity,26),dp(activity,26),dp(activity,26),0,0,0,0});
    root.setBackground(bg); root.setClipToOutline(true);
    String html;
    try(InputStream in=activity.getAssets().open("pin313/sheet.html")) {
      ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[4096]; int n;
      while((n=in.read(b))!=-1) out.write(b,0,n); html=PinContent313.render(new String(out.toByteArray(),"UTF-8"),pin);
    } catch(Exception e){ html="<html><body><h2>PIN pengambilan</h2><p>"+PinContent313.escape(pin==null?"PIN belum dapat dimuat.":pin)+"</p></body></html>"; }
    final WebView web = new RecoveryWebView253(activity); web.setBackgroundColor(Color.rgb(247,249,252));
    // Scripts, file access and content access are all off, since the sheet is static HTML.
    web.getSettings().setJavaScriptEnabled(false); web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
    web.loadDataWithBaseURL(null,html,"text/html","UTF-8",null);
    // Zero height with weight 1 makes the web view take the space left above the button row.
    root.addView(web,new LinearLayout.LayoutParams(-1,0,1f));
    LinearLayout actions=new LinearLayout(activity); actions.setPadding(dp(activity,20),dp(activity,12),dp(activity,20),dp(activity,20));
    Button close=new Button(activity); close.setText("Mengerti, tutup PIN"); close.setAllCaps(false); close.setTextSize(15); close.setTypeface(null,android.graphics.Typeface.BOLD);
    close.setTextColor(Color.rgb(20,43,73)); GradientDrawable cb=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{Color.rgb(240,211,140),Color.rgb(214,168,75)}); cb.setCornerRadius(dp(activity,15));
    close.setBackground(cb);
    actions.addView(close,new LinearLayout.LayoutParams(-1,dp(activity,54))); root.addView(actions);
    dialog.setContentView(root); close.setOnClickListener(new View.OnClickListener(){public void onClick(View view){dialog.dismiss();}});
    // Destroys the web view on dismiss so it is released together with the dialog.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface d){web.destroy();}});
    // FLAG_SECURE keeps the PIN out of screenshots and recent-apps previews.
    Window w=dialog.getWindow(); if(w!=null){ w.setBackgroundDrawableResource(android.R.color.transparent); w.addFlags(WindowManager.LayoutParams.FLAG_SECURE); w.setGravity(Gravity.BOTTOM); }
    // The height is the smaller of 840dp and 92% of the screen height. For example, at density 3
    // with 2400px, min(2520, 2208) gives 2208px.
    dialog.show(); if(w!=null){int max=activity.getResources().getDisplayMetrics().heightPixels; w.setLayout(-1,Math.min(dp(activity,840),Math.round(max*.92f)));}
  }
}
