/*
 * Gets a session token from an app object through reflection and sends a request with it. When the
 * first reply is 401, it repeats the request once with a forced token refresh. The public retry
 * uses SecureTransport186 to send an empty-object PUT as customer.
 */
package id.biz.satset.pricing;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Mengulang permintaan sekali dengan token yang diperbarui bila server membalas 401.
 */
public final class Session190 {
  /**
   * Unwraps InvocationTargetException so callers see the exception ensureSession itself threw.
   */
  private static void ensure(Object app, boolean force) throws Exception {
    try {
      Method m = app.getClass().getDeclaredMethod("ensureSession", boolean.class);
      m.setAccessible(true);
      m.invoke(app, force);
    } catch (InvocationTargetException e) {
      Throwable c = e.getCause();
      if (c instanceof Exception) throw (Exception) c;
      throw e;
    }
  }

  private static String token(Object app, boolean force) throws Exception {
    // Holding app's monitor serialises the refresh and the token read among threads sharing the
    // same app.
    synchronized (app) {
      ensure(app, force);
      Field field = app.getClass().getDeclaredField("token");
      field.setAccessible(true);
      Object value = field.get(app);
      if (!(value instanceof String) || ((String) value).isEmpty())
        throw new Exception("Sesi login belum tersedia. Silakan masuk kembali.");
      return (String) value;
    }
  }

  /**
   * The URL must have no query, since "?auth=" is appended. A null result is returned as is, and a
   * second 401 is returned without another attempt.
   */
  static String[] retry(Object app, String url, Transport transport) throws Exception {
    String[] earlierResult = transport.request(url + "?auth="
        + java.net.URLEncoder.encode(token(app, false), "UTF-8"));
    return earlierResult != null && "401".equals(earlierResult[0])
        ? transport.request(url + "?auth="
            + java.net.URLEncoder.encode(token(app, true), "UTF-8")) : earlierResult;
  }

  /** Mengirim PUT kosong sebagai customer ke alamat yang diberikan. */
  public static String[] retry(Object app, String url) throws Exception {
    return retry(app, url, requestUrl -> SecureTransport186.request(
        "PUT", requestUrl, "{}", "customer"));
  }

  interface Transport { String[] request(String url) throws Exception; }
}
