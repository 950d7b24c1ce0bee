/*
 * Validates a rider review and copies its comment and categories into an order update map in
 * place, returning the same object.
 */
package id.biz.satset.delivery;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RideReview239 {
    public static JSONObject enrich(JSONObject order, JSONObject review) throws Exception {
        // A review with neither comment nor categories leaves the order untouched.
        if (!review.has("comment") && !review.has("categories")) return order;
        String comment = review.optString("comment", "").trim();
        if (comment.length() > 500) throw new IllegalArgumentException("Komentar maksimal 500 karakter");
        List<String> allowed = Arrays.asList("Ramah", "Mengemudi Aman", "Tepat Waktu", "Motor Bersih", "Komunikatif", "Pelayanan Sangat Baik");
        JSONArray categories = review.optJSONArray("categories");
        JSONArray unique = new JSONArray();
        Set<String> seen = new HashSet<>();
        if (categories != null) {
            // More than six entries, or any label outside the allowed list, rejects the whole
            // review; repeats are dropped, keeping first-seen order.
            if (categories.length() > 6) throw new IllegalArgumentException("Kategori tidak valid");
            for (int i = 0; i < categories.length(); i++) {
                String category = categories.getString(i);
                if (!allowed.contains(category)) throw new IllegalArgumentException("Kategori tidak valid");
                if (seen.add(category)) unique.put(category);
            }
        }
        Iterator<String> keys = order.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = order.get(key);
            // Keys ending in /customerComment get the trimmed comment; nested objects holding
            // stars and orderId get it too, with the categories, an empty array when none were
            // sent.
            if (key.endsWith("/customerComment")) order.put(key, comment);
            if (value instanceof JSONObject) {
                JSONObject child = (JSONObject) value;
                if (child.has("stars") && child.has("orderId")) {
                    child.put("comment", comment);
                    child.put("categories", unique);
                }
            }
        }
        return order;
    }
}
