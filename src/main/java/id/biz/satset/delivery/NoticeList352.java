/*
 * Merges notice entries keyed by id into a shared output list. It skips deleted, inactive and
 * expired entries, and for customers any audience outside customer, semua or all. It copies each
 * kept entry with its key stored as "id" and skips ids already in the list. It also maps an error
 * text to one of two fixed user messages and picks a notice's timestamp.
 */
package id.biz.satset.delivery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class NoticeList352 {
    public static void append(ArrayList<JSONObject> output, JSONObject input, boolean customer, long now) throws Exception {
        if (input == null) return;
        for (Iterator<String> iterator = input.keys(); iterator.hasNext();) {
            String id = iterator.next();
            JSONObject value = input.optJSONObject(id);
            // A missing active flag counts as active.
            if (value == null || value.optBoolean("deleted", false) || !value.optBoolean("active", true)) continue;
            long expiresAt = value.optLong("expiresAt", 0);
            // expiresAt of 0 or absent means the notice never expires.
            if (expiresAt > 0 && expiresAt <= now) continue;
            String audience = value.optString("audience", "semua").toLowerCase(Locale.ROOT);
            if (customer && !Arrays.asList("customer", "semua", "all").contains(audience)) continue;
            boolean exists = false;
            // Linear scan; the first entry with a given id wins, so earlier inputs keep priority
            // across calls.
            for (JSONObject item : output) if (id.equals(item.optString("id"))) exists = true;
            if (!exists) {
                // Copying through toString lets the id be added without changing the input object.
                JSONObject copy = new JSONObject(value.toString());
                copy.put("id", id);
                output.add(copy);
            }
        }
    }

    public static String error(String message) {
        // A null message becomes "null" and falls through to the connection message.
        String value = String.valueOf(message).toLowerCase(Locale.ROOT);
        if (value.contains("401") || value.contains("token") || value.contains("session") || value.contains("sesi"))
            return "Sesi akun perlu diperbarui. Buka ulang aplikasi atau masuk kembali, lalu coba lagi.";
        return "Notifikasi belum dapat dimuat. Periksa koneksi lalu coba lagi.";
    }

    public static long time(JSONObject value) {
        // Uses createdAt, else timestamp, else time, else 0.
        return value.optLong("createdAt", value.optLong("timestamp", value.optLong("time", 0)));
    }
}
