package id.biz.satset.delivery;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * The chat header's driver: name, plate and initial from the order, then the driver's own record
 * (/drivers/{uid}) for what the order lacks, the photo and the rating line.
 */
final class ChatIdentity107 {
    private ChatIdentity107() {
    }

    static void order(CustomerChat.Session session, JSONObject order) {
        JSONObject driver = order.optJSONObject("driver");
        if (driver == null) driver = new JSONObject();
        String name = order.optString("driverName").trim(), plate = order.optString("driverPlate").trim();
        if (name.isEmpty()) name = first(driver, "name", "fullName", "displayName");
        if (plate.isEmpty()) plate = first(driver, "plate", "plateNumber", "vehiclePlate");
        show(session, name, plate);
        DriverPhoto287.apply(session, order, "driverName");
        String uid = order.optString("driverUid", order.optString("driverId", driver.optString("uid"))).trim();
        if (!MartModel.validId(uid)) return;
        boolean named = !name.isEmpty(), plated = !plate.isEmpty();
        session.a.fb.get("/drivers/" + uid, (ok, body) -> {
            if (!ok || session.closed) return;
            try {
                // "null" (no record) fails to parse and is dropped.
                JSONObject record = new JSONObject(body);
                show(session, named ? "" : first(record, "name", "fullName", "displayName"),
                        plated ? "" : first(record, "plate", "plateNumber", "vehiclePlate"));
                DriverPhoto287.apply(session, record, "name");
                ChatPresentation425.bindIdentity(session, record, "name");
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Empty values leave the header as it is. The initial shows only while no photo was asked
     * for the avatar.
     */
    static void show(CustomerChat.Session session, String name, String plate) {
        if (!name.isEmpty()) {
            session.title.setText(name);
            TextView avatar = session.avatar;
            if (DriverPhoto287.targets.get(avatar) == null) avatar.setText(name.substring(0, 1).toUpperCase());
        }
        if (!plate.isEmpty()) session.plate.setText(plate);
    }

    static String first(JSONObject values, String... keys) {
        for (String key : keys) {
            String value = values.optString(key).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }
}
