/*
 * Shows an order's cost breakdown in a dialog, parsing the order JSON and formatting each amount
 * as rupiah, and shows a short toast when the breakdown cannot be built.
 */
package id.biz.satset.pricing;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

public final class MoneyUi184 {
  /**
   * The id-ID locale groups digits with dots, so 15674 becomes "Rp 15.674".
   */
  private static String formatRupiah(long amount) {
    return String.format(new Locale("id", "ID"), "Rp %,d", amount);
  }

  public static void details(boolean selectedTariff, Activity activity, String orderJson) {
    // This check runs before the try, so a null activity throws instead of reaching the toast.
    if (activity.isFinishing()) return;
    try {
      // An unselected tariff takes the same toast path as a parse failure.
      if (!selectedTariff) throw new Exception();
      JSONObject o = new JSONObject(orderJson);
      long fare = o.optLong("fare", 0), food = o.optLong("foodTotal", o.optLong("cartTotal", 0));
      long extra = o.optLong("additionalCost", 0), service = o.optLong("serviceFee", 0);
      long discount = o.optLong("discount", 0);
      String text = "Ongkir  " + formatRupiah(fare) + "\nBiaya layanan  " + formatRupiah(service);
      if (food > 0) text += "\nMakanan / barang  " + formatRupiah(food);
      if (extra > 0) text += "\nBiaya tambahan  " + formatRupiah(extra);
      if (discount > 0) text += "\nPromo  −" + formatRupiah(discount);
      // A stored customerTotal wins; otherwise the total is recomputed from the fields, with the
      // discount taken off only for recognised policy versions.
      long total = o.has("customerTotal") ? o.getLong("customerTotal") : Pricing184.total(o);
      new AlertDialog.Builder(activity).setTitle("Rincian Biaya")
        .setMessage(text + "\n\nTotal Customer  " + formatRupiah(total))
        .setPositiveButton("Tutup", null).show();
    } catch (Exception e) {
      Toast.makeText(activity, "Rincian biaya belum dapat dimuat", Toast.LENGTH_SHORT).show();
    }
  }
}
