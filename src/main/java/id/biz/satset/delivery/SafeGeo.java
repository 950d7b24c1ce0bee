/*
 * Turns free-text addresses into latitude/longitude pairs. resolve tries, in order: a literal
 * coordinate pair in the text, the cache, a full Plus Code decoded locally, a short Plus Code
 * completed from a geocoded locality written after it, and finally a geocoder search with an
 * Indonesia-suffixed retry. Successful lookups are cached under a normalized key. enrich reads
 * that cache to add pickup and dropoff coordinates to a JSON order, and marked appends a
 * coordinate mark that coordinates and stripCoordinates recognise.
 */
package id.biz.satset.delivery;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Resolves addresses to coordinates from literal coordinate pairs, Plus Codes
 * or the platform geocoder, caching the results per address.
 */
public final class SafeGeo {
    private SafeGeo() { }

    /**
     * Digit alphabet; a character's index in this string is its digit value, 0 to 19.
     */
    private static final String OLC = "23456789CFGHJMPQRVWX";
    private static final Pattern AT = Pattern.compile("@\\s*(-?\\d{1,3}\\.\\d+)\\s*,\\s*(-?\\d{1,3}\\.\\d+)");
    /**
     * A bare pair with required decimals that is not part of a longer number.
     */
    private static final Pattern PAIR = Pattern.compile("(?:^|[^0-9.-])(-?\\d{1,3}\\.\\d+)\\s*,\\s*(-?\\d{1,3}\\.\\d+)(?:$|[^0-9.])");
    private static final Pattern PLUS = Pattern.compile("(?i)\\b([23456789CFGHJMPQRVWX]{2,8}\\+[23456789CFGHJMPQRVWX]{2,3})\\b");
    /**
     * Cell size in degrees for each of the five letter pairs; each is 20 times smaller than the
     * one before.
     */
    private static final double[] PAIR_RES = {20.0, 1.0, .05, .0025, .000125};
    /**
     * Keys come from key(), so addresses that differ only in case, spacing or a trailing
     * coordinate mark share one entry.
     */
    private static final ConcurrentHashMap<String, double[]> CACHE = new ConcurrentHashMap<>();

