/*
 * Builds the values an order view needs: a normalized status, whether the order is Food or Mart,
 * and a driver card assembled from the order, the driver profile and a merchant record, tried in
 * that order. The text and number helpers return empty text or JSONObject.NULL rather than
 * throwing, so a missing source object only moves the lookup on to the next fallback. ratingUpdate
 * validates a finished order and turns one star rating into a map of slash-separated paths that
 * writes the same review under the order and under the driver's reviews.
 */
package id.biz.satset.delivery;

import java.util.Locale;

import org.json.JSONObject;

public final class MartTrackingModel {
    public static String status(JSONObject order) {
        // A missing status gives an empty string, and case and surrounding spaces are normalized,
        // so " active" and "Active" both give "ACTIVE".
        return order.optString("status", "").trim().toUpperCase(Locale.ROOT);
    }

    public static boolean isFood(JSONObject order) {
        // && binds tighter than ||, so the isMart exclusion only qualifies the "Antar Makanan"
        // service check; a merchantType of Food or a SatSet Food label counts as food on its own.
        return "Food".equalsIgnoreCase(order.optString("merchantType")) ||
                "SatSet Food".equalsIgnoreCase(order.optString("serviceLabel")) ||
                "Antar Makanan".equalsIgnoreCase(order.optString("service")) && !isMart(order);
    }

    public static boolean isMart(JSONObject order) {
        return order.optString("merchantType").equalsIgnoreCase("Mart") ||
                order.optString("serviceLabel").equalsIgnoreCase("SatSet Mart");
    }

    static String text(JSONObject source, String... keys) {
        return source == null ? "" : MartModel.text(source, keys);
    }

