/*
 * Reaches into JastipOrder275 sessions through reflection. begin advances a session's generation
 * counter, and reliable routes a message to the activity's live compose session, falling back to
 * MartUI.reliable otherwise.
 */
package id.biz.satset.delivery;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public final class JastipSubmit333 {
  // Bumps the session generation so pending quote callbacks are ignored.
  public static void begin(Object session) {
    try {
      Field field = session.getClass().getDeclaredField("generation");
      field.setAccessible(true);
      // Any object without an accessible int generation field makes this throw the session-changed
      // message.
      field.setInt(session, field.getInt(session) + 1);
    } catch (Exception e) {
      throw new IllegalStateException("Sesi pesanan berubah. Hitung ulang tarif.", e);
    }
  }

  /**
   * Errors go through Session.error, which also clears busy; other types reach the page as a
   * message event. A missing session, a tracking or dead session, and any reflection failure all
   * fall back to MartUI.
   */
  public static boolean reliable(Activity activity, String type, String message) {
    try {
      Class<?> owner = Class.forName("id.biz.satset.delivery.JastipOrder275");
      Field sessions = owner.getDeclaredField("sessions");
      sessions.setAccessible(true);
      Object session = ((Map<?, ?>) sessions.get(null)).get(activity);
      if (session != null) {
        Class<?> sessionClass = session.getClass();
        Field tracking = sessionClass.getDeclaredField("track");
        tracking.setAccessible(true);
        Method alive = sessionClass.getDeclaredMethod("alive");
        alive.setAccessible(true);
        if (!tracking.getBoolean(session)
            && Boolean.TRUE.equals(alive.invoke(session))) {
          if ("error".equals(type)) {
            Method error = sessionClass.getDeclaredMethod("error", String.class);
            error.setAccessible(true);
            error.invoke(session, message);
          } else {
            Method emit = sessionClass.getDeclaredMethod("emit", String.class, Object.class);
            emit.setAccessible(true);
            emit.invoke(session, "message", message);
          }
          return true;
        }
      }
    } catch (Exception ignored) { }
    return MartUI.reliable(activity, type, message);
  }
}
