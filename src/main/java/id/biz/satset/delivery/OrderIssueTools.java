/*
 * Adds order issue reporting and an order action menu to an activity that keeps a FirebaseRest
 * client in a private field named fb and the current order id in a private field named activeId,
 * both read by reflection. Network calls go through client methods looked up by name. A dynamic
 * proxy stands in for the FirebaseRest.Done callback and posts each result back to the UI thread.
 * showMenu loads the order to decide which items to offer, then hands off to show for new reports
 * or to private activity methods for other actions. history reads stored reports back into a
 * dialog. Without an order id, history returns silently and show only displays a toast.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.BiConsumer;

import org.json.JSONObject;

public final class OrderIssueTools {
    private OrderIssueTools() {}

    /**
     * getDeclaredField searches only the activity's own runtime class, so the field must be
     * declared there and not in a superclass; any lookup or access failure propagates to the
     * caller's catch block.
     */
    private static Object firebaseOf(Activity activity) throws Exception {
        Field f = activity.getClass().getDeclaredField("fb");
        f.setAccessible(true);
        return f.get(activity);
    }

    /**
     * Callers treat the returned empty string as meaning no open order; a missing, inaccessible or
     * null field all give that same result.
     */
    private static String orderId(Activity activity) {
        try {
            Field f = activity.getClass().getDeclaredField("activeId");
            f.setAccessible(true);
            Object value = f.get(activity);
            return value == null ? "" : value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    // FirebaseRest.Done is implemented through a proxy and the client is called reflectively.
    private static void request(Activity activity, String method, String path, JSONObject data, BiConsumer<Boolean, String> callback) {
        // The client method named by method must accept exactly a String path, a JSONObject and a
        // Done listener; show calls it with put.
        try {
            Class<?> done = Class.forName("id.biz.satset.delivery.FirebaseRest$Done");
            Object listener = Proxy.newProxyInstance(done.getClassLoader(), new Class<?>[]{done}, (proxy, interfaceMethod, args) -> {
                // Only a call with at least two arguments is forwarded: anything other than
                // Boolean.TRUE counts as failure, and String.valueOf turns a null body into the
                // text null.
                if (interfaceMethod.getName().equals("call") && args != null && args.length >= 2) {
                    boolean ok = Boolean.TRUE.equals(args[0]);
                    String body = String.valueOf(args[1]);
                    activity.runOnUiThread(() -> callback.accept(ok, body));
                }
                return null;
            });
            firebaseOf(activity).getClass()
                    .getMethod(method, String.class, JSONObject.class, done)
                    .invoke(firebaseOf(activity), path, data, listener);
        } catch (Exception ignored) {
            // Reflection or start-up failures reach the callback synchronously on the calling
            // thread with an empty body, not through runOnUiThread.
            callback.accept(false, "");
        }
    }

    public static void history(Activity activity) {
        String id = orderId(activity);
        if (id.isEmpty()) return;
        try {
            Class<?> done = Class.forName("id.biz.satset.delivery.FirebaseRest$Done");
            Object listener = Proxy.newProxyInstance(done.getClassLoader(), new Class<?>[]{done}, (proxy, interfaceMethod, args) -> {
                if (interfaceMethod.getName().equals("call") && args != null && args.length >= 2) {
                    boolean ok = Boolean.TRUE.equals(args[0]);
                    String body = String.valueOf(args[1]);
                    activity.runOnUiThread(() -> {
                        String message = "Belum ada laporan pada pesanan ini.";
                        if (ok) {
                            try {
                                // The issues node is read as an object keyed by report id; a body
                                // that is not a JSON object, such as a literal null, throws here
                                // and leaves the no-reports message.
                                JSONObject reports = new JSONObject(body);
                                StringBuilder text = new StringBuilder();
                                Iterator<String> keys = reports.keys();
                                while (keys.hasNext()) {
                                    JSONObject report = reports.optJSONObject(keys.next());
                                    // Non-object children are skipped rather than failing the
                                    // whole list.
                                    if (report == null) continue;
                                    if (text.length() > 0) text.append("\n\n");
                                    // Missing fields fall back to defaults, so a report with only
                                    // category Pembayaran and description Kurir terlambat renders
                                    // as PENGGUNA · Pembayaran, then the description, then Status:
                                    // OPEN.
                                    text.append(report.optString("reporterRole", "PENGGUNA"))
                                            .append(" · ").append(report.optString("category", "Masalah"))
                                            .append("\n").append(report.optString("description", ""))
                                            .append("\nStatus: ").append(report.optString("status", "OPEN"));
                                }
                                // Only non-empty text replaces the default, so an object with no
                                // usable reports still shows the no-reports message.
                                if (text.length() > 0) message = text.toString();
                            } catch (Exception ignored) {}
                        } else {
                            // A failed request gets its own load-failure text, while a successful
                            // but empty or unparsable body keeps the no-reports text.
                            message = "Riwayat laporan tidak dapat dimuat.";
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle("Laporan pesanan")
                                .setMessage(message)
                                .setPositiveButton("Tutup", null)
                                .show();
                    });
                }
                return null;
            });
            firebaseOf(activity).getClass()
                    .getMethod("get", String.class, done)
                    .invoke(firebaseOf(activity), "/orders/" + id + "/issues", listener);
        } catch (Exception ignored) {
            Toast.makeText(activity, "Riwayat laporan tidak dapat dimuat", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showMenu(Activity activity) {
        String id = orderId(activity);
        if (id.isEmpty()) {
            show(activity);
            return;
        }
        try {
            Class<?> done = Class.forName("id.biz.satset.delivery.FirebaseRest$Done");
            Object listener = Proxy.newProxyInstance(done.getClassLoader(), new Class<?>[]{done}, (proxy, interfaceMethod, args) -> {
                if (interfaceMethod.getName().equals("call") && args != null && args.length >= 2) {
                    boolean ok = Boolean.TRUE.equals(args[0]);
                    // A failed fetch or unparsable order leaves bike false, so the full three-item
                    // menu is shown.
                    boolean bike = false;
                    if (ok) {
                        try {
                            JSONObject order = new JSONObject(String.valueOf(args[1]));
                            String service = order.optString("service", "").toLowerCase(Locale.ROOT);
                            // The service is lowercased with Locale.ROOT and matched by substring,
                            // e.g. BikeExpress becomes bikeexpress and hides the receipt item.
                            bike = service.contains("bike") || service.contains("ride") || service.contains("ojek");
                        } catch (Exception ignored) {}
                    }
                    final boolean hideReceipt = bike;
                    activity.runOnUiThread(() -> {
                        // The two arrays give different labels at the same index, so the tapped
                        // index is mapped back through items rather than compared as a number.
                        String[] items = hideReceipt
                                ? new String[]{"Rincian biaya", "Laporkan masalah"}
                                : new String[]{"Rincian biaya", "Foto struk / bukti", "Laporkan masalah"};
                        new AlertDialog.Builder(activity).setTitle("Pesanan").setItems(items, (d, which) -> {
                            String choice = items[which];
                            if (choice.equals("Laporkan masalah")) {
                                show(activity);
                                return;
                            }
                            try {
                                // Any choice other than cost details maps to deliveryProof, which
                                // can only be the receipt item because reports returned above; the
                                // target is a private no-argument method on the activity's own
                                // class, and failures are ignored.
                                String method = choice.equals("Rincian biaya") ? "costDetail" : "deliveryProof";
                                Method use = activity.getClass().getDeclaredMethod(method);
                                use.setAccessible(true);
                                use.invoke(activity);
                            } catch (Exception ignored) {}
                        }).show();
                    });
                }
                return null;
            });
            firebaseOf(activity).getClass().getMethod("get", String.class, done)
                    .invoke(firebaseOf(activity), "/orders/" + id, listener);
        } catch (Exception ignored) {
            // If the order lookup cannot even be started, the user goes straight to the report
            // flow.
            show(activity);
        }
    }

    public static void show(Activity activity) {
        String id = orderId(activity);
        if (id.isEmpty()) {
            Toast.makeText(activity, "Buka pesanan untuk membuat laporan", Toast.LENGTH_SHORT).show();
            return;
        }
        // The chosen label is stored verbatim as the report category and also titles the
        // description dialog.
        String[] categories = {"Driver atau penjemputan", "Pesanan atau barang", "Pembayaran", "Keamanan", "Lainnya"};
        new AlertDialog.Builder(activity)
                .setTitle("Laporkan masalah")
                .setItems(categories, (dialog, which) -> {
                    EditText description = new EditText(activity);
                    description.setHint("Jelaskan masalah agar tim dapat membantu");
                    description.setMinLines(3); description.setMaxLines(5);
                    // 18 dp converted to pixels, e.g. density 2.0 gives 36 px, applied left, top
                    // and right only.
                    int pad = (int) (activity.getResources().getDisplayMetrics().density * 18f);
                    LinearLayout wrap = new LinearLayout(activity);
                    wrap.setPadding(pad, pad, pad, 0);
                    wrap.addView(description);
                    new AlertDialog.Builder(activity)
                            .setTitle(categories[which])
                            .setView(wrap)
                            .setNegativeButton("Kembali", null)
                            .setPositiveButton("Kirim laporan", (d, button) -> {
                                String text = description.getText().toString().trim();
                                // Length is counted after trim, so nine characters padded with
                                // spaces are rejected.
                                if (text.length() < 10) {
                                    Toast.makeText(activity, "Tulis sedikitnya 10 karakter agar laporan jelas", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // id was captured when the category list opened; if the activity
                                // has since moved to another order, sending is refused so the
                                // report is not filed under the wrong order.
                                if (!id.equals(orderId(activity))) { Toast.makeText(activity, "Pesanan sudah berubah", Toast.LENGTH_SHORT).show(); return; }
                                try {
                                    // The same timestamp feeds createdAt and the child key, e.g.
                                    // now 123456 writes to /orders/A1/issues/customer-123456.
                                    long now = System.currentTimeMillis();
                                    JSONObject issue = new JSONObject()
                                            .put("orderId", id).put("reporterRole", "CUSTOMER")
                                            .put("category", categories[which]).put("description", text)
                                            .put("status", "OPEN").put("createdAt", now);
                                    request(activity, "put", "/orders/" + id + "/issues/customer-" + now, issue,
                                            (ok, body) -> Toast.makeText(activity,
                                                    ok ? "Laporan tercatat pada pesanan" : "Laporan belum terkirim. Coba lagi.",
                                                    Toast.LENGTH_LONG).show());
                                } catch (Exception ignored) {
                                    // Reached when JSONObject.put throws its checked
                                    // JSONException; request failures are reported through the
                                    // callback instead.
                                    Toast.makeText(activity, "Laporan belum terkirim", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .show();
                })
                .show();
    }
}
