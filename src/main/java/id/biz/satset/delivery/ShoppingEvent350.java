/*
 * Pure checks on order JSON for the shopping-change flow. pending returns the shoppingChange572
 * object only when the viewer is the order's customer, the service names jastip, the status is not
 * terminal, and the change is PENDING with a well-formed id and a future expiresAt; otherwise
 * null. summary counts original items that have no available matching proposed item and picks one
 * of two messages.
 */
package id.biz.satset.delivery;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validasi ringan usulan belanja secara murni (dapat diuji tanpa WebView). */
public final class ShoppingEvent350 {
    /**
     * The service name falls back through service, serviceType, serviceName, then type; a present
     * but empty field stops the fallback. Status is a substring match, so e.g.
     * "CANCELLED_BY_DRIVER" is terminal. now and expiresAt must share units; a missing expiresAt
     * reads 0 and counts as expired.
     */
    public static JSONObject pending(JSONObject order, String uid, long now) {
        if (order == null || uid == null || uid.isEmpty() || !uid.equals(order.optString("customerUid"))) return null;
        String service = order.optString("service", order.optString("serviceType",
                order.optString("serviceName", order.optString("type")))).toLowerCase(Locale.ROOT);
        String status = order.optString("status").toUpperCase(Locale.ROOT);
        if (!service.contains("jastip") || status.matches(".*(CANCEL|COMPLETE|FINISH|DELIVERED|EXPIRED|REJECTED|SELESAI|DIBATALKAN).*")) return null;
        JSONObject change = order.optJSONObject("shoppingChange572");
        if (change != null && "PENDING".equals(change.optString("status"))
                && change.optString("id").matches("[A-Za-z0-9_-]{1,160}")
                && change.optLong("expiresAt", 0L) > now) return change;
        return null;
    }

    /**
     * An original item is kept when some proposed item has the same id and is not marked
     * available:false, since a missing flag means available. E.g. originals A, B and proposed A
     * only gives 1 missing.
     */
    public static String summary(JSONObject proposal) {
        JSONArray original = proposal.optJSONArray("originalItems");
        JSONArray proposed = proposal.optJSONArray("proposedItems");
        int missing = 0;
        if (original != null) for (int i = 0; i < original.length(); i++) {
            JSONObject item = original.optJSONObject(i);
            if (item == null) continue;
            boolean kept = false;
            if (proposed != null) for (int j = 0; j < proposed.length(); j++) {
                JSONObject candidate = proposed.optJSONObject(j);
                if (candidate != null && item.optString("id").equals(candidate.optString("id"))
                        && candidate.optBoolean("available", true)) {
                    kept = true;
                    break;
                }
            }
            if (!kept) missing++;
        }
        return missing > 0
                ? missing + " barang kosong atau tidak dibeli. Periksa pengganti dan total belanja sebelum menyetujui."
                : "Driver mengubah rincian barang. Periksa jumlah, harga, dan total belanja sebelum menyetujui.";
    }
}
