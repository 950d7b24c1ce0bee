/*
 * Exposes a pricing entry point whose public methods all forward to FairTariff331. The plain and
 * Baseline variants therefore give identical results and throw the same IllegalArgumentException
 * on unknown services or invalid orders.
 */
package id.biz.satset.pricing;

import org.json.JSONObject;

public final class Pricing184 {
  public static final String VERSION = "2026-10-13-three-services-v7";

  /**
   * The private constructor keeps this static helper from being instantiated.
   */
  private Pricing184() {}

  private static long money(JSONObject object, String key, long fallback) {
    Object raw = object.opt(key);
    if (raw == null || raw == JSONObject.NULL) return fallback;
    if (!(raw instanceof Number)) throw new IllegalArgumentException("Nilai biaya tidak valid: " + key);
    double value = ((Number) raw).doubleValue();
    if (!Double.isFinite(value) || value < 0 || value != Math.floor(value)
      || value > Integer.MAX_VALUE)
      throw new IllegalArgumentException("Nilai biaya tidak valid: " + key);
    return (long) value;
  }

  private static boolean merchant(JSONObject order) {
    for (String key : new String[] {"merchantUid", "merchantId"}) {
      String value = order.optString(key, "").trim();
      if (!value.isEmpty() && !value.equalsIgnoreCase("null")) return true;
    }
    return false;
  }

  /**
   * Both apply variants change the order in place and leave alone any order that already has
   * pricingPolicyVersion.
   */
  public static void apply(JSONObject order) { FairTariff331.apply(order); }
  public static void applyBaseline(JSONObject order) throws Exception { FairTariff331.apply(order); }

  /**
   * Returns the gross fare at zero distance, for example 8696 for ride with the default tariffs.
   */
  public static int baseNet(String service) { return FairTariff331.baseNet(service); }
  public static int baseNetBaseline(String service) {
    return FairTariff331.baseNet(service);
  }
  public static int fare(double distanceKm, String service) {
    return FairTariff331.fare(distanceKm, service);
  }
  public static int fareBaseline(double distanceKm, String service) {
    return FairTariff331.fare(distanceKm, service);
  }
  public static int percent(String service) { return FairTariff331.percent(service); }
  public static int percentBaseline(String service) {
    return FairTariff331.percent(service);
  }
  public static String service(String raw) { return FairTariff331.service(raw); }
  /**
   * Recomputes the customer total from the stored order fields; MoneyUi184 falls back to this when
   * customerTotal is missing.
   */
  public static long total(JSONObject order) { return FairTariff331.totalOrder(order); }
}
