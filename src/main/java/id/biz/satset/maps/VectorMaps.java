/*
 * Shows a live position map in a WebView built from bundled assets. url writes the coordinates
 * into a query string. showUrl parses them back and keeps the latest pair per WebView in a weak
 * map. On the first call for a view it sets the view up and loads maps/live.html through page.
 * Later calls, and each finished page load, push the stored pair to SatSetLiveMap.setPosition
 * through emit, so the map moves without a reload. page inlines the MapLibre script and stylesheet
 * and loads the HTML under a local https origin, and asset serves other requests under that origin
 * from assets.
 */
package id.biz.satset.maps;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import id.biz.satset.delivery.RecoveryClient253;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.WeakHashMap;

/** Memuat MapLibre lokal dari assets. */
public final class VectorMaps {
  private static final String ORIGIN = "https://satset.local/";
  /**
   * Keys are weak, so a collected WebView loses its entry. Having a key is what marks a view as
   * already set up.
   */
  private static final WeakHashMap<WebView,double[]> POSITIONS = new WeakHashMap<>();

  private static String read(WebView webView, String path) throws IOException {
    try (InputStream input = webView.getContext().getAssets().open(path); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] block = new byte[8192]; int length;
      while ((length = input.read(block)) != -1) buffer.write(block, 0, length);
      // The whole asset is read into memory and decoded as UTF-8.
      return buffer.toString("UTF-8");
    }
  }

  /** Membuat URL peta untuk koordinat yang diberikan. */
  public static String url(double latitude, double longitude) {
    // Doubles use Java's default text, so -6.2, 106.8 gives ?lat=-6.2&lon=106.8, which showUrl
    // reads back with parseDouble.
    return "https://satset.maps/?lat=" + latitude + "&lon=" + longitude;
  }

  /** Memperbarui posisi tanpa memuat ulang peta bila peta sudah dimuat. */
  public static void showUrl(final WebView webView, String mapUrl) {
    try {
      Uri uri = Uri.parse(mapUrl);
      // A missing parameter makes parseDouble(null) throw NullPointerException. It is caught below
      // and only logged.
      double latitude = Double.parseDouble(uri.getQueryParameter("lat"));
      double longitude = Double.parseDouble(uri.getQueryParameter("lon"));
      // 85.05112878 is the Web Mercator latitude limit. The exact pair (0, 0) is rejected as well.
      if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 85.05112878 || Math.abs(longitude) > 180 || (latitude == 0 && longitude == 0)) return;
      // initial is decided before the put. The put happens before the page loads, so emit in
      // onPageFinished already finds the position.
      boolean initial = !POSITIONS.containsKey(webView);
      POSITIONS.put(webView, new double[]{latitude, longitude});
      if (initial) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        webView.setMinimumHeight((int) (420 * webView.getResources().getDisplayMetrics().density));
        webView.setWebViewClient(new RecoveryClient253(){
          @Override public void onPageFinished(WebView view, String loadedUrl){ emit(view); }
          // Returning true cancels every navigation, so the view stays on the map page.
          @Override public boolean shouldOverrideUrlLoading(WebView view, String nextUrl){ return true; }
        });
        page(webView, "maps/live.html");
      } else emit(webView);
    } catch(Exception error) { Log.w("SatSetMaps", "Peta belum dapat dimuat", error); }
  }

  private static void emit(WebView webView) {
    double[] position = POSITIONS.get(webView);
    if (position != null) webView.evaluateJavascript("window.SatSetLiveMap&&SatSetLiveMap.setPosition(" + position[0] + "," + position[1] + ")", null);
  }

  public static void page(WebView webView, String htmlAsset) {
    try {
      // Each replace matches only its exact tag text, so both relative spellings are covered. A
      // missing asset throws IOException, which is logged, and nothing is loaded.
      String html = read(webView, htmlAsset)
          .replace("<script src=\"../maps/maplibre-gl.js\"></script>", "<script>" + read(webView, "maps/maplibre-gl.js") + "</script>")
          .replace("<script src=\"maplibre-gl.js\"></script>", "<script>" + read(webView, "maps/maplibre-gl.js") + "</script>")
          .replace("<link rel=\"stylesheet\" href=\"../maps/maplibre-gl.css\">", "<style>" + read(webView, "maps/maplibre-gl.css") + "</style>")
          .replace("<link rel=\"stylesheet\" href=\"maplibre-gl.css\">", "<style>" + read(webView, "maps/maplibre-gl.css") + "</style>");
      webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
      String origin = ORIGIN + htmlAsset;
      // The page's own URL is also its history entry, so getUrl() names the page (without one a
      // WebView reports about:blank), as MuslimahCustomer660 and JastipLive348 expect.
      webView.loadDataWithBaseURL(origin, html, "text/html", "UTF-8", origin);
    } catch (Exception error) { Log.e("SatSetMaps", "Aset peta tidak tersedia", error); }
  }

  public static WebResourceResponse asset(WebView webView, String url) {
    // URLs outside the local origin return null, so the WebView handles them itself.
    if (!url.startsWith(ORIGIN)) return null;
    try {
      String path = Uri.parse(url).getPath();
      // Paths containing ".." are refused so the lookup stays among the assets.
      if (path == null || path.contains("..")) return null;
      String asset = path.substring(1);
      String type = asset.endsWith(".js") ? "application/javascript" : asset.endsWith(".css") ? "text/css" : asset.endsWith(".png") ? "image/png" : asset.endsWith(".jpg") ? "image/jpeg" : asset.endsWith(".svg") ? "image/svg+xml" : "text/html";
      // If the asset cannot be opened, an empty 404 response is returned instead of letting the
      // WebView try the network.
      return new WebResourceResponse(type, "UTF-8", webView.getContext().getAssets().open(asset));
    } catch (Exception error) { return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
  }
}
