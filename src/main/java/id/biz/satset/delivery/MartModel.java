/*
 * Turns raw JSON bodies into normalized Mart data and then into an order object. merchants() keeps
 * the usable rows of a map keyed by merchant id and shapes each one through merchant(). products()
 * turns a product map into the menu array that the rest of the class reads. checkedCart() checks a
 * selection against that menu, sameSelectedPrices() compares the prices of selected products
 * between two menus, and order() runs checkedCart() again before it builds the order. No state is
 * shared: every method works only on its arguments, and failures are thrown as exceptions that
 * carry the message for the user.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import id.biz.satset.integration.SharedSync;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MartModel {
    /**
     * Callers pass several alternative field names for the same value; how the lookup picks among
     * them is left to MerchantFilter.first.
     */
    static String text(JSONObject item, String... keys) { return MerchantFilter.first(item, keys); }
    /**
     * Accepts 1 to 160 characters drawn from letters, digits, underscore and hyphen, and rejects
     * null, so an id such as "a/b" or "x.y" fails.
     */
    static boolean validId(String id) { return id != null && id.matches("[A-Za-z0-9_-]{1,160}"); }
    /**
     * True once a page's screen is gone: the activity is finishing or destroyed, or the WebView or
     * its dialog is missing, or the dialog no longer shows.
     */
    static boolean dead(Activity activity, WebView web, Dialog dialog) { return activity == null || activity.isFinishing() || activity.isDestroyed() || web == null || dialog == null || !dialog.isShowing(); }
    /**
     * Looks up the photo-like keys through text() and then filters the result with image(), so an
     * unusable value becomes "".
     */
    static String photo(JSONObject item) { return image(text(item, "photo", "image", "imageUrl", "photoUrl", "logo", "logoUrl")); }
    static String image(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("data:image/png;base64,") || value.startsWith("data:image/jpeg;base64,") || value.startsWith("data:image/webp;base64,")) ? value : "";
    }

    /**
     * Builds the merchant object the page uses. "open" reads the "open" flag, falls back to
     * "active" and then to true, and is forced false when SharedSync.blocked says so; for example
     * {active:false} with no "open" key gives open=false.
     */
    static JSONObject merchant(JSONObject item, String id) throws Exception {
        JSONObject merchant = new JSONObject();
        merchant.put("id", id).put("name", text(item, "merchantName", "storeName", "name")).put("address", text(item, "address", "merchantAddress", "storeAddress"));
        merchant.put("photo", photo(item)).put("open", item.optBoolean("open", item.optBoolean("active", true)) && !SharedSync.blocked(item));
        // Numeric fields come out as null when no candidate key holds a usable number, so the key
        // is always present.
        merchant.put("rating", numberOrNull(item,"rating","averageRating")).put("reviews", numberOrNull(item,"reviewCount","ratingsCount"));
        merchant.put("distance", numberOrNull(item,"distanceKm","distance")).put("minutes", numberOrNull(item,"deliveryMinutes","etaMinutes"));
        merchant.put("promo", item.optBoolean("promo", false) || item.optBoolean("hasPromo", false)).put("qris", image(text(item,"qrisImage","qrisUrl","qrisPhoto","qrisImageUrl")));
        // The banner is put after enrichMerchant, so it replaces any "banner" value that call may
        // have set.
        Features150.enrichMerchant(item, merchant); merchant.put("banner", image(text(item, "banner", "bannerBase64", "bannerUrl")));
        return merchant;
    }
    /**
     * Tries the keys in order and returns the first value that is a finite, non-negative Number,
     * as the original object. Strings are not parsed. For rating=-1 and averageRating=4.5 it
     * returns 4.5; if no key qualifies it returns JSONObject.NULL.
     */
    static Object numberOrNull(JSONObject item,String... keys){for(String k:keys){Object v=item.opt(k);if(v instanceof Number){double d=((Number)v).doubleValue();if(!Double.isNaN(d)&&!Double.isInfinite(d)&&d>=0)return v;}}return JSONObject.NULL;}

    /**
     * Parses the normalized body as an object keyed by merchant id. A row is skipped if its id
     * fails validId, its value is not an object, MerchantFilter rejects it for "Mart", active is
     * false, or adminDisabled is true.
     */
    public static JSONArray merchants(String json) throws Exception {
        JSONObject rows = new JSONObject(MerchantFilter.normalizeBody(json));
        JSONArray merchants = new JSONArray();
        for (Iterator<String> i = rows.keys(); i.hasNext(); ) {
            String id = i.next(); JSONObject item = rows.optJSONObject(id);
            if (!validId(id) || item == null || !MerchantFilter.accepts(item, "Mart") || !item.optBoolean("active", true) || item.optBoolean("adminDisabled", false)) continue;
            merchants.put(merchant(item, id));
        }
        return merchants;
    }

    public static JSONArray products(String json) throws Exception {
        JSONArray products = new JSONArray();
        // A null body or the literal JSON "null" yields an empty menu instead of a parse error.
        if (json == null || json.trim().equals("null")) return products;
        JSONObject rows = new JSONObject(json);
        // Any top-level "error" key aborts the whole parse, so no partial menu is returned.
        if (rows.has("error")) throw new Exception("Menu access denied");
        for (Iterator<String> i = rows.keys(); i.hasNext(); ) {
            String id = i.next(); JSONObject item = rows.optJSONObject(id);
            if (!validId(id) || item == null) continue;
            // The price must be a JSON number; a string such as "5000" drops the product.
            Object priceValue = item.opt("price"); if (!(priceValue instanceof Number)) continue;
            Number priceNumber = (Number) priceValue;
            long price = priceNumber.longValue();
            // The price must be a whole number from 0 to 100,000,000. For 1500.5, longValue is
            // 1500 and doubleValue is 1500.5, so the product is skipped.
            if (price < 0 || price > 100_000_000 || priceNumber.doubleValue() != price) continue;
            String name = text(item, "name", "productName", "menuName"); if (name.isEmpty()) continue;
            JSONObject product = new JSONObject();
            // The variation355 object is copied across unchanged when present; other shapes are
            // ignored.
            JSONObject variation=item.optJSONObject("variation355");
            if(variation!=null)product.put("variation355",variation);
            product.put("id", id).put("name", name).put("price", price).put("unit", text(item, "unit", "size", "description"))
                    .put("category", text(item, "category", "productCategory"));
            // An empty category falls back to the keyword guess from the name.
            if (product.optString("category").isEmpty()) product.put("category", category(name));
            // "available" reads its own flag, then "active", then defaults to true, and is false
            // whenever soldOut is true.
            product.put("photo", photo(item)).put("available", item.optBoolean("available", item.optBoolean("active", true)) && !item.optBoolean("soldOut", false));
            Object stockValue = item.opt("stock");
            // Only non-negative whole numbers are kept as stock. Anything else becomes JSON null,
            // which checkedCart treats as no stock limit.
            if (stockValue instanceof Number && ((Number) stockValue).doubleValue()>=0&&((Number) stockValue).doubleValue()==((Number) stockValue).longValue()) product.put("stock", ((Number) stockValue).longValue()); else product.put("stock", JSONObject.NULL);
            products.put(product);
        }
        return products;
    }
    /**
     * Matching uses Locale.ROOT lowercase. Drink keywords are checked first, so a name containing
     * both "teh" and "gula" becomes "Minuman"; anything unmatched becomes "Produk".
     */
    static String category(String name){String n=name.toLowerCase(Locale.ROOT);if(n.contains("aqua")||n.contains("teh")||n.contains("susu")||n.contains("minuman"))return"Minuman";if(n.contains("beras")||n.contains("minyak")||n.contains("gula")||n.contains("telur")||n.contains("indomie"))return"Sembako";return"Produk";}

    /**
     * Takes a map of product id to quantity and returns the non-zero quantities, the price total
     * and the item count, or throws with a message the page can show.
     */
    public static JSONObject checkedCart(JSONArray menu, JSONObject selected) throws Exception {
        if (selected == null || selected.length() == 0) throw new Exception("Keranjang masih kosong.");
        JSONObject quantities = new JSONObject();
        long total = 0; int count = 0;
        for (Iterator<String> i = selected.keys(); i.hasNext(); ) {
            String id = i.next(); Object value = selected.opt(id);
            // Fractional quantities are rejected: 2.5 has intValue 2, which differs from 2.5.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) throw new Exception("Jumlah produk tidak valid.");
            int quantity = ((Number) value).intValue();
            // Zero entries are dropped before the id and range checks, so a zero quantity under an
            // invalid id is simply ignored.
            if (quantity == 0) continue;
            if (!validId(id) || quantity < 1 || quantity > 99) throw new Exception("Jumlah produk tidak valid.");
            JSONObject match = null;
            // Linear search that stops at the first menu entry whose id matches.
            for (int x = 0; x < menu.length(); x++) if (id.equals(menu.getJSONObject(x).optString("id"))) { match = menu.getJSONObject(x); break; }
            if (match == null || !match.optBoolean("available", true)) throw new Exception("Produk tidak tersedia. Muat ulang menu toko.");
            // A missing or null stock means no limit; otherwise the quantity may not exceed it.
            if (!match.isNull("stock") && quantity > match.optLong("stock")) throw new Exception("Jumlah melebihi stok tersedia.");
            // The running total is checked after every product. Price is at most 100,000,000 and
            // quantity at most 99, so one line is at most 9,900,000,000; that fits in a long but
            // goes past Integer.MAX_VALUE (2,147,483,647) and throws.
            total += match.getLong("price") * quantity; if (total > Integer.MAX_VALUE) throw new Exception("Total keranjang terlalu besar."); count += quantity; quantities.put(id, quantity);
        }
        // A selection made only of zeros reaches here with count 0 and is treated as an empty
        // cart.
        if (count == 0) throw new Exception("Keranjang masih kosong.");
        return new JSONObject().put("quantities", quantities).put("total", total).put("count", count);
    }

    /**
     * For each selected id with a positive quantity, takes the last matching price in each menu,
     * because the loops do not break. It returns false if the id is missing from either menu or
     * the prices differ. An empty selection returns true.
     */
    public static boolean sameSelectedPrices(JSONArray oldMenu, JSONArray newMenu, JSONObject selected) throws Exception {
        for (Iterator<String> i = selected.keys(); i.hasNext(); ) {
            String id = i.next(); if (selected.optInt(id) <= 0) continue; Long oldPrice = null, newPrice = null;
            for (int x = 0; x < oldMenu.length(); x++) { JSONObject item = oldMenu.getJSONObject(x); if (id.equals(item.optString("id"))) oldPrice = item.getLong("price"); }
            for (int x = 0; x < newMenu.length(); x++) { JSONObject item = newMenu.getJSONObject(x); if (id.equals(item.optString("id"))) newPrice = item.getLong("price"); }
            if (oldPrice == null || !oldPrice.equals(newPrice)) return false;
        }
        return true;
    }

    /**
     * Null becomes "" and longer text is cut to its first 1000 UTF-16 characters.
     */
    static String note(String value) { value = value == null ? "" : value; return value.length() > 1000 ? value.substring(0, 1000) : value; }
    /**
     * Defaults foodOrder to false, which labels the order as a Mart order.
     */
    public static JSONObject order(String orderId, String uid, JSONObject merchant, JSONArray menu, JSONObject draft, double distance, int fare, String proof, JSONObject profile) throws Exception { return order(orderId,uid,merchant,menu,draft,distance,fare,proof,profile,false); }
    public static JSONObject order(String orderId, String uid, JSONObject merchant, JSONArray menu, JSONObject draft, double distance, int fare, String proof, JSONObject profile, boolean foodOrder) throws Exception {
        if (!validId(orderId) || !validId(uid)) throw new Exception("Akun belum siap.");
        // The merchant must pass Features150.canOrder. A missing open or active flag counts as
        // true and a missing adminDisabled flag counts as false.
        if (!Features150.canOrder(merchant) || !merchant.optBoolean("open", true) || !merchant.optBoolean("active", true) || merchant.optBoolean("adminDisabled", false)) throw new Exception("Toko sedang tutup.");
        // The cart is checked again against the given menu here; a draft without a "quantities"
        // object makes getJSONObject throw.
        JSONObject checked = checkedCart(menu, draft.getJSONObject("quantities"));
        String to = draft.optString("to").trim(), receiver = draft.optString("receiver").trim(), phone = draft.optString("phone").trim();
        // Needs at least 5 characters of address, 2 of receiver name and 9 digits of phone after
        // non-digits are stripped; "+62 812-3456" becomes "628123456", which passes.
        if (to.length() < 5 || receiver.length() < 2 || phone.replaceAll("[^0-9]","").length() < 9) throw new Exception("Lengkapi alamat, nama, dan WhatsApp penerima.");
        // Distance must be finite and non-negative, and the fare must be positive.
        if (distance < 0 || Double.isNaN(distance) || Double.isInfinite(distance) || fare <= 0) throw new Exception("Hitung ulang ongkir.");
        // The payment label is normalized by Wallet241.payment, and only the three labels checked
        // below are accepted.
        String payment = Wallet241.payment(draft.optString("payment")); boolean cash = payment.equals("Tunai"), qris = payment.equals("QRIS Manual");
        if (!payment.equals("Saldo Customer (Sandbox)") && !cash && !qris) throw new Exception("Metode pembayaran tidak valid.");
        // QRIS needs a merchant QRIS image that passes image() and a proof that is a JPEG data
        // URI.
        if (qris && (image(text(merchant, "qrisImage", "qrisUrl", "qrisPhoto", "qrisImageUrl")).isEmpty() || proof == null || !proof.startsWith("data:image/jpeg;base64,"))) throw new Exception("QRIS atau bukti pembayaran belum tersedia.");
        // The discount must lie between 0 and the fare; finalFare is simply the fare passed in.
        int finalFare=fare, discount=draft.optInt("discount",0); if(discount<0||discount>finalFare)throw new Exception("Voucher tidak valid.");
        JSONArray items = new JSONArray(); StringBuilder summary = new StringBuilder(); JSONObject quantities = checked.getJSONObject("quantities"); JSONObject notes = draft.optJSONObject("notes");
        // Items follow menu order, not selection order. Quantities come from the checked cart, so
        // zero entries are skipped, and notes are looked up by product id.
        for (int i = 0; i < menu.length(); i++) { JSONObject item = menu.getJSONObject(i); int quantity = quantities.optInt(item.getString("id")); if (quantity <= 0) continue; String note = note(notes == null ? "" : notes.optString(item.getString("id")));
            items.put(new JSONObject().put("menuId", item.getString("id")).put("name", item.getString("name")).put("quantity", quantity).put("price", item.getLong("price")).put("subtotal", item.getLong("price") * quantity).put("note", note).put("photo", item.optString("photo")));
            // Each product adds a line such as "2 × name", followed by its note when it has one;
            // the order note comes last, with no trailing newline.
            summary.append(quantity).append(" × ").append(item.getString("name")).append("\n"); if (!note.isEmpty()) summary.append(note).append("\n"); }
        summary.append(note(draft.optString("orderNote")));
        // clientRequestId repeats the order id. merchantUid comes from the draft's merchantId, so
        // getString throws if that key is missing. QRIS orders start as UNPAID_VERIFICATION and
        // all others as PAY_ON_DELIVERY.
        JSONObject order = new JSONObject().put("id", orderId).put("clientRequestId", orderId).put("schemaVersion", 1).put("customerUid", uid).put("service", foodOrder?"SatSet Food":"SatSet Mart").put("serviceLabel", foodOrder?"SatSet Food":"SatSet Mart").put("merchantType", foodOrder?"Food":"Mart").put("merchantUid", draft.getString("merchantId")).put("merchantName", text(merchant, "merchantName", "storeName", "name")).put("merchantPhoto", photo(merchant)).put("from", text(merchant, "address", "merchantAddress", "storeAddress")).put("to", to).put("receiver", receiver).put("receiverPhone", phone).put("customer", profile.optString("name", "Customer")).put("phone", profile.optString("phone", phone)).put("detail", summary.toString()).put("items", items).put("addressNote", note(draft.optString("addressNote"))).put("distance", distance).put("fare", fare).put("originalFare",finalFare).put("foodTotal", checked.getLong("total")).put("cartTotal", checked.getLong("total")).put("discount",discount).put("voucher",draft.optString("voucher","")).put("schedule","Sekarang").put("additionalCost",0).put("driverCommission",0).put("merchantCommission",0).put("payment", payment).put("paymentStatus", qris ? "UNPAID_VERIFICATION" : "PAY_ON_DELIVERY").put("merchantReady", false).put("status", "SEARCHING").put("createdAt", System.currentTimeMillis()).put("customerAppVersion", 607);
        if (qris) order.put("paymentProof", proof).put("paymentProofUploadedAt", System.currentTimeMillis());
        // Adds cart total, fare and a fixed 2000 service fee and subtracts the discount; for a
        // cart of 50,000, a fare of 10,000 and a discount of 5,000 this gives 57,000. The sum is
        // capped at Integer.MAX_VALUE.
        long grossTotal=checked.getLong("total")+finalFare-discount+2000L; if(grossTotal>Integer.MAX_VALUE)throw new Exception("Total pesanan terlalu besar.");
        // The order goes through CustomerOrderFee, OrderDeadline and Features151 in that order,
        // after serviceFee and customerTotal are set.
        order.put("serviceFee",2000).put("customerTotal",grossTotal); CustomerOrderFee.apply(order); OrderDeadline.attach(order); Features151.attach(order,draft); return order;
    }
}
