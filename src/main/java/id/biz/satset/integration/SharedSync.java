/*
 * Stateless rules over JSONObject data. blocked and adminAllowed judge access from a role object,
 * canMove gates a driver's depart action on merchant readiness, and total sums a quote. State
 * strings are compared after trimming and upper-casing with Locale.US, so " pending " matches
 * PENDING.
 */
package id.biz.satset.integration;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public final class SharedSync {
  private SharedSync() {
  }

  private static String state(JSONObject root, String key) {
    return root.optString(key, "").trim().toUpperCase(Locale.US);
  }

  /** Memblokir akun yang dinonaktifkan, belum disetujui, atau berstatus tertunda/ditolak. */
  public static boolean blocked(JSONObject role) {
    if (role == null || role.optBoolean("adminDisabled", false)) return true;
    // approved blocks only when the key is present and false. A role without the key is not
    // blocked here.
    if (role.has("approved") && !role.optBoolean("approved", false)) return true;
    for (String key : new String[] {"status", "approvalStatus", "registrationStatus"}) {
      String value = state(role, key);
      // Each of the three keys is checked, and a match on any one blocks. matches needs the whole
      // string, so PENDING_PAYMENT does not block.
      if (value.matches("PENDING|PENDING_REVIEW|REJECTED|DISABLED|SUSPENDED")) return true;
    }
    return false;
  }

  /** Hanya nilai/role administrator eksplisit yang mendapat akses admin. */
  public static boolean adminAllowed(Object value) {
    // A bare Boolean true grants admin. Any other non-JSONObject value, such as the string "true"
    // or null, is refused.
    if (Boolean.TRUE.equals(value)) return true;
    if (!(value instanceof JSONObject)) return false;
    JSONObject role = (JSONObject) value;
    if (role.optBoolean("disabled", false) || role.optBoolean("adminDisabled", false)) return false;
    String kind = state(role, "role");
    return role.optBoolean("isAdmin", false) || kind.matches("ADMIN|SUPER_ADMIN|SUPERADMIN");
  }

  /** Driver hanya boleh berangkat setelah pesanan toko siap. */
  public static boolean canMove(JSONObject status, String action) throws IOException {
    if (!"depart".equals(action)) return true;
    String merchantUid = status.optString("merchantUid", "").trim();
    // Orders with no merchant uid, or the text "null", are not gated.
    if (merchantUid.isEmpty() || "null".equalsIgnoreCase(merchantUid)) return true;
    String order = state(status, "status");
    String merchant = state(status, "merchantStatus");
    if (order.matches("CANCELLED|CANCELED|REJECTED|DELIVERED|COMPLETED"))
      throw new IOException("Pesanan sudah ditutup. Muat ulang pesanan.");
    // When merchantStatus is absent, readiness falls back to the merchantReady flag or an order
    // status of READY. When it is present, only READY counts, so merchantStatus "preparing" with
    // merchantReady true still throws.
    boolean ready = merchant.isEmpty()
        ? status.optBoolean("merchantReady", false) || "READY".equals(order)
        : "READY".equals(merchant);
    if (!ready) throw new IOException("Pesanan toko belum siap. Tunggu merchant menandai Siap Diambil.");
    return true;
  }

  /** Menjumlahkan total belanja, ongkos, biaya tambahan, dan biaya layanan; melempar bila overflow. */
  public static long total(JSONObject quote) {
    // foodTotal wins over cartTotal, and both default to 0. Example: food 25000, fare 10000, extra
    // 0, fee 2000 gives 37000. Math.addExact throws ArithmeticException on long overflow.
    long food = quote.optLong("foodTotal", quote.optLong("cartTotal", 0));
    long fare = quote.optLong("fare", 0);
    long extra = quote.optLong("additionalCost", 0);
    long fee = quote.optLong("serviceFee", 0);
    return Math.addExact(Math.addExact(Math.addExact(food, fare), extra), fee);
  }
}