    public static double[] coordinates(String value) {
        if (value == null) return null;
        // An @-prefixed pair wins over any other pair in the text. find(0) resets the matcher, so
        // whichever pattern was chosen is searched from the start.
        Matcher m = AT.matcher(value);
        if (!m.find()) m = PAIR.matcher(value);
        if (!m.find(0)) return null;
        try {
            double lat = Double.parseDouble(m.group(1));
            double lon = Double.parseDouble(m.group(2));
            // Out-of-range values such as 95.0,10.0 give null rather than being clamped.
            if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return null;
            return new double[] {lat, lon};
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Strips '+' and '0' padding, then needs at least ten digits. The first ten are read as five
     * pairs that add digit × cell size to a corner starting at -90,-180. For example, "6P" gives
     * lat -90+4·20 = -10 and lon -180+14·20 = 100. Each further digit splits the cell into a 5×4
     * grid (row v/4, column v%4). The result is the centre of the final cell.
     */
    static double[] decodePlusCode(String raw) {
        String clean = raw.toUpperCase(Locale.ROOT).replace("+", "").replace("0", "");
        if (clean.length() < 10) return null;
        int pairs = Math.min(10, clean.length());
        double lat = -90, lon = -180, latRes = 20, lonRes = 20;
        for (int i = 0; i < pairs; i += 2) {
            int a = OLC.indexOf(clean.charAt(i));
            int o = OLC.indexOf(clean.charAt(i + 1));
            if (a < 0 || o < 0) return null;
            latRes = PAIR_RES[i / 2];
            lonRes = PAIR_RES[i / 2];
            lat += a * latRes;
            lon += o * lonRes;
        }
        for (int i = 10; i < clean.length(); i++) {
            int v = OLC.indexOf(clean.charAt(i));
            if (v < 0) return null;
            latRes /= 5;
            lonRes /= 4;
            lat += (v / 4) * latRes;
            lon += (v % 4) * lonRes;
        }
        return new double[] {lat + latRes / 2, lon + lonRes / 2};
    }
    /**
     * Reverses the pair step: latitude is clamped just below 90 and shifted into 0..180, longitude
     * is wrapped into 0..360, and each pair takes floor(value / cell size) and keeps the
     * remainder. A '+' follows the eighth character, giving 11 characters.
     */
    private static String encodePairs(double latitude, double longitude) {
        double lat = Math.max(-90, Math.min(89.999999999, latitude)) + 90;
        double lon = ((longitude + 180) % 360 + 360) % 360;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < PAIR_RES.length; i++) {
            int y = (int)Math.floor(lat / PAIR_RES[i]), x = (int)Math.floor(lon / PAIR_RES[i]);
            lat -= y * PAIR_RES[i]; lon -= x * PAIR_RES[i];
            out.append(OLC.charAt(y)).append(OLC.charAt(x));
            if (out.length() == 8) out.append('+');
        }
        return out.toString();
    }

    /**
     * Fills in only coordinates already in the cache and sets country either way; JSON errors are
     * ignored.
     */
    public static void enrich(JSONObject b) {
        if (b == null) return;
        try {
            double[] p = CACHE.get(key(b.optString("from", "")));
            double[] d = CACHE.get(key(b.optString("to", "")));
            if (p != null) { b.put("pickupLat", p[0]); b.put("pickupLon", p[1]); }
            if (d != null) { b.put("dropoffLat", d[0]); b.put("dropoffLon", d[1]); }
            b.put("country", "Indonesia");
        } catch (Exception ignored) { }
    }

    private static String key(String v) {
        return stripCoordinates(v).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /**
     * Strips any existing trailing mark, so repeated calls do not stack marks. Locale.US keeps a
     * dot decimal point, which AT and stripCoordinates need.
     */
    public static String marked(String address, double latitude, double longitude) {
        return stripCoordinates(address)
                + String.format(Locale.US, "\n📍 @%.6f,%.6f", latitude, longitude);
    }

    /** Expands a short Plus Code using the leading digits of a reference location. */
    static String recoverShortCode(String shortCode, double latitude, double longitude) {
        String code = shortCode.toUpperCase(Locale.ROOT);
        // With '+' missing or at index 8 or later, the code is returned as given. Otherwise it is
        // prefixed with as many leading characters of the reference location's own code as it
        // lacks before '+'.
        int plus = code.indexOf('+');
        if (plus < 0 || plus >= 8) return code;
        String full = encodePairs(latitude, longitude).replace("+", "");
        String candidate = full.substring(0, 8 - plus) + code;
        double[] c = decodePlusCode(candidate);
        if (c == null) return candidate;
        // Picks the neighbouring cell when that puts the result nearer the reference location.
        double res = PAIR_RES[Math.max(0, (8 - plus) / 2 - 1)];
        double lat = latitude, lon = longitude;
        if (latitude + res / 2 < c[0] && c[0] - res >= -90) lat -= res;
        else if (latitude - res / 2 > c[0] && c[0] + res <= 90) lat += res;
        if (longitude + res / 2 < c[1]) lon -= res;
        else if (longitude - res / 2 > c[1]) lon += res;
        full = encodePairs(lat, lon).replace("+", "");
        return full.substring(0, 8 - plus) + code;
    }

    public static double[] resolve(Context context, String address) throws Exception {
        // A literal pair is cached under the whole address and returned without any geocoder call.
        double[] literal = coordinates(address);
        if (literal != null) {
            CACHE.put(key(address), literal);
            return literal;
        }
        // Length is checked after removing a trailing mark, so text that is only a mark fails
        // here.
        String query = stripCoordinates(address).trim();
        if (query.length() < 5) throw new Exception("Alamat terlalu singkat");
        double[] cached = CACHE.get(key(query));
        if (cached != null) return cached;
        Geocoder geocoder = new Geocoder(context, new Locale("id", "ID"));

        Matcher plus = PLUS.matcher(query);
        if (plus.find()) {
            String token = plus.group(1).toUpperCase(Locale.ROOT);
            // '+' at index 8 marks a full code, which needs no reference point. If it fails to
            // decode, the geocoder search below is used.
            if (token.indexOf('+') == 8) {
                double[] exact = decodePlusCode(token);
                if (exact != null) {
                    CACHE.put(key(query), exact);
                    return exact;
                }
            } else {
                // The text after the short code, with leading commas and spaces removed, is taken
                // as the locality that anchors it; it must be longer than four characters.
                String neighborhood = query.substring(Math.min(query.length(), plus.end()))
                        .replaceFirst("^[,\\s]+", "").trim();
                if (neighborhood.length() > 4) {
                    List<Address> anchors = geocoder.getFromLocationName(neighborhood, 5);
                    if ((anchors == null || anchors.isEmpty())
                            && !neighborhood.toLowerCase(Locale.ROOT).contains("indonesia")) {
                        anchors = geocoder.getFromLocationName(neighborhood + ", Indonesia", 5);
                    }
                    if (anchors != null && !anchors.isEmpty()) {
                        Address anchor = anchors.get(0);
                        double[] recovered = decodePlusCode(recoverShortCode(
                                token, anchor.getLatitude(), anchor.getLongitude()));
                        if (recovered != null) {
                            CACHE.put(key(query), recovered);
                            return recovered;
                        }
                    }
                }
            }
        }

        // Uses the first of up to ten matches. The retry adds ", Indonesia" only when the query
        // lacks that word, and exceptions from the geocoder reach the caller.
        List<Address> results = geocoder.getFromLocationName(query, 10);
        if ((results == null || results.isEmpty()) && !query.toLowerCase(Locale.ROOT).contains("indonesia")) {
            results = geocoder.getFromLocationName(query + ", Indonesia", 10);
        }
        if (results == null || results.isEmpty()) throw new Exception("Alamat tidak ditemukan");
        Address a = results.get(0);
        double[] fallback = new double[] {a.getLatitude(), a.getLongitude()};
        CACHE.put(key(query), fallback);
        return fallback;
    }

    /**
     * Haversine great-circle distance in km, using a mean Earth radius of 6371.0088 km; a and b
     * are {lat, lon} in degrees.
     */
    public static double straightKm(double[] a, double[] b) {
        double r = Math.PI / 180, dLat = (b[0] - a[0]) * r, dLon = (b[1] - a[1]) * r;
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(a[0] * r) * Math.cos(b[0] * r) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /**
     * Removes a pair only at the very end of the text, with or without the pin emoji; a pair in
     * the middle stays.
     */
    public static String stripCoordinates(String value) {
        if (value == null) return "";
        return value.replaceAll("(?s)\\s*📍?\\s*@\\s*-?\\d{1,3}\\.\\d+\\s*,\\s*-?\\d{1,3}\\.\\d+\\s*$", "").trim();
    }

    public static boolean verified(String value) {
        return value != null && value.contains("@") && coordinates(value) != null;
    }
}
