package id.biz.satset.delivery;

import id.biz.satset.pricing.Pricing184;

/**
 * Customer-side pricing facade. Delegates to the shared pricing module.
 */
public final class CustomerFarePolicy {
    private CustomerFarePolicy() {
    }

    /**
     * Returns Pricing184's fare unchanged, with no customer-side adjustment.
     */
    public static int fare(double distanceKm, String serviceType) {
        return Pricing184.fare(distanceKm, serviceType);
    }
}
