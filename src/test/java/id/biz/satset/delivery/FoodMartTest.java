/*
 * Runs the Food, Mart, wallet and address-picker screens of MainActivity against StandIn. Each
 * page's JavaScript bridge is called in place of the page script, and what the app sends back is
 * read from the last evaluated JavaScript. Setup signs in, builds MainActivity and waits for its
 * FirebaseRest token, which the screen calls rely on. last parses one receive call of a given
 * type. openStore, quoted and checkout replay the store, cart, quote and payment steps a Mart
 * order needs before submit, in the page's order. tracked seeds an order and opens it in tracking
 * as its history item would.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Food, Mart, wallet and the address picker against the stand-in; the page's part is done through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class FoodMartTest {
    /**
     * Destination in the form orders carry: the address, then the point after the pin marker as
     * latitude and longitude.
     */
    static final String TO = "Jl. Braga No. 12, Bandung 📍 @-6.9175,107.6091";
    MainActivity main;
    String owner;

    @Before public void start() throws Exception {
        StandIn.start();
        owner = StandIn.signIn(RuntimeEnvironment.getApplication(), true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screens read main.fb.token; waiting for it keeps the bridge calls below from running
        // before sign-in is applied.
        StandIn.idleUntil(() -> main.fb.token != null && !main.fb.token.isEmpty());
    }

    /** The payload of the page call that was evaluated last, when it is a receive of that type. */
    static Object last(WebView web, String call, String type) {
        // Payload calls look like call("type",payload). The head includes the quoted type, so a
        // receive of any other type gives null.
        String js = shadowOf(web).getLastEvaluatedJavascript(), head = call + "(" + JSONObject.quote(type) + ",";
        if (js == null || !js.startsWith(head)) return null;
        // Dropping the head and the closing parenthesis leaves the payload text, parsed as any
        // JSON value so both arrays and objects work.
        try { return new org.json.JSONTokener(js.substring(head.length(), js.length() - 1)).nextValue(); }
        catch (Exception e) { throw new AssertionError(js, e); }
    }

    @Test public void foodListsTheOpenRestaurantsAndASearchForADishNarrowsThem() throws Exception {
        assertTrue(FoodUI.show(main, "food"));
        FoodUI.Session food = FoodUI.SESSIONS.get(main);
        // onPageFinished is called by hand to start the page's loading, since Robolectric loads
        // nothing.
        shadowOf(food.web).getWebViewClient().onPageFinished(food.web, "https://satset.local/food/index.html");
        // Two finished menus and no load in progress mean both open merchants carry the menu text
        // the search below depends on.
        StandIn.idleUntil(() -> food.menuDone.size() == 2 && !food.menuLoading);
        JSONArray views = (JSONArray) last(food.web, "FoodApp.receive", "merchants");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < views.length(); i++) {
            // Every merchant sent must be open; the expected two are the seeded open ones.
            assertTrue(views.getJSONObject(i).getBoolean("open"));
            names.add(views.getJSONObject(i).getString("name"));
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("Warung Sari") && names.contains("Bakso Mantap"));

        ((FoodUI.Bridge) shadowOf(food.web).getJavascriptInterface("FoodNative")).action("search", "{\"query\":\"mie ayam\"}");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < views.length(); i++) {
            JSONObject m = views.getJSONObject(i);
            if ((m.getString("name") + " " + m.optString("menuSearch")).toLowerCase().contains("mie ayam")) found.add(m.getString("id"));
        }
        assertEquals(java.util.Collections.singletonList("food-bakso-mantap"), found);
    }

    /** Opens the Mart store list and a store's menu, as the page does on load and on a tap. */
    MartUI.Bridge openStore(String store) throws Exception {
        assertTrue(MartUI.show(main, "mart"));
        MartUI.Session mart = MartUI.SESSIONS.get(main);
        MartUI.Bridge page = (MartUI.Bridge) shadowOf(mart.web).getJavascriptInterface("MartNative");
        // ready starts the merchant load the page makes on open; products then asks for one
        // store's menu, as a tap would.
        page.ready("");
        StandIn.idleUntil(() -> mart.merchants.has(store));
        page.products(store);
        StandIn.idleUntil(() -> last(mart.web, "receive", "products") != null);
        return page;
    }

    JSONObject lastOf(String type) {
        return (JSONObject) last(MartUI.SESSIONS.get(main).web, "receive", type);
    }

    /** Saves the cart, quotes it and readies the payment; returns the quoted fare. */
    int quoted(MartUI.Bridge page, JSONObject cart) throws Exception {
        // The cart must be stored under customers/owner/martCart before quoting, so the wait reads
        // that path back.
        page.saveCart(new JSONObject().put("merchantId", "mart-segar").put("quantities", cart).put("notes", new JSONObject()).toString());
        StandIn.idleUntil(() -> { try { return StandIn.read("customers/" + owner + "/martCart") != null; } catch (Exception e) { return false; } });
        // seq 1 links this quote with the later preparePayment and submit calls, which also pass
        // seq 1.
        page.quote(new JSONObject().put("merchantId", "mart-segar").put("to", TO).put("seq", 1).put("quantities", cart).toString());
        StandIn.idleUntil(() -> lastOf("quote") != null);
        int fare = lastOf("quote").getInt("fare");
        // The payment is prepared only after the quote answer, matching the page's order of calls.
        page.preparePayment("{\"seq\":1}");
        StandIn.idleUntil(() -> lastOf("paymentReady") != null);
        return fare;
    }

    static JSONObject checkout(JSONObject cart, String phone) throws Exception {
        // A nine-digit phone, a receiver name and an address are needed for the submit to pass the
        // receiver check; the refusal test varies only the phone.
        return new JSONObject().put("seq", 1).put("merchantId", "mart-segar").put("to", TO).put("quantities", cart)
                .put("receiver", "Pelanggan SatSet").put("phone", phone).put("payment", "Tunai").put("notes", new JSONObject())
                .put("orderNote", "").put("addressNote", "Pagar hijau");
    }

    @Test public void aMartCartIsSavedQuotedAndOrderedWithItsItemsAndPricedTotal() throws Exception {
        MartUI.Bridge page = openStore("mart-segar");
        JSONObject cart = new JSONObject().put("beras-5kg", 1).put("telur-1kg", 2);
        int fare = quoted(page, cart);
        JSONObject saved = (JSONObject) StandIn.read("customers/" + owner + "/martCart");
        // The stored cart keeps the quantities as sent: two of telur-1kg.
        assertEquals(2, saved.getJSONObject("quantities").getInt("telur-1kg"));

        page.submit(checkout(cart, "081234567890").toString());
        StandIn.idleUntil(() -> !main.activeId.isEmpty());
        JSONObject order = (JSONObject) StandIn.read("orders/" + main.activeId);
        assertEquals(owner, order.getString("customerUid"));
        assertEquals("SEARCHING", order.getString("status"));
        JSONArray items = order.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("Beras 5 kg", items.getJSONObject(0).getString("name"));
        assertEquals(2, items.getJSONObject(1).getInt("quantity"));
        // foodTotal adds each item's price times quantity: 1 × 75000 + 2 × 29000 = 133000.
        assertEquals(75000 + 2 * 29000, order.getInt("foodTotal"));
        // customerTotal is the quoted fare plus the 133000 food total, plus 1500 and minus the 500
        // discount seen in the promo quote.
        assertEquals(fare + 133000 + 1500 - 500, order.getInt("customerTotal"));

        // Back at the cart of the same screen, a second order is refused while the first is active.
        MartUI.Session session = MartUI.SESSIONS.get(main);
        // Waiting until the tracking session holds the order and is not polling makes the second
        // submit meet a known active order.
        StandIn.idleUntil(() -> session.lastOrder != null && !session.polling);
        quoted(page, cart);
        page.submit(checkout(cart, "081234567890").toString());
        StandIn.idleUntil(() -> lastOf("error") != null);
        assertEquals("Selesaikan pesanan aktif terlebih dahulu.", lastOf("error").getString("message"));
        // Still exactly one order in the database, so the refused submit wrote nothing.
        assertEquals(1, ((JSONObject) StandIn.read("orders")).length());
    }

    @Test public void aSubmitWithAPhoneUnderNineDigitsIsRefused() throws Exception {
        MartUI.Bridge page = openStore("mart-segar");
        JSONObject cart = new JSONObject().put("minyak-2l", 1);
        quoted(page, cart);
        // 0812-345 holds seven digits, under nine, so submit is refused with the receiver message
        // and no order is created.
        page.submit(checkout(cart, "0812-345").toString());
        StandIn.idleUntil(() -> lastOf("error") != null);
        assertEquals("Lengkapi alamat, nama, dan WhatsApp penerima.", lastOf("error").getString("message"));
        assertTrue(main.activeId.isEmpty());
        assertEquals(null, StandIn.read("orders"));
    }

    /** A Mart order of this customer in the database, at the given status, opened in tracking as from its history item. */
    MartUI.Session tracked(String id, String status) throws Exception {
        StandIn.write("orders/" + id, new JSONObject().put("id", id).put("customerUid", owner).put("service", "SatSet Mart")
                .put("merchantType", "Mart").put("merchantUid", "mart-segar").put("merchantName", "Toko Segar").put("from", "Jl. Riau No. 8, Bandung 📍 @-6.9069,107.6190")
                .put("to", TO).put("receiver", "Pelanggan SatSet").put("receiverPhone", "081234567890").put("status", status).put("createdAt", System.currentTimeMillis())
                .put("items", new JSONArray().put(new JSONObject().put("menuId", "beras-5kg").put("name", "Beras 5 kg").put("quantity", 1).put("price", 75000).put("subtotal", 75000))));
        // Orders past SEARCHING get a driver before tracking opens, as the driver app would have
        // written it.
        if (!status.equals("SEARCHING")) driver(id);
        // MartUI.tracking opens the order named by activeId; the session's pendingId shows which
        // order it is loading.
        main.activeId = id;
        assertTrue(MartUI.tracking(main));
        StandIn.idleUntil(() -> MartUI.SESSIONS.get(main) != null && id.equals(MartUI.SESSIONS.get(main).pendingId));
        MartUI.Session session = MartUI.SESSIONS.get(main);
        ((MartUI.Bridge) shadowOf(session.web).getJavascriptInterface("MartNative")).ready("");
        StandIn.idleUntil(() -> session.lastOrder != null && !session.polling);
        return session;
    }

    /** The driver takes the order, as the driver app writes it. */
    static void driver(String id) throws Exception {
        StandIn.write("orders/" + id + "/driverUid", "driver-budi");
        StandIn.write("orders/" + id + "/driverName", "Budi Santoso");
        StandIn.write("orders/" + id + "/driverPlate", "D 1234 ABC");
    }

    @Test public void trackingEmitsTheOrderWithItsDriverOnceAccepted() throws Exception {
        tracked("SST-track1", "SEARCHING");
        driver("SST-track1");
        StandIn.write("orders/SST-track1/status", "ACCEPTED");
        Thread.sleep(3000); // the app's read cache keeps an order for 3 s
        // The real sleep ages the read cache, while idleFor moves the looper clock on so the next
        // tracking poll fires and rereads the order.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        // driverGps139 carrying vehiclePlate shows that the driver fields written above reached
        // the order payload.
        StandIn.idleUntil(() -> lastOf("order") != null && lastOf("order").optString("status").equals("ACCEPTED")
                && lastOf("order").optJSONObject("driverGps139").has("vehiclePlate"));
        JSONObject order = lastOf("order");
        assertEquals("Budi Santoso", order.getJSONObject("driver").getString("name"));
        assertEquals("D 1234 ABC", order.getJSONObject("driver").getString("plate"));
        assertEquals("Beras 5 kg", order.getJSONArray("items").getJSONObject(0).getString("name"));
    }

    @Test public void aDriverRatingAndAMerchantRatingLandOnTheCompletedOrder() throws Exception {
        MartUI.Session session = tracked("SST-rate1", "COMPLETED");
        MartUI.Bridge page = (MartUI.Bridge) shadowOf(session.web).getJavascriptInterface("MartNative");
        // rate writes the stars on the order and a review under driverReviews keyed first by
        // driver uid, then by order id.
        page.rate("{\"stars\":5,\"comment\":\"Mantap\",\"tags\":[\"Cepat\",\"Ramah\"]}");
        StandIn.idleUntil(() -> { try { return StandIn.read("driverReviews/driver-budi/SST-rate1") != null; } catch (Exception e) { return false; } });
        assertEquals(5, ((Number) StandIn.read("orders/SST-rate1/customerRating")).intValue());
        JSONObject review = (JSONObject) StandIn.read("driverReviews/driver-budi/SST-rate1");
        assertEquals("Mantap", review.getString("comment"));
        assertEquals(2, review.getJSONArray("tags").length());

        // merchantRate150 writes its own rating field on the order and a review under
        // merchantReviews keyed by the merchant uid mart-segar.
        page.merchantRate150("{\"stars\":4,\"comment\":\"Kemasan rapi\"}");
        StandIn.idleUntil(() -> { try { return StandIn.read("merchantReviews/mart-segar/SST-rate1") != null; } catch (Exception e) { return false; } });
        assertEquals(4, ((Number) StandIn.read("orders/SST-rate1/merchantRating150")).intValue());
        assertEquals("Kemasan rapi", ((JSONObject) StandIn.read("merchantReviews/mart-segar/SST-rate1")).getString("comment"));
    }

    @Test public void rebookReopensTheStoreWithTheOrderAsDraft() throws Exception {
        MartUI.Session old = tracked("SST-again1", "COMPLETED");
        ((MartUI.Bridge) shadowOf(old.web).getJavascriptInterface("MartNative")).rebook("");
        StandIn.idleUntil(() -> MartUI.SESSIONS.get(main) != old);
        MartUI.Session store = MartUI.SESSIONS.get(main);
        // After idling, old is closed and no further session has replaced store.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(old.closed);
        assertEquals(store, MartUI.SESSIONS.get(main));
        assertEquals("mart-segar", store.entryId);

        ((MartUI.Bridge) shadowOf(store.web).getJavascriptInterface("MartNative")).ready("");
        // The old order's draft reaches the new page as rebookDraft150 once the page reports
        // ready.
        StandIn.idleUntil(() -> lastOf("rebookDraft150") != null);
        JSONObject draft = lastOf("rebookDraft150");
        assertEquals("SST-again1", draft.getString("id"));
        assertEquals("beras-5kg", draft.getJSONArray("items").getJSONObject(0).getString("menuId"));
        assertEquals("mart-segar", store.storeId);
    }

    @Test public void theWalletShowsABalanceOfZeroAndATopUpInvoiceStaysUnpaid() throws Exception {
        MartUI.showWallet(main);
        MartUI.Session wallet = MartUI.SESSIONS.get(main);
        MartUI.Bridge page = (MartUI.Bridge) shadowOf(wallet.web).getJavascriptInterface("MartNative");
        page.ready("");
        // wallet241 answers through receive with ok and data; a new account has a balance of 0.
        page.wallet241("{\"action\":\"state\"}");
        StandIn.idleUntil(() -> lastOf("wallet241") != null);
        assertTrue(lastOf("wallet241").getBoolean("ok"));
        assertEquals(0, lastOf("wallet241").getJSONObject("data").getInt("balance"));

        page.wallet241("{\"action\":\"invoice\",\"amount\":50000,\"method\":\"SP\"}");
        StandIn.idleUntil(() -> lastOf("wallet241") != null && lastOf("wallet241").optString("action").equals("invoice"));
        JSONObject invoice = lastOf("wallet241").getJSONObject("data");
        assertEquals("UNPAID", invoice.getString("status"));
        // reconcile with the invoice's reference reports paid false, since nothing has paid the
        // invoice.
        page.wallet241(new JSONObject().put("action", "reconcile").put("reference", invoice.getString("reference")).toString());
        StandIn.idleUntil(() -> lastOf("wallet241") != null && lastOf("wallet241").optString("action").equals("reconcile"));
        assertFalse(lastOf("wallet241").getJSONObject("data").getBoolean("paid"));
        // open hands the invoice's payment URL to an outside activity; the host asserted below
        // checks the URL taken from the invoice.
        page.wallet241(new JSONObject().put("action", "open").put("url", invoice.getString("paymentUrl")).toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sandbox.duitku.com", shadowOf(main).getNextStartedActivity().getData().getHost());
    }

    @Test public void thePickerReturnsASearchedAddressWithItsPoint() throws Exception {
        List<String> chosen = new ArrayList<>();
        AddressPicker.show(main, "", chosen::add);
        WebView web = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        AddressPicker.Bridge page = (AddressPicker.Bridge) shadowOf(web).getJavascriptInterface("PickerNative");
        // The result comes back as a search receive holding GeoJSON features. GeoJSON lists
        // longitude first, so coordinates[1] is latitude and [0] longitude.
        page.query("search", 1, "Gedung Sate", -6.2, 106.816666);
        StandIn.idleUntil(() -> last(web, "AddressMap.receive", "search") != null);
        JSONObject place = ((JSONObject) last(web, "AddressMap.receive", "search")).getJSONArray("features").getJSONObject(0);
        JSONArray point = place.getJSONObject("geometry").getJSONArray("coordinates");
        page.action("choose", new JSONObject().put("lat", point.getDouble(1)).put("lon", point.getDouble(0))
                .put("address", place.getJSONObject("properties").getString("name") + ", Bandung").toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen value is the address, a newline, then the pin marker with the point at four
        // decimals.
        assertEquals(java.util.Collections.singletonList("Gedung Sate, Bandung\n📍 @-6.9025,107.6188"), chosen);
    }

    @Test public void theMartPagesLinkToEachOtherAndNowhereElse() {
        assertTrue(MartUI.show(main, "mart"));
        WebView web = MartUI.SESSIONS.get(main).web;
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // false keeps Mart pages inside this WebView; a Food page returns true and is taken away
        // from it.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://satset.local/mart/wallet258.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://satset.local/mart/index.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://satset.local/food/index.html"));
    }

    static WebView find(android.view.View view) {
        // Depth-first search for the first WebView under view; null if the tree has none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
