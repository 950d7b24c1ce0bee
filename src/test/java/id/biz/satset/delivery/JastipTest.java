/*
 * Drives the Jastip flows of MainActivity inside Robolectric, with StandIn holding the database
 * and the signed-in customer. The Page shadow makes each WebView load finish at once and records
 * every evaluated script, and sent() reads the arguments of those recorded calls back. The tests
 * call the page bridges (JastipNative, JastipOrderNative, JastipShoppingNative572) directly, as
 * the web pages would. Then they wait with StandIn.idleUntil until the expected script or database
 * state appears. Each test runs after signedIn(), which rebuilds the backend, the session and the
 * activity.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Jastip: landing, order form, tracking and shopping-change approval, through the app and the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JastipTest.Page.class)
public class JastipTest {
    /** Robolectric's WebView, where a loaded page finishes and every script sent to it is kept. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Static, so it outlives each WebView and must be cleared before every test; copy-on-write
         * lets sent() iterate while another script is being appended.
         */
        static final List<String> scripts = new CopyOnWriteArrayList<>();
        /**
         * Client page-load callbacks run before the load is recorded, so code waiting for the page
         * to finish carries on without a real page.
         */
        @Implementation protected void loadUrl(String url) { performSuccessfulPageLoadClientCallbacks(); super.loadUrl(url); }
        @Implementation protected void loadDataWithBaseURL(String base, String data, String type, String encoding, String history) { performSuccessfulPageLoadClientCallbacks(); super.loadDataWithBaseURL(base, data, type, encoding, history); }
        @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }
    }

    static final String TYPED = "Jl. Asia Afrika No. 8, Bandung 📍 @-6.9218,107.6071";
    Application app;
    String uid;
    MainActivity activity;

    /**
     * StandIn must be started before signIn, and the activity is built only after sign-in so it
     * starts as a signed-in customer.
     */
    @Before public void signedIn() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        uid = StandIn.signIn(app, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared last, so scripts sent while the activity was set up cannot satisfy a later
        // sent() lookup.
        Page.scripts.clear();
    }

    /**
     * Of the four orders, only the two Jastip/Titip ones of this customer should be listed,
     * ordered by createdAt descending (2000 before 1000).
     */
    @Test public void landingListsTheCustomersJastipOrdersNewestFirst() throws Exception {
        StandIn.write("orders/SST-j9old", order("Jastip").put("createdAt", 1000));
        StandIn.write("orders/SST-j9new", order("Titip").put("createdAt", 2000));
        StandIn.write("orders/SST-j9ride", order("Ride"));
        StandIn.write("orders/SST-j9other", order("Jastip").put("customerUid", "someone-else"));
        Jastip262.show(activity);
        ((Jastip262.Bridge) bridge(web(), "JastipNative")).action("refresh", "{}");
        StandIn.idleUntil(() -> sent("JastipApp.receive(\"history\",") != null);
        // sent() yields the text after the prefix without the closing character, here the JSON
        // array of history entries.
        JSONArray history = new JSONArray(sent("JastipApp.receive(\"history\","));
        assertEquals(2, history.length());
        assertEquals("SST-j9new", history.getJSONObject(0).getString("id"));
        assertEquals("SST-j9old", history.getJSONObject(1).getString("id"));
        ((Jastip262.Bridge) bridge(web(), "JastipNative")).action("detail", new JSONObject().put("id", "SST-j9old").toString());
        // Asking for detail opens an order session registered under the activity, which appears
        // asynchronously.
        StandIn.idleUntil(() -> JastipOrder275.sessions.get(activity) != null);
        assertEquals("SST-j9old", JastipOrder275.sessions.get(activity).orderId);
    }

    @Test public void quotedAndPlacedOrderIsInTheDatabaseWithTheAddressThePageGave() throws Exception {
        Jastip262.show(activity);
        ((Jastip262.Bridge) bridge(web(), "JastipNative")).action("start", new JSONObject().put("notes", "Titip beli gula").put("address", TYPED).toString());
        StandIn.idleUntil(() -> sent("JastipOrder.receive(\"initial\",") != null);
        WebView form = web();
        assertEquals(TYPED, new JSONObject(sent("JastipOrder.receive(\"initial\",")).getString("address"));
        String draft = new JSONObject().put("from", "Toko Sinar Jaya, Jl. Braga No. 50 📍 @-6.9170,107.6095").put("to", TYPED)
                .put("items", new JSONArray().put(new JSONObject().put("name", "Gula pasir").put("qty", 2).put("price", 15000).put("unit", "kg")))
                .put("notes", "Titip beli gula").put("receiver", "Pelanggan SatSet").put("phone", "081234567890").toString();
        JastipOrder275.Session.Bridge order = (JastipOrder275.Session.Bridge) bridge(form, "JastipOrderNative");
        // The quote must come back with a positive fare before the same draft is placed.
        order.action("quote", draft);
        StandIn.idleUntil(() -> sent("JastipOrder.receive(\"quote\",") != null);
        assertTrue(new JSONObject(sent("JastipOrder.receive(\"quote\",")).getInt("fare") > 0);
        order.action("place", draft);
        // placed() returns null until the new order is written, so this waits for the write.
        StandIn.idleUntil(() -> placed() != null);
        JSONObject placed = placed();
        assertEquals(TYPED, placed.getString("to"));
        assertEquals("SEARCHING", placed.getString("status"));
        // The item line is expected in the "name | qty unit" form, as in the detail of order().
        assertTrue(placed.getString("detail").contains("Gula pasir | 2 kg"));
    }

    @Test public void trackingShowsTheDriverAndAServerVerifiedProof() throws Exception {
        // The image lives at its own path, and the order's proof entry points to it through
        // imageRef.
        StandIn.write("orderProofImagesV153/SST-j9track/pickup", new JSONObject().put("imageBase64", "data:image/jpeg;base64,/9j/2wBD"));
        StandIn.write("orders/SST-j9track", order("Jastip").put("status", "ON_TRIP").put("driverUid", "driver-budi")
                .put("proofs152", new JSONObject().put("pickup", new JSONObject().put("serverVerified", true).put("version", 153)
                        .put("by", "driver-budi").put("sha256", "9f2c").put("imageRef", "orderProofImagesV153/SST-j9track/pickup")
                        .put("uploadedAt", System.currentTimeMillis()))));
        track("SST-j9track");
        // Waits for the driver script and for an evidence call whose last argument is not true,
        // since an earlier call may end with true.
        StandIn.idleUntil(() -> sent("JastipLive348.receive(\"SST-j9track\",\"driver-budi\",") != null
                && sent("JastipEvidence353.receive(") != null && !sent("JastipEvidence353.receive(").endsWith("true"));
        // Wrapping the argument text in brackets parses the comma-separated call arguments as one
        // JSON array; index 2 holds the proofs keyed by stage.
        JSONArray proof = new JSONArray("[" + sent("JastipEvidence353.receive(") + "]");
        assertEquals("data:image/jpeg;base64,/9j/2wBD", proof.getJSONObject(2).getJSONObject("pickup").getString("imageBase64"));
        // The driver's name comes from StandIn's data for driver-budi, not from the order.
        assertEquals("Budi Santoso", new JSONObject(sent("JastipLive348.receive(\"SST-j9track\",\"driver-budi\",")).getString("name"));
        assertEquals("ON_TRIP", new JSONObject(sent("JastipOrder.receive(\"order\",")).getString("status"));
    }

    @Test public void acceptingAPendingChangeUpdatesTheOrderAndClearsItsNotice() throws Exception {
        // Without this grant the approval notice could not be posted and the count at the next
        // wait would stay at 0.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The change expires 600000 ms (ten minutes) from now, so the accept is within time.
        StandIn.write("orders/SST-j9change", changed(System.currentTimeMillis() + 600000));
        WebView page = track("SST-j9change");
        NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.idleUntil(() -> notices(tray) == 1);
        approve(page, "SST-j9change");
        StandIn.idleUntil(() -> sent("JastipShopping572.receive(") != null);
        assertTrue(sent("JastipShopping572.receive("), new JSONObject(sent("JastipShopping572.receive(")).getBoolean("ok"));
        assertEquals("ACCEPTED", StandIn.read("orders/SST-j9change/shoppingChange572/status"));
        // Accepting must also remove the notice, so the count drops back to 0.
        StandIn.idleUntil(() -> notices(tray) == 0);
    }

    @Test public void expiredProposalIsRefusedAndLeftPending() throws Exception {
        // Expired 1000 ms ago, so accepting must fail and the stored status must stay PENDING.
        StandIn.write("orders/SST-j9late", changed(System.currentTimeMillis() - 1000));
        approve(track("SST-j9late"), "SST-j9late");
        StandIn.idleUntil(() -> sent("JastipShopping572.receive(") != null);
        JSONObject reply = new JSONObject(sent("JastipShopping572.receive("));
        assertFalse(reply.getBoolean("ok"));
        assertEquals("Perubahan belanja sudah tidak berlaku.", reply.getString("message"));
        assertEquals("PENDING", StandIn.read("orders/SST-j9late/shoppingChange572/status"));
    }

    /**
     * Callers override fields with further put calls, since put replaces an existing key.
     */
    JSONObject order(String service) throws Exception {
        return new JSONObject().put("customerUid", uid).put("service", service).put("status", "SEARCHING").put("from", "Toko Sinar Jaya")
                .put("to", "Jl. Braga No. 12, Bandung").put("detail", "TOKO: Toko Sinar Jaya\nDAFTAR:\n1. Gula pasir | 2 kg").put("fare", 12000)
                .put("createdAt", System.currentTimeMillis());
    }

    /**
     * The change id "chg-1" must match the proposalId approve() sends.
     */
    JSONObject changed(long expiresAt) throws Exception {
        return order("Jastip").put("status", "SHOPPING").put("driverUid", "driver-budi").put("shoppingChange572", new JSONObject()
                .put("id", "chg-1").put("status", "PENDING").put("expiresAt", expiresAt)
                .put("originalItems", new JSONArray().put(new JSONObject().put("id", "i1").put("name", "Gula pasir")))
                .put("proposedItems", new JSONArray().put(new JSONObject().put("id", "i1").put("name", "Gula pasir").put("available", false))
                        .put(new JSONObject().put("id", "i2").put("name", "Gula aren").put("available", true))));
    }

    /** Opens the order's tracking as the app does (history, a notice's "Tinjau"), and its page. */
    WebView track(String id) throws Exception {
        // tracking() reads the order id and service from these fields, so they are set first.
        activity.activeId = id;
        activity.selectedService = "Jastip";
        activity.tracking();
        WebView page = web();
        // Returns only after the page has received the order, so bridges and scripts are in place.
        StandIn.idleUntil(() -> sent("JastipOrder.receive(\"order\",") != null);
        return page;
    }

    /** The page's "Setujui" on the pending change. */
    void approve(WebView page, String id) throws Exception {
        ((ShoppingBridge572.Bridge) bridge(page, "JastipShoppingNative572")).request(
                new JSONObject().put("orderId", id).put("operation", "accept").put("proposalId", "chg-1").toString());
    }

    JSONObject placed() {
        JSONObject orders;
        // Turns the checked read failure into an AssertionError so the test fails with the cause.
        try { orders = (JSONObject) StandIn.read("orders"); } catch (Exception e) { throw new AssertionError(e); }
        if (orders != null) for (Iterator<String> it = orders.keys(); it.hasNext();) {
            JSONObject o = orders.optJSONObject(it.next());
            // Returns the first matching order; JSONObject key order is not fixed, so this relies
            // on one Jastip order of the customer existing.
            if (o != null && uid.equals(o.optString("customerUid")) && "Jastip".equals(o.optString("service"))) return o;
        }
        return null;
    }

    int notices(NotificationManager tray) {
        int count = 0;
        // Only notices with this exact title are counted; others in the tray are ignored.
        for (Notification notice : shadowOf(tray).getAllNotifications())
            if ("Jastip: persetujuan barang diperlukan".equals(notice.extras.getString(Notification.EXTRA_TITLE))) count++;
        return count;
    }

    /** The argument text of the last script that called the prefix, or null. */
    static String sent(String prefix) {
        String found = null;
        for (String script : Page.scripts) {
            int at = script.indexOf(prefix);
            if (at >= 0) found = script.substring(at + prefix.length(), script.length() - 1);
        }
        return found;
    }

    static Object bridge(WebView page, String name) {
        Object bridge = shadowOf(page).getJavascriptInterface(name);
        // Fails with the interface name when the page has not registered that bridge.
        assertNotNull(name, bridge);
        return bridge;
    }

    /** The WebView of the dialog shown last. */
    static WebView web() {
        ArrayList<View> all = new ArrayList<>();
        all.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof WebView) return (WebView) all.get(i);
            if (all.get(i) instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) all.get(i)).getChildCount(); c++) all.add(((ViewGroup) all.get(i)).getChildAt(c));
        }
        throw new AssertionError("no page");
    }
}
