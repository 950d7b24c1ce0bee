/*
 * Starts MainActivity under Robolectric against StandIn's backend and checks the version gate, the
 * home page and screens opened from it. start() builds the activity and waits until it has started
 * or an update dialog is shown. home() then checks the home session, fires onPageFinished and
 * ready() itself, and idles the main looper. Tests call the HomeNative bridge as the page would
 * and inspect the last script evaluated on the WebView. Saved preferences, shared intents and back
 * presses are driven through the activity directly.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity's start and the home page, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {
    Application app;
    String owner;

    /**
     * The application is fetched first because signIn takes it; StandIn is started before signing
     * in.
     */
    @Before public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIn.start();
        owner = StandIn.signIn(app, true);
    }

    MainActivity start(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Either outcome ends the wait: a normal start, or an update dialog that holds the start
        // back.
        StandIn.idleUntil(() -> main.started || ShadowAlertDialog.getLatestAlertDialog() != null);
        return main;
    }

    /** The home session on screen, once its page has loaded and said it is ready. */
    static HomeReference.Session home(MainActivity main) {
        HomeReference.Session s = HomeReference.SESSIONS.get(main);
        assertTrue(s != null && s.alive());
        assertEquals("file:///android_asset/home/index.html", shadowOf(s.web).getLastLoadedUrl());
        // This WebView does not run client callbacks itself, so the test reports the finished load
        // and then the page's ready() call.
        s.web.getWebViewClient().onPageFinished(s.web, shadowOf(s.web).getLastLoadedUrl());
        bridge(s).ready();
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    /** What the page calls as window.HomeNative. */
    static MuslimahHomeBase660 bridge(HomeReference.Session s) { return (MuslimahHomeBase660) shadowOf(s.web).getJavascriptInterface("HomeNative"); }

    /**
     * Only the most recent script is returned, so each assertion must follow the call it checks.
     */
    static String js(WebView web) { return shadowOf(web).getLastEvaluatedJavascript(); }

    @Test public void startReachesHomeWithTheCustomersName() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.started);
        HomeReference.Session s = home(main);
        assertTrue(js(s.web), js(s.web).contains("\"name\":\"Pelanggan SatSet\""));
    }

    @Test public void aMinimumVersionAboveTheBuildForcesTheUpdateInsteadOfHome() throws Exception {
        // A required version of 530 should block the start behind a dialog that cannot be
        // cancelled.
        StandIn.write("appConfig/customer/minVersionCode", 530);
        MainActivity main = start(new Intent(app, MainActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Pembaruan diperlukan", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button leaves the dialog showing and home never starts.
        assertTrue(dialog.isShowing());
        assertFalse(main.started);
    }

    @Test public void anOptionalUpdateClosedWithBackStillOpensHome() throws Exception {
        StandIn.write("appConfig/customer/latestVersionCode", 530);
        MainActivity main = start(new Intent(app, MainActivity.class));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Versi baru tersedia", shadowOf(dialog).getTitle().toString());
        // cancel() acts as closing with back; an optional update must not stop the start.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.started);
        home(main);
    }

    @Test public void theRideButtonOpensTheRideScreen() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        HomeReference.Session s = home(main);
        bridge(s).action("ride");
        shadowOf(Looper.getMainLooper()).idle();
        RideUI.Session ride = RideUI.SESSIONS.get(main);
        assertTrue(ride != null && ride.dialog.isShowing());
        // The home ride action opens the ride screen with kirim false.
        assertFalse(ride.kirim);
    }

    @Test public void theActiveOrderCardGetsTheOrdersStatusAndDriver() throws Exception {
        StandIn.write("orders/SST-home1", new JSONObject().put("id", "SST-home1").put("customerUid", owner).put("service", "Ojek")
                .put("status", "TO_PICKUP").put("driverUid", "driver-budi").put("pickupEtaMinutes", 4));
        // The stored active order id makes home load that order for its card.
        CustomerGoogleSession88.customer(app).edit().putString("activeOrder", "SST-home1").commit();
        MainActivity main = start(new Intent(app, MainActivity.class));
        HomeReference.Session s = home(main);
        StandIn.idleUntil(() -> js(s.web).startsWith("HomeApp.receive(") && js(s.web).contains("Budi Santoso"));
        // 16 is the length of "HomeApp.receive(", and the last character is dropped, leaving the
        // JSON payload.
        JSONObject order = new JSONObject(js(s.web).substring(16, js(s.web).length() - 1)).getJSONObject("order");
        assertEquals("TO_PICKUP", order.getString("status"));
        // TO_PICKUP is expected to map to stage 2, and pickupEtaMinutes to etaMinutes.
        assertEquals(2, order.getInt("stage"));
        assertEquals(4, order.getInt("etaMinutes"));
        assertEquals("D 1234 ABC", order.getJSONObject("driver").getString("plate"));
    }

    @Test public void aPlaceChosenInTheLocationMenuIsStoredAndShown() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        HomeReference.Session s = home(main);
        bridge(s).action("location");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js(s.web), js(s.web).startsWith("HomeApp.openLocation(") && js(s.web).contains("Jl. Braga No. 12, Bandung"));
        // The "loc136:" prefix carries a JSON location choice through the same action method.
        bridge(s).action("loc136:" + new JSONObject().put("op", "select").put("address", "Jl. Asia Afrika 8, Bandung").put("note", "Pagar biru").put("source", "manual"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HomeApp.locationFeedback('selected');", js(s.web));
        assertEquals("Jl. Asia Afrika 8, Bandung", main.sp.getString("homeLocationAddress", ""));
        assertEquals("Pagar biru", main.sp.getString("homeLocationNote", ""));
        assertEquals("manual", main.sp.getString("homeLocationSource", ""));
        // A second ready() resends the home state, which must now carry the chosen address.
        bridge(s).ready();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js(s.web), js(s.web).contains("\"location\":\"Jl. Asia Afrika 8, Bandung\""));
    }

    @Test public void aSharedMapsLinkLandsInTheOrderFormsDestination() throws Exception {
        Intent share = new Intent(app, MainActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Gedung Sate\nhttps://maps.google.com/?q=-6.902477,107.618782");
        MainActivity main = start(share);
        assertTrue(main.started);
        assertTrue(main.sharedDestination.isShown());
        // The shared text carries a name and a link, and the destination must end with the link's
        // coordinates in parentheses.
        StandIn.idleUntil(() -> main.sharedDestination.getText().toString().endsWith("(-6.902477,107.618782)"));
    }

    @Test public void aMapsLinkWithoutANameSharedAfterAnotherScreenOpensTheOrderFormAtTheLinksPoint() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        StandIn.idleUntil(() -> main.started);
        bridge(home(main)).action("notifications");
        shadowOf(Looper.getMainLooper()).idle();
        // Arrives as a new intent while the notifications screen is open, not at start.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://maps.google.com/?q=-6.9147,107.6023"));
        assertTrue(main.sharedDestination.isShown());
        // Coordinates are shown with six decimals, so -6.9147 becomes -6.914700.
        StandIn.idleUntil(() -> main.sharedDestination.getText().toString().endsWith("(-6.914700,107.602300)"));
        // With no name in the shared text, the saved home address must not be used.
        assertFalse(main.sharedDestination.getText().toString().contains("Braga"));
        // Opening the order form leaves no home session registered for the activity.
        assertEquals(null, HomeReference.SESSIONS.get(main));
    }

    @Test public void backClosesTheOpenOverlayFirstAndOnlyThenLeaves() throws Exception {
        MainActivity main = start(new Intent(app, MainActivity.class));
        HomeReference.Session s = home(main);
        Back388.Bridge overlay = (Back388.Bridge) shadowOf(s.web).getJavascriptInterface("MuslimahNative388");
        // The page's overlay bridge reports an open overlay, which back must close first.
        overlay.setOpen(true);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        // The first back press only sends the close script, and the activity stays.
        assertEquals("if(window.CustomerStoryboard388)CustomerStoryboard388.close()", js(s.web));
        assertFalse(main.isFinishing());
        overlay.setOpen(false);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        // Once the overlay is reported closed, back finishes the activity.
        assertTrue(main.isFinishing());
    }
}
