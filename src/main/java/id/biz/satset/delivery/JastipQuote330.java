/*
 * Adds the route distance to a quote preview, under both distance and km, then passes the preview
 * to CustomerOrderFee. It rejects a missing payload, session or activity, and a distance that is
 * non-finite or negative.
 */
package id.biz.satset.delivery;

import org.json.JSONObject;

public final class JastipQuote330 {
  public static void apply(JSONObject payload, JastipOrder275.Session session)
      throws Exception {
    if (payload == null || session == null || session.activity == null)
      throw new IllegalArgumentException("Rute belum tersedia. Hitung ulang tarif.");
    double kilometres = session.activity.lastKm;
    if (!Double.isFinite(kilometres) || kilometres < 0)
      throw new IllegalArgumentException("Jarak belum valid. Hitung ulang rute.");
    payload.put("distance", kilometres);
    payload.put("km", kilometres);
    CustomerOrderFee.apply(payload);
  }
}
