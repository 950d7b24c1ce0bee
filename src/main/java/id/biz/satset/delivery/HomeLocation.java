/*
 * Resolves the device's location into a home-screen label, first as coordinates and then as a
 * street address when one can be found. Entry goes through bind or refresh; refresh loops on a
 * timer until location permission is granted, then shows the best cached fix and listens briefly
 * for a fresh one. Each fix goes through show, which saves the coordinates to the activity's
 * preferences and geocodes them on a background thread before writing back on the UI thread.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/** Shows the user's location on the home screen. */
public final class HomeLocation {
  private HomeLocation() {}

  /**
   * Skips null or blank parts and joins the rest trimmed with ", ", so "Jl A ", null, "Kota"
   * becomes "Jl A, Kota".
   */
  private static void append(StringBuilder address, String value) {
    if (value != null && value.trim().length() != 0) {
      if (address.length() > 0) address.append(", ");
      address.append(value.trim());
    }
  }

  /** Prefers the newer fix when they are more than two minutes apart, otherwise the more accurate one. */
  private static Location better(Location first, Location second) {
    if (first == null) return second;
    if (second == null) return first;
    // Fixes 180000 ms apart return the newer one; fixes 60000 ms apart return the one with the
    // smaller accuracy radius, and a tie keeps first.
    if (Math.abs(first.getTime() - second.getTime()) > 120_000L) {
      return first.getTime() > second.getTime() ? first : second;
    }
    return first.getAccuracy() <= second.getAccuracy() ? first : second;
  }

  public static void bind(MainActivity activity, final TextView label) {
    label.setGravity(Gravity.CENTER_VERTICAL);
    label.setMaxLines(2);
    label.setText("\uD83D\uDCCD  Membaca lokasi Anda…");
    // Starts at attempt 0 so the full permission retry budget is available.
    refresh(activity, label, 0);
  }

  /** Reads the last known and a fresh device location into the label. */
  public static void refresh(final MainActivity activity, final TextView label) {
    refresh(activity, label, 0);
  }

  private static void refresh(final MainActivity activity, final TextView label, final int attempt) {
    if (activity.isFinishing()) return;
    if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      label.setText("\uD83D\uDCCD  Izinkan lokasi untuk membaca alamat Anda");
      activity.permissions();
      // Attempts 0 through 11 each schedule another check, giving 13 checks about 9 seconds in
      // all; permissions() is requested again on every check.
      if (attempt < 12) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          public void run() { refresh(activity, label, attempt + 1); }
        }, 750);
      }
      return;
    }
    final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    Location known = null;
    // A failing or absent provider is ignored, so known stays null when neither provider has a
    // cached fix.
    try { known = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
    try {
      Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      known = better(known, network);
    } catch (Exception ignored) {}
    // Shows the cached fix at once so the label has a value while a fresh fix is awaited.
    if (known != null) show(activity, label, known);

    // One listener serves both providers; the first fix from either unregisters it from both
    // before displaying.
    final LocationListener listener = new LocationListener() {
      public void onLocationChanged(Location location) {
        try { manager.removeUpdates(this); } catch (Exception ignored) {}
        show(activity, label, location);
      }
      public void onProviderEnabled(String provider) {}
      public void onProviderDisabled(String provider) {}
      public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    try {
      manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
    } catch (Exception ignored) {}
    try {
      manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
    } catch (Exception ignored) {}
    // Stops listening after 15 seconds if no fix has arrived, so providers are not left running.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      public void run() {
        try { manager.removeUpdates(listener); } catch (Exception ignored) {}
      }
    }, 15_000L);
    // The waiting text is set only when nothing cached was shown, so it never replaces real
    // coordinates.
    if (known == null) label.setText("\uD83D\uDCCD  Menunggu titik GPS…");
  }

  private static void show(final MainActivity activity, final TextView label, final Location location) {
    final double lat = location.getLatitude();
    final double lon = location.getLongitude();
    label.setText(String.format(Locale.US, "\uD83D\uDCCD  %.5f, %.5f", lat, lon));
    // SharedPreferences has no double type, so coordinates are kept as raw long bits.
    activity.sp.edit().putLong("customerLat", Double.doubleToRawLongBits(lat))
        .putLong("customerLon", Double.doubleToRawLongBits(lon)).apply();
    // Geocoder lookups can block, so they run off the UI thread and only the label update is
    // posted back.
    new Thread(new Runnable() {
      public void run() {
        String area = "";
        try {
          // Up to three matches are requested but only the first is used.
          List<Address> addresses = new Geocoder(activity, new Locale("id", "ID"))
              .getFromLocation(lat, lon, 3);
          if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            area = address.getAddressLine(0);
            // Builds a comma-separated address from individual fields when the formatted line is
            // missing or blank.
            if (area == null || area.trim().length() == 0) {
              StringBuilder built = new StringBuilder();
              append(built, address.getThoroughfare());
              append(built, address.getSubLocality());
              append(built, address.getLocality());
              append(built, address.getAdminArea());
              append(built, address.getPostalCode());
              area = built.toString();
            }
          }
        } catch (Exception ignored) {}
        // Any geocoding failure leaves an empty result.
        final String result = area == null ? "" : area.trim();
        activity.runOnUiThread(new Runnable() {
          public void run() {
            // An empty result keeps the coordinate text and leaves any previously stored
            // customerArea untouched.
            if (result.length() > 0) {
              label.setText("\uD83D\uDCCD  " + result);
              activity.sp.edit().putString("customerArea", result).apply();
            }
          }
        });
      }
    }).start();
  }
}
