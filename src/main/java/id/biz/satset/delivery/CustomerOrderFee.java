/*
 * Fetches the order that is open in an activity and shows its fee details. The activity's private
 * activeId and fb fields are read by reflection. The callback type FirebaseRest$Done is only
 * looked up by name at run time, so a dynamic proxy implements it. The proxy passes the result of
 * the /orders/{id} get to MoneyUi184.details on the UI thread. Any reflection, lookup or call
 * failure ends in a short toast. apply forwards an order to PromoChoice240 and lets whatever it
 * throws escape unwrapped.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.widget.Toast;

import id.biz.satset.pricing.MoneyUi184;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.json.JSONObject;

public final class CustomerOrderFee {
    private CustomerOrderFee() {}

    private static String money(long value) {
        return "Rp" + String.format(Locale.forLanguageTag("id-ID"), "%,d", Math.max(0L, value));
    }

    public static void show(Activity activity) {
        try {
            java.lang.reflect.Field idField = activity.getClass().getDeclaredField("activeId");
            idField.setAccessible(true);
            String orderId = String.valueOf(idField.get(activity));
            // An empty id means no order is open, so no request is made.
            if (orderId.isEmpty()) {
                Toast.makeText(activity, "Buka pesanan terlebih dahulu", Toast.LENGTH_SHORT).show();
                return;
            }
            java.lang.reflect.Field firebaseField = activity.getClass().getDeclaredField("fb");
            firebaseField.setAccessible(true);
            Object firebase = firebaseField.get(activity);
            Class<?> doneClass = Class.forName("id.biz.satset.delivery.FirebaseRest$Done");
            Object done = Proxy.newProxyInstance(
                    doneClass.getClassLoader(), new Class[]{doneClass},
                    (proxy, method, args) -> {
                        // The proxy acts only on a call named call with at least two arguments: it
                        // reads the first as the success flag and turns the second into a string.
                        // Every invocation returns null.
                        if (method.getName().equals("call") && args != null && args.length > 1) {
                            final boolean ok = Boolean.TRUE.equals(args[0]);
                            final String result = String.valueOf(args[1]);
                            activity.runOnUiThread(() -> MoneyUi184.details(ok, activity, result));
                        }
                        return null;
                    });
            firebase.getClass().getMethod("get", String.class, doneClass)
                    .invoke(firebase, "/orders/" + orderId, done);
        } catch (Exception error) {
            Toast.makeText(activity, "Rincian biaya tidak tersedia", Toast.LENGTH_SHORT).show();
        }
    }

    public static void apply(JSONObject order) {
        try {
            PromoChoice240.apply(order);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
