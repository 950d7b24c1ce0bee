/*
 * Pulls the fare and distance out of a free-text trip summary, then adds merchant and box charges
 * and an operational fee to get the order total. A failed parse gives -1 for both amounts and an
 * empty distance.
 */
package id.biz.satset.delivery;

import id.biz.satset.control.OperationalRuntime;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CheckoutAmounts {
    private static final Pattern PRICE = Pattern.compile("Rp\\s*([0-9][0-9.,]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISTANCE = Pattern.compile("[0-9]+(?:[.,][0-9]+)?\\s*km", Pattern.CASE_INSENSITIVE);

    public final int fare;
    public final int total;
    public final String distance;

    private CheckoutAmounts(int fare, int total, String distance) {
        this.fare = fare;
        this.total = total;
        this.distance = distance;
    }

    /**
     * Only the first Rp amount counts, and its separators are stripped, so "Rp 12.500" gives
     * 12500. Negative merchant or box values count as zero. The sum is a long, so a result over
     * Integer.MAX_VALUE, or a number too long to parse, gives the -1 result.
     */
    public static CheckoutAmounts read(String summary, int merchant, int box) {
        String source = summary == null ? "" : summary;
        Matcher money = PRICE.matcher(source);
        if (!money.find()) return new CheckoutAmounts(-1, -1, "");
        int fare;
        int total;
        try {
            fare = Integer.parseInt(money.group(1).replaceAll("[^0-9]", ""));
            long sum = fare + (long) Math.max(0, merchant) + Math.max(0, box)
                    + OperationalRuntime.fee();
            if (sum > Integer.MAX_VALUE) return new CheckoutAmounts(-1, -1, "");
            total = OperationalRuntime.total((int) sum);
        } catch (RuntimeException failure) {
            return new CheckoutAmounts(-1, -1, "");
        }
        Matcher km = DISTANCE.matcher(source);
        // The distance is the first number followed by km, such as "3,4 km", kept as written.
        return new CheckoutAmounts(fare, total, km.find() ? km.group() : "");
    }

    public static String money(int amount) {
        // The Indonesian locale groups with dots, so 12500 prints as "Rp 12.500".
        return String.format(new Locale("id", "ID"), "Rp %,d", amount);
    }
}
