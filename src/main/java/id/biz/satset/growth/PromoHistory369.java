/*
 * Returns the URL when PromoOrigin367 allows it, otherwise null.
 */
package id.biz.satset.growth;

public final class PromoHistory369 {
    public static String history(String url) {
        return PromoOrigin367.allowed(url) ? url : null;
    }
}
