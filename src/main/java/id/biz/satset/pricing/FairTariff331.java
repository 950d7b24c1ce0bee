/*
 * Computes delivery fares and the full price breakdown of an order. It checks them against
 * operational settings when those are loaded, and against built-in defaults otherwise. service
 * normalises free text to one of five service kinds, settings reads the runtime settings by
 * reflection, and rule picks the tariff for one service. fare turns a distance into a gross fare
 * that leaves the net tariff after the 8 percent driver commission. apply recomputes that fare,
 * checks it against the fare the order already carries, and writes commissions, merchant shares,
 * fees, discount and customer total into the order; totalOrder adds those stored fields again.
 */
package id.biz.satset.pricing;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.json.JSONObject;

public final class FairTariff331 {
  public static final String VERSION = "2026-11-02-driver8-discount500-v9";
  private static final ThreadLocal<String> LAST_SERVICE = new ThreadLocal<>();

  /**
   * Matching is by substring and the first group wins, so "food mart" is food and "titip makanan"
   * is jastip; null or unmatched text throws IllegalArgumentException.
   */
  public static String service(String raw) {
    String value = raw == null ? "" : raw;
    String s = value.toLowerCase(Locale.ROOT).trim();
    String service = s.matches(".*(jastip|jadtim|titip).*") ? "jastip"
      : s.matches(".*(food|makan).*") ? "food"
      : s.matches(".*(mart|belanja).*") ? "mart"
      : s.matches(".*(express|paket|kirim|barang|kurir).*") ? "express"
      : s.matches(".*(ride|bike|ojek|motor|penumpang).*") ? "ride" : null;
    if (service == null) throw new IllegalArgumentException("Layanan tidak dikenal.");
    return service;
  }

