/*
 * Runs customer notifications outside the UI. schedule registers a persisted periodic job,
 * startActive starts CustomerOrderService84 for a valid active order, and foregroundTick runs a
 * throttled Poll. A Poll reads the active order through PollOrder, then the user inbox through
 * PollUsers, then global announcements through PollAnnouncements; each callback calls the next
 * step and the last one calls finish. Every tray entry goes through post, which drops repeats by
 * keeping the last stamp for each key in the customer preferences. openFromIntent consumes the
 * extras those notifications carry and calls private activity methods by reflection.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

// Notifikasi pelanggan di latar belakang: job berkala, pemantauan pesanan aktif,
// inbox pengguna dan pengumuman global.
public final class CustomerBackground84 {
    static final String EVENTS="satset_customer_events_v584",WATCH="satset_customer_watch_v584";
    /**
     * JOB is the scheduler job id; MONITOR is the request code for the watch notification's
     * PendingIntent.
     */
    static final int JOB=584,MONITOR=5840;
    /**
     * Static throttle state shared by every Poll in the process, reset when the process starts
     * again.
     */
    static long lastInbox,lastForeground;
    static boolean foregroundBusy;
    /**
     * Returns false when a posted notification would not appear. That covers a missing
     * POST_NOTIFICATIONS grant on Android 13 and later, app notifications turned off, or the
     * EVENTS channel set to importance none. The quiet search channel is not checked.
     */
    static boolean allowed(Context c){
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.TIRAMISU&&
            c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=android.content.pm.PackageManager.PERMISSION_GRANTED)
            return false;
        NotificationManager m=manager(c);
        if(!m.areNotificationsEnabled())return false;
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
            NotificationChannel ch=m.getNotificationChannel(EVENTS);
            if(ch!=null&&ch.getImportance()==NotificationManager.IMPORTANCE_NONE)return false;
        }
        return true;
    }
    static Notification.Builder builder(Context c,String chan){
        return android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O?
            new Notification.Builder(c,chan):new Notification.Builder(c);
    }
    public static void channels(Context c){
        if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.O)return;
        NotificationManager m=manager(c);
        m.createNotificationChannel(new NotificationChannel(EVENTS,"Status pesanan dan pengumuman",
            NotificationManager.IMPORTANCE_HIGH));
        m.createNotificationChannel(new NotificationChannel(WATCH,"Pemantauan pesanan aktif",
            NotificationManager.IMPORTANCE_LOW));
        NotificationChannel quiet=new NotificationChannel("satset_customer_search_quiet271",
            "Pencarian driver",NotificationManager.IMPORTANCE_LOW);
        quiet.setSound(null,null);quiet.enableVibration(false);m.createNotificationChannel(quiet);
    }
    /**
     * At most one foreground poll runs at a time, and at most once per 15 seconds. Calls at 0 s
     * and 10 s run only the first, and a call at 16 s runs only if foregroundBusy was cleared by
     * the runnable that Poll.finish invokes.
     */
    public static void foregroundTick(Context c){
        ShoppingPriority350.bind(c);
        long now=System.currentTimeMillis();
        if(foregroundBusy||now-lastForeground<15000)return;
        lastForeground=now;foregroundBusy=true;
        new Poll(c,true).run(new Runnable(){public void run(){foregroundBusy=false;}});
    }
    static int icon(Context c){
        // getIdentifier returns 0 when ic_satset_status does not exist, and then the app's own
        // icon is used.
        int i=c.getResources().getIdentifier("ic_satset_status","drawable",c.getPackageName());
        return i==0?c.getApplicationInfo().icon:i;
    }
    static Intent mainIntent(Context c){
        Intent i=new Intent();
        // MainActivity is named as a string; SINGLE_TOP with CLEAR_TOP reuses a running instance
        // instead of stacking a new one.
        i.setClassName(c.getPackageName(),"id.biz.satset.delivery.MainActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }
    static NotificationManager manager(Context c){
        return(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * The extras are read and then removed, so handling the same intent again does nothing. An
     * announcement wins over an order, and an order wins over the inbox.
     */
    public static void openFromIntent(Activity a){
        Intent i=a.getIntent();String order=i.getStringExtra("satsetOpenOrder");
        String globalId=i.getStringExtra("satsetAnnouncementId");
        boolean inbox=i.getBooleanExtra("satsetOpenInbox",false);
        if(order==null&&!inbox&&globalId==null)return;
        String globalTitle=i.getStringExtra("satsetAnnouncementTitle");
        String globalMessage=i.getStringExtra("satsetAnnouncementBody");
        i.removeExtra("satsetOpenOrder");i.removeExtra("satsetOpenInbox");
        i.removeExtra("satsetAnnouncementId");i.removeExtra("satsetAnnouncementTitle");
        i.removeExtra("satsetAnnouncementBody");
        // Any reflection failure is swallowed, and the extras stay removed.
        try{
            if(globalId!=null){
                // The announcement is saved before showAnnouncement runs, with a default title and
                // an empty message when they are missing.
                sp(a).edit()
                    .putString("announcementId",globalId)
                    .putString("announcementTitle",globalTitle==null?"Pengumuman SatSet":globalTitle)
                    .putString("announcementMessage",globalMessage==null?"":globalMessage)
                    .apply();
                Method showGlobal=a.getClass().getDeclaredMethod("showAnnouncement");
                showGlobal.setAccessible(true);showGlobal.invoke(a);
            }else if(order!=null&&order.matches("[A-Za-z0-9_-]{1,160}")&&(order.equals(sp(a).getString("activeOrder",""))||
                Arrays.asList(sp(a).getString("history","").split("\\|",-1)).contains(order))){
                // activeId must be set before tracking is invoked.
                Field active=a.getClass().getDeclaredField("activeId");active.setAccessible(true);active.set(a,order);
                Method tracking=a.getClass().getDeclaredMethod("tracking");tracking.setAccessible(true);tracking.invoke(a);
            }else if(inbox){
                Method notice=a.getClass().getDeclaredMethod("notificationCenter");
                notice.setAccessible(true);notice.invoke(a);
            }
        }catch(Exception ignored){}
    }
    public static void orderStatus(Context c,String id,String status){Features151.status(c,id,status);}
    static PendingIntent pending(Context c,Intent i,int code){
        return PendingIntent.getActivity(c,code,i,
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Synchronized so that concurrent polls cannot both post the same key. A key is shown again
     * only when its stamp differs from the stored one. The method returns true only when notify
     * ran and the stamp was saved.
     */
    static synchronized boolean post(Context c,String key,String stamp,String title,String text,Intent i){
        // Token lama diperlakukan sama dengan token senyap.
        if("stage151:0".equals(stamp))stamp="stage151:0:quiet271";
        channels(c);SharedPreferences p=sp(c);String k="notice84_"+key;String old=p.getString(k,"");
        // The stamp is stored only after a successful notify, so a post blocked by allowed is
        // tried again on the next poll.
        if(old.equals(stamp)||!allowed(c))return false;
        try{
            // The mask keeps the id non-negative and below 2^30, so adding 10000 cannot overflow.
            // For example, a hash of -5 becomes 1073741819 + 10000 = 1073751819. One key keeps one
            // tray slot and one PendingIntent request code, so FLAG_UPDATE_CURRENT does not
            // overwrite another key's extras.
            int id=(key.hashCode()&0x3fffffff)+10000;
            Notification.Builder b=builder(c,"stage151:0:quiet271".equals(stamp)?
                "satset_customer_search_quiet271":EVENTS).setSmallIcon(icon(c))
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pending(c,i,id))
                .setAutoCancel(true).setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL);
            if("stage151:0:quiet271".equals(stamp)){
                // Android sebelum 8 tidak memakai kanal; senyapkan lewat builder.
                b.setPriority(Notification.PRIORITY_LOW);b.setDefaults(0);
                b.setSound(null);b.setVibrate(null);b.setOnlyAlertOnce(true);
            }
            Notification n=b.build();
            manager(c).notify(id,n);p.edit().putString(k,stamp).apply();return true;
        }catch(Exception e){return false;}
    }
    /**
     * Returns when the job is already pending, so the existing 15-minute (900000 ms) period is not
     * restarted; errors are swallowed.
     */
    public static void schedule(Context c){
        try{
            FirebaseRest.configure(c);channels(c);JobScheduler js=(JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(js.getPendingJob(JOB)!=null)return;
            js.schedule(new JobInfo.Builder(JOB,new ComponentName(c,CustomerNotificationJob84.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000L)
                .setPersisted(true).build());
        }catch(Exception ignored){}
    }
    static SharedPreferences sp(Context c){
        return c.getSharedPreferences("customer",Context.MODE_PRIVATE);
    }
    /**
     * Nothing starts when the service is already running or when activeOrder is empty or fails the
     * id pattern. On Android 8 and later the service is started with startForegroundService.
     */
    public static void startActive(Context c){
        schedule(c);if(CustomerOrderService84.running)return;
        String order=sp(c).getString("activeOrder","");
        if(!order.matches("[A-Za-z0-9_-]{1,160}"))return;
        try{
            Intent i=new Intent(c,CustomerOrderService84.class);
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
                c.startForegroundService(i);else c.startService(i);
        }catch(Exception ignored){}
    }
    /**
     * The ongoing notification opens the activeOrder stored at the moment it is built.
     */
    public static Notification watchNotice(Context c){
        channels(c);
        return builder(c,WATCH).setSmallIcon(icon(c))
            .setContentTitle("Pesanan SatSet sedang dipantau")
            .setContentText("Ketuk untuk melihat pesanan aktif")
            .setContentIntent(pending(c,mainIntent(c).putExtra("satsetOpenOrder",
                sp(c).getString("activeOrder","")),MONITOR))
            .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
            .build();
    }
    /**
     * One pass of the chain order, users, announcements. It keeps the application context so
     * callbacks do not hold an activity.
     */
    static final class Poll{
        final Context context;final boolean withOrder;final FirebaseRest firebase=new FirebaseRest();
        /**
         * cancelled stops every callback and suppresses done. terminal comes from
         * OrderState84.terminal, or is true when an order poll had no valid active order.
         */
        Runnable done;String orderId="";boolean cancelled,terminal;
        Poll(Context c,boolean r){context=c.getApplicationContext();withOrder=r;FirebaseRest.configure(context);}
        void run(Runnable performer){
            done=performer;String active=sp(context).getString("activeOrder","");
            // When withOrder is false or activeOrder is not a valid id, the poll goes straight to
            // users.
            if(withOrder&&active.matches("[A-Za-z0-9_-]{1,160}")){
                orderId=active;firebase.get("/orders/"+active,new PollOrder(this));
            }else{terminal=withOrder;users();}
        }
        void users(){
            // Pembacaan inbox dan pengumuman dibatasi satu kali per menit.
            long now=System.currentTimeMillis();if(now-lastInbox<60000){finish();return;}
            lastInbox=now;String uid=sp(context).getString("uid","");
            // Without a stored uid, announcements are skipped as well.
            if(uid.isEmpty()){finish();return;}
            firebase.getRaw("/userNotifications/"+uid,new PollUsers(this));
        }
        void announcements(){firebase.getRaw("/announcements",new PollAnnouncements(this));}
        void finish(){if(!cancelled&&done!=null)done.run();}void cancel(){cancelled=true;}
    }
}
