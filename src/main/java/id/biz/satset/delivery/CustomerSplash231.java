/*
 * Shows full-screen artwork, decodes it on a background thread, and then routes to the next screen
 * once the image is ready, the activity is resumed, and at least 1200 ms have passed since
 * creation. The flags resumed, ready, launched and destroyed gate every launch attempt, and all of
 * them are read and written on the main thread. The next screen gets a copy of the launching
 * intent, which StartupRouter268.prepare adjusts by reflection before it starts. If routing fails,
 * the activity stays open and shows a text message instead.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;

/** Splash screen: two-phase WebP decode, size cap, fail-open. */
public final class CustomerSplash231 extends Activity {
 /**
  * The decode thread posts its result here so that views and flags are touched only on the main
  * thread.
  */
 private final Handler handler=new Handler(Looper.getMainLooper());
 /**
  * A single runnable instance lets schedule and onPause cancel a pending launch by reference.
  */
 private final Runnable next=new Runnable(){public void run(){openNext();}};
 private ImageView artwork; private boolean resumed,ready,launched,destroyed; private long shownAt;
 @Override public void onCreate(Bundle state){super.onCreate(state); DiagnosticsApp253.beginSplash(this); shownAt=SystemClock.uptimeMillis();
  getWindow().setStatusBarColor(Color.WHITE); getWindow().setNavigationBarColor(Color.rgb(20,43,73));
  FrameLayout root=new FrameLayout(this); root.setBackgroundColor(Color.WHITE);
  artwork=new ImageView(this); artwork.setScaleType(ImageView.ScaleType.CENTER_CROP); artwork.setContentDescription("SatSet Customer");
  root.addView(artwork,new FrameLayout.LayoutParams(-1,-1)); setContentView(root);
  // Limit is the display's longer side clamped to 640–1920. For a 4000×2250 image and a 2400-pixel
  // screen the limit is 1920, so the sample size doubles 1→2→4 until 1000 ≤ 1920. A failed decode
  // or out-of-memory still marks ready, so startup continues without the image. A bitmap that
  // arrives after the activity is gone is recycled.
  new Thread(new Runnable(){public void run(){Bitmap decoded=null; try{BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; try(InputStream stream=getAssets().open("splash_city231.webp")){BitmapFactory.decodeStream(stream,null,bounds);} int limit=Math.max(640,Math.min(Math.max(getResources().getDisplayMetrics().widthPixels,getResources().getDisplayMetrics().heightPixels),1920)); BitmapFactory.Options opts=new BitmapFactory.Options(); opts.inSampleSize=1; while(Math.max(bounds.outWidth,bounds.outHeight)/opts.inSampleSize>limit)opts.inSampleSize*=2; opts.inPreferredConfig=Bitmap.Config.RGB_565; try(InputStream stream=getAssets().open("splash_city231.webp")){decoded=BitmapFactory.decodeStream(stream,null,opts);}}catch(Exception|OutOfMemoryError exception){Log.e("SatSetStartup","Splash artwork unavailable",exception);} final Bitmap result=decoded; handler.post(new Runnable(){public void run(){if(destroyed||isFinishing()){if(result!=null)result.recycle();return;} if(result!=null)artwork.setImageBitmap(result); ready=true; schedule();}});}}, "SatSet-splash-decode").start();
 }
 /**
  * Delay is 1200 ms minus the time already shown, floored at zero; if decoding finishes at 400 ms,
  * the launch waits 800 ms more. Earlier posts are removed first, so at most one launch is ever
  * pending.
  */
 private void schedule(){handler.removeCallbacks(next); if(resumed&&ready&&!launched&&!destroyed)handler.postDelayed(next,Math.max(0,1200-(SystemClock.uptimeMillis()-shownAt)));}
 /**
  * When diagnostics block or a report is pending, it returns without rescheduling, so the next
  * onResume retries. The launched flag is set only after startActivity succeeds, so after the
  * fallback text appears a later resume can try again.
  */
 private void openNext(){if(!resumed||destroyed||isFinishing()||launched||DiagnosticsApp253.isBlocking()||DiagnosticsApp253.hasPendingReport(this))return;
  try{Intent intent=new Intent(getIntent()); Method router=Class.forName("id.biz.satset.delivery.StartupRouter268").getDeclaredMethod("prepare",Activity.class,Intent.class); router.setAccessible(true); router.invoke(null,this,intent); intent.removeCategory(Intent.CATEGORY_LAUNCHER); intent.setAction(Intent.ACTION_MAIN); startActivity(intent); launched=true; finish();}catch(Exception|LinkageError exception){Log.e("SatSetStartup","Cannot open next screen",exception); TextView fallback=new TextView(this); fallback.setGravity(Gravity.CENTER); fallback.setTextColor(Color.rgb(20,43,73)); fallback.setPadding(32,32,32,32); fallback.setText("SatSet belum dapat membuka halaman berikutnya.\n"+exception.getClass().getSimpleName()); setContentView(fallback);}}
 @Override public void onResume(){super.onResume(); resumed=true; schedule();}
 @Override public void onPause(){resumed=false; handler.removeCallbacks(next); super.onPause();}
 @Override public void onDestroy(){destroyed=true; handler.removeCallbacksAndMessages(null); super.onDestroy();}
}
