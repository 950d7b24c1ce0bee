/*
 * Keeps one fare quote per MainActivity and lets it count only while its inputs still match what
 * was priced. calculate clears the previous quote, geocodes and routes both addresses on a
 * background thread, then posts the result back to the UI thread, where it is applied only if the
 * request's generation number is still current and its route view is still attached. begin and
 * invalidate bump the generation, so any reply still in flight is dropped. ready tells callers
 * whether activity.lastFare may be used for the current pickup, dropoff and service.
 */
package id.biz.satset.delivery;

import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.WeakHashMap;

public final class RouteQuoteGuard {
    /**
     * Keys are weak, so an entry goes away with its activity. Every read and write of this map in
     * the class runs on the UI thread; the worker thread never touches it directly.
     */
    static final WeakHashMap<MainActivity, State> STATES = new WeakHashMap<>();

    /**
     * Null becomes an empty string, so the equality checks in ready and the length checks in
     * calculate never see null.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static State state(MainActivity activity) {
        State state = STATES.get(activity);
        if (state == null) {
            state = new State();
            STATES.put(activity, state);
        }
        return state;
    }

    /**
     * Raising the generation makes any pending worker result fail the check in current, so a late
     * reply cannot overwrite a newer request or an edited address. The button is re-enabled only
     * if it is still reachable.
     */
    private static void clear(MainActivity activity, State state) {
        state.generation += 1L;
        state.ready = false;
        activity.lastFare = 0;
        activity.lastKm = 0;
        Button button = state.compute.get();
        if (button != null) {
            button.setEnabled(true);
        }
    }

    public static void begin(MainActivity activity) {
        clear(activity, state(activity));
    }

    /**
     * Does nothing when the view's context is not a MainActivity itself.
     */
    public static void invalidate(TextView routeView) {
        if (!(routeView.getContext() instanceof MainActivity)) return;
        MainActivity activity = (MainActivity) routeView.getContext();
        clear(activity, state(activity));
    }

    public static boolean ready(MainActivity activity, String service, String pickup, String dropoff) {
        // Uses STATES.get rather than state(), so checking never creates an entry; an activity
        // that never asked for a quote is simply not ready.
        State state = STATES.get(activity);
        TextView routeView = state == null ? null : state.route.get();
        return state != null
                && state.ready
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && routeView != null
                && routeView.isAttachedToWindow()
                && activity.lastFare > 0
                && state.from.equals(clean(pickup))
                && state.to.equals(clean(dropoff))
                && state.service.equals(clean(service));
    }

    public static void calculate(MainActivity activity, String from, String to, String service,
                                 TextView routeView, Button computeButton) {
        State state = state(activity);
        clear(activity, state);
        state.route = new WeakReference<>(routeView);
        state.compute = new WeakReference<>(computeButton);
        final String requestFrom = clean(from);
        final String requestTo = clean(to);
        final String requestService = clean(service);
        // Captured after clear, so this request owns the new generation; any later begin,
        // invalidate or calculate moves past it.
        final long requestGeneration = state.generation;

        // Both trimmed addresses need at least five characters. "Jl." (3) is rejected before any
        // network work, leaving the quote cleared and the button enabled.
        if (requestFrom.length() < 5 || requestTo.length() < 5) {
            routeView.setText("Lengkapi alamat pengambilan dan tujuan");
            activity.toast("Lengkapi alamat pengambilan dan tujuan");
            return;
        }

        // Stays disabled until one of the UI callbacks below re-enables it, so only one request
        // runs from this button at a time.
        computeButton.setEnabled(false);
        routeView.setText("Menghitung rute…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    double[] p = activity.geo(requestFrom);
                    double[] d = activity.geo(requestTo);
                    double km = activity.route(p, d);
                    final int fare = CustomerFarePolicy.fare(km, requestService);
                    // The check runs after the fare is computed, so a NaN, infinite or negative
                    // distance is rejected along with a non-positive fare. The throw sends it to
                    // the same failure UI as a lookup error.
                    if (Double.isNaN(km) || Double.isInfinite(km) || km < 0 || fare <= 0) {
                        throw new IllegalArgumentException("Invalid route");
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stale results are dropped silently: the activity may be closing, its
                            // state replaced, a newer request started, or the route view swapped
                            // or detached.
                            if (!current(activity, state, requestGeneration, routeView)) return;
                            state.from = requestFrom;
                            state.to = requestTo;
                            state.service = requestService;
                            state.ready = true;
                            activity.lastKm = km;
                            activity.lastFare = fare;
                            // Formats with the Indonesian locale, so 12.34 km is shown as "12,3
                            // km" with a comma separator.
                            routeView.setText(String.format(new Locale("id", "ID"),
                                    "%.1f km  •  %s", km, activity.rupiah(fare)));
                            routeView.setTextColor(0xFFE00021);
                            computeButton.setEnabled(true);
                            computeButton.setBackground(activity.round(0xFFE00021, 15));
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!current(activity, state, requestGeneration, routeView)) return;
                            state.ready = false;
                            activity.lastFare = 0;
                            activity.lastKm = 0;
                            computeButton.setEnabled(true);
                            routeView.setText("Alamat/rute belum ditemukan");
                            activity.toast("Periksa alamat dan koneksi, lalu hitung ulang tarif.");
                        }
                    });
                }
            }
        }, "SatSetRouteQuote").start();
    }

    /**
     * Checks that this request is still the newest one for this activity and that its view is
     * still on screen. The failure path uses the same test as the success path.
     */
    static boolean current(MainActivity activity, State state, long generation, TextView routeView) {
        return !activity.isDestroyed()
                && !activity.isFinishing()
                && STATES.get(activity) == state
                && state.generation == generation
                && state.route.get() == routeView
                && routeView.isAttachedToWindow();
    }

    static final class State {
        long generation;
        boolean ready;
        String from = "";
        String to = "";
        String service = "";
        WeakReference<TextView> route = new WeakReference<>(null);
        WeakReference<Button> compute = new WeakReference<>(null);

        private State() { }
    }
}
