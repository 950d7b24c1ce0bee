/*
 * Decides whether a merchant record belongs to the Food or Mart service by reducing both its type
 * field and the selected service to a mart-or-not flag, and reshapes merchant list bodies into a
 * common field layout. The selected service is a process-wide volatile value set through select
 * and read by the one-argument accepts.
 */
package id.biz.satset.delivery;

import id.biz.satset.integration.SharedSync;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class MerchantFilter {
    private static volatile String service = "Food";
    public static String current() { return service; }
    public static void select(String label) { service = isMart(label) ? "Mart" : "Food"; }
    /**
     * Substring matching on lower case: "SatSet Mart", "Grocery" and "Belanja Harian" count as
     * mart, while null or "" does not.
     */
    static boolean isMart(String value) {
        String raw = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return raw.contains("mart") || raw.contains("grocery") || raw.contains("sembako") || raw.contains("belanja");
    }
    /**
     * Returns the trimmed value of the first key that is present, not JSON null, not a nested
     * object and not blank; numbers come back as text, so 5 gives "5".
     */
    public static String first(JSONObject item, String... keys) {
        if (item == null) return "";
        for (String key : keys) {
            Object value = item.opt(key);
            if (value != null && value != JSONObject.NULL && !(value instanceof JSONObject)
                    && !value.toString().trim().isEmpty()) return value.toString().trim();
        }
        return "";
    }
    /** Reads the merchant type from the top-level fields, falling back to the nested profile. */
    public static String type(JSONObject merchant) {
        String direct = first(merchant, "merchantType", "businessType", "storeType", "type", "serviceType", "service");
        if (!direct.isEmpty()) return direct;
        return first(merchant == null ? null : merchant.optJSONObject("profile"),
                     "merchantType", "businessType", "storeType", "type", "serviceType");
    }
    public static boolean accepts(JSONObject merchant) { return accepts(merchant, service); }
    public static boolean accepts(JSONObject merchant, String selectedService) {
        if (SharedSync.blocked(merchant)) return false;
        // Both sides are reduced to mart or not, so a merchant with no type at all matches any
        // non-mart service such as "Food".
        return merchant != null && isMart(type(merchant)) == isMart(selectedService);
    }
    public static JSONObject normalize(JSONObject merchant, String id) throws Exception {
        // Round-tripping through toString makes a copy, leaving the caller's merchant unchanged.
        JSONObject out = new JSONObject(merchant.toString());
        out.put("_id", id);
        String name = first(out, "merchantName", "storeName", "name");
        String address = first(out, "address", "merchantAddress", "storeAddress");
        if (!name.isEmpty()) { out.put("merchantName", name); out.put("name", name); }
        if (!address.isEmpty()) out.put("address", address);
        // merchantType is set unconditionally, to empty text when neither level has a type, so
        // later reads find it at the top level.
        out.put("merchantType", type(out));
        return out;
    }
    /** Normalizes every merchant object in a merchant list response body. */
    public static String normalizeBody(String body) throws Exception {
        if (body == null) throw new Exception("No body");
        // A literal null body becomes an empty object rather than a parse error.
        if (body.trim().equals("null")) return "{}";
        JSONObject roots = new JSONObject(body);
        JSONObject out = new JSONObject();
        // A top-level error key aborts the whole body, and entries that are not objects are
        // dropped from the output.
        if (roots.has("error")) throw new Exception("Server error");
        Iterator<String> it = roots.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject item = roots.optJSONObject(key);
            if (item != null) out.put(key, normalize(item, key));
        }
        return out.toString();
    }
}