  /**
   * Returns null when the class is absent, the field cannot be read, or the field holds null, and
   * callers then use the built-in defaults. Loaded settings whose tariffSchema is not 9 throw
   * instead.
   */
  public static JSONObject settings() {
    try {
      Class<?> runtime = Class.forName("id.biz.satset.control.OperationalRuntime");
      Field field = runtime.getDeclaredField("settings");
      field.setAccessible(true); JSONObject value = (JSONObject) field.get(null);
      if (value != null && value.optInt("tariffSchema") != 9)
        throw new IllegalArgumentException("Perbarui Worker tarif v9 dan muat ulang aplikasi.");
      return value;
    } catch (ClassNotFoundException ignored) {
      return null;
    } catch (IllegalArgumentException invalid) {
      throw invalid;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Loaded settings must enable the service and give it commission 8, fee 1500 and basis net, or
   * this throws; keys missing from them end up as the wrapped "Tarif belum tersedia." error.
   */
  public static JSONObject rule(String service) {
    String kind = service(service);
    try {
      JSONObject value = settings();
      if (value != null) {
        if (!value.getJSONObject("services").optBoolean(kind))
          throw new IllegalArgumentException("Layanan dinonaktifkan.");
        JSONObject rule = value.getJSONObject("tariffs").getJSONObject(kind);
        if (rule.optInt("commissionPercent") != 8 || rule.optInt("customerServiceFee") != 1500
          || !"net".equals(rule.optString("basis")))
          throw new IllegalArgumentException("Pengaturan tarif belum sesuai v9.");
        return rule;
      }
      // Defaults: ride includes 4 km at base 8000, food 3 km at 7500, mart and jastip 3 km at
      // 8000, and express 3 km at 8500. Ride and food add 2200 per extra km and the others 2500;
      // only jastip adds a 3500 net fee.
      return new JSONObject()
        .put("includedKm", kind.equals("ride") ? 4 : 3)
        .put("base", kind.equals("express") ? 8500 : kind.equals("food") ? 7500 : 8000)
        .put("extraPerKm", kind.equals("ride") || kind.equals("food") ? 2200 : 2500)
        .put("jastipFeeNet", kind.equals("jastip") ? 3500 : 0)
        .put("commissionPercent", 8).put("customerServiceFee", 1500).put("basis", "net");
    } catch (IllegalArgumentException invalid) { throw invalid; }
    catch (Exception e) { throw new IllegalArgumentException("Tarif belum tersedia.", e); }
  }

  public static int fare(double distanceKm, String service) {
    String kind = service(service); LAST_SERVICE.set(kind);
    // Distance must be finite and between 0 and 1000 km. With settings loaded it must also be
    // within delivery.maxDistanceKm, and the delivery object is then required.
    if (Double.isNaN(distanceKm) || Double.isInfinite(distanceKm) || distanceKm < 0
      || distanceKm > 1000) throw new IllegalArgumentException("Jarak tidak valid.");
    try {
      JSONObject rule = rule(kind);
      JSONObject value = settings();
      if (value != null && distanceKm > value.getJSONObject("delivery").optInt("maxDistanceKm", 1000))
        throw new IllegalArgumentException("Jarak di luar batas layanan.");
      // The tiny subtraction stops floating-point noise from rounding an exact amount up by one
      // rupiah. Example, ride at 6.5 km: 2.5 km over the included 4, times 2200, gives 5500.
      long extra = (long) Math.ceil(Math.max(0, distanceKm - rule.getDouble("includedKm"))
        * rule.getLong("extraPerKm") - 0.00000001);
      // Example continued: net is 8000 + 0 + 5500 = 13500. The next step gives floor((1350000 -
      // 50) / 92) + 1 = 14674, whose rounded 8 percent commission of 1174 leaves exactly 13500.
      long net = rule.getLong("base") + rule.optLong("jastipFeeNet") + extra;
      // Gross fare derived from the net amount and the 92% left after the 8% driver commission.
      long total = (long) Math.floor((net * 100.0 - 50.0) / 92.0) + 1L;
      if (total > Integer.MAX_VALUE) throw new IllegalArgumentException("Total terlalu besar.");
      return (int) total;
    } catch (IllegalArgumentException invalid) { throw invalid; }
    catch (Exception e) { throw new IllegalArgumentException("Tarif belum tersedia.", e); }
  }
  /**
   * Gross fare at zero distance, for example 8696 for ride with the defaults, whose net is 8000.
   */
  public static int baseNet(String service) { return fare(0, service); }
  /**
   * percent and feeFor still validate the service and throw for unknown text, then return the
   * fixed rate.
   */
  public static int percent(String service) { service(service); return 8; }
  public static int fee() { return 1500; }
  public static int feeFor(String service) { service(service); return 1500; }
  /**
   * Clamps to the range 0 to 500, so 800 gives 500 and -20 gives 0.
   */
  public static int discount(int amount) { return Math.min(500, Math.max(0, amount)); }

  /**
   * Math.addExact throws ArithmeticException instead of wrapping near Integer.MAX_VALUE.
   */
  public static int total(int orderAmount) { return Math.addExact(orderAmount, 1500); }

  /**
   * An absent key or JSON null returns the fallback unchecked. A present value must be a whole,
   * non-negative number no larger than Integer.MAX_VALUE, so 12.5, -1 and the string "12" all
   * throw.
   */
  public static long money(JSONObject object, String key, long fallback) {
    Object raw = object.opt(key);
    if (raw == null || raw == JSONObject.NULL) return fallback;
    if (!(raw instanceof Number)) throw new IllegalArgumentException("Biaya harus angka: " + key);
    double value = ((Number) raw).doubleValue();
    if (Double.isNaN(value) || Double.isInfinite(value) || value < 0
      || value != Math.floor(value) || value > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Biaya tidak valid: " + key);
    return (long) value;
  }

  /**
   * Runs once per order: an order that already has pricingPolicyVersion is left untouched, and a
   * successful run writes that key. Every failure surfaces as IllegalArgumentException, and
   * unexpected ones are wrapped.
   */
  public static void apply(JSONObject order) {
    if (order == null) throw new IllegalArgumentException("Pesanan tidak valid.");
    if (order.has("pricingPolicyVersion")) return;
    try {
      // A missing gate class or method is skipped, but an exception thrown inside
      // ensurePricingReady arrives as InvocationTargetException and rejects the order.
      try { Class.forName("id.biz.satset.delivery.PromoChoice240")
        .getMethod("ensurePricingReady").invoke(null); }
      catch (ClassNotFoundException | NoSuchMethodException ignored) {}
      catch (InvocationTargetException gate) {
        throw new IllegalArgumentException("Pengaturan tarif belum segar. Muat ulang rute.", gate);
      }
      String kind = service(order.optString("service", order.optString("serviceType")));
      Object rawDistance = order.opt("distance");
      if (!(rawDistance instanceof Number)) throw new IllegalArgumentException("Jarak belum tersedia.");
      double km = ((Number) rawDistance).doubleValue();
      int delivery = fare(km, kind);
      int driverCommission = (int) Math.round(delivery * 0.08);
      // The inner lookup runs first, so an invalid fare throws even when originalFare is present.
      // The stored fare must equal the recomputed one, so an order priced under other tariffs or
      // settings is rejected.
      long legacyFare = money(order, "originalFare", money(order, "fare", 0));
      if (legacyFare != delivery) throw new IllegalArgumentException("Tarif berubah. Hitung ulang rute.");
      long foodTotal = money(order, "foodTotal", money(order, "cartTotal", 0));
      long additional = money(order, "additionalCost", 0);
      if (order.has("foodTotal") && order.has("cartTotal")
        && money(order, "cartTotal", 0) != foodTotal)
        throw new IllegalArgumentException("Subtotal berbeda.");

      boolean shopping = kind.equals("food") || kind.equals("mart");
      // Only food, mart and jastip may carry a subtotal, and jastip keeps merchant income at 0.
      if (!shopping && !kind.equals("jastip") && foodTotal > 0)
        throw new IllegalArgumentException("Subtotal tidak sesuai layanan.");
      String merchant = order.optString("merchantUid", order.optString("merchantId", "")).trim();
      // The literal strings "null" and "undefined" count as no merchant.
      boolean hasMerchant = !merchant.isEmpty() && !merchant.equals("null")
        && !merchant.equals("undefined");
      if (hasMerchant && !shopping) throw new IllegalArgumentException("Merchant hanya Food/Mart.");
      // Example: a merchant food order with subtotal 40000 gives commission 6000 and merchant
      // income 34000.
      int merchantPercent = hasMerchant && shopping ? 15 : 0;
      long merchantCommission = Math.round(merchantPercent * foodTotal / 100.0);
      long merchantIncome = shopping ? foodTotal - merchantCommission : 0;
      // The 1000 is the 1500 service fee less the 500 discount recorded below. Example, ride at
      // 6.5 km with no subtotal: 14674 + 1000 = 15674.
      long total = delivery + foodTotal + additional + 1000;
      if (total > Integer.MAX_VALUE) throw new IllegalArgumentException("Total terlalu besar.");
      JSONObject settings = settings();
      // Loaded settings must supply pricingVersion, or the lookup throws and the error is wrapped.
      String version = settings == null ? VERSION : settings.getString("pricingVersion");
      JSONObject pricing = new JSONObject()
        .put("policyVersion", version).put("service", kind)
        .put("distanceKm", km).put("deliveryFare", delivery)
        .put("driverCommissionPercent", 8)
        .put("driverCommission", driverCommission)
        .put("driverIncome", delivery - driverCommission)
        .put("merchantCommissionPercent", merchantPercent)
        .put("merchantCommission", merchantCommission)
        .put("merchantIncome", merchantIncome)
        .put("customerServiceFee", 1500).put("customerTotal", total)
        .put("discount", 500);
      pricing.put("jastipFeeNet", rule(kind).optInt("jastipFeeNet"));
      // The order keeps flat copies of the nested pricing values, and cashToCollect equals
      // customerTotal.
      order.put("fare", delivery).put("originalFare", delivery)
        .put("driverCommissionPercent", 8).put("driverCommission", driverCommission)
        .put("driverIncome", delivery - driverCommission)
        .put("merchantCommissionPercent", merchantPercent)
        .put("merchantCommission", merchantCommission)
        .put("merchantIncome", merchantIncome).put("serviceFee", 1500)
        .put("customerServiceFee", 1500).put("customerTotal", total).put("cashToCollect", total)
        .put("discount", 500)
        .put("pricingPolicyVersion", version).put("pricing", pricing);
      // voucher is removed, which leaves the fixed 500 discount as the only reduction in the
      // stored totals.
      order.remove("voucher");
    } catch (IllegalArgumentException invalid) { throw invalid; }
    catch (Exception e) { throw new IllegalArgumentException("Perhitungan tarif belum tersedia.", e); }
  }

  /**
   * Returns false without changes for a null order or a non-shopping service, but unknown service
   * text still throws.
   */
  public static boolean applyShopping(JSONObject order) {
    if (order == null) return false;
    String kind = service(order.optString("service", order.optString("serviceType")));
    if (!kind.equals("food") && !kind.equals("mart")) return false;
    apply(order); return true;
  }

  /**
   * Missing fields count as 0 and are not checked the way money checks them. For an order priced
   * by apply, 0 + 14674 + 0 + 1500 - 500 gives 15674, the stored customerTotal.
   */
  public static long totalOrder(JSONObject order) {
    long total = Math.addExact(
      Math.addExact(order.optLong("foodTotal", order.optLong("cartTotal")), order.optLong("fare")),
      Math.addExact(order.optLong("additionalCost"), order.optLong("serviceFee")));
    String version = order.optString("pricingPolicyVersion");
    return version.equals("2026-11-02-driver8-discount500-v9")
      || version.startsWith("admin-control-v1-")
      || version.matches("2026-10-(29-fair-five-services-v8|13-three-services-v7"
        + "|12-service-fee-v6|08-operational-v5|08-net-v4|07-fees-v3)")
      ? Math.subtractExact(total, order.optLong("discount"))
      : total;
  }
}
