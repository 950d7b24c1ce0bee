/*
 * Drives the orders and history pages of MainActivity under Robolectric. open() writes three
 * orders through StandIn, two owned by the signed-in customer and one by another uid, then builds
 * MainActivity and waits for its started flag. page() opens one of the two pages through
 * HistoryReference133, fires the WebView's page-finished callback by hand, and waits until the
 * session holds an order, so each test begins after the page's data was sent. Tests then read the
 * scripts Java evaluated into the WebView, call the page's JavaScript interfaces directly, or read
 * back paths written through StandIn.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The orders and history pages, their tools and the support panel, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersPagesTest {
    /**
     * Activity under test, built anew by open() before each test and used as the key of the
     * SESSIONS maps.
     */
    MainActivity a;
    /**
     * Customer uid returned by StandIn.signIn; the seeded orders use it as customerUid so that
     * they belong to this customer.
     */
    String uid;

    @Before public void open() throws Exception {
        StandIn.start();
        uid = StandIn.signIn(RuntimeEnvironment.getApplication(), true);
        // Two ACCEPTED orders of this customer, a ride and a parcel with different createdAt
        // values; the third order's customerUid is another one, which lets the first test check
        // that foreign orders are left out.
        StandIn.write("orders/SST-ride1", new JSONObject().put("id", "SST-ride1").put("customerUid", uid).put("service", "SatSet Ride")
                .put("status", "ACCEPTED").put("driverUid", "drv-budi").put("from", "Jl. Braga 12").put("to", "Jl. Asia Afrika 8").put("fare", 14000).put("createdAt", 1700000000000L));
        StandIn.write("orders/SST-parcel", new JSONObject().put("id", "SST-parcel").put("customerUid", uid).put("service", "Antar Paket")
                .put("status", "ACCEPTED").put("driverUid", "drv-budi").put("from", "Jl. Braga 12").put("to", "Jl. Dago 5").put("fare", 12000).put("createdAt", 1700000100000L));
        StandIn.write("orders/SST-other", new JSONObject().put("id", "SST-other").put("customerUid", "someone-else").put("service", "SatSet Ride").put("status", "SEARCHING"));
        // setup() runs create, start and resume, but the test does not rely on that alone: it
        // polls the activity's started flag.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.idleUntil(() -> a.started);
    }

    /** Opens a page the way the app does and lets it finish loading; returns its WebView once the orders arrived. */
    WebView page(boolean ordersPage) throws Exception {
        // showOrders opens the orders page and show opens the history page; both leave a session
        // in HistoryReference133.SESSIONS under this activity, read on the next line.
        if (ordersPage) HistoryReference133.showOrders(a); else HistoryReference133.show(a);
        WebView web = HistoryReference133.SESSIONS.get(a).web;
        ShadowWebView shadow = shadowOf(web);
        // Robolectric never renders the page, so onPageFinished is called by hand with the URL
        // last loaded; the wait after it needs the session's order to be filled in.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        StandIn.idleUntil(() -> HistoryReference133.SESSIONS.get(a).order != null);
        return web;
    }

    /**
     * Calls the page's HomeNative interface as its JavaScript would, with an action string such as
     * "track311:SST-ride1" that joins a command and an order id with a colon.
     */
    static void action(WebView web, String name) {
        ((HistoryReference133.Bridge) shadowOf(web).getJavascriptInterface("HomeNative")).action(name);
    }

    @Test public void theOrdersPageReceivesTheCustomersOrdersOnly() throws Exception {
        WebView web = page(true);
        assertEquals("file:///android_asset/orders196/index.html", shadowOf(web).getLastLoadedUrl());
        String sent = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(sent, sent.startsWith("window.HistoryApp.receive("));
        // The script has the form window.HistoryApp.receive(<json>) plus two closing characters;
        // dropping the prefix and those last two characters leaves the JSON payload.
        JSONObject payload = new JSONObject(sent.substring("window.HistoryApp.receive(".length(), sent.length() - 2));
        assertEquals(uid, payload.getJSONObject("orders").getJSONObject("SST-ride1").getString("customerUid"));
        // SST-other belongs to "someone-else", so its absence shows the payload holds only this
        // customer's orders; loading false marks the list as complete.
        assertFalse(payload.getJSONObject("orders").has("SST-other"));
        assertFalse(payload.getBoolean("loading"));
    }

    @Test public void trackOpensARideOrderInTheRideTracker() throws Exception {
        WebView web = page(true);
        action(web, "track311:SST-ride1");
        // track311 opens the ride UI, whose session appears in RideUI.SESSIONS only later, hence
        // the wait.
        StandIn.idleUntil(() -> RideUI.SESSIONS.get(a) != null);
        RideUI.Session ride = RideUI.SESSIONS.get(a);
        // The session is in tracking mode and not kirim, carries the stored order with its driver,
        // and the activity takes the order as its active id.
        assertTrue(ride.tracking);
        assertFalse(ride.kirim);
        assertEquals("SST-ride1", ride.order.getString("id"));
        assertEquals("drv-budi", ride.order.getString("driverUid"));
        assertTrue(ride.dialog.isShowing());
        assertEquals("SST-ride1", a.activeId);
    }

    @Test public void aSupportIssueIsCreatedOnTheOrder() throws Exception {
        WebView web = page(false);
        // The history page also exposes SupportNative139; request() takes a JSON string whose
        // requestId the reply repeats.
        Support139 support = (Support139) shadowOf(web).getJavascriptInterface("SupportNative139");
        support.request(new JSONObject().put("requestId", "r7").put("operation", "create").put("orderId", "SST-ride1").put("id", "i1")
                .put("category", "driver").put("description", "Driver belum datang").toString());
        // String.valueOf turns a null last script, before any evaluation, into "null" so that
        // contains() cannot throw while polling.
        StandIn.idleUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("CustomerSupport139.receive(\"r7\""));
        // The second argument true marks the request as having succeeded.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("receive(\"r7\",true,"));
        // The issue is stored under the order at issues/<id> with the id from the request;
        // reporterRole was not in the request, so Java sets it to CUSTOMER.
        JSONObject issue = (JSONObject) StandIn.read("orders/SST-ride1/issues/i1");
        assertEquals("driver", issue.getString("category"));
        assertEquals("Driver belum datang", issue.getString("description"));
        assertEquals("CUSTOMER", issue.getString("reporterRole"));
    }

    @Test public void thePinSheetShowsTheWorkersSixDigits() throws Exception {
        WebView web = page(true);
        // pin318 on the parcel order opens a dialog, found below through ShadowDialog.
        action(web, "pin318:SST-parcel");
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The dialog's content frame holds one root group whose first child is the sheet's
        // WebView.
        ViewGroup root = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        WebView sheet = (WebView) root.getChildAt(0);
        // The PIN is written under the order at orders/<id>/pin and must be exactly six digits.
        String pin = (String) StandIn.read("orders/SST-parcel/pin");
        assertTrue(pin, pin.matches("[0-9]{6}"));
        String html = shadowOf(sheet).getLastLoadDataWithBaseURL().data;
        StringBuilder digits = new StringBuilder();
        // Each digit is expected in its own span of class digit, in PIN order; a PIN starting with
        // 4 thus begins with <span class="digit">4</span>.
        for (char d : pin.toCharArray()) digits.append("<span class=\"digit\">").append(d).append("</span>");
        assertTrue(html, html.contains("<body class=\"ready\">"));
        assertTrue(html, html.contains(digits));
    }

    @Test public void backOnTheHistoryPageReturnsHome() throws Exception {
        WebView web = page(false);
        // Back is first put to the page through evaluateJavascript; the activity acts only when
        // the callback below answers.
        a.onBackPressed();
        // The page has no overlay open, so it answers false.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // Answered false, the activity stays open, leaves the history page and loads the home page
        // in the home session's WebView.
        assertFalse(a.isFinishing());
        assertFalse(HistoryReference133.active(a));
        assertEquals("file:///android_asset/home/index.html", shadowOf(HomeReference.SESSIONS.get(a).web).getLastLoadedUrl());
    }
}
