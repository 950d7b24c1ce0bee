/*
 * Recognizes a plain-text share whose text holds a Google Maps link, opens the activity's "Ojek"
 * order form by reflection and puts a label taken from the shared text into the activity's
 * destination field. When the text holds a URL, a background thread expands it with the activity's
 * expand method, pulls coordinates from the result or from the original link, optionally turns
 * them into an address with the activity's reverse method, and writes "address (lat,lng)" back on
 * the UI thread. The intent's text and action are cleared after handling so the same share is not
 * processed twice.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Terima tautan Google Maps dari tombol Bagikan Android. */
public final class ShareDestination {
    /**
     * Matches any http or https run of non-whitespace; it is used both to strip links from the
     * label and to decide whether resolving is started.
     */
    private static final Pattern URL = Pattern.compile(
            "https?://\\S+", Pattern.CASE_INSENSITIVE);
    private ShareDestination() { }

    /**
     * Host checks work on text lowercased with Locale.US; the type must be exactly "text/plain",
     * so a type carrying extra parameters is rejected.
     */
    public static boolean isShare(Intent i) {
        if (i == null || !Intent.ACTION_SEND.equals(i.getAction())
                || !"text/plain".equals(i.getType())) return false;
        CharSequence value = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (value == null) return false;
        String text = value.toString().toLowerCase(Locale.US);
        return text.contains("maps.app.goo.gl/") || text.contains("google.com/maps")
                || text.contains("goo.gl/maps/") || text.contains("maps.google.com/");
    }

    private static String name(String value) {
        String clean = URL.matcher(value).replaceAll("")
                .replaceAll("(?i)\\b(?:lihat|check out|view)\\s+(?:di|on)\\s+google maps.*", "")
                .trim()
                .replaceAll("(?i)^\\s*(?:lokasi|location)\\s*[:：]\\s*", "").trim();
        int line = clean.indexOf('\n');
        if (line >= 0) clean = clean.substring(0, line).trim();
        return clean.length() > 120 ? clean.substring(0, 120).trim() : clean;
    }

    /**
     * Throws when the activity declares no sharedDestination field; a null value is handled by the
     * callers.
     */
    private static EditText destination(Activity a) throws Exception {
        Field f = a.getClass().getDeclaredField("sharedDestination");
        f.setAccessible(true);
        return (EditText) f.get(a);
    }

    /**
     * The form is opened before sharedDestination is read, so the label goes into the field of the
     * form this call opened.
     */
    public static void handle(Activity a, Intent i) {
        if (!isShare(i)) return;
        String shared = i.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        String label = name(shared);
        try {
            Method order = a.getClass().getDeclaredMethod("orderForm", String.class,
                    String.class, String.class, String.class);
            order.setAccessible(true); order.invoke(a, "Ojek", "", "", "");
            EditText field = destination(a);
            // Without a field the share is consumed and dropped.
            if (field == null) { i.removeExtra(Intent.EXTRA_TEXT); i.setAction(null); return; }
            // An empty label leaves the field blank with a searching hint until resolve can supply
            // a value.
            if (!label.isEmpty()) field.setText(label);
            else { field.setText(""); field.setHint("Mencari lokasi dari Google Maps…"); }
            field.clearFocus();
            // Resolving is started only when a URL exists, because resolve needs one to expand.
            if (URL.matcher(shared).find())
                new Thread(() -> resolve(a, shared, label, field), "SatSet-Maps-Share").start();
        } catch (Exception e) {
            // A reflection failure is only logged; the intent is still cleared below.
            Log.e("SatSetShare", "Gagal membuka form tujuan", e);
        }
        // Kosongkan intent agar tidak diproses ulang.
        i.removeExtra(Intent.EXTRA_TEXT); i.setAction(null);
    }

    private static double[] coordinates(String value) {
        String[] patterns = {
            "!3d(-?\\d+(?:\\.\\d+)?)!4d(-?\\d+(?:\\.\\d+)?)",
            "@(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)",
            "(?:[?&](?:q|query|ll|daddr)=)(-?\\d+(?:\\.\\d+)?)(?:,|%2[Cc])(-?\\d+(?:\\.\\d+)?)",
            "(-?\\d+(?:\\.\\d+)?)(?:,|%2[Cc])(-?\\d+(?:\\.\\d+)?)"
        };
        for (String p : patterns) {
            Matcher m = Pattern.compile(p).matcher(value);
            if (!m.find()) continue;
            try {
                double lat = Double.parseDouble(m.group(1));
                double lng = Double.parseDouble(m.group(2));
                if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180)
                    return new double[]{lat, lng};
            } catch (Exception ignored) { }
        }
        return null;
    }

    /**
     * Runs on the background thread. The expanded URL is searched first, then the original;
     * without coordinates it stops silently.
     */
    private static void resolve(Activity a, String url, String label, EditText field) {
        try {
            Method expand = a.getClass().getDeclaredMethod("expand", String.class);
            expand.setAccessible(true);
            String target = (String) expand.invoke(a, url);
            double[] p = coordinates(target);
            if (p == null) p = coordinates(url);
            if (p == null) return;
            // The shared label is the fallback when reverse is absent, fails or returns blank
            // text; a fixed name is used when the label is empty too.
            String address = label;
            try {
                Method reverse = a.getClass().getDeclaredMethod("reverse", double.class, double.class);
                reverse.setAccessible(true);
                String found = (String) reverse.invoke(a, p[0], p[1]);
                if (found != null && !found.trim().isEmpty()) address = found.trim();
            } catch (Exception ignored) { }
            if (address.isEmpty()) address = "Lokasi Google Maps";
            // E.g. "Toko Roti (-6.200000,106.800000)"; Locale.US keeps a dot as the decimal
            // separator on every device locale.
            String value = address + " (" + String.format(Locale.US, "%.6f,%.6f", p[0], p[1]) + ")";
            // The write happens only if the activity still holds this same field and its text is
            // still the original label or empty, so anything the user typed meanwhile is kept.
            a.runOnUiThread(() -> {
                try {
                    if (field == destination(a)
                            && (field.getText().toString().equals(label)
                                    || field.getText().length() == 0)) field.setText(value);
                } catch (Exception ignored) { }
            });
        } catch (Exception e) {
            Log.w("SatSetShare", "Tautan Maps tidak memuat koordinat yang dapat dibaca", e);
        }
    }
}
