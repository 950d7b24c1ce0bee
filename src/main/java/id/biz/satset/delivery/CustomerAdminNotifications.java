/*
 * Builds a full-screen notification dialog on top of an Activity and starts a worker thread to
 * fill it. open builds a dark header with a back arrow and a scrollable column that first shows a
 * loading line. It then hands the dialog and that column to InboxTools, Inbox352, InboxView4 and
 * HomeBanner584 before the named thread calls Inbox352.load. Closing the dialog calls the host
 * activity's private home method by reflection. The other helpers fetch a JSON object over HTTP,
 * merge keyed JSON children into a list without repeats, order items newest first, and redraw only
 * while the dialog is showing.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.common.HomeBanner584;
import id.biz.satset.common.SatSetRemoteConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

// Layar notifikasi pelanggan: dialog layar penuh berisi daftar notifikasi admin.
public final class CustomerAdminNotifications {
    private static final String DB="https://rtdb.example";
    private CustomerAdminNotifications(){}
    /**
     * Converts dp to pixels, rounding to the nearest pixel: 18 dp at density 2.75 gives 49.5 + 0.5
     * = 50 px.
     */
    private static int dp(Activity a,int v){return(int)(v*a.getResources().getDisplayMetrics().density+.5f);}
    private static GradientDrawable bg(Activity a,int c){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(dp(a,18));return g;}
    private static TextView t(Activity a,String s,int sp,int c){TextView x=new TextView(a);x.setText(s);x.setTextSize(sp);x.setTextColor(c);return x;}

    /**
     * id and tk go to Inbox352, while pf goes only to InboxTools.bind. The whole layout is
     * attached before the worker thread starts, so the loader always finds content already in
     * place.
     */
    public static void open(Activity a,String id,String pf,String tk){
        InboxTools.bind(a,id,pf);
        Dialog d=new Dialog(a,android.R.style.Theme_Material_Light_NoActionBar);
        // Saat layar ini ditutup, kembali ke beranda biasa -- bukan berhenti
        // di layar notifikasi.
        d.setOnDismissListener(x->{
            // A finishing or destroyed activity gets neither the home call nor a toast on a window
            // that is going away.
            if(a.isFinishing()||a.isDestroyed())return;
            try{
                // getDeclaredMethod searches only the activity's own class, so a home method
                // inherited from a superclass is not found and the toast is shown instead.
                java.lang.reflect.Method home=a.getClass().getDeclaredMethod("home");
                home.setAccessible(true);
                home.invoke(a);
            }catch(Exception ignored){
                Toast.makeText(a,"Beranda belum dapat ditampilkan",Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout root=new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFE7F2FF);

        LinearLayout head=new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(a,18),dp(a,16),dp(a,18),dp(a,16));
        head.setBackgroundColor(0xFF0A2544);
        TextView back=t(a,"‹",32,Color.WHITE);back.setOnClickListener(v->d.dismiss());head.addView(back);
        TextView title=t(a,"Notifikasi",26,Color.WHITE);title.setPadding(dp(a,18),0,0,0);head.addView(title);
        root.addView(head);

        ScrollView sv=new ScrollView(a);
        LinearLayout content=new LinearLayout(a);content.setOrientation(LinearLayout.VERTICAL);content.setPadding(dp(a,16),dp(a,14),dp(a,16),dp(a,14));
        content.addView(t(a,"Memuat notifikasi\u2026",15,0xFF65717D));
        // A width of -1 (match parent), a height of 0 and a weight of 1 let the scroll view take
        // all the height below the header.
        sv.addView(content);root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        d.setContentView(root);
        Inbox352.style(a,d,content,id,tk);
        Window w=d.getWindow();if(w!=null){w.setStatusBarColor(0xFF071E38);w.setNavigationBarColor(0xFF071E38);}
        InboxView4.renderLoading(a,new ArrayList<>(),content,"","__loading426");
        HomeBanner584.showInbox(d);
        // Set last so the dialog fills the screen in both directions.
        if(d.getWindow()!=null)d.getWindow().setLayout(-1,-1);

        // Running the load on its own thread lets open return at once.
        new Thread(()->Inbox352.load(a,d,content,id,tk),"customer-notices").start();
    }

        /**
         * Sorts newest first by createdAt, falling back to time when createdAt is absent, so items
         * with neither count as 0 and go last. For example, left 100 and right 200 give
         * Long.compare(200,100)=1, so right comes first.
         */
        private static int newestFirst(JSONObject left, JSONObject right){
        return Long.compare(right.optLong("createdAt",right.optLong("time")),left.optLong("createdAt",left.optLong("time")));
    }

    /**
     * The clicked view is not used; only the item reaches detail.
     */
    static void openDetail(Activity activity,JSONObject item,View clicked){detail(activity,item);}
    /**
     * Adds each object-valued child of source to out and stamps its key into the item as _id;
     * other values are skipped. With customerOnly, only an audience of customer or semua passes,
     * case ignored, and a missing audience counts as semua. A key already present as some item's
     * _id is skipped after a linear scan.
     */
    private static void append(ArrayList<JSONObject> out,JSONObject source,boolean customerOnly)throws Exception{
        if(source==null)return;
        Iterator<String> keys=source.keys();
        while(keys.hasNext()){
            String key=keys.next();
            JSONObject item=source.optJSONObject(key);
            if(item==null)continue;
            if(customerOnly){
                String audience=item.optString("audience","semua");
                if(!"customer".equalsIgnoreCase(audience)&&!"semua".equalsIgnoreCase(audience))continue;
            }
            boolean duplicate=false;
            for(JSONObject existing:out)if(key.equals(existing.optString("_id")))duplicate=true;
            if(!duplicate){item.put("_id",key);out.add(item);}
        }
    }

    /**
     * Reads path.json under DB and appends pf as an encoded auth parameter when it is non-empty.
     * Any status other than 200 throws. The connection is disconnected on every path.
     */
    private static JSONObject get(String path,String pf)throws Exception{
        String url=DB+"/"+path+".json"+(pf==null||pf.isEmpty()?"":"?auth="+ Uri.encode(pf));
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(9000);c.setReadTimeout(9000);
        try{
            if(c.getResponseCode()!=200)throw new Exception("Server "+c.getResponseCode());
            ByteArrayOutputStream b=new ByteArrayOutputStream();
            try(InputStream in=c.getInputStream()){
                byte[] z=new byte[4096];int n;
                // Reads in 4 KB chunks and stops once more than 6,000,000 bytes are buffered, so a
                // very large body is cut off.
                while((n=in.read(z))!=-1){b.write(z,0,n);if(b.size()>6000000)break;}
            }
            String r=b.toString("UTF-8");
            // A body such as null or an array yields an empty object instead of a parse error.
            return r.startsWith("{")?new JSONObject(r):new JSONObject();
        }finally{c.disconnect();}
    }

    private static void detail(Activity a,JSONObject n){
        SatSetRemoteConfig.showNotice(a,n,null);
    }
    /**
     * Nothing is drawn once the dialog is dismissed, so a late load does not draw into a closed
     * screen.
     */
    private static void renderIfShowing(Dialog d,LinearLayout c,ArrayList<JSONObject> rows,Activity a,String id,String pf){if(d.isShowing())InboxTools.render(a,c,rows,id,pf);}
}
