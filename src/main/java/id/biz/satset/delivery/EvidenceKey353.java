/*
 * Builds a comparison key from an order's identity and proof metadata, and filters an incoming
 * evidence request against the order's "proofs152" entries. The key changes whenever the id,
 * either party or any field of either proof stage changes. The filter copies through only pickup
 * and delivery images that pass every check.
 */
package id.biz.satset.delivery;

import android.util.Base64;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.Locale;

/** Keys and filters order evidence based on the "proofs152" metadata of each stage. */
public final class EvidenceKey353 {

    /**
     * Missing metadata falls back to defaults, so each stage still yields six colon-joined fields
     * in a fixed order.
     */
    public static String stage(JSONObject order, String stage) {
        JSONObject root = order.optJSONObject("proofs152");
        JSONObject value = root == null ? null : root.optJSONObject(stage);
        if (value == null) value = new JSONObject();
        return value.optString("sha256") + ":" + value.optLong("uploadedAt", 0L) + ":"
                + value.optBoolean("serverVerified", false) + ":" + value.optString("by")
                + ":" + value.optInt("version", 0) + ":" + value.optString("imageRef");
    }

    /** Joins the order id, both parties and both proof stages into one key. */
    public static String key(JSONObject order) {
        return order.optString("id", order.optString("_id")) + "|" + order.optString("customerUid") + "|"
                + order.optString("driverUid") + "|" + stage(order, "pickup") + "|" + stage(order, "delivery");
    }

    /** Keeps only JPEG proofs whose hash matches a server-verified version-153 proof by the order's driver. */
    public static JSONObject filter(JSONObject request, String orderId, JSONObject order) throws Exception {
        // A null request or an orderId mismatch aborts the whole filter with a plain Exception
        // rather than returning an empty result.
        if (request == null || !orderId.equals(request.optString("orderId"))) throw new Exception();
        JSONObject filtered = new JSONObject();
        for (String stage : new String[]{"pickup", "delivery"}) {
            JSONObject s = request.optJSONObject(stage);
            JSONObject current = order.optJSONObject("proofs152");
            JSONObject proof = current == null ? null : current.optJSONObject(stage);
            // A stage missing from either the request or the order is skipped, so the result can
            // be an empty object.
            if (s == null || proof == null) continue;
            if (!proof.optBoolean("serverVerified", false) || proof.optInt("version") != 153) continue;
            if (!proof.optString("by").equals(order.optString("driverUid"))) continue;
            if (!proof.optString("sha256").equals(s.optString("sha256"))) continue;
            String img = s.optString("imageBase64");
            // Requires at most 66,000 characters, the exact JPEG data-URI prefix followed only by
            // Base64 characters, and a positive uploadedAt.
            if (img.length() > 66000 || !img.matches("data:image/jpeg;base64,[A-Za-z0-9+/=]+")
                    || s.optLong("uploadedAt", 0L) <= 0) continue;
            // As in Features150, the image bytes are checked only against a sha256 of 64 lowercase
            // hex characters.
            String expected = proof.optString("sha256");
            // The hash is taken over the decoded bytes after the prefix; a decode failure returns
            // null, which never equals expected, so the stage is skipped.
            if (expected.matches("[a-f0-9]{64}") && !expected.equals(sha256Hex(img.substring("data:image/jpeg;base64,".length())))) continue;
            // Only the image, timestamp and hash are copied; any other request fields are dropped.
            JSONObject kept = new JSONObject();
            kept.put("imageBase64", img);
            kept.put("uploadedAt", s.optLong("uploadedAt"));
            kept.put("sha256", s.optString("sha256"));
            filtered.put(stage, kept);
        }
        return filtered;
    }

    private static String sha256Hex(String base64) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Base64.decode(base64, Base64.DEFAULT));
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff keeps negative bytes from sign-extending, so a byte of -1 prints
            // as "ff".
            for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
