/*
 * Static checks on Google sign-in results: which error codes count as an already-linked account,
 * which customer id a session resolves to, and whether an identity response is complete and
 * verified.
 */
package id.biz.satset.delivery;

import org.json.JSONObject;

public final class CustomerGooglePolicy88 {
    public static boolean fallback(String code) {
        return code.equals("FEDERATED_USER_ID_ALREADY_LINKED")
                || code.equals("EMAIL_EXISTS")
                || code.equals("PROVIDER_ALREADY_LINKED");
    }

    /**
     * With no session, fallbackCustomer is used if it is 1 to 160 letters, digits, underscores or
     * hyphens, else authUid; with a session, its customerUid must match that pattern and its
     * authUid must equal the given one, or this throws.
     */
    public static String customerId(JSONObject session, String fallbackCustomer, String authUid) throws Exception {
        if (session == null) {
            return fallbackCustomer.matches("[A-Za-z0-9_-]{1,160}") ? fallbackCustomer : authUid;
        }
        String customer = session.optString("customerUid");
        if (!customer.matches("[A-Za-z0-9_-]{1,160}") || !authUid.equals(session.optString("authUid"))) {
            throw new Exception("Data akun tidak valid.");
        }
        return customer;
    }

    /**
     * Throws unless the identity comes from google.com, needs no confirmation, and has a verified
     * non-empty email, a valid localId and both tokens.
     */
    public static void validate(JSONObject identity) throws Exception {
        if (identity.optBoolean("needConfirmation")
                || !"google.com".equals(identity.optString("providerId"))
                || !identity.optBoolean("emailVerified")
                || identity.optString("email").isEmpty()
                || !identity.optString("localId").matches("[A-Za-z0-9_-]{1,160}")
                || identity.optString("idToken").isEmpty()
                || identity.optString("refreshToken").isEmpty()) {
            throw new Exception("Identitas Google belum dapat diverifikasi.");
        }
    }
}
