/*
 * Handles the back press for the fullscreen tracking page of the session that
 * HistoryReference133.SESSIONS holds for an activity, reached by reflection. back returns false
 * when there is no live session. Otherwise it asks the page to close its own overlay, and only
 * when the page answers anything but true does original close the session and call the activity's
 * home method. pending marks activities that are waiting for that answer, so repeated presses are
 * consumed meanwhile.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

public final class TrackingBack314 {
    /**
     * Weak keys let an activity drop out of the map once it is no longer referenced elsewhere.
     */
    private static final Map<Activity, Boolean> pending = new WeakHashMap<Activity, Boolean>();

    /**
     * Walks up the superclass chain, so inherited private fields are found as well. method does
     * the same for methods, but only for zero-argument ones.
     */
    private static Object value(Object instance, String name) throws Exception {
        Class<?> owner = instance.getClass();
        while (owner != null) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(instance);
            } catch (NoSuchFieldException ignored) {
                owner = owner.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object method(Object instance, String name) throws Exception {
        Class<?> owner = instance.getClass();
        while (owner != null) {
            try {
                Method method = owner.getDeclaredMethod(name);
                method.setAccessible(true);
                return method.invoke(instance);
            } catch (NoSuchMethodException ignored) {
                owner = owner.getSuperclass();
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object session(Activity activity) throws Exception {
        Class<?> reference = Class.forName("id.biz.satset.delivery.HistoryReference133");
        Field field = reference.getDeclaredField("SESSIONS");
        field.setAccessible(true);
        return ((Map<?, ?>) field.get(null)).get(activity);
    }

    private static void original(Activity activity, Object session) {
        try {
            // The answer arrives later, so this checks again that the same session is still
            // current and alive before closing it and returning home.
            if (session(activity) != session || !Boolean.TRUE.equals(method(session, "alive"))) return;
            method(session, "close");
            method(activity, "home");
        } catch (Exception ignored) {
        }
    }

    public static boolean back(Activity activity) {
        try {
            Object session = session(activity);
            if (session == null || !Boolean.TRUE.equals(method(session, "alive"))) {
                return false;
            }
            // While an answer is awaited, further presses are reported as handled and do nothing
            // else.
            if (pending.containsKey(activity)) return true;
            Object view = value(session, "web");
            if (!(view instanceof WebView)) return false;
            // The script coerces its result with !!, and evaluateJavascript delivers the result as
            // JSON text. Only the string "true" means the overlay closed; "false" or "null" both
            // lead to original.
            pending.put(activity, Boolean.TRUE);
            try {
                ((WebView) view).evaluateJavascript(
                        "(function(){return !!(window.FullscreenTracking314&&window.FullscreenTracking314.close());})()",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                pending.remove(activity);
                                if (!"true".equals(value)) original(activity, session);
                            }
                        });
            } catch (Exception ignored) {
                // If the script cannot be sent, the flag is cleared and the session is closed at
                // once.
                pending.remove(activity);
                original(activity, session);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
