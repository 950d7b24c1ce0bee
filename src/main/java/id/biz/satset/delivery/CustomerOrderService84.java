/*
 * Foreground service that keeps polling the customer's active order, as stored in shared
 * preferences. It stops when no order is left or when the watched order reaches a terminal state.
 * The tick runnable runs on the main looper and starts one CustomerBackground84.Poll at a time.
 * The busy flag blocks overlapping polls, and the poll field lets a finished poll tell whether it
 * is still the current one. Each completion decides whether to stop, poll again at once, or wait
 * 15 seconds.
 */
package id.biz.satset.delivery;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class CustomerOrderService84 extends Service {
    static boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean busy;
    CustomerBackground84.Poll poll;
    final Runnable tick = new Runnable() {
        public void run() {
            if (busy) return;
            SharedPreferences preferences =
                    CustomerBackground84.sp(CustomerOrderService84.this);
            if (preferences.getString("activeOrder", "").isEmpty()) {
                stopSelf();
                return;
            }
            startForeground(5840, CustomerBackground84.watchNotice(
                    CustomerOrderService84.this));
            busy = true;
            poll = new CustomerBackground84.Poll(CustomerOrderService84.this, true);
            final CustomerBackground84.Poll current = poll;
            current.run(new Runnable() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            // A poll that was replaced by a newer one, or cancelled in onDestroy,
                            // must not clear busy or reschedule.
                            if (poll != current || current.cancelled) return;
                            busy = false;
                            SharedPreferences preferences =
                                    CustomerBackground84.sp(
                                            CustomerOrderService84.this);
                            String active =
                                    preferences.getString("activeOrder", "");
                            // Stop when nothing is active, or when the terminal poll was for the
                            // order that is still active. A different active order means the
                            // preference changed during the poll, so that order is polled at once.
                            // Otherwise the same order is still live and is checked again after
                            // 15000 ms.
                            if (active.isEmpty() || (current.terminal
                                    && active.equals(current.orderId))) {
                                stopSelf();
                            } else if (!active.equals(current.orderId)) {
                                handler.post(tick);
                            } else {
                                handler.postDelayed(tick, 15000L);
                            }
                        }
                    });
                }
            });
        }
    };

    public IBinder onBind(Intent intent) { return null; }

    public void onCreate() {
        super.onCreate();
        running = true;
        FirebaseRest.configure(this);
        CustomerBackground84.channels(this);
        startForeground(5840, CustomerBackground84.watchNotice(this));
    }

    public void onTimeout(int startId, int fgsType) { stopSelf(); }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dropping any queued tick first keeps a repeated start from stacking two tick chains.
        handler.removeCallbacks(tick);
        if (!busy) handler.post(tick);
        return START_STICKY;
    }

    public void onDestroy() {
        running = false;
        handler.removeCallbacks(tick);
        if (poll != null) poll.cancel();
        stopForeground(true);
        super.onDestroy();
    }
}
