/*
 * Keeps the customer's sign-in in two preference files: "customer_google_session88" holds the auth
 * uid, the tokens, their expiry and the signedOut and profileComplete flags, and "customer" holds
 * the customer uid and the profile fields. login trades a Google ID token for tokens, reads or
 * creates the customerAccounts record and then writes both files. token hands out the stored ID
 * token and refreshes it when needed, logout clears both files, and sync re-reads the record. gate
 * and require hold a screen back until the session is signed and its profile is complete.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The signed-in customer session: the Google ID token is exchanged with the auth service for a
 * database ID token and refresh token, kept in the session preferences and refreshed when it
 * expires.
 */
final class CustomerGoogleSession88 {
    static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();
    static final String AUTH = "https://auth.example/v1/";

    /**
     * Status and body text of one HTTP exchange; ok accepts only 2xx codes, so a redirect or any
     * other code counts as a failure.
     */
    static final class Response {
        int code; String body;
        boolean ok() { return code >= 200 && code < 300; }
    }

    /**
     * JSON requests to the auth service and the database share FirebaseRest.http; with createOnly
     * the write succeeds only where nothing is stored yet.
     */
    static Response http(String method, String url, String body, boolean createOnly) throws Exception { return FirebaseRest.http(method, url, body, "application/json; charset=utf-8", createOnly); }

    static String db(String path, String token) { return CustomerBandwidth.url(path, token); }

    static SharedPreferences session(Context context) { return context.getSharedPreferences("customer_google_session88", Context.MODE_PRIVATE); }

    static SharedPreferences customer(Context context) { return context.getSharedPreferences("customer", Context.MODE_PRIVATE); }

    /**
     * All three must hold. An ID token is not required, because token() can get a new one from the
     * refresh token.
     */
    static boolean signed(Context context) { SharedPreferences s = session(context); return !s.getBoolean("signedOut", false) && !s.getString("uid", "").isEmpty() && !s.getString("refreshToken", "").isEmpty(); }

    /**
     * profileComplete is written only by apply, from the account record, so a signed session with
     * no complete record is not ready.
     */
    static boolean ready(Context context) { return signed(context) && session(context).getBoolean("profileComplete", false); }

    static String oldToken(Context context) throws Exception { return token(context, false); }

    /** The stored ID token, refreshed once it is within a minute of expiry or when forced. */
    static synchronized String token(Context context, boolean force) throws Exception {
        // The method is static synchronized, so concurrent callers refresh one at a time, and a
        // caller that waited sees the expiresAt the first one committed.
        SharedPreferences s = session(context);
        if (!signed(context)) throw new Exception("Silakan masuk Google untuk melanjutkan.");
        String id = s.getString("idToken", ""), refresh = s.getString("refreshToken", "");
        // A cached token is reused while more than 60 s remain: with expiresAt at 1,000,000 ms, a
        // call at 930,000 returns it, while a call at 945,000 refreshes.
        if (!force && !id.isEmpty() && s.getLong("expiresAt", 0) - 60000 > System.currentTimeMillis()) return id;
        // The refresh grant is sent form-encoded, with the refresh token URL-encoded.
        Response r = FirebaseRest.http("POST", AUTH + "token", "grant_type=refresh_token&refresh_token=" + java.net.URLEncoder.encode(refresh, "UTF-8"), "application/x-www-form-urlencoded", false);
        if (!r.ok()) {
            SessionRecovery178.invalidate(s, r.body, refresh);
            throw new Exception("Autentikasi gagal (" + r.code + "): " + r.body);
        }
        JSONObject t = new JSONObject(r.body);
        // Both tokens are replaced, because the reply carries a new refresh token; expires_in is
        // in seconds (3600 when absent) and is turned into milliseconds. commit writes
        // synchronously before the token is returned.
        s.edit().putString("idToken", t.getString("id_token")).putString("refreshToken", t.getString("refresh_token"))
                .putLong("expiresAt", System.currentTimeMillis() + t.optLong("expires_in", 3600) * 1000).commit();
        return t.getString("id_token");
    }

