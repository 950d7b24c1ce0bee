/*
 * Opens a full-screen dialog that hosts a WebView page for browsing restaurants, keeps one session
 * per activity, and sends merchant data to the page through FoodApp.receive calls. The page drives
 * the session by calling FoodNative.action. Bridge reposts each call to the main thread, where
 * Session.action dispatches it. After each page load, load polls until the activity's fb token is
 * present, reads /merchants, and filters the result into views; menuNext then fetches menus one
 * merchant at a time. A generation counter, bumped by each load and on dismissal, lets late
 * network replies see that they are stale and drop themselves.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import id.biz.satset.growth.Hub;
import id.biz.satset.maps.VectorMaps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FoodUI {
  /**
   * Network replies, bridge calls and retry timers are posted through this main-thread handler, so
   * Session fields are changed on the UI thread.
   */
  final static Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A session leaves the map when its dialog is dismissed, or when its window goes with its
   * finished activity.
   */
  final static WeakHashMap<Activity, Session> SESSIONS = new WeakHashMap<>();

  /**
   * Returns false and does nothing unless the activity is a MainActivity and the service matches
   * one of the two accepted names, ignoring case. Otherwise a live session is reshown, or a new
   * one is created, registered and opened; a dead entry still in the map is simply replaced by
   * put.
   */
  public static boolean show(Activity activity, String service) {
    if (!(activity instanceof MainActivity) || service == null
        || (!service.equalsIgnoreCase("food") && !service.equalsIgnoreCase("makanan"))) return false;
    Session current = SESSIONS.get(activity);
    if (current != null && current.alive()) {
      current.dialog.show();
      return true;
    }
    MerchantFilter.select("Food");
    Session session = new Session((MainActivity) activity);
    SESSIONS.put(activity, session);
    session.open();
    return true;
  }

  /**
   * Holds one dialog's state: the WebView, the raw merchants by id, the shaped views array sent to
   * the page, menu-fetch progress and the last known position.
   */
  static final class Session {
    final MainActivity activity, a;
    Dialog dialog;
    WebView web;
    LocationListener listener;
    Location position;
    /**
     * locating and loading block overlapping location requests and merchant loads, menuLoading
     * keeps at most one menu read in flight, menuWarn limits the menu-failure message to once per
     * list, and closed makes alive() false after dismissal.
     */
    boolean locating, loading, menuLoading, menuWarn, closed;
    /**
     * Callbacks capture this value and ignore their results once it has moved on.
     */
    long generation;
    /**
     * Raw merchant objects by id, used by distances and select; views holds the shaped rows in the
     * order the page receives them.
     */
    JSONObject merchants = new JSONObject();
    JSONArray views = new JSONArray();
    /**
     * Ids whose menu read has already started for the current list; cleared when a new list
     * arrives, so a failed menu is not retried until then.
     */
    final Set<String> menuDone = new HashSet<>();
    /**
     * When non-blank, menuNext walks the whole list instead of only the first four rows.
     */
    String query = "";

    Session(MainActivity value) {
      activity = a = value;
    }

    /**
     * Sends both the legacy back key and, on API 33 and later, the back dispatcher through goBack,
     * and removes the session entry when its window goes away.
     */
    class BackDialog extends Dialog {
      Object modern;
      long lastBack;

      BackDialog(Context context, int theme) {
        super(context, theme);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
      }

      @Override
      public void onBackPressed() {
        goBack();
      }

      /**
       * Asks the page whether it handled back itself; the callback receives "true" only when
       * FoodApp.back returns truthy, and otherwise the session closes. A press within 300 ms of
       * the previous one is ignored: presses at 1000 and 1200 ms count once, while one at 1350 ms
       * is handled.
       */
      void goBack() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastBack < 300) return;
        lastBack = now;
        // With a dead session or no WebView there is no page to ask, so the dialog closes
        // directly.
        if (!alive() || web == null) {
          dismiss();
          return;
        }
        try {
          web.evaluateJavascript("(function(){return !!(window.FoodApp&&FoodApp.back&&FoodApp.back());})()",
              new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                  // The isShowing check skips dismissing if the dialog already closed while the
                  // script ran.
                  if (!"true".equals(result) && isShowing()) Session.this.dismiss();
                }
              });
        } catch (Exception ignored) {
          // If the script cannot be evaluated, the press falls back to closing.
          Session.this.dismiss();
        }
      }

      @Override
      public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The returned callback is kept so onDetachedFromWindow unregisters the same instance.
        if (Build.VERSION.SDK_INT >= 33) {
          try {
            modern = Api33.attach(this);
          } catch (Exception ignored) {
          }
        }
      }

      @Override
      public void onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= 33 && modern != null) {
          try {
            Api33.detach(this, modern);
          } catch (Exception ignored) {
          }
        }
        modern = null;
        // A window removed together with its destroyed activity never reaches the dismiss listener.
        if (!alive() && SESSIONS.get(activity) == Session.this) SESSIONS.remove(activity);
        super.onDetachedFromWindow();
      }
    }

    /**
     * Keeps the API 33 back types out of BackDialog's own members and references them only after
     * the SDK check; the callback is passed around as a plain Object.
     */
    static class Api33 {
      static Object attach(final BackDialog dialog) {
        OnBackInvokedCallback callback = new OnBackInvokedCallback() {
          @Override
          public void onBackInvoked() {
            dialog.goBack();
          }
        };
        dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
        return callback;
      }

      static void detach(BackDialog dialog, Object callback) {
        dialog.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
            (OnBackInvokedCallback) callback);
      }
    }

    /**
     * Becomes false once dismissed, or once the activity is finishing or destroyed; emit and the
     * async callbacks check it before touching the WebView.
     */
    boolean alive() {
      return !closed && !activity.isDestroyed() && !activity.isFinishing();
    }

    /**
     * Builds and wires the dialog and WebView, shows it, loads the page and picks up a cached
     * location. The dismiss listener is where the session is torn down.
     */
    void open() {
      dialog = new BackDialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
      web = new RecoveryWebView253(activity);
      web.setBackgroundColor(0xFFFAFAFA);
      web.getSettings().setJavaScriptEnabled(true);
      web.getSettings().setTextZoom(100);
      web.getSettings().setAllowFileAccess(false);
      web.getSettings().setAllowContentAccess(false);
      web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      // Registered before the page loads, so the page script can reach FoodNative from its start.
      web.addJavascriptInterface(new Bridge(this), "FoodNative");
      Hub.attach(web);
      web.setWebViewClient(new RecoveryClient253() {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
          // Each request is offered to VectorMaps.asset; a null response lets the WebView fetch
          // the URL normally.
          return VectorMaps.asset(v, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
          // Returning true blocks every navigation away from the loaded page.
          return true;
        }

        @Override
        public void onPageFinished(WebView v, String url) {
          // Every finished page load asks for a merchant load; load ignores the call while one is
          // already running.
          Food260.user(Session.this);
          Session.this.load();
        }
      });
      dialog.setContentView(web);
      // Order matters here. closed and generation change first, so pending callbacks drop out.
      // Location updates then stop, and the map entry is removed only if it still points at this
      // session. The WebView is destroyed last.
      dialog.setOnDismissListener(d -> {
        closed = true;
        generation++;
        cleanupLocation();
        if (SESSIONS.get(activity) == this) SESSIONS.remove(activity);
        web.removeJavascriptInterface("FoodNative");
        web.stopLoading();
        web.destroy();
      });
      dialog.show();
      Window window = dialog.getWindow();
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      window.setStatusBarColor(0xFF142B49);
      window.setNavigationBarColor(Color.WHITE);
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
      VectorMaps.page(web, "food/index.html");
      // A recent cached fix lets the first merchant list carry distances without a new location
      // request.
      cachedLocation();
    }

    void dismiss() {
      if (alive()) dialog.dismiss();
    }

    /**
     * Calls FoodApp.receive(name, data) in the page. Strings are JSON-quoted; JSON objects,
     * arrays, booleans and numbers rely on String.valueOf producing JSON text. For example,
     * emit("loading", true) runs FoodApp.receive("loading",true).
     */
    void emit(String name, Object data) {
      if (!alive()) return;
      String json = data instanceof String ? JSONObject.quote((String) data) : String.valueOf(data);
      web.evaluateJavascript("FoodApp.receive(" + JSONObject.quote(name) + "," + json + ")", null);
    }

    /**
     * Starts a new generation, so replies to earlier loads are discarded, and waits up to 22
     * seconds for the server token.
     */
    void load() {
      if (loading) return;
      loading = true;
      long token = ++generation;
      menuLoading = false;
      emit("loading", true);
      waitToken(token, SystemClock.elapsedRealtime() + 22000);
    }

    /**
     * Polls every 250 ms until activity.fb has a non-empty token, then reads /merchants. Past the
     * deadline it clears loading and reports an error. A newer load or a dismissal changes
     * generation, which ends the polling chain.
     */
    void waitToken(long token, long deadline) {
      if (!alive() || token != generation) return;
      if (activity.fb != null && activity.fb.token != null && !activity.fb.token.isEmpty()) {
        FoodCatalog356.read(activity, "/merchants", (ok, response) -> mainHandler.post(() -> {
          if (!alive() || token != generation) return;
          loading = false;
          try {
            // Any failure, including a false ok, goes to the catch, which shows one error message;
            // loading was already cleared, so a retry can start.
            if (!ok || response == null) throw new Exception();
            JSONObject source = new JSONObject(MerchantFilter.normalizeBody(response));
            // A successful reply replaces all merchant state and resets menu progress, since the
            // old menu rows belonged to the previous views.
            merchants = new JSONObject();
            views = new JSONArray();
            menuDone.clear();
            menuLoading = false;
            menuWarn = false;
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
              String id = keys.next();
              JSONObject merchant = source.optJSONObject(id);
              // Skips ids that MartModel.validId rejects, values that are not objects, merchants
              // that MerchantFilter.accepts refuses for Food, and merchants that are inactive or
              // admin-disabled. A missing active flag counts as active.
              if (!MartModel.validId(id) || merchant == null
                  || !MerchantFilter.accepts(merchant, "Food")
                  || !merchant.optBoolean("active", true)
                  || merchant.optBoolean("adminDisabled", false)) continue;
              JSONObject item = MartModel.merchant(merchant, id);
              String photo = MartModel.image(MerchantFilter.first(merchant,
                  "storePhotoUrl", "merchantPhotoUrl", "restaurantPhotoUrl",
                  "restaurantPhoto", "storePhoto", "bannerUrl", "banner"));
              // The photo set by MartModel.merchant wins; the first of the listed photo fields is
              // used only when that photo is empty.
              if (item.optString("photo").isEmpty()) item.put("photo", photo);
              // Starting search text; menuNext appends product names to it as menus arrive.
              item.put("menuSearch", MerchantFilter.first(merchant,
                  "description", "categories", "category", "cuisine"));
              merchants.put(id, merchant);
              views.put(item);
            }
            // Distances are added before the first emit, so a cached position already shows on the
            // first list.
            distances();
            Food260.favorites(Session.this);
            emit("merchants", views);
            menuNext();
          } catch (Exception ignored) {
            // The permission message is chosen only when the read failed and its response mentions
            // "permission" in any letter case. Every other failure, including a parse error, gets
            // the connection message.
            emit("error", !ok && response != null && response.toLowerCase(java.util.Locale.ROOT)
                .contains("permission")
                ? "Server menolak akses daftar resto. Izin Firebase perlu diperiksa."
                : "Daftar resto belum dapat dimuat. Periksa koneksi lalu coba lagi.");
          }
        }));
      } else if (SystemClock.elapsedRealtime() < deadline) {
        // Carrying the same token lets a later load end this chain at the generation check.
        mainHandler.postDelayed(() -> waitToken(token, deadline), 250);
      } else {
        loading = false;
        emit("error", "Sesi server belum siap. Periksa koneksi lalu coba lagi.");
      }
    }

    /**
     * Adds a straight-line distance in kilometres, rounded to one decimal, to each row whose raw
     * merchant has coordinates at the top level or under location. For example, 1234 m gives
     * round(12.34) = 12, which becomes 1.2.
     */
    void distances() {
      if (position == null) return;
      for (int i = 0; i < views.length(); i++) {
        try {
          JSONObject item = views.getJSONObject(i);
          JSONObject source = merchants.getJSONObject(item.getString("id"));
          JSONObject point = MartMapModel.first(source, "lat", "lon", "lat", "lng",
              "latitude", "longitude");
          if (point == null) point = MartMapModel.first(source.optJSONObject("location"),
              "lat", "lon", "lat", "lng", "latitude", "longitude");
          // If the point lacks lat or lon, getDouble throws and the catch skips that row.
          if (point == null) continue;
          float[] result = new float[1];
          Location.distanceBetween(position.getLatitude(), position.getLongitude(),
              point.getDouble("lat"), point.getDouble("lon"), result);
          item.put("distance", Math.round(result[0] / 100f) / 10d)
              .put("distanceKind", "straightLine");
        } catch (Exception ignored) {
        }
      }
    }

    /**
     * Starts one menu read at a time for the first row whose id has not been started yet, and
     * calls itself again from the reply. For example, with no query and seven rows, menus load for
     * rows 0 to 3 and then stop; entering a query lets loading continue to rows 4 to 6.
     */
    void menuNext() {
      if (!alive() || menuLoading) return;
      boolean all = !query.trim().isEmpty();
      int target = -1;
      JSONObject item = null;
      for (int i = 0; i < views.length(); i++) {
        if (!all && i >= 4) break;
        item = views.optJSONObject(i);
        if (item != null && !menuDone.contains(item.optString("id"))) {
          target = i;
          break;
        }
      }
      // Every candidate row is already done, so the chain stops here.
      if (target < 0 || item == null) return;
      final JSONObject row = item;
      String id = row.optString("id");
      long token = generation;
      // Marked before the read, so a failed menu is not fetched again for this list.
      menuDone.add(id);
      menuLoading = true;
      FoodCatalog356.read(activity, "/merchantMenus/" + id, (ok, response) -> mainHandler.post(() -> {
        if (!alive() || token != generation) return;
        menuLoading = false;
        // Only the first failure per list shows a message; menuWarn is reset when a new list
        // arrives.
        if (!ok && !menuWarn) {
          menuWarn = true;
          emit("message", "Beberapa menu belum dapat dimuat. Buka ulang SatSet Food untuk mencoba lagi.");
        }
        try {
          // A body of the text null is treated like an empty result and adds no products.
          if (ok && response != null && !response.equals("null")) {
            JSONArray products = MartModel.products(response);
            row.put("products260", products);
            StringBuilder search = new StringBuilder(row.optString("menuSearch"));
            for (int p = 0; p < products.length(); p++) {
              search.append(' ').append(products.getJSONObject(p).optString("name"));
            }
            row.put("menuSearch", search.toString());
            emit("merchants", views);
          }
        } catch (Exception ignored) {
        }
        // The chain continues whether this read succeeded or failed.
        menuNext();
      }));
    }

    /**
     * Keeps the newest of the GPS and network last-known fixes, accepting a fix only if it is
     * under ten minutes old and newer than the current position. For example, a 12-minute-old GPS
     * fix is ignored in favour of a 3-minute-old network fix.
     */
    void cachedLocation() {
      try {
        if (!permission()) return;
        LocationManager manager = (LocationManager)
            activity.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = new String[]{LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
          Location value = manager.getLastKnownLocation(provider);
          if (value != null && System.currentTimeMillis() - value.getTime() < 600000
              && (position == null || value.getTime() > position.getTime())) position = value;
        }
      } catch (Exception ignored) {
      }
    }

    boolean permission() {
      return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED
          || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Without permission, it requests permission and rechecks up to 20 times, one second apart,
     * calling locate again once access is granted. With a recent cached fix, it emits distances
     * immediately. Otherwise it asks each enabled provider for one update and gives up after 15
     * seconds.
     */
    void locate() {
      if (locating) return;
      if (!permission()) {
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION}, 4874);
        emit("message", "Izinkan lokasi HP untuk mengurutkan resto terdekat.");
        mainHandler.post(new Runnable() {
          int tries;

          @Override
          public void run() {
            if (!alive()) return;
            if (permission()) locate();
            else if (++tries < 20) mainHandler.postDelayed(this, 1000);
          }
        });
        return;
      }
      cachedLocation();
      if (position != null) {
        distances();
        emit("merchants", views);
        return;
      }
      locating = true;
      emit("message", "Mencari lokasi HP…");
      listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          if (!alive()) return;
          // The first fix from either provider wins; cleanupLocation removes the listener from
          // both providers.
          position = location;
          cleanupLocation();
          distances();
          emit("merchants", views);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
      };
      try {
        LocationManager manager = (LocationManager)
            activity.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = new String[]{LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
          try {
            if (manager.isProviderEnabled(provider))
              manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
          } catch (Exception ignored) {
          }
        }
        // If no fix arrived, locating is still true when this runs and the request is abandoned.
        // An earlier fix has already cleared locating, so this timer then does nothing.
        mainHandler.postDelayed(() -> {
          if (locating) {
            cleanupLocation();
            emit("message", "Lokasi belum tersedia. Aktifkan GPS HP dan coba lagi.");
          }
        }, 15000);
      } catch (Exception ignored) {
        cleanupLocation();
        emit("message", "GPS belum tersedia.");
      }
    }

    /**
     * Runs even when no request is active, and always clears locating so a new locate can start.
     */
    void cleanupLocation() {
      try {
        if (listener != null)
          ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
              .removeUpdates(listener);
      } catch (Exception ignored) {
      }
      listener = null;
      locating = false;
    }

    /**
     * Looks up MartUI.openFoodMerchant by reflection and passes it the raw merchant; this dialog
     * closes only if that call returns without throwing. Unknown ids are ignored.
     */
    void select(String id) {
      if (!MartModel.validId(id)) return;
      JSONObject merchant = merchants.optJSONObject(id);
      if (merchant == null) return;
      try {
        MerchantFilter.select("Food");
        Class.forName("id.biz.satset.delivery.MartUI")
            .getMethod("openFoodMerchant", Activity.class, String.class, JSONObject.class)
            .invoke(null, activity, id, merchant);
        dismiss();
      } catch (Exception ignored) {
        emit("message", "Menu resto belum dapat dibuka. Coba lagi.");
      }
    }

    /**
     * Food260.action gets first refusal. promo426 is handled without parsing the payload. The
     * remaining names need a JSON payload, and an action whose payload fails to parse is dropped.
     * Unknown names are ignored.
     */
    void action(String name, String payload) {
      if (!alive()) return;
      if (Food260.action(this, name, payload)) return;
      if ("promo426".equals(name)) {
        Hub.showFeatures(activity, "promos&service=food");
        return;
      }
      try {
        JSONObject data = new JSONObject(payload);
        if (name.equals("back")) dismiss();
        else if (name.equals("retry")) load();
        else if (name.equals("select")) select(data.optString("id"));
        else if (name.equals("nearest")) locate();
        else if (name.equals("search")) {
          query = data.optString("query");
          menuNext();
        }
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Exposed to the page as FoodNative. JavascriptInterface methods run on a WebView background
   * thread, so action reposts to the main thread before touching the session.
   */
  public final static class Bridge {
    final Session session;

    Bridge(Session session) {
      this.session = session;
    }

    @JavascriptInterface
    public void action(final String name, final String payload) {
      mainHandler.post(() -> session.action(name, payload));
    }
  }
}
