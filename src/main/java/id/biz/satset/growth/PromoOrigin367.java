/*
 * Accepts a URL only if, with its query and fragment removed, it exactly matches one of three
 * pages under either of two base locations.
 */
package id.biz.satset.growth;

public final class PromoOrigin367 {
    public static boolean allowed(String url) {
        if (url == null) return false;
        String clean = url.split("[?#]", 2)[0];
        String[] bases = {"https://satset.local/mart/", "file:///android_asset/mart/"};
        for (String base : bases) {
            for (String page : new String[]{"food-flow.html", "index.html", "wallet258.html"}) {
                if (clean.equals(base + page)) return true;
            }
        }
        return false;
    }
}
