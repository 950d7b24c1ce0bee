package id.biz.satset.delivery;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import id.biz.satset.stubs.Backend;
import id.biz.satset.stubs.Device;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Test helper: the stand-in backend (stubs/host) and its Google account, for the tests. */
final class StandIn {
    /** Starts the backend once per JVM and resets its tree to the seed data. */
    static void start() throws Exception {
        Device.androidHttp();
        // Backend.start returns at once when this class loader already started it, so the explicit
        // reset is what restores the seed between tests. When another loader holds the port, start
        // throws BindException, and that server keeps its own tree, so this loader's freshly reset
        // root is pushed to it with a PUT at the root.
        try { Backend.start(); Backend.reset(); } catch (BindException servedByAnotherLoader) { Backend.reset(); call("PUT", "/", Backend.root.toString()); }
    }

    /** Signs the stand-in Google account in as the sign-in screen does; returns the customer (owner) uid. */
    static String signIn(Context c, boolean profileComplete) throws Exception {
        String email = System.getProperty("satset.google.account", "pelanggan@satset.test");
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("sub", "google-" + Integer.toHexString(email.hashCode()))
                .put("email", email).put("email_verified", true).put("name", "Pelanggan SatSet").put("nonce", "test");
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // The three Base64url parts, without padding or line breaks, form header.payload.signature
        // as in a JWT.
        String jwt = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), flags) + ".stand-in";
        CustomerGoogleSession88.login(c.getApplicationContext(), jwt);
        // Both uids are read back from what login stored; a missing key gives an empty string.
        String owner = CustomerGoogleSession88.customer(c).getString("uid", ""), uid = CustomerGoogleSession88.session(c).getString("uid", "");
        if (profileComplete) {
            String address = "Jl. Braga No. 12, Bandung 📍 @-6.9175,107.6091";
            JSONObject fields = new JSONObject().put("name", "Pelanggan SatSet").put("phone", "081234567890").put("birthDate", "1995-01-01").put("gender", "female")
                    .put("homeLocationAddress", address).put("homeLocationSource", "saved").put("primaryAddressLabel", "home")
                    .put("primaryAddressLat", "-6.9175").put("primaryAddressLon", "107.6091").put("addressHome", address)
                    .put("email", email).put("authUid", uid).put("profileComplete", true).put("updatedAt", System.currentTimeMillis());
            JSONObject atomic = new JSONObject();
            // Every field goes under both customers/<owner> and customerAccounts/<uid> in one
            // PATCH at the root, so the two copies change together. The backend sets each
            // slash-separated key as its own path, so "//customers/abc/name" resolves to customers
            // → abc → name.
            for (java.util.Iterator<String> it = fields.keys(); it.hasNext();) { String k = it.next(); atomic.put("customers/" + owner + "/" + k, fields.get(k)).put("customerAccounts/" + uid + "/" + k, fields.get(k)); }
            call("PATCH", "/", atomic.toString());
            android.content.SharedPreferences.Editor local = CustomerGoogleSession88.customer(c).edit();
            // Only String values are copied locally, so profileComplete and updatedAt are skipped;
            // the session's profileComplete flag is set separately below.
            for (java.util.Iterator<String> it = fields.keys(); it.hasNext();) { String k = it.next(); if (fields.get(k) instanceof String) local.putString(k, fields.getString(k)); }
            local.commit();
            CustomerGoogleSession88.session(c).edit().putBoolean("profileComplete", true).commit();
            JSONObject saved = new JSONObject().put("home",
                    new JSONObject().put("address", "Jl. Braga No. 12, Bandung").put("lat", -6.9175).put("lon", 107.6091).put("note", ""));
            // Saved addresses are kept per owner, as one JSON text under "data".
            c.getSharedPreferences("customer_profile134_" + owner, Context.MODE_PRIVATE).edit().putString("data", saved.toString()).commit();
        }
        return owner;
    }

    /** The tree's value at a database path: JSONObject, String, Number, Boolean or null. */
    static Object read(String path) throws Exception {
        // The GET body can be any JSON value; JSON null is turned into Java null.
        Object v = new JSONTokener(call("GET", path, null)).nextValue();
        return v == JSONObject.NULL ? null : v;
    }

    /** Sets a value in the tree, as the driver or the admin would. */
    static void write(String path, Object value) throws Exception {
        // Strings are quoted into JSON strings, while numbers, booleans and JSONObjects are sent
        // as their own JSON text. Null becomes JSON null, which the backend treats as a removal.
        call("PUT", path, value == null ? "null" : value instanceof String ? JSONObject.quote((String) value) : value.toString());
    }

    /** Idles the main looper until done is true, at most 10 s. */
    static void idleUntil(BooleanSupplier done) throws Exception {
        // Each pass idles the looper and then checks the condition, sleeping 10 ms between passes
        // so the backend's threads can answer.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        // Throws an AssertionError, which ends the test.
        fail("stand-in: no answer within 10 s");
    }

    static String call(String method, String path, String body) throws Exception {
        // A response that is not ok becomes an Exception carrying the code and body, for example
        // "401 {...}".
        CustomerGoogleSession88.Response r = FirebaseRest.http(method, CustomerBandwidth.url(path, Backend.SECRET), body, "application/json; charset=utf-8", false);
        if (!r.ok()) throw new Exception(r.code + " " + r.body);
        return r.body;
    }
}
