/*
 * Turns a map coordinate into a readable address label for a ride session's from or to field.
 * action checks the page's resolve152 request and hands it to a two-thread pool. resolve tries, in
 * turn, a 30-day per-coordinate cache in shared preferences, the Photon reverse endpoint and the
 * platform Geocoder. It stores any new label and posts the result to the main thread as an
 * addressLabel152 event. format builds the label from the Photon address properties.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class Geo152 {
  final static Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Two background threads keep the blocking HTTP and Geocoder lookups off the main thread.
   */
  final static ExecutorService WORK = Executors.newFixedThreadPool(2);

  /**
   * Returns true for every resolve152 request, even an invalid one or one for a closed session;
   * only other names return false. A request is dropped when field is not from or to, when a
   * coordinate is non-finite or beyond ±85 latitude or ±180 longitude, or when raw is longer than
   * 2000 characters.
   */
  public static boolean action(RideUI.Session session, String name, String payload) {
    if (!"resolve152".equals(name)) return false;
    if (!session.alive()) return true;
    try {
      JSONObject body = new JSONObject(payload);
      String field = body.optString("field");
      String raw = body.optString("raw");
      double lat = body.getDouble("lat");
      double lon = body.getDouble("lon");
      int request = body.optInt("request");
      if (!field.equals("from") && !field.equals("to")) return true;
      if (!Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 85
          || Math.abs(lon) > 180 || raw.length() > 2000) return true;
      WORK.execute(() -> resolve(session, field, raw, lat, lon, request));
    } catch (Exception ignored) {
    }
    return true;
  }

  static void resolve(RideUI.Session session, String field, String raw,
                      double lat, double lon, int request) {
    // The key rounds to seven decimals, so lat 6.2 and lon 106.8 give "6.2000000,106.8000000".
    String key = String.format(Locale.ROOT, "%.7f,%.7f", lat, lon);
    SharedPreferences preferences = session.activity.getSharedPreferences("geo_labels152",
        Activity.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    // A cached label is reused only while younger than 30 days (2,592,000,000 ms); a missing
    // timestamp reads as 0, so it is always expired.
    long at = preferences.getLong(key + ":at", 0);
    String label = now - at < 30L * 24 * 60 * 60 * 1000
        ? preferences.getString(key, "") : "";
    if (label.isEmpty()) {
      try {
        label = photon(lat, lon);
      } catch (Exception ignored) {
      }
    }
    // The Geocoder runs only when Photon returned nothing or threw, and asks for one result in the
    // id-ID locale.
    if (label.isEmpty()) {
      try {
        if (Geocoder.isPresent()) {
          Geocoder geocoder = new Geocoder(session.activity, new Locale("id", "ID"));
          List<Address> found = geocoder.getFromLocation(lat, lon, 1);
          if (found != null && !found.isEmpty()) label = found.get(0).getAddressLine(0);
        }
      } catch (Exception ignored) {
      }
    }
    // getAddressLine may return null, so the label is normalized before it is cached or sent.
    label = label == null ? "" : label.trim();
    if (!label.isEmpty()) {
      preferences.edit().putString(key, label).putLong(key + ":at", now).apply();
    }
    String result = label;
    MAIN.post(() -> {
      if (!session.alive()) return;
      try {
        JSONObject output = new JSONObject().put("field", field).put("raw", raw)
            .put("request", request).put("lat", lat).put("lon", lon).put("label", result);
        // value puts the label on the first line, then a marker and "@lat,lon" from
        // Double.toString on a second line, for example "@-6.2,106.8".
        if (!result.isEmpty()) output.put("value", result + "\n\ud83d\udccd @"
            + Double.toString(lat) + "," + Double.toString(lon));
        session.emit("addressLabel152", output);
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * Returns an empty string on a non-200 status, when there is no feature or properties, or when
   * the feature lies more than 500 m from the requested point. A body over 262144 bytes throws,
   * and connect and read each time out after 6.5 seconds.
   */
  static String photon(double latitude, double longitude) throws Exception {
    String url = "https://photon.komoot.io/reverse/?lat=" + latitude
        + "&lon=" + longitude + "&limit=1&lang=en";
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(6500);
    connection.setReadTimeout(6500);
    connection.setRequestProperty("User-Agent", "SatSet-Customer/5.3.152");
    try {
      if (connection.getResponseCode() != 200) return "";
      java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
      try (java.io.InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          if (output.size() + count > 262144) throw new java.io.IOException();
          output.write(buffer, 0, count);
        }
      }
      org.json.JSONObject data = new org.json.JSONObject(output.toString("UTF-8"));
      org.json.JSONArray features = data.optJSONArray("features");
      org.json.JSONObject feature = features == null || features.length() == 0
          ? null : features.optJSONObject(0);
      org.json.JSONObject properties = feature == null ? null
          : feature.optJSONObject("properties");
      if (properties == null) return "";
      org.json.JSONObject geometry = feature.optJSONObject("geometry");
      org.json.JSONArray coordinates = geometry == null ? null
          : geometry.optJSONArray("coordinates");
      if (coordinates != null && coordinates.length() >= 2) {
        float[] distance = new float[1];
        // GeoJSON coordinates are stored as longitude then latitude, hence index 1 before index 0.
        android.location.Location.distanceBetween(latitude, longitude,
            coordinates.optDouble(1), coordinates.optDouble(0), distance);
        if (distance[0] > 500) return "";
      }
      return format(properties);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Joins name, street with house number, then area fields in a fixed order, using commas and
   * skipping blanks. When the name equals the street, the numbered street replaces the name. For
   * example, name "Jalan Mawar", street "Jalan Mawar", housenumber "5" and city "Bandung" give
   * "Jalan Mawar No. 5, Bandung".
   */
  public static String format(JSONObject item) {
    List<String> parts = new ArrayList<>();
    String name = item.optString("name").trim();
    String street = item.optString("street").trim();
    String number = item.optString("housenumber").trim();
    if (!name.isEmpty()) parts.add(name);
    if (!street.isEmpty()) {
      String line = street + (number.isEmpty() ? "" : " No. " + number);
      if (!name.equalsIgnoreCase(line) && !name.equalsIgnoreCase(street)) parts.add(line);
      else if (name.equalsIgnoreCase(street) && !number.isEmpty()) parts.set(0, line);
    }
    String[] keys = new String[]{"district", "locality", "city", "county", "state",
        "postcode", "country"};
    for (String key : keys) {
      String value = item.optString(key).trim();
      // contains is case-sensitive, so only exact repeats, such as a city spelled the same as the
      // name, are dropped.
      if (!value.isEmpty() && !parts.contains(value)) parts.add(value);
    }
    return String.join(", ", parts);
  }
}
