/*
 * Tests ride and parcel flows of MainActivity under Robolectric. open() signs a customer in
 * through StandIn and waits for the activity to start. ridePage() fires the ride page's load and
 * swaps the session's WebView for one that records every script into page, so event() can read
 * what Java sent, newest first. activeOrder() writes an order and makes it active both in the
 * activity's field and in its preferences, and tracking() opens the tracker and waits for its
 * first order event. Tests then drive the JavaScript interfaces as the page would, and read back
 * stored orders, reviews, the screen's views and the live map WebView.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Ride and parcel: booking, tracking, cancel, rating, Muslimah and the native order form, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    /**
     * Pickup and drop-off as "lat,lon" strings; activeOrder stores the same numbers again as
     * separate coordinates.
     */
    static final String PICKUP = "-6.9175,107.6091", DROPOFF = "-6.9025,107.6186";
    MainActivity activity;
    String owner;
    /**
     * Scripts sent to the replacement WebView, in the order sent; cleared when a test wants only
     * what follows.
     */
    final List<String> page = new ArrayList<>();
    /**
     * The WebView that was on screen before ridePage replaced the session's one; its JavaScript
     * interfaces and last script remain readable.
     */
    WebView shown;

    @Before public void open() throws Exception {
        StandIn.start();
        owner = StandIn.signIn(RuntimeEnvironment.getApplication(), true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.started);
    }

    /** Idles the main looper, moving its clock on 100 ms at a time, until done. */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Each check first idles the main looper for 100 ms of clock time, so delayed posts run
        // too; StandIn.idleUntil repeats this until done holds.
        StandIn.idleUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return done.getAsBoolean(); });
    }

    /** The ride page: its bridge, with what Java sends to it recorded as the page would receive it. */
    RideBridge ridePage() {
        RideUI.Session session = RideUI.SESSIONS.get(activity);
        shown = session.web;
        // Scripts that Java sends during this callback still go to the original WebView; only the
        // ones after the swap below are recorded.
        shadowOf(shown).getWebViewClient().onPageFinished(shown, "https://satset.local/ride/index.html");
        // The anonymous WebView records each script instead of running it, and never calls the
        // result callback.
        session.web = new WebView(activity) {
            @Override public void evaluateJavascript(String script, ValueCallback<String> result) { page.add(script); }
        };
        // The interface is read from the original WebView, which still holds it after the swap.
        return (RideBridge) shadowOf(shown).getJavascriptInterface("RideNative");
    }

    /** The data of the last event of this type sent to the page, or null. */
    Object event(String type) {
        // Events have the form Ride.receive("type",<data>); JSONObject.quote builds the quoted
        // type, so "order" gives the prefix Ride.receive("order",.
        String prefix = "Ride.receive(" + JSONObject.quote(type) + ",";
        for (int i = page.size() - 1; i >= 0; i--) {
            String s = page.get(i);
            // Drops the prefix and the final parenthesis and parses the rest with JSONTokener, so
            // the data may be an object, a string or a boolean; a script that fails to parse fails
            // the test with the script as its message.
            try { if (s.startsWith(prefix)) return new JSONTokener(s.substring(prefix.length(), s.length() - 1)).nextValue(); } catch (Exception e) { throw new AssertionError(s, e); }
        }
        return null;
    }

    /** Puts a ride order of this customer in the database, as placed earlier, and makes it the active one. */
    String activeOrder(String status, String driverUid) throws Exception {
        // nanoTime in hex keeps ids of orders written in one test apart, as the history test
        // writes two.
        String id = "SST-" + Long.toHexString(System.nanoTime());
        JSONObject order = new JSONObject().put("id", id).put("customerUid", owner).put("service", "Ojek").put("status", status)
                .put("from", PICKUP).put("to", DROPOFF).put("pickupLat", -6.9175).put("pickupLon", 107.6091).put("dropoffLat", -6.9025).put("dropoffLon", 107.6186)
                .put("fare", 8696).put("customerTotal", 9696).put("payment", "Tunai").put("createdAt", System.currentTimeMillis());
        // Driver fields are written only when driverUid is given, so SEARCHING orders are stored
        // without one.
        if (driverUid != null) order.put("driverUid", driverUid).put("driverName", "Budi Santoso");
        StandIn.write("orders/" + id, order);
        activity.activeId = id;
        // The activeOrder preference is set next to the field, and commit writes it at once, so
        // both places name the order.
        activity.sp.edit().putString("activeOrder", id).commit();
        return id;
    }

    /** Opens tracking as the app does for its active order, with the page loaded. */
    RideBridge tracking() throws Exception {
        activity.tracking();
        // The tracker's session appears later, so ridePage is only called once it exists.
        waitFor(() -> RideUI.SESSIONS.get(activity) != null);
        RideBridge ride = ridePage();
        waitFor(() -> event("order") != null);
        return ride;
    }

    @Test public void aRideQuotedAndPlacedIsStoredWithTheFareTheQuoteShowed() throws Exception {
        RideUI.show(activity);
        RideBridge ride = ridePage();
        waitFor(() -> id.biz.satset.control.CustomerPromo.fresh());
        ride.action("quote", new JSONObject().put("from", PICKUP).put("to", DROPOFF).put("notes", "Depan gerbang").toString());
        waitFor(() -> event("quote") != null);
        JSONObject quote = (JSONObject) event("quote");
        assertTrue(quote.toString(), quote.getInt("fare") > 0);
        ride.action("place", new JSONObject().put("payment", "Tunai").put("parcel", new JSONObject()).toString());
        // Placing sets activeId to the new order's id; the stored fare and customerTotal must
        // equal the quoted ones.
        waitFor(() -> !activity.activeId.isEmpty());
        JSONObject stored = (JSONObject) StandIn.read("orders/" + activity.activeId);
        assertNotNull(stored);
        assertEquals(owner, stored.getString("customerUid"));
        assertEquals(quote.getInt("fare"), stored.getInt("fare"));
        assertEquals(quote.getInt("customerTotal"), stored.getInt("customerTotal"));
        assertEquals("SEARCHING", stored.getString("status"));

        // The tracker that opens for it places no second order, whatever its page sends.
        waitFor(() -> RideUI.SESSIONS.get(activity).tracking);
        RideBridge tracker = ridePage();
        page.clear();
        tracker.action("quote", new JSONObject().put("from", PICKUP).put("to", DROPOFF).toString());
        waitFor(() -> event("quote") != null);
        tracker.action("place", new JSONObject().put("payment", "Tunai").put("parcel", new JSONObject()).toString());
        // The tracker answers a quote, but its place starts no ReliableOrderSubmit, and the orders
        // path still holds exactly one order.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ReliableOrderSubmit.running);
        assertEquals(1, ((JSONObject) StandIn.read("orders")).length());
    }

    @Test public void aCompletedOrderOpenedFromHistoryLeavesTheRunningOrderActive() throws Exception {
        String done = activeOrder("COMPLETED", "driver-budi");
        String running = activeOrder("SEARCHING", null);
        // Opening the completed order from history must leave activeId and the activeOrder
        // preference on the running order, the one written last.
        activity.historyAction(done);
        waitFor(() -> activity.activeId.equals(running));
        assertEquals(running, activity.sp.getString("activeOrder", ""));
    }

    @Test public void trackingShowsTheDriverOnceTheOrderIsAccepted() throws Exception {
        String id = activeOrder("SEARCHING", null);
        tracking();
        JSONObject searching = (JSONObject) event("order");
        assertEquals(id, searching.getString("id"));
        assertEquals("", searching.getJSONObject("driver").optString("name"));
        // Each field is written on its own path under the order, as three separate updates.
        StandIn.write("orders/" + id + "/driverUid", "driver-budi");
        StandIn.write("orders/" + id + "/driverName", "Budi Santoso");
        StandIn.write("orders/" + id + "/status", "ACCEPTED");
        // The plate awaited here is not among the fields written in this test.
        waitFor(() -> "D 1234 ABC".equals(((JSONObject) event("order")).optJSONObject("driver").optString("plate")));
        JSONObject accepted = (JSONObject) event("order");
        assertEquals("ACCEPTED", accepted.getString("status"));
        assertEquals("Budi Santoso", accepted.getJSONObject("driver").getString("name"));
        // OrderState84.stage gives 1 for this ACCEPTED order with a driver.
        assertEquals(1, OrderState84.stage(accepted));
    }

    @Test public void aSearchingRideSeesTheOnlineDriversNearItsPickup() throws Exception {
        String id = activeOrder("SEARCHING", null);
        tracking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        ((Nearby278.Bridge) shadowOf(shown).getJavascriptInterface("NearbyNative278"))
                .request(new JSONObject().put("orderId", id).put("token", "near1").put("service", "Ride").toString());
        // Java answers the NearbyNative278 request through this receive call with the request's
        // token; the && guard skips the call when the page lacks the object.
        String prefix = "window.SatSetSearch278&&SatSetSearch278.receive(\"near1\",";
        waitFor(() -> String.valueOf(shadowOf(shown).getLastEvaluatedJavascript()).startsWith(prefix));
        String sent = shadowOf(shown).getLastEvaluatedJavascript();
        JSONObject nearby = new JSONObject(sent.substring(prefix.length(), sent.length() - 1));
        assertEquals(sent, "ok", nearby.getString("state"));
        // Two drivers are reported near the pickup, the second within 5 km.
        assertEquals(2, nearby.getJSONArray("drivers").length());
        assertTrue(nearby.getJSONArray("drivers").getJSONObject(1).getDouble("distanceKm") < 5);
    }

    @Test public void cancelWithAReasonCancelsTheOrderAndClearsItAndAnotherReasonNeedsANote() throws Exception {
        String id = activeOrder("SEARCHING", null);
        tracking().action("cancel", "");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        WebView sheet = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        CancelUI.Bridge cancel = (CancelUI.Bridge) shadowOf(sheet).getJavascriptInterface("CancelNative");

        // "Alasan lain" with a blank note is refused: the note must be 3 to 200 characters, so a
        // single space fails and the order stays SEARCHING.
        cancel.submit(new JSONObject().put("reason", "Alasan lain").put("note", " ").toString());
        waitFor(() -> String.valueOf(shadowOf(sheet).getLastEvaluatedJavascript()).startsWith("Cancel.error("));
        assertEquals("Cancel.error(\"Tuliskan alasan 3–200 karakter.\")", shadowOf(sheet).getLastEvaluatedJavascript());
        assertEquals("SEARCHING", ((JSONObject) StandIn.read("orders/" + id)).getString("status"));

        // A reason from the list needs no note; cancelling stores CANCELLED and the reason, then
        // clears activeId and the preference.
        cancel.submit(new JSONObject().put("reason", "Berubah pikiran").put("note", "").toString());
        waitFor(() -> activity.activeId.isEmpty());
        JSONObject stored = (JSONObject) StandIn.read("orders/" + id);
        assertEquals("CANCELLED", stored.getString("status"));
        assertEquals("Berubah pikiran", stored.getString("cancelReason"));
        assertEquals("", activity.sp.getString("activeOrder", ""));
    }

    @Test public void aCompletedOrdersRatingLandsInDriverReviews() throws Exception {
        String id = activeOrder("COMPLETED", "driver-budi");
        RideBridge ride = tracking();
        ride.action("rating", new JSONObject().put("stars", 4).put("comment", "Sopan").put("categories", new JSONArray().put("Ramah").put("Tepat Waktu")).toString());
        // Waiting for either a message or an error lets a failed save end the wait too, and the
        // assertion below then reports it.
        waitFor(() -> event("message") != null || event("error") != null);
        assertEquals("Rating tersimpan. Terima kasih.", event("message"));
        // The review is stored under driverReviews/<driver uid>/<order id>, and the stars are also
        // written into the order's customerRating.
        JSONObject review = (JSONObject) StandIn.read("driverReviews/driver-budi/" + id);
        assertEquals(4, review.getInt("stars"));
        assertEquals("Sopan", review.getString("comment"));
        assertEquals(owner, review.getString("customerUid"));
        assertEquals(2, review.getJSONArray("categories").length());
        assertEquals(4, ((Number) StandIn.read("orders/" + id + "/customerRating")).intValue());
    }

    @Test public void muslimahEligibilityOpensTheRideInMuslimahModeAndItsOrderStaysInIt() throws Exception {
        HomeReference.Session home = HomeReference.SESSIONS.get(activity);
        // Gender is read from customerAccounts/<auth uid>; with male, bookMuslimah660 shows a
        // toast and opens no ride.
        String gender = "customerAccounts/" + CustomerGoogleSession88.session(activity).getString("uid", "") + "/gender";
        StandIn.write(gender, "male");
        ((HomeReference.Bridge) shadowOf(home.web).getJavascriptInterface("HomeNative")).action("bookMuslimah660");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SatSet Muslimah khusus penumpang perempuan"));
        assertEquals(null, RideUI.SESSIONS.get(activity));
        StandIn.write(gender, "female");
        ((HomeReference.Bridge) shadowOf(home.web).getJavascriptInterface("HomeNative")).action("bookMuslimah660");
        waitFor(() -> RideUI.SESSIONS.get(activity) != null);
        WebView web = RideUI.SESSIONS.get(activity).web;
        RideBridge ride = (RideBridge) shadowOf(web).getJavascriptInterface("RideNative");
        // context660 reports Muslimah mode to the page as a JSON string.
        assertEquals("{\"muslimah\":true}", ride.context660());

        waitFor(() -> id.biz.satset.control.CustomerPromo.fresh());
        ride.action("quote", new JSONObject().put("from", PICKUP).put("to", DROPOFF).put("notes", "").toString());
        // The quote has finished when busy false is the last script sent to the page.
        waitFor(() -> "Ride.receive(\"busy\",false)".equals(shadowOf(web).getLastEvaluatedJavascript()));
        ride.action("place", new JSONObject().put("payment", "Tunai").toString());
        waitFor(() -> !activity.activeId.isEmpty());
        // The placed order's detail ends with the Muslimah marker, and the tracker session that
        // follows still reports the mode.
        assertTrue(((JSONObject) StandIn.read("orders/" + activity.activeId)).getString("detail").endsWith("[satset:muslimah:v660]"));
        waitFor(() -> RideUI.SESSIONS.get(activity).order != null);
        assertEquals("{\"muslimah\":true}", ((RideBridge) shadowOf(RideUI.SESSIONS.get(activity).web).getJavascriptInterface("RideNative")).context660());
    }

    @Test public void theNativeFormPlacesTheOrderWithTheTotalItShows() throws Exception {
        waitFor(() -> id.biz.satset.control.CustomerPromo.fresh());
        // Opens the native ride form in activity.content; its buttons are found by text, HITUNG
        // for the calculation and a text starting with PESAN for ordering, and the first two
        // EditTexts are taken as pickup and drop-off.
        new StoryboardCustomer.Bridge(activity, null).open("ride");
        List<View> views = new ArrayList<>();
        collect(activity.content, views);
        List<EditText> fields = new ArrayList<>();
        Button calculate = null, order = null;
        for (View v : views) {
            if (v instanceof EditText) fields.add((EditText) v);
            else if (v instanceof Button && ((Button) v).getText().toString().toUpperCase().contains("HITUNG")) calculate = (Button) v;
            else if (v instanceof Button && ((Button) v).getText().toString().toUpperCase().startsWith("PESAN")) order = (Button) v;
        }
        fields.get(0).setText(PICKUP);
        fields.get(1).setText(DROPOFF);
        calculate.performClick();
        Button book = order;
        // The order button is ready once it is enabled and its text shows a total in Rp.
        waitFor(() -> book.isEnabled() && book.getText().toString().contains("Rp"));
        String shown = book.getText().toString();
        book.performClick();
        waitFor(() -> !activity.activeId.isEmpty());
        JSONObject stored = (JSONObject) StandIn.read("orders/" + activity.activeId);
        // The total is read from the button text: the greedy ".*Rp" drops all up to the last Rp
        // and the non-digits go, so "PESAN Rp 9.696" gives 9696, which must equal customerTotal.
        assertEquals(shown, Integer.parseInt(shown.replaceAll(".*Rp", "").replaceAll("[^0-9]", "")), stored.getInt("customerTotal"));
        // The stored fare is the one the calculation left in activity.lastFare.
        assertEquals(activity.lastFare, stored.getInt("fare"));
    }

    @Test public void theLocatedPositionBecomesThePickupOnThePage() throws Exception {
        // Fine-location permission and an enabled GPS provider let the gps action listen for
        // updates; simulateLocation then delivers the fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RideUI.show(activity);
        RideBridge ride = ridePage();
        ride.action("gps", "");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.9175);
        here.setLongitude(107.6091);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        waitFor(() -> event("addressPicked") != null);
        JSONObject picked = (JSONObject) event("addressPicked");
        assertEquals("from", picked.getString("field"));
        // The fix is written as "lat,lon" with six decimals and fills only the from field; to
        // stays empty.
        assertEquals("-6.917500,107.609100", picked.getString("value"));
        assertEquals("-6.917500,107.609100", RideUI.SESSIONS.get(activity).from);
        assertEquals("", RideUI.SESSIONS.get(activity).to);
    }

    @Test public void theLegacyTrackerShowsAnOrderOnItsWayAsUnderwayNotAsSearching() throws Exception {
        String id = activeOrder("DELIVERING", "driver-budi");
        // With the service changed to Jastip, tracking opens the tracker with native views, which
        // must label a DELIVERING order as underway.
        StandIn.write("orders/" + id + "/service", "Jastip");
        activity.tracking();
        waitFor(() -> shown("Perjalanan berlangsung"));
        assertTrue(!shown("Mencari driver"));
    }

    @Test public void theLiveMapPutsTheDriverOnTheBundledMapLibreMap() throws Exception {
        activeOrder("ON_TRIP", "driver-budi");
        // driverMap loads the live map from HTML data with the map library's script and style
        // inlined, under a local base URL.
        activity.driverMap();
        waitFor(() -> activity.liveMap != null);
        WebView map = activity.liveMap;
        String html = shadowOf(map).getLastLoadDataWithBaseURL().data;
        assertEquals("https://satset.local/maps/live.html", shadowOf(map).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html.contains("<script>/**\n * MapLibre GL JS") && html.contains("<style>.maplibregl-map{"));
        shadowOf(map).getWebViewClient().onPageFinished(map, "https://satset.local/maps/live.html");
        // After the page finishes, the driver's position is pushed through setPosition; these
        // coordinates are not among the order's fields written here.
        assertEquals("window.SatSetLiveMap&&SatSetLiveMap.setPosition(-6.9147,107.6098)", shadowOf(map).getLastEvaluatedJavascript());
    }

    /** Whether a view of the screen with exactly this text is shown. */
    boolean shown(String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        // Only an exact text match on a view that isShown counts, so hidden labels are ignored.
        for (View v : views) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return true;
        return false;
    }

    /**
     * Adds v and then every descendant, depth-first and in child order.
     */
    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
