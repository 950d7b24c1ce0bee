/*
 * Covers the customer's background work: order-status notices raised by foreground polls, the
 * persisted job and foreground service kept while an order is active, inbox and announcement
 * notices, and presence writes. Each test signs in with notifications allowed and clears
 * foregroundBusy, because poll state in CustomerBackground84 is static and survives between tests.
 * order seeds one order and marks it active. tick forces an immediate foreground poll and waits
 * until it finishes. Notices are read back from the shadow NotificationManager by their titles.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Order-status and inbox notices, the order service and job, presence. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    Application app;
    /**
     * Its shadow lists every posted notice; cancelAll on it empties the tray before a tick that
     * must post nothing new.
     */
    NotificationManager tray;
    String owner;

    @Before public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIn.start();
        owner = StandIn.signIn(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tray = app.getSystemService(NotificationManager.class);
        CustomerBackground84.foregroundBusy = false; // a poll of an earlier test may not have ended
    }

    void order(String status) throws Exception {
        StandIn.write("orders/SST-12", new JSONObject().put("id", "SST-12").put("customerUid", owner).put("service", "SatSet Ride").put("status", status));
        // The activeOrder entry in CustomerBackground84's preferences tells the poll which order
        // to follow; SST-12 matches the record written above.
        CustomerBackground84.sp(app).edit().putString("activeOrder", "SST-12").commit();
    }

    /** One foreground poll, as MainActivity's poller runs it a minute after the last one, to its end. */
    void tick() throws Exception {
        // Zeroing both last-run times makes the throttles treat the previous poll as long past, so
        // this tick does the full inbox and order pass.
        CustomerBackground84.lastInbox = CustomerBackground84.lastForeground = 0;
        CustomerBackground84.foregroundTick(app);
        // foregroundTick returns before its network work ends; waiting for foregroundBusy to clear
        // ensures this poll's notices are posted before anything is asserted.
        StandIn.idleUntil(() -> !CustomerBackground84.foregroundBusy);
    }

    List<String> titles() {
        List<String> all = new ArrayList<>();
        // The title comes from EXTRA_TITLE; a notice without one adds null to the list.
        for (Notification n : shadowOf(tray).getAllNotifications()) all.add(n.extras.getString(Notification.EXTRA_TITLE));
        return all;
    }

    @Test public void anOrderThatFindsItsDriverRaisesOneNoticeThatOpensTheTracker() throws Exception {
        // Writing null clears the seeded announcements, so their notice does not show up among the
        // titles.
        StandIn.write("announcements", null);
        order("SEARCHING");
        tick();
        // While the order is SEARCHING the poll posts on the quiet search channel, not a driver
        // notice.
        assertEquals("satset_customer_search_quiet271", shadowOf(tray).getAllNotifications().get(0).getChannelId());
        order("ACCEPTED");
        tick();
        // Exactly one title remains after ACCEPTED, so the driver notice took the place of the
        // searching one.
        assertEquals(List.of("Driver ditemukan"), titles());
        // The saved intent inside the notice's PendingIntent is what a tap would deliver to
        // MainActivity.
        Intent open = shadowOf(shadowOf(tray).getAllNotifications().get(0).contentIntent).getSavedIntent();
        tray.cancelAll();
        // A tick after the tray is emptied posts nothing, so each status change is announced once.
        tick();
        assertEquals(List.of(), titles());

        Robolectric.buildActivity(MainActivity.class, open).setup();
        // MainActivity opened with that intent shows the tracker in a dialog; the WebView found
        // there must expose the RideNative bridge.
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        WebView tracker = RecoveryTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, null);
        assertNotNull(shadowOf(tracker).getJavascriptInterface("RideNative"));
    }

    @Test public void anActiveOrderRunsTheServiceAndTheJobUntilItCompletes() throws Exception {
        order("ACCEPTED");
        // startActive both schedules the job and starts the service; the job must be persisted and
        // repeat every 900000 ms, that is 15 minutes.
        CustomerBackground84.startActive(app);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(CustomerBackground84.JOB);
        assertEquals(CustomerNotificationJob84.class.getName(), job.getService().getClassName());
        assertTrue(job.isPersisted() && job.getIntervalMillis() == 900000L);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CustomerOrderService84.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) delivers the started intent with flags 0 and start id 1.
        ServiceController<CustomerOrderService84> service = Robolectric.buildService(CustomerOrderService84.class, started).create().startCommand(0, 1);
        assertEquals(CustomerBackground84.MONITOR, shadowOf(service.get()).getLastForegroundNotificationId());
        StandIn.idleUntil(() -> titles().contains("Driver ditemukan"));
        order("COMPLETED");
        // idleFor runs every task due within the next 15 seconds, giving the service room to poll
        // again after the status change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // A COMPLETED order makes the service stop itself, and the finished notice must already be
        // posted by then.
        StandIn.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(titles().contains("Pesanan selesai"));
        service.destroy();
    }

    @Test public void anInboxNoticeAndAnAnnouncementReachTheTrayOnce() throws Exception {
        // The priority penting shows up as a PENTING prefix in the title; together with the seeded
        // announcement the tick posts two notices.
        StandIn.write("userNotifications/" + owner + "/promo-12", new JSONObject().put("title", "Ongkir hemat")
                .put("message", "Potongan ongkir hari ini.").put("createdAt", 1765990000000L).put("priority", "penting"));
        tick();
        assertEquals(2, titles().size());
        assertTrue(titles().containsAll(List.of("PENTING • Ongkir hemat", "Selamat datang di SatSet")));
        List<Intent> taps = new ArrayList<>();
        for (Notification n : shadowOf(tray).getAllNotifications()) taps.add(shadowOf(n.contentIntent).getSavedIntent());
        tray.cancelAll();
        // A second tick after clearing the tray posts nothing, so each inbox item and announcement
        // reaches the tray only once.
        tick();
        assertEquals(List.of(), titles());
        for (Intent open : taps) {
            // Each tap opens the inbox or names announcement ann-1. Either way, MainActivity must
            // show a new dialog containing the Notifikasi heading.
            assertTrue(open.getBooleanExtra("satsetOpenInbox", false) || "ann-1".equals(open.getStringExtra("satsetAnnouncementId")));
            Dialog before = ShadowDialog.getLatestDialog();
            Robolectric.buildActivity(MainActivity.class, open).setup();
            assertNotSame(before, ShadowDialog.getLatestDialog());
            assertNotNull(RecoveryTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "Notifikasi"));
        }
    }

    @Test public void aNoticeHeldBackByTheMissingPermissionIsPostedOnceGranted() throws Exception {
        StandIn.write("announcements", null);
        // Without POST_NOTIFICATIONS the tick posts nothing. The notice is still kept, and the
        // first tick after the grant posts it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        order("ACCEPTED");
        tick();
        assertEquals(List.of(), titles());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tick();
        assertEquals(List.of("Driver ditemukan"), titles());
    }

    @Test public void anOrderOfAnotherCustomerRaisesNothing() throws Exception {
        StandIn.write("announcements", null);
        order("ACCEPTED");
        // Only customerUid changes, and the order stays active in preferences, so the empty tray
        // comes from the ownership check.
        StandIn.write("orders/SST-12/customerUid", "someone-else");
        tick();
        assertEquals(List.of(), titles());
    }

    @Test public void presenceIsForegroundWhileResumedAndNotAfterPause() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Presence is stored per owner and per the static session of CustomerPresence105. It turns
        // true once MainActivity resumes and false after pause.
        String path = "customerPresenceV203/" + owner + "/" + CustomerPresence105.session + "/foreground";
        StandIn.idleUntil(() -> Boolean.TRUE.equals(read(path)));
        main.pause();
        StandIn.idleUntil(() -> Boolean.FALSE.equals(read(path)));
    }

    @Test public void presenceRefreshesARejectedTokenOnceAndWrites() throws Exception {
        String token = CustomerGoogleSession88.session(app).getString("idToken", "");
        // The broken token makes the first presence write go through one refresh before it
        // succeeds.
        CustomerGoogleSession88.session(app).edit().putString("idToken", token.substring(0, token.length() - 2) + "xx").commit();
        String path = "customerPresenceV203/" + owner + "/" + CustomerPresence105.session + "/foreground";
        // configure runs before CustomerPresence105.start so presence writes use the session
        // prepared above.
        FirebaseRest.configure(app);
        CustomerPresence105.start(app);
        StandIn.idleUntil(() -> Boolean.TRUE.equals(read(path)));
        CustomerPresence105.stop();
        StandIn.idleUntil(() -> Boolean.FALSE.equals(read(path)));
    }

    static Object read(String path) {
        // Checked errors are rethrown as AssertionError so read can be used inside idleUntil
        // lambdas.
        try { return StandIn.read(path); } catch (Exception e) { throw new AssertionError(e); }
    }
}
