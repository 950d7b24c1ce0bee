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
    static final String TO = "Jl. Braga No. 12, Bandung 📍 @-6.9175,107.6091";
    MainActivity main;
    String owner;

    @Before public void start() throws Exception {
        StandIn.start();
        owner = StandIn.signIn(RuntimeEnvironment.getApplication(), true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.idleUntil(() -> main.fb.token != null && !main.fb.token.isEmpty());
    }

    /** The payload of the page call that was evaluated last, when it is a receive of that type. */
    static Object last(WebView web, String call, String type) {
        String js = shadowOf(web).getLastEvaluatedJavascript(), head = call + "(" + JSONObject.quote(type) + ",";
        if (js == null || !js.startsWith(head)) return null;
        try { return new org.json.JSONTokener(js.substring(head.length(), js.length() - 1)).nextValue(); }
        catch (Exception e) { throw new AssertionError(js, e); }
    }

    @Test public void foodListsTheOpenRestaurantsAndASearchForADishNarrowsThem() throws Exception {
        assertTrue(FoodUI.show(main, "food"));
        FoodUI.Session food = FoodUI.SESSIONS.get(main);
        shadowOf(food.web).getWebViewClient().onPageFinished(food.web, "https://satset.local/food/index.html");
        StandIn.idleUntil(() -> food.menuDone.size() == 2 && !food.menuLoading);
        JSONArray views = (JSONArray) last(food.web, "FoodApp.receive", "merchants");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < views.length(); i++) {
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

    /** Opens the Mart store list and the first seeded store's menu, as the page does on load and on a tap. */
    MartUI.Bridge openStore(String store) throws Exception {
        assertTrue(MartUI.show(main, "mart"));
        MartUI.Session mart = MartUI.SESSIONS.get(main);
        MartUI.Bridge page = (MartUI.Bridge) shadowOf(mart.web).getJavascriptInterface("MartNative");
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
        page.saveCart(new JSONObject().put("merchantId", "mart-segar").put("quantities", cart).put("notes", new JSONObject()).toString());
        StandIn.idleUntil(() -> { try { return StandIn.read("customers/" + owner + "/martCart") != null; } catch (Exception e) { return false; } });
        page.quote(new JSONObject().put("merchantId", "mart-segar").put("to", TO).put("seq", 1).put("quantities", cart).toString());
        StandIn.idleUntil(() -> lastOf("quote") != null);
        int fare = lastOf("quote").getInt("fare");
        page.preparePayment("{\"seq\":1}");
        StandIn.idleUntil(() -> lastOf("paymentReady") != null);
        return fare;
    }

    static JSONObject checkout(JSONObject cart, String phone) throws Exception {
        return new JSONObject().put("seq", 1).put("merchantId", "mart-segar").put("to", TO).put("quantities", cart)
                .put("receiver", "Pelanggan SatSet").put("phone", phone).put("payment", "Tunai").put("notes", new JSONObject())
                .put("orderNote", "").put("addressNote", "Pagar hijau");
    }

    @Test public void aMartCartIsSavedQuotedAndOrderedWithItsItemsAndPricedTotal() throws Exception {
        MartUI.Bridge page = openStore("mart-segar");
        JSONObject cart = new JSONObject().put("beras-5kg", 1).put("telur-1kg", 2);
        int fare = quoted(page, cart);
        JSONObject saved = (JSONObject) StandIn.read("customers/" + owner + "/martCart");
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
        assertEquals(75000 + 2 * 29000, order.getInt("foodTotal"));
        assertEquals(fare + 133000 + 1500 - 500, order.getInt("customerTotal"));
    }

    @Test public void aSubmitWithAPhoneUnderNineDigitsIsRefused() throws Exception {
        MartUI.Bridge page = openStore("mart-segar");
        JSONObject cart = new JSONObject().put("minyak-2l", 1);
        quoted(page, cart);
        page.submit(checkout(cart, "0812-345").toString());
        StandIn.idleUntil(() -> lastOf("error") != null);
        assertEquals("Lengkapi alamat, nama, dan WhatsApp penerima.", lastOf("error").getString("message"));
        assertTrue(main.activeId.isEmpty());
        assertEquals(null, StandIn.read("orders"));
    }
}
