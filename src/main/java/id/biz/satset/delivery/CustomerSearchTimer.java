/*
 * Shows a countdown label in a waiting layout while a customer order is still searching for a
 * driver, reading the order's status, creation time and driver uid by reflection from a live
 * object. The label is found by its tag or created once, then a self-rescheduling runnable on the
 * main thread refreshes it about once per second until the 60-second window runs out or the label
 * is detached.
 */
package id.biz.satset.delivery;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Locale;

public final class CustomerSearchTimer {
 private static final Handler main=new Handler(Looper.getMainLooper());
 private CustomerSearchTimer(){}
 /**
  * Looks up a declared field by name on the object's runtime class only, so a field inherited from
  * a superclass is not found and throws.
  */
 private static Object field(Object o,String n)throws Exception{Field f=o.getClass().getDeclaredField(n);f.setAccessible(true);return f.get(o);}
 /**
  * The label shows while createdAt is positive, status is SEARCHING or SEARCHING_DRIVER, and
  * driverUid is empty; any read or cast failure hides it. Seconds round up: 12,300 ms elapsed
  * leaves 47,700, shown as 48, with the next tick 700 ms later at exactly 47 s. The pending
  * runnable is kept under the R.id.root tag and cancelled first, so repeated calls never run two
  * loops on one label.
  */
 public static void update(final LinearLayout waiting,final Object live){if(waiting==null||live==null)return;TextView found=(TextView)waiting.findViewWithTag("satset-search-60");if(found==null){found=new TextView(waiting.getContext());found.setTag("satset-search-60");found.setTextSize(17f);found.setTextColor(0xffcf0021);found.setTypeface(null,Typeface.BOLD);found.setPadding(18,10,18,10);waiting.addView(found,Math.min(2,waiting.getChildCount()));}final TextView timer=found;final Runnable[] task=new Runnable[1];task[0]=new Runnable(){public void run(){if(timer.getParent()!=waiting||!waiting.isAttachedToWindow())return;try{String status=String.valueOf(field(live,"status")).toUpperCase(Locale.ROOT);long created=((Long)field(live,"createdAt")).longValue();boolean visible=created>0&&(status.equals("SEARCHING")||status.equals("SEARCHING_DRIVER"))&&String.valueOf(field(live,"driverUid")).isEmpty();timer.setVisibility(visible?View.VISIBLE:View.GONE);if(visible){long left=Math.max(0L,60000L-(System.currentTimeMillis()-created));timer.setText("Mencari driver · "+Math.max(0L,(left+999L)/1000L)+" detik");if(left>0)main.postDelayed(this,left%1000L==0L?1000L:left%1000L);}}catch(Exception ignored){timer.setVisibility(View.GONE);}}};main.removeCallbacks((Runnable)found.getTag(R.id.root));found.setTag(R.id.root,task[0]);main.post(task[0]);}
}
