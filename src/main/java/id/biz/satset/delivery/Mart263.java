/*
 * Enriches each product in place with data from the merchant stored under the product's own id: a
 * missing photo is filled from the merchant's photo fields, and valid coordinates are attached as
 * position263. Null inputs return products unchanged, and a product that throws is skipped.
 */
package id.biz.satset.delivery;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Mart263 {
    public static JSONArray views(JSONObject merchants, JSONArray products) {
        if (merchants == null || products == null) return products;
        for (int i = 0; i < products.length(); i++) try {
            JSONObject product = products.getJSONObject(i);
            JSONObject merchant = merchants.optJSONObject(product.optString("id"));
            if (merchant == null) continue;
            if (product.optString("photo").isEmpty())
                product.put("photo", MartModel.image(MerchantFilter.first(merchant, "storePhotoUrl", "merchantPhotoUrl", "restaurantPhotoUrl", "storePhoto", "bannerUrl", "logoUrl", "logo")));
            JSONObject point = MartMapModel.first(merchant, "lat", "lng", "lat", "lon", "latitude", "longitude");
            if (point != null) product.put("position263", point);
        } catch (Exception ignored) {
        }
        return products;
    }
}
