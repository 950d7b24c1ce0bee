/*
 * Turns an order's payment method into a display label, or returns a fixed fallback when no method
 * is recorded.
 */
package id.biz.satset.delivery;

import org.json.JSONObject;

/** Menyamakan tampilan metode pembayaran. */
public final class PaymentLabels {
    public static String fromOrder(JSONObject order) {
        if (order == null) return "Belum tercatat";
        // "payment.method" is read as one literal key, not as a path. The nested payment object is
        // checked only after all three of these fail.
        Object[] methods = {order.opt("paymentMethod"), order.opt("payment"), order.opt("payment.method")};
        for (Object value : methods) if (value instanceof String && !((String) value).trim().isEmpty()) return label((String) value);
        JSONObject nested = order.optJSONObject("payment");
        return nested != null && nested.opt("method") instanceof String && !nested.optString("method").trim().isEmpty() ? label(nested.optString("method")) : "Belum tercatat";
    }
    public static String label(String raw) {
        if (raw == null) return ""; String value = raw.trim();
        if (value.matches("(?i)QRIS(?:[ _-]+MANUAL)?")) return "QRIS Manual";
        if (value.equalsIgnoreCase("cash") || value.equalsIgnoreCase("cod") || value.equalsIgnoreCase("tunai")) return "Tunai";
        // Values that match no rule come back untrimmed. Matching ignores padding, so "
        // qris_manual " maps to "QRIS Manual".
        return raw;
    }
}