    /**
     * Walks the keys in order and, for each, takes the top-level value unless it is not a Number,
     * in which case the same key in the nested stats object is tried. The first finite,
     * non-negative number wins. Strings such as "4.5" are not parsed, and with no match the result
     * is JSONObject.NULL, which put stores as a JSON null.
     */
    static Object number(JSONObject source, String... keys) {
        if (source == null) return JSONObject.NULL;
        JSONObject stats = source.optJSONObject("stats");
        for (String key : keys) {
            Object value = source.opt(key);
            if (!(value instanceof Number) && stats != null) value = stats.opt(key);
            if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                if (!Double.isInfinite(number) && !Double.isNaN(number) && number >= 0d) return value;
            }
        }
        return JSONObject.NULL;
    }

    public static JSONObject driver(JSONObject order, JSONObject profile, JSONObject merchant, long now) throws Exception {
        JSONObject output = new JSONObject();
        // Each field starts from the order's driver fields. Name never consults the merchant,
        // while plate, vehicle, phone and photo fall back to the profile and then the merchant.
        String name = text(order, "driverName");
        if (name.isEmpty()) name = text(profile, "name", "driverName", "fullName");
        String plate = text(order, "driverPlate");
        if (plate.isEmpty()) plate = text(profile, "vehiclePlate", "plate", "licensePlate");
        if (plate.isEmpty()) plate = text(merchant, "vehiclePlate", "plate", "licensePlate");
        String vehicle = text(order, "driverVehicle", "driverVehicleName");
        if (vehicle.isEmpty()) vehicle = text(profile, "vehicleName", "vehicle", "motorcycle", "motorType");
        if (vehicle.isEmpty()) vehicle = text(merchant, "vehicleName", "vehicle", "motorcycle", "motorType");
        String phone = text(order, "driverPhone", "driverWhatsapp");
        if (phone.isEmpty()) phone = text(profile, "phone", "whatsapp", "driverPhone");
        if (phone.isEmpty()) phone = text(merchant, "phone", "whatsapp");
        // Photos pass through MartModel.image before the emptiness test, so a value for which it
        // returns empty still moves on to the next source.
        String photo = MartModel.image(text(order, "driverPhoto", "driverPhotoUrl", "driverProfilePhoto"));
        if (photo.isEmpty()) photo = MartModel.image(text(profile, "profilePhotoUrl", "photoUrl", "photo", "profilePhoto"));
        if (photo.isEmpty()) photo = MartModel.image(text(merchant, "profilePhotoUrl", "photoUrl", "photo", "profilePhoto"));
        // The profile's own average is preferred over the copy on the order. A value above 5 is
        // discarded rather than clamped, so 7 becomes null while 4.8 is kept.
        Object rating = number(profile, "ratingAverage", "averageRating", "rating");
        if (rating == JSONObject.NULL) rating = number(order, "driverRating");
        if (rating instanceof Number && ((Number) rating).doubleValue() > 5d) rating = JSONObject.NULL;
        Object reviews = number(profile, "ratingCount", "reviewCount", "ratingsCount");
        Object completed = number(profile, "completedCount", "totalCompleted", "completedOrders");
        Object ageDays = JSONObject.NULL;
        // Account age prefers the merchant record's creation time over the profile's.
        Object createdAt = number(merchant, "createdAt", "registeredAt");
        if (createdAt == JSONObject.NULL) createdAt = number(profile, "createdAt", "registeredAt");
        if (createdAt instanceof Number) {
            long value = ((Number) createdAt).longValue();
            // Timestamps below this bound are taken as seconds and converted to milliseconds.
            if (value > 0L && value < 1_000_000_000_000L) value *= 1000L;
            // Whole days by integer division: a value 3.5 days before now gives 3. A zero or
            // future timestamp leaves ageDays null.
            if (value > 0L && value <= now) ageDays = (now - value) / 86_400_000L;
        }
        return output.put("uid", order.optString("driverUid")).put("name", name).put("plate", plate)
                .put("vehicle", vehicle).put("phone", phone).put("photo", photo).put("rating", rating)
                .put("reviews", reviews).put("completed", completed).put("ageDays", ageDays);
    }

    /**
     * Checks, in order, that the ids are valid and the actor is the order's customer, that the
     * order is at stage 5, that rating is 1 to 5, and that no positive customerRating exists yet;
     * each failure throws with a user-facing message. Nothing is written here: the returned object
     * maps paths to values, with the same review object placed under the order and under
     * driverReviews/driverUid/orderId for the caller to apply.
     */
    public static JSONObject ratingUpdate(JSONObject order, String actor, int rating, long now) throws Exception {
        String orderId = order.optString("id");
        String driverUid = order.optString("driverUid");
        if (!MartModel.validId(orderId) || !MartModel.validId(driverUid) || !MartModel.validId(actor)
                || !actor.equals(order.optString("customerUid"))) {
            throw new Exception("Pesanan ini tidak dapat dinilai oleh akun ini.");
        }
        if (stage(order) != 5) throw new Exception("Rating tersedia setelah pesanan selesai.");
        if (rating < 1 || rating > 5) throw new Exception("Pilih rating 1 sampai 5 bintang.");
        // optInt yields 0 when the field is missing, so only an earlier positive rating blocks a
        // second one.
        if (order.optInt("customerRating") > 0) throw new Exception("Rating pesanan sudah tersimpan.");

        JSONObject review = new JSONObject()
                .put("rating", rating)
                .put("stars", rating)
                .put("comment", "")
                .put("customerUid", actor)
                .put("driverUid", driverUid)
                .put("orderId", orderId)
                .put("createdAt", now);

        return new JSONObject()
                .put("orders/" + orderId + "/customerRating", rating)
                .put("orders/" + orderId + "/customerComment", "")
                .put("orders/" + orderId + "/customerReview", review)
                .put("orders/" + orderId + "/ratingUpdatedAt", now)
                .put("driverReviews/" + driverUid + "/" + orderId, review);
    }

    public static int stage(JSONObject order) {
        return OrderState84.stage(order);
    }
}
