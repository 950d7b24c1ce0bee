/*
 * Passes the fare, merchant, total and distance views, the order button and both numbers straight
 * to CustomerPromo.checkout.
 */
package id.biz.satset.delivery;

import android.widget.Button;
import android.widget.TextView;

import id.biz.satset.control.CustomerPromo;

public final class CheckoutFareUI {
    public static void update(TextView fare, TextView merchant, TextView total, TextView distance,
            Button order, int l, int w) {
        CustomerPromo.checkout(fare, merchant, total, distance, order, l, w);
    }
}
