/*
 * Exercises FirebaseRest and OrderSubmit374 against the StandIn backend over HTTPS. Each test
 * first starts StandIn, then signs a customer in, then calls FirebaseRest.configure, so the stored
 * session exists before the client is configured. Calls run through await, which idles the main
 * looper until the callback fires and records whether it ran on the main thread. The tests cover a
 * menu read, a read of an empty path, a multi-path patch at the root, a refresh after a rejected
 * token, a session ended by a refused refresh, and an order written through the worker.
 */
package id.biz.satset.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FirebaseRest and the worker path against the stand-in backend, over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    Application app;
    /**
     * Customer id returned by StandIn.signIn; customer records and orders are keyed by it.
     */
    String owner;

    @Before public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandIn.start();
        owner = StandIn.signIn(app, false);
        FirebaseRest.configure(app);
    }

    /** [ok, body, on the main thread] of one call. */
    static Object[] await(java.util.function.Consumer<FirebaseRest.Done> call) throws Exception {
        AtomicReference<Object[]> got = new AtomicReference<>();
        // Setting the reference from the callback is the only thing that satisfies the idleUntil
        // condition below.
        call.accept((ok, body) -> got.set(new Object[] {ok, body, Looper.myLooper() == Looper.getMainLooper()}));
        StandIn.idleUntil(() -> got.get() != null);
        return got.get();
    }

    @Test public void readsAndWritesSeveralPathsAtOnceOnTheMainThread() throws Exception {
        FirebaseRest fb = new FirebaseRest();
        // The body is JSON text; the seeded menu of this merchant prices nasi-goreng at 25000.
        Object[] menu = await(done -> fb.get("/merchantMenus/food-warung-sari", done));
        assertEquals(true, menu[0]);
        assertEquals(true, menu[2]);
        assertEquals(25000, new JSONObject((String) menu[1]).getJSONObject("nasi-goreng").getInt("price"));
        // getRaw on a path holding no data answers ok with the literal text null, not with a
        // failure.
        assertEquals("null", await(done -> fb.getRaw("/merchantMenus/nobody", done))[1]);

        // uid is the account id from the Google session and differs from owner, so one patch below
        // touches two separate roots.
        String uid = CustomerGoogleSession88.session(app).getString("uid", "");
        // Keys are slash paths relative to the patch target, so patching "/" with both keys writes
        // customers and customerAccounts in a single request.
        JSONObject both = new JSONObject().put("customers/" + owner + "/name", "Sari").put("customerAccounts/" + uid + "/name", "Sari");
        Object[] saved = await(done -> fb.patch("/", both, done));
        assertEquals(true, saved[0]);
        assertEquals(true, saved[2]);
        assertEquals("Sari", StandIn.read("customers/" + owner + "/name"));
        assertEquals("Sari", StandIn.read("customerAccounts/" + uid + "/name"));
    }

    @Test public void aRejectedTokenIsRefreshedOnceAndAnInvalidRefreshTokenEndsTheSession() throws Exception {
        String stale = CustomerGoogleSession88.session(app).getString("idToken", "");
        // Swapping the last two characters keeps the token's shape but breaks its signature, so
        // the server rejects it and the client has to refresh.
        String tampered = stale.substring(0, stale.length() - 2) + "xx";
        CustomerGoogleSession88.session(app).edit().putString("idToken", tampered).commit();
        Object[] read = await(done -> new FirebaseRest().getRaw("/appConfig/customer", done));
        assertEquals(true, read[0]);
        assertEquals(529, new JSONObject((String) read[1]).getInt("minVersionCode"));
        // A different stored token proves the refresh wrote its result back to the session
        // preferences.
        assertNotEquals(tampered, CustomerGoogleSession88.session(app).getString("idToken", ""));

        // A malformed token forces a refresh, and a refresh token of revoked makes that refresh
        // itself fail.
        CustomerGoogleSession88.session(app).edit().putString("idToken", "x.y.z").putString("refreshToken", "revoked").commit();
        Object[] denied = await(done -> new FirebaseRest().getRaw("/appConfig/customer", done));
        assertEquals(false, denied[0]);
        assertTrue((String) denied[1], ((String) denied[1]).contains("INVALID_REFRESH_TOKEN"));
        // A refused refresh does more than fail the call: it also signs the customer out.
        assertFalse(CustomerGoogleSession88.signed(app));
    }

    @Test public void aMartOrderIsWrittenThroughTheWorker() throws Exception {
        // OrderSubmit374.create needs an Activity; a bare one built through setup is enough.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject order = new JSONObject().put("id", "SST-mart1").put("customerUid", owner).put("service", "SatSet Mart").put("status", "SEARCHING");
        AtomicReference<Object[]> got = new AtomicReference<>();
        OrderSubmit374.create(activity, CustomerGoogleSession88.oldToken(app), "SST-mart1", order, (ok, body) -> got.set(new Object[] {ok, body}));
        StandIn.idleUntil(() -> got.get() != null);
        // The body is the assertion message, so a failed write reports the server's answer.
        assertEquals(String.valueOf(got.get()[1]), true, got.get()[0]);
        assertEquals("SEARCHING", ((JSONObject) StandIn.read("orders/SST-mart1")).getString("status"));
        assertEquals(owner, ((JSONObject) StandIn.read("orders/SST-mart1")).getString("customerUid"));
    }
}
