/*
 * Shows the food cart of an activity and opens its order form, both through reflection. The total,
 * cart text and merchant name are read from private fields of the activity's own class, and
 * checkout calls its private four-argument orderForm method with the remembered address.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Tombol keranjang pada halaman menu Food. Total dibaca dari field activity,
 * kemudian checkout memakai form pesanan yang sudah ada.
 */
public final class FoodMartCheckout {
    /**
     * Shared by every caller; the last remembered value is used for all later checkouts.
     */
    private static String address = "";

    /** Simpan alamat pengantaran untuk checkout. */
    public static void remember(String value) {
        address = value == null ? "" : value;
    }

    private FoodMartCheckout() {}

    private static Object field(Activity activity, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses, so a
        // missing field throws and is caught by the caller.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    public static void attach(final Activity activity, Button checkout) {
        checkout.setOnClickListener(view -> show(activity));
    }

    public static void show(Activity activity) {
        try {
            // The value must be a boxed Integer; any other type throws and shows the error toast.
            int total = (int) field(activity, "cartTotal");
            String cart = String.valueOf(field(activity, "cart"));
            if (total <= 0 || cart.trim().isEmpty()) {
                Toast.makeText(activity, "Pilih produk terlebih dahulu.", Toast.LENGTH_SHORT).show();
                return;
            }
            String merchantName = String.valueOf(field(activity, "selectedMerchantName"));
            // Formats 1250000 as Rp1.250.000, with the replace covering a locale that groups with
            // commas.
            String money = "Rp" + String.format(Locale.forLanguageTag("id-ID"), "%,d", total)
                .replace(',', '.');
            new AlertDialog.Builder(activity)
                .setTitle("Keranjang \u00b7 " + merchantName)
                .setMessage(cart.trim() + "\n\nTotal produk: " + money
                    + "\nOngkir ditambahkan saat checkout.")
                .setNegativeButton("Tutup", null)
                .setPositiveButton("Lanjut checkout",
                    (dialog, which) -> checkout(activity, merchantName, cart, total))
                .show();
        } catch (Exception e) {
            Log.e("SatSetCart", "Keranjang tidak terbaca", e);
            Toast.makeText(activity, "Keranjang belum dapat dibuka", Toast.LENGTH_SHORT).show();
        }
    }

    private static void checkout(Activity activity, String merchantName, String cart, int total) {
        try {
            Method orderForm = activity.getClass().getDeclaredMethod("orderForm",
                String.class, String.class, String.class, String.class);
            orderForm.setAccessible(true);
            String money = "Rp"
                    + String.format(Locale.forLanguageTag("id-ID"), "%,d", total).replace(',', '.');
            // Passes the service label, merchant name, remembered address and the cart text with
            // its total as the four string arguments.
            orderForm.invoke(activity, "Antar Makanan", merchantName, address,
                cart + "\nTotal produk: " + money);
        } catch (Exception e) {
            // Covers a missing orderForm method, a failed invoke, or an exception thrown inside
            // the form itself.
            Log.e("SatSetCart", "Checkout gagal", e);
            Toast.makeText(activity, "Checkout belum dapat dibuka", Toast.LENGTH_SHORT).show();
        }
    }
}
