/*
 * Compares a stored service name with an expected one. Names other than Jastip must be equal;
 * Jastip accepts several spellings, ignoring case and extra spaces.
 */
package id.biz.satset.delivery;

import java.util.Locale;

public final class JastipTracking335 {
  public static boolean matches(String expected, Object raw) {
    if (!"Jastip".equals(expected))
      return expected != null && expected.equals(raw);
    if (!(raw instanceof String)) return false;
    String value = ((String) raw).trim().toLowerCase(Locale.ROOT)
        .replaceAll("\\s+", " ");
    // substring(7) drops the seven-character "satset " prefix before comparing.
    if (value.startsWith("satset ")) value = value.substring(7).trim();
    return value.equals("jastip") || value.equals("titip")
        || value.equals("titip beli") || value.equals("jadtim");
  }
}