    /** Exchanges the Google ID token; the customer id comes from customerAccounts/{authUid}. */
    static void login(Context context, String idToken) throws Exception {
        SharedPreferences s = session(context);
        JSONObject ask = new JSONObject().put("postBody", "id_token=" + idToken + "&providerId=google.com").put("requestUri", "https://satset.local")
                .put("returnSecureToken", true).put("returnIdpCredential", true);
        String old = s.getString("idToken", "");
        // When an ID token is already stored, it is sent along so that the Google credential is
        // linked to that account.
        Response r = http("POST", AUTH + "accounts:signInWithIdp", old.isEmpty() ? ask.toString() : new JSONObject(ask.toString()).put("idToken", old).toString(), false);
        // Linking to the previous account is refused when the Google account has its own: sign in to that one.
        if (!r.ok() && !old.isEmpty() && CustomerGooglePolicy88.fallback(error(r.body))) r = http("POST", AUTH + "accounts:signInWithIdp", ask.toString(), false);
        if (!r.ok()) throw new Exception("Autentikasi gagal (" + r.code + "): " + error(r.body));
        JSONObject identity = new JSONObject(r.body);
        CustomerGooglePolicy88.validate(identity);
        String authUid = identity.getString("localId"), token = identity.getString("idToken");
        // The account record is read with the new token; an empty object means no record exists
        // yet.
        Response account = http("GET", db("customerAccounts/" + authUid, token), null, false);
        if (!account.ok()) throw new Exception("Autentikasi gagal (" + account.code + "): " + account.body);
        JSONObject record = CustomerBandwidth.object(account.body);
        // The owner is chosen by CustomerGooglePolicy88.customerId from the existing record (null
        // when there is none), the customer uid already stored on the device and the auth uid.
        String owner = CustomerGooglePolicy88.customerId(record.length() == 0 ? null : record, customer(context).getString("uid", ""), authUid);
        if (record.length() == 0) {
            record.put("customerUid", owner).put("authUid", authUid).put("email", identity.getString("email")).put("createdAt", System.currentTimeMillis());
            // The new record is written create-only, so if a record appeared in the meantime this
            // PUT fails instead of overwriting it.
            Response made = http("PUT", db("customerAccounts/" + authUid, token), record.toString(), true);
            if (!made.ok()) throw new Exception("Autentikasi gagal (" + made.code + "): " + made.body);
        }
        // clear() also drops signedOut and the old profileComplete; apply below sets
        // profileComplete again from the record.
        s.edit().clear().putString("uid", authUid).putString("email", identity.getString("email")).putString("displayName", identity.optString("displayName"))
                .putString("idToken", token).putString("refreshToken", identity.getString("refreshToken"))
                .putLong("expiresAt", System.currentTimeMillis() + identity.optLong("expiresIn", 3600) * 1000).commit();
        // The customer uid (owner) is kept apart from the auth uid, which lives in the session
        // preferences.
        customer(context).edit().putString("uid", owner).commit();
        apply(context, record);
    }

    /** The account record's profile into the local preferences. */
    static void apply(Context context, JSONObject record) {
        SharedPreferences.Editor local = customer(context).edit();
        // Only string values are copied, and uid is skipped so that the owner set by login stays.
        // Keys that are missing or not strings keep their old local value.
        for (String key : CustomerSetupActivity236.userKeys()) if (!key.equals("uid") && record.opt(key) instanceof String) local.putString(key, record.optString(key));
        local.commit();
        // A record without the flag reads as false, so gate and require keep asking for sign-in.
        session(context).edit().putBoolean("profileComplete", record.optBoolean("profileComplete")).commit();
    }

    static String error(String body) {
        // Returns error.message from a JSON error body, or the whole body when it is not in that
        // form.
        try { JSONObject e = new JSONObject(body).getJSONObject("error"); return e.optString("message"); } catch (Exception ex) { return body; }
    }

    static void logout(Context context) throws Exception {
        // signedOut makes signed() false even though every other session key is already gone.
        session(context).edit().clear().putBoolean("signedOut", true).commit();
        SharedPreferences.Editor local = customer(context).edit();
        for (String key : CustomerSetupActivity236.userKeys()) local.remove(key);
        // Only the commit of the customer preferences is checked; a failure there is reported as
        // an error.
        if (!local.commit()) throw new Exception("Sesi belum dapat dihapus dari HP.");
        CustomerBandwidth.invalidate("logout");
    }

    static boolean gate(Activity activity) {
        if (ready(activity)) return true;
        // The current intent rides along as continueIntent, and the screen is finished so that
        // Back cannot return to it unsigned.
        activity.startActivity(new Intent().setClassName(activity, "id.biz.satset.delivery.CustomerGoogleActivity88").putExtra("continueIntent", activity.getIntent()));
        activity.finish();
        return false;
    }

    static boolean require(Activity activity) {
        if (ready(activity)) return true;
        // Unlike gate, the screen stays open; only a dialog offers the sign-in.
        new AlertDialog.Builder(activity).setTitle("Masuk dengan Google").setMessage("Silakan masuk Google untuk melanjutkan pesanan.")
                .setPositiveButton("Masuk Google", (d, w) -> SessionRecovery178.login(activity)).setNegativeButton("Nanti", null).show();
        return false;
    }

    /** Refreshes the profile and its completeness from the account record. */
    static void sync(Activity activity) {
        if (!signed(activity)) return;
        // The application context keeps the background thread from holding the activity; the token
        // fetch and the HTTP call block, so they run off the main thread.
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            try {
                Response r = http("GET", db("customerAccounts/" + session(context).getString("uid", ""), token(context, false)), null, false);
                JSONObject record = CustomerBandwidth.object(r.body);
                // A failed or empty read changes nothing, so a missing record does not reset
                // profileComplete to false.
                if (r.ok() && record.length() > 0) apply(context, record);
            } catch (Exception ignored) { }
        }, "Session88").start();
    }

    static void openSession(Activity activity, Intent next) {
        // The "account" extra is always set, while continueIntent is added only when a next screen
        // is given.
        Intent i = new Intent().setClassName(activity, "id.biz.satset.delivery.CustomerGoogleActivity88").putExtra("account", true);
        if (next != null) i.putExtra("continueIntent", next);
        activity.startActivity(i);
    }
}
