/*
 * Replaces the native inbox with a WebView that loads a local HTML page fed with the non-deleted
 * items, while still rendering the native list underneath through InboxTools. The bridge instance
 * is exposed to page script: it keeps per-account read state in separate preferences and passes
 * page actions, through web.post and InboxTask408, to onAction on the UI thread. onAction turns
 * actions into clicks on the native header's children, reveals the native list for deletion, or
 * opens an item's detail. The layout must be a LinearLayout two levels above body, with the header
 * at child 0, the list at 1 and the WebView at 2.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** WebView customer inbox bridge placed over the native inbox list. */
public final class InboxView4 {
    /**
     * owner is captured at construction; the bridge methods compare it with the current account so
     * an account switch stops reads, writes and actions.
     */
    private Activity activity; private LinearLayout root; private WebView web; private JSONArray items; private SharedPreferences prefs; private String owner;
    private InboxView4(Activity host, LinearLayout body, JSONArray array, String openId) { activity = host; root = body; items = array; prefs = host.getSharedPreferences("satset_customer_inbox_read_v1", Activity.MODE_PRIVATE); owner = InboxTools.current(host); }
    /**
     * Without a bound State every item passes.
     */
    private static JSONArray filtered(Activity activity, ArrayList<JSONObject> source) {
        InboxTools.State state = InboxTools.STATES.get(activity); JSONArray out = new JSONArray();
        for (JSONObject item : source) if (state == null || !InboxTools.deleted(state, item)) out.put(item);
        return out;
    }
    /**
     * The native render gets an empty openId, so detail is not opened natively; the focus id goes
     * to the page payload instead.
     */
    public static void render(Activity activity, LinearLayout body, ArrayList source, String error, String openId) {
        try {
            InboxTools.render(activity, body, source, error, "");
            // Returns early unless body sits two levels deep. A view at index 2 is taken to be the
            // previous WebView and is removed and destroyed, so repeated renders do not stack
            // pages.
            JSONArray filtered = filtered(activity, source); ViewParent parent = body.getParent(); if (parent == null) return; ViewParent grand = ((View) parent).getParent(); if (grand == null) return; LinearLayout rootView = (LinearLayout) grand; View old = rootView.getChildAt(2); if (old != null) { WebView oldWeb = (WebView) old; rootView.removeView(oldWeb); oldWeb.destroy(); }
            InboxView4 bridge = new InboxView4(activity, rootView, filtered, openId); WebView view = new WebView(activity); view.setBackgroundColor(0xffe7f2ff); bridge.web = view; WebSettings settings = view.getSettings(); settings.setJavaScriptEnabled(true); settings.setAllowContentAccess(false);
            view.addJavascriptInterface(bridge, "SatSetInbox408");
            // The Base64 JSON sits in a non-executing script block, so item text cannot break the
            // HTML. The asset base URL lets inbox.css and inbox.js load relatively; the header and
            // list are hidden and the WebView becomes child 2.
            JSONObject payload = new JSONObject().put("items", filtered).put("error", error).put("focus", openId); String encoded = Base64.encodeToString(payload.toString().getBytes("UTF-8"), Base64.NO_WRAP); view.loadDataWithBaseURL("file:///android_asset/inbox408/", "<!doctype html><html lang=\"id\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Notifikasi</title><link rel=\"stylesheet\" href=\"inbox.css\"></head><body><main id=\"inbox\"></main><script id=\"payload\" type=\"application/octet-stream\">" + encoded + "</script><script src=\"inbox.js\"></script></body></html>", "text/html", "UTF-8", null); rootView.getChildAt(0).setVisibility(View.GONE); rootView.getChildAt(1).setVisibility(View.GONE); rootView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable thrown) { throw rethrow(thrown); }
    }
    /**
     * Same as render, taking its arguments in a different order.
     */
    public static void renderLoading(Activity activity, ArrayList source, LinearLayout body, String error, String openId) { render(activity, body, source, error, openId); }
    /**
     * Ignored once the WebView is detached or the account changed. For refresh, the header's last
     * child is clicked only when it has at least three children.
     */
    public void onAction(String action) {
        LinearLayout host = root; WebView viewRef = web; if (!viewRef.isAttachedToWindow() || !owner.equals(InboxTools.current(activity))) return; LinearLayout header = (LinearLayout) host.getChildAt(0); if (header == null) return;
        if ("back".equals(action)) { View button = header.getChildAt(0); if (button != null) button.performClick(); return; }
        if ("refresh".equals(action)) { int count = header.getChildCount(); if (count >= 3 && header.getChildAt(count - 1) != null) header.getChildAt(count - 1).performClick(); return; }
        // Shows the native header and list with their delete controls and hides the WebView.
        if ("manage".equals(action)) { View list = host.getChildAt(1); header.setVisibility(View.VISIBLE); if (list != null) list.setVisibility(View.VISIBLE); viewRef.setVisibility(View.GONE); return; }
        if (!action.startsWith("detail:")) return;
        // The id follows the seven-character "detail:" prefix and is matched against "_id",
        // falling back to "id".
        String target = action.substring(7); for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index); if (item == null) continue; String itemId = item.optString("_id"); if (itemId.isEmpty()) itemId = item.optString("id"); if (target.equals(itemId)) { InboxTools.detail(activity, item); return; } }
    }
    /**
     * Read state is keyed by the raw account id; a mismatch or an empty store returns "[]".
     */
    @JavascriptInterface public String readState() { if (!owner.equals(InboxTools.current(activity))) return "[]"; return prefs.getString(owner, "[]"); }
    /**
     * Rejects values of 30000 characters or more and an empty account; apply writes
     * asynchronously.
     */
    @JavascriptInterface public void saveReadState(String value) { if (value.length() >= 30000) return; String current = InboxTools.current(activity); if (!owner.equals(current) || current.isEmpty()) return; prefs.edit().putString(current, value).apply(); }
    /**
     * JavaScript interface calls arrive off the UI thread, so the action is posted to the
     * WebView's thread before it touches views.
     */
    @JavascriptInterface public void perform(String action) { web.post(new InboxTask408(this, action)); }

    /** Rethrows checked exceptions without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }
}
