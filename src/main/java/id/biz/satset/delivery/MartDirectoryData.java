/*
 * Turns a catalog JSON object keyed by merchant id into Store records for mart-type merchants,
 * then filters, sorts and formats them. parse reads fields through first and number, which accept
 * several key spellings, and measures distance with km; filter works on the parsed list, and the
 * formatters show a dash for null fields.
 */
package id.biz.satset.delivery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MartDirectoryData {
    /**
     * Returns the trimmed text of the first key holding a non-blank scalar, skipping JSON null,
     * objects and arrays; with keys name, storeName and a blank name, storeName wins. A null
     * source gives an empty string.
     */
    static String first(JSONObject source, String... keys) {
        if (source == null) return "";
        for (String key : keys) {
            Object value = source.opt(key);
            if (value != null && value != JSONObject.NULL
                    && !(value instanceof JSONObject) && !(value instanceof JSONArray)
                    && !value.toString().trim().isEmpty()) return value.toString().trim();
        }
        return "";
    }

    /**
     * Commas become dots before parsing, so "4,5" gives 4.5; a missing key, unparsable text, NaN
     * or infinity all give null.
     */
    static Double number(JSONObject source, String... keys) {
        String raw = first(source, keys);
        try {
            double value = Double.parseDouble(raw.replace(',', '.'));
            return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 1 for the listed on words, 0 for the listed off words and -1 for anything else,
     * including empty input; case is ignored.
     */
    static int state(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        if (Arrays.asList("true", "1", "open", "buka", "online").contains(normalized)) return 1;
        if (Arrays.asList("false", "0", "closed", "tutup", "offline").contains(normalized)) return 0;
        return -1;
    }

    /**
     * Fields left null mean unknown or out of range; open holds the tri-state from state, and raw
     * keeps the source merchant object.
     */
    public static final class Store {
        public String id;
        public String name;
        public String address;
        public String logo;
        public int open;
        public Double rating;
        public Long reviews;
        public Double distance;
        public Double eta;
        public boolean promo;
        public JSONObject raw;
    }

    public static List<Store> parse(String json, Double originLat, Double originLng, long now) throws JSONException {
        List<Store> result = new ArrayList<>();
        JSONObject root = new JSONObject(json);
        // An error marker fails the whole parse, so a failed request is not read as an empty
        // catalog.
        if (root.has("_satsetCatalogError") || root.has("error")) throw new JSONException("Catalog request failed");
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject merchant = root.optJSONObject(key);
            if (merchant == null) continue;
            String type = first(merchant, "merchantType", "businessType", "storeType", "type", "serviceType", "service");
            if (type.isEmpty()) type = first(merchant.optJSONObject("profile"), "merchantType", "businessType", "storeType", "type", "serviceType");
            String normalized = type.toLowerCase(Locale.ROOT);
            // Substring match on the lowercased type: "Minimarket" passes because it contains
            // "mart".
            if (!(normalized.contains("mart") || normalized.contains("grocery") || normalized.contains("sembako") || normalized.contains("belanja"))) continue;
            Store store = new Store();
            store.raw = merchant;
            store.id = key;
            store.name = first(merchant, "merchantName", "storeName", "name");
            if (store.name.isEmpty()) store.name = "Toko SatSet Mart";
            store.address = first(merchant, "address", "merchantAddress", "storeAddress");
            store.logo = first(merchant, "logo", "storePhoto", "profilePhoto", "merchantPhoto", "photoUrl", "logoUrl");
            store.open = state(first(merchant, "open", "isOpen", "storeOpen", "isOnline", "online", "operatingStatus"));
            // Features150.state receives the whole store, so the parsed value is stored first and
            // then replaced by its result.
            store.open = Features150.state(store);
            store.rating = number(merchant, "rating", "averageRating", "ratingAverage", "merchantRating");
            if (store.rating != null && (store.rating < 0 || store.rating > 5)) store.rating = null;
            Double reviews = number(merchant, "ratingCount", "reviewCount", "totalReviews", "reviewsCount");
            // Only non-negative whole counts survive: "12" gives 12, while "12.5" gives null.
            store.reviews = reviews == null || reviews < 0 || reviews != Math.floor(reviews) ? null : reviews.longValue();
            store.eta = number(merchant, "etaMinutes", "estimatedMinutes", "deliveryEtaMinutes");
            if (store.eta != null && (store.eta < 0 || store.eta > 1440)) store.eta = null;
            Double lat = number(merchant, "lat", "latitude");
            Double lng = number(merchant, "lng", "longitude", "lon");
            // The nested location object is used only when either top-level coordinate is missing.
            if (lat == null || lng == null) {
                JSONObject point = merchant.optJSONObject("location");
                lat = number(point, "lat", "latitude");
                lng = number(point, "lng", "longitude", "lon");
            }
            if (valid(originLat, originLng) && valid(lat, lng)) store.distance = km(originLat, originLng, lat, lng);
            store.promo = state(first(merchant, "hasPromo", "promoActive", "promoEnabled")) == 1;
            Double promoDiscount = number(merchant, "discountPercent", "discountAmount");
            if (promoDiscount != null && promoDiscount > 0) store.promo = true;
            JSONObject promo = merchant.optJSONObject("promo");
            // A promo object overrides the flag and discount checks; a positive end time earlier
            // than now switches the promo off.
            if (promo != null) {
                store.promo = state(first(promo, "active", "enabled")) == 1;
                Double expiresAt = number(promo, "endAt", "expiresAt");
                if (expiresAt != null && expiresAt > 0 && expiresAt < now) store.promo = false;
            }
            result.add(store);
        }
        return result;
    }

    static boolean valid(Double lat, Double lng) {
        return lat != null && lng != null && !lat.isNaN() && !lng.isNaN() && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
    }

    /**
     * Haversine distance in kilometres on a 6371 km sphere; two points one degree of latitude
     * apart give about 111.2 km. Clamping 1 - value at zero keeps rounding from producing NaN.
     */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double value = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(value), Math.sqrt(Math.max(0, 1 - value)));
    }

    /**
     * distanceMode 2 forces open-only and 3 forces promo-only; distanceMode 1 or sort 1 orders by
     * nearest, sort 2 by highest rating, sort 3 by name alone, with name as tie-breaker. Any other
     * sort keeps parse order, and an empty query filters nothing out.
     */
    public static List<Store> filter(List<Store> source, String query, int distanceMode, boolean openOnly, boolean promoOnly, int sort) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Store> result = new ArrayList<>();
        for (Store store : source) {
            if (Features150.searchText(store).contains(needle)
                    && (!(distanceMode == 2 || openOnly) || store.open == 1)
                    && (!(distanceMode == 3 || promoOnly) || store.promo)) result.add(store);
        }
        boolean nearest = distanceMode == 1 || sort == 1;
        if (nearest || sort == 2 || sort == 3) Collections.sort(result, (a, b) -> {
            if (nearest) {
                int compare = compareKnown(a.distance, b.distance, false);
                if (compare != 0) return compare;
            } else if (sort == 2) {
                int compare = compareKnown(a.rating, b.rating, true);
                if (compare != 0) return compare;
            }
            return a.name.compareToIgnoreCase(b.name);
        });
        return result;
    }

    /**
     * Unknown values sort last in both directions: ratings 4.8, null, 4.2 sorted descending give
     * 4.8, 4.2, null.
     */
    static int compareKnown(Double a, Double b, boolean descending) {
        if (a == null && b == null) return 0;
        if (a == null) return 1;
        if (b == null) return -1;
        return descending ? Double.compare(b, a) : Double.compare(a, b);
    }

    /**
     * The Indonesian locale gives a comma decimal, so 2.36 km shows as "2,4 km".
     */
    public static String distance(Store store) {
        return store.distance == null ? "— km" : String.format(new Locale("id", "ID"), "%.1f km", store.distance);
    }

    /**
     * Rounded to whole minutes: 12.6 shows as "± 13 menit".
     */
    public static String eta(Store store) {
        return store.eta == null ? "— menit" : "± " + String.format(Locale.ROOT, "%.0f", store.eta) + " menit";
    }

    public static String rating(Store store) {
        return store.rating == null ? "—" : String.format(Locale.ROOT, "%.1f", store.rating);
    }
}
