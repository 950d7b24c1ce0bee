/*
 * Static helpers for the customer home: routing repeat-order actions to the matching service
 * screen, choosing a profile photo URL, and darkening the status bar.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.lang.reflect.Method;

public final class CustomerBoard382 {
    private CustomerBoard382() {}
    /**
     * Returns false only for unrecognised actions; a recognised one counts as handled even when
     * the activity is gone. ride opens RideUI.show, kirim opens showKirim, and food opens the food
     * service, each by reflection, with a toast if that fails.
     */
    public static boolean reopen(Activity activity, String action) { boolean ride = "repeat382:ride".equals(action) || "repeat382:kirim".equals(action), food = "repeat382:food".equals(action); if (!ride && !food) return false; if (activity == null || activity.isFinishing()) return true; try { if (food) { Method open = Class.forName("id.biz.satset.delivery.ReliableCustomerHome").getDeclaredMethod("openService", Activity.class, String.class); open.setAccessible(true); open.invoke(null, activity, "food"); } else { Method open = Class.forName("id.biz.satset.delivery.RideUI").getDeclaredMethod("repeat382:ride".equals(action) ? "show" : "showKirim", Activity.class); open.setAccessible(true); open.invoke(null, activity); } } catch (ReflectiveOperationException | LinkageError ex) { Toast.makeText(activity, "Layanan belum dapat dibuka. Coba lagi.", Toast.LENGTH_SHORT).show(); } return true; }
    /**
     * Keys are tried in order and only https or inline image values are accepted. A non-string
     * value under a key ends the search, and the Firebase URL is the fallback.
     */
    public static String profilePhoto(SharedPreferences preferences, String firebaseUrl) { if (preferences != null) try { for (String key : new String[] { "profilePhotoUrl", "profilePhoto" }) { String value = preferences.getString(key, ""); if (value.startsWith("https://") || value.startsWith("data:image/")) return value; } } catch (ClassCastException ignored) { } return firebaseUrl; }
    /**
     * Light mode is left untouched; dark mode sets a navy status bar and clears the
     * light-status-bar flag so its icons turn light.
     */
    public static void style(Activity activity, boolean dark) { if (!dark) return; Window window = activity.getWindow(); window.setStatusBarColor(0xff061e38); View decor = window.getDecorView(); decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); }
}
