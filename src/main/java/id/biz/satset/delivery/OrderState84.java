/*
 * Normalizes free-form order status strings into a small numeric stage scale and Indonesian
 * user-facing labels. Status text is trimmed and uppercased before matching fixed synonym lists,
 * and stage also consults cancellation flags and the driver uid. label prefers specific wording
 * for each status and falls back to the stage of a synthetic order holding only that status.
 * terminal, closedFailure and finishedStatus answer yes or no questions over the same vocabulary.
 */
package id.biz.satset.delivery;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class OrderState84 {
    /**
     * Null becomes an empty string, e.g. " delivered " becomes DELIVERED, so matching never sees
     * case or surrounding spaces.
     */
    static String clean(String value) { return value == null ? "" : value.trim().toUpperCase(Locale.ROOT); }

    /**
     * Exact, case-sensitive membership, so callers pass values already run through clean.
     */
    static boolean one(String status, String... values) { return Arrays.asList(values).contains(status); }

    public static boolean hasDriver(JSONObject order) {
        String uid = order.optString("driverUid", "").trim();
        // A driver counts only when the trimmed uid is 1 to 160 letters, digits, underscores or
        // hyphens and is not the word null in any case; a blank uid fails the pattern.
        return uid.matches("[A-Za-z0-9_-]{1,160}") && !uid.equalsIgnoreCase("null");
    }

    public static boolean paid(JSONObject order) {
        // A null order is unpaid; otherwise a recognised paymentStatus or a true paymentVerified
        // flag is enough.
        return order != null && (one(clean(order.optString("paymentStatus")), "PAID", "VERIFIED", "PAID_VERIFIED", "CASH_PAID", "PAYMENT_CONFIRMED", "SUCCESS") || order.optBoolean("paymentVerified"));
    }

    // 5 finished, 4 delivering, 3 picked up, 2 at/to pickup, 1 driver assigned, 0 searching,
    // -1 cancelled, -3 expired, -4 rejected, -2 unknown.
    public static int stage(JSONObject order) {
        if (order == null) return -2;
        String keyStatus = clean(order.optString("status"));
        // Checks run from completed downward, so completion beats any cancel flag, and the
        // cancelled or canceled booleans override every other status, e.g. ON_TRIP with cancelled
        // true gives -1.
        if (one(keyStatus, "COMPLETED", "DELIVERED", "DONE", "FINISH", "FINISHED", "COMPLETE", "SELESAI")) return 5;
        if (one(keyStatus, "CANCEL", "CANCELLED", "CANCELED", "BATAL", "DIBATALKAN") || order.optBoolean("cancelled") || order.optBoolean("canceled")) return -1;
        if ("EXPIRED".equals(keyStatus)) return -3;
        if (one(keyStatus, "REJECTED", "DECLINED")) return -4;
        if (one(keyStatus, "DELIVERING", "ON_TRIP", "ON_DELIVERY", "TO_DROPOFF", "IN_TRANSIT", "IN_PROGRESS", "EN_ROUTE", "ONGOING", "ARRIVED_DESTINATION", "AT_DESTINATION", "ARRIVED_DROPOFF", "AT_DROPOFF", "COMPLETION_PENDING")) return 4;
        if (one(keyStatus, "PICKED_UP", "ORDER_PICKED_UP")) return 3;
        if (one(keyStatus, "TO_PICKUP", "EN_ROUTE_PICKUP", "ARRIVED_PICKUP", "AT_PICKUP", "ARRIVED", "SHOPPING", "PICKUP", "ON_PICKUP", "PICKING_UP", "DRIVER_ARRIVED")) return 2;
        if (one(keyStatus, "ACCEPTED", "DRIVER_ACCEPTED", "ASSIGNED")) return 1;
        // Pre-pickup statuses become 1 instead of 0 once a valid driver uid exists, e.g. PENDING
        // with driverUid d_42 gives 1, with no uid 0.
        if (one(keyStatus, "SEARCHING", "SEARCHING_DRIVER", "WAITING", "WAITING_DRIVER", "WAITING_MERCHANT", "MERCHANT_PENDING", "MERCHANT_ACCEPTED", "PREPARING", "PREPARING_FOOD", "PROCESSING", "READY", "READY_FOR_PICKUP", "PENDING", "QUEUED", "OFFERED", "NEW", "MATCHING")) return hasDriver(order) ? 1 : 0;
        // Blank or unrecognised statuses give -2, which terminal does not count as final.
        return -2;
    }

    public static boolean terminal(JSONObject order) { int stage = stage(order); return stage == 5 || stage == -1 || stage == -3 || stage == -4; }

    public static String label(String value) {
        String keyStatus = clean(value);
        // Explicit matches give more specific wording than the stage fallback, e.g. ARRIVED_PICKUP
        // reads as arrived while DRIVER_ARRIVED, handled only by the fallback, reads as heading to
        // pickup.
        if (one(keyStatus, "SEARCHING", "SEARCHING_DRIVER", "QUEUED")) return "Mencari driver";
        if (keyStatus.equals("WAITING_MERCHANT")) return "Menunggu konfirmasi toko";
        if (one(keyStatus, "ACCEPTED", "DRIVER_ACCEPTED")) return "Driver ditemukan";
        if (one(keyStatus, "TO_PICKUP", "EN_ROUTE_PICKUP")) return "Driver menuju penjemputan";
        if (one(keyStatus, "ARRIVED_PICKUP", "AT_PICKUP", "ARRIVED", "PICKUP")) return "Driver tiba di penjemputan";
        if (keyStatus.equals("SHOPPING")) return "Driver sedang berbelanja";
        if (keyStatus.equals("WAITING_APPROVAL")) return "Menunggu persetujuan";
        if (one(keyStatus, "PICKED_UP", "ORDER_PICKED_UP")) return "Pesanan sudah diambil";
        if (one(keyStatus, "DELIVERING", "ON_TRIP", "ON_DELIVERY", "TO_DROPOFF", "IN_TRANSIT")) return "Dalam pengantaran";
        if (one(keyStatus, "COMPLETED", "DELIVERED", "DONE", "FINISHED")) return "Pesanan selesai";
        if (one(keyStatus, "CANCELLED", "CANCELED")) return "Pesanan dibatalkan";
        if (keyStatus.equals("EXPIRED")) return "Waktu pesanan habis";
        if (keyStatus.equals("REJECTED")) return "Pesanan ditolak";
        try {
            // The synthetic order carries only the status, so flags and driverUid never apply:
            // PENDING always yields stage 0 and Mencari driver, and COMPLETION_PENDING yields 4
            // and Dalam pengantaran.
            JSONObject order = new JSONObject();
            order.put("status", keyStatus);
            int stage = stage(order);
            if (stage == 5) return "Pesanan selesai";
            if (stage == -1) return "Pesanan dibatalkan";
            if (stage == -3) return "Waktu pesanan habis";
            if (stage == -4) return "Pesanan ditolak";
            if (stage == 4) return "Dalam pengantaran";
            if (stage == 3) return "Pesanan sudah diambil";
            if (stage == 2) return "Driver menuju lokasi penjemputan";
            if (stage == 1) return "Driver ditemukan";
            if (stage == 0) return "Mencari driver";
        } catch (Exception ignored) {}
        // Reached for stage -2, that is blank or unknown statuses.
        return "Status pesanan sedang diperbarui";
    }

    /**
     * Narrower than stage: BATAL or DECLINED are not matched here though stage treats them as
     * cancelled or rejected.
     */
    public static boolean closedFailure(String value) { return one(clean(value), "CANCELLED", "CANCELED", "EXPIRED", "REJECTED"); }

    /**
     * Likewise narrower than stage 5, e.g. SELESAI or FINISH return false here.
     */
    public static boolean finishedStatus(String value) { return one(clean(value), "COMPLETED", "DELIVERED", "DONE", "FINISHED"); }
}
