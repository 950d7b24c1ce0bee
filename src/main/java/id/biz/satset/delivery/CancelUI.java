/*
 * Shows a bottom-anchored WebView sheet for cancelling the activity's active order. The page
 * reports close and submit through the CancelNative bridge, and both are posted to the main
 * thread. Submission checks that the same order is still active and that the reason is one of a
 * fixed list. It then calls CustomerCancelGuard.cancel by reflection and dismisses the sheet.
 * Failures are shown on the page through Cancel.error.
 */
package id.biz.satset.delivery;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import id.biz.satset.growth.Hub;
import id.biz.satset.maps.VectorMaps;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;

/** Customer-side sheet for picking a cancellation reason. */
public final class CancelUI{private static final Handler H=new Handler(Looper.getMainLooper());
    public static void show(MainActivity a){new Sheet(a).open();}

    /**
     * orderId is captured when the sheet is built and compared with activeId at submit time.
     */
    static final class Sheet{final MainActivity activity;final String orderId;WebView web;Dialog dialog;
        /**
         * submitted blocks repeat submits while a cancel is running and is reset when one fails.
         */
        boolean closed, submitted;
        Sheet(MainActivity a){activity=a;orderId=a.activeId;}

        /**
         * With no active order, no dialog is created at all.
         */
        void open(){if(orderId==null||orderId.isEmpty())return;dialog=new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A transparent view and window background let the dimmed activity show around the
            // page's own sheet.
            web=new RecoveryWebView253(activity);web.setBackgroundColor(0);
            WebSettings s=web.getSettings();s.setJavaScriptEnabled(true);s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            s.setTextZoom(100);web.addJavascriptInterface(new Bridge(this),"CancelNative");Hub.attach(web);
            web.setWebViewClient(new RecoveryClient253(){
                @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){return VectorMaps.asset(v,r.getUrl().toString());}
                // Both overloads refuse navigation, so the sheet stays on its page.
                @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){return true;}
                @Override public boolean shouldOverrideUrlLoading(WebView v,String u){return true;}});
            dialog.setContentView(web);dialog.setCanceledOnTouchOutside(true);
            // On dismiss, closed stops further error calls and the bridge and view are released.
            dialog.setOnDismissListener(d->{closed=true;web.removeJavascriptInterface("CancelNative");
                web.stopLoading();web.destroy();});dialog.show();Window w=dialog.getWindow();
            if(w!=null){w.setBackgroundDrawable(new ColorDrawable(0));
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.setDimAmount(.42f);
                w.setGravity(Gravity.BOTTOM);int h=(int)(Math.min(activity.getResources()
                    .getDisplayMetrics().heightPixels/activity.getResources().getDisplayMetrics().density*.88f,620f)
                    *activity.getResources().getDisplayMetrics().density);
                // The full-window layout with ADJUST_RESIZE lets the keyboard shrink the page
                // instead of covering the note field.
                w.setLayout(-1,-1);w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);}
            VectorMaps.page(web,"cancel/index.html");}

        boolean alive(){return !closed&&!activity.isFinishing()&&!activity.isDestroyed();}
        /**
         * The message is JSON-quoted so it arrives as a JavaScript string literal.
         */
        void error(String m){if(alive())web.evaluateJavascript("Cancel.error("+JSONObject.quote(m)+")",null);}

        void cancel(String reasonJson){if(submitted)return;
            // Refuses if the active order changed since the sheet opened.
            if(!orderId.equals(activity.activeId)){error("Status pesanan berubah. Tutup panel dan periksa pesanan.");return;}
            try{JSONObject j=new JSONObject(reasonJson);String r=j.optString("reason"),n=j.optString("note").trim();
                // The reason must match one of these labels exactly.
                if(!Arrays.asList("Salah alamat","Berubah pikiran","Driver terlalu lama","Pesanan ganda","Alasan lain").contains(r))
                    throw new Exception("Pilih alasan pembatalan.");
                // "Alasan lain" needs a trimmed note of 3 to 200 characters, which is appended.
                // For example, note "abc" gives "Alasan lain: abc".
                if(r.equals("Alasan lain")){if(n.length()<3||n.length()>200)throw new Exception("Tuliskan alasan 3–200 karakter.");r+=": "+n;}
                Method m=Class.forName("id.biz.satset.delivery.CustomerCancelGuard").getMethod("cancel",android.app.Activity.class,String.class);
                // submitted is set before the call, and the sheet closes only when the call
                // returns normally. Any exception's message is shown, or a generic text when it
                // has none.
                submitted=true;m.invoke(null,activity,r);dialog.dismiss();return;
            }catch(Exception e){submitted=false;Throwable t=e instanceof java.lang.reflect.InvocationTargetException&&e.getCause()!=null?e.getCause():e;
                error(t.getMessage()==null?"Pembatalan belum dapat diproses.":t.getMessage());}}
    }

    public static final class Bridge{final Sheet sheet;Bridge(Sheet s){sheet=s;}
        /**
         * Both calls hop to the main thread and are ignored once the sheet is closed or the
         * activity is ending.
         */
        @JavascriptInterface public void close(){H.post(()->{if(sheet.alive())sheet.dialog.dismiss();});}
        @JavascriptInterface public void submit(String reasonJson){H.post(()->{if(sheet.alive())sheet.cancel(reasonJson);});}}
}
