/*
 * Runs a full-screen WebView dialog for the Jastip flow, either composing a new order or tracking
 * an existing one, with at most one Session per activity held in a weak map. The static entry
 * points close any earlier session before storing a new one, and the activity's pause, resume and
 * destroy calls are passed on to the stored session. The page calls Java through the
 * JastipOrderNative bridge, whose actions are re-posted to the main thread, and Java answers
 * through emit, which calls JastipOrder.receive in the page. A generation counter is bumped on
 * quote, submit and cleanup, so delayed callbacks can tell they are stale and drop their result.
 */
package id.biz.satset.delivery;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JastipOrder275 {
  /**
   * Weak keys let a finished activity be collected along with its session. Cleanup removes an
   * entry only if it still points to that session, so a newer session that is already stored is
   * kept.
   */
  static final Map<MainActivity, Session> sessions = new WeakHashMap<>();

  /**
   * Starts a compose session, not a tracking one. seedDetail prefills the page's notes, and an
   * empty or null address falls back to the saved one in the Session constructor.
   */
  public static void start(MainActivity activity, String seedDetail, String address) {
    Session old = sessions.get(activity);
    if (old != null) old.close();
    activity.selectedService = "Jastip";
    activity.selectedMerchantUid = "";
    RouteQuoteGuard.begin(activity);
    Session session = new Session(activity, false, seedDetail, address);
    sessions.put(activity, session);
    session.open();
  }

  /**
   * Opens a tracking session only for an id of 1 to 200 letters, digits, underscores or hyphens.
   * The service must be Jastip, or the id must equal the one remembered for this user. The id is
   * then stored under a per-user key, so a later call made while another service is selected still
   * matches. Otherwise it returns false and leaves any session untouched.
   */
  public static boolean tracking(MainActivity activity) {
    String id = activity.activeId;
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,200}")) return false;
    String key = "jastip275_active_" + activity.appUid;
    if (!"Jastip".equals(activity.selectedService) && !id.equals(activity.sp.getString(key, ""))) return false;
    activity.sp.edit().putString(key, id).apply();
    Session old = sessions.get(activity);
    if (old != null) old.close();
    Session session = new Session(activity, true, "", "");
    sessions.put(activity, session);
    session.open();
    return true;
  }

  /**
   * Removing the entry before close means cleanup's own map check finds nothing left to remove.
   */
  public static void destroy(MainActivity activity) {
    Session session = sessions.remove(activity);
    if (session != null) session.close();
  }

  /**
   * Cancels only the queued poll. refresh also checks paused, so a fetch reply that arrives during
   * the pause does not schedule a new poll.
   */
  public static void pause(MainActivity activity) {
    Session session = sessions.get(activity);
    if (session != null) {
      session.paused = true;
      if (session.poll != null) session.handler.removeCallbacks(session.poll);
    }
  }

  /**
   * A tracking session fetches at once instead of waiting for the cancelled 7-second tick.
   */
  public static void resume(MainActivity activity) {
    Session session = sessions.get(activity);
    if (session != null) {
      session.paused = false;
      if (session.track) session.refresh();
    }
  }

  static final class Session {
    final Handler handler = new Handler(Looper.getMainLooper());
    final MainActivity activity;
    final boolean track;
    /**
     * The user id is captured at creation; alive() fails once the activity's user differs, so
     * callbacks stop acting after the signed-in user changes.
     */
    final String uid;
    final String orderId;
    final String seed;
    final String address;
    Dialog dialog;
    WebView web;
    FrameLayout host;
    JSONObject order;
    Runnable poll;
    /**
     * A copy of the draft that was last priced. Placing requires the submitted draft to serialize
     * identically, and picking an address clears it.
     */
    JSONObject quoteDraft;
    boolean paused = false;
    boolean closed = false;
    /**
     * True while a quote is pending or an order is being submitted; it blocks new quotes, address
     * picks and placing. error() resets it.
     */
    boolean busy = false;
    /**
     * Prevents overlapping order fetches while polling.
     */
    boolean loading = false;
    /**
     * Callbacks capture this value as a token and drop their result once it has moved on.
     */
    int generation = 0;

    Session(MainActivity activity, boolean track, String seed, String address) {
      this.activity = activity;
      this.track = track;
      this.uid = activity.appUid == null ? "" : activity.appUid;
      this.orderId = track ? activity.activeId : "";
      this.seed = seed == null ? "" : seed;
      this.address = address == null || address.isEmpty() ? activity.sp.getString("address", "") : address;
    }

    boolean alive() {
      return !closed && !activity.isFinishing() && !activity.isDestroyed()
        && uid.equals(activity.appUid);
    }

    void open() {
      dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
      web = new WebView(activity);
      web.setBackgroundColor(0xffffffff);
      WebSettings settings = web.getSettings();
      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(true);
      settings.setAllowContentAccess(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
      settings.setAllowFileAccessFromFileURLs(false);
      // Exposes Bridge to the page as JastipOrderNative; cleanup removes it under the same name.
      ShoppingBridge572.attach(web, new Bridge(), "JastipOrderNative");
      Nearby278.attach(activity, web);
      web.setWebViewClient(new WebViewClient() {
        @Override public void onPageFinished(WebView view, String url) {
          // Ignores loads other than the order page. It then sends the tracking flag, the address,
          // the seed notes and the saved per-user draft, or an empty object if none is saved.
          // Tracking sessions also fetch the order straight away.
          if (!alive() || !url.endsWith("/jastip262/order.html")) return;
          try {
            JSONObject initial = new JSONObject()
              .put("tracking", track)
              .put("address", address)
              .put("notes", seed)
              .put("draft", new JSONObject(activity.sp.getString("jastip275_draft_" + uid, "{}")));
            emit("initial", initial);
            if (track) refresh();
          } catch (Exception e) { error("Draft belum dapat dimuat."); }
        }

        // Returning true cancels every navigation, so links inside the page never replace it.
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
          return true;
        }
      });
      host = new FrameLayout(activity);
      host.addView(web,
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      dialog.setContentView(host);
      // Every dismissal runs cleanup, whether it comes from close() or from the system.
      dialog.setOnDismissListener(d -> cleanup());
      // Back is sent to the page as a back event on key-up. Key-down is consumed too, so the
      // dialog never closes itself on back.
      dialog.setOnKeyListener((d, code, event) -> {
        if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
          emit("back", new JSONObject());
          return true;
        }
        return code == KeyEvent.KEYCODE_BACK;
      });
      dialog.show();
      Window window = dialog.getWindow();
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
      web.loadUrl("file:///android_asset/jastip262/order.html");
    }

    /**
     * Safe to call repeatedly; only the first call acts. The generation bump and
     * removeCallbacksAndMessages(null) discard the poll, the 45-second timeout and any queued fare
     * read before the WebView is destroyed.
     */
    void cleanup() {
      if (closed) return;
      closed = true;
      if (sessions.get(activity) == this) sessions.remove(activity);
      generation++;
      handler.removeCallbacksAndMessages(null);
      if (web != null) {
        web.removeJavascriptInterface("JastipOrderNative");
        web.stopLoading();
        web.destroy();
        web = null;
      }
    }

    /**
     * While the dialog is showing, dismiss reaches cleanup through the listener; otherwise cleanup
     * runs directly.
     */
    void close() {
      if (dialog != null && dialog.isShowing()) dialog.dismiss();
      else cleanup();
    }

    /**
     * Strings are JSON-quoted into a JavaScript string literal, and JSON objects are inserted as
     * literals via toString. The window.JastipOrder guard keeps the call silent if the page script
     * is not loaded.
     */
    void emit(String type, Object payload) {
      if (!alive() || web == null) return;
      Object arg = payload instanceof String ? JSONObject.quote((String) payload) : payload;
      JastipEvidence353.dispatch(web,
        "window.JastipOrder&&JastipOrder.receive(" + JSONObject.quote(type)
          + "," + arg + ")", null);
    }

    /**
     * Clearing busy lets the user retry. Once the session is closed, the message goes to a toast
     * instead of the page.
     */
    void error(String message) {
      busy = false;
      if (closed) activity.toast(message == null ? "Proses belum berhasil." : message);
      else emit("error", message == null ? "Proses belum berhasil." : message);
    }

    void save(JSONObject draft) {
      // Skipped when there is no user id, and for drafts of 16000 characters or more.
      if (uid.isEmpty() || draft.toString().length() >= 16000) return;
      activity.sp.edit().putString("jastip275_draft_" + uid, draft.toString()).apply();
    }

    /**
     * Requires from and to of at least 5 trimmed characters and 1 to 30 items. Each item needs a
     * non-blank name of up to 120 characters, a whole quantity from 1 to 999 and a whole price
     * from 0 to 100000000. The summed total must stay within int range, and notes may be up to 600
     * characters. For example, qty 3 at price 25000 adds 75000 to the total.
     */
    boolean valid(JSONObject draft) {
      JSONArray items = draft.optJSONArray("items");
      if (draft.optString("from").trim().length() < 5
        || draft.optString("to").trim().length() < 5 || items == null
        || items.length() == 0 || items.length() > 30) return false;
      long total = 0;
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        if (item == null || item.optString("name").trim().isEmpty()
          || item.optString("name").length() > 120) return false;
        double qty = item.optDouble("qty", 0), price = item.optDouble("price", -1);
        if (qty < 1 || qty > 999 || qty != Math.floor(qty) || price < 0
          || price > 100000000 || price != Math.floor(price)) return false;
        total += (long) qty * (long) price;
        // The total is checked after each item, so qty 999 at price 100000000 fails on that item
        // alone, since 99900000000 exceeds Integer.MAX_VALUE.
        if (total > Integer.MAX_VALUE) return false;
      }
      return draft.optString("notes").length() <= 600;
    }

    /**
     * Builds the order text from the store line, numbered item lines with the unit defaulting to
     * pcs, the summed estimate and the notes. For example, one item with qty 2 at 15000 yields an
     * estimate of Rp30000. Text over 2000 characters throws; quote shows that message, while place
     * shows the bridge's generic error.
     */
    String detail(JSONObject draft) throws Exception {
      StringBuilder detail = new StringBuilder("TOKO: ")
        .append(draft.optString("from")).append("\nDAFTAR:\n");
      long estimate = 0;
      JSONArray items = draft.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        long price = item.getLong("price"), qty = item.getLong("qty");
        estimate += price * qty;
        detail.append(i + 1).append(". ").append(item.getString("name"))
          .append(" | ").append(qty).append(" ")
          .append(item.optString("unit", "pcs"))
          .append(" | estimasi/satuan Rp").append(price).append('\n');
      }
      detail.append("BATAS ANGGARAN (estimasi barang): Rp").append(estimate)
        .append("\nCATATAN: ").append(draft.optString("notes"));
      if (detail.length() > 2000) throw new Exception(
        "Daftar terlalu panjang; ringkas maksimal 2.000 karakter.");
      return detail.toString();
    }

    void quote(JSONObject raw) {
      if (busy) return;
      if (!valid(raw)) { error("Lengkapi lokasi dan detail barang yang benar."); return; }
      try {
        // Called here only for its length check; the text is built again when placing.
        detail(raw);
        save(raw);
        quoteDraft = new JSONObject(raw.toString());
        busy = true;
        int token = ++generation;
        String pickup = raw.getString("from");
        String destination = raw.getString("to");
        // An invisible 1×1 view is added to the dialog to serve as calculate()'s measure argument.
        TextView measure = new TextView(activity);
        measure.setAlpha(0f);
        host.addView(measure, new FrameLayout.LayoutParams(1, 1));
        // armed stays false until just before calculate(), so any setEnabled call made during the
        // button's construction is ignored.
        final boolean[] armed = new boolean[1];
        // The fare result is read once calculate() enables this button.
        Button carrier = new Button(activity) {
          @Override
          public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (!enabled || !armed[0]) return;
            // Posting defers the read to a later main-thread turn. The alive, busy and token
            // checks drop it if a newer quote, a submit or cleanup came first.
            handler.post(() -> {
              if (!alive() || !busy || token != generation) return;
              // The fare is used only if RouteQuoteGuard.ready accepts this service and route.
              if (!RouteQuoteGuard.ready(activity, "Jastip", pickup, destination)) {
                error("Tarif belum siap. Periksa alamat dan coba lagi.");
                return;
              }
              try {
                JSONObject preview = new JSONObject()
                  .put("from", pickup).put("to", destination)
                  .put("fare", activity.lastFare).put("service", "Jastip");
                JastipQuote330.apply(preview, Session.this);
                // km is written again from activity.lastKm after JastipQuote330 has added distance
                // and fees.
                preview.put("km", activity.lastKm);
                // busy is cleared before the quote is shown, so the user can place the order or
                // re-quote at once.
                busy = false;
                emit("quote", preview);
                // Geocoding runs off the main thread. The line is posted back only while the token
                // is unchanged, and any failure just leaves the map out.
                new Thread(() -> {
                  try {
                    double[] start = activity.geo(pickup);
                    double[] end = activity.geo(destination);
                    JSONObject line = new JSONObject()
                      .put("from", new JSONArray(start))
                      .put("to", new JSONArray(end));
                    handler.post(() -> {
                      if (alive() && token == generation) emit("map", line);
                    });
                  } catch (Exception ignored) { }
                }).start();
              } catch (Exception e) { error("Perhitungan belum tersedia."); }
            });
          }
        };
        armed[0] = true;
        activity.calculate(pickup, destination, "Jastip", measure, carrier);
        // Fails a quote that is still pending after 45 seconds. A quote that finished, was
        // superseded or was closed skips this.
        handler.postDelayed(() -> {
          if (alive() && busy && token == generation)
            error("Perhitungan tarif belum selesai. Coba kembali.");
        }, 45000);
      } catch (Exception e) {
        error(e.getMessage());
      }
    }

    /**
     * Fetches the order and re-arms a 7-second poll after every reply, whether it succeeded or
     * failed. It does nothing while paused, closed, not tracking, or while a fetch is already in
     * flight.
     */
    void refresh() {
      if (!alive() || paused || !track || loading) return;
      loading = true;
      activity.fb.get("orders/" + orderId, (ok, body) -> {
        loading = false;
        if (!alive() || paused) return;
        try {
          if (!ok || body == null || body.equals("null")) throw new Exception();
          JSONObject remote = new JSONObject(body);
          // The order is shown only if it belongs to this user and its service is a Jastip
          // variant; any other answer reports the load error.
          if (!uid.equals(remote.optString("customerUid"))
            || !JastipTracking335.matches("Jastip",
              remote.optString("service")))
            throw new Exception();
          remote.put("id", orderId);
          order = remote;
          emit("order", remote);
        } catch (Exception e) { emit("error", "Status pesanan belum dapat dimuat."); }
        // Cancelling first keeps a single poll queued, even when refresh is also triggered by the
        // page or by resume.
        if (poll != null) handler.removeCallbacks(poll);
        handler.postDelayed(poll = this::refresh, 7000);
      });
    }

    /**
     * Called by the page off the main thread. Payloads over 20000 characters are dropped; the rest
     * are parsed and handled on the main thread, and unknown types do nothing.
     */
    final class Bridge {
      @JavascriptInterface public void action(String type, String payload) {
        if (payload == null || payload.length() > 20000) return;
        handler.post(() -> {
          if (!alive()) return;
          try {
            JSONObject value = new JSONObject(payload);
            switch (type) {
              case "choose": {
                if (busy) return;
                // Only the from and to fields open the picker. A picked address clears quoteDraft,
                // so the order must be quoted again before placing.
                String field = value.optString("field");
                if (field.equals("from") || field.equals("to")) AddressPicker.show(activity,
                  value.optString("current"), address -> {
                    try {
                      JSONObject picked = new JSONObject();
                      picked.put("field", field).put("value", address);
                      quoteDraft = null;
                      emit("address", picked);
                    } catch (Exception ignored) { }
                  });
                break;
              }
              case "save": save(value); break;
              case "quote": quote(value); break;
              case "place": {
                if (busy) return;
                // Placing requires exactly the draft that was quoted, with its route still
                // accepted by RouteQuoteGuard.
                if (!valid(value) || quoteDraft == null
                  || !quoteDraft.toString().equals(value.toString())
                  || !RouteQuoteGuard.ready(activity, "Jastip",
                    value.optString("from"), value.optString("to"))) {
                  error("Detail berubah. Periksa dan hitung ulang tarif.");
                  return;
                }
                String receiver = value.optString("receiver").trim();
                // Non-digits are stripped, so "+62 812-3456-7890" counts as 13 digits.
                String phone = value.optString("phone").replaceAll("\\D", "");
                if (receiver.length() < 2 || phone.length() < 9 || phone.length() > 15) {
                  error("Isi nama dan nomor penerima 9–15 digit.");
                  return;
                }
                String detail = detail(value);
                busy = true;
                activity.selectedService = "Jastip";
                activity.selectedMerchantUid = "";
                // Bumps generation so a late fare read or the quote timeout cannot act during the
                // submit.
                JastipSubmit333.begin(Session.this);
                activity.voucherThenOrder("Jastip", value.optString("from"),
                  value.optString("from"), value.optString("to"), detail,
                  receiver, phone, "Tunai");
                break;
              }
              case "refresh": refresh(); break;
              case "rate":
                // Rating opens only for COMPLETED or DELIVERED orders, in any letter case.
                if (order != null && ("COMPLETED".equalsIgnoreCase(
                  order.optString("status")) || "DELIVERED".equalsIgnoreCase(
                    order.optString("status"))))
                  CustomerRating.open(activity, order);
                break;
              case "rebook":
                if (order != null) {
                  close();
                  start(activity, order.optString("detail"),
                    order.optString("to"));
                }
                break;
              // Uses driverPhone, falling back to driver.phone. It dials only 6 to 25 characters
              // made of digits, spaces, plus signs, brackets or hyphens.
              case "call":
                if (order != null) {
                  String phone = order.optString("driverPhone");
                  JSONObject driver = order.optJSONObject("driver");
                  if (phone.isEmpty() && driver != null) phone = driver.optString("phone");
                  if (phone.matches("[+0-9 ()-]{6,25}"))
                    activity.startActivity(new Intent(Intent.ACTION_DIAL,
                      Uri.parse("tel:" + phone)));
                  else error("Nomor pengemudi belum tersedia.");
                }
                break;
              case "chat":
                if (order != null) activity.orderChat();
                break;
              case "map":
                if (order != null) activity.driverMap();
                break;
              case "cancel":
                if (order != null) {
                  // Cancel is offered only while the status is SEARCHING, ACCEPTED or ASSIGNED.
                  String status = order.optString("status").toUpperCase(Locale.ROOT);
                  if (status.equals("SEARCHING") || status.equals("ACCEPTED")
                    || status.equals("ASSIGNED")) activity.cancelDialog();
                }
                break;
              case "close": close(); break;
            }
          } catch (Exception e) {
            // Catches JSON parse failures and the length error thrown by detail during placing.
            error("Proses belum berhasil. Periksa detail dan coba kembali.");
          }
        });
      }
    }
  }
}
