/*
 * Rebuilds an existing order screen around views it already holds. enhance reads the activity's
 * content layout by reflection, scan collects its edit fields, buttons, spinners and fare label,
 * and the chosen views are detached and re-added into a new card layout. The locate button runs
 * locate, which asks the enabled providers for a fix, falls back after 8.5 seconds and passes the
 * result to setLocation for reverse geocoding. A shared TextWatcher on pickup and destination
 * invalidates the fare, disables ordering and debounces a click on the calculate button.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Customer order form.
 *
 * - reuses the fields, buttons, spinner and fare label already built by the activity's order form;
 * - supports manual addresses, Google Maps destination picking, and current GPS pickup;
 * - rebuilds the form's content layout around those reused views;
 * - recalculates the route fare automatically once pickup and destination are filled in.
 */
public final class SimpleOrderForm {
    /**
     * Converts dp to pixels using the screen density, adding 0.5 before truncation so the result
     * rounds; e.g. 16 dp at density 2.75 gives 44 + 0.5 = 44.5, which truncates to 44.
     */
    private static int dp(Activity activity, int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rounded rectangle with a 16 dp corner radius, used as the card background for the route
     * block, the payment row and the fare label.
     */
    private static GradientDrawable bg(Activity activity, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, 16));
        return drawable;
    }

    /**
     * Builds an unattached label; the int size goes to setTextSize, so it is in scaled pixels.
     */
    private static TextView text(Activity activity, String value, int size, int color, boolean bold) {
        TextView label = new TextView(activity);
        label.setText(value);
        label.setTextSize(size);
        label.setTextColor(color);
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return label;
    }

    /**
     * Appends child at full width with a top margin in dp. A view can have only one parent, so it
     * is detached from any current one first; otherwise addView would throw IllegalStateException.
     */
    private static void add(Activity activity, LinearLayout parent, View child, int topDp) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(activity, topDp);
        parent.addView(child, params);
    }

    /**
     * Depth-first walk that sorts views by type and keeps them in layout order, which enhance
     * relies on to pick fields by index. Button and EditText both extend TextView, so they are
     * tested before the generic TextView branch. A TextView goes into quotes only when its text
     * contains the fare phrase. A Spinner is also a ViewGroup, but it returns here before its
     * children are walked.
     */
    private static void scan(
            View view,
            ArrayList<EditText> edits,
            ArrayList<Button> buttons,
            ArrayList<Spinner> spinners,
            ArrayList<TextView> quotes
    ) {
        if (view instanceof EditText) {
            edits.add((EditText) view);
            return;
        }
        if (view instanceof Button) {
            buttons.add((Button) view);
            return;
        }
        if (view instanceof Spinner) {
            spinners.add((Spinner) view);
            return;
        }
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            String value = label.getText().toString();
            if (value.contains("Jarak dan ongkir")) quotes.add(label);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                scan(group.getChildAt(index), edits, buttons, spinners, quotes);
            }
        }
    }

    /**
     * Fills pickup with the device position. If neither location permission is granted, it only
     * requests them and returns, so the user must tap again after granting. Otherwise it asks each
     * enabled provider for a fresh fix and remembers the newest cached one. The first callback to
     * arrive wins through the shared finished flag.
     */
    private static void locate(Activity activity, EditText pickup) {
        boolean fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 193);
            Toast.makeText(activity, "Izinkan lokasi, lalu ketuk tombol titik jemput lagi", Toast.LENGTH_LONG).show();
            return;
        }

        LocationManager manager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        if (manager == null) {
            Toast.makeText(activity, "Layanan lokasi belum tersedia", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With both providers off no fix can arrive, so it stops before touching the hint.
        if (!networkEnabled && !gpsEnabled) {
            Toast.makeText(activity, "Aktifkan lokasi perangkat lalu coba lagi", Toast.LENGTH_LONG).show();
            return;
        }

        // Snapshot of the field text. Each callback drops its result if the text has changed since
        // or the view has left the window, so a late fix never overwrites what the user typed.
        String before = pickup.getText().toString();
        pickup.setHint("Mencari titik Anda…");
        // Single-element arrays let the lambdas share mutable state. Every callback here runs on
        // the main thread, so the flag is only read and written from that thread.
        final boolean[] finished = new boolean[]{false};
        Handler handler = new Handler(Looper.getMainLooper());
        final Location[] lastKnown = new Location[]{null};
        final List<LocationListener> listeners = new ArrayList<>();
        try {
            String[] providers = new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
            for (final String provider : providers) {
                if (!manager.isProviderEnabled(provider)) continue;
                Location cached = manager.getLastKnownLocation(provider);
                // Keeps whichever provider's cached fix has the later timestamp, as the timeout
                // fallback.
                if (cached != null && (lastKnown[0] == null || cached.getTime() > lastKnown[0].getTime())) {
                    lastKnown[0] = cached;
                }
                // On API 30 and above it uses the one-shot getCurrentLocation. Older versions
                // register a single-update listener and keep it in listeners so that release can
                // remove it.
                if (Build.VERSION.SDK_INT >= 30) {
                    manager.getCurrentLocation(
                            provider,
                            new CancellationSignal(),
                            activity.getMainExecutor(),
                            location -> {
                                if (finished[0] || location == null || !pickup.isAttachedToWindow()
                                        || !pickup.getText().toString().equals(before)) {
                                    return;
                                }
                                finished[0] = true;
                                setLocation(activity, pickup, location);
                            }
                    );
                } else {
                    LocationListener listener = location -> {
                        if (finished[0] || location == null || !pickup.isAttachedToWindow()
                                || !pickup.getText().toString().equals(before)) {
                            return;
                        }
                        finished[0] = true;
                        // Once one fix is used, the other provider's pending listener is
                        // unregistered as well.
                        release(manager, listeners);
                        setLocation(activity, pickup, location);
                    };
                    listeners.add(listener);
                    manager.requestSingleUpdate(
                            provider,
                            listener,
                            Looper.getMainLooper()
                    );
                }
            }
            // Fall back to a recent cached fix if no fresh location arrives in time.
            handler.postDelayed(() -> {
                // Runs 8500 ms after the requests. Pending listeners are removed whatever the
                // outcome. The cached fix is used only if it is younger than 15 * 60 * 1000 =
                // 900000 ms; a fix 10 minutes old qualifies, while one 20 minutes old leaves the
                // field empty and shows the retry hint.
                release(manager, listeners);
                if (finished[0] || !pickup.isAttachedToWindow()
                        || !pickup.getText().toString().equals(before)) return;
                finished[0] = true;
                if (lastKnown[0] != null
                        && System.currentTimeMillis() - lastKnown[0].getTime() < 15 * 60 * 1000L) {
                    setLocation(activity, pickup, lastKnown[0]);
                    Toast.makeText(
                            activity,
                            "Menggunakan titik terakhir. Pastikan lokasi penjemputan sesuai.",
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                pickup.setHint("Titik belum ditemukan • ketuk ◎ untuk mencoba lagi");
                Toast.makeText(
                        activity,
                        "Periksa izin dan GPS, lalu ketuk titik jemput lagi atau isi alamat",
                        Toast.LENGTH_LONG
                ).show();
            }, 8500L);
        } catch (SecurityException error) {
            // The location calls can still throw SecurityException if permission is revoked
            // between the check and the request.
            pickup.setHint("Izinkan lokasi lalu coba lagi");
        } catch (Exception error) {
            pickup.setHint("Isi alamat atau ketuk ◎ untuk mencoba lagi");
        }
    }

    /**
     * Removes every registered listener and empties the list, so calling it a second time does
     * nothing.
     */
    private static void release(LocationManager manager, List<LocationListener> listeners) {
        for (LocationListener listener : listeners) manager.removeUpdates(listener);
        listeners.clear();
    }

    /**
     * Writes the coordinates at once as six-decimal lat,lng. Locale.US keeps the decimal separator
     * a dot, e.g. -6.2 and 106.816666 become -6.200000,106.816666. Reverse geocoding runs on a new
     * thread because getFromLocation blocks. The address is applied on the UI thread only if the
     * field still holds exactly those coordinates.
     */
    private static void setLocation(Activity activity, EditText pickup, Location location) {
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final String coordinates = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        pickup.setText(coordinates);
        new Thread(() -> {
            try {
                List<Address> addresses = new Geocoder(activity, Locale.forLanguageTag("id-ID"))
                        .getFromLocation(latitude, longitude, 1);
                // An empty result or a blank address line leaves the bare coordinates in place,
                // and any geocoder exception is swallowed the same way.
                if (addresses == null || addresses.isEmpty()) return;
                String address = addresses.get(0).getAddressLine(0);
                if (address == null || address.trim().isEmpty()) return;
                activity.runOnUiThread(() -> {
                    if (pickup.isAttachedToWindow() && pickup.getText().toString().equals(coordinates)) {
                        pickup.setText(address + " (" + coordinates + ")");
                    }
                });
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Must run on the UI thread because it mutates views. It reads the activity's declared field
     * named content by reflection. It returns before changing anything if that field is missing or
     * null, or if the layout lacks two edit fields, the fare label or any of the four buttons.
     * Exceptions anywhere are swallowed.
     */
    public static void enhance(Activity activity) {
        try {
            Field contentField = activity.getClass().getDeclaredField("content");
            contentField.setAccessible(true);
            LinearLayout parent = (LinearLayout) contentField.get(activity);
            if (parent == null) return;

            ArrayList<EditText> edits = new ArrayList<>();
            ArrayList<Button> buttons = new ArrayList<>();
            ArrayList<Spinner> spinners = new ArrayList<>();
            ArrayList<TextView> quotes = new ArrayList<>();
            scan(parent, edits, buttons, spinners, quotes);
            if (edits.size() < 2 || quotes.isEmpty()) return;

            // Positions follow scan's layout order: the first edit field is pickup, the second is
            // destination, and an optional third is the detail field.
            EditText pickup = edits.get(0);
            EditText destination = edits.get(1);
            EditText detail = (edits.size() > 2) ? edits.get(2) : null;

            Button locate = null;
            Button mapsPicker = null;
            Button calculate = null;
            Button order = null;
            for (Button button : buttons) {
                // Labels are upper-cased with Locale.ROOT so matching ignores case without
                // locale-specific rules. The first matching branch wins, and a later button with
                // the same phrase replaces an earlier one.
                String label = button.getText().toString().toUpperCase(Locale.ROOT);
                if (label.contains("LOKASI SAYA")) locate = button;
                else if (label.contains("PILIH DI MAPS")) mapsPicker = button;
                else if (label.contains("HITUNG JARAK") || label.contains("CEK JARAK")) calculate = button;
                else if (label.contains("PESAN SEKARANG") || label.contains("PESAN DRIVER")) order = button;
            }
            if (locate == null || mapsPicker == null || calculate == null || order == null) return;

            TextView quote = quotes.get(0);
            quote.setTag("satset.checkout.routeFare");
            String service = "";
            // The selectedService field is optional; if it is absent, service stays empty.
            // String.valueOf turns a null value into the text null.
            try {
                Field serviceField = activity.getClass().getDeclaredField("selectedService");
                serviceField.setAccessible(true);
                service = String.valueOf(serviceField.get(activity));
            } catch (Exception ignored) {
            }
            // Ride mode changes the heading, the note wording and whether the detail field starts
            // hidden.
            boolean ride = service.equalsIgnoreCase("SatSet Ride") || service.equalsIgnoreCase("Ojek");

            // Detaches the reused views before removeAllViews so they remain unparented and ready
            // to re-add. Detail may be null and is then skipped.
            View[] fixed = new View[]{pickup, destination, detail, locate, mapsPicker, calculate, order, quote};
            for (View view : fixed) {
                if (view != null && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
            // Only the first spinner is reused, as the payment selector.
            Spinner paymentSpinner = spinners.isEmpty() ? null : spinners.get(0);
            if (paymentSpinner != null && paymentSpinner.getParent() instanceof ViewGroup) {
                ((ViewGroup) paymentSpinner.getParent()).removeView(paymentSpinner);
            }

            parent.removeAllViews();
            parent.setPadding(dp(activity, 17), dp(activity, 15), dp(activity, 17), dp(activity, 27));

            // The heading shows the fixed ride name in ride mode and the raw service value
            // otherwise.
            add(activity, parent, text(activity, ride ? "SatSet Ride" : service,
                    21, Color.rgb(22, 31, 43), true), 0);

            LinearLayout route = new LinearLayout(activity);
            route.setOrientation(LinearLayout.VERTICAL);
            route.setPadding(dp(activity, 15), dp(activity, 13), dp(activity, 15), dp(activity, 14));
            route.setBackground(bg(activity, Color.WHITE));

            add(activity, route, text(activity, "●  Titik jemput", 13,
                    Color.rgb(22, 31, 43), true), 0);

            LinearLayout pickupRow = new LinearLayout(activity);
            pickupRow.setGravity(Gravity.CENTER_VERTICAL);
            pickup.setHint("Lokasi saya / isi alamat");
            pickup.setSingleLine(true);
            pickup.setTextSize(14);
            // Zero width with weight 1 lets the field take all the width left beside the 49 dp
            // button.
            pickupRow.addView(pickup, new LinearLayout.LayoutParams(0, dp(activity, 49), 1));
            locate.setText("◎");
            locate.setTextSize(23);
            locate.setAllCaps(false);
            locate.setContentDescription("Ambil lokasi saya sekarang");
            // Replaces the button's existing click handler with locate.
            locate.setOnClickListener(view -> locate(activity, pickup));
            LinearLayout.LayoutParams locateParams = new LinearLayout.LayoutParams(
                    dp(activity, 49),
                    dp(activity, 49)
            );
            locateParams.leftMargin = dp(activity, 7);
            pickupRow.addView(locate, locateParams);
            add(activity, route, pickupRow, 5);

            View line = new View(activity);
            line.setBackgroundColor(Color.rgb(235, 237, 241));
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, dp(activity, 1));
            lineParams.topMargin = dp(activity, 11);
            route.addView(line, lineParams);

            add(activity, route, text(activity, "●  Tujuan", 13,
                    Color.rgb(22, 31, 43), true), 11);

            LinearLayout destinationRow = new LinearLayout(activity);
            destinationRow.setGravity(Gravity.CENTER_VERTICAL);
            destination.setHint("Cari tempat atau alamat tujuan");
            destination.setSingleLine(true);
            destination.setTextSize(14);
            destinationRow.addView(destination, new LinearLayout.LayoutParams(0, dp(activity, 49), 1));
            mapsPicker.setText("↗");
            mapsPicker.setTextSize(22);
            mapsPicker.setAllCaps(false);
            mapsPicker.setContentDescription("Pilih lokasi tujuan melalui Google Maps");
            LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
                    dp(activity, 49),
                    dp(activity, 49)
            );
            mapParams.leftMargin = dp(activity, 7);
            destinationRow.addView(mapsPicker, mapParams);
            // Opens the maps app with a geo query built from the destination text. If no app in
            // that package can handle it, startActivity throws and the web search URL is tried
            // instead. If both fail, a short toast is shown.
            mapsPicker.setOnClickListener(view -> {
                Toast.makeText(activity, "Di Maps, pilih tempat → Bagikan → SatSet", Toast.LENGTH_LONG).show();
                try {
                    Intent mapsIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(destination.getText().toString().trim()))
                    );
                    mapsIntent.setPackage("com.google.android.apps.maps");
                    activity.startActivity(mapsIntent);
                } catch (Exception first) {
                    try {
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://www.google.com/maps/search/?api=1&query="
                                        + Uri.encode(destination.getText().toString().trim()))
                        ));
                    } catch (Exception second) {
                        Toast.makeText(activity, "Google Maps tidak dapat dibuka", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            add(activity, route, destinationRow, 5);

            add(activity, route, text(activity,
                    "Ketuk ↗ untuk pilih tujuan dari Google Maps",
                    11, Color.rgb(105, 116, 130), false), 6);
            add(activity, parent, route, 12);

            if (detail != null) {
                final TextView toggle = text(
                        activity,
                        ride ? "▤  Tambah catatan (opsional)  ›" : "▤  Detail pesanan / barang  ›",
                        13,
                        Color.rgb(218, 0, 26),
                        true
                );
                toggle.setPadding(dp(activity, 12), dp(activity, 12), dp(activity, 12), dp(activity, 12));
                add(activity, parent, toggle, 6);
                detail.setHint(ride ? "Misalnya: tunggu di depan gerbang" : "Isi rincian barang atau pesanan");
                add(activity, parent, detail, 2);
                // Detail starts visible when it already holds text or outside ride mode, so an
                // empty ride note starts collapsed.
                detail.setVisibility((detail.getText().length() > 0 || !ride) ? View.VISIBLE : View.GONE);
                toggle.setOnClickListener(view -> {
                    // The toggle flips visibility and focuses the field when it opens.
                    boolean show = detail.getVisibility() != View.VISIBLE;
                    detail.setVisibility(show ? View.VISIBLE : View.GONE);
                    if (show) detail.requestFocus();
                });
            }

            if (paymentSpinner != null) {
                final LinearLayout payment = new LinearLayout(activity);
                payment.setGravity(Gravity.CENTER_VERTICAL);
                payment.setPadding(dp(activity, 14), dp(activity, 4), dp(activity, 14), dp(activity, 4));
                payment.setBackground(bg(activity, Color.WHITE));
                payment.addView(text(activity, "▣  Bayar dengan", 13,
                        Color.rgb(22, 31, 43), true), new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1
                ));
                // The spinner gets a fixed 112 by 44 dp slot, and the label's weight of 1 absorbs
                // the remaining width.
                payment.addView(paymentSpinner, new LinearLayout.LayoutParams(
                        dp(activity, 112),
                        dp(activity, 44)
                ));
                add(activity, parent, payment, 9);
            }

            quote.setTextSize(18);
            quote.setTextColor(Color.rgb(218, 0, 26));
            quote.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            quote.setGravity(Gravity.CENTER);
            quote.setPadding(dp(activity, 12), dp(activity, 13), dp(activity, 12), dp(activity, 13));
            quote.setBackground(bg(activity, Color.rgb(255, 237, 240)));
            add(activity, parent, quote, 15);

            add(activity, parent, text(activity,
                    "+ Biaya layanan Rp0 (dibayar Customer)",
                    12, Color.rgb(88, 98, 110), false), 5);

            // The calculate button keeps its existing click handler, which the debounce below
            // triggers through performClick.
            calculate.setText("↻  Hitung ulang tarif");
            calculate.setAllCaps(false);
            calculate.setTextSize(12);
            add(activity, parent, calculate, 4);

            order.setText("Pesan sekarang");
            order.setAllCaps(false);
            order.setMinHeight(dp(activity, 50));
            add(activity, parent, order, 8);

            // Shared debounce state: scheduledQuote holds the pending runnable so that each edit
            // can cancel it.
            Handler automaticQuoteHandler = new Handler(Looper.getMainLooper());
            final Runnable[] scheduledQuote = new Runnable[]{null};
            final Button finalCalculate = calculate;
            final Button finalOrder = order;
            // Any edit invalidates the fare; a recalculation is debounced once both fields are filled.
            TextWatcher watcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                // Fires on every change to either field, including setLocation's programmatic
                // writes. It invalidates the fare through RouteQuoteGuard, cancels any pending
                // quote and disables ordering. It schedules a click 1100 ms later only when both
                // fields are non-blank, so three keystrokes 300 ms apart yield one click about
                // 1100 ms after the last.
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    RouteQuoteGuard.invalidate(quote);
                    if (scheduledQuote[0] != null) automaticQuoteHandler.removeCallbacks(scheduledQuote[0]);
                    finalOrder.setEnabled(false);
                    quote.setText("Menghitung tarif setelah lokasi lengkap…");
                    if (pickup.getText().toString().trim().isEmpty()
                            || destination.getText().toString().trim().isEmpty()) return;
                    scheduledQuote[0] = () -> {
                        // Skipped if the button has been detached from its window.
                        if (finalCalculate.isAttachedToWindow()) finalCalculate.performClick();
                    };
                    automaticQuoteHandler.postDelayed(scheduledQuote[0], 1100L);
                }

                @Override public void afterTextChanged(Editable editable) {}
            };
            pickup.addTextChangedListener(watcher);
            destination.addTextChangedListener(watcher);
            // Fields already filled at setup get one quote after 650 ms. This runnable is not
            // stored in scheduledQuote, so a later edit does not cancel it.
            if (!pickup.getText().toString().trim().isEmpty()
                    && !destination.getText().toString().trim().isEmpty()) {
                automaticQuoteHandler.postDelayed(() -> {
                    if (finalCalculate.isAttachedToWindow()) finalCalculate.performClick();
                }, 650L);
            }
        } catch (Exception ignored) {
        }
    }
}
