/*
 * Reports whether the app is in the foreground to a presence node keyed by customer uid and
 * session. The shared timer instance has a null path; while active it repeats every 20 seconds and
 * queues a foreground=true write. Each write is its own instance run on a single-thread executor,
 * so writes go out one at a time in queue order. stop queues one last foreground=false write.
 */
package id.biz.satset.delivery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomerPresence105 implements Runnable {
    static android.content.Context context;
    /**
     * A random id made once per process, so each app process writes its own session entry.
     */
    static String session = UUID.randomUUID().toString();
    static Handler handler = new Handler(Looper.getMainLooper());
    static ExecutorService executor = Executors.newSingleThreadExecutor();
    static boolean active;
    static CustomerPresence105 timer = new CustomerPresence105();
    String path;
    String body;

    static void queue(boolean foreground) {
        if (context == null) return;
        String customerUid =
                context.getSharedPreferences("customer", 0).getString("uid", "");
        // With no context or no stored uid there is no path to write, so nothing is queued.
        if (customerUid.isEmpty()) return;
        CustomerPresence105 task = new CustomerPresence105();
        task.path = "/customerPresenceV203/" + customerUid + "/" + session;
        task.body = foreground
                ? "{\"foreground\":true}" : "{\"foreground\":false}";
        executor.execute(task);
    }

    public static void start(android.content.Context value) {
        context = value.getApplicationContext();
        active = true;
        handler.removeCallbacks(timer);
        // The first tick runs at once on the caller's thread; later ones run on the main looper.
        timer.run();
    }

    public static void stop() {
        active = false;
        handler.removeCallbacks(timer);
        queue(false);
    }

    public void run() {
        if (path == null) {
            if (active) {
                queue(true);
                handler.postDelayed(this, 20000L);
            }
            return;
        }
        try {
            FirebaseRest firebase = new FirebaseRest();
            firebase.ensureSession(false);
            String url = firebase.url(path);
            String contentType = "application/json; charset=UTF-8";
            // On HTTP 401, ensureSession is called again with true and the PATCH is retried once.
            // The retry's result and every exception are ignored.
            if (FirebaseRest.http("PATCH", url, body, contentType, false).code == 401) {
                firebase.ensureSession(true);
                FirebaseRest.http("PATCH", firebase.url(path), body, contentType, false);
            }
        } catch (Exception ignored) {}
    }
}
