/*
 * Checks the profile page, the notification inbox and the Mart promo bridge against StandIn,
 * calling each page's JavaScript bridge as the page script would. Setup signs in, builds
 * MainActivity and waits for its started flag. Results are read back from the last JavaScript the
 * WebView evaluated, from the inbox page's base64 payload script, or from data stored in StandIn.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import id.biz.satset.growth.PromoSync140;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The profile page, the notification inbox and the Mart promo bridge, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CustomerPagesTest {
    MainActivity a;
    String uid;

    @Before public void open() throws Exception {
        StandIn.start();
        uid = StandIn.signIn(RuntimeEnvironment.getApplication(), true);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishes starting asynchronously; the pages below assume started is already
        // true.
        StandIn.idleUntil(() -> a.started);
    }

    @Test public void profileSaveStoresNameAndPhoneAndRefusesAOneLetterName() throws Exception {
        a.profile(false);
        WebView web = ProfileReference134.SESSIONS.get(a).web;
        // Robolectric does not load pages, so onPageFinished is called by hand to mark the page
        // ready before its bridge is used.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        ProfileReference134.Bridge page = (ProfileReference134.Bridge) shadowOf(web).getJavascriptInterface("HomeNative");
        // Actions arrive as a verb and a JSON object joined by a colon, the way the page sends
        // them.
        page.action("save:{\"name\":\"Sari Wulandari\",\"phone\":\"+6281311112222\"}");
        // profileSaved is sent to the page only after the backend write answers, so this wait
        // covers the write as well.
        StandIn.idleUntil(() -> "window.ProfileApp.feedback(\"profileSaved\");".equals(shadowOf(web).getLastEvaluatedJavascript()));
        assertEquals("Sari Wulandari", StandIn.read("customers/" + uid + "/name"));
        assertEquals("+6281311112222", StandIn.read("customers/" + uid + "/phone"));
        assertEquals("Sari Wulandari", a.sp.getString("name", ""));

        // A one-letter name is refused before any write: the page gets saveError, and both the
        // stored name and the local phone keep their earlier values.
        page.action("save:{\"name\":\"S\",\"phone\":\"081234567890\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.ProfileApp.feedback(\"saveError\");", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("Sari Wulandari", StandIn.read("customers/" + uid + "/name"));
        assertEquals("+6281311112222", a.sp.getString("phone", ""));
    }

    @Test public void aRefusedSessionShowsTheSessionMessageNotTheConnectionOne() {
        // A 401 answer means the session needs renewing; other failures, such as a timeout, get
        // the loading message instead.
        assertTrue(NoticeList352.error("401 {\"error\":\"Permission denied\"}").startsWith("Sesi akun perlu diperbarui."));
        assertTrue(NoticeList352.error("Timeout").startsWith("Notifikasi belum dapat dimuat."));
    }

    /** The items the inbox page was given, read from its payload script. */
    static JSONArray inbox() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // The first content child holds the inbox layout: child 2 is the page WebView and child 1
        // the native manage list.
        ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        // Fewer than three children means the page is not built yet; returning null keeps
        // idleUntil waiting.
        if (root.getChildCount() < 3) return null;
        String html = shadowOf((WebView) root.getChildAt(2)).getLastLoadDataWithBaseURL().data;
        // Items travel base64-encoded inside a script tag; the pattern captures the tag's text,
        // which contains no '<'.
        Matcher m = Pattern.compile("<script id=\"payload\" type=\"application/octet-stream\">([^<]*)</script>").matcher(html);
        // The find result is not checked; if the tag is missing, group throws and the waiting
        // lambdas treat that as not ready.
        m.find();
        JSONObject payload = new JSONObject(new String(Base64.decode(m.group(1), Base64.DEFAULT), StandardCharsets.UTF_8));
        // A focus of __loading426 marks the placeholder payload shown while data loads, so it
        // counts as not ready.
        return "__loading426".equals(payload.getString("focus")) ? null : payload.getJSONArray("items");
    }

    static View find(View v, String text) {
        // Depth-first search for the first TextView whose text equals text exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void theInboxListsASeededAnnouncementAndDeletesIt() throws Exception {
        a.notificationCenter();
        StandIn.idleUntil(() -> { try { return inbox() != null; } catch (Exception e) { return false; } });
        JSONArray items = inbox();
        assertEquals(1, items.length());
        assertEquals("ann-1", items.getJSONObject(0).getString("id"));
        assertEquals("Selamat datang di SatSet", items.getJSONObject(0).getString("title"));

        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) root.getChildAt(2);
        ((InboxView4) shadowOf(page).getJavascriptInterface("SatSetInbox408")).perform("manage");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
        View card = find(root.getChildAt(1), "Selamat datang di SatSet");
        // Hapus is searched within the card's parent, so the delete button of this card is pressed
        // and not another card's.
        find((View) card.getParent(), "Hapus").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(() -> find(root.getChildAt(1), "Belum ada notifikasi.") != null);

        d.dismiss();
        a.notificationCenter();
        // Reopening builds a new dialog; comparing with d keeps the wait from reading the old one.
        StandIn.idleUntil(() -> { try { return inbox() != null && ShadowDialog.getLatestDialog() != d; } catch (Exception e) { return false; } });
        assertEquals(0, inbox().length());
        // The announcement record itself still exists after the delete; only this customer's inbox
        // lists nothing.
        assertFalse(StandIn.read("announcements/ann-1") == null);
    }

    @Test public void aPromoQuoteAnswersThroughPromo140Receive() throws Exception {
        assertTrue(MartUI.show(a, "SatSet Mart"));
        WebView web = MartUI.SESSIONS.get(a).web;
        assertEquals("https://satset.local/mart/index.html", web.getUrl());
        ((PromoSync140.Bridge) shadowOf(web).getJavascriptInterface("Promo140")).quote("q1", new JSONObject().put("service", "mart").put("subtotal", 25000).toString());
        String head = "window.Promo140Receive&&window.Promo140Receive(\"q1\",";
        StandIn.idleUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(head));
        String sent = shadowOf(web).getLastEvaluatedJavascript();
        // The call ends with an empty third argument. Cutting the head and the last four
        // characters ,"") leaves just the quote JSON.
        assertTrue(sent, sent.endsWith(",\"\")"));
        JSONObject quote = new JSONObject(sent.substring(head.length(), sent.length() - 4));
        assertEquals("quote", quote.getString("operation"));
        assertTrue(quote.getBoolean("eligible"));
        assertEquals(500, quote.getInt("discount"));
        // For a subtotal of 25000 the expected total is 25000 + 1500 - 500 = 26000, with the 500
        // discount taken off.
        assertEquals(25000 + 1500 - 500, quote.getInt("total"));
    }
}
