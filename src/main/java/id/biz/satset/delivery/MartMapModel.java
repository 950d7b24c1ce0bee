/*
 * Extracts validated latitude and longitude pairs from JSON fields or free text and combines them
 * into store, destination and driver points. pair does the checking, first tries key pairs in
 * order, marked reads text, and points chooses each point's source by priority.
 */
package id.biz.satset.delivery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MartMapModel {
    /**
     * Returns {lat, lon} only when both values parse to finite numbers, latitude lies within
     * ±85.05112878, longitude within ±180, and the pair is not exactly 0,0; anything else,
     * including a null root, gives null.
     */
    public static JSONObject pair(JSONObject root, String latitudeKey, String longitudeKey) {
        if (root == null) return null;
        try {
            Object a = root.opt(latitudeKey), b = root.opt(longitudeKey);
            if (a == null || b == null || a == JSONObject.NULL || b == JSONObject.NULL
                    || a.toString().trim().isEmpty() || b.toString().trim().isEmpty()) return null;
            double latitude = Double.parseDouble(a.toString());
            double longitude = Double.parseDouble(b.toString());
            if (Double.isNaN(latitude) || Double.isInfinite(latitude) || Double.isNaN(longitude)
                    || Double.isInfinite(longitude) || Math.abs(latitude) > 85.05112878
                    || Math.abs(longitude) > 180 || (latitude == 0 && longitude == 0)) return null;
            return new JSONObject().put("lat", latitude).put("lon", longitude);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keys are read two at a time, latitude then longitude, and the first valid pair wins; an odd
     * trailing key is ignored.
     */
    static JSONObject first(JSONObject root, String... keys) {
        for (int i = 0; i + 1 < keys.length; i += 2) {
            JSONObject point = pair(root, keys[i], keys[i + 1]);
            if (point != null) return point;
        }
        return null;
    }

    /**
     * Finds a coordinate pair after an @ or at the start of the text, so "Toko @-6.2,106.8" gives
     * -6.2 and 106.8, then rechecks it through pair.
     */
    static JSONObject marked(String value) {
        Matcher match = Pattern
                .compile("(?:@|^\\s*)(-?\\d{1,2}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)")
                .matcher(value);
        if (!match.find()) return null;
        try {
            return pair(new JSONObject().put("lat", match.group(1)).put("lon", match.group(2)),
                    "lat", "lon");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Store coordinates come from the order, then the merchant, then the order's from text; the
     * destination from the order, then its to text. Live driver coordinates, top-level or under
     * location, replace the order's. Missing points become JSON null, and order must not be null.
     */
    public static JSONObject points(JSONObject order, JSONObject merchant, JSONObject driver) throws Exception {
        Object restaurant = first(order, "pickupLat", "pickupLon", "fromLat", "fromLon", "merchantLat", "merchantLon");
        Object dropoff = first(order, "dropoffLat", "dropoffLon", "toLat", "toLon", "destinationLat", "destinationLon");
        Object position = first(order, "driverLat", "driverLon", "driverLatitude", "driverLongitude");
        if (restaurant == null) {
            restaurant = first(merchant, "lat", "lon", "lat", "lng", "latitude", "longitude");
        }
        if (restaurant == null) restaurant = marked(order.optString("from"));
        if (dropoff == null) dropoff = marked(order.optString("to"));
        JSONObject liveDriver = first(driver, "lat", "lon", "lat", "lng", "latitude", "longitude", "driverLat", "driverLon");
        if (liveDriver == null && driver != null) {
            liveDriver = first(driver.optJSONObject("location"), "lat", "lon", "lat", "lng", "latitude", "longitude");
        }
        if (liveDriver != null) position = liveDriver;
        return new JSONObject().put("store", restaurant == null ? JSONObject.NULL : restaurant)
                .put("destination", dropoff == null ? JSONObject.NULL : dropoff)
                .put("driver", position == null ? JSONObject.NULL : position);
    }
}
