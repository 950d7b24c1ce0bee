package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ride and parcel: booking, tracking, cancel, rating, Muslimah and the native order form, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {
    static final String PICKUP = "-6.9175,107.6091", DROPOFF = "-6.9025,107.6186";
    MainActivity activity;
    String owner;
    final List<String> page = new ArrayList<>();

    @Before public void open() throws Exception {
        StandIn.start();
        owner = StandIn.signIn(RuntimeEnvironment.getApplication(), true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper, moving its clock on 100 ms at a time, until done. */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        StandIn.idleUntil(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return done.getAsBoolean(); });
    }

    /** The ride page: its bridge, with what Java sends to it recorded as the page would receive it. */
    RideBridge ridePage() {
        RideUI.Session session = RideUI.SESSIONS.get(activity);
        WebView shown = session.web;
        shadowOf(shown).performSuccessfulPageLoadClientCallbacks();
        session.web = new WebView(activity) {
            @Override public void evaluateJavascript(String script, ValueCallback<String> result) { page.add(script); }
        };
        return (RideBridge) shadowOf(shown).getJavascriptInterface("RideNative");
    }

    /** The data of the last event of this type sent to the page, or null. */
    JSONObject event(String type) throws Exception {
        String prefix = "Ride.receive(" + JSONObject.quote(type) + ",";
        for (int i = page.size() - 1; i >= 0; i--) {
            String s = page.get(i);
            if (s.startsWith(prefix)) return new JSONObject(s.substring(prefix.length(), s.length() - 1));
        }
        return null;
    }

    @Test public void aRideQuotedAndPlacedIsStoredWithTheFareTheQuoteShowed() throws Exception {
        RideUI.show(activity);
        RideBridge ride = ridePage();
        waitFor(() -> id.biz.satset.control.CustomerPromo.fresh());
        ride.action("quote", new JSONObject().put("from", PICKUP).put("to", DROPOFF).put("notes", "Depan gerbang").toString());
        waitFor(() -> { try { return event("quote") != null; } catch (Exception e) { return false; } });
        JSONObject quote = event("quote");
        assertTrue(quote.toString(), quote.getInt("fare") > 0);
        ride.action("place", new JSONObject().put("payment", "Tunai").put("parcel", new JSONObject()).toString());
        waitFor(() -> !activity.activeId.isEmpty());
        JSONObject stored = (JSONObject) StandIn.read("orders/" + activity.activeId);
        assertNotNull(stored);
        assertEquals(owner, stored.getString("customerUid"));
        assertEquals(quote.getInt("fare"), stored.getInt("fare"));
        assertEquals(quote.getInt("customerTotal"), stored.getInt("customerTotal"));
        assertEquals("SEARCHING", stored.getString("status"));
    }
}
