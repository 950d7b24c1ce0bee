/*
 * Picks the fresher of two location objects: current wins when it has lat, lon and a positive
 * locationUpdatedAt no older than active's timestamp, or active's locationUpdatedAt without one;
 * ties go to current.
 */
package id.biz.satset.delivery;

import org.json.JSONObject;

public class RideLocation106 {
    public static JSONObject choose(JSONObject current, JSONObject active) {
        if (current == null) return active;
        long currentTime = current.optLong("locationUpdatedAt");
        if (currentTime <= 0 || !current.has("lat") || !current.has("lon")) return active;
        if (active == null) return current;
        return currentTime >= active.optLong("timestamp", active.optLong("locationUpdatedAt"))
                ? current : active;
    }
}
