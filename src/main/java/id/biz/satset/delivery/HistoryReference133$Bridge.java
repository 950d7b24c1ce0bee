package id.biz.satset.delivery;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class HistoryReference133$Bridge {
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * ticket grows with every open and every timeout. A reply or timeout carrying an older ticket
     * is ignored. opening blocks a second open while one is pending.
     */
    int ticket;
    boolean opening;

    final HistoryReference133.Session session;

    public HistoryReference133$Bridge(HistoryReference133.Session session) {
        this.session = session;
    }

        @JavascriptInterface
        public void ready() {
            handler.post(new Runnable() {
                @Override public void run() {
                    if (session.alive()) { session.ready = true; session.emit(); }
                }
            });
        }

        @JavascriptInterface
        public void action(final String next) {
            handler.post(new Runnable() {
                @Override public void run() {
                    try {
                        if (!session.alive() || next == null) return;
                        // The first handler that returns true consumes the action.
                        if (OrderUpdates324.contact(session, next)) return;
                        if (OrderUpdates324.action(session, next)) return;
                        if (PinAccess318.action(session, next)) return;
                        if (next.startsWith("track311:")) {
                            // 9 is the length of "track311:", so "track311:abc" opens "abc".
                            open(next.substring(9));
                            return;
                        }
                        session.action(next);
                    } catch (Exception ignored) {
                        notice("Pesanan belum dapat dibuka. Coba kembali.");
                    }
                }
            });
        }

        void notice(String text) {
            if (session.alive()) Toast.makeText(session.activity, text, Toast.LENGTH_LONG).show();
        }

        void open(final String id) {
            // Ignored while another open is pending. The id must be 1 to 160 letters, digits, "_"
            // or "-" and a key of the loaded orders.
            if (opening) return;
            if (!id.matches("[A-Za-z0-9_-]{1,160}")
                    || session.order == null || !session.order.has(id)) {
                notice("Pesanan belum tersedia. Perbarui daftar pesanan.");
                return;
            }
            if (!(session.activity instanceof MainActivity)) {
                notice("Pelacak belum dapat dibuka.");
                return;
            }
            final MainActivity host = (MainActivity) session.activity;
            opening = true;
            // Example: with ticket 4, the timeout fires first and sets ticket to 5, so the late
            // reply carrying 4 is dropped.
            final int current = ++ticket;
            // Gives up on this request if no answer arrives within 20 seconds.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!opening || ticket != current) return;
                    opening = false;
                    ticket++;
                    notice("Status pesanan belum termuat. Periksa koneksi lalu tekan Lacak Driver kembali.");
                }
            }, 20_000L);
            host.fb.getRaw("/orders/" + id, new FirebaseRest.Done() {
                @Override public void call(final boolean ok, final String body) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            // Only the matching reply clears opening. A stale reply leaves it to
                            // the newer request.
                            if (current != ticket || !session.alive()) return;
                            opening = false;
                            try {
                                // trim makes a whitespace-padded "null" count as no order.
                                if (!ok || body == null || "null".equals(body.trim())) {
                                    notice("Status pesanan belum termuat. Periksa koneksi dan coba kembali.");
                                    return;
                                }
                                JSONObject fresh = new JSONObject(body);
                                // The order must belong to the signed-in uid. An order without an
                                // "id" passes, because the default is the requested id.
                                if (host.appUid == null || host.appUid.isEmpty()
                                        || !host.appUid.equals(fresh.optString("customerUid"))
                                        || !id.equals(fresh.optString("id", id))) {
                                    notice("Pesanan tidak dapat diverifikasi untuk akun ini.");
                                    return;
                                }
                                String service = fresh.optString("service").toLowerCase(Locale.ROOT);
                                boolean send = service.matches(".*(express|kirim|paket|parcel|kurir).*");
                                boolean ride = service.matches(".*(ride|bike|ojek|motor).*");
                                boolean market = service.matches(".*(food|makan|mart|jastip|titip|belanja).*");
                                // Market words win. For example, "kirim-paket" opens the route
                                // with kirim true, while "food-kirim" goes to detail.
                                if ((send || ride) && !market) {
                                    fresh.put("id", id);
                                    host.activeId = id;
                                    RideUI.closeCheckout269(host);
                                    RideUI.Session route = new RideUI.Session(host);
                                    route.kirim = send;
                                    // Registers the ride session in RideUI's private registry.
                                    Field registryField = RideUI.class.getDeclaredField("SESSIONS");
                                    registryField.setAccessible(true);
                                    ((Map) registryField.get(null)).put(host, route);
                                    route.open(fresh);
                                } else {
                                    // Detail still requires the id to be a key of the loaded
                                    // orders.
                                    session.action("detail:" + id);
                                }
                            } catch (Throwable ignored) {
                                notice("Pelacakan belum dapat dibuka. Perbarui pesanan lalu coba kembali.");
                            }
                        }
                    });
                }
            });
        }
}
