package id.biz.satset.delivery;

import id.biz.satset.pricing.FairTariff331;

import org.json.JSONObject;

/**
 * The tariff of a route quote. It does no I/O, so it may run on the main thread: the distance is
 * the one RouteQuoteGuard has already routed for the same pickup, drop-off and service.
 */
final class Pricing {
    private Pricing() {}

    /**
     * Returns {from, to, service, voucher, km, fare, summary}. Until the route for these inputs is
     * ready, km and fare are 0 and the summary says so; a fare the tariff refuses gives its reason.
     */
    static JSONObject tariff(String from, String to, String service, String voucher) {
        JSONObject result = new JSONObject();
        try {
            result.put("from", from).put("to", to).put("service", service).put("voucher", voucher).put("km", 0).put("fare", 0).put("summary", "Rute belum dihitung");
            for (MainActivity activity : RouteQuoteGuard.STATES.keySet()) {
                if (!RouteQuoteGuard.ready(activity, service, from, to)) continue;
                int fare = FairTariff331.fare(activity.lastKm, service);
                result.put("km", activity.lastKm).put("fare", fare).put("summary", "Tarif " + activity.rupiah(fare));
            }
        } catch (Exception e) {
            try { result.put("fare", 0).put("summary", e.getMessage()); } catch (Exception ignored) {}
        }
        return result;
    }
}
