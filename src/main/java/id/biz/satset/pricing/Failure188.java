/*
 * Checks whether a driver's commission balance covers an order, and turns server statuses,
 * exception text and raw failures into short Indonesian messages for drivers. requireBalance
 * throws an IOException that states the shortfall in rupiah, and allows turns that check into a
 * yes/no answer. error maps an HTTP status and a JSON body to an IOException. Both error and show
 * pass their text through friendly, which replaces network, TLS, empty and raw-payload messages
 * before anything is displayed.
 */
package id.biz.satset.pricing;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public final class Failure188 {
  /**
   * Groups digits by Indonesian conventions with no space after the prefix, so 12500 becomes
   * "Rp12.500".
   */
  public static String money(long value) {
    return "Rp" + NumberFormat.getIntegerInstance(new Locale("id", "ID")).format(value);
  }

  /**
   * Any exception from the balance check is reported as false, including a NullPointerException
   * from a null order.
   */
  public static boolean allows(JSONObject driver, JSONObject order) {
    try {
      requireBalance(driver, order);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Returns true or throws; it never returns false. Each IOException message is meant to be shown
   * to the driver.
   */
  public static boolean requireBalance(JSONObject driver, JSONObject order) throws IOException {
    if (driver == null || !driver.optBoolean("commissionInitialized", false))
      throw new IOException("Saldo komisi belum diaktifkan Admin. Minta Admin memverifikasi deposit.");
    // isNull is also true when the key is absent, so a driver record with no balance fails here.
    if (driver.isNull("commissionBalance"))
      throw new IOException("Saldo komisi belum dapat diverifikasi server. Muat ulang dahulu.");
    // The -1 fallbacks turn missing or non-numeric fields negative so the next check rejects them;
    // the fee prefers customerServiceFee and falls back to serviceFee.
    long balance = driver.optLong("commissionBalance", -1);
    long commission = order.optLong("driverCommission", -1);
    long fee = order.optLong("customerServiceFee", order.optLong("serviceFee", -1));
    if (balance < 0 || commission < 0 || fee < 0)
      throw new IOException("Rincian saldo atau biaya belum valid. Muat ulang pesanan.");
    long required = commission + fee;
    // Example: balance 2000, commission 1174 and fee 1500 need 2674, so this throws and the
    // message lists all four amounts.
    if (balance < required)
      throw new IOException("Saldo komisi kurang. Saldo " + money(balance) + "; diperlukan "
        + money(required) + " (komisi " + money(commission) + " + biaya layanan " + money(fee)
        + "). Top up melalui Admin.");
    return true;
  }

  /**
   * A body that is not a JSON object leaves server and code empty.
   */
  public static IOException error(int status, String rawResponse) {
    String server = "", code = "";
    try { JSONObject response = new JSONObject(rawResponse);
      server = response.optString("error", ""); code = response.optString("code", ""); }
    catch (Exception ignored) {}
    String message = server;
    // Statuses 401, 412 and 429 replace the server text. A 5xx keeps that text only for codes
    // starting with FIREBASE_DATABASE_, where it is embedded, or for COMMISSION_UNAVAILABLE, where
    // it is used as is.
    if (status == 401) message = "Sesi login berakhir. Silakan login kembali.";
    else if (status == 412) message = "Order telah diambil atau berubah. Muat ulang pesanan.";
    else if (status == 429) message = "Server membatasi permintaan. Tunggu sebentar lalu muat ulang.";
    else if (status >= 500 && code.startsWith("FIREBASE_DATABASE_"))
      message = "Layanan data Firebase bermasalah. " + server + " Hubungi Admin.";
    else if (status >= 500 && !"COMMISSION_UNAVAILABLE".equals(code))
      message = "Server belum dapat memproses order (" + status + "). Muat ulang status sebelum mencoba lagi.";
    // Reached with an empty message when the body gave no error text, for example a 403 or 400
    // without JSON, or COMMISSION_UNAVAILABLE with no error field.
    if (message.isEmpty()) message = status == 403
      ? "Akses order ditolak. Periksa persetujuan akun dan status order."
      : "Permintaan order ditolak server (" + status + "). Muat ulang status pesanan.";
    return new IOException(friendly(message));
  }

  public static String friendly(String raw) {
    String text = raw == null ? "" : raw.trim();
    String probe = text.toLowerCase(Locale.ROOT);
    // Checks run in this order and the first match wins, so text that mentions both a timeout and
    // SSL gets the timeout message.
    if (probe.contains("timed out") || probe.contains("timeout") || probe.contains("sockettimeout"))
      return "Koneksi melewati batas waktu. Hasil penerimaan belum pasti; muat ulang status order sebelum mencoba lagi.";
    if (probe.contains("unable to resolve") || probe.contains("unknownhost")
      || probe.contains("failed to connect") || probe.contains("network is unreachable")
      || probe.contains("connection reset") || probe.contains("connection refused"))
      return "Tidak dapat terhubung ke server. Periksa internet lalu muat ulang status order.";
    if (probe.contains("ssl") || probe.contains("certificate"))
      return "Sambungan aman ke server gagal. Periksa tanggal perangkat dan koneksi internet.";
    if (text.isEmpty() || probe.contains("respons server kosong"))
      return "Server belum memberi konfirmasi. Muat ulang status order sebelum mencoba lagi.";
    // Text that looks like raw JSON, or that carries a Bearer header or an auth= token, is
    // replaced rather than shown.
    if (text.startsWith("{") || text.contains("Bearer ") || text.contains("auth="))
      return "Respons server belum valid. Muat ulang status order.";
    // Any other text is shown as is, cut to 500 characters.
    return text.length() > 500 ? text.substring(0, 500) : text;
  }

  public static void show(Activity activity, String action, String message) {
    if (activity == null || activity.isFinishing()) return;
    // The marker is 14 characters long, so "Terima order gagal: timeout" keeps only "timeout", and
    // the title adds the action back.
    int marker = message == null ? -1 : message.indexOf(" order gagal: ");
    String detail = marker >= 0 ? message.substring(marker + 14) : message;
    new AlertDialog.Builder(activity)
      .setTitle(action + " order gagal")
      .setMessage(friendly(detail))
      .setPositiveButton("Mengerti", null)
      .show();
  }
}
