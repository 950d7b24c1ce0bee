/*
 * Rebuilds the activity's tracking screen inside the given content layout, reusing the activity's
 * own status, driver, route and summary views and its map, call and cancel buttons, which it
 * reaches by reflection. apply builds three layouts (a searching card, a driver-assigned card and
 * an older active/timeline block) and starts two main-thread loops. A 1.8 s tick picks one layout
 * from the order stage and refreshes its texts. A 4 s background loop runs fetchStatus, which
 * reads the order over the activity's fb client and writes the result into one shared LiveStatus.
 * The tick reads that LiveStatus.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

import org.json.JSONObject;

/* Live tracking screen rebuilt around the activity's existing tracking views and actions. */
public final class TrackingStoryboard {
    /**
     * Colours are packed ARGB ints: red accent, dark ink text, gray secondary text and green for a
     * finished order.
     */
    private static final int RED=Color.rgb(218,0,26),INK=Color.rgb(22,31,43),GRAY=Color.rgb(108,119,131),GREEN=Color.rgb(15,142,85);
    private TrackingStoryboard(){}
    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, 17 dp gives 46.75 +
     * 0.5, which truncates to 47 px.
     */
    private static int dp(Activity a,int v){return(int)(a.getResources().getDisplayMetrics().density*v+.5f);}
    private static GradientDrawable shape(Activity a,int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(a,r));return d;}
    private static TextView text(Activity a,String s,int sp,int c,boolean b){TextView t=new TextView(a);t.setText(s);t.setTextSize(sp);t.setTextColor(c);if(b)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}
    private static LinearLayout col(Activity a){LinearLayout l=new LinearLayout(a);l.setOrientation(LinearLayout.VERTICAL);return l;}
    /**
     * Adds v at full width and wrap-content height (-1, -2) with a top margin given in dp.
     */
    private static void add(Activity a,LinearLayout p,View v,int topDp){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(a,topDp);p.addView(v,lp);}
    /**
     * Creates a padded white card with 17 dp corners and appends it to parent with a 12 dp gap, so
     * callers get it already attached.
     */
    private static LinearLayout card(Activity a,LinearLayout parent,int padDp){LinearLayout l=col(a);l.setPadding(dp(a,padDp),dp(a,padDp),dp(a,padDp),dp(a,padDp));l.setBackground(shape(a,Color.WHITE,17));add(a,parent,l,12);return l;}

    /**
     * getDeclaredField searches only the activity's runtime class, not its superclasses. A missing
     * field, a failed access or a failed cast to View all yield null.
     */
    private static View field(Activity a,String name){try{Field f=a.getClass().getDeclaredField(name);f.setAccessible(true);return(View)f.get(a);}catch(Exception e){return null;}}
    /**
     * Returns "" both for a null field value and for any reflection failure, so callers can trim
     * and compare without null checks.
     */
    private static String stringField(Activity a,String name){try{Field f=a.getClass().getDeclaredField(name);f.setAccessible(true);Object o=f.get(a);return o==null?"":o.toString();}catch(Exception e){return"";}}
    /**
     * A view can have only one parent, and adding an attached view elsewhere throws
     * IllegalStateException, so reused views are first removed from their old parent.
     */
    private static void detach(View v){if(v!=null&&v.getParent()instanceof ViewGroup)((ViewGroup)v.getParent()).removeView(v);}
    /**
     * Depth-first search that returns the first Button whose text contains marker, or null if none
     * matches.
     */
    private static Button findButton(View v,String marker){if(v instanceof Button){Button b=(Button)v;if(b.getText().toString().contains(marker))return b;}if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++){Button r=findButton(g.getChildAt(i),marker);if(r!=null)return r;}}return null;}
    private static void styleAction(Activity a,Button b,boolean red){b.setAllCaps(false);b.setTextSize(13);b.setTextColor(red?Color.WHITE:INK);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setBackground(shape(a,red?RED:Color.WHITE,12));b.setMinHeight(dp(a,45));}

    /**
     * Shared state between fetchStatus's callbacks and the tick. orderId ties the snapshot to one
     * order. connected means a response was parsed, and attempted means any reply or failure
     * arrived. timeoutRequested keeps the automatic cancel to one call per order.
     */
    private static final class LiveStatus{String orderId="",status="",driverName="",driverPlate="",driverUid="";JSONObject driverRecord=null;Bitmap driverImage=null;boolean connected=false,attempted=false,timeoutRequested=false;long createdAt=0L;int serviceFee=0,customerTotal=0;}

    /**
     * Maps the statuses this screen names to stages 1 to 5; any other value takes its stage from
     * OrderState84 (0 while searching, negative once closed or unknown). The tick treats 0 as not
     * yet assigned.
     */
    private static int stage(String s){switch(s){case"ACCEPTED":return 1;case"TO_PICKUP":return 2;case"ARRIVED":
        case"ARRIVED_PICKUP":case"AT_PICKUP":return 3;case"ON_TRIP":case"SHOPPING":case"TO_DROPOFF":return 4;case"COMPLETED":case"DELIVERED":return 5;default:return OrderState84.stage(new JSONObject(java.util.Collections.singletonMap("status",s)));}}

    /**
     * Requests the active order once and calls done after the reply. It returns without touching
     * live when there is no active id or the screen is detached.
     */
    private static void fetchStatus(Activity a,LinearLayout root,LiveStatus live,Runnable done){
        String id=stringField(a,"activeId").trim();
        if(id.isEmpty()||!root.isAttachedToWindow())return;
        try{
            // The activity's fb client is called reflectively through get(String,
            // FirebaseRest.Done).
            Field fbField=a.getClass().getDeclaredField("fb");fbField.setAccessible(true);Object fb=fbField.get(a);
            Class<?> doneC=Class.forName("id.biz.satset.delivery.FirebaseRest$Done");
            // A dynamic proxy implements the Done callback. Only call(ok, body) with at least two
            // arguments is handled; every other method returns null.
            Object cb=Proxy.newProxyInstance(doneC.getClassLoader(),new Class<?>[]{doneC},(p,m,args)->{
                if(!m.getName().equals("call")||args==null||args.length<2)return null;
                boolean ok=Boolean.TRUE.equals(args[0]);String body=args[1]==null?"":args[1].toString();
                a.runOnUiThread(()->{
                    // Drops the reply if the screen has gone or the activity has moved to another
                    // order since the request, so stale data never lands in live.
                    if(!root.isAttachedToWindow()||!id.equals(stringField(a,"activeId").trim()))return;
                    live.attempted=true;
                    // A malformed body throws inside this try and is ignored, but done still runs
                    // below, so the tick redraws and shows the attempted state.
                    if(ok){try{
                        JSONObject j=new JSONObject(body);
                String st=j.optString("status","").trim().toUpperCase(Locale.ROOT);
                String od=j.optString("driverUid","").trim();String dn=j.optString("driverName","").trim();
                        // A searching (or missing) status with a driver already attached counts as accepted.
                        if((st.equals("SEARCHING")||st.equals("SEARCHING_DRIVER")||st.isEmpty())&&(!od.isEmpty()||!dn.isEmpty()))st="ACCEPTED";
                // A new order id resets the timeout flag, so the automatic cancel can fire once
                // for each order.
                if(!id.equals(live.orderId))live.timeoutRequested=false;
                live.orderId=id;live.status=st;live.driverName=dn;
                // The driver profile is reloaded only when the driver uid changes. The old record
                // and photo are cleared first, so the previous driver's picture is not shown
                // meanwhile.
                if(!od.isEmpty()&&!od.equals(live.driverUid)){
                    live.driverUid=od;live.driverRecord=null;live.driverImage=null;
                    DriverProfileSheet.load(a,od,driver->{
                        // A late profile for a driver who is no longer assigned, or for a detached
                        // screen, is ignored.
                        if(!od.equals(live.driverUid)||!root.isAttachedToWindow())return;
                        live.driverRecord=driver;live.driverImage=DriverProfileSheet.photo(driver);
                        // The profile's phone or driverPhone goes into the activity's
                        // activeDriverPhone. If both are empty, the registration phone is looked
                        // up instead, with the same stale-driver check.
                        String phone=driver==null?"":driver.optString("phone",driver.optString("driverPhone",""));
                        if(!phone.isEmpty()){try{Field n=a.getClass().getDeclaredField("activeDriverPhone");n.setAccessible(true);n.set(a,phone);}catch(Exception ignored){}}
                        else{DriverProfileSheet.loadRegistrationPhone(a,od,registered->{
                            if(od.equals(live.driverUid)&&!registered.isEmpty()){try{Field n=a.getClass().getDeclaredField("activeDriverPhone");n.setAccessible(true);n.set(a,registered);}catch(Exception ignored){}}
                        });}
                        done.run();
                    });
                }
                // createdAt falls back to timestamp. Values below 1e11 are taken as seconds and
                // scaled to milliseconds, so 1,700,000,000 becomes 1,700,000,000,000, while a
                // millisecond value is left as is.
                live.createdAt=j.optLong("createdAt",j.optLong("timestamp",0L));
                if(live.createdAt>0&&live.createdAt<100000000000L)live.createdAt*=1000L;
                live.driverPlate=j.optString("driverPlate","").trim();live.connected=true;
                live.serviceFee=j.optInt("serviceFee",0);
                live.customerTotal=j.optInt("customerTotal",0);
                // The order's own driverPhone (or driverWhatsapp) is written at once. A phone from
                // the profile callback is written whenever that callback runs.
                String dp=j.optString("driverPhone",j.optString("driverWhatsapp","")).trim();
                if(!dp.isEmpty()){Field n=a.getClass().getDeclaredField("activeDriverPhone");n.setAccessible(true);n.set(a,dp);}
            }catch(Exception ignored){}}
                    done.run();
                });
                return null;});
            // Sends the read for /orders/<id>. If any reflective step fails, live is marked
            // attempted, so the tick can show the not-connected hint instead of the loading text.
            fb.getClass().getMethod("get",String.class,doneC).invoke(fb,"/orders/"+id,cb);
        }catch(Exception ignored){live.attempted=true;}
    }

    /**
     * Needs the activity fields trackStatus, trackDriver, trackRoute, trackSummary, trackMap,
     * trackCall and trackCancel. The help button is optional and is found by its text. Any
     * exception during the build is swallowed.
     */
    public static void apply(Activity a,LinearLayout content){
        try{
        TextView status=(TextView)field(a,"trackStatus"),driver=(TextView)field(a,"trackDriver"),route=(TextView)field(a,"trackRoute"),summary=(TextView)field(a,"trackSummary");
        Button map=(Button)field(a,"trackMap"),call=(Button)field(a,"trackCall"),cancel=(Button)field(a,"trackCancel"),help=findButton(content,"DETAIL & BANTUAN");
        // If any required view is missing, content is left exactly as it was.
        if(status==null||driver==null||route==null||summary==null||map==null||call==null||cancel==null)return;
        // Each reused view is detached before removeAllViews, so it can be re-added to the new
        // cards below.
        detach(status);detach(driver);detach(route);detach(summary);detach(map);detach(call);detach(cancel);detach(help);
        content.removeAllViews();
        // Searching state: shown while the order waits for a driver.
        LinearLayout searchCard=col(a);searchCard.setPadding(dp(a,18),dp(a,12),dp(a,18),dp(a,8));searchCard.setBackgroundColor(Color.WHITE);add(a,content,searchCard,0);
        // This badge is reused later as timer and shows the order number while searching.
        TextView badge=text(a,"",12,GRAY,true);badge.setGravity(Gravity.CENTER);badge.setBackground(shape(a,Color.rgb(245,246,249),35));badge.setPadding(dp(a,16),dp(a,5),dp(a,16),dp(a,5));add(a,searchCard,badge,6);
        TextView title=text(a,"Mencari driver",24,INK,true);title.setGravity(Gravity.CENTER);add(a,searchCard,title,11);
        TextView sub=text(a,"Mohon tunggu sebentar, driver terdekat akan menerima pesananmu.",14,GRAY,false);sub.setGravity(Gravity.CENTER);add(a,searchCard,sub,3);
        // The waiting illustration is decoded from assets; if it cannot be opened or decoded, the
        // image stays empty.
        ImageView hero=new ImageView(a);hero.setScaleType(ImageView.ScaleType.FIT_CENTER);try(InputStream in=a.getAssets().open("waiting_rider.webp")){hero.setImageBitmap(BitmapFactory.decodeStream(in));}catch(Exception ignored){}
        LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,dp(a,124));hp.topMargin=dp(a,11);searchCard.addView(hero,hp);
        // A fixed list of search steps in which only the first step is highlighted; the tick never
        // changes it.
        LinearLayout steps=card(a,searchCard,13);String[] labels={"Mencari driver terdekat","Driver menerima pesanan","Driver menuju titik jemput","Pesanan dimulai"};for(int i=0;i<labels.length;i++){TextView t=text(a,(i==0?"🔴  ":"●  ")+labels[i],13,i==0?INK:GRAY,i==0);add(a,steps,t,i==0?0:8);}
        // The new cancel button forwards to the activity's cancel button, so the existing cancel
        // logic still runs.
        TextView timer=badge;LinearLayout whereCard=card(a,searchCard,13);TextView trip=text(a,"",12,INK,false);add(a,whereCard,trip,0);Button cancelBtn=new Button(a);cancelBtn.setText("Batalkan pesanan");styleAction(a,cancelBtn,false);cancelBtn.setTextColor(RED);cancelBtn.setBackground(shape(a,Color.WHITE,13));((GradientDrawable)cancelBtn.getBackground()).setStroke(dp(a,1),RED);cancelBtn.setOnClickListener(x->cancel.performClick());add(a,searchCard,cancelBtn,12);
        // The order drawer starts hidden, and the toggle switches its visibility and its own label
        // together.
        LinearLayout drawer=card(a,searchCard,12);drawer.setVisibility(View.GONE);TextView order=text(a,"",12,INK,false);add(a,drawer,order,0);TextView detailToggle=text(a,"Detail pesanan  ›",13,RED,true);detailToggle.setGravity(Gravity.CENTER);detailToggle.setPadding(0,dp(a,8),0,dp(a,8));detailToggle.setOnClickListener(x->{boolean open=drawer.getVisibility()!=View.VISIBLE;drawer.setVisibility(open?View.VISIBLE:View.GONE);detailToggle.setText(open?"Tutup detail pesanan  ⌃":"Detail pesanan  ›");});add(a,searchCard,detailToggle,4);
        // Assigned state: shown once a driver has taken the order.
        LiveStatus live=new LiveStatus();LinearLayout assignedCard=col(a);assignedCard.setPadding(dp(a,14),dp(a,8),dp(a,14),dp(a,10));assignedCard.setBackgroundColor(Color.WHITE);add(a,content,assignedCard,0);TextView assignedTitle=text(a,"Driver ditemukan",22,INK,true);assignedTitle.setGravity(Gravity.CENTER);add(a,assignedCard,assignedTitle,5);TextView assignedOrder=text(a,"",12,RED,true);assignedOrder.setGravity(Gravity.CENTER);add(a,assignedCard,assignedOrder,6);
        // Four step columns and three fixed-width connectors; connector i sits between dot i and
        // dot i+1.
        LinearLayout progressCard=card(a,assignedCard,12);LinearLayout progress=new LinearLayout(a);progress.setGravity(Gravity.CENTER_VERTICAL);String[] assignedLabels={"Ditemukan","Menuju","Tiba","Perjalanan"};TextView[] assignedDots=new TextView[4];TextView[] assignedCaps=new TextView[4];TextView[] assignedCons=new TextView[3];for(int i=0;i<4;i++){LinearLayout s=col(a);s.setGravity(Gravity.CENTER);TextView dot=text(a,"●",24,GRAY,true);dot.setGravity(Gravity.CENTER);assignedDots[i]=dot;add(a,s,dot,0);TextView cap=text(a,assignedLabels[i],10,GRAY,false);cap.setGravity(Gravity.CENTER);assignedCaps[i]=cap;add(a,s,cap,0);progress.addView(s,new LinearLayout.LayoutParams(0,-2,1));if(i<3){TextView c=text(a,"━━━━",10,GRAY,false);c.setGravity(Gravity.CENTER);assignedCons[i]=c;progress.addView(c,new LinearLayout.LayoutParams(dp(a,23),-2));}}add(a,progressCard,progress,0);
        // Map card; the live map opens through the activity's map button.
        final int[] mapStage={-1};LinearLayout mapCard=card(a,assignedCard,12);mapCard.setBackground(shape(a,Color.rgb(245,247,249),15));add(a,mapCard,text(a,"Peta perjalanan",16,INK,true),0);TextView mapText=text(a,"Lihat posisi driver dan titik jemput pada peta langsung.",12,GRAY,false);add(a,mapCard,mapText,5);Button liveMap=new Button(a);liveMap.setText("Lihat peta langsung  ↗");styleAction(a,liveMap,false);liveMap.setOnClickListener(x->map.performClick());add(a,mapCard,liveMap,7);
        // The profile listener reads live when it is clicked, so it opens with the driver data
        // fetched most recently.
        LinearLayout driverCard=card(a,assignedCard,13);LinearLayout sheet=new LinearLayout(a);sheet.setGravity(Gravity.CENTER_VERTICAL);ImageView av=new ImageView(a);av.setScaleType(ImageView.ScaleType.CENTER_CROP);av.setImageResource(android.R.drawable.ic_menu_myplaces);av.setBackground(shape(a,Color.rgb(255,237,240),40));av.setClipToOutline(true);sheet.addView(av,new LinearLayout.LayoutParams(dp(a,56),dp(a,56)));LinearLayout drv=col(a);drv.setPadding(dp(a,12),0,0,0);TextView dname=text(a,"Memuat driver…",16,INK,true);add(a,drv,dname,0);TextView dplate=text(a,"",12,GRAY,false);add(a,drv,dplate,3);sheet.addView(drv,new LinearLayout.LayoutParams(0,-2,1));add(a,driverCard,sheet,0);TextView sheetProfile=text(a,"Lihat profil driver  ›",12,RED,true);sheetProfile.setGravity(Gravity.RIGHT);add(a,driverCard,sheetProfile,7);View.OnClickListener openDriverProfile=v->DriverProfileSheet.open(a,live.driverUid,live.driverName,live.driverPlate,live.driverRecord);sheet.setOnClickListener(openDriverProfile);sheetProfile.setOnClickListener(openDriverProfile);
        // Call forwards to the activity's call button, which the tick enables only once a driver
        // phone is known.
        LinearLayout driverAction=new LinearLayout(a);driverAction.setGravity(Gravity.CENTER);Button chatDriver=new Button(a);chatDriver.setText("Chat");styleAction(a,chatDriver,true);chatDriver.setOnClickListener(x->new StoryboardCustomer.Bridge(a,null).open("chat"));Button callDriver=new Button(a);callDriver.setText("Telepon");styleAction(a,callDriver,true);callDriver.setOnClickListener(x->call.performClick());driverAction.addView(chatDriver,new LinearLayout.LayoutParams(0,dp(a,44),1));driverAction.addView(callDriver,new LinearLayout.LayoutParams(0,dp(a,44),1));add(a,driverCard,driverAction,8);
        // Cost details call the activity's private costDetail method by reflection; if that fails,
        // the tap does nothing.
        LinearLayout trackOrder=card(a,assignedCard,13);TextView tripLine=text(a,"",12,INK,false);add(a,trackOrder,tripLine,0);TextView costLine=text(a,"",13,INK,true);add(a,trackOrder,costLine,9);TextView reportLink=text(a,"Laporkan masalah  ›",12,RED,true);reportLink.setGravity(Gravity.CENTER);reportLink.setOnClickListener(x->OrderIssueTools.show(a));TextView costDetail=text(a,"Rincian biaya  ›",12,RED,true);costDetail.setGravity(Gravity.CENTER);costDetail.setOnClickListener(x->{try{Method m=a.getClass().getDeclaredMethod("costDetail");m.setAccessible(true);m.invoke(a);}catch(Exception ignored){}});add(a,assignedCard,costDetail,10);add(a,assignedCard,reportLink,4);TextView reportHistory=text(a,"Riwayat laporan  ›",12,GRAY,false);reportHistory.setGravity(Gravity.CENTER);reportHistory.setOnClickListener(x->OrderIssueTools.history(a));add(a,assignedCard,reportHistory,4);

        // The activity's status view becomes the headline of this card. The done banner is added
        // here, and the tick shows it only when the order is finished.
        LinearLayout active=card(a,content,18);active.setBackground(shape(a,Color.rgb(255,240,242),17));add(a,active,text(a,"PESANAN ANDA",11,RED,true),0);status.setTextSize(20);status.setTypeface(Typeface.DEFAULT,Typeface.BOLD);status.setTextColor(INK);add(a,active,status,7);TextView stageText=text(a,"",13,GRAY,false);add(a,active,stageText,8);LinearLayout waiting=new LinearLayout(a);waiting.setGravity(Gravity.CENTER_VERTICAL);ProgressBar pb=new ProgressBar(a);pb.setIndeterminateTintList(ColorStateList.valueOf(RED));waiting.addView(pb,new LinearLayout.LayoutParams(dp(a,30),dp(a,30)));TextView findingText=text(a,"Mencari driver di sekitar lokasi penjemputan",12,GRAY,false);findingText.setPadding(dp(a,12),0,0,0);waiting.addView(findingText);add(a,active,waiting,15);TextView done=text(a,"✓  Pesanan selesai\nTerima kasih telah menggunakan SatSet!",17,GREEN,true);done.setGravity(Gravity.CENTER);add(a,active,done,13);

        // Five-step timeline whose dot and caption arrays are recoloured by index on every tick.
        LinearLayout timeline=card(a,content,13);LinearLayout tRow=new LinearLayout(a);tRow.setGravity(Gravity.CENTER_VERTICAL);String[] names={"Driver\nditemukan","Menuju\nlokasi","Tiba di\nlokasi","Perjalanan","Selesai"};TextView[] dots=new TextView[5],caps=new TextView[5];for(int i=0;i<names.length;i++){LinearLayout s=col(a);s.setGravity(Gravity.CENTER_HORIZONTAL);TextView d=text(a,"●",19,GRAY,true);d.setGravity(Gravity.CENTER);s.addView(d);TextView t=text(a,names[i],9,GRAY,false);t.setGravity(Gravity.CENTER);s.addView(t);tRow.addView(s,new LinearLayout.LayoutParams(0,-2,1f));dots[i]=d;caps[i]=t;}timeline.addView(tRow);
        LinearLayout driverInfo=card(a,content,16);add(a,driverInfo,text(a,"DRIVER",11,RED,true),0);driver.setTextSize(16);driver.setTextColor(INK);add(a,driverInfo,driver,8);Button chat=new Button(a);chat.setText("Chat driver");styleAction(a,chat,false);chat.setOnClickListener(x->new StoryboardCustomer.Bridge(a,null).open("chat"));add(a,driverInfo,chat,10);
        LinearLayout orderCard=card(a,content,16);add(a,orderCard,text(a,"RUTE PESANAN",11,RED,true),0);route.setTextSize(14);route.setTextColor(INK);add(a,orderCard,route,9);summary.setTextSize(15);summary.setTextColor(INK);add(a,orderCard,summary,12);

        // Each button gets its own copy of half, a 48 dp high equal-weight slot with 2 dp side
        // margins.
        LinearLayout secondary=new LinearLayout(a);styleAction(a,map,false);styleAction(a,call,false);LinearLayout.LayoutParams half=new LinearLayout.LayoutParams(0,dp(a,48),1);half.setMargins(dp(a,2),0,dp(a,2),0);secondary.addView(map,new LinearLayout.LayoutParams(half));secondary.addView(call,new LinearLayout.LayoutParams(half));add(a,content,secondary,14);
        if(help!=null){styleAction(a,help,false);add(a,content,help,8);}styleAction(a,cancel,false);cancel.setTextColor(RED);add(a,content,cancel,8);
        Button how=new Button(a);how.setText("Lihat riwayat pesanan");styleAction(a,how,true);how.setOnClickListener(x->new StoryboardCustomer.Bridge(a,null).open("history"));add(a,content,how,8);

        // redrawRef is filled after tick exists, and listeners read it when clicked, so refresh
        // can redraw at once.
        Handler h=new Handler(Looper.getMainLooper());TextView refresh=text(a,"⟳  Refresh orderan",13,RED,true);refresh.setGravity(Gravity.CENTER);refresh.setPadding(dp(a,6),dp(a,12),dp(a,6),dp(a,9));final Runnable[] redrawRef={null};final LiveStatus finalLive=live;
        add(a,content,refresh,8);
        refresh.setOnClickListener(x->fetchStatus(a,content,finalLive,redrawRef[0]));
        // Runs on the main looper and re-posts itself every 1800 ms until content is detached.
        Runnable tick=new Runnable(){@Override public void run(){
            if(!content.isAttachedToWindow())return;String id=stringField(a,"activeId").trim();
            // Installs pull-to-refresh on the parent ScrollView once, with the tag marking it as
            // done. A press that starts at scroll 0 and is released more than 70 dp lower starts a
            // fetch. Returning false lets the ScrollView handle the touch as usual. A parent that
            // is not a ScrollView makes the cast fail, and it is skipped.
            try{ScrollView sv=(ScrollView)content.getParent();if(sv.getTag()!=Boolean.TRUE){sv.setTag(Boolean.TRUE);final float[] y={0};final boolean[] top={false};sv.setOnTouchListener((vv,ev)->{if(ev.getActionMasked()==MotionEvent.ACTION_DOWN){y[0]=ev.getY();top[0]=sv.getScrollY()==0;}if(ev.getActionMasked()==MotionEvent.ACTION_UP&&top[0]&&ev.getY()-y[0]>dp(a,70)){fetchStatus(a,content,finalLive,redrawRef[0]);Toast.makeText(a,"Memuat ulang orderan…",Toast.LENGTH_SHORT).show();}return false;});}}catch(Exception ignored){}
            String st=stringField(a,"lastStatus").trim().toUpperCase(Locale.ROOT);
            // The fetched status overrides the activity's lastStatus only for the same order and
            // only after a parsed reply.
            if(id.equals(finalLive.orderId)&&finalLive.connected){if(!finalLive.status.isEmpty())st=finalLive.status;if(stage(st)>0&&!finalLive.driverName.isEmpty()){driver.setText(finalLive.driverName+(finalLive.driverPlate.isEmpty()?"":"  •  "+finalLive.driverPlate));map.setEnabled(true);}if(stage(st)>0&&!stringField(a,"activeDriverPhone").trim().isEmpty())call.setEnabled(true);}
            // Stage 5 is finished. Searching means stage 0 with an active id and a status other
            // than CANCELLED.
            int at=stage(st);boolean fin=at==5;boolean searching=at==0&&!st.equals("CANCELLED")&&!id.isEmpty();
            // After 60000 ms of searching, measured from createdAt, the automatic cancel is
            // requested once; the flag is set before the call.
            if(searching&&id.equals(finalLive.orderId)&&finalLive.connected&&finalLive.createdAt>0&&System.currentTimeMillis()-finalLive.createdAt>=60000&&!finalLive.timeoutRequested){finalLive.timeoutRequested=true;CustomerCancelGuard.cancelAutomatic(a,id);}
            CustomerSearchTimer.update(waiting,finalLive);
            // The assigned card covers stages 1 to 4 of an active, uncancelled order, with its
            // title chosen by stage.
            searchCard.setVisibility(searching?View.VISIBLE:View.GONE);boolean assigned=at>0&&!fin&&!st.equals("CANCELLED")&&!id.isEmpty();assignedCard.setVisibility(assigned?View.VISIBLE:View.GONE);assignedOrder.setText("#"+id);assignedTitle.setText(at==1?"Driver ditemukan":at==2?"Driver menuju titik jemput":at==3?"Driver tiba di titik jemput":"Perjalanan berlangsung");
            // Redraws only on a stage change. For stage 3, dots 0 to 2 are filled, connectors 0
            // and 1 turn red, and dot 2 pulses while the card is shown.
            if(at!=mapStage[0]){mapStage[0]=at;for(int i=0;i<4;i++){assignedDots[i].clearAnimation();boolean doneD=at>=i+1;assignedDots[i].setText(doneD?"●":"○");assignedDots[i].setTextColor(doneD?RED:GRAY);assignedCaps[i].setTextColor(doneD?INK:GRAY);assignedCaps[i].setTypeface(Typeface.DEFAULT,doneD?Typeface.BOLD:Typeface.NORMAL);if(i<3)assignedCons[i].setTextColor(at>i+1?RED:GRAY);if(at==i+1&&assigned){AlphaAnimation pulse=new AlphaAnimation(1.0f,0.35f);pulse.setDuration(750);pulse.setRepeatMode(android.view.animation.Animation.REVERSE);pulse.setRepeatCount(android.view.animation.Animation.INFINITE);assignedDots[i].startAnimation(pulse);}}}
            mapText.setText(at>=4?"Lihat posisi driver menuju tujuan pada peta langsung.":"Lihat posisi driver dan titik jemput pada peta langsung.");
            // Fees use Indonesian grouping, so 15000 prints as 15.000 and a zero fee line is left
            // out. If the scroll view's parent has more than two children, its last child is
            // hidden while searching or assigned.
            dname.setText(finalLive.driverName.isEmpty()?"Driver SatSet":finalLive.driverName);dplate.setText(finalLive.driverPlate.isEmpty()?"Nomor polisi belum tersedia":finalLive.driverPlate);if(finalLive.driverImage!=null)av.setImageBitmap(finalLive.driverImage);trip.setText(route.getText().toString());tripLine.setText(route.getText().toString());costLine.setText(summary.getText().toString()+(finalLive.serviceFee>0?"\nBiaya layanan  Rp"+String.format(Locale.forLanguageTag("id-ID"),"%,d",finalLive.serviceFee):"")+(finalLive.customerTotal>0?"\nTotal Customer  Rp"+String.format(Locale.forLanguageTag("id-ID"),"%,d",finalLive.customerTotal):""));timer.setText("#"+id);order.setText("Nomor pesanan: #"+id+"\n\n"+route.getText().toString()+"\n\n"+summary.getText().toString());ViewGroup sp=(ViewGroup)content.getParent();if(sp!=null&&sp.getParent()instanceof ViewGroup){ViewGroup fr=(ViewGroup)sp.getParent();if(fr.getChildCount()>2)fr.getChildAt(fr.getChildCount()-1).setVisibility(searching||assigned?View.GONE:View.VISIBLE);}active.setVisibility(searching||assigned?View.GONE:View.VISIBLE);cancelBtn.setVisibility(searching?View.VISIBLE:View.GONE);
            // No active id and not finished counts as empty. Otherwise any stage from 1 up
            // rewrites the headline and appends the order number.
            boolean empty=id.isEmpty()&&!fin;if(!empty&&at>0){String headline=at==1?"Driver ditemukan":at==2?"Driver menuju lokasi penjemputan":at==3?"Driver tiba di lokasi":at==4?"Pesanan dalam perjalanan":"Pesanan selesai";status.setText(headline+"\n#"+id);}
            String msg="Status pesanan sedang dimuat";if(st.equals("SEARCHING")||st.equals("SEARCHING_DRIVER"))msg="Sedang mencari driver di sekitar Anda";else if(st.equals("ACCEPTED"))msg="Driver menerima pesanan Anda";else if(st.equals("TO_PICKUP"))msg="Driver menuju lokasi penjemputan";else if(st.equals("ARRIVED")||st.equals("ARRIVED_PICKUP")||st.equals("AT_PICKUP"))msg="Driver tiba di lokasi penjemputan";else if(st.equals("ON_TRIP"))msg="Pesanan sedang dalam perjalanan";else if(st.equals("SHOPPING"))msg="Driver sedang menyiapkan pesanan Anda";else if(fin)msg="Pesanan selesai";else if(st.equals("CANCELLED"))msg="Pesanan dibatalkan";
            // The empty-state icon is inserted at the top of the card only once, using the tag as
            // a marker. Without a parsed reply at stage 0, the hint depends on whether a reply or
            // failure has arrived yet.
            if(empty){msg="Pesanan yang sedang berlangsung akan tampil di sini.\nPilih layanan di Beranda untuk mulai memesan.";status.setText("Belum ada pesanan aktif");status.setGravity(Gravity.CENTER);status.setTextSize(22);stageText.setGravity(Gravity.CENTER);stageText.setTextSize(13);stageText.setLineSpacing(.5f,1f);active.setGravity(Gravity.CENTER);if(active.getTag()==null){active.setTag("empty148");ImageView e=new ImageView(a);e.setImageResource(android.R.drawable.ic_menu_add);e.setColorFilter(0xffe60039);LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(dp(a,56),dp(a,56));ep.bottomMargin=dp(a,24);active.addView(e,0,ep);} }else if(!finalLive.connected&&at==0)msg=finalLive.attempted?"Status belum tersambung. Ketuk Refresh orderan":"Memperbarui status pesanan…";stageText.setText(msg);waiting.setVisibility(empty||at>0||st.equals("CANCELLED")?View.GONE:View.VISIBLE);done.setVisibility(fin?View.VISIBLE:View.GONE);active.setBackground(shape(a,fin?Color.rgb(232,249,239):Color.WHITE,17));
            // Steps below the current stage are coloured, green when finished and red otherwise.
            // For stage 2, dots 0 and 1 are coloured and only caption 1 turns dark.
            for(int i=0;i<5;i++){int c=i<at?(fin?GREEN:RED):Color.rgb(195,201,207);dots[i].setTextColor(c);caps[i].setTextColor(i==at-1?INK:GRAY);}
            // redrawRef cancels the pending tick before running one now, so the loop never
            // doubles. Ticks start after 200 ms and fetches after 350 ms, repeating every 4000 ms.
            boolean showDriver=at>0&&!fin&&!st.equals("CANCELLED");driverInfo.setVisibility(View.GONE);timeline.setVisibility(empty||at==0||assigned?View.GONE:View.VISIBLE);orderCard.setVisibility(empty||at==0||assigned?View.GONE:View.VISIBLE);secondary.setVisibility(empty||at==0||assigned?View.GONE:View.VISIBLE);if(help!=null)help.setVisibility(empty||at==0||assigned?View.GONE:View.VISIBLE);chat.setVisibility(showDriver?View.VISIBLE:View.GONE);cancel.setVisibility(empty||at>0||st.equals("CANCELLED")?View.GONE:View.VISIBLE);how.setVisibility(fin?View.VISIBLE:View.GONE);cancel.setVisibility(View.GONE);h.postDelayed(this,1800);}};redrawRef[0]=()->{if(content.isAttachedToWindow()){h.removeCallbacks(tick);tick.run();}};Runnable background=new Runnable(){public void run(){if(!content.isAttachedToWindow())return;fetchStatus(a,content,finalLive,redrawRef[0]);h.postDelayed(this,4000);}};h.postDelayed(tick,200);h.postDelayed(background,350);
        }catch(Exception ignored){}
    }
}
